package ice.pilots.html4;

/**
 * The "all" collection of a node: every element below it. A name that several elements share
 * gives them all, in a list.
 */
public class DAllList extends DNodeList {

	DAllList(DNode root) {
		super(root, null);
	}

	protected Object script_namedItem(String name) {
		DFlatList found = new DFlatList();
		for (int i = 0; i < getLength(); i++) {
			DElement e = (DElement) item(i);
			String id = e.getIdOrName();
			if (name.equals(id)) found.append(e);
		}
		if (found.getLength() == 0) return null;
		return found.getLength() == 1 ? found.item(0) : found;
	}
}
