/*
 * Stand-in for the support library's font family result (not served by the package registries):
 * status a (0 ok, 1 the authority belongs to another package) and the fonts b.
 */
package fonts;

public final class k_2 {
    public final int a;
    public final l_2[] b;

    public k_2(int status, l_2[] fonts) {
        this.a = status;
        this.b = fonts;
    }
}
