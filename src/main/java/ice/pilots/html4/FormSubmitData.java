/*
 * Gathers a form's name/value pairs for submission, either into a multipart encoder or as one
 * URL-encoded string, the mode being fixed at construction. Callers append all fields first, then
 * pass the result on as a POST body through prepareContentLoader or as a query string through
 * toLocationSearchPart.
 */
package ice.pilots.html4;

import ice.storm.ContentLoader;

import java.net.URLEncoder;
import java.nio.charset.Charset;

class FormSubmitData {

	private boolean form_multipart;
	private MultipartEncoder encoder;
	private StringBuffer dataToSubmit;
	private Charset charset;

	/**
	 * The mode is fixed here. Only the encoder or only dataToSubmit exists, never both.
	 * Values are sent in the charset of the page, else in UTF-8.
	 */
	FormSubmitData(boolean form_multipart, String charset) {
		this.form_multipart = form_multipart;
		try {
			// Null, malformed or unsupported charset names throw here and fall back to UTF-8.
			this.charset = Charset.forName(charset);
		} catch (Exception e) {
			this.charset = Charset.forName("UTF-8");
		}
		if (form_multipart) {
			encoder = new MultipartEncoder();
			encoder.charset = this.charset;
		} else {
			dataToSubmit = new StringBuffer(100);
		}
	}

	void appendFileData(String id, String data) {
		if (id == null || data == null || id.length() == 0)
			return;

		if (form_multipart) {
			encoder.appendFile(id, data);
		} else {
			appendData(id, data);
		}
	}
	
	void appendData(String id, String data) {
		if (id == null || data == null || id.length() == 0)
			return;
	
		if (form_multipart) {
			encoder.appendData(id, data);
		} else {
			// Pairs are joined by '&', so ("a b","x") then ("c","1&2") gives a+b=x&c=1%262.
			if (dataToSubmit.length() > 0) dataToSubmit.append('&');
			String encid = URLEncoder.encode(id, charset);
			String encdata = URLEncoder.encode(data, charset);
			dataToSubmit.append(encid);
			dataToSubmit.append('=');
			dataToSubmit.append(encdata);
		}
	}
	
	void prepareContentLoader(ContentLoader cl) {
		if (form_multipart) {
			cl.setPostStream(encoder.getHeader(), encoder);
		} else {
			cl.setPostData("application/x-www-form-urlencoded", dataToSubmit.toString().getBytes());
		}
	}

	String toLocationSearchPart() {
		// Multipart data has no query-string form, so an empty string is returned.
		if (form_multipart) 
			return "";
		else
			return dataToSubmit.toString();
	}
}
