/*
 * Sends GET, POST, PUT and DELETE requests over HttpURLConnection. An SSLPolicy is kept for each
 * host and port; it picks the trust material the HTTPS socket uses and whether port 4446 is
 * rewritten to 4447. Each request method resolves the URL through its policy, sets timeouts and
 * the socket factory, adds caller headers plus three session headers, and wraps the status, body
 * stream and connection in an HttpResponse. On IOException, shouldRetry either allows an EOF retry
 * or moves the policy on to the next certificate type or to the tunnel port, and the request is
 * sent again. Policies sit in a per-instance concurrent map, while the cookie manager is a static
 * that the first constructor installs as the process-wide CookieHandler.
 */
package com.vallenex.android;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieSyncManager;

import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.utils.ItvLog;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * url communicator: http, https
 **/
public class AbsUrlCommunicator implements Communicator {

	private static final String TAG = "AbsUrlCommunicator";

	/**
	 * Only below SDK 19 does the first attempt of a request start with EOF retries enabled. Every
	 * retry passes false, so a second EOFException is thrown. GET and POST redirects pass true
	 * whatever the SDK.
	 */
	private static final boolean RETRY_ON_EOF = Build.VERSION.SDK_INT < 19;
	/**
	 * Redirect count starts at 0 and goes up by one per hop, so at most five Location hops are
	 * followed. After that the 3xx response itself is returned.
	 */
	private static final int MAX_REDIRECT_COUNT = 5;

	protected static final String FIDDLER_CERTIFICATE_PATH = "/data/local/tmp/minerva10.pem";
	/**
	 * Static and shared by all instances, and every constructor sets it back to false. While it is
	 * false, SSLPolicy.shouldRetry stops the certificate chain at SELF_SIGNED_OLD, so FIDDLER is
	 * never reached.
	 */
	private static boolean FIDDLER_CERTIFICATE_ENABLED = false;

	/**
	 * Raw resource id of the BKS keystore used for SELF_SIGNED_OLD below SDK 29.
	 */
	private final int mOldCertRes;
	private final Context mContext;

	protected int mTimeout = DEFAULT_TIMEOUT;

	/**
	 * Created by the first constructor that finds it null, then reused by all later instances, so
	 * every communicator shares one cookie jar.
	 */
	static CompositeCookieManager COOKIE_MANAGER;

	/**
	 * Single cached factory for all hosts; together with socketFactoryType it is rebuilt whenever
	 * a request needs a different certificate type, and shouldRetry clears it to force a rebuild.
	 */
	private SSLSocketFactory socketFactory;
	private SSLPolicy.CertificateType socketFactoryType;

	private final DefaultHostnameVerifier verifier = new DefaultHostnameVerifier();
	/**
	 * Keyed by host:port; entries are never removed, so a host that once fell back to a
	 * self-signed type or the tunnel keeps that setting for later requests on this instance.
	 */
	private final Map<String, SSLPolicy> sslPolicyMap = new ConcurrentHashMap<>(/*initial capacity*/ 2);

	protected AbsUrlCommunicator(Context context, final int OLD_CERT_RES) {
		if (COOKIE_MANAGER == null) {
			COOKIE_MANAGER = new CompositeCookieManager(context);
			CookieHandler.setDefault(COOKIE_MANAGER);
		}
		FIDDLER_CERTIFICATE_ENABLED = false;
		mOldCertRes = OLD_CERT_RES;
		mContext = context;
	}

	@Override
	public final HttpResponse get(URL url, Map<String, String> properties) throws IOException {
		// doFollowRedirect only decides whether an Accept-Encoding gzip header is set; tryGet
		// handles redirects either way.
		return get(url, properties, true);
	}

	public final HttpResponse get(URL url, Map<String, String> properties, boolean doFollowRedirect) throws IOException {
		return tryGet(url, properties, RETRY_ON_EOF, doFollowRedirect, 0);
	}

	@Override
	public final HttpResponse post(URL url, Map<String, String> props, String body) throws IOException {
		return tryPost(url, props, body, RETRY_ON_EOF, 0);
	}

	@Override
	public final HttpResponse put(URL url, Map<String, String> props, String body) throws IOException {
		// PUT and DELETE have no redirect handling, so any 3xx status is returned to the caller.
		return tryPut(url, props, body, RETRY_ON_EOF);
	}

