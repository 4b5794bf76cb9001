package ice.browser;

import ice.net.CacheManager;
import ice.net.HttpURLConnection;
import ice.net.MemoryCache;
import ice.storm.ContentLoader;
import ice.storm.Scripter;
import ice.storm.StormBase;
import ice.storm.StormCallbackExt;
import ice.storm.Viewport;
import ice.util.net.URLStreamHandlerFactory;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.events.EventTarget;

/**
 * The browser program: a window for each top-level Viewport of the Storm, with a location
 * field, Back, Forward, Reload and Stop, the page, and a status line. The window follows the
 * _win_* properties that window.open sets on its Viewport.
 * <p>
 * Start: java ice.browser.BrowserFrame [URL or file]
 */
public class BrowserFrame extends Frame implements ActionListener, PropertyChangeListener {

    /**
     * The first window of the program.
     */
    static BrowserFrame theFrame;

    StormBase storm;
    Viewport viewport;
    Panel content = new Panel();
    TextField location = new TextField();
    Button back = new Button("Back");
    Button forward = new Button("Forward");
    Button reload = new Button("Reload");
    Button stop = new Button("Stop");
    Label status = new Label();
    MenuItem viewSource = new MenuItem("View source");
    MenuItem print = new MenuItem("Print preview");
    Tooltip tooltip;

