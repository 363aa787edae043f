import javax.microedition.lcdui.Graphics;

/**
 * The hero of mode-1 scenes (MainCanvas.player, shell 0).
 */
public final class Player extends GameActor {
	public static boolean aiming;		// 狙击瞄准中
	public static int comboStep;		// 连击段数
	public static int jumpSpeed;		// 起跳速度

	public boolean hidden;				// 隐藏时射线不会击中

	/**
	 * Points the camera at the hero.
	 */
	public final void start()
	{
		MainCanvas.setCameraTo ( this );
	}

	public final void Update()
	{
	}

	public final void Paint ( Graphics g )
	{
		if ( AnimationID < 0 )
			return;
		MainCanvas.animations[AnimationID].drawFrame ( g, ActionID, ActionSequenceID, ( PosX >> 8 ) - MainCanvas.camX,
				( PosY >> 8 ) - MainCanvas.camY, Be_Set ( 0x80000001 ), SuitInfo );
	}
}
