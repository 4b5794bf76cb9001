package ice.pilots.html4;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventTarget;

/**
 * A DOM event. Its type is an id into the table of names below; the document runs it through
 * the capture, target and bubble phases and then the target's default action
 * (DDocument.processEvent).
 */
public class DOMEvent implements Event {

	/**
	 * The names of the type ids 1 to 23: the HTML 4 intrinsic events in order, then
	 * attrModified, which the form controls listen for.
	 */
	static final String[] typeNames = {
		null, "click", "dblclick", "mousedown", "mouseup", "mouseover", "mousemove", "mouseout",
		"keypress", "keydown", "keyup", "load", "unload", "abort", "error", "select", "change",
		"resize", "scroll", "submit", "reset", "focus", "blur", "attrModified"
	};

	/**
	 * The handler attribute (onclick ...) of each type id, 0 for none.
	 */
	static final int[] handlerAttrs = {
		0, 71, 72, 78, 82, 81, 79, 80, 75, 74, 76, 77, 86, 0, 0, 84, 70, 0, 0, 85, 83, 73, 69, 0
	};

	int typeId;
	DNode target;
	DNode currentTarget;
	short phase;
	/** Propagation stopped. */
	boolean cancel;
	/** Default action prevented. */
	boolean cancelDefault;
	private long timeStamp = System.currentTimeMillis();

	DOMEvent(int typeId, DNode target) {
		this.typeId = typeId;
		this.target = target;
	}

	/**
	 * The type id of a name, 0 for a name not in the table.
	 */
	static int getTypeId(String name) {
		for (int i = 1; i < typeNames.length; i++)
			if (typeNames[i].equals(name)) return i;
		return 0;
	}

	boolean isDefaultCancelled() {
		return cancelDefault;
	}

	public String getType() {
		return typeId > 0 && typeId < typeNames.length ? typeNames[typeId] : null;
	}

	public EventTarget getTarget() {
		return target;
	}

	public EventTarget getCurrentTarget() {
		return currentTarget;
	}

	public short getEventPhase() {
		return phase;
	}

	/**
	 * Focus, blur, load, unload and the element changes do not bubble.
	 */
	public boolean getBubbles() {
		return typeId != 21 && typeId != 22 && typeId != 11 && typeId != 12 && typeId != 23;
	}

	public boolean getCancelable() {
		return true;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void stopPropagation() {
		cancel = true;
	}

	public void preventDefault() {
		cancelDefault = true;
	}

	public void initEvent(String eventTypeArg, boolean canBubbleArg, boolean cancelableArg) {
		typeId = getTypeId(eventTypeArg);
	}
}
