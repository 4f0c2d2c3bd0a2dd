package in.bravebex.common.events;

/** The viewer's magnet switch was pulled. */
public class MagnetEvent {
}
