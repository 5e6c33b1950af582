/*
 * Posts each RFC 3161 request that iText builds to the configured URL and records the generation
 * time of the last accepted token. The constructor gives the base the URL, digest name and
 * optional policy and registers a callback; the base's getTimeStampToken then calls
 * getTSAResponse, parses and checks the returned bytes, and the callback stores the time.
 * getTimeStamp stays null until a token is accepted, and reusing one instance overwrites it with
 * each new token.
 */
package co.com.garribex.kronos;

import com.itextpdf.text.pdf.security.TSAClientBouncyCastle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

/**
 * RFC 3161 client of a TSA described by TSAProperties. iText builds the request (hash, policy,
 * nonce) and checks the response; this class posts it through the authentication and keeps the
 * time of the last token.
 */
public class TSAClientKronos extends TSAClientBouncyCastle {

    private final TSAAuthentication authentication;
    private Date timeStamp;

    public TSAClientKronos(TSAProperties properties) {
        // Null user and password: credentials come from the TSAAuthentication applied in
        // getTSAResponse, which replaces the base's own HTTP post.
        super(properties.url, null, null, DEFAULTTOKENSIZE, properties.hashAlgorithm);
        this.authentication = properties.authentication;
        // A null or empty OID sends the request with no reqPolicy field.
        if (properties.policyOid != null && !properties.policyOid.isEmpty()) {
            setTSAReqPolicy(properties.policyOid);
        }
        // The base calls this only after the response has passed its checks, so rejected tokens
        // never change timeStamp.
        setTSAInfo(info -> timeStamp = info.getGenTime());
    }

    @Override
    protected byte[] getTSAResponse(byte[] requestBytes) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(tsaURL).openConnection();
        // Runs before getOutputStream opens the connection, since settings such as an https socket
        // factory cannot change after connecting.
        authentication.authenticate(connection);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/timestamp-query");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(requestBytes);
        }
        // Any code but 200, other 2xx codes included, ends here, so the base never parses that
        // body.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("El TSA " + tsaURL + " respondió HTTP " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    public Date getTimeStamp() {
        return timeStamp;
    }
}
