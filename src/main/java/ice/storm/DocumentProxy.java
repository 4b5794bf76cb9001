package ice.storm;

/**
 * The script document of a Viewport whose Pilot has no document of its own.
 */
public class DocumentProxy extends DynamicObject {

    private Viewport viewport;

    DocumentProxy(Viewport viewport) {
	this.viewport = viewport;
    }

    public Viewport getViewport() {
	return viewport;
    }
}