	@Override
	public HttpResponse delete(URL url, Map<String, String> props) throws IOException {
		return tryDelete(url, props, RETRY_ON_EOF);
	}

	@Override
	public void setConnectionTimeout(int millis) {
		mTimeout = millis;
	}

	/**
	 * VALID policies keep the platform's verifier and socket factory; only HTTPS connections under
	 * a fallback type get the custom ones. With the flag set, the process-wide default factory is
	 * replaced too, which affects every later HttpsURLConnection.
	 */
	private void setupConnection(HttpURLConnection connection, SSLPolicy policy) {
		connection.setConnectTimeout(mTimeout);
		connection.setReadTimeout(mTimeout);

		if (policy.certificateType != SSLPolicy.CertificateType.VALID && connection instanceof HttpsURLConnection) {
			final HttpsURLConnection httpsConn = (HttpsURLConnection) connection;
			httpsConn.setHostnameVerifier(verifier);
			if (FIDDLER_CERTIFICATE_ENABLED) {
				HttpsURLConnection.setDefaultSSLSocketFactory(getSocketFactory(policy));
			}
			httpsConn.setSSLSocketFactory(getSocketFactory(policy));
		}
	}

	private SSLSocketFactory getSocketFactory(SSLPolicy policy) {
		// Example: a request under SELF_SIGNED_NEW builds a factory, the next one under
		// SELF_SIGNED_NEW reuses it, and a request to another host under VALID rebuilds it.
		if (socketFactory == null || socketFactoryType != policy.certificateType) {
			socketFactory = getSslSocketFactory(mContext, policy);
			socketFactoryType = policy.certificateType;
		}
		return socketFactory;
	}

	private HttpResponse tryGet(URL url, final Map<String, String> properties, final boolean retryOnEOF,
								final boolean doFollowRedirect, int numOfRedirects) throws IOException {
		// The policy is looked up under the caller's URL, then resolve may switch port 4446 to
		// 4447 once tunnelling is on for that host.
		final SSLPolicy policy = getPolicy(url);
		url = policy.resolve(url);

		HttpURLConnection connection = null;
		try {
			long start = System.currentTimeMillis();
			connection = (HttpURLConnection) url.openConnection();

			setupConnection(connection, policy);

			if (!doFollowRedirect) {
				connection.setRequestProperty("Accept-Encoding", "gzip");
			}

			connection.setRequestMethod("GET");
			setHeaders(connection, properties);
			connection.connect();
			int status = connection.getResponseCode();
			// Statuses 301 to 399 except 304 are followed; 300 is not. A missing Location makes
			// new URL throw MalformedURLException, which the catch below rethrows since it is
			// neither EOF nor a handshake failure.
			if (status > 300 && status < 400 && status != HttpURLConnection.HTTP_NOT_MODIFIED && (numOfRedirects < MAX_REDIRECT_COUNT)) {
				String newUrl = connection.getHeaderField("Location");
				connection.disconnect();
				ItvLog.d(TAG, "getUrl(): " + url + ", redirected to: " + newUrl + ", numOfRedirects : " + numOfRedirects );
				return tryGet(new URL(newUrl), properties, true, true, ++numOfRedirects);
			}

			InputStream is = null;
			// Failures while opening the body stream are swallowed, so the response may carry a
			// null stream with a valid status.
			try {
				is = getStream(status, connection);
			} catch (Exception e) {
				// ignore
			}
			return new HttpResponse(status, is, connection);
		} catch (IOException e) {
			// Runs before the connection is closed. It may change the policy and clear the socket
			// factory, so the recursive call rebuilds the factory for the new certificate type.
			final boolean shouldRetry = shouldRetry(policy, e, retryOnEOF, url);
			closeConnection(connection);

			if (!shouldRetry) {
				throw e;
			}
			// Retrying with retryOnEOF false bounds EOF retries to one. SSL fallbacks end because
			// the certificate chain stops at its last type and the tunnel switch happens only
			// once.
			return tryGet(url, properties, /*retryOnEOF=*/false, doFollowRedirect, numOfRedirects);
		}
	}

