import javax.microedition.lcdui.Graphics;

/**
 * The actor shells of mode-1 scenes.
 */
public final class Monster extends GameActor {

	public final void Update()
	{
	}

	public final void Paint ( Graphics g )
	{
		if ( AnimationID < 0 )
			return;
		MainCanvas.animations[AnimationID].drawFrame ( g, ActionID, ActionSequenceID, ( PosX >> 8 ) - MainCanvas.camX,
				( PosY >> 8 ) - MainCanvas.camY, Be_Set ( 0x80000001 ) );
	}
}
