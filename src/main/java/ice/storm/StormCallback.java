package ice.storm;

import java.awt.Container;

/**
 * The host application's side of the Storm: it makes the top-level containers (windows) and
 * talks to the user for the scripts.
 */
public interface StormCallback {

    public void init(StormBase storm);

    /**
     * Returns a new top-level container for the Viewport, which the Storm lays out with the
     * Viewport alone, or null to refuse it.
     */
    public Container createTopLevelContainer(Viewport viewport);

    public void disposeTopLevelContainer(Viewport viewport);

    public void message(Viewport viewport, String message);

    public boolean confirm(Viewport viewport, String message);

    /**
     * Returns the text entered, or null when the user cancels.
     */
    public String prompt(Viewport viewport, String message, String defaultValue);
}
