/*
 * Stand-in for the support library's font request (not served by the package registries): the
 * provider's authority (a), the package that must provide it (b) and the query sent to it (c).
 */
package fonts;

public final class e_2 {
    public final String a;
    public final String b;
    public final String c;

    /**
     * Holds no certificates, unlike the support library's font request.
     */
    public e_2(String providerAuthority, String providerPackage, String query) {
        this.a = providerAuthority;
        this.b = providerPackage;
        this.c = query;
    }
}
