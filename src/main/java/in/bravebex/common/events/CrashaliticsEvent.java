package in.bravebex.common.events;

/** A non-fatal failure to be reported. */
public class CrashaliticsEvent {
    private final String message;

    public CrashaliticsEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
