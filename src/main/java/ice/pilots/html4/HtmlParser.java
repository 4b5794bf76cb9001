package ice.pilots.html4;

import ice.storm.ContentLoader;
import ice.storm.Scripter;
import ice.util.encoding.CharIO;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.w3c.dom.css.CSSRule;
import org.w3c.dom.stylesheets.StyleSheet;

/**
 * Reads an HTML page into a DDocument. The tokenizer finds tags, attributes, text, character
 * references, comments and declarations; the HtmlDOMFixer places each node, repairing the tree
 * against the HTML 4 DTD. SCRIPT and STYLE content is kept as it is, TITLE and TEXTAREA content
 * only has its references decoded. Scripts run as they are reached. Each STYLE and LINK
 * rel=stylesheet gives the document a style sheet, with the sheets it imports.
 */
class HtmlParser {

	/**
	 * The names of the characters 160 to 255, in order.
	 */
	private static final String latin1 =
		"nbsp iexcl cent pound curren yen brvbar sect uml copy ordf laquo not shy reg macr deg "
		+ "plusmn sup2 sup3 acute micro para middot cedil sup1 ordm raquo frac14 frac12 frac34 "
		+ "iquest Agrave Aacute Acirc Atilde Auml Aring AElig Ccedil Egrave Eacute Ecirc Euml "
		+ "Igrave Iacute Icirc Iuml ETH Ntilde Ograve Oacute Ocirc Otilde Ouml times Oslash "
		+ "Ugrave Uacute Ucirc Uuml Yacute THORN szlig agrave aacute acirc atilde auml aring "
		+ "aelig ccedil egrave eacute ecirc euml igrave iacute icirc iuml eth ntilde ograve "
		+ "oacute ocirc otilde ouml divide oslash ugrave uacute ucirc uuml yacute thorn yuml";

	private static final String[] others = {
		"quot", "\"", "amp", "&", "apos", "'", "lt", "<", "gt", ">", "ndash", "\u2013",
		"mdash", "\u2014", "lsquo", "\u2018", "rsquo", "\u2019", "ldquo", "\u201c",
		"rdquo", "\u201d", "bull", "\u2022", "hellip", "\u2026", "trade", "\u2122",
		"euro", "\u20ac"
	};

	private static Hashtable entities;

	private DDocument doc;
	private HtmlDOMFixer fixer;
	/** Where the following content goes. */
	private DNode cur;
	private char[] buf;
	private int pos;
	private StringBuffer text = new StringBuffer();

	HtmlParser(DDocument doc) {
		this.doc = doc;
		fixer = new HtmlDOMFixer(doc);
		cur = doc;
	}

	/**
	 * The charset of the first META tag in the lower-cased head of a page that names one.
	 */
	private static String metaCharset(String head) {
		for (int i = head.indexOf("<meta"); i >= 0; i = head.indexOf("<meta", i + 5)) {
			int end = head.indexOf('>', i);
			if (end < 0) break;
			String charset = CharIO.charsetOf(head.substring(i, end));
			if (charset != null) return charset;
		}
		return null;
	}

	/**
	 * Reads the page to its end and builds the tree. The page is read in the charset the
	 * response names, else the one a META of the page names, else ISO-8859-1.
	 */
	void parse(InputStream is, String contentType) throws IOException {
		String charset = CharIO.charsetOf(contentType);
		if (charset == null) {
			is = new BufferedInputStream(is);
			is.mark(4096);
			byte[] head = new byte[4096];
			int n = 0, r;
			while (n < head.length && (r = is.read(head, n, head.length - n)) > 0) n += r;
			is.reset();
			charset = metaCharset(Names.toLowerCase(new String(head, 0, n, "ISO-8859-1")));
		}
		doc.charset = charset != null ? charset : "ISO-8859-1";
		Reader in = CharIO.createInputStreamReader(is, doc.charset);
		if (in == null) {
			// a charset that the JVM does not know reads as ISO-8859-1 too
			doc.charset = "ISO-8859-1";
			in = CharIO.createInputStreamReader(is, doc.charset);
		}
		StringBuffer sb = new StringBuffer();
		char[] b = new char[4096];
		for (int n; (n = in.read(b)) > 0; ) sb.append(b, 0, n);
		in.close();
		// line breaks are LF alone, as HTML reads CR LF and CR
		String page = sb.toString();
		if (page.indexOf('\r') >= 0) page = page.replace("\r\n", "\n").replace('\r', '\n');
		buf = page.toCharArray();
		pos = 0;
		doc.written = new StringBuffer();
		while (pos < buf.length) {
			char c = buf[pos];
			if (c == '<' && pos + 1 < buf.length) {
				char d = buf[pos + 1];
				if (isLetter(d)) {
					flushText();
					startTag();
					continue;
				}
				if (d == '/' && pos + 2 < buf.length && isLetter(buf[pos + 2])) {
					flushText();
					pos += 2;
					endTag(Names.instance.getTagId(doc.defaultNamespace, name()));
					skipPast('>');
					continue;
				}
				if (d == '!' || d == '?') {
					if (d == '!' && startsWith("<!--", pos)) skipPast("-->", pos + 4);
					else skipPast('>');
					continue;
				}
			}
			if (c == '&') text.append(reference());
			else text.append(c);
			pos++;
		}
		flushText();
		doc.written = null;
		if (doc.getDBody() != null) fixer.moveIsIndexElements();
	}

