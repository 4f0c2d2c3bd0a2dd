package in.bravebex.common.events;

/** Drives the speech recognizer: 0 when a search opens, 1 when it closes, 2 for the mic key. */
public class SpeechCommandEvent {
    private final int command;

    public SpeechCommandEvent(int command) {
        this.command = command;
    }

    public int getCommand() {
        return command;
    }
}
