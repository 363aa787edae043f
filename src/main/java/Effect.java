import javax.microedition.lcdui.Graphics;

/**
 * Animated sprite effect, drawn at a fixed world position or relative to a passed position.
 */
public final class Effect {
	/**
	 * Advanced by updateFrames; timing[0] is passed to drawSprite, and both at 0 mark the end of a
	 * loop.
	 */
	public short[] timing = new short[2];
	// anim_id
	private short spriteIndex = 0;
	private short frameIndex = 0;
	private short posX = -100, 
				  posY = -100;
	
	private boolean followsPlayer;
	// follow offset (X and Y)
	private int offsetX = 0,
				offsetY = 0;

	/** decremented each time the animation finishes; at 0 the effect is done
	*/
	public int loopsLeft;
	
	/**
	 * posX and posY are whole world pixels; the offsets apply only when flip makes the effect
	 * follow.
	 */
	public Effect(short sprite, short frame, short Xpos, short Ypos, int Xoffs, int Yoffs, boolean flip, int remaining, int rate) {
		spriteIndex = sprite; 
		frameIndex = frame; 
		resetTimers();
		this.posX = Xpos;
		this.posY = Ypos;
		this.offsetX = Xoffs;
		this.offsetY = Yoffs;
		this.followsPlayer = flip;
		this.loopsLeft = remaining;
	}
	
	/**
	 * updates and paints the sprite, returns
	 * true if its last loop finished playing
	 * false otherwise
	 */
	public final boolean updateAndPaint(final Graphics g, final int x, final int y) {
		// Timing advances before the draw and before the finished check.
		updateSprite();

		boolean result = false;
        SpriteSheet sprite = null;
        
		// a following effect is drawn relative to the passed x, y
		try {
			sprite = MainCanvas.animations[this.spriteIndex];
            
            int dx = 0;
            int dy = 0;

			// A following effect takes x and y in 8-bit fixed point and adds its offsets in whole
			// pixels.
			if( this.followsPlayer ) {
                dx = (x >> 8);
                dy = (y >> 8);

                dx += this.offsetX;
				dy += this.offsetY;
			} else {
                dx = this.posX;
                dy = posY;
            }
            sprite.drawSprite(g, this.frameIndex, this.timing[0], dx - MainCanvas.camX, dy - MainCanvas.camY, false);
		} catch( Exception e ) {
			// A failed draw is printed, and the loop count still advances.
			e.printStackTrace();
		}

		// if loop finished
		if (isFinished()) {
			// With 1 loop the effect is done after its first loop; a count of 0 or below never
			// reaches 0 again.
			this.loopsLeft--;
			if (this.loopsLeft == 0) {
				result = true;
			}
		}	
		
		return result;
	}
	
	public final void resetTimers() {
		clearTimers();
	}
	
	public final void clearTimers() {
		this.timing[1] = 0;
		this.timing[0] = 0;
	}
	
	public final boolean isFinished()
	{
		if ((this.timing[0] == 0) && (this.timing[1] == 0)) {
			return true;
		}
		
		return false;
	}
	
	public final void updateSprite() {
		// get sprite to process data with
		SpriteSheet sprite = MainCanvas.animations[this.spriteIndex];

		sprite.updateFrames(this.frameIndex, this.timing);
	}
}
