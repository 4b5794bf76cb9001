package ice.net;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.Socket;

/**
 * A one-shot Connection: one request and one response over its own socket, which is
 * closed when the body ends. ConnectionManager gives one to every https request,
 * and to every request once persistence is off.
 */
class BasicConnection implements Connection {

	static final int BUFFERSIZE = 4096;

	private Socket socket;
	private InputStream in;
	private OutputStream out;
	private CacheManager cacheMgr;
	private CachedInputStream curStream;

	private boolean chunked = false;
	/**
	 * Body bytes still to come: of the whole body, or of the current chunk when
	 * chunked. -1 reads to the end of the stream.
	 */
	private int remaining = -1;
	private boolean finished = false;
	private boolean closed = false;

	BasicConnection(CacheManager mgr, Socket sock) throws IOException {
		cacheMgr = mgr;
		socket = sock;
		in = new BufferedInputStream(sock.getInputStream());
		out = sock.getOutputStream();
	}

	/**
	 * Sends the request on the first call and reads the status line and headers into
	 * con; later calls return the same stream.
	 */
	public InputStream getInputStream(HttpURLConnection con) throws IOException {
		if (curStream != null) {
			return curStream;
		}
		con.writeHTTPRequest(out);
		out.flush();

		String line = readLine();
		if (line == null) {
			throw new ProtocolException("No response from server");
		}
		try {
			con.parseStatusLine(line);
			// interim 1xx responses are skipped
			while (con.getResponseCode() / 100 == 1) {
				while ((line = readLine()) != null && line.length() > 0) {
				}
				con.parseStatusLine(readLine());
			}
		} catch (ProtocolException e) {
			// No status line: what came is the document itself, as PersistentConnection does.
			con.parseHeaderLine("Cache-Control:no-cache");
			con.parseHeaderLine("Content-Type:text/html");
			byte[] b = (line + "\n").getBytes("ISO8859_1");
			curStream = HttpURLConnection.connectionMgr.createInputStream(con, cacheMgr, this, b, 0, b.length);
			return curStream;
		}

		// headers up to the blank line; a line starting with white space continues the last
		String header = null;
		while ((line = readLine()) != null && line.length() > 0) {
			if (header != null && (line.charAt(0) == ' ' || line.charAt(0) == '\t')) {
				header = header + " " + line.trim();
			} else {
				if (header != null) {
					con.parseHeaderLine(header);
				}
				header = line;
			}
		}
		if (header != null) {
			con.parseHeaderLine(header);
		}

		int code = con.getResponseCode();
		if ("HEAD".equals(con.getRequestMethod()) || code == 204 || code == 304) {
			remaining = 0;
		} else if ("chunked".equalsIgnoreCase(con.getHeaderField("transfer-encoding"))) {
			chunked = true;
			remaining = 0;
		} else if (con.getHeaderField("content-length") != null) {
			try {
				remaining = Integer.parseInt(con.getHeaderField("content-length").trim());
			} catch (NumberFormatException e) {
			}
		}
		curStream = HttpURLConnection.connectionMgr.createInputStream(con, cacheMgr, this, null, 0, 0);
		return curStream;
	}

	/**
	 * Pushes the next block of the body into the stream. At the end of the body the
	 * stream is marked done and the socket closed.
	 */
	public boolean moreData() throws IOException {
		if (chunked && remaining == 0 && !finished) {
			// the chunk-size line, whose extensions after ';' are ignored
			String size = readLine();
			if (size != null && size.indexOf(';') != -1) {
				size = size.substring(0, size.indexOf(';'));
			}
			try {
				remaining = Integer.parseInt(size.trim(), 16);
			} catch (Exception e) {
				remaining = 0;
			}
			if (remaining == 0) {
				// the trailer, up to the blank line
				while ((size = readLine()) != null && size.length() > 0) {
				}
			}
		}
		if (remaining != 0 && !finished) {
			byte[] data = new byte[BUFFERSIZE];
			int n = in.read(data, 0, (remaining < 0 || remaining > BUFFERSIZE) ? BUFFERSIZE : remaining);
			if (n > 0) {
				if (remaining > 0) {
					remaining -= n;
				}
				if (chunked && remaining == 0) {
					// the CRLF after the chunk's data
					readLine();
				}
				curStream.pushData(data, 0, n);
				return true;
			}
		}
		finished = true;
		curStream.markDone();
		close();
		return false;
	}

	public void close() throws IOException {
		if (!closed) {
			closed = true;
			socket.close();
		}
	}

	public void disconnect() throws IOException {
		close();
	}

	/**
	 * Reads a line of Latin-1 text without its CR LF; null at the end of the stream.
	 */
	private String readLine() throws IOException {
		StringBuffer sb = new StringBuffer();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				sb.append((char) c);
			}
		}
		if (c == -1 && sb.length() == 0) {
			return null;
		}
		return sb.toString();
	}
}
