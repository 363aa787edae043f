/*
 * Drives the game through Phone, the emulated handset, and checks its rules by setting static game
 * state, pressing keys and stepping frames, then reading public fields or private ones through
 * Phone.get. All tests share one emulator and one set of static fields, so each first rebuilds
 * what it needs, through Phone.newGame, Phone.mission, startMission, MainCanvas.resetAll or by
 * popping the screen stack. Positions are fixed point with 8 fraction bits, so a shift by 8 turns
 * pixels into position units.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on: key latching, score and rank, unlocks, saves, the shop, weapons,
 * damage, waves, and the shipped content read by its loaders.
 */
public class RulesTest {

	/**
	 * Touching Phone runs its static initialiser, which boots the emulator and stops the game's
	 * own frame thread, so every test steps frames by hand.
	 */
	@BeforeClass
	public static void startPhone() {
		Phone.frame();
	}

	/**
	 * Mission 1 from a fresh game, armed with the first primary weapon, plus 30 frames of play.
	 */
	private static void startMission() {
		Phone.newGame();
		Phone.armAndStart();
		Phone.frames(30);
	}

	@Test
	public void keysLatchTapsForOneFrameAndHoldsWhileDown() {
		// Clears keys latched by earlier tests, so only the taps below count.
		KeyInput.reset();
		Phone.canvas.keyPressed(Phone.FIRE);
		Phone.canvas.keyReleased(Phone.FIRE);
		KeyInput.update();
		// A press and release both before one update still read as pressed on that update, but not
		// as held.
		assertTrue(KeyInput.isPressed(20480));
		assertFalse(KeyInput.isHeld(16384));
		KeyInput.update();
		assertFalse(KeyInput.anyPressed());
		Phone.canvas.keyPressed(Phone.LEFT_SOFT);
		KeyInput.update();
		KeyInput.update();
		// Kept down across two updates, the key is no longer newly pressed but stays held until
		// reset clears it.
		assertFalse(KeyInput.isPressed(4096));
		assertTrue(KeyInput.isHeld(4096));
		KeyInput.reset();
		KeyInput.update();
		assertFalse(KeyInput.isHeld(4096));
		assertEquals(8192, KeyInput.toAction(Phone.RIGHT_SOFT));
		assertEquals(1024, KeyInput.toAction('#'));
		assertEquals(0, KeyInput.toAction('x'));
	}

	@Test
	public void scoreAddsTimeHealthKillsAlarmsAndDifficultyAndRanksByTwenty() {
		// calcScore also reads the crosshair's counters 0 and 1, which a new PlayerActor supplies.
		MainCanvas.sceneFlags = 2;
		MainCanvas.crosshair = new PlayerActor();
		MainCanvas.crosshair.ActionCounter[0] = 150;
		MainCanvas.crosshair.ActionCounter[1] = 300;
		MainCanvas.stateTimer = 2572;
		MainCanvas.stats[3] = 5;
		MainCanvas.stats[1] = 12;
		MainCanvas.stats[4] = 2;
		MainCanvas.difficulty = 1;
		assertEquals(77, MainCanvas.calcScore());
		// Raising counters 4 and 3 moves the score from 77 to 87.
		MainCanvas.stats[4] = 20;
		MainCanvas.stats[3] = 40;
		assertEquals(87, MainCanvas.calcScore());
		// The ranks fit one step per 20 points clamped to 1..5: 77 / 20 = 3 gives rank 4, 500 is
		// capped at 5 and -30 rises to 1.
		assertEquals(1, MainCanvas.calcRank(-30));
		assertEquals(1, MainCanvas.calcRank(19));
		assertEquals(2, MainCanvas.calcRank(20));
		assertEquals(4, MainCanvas.calcRank(77));
		assertEquals(5, MainCanvas.calcRank(500));
	}

