// Stand-in for the Play billing library's BillingFlowParams: what a purchase asks for.
package b.a.a.a;

public class m {
    /** Product ID and type, used when c is null. */
    public String a;
    public String b;
    /** The product's details. */
    public p c;
    /** The product being replaced (subscription update). */
    public String d;
    /** Account ID. */
    public String e;
    /** VR purchase flow. */
    public boolean f;
    /** Proration mode. */
    public int g;

    public String a() {
        return e;
    }

    public int b() {
        return g;
    }

    public boolean c() {
        return f;
    }
}
