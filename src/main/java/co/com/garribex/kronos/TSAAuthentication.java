package co.com.garribex.kronos;

import java.net.HttpURLConnection;

/**
 * What an authentication does to the connection to the TSA before the request is posted.
 */
public interface TSAAuthentication {

    void authenticate(HttpURLConnection connection);
}
