package ice.pilots.html4;

import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.stylesheets.MediaList;

/**
 * The media of a style sheet, an @import or an @media, in lower case. An empty list stands for
 * all media.
 */
class DMediaList implements MediaList {

    private Vector media = new Vector();

    public String getMediaText() {
        return getCssText();
    }

    /**
     * Takes the media of a text such as "screen, print".
     */
    public void setMediaText(String text) {
        media.removeAllElements();
        for (int p = 0; p <= text.length(); ) {
            int q = text.indexOf(',', p);
            if (q < 0) {
                q = text.length();
            }
            appendMedium(text.substring(p, q));
            p = q + 1;
        }
    }

    public int getLength() {
        return media.size();
    }

    public String item(int index) {
        return index >= 0 && index < media.size() ? (String)media.elementAt(index) : null;
    }

    public void deleteMedium(String oldMedium) {
        if (!media.removeElement(Names.toLowerCase(oldMedium.trim()))) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, oldMedium);
        }
    }

    /**
     * A medium that is in the list already moves to its end.
     */
    public void appendMedium(String newMedium) {
        newMedium = Names.toLowerCase(newMedium.trim());
        if (newMedium.length() > 0) {
            media.removeElement(newMedium);
            media.addElement(newMedium);
        }
    }

    /**
     * The media parted by commas, such as "screen, print".
     */
    String getCssText() {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < media.size(); i++) {
            s.append(i == 0 ? "" : ", ").append(media.elementAt(i));
        }
        return s.toString();
    }

    /**
     * Whether what the list is for shows on the screen: it is empty or holds screen or all.
     */
    boolean appliesToScreen() {
        return media.size() == 0 || media.contains("screen") || media.contains("all");
    }
}
