package ice.pilots.html4;

import java.net.URL;

import org.w3c.dom.html.HTMLAnchorElement;

/**
 * A link: an A or AREA element. A click on it with an href renders the href into its target.
 */
class DHrefElement extends DElement implements HTMLAnchorElement {

	DHrefElement(DDocument doc, int tagId) {
		super(doc, tagId);
	}

	/**
	 * The href is resolved against the base of the page and rendered into the target of the
	 * link, else the BASE target; the Storm only scrolls for a place in the same page.
	 */
	protected void processDefaultAction(DOMEvent e) {
		String href = getAttribute(46);
		if (e.typeId != 1 || href == null || doc.pilot == null) return;
		String target = getAttribute(108);
		if (target == null) target = doc.getBaseTarget();
		URL url = doc.resolveURL(href);
		doc.pilot.getPilotContext().renderContent(url != null ? url.toExternalForm() : href,
							  null, target);
		e.cancelDefault = true;
	}

	public void blur() {
		sendEvent(22);
	}

	public void focus() {
		sendEvent(21);
	}

	public String getAccessKey() {
		return getAttribute(4);
	}

	public void setAccessKey(String accessKey) {
		setAttribute(4, accessKey);
	}

	public String getCharset() {
		return getAttribute(18);
	}

	public void setCharset(String charset) {
		setAttribute(18, charset);
	}

	public String getCoords() {
		return getAttribute(32);
	}

	public void setCoords(String coords) {
		setAttribute(32, coords);
	}

	public String getHref() {
		return getAttribute(46);
	}

	public void setHref(String href) {
		setAttribute(46, href);
	}

	public String getHreflang() {
		return getAttribute(47);
	}

	public void setHreflang(String hreflang) {
		setAttribute(47, hreflang);
	}

	public String getRel() {
		return getAttribute(90);
	}

	public void setRel(String rel) {
		setAttribute(90, rel);
	}

	public String getRev() {
		return getAttribute(91);
	}

	public void setRev(String rev) {
		setAttribute(91, rev);
	}

	public String getShape() {
		return getAttribute(99);
	}

	public void setShape(String shape) {
		setAttribute(99, shape);
	}

	public int getTabIndex() {
		return getAttributeAsInt(107);
	}

	public void setTabIndex(int tabIndex) {
		setAttribute(107, String.valueOf(tabIndex));
	}

	public String getTarget() {
		return getAttribute(108);
	}

	public void setTarget(String target) {
		setAttribute(108, target);
	}

	public String getType() {
		return getAttribute(111);
	}

	public void setType(String type) {
		setAttribute(111, type);
	}
}
