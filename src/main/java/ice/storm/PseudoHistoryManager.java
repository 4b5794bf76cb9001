package ice.storm;

import java.beans.PropertyChangeEvent;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The default HistoryManager: a back and a forward list of locations per Viewport, kept in
 * memory. Going back, forward or reloading renders the location through the StormBase.
 */
class PseudoHistoryManager implements HistoryManager {

    private StormBase storm;
    private Hashtable histories = new Hashtable();
    private int backSize = 50;
    private int forwardSize = 50;

    /**
     * The history of one Viewport. pending is the location that a move in the history is
     * rendering, which goingSomewhere must not record again.
     */
    static class History {
	Vector back = new Vector();
	Vector forward = new Vector();
	String current;
	String pending;
    }

    PseudoHistoryManager(StormBase storm) {
	this.storm = storm;
    }

    /**
     * The history of the Viewport with that id or name. The Viewport is looked up before this
     * manager is locked, as StormBase calls goingSomewhere under its own lock.
     */
    private History history(String targetId, boolean create) {
	Viewport viewport = storm.findViewportByName(targetId);
	String id = viewport != null ? viewport.getId() : targetId;
	if (id == null) return null;

	synchronized (this) {
	    History h = (History) histories.get(id);
	    if (h == null && create) {
		h = new History();
		histories.put(id, h);
	    }
	    return h;
	}
    }

    private static String[] toArray(Vector v) {
	String[] result = new String[v.size()];
	v.copyInto(result);
	return result;
    }

    public void setBackHistorySize(int count) {
	backSize = count;
    }

    public void setForwardHistorySize(int count) {
	forwardSize = count;
    }

    public int getBackHistorySize() {
	return backSize;
    }

    public int getForwardHistorySize() {
	return forwardSize;
    }

    /**
     * The earlier locations, the oldest first; null when there is no history.
     */
    public String[] getBackHistory(String targetId) {
	History h = history(targetId, false);
	return h == null ? null : toArray(h.back);
    }

    /**
     * The later locations, the nearest first; null when there is no history.
     */
    public String[] getForwardHistory(String targetId) {
	History h = history(targetId, false);
	return h == null ? null : toArray(h.forward);
    }

    public String getCurrentLocation(String targetId) {
	History h = history(targetId, false);
	return h == null ? null : h.current;
    }

    public void reload(String targetId) {
	String location;
	History h = history(targetId, false);
	if (h == null) return;
	synchronized (this) {
	    location = h.current;
	    if (location == null) return;
	    h.pending = location;
	}
	storm.renderContent(null, location, targetId);
    }

    public void goBack(String targetId) {
	String location;
	History h = history(targetId, false);
	if (h == null) return;
	synchronized (this) {
	    if (h.back.isEmpty()) return;
	    location = (String) h.back.lastElement();
	    h.back.removeElementAt(h.back.size() - 1);
	    if (h.current != null) h.forward.insertElementAt(h.current, 0);
	    h.current = location;
	    h.pending = location;
	}
	storm.renderContent(null, location, targetId);
    }

    public void goForward(String targetId) {
	String location;
	History h = history(targetId, false);
	if (h == null) return;
	synchronized (this) {
	    if (h.forward.isEmpty()) return;
	    location = (String) h.forward.firstElement();
	    h.forward.removeElementAt(0);
	    if (h.current != null) h.back.addElement(h.current);
	    h.current = location;
	    h.pending = location;
	}
	storm.renderContent(null, location, targetId);
    }

    /**
     * Records a new location: the current one goes to the back list and the forward list is
     * dropped. A location rendered by a move in the history, or the current one again, changes
     * nothing.
     */
    public void goingSomewhere(ContentLoader cl, String targetId) {
	History h = history(targetId, true);
	if (h == null) return;
	String location = cl.getLocation();

	synchronized (this) {
	    if (location.equals(h.pending)) {
		h.pending = null;
		return;
	    }
	    if (location.equals(h.current)) return;

	    if (h.current != null) {
		h.back.addElement(h.current);
		while (h.back.size() > backSize) h.back.removeElementAt(0);
	    }
	    h.forward.removeAllElements();
	    h.current = location;
	}
    }

    public boolean canGoBack(String targetId) {
	History h = history(targetId, false);
	return h != null && !h.back.isEmpty();
    }

    public boolean canGoForward(String targetId) {
	History h = history(targetId, false);
	return h != null && !h.forward.isEmpty();
    }

    public synchronized void clearAllHistories() {
	histories.clear();
    }

    public synchronized void clearHistoryForViewport(Viewport view) {
	histories.remove(view.getId());
    }

    /**
     * The history is told of each move by goingSomewhere; the events need nothing more.
     */
    public void propertyChange(PropertyChangeEvent evt) {
    }
}
