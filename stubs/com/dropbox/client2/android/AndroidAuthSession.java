// Stand-in for the Dropbox Android SDK's AndroidAuthSession: sign-in is approved at once (no screen,
// no network) and every API request is sent as plain HTTP to the server named by the system property
// "dropbox.server" (host:port), e.g. a com.dropbox.standin.LocalDropboxServer.
package com.dropbox.client2.android;

import java.util.UUID;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

import android.content.Context;

import com.dropbox.client2.session.AbstractSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

public class AndroidAuthSession extends AbstractSession {

    /** System property naming the host:port that every request is sent to. */
    public static final String SERVER_PROPERTY = "dropbox.server";

    private static final int TIMEOUT_MS = 20000;

    private boolean authStarted;
    private HttpClient client;

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
        super(appKeyPair, type);
    }

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
        super(appKeyPair, type, accessTokenPair);
    }

    /** Starts sign-in; the stand-in approves it at once. */
    public synchronized void startAuthentication(Context context) {
        authStarted = true;
    }

    /** True after startAuthentication() until finishAuthentication(). */
    public synchronized boolean authenticationSuccessful() {
        return authStarted;
    }

    /** Completes sign-in, giving the session a random token pair if it has none; returns the token key. */
    public synchronized String finishAuthentication() throws IllegalStateException {
        if (!authStarted) {
            throw new IllegalStateException("Authentication was not started");
        }
        if (getAccessTokenPair() == null) {
            setAccessTokenPair(new AccessTokenPair(randomToken(), randomToken()));
        }
        authStarted = false;
        return getAccessTokenPair().key;
    }

    /** One shared client whose every request goes, as plain HTTP, to the host:port in dropbox.server. */
    @Override
    public synchronized HttpClient getHttpClient() {
        if (client == null) {
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
            HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);
            ConnManagerParams.setTimeout(params, TIMEOUT_MS);
            ConnManagerParams.setMaxTotalConnections(params, 20);
            ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(8));
            SchemeRegistry schemes = new SchemeRegistry();
            schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemes.register(new Scheme("https", PlainSocketFactory.getSocketFactory(), 443));
            DefaultHttpClient c = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemes), params);
            c.setRoutePlanner(new HttpRoutePlanner() {
                public HttpRoute determineRoute(HttpHost target, HttpRequest request, HttpContext context)
                        throws HttpException {
                    return new HttpRoute(serverHost());
                }
            });
            client = c;
        }
        return client;
    }

    private static HttpHost serverHost() throws HttpException {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.trim().length() == 0) {
            throw new HttpException("System property " + SERVER_PROPERTY + " is not set (expected host:port)");
        }
        int colon = server.lastIndexOf(':');
        int port = -1;
        try {
            port = Integer.parseInt(server.substring(colon + 1).trim());
        } catch (NumberFormatException e) {
            // reported below
        }
        if (colon <= 0 || port <= 0 || port > 65535) {
            throw new HttpException("Bad " + SERVER_PROPERTY + " value '" + server + "' (expected host:port)");
        }
        return new HttpHost(server.substring(0, colon).trim(), port, "http");
    }

    private static String randomToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