	private HttpResponse tryPost(URL url, Map<String, String> props, String body, boolean retryOnEOF, int numOfRedirects) throws IOException {
		final SSLPolicy policy = getPolicy(url);
		url = policy.resolve(url);

		HttpURLConnection connection = null;
		try {
			long start = System.currentTimeMillis();
			connection = (HttpURLConnection) url.openConnection();

			setupConnection(connection, policy);

			connection.setRequestMethod("POST");
			setHeaders(connection, props);
			connection.setDoOutput(true);
			connection.setDoInput(true);

			// A null body throws NullPointerException here, not an IOException. Fixed-length mode
			// sends the exact UTF-8 byte count as Content-Length.
			byte[] outputBytes = body.getBytes("UTF-8");
			connection.setFixedLengthStreamingMode(outputBytes.length);
			connection.setRequestProperty("Connection", "close");
			OutputStream os = connection.getOutputStream();
			os.write(outputBytes);
			os.flush();

			int status = connection.getResponseCode();
			// Only 307 is followed for POST, sending the same body again to the new location.
			// Other 3xx statuses are returned as they are.
			if(status == 307 && numOfRedirects < MAX_REDIRECT_COUNT) {
				String newUrl = connection.getHeaderField("Location");
				connection.disconnect();
				ItvLog.d(TAG, "getUrl(): " + url + ", redirected to: " + newUrl + ", numOfRedirects : " + numOfRedirects );
				return tryPost(new URL(newUrl), props, body, /*retryOnEOF=*/true, ++numOfRedirects);
			}
			InputStream is = null;
			try {
				is = getStream(status, connection);
			} catch(Exception e) {
				// ignore
			}
			return new HttpResponse(status, is, connection);

		} catch (IOException e) {
			final boolean shouldRetry = shouldRetry(policy, e, retryOnEOF, url);
			closeConnection(connection);
			// A retry takes priority over the 401 mapping below.
			if (shouldRetry) {
				return tryPost(url, props, body, /*retryOnEOF=*/false, numOfRedirects);
			}
			// authentication failures are reported as 401
			String message = e.getMessage();
			// An IOException whose message contains "authentication" becomes a 401 response with a
			// null stream and a null connection, so callers must cope with both being null.
			if (message == null || !message.contains("authentication")) {
				throw e;
			} else {
				return new HttpResponse(HttpURLConnection.HTTP_UNAUTHORIZED, null, null);
			}
		}
	}

	private HttpResponse tryPut(URL url, final Map<String, String> properties, final String body, final boolean retryOnEOF) throws IOException {
		final SSLPolicy policy = getPolicy(url);
		url = policy.resolve(url);

		HttpURLConnection connection = null;
		try {
			long start = System.currentTimeMillis();
			connection = (HttpURLConnection) url.openConnection();

			setupConnection(connection, policy);

			connection.setRequestMethod("PUT");
			setHeaders(connection, properties);
			connection.setDoOutput(true);
			connection.setDoInput(true);

			byte[] outputBytes = body.getBytes("UTF-8");
			connection.setFixedLengthStreamingMode(outputBytes.length);
			connection.setRequestProperty("Connection", "close");
			OutputStream os = connection.getOutputStream();
			os.write(outputBytes);
			os.flush();

			int status = connection.getResponseCode();
			InputStream is = null;
			try {
				is = getStream(status, connection);
			} catch(Exception e) {
				// ignore
			}
			return new HttpResponse(status, is, connection);

		} catch (IOException e) {
			final boolean shouldRetry = shouldRetry(policy, e, retryOnEOF, url);
			closeConnection(connection);

			if (!shouldRetry) {
				throw e;
			}
			return tryPut(url, properties, body, /*retryOnEOF=*/false);
		}
	}

	private HttpResponse tryDelete(URL url, final Map<String, String> properties, final boolean retryOnEOF) throws IOException {
		final SSLPolicy policy = getPolicy(url);
		url = policy.resolve(url);

		HttpURLConnection connection = null;
		try {
			long start = System.currentTimeMillis();
			connection = (HttpURLConnection) url.openConnection();

			setupConnection(connection, policy);

			connection.setRequestMethod("DELETE");
			setHeaders(connection, properties);
			// No request body is written, so output is never enabled for DELETE.
			connection.setDoInput(true);

			connection.setRequestProperty("Connection", "close");
			int status = connection.getResponseCode();
			InputStream is = null;
			try {
				is = getStream(status, connection);
			} catch(Exception e) {
				// ignore
			}
			return new HttpResponse(status, is, connection);

		} catch (IOException e) {
			final boolean shouldRetry = shouldRetry(policy, e, retryOnEOF, url);
			closeConnection(connection);

			if (!shouldRetry) {
				throw e;
			}
			return tryDelete(url, properties, /*retryOnEOF=*/false);
		}
	}

