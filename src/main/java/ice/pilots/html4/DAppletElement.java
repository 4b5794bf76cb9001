/*
 * Gives an APPLET element's attributes to the DOM as strings, each getter and setter reading or
 * writing one attribute id, and hands scripts the running applet through the painter field.
 */
package ice.pilots.html4;

import java.applet.Applet;

import org.w3c.dom.html.HTMLAppletElement;

/**
 * An APPLET element. The pilot loads its applet, which scripts reach through it.
 */
public class DAppletElement extends DElement implements HTMLAppletElement {

	/**
	 * The applet with its stub and context, null when none was loaded
	 */
	AppletPainter painter;

	/**
	 * DDocument.createElement makes this class for tag id 5, so any element built there with that
	 * id is one of these.
	 */
	DAppletElement(DDocument doc, int tagId) {
		super(doc, tagId);
	}

	/**
	 * The running applet, null while there is none.
	 */
	public Applet getApplet() {
		// The field is read once into a local, so the null test and the use see the same painter
		// even if the field is cleared in between.
		AppletPainter p = painter;
		return p != null ? p.applet : null;
	}

	/**
	 * Each getter and its setter must use the same attribute id, as 6 here for align.
	 */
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

	public String getArchive() {
		return getAttribute(9);
	}

	public void setArchive(String archive) {
		setAttribute(9, archive);
	}

	public String getCode() {
		return getAttribute(24);
	}

	public void setCode(String code) {
		setAttribute(24, code);
	}

	public String getCodeBase() {
		return getAttribute(25);
	}

	public void setCodeBase(String codeBase) {
		setAttribute(25, codeBase);
	}

	/**
	 * Height and width come back as the attribute text, not parsed to pixels.
	 */
	public String getHeight() {
		return getAttribute(45);
	}

	public void setHeight(String height) {
		setAttribute(45, height);
	}

	public String getHspace() {
		return getAttribute(48);
	}

	public void setHspace(String hspace) {
		setAttribute(48, hspace);
	}

	public String getObject() {
		return getAttribute(68);
	}

	public void setObject(String object) {
		setAttribute(68, object);
	}

	public String getVspace() {
		return getAttribute(118);
	}

	public void setVspace(String vspace) {
		setAttribute(118, vspace);
	}

	public String getWidth() {
		return getAttribute(119);
	}

	public void setWidth(String width) {
		setAttribute(119, width);
	}
}