	private static boolean isLetter(char c) {
		return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
	}

	private static boolean isSpace(char c) {
		return c == ' ' || c == '\n' || c == '\t' || c == '\r' || c == '\f';
	}

	private boolean startsWith(String s, int at) {
		if (at + s.length() > buf.length) return false;
		for (int i = 0; i < s.length(); i++)
			if (Character.toLowerCase(buf[at + i]) != s.charAt(i)) return false;
		return true;
	}

	private void skipPast(char c) {
		while (pos < buf.length && buf[pos] != c) pos++;
		pos++;
	}

	/**
	 * Where s is first found from at on, else the end.
	 */
	private int find(String s, int at) {
		while (at < buf.length && !startsWith(s, at)) at++;
		return at;
	}

	/**
	 * Moves past the first s from at on, or to the end.
	 */
	private void skipPast(String s, int at) {
		pos = Math.min(find(s, at) + s.length(), buf.length);
	}

	private String name() {
		int start = pos;
		while (pos < buf.length && !isSpace(buf[pos]) && buf[pos] != '>' && buf[pos] != '/'
		       && buf[pos] != '=')
			pos++;
		return new String(buf, start, pos - start);
	}

	private void skipSpace() {
		while (pos < buf.length && isSpace(buf[pos])) pos++;
	}

	/**
	 * The character a reference at pos stands for, pos left on its last character; an "&" that
	 * starts no known reference stands for itself.
	 */
	private String reference() {
		int p = pos + 1;
		if (p < buf.length && buf[p] == '#') {
			boolean hex = p + 1 < buf.length && (buf[p + 1] == 'x' || buf[p + 1] == 'X');
			int start = p = hex ? p + 2 : p + 1;
			while (p < buf.length && Character.digit(buf[p], hex ? 16 : 10) >= 0) p++;
			if (p == start || p - start > 7) return "&";
			int code = Integer.parseInt(new String(buf, start, p - start), hex ? 16 : 10);
			if (code > 0x10ffff) return "&";
			pos = p < buf.length && buf[p] == ';' ? p : p - 1;
			return new String(Character.toChars(code));
		}
		int start = p;
		while (p < buf.length && (isLetter(buf[p]) || buf[p] >= '0' && buf[p] <= '9')) p++;
		String found = (String) entities().get(new String(buf, start, p - start));
		// without a ";" the longest known name counts, as in "&lt3"
		while (found == null && p - start > 2 && (p == buf.length || buf[p] != ';'))
			found = (String) entities().get(new String(buf, start, --p - start));
		if (found == null) return "&";
		pos = p < buf.length && buf[p] == ';' ? p : p - 1;
		return found;
	}

	private static synchronized Hashtable entities() {
		if (entities == null) {
			Hashtable t = new Hashtable();
			StringTokenizer st = new StringTokenizer(latin1);
			for (char c = 160; st.hasMoreTokens(); c++)
				t.put(st.nextToken(), String.valueOf(c));
			for (int i = 0; i < others.length; i += 2)
				t.put(others[i], others[i + 1]);
			entities = t;
		}
		return entities;
	}

	/**
	 * The text with its references decoded.
	 */
	private String decode(int start, int end) {
		StringBuffer sb = new StringBuffer();
		int save = pos;
		for (pos = start; pos < end; pos++) {
			if (buf[pos] == '&') sb.append(reference());
			else sb.append(buf[pos]);
		}
		pos = save;
		return sb.toString();
	}

