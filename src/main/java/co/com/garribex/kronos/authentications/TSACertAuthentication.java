/*
 * Turns a PKCS#12 into a TLS socket factory once, at construction, and installs it on each https
 * connection to the TSA so that the handshake can present the store's key entry as client
 * certificate.
 */
package co.com.garribex.kronos.authentications;

import co.com.garribex.kronos.TSAAuthentication;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * The PKCS#12 is the TLS client certificate of an https TSA; the server is trusted by the JVM's
 * trust store.
 */
public class TSACertAuthentication implements TSAAuthentication {

    private final SSLSocketFactory socketFactory;

    /**
     * One password opens both store and key; bad bytes or a wrong password fail here, before any
     * request is sent.
     */
    public TSACertAuthentication(byte[] p12, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new ByteArrayInputStream(p12), password.toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and random source make the context use the platform defaults.
        context.init(kmf.getKeyManagers(), null, null);
        socketFactory = context.getSocketFactory();
    }

    @Override
    public void authenticate(HttpURLConnection connection) {
        // Plain http connections pass unchanged, with no client certificate and no error.
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
        }
    }
}