	/**
	 * Close the connection
	 * @param connection http connection
	 */
	private void closeConnection(HttpURLConnection connection) {
		if (connection != null) {
			connection.disconnect();
		}

	}

	/**
	 * Adds a header to the connection, using "Unknown" if the value is null or empty.
	 *
	 * @param connection
	 * 			The connection
	 * @param requesteProperty
	 * 			The header name.
	 * @param value
	 * 			The value corresponding to the property.
	 */
	private void addGeoHeader(final HttpURLConnection connection, final String requesteProperty, final String value) {
		// Example: null or "" is sent as "Unknown", while "R7" is sent as is.
		connection.setRequestProperty(requesteProperty, TextUtils.isEmpty(value) ? "Unknown" : value);
	}

	/**
	 * Add all the geo headers, to the {@link java.net.HttpURLConnection}.
	 * */
	private void addGeoHeaders(final HttpURLConnection connection) {
		String accountId, customerId, regionId;
		ItvSession session = ItvSession.getInstance();
		SessionDataManager sessionDataManager = session != null ? session.getSessionData() : null;
		// Without a session, session data or account id, all three headers are sent as "Unknown".
		// The variable accountId holds getDeviceId(), which feeds MN-DeviceID.
		if (sessionDataManager == null || sessionDataManager.getAccountId() == null) {
			accountId = customerId = regionId = null;
		} else {
			accountId = sessionDataManager.getDeviceId();
			customerId = sessionDataManager.getCustomerId();
			regionId = sessionDataManager.getRegionId();
		}

		addGeoHeader(connection, "MN-DeviceID", accountId);
		addGeoHeader(connection, "MN-CustomerID", customerId);
		addGeoHeader(connection, "MN-RegionID", regionId);
	}

	private void setHeaders(HttpURLConnection connection, Map<String, String> props) {
		if (props != null) {
			for (String key : props.keySet()) {
				// setRequestProperty replaces earlier values, so the session headers added after
				// this loop override caller entries with the same names.
				connection.setRequestProperty(key, props.get(key));
			}
		}

		addGeoHeaders(connection);
	}

	private InputStream getStream(int status, HttpURLConnection connection) throws IOException {
		InputStream is;
		// For 2xx and 3xx the normal stream comes first. Otherwise the error stream is tried
		// first, because getInputStream throws for error statuses. Example: a 404 with no error
		// body falls back to getInputStream, which throws, and the caller ends up with a null
		// stream.
		if (status >= 200 && status < 400) {
			is = connection.getInputStream();
			if(is == null) {
				is = connection.getErrorStream();
			}
		} else {
			is = connection.getErrorStream();
			if(is == null) {
				is = connection.getInputStream();
			}
		}
		return is;
	}

	/**
	 * New hosts start with a VALID policy without the tunnel; the same object is then changed in
	 * place by retries.
	 */
	private SSLPolicy getPolicy(URL url) {
		String key = SSLPolicy.getKey(url);
		SSLPolicy policy = sslPolicyMap.get(key);
		if (policy == null) {
			policy = new SSLPolicy();
			sslPolicyMap.put(key, policy);
		}
		return policy;
	}

	private SSLSocketFactory getSslSocketFactory(Context context, SSLPolicy policy) {
		switch (policy.certificateType) {
			case VALID:
				return HttpsURLConnection.getDefaultSSLSocketFactory();
			case SELF_SIGNED_NEW:
				return xtvFusionSslSocketFactory(context, R.raw.xtvfusion10ca);
			case SELF_SIGNED_OLD:
				// From SDK 29 the old certificate is loaded as a raw X.509 resource rather than
				// the BKS keystore.
				if (Build.VERSION.SDK_INT >= 29) {
					return xtvFusionSslSocketFactory(context, R.raw.xtvfusion5);
				} else {
					return caSslSocketFactory(context, mOldCertRes);
				}
			case FIDDLER:
				// -1 tells xtvFusionSslSocketFactory to read FIDDLER_CERTIFICATE_PATH from the
				// file system instead of a raw resource.
				return xtvFusionSslSocketFactory(context, -1);
		}
		// this should never happen!
		return HttpsURLConnection.getDefaultSSLSocketFactory();
	}

