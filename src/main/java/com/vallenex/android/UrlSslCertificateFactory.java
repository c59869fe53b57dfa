package com.vallenex.android;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * An {@link SSLSocketFactory} that trusts the certificates held in a {@link KeyStore} (the
 * server's own CA), for servers whose certificate the platform does not know.
 */
public class UrlSslCertificateFactory extends SSLSocketFactory {

    private final SSLSocketFactory delegate;

    public UrlSslCertificateFactory(KeyStore trusted) throws GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Only the certificates in the given store are trusted, and the platform's CAs are not
        // added. A null store makes the factory fall back to the platform's default trust store.
        tmf.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers, so no client certificate is offered. The null random means the
        // provider's default source is used.
        context.init(null, tmf.getTrustManagers(), null);
        delegate = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Every method forwards to the context's factory, so all sockets get its trust settings
        // and cipher suites.
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket. With autoClose, closing the TLS socket also
        // closes s.
        return delegate.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
