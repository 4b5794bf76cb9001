package ice.storm;

import java.awt.Graphics;

/**
 * A light Pilot: its content has a size of its own and paints itself into any Graphics, so its
 * component only has to call paint.
 */
public abstract class LPilot extends Pilot {

    public abstract void paint(Graphics g);

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract void setSize(int w, int h);
}
