/*
 * Builds a modal preview dialog for a named viewport and can print that viewport's pages. The
 * constructor takes the viewport's pilot and makes a preview printer sized to a fixed 570 by 750
 * page, then lays out its first page for the canvas to draw. Each "next page" click lays out one
 * more page and repaints. The print button starts a background thread that makes its own printer
 * from the same pilot, sizes it to the print job's page and sends it every page. The preview
 * printer is disposed with the dialog, and the print thread disposes its own.
 */
package ice.browser;

import ice.storm.Pilot;
import ice.storm.StormBase;
import ice.storm.StormPrinter;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Properties;

/**
 * Modal dialog that shows the laid out pages of a viewport and can
 * send them to a printer.
 */
public class PrintPreview extends Dialog
	implements WindowListener, ActionListener, Runnable
{
    /**
     * Canvas that draws the preview printer's current page; it is repainted after each layout
     * step.
     */
    private PrintComponent printComponent;
    private Button done, nextPage, prevPage, printButton;
    private Pilot pilot;
    private StormPrinter printer;
    /**
     * Null until the first print click; the null check in actionPerformed keeps later clicks from
     * starting another thread.
     */
    private Thread printerThread;
    private Frame frame;
    /**
     * Passed to getPrintJob and starts empty.
     */
    private Properties props = new Properties();

    // page size used for the preview
    private int PAGE_WIDTH = 570;
    /**
     * The dialog size is derived from these values: setSize gives 620 by 850.
     */
    private int PAGE_HEIGHT = 750;


    public PrintPreview(Frame aFrame, StormBase storm, String viewportName) {
	super(aFrame, "Print preview - "+viewportName, true);
	frame = aFrame;
	addWindowListener(this);

	done = new Button("done");
	done.addActionListener(this);

	nextPage = new Button("next page");
	nextPage.addActionListener(this);

	prevPage = new Button("prev page");
	prevPage.addActionListener(this);

	printButton = new Button("print");
	printButton.addActionListener(this);

	// The same pilot serves both the preview and the print thread, which asks it for a separate
	// printer.
	pilot = storm.findViewportByName(viewportName).getPilot();
	printer = pilot.createPrinter();
	printer.setPageSize(PAGE_WIDTH,PAGE_HEIGHT);
	// The first page is laid out before the canvas is built, so it has content at first paint.
	printer.layoutNextPage();
	printComponent = new PrintComponent(printer, PAGE_WIDTH, PAGE_HEIGHT);

	Container bp = new Panel();
	bp.add(printButton);
	bp.add(prevPage);
	bp.add(nextPage);
	bp.add(done);

	setLayout(new BorderLayout());
	add(bp, BorderLayout.SOUTH);
	add(printComponent, BorderLayout.CENTER);

	// Adds a 50 px width margin and a 100 px height margin for the window insets and the button
	// row.
	setSize(PAGE_WIDTH+50, PAGE_HEIGHT+100);
	Point p = aFrame.getLocation();
	setLocation(p.x+10,p.y+10);
    }

    /**
     * Releases only the preview printer; the printer made in run is disposed there.
     */
    public void dispose() {
	if (printer != null) {
	    printer.dispose();
	}
	super.dispose();
    }

    /**
     * Runs on "printer-thread". getPrintJob shows the platform print dialog, and the job title and
     * props are passed through.
     */
    public void run() {
	System.out.println("START PRINTING");
	StormPrinter printer = pilot.createPrinter();
        PrintJob job = Toolkit.getDefaultToolkit().getPrintJob(frame, "ib5", props);
        if (job == null) {
            // the print dialog was cancelled
            printer.dispose();
            return;
        }
        Dimension sz = job.getPageDimension();
        // The page is 10 px smaller than the job's page in each direction, so a 612 by 792 page
        // gives 602 by 782.
        printer.setPageSize(sz.width-10,sz.height-10);
	int pageNo = 1;
	// The loop ends when layoutNextPage returns false. Each page takes a fresh Graphics from the
	// job, and disposing it ends that page.
	while (printer.layoutNextPage()) {
	    Graphics pg = job.getGraphics();
	    System.out.println("printing page " + pageNo);
	    printer.printPage(pg);
	    pg.dispose();
	    pageNo++;
	}
	// Ending the job sends the collected pages to the printer.
	job.end();
	printer.dispose();
	System.out.println("END PRINTING");
    }

    /**
     * A click on the prev page button matches no branch here.
     */
    public void actionPerformed(ActionEvent event) {
	if (event.getSource() == done) {
	    setVisible(false);
	    dispose();
	} else if (event.getSource() == nextPage) {
	    printer.layoutNextPage();
	    printComponent.repaint();
	} else if (event.getSource() == printButton) {
	    if (printerThread == null) {
		printerThread = new Thread(this, "printer-thread");
		printerThread.start();
	    }
	}
    }

    /**
     * Closing the window acts like the done button.
     */
    public void windowClosing(WindowEvent e) {
	setVisible(false);
	dispose();
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowOpened(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }
}
