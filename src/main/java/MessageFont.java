import javax.microedition.lcdui.Font;

/**
 * Font of the in-game message box (MainCanvas.drawText, drawTextLines).
 */
public final class MessageFont {
	/** the small bold font of the menus */
	public static final Font font = Fonts.smallFont;
	/** line step of multi-line messages */
	public static final int lineHeight = font.getHeight();
}