	/**
	 * A tag at pos: its element gets all attributes before it is placed. The content of the raw
	 * text elements is read up to their end tag.
	 */
	private void startTag() {
		pos++;
		String tagName = name();
		DElement e = doc.createElement(Names.instance.getTagId(doc.defaultNamespace, tagName));
		while (true) {
			skipSpace();
			if (pos >= buf.length) break;
			if (buf[pos] == '>') {
				pos++;
				break;
			}
			if (buf[pos] == '/' || buf[pos] == '=') {
				pos++;
				continue;
			}
			String attrName = Names.toLowerCase(name());
			String value = attrName;
			skipSpace();
			if (pos < buf.length && buf[pos] == '=') {
				pos++;
				skipSpace();
				int start, end;
				if (pos < buf.length && (buf[pos] == '"' || buf[pos] == '\'')) {
					char q = buf[pos++];
					start = end = pos;
					while (end < buf.length && buf[end] != q) end++;
					pos = end + 1;
				} else {
					start = end = pos;
					while (end < buf.length && !isSpace(buf[end]) && buf[end] != '>') end++;
					pos = end;
				}
				value = decode(start, Math.min(end, buf.length));
			}
			int id = Names.instance.getAttrId(2, attrName);
			if (e.getDAttr(id) == null) e.setDAttr(id, value, true);
		}

		if (e.tagId == 8) base(e);
		DNode before = cur;
		add(e);
		switch (e.tagId) {
		case 70: case 76: case 82: case 86:
			int start = pos;
			int end = find("</" + Names.toLowerCase(tagName), pos);
			pos = end;
			skipPast('>');
			String content = e.tagId == 70 || e.tagId == 76 ? new String(buf, start, end - start)
				: decode(start, end);
			if (e.tagId == 82) content = dropFirstNewline(content);
			if (content.length() > 0) add(doc.createDTextNode(content, true));
			endTag(e.tagId);
			keepPlace(before);
			if (e.tagId == 70 && doc.pilot != null) script(e, content);
			if (e.tagId == 76) styleSheet(e, content);
			break;
		case 54:
			String rel = e.getAttribute(90);
			if (rel != null && rel.trim().equalsIgnoreCase("stylesheet")) styleSheet(e, null);
		}
	}

	/**
	 * A SCRIPT in a language of the Storm's Scripters runs as it is reached: the script that its
	 * src names, loaded through the engine, else its text. What it writes into the document is
	 * read next, where the script stands.
	 */
	private void script(DElement e, String text) {
		String language = e.getAttribute(111);
		if (language == null) language = e.getAttribute(54);
		Scripter scripter = doc.pilot.getPilotContext().getScripter(language != null ? language
			: "javascript");
		if (scripter == null) return;
		String location = doc.getCurrentLocation();
		if (e.getAttribute(102) != null) {
			URL url = doc.resolveURL(e.getAttribute(102));
			if (url == null) return;
			location = url.toExternalForm();
			text = load(url);
		}
		scripter.eval(null, text, location, 1, doc.pilot);
		int n = doc.written.length();
		if (n > 0) {
			char[] b = new char[buf.length + n];
			System.arraycopy(buf, 0, b, 0, pos);
			doc.written.getChars(0, n, b, pos);
			System.arraycopy(buf, pos, b, pos + n, buf.length - pos);
			buf = b;
			doc.written.setLength(0);
		}
	}

	/**
	 * The text at the location, loaded through the engine and read in the charset of the
	 * response, else in the page's; "" when it cannot be read.
	 */
	private String load(URL url) {
		StringBuffer sb = new StringBuffer();
		try {
			ContentLoader loader = new ContentLoader(url, null);
			String charset = CharIO.charsetOf(loader.getContentType());
			InputStream is = loader.getInputStream();
			if (is == null) return "";
			Reader in = CharIO.createInputStreamReader(is, charset != null ? charset : doc.charset,
				true);
			char[] b = new char[4096];
			for (int n; (n = in.read(b)) > 0; ) sb.append(b, 0, n);
			in.close();
		} catch (IOException ex) {
			// what was read stands
		}
		return sb.toString();
	}

	/**
	 * What the fixer moves from the body into the head does not take the body's content with
	 * it: that goes on where it was.
	 */
	private void keepPlace(DNode before) {
		DElement body = doc.getDBody();
		if (cur.tagId == 41 && body != null && body.contains(before)) cur = before;
	}

