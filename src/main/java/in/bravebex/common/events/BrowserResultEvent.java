package in.bravebex.common.events;

/** A state of the VR browser: 1 a page loaded (with its URL), 2 an input got focus. */
public class BrowserResultEvent {
    private final int state;
    private final String url;

    public BrowserResultEvent(int state) {
        this(state, null);
    }

    public BrowserResultEvent(int state, String url) {
        this.state = state;
        this.url = url;
    }
}
