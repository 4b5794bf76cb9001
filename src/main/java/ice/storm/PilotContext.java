package ice.storm;

/**
 * What a Pilot may ask of the Storm about its Viewport.
 */
public interface PilotContext {

    /**
     * Fires the change to the listeners, with the Viewport as source.
     */
    public void firePropertyChange(String name, Object oldValue, Object newValue);

    /**
     * Renders the location into the target (null, "_self", "_parent", "_top", "_blank" or a
     * frame name), relative to this Viewport. A location that a Scripter claims is run as code.
     */
    public void renderContent(String location, String contentType, String target);

    /**
     * Renders the loader into the target; synchronously when fully is true.
     */
    public void renderContent(ContentLoader loader, String target, boolean fully);

    public void refresh();

    /**
     * Hands the frameset and the children of the new Viewport to this Viewport through
     * StormBase.configureViewport, in place of its own children.
     */
    public boolean configureViewport(Viewport newViewport);

    public String getViewportId();

    public Viewport findViewportByName(String name);

    /**
     * The Storm's Scripter of the language ("javascript" ...), or null.
     */
    public Scripter getScripter(String name);

    /**
     * The Storm's URLClassLoaderFactory, which loads the applets of pages.
     */
    public URLClassLoaderFactory getURLClassLoaderFactory();

    public void becameActive();
}
