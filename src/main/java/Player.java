import javax.microedition.lcdui.Graphics;

/**
 * The hero of mode-1 scenes (MainCanvas.player, shell 0). Statuses, as ActionTable.ids names their
 * actions: 0 stand, 1 walk, 2 jump, 3 crouch, 4 roll, 5 fire, 6 reload.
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
		// The first tick after Reset: he stands, Move resolves him against the map, and a roll or a
		// scope of the last try is over.
		if ( Be_Set ( 0x40080000 ) )
		{
			Set_Remove ( 0x40080000 );
			SetStatus ( 0 );
			StartAction ( ActionTable.ids[0][0] );
			hidden = false;
			MoveFlags = 0x1000001;
			jumpSpeed = 2400;
			Cursor = null;
			AimMode = 0;
		}
		if ( Cursor != null )
		{
			// The sniper scope: the target is the enemy under the cursor; UpdateCursor moves it,
			// shoots and closes it.
			AimTarget = Cursor.FindActorAtPosition();
			UpdateCursor();
			if ( AimFired )
			{
				AimFired = false;
				AimTarget.Damage ( this, GameData.itemData[ActionCounter[13]][12], 1 );
			}
		}
		else if ( KeyInput.isPressed ( 1024 ) )
		{
			// # opens the scope 100 pixels in front of him, at chest height.
			Cursor = SpawnAt ( 4, -1, PosX + ( H_DIR() * 100 << 8 ), PosY - ( 24 << 8 ), false );
			UpdateCursor();
		}
		else
			control();
		Move();
		MainCanvas.setCameraTo ( Cursor != null ? Cursor : this );
	}

	/**
	 * The keys of the help screen. Jump, roll, fire and reload run to the end of their status.
	 * Velocities are set after enter, whose StartAction loads the action's motion.
	 */
	private void control()
	{
		int dir = KeyInput.isHeld ( 4 ) ? -1 : KeyInput.isHeld ( 8 ) ? 1 : 0;
		switch ( Status )
		{
		case 2:
			// He lands on the floor that ResolveTerrain stopped him at.
			VelX = dir * 512;
			if ( VelY > 0 && ( CollideFlags & 8 ) != 0 )
				enter ( 0 );
			return;
		case 4:
		case 5:
		case 6:
			if ( !Be_Set ( 0x44000000 ) )
				return;
			if ( Status == 6 )
				Reload();
			hidden = false;
			enter ( 0 );
			return;
		}
		if ( KeyInput.isPressed ( 16 ) )
			MainCanvas.setEffect ( MainCanvas.getEffects()[4] > 0 ? 0 : 1, 4 );
		// SwitchWeapon saves and loads by ActionCounter[4], so the new slot is set first.
		if ( KeyInput.isPressed ( 64 ) && WeaponSlots[1 - ActionCounter[4]][0] != -1 )
		{
			ActionCounter[4] = 1 - ActionCounter[4];
			SwitchWeapon ( ActionCounter[4] );
		}
		if ( KeyInput.isPressed ( 1 ) )
		{
			enter ( 2 );
			VelX = dir * 512;
			VelY = -jumpSpeed;
			AccY = 256;
		}
		else if ( KeyInput.isPressed ( 128 | 256 ) )
		{
			// 7 rolls left, 9 right; rays pass him while he rolls.
			SetFacing ( KeyInput.isPressed ( 128 ) ? -1 : 1 );
			enter ( 4 );
			VelX = H_DIR() * 1024;
			hidden = true;
		}
		else if ( KeyInput.isPressed ( 16384 ) || KeyInput.isHeld ( 16384 ) )
		{
			if ( MainCanvas.getEffects()[4] > 0 )
			{
				// Grenade mode: the grenade flies as drawAim's preview shows.
				enter ( 0 );
				if ( KeyInput.isPressed ( 16384 ) && ActionCounter[5] > 0 )
				{
					ActionCounter[5]--;
					GetWorldBox ( 2, temp0 );
					GameActor grenade = SpawnAt ( 9, 44, temp0[0] + temp0[2] << 7, temp0[1] + temp0[3] << 7, Be_Set ( 0x80000001 ) );
					grenade.Launch();
					grenade.Values[0] = 1;
				}
			}
			else if ( ActionCounter[11] > 0 )
			{
				enter ( 5 );
				SoundPlayer.play ( ActionCounter[4] + 1 );
				FireWeapon();
			}
			else if ( CanReload() )
				enter ( 6 );
		}
		else if ( KeyInput.isPressed ( 32 ) && CanReload() )
			enter ( 6 );
		else if ( KeyInput.isHeld ( 2 ) )
			enter ( 3 );
		else
		{
			SetFacing ( dir );
			enter ( dir != 0 ? 1 : 0 );
			VelX = dir * 512;
		}
	}

	/**
	 * Starts the status' default action when the status changes.
	 */
	private void enter ( int status )
	{
		if ( Status != status )
		{
			SetStatus ( status );
			StartAction ( ActionTable.ids[status][0] );
		}
	}

	/**
	 * GameActor.Damage changes no HP in mode 1. At 0 or less the mission is lost, as PlayerActor
	 * loses in mode 2.
	 */
	public final void Damage ( GameActor attacker, int amount, int mode )
	{
		ActionCounter[0] -= amount;
		if ( ActionCounter[0] <= 0 && MainCanvas.state == 4 )
		{
			MainCanvas.setEffect ( 0, 1 );
			MainCanvas.setEffect ( 0, 4 );
			Destroy ( false );
			MainCanvas.setMissionLost ( true );
			MainCanvas.setState ( 8 );
		}
	}

	public final void Paint ( Graphics g )
	{
		if ( AnimationID < 0 )
			return;
		MainCanvas.animations[AnimationID].drawFrame ( g, ActionID, ActionSequenceID, ( PosX >> 8 ) - MainCanvas.camX,
				( PosY >> 8 ) - MainCanvas.camY, Be_Set ( 0x80000001 ), SuitInfo );
	}
}
