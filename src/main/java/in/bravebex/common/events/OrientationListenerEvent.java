package in.bravebex.common.events;

/** Turns the orientation listener on while the user is sent out of VR, off when back. */
public class OrientationListenerEvent {
    private final boolean enabled;

    public OrientationListenerEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
