package in.bravebex.common.events;

/** Recognized speech: partial results while listening, then the final one. */
public class SpeechResultEvent {
    public final String text;
    public final boolean isFinal;

    public SpeechResultEvent(String text, boolean isFinal) {
        this.text = text;
        this.isFinal = isFinal;
    }
}
