/*
 * Static helpers that send HTTP(S) requests, turn host names into dotted addresses, and build
 * OkHttp clients. The three request methods open an HttpURLConnection for the URL, add a
 * Transaction-Id header from generateTransactionMark, and return a Response holding the status
 * code, the body (read only on 200) and any caught exception instead of throwing.
 * generateTransactionMark shares the static transactionCount with a "transactionCount" field in
 * the StoreFile, so numbering continues from the stored value once the in-memory counter is zero.
 * The URL helpers prepend DEFAULT_PROTOCOL when no scheme is present, and sameAddress compares
 * endpoints first as text and then by resolved address.
 */
package com.lannebex.vdc;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

class NetworkUtils {

    public static final String TAG = NetworkUtils.class.getSimpleName();

    /**
     * Prepended by convertUrlToIp and sameAddress when the input has no "://".
     */
    static final String DEFAULT_PROTOCOL = "http://";

    static final String CONTENT_JSON = "application/json";
    static final String CONTENT_XML = "application/xml;charset=UTF-8";
    static final String CONTENT_WWW_FORM = "application/x-www-form-urlencoded";

    private static final String REQUEST_METHOD_POST = "POST";
    private static final String REQUEST_METHOD_GET = "GET";

    /**
     * The only status for which a response body is read; any other status leaves responseString
     * null.
     */
    static final int RESPONSE_SUCCESS = 200;
    static final int RESPONSE_PARSER_ERROR = -1;
    /**
     * Negative so they can never clash with a real HTTP status; RESPONSE_INTERNAL_ERROR is the
     * Response default, so a request that fails before a status is read keeps -2.
     */
    static final int RESPONSE_INTERNAL_ERROR = -2;

    /**
     * In-memory counter; zero means it has not yet been loaded from the store file. Reads and
     * writes inside generateTransactionMark are serialized by its synchronized lock.
     */
    static long transactionCount = 0;


    /**
     * Builds a Base64 JSON mark of count, random UUID and time in ms, and persists the count.
     * Trace: stored "5" loads 5 and increments to 6, the mark uses 6, "6" is written, memory holds
     * 7; the next call uses 7. If the field can't be read the count stays 0, so the mark uses 0.
     * Any exception, such as a stored value that isn't a number, is logged and null is returned.
     */
    private static synchronized String generateTransactionMark() {
        String returnValue = null;
        try {
            StoreFile auth = new StoreFile(MonitorAgent.storeFilePath);
            StoreFile.StoreFileErrorCode error;
            // Reload only when the counter is zero; the increment after loading keeps the next
            // mark one past the last one written.
            if (0 == transactionCount){
                StringBuilder transactionCountString = new StringBuilder("");
                error = auth.readField("transactionCount", transactionCountString);
                if (StoreFile.StoreFileErrorCode.Success == error){
                    transactionCount = Long.parseLong(transactionCountString.toString());
                    transactionCount++;
                }
            }
            JSONObject jsonTransactionMark = new JSONObject();
            jsonTransactionMark.put("count", transactionCount);
            jsonTransactionMark.put("uuid", UUID.randomUUID());
            jsonTransactionMark.put("time", System.currentTimeMillis());

            // NO_WRAP keeps the encoded value on one line so it can be sent as a single header
            // value.
            returnValue = Base64.encodeToString(jsonTransactionMark.toString().getBytes(),Base64.NO_WRAP);

            // Written before the increment, so the stored value is always the count of the mark
            // just returned.
            auth.writeField("transactionCount", Long.toString(transactionCount));
            transactionCount++;
        } catch (Exception ex) {
            Log.e(TAG, "Error in generating mark", ex);
        }
        return returnValue;
    }

    /**
     * Result of one request: code starts at RESPONSE_INTERNAL_ERROR, responseString stays null
     * unless the status is 200, and e holds the exception that ended the request, if any.
     */
    static class Response {
        int code = RESPONSE_INTERNAL_ERROR;
        String responseString = null;
        Exception e =  null;
    }

