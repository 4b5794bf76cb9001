package ice.storm;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.Vector;

/**
 * The PropertyChangeListeners of a Viewport or of the whole Storm. A listener that is also a
 * VetoableChangeListener gets each event through vetoableChange and may veto it.
 */
class PropertyListenerSet {

    private Vector listeners = new Vector();

    void addPropertyChangeListener(PropertyChangeListener listener) {
	if (listener != null && !listeners.contains(listener))
	    listeners.addElement(listener);
    }

    void removePropertyChangeListener(PropertyChangeListener listener) {
	listeners.removeElement(listener);
    }

    void removeAll() {
	listeners.removeAllElements();
    }

    /**
     * Delivers the event to every listener, to a copy of the set so that listeners may come and
     * go meanwhile. Returns false if any of them vetoed the event.
     */
    boolean firePropertyChangeEvent(PropertyChangeEvent evt) {
	boolean result = true;
	Object[] copy;

	synchronized (listeners) {
	    copy = new Object[listeners.size()];
	    listeners.copyInto(copy);
	}

	for (int i = 0; i < copy.length; i++) {
	    if (copy[i] instanceof VetoableChangeListener) {
		try {
		    ((VetoableChangeListener) copy[i]).vetoableChange(evt);
		} catch (PropertyVetoException e) {
		    result = false;
		}
	    } else {
		((PropertyChangeListener) copy[i]).propertyChange(evt);
	    }
	}
	return result;
    }
}
