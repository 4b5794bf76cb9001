package ice.pilots.html4;

import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLMapElement;

/**
 * A MAP element; it also takes the AREA elements that the page puts outside any MAP.
 */
class DMapElement extends DElement implements HTMLMapElement {

	DMapElement(DDocument doc, int tagId) {
		super(doc, tagId);
	}

	public HTMLCollection getAreas() {
		return new DNodeList(this, "area");
	}
}
