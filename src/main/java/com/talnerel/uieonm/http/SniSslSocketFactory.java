/*
 * Wraps another SSLSocketFactory so that every socket it creates, through any overload, carries a
 * single SNI entry naming the host fixed at construction. Each createSocket delegates first and
 * then passes the result through withSni. The cipher-suite queries go straight to the delegate.
 * withSni changes only SSLSocket instances. When SNIHostName rejects the host, the socket keeps
 * its parameters unchanged.
 */
package com.talnerel.uieonm.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Collections;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * IP 直连时为每个 SSLSocket 补上 SNI（原主机名），其余调用交给 delegate。
 * JVM 的 SNIHostName 不接受含下划线的主机名，此时不发送 SNI。
 */
final class SniSslSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory delegate;
    /**
     * This name is sent as SNI for every socket, whatever host or address argument createSocket
     * receives.
     */
    private final String host;

    SniSslSocketFactory(SSLSocketFactory delegate, String host) {
        this.delegate = delegate;
        this.host = host;
    }

    private Socket withSni(Socket socket) {
        if (socket instanceof SSLSocket) {
            final SSLSocket sslSocket = (SSLSocket) socket;
            try {
                final SNIHostName serverName = new SNIHostName(host);
                // The socket's current parameters are read and written back whole, so only the
                // server-name list changes. This must happen before the handshake, because SNI is
                // sent in the first handshake message.
                final SSLParameters parameters = sslSocket.getSSLParameters();
                parameters.setServerNames(Collections.singletonList(serverName));
                sslSocket.setSSLParameters(parameters);
            } catch (IllegalArgumentException e) {
                // 非标准主机名：不发送 SNI
            }
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // The unconnected socket gets SNI before it connects and handshakes, which is when the
        // name is used.
        return withSni(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String h, int port, boolean autoClose) throws IOException {
        return withSni(delegate.createSocket(s, h, port, autoClose));
    }

    @Override
    public Socket createSocket(String h, int port) throws IOException {
        return withSni(delegate.createSocket(h, port));
    }

    @Override
    public Socket createSocket(String h, int port, InetAddress localHost, int localPort) throws IOException {
        return withSni(delegate.createSocket(h, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        return withSni(delegate.createSocket(address, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return withSni(delegate.createSocket(address, port, localAddress, localPort));
    }
}
