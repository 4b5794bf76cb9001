package ice.pilots.html4;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;

import javax.swing.SwingUtilities;

import org.w3c.dom.html.HTMLInputElement;

/**
 * An INPUT (or BUTTON) element. Its current value and checked state start as the value and
 * checked attributes and follow the user's input; reset takes them back.
 */
public class DInputElement extends FormTypeElement implements HTMLInputElement {

	/** The current value, null while it is the value attribute. */
	private String value;
	private boolean checked;
	/** Whether checked holds the state, rather than the checked attribute. */
	private boolean checkedSet;

	DInputElement(DDocument doc, int tagId) {
		super(doc, tagId);
	}

	void reset() {
		value = null;
		checkedSet = false;
		fireAttrModified();
	}

	/**
	 * Text, password, hidden and file inputs give their value; a checkbox or radio only when it
	 * is checked ("on" without a value); buttons give nothing.
	 */
	void recordData(FormSubmitData fsd) {
		if (getDisabled()) return;
		String type = Names.toLowerCase(getType());
		if (type.equals("checkbox") || type.equals("radio")) {
			if (getChecked()) {
				String v = getAttribute(114);
				fsd.appendData(getName(), v != null ? v : "on");
			}
		} else if (type.equals("file")) {
			fsd.appendFileData(getName(), getValue());
		} else if (!type.equals("submit") && !type.equals("reset") && !type.equals("button")
			   && !type.equals("image")) {
			fsd.appendData(getName(), getValue());
		}
	}

	/**
	 * The type attribute; "text" for an INPUT without one, "submit" for a BUTTON.
	 */
	public String getType() {
		String type = getAttribute(111);
		if (type != null) return type;
		return tagId == 15 ? "submit" : "text";
	}

	public String getValue() {
		if (value != null) return value;
		String v = getAttribute(114);
		return v != null ? v : "";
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
		return getAttribute(114);
	}

	public void setDefaultValue(String defaultValue) {
		setAttribute(114, defaultValue);
	}

	public boolean getChecked() {
		return checkedSet ? checked : getAttribute(19) != null;
	}

	/**
	 * Checking a radio button unchecks the others of its group: those of the same form and
	 * name.
	 */
	public void setChecked(boolean checked) {
		if (checked && Names.toLowerCase(getType()).equals("radio") && getName() != null) {
			DNodeList inputs = new DNodeList(doc, "input");
			for (int i = 0; i < inputs.getLength(); i++) {
				DInputElement other = (DInputElement) inputs.item(i);
				if (other != this && getName().equals(other.getName())
				    && other.getForm() == getForm() && other.getChecked())
					other.setChecked(false);
			}
		}
		boolean old = getChecked();
		this.checked = checked;
		checkedSet = true;
		if (old != checked) fireAttrModified();
	}

	public boolean getDefaultChecked() {
		return getAttribute(19) != null;
	}

	public void setDefaultChecked(boolean defaultChecked) {
		setAttribute(19, defaultChecked ? "checked" : null);
	}

	/**
	 * Sends the change event, after the user changed the text.
	 */
	public void dispatchChange() {
		sendEvent(16);
	}

	/**
	 * A click checks a radio button, toggles a checkbox, submits or resets the form of a
	 * submit or reset button, and lets the user choose the file of a file input.
	 */
	protected void processDefaultAction(DOMEvent e) {
		if (e.typeId != 1 || getDisabled()) return;
		String type = Names.toLowerCase(getType());
		DFormElement form = (DFormElement) getForm();
		if (type.equals("radio")) setChecked(true);
		else if (type.equals("checkbox")) setChecked(!getChecked());
		else if (form != null && (type.equals("submit") || type.equals("image"))) form.submit(true);
		else if (form != null && type.equals("reset")) form.reset();
		else if (type.equals("file")) chooseFile();
	}

	/**
	 * A file dialog of the page's window names the file.
	 */
	private void chooseFile() {
		Window w = doc.pilot != null ? SwingUtilities.getWindowAncestor(doc.pilot.view.getComponent()) : null;
		if (!(w instanceof Frame)) return;
		FileDialog d = new FileDialog((Frame) w);
		d.setVisible(true);
		if (d.getFile() != null) setValue(new File(d.getDirectory(), d.getFile()).getPath());
		d.dispose();
	}

	public void blur() {
		sendEvent(22);
	}

	public void focus() {
		sendEvent(21);
	}

	public void select() {
	}

	public void click() {
		sendEvent(1);
	}

	public String getAccept() {
		return getAttribute(3);
	}

	public void setAccept(String accept) {
		setAttribute(3, accept);
	}

	public String getAccessKey() {
		return getAttribute(4);
	}

	public void setAccessKey(String accessKey) {
		setAttribute(4, accessKey);
	}

	public String getAlign() {
		return getAttribute(6);
	}

	public void setAlign(String align) {
		setAttribute(6, align);
	}

	public String getAlt() {
		return getAttribute(8);
	}

	public void setAlt(String alt) {
		setAttribute(8, alt);
	}

	public boolean getDisabled() {
		return getAttribute(38) != null;
	}

	public void setDisabled(boolean disabled) {
		setAttribute(38, disabled ? "disabled" : null);
	}

	public int getMaxLength() {
		return getAttributeAsInt(59);
	}

	public void setMaxLength(int maxLength) {
		setAttribute(59, String.valueOf(maxLength));
	}

	public boolean getReadOnly() {
		return getAttribute(89) != null;
	}

	public void setReadOnly(boolean readOnly) {
		setAttribute(89, readOnly ? "readonly" : null);
	}

	public String getSize() {
		return getAttribute(100);
	}

	public void setSize(String size) {
		setAttribute(100, size);
	}

	public String getSrc() {
		return getAttribute(102);
	}

	public void setSrc(String src) {
		setAttribute(102, src);
	}

	public int getTabIndex() {
		return getAttributeAsInt(107);
	}

	public void setTabIndex(int tabIndex) {
		setAttribute(107, String.valueOf(tabIndex));
	}

	public String getUseMap() {
		return getAttribute(112);
	}

	public void setUseMap(String useMap) {
		setAttribute(112, useMap);
	}
}