	@Test
	public void unlocksGoByMissionLevelAndByRankTotalAndLeaveTheDefaults() {
		MainCanvas.resetAll();
		MainCanvas.level = 2;
		GameUI.levelProgress[0] = 3;
		// collectUnlocks returns the newly unlocked item ids and sets their flags in itemFlags
		// only, so defaultItemFlags keeps 0 for item 24.
		byte[] unlocked = MainCanvas.collectUnlocks();
		assertArrayEquals(new byte[] { 2, 3, 6, 11, 24, 27 }, unlocked);
		assertEquals(1, GameUI.decodeFlags(GameUI.itemFlags, 24)[0]);
		assertEquals(0, GameUI.decodeFlags(GameUI.defaultItemFlags, 24)[0]);
		// A second call finds nothing new, because the first already set those flags.
		assertEquals(0, MainCanvas.collectUnlocks().length);
		MainCanvas.resetAll();
		assertEquals(0, GameUI.decodeFlags(GameUI.itemFlags, 24)[0]);
	}

	@Test
	public void gameRecordKeepsGoldProgressItemsLoadoutAndCounters() {
		MainCanvas.resetAll();
		MainCanvas.gold = 4321;
		GameUI.levelProgress[1] = 5;
		// Flag value 2 sits in the top two bits, where decodeFlags reads it back.
		GameUI.itemFlags[9] = (short) (2 << 14);
		GameUI.setSlots(new short[] { 9, 0, 22, 26 });
		MainCanvas.stats[12] = 7;
		MainCanvas.saveRecord("RMS_GAME", 1);
		MainCanvas.resetAll();
		// Emptying the slots first means the loaded slots can only come from the record.
		GameUI.setSlots(new short[] { -1, -1, -1, -1 });
		assertTrue(MainCanvas.loadRecord("RMS_GAME", 1));
		assertEquals(4321, MainCanvas.gold);
		assertEquals(5, GameUI.levelProgress[1]);
		assertEquals(2, GameUI.decodeFlags(GameUI.itemFlags, 9)[0]);
		// The loaded slots come back with ammoLimits[0] inserted as the fourth entry, ahead of the
		// last slot.
		assertArrayEquals(new short[] { 9, 0, 22, GameData.ammoLimits[0], 26 }, GameUI.getSlotsWithArmor());
		assertEquals(7, MainCanvas.stats[12]);
	}

	@Test
	public void theLastMissionEndsInTheCreditsAndThenTheMenu() {
		// Empties the screen stack left by earlier tests.
		for (int i = 0; i < 15; i++) {
			GameUI.popScreen();
		}
		MainCanvas.level = 5;
		MainCanvas.setState(7);
		// Taps '5' while screen 13 is on top, at most 60 times, so a stuck screen fails the
		// assertion instead of hanging the run.
		for (int i = 0; i < 60 && Phone.screen() == 13; i++) {
			Phone.press('5');
		}
		assertEquals(15, Phone.screen());
		// Finishing level 5, the last of the six configs, records progress before the credits
		// (screen 15) run out to screen 0 within 200 frames.
		assertTrue(GameUI.levelProgress[5] > 0);
		Phone.frames(200);
		assertEquals(0, Phone.screen());
	}

