package ice.pilots.html4;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * The body of a multipart/form-data post, read as a stream. Each value and each file is a part
 * between boundary lines; a file part holds the contents of the file that the input names.
 */
class MultipartEncoder extends InputStream {

	private String boundary = "---------------------------" + Long.toHexString(System.currentTimeMillis());
	private ByteArrayOutputStream body = new ByteArrayOutputStream();
	private InputStream in;
	/** The charset of the names and values */
	Charset charset = Charset.forName("UTF-8");

	MultipartEncoder() {
	}

	/**
	 * The Content-Type of the body.
	 */
	String getHeader() {
		return "multipart/form-data; boundary=" + boundary;
	}

	void appendData(String name, String value) {
		write("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
		write(value);
		write("\r\n");
	}

	/**
	 * A file that cannot be read is sent empty.
	 */
	void appendFile(String name, String path) {
		String fileName = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
		write("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name
		      + "\"; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
		try {
			FileInputStream f = new FileInputStream(path);
			byte[] b = new byte[4096];
			int n;
			while ((n = f.read(b)) > 0) body.write(b, 0, n);
			f.close();
		} catch (IOException e) {
			// nothing of the file is sent
		}
		write("\r\n");
	}

	private void write(String s) {
		try {
			body.write(s.getBytes(charset));
		} catch (IOException e) {
		}
	}

	/**
	 * The first read ends the body with the closing boundary.
	 */
	public int read() throws IOException {
		if (in == null) {
			write("--" + boundary + "--\r\n");
			in = new ByteArrayInputStream(body.toByteArray());
		}
		return in.read();
	}
}
