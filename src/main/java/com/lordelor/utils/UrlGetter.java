/*
 * Fetches web pages over HTTP and HTTPS through two Apache HttpClient instances. One has 60-second
 * timeouts and serves page GETs, form POSTs and META-REFRESH follow-ups; the other has 2-second
 * timeouts and is used only by the online check. The static initializer builds both clients on one
 * thread-safe connection manager and gives the main client a redirect handler that repairs
 * Location headers containing spaces. It also points the JVM-wide HttpsURLConnection socket
 * factory at one backed by the platform trust store. Every fetch reads the whole response body
 * into a String through getEntityThenConsume, and close shuts down the shared manager and clears
 * hc, so no fetch through hc may follow it.
 */
package com.lordelor.utils;

import android.util.Log;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
    private static final String TAG = "LordelorUtils.UrlGetter";
    private static final String USER_AGENT = "lordelor";

    /**
     * Two parameter sets let the clients share one connection pool while timing out differently;
     * each client is built from its own set at the end of the static block.
     */
    static BasicHttpParams httpParams = new BasicHttpParams();
    static BasicHttpParams httpParams_onlinecheck = new BasicHttpParams();

    static Pattern meta_refresh_pattern;

    /**
     * Assigned once in the static block; close() sets it to null, so getUrlContent,
     * getPostUrlContent and getMetaRefresh require that close has not run.
     */
    static DefaultHttpClient hc;
    static DefaultHttpClient hc_onlinecheck;
    
    static {
        // Only hc's parameters get this User-Agent, and each request method below also sets it as
        // an explicit header.
        HttpProtocolParams.setUserAgent(httpParams, USER_AGENT);
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));
        // One pool serves both clients; the clients built further down read their timeouts from
        // their own parameter sets.
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
        HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
        HttpConnectionParams.setSoTimeout(httpParams, 60000);
        
        // Only the online-check client gets 2-second connect and read timeouts, so an absent
        // network fails fast instead of waiting 60 seconds.
        HttpConnectionParams.setConnectionTimeout(httpParams_onlinecheck, 2000);
        HttpConnectionParams.setSoTimeout(httpParams_onlinecheck, 2000);

        // Detects content like: <meta http-equiv="refresh" content="0;url=https://example.com/some/url">
        meta_refresh_pattern = Pattern.compile("<meta\\s+http-equiv=['\"]refresh['\"]\\s+content=['\"]\\d*;\\s*url=([^'\"]*)['\"]", Pattern.CASE_INSENSITIVE);
                
        hc = new DefaultHttpClient(cm, httpParams);
        hc_onlinecheck = new DefaultHttpClient(cm, httpParams_onlinecheck);
        
		hc.setRedirectHandler(new DefaultRedirectHandler() {

			@Override
			public URI getLocationURI(HttpResponse response,
					HttpContext context) throws ProtocolException {
				URI lastUrl = null;
				try {
					lastUrl = super.getLocationURI(response, context);
				} catch (ProtocolException e) {
					Log.d(TAG, "Error while retrieving the redirect url: " + e);
					Header locationHeader = response.getFirstHeader("Location");
					if (locationHeader != null) {
						String newloc = locationHeader.getValue();
						if (newloc.indexOf(" ") != -1) { // spaces in the URI
															// cause a
															// URISyntaxException,
															// try to fix them
															// to see if we can
															// continue
							Log
									.d(TAG,
											"Spaces found in the URI, will try to fix: "
													+ newloc);

							try {
								lastUrl = new URI(newloc.replaceAll(" ",
										"%20"));
								Log.d(TAG, "New uri: " + lastUrl);
							} catch (URISyntaxException e2) {
								Log
										.d(TAG,
												"Tried fixing the url, but still failed");
								// Rethrows the first exception, not e2, so the caller sees the
								// original Location parse failure.
								throw e;
							}
						}
					} else {
						Log.d(TAG, "Redirect, but not 'Location' header: "
								+ response.getAllHeaders());
					}
					// A target that could not be repaired fails here, not later with no location.
					if (lastUrl == null)
						throw e;
				}
				return lastUrl;
			}
		});
        
        setDefaultSSLSocketFactory();
        Log.d(TAG, "Created UrlGetter");
    }
    
    /**
     * Blocks the calling thread for up to hc's 60-second connect and read timeouts and follows
     * redirects through the handler above. The final response body is returned whatever its status
     * code, since no status check is made.
     */
    public static String getUrlContent(String url) throws IOException, SocketTimeoutException, ConnectException {
        // The query is left out of the log, as it may hold the user's password.
        Log.d(TAG, "Retrieving url " + url.replaceFirst("\\?.*", ""));
        HttpGet get = new HttpGet(url);
        get.setHeader("User-Agent", USER_AGENT);
        
        HttpResponse resp = hc.execute(get);

        Log.d(TAG, "Finished retrieving url " + url.replaceFirst("\\?.*", ""));
        
        // Reads the whole body into memory; throws if reading fails.
        return getEntityThenConsume(resp.getEntity());
    }
    
    /**
     * Form-encodes params as UTF-8 and posts them with hc; as with GET, an error page's body is
     * returned like any other.
     */
    public static String getPostUrlContent(String url, List<NameValuePair> params) throws IOException, SocketTimeoutException, ConnectException {
        Log.d(TAG, "Posting to url " + url);
        // Only the number of params is logged, values may hold credentials
        Log.d(TAG, "Params: " + (params == null ? 0 : params.size()));
        UrlEncodedFormEntity ef = new UrlEncodedFormEntity(params, "UTF-8");
        HttpPost post = new HttpPost(url);
        post.setEntity(ef);
        post.setHeader("User-Agent", USER_AGENT);

        HttpResponse resp = hc.execute(post);
        
        Log.d(TAG, "Finished retrieving url " + url);
        
        return getEntityThenConsume(resp.getEntity());
    }
    
    /**
     * Follows the url of a META-REFRESH tag found in the given content.
     *
     * @param content page content to search
     * @return content of the refresh url, or null if no tag was found
     */
    public static String getMetaRefresh(String content) throws IOException, SocketTimeoutException, ConnectException {
        // Only the first matching tag is used, and the page it leads to is returned without being
        // searched for a further refresh tag.
        Matcher m = meta_refresh_pattern.matcher(content);
        
        String ret_val = null;
        if (m.find()) {
            // Group 1 is everything after 'url=' up to the closing quote, passed to getUrlContent
            // unchanged.
            String url = m.group(1);
            Log.d(TAG, "Found a META-REFRESH tag with a url, following it: " + url);
            
            ret_val = getUrlContent(url);
        }
        
        return ret_val;
    }
    
    /**
     * Returns true only when the body contains the exact text <title>Google</title>; any other
     * page that answers gives false.
     */
    public static boolean checkOnline() throws IOException, SocketTimeoutException, ConnectException {
        boolean isOnline = false;
        Log.d(TAG, "Online check: get http://www.google.com");
        HttpGet get = new HttpGet("http://www.google.com");
        get.setHeader("User-Agent", USER_AGENT);
        
        // Uses the 2-second client. A timeout, failed connection or failed read throws instead of
        // returning false.
        HttpResponse response = hc_onlinecheck.execute(get);

        if (getEntityThenConsume(response.getEntity()).indexOf("<title>Google</title>") != -1) {
            isOnline = true;
        }

        Log.d(TAG, "Online check end: " + (isOnline ? "online" : "offline"));
        return isOnline;
    }
    
    /**
     * Throws when reading fails. If toString throws, consumeContent is skipped.
     */
    public static String getEntityThenConsume(HttpEntity entity) throws IOException {
        // EntityUtils.toString reads the stream to its end, decoding with the entity's declared
        // charset or ISO-8859-1 when none is given; consumeContent then lets the pool reuse the
        // connection.
        String content = EntityUtils.toString(entity);
        entity.consumeContent();
        
        return content;
    }

    /**
     * The connection manager shut down here is shared with hc_onlinecheck, so the online check
     * stops working too. Because hc is then null, a second call does nothing.
     */
    public static void close() {
        if (hc != null) {
            hc.getConnectionManager().shutdown();
            hc = null;
            Log.d(TAG, "Closed the HttpClient's connection manager");
        }
    }
    
	/**
	 * Created on the first call to setDefaultSSLSocketFactory and reused afterwards, so every
	 * context built there shares one PlatformX509TrustManager and its cached lookup.
	 */
	static private TrustManager[] trustManagers;

	/**
	 * Delegates every check to the first X509TrustManager of the platform's default
	 * TrustManagerFactory, found on first use.
	 */
	public static class PlatformX509TrustManager implements
			javax.net.ssl.X509TrustManager {

		private X509TrustManager platformTrustManager;

		/**
		 * Synchronized so concurrent first calls run a single lookup; a null KeyStore makes init
		 * use the platform's default trust store. Lookup errors surface as CertificateException,
		 * and since the field stays null after a failure, the next call tries again.
		 */
		private synchronized X509TrustManager platformTrustManager()
				throws CertificateException {
			if (platformTrustManager == null) {
				try {
					TrustManagerFactory tmf = TrustManagerFactory
							.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					tmf.init((KeyStore) null);
					for (TrustManager tm : tmf.getTrustManagers()) {
						if (tm instanceof X509TrustManager) {
							platformTrustManager = (X509TrustManager) tm;
							break;
						}
					}
				} catch (NoSuchAlgorithmException e) {
					throw new CertificateException(e);
				} catch (KeyStoreException e) {
					throw new CertificateException(e);
				}
				if (platformTrustManager == null) {
					throw new CertificateException("No X509TrustManager available");
				}
			}
			return platformTrustManager;
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			platformTrustManager().checkClientTrusted(chain, authType);
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			platformTrustManager().checkServerTrusted(chain, authType);
		}

		/**
		 * Uses the first certificate's key algorithm, for example RSA, as the authType; any
		 * exception, including one from an empty or null chain, yields false.
		 */
		public boolean isClientTrusted(X509Certificate[] chain) {
			try {
				platformTrustManager().checkClientTrusted(chain,
						chain[0].getPublicKey().getAlgorithm());
				return (true);
			} catch (Exception e) {
				return (false);
			}
		}

		/**
		 * Same as isClientTrusted, but runs the server-side check.
		 */
		public boolean isServerTrusted(X509Certificate[] chain) {
			try {
				platformTrustManager().checkServerTrusted(chain,
						chain[0].getPublicKey().getAlgorithm());
				return (true);
			} catch (Exception e) {
				return (false);
			}
		}

		/**
		 * Returns an empty array instead of throwing when no platform trust manager can be
		 * obtained.
		 */
		public X509Certificate[] getAcceptedIssuers() {
			try {
				return platformTrustManager().getAcceptedIssuers();
			} catch (CertificateException e) {
				return (new X509Certificate[0]);
			}
		}
	}

	/**
	 * Changes only HttpsURLConnection's default. The Apache clients above use the https scheme
	 * registered with SSLSocketFactory.getSocketFactory() and are not affected.
	 */
	public static void setDefaultSSLSocketFactory() {

		SSLContext context = null;

		if (trustManagers == null) {
			trustManagers = new TrustManager[] { new PlatformX509TrustManager() };
		}

		try {
			context = SSLContext.getInstance("TLS");
			// A null key manager array means no client certificate is offered.
			context.init(null, trustManagers, new SecureRandom());
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, e.toString());
		} catch (KeyManagementException e) {
			Log.e(TAG, e.toString());
		}
		javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(context
				.getSocketFactory());

	}
}