	@Test
	public void shopRefusesWhatTheGoldCannotPay() {
		Phone.newGame();
		MainCanvas.gold = 100;
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.LEFT_SOFT);
		// The second tap opens the buy prompt as pending action 1; confirming it with 100 gold
		// leaves gold, item 8's flag and the equip screen (11) unchanged.
		assertEquals((byte) 1, Phone.get(GameUI.class, "pendingAction"));
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(100, MainCanvas.gold);
		assertEquals(1, GameUI.decodeFlags(GameUI.itemFlags, 8)[0]);
		assertEquals(11, Phone.screen());
	}

	@Test
	public void reloadFillsTheMagazineFromSpareAndShotgunsLoadOneRound() {
		startMission();
		int[] c = MainCanvas.crosshair.ActionCounter;
		// Counter 16 is the magazine and 7 the spare: '1' moves 25 of the 40 spare rounds into a
		// magazine of 5, giving 30 and 15.
		c[16] = 5;
		c[7] = 40;
		Phone.press('1');
		assertEquals(30, c[16]);
		assertEquals(15, c[7]);
		// An empty magazine refills on the next frame without any key.
		c[16] = 0;
		Phone.frame();
		assertEquals(30, c[16]);
		assertEquals(0, c[7]);
		c[16] = 0;
		// With no rounds anywhere, holding fire shoots nothing and stats[3] stays 0.
		Phone.hold(Phone.FIRE, 3);
		assertEquals(0, c[16]);
		assertEquals(0, MainCanvas.stats[3]);
		// With counter 4 at 6 a reload moves one round only: magazine 2 to 3, spare 5 to 4.
		c[4] = 6;
		c[6] = 8;
		c[16] = 2;
		c[7] = 5;
		Phone.press('1');
		assertEquals(3, c[16]);
		assertEquals(4, c[7]);
	}

	@Test
	public void shotsWaitForTheFireDelayAndHeadShotsTripleTheDamage() {
		startMission();
		GameActor enemy = Phone.aimAtEnemy();
		// A body shot 2 pixels above the enemy's position; of 3 held frames only one shot lands,
		// because of the fire delay.
		int hp = enemy.Attributes[9] = 100;
		MainCanvas.crosshair.PosY = enemy.PosY - (2 << 8);
		Phone.hold(Phone.FIRE, 3);
		assertEquals(hp - GameData.itemData[8][7], enemy.Attributes[9]);
		Phone.frames(10);
		// aimAtEnemy aims 32 pixels higher, at the head, where one shot costs triple, so 100 falls
		// by 4 times itemData[8][7] in all.
		Phone.aimAtEnemy();
		Phone.hold(Phone.FIRE, 1);
		assertEquals(hp - 4 * GameData.itemData[8][7], enemy.Attributes[9]);
	}

	@Test
	public void enemyShotsHurtThenGiveGraceAndTheHitAfterZeroLoses() {
		startMission();
		PlayerActor hero = MainCanvas.crosshair;
		// Health goes 15, 5 and then -5 on the hit taken during grace.
		hero.ActionCounter[0] = 15;
		Shooter enemy = (Shooter) Phone.aimAtEnemy();
		assertTrue(hero.takeDamage(enemy, 10));
		PlayerActor.damageFlag = true;
		Phone.frame();
		assertTrue(hero.isInvulnerable());
		assertTrue(hero.takeDamage(enemy, 10));
		assertEquals(-5, hero.ActionCounter[0]);
		// A hit taken below zero returns false and ends the mission lost, in state 8.
		assertFalse(hero.takeDamage(enemy, 10));
		assertEquals(8, MainCanvas.state);
		assertTrue((Boolean) Phone.get(MainCanvas.class, "missionLost"));
	}

	@Test
	public void groupsSpawnMembersOnTheirWaveAndTheLastGroupWins() {
		Phone.newGame();
		Phone.armAndStart();
		// The second group's GetLimit is past frame 10, and its actor slot holds -1 until that
		// many frames have run.
		int late = MainCanvas.slotArr[1];
		assertTrue(GameActor.GetLimit(late) > 10);
		assertEquals(-1, MainCanvas.actorSlots[late]);
		Phone.frames(GameActor.GetLimit(late));
		assertTrue(MainCanvas.actorSlots[late] >= 0);
		// Shoots whatever live enemy is left until play (state 4) ends; a win leaves groupId at
		// -1.
		while (MainCanvas.state == 4) {
			if (Phone.aimAtEnemy() != null) {
				Phone.hold(Phone.FIRE, 2);
			}
			Phone.frames(8);
		}
		assertEquals(8, MainCanvas.state);
		assertFalse((Boolean) Phone.get(MainCanvas.class, "missionLost"));
		assertEquals(-1, ((Short) Phone.get(MainCanvas.class, "groupId")).intValue());
	}

	@Test
	public void losingAndLeavingStartsTheNextMissionAtItsFirstGroup() {
		startMission();
		// updateTargets plus 40 frames moves play on to group 1.
		MainCanvas.updateTargets();
		Phone.frames(40);
		assertEquals(1, ((Short) Phone.get(MainCanvas.class, "groupId")).intValue());
		// The second call, taken below zero, loses the mission as above.
		MainCanvas.crosshair.takeDamage(null, 1000);
		MainCanvas.crosshair.takeDamage(null, 1);
		Phone.frames(10);
		// After leaving to screen 1 and starting again, play must begin at group 0, not at the
		// lost mission's group.
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(1, Phone.screen());
		Phone.press(Phone.LEFT_SOFT);
		((byte[]) Phone.get(GameUI.class, "cursorEquip"))[0] = 4;
		Phone.press(Phone.LEFT_SOFT);
		Phone.frames(105);
		assertEquals(4, MainCanvas.state);
		assertEquals(0, ((Short) Phone.get(MainCanvas.class, "groupId")).intValue());
	}

	@Test
	public void pickupsRefillHealAndPay() {
		Phone.newGame();
		// Opens the second mission; two RIGHT taps reach the one that loads level 2.
		GameUI.levelProgress[1] = 1;
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.RIGHT, 2);
		Phone.press(Phone.LEFT_SOFT);
		Phone.armAndStart();
		Phone.frames(30);
		assertEquals(2, MainCanvas.level);
		GameActor health = null;
		// Keeps the last class 0x24 actor in the active list, which must be in action 0x44.
		for (int i = MainCanvas.activeHead; i >= 0; i = MainCanvas.nextActive[i]) {
			if (MainCanvas.actors[i].ClassID == 0x24) {
				health = MainCanvas.actors[i];
			}
		}
		assertEquals(0x44, health.ActionID);
		int[] c = MainCanvas.crosshair.ActionCounter;
		c[0] = 10;
		// Standing on it heals 50, from 10 to 60, in one frame; 10 frames later its State is below
		// 0.
		MainCanvas.crosshair.PosX = health.PosX;
		MainCanvas.crosshair.PosY = health.PosY;
		Phone.frame();
		assertEquals(60, c[0]);
		Phone.frames(10);
		assertTrue(health.State < 0);
		// Advances to group 2, whose 0x24 pickup pays 200 gold when touched.
		while (((Short) Phone.get(MainCanvas.class, "groupId")).intValue() < 2) {
			MainCanvas.updateTargets();
			Phone.frames(10);
		}
		Phone.frames(30);
		int gold = MainCanvas.gold;
		for (int i = MainCanvas.activeHead; i >= 0; i = MainCanvas.nextActive[i]) {
			if (MainCanvas.actors[i].ClassID == 0x24) {
				MainCanvas.crosshair.PosX = MainCanvas.actors[i].PosX;
				MainCanvas.crosshair.PosY = MainCanvas.actors[i].PosY;
			}
		}
		Phone.frame();
		assertEquals(gold + 200, MainCanvas.gold);
	}

	@Test
	public void modeOneHeroReloadsSwitchesShootsThroughTheScopeAndGrenadesKillNearby() {
		Phone.mission(1);
		GameUI.slotSecondary = 0;
		MainCanvas.resetHero();
		Player hero = MainCanvas.player;
		int[] c = hero.ActionCounter;
		Phone.frames(15);
		// an empty magazine: 5 reloads it from the spare rounds
		c[11] = 0;
		Phone.press('5');
		Phone.frames(12);
		// Weapon 8's item data at index 4 is the full magazine that counter 11 now holds.
		assertEquals(GameData.itemData[8][4], c[11]);
		// 3 switches to the pistol and back, each keeping its rounds
		c[11] = 5;
		Phone.press('3');
		assertEquals(1, c[4]);
		assertEquals(GameData.itemData[0][4], c[11]);
		Phone.press('3');
		assertEquals(8, c[13]);
		assertEquals(5, c[11]);
		// 0 turns on the throw preview; 5 throws while grenades are left
		c[5] = 1;
		Phone.press('0');
		assertEquals(1, MainCanvas.getEffects()[4]);
		Phone.press('5');
		assertEquals(0, c[5]);
		assertNotNull(Phone.actor(9));
		Phone.frames(40);
		Phone.press('5');
		assertNull(Phone.actor(9));
		Phone.press('0');
		assertEquals(0, MainCanvas.getEffects()[4]);
		// on the raised floor, before the first soldier
		hero.PosX = 230 << 8;
		hero.PosY = 127 << 8;
		Phone.frames(15);
		GameActor soldier = Phone.actor(2);
		Phone.press('#');
		// '#' turns on effect 1 and sets GameActor.Cursor, which the shot below aims with; a
		// second '#' clears both.
		assertEquals(1, MainCanvas.getEffects()[1]);
		GameActor.Cursor.PosX = soldier.PosX;
		GameActor.Cursor.PosY = soldier.PosY - (20 << 8);
		Phone.press('5');
		assertEquals(4, c[11]);
		// One round spent, and the soldier's 40 health cut by itemData[8][12].
		assertEquals(40 - GameData.itemData[8][12], soldier.ActionCounter[0]);
		Phone.press('#');
		assertNull(GameActor.Cursor);
		assertEquals(0, MainCanvas.getEffects()[1]);
		// a grenade 60 pixels away leaves the soldier, one 40 pixels away kills him
		GameActor.SpawnAt(9, 44, soldier.PosX + (60 << 8), 130 << 8, false).Values[0] = 1;
		Phone.frame();
		assertEquals(0, MainCanvas.stats[1]);
		GameActor.SpawnAt(9, 44, soldier.PosX + (40 << 8), 130 << 8, false).Values[0] = 1;
		Phone.frame();
		assertEquals(1, MainCanvas.stats[1]);
		// ending the mission from the pause menu leaves no preview over the next one
		Phone.press('0');
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(1, Phone.screen());
		assertEquals(0, MainCanvas.getEffects()[4]);
	}

	@Test
	public void modeOneSoldiersMissARollingHeroThenAlarmAndShootHimToALoss() {
		Phone.mission(1);
		Player hero = MainCanvas.player;
		Phone.frames(15);
		// the soldier at 300 looks left along the raised floor
		hero.PosX = 220 << 8;
		hero.PosY = 127 << 8;
		// Rolling hides the hero: no alarm in the first 5 frames, and by frame 10 he is visible
		// and stats[4] reads 1.
		Phone.press('9');
		assertTrue(hero.hidden);
		Phone.frames(5);
		assertEquals(0, MainCanvas.stats[4]);
		Phone.frames(5);
		assertFalse(hero.hidden);
		assertEquals(1, MainCanvas.stats[4]);
		int hp = hero.ActionCounter[0];
		Phone.frames(30);
		// After the alarm the soldier's shots lower health within 30 frames; from 1 health the
		// mission ends lost.
		assertTrue(hero.ActionCounter[0] < hp);
		hero.ActionCounter[0] = 1;
		Phone.frames(30);
		assertEquals(8, MainCanvas.state);
		assertTrue((Boolean) Phone.get(MainCanvas.class, "missionLost"));
	}

	@Test
	public void modeFourGrenadeKillsTurretsNotTheHeroAndBoltsTakeTheEscortsHp() {
		// a mode-2 mission leaves its group slots; slot 0 is the hero's record
		MainCanvas.slotArr[0] = 0;
		Phone.mission(3);
		GameActor escort = PlayerActor.sharedActor;
		for (int i = 0; i < 200 && Phone.actor(0x1A) == null; i++) {
			Phone.frame();
		}
		// With counter 13 at 1, '0' must within 20 frames count one kill in stats[3] and leave the
		// hero above 0 health.
		MainCanvas.crosshair.ActionCounter[13] = 1;
		Phone.press('0');
		Phone.frames(20);
		assertEquals(1, MainCanvas.stats[3]);
		assertTrue(MainCanvas.crosshair.ActionCounter[0] > 0);
		escort.ActionCounter[0] = 20;
		for (int i = 0; i < 400 && escort.ActionCounter[0] == 20; i++) {
			Phone.frame();
		}
		// A bolt takes 10 from the escort, 20 to 10; by the end of play it is 0 and the mission is
		// lost.
		assertEquals(10, escort.ActionCounter[0]);
		for (int i = 0; i < 400 && MainCanvas.state == 4; i++) {
			Phone.frame();
		}
		assertEquals(0, escort.ActionCounter[0]);
		assertTrue((Boolean) Phone.get(MainCanvas.class, "missionLost"));
	}

	@Test
	public void shippedConfigScenesSheetsAndMapsLoad() throws Exception {
		assertEquals(6, MainCanvas.configCount);
		assertEquals(79, MainCanvas.classCount);
		assertEquals(1, MainCanvas.classTypes[0x28] & 1);
		// Each level is released, then map, animations and the private loadScene (called by
		// reflection) are loaded.
		for (int level = 0; level < 6; level++) {
			MainCanvas.releaseLevel(true);
			Camera.load(level);
			MainCanvas.loadAnims(level, -1);
			MainCanvas.level = level;
			java.lang.reflect.Method loadScene = MainCanvas.class.getDeclaredMethod("loadScene", int.class);
			loadScene.setAccessible(true);
			loadScene.invoke(null, level);
			// mission 2 is mode 1, mission 4 mode 4, the others mode 2
			assertEquals(level == 1 ? 1 : level == 3 ? 4 : 2, MainCanvas.sceneFlags);
			assertTrue(MainCanvas.sceneShorts.length <= 4000);
			int groups = 0;
			for (int i = 0; i < MainCanvas.actorCount; i++) {
				// Each actor record spans at least 32 entries; class 78 records are groups, and
				// firing actors need a limit and parameter 8 of at least 1.
				assertTrue(MainCanvas.actorOffsets[i + 1] - MainCanvas.actorOffsets[i] >= 32);
				if (GameActor.GetClassID(i) == 78) {
					groups++;
				} else if (Shooter.isFireType(i)) {
					assertTrue(GameActor.GetLimit(i) >= 1);
					assertTrue(GameActor.GetParams(i)[8] >= 1);
				}
			}
			assertTrue(groups >= 2 || MainCanvas.sceneFlags != 2);
			for (int slot = 0; slot < MainCanvas.animSlots; slot++) {
				assertNotNull(MainCanvas.animations[slot]);
			}
			assertTrue(Camera.width >= 177 && Camera.height >= 189);
		}
		// animation.bin opens with a short count and count + 1 int offsets; each SpriteSheet.read
		// must consume exactly the bytes between neighbouring offsets.
		DataInputStream in = new DataInputStream(MainCanvas.class.getResourceAsStream("/bin/animation.bin"));
		int[] offsets = new int[in.readShort() + 1];
		for (int i = 0; i < offsets.length; i++) {
			offsets[i] = in.readInt();
		}
		for (int i = 0; i < offsets.length - 1; i++) {
			int before = in.available();
			SpriteSheet.read(in);
			assertEquals(offsets[i + 1] - offsets[i], before - in.available());
		}
		SpriteSheet crosshair = MainCanvas.animations[0];
		assertNotSame(crosshair.getBox((byte) 1, 0, 0), crosshair.getBox((byte) 2, 0, 0));
		// Frame index frameCounts[0] gives the same box as frame 0.
		assertArrayEquals(crosshair.getBox((byte) 1, 0, 0), crosshair.getBox((byte) 1, 0, crosshair.frameCounts[0]));
	}

	@Test
	public void tileQueriesAnswerFromTheMapAndSolidOffIt() {
		// Tiles are 16 pixels wide; tileAt gives 10 on the bottom row and for cells off the map to
		// the left and below.
		Camera.load(0);
		assertEquals(TileMap.widthInTiles * 16, Camera.width);
		assertEquals(0, TileMap.tileAt(5, 3));
		assertEquals(10, TileMap.tileAt(5, TileMap.heightInTiles - 1));
		assertEquals(10, TileMap.tileAt(-1, 3));
		assertEquals(10, TileMap.tileAt(5, TileMap.heightInTiles));
		// + binds tighter than <<, so x is (5*16+8) << 8, the middle of column 5, and y is row
		// 14's top edge.
		assertEquals(TileMap.tileAt(5, 14), TileMap.tileAtPosition(5 * 16 + 8 << 8, 14 * 16 << 8));
		// Raw byte 0x85 reads as tile 5 while lastTile keeps 0x85.
		TileMap.tiles[3 * TileMap.widthInTiles + 5] = (byte) 0x85;
		assertEquals(5, TileMap.tileAt(5, 3));
		assertEquals(0x85, TileMap.lastTile);
		// the map is three cells wide and one high: a box reaching below it covers row 0 alone
		assertEquals(1, MainCanvas.buildMask(new short[] { 0, 0, 100, 600 }));
		// A second release must not throw; afterwards even an on-map cell reads 10.
		Camera.release();
		Camera.release();
		assertEquals(10, TileMap.tileAt(5, 3));
	}
}
