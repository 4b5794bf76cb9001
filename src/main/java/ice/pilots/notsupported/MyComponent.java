package ice.pilots.notsupported;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

/**
 * The not-supported pilot's component. The pilot paints the message (or, for images, a cross);
 * a click offers to save the content, unless only the cross is shown.
 */
class MyComponent extends Component {

    private ThePilot pilot;
    private boolean showAnything = true;

    MyComponent(ThePilot pilot) {
	this.pilot = pilot;
	addMouseListener(new MouseAdapter() {
	    public void mouseClicked(MouseEvent e) {
		if (!showAnything) return;
		try {
		    MyComponent.this.pilot.doSave();
		} catch (IOException ex) {
		    // nothing saved
		}
	    }
	});
    }

    void setShowanyThing(boolean showAnything) {
	this.showAnything = showAnything;
	repaint();
    }

    public Dimension getPreferredSize() {
	return new Dimension(pilot.getWidth(), pilot.getHeight());
    }

    public void paint(Graphics g) {
	pilot.paint(g);
    }
}
