/*
 * Two system fonts, medium and small, and the medium font's line height in pixels.
 */
import javax.microedition.lcdui.Font;

public class Fonts {
	public static Font primary = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static Font secondary = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static int height = primary.getHeight();
}
