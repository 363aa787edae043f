/**
 * Key state of the phone. MainCanvas hands every change of the held mask to setKeys and latches it
 * once a frame with update(); readers test masks, true when any bit of the mask matches.
 */
public final class KeyInput {

	/** raw mask of the keys down now, kept by MainCanvas.keyPressed / keyReleased */
	public static int held;

	private static int last;			// setKeys 上次收到的掩码
	private static int down;			// 本帧按住的键
	private static int pressed;			// 本帧新按下的键
	private static int pending;			// 两帧之间新按下的键

	/**
	 * 按键码转换为动作位: 1 上, 2 下, 4 左, 8 右, 16 键0, 32 键1, 64 键3, 128 键7, 256 键9, 512 *, 1024 #,
	 * 4096 左软键, 8192 右软键, 16384 键5 或确认.
	 */
	public static final int toAction ( int keyCode )
	{
		switch ( keyCode )
		{
		case '2': case -1: return 1;
		case '8': case -2: return 2;
		case '4': case -3: return 4;
		case '6': case -4: return 8;
		case '0': return 16;
		case '1': return 32;
		case '3': return 64;
		case '7': return 128;
		case '9': return 256;
		case '*': return 512;
		case '#': return 1024;
		case -6: return 4096;
		case -7: return 8192;
		case '5': case -5: return 16384;
		}
		return 0;
	}

	/**
	 * Bits that went down since the last call stay pending until the next update, so a tap
	 * shorter than a frame still counts as pressed.
	 */
	public static final synchronized void setKeys ( int mask )
	{
		pending |= mask & ~last;
		last = mask;
	}

	public static final synchronized void update()
	{
		pressed = pending;
		pending = 0;
		down = last;
	}

	public static final boolean isPressed ( int mask )
	{
		return ( pressed & mask ) != 0;
	}

	public static final boolean isHeld ( int mask )
	{
		return ( down & mask ) != 0;
	}

	public static final boolean anyPressed()
	{
		return pressed != 0;
	}

	public static final synchronized void reset()
	{
		held = last = down = pressed = pending = 0;
	}

	public static final void clearPressed()
	{
		pressed = 0;
	}
}
