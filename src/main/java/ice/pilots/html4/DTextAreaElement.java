package ice.pilots.html4;

import org.w3c.dom.html.HTMLTextAreaElement;

/**
 * A TEXTAREA. Its current value starts as its text and follows the user's input; reset takes
 * it back.
 */
public class DTextAreaElement extends FormTypeElement implements HTMLTextAreaElement {

	/** The current value, null while it is the text of the element. */
	private String value;

	DTextAreaElement(DDocument doc, int tagId) {
		super(doc, tagId);
	}

	void reset() {
		value = null;
		fireAttrModified();
	}

	void recordData(FormSubmitData fsd) {
		if (!getDisabled()) fsd.appendData(getName(), getValue());
	}

	public String getValue() {
		return value != null ? value : getDefaultValue();
	}

	/**
	 * The listeners hear of a change; the same value again changes nothing.
	 */
	public void setValue(String value) {
		if (value.equals(getValue())) return;
		this.value = value;
		fireAttrModified();
	}

	public String getDefaultValue() {
		return getInnerText();
	}

	public void setDefaultValue(String defaultValue) {
		setInnerText(defaultValue);
	}

	public String getType() {
		return "textarea";
	}

	/**
	 * Sends the change event, after the user changed the text.
	 */
	public void dispatchChange() {
		sendEvent(16);
	}

	public void blur() {
		sendEvent(22);
	}

	public void focus() {
		sendEvent(21);
	}

	public void select() {
	}

	public String getAccessKey() {
		return getAttribute(4);
	}

	public void setAccessKey(String accessKey) {
		setAttribute(4, accessKey);
	}

	public int getCols() {
		return getAttributeAsInt(28);
	}

	public void setCols(int cols) {
		setAttribute(28, String.valueOf(cols));
	}

	public boolean getDisabled() {
		return getAttribute(38) != null;
	}

	public void setDisabled(boolean disabled) {
		setAttribute(38, disabled ? "disabled" : null);
	}

	public boolean getReadOnly() {
		return getAttribute(89) != null;
	}

	public void setReadOnly(boolean readOnly) {
		setAttribute(89, readOnly ? "readonly" : null);
	}

	public int getRows() {
		return getAttributeAsInt(92);
	}

	public void setRows(int rows) {
		setAttribute(92, String.valueOf(rows));
	}

	public int getTabIndex() {
		return getAttributeAsInt(107);
	}

	public void setTabIndex(int tabIndex) {
		setAttribute(107, String.valueOf(tabIndex));
	}
}