    /**
     * Sends postData as the request body and reads the reply. timeout is in milliseconds and is
     * applied to connecting only. The method never throws; callers check r.e and r.code.
     */
    static Response doPostRequest(String endPoint, int timeout, String postData,  String contentType) {
        Response r = new Response();
        InputStream inputStream = null;
        OutputStream outputStream = null;
        BufferedReader bufferReader = null;
        BufferedWriter bufferWriter = null;
        try {
            URL url = new URL(endPoint);

            HttpURLConnection connection;
            if("https".equals(url.getProtocol())) {
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
                SSLUtilities.trustAllHttpsCertificates();
                SSLUtilities.trustAllHostnames();
                connection = httpsURLConnection;
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }
            connection.setConnectTimeout(timeout);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod(REQUEST_METHOD_POST);
            // A null or empty contentType leaves the Content-Type header unset.
            if (!TextUtils.isEmpty(contentType)) {
                connection.setRequestProperty("Content-Type", contentType);
            }
            // Headers must be set here, before getOutputStream, because getOutputStream connects
            // and request properties can't be changed after that.
            connection.setRequestProperty("Transaction-Id", generateTransactionMark());

            // Send post data
            outputStream = connection.getOutputStream();
            // The body is always encoded as UTF-8, whatever charset contentType names; a null
            // postData throws in write and ends in the catch-all below.
            bufferWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            bufferWriter.write(postData);
            bufferWriter.flush();
            // Closing the writer also closes outputStream before the response is read.
            bufferWriter.close();

            // Connect
            connection.connect();

            // Get Http response code and if response code is 200, read data
            r.code = connection.getResponseCode();
            // For a status such as 404, code is 404 while responseString and e both stay null.
            if (RESPONSE_SUCCESS == r.code) {
                inputStream = connection.getInputStream();
                // InputStreamReader without a charset decodes with the platform default.
                bufferReader = new BufferedReader(new InputStreamReader(inputStream));
                r.responseString = readResponse(bufferReader);
            }

        } catch (IllegalArgumentException ex) {
            Log.e(TAG, "Error while HTTP(S) request (IllegalArgumentException)", ex);
            r.e = ex;
        } catch (MalformedURLException ex) {
            // This catch must stay before the IOException one because MalformedURLException
            // extends IOException; it is reached when endPoint has no known protocol, such as
            // "example.com/x".
            Log.e(TAG, "Error while HTTP(S) request (MalformedURLException)", ex);
            r.e = ex;
        } catch (IOException ex) {
            Log.e(TAG, "Error while HTTP(S) request (IOException)", ex);
            r.e = ex;
        } catch (Exception ex) {
            // Catches everything else, for example a NullPointerException from a null argument, so
            // failures reach the caller only through r.e.
            Log.e(TAG, "Error while HTTP(S) request (other)", ex);
            r.e = ex;
        } finally {
            // Each close is tried separately so one failure does not skip the rest.
            if (null != outputStream) {
                try {
                    outputStream.close();
                } catch (IOException ex) {
                    Log.e(TAG, "Can't close outputStream", ex);
                }
            }
            if (null != bufferWriter) {
                try {
                    bufferWriter.close();
                } catch (IOException ex) {
                    Log.e(TAG, "Can't close bufferWriter", ex);
                }
            }
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    Log.e(TAG, "Can't close inputStream", ex);
                }
            }
            if (null != bufferReader) {
                try {
                    bufferReader.close();
                } catch (IOException ex) {
                    Log.e(TAG, "Can't close bufferReader", ex);
                }
            }
        }

        return r;
    }

    /**
     * Sends every non-empty value of postData as a request header and no body, then reads the
     * reply the same way doPostRequest does. A null postData ends in the catch-all.
     */
    static Response doPostInHeaderRequest(String endPoint, JSONObject postData, int timeout) {
        Response r = new Response();
        InputStream inputStream = null;
        BufferedReader bufferReader = null;
        try {
            URL url = new URL(endPoint);
            HttpURLConnection connection;
            if("https".equals(url.getProtocol())) {
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
                SSLUtilities.trustAllHttpsCertificates();
                SSLUtilities.trustAllHostnames();
                connection = httpsURLConnection;
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }
            connection.setConnectTimeout(timeout);
            connection.setDoOutput(true);
            connection.setRequestMethod(REQUEST_METHOD_POST);

            // Add fields in headers
            Iterator<?> keys = postData.keys();
            while( keys.hasNext() ){
                // The cast holds because JSONObject keys are always strings.
                String key = (String)keys.next();
                // getString coerces non-string values, so a number 3 is sent as "3".
                String value = postData.getString(key);
                // Empty values are skipped; {"a":"1","b":""} sends only header a.
                if (null != value && !value.isEmpty()) {
                    connection.setRequestProperty(key, value);
                }
            }
            // Set after the loop, so a "Transaction-Id" key in postData is overwritten by the
            // generated mark.
            connection.setRequestProperty("Transaction-Id", generateTransactionMark());

            // Connect and get response
            r.code = connection.getResponseCode();
            if (RESPONSE_SUCCESS == r.code) {
                inputStream = connection.getInputStream();
                bufferReader = new BufferedReader(new InputStreamReader(inputStream));
                r.responseString = readResponse(bufferReader);
            }

        } catch (IllegalArgumentException ex) {
            Log.e(TAG, "Error while HTTP(S) request (IllegalArgumentException)", ex);
            r.e = ex;
        } catch (MalformedURLException ex) {
            Log.e(TAG, "Error while HTTP(S) request (MalformedURLException)", ex);
            r.e = ex;
        } catch (IOException ex) {
            Log.e(TAG, "Error while HTTP(S) request (IOException)", ex);
            r.e = ex;
        } catch (Exception ex) {
            Log.e(TAG, "Error while HTTP(S) request (other)", ex);
            r.e = ex;
        } finally {
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    Log.e(TAG, "Can't close inputStream", ex);
                }
            }
            if (null != bufferReader) {
                try {
                    bufferReader.close();
                } catch (IOException ex) {
                    Log.e(TAG, "Can't close bufferReader", ex);
                }
            }
        }

        return r;
    }

    /**
     * Same flow as doPostRequest without a body: the connect timeout, optional Content-Type and
     * Transaction-Id are set, then the body is read only on 200.
     */
    static Response doGetRequest(String endPoint, int timeout, String contentType) {
        Response r = new Response();
        InputStream inputStream = null;
        BufferedReader bufferReader = null;
        try {
            URL url = new URL(endPoint);
            HttpURLConnection connection;
            if("https".equals(url.getProtocol())) {
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
                SSLUtilities.trustAllHttpsCertificates();
                SSLUtilities.trustAllHostnames();
                connection = httpsURLConnection;
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }
            connection.setConnectTimeout(timeout);
            connection.setRequestMethod(REQUEST_METHOD_GET);
            if (!TextUtils.isEmpty(contentType)) {
                connection.setRequestProperty("Content-Type", contentType);
            }
            connection.setRequestProperty("Transaction-Id", generateTransactionMark());
            connection.setDoInput(true);

            // All request properties are set above because they can't be changed once connected.
            connection.connect();
            r.code = connection.getResponseCode();
            if (RESPONSE_SUCCESS == r.code) {
                inputStream = connection.getInputStream();
                bufferReader = new BufferedReader(new InputStreamReader(inputStream));
                r.responseString = readResponse(bufferReader);
            }
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, "Error while HTTP(S) request (IllegalArgumentException)", ex);
            r.e = ex;
        } catch (MalformedURLException ex) {
            Log.e(TAG, "Error while HTTP(S) request (MalformedURLException)", ex);
            r.e = ex;
        } catch (IOException ex) {
            Log.e(TAG, "Error while HTTP(S) request (IOException)", ex);
            r.e = ex;
        } catch (Exception ex) {
            Log.e(TAG, "Error while HTTP(S) request (other)", ex);
            r.e = ex;
        } finally {
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    Log.e(TAG, "Can't close inputStream", ex);
                }
            }
            if (null != bufferReader) {
                try {
                    bufferReader.close();
                } catch (IOException ex) {
                    Log.e(TAG, "Can't close bufferReader", ex);
                }
            }
        }
        return r;
    }

    /**
     * Joins lines with '\n', adding one after every line including the last, so "a\r\nb" becomes
     * "a\nb\n" and an empty stream gives "".
     */
    static String readResponse(BufferedReader bufferReader) throws IOException {
        String        readerLine = "";
        StringBuilder finalString = new StringBuilder();
        while ((readerLine = bufferReader.readLine()) != null) {
            finalString.append(readerLine);
            finalString.append('\n');
        }
        return finalString.toString();
    }

    /**
     * Resolves the host twice, once per call. Returns false for null or empty input and for
     * strings that can't be parsed as a URL; a host that fails to resolve still counts, because
     * getIp then returns the host itself.
     */
    static boolean isValidUrl(String uri) {
        return null != convertUrlToIp(uri) && !"".equals(convertUrlToIp(uri));
    }

    static String convertUrlToIp(String fullURl) {
        String result;
        String str = fullURl;
        if (TextUtils.isEmpty(str)) {
            return str;
        }

        if (!containsProtocol(str)) {
            str = DEFAULT_PROTOCOL + str;
        }

        try {
            URL url = new URL(str);
            result = getIp(url.getHost());
            if (result == null) {
                return null;
            }
            // Update URL
            if (result.equals(url.getHost())) {
                // The host was already an address literal or could not be resolved, so the
                // prefixed string is returned unchanged.
                result = str;
            } else {
                result = str.replace(url.getHost(), result);
            }
        } catch (MalformedURLException e) {
            Log.e(TAG, "Can't retrieve ip from url " + str);
            result = null;
        }
        return result;
    }

    /**
     * Returns the resolved address as dot-separated decimal bytes, or host itself on any failure.
     * getByName is inherited from InetAddress, so an IPv6 result gives sixteen dotted bytes; the
     * canonical-name log line may also trigger a reverse lookup.
     */
    static String getIp(String host) {
        String result = "";
        try {
            InetAddress addr = Inet4Address.getByName(host);
            Log.i("can name", addr.getCanonicalHostName());
            Log.i("host name", addr.getHostName());
            Log.i("host addr", addr.getHostAddress());
            final byte[] ipAddr = addr.getAddress();
            for (int i = 0; i < ipAddr.length; i++) {
                // Masking with 0xff turns the signed byte into 0..255, e.g. byte -64 becomes 192.
                result += Integer.toString(ipAddr[i] & 0xff);
                if (i + 1 < ipAddr.length) {
                    result += ".";
                }
            }
        } catch (Exception e) {
            result = host;
        }
        return result;
    }

    /**
     * Returns the lowercased scheme, or null when the string can't be parsed as a URL, such as one
     * with no scheme.
     */
    static String getProtocol(String fullURL) {
        String result = null;
        try {
            URL url = new URL(fullURL);
            result = url.getProtocol();
        } catch (Exception e) {
            Log.e(TAG, "Can't retrieve protocol from url " + fullURL);
        }
        return result;
    }

    static boolean containsProtocol(String fullURl) {
        // Index must be above zero, so "://x" counts as having no protocol.
        return !TextUtils.isEmpty(fullURl) && fullURl.indexOf("://") > 0;
    }

    /**
     * Normalizes all four URLs with DEFAULT_PROTOCOL, returns true if the VCS pair or the VCM pair
     * match exactly as strings, and otherwise compares only the resolved addresses of the two VCM
     * authorities.
     */
    static boolean sameAddress(String fullURl_1_VCM, String fullURl_1_VCS, String fullURl_3_VCM, String fullURl_3_VCS) {
        String str_1_VCM = NetworkUtils.containsProtocol(fullURl_1_VCM) ? fullURl_1_VCM : NetworkUtils.DEFAULT_PROTOCOL + fullURl_1_VCM;
        String str_3_VCM = NetworkUtils.containsProtocol(fullURl_3_VCM) ? fullURl_3_VCM : NetworkUtils.DEFAULT_PROTOCOL + fullURl_3_VCM;
        String str_1_VCS = NetworkUtils.containsProtocol(fullURl_1_VCS) ? fullURl_1_VCS : NetworkUtils.DEFAULT_PROTOCOL + fullURl_1_VCS;
        String str_3_VCS = NetworkUtils.containsProtocol(fullURl_3_VCS) ? fullURl_3_VCS : NetworkUtils.DEFAULT_PROTOCOL + fullURl_3_VCS;

        if (str_1_VCS.equals(str_3_VCS)) {
            return true;
        }

        if (str_1_VCM.equals(str_3_VCM)) {
            return true;
        }

        ArrayList<String> ipListOfTheUrl_1_VCM;
        ArrayList<String> ipListOfTheUrl_3_VCM;
        // getAuthority keeps the port, and getDnsLoadBalancingIps appends it to each address, so
        // the same host on ports 80 and 8443 never matches here.
        ipListOfTheUrl_1_VCM = NetworkUtils.getDnsLoadBalancingIps(Uri.parse(str_1_VCM).getAuthority());
        ipListOfTheUrl_3_VCM = NetworkUtils.getDnsLoadBalancingIps(Uri.parse(str_3_VCM).getAuthority());

        // One shared address is enough; a failed lookup yields an empty list and so false.
        for (String ip_1 : ipListOfTheUrl_1_VCM) {
            for (String ip_3 : ipListOfTheUrl_3_VCM) {
                if (ip_1.equals(ip_3)) {
                    return true;
                }
            }
        }

        return false;
    }

    static ArrayList<String> getDnsLoadBalancingIps(String hostname) {
        ArrayList<String> Ips = new ArrayList<>();
        InetAddress[] addresses = {};
        String port = "";

        try {
            if (hostname.contains(":")) {
                // The port substring keeps its leading colon so it can be appended as is.
                port = hostname.substring(hostname.indexOf(":"), hostname.length());
                hostname = hostname.substring(0, hostname.indexOf(":"));
            }
            addresses = Inet4Address.getAllByName(hostname);
        } catch (Exception e) {
            Log.e(TAG, "IP address lookup error", e);
        }

        for (InetAddress item : addresses) {
            final byte[] ipAddr = item.getAddress();
            String tmp = "";
            for (int i = 0; i < ipAddr.length; i++) {
                tmp += Integer.toString(ipAddr[i] & 0xff);
                if (i + 1 < ipAddr.length) {
                    tmp += ".";
                }
            }
            if (!TextUtils.isEmpty(port)) {
                tmp += port;
            }
            Ips.add(tmp);
        }
        return Ips;
    }

    /**
     * Returns null instead of throwing when OkHttp can't be created, including errors such as
     * NoClassDefFoundError, which Throwable also catches; callers must check for null.
     */
    static OkHttpClient getAvailableOkHttpClient() {
        OkHttpClient client = null;

        try {
            client = getDefaultOkHttpClient();
        } catch (Throwable t) {
            client =  null;
            Log.d(TAG, "OkHttpClient is not available");
        }

        return client;
    }

    static OkHttpClient getUnsafeOkHttpClient() throws Throwable {
        try {
            // Create a trust manager that does not validate certificate chains
            final X509TrustManager trustManager = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };

            // Install the all-trusting trust manager
            final TrustManager[] trustManagerArray = new TrustManager[] { trustManager };
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagerArray, new SecureRandom());

            // Create an ssl socket factory with our all-trusting manager
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.sslSocketFactory(sslSocketFactory, trustManager);
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });

            return builder.build();
        } catch (Throwable t) {
            throw t;
        }
    }

    /**
     * A client with default settings; failures are rethrown so getAvailableOkHttpClient can turn
     * them into null.
     */
    static OkHttpClient getDefaultOkHttpClient() throws Throwable {
        try {
            return new OkHttpClient();
        } catch (Throwable t) {
            throw t;
        }
    }
}
