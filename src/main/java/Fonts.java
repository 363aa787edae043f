import javax.microedition.lcdui.Font;

public final class Fonts {
	/** Small bold system font. */
	public static final Font smallFont = Font.getFont(0, 1, 8);

	static {
		Font.getFont(0, 1, 0);
	}

	/** Large bold proportional font. */
	public static final Font largeFont = Font.getFont(64, 1, 16);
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