    public static void main(String[] args) {
	try {
	    URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory());
	} catch (Error e) {
	    // a factory was set before in this VM: it stays
	}
	new http().run();
	// responses are kept in memory: a fresh one is served from there, a stale one revalidated
	CacheManager cache = new CacheManager();
	cache.addCache(new MemoryCache("memory", 4000000));
	cache.useCache(true);
	HttpURLConnection.setCacheManager(cache);
	StormBase storm = new StormBase();
	storm.setCallback(new Callback());
	Viewport viewport = new Viewport();
	storm.configureViewport(viewport, null);
	if (args.length > 0)
	    storm.renderContent(null, toLocation(args[0]), viewport.getId());
    }

    /**
     * A URL as it is, or else the URL of the file of that name.
     */
    static String toLocation(String page) {
	try {
	    return new URL(page).toExternalForm();
	} catch (MalformedURLException e) {
	    return new File(page).getAbsoluteFile().toURI().toString();
	}
    }

    BrowserFrame(StormBase storm, Viewport viewport) {
	this.storm = storm;
	this.viewport = viewport;

	Panel buttons = new Panel(new FlowLayout(FlowLayout.LEFT));
	Button[] all = { back, forward, reload, stop };
	for (int i = 0; i < all.length; i++) {
	    all[i].addActionListener(this);
	    buttons.add(all[i]);
	}
	location.addActionListener(this);
	Panel bar = new Panel(new BorderLayout());
	if (shown("toolbar")) bar.add(buttons, BorderLayout.WEST);
	if (shown("location")) bar.add(location, BorderLayout.CENTER);
	add(bar, BorderLayout.NORTH);
	add(content, BorderLayout.CENTER);
	if (shown("status")) add(status, BorderLayout.SOUTH);

	if (shown("menubar")) {
	    Menu menu = new Menu("Page");
	    menu.add(viewSource);
	    menu.add(print);
	    viewSource.addActionListener(this);
	    print.addActionListener(this);
	    MenuBar menuBar = new MenuBar();
	    menuBar.add(menu);
	    setMenuBar(menuBar);
	}
	setResizable(shown("resizable"));
	// width and height are those of the page, as in window.open; the place is set before
	// pack makes the window, which keeps it there
	setLocation(number("left", 0), number("top", 0));
	content.setPreferredSize(new Dimension(number("width", 640), number("height", 480)));
	pack();

	addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent e) {
		BrowserFrame.this.storm.closeViewport(BrowserFrame.this.viewport.getId());
	    }
	});
	// the Viewport is in the Storm already, while its container is made
	storm.addPropertyChangeListener(this, viewport.getId());
    }

    /**
     * False when the window feature is turned off ("no" or "0").
     */
    private boolean shown(String feature) {
	Object value = viewport.getProperty("_win_" + feature);
	return !("no".equals(value) || "0".equals(value));
    }

    private int number(String feature, int defaultValue) {
	try {
	    return Integer.parseInt((String) viewport.getProperty("_win_" + feature));
	} catch (Exception e) {
	    return defaultValue;
	}
    }

    public void actionPerformed(ActionEvent e) {
	Object source = e.getSource();
	String id = viewport.getId();
	if (source == location)
	    go(location.getText());
	else if (source == back)
	    storm.goBack(id);
	else if (source == forward)
	    storm.goForward(id);
	else if (source == reload)
	    storm.reload(id);
	else if (source == stop)
	    storm.stopLoading(id);
	else if (source == print && viewport.getPilot() != null)
	    ((StormCallbackExt) storm.getCallback()).print(viewport);
	else if (source == viewSource) {
	    URL url = viewport.getLocationURL();
	    if (url != null) new SourceFrame(this, url.toExternalForm());
	}
    }

    /**
     * Loads the location typed, or runs it in the page shown when a Scripter claims it, as
     * "javascript:..." is.
     */
    void go(String typed) {
	Scripter scripter = storm.getScripterForCodeLocation(typed);
	if (scripter != null)
	    scripter.evalCodeLocation(null, typed, viewport.getPilot());
	else
	    storm.renderContent(null, toLocation(typed), viewport.getId());
    }

    /**
     * Shows the events of the Viewport and of its frames: the title and location of the page,
     * the status line, hints and load errors.
     */
    public void propertyChange(PropertyChangeEvent evt) {
	String name = evt.getPropertyName();
	Object value = evt.getNewValue();
	boolean own = evt.getSource() == viewport;
	if (name.equals("statusLine") || name.equals("hint"))
	    status.setText(String.valueOf(value));
	else if (name.equals("title") && own)
	    setTitle(String.valueOf(value));
	else if (name.equals("location") && own)
	    location.setText(String.valueOf(value));
	else if (name.equals("contentLoading") && "request".equals(value) && own)
	    location.setText(((ContentLoader) evt.getOldValue()).getLocation());
	else if (name.equals("contentLoading") && "begin".equals(value))
	    status.setText("");
	else if (name.equals("contentLoading") && "end".equals(value))
	    addTooltip(((Viewport) evt.getSource()).getDocumentObject());
	else if (name.equals("contentLoading") && "error".equals(value))
	    status.setText("Error: " + ((ContentLoader) evt.getOldValue()).getException());
    }

    /**
     * The tooltip of the window shows the alt or title of the element that the mouse rests on,
     * in each page that has a DOM document.
     */
    void addTooltip(Object document) {
	if (!(document instanceof EventTarget)) return;
	if (tooltip == null) tooltip = new Tooltip(this);
	((EventTarget) document).addEventListener("mouseover", tooltip, false);
	((EventTarget) document).addEventListener("mouseout", tooltip, false);
    }

    /**
     * The program's side of the Storm: it opens a BrowserFrame for each top-level Viewport,
     * answers the scripts' message, confirm and prompt with dialog boxes, and prints through
     * a print preview.
     */
    static class Callback implements StormCallbackExt {

	private StormBase storm;
	private BoxDialogs dialogs = new AWTBoxDialogs();

	public void init(StormBase storm) {
	    this.storm = storm;
	}

	public Container createTopLevelContainer(Viewport viewport) {
	    BrowserFrame frame = new BrowserFrame(storm, viewport);
	    if (theFrame == null) theFrame = frame;
	    frame.setVisible(true);
	    return frame.content;
	}

	/**
	 * Off the AWT thread the window goes later there: the Storm's lock is held here, which a
	 * script on that thread may be waiting for, as one that a dialog's close lets go on.
	 */
	public void disposeTopLevelContainer(Viewport viewport) {
	    final Window window = (Window) viewport.getTopLevelContainer();
	    if (EventQueue.isDispatchThread()) {
		window.dispose();
	    } else {
		EventQueue.invokeLater(new Runnable() {
		    public void run() {
			window.dispose();
		    }
		});
	    }
	}

	public void message(Viewport viewport, String message) {
	    dialogs.showMessageBox(viewport, message);
	}

	public boolean confirm(Viewport viewport, String message) {
	    return dialogs.showConfirmBox(viewport, message);
	}

	public String prompt(Viewport viewport, String message, String defaultValue) {
	    return dialogs.showPromptBox(viewport, message, defaultValue);
	}

	public void print(Viewport viewport) {
	    Frame frame = (Frame) viewport.getTopLevelContainer();
	    new PrintPreview(frame, storm, viewport.getId()).show();
	}
    }
}
