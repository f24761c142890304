// Stand-in for the in-app billing library's purchase details (not served by a registry); this app
// reads none of them.
package c.b.a.a.a;

public class i {
}
