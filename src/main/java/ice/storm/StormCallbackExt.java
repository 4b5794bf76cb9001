package ice.storm;

/**
 * A StormCallback that can also print a Viewport.
 */
public interface StormCallbackExt extends StormCallback {

    public void print(Viewport viewport);
}
