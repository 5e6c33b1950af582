/*
 * Loads a PKCS#12 from memory and keeps the private key and chain of the first key entry in the
 * alias enumeration. The constructor either sets both or throws, so the getters only return what
 * was read here.
 */
package co.com.garribex.sign.certificate;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

/**
 * Key and chain of the key entry of a PKCS#12.
 */
public class CertificateFromBytes implements CertificateConfiguration {

    private PrivateKey privateKey;
    private X509Certificate[] certificateChain;

    public CertificateFromBytes(byte[] p12, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new ByteArrayInputStream(p12), password.toCharArray());
        // With several key entries only the first one enumerated is used; that order is up to the
        // keystore implementation.
        for (String alias : Collections.list(keyStore.aliases())) {
            if (keyStore.isKeyEntry(alias)) {
                // The store password also unlocks the key.
                privateKey = (PrivateKey) keyStore.getKey(alias, password.toCharArray());
                Certificate[] chain = keyStore.getCertificateChain(alias);
                // Copies into a typed X509Certificate array; a chain entry of another certificate
                // type raises ArrayStoreException.
                certificateChain = Arrays.copyOf(chain, chain.length, X509Certificate[].class);
                return;
            }
        }
        throw new Exception("El PKCS#12 no contiene una llave privada");
    }

    @Override
    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    @Override
    public X509Certificate[] getCertificateChain() {
        return certificateChain;
    }
}
