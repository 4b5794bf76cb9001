/*
 * Shows the alt or title text of the node under the mouse in a small window. handleEvent stores
 * the mouseover target and its screen position. A low-priority thread polls every 500 ms, takes
 * and clears that node, and walks up its ancestors to the first element with a non-blank alt or
 * title. It then sizes the window to that text and shows it 5 px from the pointer. With no new
 * input, a visible tip hides after six polls, about 3 seconds, and mouseout hides it at once.
 */
package ice.browser;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.MouseEvent;

public class Tooltip extends java.awt.Window 
    implements Runnable, EventListener
{

    private MultiLabel myLabel;
    private Thread thread;
    private boolean reqStop = false;
    private Node eventNode;
    private int eventX;
    private int eventY;
    /**
     * Counts down the idle polls left before a shown tip is hidden.
     */
    private int timeoutCounter;

    /**
     * Constructs a tooltip for the given frame.
     */
    public Tooltip(Frame frame) 
    {
	super(frame);
	setSize(200, 30);
	setBackground(new Color(255, 255, 225));
	enableEvents(0);

	myLabel = new MultiLabel();
	myLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
	add(myLabel);

	thread = new Thread(this);
	thread.setPriority(Thread.MIN_PRIORITY);
	thread.start();
    }





    /**
     * overide to stop the thread
     */
    public void dispose()
    {
	eventNode = null;  // give gc a chance
	// The run loop sees this at its next check, up to 500 ms later.
	reqStop = true;
	thread = null;
	super.dispose();
    }




    public void handleEvent(Event evt)
    {
	// Because of this cast, only MouseEvent instances may be delivered here.
	MouseEvent mEvt = (MouseEvent) evt;
	String evtType = mEvt.getType();
	Node target = (Node) mEvt.getTarget();

	if (evtType.equals("mouseover")) {
	    eventNode = target;
	    eventX = mEvt.getScreenX();
	    eventY = mEvt.getScreenY();
	}

	if (evtType.equals("mouseout")) {
	    eventNode = null;
	    setVisible(false);
	}
    }

    /**
     * The thread
     */
    public void run()
    {
	while (!reqStop) {
	    Node tmpNode;
	    String intxt = null;
	    int tmpX;
	    int tmpY;

	    tmpNode = eventNode;
	    tmpX = eventX;
	    tmpY = eventY;
	    // Clearing the node means a pointer that stays still brings no new input on the next poll,
	    // so the countdown runs.
	    eventNode = null;   // so we know if new input happens

	    for(;;) {
		if (tmpNode == null) break;
		intxt = null;

		if (tmpNode instanceof Element) {
		    Element elem = (Element)tmpNode;
		    intxt = elem.getAttribute("alt");
		    // alt is preferred over title.
		    if (intxt == null) intxt = elem.getAttribute("title");
		    if (intxt != null) {
			intxt = intxt.trim();
			// Text that is only whitespace counts as absent, and the search moves on to the
			// parent.
			if (intxt.length() == 0) intxt = null;
		    }
		}

		if (intxt != null) break;

		// The walk ends at the top node, whose parent is null.
		tmpNode = tmpNode.getParentNode();
	    }

	    if (intxt != null) {
		myLabel.setText(intxt, true);
		myLabel.invalidate();
		invalidate();
		// pack resizes the window to fit the label text, replacing the initial 200 by 30 size.
		pack();

		setLocation(tmpX + 5, tmpY + 5);
		setVisible(true);
		// Six polls of 500 ms each keep the tip up for about 3 seconds after the last input.
		timeoutCounter = 6;
	    }
	    else {
		if (isVisible()) {
		    timeoutCounter--;
		    if (timeoutCounter <= 0) {
			setVisible(false);
		    }
		}
	    }

	    try {
		Thread.sleep(500);
	    }
	    catch (InterruptedException ex) { }
	}
    }
}
