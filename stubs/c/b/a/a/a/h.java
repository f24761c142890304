// Stand-in for the in-app billing library's product details (not served by a registry).
package c.b.a.a.a;

public class h {
    /** Product id. */
    public String b;
    /** Title. */
    public String c;
    /** Description. */
    public String d;
    /** Whether it is a subscription. */
    public boolean e;
    /** Currency code. */
    public String f;
    /** Price text. */
    public String p;
}
