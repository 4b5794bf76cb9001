package ice.browser;

import ice.storm.StormPrinter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * Shows the page that the printer has laid out last: a white sheet of the page size with the
 * page drawn on it.
 */
class PrintComponent extends Component {

    private StormPrinter printer;
    private int pageWidth;
    private int pageHeight;

    PrintComponent(StormPrinter printer, int pageWidth, int pageHeight) {
	this.printer = printer;
	this.pageWidth = pageWidth;
	this.pageHeight = pageHeight;
    }

    public Dimension getPreferredSize() {
	return new Dimension(pageWidth, pageHeight);
    }

    public void paint(Graphics g) {
	g.setColor(Color.white);
	g.fillRect(0, 0, pageWidth, pageHeight);
	g.setColor(Color.black);
	g.drawRect(0, 0, pageWidth - 1, pageHeight - 1);
	g.clipRect(0, 0, pageWidth, pageHeight);
	printer.printPage(g);
    }
}
