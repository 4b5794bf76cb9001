package ice.pilots.html4;

import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MouseEvent;
import org.w3c.dom.views.AbstractView;

/**
 * A mouse, key or focus event. The view fills the fields from the AWT event: positions in
 * pixels, the AWT key code and char, the modifier keys, and the form control painter the event
 * came from.
 */
public class DOMUIEvent extends DOMEvent implements MouseEvent {

	int clientX, clientY, screenX, screenY, keyCode, charCode;
	boolean shiftKey, ctrlKey, altKey, metaKey;
	short button;
	ObjectPainter objectPainter;
	private EventTarget relatedTarget;
	private AbstractView view;
	private int detail;

	DOMUIEvent(int typeId, DNode target) {
		super(typeId, target);
	}

	/**
	 * The absolute position of the box a focus event went to.
	 */
	void setPosX(int x) {
		clientX = x;
	}

	void setPosY(int y) {
		clientY = y;
	}

	public int getKeyCode() {
		return keyCode;
	}

	public int getCharCode() {
		return charCode;
	}

	public int getScreenX() {
		return screenX;
	}

	public int getScreenY() {
		return screenY;
	}

	public int getClientX() {
		return clientX;
	}

	public int getClientY() {
		return clientY;
	}

	public boolean getCtrlKey() {
		return ctrlKey;
	}

	public boolean getShiftKey() {
		return shiftKey;
	}

	public boolean getAltKey() {
		return altKey;
	}

	public boolean getMetaKey() {
		return metaKey;
	}

	public short getButton() {
		return button;
	}

	public EventTarget getRelatedTarget() {
		return relatedTarget;
	}

	public AbstractView getView() {
		return view;
	}

	public int getDetail() {
		return detail;
	}

	public void initUIEvent(String typeArg, boolean canBubbleArg, boolean cancelableArg,
				AbstractView viewArg, int detailArg) {
		initEvent(typeArg, canBubbleArg, cancelableArg);
		view = viewArg;
		detail = detailArg;
	}

	public void initMouseEvent(String typeArg, boolean canBubbleArg, boolean cancelableArg,
				   AbstractView viewArg, int detailArg, int screenXArg, int screenYArg,
				   int clientXArg, int clientYArg, boolean ctrlKeyArg, boolean altKeyArg,
				   boolean shiftKeyArg, boolean metaKeyArg, short buttonArg,
				   EventTarget relatedTargetArg) {
		initUIEvent(typeArg, canBubbleArg, cancelableArg, viewArg, detailArg);
		screenX = screenXArg;
		screenY = screenYArg;
		clientX = clientXArg;
		clientY = clientYArg;
		ctrlKey = ctrlKeyArg;
		altKey = altKeyArg;
		shiftKey = shiftKeyArg;
		metaKey = metaKeyArg;
		button = buttonArg;
		relatedTarget = relatedTargetArg;
	}
}
