import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Test helper: starts CMIDlet once in MicroEmulator without a window, stops its frame thread and
 * then steps frames by hand, pressing keys on the emulated phone between them.
 */
public final class Phone {
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	public static MainCanvas canvas;
	public static final Image screen;
	private static final Graphics g;

	static {
		try {
			org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "CMIDlet" });
			while (CMIDlet.gameScreen == null || MainCanvas.state < 1) {
				Thread.sleep(20);
			}
			MainCanvas.running = false;
			Thread.sleep(300);
			MainCanvas.running = true;
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		canvas = CMIDlet.gameScreen;
		screen = Image.createImage(176, 208);
		g = screen.getGraphics();
	}

	/** one frame of the game loop */
	public static void frame() {
		MainCanvas.frameStartMs += 70;
		canvas.paint(g);
	}

	public static void frames(int n) {
		for (int i = 0; i < n; i++) {
			frame();
		}
	}

	/** a tap shorter than a frame, then the frame that sees it */
	public static void press(int keyCode) {
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		frame();
	}

	public static void press(int keyCode, int times) {
		for (int i = 0; i < times; i++) {
			press(keyCode);
			frame();
		}
	}

	public static void hold(int keyCode, int frameCount) {
		canvas.keyPressed(keyCode);
		frames(frameCount);
		canvas.keyReleased(keyCode);
		frame();
	}

	/** ends any mission, clears the screen stack and enters the main menu, as the title screen does */
	public static void mainMenu() {
		MainCanvas.releaseGame();
		for (int i = 0; i < 15; i++) {
			GameUI.popScreen();
		}
		MainCanvas.setState(2);
		((byte[]) get(GameUI.class, "cursorMainMenu"))[0] = 0;
		try {
			// an exit confirmed by an earlier test leaves its dialog flag set, a summary its lines
			field(GameUI.class, "exitPending").setBoolean(null, false);
			field(GameUI.class, "summaryLinesShown").setBoolean(null, false);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		frame();
	}

	/** a private static field of a game class, read as the screen shows it */
	public static Object get(Class<?> owner, String name) {
		try {
			return field(owner, name).get(null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private static java.lang.reflect.Field field(Class<?> owner, String name) throws ReflectiveOperationException {
		java.lang.reflect.Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** the GameUI screen on top of the stack */
	public static int screen() {
		return (Integer) get(GameUI.class, "screenId");
	}

	/** new game from the main menu (no save), through mission select to the equip screen of mission 1 */
	public static void newGame() {
		MainCanvas.deleteRecord("RMS_GAME");
		mainMenu();
		press(LEFT_SOFT);
		press(LEFT_SOFT);
		((byte[]) get(GameUI.class, "cursorEquip"))[0] = 0;
	}

	/** equip: buys and uses the first primary weapon, then starts the mission and lets it load */
	public static void armAndStart() {
		press(LEFT_SOFT);
		press(LEFT_SOFT);
		press(LEFT_SOFT);
		press(LEFT_SOFT);
		press(LEFT_SOFT);
		press(DOWN, 3);
		press(LEFT_SOFT);
		frames(105);
	}

	/** new game, the missions before this one played, its equip screen, then armAndStart */
	public static void mission(int index) {
		newGame();
		GameUI.levelProgress[index - 1] = 1;
		press(RIGHT_SOFT);
		((byte[]) get(GameUI.class, "cursorMission"))[0] = (byte) index;
		press(LEFT_SOFT);
		armAndStart();
	}

	/** the first active actor of a class, or null */
	public static GameActor actor(int classId) {
		for (int i = MainCanvas.activeHead; i >= 0; i = MainCanvas.nextActive[i]) {
			if (MainCanvas.actors[i].ClassID == classId) {
				return MainCanvas.actors[i];
			}
		}
		return null;
	}

	/** puts the crosshair on the first live enemy of the group, on its head */
	public static GameActor aimAtEnemy() {
		for (int k = 0; k < MainCanvas.slotArr.length; k++) {
			int s = MainCanvas.slotArr[k];
			if (s >= 0 && MainCanvas.actorSlots[s] >= 0 && MainCanvas.actors[MainCanvas.actorSlots[s]].Status < 4) {
				GameActor enemy = MainCanvas.actors[MainCanvas.actorSlots[s]];
				MainCanvas.crosshair.PosX = enemy.PosX;
				MainCanvas.crosshair.PosY = enemy.PosY - (32 << 8);
				return enemy;
			}
		}
		return null;
	}

	/** colour of a screen pixel, 0xRRGGBB */
	public static int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
}
