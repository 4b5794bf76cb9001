package ice.net;

import ice.util.ICEException;
import ice.util.MemoryManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.util.Vector;

class PersistentConnection implements Connection {
	private static MemoryManager memoryManager = null;

	/*
	 * Default timeout value for connection
	 */
	static int TIMEOUTVALUE = 15;
	/*
	 * READBUFFERSIZE - how many bytes to read at a time when reading from
	 * a socket
	 */
	static int READBUFFERSIZE = 4096;

	/*
	 * localTimeout - used to store timeout value parsed from a server's response.
	 * If no value was received, it stays -1; the default timeout should be used.
	 */
	private int localTimeout = -1;

	/*
	 * forceTimeout - for whatever reason this connection must be closed
	 * immediatly after it's current stream has been read.
	 */
	private boolean forceTimeout = false;

	/*
	 * The socket connected to an HTTP server
	 */
	private Socket socket;

	/*
	 * The streams to communicate with the server
	 */
	private InputStream in;
	private OutputStream out;

	/*
	 * Whether the connection is open or closed
	 */
	private boolean opened;

	/*
	 * The buffer holding bytes read from the server
	 */
	private byte buf[];
	/*
	 * The current position in the buffer, for reading from it
	 */
	private int pos, numRead, startTokenPos, mode;
	private boolean skipCRLFs = false;

	/*
	 * The connection objects encapsulating data about the 'current' connection
	 */
	private HttpURLConnection curCon;

	/*
	 * The stream receiving the data from the server for the current request
	 */
	private CachedInputStream curStream;

	/*
	 * Variables used for making the current body available for the stream
	 */
	private CacheManager cacheMgr;
	private int curBodyLength, curBodyPos;
	private byte curBody[];

	/*
	 * chunked states whether we should expect chunks from the server
	 */
	private boolean chunked;
	private int chunkSize;

	private boolean moreBuffered = true;

	/*
	 * The start index and last read index in buf for reading chunked responses.
	 */
	private int startindex, lastreadindex;

	/*
	 * Some error occured while detecting a chunk.
	 */
	private boolean error;
	private boolean chunkFinished = false;
	private boolean streamFinished = false;

	/*
	 * Mechanisms for handling multiple threads trying to access this
	 * persistent connection at the same time
	 */
	private boolean isallocated = false;
	private Object allocSync;
	private Object bufferSynch;

	/*
	 * Copies of a status line or header line that failed to parse
	 */
	private byte brokenStatuslineBuffer[];
	private byte brokenHeaderLineBuffer[];

	/*
	 * Variables used for dealing with "100" (continue) status lines
	 */
	private boolean continueMode = false;
	private int posStore = -1;

	/*
	 * Fields read from the current response's header
	 */
	int contentLength = -1;

	/*
	 * whether the connection is active, when a connection is deactivated,
	 * it's data streams will be closed and it will be ready for a new connection
	 */
	boolean active = false;

	/*
	 * bodyBytesRead counts the body bytes read so far; it is compared
	 * against contentLength to detect the end of the body.
	 */
	int bodyBytesRead;

	/*
	 * Members for reading past data emitted by the server.
	 */
	byte theBuffer[];
	int lastData;
	byte numberBuffer[] = new byte[10];

	/*
	 * Where in the buffer the header ends, where the body starts
	 */
	int bodyStartsAt;

	/*
	 * Timestamps for detecting timeouts
	 */
	long lastTimestamp;

	private int contentBytesServed;

	/*
	 * lastChunkLength stores the previous chunk's length in case more data is
	 * requested from the server.
	 */
	private int lastChunkLength;

	/*
	 * The thread that initially requested a server connection; only it
	 * may close the connection, or another thread once it has been
	 * interrupted, as a Stop does.
	 */
	Thread ownerThread;

	/**
	 * Constructor, creats an active PersistentConnection
	 *
	 */
	PersistentConnection(CacheManager mgr, Socket sock) throws IOException {
		memoryManager = MemoryManager.getInstance();
	    if (!memoryManager.canAllocate(READBUFFERSIZE)) {
	      throw new ICEException(2, 1, 2);
	    } else {
	      buf = new byte[READBUFFERSIZE];
	    }

		allocSync = new Object();
		bufferSynch = new Object();
		ownerThread = Thread.currentThread();
		lastTimestamp = System.currentTimeMillis();
		ConnectionManager.allocateInstance();
		isallocated=true;
		cacheMgr = mgr;
		socket = sock;
		in = socket.getInputStream();
		out = socket.getOutputStream();
		opened = true;
		active = true;
	}

