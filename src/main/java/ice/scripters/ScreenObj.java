/*
 * Exposes the screen size and colour depth to scripts as six read-only integer properties. The
 * constructor reads them once from the default AWT Toolkit. toDynamicId maps each property name to
 * a Value-tagged id, which getDynamicValue(int) turns into a wrapped int. Assignments to these
 * names are ignored, and other names go to DynamicObject.
 */
package ice.scripters;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.image.ColorModel;

/**	Internal object to represent the screen object to scripts.
 */

final class ScreenObj extends DynamicObject {

	int	height;
	int	width;
	int	availHeight;
	int	availWidth;
	int	colorDepth;
	int	pixelDepth;

	/**
	 * Values are captured once, so an existing object does not see later changes of resolution or
	 * colour depth; in a headless JVM, Toolkit.getScreenSize throws HeadlessException.
	 */
	ScreenObj() {
		Toolkit	defaultToolkit = Toolkit.getDefaultToolkit();
		Dimension d = defaultToolkit.getScreenSize();
		// No reserved screen area is subtracted, so the avail values equal the full size; for
		// example, a 1920 by 1080 screen reports availWidth 1920 and availHeight 1080.
		availHeight = height = d.height;
		availWidth = width = d.width;
		ColorModel	cm = defaultToolkit.getColorModel();
		// Both depths take the colour model's bits per pixel, such as 24 or 32.
		pixelDepth = cm.getPixelSize();
		colorDepth = cm.getPixelSize();
	}

	public boolean readOnlySlots() {
		return true;
	}

	//////////////////////////////////////////////////////////////////////
	// DynamicObject support
	//////////////////////////////////////////////////////////////////////

	public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
		int	id;

		id = toDynamicId(name);
		if ((id & Command) != (int)'\0') {
			return VOID_MARK;
		} else {
			return super.execDynamicMethod(name, args, env);
		}
	}
	public Object getDynamicValue(String name, DynEnv env) {
		int	id;

		id = toDynamicId(name);
		if ((id & Command) != (int)'\0') {
			return env.wrapMethod(this, name);
		} else if ((id & Value) != (int)'\0') {
			return getDynamicValue(id & ~Value);
		} else {
			return super.getDynamicValue(name, env);
		}
	}
	public int setDynamicValue(String name, Object obj, DynEnv env) {
		int	id;

		id = toDynamicId(name);
		// Known names answer SETD_IGNORE, so a script assignment like screen.width = 10 leaves the
		// captured width in place.
		if ((id & Command) != (int)'\0') {
			return SETD_IGNORE;
		} else if ((id & Value) != (int)'\0') {
			return SETD_IGNORE;
		} else {
			return super.setDynamicValue(name, obj, env);
		}
	}

	private static final int
	  FieldOnly_availHeight   =    1, // (r/o)
	  FieldOnly_availWidth   =    2, // (r/o)
	  FieldOnly_colorDepth   =    3, // (r/o)
	  FieldOnly_height   =    4, // (r/o)
	  FieldOnly_pixelDepth   =    5, // (r/o)
	  FieldOnly_width   =    6; // (r/o)

	private Object getDynamicValue(int id) {
		switch (id) {
			case FieldOnly_availHeight: {
				return DynEnv.wrapInt(availHeight);
			}
			case FieldOnly_availWidth: {
				return DynEnv.wrapInt(availWidth);
			}
			case FieldOnly_colorDepth: {
				return DynEnv.wrapInt(colorDepth);
			}
			case FieldOnly_height: {
				return DynEnv.wrapInt(height);
			}
			case FieldOnly_pixelDepth: {
				return DynEnv.wrapInt(pixelDepth);
			}
			case FieldOnly_width: {
				return DynEnv.wrapInt(width);
			}
		}
		// entering impossible state
		return null;
	}
	private int setDynamicValue(int id, Object obj, DynEnv env) {
		switch (id) {
			case FieldOnly_availHeight: {
				break;
			}
			case FieldOnly_availWidth: {
				break;
			}
			case FieldOnly_colorDepth: {
				break;
			}
			case FieldOnly_height: {
				break;
			}
			case FieldOnly_pixelDepth: {
				break;
			}
			case FieldOnly_width: {
				break;
			}
		}
		return SETD_IGNORE;
	}
	private Object execDynamicMethod(int id, Object[] args, DynEnv env) {
		return  VOID_MARK;
	}
	private static final int
	  Command  = 0x4000,
	  Value    = 0x8000;

	/**	Maps a property name to its id, flagged with Value; returns 0 for
	 *	unknown names.
	 */
	private static int toDynamicId(String name) {
		int	id = 0;
		String	str_id = null;
		// Lengths 5, 6 and 11 each have one candidate, while length 10 is split by first letter
		// among availWidth, colorDepth and pixelDepth; the equals check at the end rejects near
		// misses such as widtH, which returns 0.
		switch(name.length()) {
			case 5: {
				id = Value | FieldOnly_width;
				str_id = "width";
				break;
			}
			case 6: {
				id = Value | FieldOnly_height;
				str_id = "height";
				break;
			}
			case 10: {
				switch (name.charAt(0)) {
					case 'a': {
						// availWidth
						{
							str_id = "availWidth";
							id = Value | FieldOnly_availWidth;
						}
						break;
					}
					case 'c': {
						// colorDepth
						{
							str_id = "colorDepth";
							id = Value | FieldOnly_colorDepth;
						}
						break;
					}
					case 'p': {
						// pixelDepth
						{
							str_id = "pixelDepth";
							id = Value | FieldOnly_pixelDepth;
						}
						break;
					}
				}
				break;
			}
			case 11: {
				id = Value | FieldOnly_availHeight;
				str_id = "availHeight";
				break;
			}
		}
		if (str_id != null && str_id.equals(name)) {
			return id;
		}
		return 0;
	}
}
