package ice.pilots.html4.swing;

import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;

import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/**
 * The options of a SELECT as rows of a list or combo box, copied when the model is made. A
 * row chosen in a combo box is chosen in the select too, unless ignoreItemChange is set.
 */
class OptionListModel extends AbstractListModel implements ComboBoxModel {
	boolean ignoreItemChange;
	private DSelectElement sel;
	private Vector rows = new Vector();
	private Object selected;

	OptionListModel(DSelectElement sel) {
		this.sel = sel;
		for (DOptionElement o = sel.firstDOption(); o != null; o = sel.nextDOption(o)) {
			rows.addElement(new Row(o.getText()));
		}
	}

	/**
	 * The first row whose text begins with c, in either case; -1 for none
	 */
	int getIndexForChar(char c) {
		for (int i = 0; i < rows.size(); i++) {
			String s = rows.elementAt(i).toString();
			if (s.length() > 0 && Character.toLowerCase(s.charAt(0)) == Character.toLowerCase(c)) return i;
		}
		return -1;
	}

	public int getSize() {
		return rows.size();
	}

	public Object getElementAt(int index) {
		return rows.elementAt(index);
	}

	public void setSelectedItem(Object item) {
		selected = item;
		fireContentsChanged(this, -1, -1);
		if (!ignoreItemChange) sel.setSelectedIndexByUser(rows.indexOf(item));
	}

	public Object getSelectedItem() {
		return selected;
	}

	/**
	 * A row shows the text of its option; two options of the same text are still two rows.
	 */
	private static class Row {
		private String text;

		Row(String text) {
			this.text = text;
		}

		public String toString() {
			return text;
		}
	}
}
