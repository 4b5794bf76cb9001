package ice.storm;

/**
 * What a Pilot tells the user about content it cannot show, sent as the new value of the "hint"
 * property. It keeps the loader, so the host may offer to save the content.
 */
public class Hint {

    private Pilot pilot;
    private ContentLoader loader;
    private String description;

    public Hint(Pilot pilot, ContentLoader loader) {
	this.pilot = pilot;
	this.loader = loader;
    }

    public void setCustomDescription(String description) {
	this.description = description;
    }

    public String toString() {
	return description;
    }
}
