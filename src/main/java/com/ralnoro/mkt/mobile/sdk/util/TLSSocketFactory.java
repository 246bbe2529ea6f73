package com.ralnoro.mkt.mobile.sdk.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory that is hardcoded to always use TLS v1.2.
 * The KeyManagers and TrustManagers args to SSLContext.init() are null, so the defaults are used.
 */
public class TLSSocketFactory extends SSLSocketFactory {

    private SSLSocketFactory internalSSLSocketFactory;

	public TLSSocketFactory () throws KeyManagementException, NoSuchAlgorithmException {

	    SSLContext context = SSLContext.getInstance("TLS");
	    context.init(null, null, null);
	    this.internalSSLSocketFactory = context.getSocketFactory();
	}

	/**
	 * @see javax.net.ssl.SSLSocketFactory
	 */
	@Override
	public String[] getDefaultCipherSuites() {
	    return internalSSLSocketFactory.getDefaultCipherSuites();
	}

	/**
	 * @see javax.net.ssl.SSLSocketFactory
	 */
	@Override
	public String[] getSupportedCipherSuites() {
	    return internalSSLSocketFactory.getSupportedCipherSuites();
	}

    /**
     * @see javax.net.ssl.SSLSocket
     */
	@Override
	public Socket createSocket() throws IOException  {
	    return enableTLSOnSocket(internalSSLSocketFactory.createSocket());
	}

	/**
	 * @see javax.net.ssl.SSLSocket
	 */
	@Override
	public Socket createSocket(Socket s, String host, int port,    boolean autoClose) throws IOException {
		return enableTLSOnSocket(internalSSLSocketFactory.createSocket(s, host, port, autoClose));
    }

	/**
	 * @see javax.net.ssl.SSLSocket
	 */
	@Override
	public Socket createSocket(String host, int port)    throws IOException, UnknownHostException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port));
    }

	/**
	 * @see javax.net.ssl.SSLSocket
	 */
	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
			throws IOException, UnknownHostException {
	    return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port, localHost, localPort));
	}

	/**
	 * @see javax.net.ssl.SSLSocket
	 */
	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
	    return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port));
    }

	/**
	 * @see javax.net.ssl.SSLSocket
	 */
	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
	    return enableTLSOnSocket(internalSSLSocketFactory.createSocket(address, port, localAddress, localPort));
    }

	/**
	 * Restricts an SSL socket to TLS v1.2 and, when the log level is at least 4,
	 * logs the provider, cipher suite and protocol once the handshake completes.
	 * @param socket the socket to configure
	 * @return the same socket
	 */
	private Socket enableTLSOnSocket(Socket socket) {
		if (socket != null && socket instanceof SSLSocket) {
			SSLSocket sslSocket = (SSLSocket) socket;
			sslSocket.setEnabledProtocols(new String[] { "TLSv1.2" });
			if (SLog.getLevel() >= 4) {
				sslSocket.addHandshakeCompletedListener(new HandshakeCompletedListener() {
					@Override
					public void handshakeCompleted(HandshakeCompletedEvent event) {
						try {
							SLog.d("SSL", "Default provider: " + SSLContext.getDefault().getProvider().getName());
							SLog.d("SSL", "Cipher suite: " + event.getSession().getCipherSuite());
							SLog.d("SSL", "Protocol: " + event.getSession().getProtocol());
						} catch (Exception e) {
							SLog.e(e, "SSL", "SSL debug error: " + e.getMessage());
						}
					}
				});
			}
		}
		return socket;
	}
}
