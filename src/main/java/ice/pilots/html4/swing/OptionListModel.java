package ice.pilots.html4.swing;

import ice.pilots.html4.DSelectElement;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/**
 * The options of a SELECT as rows of a list or combo box.
 */
class OptionListModel extends AbstractListModel implements ComboBoxModel {
	boolean ignoreItemChange;
	private DSelectElement sel;
	private Object selected;

	OptionListModel(DSelectElement sel) {
		this.sel = sel;
	}

	int getIndexForChar(char c) {
		return -1;
	}

	public int getSize() {
		return 0;
	}

	public Object getElementAt(int index) {
		return null;
	}

	public void setSelectedItem(Object item) {
		selected = item;
	}

	public Object getSelectedItem() {
		return selected;
	}
}
