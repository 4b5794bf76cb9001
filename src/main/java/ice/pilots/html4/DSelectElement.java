package ice.pilots.html4;

import org.w3c.dom.DOMException;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.html.HTMLSelectElement;

/**
 * A SELECT element. Its options are the OPTION elements below it, also those in an OPTGROUP.
 * The control that shows it observes changes of the selection that the user did not make.
 */
public class DSelectElement extends FormTypeElement implements HTMLSelectElement {

	/**
	 * The control that shows the options.
	 */
	public interface GuiObserver {
		void onOptionSelectionChange();
	}

	private GuiObserver observer;

	DSelectElement(DDocument doc, int tagId) {
		super(doc, tagId);
	}

	public void setGuiObserver(GuiObserver observer) {
		this.observer = observer;
	}

	void selectionChanged() {
		if (observer != null) observer.onOptionSelectionChange();
		fireAttrModified();
	}

	public DOptionElement firstDOption() {
		return nextOption(this);
	}

	public DOptionElement nextDOption(DOptionElement o) {
		return nextOption(o);
	}

	/**
	 * The option after node in document order, not leaving this element.
	 */
	private DOptionElement nextOption(DNode node) {
		DNode n = node;
		while (true) {
			if (n.first != null && n.tagId != 63) n = n.first;
			else {
				while (n != this && n.next == null) n = n.parent;
				if (n == this) return null;
				n = n.next;
			}
			if (n instanceof DOptionElement) return (DOptionElement) n;
		}
	}

	private DOptionElement option(int index) {
		DOptionElement o = firstDOption();
		for (; o != null && index > 0; index--) o = nextDOption(o);
		return index == 0 ? o : null;
	}

	/**
	 * The first selected option; without one a single-line select shows its first option.
	 */
	public int getSelectedIndex() {
		int i = 0;
		for (DOptionElement o = firstDOption(); o != null; o = nextDOption(o), i++)
			if (o.getSelected()) return i;
		return !getMultiple() && getSize() <= 1 && firstDOption() != null ? 0 : -1;
	}

	public void setSelectedIndex(int index) {
		selectOnly(index);
		selectionChanged();
	}

	private void selectOnly(int index) {
		int i = 0;
		for (DOptionElement o = firstDOption(); o != null; o = nextDOption(o), i++)
			o.setSelectedState(i == index);
	}

	/**
	 * The user chose or toggled row index: in a multiple select it toggles, otherwise it becomes
	 * the only one selected. The control knows already, so only the change event is sent.
	 */
	public void setSelectedIndexByUser(int index) {
		DOptionElement o = option(index);
		if (o == null) return;
		if (getMultiple()) o.setSelectedState(!o.getSelected());
		else selectOnly(index);
		sendEvent(16);
	}

	void reset() {
		for (DOptionElement o = firstDOption(); o != null; o = nextDOption(o))
			o.setSelectedState(o.getDefaultSelected());
		selectionChanged();
	}

	void recordData(FormSubmitData fsd) {
		if (getDisabled()) return;
		int selected = getSelectedIndex();
		int i = 0;
		for (DOptionElement o = firstDOption(); o != null; o = nextDOption(o), i++)
			if (o.getSelected() || i == selected) fsd.appendData(getName(), o.getValue());
	}

	public String getType() {
		return getMultiple() ? "select-multiple" : "select-one";
	}

	public String getValue() {
		DOptionElement o = option(getSelectedIndex());
		return o != null ? o.getValue() : "";
	}

	public void setValue(String value) {
		int i = 0;
		for (DOptionElement o = firstDOption(); o != null; o = nextDOption(o), i++)
			if (o.getValue().equals(value)) {
				setSelectedIndex(i);
				return;
			}
	}

	public int getLength() {
		int n = 0;
		for (DOptionElement o = firstDOption(); o != null; o = nextDOption(o)) n++;
		return n;
	}

	public HTMLCollection getOptions() {
		return new DNodeList(this, "option");
	}

	/**
	 * Puts the option before before, or at the end.
	 */
	public void add(HTMLElement element, HTMLElement before) throws DOMException {
		if (before != null) insertBefore(element, before);
		else appendChild(element);
	}

	public void remove(int index) {
		DOptionElement o = option(index);
		if (o != null) o.parent.removeDChild(o);
	}

	public void blur() {
		sendEvent(22);
	}

	public void focus() {
		sendEvent(21);
	}

	public boolean getDisabled() {
		return getAttribute(38) != null;
	}

	public void setDisabled(boolean disabled) {
		setAttribute(38, disabled ? "disabled" : null);
	}

	public boolean getMultiple() {
		return getAttribute(62) != null;
	}

	public void setMultiple(boolean multiple) {
		setAttribute(62, multiple ? "multiple" : null);
	}

	public int getSize() {
		return getAttributeAsInt(100);
	}

	public void setSize(int size) {
		setAttribute(100, String.valueOf(size));
	}

	public int getTabIndex() {
		return getAttributeAsInt(107);
	}

	public void setTabIndex(int tabIndex) {
		setAttribute(107, String.valueOf(tabIndex));
	}
}
