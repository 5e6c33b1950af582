/*
 * Package-private, immutable settings read by TSAClientKronos: URL, optional policy OID, digest
 * name and the authentication applied per connection.
 */
package co.com.garribex.kronos;

public class TSAProperties {

    final String url;
    final String policyOid;
    final String hashAlgorithm;
    final TSAAuthentication authentication;

    public TSAProperties(String url, String policyOid, String hashAlgorithm, TSAAuthentication authentication) {
        this.url = url;
        this.policyOid = policyOid;
        this.hashAlgorithm = hashAlgorithm;
        this.authentication = authentication;
    }
}
