package ice.storm;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

/**
 * Records the events it gets as "name:newValue" and lets a test wait for them.
 */
class Recorder implements PropertyChangeListener {

    Vector events = new Vector();
    Vector sources = new Vector();
    Vector threads = new Vector();

    public synchronized void propertyChange(PropertyChangeEvent evt) {
	events.addElement(evt.getPropertyName() + ":" + evt.getNewValue());
	sources.addElement(evt.getSource());
	threads.addElement(Thread.currentThread());
	notifyAll();
    }

    synchronized int count(String event) {
	int n = 0;
	for (int i = 0; i < events.size(); i++)
	    if (events.elementAt(i).equals(event)) n++;
	return n;
    }

    /**
     * Waits until the event has come the given number of times; fails after five seconds.
     */
    synchronized void await(String event, int times) throws InterruptedException {
	long end = System.currentTimeMillis() + 5000;
	while (count(event) < times) {
	    long left = end - System.currentTimeMillis();
	    if (left <= 0) throw new AssertionError("no " + event + " in " + events);
	    wait(left);
	}
    }
}
