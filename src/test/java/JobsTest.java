/*
 * Drives the game end to end on the emulated phone: each test sets a MainCanvas state or walks the
 * menus with key presses, steps frames through the Phone helpers, and then checks MainCanvas and
 * GameUI statics, actor fields, screen pixels or stored records. Every test shares one phone and
 * the same static game state, so the name-ascending method order fixes the sequence, and a test
 * may leave state that a later one relies on.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test per job of the game, each run the way a user runs it: keys on the emulated phone,
 * frames stepped one by one.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

	/**
	 * Runs once for the whole class, before the first test; the tests that follow share the phone
	 * it started.
	 */
	@BeforeClass
	public static void startPhone() {
		Phone.frame();
	}

	@Test
	public void j01_startShowsLogoThenSoundQuestion() {
		MainCanvas.setState(0);
		Phone.frame();
		// Right after state 0 the corner pixel is white; twelve frames later the game has moved on
		// to state 1 and the same pixel is black.
		assertEquals(0xFFFFFF, Phone.pixel(2, 2));
		Phone.frames(12);
		assertEquals(1, MainCanvas.state);
		assertEquals(0, Phone.pixel(2, 2));
	}

	@Test
	public void j02_soundChoiceThenTitleThenMenu() {
		MainCanvas.setState(1);
		Phone.press(Phone.RIGHT_SOFT);
		assertFalse(MainCanvas.soundOn);
		Phone.frame();
		assertEquals(1, MainCanvas.state);
		Phone.press('7');
		assertEquals(2, MainCanvas.state);
		assertEquals(0, Phone.screen());
		MainCanvas.setState(1);
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(MainCanvas.soundOn);
	}

	@Test
	public void j03_mainMenuWrapsOverSixItems() {
		Phone.mainMenu();
		// UP on the first of six items wraps to the last one, exit; left soft raises the exit
		// prompt and right soft clears it. From that last item, DOWN 4 wraps round to the fourth
		// item, help, so '5' opens screen 5.
		Phone.press(Phone.UP);
		Phone.press(Phone.LEFT_SOFT);
		assertTrue((Boolean) Phone.get(GameUI.class, "exitPending"));
		Phone.press(Phone.RIGHT_SOFT);
		assertFalse((Boolean) Phone.get(GameUI.class, "exitPending"));
		Phone.press(Phone.DOWN, 4);
		Phone.press('5');
		assertEquals(5, Phone.screen());
	}

	@Test
	public void j04_newGameOverSaveWarnsThenResets() {
		MainCanvas.gold = 10;
		// 2 << 14 is 32768, which the short cast stores as -32768; any value other than the
		// default would show whether the new game resets it.
		GameUI.itemFlags[2] = (short) (2 << 14);
		MainCanvas.saveRecord("RMS_GAME", 1);
		Phone.mainMenu();
		Phone.press(Phone.LEFT_SOFT);
		assertTrue((Boolean) Phone.get(GameUI.class, "overwritePending"));
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(1, Phone.screen());
		assertEquals(3000, MainCanvas.gold);
		assertEquals(GameUI.defaultItemFlags[2], GameUI.itemFlags[2]);
		assertFalse(MainCanvas.loadSaveData()[0]);
	}

	@Test
	public void j05_continueAlertsWithoutSaveAndLoadsOne() {
		// With the record deleted, Continue can only raise the no-save alert. The values are then
		// saved and overwritten before Continue is pressed again, so the asserts prove they came
		// back from the record.
		MainCanvas.deleteRecord("RMS_GAME");
		Phone.mainMenu();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.LEFT_SOFT);
		assertTrue((Boolean) Phone.get(GameUI.class, "noSavePending"));
		Phone.press(Phone.LEFT_SOFT);
		MainCanvas.gold = 1234;
		GameUI.levelProgress[0] = 3;
		GameUI.slotPrimary = 8;
		MainCanvas.saveRecord("RMS_GAME", 1);
		MainCanvas.gold = 0;
		GameUI.levelProgress[0] = -1;
		GameUI.slotPrimary = -1;
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(1, Phone.screen());
		assertEquals(1234, MainCanvas.gold);
		assertEquals(3, GameUI.levelProgress[0]);
		assertEquals(8, GameUI.slotPrimary);
	}

	@Test
	public void j06_settingsAreSavedAndReadBack() {
		Phone.mainMenu();
		// Rows of the settings screen, in order: sound, vibration, difficulty. RIGHT on the first
		// row turns sound off, and DOWN 2 then RIGHT raises the difficulty to 1.
		Phone.press(Phone.DOWN, 2);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(4, Phone.screen());
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.DOWN, 2);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(0, Phone.screen());
		assertFalse(MainCanvas.soundOn);
		assertEquals(1, MainCanvas.difficulty);
		MainCanvas.soundOn = true;
		MainCanvas.difficulty = 0;
		// The fields are changed before reloading, so only RMS_CONFIG can put back false and 1.
		assertTrue(MainCanvas.loadRecord("RMS_CONFIG", 1));
		assertFalse(MainCanvas.soundOn);
		assertEquals(1, MainCanvas.difficulty);
		// from the pause menu the difficulty row is hidden, also when the main menu left the cursor on it
		Phone.newGame();
		Phone.armAndStart();
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.DOWN, 2);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(4, Phone.screen());
		// On the pause menu the difficulty row is hidden, so this RIGHT must leave the difficulty
		// at 1.
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(1, MainCanvas.difficulty);
		// the pause cursor back on its first item, where the pause test expects it
		Phone.press(Phone.DOWN, 2);
	}

	@Test
	public void j07_helpScrollsAndGoesBack() {
		Phone.mainMenu();
		Phone.press(Phone.DOWN, 3);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(5, Phone.screen());
		// Holding DOWN for five frames scrolls the text up, which drives scrollOffset below zero.
		Phone.hold(Phone.DOWN, 5);
		assertTrue(GameUI.scrollOffset < 0);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, Phone.screen());
	}

	@Test
	public void j08_aboutScrollsAndGoesBack() {
		Phone.mainMenu();
		Phone.press(Phone.DOWN, 4);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(6, Phone.screen());
		Phone.hold(Phone.DOWN, 5);
		assertTrue(GameUI.scrollOffset < 0);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, Phone.screen());
	}

	@Test
	public void j10_missionSelectRefusesLockedMissions() {
		Phone.newGame();
		assertEquals(10, Phone.screen());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(1, Phone.screen());
		// One RIGHT selects the second mission; while it is locked, confirming only sets
		// missionFailed. Once levelProgress[0] is set to 2 the same confirm goes through, and
		// currentLevel stays at 1.
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.LEFT_SOFT);
		assertTrue((Boolean) Phone.get(GameUI.class, "missionFailed"));
		Phone.press(Phone.RIGHT_SOFT);
		GameUI.levelProgress[0] = 2;
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(10, Phone.screen());
		assertEquals(1, Phone.get(GameUI.class, "currentLevel"));
	}

	@Test
	public void j11_j12_shopBuysAndEquipsThenStartLoads() {
		Phone.newGame();
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(11, Phone.screen());
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.LEFT_SOFT);
		// Column 3 of item 8 is the price taken from the starting 3000 gold. After equipping, DOWN
		// 3 reaches the start entry, which enters loading, state 3.
		assertEquals(3000 - GameData.itemData[8][3], MainCanvas.gold);
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(10, Phone.screen());
		assertEquals(8, GameUI.slotPrimary);
		Phone.press(Phone.DOWN, 3);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(3, MainCanvas.state);
	}

	@Test
	public void j13_loadingFillsTheBarThenPlays() {
		Phone.newGame();
		Phone.armAndStart();
		assertEquals(4, MainCanvas.state);
		assertNotNull(TileMap.tiles);
		assertNotNull(MainCanvas.animations[1]);
		assertEquals(MainCanvas.crosshair, MainCanvas.actors[0]);
		// Positions are 8.8 fixed point, so shifting right by 8 gives pixels; the crosshair must
		// lie inside the 176-pixel-wide view.
		int screenX = (MainCanvas.crosshair.PosX >> 8) - MainCanvas.camX;
		assertTrue(screenX > 0 && screenX < 176);
	}

	@Test
	public void j14_crosshairMovesAndKillsEnemies() {
		Phone.newGame();
		Phone.armAndStart();
		Phone.frames(30);
		int x = MainCanvas.crosshair.PosX;
		Phone.hold(Phone.RIGHT, 3);
		assertTrue(MainCanvas.crosshair.PosX > x);
		int gold = MainCanvas.gold;
		GameActor enemy = Phone.aimAtEnemy();
		Phone.hold(Phone.FIRE, 2);
		// One kill on stats[3] pays 100 gold and spends one round of item 8's magazine (column 4)
		// from ActionCounter[16].
		assertEquals(1, MainCanvas.stats[3]);
		assertEquals(gold + 100, MainCanvas.gold);
		assertEquals(GameData.itemData[8][4] - 1, MainCanvas.crosshair.ActionCounter[16]);
		Phone.frames(30);
		assertTrue(enemy.State < 0);
	}

	@Test
	public void j15_reloadSwitchAndGrenade() {
		Phone.newGame();
		Phone.armAndStart();
		int[] c = MainCanvas.crosshair.ActionCounter;
		// With the magazine down to 3, '1' refills it to item 8's full count; '0' throws one of
		// the grenades counted in ActionCounter[13].
		c[16] = 3;
		Phone.press('1');
		assertEquals(GameData.itemData[8][4], c[16]);
		c[13] = 1;
		Phone.frames(5);
		Phone.press('0');
		assertEquals(0, c[13]);
		Phone.frames(40);
		assertTrue(MainCanvas.stats[3] >= 1);
		// two grenades thrown one after the other both go
		c[13] = 2;
		Phone.press('0');
		Phone.press('0');
		Phone.frames(40);
		assertNull(Phone.actor(8));
	}

	@Test
	public void j16_pauseMenuAndTaskView() {
		Phone.newGame();
		Phone.armAndStart();
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(6, MainCanvas.state);
		assertEquals(7, Phone.screen());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(4, MainCanvas.state);
		// A second right soft from play opens state 5, and a third one returns to play.
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(5, MainCanvas.state);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(4, MainCanvas.state);
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.LEFT_SOFT);
		// Quitting through the pause menu goes back to screen 1 and releases the map, which leaves
		// TileMap.tiles null.
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(1, Phone.screen());
		assertNull(TileMap.tiles);
	}

	@Test
	public void j17_loseThenRetryRebuildsTheMission() {
		Phone.newGame();
		Phone.armAndStart();
		Phone.aimAtEnemy();
		Phone.hold(Phone.FIRE, 2);
		Phone.frames(30);
		// With HP set to 0 the loop waits, for at most 400 frames, for play to end in state 8.
		MainCanvas.crosshair.ActionCounter[0] = 0;
		for (int i = 0; i < 400 && MainCanvas.state == 4; i++) {
			Phone.frame();
		}
		assertEquals(8, MainCanvas.state);
		Phone.frames(10);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(4, MainCanvas.state);
		// A retry rebuilds the mission: HP is above zero again, GameUI still tracks the same
		// crosshair, and enemies can be aimed at once more.
		assertTrue(MainCanvas.crosshair.ActionCounter[0] > 0);
		assertSame(MainCanvas.crosshair, Phone.get(GameUI.class, "crosshairStats"));
		Phone.frames(40);
		assertNotNull(Phone.aimAtEnemy());
	}

	@Test
	public void j18_winningSavesProgressAndUnlocksTheNextMission() {
		Phone.newGame();
		Phone.armAndStart();
		// Each pass shoots one enemy; the 100-pass cap ends the loop even if the mission never
		// reaches state 8.
		for (int i = 0; i < 100 && MainCanvas.state == 4; i++) {
			Phone.aimAtEnemy();
			Phone.hold(Phone.FIRE, 2);
			Phone.frames(8);
		}
		assertEquals(8, MainCanvas.state);
		Phone.frames(10);
		Phone.press('5');
		assertEquals(7, MainCanvas.state);
		assertEquals(13, Phone.screen());
		Phone.press('5', 2);
		assertTrue(GameUI.levelProgress[0] > 0);
		assertTrue(GameUI.isUnlocked(1));
		// Clearing the progress before loadRecord proves the win was written to RMS_GAME.
		GameUI.levelProgress[0] = -1;
		assertTrue(MainCanvas.loadRecord("RMS_GAME", 1));
		assertTrue(GameUI.levelProgress[0] > 0);
	}

	@Test
	public void j19_hidingDuringPlayShowsThePauseMenu() {
		Phone.newGame();
		Phone.armAndStart();
		// Hiding and showing the canvas during play leads to the pause menu after a single frame.
		Phone.canvas.hideNotify();
		Phone.canvas.showNotify();
		Phone.frame();
		assertEquals(6, MainCanvas.state);
		assertEquals(7, Phone.screen());
	}

	@Test
	public void j20_menuMusicAndVibrationReachThePhone() throws Exception {
		final int[] vibrated = new int[1];
		final org.microemu.device.Device device = org.microemu.device.DeviceFactory.getDevice();
		// The proxy forwards every call to the real device and records the duration passed to
		// vibrate.
		org.microemu.device.DeviceFactory.setDevice((org.microemu.device.Device) java.lang.reflect.Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { org.microemu.device.Device.class }, (proxy, method, args) -> {
					if (method.getName().equals("vibrate")) {
						vibrated[0] = (Integer) args[0];
					}
					return method.invoke(device, args);
				}));
		try {
			MainCanvas.setState(1);
			Phone.press(Phone.LEFT_SOFT);
			Phone.press('5');
			assertEquals(0, SoundPlayer.currentSound);
			MainCanvas.vibrateOn = false;
			((byte[]) Phone.get(GameUI.class, "cursorSettings"))[0] = 0;
			Phone.press(Phone.DOWN, 2);
			Phone.press(Phone.LEFT_SOFT);
			Phone.press(Phone.DOWN);
			Phone.press(Phone.LEFT);
			Phone.press(Phone.LEFT_SOFT);
			assertTrue(MainCanvas.vibrateOn);
			assertEquals(1000, vibrated[0]);
		} finally {
			org.microemu.device.DeviceFactory.setDevice(device);
		}
	}

	@Test
	public void j21_modeOneHeroWalksJumpsShootsAndReachesTheExit() {
		Phone.mission(1);
		Player hero = MainCanvas.player;
		assertSame(hero, MainCanvas.actors[0]);
		int hp = hero.ActionCounter[0];
		// the fade-in drops the keys of its first frames
		Phone.frames(15);
		// Runs until stats[4] turns non-zero, for at most 300 frames.
		runRightJumping(300, () -> MainCanvas.stats[4] == 0);
		Phone.frames(10);
		assertTrue(hero.PosX >> 8 > 200);
		int loaded = hero.ActionCounter[11];
		Phone.hold(Phone.FIRE, 20);
		assertTrue(hero.ActionCounter[11] < loaded);
		// The first soldier killed is counted in stats[1], which Monster.Damage increments.
		assertEquals(1, MainCanvas.stats[1]);
		runRightJumping(600, () -> MainCanvas.state == 4);
		// State 8 with missionLost false means the exit actor was reached; the lower HP shows the
		// soldier's shots landed.
		assertEquals(8, MainCanvas.state);
		assertFalse((Boolean) Phone.get(MainCanvas.class, "missionLost"));
		assertTrue(hero.ActionCounter[0] < hp);
		Phone.frames(10);
		Phone.press('5');
		Phone.press('5', 2);
		assertTrue(GameUI.isUnlocked(2));
	}

	/** holds right and jumps every tenth frame, for at most maxFrames while the condition holds */
	private static void runRightJumping(int maxFrames, java.util.function.BooleanSupplier whileTrue) {
		// keyPressed without a release keeps right held across frames, and UP pressed every tenth
		// frame starts a jump; the release at the end stops right from staying held into later
		// tests.
		Phone.canvas.keyPressed(Phone.RIGHT);
		for (int i = 0; i < maxFrames && whileTrue.getAsBoolean(); i++) {
			if (i % 10 == 0) {
				Phone.press(Phone.UP);
			} else {
				Phone.frame();
			}
		}
		Phone.canvas.keyReleased(Phone.RIGHT);
	}

	@Test
	public void j22_modeFourEscortDrivesToTheRightEdgeWhileShotTurretsDie() {
		Phone.mission(3);
		GameActor escort = PlayerActor.sharedActor;
		assertEquals(0x15, escort.ClassID);
		for (int i = 0; i < 900 && MainCanvas.state == 4; i++) {
			GameActor turret = Phone.actor(0x1A);
			if (turret != null && turret.GetHP() > 0) {
				// Moving the crosshair straight onto a live turret makes each two-frame burst hit
				// it; the loop is capped at 900 frames.
				MainCanvas.crosshair.PosX = turret.PosX;
				MainCanvas.crosshair.PosY = turret.PosY;
				Phone.hold(Phone.FIRE, 2);
			} else {
				Phone.frame();
			}
		}
		// All three turrets are killed, and the escort has driven past the right edge of the map
		// while the camera followed it.
		assertEquals(3, MainCanvas.stats[3]);
		assertEquals(8, MainCanvas.state);
		assertFalse((Boolean) Phone.get(MainCanvas.class, "missionLost"));
		assertTrue(escort.PosX >> 8 > Camera.width);
		assertTrue(MainCanvas.camX > Camera.width - 200);
		Phone.frames(10);
		Phone.press('5');
		Phone.press('5', 2);
		assertTrue(GameUI.isUnlocked(4));
	}

	/** runs last, since it ends the MIDlet */
	@Test
	public void z_j09_exitConfirmEndsTheMidlet() {
		Phone.mainMenu();
		Phone.press(Phone.UP);
		Phone.press(Phone.LEFT_SOFT);
		// Right soft turns down the exit prompt, so the MIDlet is still running; confirming it
		// twice ends the MIDlet.
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(MainCanvas.running);
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.LEFT_SOFT);
		assertFalse(MainCanvas.running);
		assertNotSame(CMIDlet.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
	}
}
