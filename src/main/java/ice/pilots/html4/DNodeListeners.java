package ice.pilots.html4;

import java.util.Vector;

import org.w3c.dom.events.EventListener;

/**
 * The event listeners of one node: for each registration its type name, the listener and
 * whether it captures. Listeners come and go on other threads than the one that runs an event,
 * so the three lists change and are read under the lock.
 */
class DNodeListeners {

	private Vector types = new Vector();
	private Vector listeners = new Vector();
	private Vector captures = new Vector();

	DNodeListeners() {
	}

	/**
	 * A listener is registered once for a type and phase.
	 */
	synchronized void addEventListener(String type, EventListener l, boolean useCapture) {
		if (find(type, l, useCapture) >= 0) return;
		types.addElement(type);
		listeners.addElement(l);
		captures.addElement(useCapture ? Boolean.TRUE : Boolean.FALSE);
	}

	synchronized void removeEventListener(String type, EventListener l, boolean useCapture) {
		int i = find(type, l, useCapture);
		if (i < 0) return;
		types.removeElementAt(i);
		listeners.removeElementAt(i);
		captures.removeElementAt(i);
	}

	private int find(String type, EventListener l, boolean useCapture) {
		for (int i = 0; i < types.size(); i++)
			if (listeners.elementAt(i) == l && types.elementAt(i).equals(type)
			    && captures.elementAt(i) == (useCapture ? Boolean.TRUE : Boolean.FALSE))
				return i;
		return -1;
	}

	/**
	 * Runs the listeners of the event's type that do not capture.
	 */
	void handleEvent(DOMEvent e) {
		handle(e, Boolean.FALSE);
	}

	/**
	 * Runs the capturing listeners of the event's type.
	 */
	void handleCapture(DOMEvent e) {
		handle(e, Boolean.TRUE);
	}

	/**
	 * A listener may add or remove listeners while it runs, so the matching ones are taken
	 * first.
	 */
	private void handle(DOMEvent e, Boolean capture) {
		String type = e.getType();
		Vector run = new Vector();
		synchronized (this) {
			for (int i = 0; i < types.size(); i++)
				if (captures.elementAt(i) == capture && types.elementAt(i).equals(type))
					run.addElement(listeners.elementAt(i));
		}
		for (int i = 0; i < run.size(); i++)
			((EventListener) run.elementAt(i)).handleEvent(e);
	}
}
