/*
 * Installs two process-wide HttpsURLConnection defaults: a TLS socket factory whose trust manager
 * hands every server chain to the platform's default X509TrustManager, and a host name verifier
 * that forwards every check to the verifier captured when the class loaded. The two methods are
 * independent and may be called in either order. Each call replaces the current default and
 * affects only connections created afterwards.
 */
package com.lannebex.vdc;

import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Replaces the defaults of HttpsURLConnection for later HTTPS connections; server certificates
 * and host names are still checked against the platform defaults. Connections opened before the
 * call keep the old defaults.
 */
final class SSLUtilities {
    private static final String TAG = SSLUtilities.class.getSimpleName();

    private SSLUtilities() {
    }

    /**
     * Initialising the factory with a null KeyStore makes it use the system's trusted
     * certificates. Of the managers it builds, the first X509 one is returned. Lookup failures and
     * the case of no X509 manager are turned into CertificateException, so checkServerTrusted can
     * throw them unchanged.
     */
    private static X509TrustManager defaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No default X509TrustManager");
    }

    static void trustAllHttpsCertificates() {
        TrustManager[] trustAll = new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
                // A new platform trust manager is built for every server check. Any rejection or
                // lookup failure propagates as CertificateException and aborts the handshake.
                defaultTrustManager().checkServerTrusted(chain, authType);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }};
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered. The anonymous manager is
            // the only trust manager passed.
            sslContext.init(null, trustAll, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (GeneralSecurityException e) {
            // When getInstance or init fails, the previous default socket factory stays installed
            // and the error is only logged.
            Log.e(TAG, "Can't install the socket factory", e);
        }
    }

    // Taken once, when the class is first used, so that repeated calls do not wrap earlier wrappers.
    private static final HostnameVerifier DEFAULT_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    static void trustAllHostnames() {
        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                // Each call installs a new wrapper, but every wrapper calls the captured verifier
                // directly, so a check always costs one delegation no matter how often
                // trustAllHostnames ran.
                return DEFAULT_VERIFIER.verify(hostname, session);
            }
        });
    }
}
