package ice.pilots.html4;

import java.awt.Graphics;

/**
 * Draws a replaced element (a form control, an image) in its ObjectBox.
 */
public interface ObjectPainter {

    /**
     * Attaches the painter to its box; null detaches it and keeps its state.
     */
    public void setBox(ObjectBox box);

    public ObjectBox getBox();

    public void draw(Graphics g);

    public void dispose();
}
