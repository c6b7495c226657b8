// Stand-in for the Play billing library's SkuDetailsResponseListener: the product query's result.
package b.a.a.a;

import java.util.List;

public interface q {
    void a(int responseCode, List<p> skuDetailsList);
}
