// Stand-in of the outside time-stamping authority (not the real service): an HTTPS server on loopback
// that requires a client certificate issued by the demo CA and answers each RFC 3161 request with a
// real token signed by Bouncy Castle with the demo TSA key (stubs/pki, made by make-pki.sh).
package tsa;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

public class TsaStandIn {

    private static final char[] CLAVE = "demo1234".toCharArray();

    public static HttpsServer start(int port, String pki) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(pki + "/tls.p12", "PKCS12"), CLAVE);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load(pki + "/trust.jks", "JKS"));
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        KeyStore tsa = load(pki + "/tsa.p12", "PKCS12");
        X509Certificate certificado = (X509Certificate) tsa.getCertificate("tsa");
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", (PrivateKey) tsa.getKey("tsa", CLAVE), certificado),
                new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
                new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1"));
        tokens.addCertificates(new JcaCertStore(Collections.singletonList(certificado)));
        TimeStampResponseGenerator respuestas = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters parametros = ssl.getDefaultSSLParameters();
                parametros.setNeedClientAuth(true);
                params.setSSLParameters(parametros);
            }
        });
        server.createContext("/", intercambio -> {
            try {
                TimeStampRequest solicitud = new TimeStampRequest(intercambio.getRequestBody().readAllBytes());
                byte[] respuesta;
                synchronized (respuestas) {
                    respuesta = respuestas.generate(solicitud, BigInteger.valueOf(System.nanoTime()), new Date()).getEncoded();
                }
                intercambio.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
                intercambio.sendResponseHeaders(200, respuesta.length);
                intercambio.getResponseBody().write(respuesta);
            } catch (Exception e) {
                // Any failure here, such as a body that does not parse as a time-stamp request,
                // gets a bare HTTP 400 with no body, while RFC 3161 over HTTP has the server
                // answer with a TimeStampResp whose status reports the rejection.
                intercambio.sendResponseHeaders(400, -1);
            }
            intercambio.close();
        });
        server.start();
        return server;
    }

    private static KeyStore load(String path, String type) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(type);
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, CLAVE);
        }
        return keyStore;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/pki");
        System.out.println("TSA de prueba en https://localhost:" + args[0] + "/");
    }
}
