package ice.pilots.html4;

import org.w3c.dom.stylesheets.MediaList;

/**
 * The media of a style sheet or rule.
 */
class DMediaList implements MediaList {

	DMediaList() {
	}

	String getCssText() {
		return "";
	}

	public String getMediaText() {
		return getCssText();
	}

	public void setMediaText(String mediaText) {
	}

	public int getLength() {
		return 0;
	}

	public String item(int index) {
		return null;
	}

	public void deleteMedium(String oldMedium) {
	}

	public void appendMedium(String newMedium) {
	}
}
