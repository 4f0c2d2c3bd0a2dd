package in.bravebex.common.events;

/** Asks for a short vibration, posted when a click reaches a control. */
public class VibrationEvent {
}
