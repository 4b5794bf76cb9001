package ice.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * A TLS socket, made with the JDK's default SSLContext, so the trusted certificates
 * are those of the default trust store. The reads, writes and close go to the TLS
 * socket it holds.
 */
public class SSLSocket extends Socket {

	private javax.net.ssl.SSLSocket socket;

	/**
	 * TLS over a connected socket, such as a tunnel through a proxy, to host.
	 */
	public SSLSocket(Socket tunnel, String host) throws IOException {
		socket = (javax.net.ssl.SSLSocket) factory().createSocket(tunnel, host, tunnel.getPort(), true);
		socket.startHandshake();
	}

	public SSLSocket(InetAddress addr, int port) throws IOException {
		socket = (javax.net.ssl.SSLSocket) factory().createSocket(addr, port);
		socket.startHandshake();
	}

	private static SSLSocketFactory factory() throws IOException {
		try {
			return SSLContext.getDefault().getSocketFactory();
		} catch (java.security.GeneralSecurityException e) {
			throw new IOException(e.toString());
		}
	}

	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	public void close() throws IOException {
		socket.close();
	}
}
