import javax.microedition.lcdui.Font;

public final class Fonts {
	/** Small bold system font. */
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

	static {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	}

	/** Large bold proportional font. */
	public static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	/** height of smallFont minus one */
	public static final int fontHeight = smallFont.getHeight() - 1;
	/** width of character 'W' in smallFont */
	public static final int wideCharWidth = smallFont.stringWidth("W");
	
	private static final int baseline = smallFont.getBaselinePosition();
	/**
	 * Distance from the text's vertical center to its baseline: baseline 11 and height 13
	 * (fontHeight 12) give 5.
	 */
	public static final int centerOffset = baseline - (fontHeight >> 1);
}
