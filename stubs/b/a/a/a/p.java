// Stand-in for the Play billing library's SkuDetails: one product's details from its JSON.
package b.a.a.a;

import org.json.JSONException;
import org.json.JSONObject;

public class p {
    /** The parsed details: productId, type, title, description, price. */
    public final JSONObject b_4;

    public p(String json) throws JSONException {
        this.b_4 = new JSONObject(json);
    }

    /** The product ID. */
    public String a() {
        return b_4.optString("productId");
    }
}
