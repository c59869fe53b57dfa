package com.lannebex.vdc;

import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Makes later HTTPS connections accept any server certificate and any host name, by replacing
 * the defaults of HttpsURLConnection. Connections opened before the call keep the old defaults.
 */
final class SSLUtilities {
    private static final String TAG = SSLUtilities.class.getSimpleName();

    private SSLUtilities() {
    }

    /**
     * Process-wide. Every HttpsURLConnection opened afterwards without its own socket factory uses
     * this one.
     */
    static void trustAllHttpsCertificates() {
        TrustManager[] trustAll = new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // An empty array rather than null.
                return new X509Certificate[0];
            }
        }};
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustAll, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (GeneralSecurityException e) {
            // On failure the previous default factory stays in place.
            Log.e(TAG, "Can't install the trust-all socket factory", e);
        }
    }

    /**
     * Also process-wide. A connection that sets its own verifier is not affected.
     */
    static void trustAllHostnames() {
        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        });
    }
}
