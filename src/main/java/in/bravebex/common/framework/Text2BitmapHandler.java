package in.bravebex.common.framework;

public class Text2BitmapHandler {
}