	/**
	 * BASE gives the base of the page's locations and its default target.
	 */
	private void base(DElement e) {
		String href = e.getAttribute(46);
		if (href != null) {
			try {
				doc.baseURL = new URL(doc.url, href);
			} catch (MalformedURLException ex) {
				// the base stays the location
			}
		}
		if (e.getAttribute(108) != null) doc.baseTarget = e.getAttribute(108);
	}

	/**
	 * The sheet of a STYLE element's text, or of the location that a LINK names when text is
	 * null, becomes the document's next sheet, for the media of its media attribute.
	 */
	private void styleSheet(DElement e, String text) {
		DStyleSheet s = new DStyleSheet(doc.defaultNamespace, e, null, null);
		s.setTitle(e.getAttribute(110));
		if (e.getAttribute(60) != null) s.mediaList.setMediaText(e.getAttribute(60));
		URL base = doc.baseURL != null ? doc.baseURL : doc.url;
		if (text == null) {
			base = e.getAttribute(46) != null ? doc.resolveURL(e.getAttribute(46)) : null;
			if (base == null) return;
			s.setHref(base.toExternalForm());
			text = load(base);
		}
		parseSheet(s, text, base);
		doc.styleSheets.addStyleSheet(s);
	}

	/**
	 * Parses the text into the sheet, and loads the sheets of its @import rules, resolved
	 * against base; a sheet that imports itself or one that imports it is not loaded again.
	 */
	private void parseSheet(DStyleSheet s, String text, URL base) {
		CSSLex lex = new CSSLex();
		lex.setLexCallback(new CSSSheetBuilder(s.getDCssRules()));
		lex.parseStyleSheet(text);
		for (DCSSRule r = s.getDCssRules().first; r != null; r = r._next) {
			if (r.getType() != CSSRule.IMPORT_RULE) continue;
			URL url;
			try {
				url = new URL(base, r.href);
			} catch (MalformedURLException ex) {
				continue;
			}
			DStyleSheet imported = r.importedStyleSheet;
			imported.setHref(url.toExternalForm());
			StyleSheet p = s;
			while (p != null && !imported.getHref().equals(p.getHref())) p = p.getParentStyleSheet();
			if (p == null) parseSheet(imported, load(url), url);
		}
	}

	/**
	 * Closes the nearest open element of the tag, or one the fixer takes as the same, if every
	 * element in between may be closed by it; otherwise the end tag is ignored. BODY and HTML
	 * stay open, so that what follows them still goes into the body.
	 */
	private void endTag(int id) {
		if (id == 86 && fixer.parentOfIllegalTitleNode != null) {
			// the end of a second TITLE: what follows is placed again
			fixer.parentOfIllegalTitleNode = null;
			return;
		}
		if (id == 13 || id == 43) return;
		for (DNode n = cur; n != null && n != doc; n = n.parent) {
			if (n.tagId == id || n instanceof DElement && fixer.tagsAreSynonymous((DElement) n, id)) {
				cur = n.parent;
				if (id == 79) fixer.closeHackTable();
				return;
			}
			if (!fixer.canCloseNodeWith(n, id)) return;
		}
	}

	/**
	 * The text since the last tag becomes a text node: runs of white space are one space
	 * outside PRE, and white space that starts a P, DIV or TD is dropped.
	 */
	private void flushText() {
		if (text.length() == 0) return;
		String s = text.toString();
		text.setLength(0);
		boolean pre = false;
		for (DNode n = cur; n != null; n = n.parent)
			if (n.tagId == 66) pre = true;
		if (pre) {
			if (cur.tagId == 66 && cur.first == null) s = dropFirstNewline(s);
		} else {
			StringBuffer sb = new StringBuffer();
			boolean space = false;
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (isSpace(c)) {
					if (!space) sb.append(' ');
					space = true;
				} else {
					sb.append(c);
					space = false;
				}
			}
			s = sb.toString();
			if (s.startsWith(" ") && !fixer.isFirstWhitespaceAllowed(cur)) s = s.substring(1);
			// text is no content of the head, which the fixer keeps it from: it starts the body
			if (cur.tagId == 41 && s.trim().length() > 0) cur = cur.parent;
		}
		if (s.length() > 0) add(doc.createDTextNode(s, pre));
	}

	/**
	 * A line break right after the start tag of PRE or TEXTAREA is not content.
	 */
	private static String dropFirstNewline(String s) {
		return s.startsWith("\n") ? s.substring(1) : s;
	}

	private void add(DNode node) {
		DNode before = cur;
		try {
			cur = fixer.addChildNode(cur, node);
		} catch (DTDException e) {
			// the node is left out
		}
		keepPlace(before);
	}
}
