package ice.pilots.html4;

import java.awt.Graphics;

/**
 * What draws a replaced element, such as a form control.
 */
public interface ObjectPainter {
	void setBox(ObjectBox box);

	ObjectBox getBox();

	void draw(Graphics g);

	void dispose();
}
