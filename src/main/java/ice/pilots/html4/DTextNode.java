package ice.pilots.html4;

import org.w3c.dom.Text;

/**
 * A text node (tag id 92). Its characters are kept in text.
 */
class DTextNode extends DNode implements Text {

	char[] text;
	/** Whitespace that is content, as in PRE: such a node is never empty. */
	private boolean keepSpace;

	DTextNode(DDocument doc, String data, boolean keepSpace) {
		super(doc, 92);
		text = data.toCharArray();
		this.keepSpace = keepSpace;
	}

	/**
	 * True when the text holds only whitespace (and is not kept as it is).
	 */
	boolean isEmpty() {
		if (keepSpace) return text.length == 0;
		for (int i = 0; i < text.length; i++)
			if (text[i] > ' ') return false;
		return true;
	}

	public String getData() {
		return new String(text);
	}

	public void setData(String data) {
		text = data.toCharArray();
		if (doc != null) doc.mutation++;
	}

	public int getLength() {
		return text.length;
	}

	public String substringData(int offset, int count) {
		return new String(text, offset, Math.min(count, text.length - offset));
	}

	public void appendData(String arg) {
		setData(getData() + arg);
	}

	public void insertData(int offset, String arg) {
		String s = getData();
		setData(s.substring(0, offset) + arg + s.substring(offset));
	}

	public void deleteData(int offset, int count) {
		replaceData(offset, count, "");
	}

	public void replaceData(int offset, int count, String arg) {
		String s = getData();
		setData(s.substring(0, offset) + arg + s.substring(Math.min(offset + count, s.length())));
	}

	/**
	 * Keeps the text up to offset; the rest goes into a new node after this one.
	 */
	public Text splitText(int offset) {
		String s = getData();
		DTextNode rest = new DTextNode(doc, s.substring(offset), keepSpace);
		setData(s.substring(0, offset));
		if (parent != null) parent.insertDChildBefore(rest, next);
		return rest;
	}

	public boolean isElementContentWhitespace() {
		return false;
	}

	public String getWholeText() {
		return getData();
	}

	public Text replaceWholeText(String content) {
		setData(content);
		return this;
	}

	public String getNodeName() {
		return "#text";
	}

	public String getNodeValue() {
		return getData();
	}

	public void setNodeValue(String value) {
		setData(value);
	}

	public short getNodeType() {
		return TEXT_NODE;
	}
}
