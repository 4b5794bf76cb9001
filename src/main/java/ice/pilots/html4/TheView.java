package ice.pilots.html4;

import ice.storm.StormPrinter;

import java.awt.Component;
import java.awt.Font;
import java.awt.Panel;
import java.awt.Point;

import org.w3c.dom.views.AbstractView;
import org.w3c.dom.views.DocumentView;

/**
 * The view of the HTML pilot: the component that shows the document.
 */
class TheView implements AbstractView {
	private ThePilot pilot;
	private DDocument doc;
	private Component component = new Panel();

	TheView(ThePilot pilot, String toolkit) {
		this.pilot = pilot;
	}

	Component getComponent() {
		return component;
	}

	void setDocument(DDocument doc) {
		this.doc = doc;
	}

	void documentChanged() {
	}

	boolean changeStyle(DElement e, CSSDecl d) {
		return false;
	}

	boolean scrollToElement(DElement e) {
		return false;
	}

	void getScrollPosition(Point p) {
	}

	void setScrollPosition(int x, int y) {
	}

	void setZoom(int zoom) {
	}

	void setFont(Font f) {
	}

	StormPrinter createPrinter() {
		return null;
	}

	void dispose() {
	}

	public DocumentView getDocument() {
		return doc;
	}
}
