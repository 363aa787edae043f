import javax.microedition.lcdui.Graphics;

/**
 * The actor shells of mode-1 scenes: class 2 the enemy soldier, 3 the exit, 9 the grenade (and the
 * probe of MainCanvas.drawAim's throw preview), 10 the bullets and their flashes, casings and
 * impacts that GameActor.FireWeapon spawns.
 */
public final class Monster extends GameActor {

	public final void Update()
	{
		switch ( ClassID )
		{
		case 2:
			updateSoldier();
			break;
		case 3:
			// Reaching the exit wins the mission, as updateGroup wins it in mode 2.
			if ( MainCanvas.state == 4 && Touches ( MainCanvas.player ) )
			{
				MainCanvas.setEffect ( 0, 1 );
				MainCanvas.setEffect ( 0, 4 );
				MainCanvas.setMissionLost ( false );
				MainCanvas.setState ( 8 );
			}
			break;
		case 9:
		case 10:
			// No Move, so the preview also flies while the game is paused.
			VelX += AccX;
			VelY += AccY;
			PosX += VelX;
			PosY += VelY;
			if ( ClassID == 9 )
				updateGrenade();
			else if ( Values[3] != 0 )
				updateBullet();
			else if ( Be_Set ( 0x44000000 ) )
				Destroy ( false );
			break;
		}
	}

	/**
	 * HP and weapon come from the record. He sees the hero with a ray along his facing (CastRay
	 * passes a hidden hero), raises the alarm and fires at a steady interval.
	 */
	private void updateSoldier()
	{
		if ( Be_Set ( 0x40080000 ) )
		{
			Set_Remove ( 0x40080000 );
			SetStatus ( 0 );
			ActionCounter[0] = GetRecord ( 14 );
			SelectWeapon ( GetRecord ( 15 ) );
			MoveFlags = 0x1000001;
		}
		Move();
		if ( Status == 1 )
		{
			// dying
			if ( Be_Set ( 0x44000000 ) )
				Destroy ( false );
			return;
		}
		if ( Be_Set ( 0x44000000 ) )
			StartAction ( 0 );
		if ( FireRay ( H_DIR(), 0, true, -1 ) == MainCanvas.player )
		{
			MainCanvas.setEffect ( 1, 0 );
			FaceTo ( MainCanvas.player );
			if ( Every ( 12 ) )
			{
				StartAction ( 11 );
				FireWeapon();
			}
		}
	}

	/**
	 * A live grenade goes off on a solid tile or after its fuse and kills the enemies near it; the
	 * preview's probe only flies.
	 */
	private void updateGrenade()
	{
		if ( Values[0] == 0 || TileMap.tileAtPosition ( PosX, PosY ) < 10 && ++Timer < 30 )
			return;
		for ( int slot = MainCanvas.activeHead; slot >= 0; slot = MainCanvas.nextActive[slot] )
		{
			GameActor actor = MainCanvas.actors[slot];
			if ( actor.IsClassType ( 1 ) && MathUtil.distance ( actor.PosX - PosX >> 8, actor.PosY - PosY >> 8 ) <= 48 )
				actor.Kill();
		}
		SoundPlayer.play ( 3 );
		Destroy ( false );
	}

	/**
	 * An enemy shot hits the hero it touches, the hero's shot the enemy it is in. Otherwise it ends
	 * on a solid tile, off screen or past its range.
	 */
	private void updateBullet()
	{
		GameActor target = Values[0] == 0 ? FindActorAtPosition() : Touches ( MainCanvas.player ) ? MainCanvas.player : null;
		if ( target != null )
		{
			target.Damage ( this, Values[3], 1 );
			target.Knockback ( this );
			if ( Values[6] >= 0 )
				SpawnImpact ( this, target );
			Destroy ( false );
		}
		else if ( TileMap.tileAtPosition ( PosX, PosY ) >= 10 || IsOffScreen ( 0, 0 ) || Math.abs ( PosX - PreX ) >> 8 > Values[1] )
			Destroy ( false );
	}

	/**
	 * GameActor.Damage changes no HP in mode 1. A soldier killed is counted for the summary and
	 * plays his death.
	 */
	public final void Damage ( GameActor attacker, int amount, int mode )
	{
		ActionCounter[0] -= amount;
		if ( ActionCounter[0] <= 0 && Status == 0 )
		{
			MainCanvas.stats[1]++;
			SetStatus ( 1 );
			StartAction ( 17 );
		}
	}

	public final void Paint ( Graphics g )
	{
		if ( AnimationID < 0 )
			return;
		MainCanvas.animations[AnimationID].drawFrame ( g, ActionID, ActionSequenceID, ( PosX >> 8 ) - MainCanvas.camX,
				( PosY >> 8 ) - MainCanvas.camY, Be_Set ( 0x80000001 ) );
	}
}
