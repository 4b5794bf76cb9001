/*
 * Draws its pilot's content in an AWT panel, centred when the panel is larger than the content.
 * When the panel gains focus it tells the pilot's context that it became active.
 */
package ice.pilots.image.awt;

import ice.pilots.image.ThePilot;

import java.awt.Graphics;
import java.awt.Panel;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

public class TheImpl extends Panel implements FocusListener {
    private ThePilot pilot;
    int sx, sy;
    public TheImpl(ThePilot p) {
	pilot=p;
	addFocusListener(this);	
    } 
    public void focusGained(FocusEvent e) {
	pilot.getPilotContext().becameActive();
    }
    public void focusLost(FocusEvent e) {	
    }
    public boolean isFocusTraversable() {
	return true;
    }
    /**
     * Width and height are the pilot's content size, not the panel's; paint compares them with
     * getSize() to centre the content.
     */
    public int getWidth() {
	return pilot.getWidth();
    }
    public int getHeight() {
	return pilot.getHeight();
    }
    
    public void update(Graphics g) {
	paint(g);
    }
    public void paint(Graphics g) {
	int dx=0,dy=0;
	// Example: a panel 300 wide with content 200 wide gives dx = (300-200)/2 = 50; content at
	// least as wide as the panel gives dx = 0.
	if (getWidth()<getSize().width)
	    dx =(getSize().width-getWidth())/2;
	if (getHeight()<getSize().height)
	    dy =(getSize().height-getHeight())/2;
	g.translate(sx+dx,sy+dy);
	pilot.paint(g);
	// Undoing the translation leaves g with the panel's own origin for any later drawing.
	g.translate(-sx-dx,-sy-dy);
    }
}
