/*
 * Paginates the pilot's text lines. setPageSize fixes the margins, then each
 * layoutNextPage/printPage pair draws lines, starting from the first one not yet printed, until
 * the page is full. layoutNextPage returns false once printPage has reached the last line.
 */
package ice.pilots.text;

import ice.storm.StormPrinter;

import java.awt.Graphics;
import java.util.Vector;

public class ThePrinter implements StormPrinter {
    private int pageWidth;
    private int pageHeight;
    private ThePilot pilot;
    private boolean first=true;
    private int startPageY;
    private int endPageY;
    private int currentL;
    private int lastj;
    private boolean done=false;
    
    ThePrinter(ThePilot pilot) {
	this.pilot=pilot;
    }

    
    public void setPageSize(int w, int h) {
	pageWidth=w-20;    
	pageHeight=h-10;
	startPageY=0;
	endPageY=0;
    }
     
    
    public boolean layoutNextPage() {
	if (done) return false;
	endPageY=endPageY + pageHeight;
    
	// lastj holds the first line that did not fit on the previous page; it starts at 0.
	currentL=lastj;
	
	return true;
    }    


    
    public void printPage(Graphics gg) {
		pilot.createComponent();
			
		Vector lines=pilot.getLines();
		int fsize=gg.getFont().getSize();
		
		for (int j=currentL;j<lines.size();j++) {
			// Rows are 1.5 font sizes apart, starting 20 below the top, and a line whose baseline
			// would reach pageHeight-20 is left for the next page. Example: size 12 with h = 510
			// gives pageHeight 500 and rows at 38, 56, … 470, so 25 lines fit on a page.
			if (  ((fsize+fsize/2)*(j-currentL+1)+20) >= pageHeight-20 ) {
				done=false;
				
				lastj=j;
				return;
			}
			else {
				 gg.drawString(lines.elementAt(j).toString(),30,(fsize+fsize/2)*(j-currentL+1)+20 );

				
			}
		}
		done=true;
    }


    public void dispose() {
    }
}
