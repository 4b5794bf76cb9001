package ice.net;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers shared by the connection, cache and cookie classes.
 */
public class Util {

	/**
	 * RFC 1123, then RFC 850 and the Netscape cookie form (a two- or four-digit year),
	 * then asctime.
	 */
	private static final String[] DATE_FORMATS = {
		"EEE, dd MMM yyyy HH:mm:ss zzz",
		"EEE, dd-MMM-yy HH:mm:ss zzz",
		"EEE MMM d HH:mm:ss yyyy"
	};

	/**
	 * Parses an HTTP date. Returns null for null or a text in none of the forms.
	 */
	public static Date parseDate(String s) {
		if (s == null) {
			return null;
		}
		for (int i = 0; i < DATE_FORMATS.length; i++) {
			// SimpleDateFormat is not thread-safe, so each call makes its own.
			SimpleDateFormat f = new SimpleDateFormat(DATE_FORMATS[i], Locale.US);
			f.setTimeZone(TimeZone.getTimeZone("GMT"));
			try {
				return f.parse(s.trim());
			} catch (ParseException e) {
			}
		}
		return null;
	}
}