	/**
	 * Returns null after logging if the keystore cannot be loaded or wrapped.
	 */
	private static SSLSocketFactory caSslSocketFactory(Context context, int certRes) {
		try {
			KeyStore keyStore = KeyStore.getInstance("BKS");
			try (InputStream inputStream = context.getResources().openRawResource(certRes);) {
				keyStore.load(inputStream, "M1nerVa".toCharArray());
				// An empty keystore makes nextElement throw, which the catch below turns into a
				// null result.
				ItvLog.d(TAG, "caSslSocketFactory() alias=" + keyStore.aliases().nextElement());
			}
			return new UrlSslCertificateFactory(keyStore);
		} catch (Exception e) {
			ItvLog.e(TAG, "Can't create socket factory", e);
		}
		return null;
	}

	/**
	 * Builds a TLS context whose trust manager trusts only the one CA certificate read here; it
	 * returns null on any failure.
	 */
	private static SSLSocketFactory xtvFusionSslSocketFactory(Context context, int certRes) {
		// Load CAs from an InputStream
		try {
			// Load CA
			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			InputStream caInput = null;
			if (certRes != -1) {
				caInput = context.getResources().openRawResource(certRes);
			} else {
				caInput = new BufferedInputStream(new FileInputStream(FIDDLER_CERTIFICATE_PATH));
			}

			Certificate ca;
			try {
				ca = cf.generateCertificate(caInput);
				ItvLog.d(TAG, "xtvFusionSslSocketFactory() ca=" + ((X509Certificate) ca).getSubjectDN());
			} finally {
				// Closed in finally so the resource or file handle is released even when parsing
				// fails.
				caInput.close();
			}

			// Create a KeyStore containing the CA
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null sets up an empty keystore, which must happen before
			// setCertificateEntry can be called.
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", ca);

			// Create a TrustManager that trusts the CAs in our KeyStore
			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
			tmf.init(keyStore);

			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, tmf.getTrustManagers(), null);

			return sslContext.getSocketFactory();
		} catch (Exception e) {
			ItvLog.e(TAG, "Can't create socket factory", e);
		}

