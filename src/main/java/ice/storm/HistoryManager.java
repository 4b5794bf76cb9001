/*
 * Declares the contract for per-target browsing history: size bounds for the back and forward
 * lists, reading those lists and the current location, going back, forward or reloading, recording
 * a new load through goingSomewhere, and clearing history; it also receives property change
 * events.
 */
package ice.storm;

import java.beans.PropertyChangeListener;

public interface HistoryManager extends PropertyChangeListener {

    public void setBackHistorySize(int count);

    public void setForwardHistorySize(int count);

    public int getBackHistorySize();

    public int getForwardHistorySize();

    public String[] getBackHistory(String targetId);

    public String[] getForwardHistory(String targetId);

    public String getCurrentLocation(String targetId);

    public void reload(String targetId);

    public void goBack(String targetId);

    public void goForward(String targetId);

    public void goingSomewhere(ContentLoader cl, String targetId);

    public boolean canGoBack(String targetId);

    public boolean canGoForward(String targetId);

    public void clearAllHistories();

    public void clearHistoryForViewport(Viewport view);
}
