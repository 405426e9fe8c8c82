/*
 * Wraps two Apache HttpClient instances that share one thread-safe connection pool. hc has
 * 60-second timeouts and a redirect handler that retries Location values containing spaces, and
 * serves page and form fetches. hc_onlinecheck has 2-second timeouts and serves only the
 * connectivity probe. Every response body is read whole into a String and then consumed so the
 * pooled connection is freed. The static initializer builds all of this once and installs a
 * process-wide HttpsURLConnection socket factory whose trust manager delegates to the platform's
 * default certificate checks.
 */
package com.lordelor.urlgetter;

import android.util.Log;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class UrlGetter {

    private static final String TAG = "LordelorUrlGetter";
    private static final String USER_AGENT = "lordelor";

    /**
     * Both parameter sets are filled in the static block; only httpParams carries the user agent,
     * which is why each request also sets the User-Agent header itself.
     */
    static BasicHttpParams httpParams = new BasicHttpParams();
    static BasicHttpParams httpParams_onlinecheck = new BasicHttpParams();
    static DefaultHttpClient hc;
    static DefaultHttpClient hc_onlinecheck;
    static Pattern meta_refresh_pattern;
    
    private static TrustManager[] trustManagers;
    
    static {
        HttpProtocolParams.setUserAgent(httpParams, USER_AGENT);
        SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // One pool serves both clients built below, so their connections, and close(), are shared.
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);

        // Limit the time that we wait for a GET
        HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
        HttpConnectionParams.setSoTimeout(httpParams, 60000);
        // The online check uses much shorter timeouts
        HttpConnectionParams.setConnectionTimeout(httpParams_onlinecheck, 2000);
        HttpConnectionParams.setSoTimeout(httpParams_onlinecheck, 2000);

        // the following pattern should catch:
        // <META HTTP-EQUIV="REFRESH" CONTENT="1; URL=http://www.example.com/">
        // <META HTTP-EQUIV="REFRESH" CONTENT="1;URL=http://www.example.com/">
        // and other variations
        meta_refresh_pattern = Pattern.compile("<meta\\s+http-equiv=['\"]refresh['\"]\\s+content=['\"]\\d*;\\s*url=([^'\"]*)['\"]", Pattern.CASE_INSENSITIVE);

        hc = new DefaultHttpClient(cm, httpParams);
        hc_onlinecheck = new DefaultHttpClient(cm, httpParams_onlinecheck);
        
        // Redirect locations containing spaces are retried with the spaces encoded
        hc.setRedirectHandler(new DefaultRedirectHandler() {
            @Override
            public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
                URI location = null;
                try {
                    location = super.getLocationURI(response,context);
                } catch (ProtocolException e) {
                    Log.d(TAG, "Error while retrieving the redirect url: "+e);
                    Header locationHeader = response.getFirstHeader("Location");
                    if (locationHeader != null) {
                        String locationValue = locationHeader.getValue();
                        if (locationValue.indexOf(" ") != -1) {
                            Log.d(TAG, "Spaces found in the URI, will try to fix: "+locationValue);

                            try {
                                location = new URI(locationValue.replaceAll(" ","%20"));
                                Log.d(TAG, "New uri: "+location);
                            } catch (URISyntaxException e1) {
                                Log.d(TAG, "Tried fixing the url, but still failed");
                                // Rethrowing the original exception reports the header problem
                                // rather than the secondary parse error.
                                throw e;
                            }

                        }
                    } else {
                        Log.d(TAG, "Redirect, but not 'Location' header: "+response.getAllHeaders());
                    }
                    // A location that could not be repaired fails here, not later as a null URI
                    if (location == null)
                        throw e;
                }
                return location;
            }
        });
        
        // Runs inside the static block so the HTTPS default is in place as soon as the class is
        // first used.
        setDefaultSSLSocketFactory();
        
        Log.d(TAG, "Created UrlGetter");
    }

    public static String getUrlContent(String url) throws IOException, SocketTimeoutException, ConnectException {
        // The query may hold the user's password, so it stays out of the log
        Log.d(TAG,"Retrieving url "+url.replaceFirst("\\?.*", ""));
        HttpGet httpGet = new HttpGet(url);
        
        httpGet.setHeader("User-Agent", USER_AGENT);
        // hc follows redirects, including the space repair above, and blocks for up to the
        // 60-second connect and read timeouts.
        HttpResponse response = hc.execute(httpGet);
        Log.d(TAG,"Finished retrieving url "+url.replaceFirst("\\?.*", ""));

        return getEntityThenConsume(response.getEntity());
    }

    public static String getPostUrlContent(String url, List<NameValuePair> params) throws IOException, SocketTimeoutException, ConnectException {
        Log.d(TAG,"Posting to url "+url);
        Log.d(TAG,"Params: "+(params == null ? 0 : params.size()));
        // Parameters are sent as an application/x-www-form-urlencoded body encoded in UTF-8.
        UrlEncodedFormEntity paramsEntity = new UrlEncodedFormEntity(params, "UTF-8");

        HttpPost post = new HttpPost(url);
        post.setEntity(paramsEntity);
        post.setHeader("User-Agent", USER_AGENT);

        HttpResponse response = hc.execute(post);
        Log.d(TAG,"Finished retrieving url "+url);

        return getEntityThenConsume(response.getEntity());
    }

    public static String getMetaRefresh(String content) throws IOException, SocketTimeoutException, ConnectException {
        // Only the first META refresh in the page is used, and its URL is fetched exactly as
        // written in the tag. Returns null when the page has none, so callers can tell 'no
        // refresh' from an empty page.
        Matcher m = meta_refresh_pattern.matcher(content);
        if (m.find()) {
            String url = m.group(1);
            Log.d(TAG, "Found a META-REFRESH tag with a url, following it: "+url);
            return getUrlContent(url);
        }
        return null;
    }

    public static boolean checkOnline() throws IOException, SocketTimeoutException, ConnectException {
        Log.d(TAG,"Online check: get http://www.google.com");
        HttpGet httpGet = new HttpGet("http://www.google.com");
        httpGet.setHeader("User-Agent", USER_AGENT);
        // Uses the short-timeout client, so an unreachable network fails after about 2 seconds per
        // phase instead of 60.
        HttpResponse response = hc_onlinecheck.execute(httpGet);
        String content = getEntityThenConsume(response.getEntity());
        // Online means the body contains this exact title; any other page counts as offline
        // whatever its status code, because only the body is checked.
        boolean isOnline = (content.indexOf("<title>Google</title>") != -1);
        Log.d(TAG,"Online check end: "+(isOnline?"online":"offline"));
        return isOnline;
    }

    public static String getEntityThenConsume(HttpEntity entity) throws IOException {
        // EntityUtils takes the charset from the Content-Type header and falls back to ISO-8859-1.
        // Consuming the entity afterwards returns the connection to the shared pool so later
        // requests don't wait for it.
        String content = EntityUtils.toString(entity);
        entity.consumeContent();
        return content;
    }

    public static void close() {
        // hc is nulled so a second call does nothing; because the pool is shared, this also closes
        // the connections hc_onlinecheck uses.
        if (hc != null) {
            hc.getConnectionManager().shutdown();
            hc = null;
            Log.d(TAG, "Closed the HttpClient's connection manager");
        }
    }

    /**
     * Check server certificates against the platform's trusted certificate authorities
     */
    public static void setDefaultSSLSocketFactory() {

        SSLContext context = null;

        // The trust manager array is built once and reused, while each call installs a fresh TLS
        // context.
        if (trustManagers == null) {
            trustManagers = new TrustManager[] { new PlatformX509TrustManager() };
        }

        try {
            context = SSLContext.getInstance("TLS");
            context.init(null, trustManagers, new SecureRandom());
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.toString());
        } catch (KeyManagementException e) {
            Log.e(TAG, e.toString());
        }
        // Affects every later HttpsURLConnection in the process, not only this class.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

    }

    private static X509TrustManager platformTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trusted CA store, and
            // the first X509TrustManager it offers is used.
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            // Any failure here surfaces from the field initializer of PlatformX509TrustManager, so
            // constructing one throws rather than yielding a manager without a delegate.
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No X509TrustManager available");
    }

    /**
     * Each check is passed straight to the platform manager, so a chain is accepted exactly when
     * the system CA store accepts it.
     */
    public static class PlatformX509TrustManager implements X509TrustManager {

        private final X509TrustManager platform = platformTrustManager();

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            platform.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            platform.checkServerTrusted(chain, authType);
        }

        /**
         * Turns the throwing check into a boolean. A null or empty chain gives false without a
         * platform call, and the auth type is the first certificate's key algorithm, for example
         * 'RSA' for an RSA leaf.
         */
        public boolean isClientTrusted(X509Certificate[] chain) {
            if (chain == null || chain.length == 0) {
                return false;
            }
            try {
                platform.checkClientTrusted(chain, chain[0].getPublicKey().getAlgorithm());
                return true;
            } catch (CertificateException e) {
                return false;
            }
        }

        /**
         * Same rules as isClientTrusted, checked against server trust.
         */
        public boolean isServerTrusted(X509Certificate[] chain) {
            if (chain == null || chain.length == 0) {
                return false;
            }
            try {
                platform.checkServerTrusted(chain, chain[0].getPublicKey().getAlgorithm());
                return true;
            } catch (CertificateException e) {
                return false;
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return platform.getAcceptedIssuers();
        }

    }
}