		return null;
	}

	private boolean shouldRetry(SSLPolicy policy, IOException ex, boolean retryOnEOF, URL url) {
		// An EOF retry skips the policy entirely, so the certificate type is left unchanged.
		boolean shouldRetry = (ex instanceof EOFException) && retryOnEOF;
		if (!shouldRetry) {
			// Trace: VALID plus an SSLHandshakeException caused by a CertificateException moves to
			// SELF_SIGNED_NEW; the next failure moves to SELF_SIGNED_OLD; a third failure returns
			// false and the exception is thrown.
			shouldRetry = policy.shouldRetry(url, ex);
			if (shouldRetry) {
				String key = SSLPolicy.getKey(policy.resolve(url));
				// The retry calls getPolicy with the resolved URL, such as port 4447, so the same
				// policy is also stored under that key for the retry to find it.
				sslPolicyMap.put(key, policy);
				// force recreation of certificate checker
				socketFactory = null;
			}
		}
		return shouldRetry;
	}

	/**
	 * Lets callers see the URL a request would really go to, such as port 4447 once tunnelling is
	 * on.
	 */
	public URL resolve(URL url) {
		SSLPolicy policy = getPolicy(url);
		return policy.resolve(url);
	}

	/**
	 * Splits cookies into separate stores by scheme so cookies set over HTTPS are not sent over
	 * plain HTTP and the other way round; get and put never use the superclass's own store.
	 */
	public static class CompositeCookieManager extends CookieManager {

		private static final String TAG = CompositeCookieManager.class.getSimpleName();
		private final Context mContext;

		private final CookieManager https = new CookieManager();
		private final CookieManager nonHttps = new CookieManager();

		public CompositeCookieManager(Context context) {
			super();
			mContext = context;
		}

		private CookieHandler getStore(URI uri) {
			// Any scheme starting with "https" uses the secure store; "http" and every other
			// scheme share nonHttps.
			return uri.getScheme().startsWith("https") ? https : nonHttps;
		}

		@Override
		public Map<String, List<String>> get(URI uri, Map<String, List<String>> map) throws IOException {
			return getStore(uri).get(uri, map);
		}

		@Override
		public void put(URI uri, Map<String, List<String>> map) throws IOException {
			getStore(uri).put(uri, map);
		}

		/**
		 * Also clears the WebView cookie store, so cookies are removed from both stacks. API 22
		 * and above uses the async removal plus flush; older levels go through CookieSyncManager.
		 */
		public void removeAllCookies() {
			https.getCookieStore().removeAll();
			nonHttps.getCookieStore().removeAll();

			if (Build.VERSION.SDK_INT >= 22) {
				ItvLog.d(TAG, "Using clearCookies code for API >=" + String.valueOf(22));
				android.webkit.CookieManager.getInstance().removeAllCookies(null);
				android.webkit.CookieManager.getInstance().flush();
			} else {
				ItvLog.d(TAG, "Using clearCookies code for API <" + String.valueOf(22));
				CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(mContext);
				cookieSyncManager.startSync();
				android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
				cookieManager.removeAllCookie();
				cookieManager.removeSessionCookie();
				cookieSyncManager.stopSync();
				cookieSyncManager.sync();
			}
		}
	}

	/** The bundled CA policies still check the host name, as the platform's default verifier does. */
	private static final class DefaultHostnameVerifier implements HostnameVerifier {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	}

	/**
	 * Mutable state for one host:port, shared between requests through sslPolicyMap and changed in
	 * place by shouldRetry.
	 */
	private static class SSLPolicy {
		boolean useSSLTunnel;
		CertificateType certificateType;

		enum CertificateType { VALID, SELF_SIGNED_NEW, SELF_SIGNED_OLD, FIDDLER };

		public static String getKey(URL url) {
			return String.format(Locale.US, "%s:%d", url.getHost(), url.getPort());
		}

		public SSLPolicy() {
			reset();
		}

		private void reset() {
			certificateType = CertificateType.VALID;
			useSSLTunnel = false;
		}

		/**
		 * Determine if SSL retry is appropriate based on the given exception.
		 *
		 * @param url
		 * 			Where this request was sent.
		 * @param ex
		 * 			Result from a failed HttpsURLConnection attempt.
		 */
		public boolean shouldRetry(URL url, Exception ex) {
			boolean shouldRetry = false;
			// Marks the end of the certificate chain; once the policy reaches it, certificate
			// failures are no longer retried.
			final CertificateType maxCert = FIDDLER_CERTIFICATE_ENABLED ? CertificateType.FIDDLER : CertificateType.SELF_SIGNED_OLD;
			if (certificateType != maxCert && ex instanceof SSLHandshakeException && ex.getCause() instanceof CertificateException) {
				// try the next certificate in the list
				shouldRetry = true;
				if (certificateType == CertificateType.VALID) {
					certificateType = CertificateType.SELF_SIGNED_NEW;
				} else if (certificateType == CertificateType.SELF_SIGNED_NEW) {
					certificateType = CertificateType.SELF_SIGNED_OLD;
				} else if (FIDDLER_CERTIFICATE_ENABLED) {
					certificateType = CertificateType.FIDDLER;
				}
			} else if (!useSSLTunnel && url.getPort() == 4446 && ex instanceof SSLHandshakeException && ex.getCause() instanceof SSLProtocolException) {
				// handshake failed on port 4446, retry through the SSL tunnel port
				reset();
				shouldRetry = true;
				useSSLTunnel = true;
			}
			return shouldRetry;
		}

		public URL resolve(URL url) {
			if (useSSLTunnel && url.getPort() == 4446) {
				try {
					// Keeps protocol, host and getFile (path and query) and swaps only the port;
					// the fragment is dropped.
					url = new URL(url.getProtocol(), url.getHost(), 4447, url.getFile());
				} catch (MalformedURLException e) {
					ItvLog.w(TAG, "Can't set SSL tunnel port!", e);
				}
			}
			return url;
		}

		public Object getState() {
			// Gives a readable snapshot of the certificate type and tunnel flag, suitable for
			// logging.
			return String.format(Locale.ROOT, "(certificateType: %s) (useSSLTunnel: %s)", certificateType, useSSLTunnel);
		}
	}
}
