package ice.pilots.html4;

import java.util.StringTokenizer;

import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLOptionElement;

/**
 * An OPTION of a SELECT. Its selected state starts as the selected attribute.
 */
public class DOptionElement extends DElement implements HTMLOptionElement {

	private boolean selected;
	/** Whether selected holds the state, rather than the selected attribute. */
	private boolean selectedSet;

	DOptionElement(DDocument doc, int tagId) {
		super(doc, tagId);
	}

	void setSelectedState(boolean selected) {
		this.selected = selected;
		selectedSet = true;
	}

	private DSelectElement getSelect() {
		DNode n = parent;
		while (n != null && !(n instanceof DSelectElement)) n = n.parent;
		return (DSelectElement) n;
	}

	public HTMLFormElement getForm() {
		DSelectElement s = getSelect();
		return s != null ? s.getForm() : null;
	}

	public boolean getSelected() {
		return selectedSet ? selected : getDefaultSelected();
	}

	/**
	 * Selecting an option of a single select unselects the others.
	 */
	public void setSelected(boolean selected) {
		DSelectElement s = getSelect();
		if (s != null && selected && !s.getMultiple()) s.setSelectedIndex(getIndex());
		else {
			setSelectedState(selected);
			if (s != null) s.selectionChanged();
		}
	}

	public boolean getDefaultSelected() {
		return getAttribute(98) != null;
	}

	public void setDefaultSelected(boolean defaultSelected) {
		setAttribute(98, defaultSelected ? "selected" : null);
	}

	/**
	 * The text of the option, its white space collapsed.
	 */
	public String getText() {
		StringBuffer sb = new StringBuffer();
		StringTokenizer st = new StringTokenizer(getInnerText());
		while (st.hasMoreTokens()) {
			if (sb.length() > 0) sb.append(' ');
			sb.append(st.nextToken());
		}
		return sb.toString();
	}

	public int getIndex() {
		DSelectElement s = getSelect();
		int i = 0;
		if (s != null)
			for (DOptionElement o = s.firstDOption(); o != null; o = s.nextDOption(o), i++)
				if (o == this) return i;
		return -1;
	}

	/**
	 * The value attribute, else the text.
	 */
	public String getValue() {
		String v = getAttribute(114);
		return v != null ? v : getText();
	}

	public void setValue(String value) {
		setAttribute(114, value);
	}

	public boolean getDisabled() {
		return getAttribute(38) != null;
	}

	public void setDisabled(boolean disabled) {
		setAttribute(38, disabled ? "disabled" : null);
	}

	public String getLabel() {
		return getAttribute(52);
	}

	public void setLabel(String label) {
		setAttribute(52, label);
	}
}