	void reInit() {
		ownerThread = Thread.currentThread();
		lastTimestamp = System.currentTimeMillis();
		mode = 0;
		pos = 0;
		startTokenPos = 0;
		numRead = 0;
		localTimeout = -1;
		streamFinished = false;
		curStream=null;
		active = true;
		opened = true;
		chunked = false;
	}

	void clear() {

	}

	/**
	 * Returns whether this connection has timed out
	 */
	boolean hasTimedOut() {
		if (forceTimeout) return true;
		float idletime = (System.currentTimeMillis() - lastTimestamp) / 1000;
		if (localTimeout != -1) {
			if (idletime > localTimeout) {
				return true;
			} else {
				return false;
			}
		} else {
			if (idletime > TIMEOUTVALUE ) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Returns whether this connection is currently in use
	 */
	boolean isActive() {
		return active;
	}

	public void close() throws IOException {
		if (ownerThread!=Thread.currentThread() && !ownerThread.isInterrupted()) {
			return;
		}
		local_close();
	}

	private void local_close() {
		synchronized(allocSync) {
			//If the stream is not done yet, we kill the socket immediately and
			//don't wait for the rest of the server's response.
			if ((bodyBytesRead < contentLength && contentLength > 0) || (chunked && lastChunkLength != 0)) {
				forceTimeout = true;
			}

			active = false;

	    	if (isallocated) {
	    		ConnectionManager.freeInstance();
	    	}
	    	isallocated=false;
		}

		if (forceTimeout) {
			try {
				socket.close();
			} catch (IOException e) {
				return;
			}
		}
	}

	public void finalize() {
    	if (isallocated) {
    		isallocated=false;
    		ConnectionManager.freeInstance();
    	}
	}

	public void disconnect() throws IOException {
		synchronized(allocSync) {
			if (active) {
				readRemains();
			}
			active = false;

	    	if (isallocated) {
	    		isallocated=false;
	    		ConnectionManager.freeInstance();
	    	}
		}
		opened = false;
	}

	private void readRemains() throws IOException {
		if (chunked) {
			if (lastChunkLength != 0) {
				try {
					byte[] buffer = getChunk();
					while (buffer != null) {
						buffer = getChunk();
					}
				} catch (IOException e) {
					//The rest of the body cannot be read, so the socket is not reused.
					forceTimeout = true;
				}
			}
		} else if (bodyBytesRead < contentLength) {
			//The rest of the body would be read as the next response, so the socket is not reused.
			forceTimeout = true;
			socket.close();
		}

	}

	/**
	 * See Connection.java
	 */
	public boolean moreData() throws IOException {
		lastTimestamp = System.currentTimeMillis();

		if (contentLength != -1 && bodyBytesRead == contentLength) {
			return false;
		} else {
			if (!chunked) {
				byte[] data;
		        if (!memoryManager.canAllocate(READBUFFERSIZE)) {
		          buf = null;
		          throw new ICEException(2, 3, 2);
		        } else {
		          try {
		            data = new byte[READBUFFERSIZE];
		          } catch (OutOfMemoryError err) {
		            buf = null;
		            throw new ICEException(2, 3, 2);
		          }
		        }


				int read = in.read(data, 0, READBUFFERSIZE);

				if (read != -1) {
					bodyBytesRead += read;
					curStream.pushData(data, 0, read);
				    if (contentLength > 0 && bodyBytesRead == contentLength) {
				    	local_close();
				    	curStream.markDone();
				    }
					return true;

				} else {
					return false;
				}
			} else {
				//This is a chunked response, we should read another chunk.

				byte[] buffer = getChunk();
				if (buffer != null) {
					lastChunkLength = buffer.length;
					curStream.pushData(buffer, 0, buffer.length);
					return true;
				} else {
					lastChunkLength = 0;
					curStream.markDone();
					local_close();
					return false;
				}



			}
		}
	}

	/**
	 * See Connection.java
	 */

	public InputStream getInputStream(HttpURLConnection con) throws IOException {
		lastTimestamp = System.currentTimeMillis();
		curCon = con;

		if (curStream != null) {
			return curStream;
		} else {
			curCon.writeHTTPRequest(out);
		}

		while (mode != 2) {
			if (pos == buf.length) {
				//Move the remains to the beginning of the buffer (cheaper than allocating a new one).
				System.arraycopy(buf, startTokenPos, buf, 0, pos - startTokenPos);
				pos = buf.length - startTokenPos;
				startTokenPos = 0;
				numRead = pos;
			}

			int read = 0;

			try {
				if (opened) {
					read = in.read(buf, numRead, buf.length - numRead);

					if (read == -1) {
						//The server closed the socket; reconnect and send the request again.
						InetAddress addr = socket.getInetAddress();
						int port = socket.getPort();
						socket.close();
						socket = new Socket(addr, port);
						in = socket.getInputStream();
						out = socket.getOutputStream();
						curCon.writeHTTPRequest(out);
						read = in.read(buf, numRead, buf.length - numRead);
					}
				}
			} 
			catch (IOException e) {
				System.out.println(e);
				read = -1;
			}

			if (read > 0) {
				numRead += read;
			} else {
				return null;
			}

			while ((pos < numRead) && (mode != 2)) {
				if (skipCRLFs) {
					if (buf[pos] == '\r') {
						pos++;
					}
					if (pos < numRead && buf[pos] == '\n') {
						pos++;
					}
					if (pos < numRead) {
						skipCRLFs = false;
					}
				} else {
					if (mode == 0) {
						try {
							parseStatusLine();
						} catch (ProtocolException e) {
							//We may be dealing with an server that sends a broken status line.
							//We continue to read the header.
							continue;
						}
					} else if (mode == 1) {
						try {
							parseHeaderLine();
						} catch (ProtocolException e) {
							//After a broken status line, fake a minimal header and
							//hand out everything read so far as the body.
							if (brokenStatuslineBuffer != null) {
								curCon.parseHeaderLine("Cache-Control:no-cache");
								curCon.parseHeaderLine("Content-Type:text/html");
								curStream = HttpURLConnection.connectionMgr.createInputStream(curCon,
														cacheMgr,
														this,
														buf,
														0,
														numRead);
								return curStream;
							}
						}
					}
				}
			}
		}

		//Header finished

		contentLength = getContentLength();
		bodyBytesRead = numRead - bodyStartsAt;

		String key = "";
		String encoding = "";
		int i = 0;
		byte[] chunk = null;

		//check whether the response uses chunked transfer encoding
		while ((key != null) && !chunked) {
			key = curCon.getHeaderFieldKey(i);
			if (key != null) {
				if (key.equalsIgnoreCase("Transfer-Encoding")) {
					encoding = curCon.getHeaderField(i);
					if (encoding!= null) {
						if (encoding.equalsIgnoreCase("chunked")) {
							chunked = true;
							startindex = pos;
							lastreadindex = numRead;
							chunk = getChunk();
							if (chunk!=null) {
								lastChunkLength = chunk.length;
							}
						}
					}
				}
			}
			i++;
		}
		//A "close" directive means this connection cannot be reused.
		String cnx = curCon.getHeaderField("connection");
		if ("close".equalsIgnoreCase(cnx)) {
			forceTimeout = true;
		} else {
			cnx = curCon.getHeaderField("proxy-connection");
			if ("close".equalsIgnoreCase(cnx)) {
				forceTimeout = true;
			}
		}

		if (!forceTimeout) {
			if (contentLength == -1) {
				if (!chunked) {
					forceTimeout = true;
				}
			}
		}
		if (!forceTimeout) {
			if (!"keep-alive".equalsIgnoreCase(curCon.getHeaderField("connection"))) {
				forceTimeout = true;
			}
		}

		String timeHeader = curCon.getHeaderField("keep-alive");
		if (timeHeader != null) {
			int idx = timeHeader.lastIndexOf("timeout=");
			int startidx, endidx;
			char test;
			if (idx != -1 && idx + 8 < timeHeader.length()) {
				startidx = idx + 8;
				endidx = timeHeader.indexOf(",", startidx);
				test = timeHeader.charAt(startidx);
				while (Character.isDigit(test)) {
					endidx = startidx;
					startidx++;
					if (startidx >= timeHeader.length()) {
						break;
					}
					test = timeHeader.charAt(startidx);
				}
				try {
					localTimeout = Integer.parseInt(timeHeader.substring(idx + 8, endidx + 1));
				} catch (Exception e) {
					System.out.println(e);
				}
			}
		}

		if (!chunked) {
			curStream = HttpURLConnection.connectionMgr.createInputStream(con, cacheMgr,
															this, buf, pos, numRead - pos);
			if (contentLength >= 0 &&  bodyBytesRead == contentLength) {
		    	local_close();
		    	curStream.markDone();
			}
		} else {
			int len = 0;
			if (chunk != null) {
				len = chunk.length;
			}
			curStream = HttpURLConnection.connectionMgr.createInputStream(con, cacheMgr,
															this, chunk, 0, len);
		}

		return curStream;
	}

	private int getContentLength() {
		int len = -1;
		String h = curCon.getHeaderField("Content-Length");
		try {
			len = Integer.parseInt(h);
		} catch (Exception e) {
			//No Content-Length in the header
		}
		return len;
	}

	private void printAStream(InputStream in, byte bufa[], int len) {
		int read = 0;
		byte buf[] = null;
		Vector rv = new Vector();
		while (read != -1) {
			try {
				buf = new byte[1000000];
				read = in.read(buf, 0, 1000000);
				if (read != -1) {
					rv.addElement(new String(buf).trim());
				}
			} catch (IOException e) {
			}
		}
		new String(buf).trim();
		new String(bufa, 0, len);
	}


	private byte[] getToNextCRLF(byte fdp[], int start, int end, int arem[])
		throws ICEException
	{
		int read[] = new int[1];

		if (start == end) {
			fdp = fillBuffer(fdp, end, read);
			end = read[0];
			lastData = lastData + read[0];
		}

		int rem = -1;
		do {
			rem = seekCRLF(fdp, start, end);
			if (rem == -1) {
				//Read some more
				fdp = fillBuffer(fdp, end, read);
			}
			end = read[0];
			lastData = lastData + read[0];
		} while (rem == -1);

		arem[0] = rem;
		return fdp;
	}

	private int seekCRLF(byte fdp[], int st, int end) {
		//return the array index of the next \r\n or -1 if none
		for (int i = st; i < end; i++) {
			if (fdp[i] == '\r') {
				if (i == end - 1) {
					return -1;
				} else if (fdp[i + 1] == '\n') {
					return i;
				}
			}
		}
		return -1;
	}

	private byte[] fillBuffer(byte fdp[], int st, int result[]) throws ICEException {
		//We have run out of buffer, and have to read some more data
		if (fdp.length == st) {
			if (!memoryManager.canAllocate(fdp.length*2)) {
				throw new ICEException(2, 3, 2);
			}
			byte[] temp = new byte[fdp.length * 2];
			System.arraycopy(fdp, 0, temp, 0, fdp.length);
			int read = readNoBlock(temp, st);
			if (read == 0) {
				read = readBlock(temp, st);
			}
			result[0] = read;
			return temp;
		}

		result[0] = readNoBlock(fdp, st);
		if (result[0] == 0) {
			result[0] = readBlock(fdp, st);
		}
		return fdp;
	}

	private int readNoBlock(byte fdp[], int st) {
		try {
			int space = fdp.length - st;
			int readable = 0;
			int available = in.available();
			if (available == 0) {
				return 0;
			} else {
				if (available > space) {
					readable = space;
				} else {
					readable = available;
				}
				return in.read(theBuffer, st, readable);
			}
		} catch (IOException e) {
			System.out.println(e);
			return -1;
		}
	}

	private int readBlock(byte fdp[], int st) {
		try {
			int read = 0;
			int space = fdp.length - st;
			int readable = 0;
			read = in.read(fdp, st, 1);
			int available = in.available();
			if (available > 0) {
				if (available > space) {
					readable = space - 1;
				} else {
					readable = available;
				}
				return read + in.read(fdp, st + 1, readable);
			} else {
			   return read;
			}
		} catch (IOException e) {
			System.out.println(e);
			return -1;
		}
	}

	private byte[] getChunk() throws IOException
	{
		if (!chunked) {
			return null;
		}

		if (streamFinished) {
			return null;
		}

		error = false;
		chunkFinished = false;

		int[] chunkf = new int[2];
		chunkf[0] = 0;
		chunkf[1] = 0;

		int res = -1;
		while (!chunkFinished && !error) {
			res = detectChunk(startindex, lastreadindex, chunkf);

			if (streamFinished) {
				return null;
			}
			if ((res > 0) || (res == 0 && chunkFinished)) {
				//We have got a chunk!
				byte[] chunk = new byte[chunkf[1] - chunkf[0]];
				System.arraycopy(buf, chunkf[0], chunk, 0, chunkf[1] - chunkf[0]);
				startindex = chunkf[1];
				//Read some more just in case
				if ((lastreadindex - startindex) < 100) {
					readMore(16000, false);
				}
				//skip the CRLF trailing the chunk data, once it has arrived
				while (lastreadindex - startindex < 2 && readMore(2 - (lastreadindex - startindex), true) > 0) {
				}
				startindex += 2;
				return chunk;
			} else {
				if (res == 0 && !error && !chunkFinished) {

					if (startindex != lastreadindex) {
						//We probablly got a corrupt chunk.
						increaseBuffer();
						if (readMore(500, true) == -1) {
							//Interrupted
							return null;
						}
					} else {
						//all data used up.
						buf = new byte[READBUFFERSIZE];
						int read = -1;
						try {
							read = in.read(buf, 0, READBUFFERSIZE);
							lastreadindex = read;
							startindex = 0;
						} catch (IOException e) {
							if (!Thread.currentThread().isInterrupted()) {
								throw e;
							}
						}
						if (read == -1) {
							return null;
						}
					}
				}

				if (res < 0) {
					//we need to read at least res more bytes.
					if (lastreadindex - res > buf.length) {
						increaseBuffer();
					}
					res = readMore(-res, true);
					if (res == -1) {
						//Interrupted
						return null;
					} else if (res == 0) {
						continue;
					}
				}
			}
		}
		return null;
	}

	//Reads more bytes from the connection and
	//adds them to the read buffer and returns the number of bytes
	//added.
	private int readMore(int num) throws IOException {
		return readMore(num, true);
	}

	private int readMore(int num, boolean now) throws IOException {
		int read = -1;
		synchronized(bufferSynch) {
			//make sure there is enough space in the buffer
			while (num > buf.length - lastreadindex) {
				increaseBuffer();
			}

			try {
				if (now) {
					read = in.read(buf, lastreadindex, num);
					if (read != -1) {
						lastreadindex += read;
					}
				} else {
					if (in.available() == 0)
						return -2;
					if (num > in.available()) {
						num = in.available();
					}
					read = in.read(buf, lastreadindex, num);
					if (read != -1) {
						lastreadindex += read;
					}
				}
			} catch (IOException e) {
				//A read error reaches the reader; only a Stop's interrupt ends the data quietly.
				if (!Thread.currentThread().isInterrupted()) {
					throw e;
				}
			}

			if (Thread.currentThread().isInterrupted()) {
				return -1;
			}

			return read;
		}
	}

	//Double the size of the buffer
	private void increaseBuffer() throws ICEException {
		if (buf.length > Integer.MAX_VALUE / 2 || !memoryManager.canAllocate(buf.length * 2)) {
			throw new ICEException(2, 3, 2);
		}
		byte[] newbuf = new byte[buf.length * 2];
		System.arraycopy(buf, startindex, newbuf, 0, lastreadindex - startindex);
		buf = newbuf;
		lastreadindex -= startindex;
		startindex = 0;
	}

	//If the chunk is there, store its start and end indexes in chunkidx.
	private synchronized int detectChunk(int begin, int end, int[] chunkidx) throws ProtocolException {
		boolean found = false;
		int index = begin;
		if ((begin == end - 1)) {
			//we know there are no bytes left in the buffer.
			return 0;
		}

		if (end > buf.length) {
			error = true;
			return 0;
		}

		while (!found && index < (buf.length - 1) && index < (end - 1)) {
			if (buf[index] == '\r' && buf[index + 1] == '\n') {
				found = true;
			} else {
				index++;
			}
		}

		if (!found) {
			//CHUNK INCOMPLETE, read more
			if (end - begin >= 8) {
				error = true;
			}
			return 0;
		}

		int bytesRemaining = 0;

		//Length of the chunk-size line including its CRLF
		bytesRemaining += index + 2 - begin;

		chunkidx[0] = index + 2;
		String clen = new String(buf, begin, index - begin).trim();
		//chunk extensions (";name=value") are ignored
		if (clen.indexOf(';') != -1) {
			clen = clen.substring(0, clen.indexOf(';')).trim();
		}
		int len = 0;
		try {
			len = Integer.valueOf(clen, 16);
		} catch (Exception e) {
			throw new ProtocolException("Bad chunk size: " + clen);
		}

		if (len < 0 || len > Integer.MAX_VALUE - (index + 2)) {
			error = true;
			return 0;
		}

		//Is this the last chunk?
		if (len == 0) {
			streamFinished = true;
		}

		chunkidx[1] = index + 2 + len;

		//Is enough data available to check to the end?
		int avai = end - (begin + bytesRemaining);
		int moreb = (len - avai) * -1;


		if (moreb == 0) {
			chunkFinished = true;
		}

		if (len + index > startindex - end) {
			return moreb;
		} else {
			return begin + len + bytesRemaining;
		}
	}

	private void parseStatusLine() throws ProtocolException {
		//find end of first line (maybe it's there already!)
		while ((pos < numRead) && (buf[pos] != '\n') && (buf[pos] != '\r')) {
			pos++;
		}
		if (pos < numRead) {
			try {
				String statusLine = new String(buf, startTokenPos, pos - startTokenPos);
				curCon.parseStatusLine(statusLine);
				if (has100(statusLine)) {
					continueMode = true;
				}
			} catch (ProtocolException e) {
				//Keep a copy of the broken status line and go on with the headers.
				brokenStatuslineBuffer = new byte[pos];
				System.arraycopy(buf, 0, brokenStatuslineBuffer, 0, pos);
				startTokenPos = pos;
				skipCRLFs = true;
				mode = 1;
				throw new ProtocolException("Status line parse failed.");
			}

			startTokenPos = pos;
			skipCRLFs = true;
			mode = 1;
		}
	}

	private boolean has100(String statusLine) {
		if (statusLine.length() < 10) return false;
		int len = statusLine.length();
		for (int i = 0; i < len - 2; i++) {
			if (statusLine.charAt(i) == '1') {
				if (statusLine.charAt(i + 1) == '0' && statusLine.charAt(i + 2) == '0') {
					return true;
				}
				i += 2;
			}
		}
		return false;
	}

	private void parseHeaderLine() throws ProtocolException {
		//find end of headers or start of new header

		if (continueMode) {
			posStore = pos;
		}

		boolean afterLF = false;

		while (pos < numRead) {
			byte b = buf[pos];
			if (afterLF) {
				if ((b != ' ') && (b != '\t')) {
					if (b == '\r') {
						//This is the end of the header!!! Finished!!!
						//Advance pos to the start of the body
						pos += 2;
						mode = 2;

						if (continueMode) {
							mode = 0;
							continueMode = false;
						}
						bodyStartsAt = pos;

						break;
					}
					if (b == '\n') {
						//This is the end of the header, but the \n was not followed by \r.
						//Advance pos to the start of the body
						pos++;
						mode = 2;

						if (continueMode) {
							mode = 0;
							continueMode = false;
						}
						bodyStartsAt = pos;

						break;
					}
					//This line break is the end of one header, and then the start of another
					pos--;
					break;
				}
				//This line break was folding whitespace
				afterLF = false;
			}
			if (b == '\n') {
				afterLF = true;
			}
			pos++;

			//In case the header didn't come in one chunk, we need to read more at this point.
			if (pos == numRead - 1) {
				int read = -1;
				try {
					read = in.read(buf, numRead, buf.length - numRead);
				} catch (IOException e) {
				}
				if (read > 0) {
					numRead += read;
				}
			}
		}

		if (continueMode) {
			if (pos == posStore + 1) {
				pos++;
				mode = 0;
				continueMode = false;
			}
		}

		if (pos <= numRead) {
			boolean parseSuccess = curCon.parseHeaderLine(new String(buf, startTokenPos, pos - startTokenPos));
			if (!parseSuccess) {
				//Keep a copy of the broken header line
				brokenHeaderLineBuffer = new byte[pos - startTokenPos];
				System.arraycopy(buf, startTokenPos, brokenHeaderLineBuffer, 0, pos - startTokenPos);
				startTokenPos = pos;
				if (mode == 2) {
					skipCRLFs = false;
				} else {
					skipCRLFs = true;
				}
				throw new ProtocolException("Header line parse failed.");
			}

			startTokenPos = pos;

			if (mode == 2) {
				skipCRLFs = false;
			} else {
				skipCRLFs = true;
			}
		}
	}
}
