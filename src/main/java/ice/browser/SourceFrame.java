/*
 * Opens a window that shows the raw text read from a URL. The constructor shows the window and
 * then starts a thread that reads the URL in chunks of up to 4096 characters, appending each chunk
 * to a read-only monospaced text area as it arrives. Closing the window sets the done flag, so the
 * reader stops before its next chunk.
 */
package ice.browser;

import ice.util.encoding.CharIO;

import java.awt.Font;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.io.Reader;

public class SourceFrame extends Frame implements WindowListener, Runnable {
  private TextArea info;
  private String loc;
  private Frame parent;
  private Thread thread;
  private boolean done = false;

  public SourceFrame(Frame parent, String url) {
    super("Source of " + url);
    this.loc = url;
    this.parent = parent;

    info = new TextArea();
    info.setEditable(false);
    info.setFont(new Font("Monospaced", Font.PLAIN, 12));

    add(info);
    addWindowListener(this);
    setSize(300, 300);
    // The window is shown before reading starts, so text appears as it comes in.
    setVisible(true);

    thread = new Thread(this);
    thread.start();
  }

  public void run() {
      char[] haveBuf = new char[4096];
      try {
	  Reader r = CharIO.createURLReader(loc);
	  try {
	      while (!done) {
		  int n = r.read(haveBuf);
		  // A result of -1 marks the end of the stream. The return still runs the finally block,
		  // so the reader is closed.
		  if (n < 0) return;
		  info.append(new String(haveBuf, 0, n));
	      }
	  } finally {
	      r.close();
	  }
      } catch(IOException e) {
	  // A failed open or read ends loading quietly, and the text area keeps whatever already
	  // arrived.
	  return;
      }
  }


  public void windowClosing(WindowEvent e) {
    // The flag is checked before each read, so a read already in progress completes first.
    done = true;
    setVisible(false);
    dispose();
  }

  public void windowClosed(WindowEvent e) {}

  public void windowOpened(WindowEvent e) {}

  public void windowIconified(WindowEvent e) {}

  public void windowDeiconified(WindowEvent e) {}

  public void windowActivated(WindowEvent e) {}

  public void windowDeactivated(WindowEvent e) {}
}
