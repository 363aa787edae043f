/*
 * Runs a 176 × 208 game as a full-screen canvas. Its own thread repaints about every 70 ms, so
 * paint is the one per-frame entry point: it latches keys, then calls the update and draw pair of
 * the current state (0 logo, 1 sound prompt, 2 menu screens, 3 loading, 4 play, 5 briefing, 6
 * pause, 7 summary, 8 result). setState unloads the old state and initialises the new one, and
 * paint checks the state again before drawing. Loading reads binary resources into static scene
 * tables. Each frame, scene actors whose area meets the camera box are moved from a free list of
 * 80 pooled shells onto an active list, and back again when they leave it. Screen effects, message
 * boxes, the camera, mode-2 enemy groups and record-store saving of progress and settings all live
 * in static fields shared by these methods.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Every field the game uses is static, so helpers such as drawLines and drawText reach the current
 * Graphics and game state without a canvas reference. The instance only supplies paint, run, key
 * events and the visibility callbacks.
 */
public final class MainCanvas extends FullCanvas implements Runnable {

	/************************************************************************/
	/**                                                                    **/
	/**								代码部分								     **/
	/**                                                                    **/
	/************************************************************************/

	public static boolean	debugEnabled	= false;

	/**
	 * calcScore multiplies the frame count stateTimer by this value to get milliseconds, so it has
	 * to match the 70 ms frame period set in run.
	 */
	public static long		timeScale		= 70L;

	/**
	 * Set at the start of every paint call. Helpers that draw through it, such as drawLines,
	 * drawFlashA and drawText, only work while a paint call is running.
	 */
	public static Graphics	gfx;
	/**
	 * A DirectGraphics wrapper for the same frame's Graphics, used for the ARGB polygons of the
	 * flash effects.
	 */
	public static DirectGraphics directGfx;

	/**
	 * loadImage reads /bin/<name>.png into the matching index of images. Mode 2 loads both when a
	 * level starts, and releaseModeA drops them.
	 */
	public static String[]	imageNames	= {"red", "yellow"};
	public static Image[]	images		= new Image[imageNames.length];

	/************************************************************************/
	/** 系统基本变量	    								     **/
	/************************************************************************/

	public static boolean	running;			// 为false 的时候主循环结束

	/**
	 * Holds a value from 0 to 8. paint dispatches on it, and only setState changes it.
	 */
	public static int		state;				// 游戏运行到的状态
	/**
	 * Copied from state at the start of setState, before the new state is initialised.
	 */
	public static int		prevState;			// 上一个状态
	public static int		nextState;			// 下一个状态

	public static int		prevLevel;			// 上一个关卡
	public static int		level;				// 进入的关卡

	public static Image		backgroundImg;		// 背景图片

	/**
	 * In renderGame, bit 2 grows the black bars, bit 4 shrinks them, bit 8 raises fadeAlpha and
	 * bit 0x10 lowers it. Bits 2, 4 and 0x10 clear themselves when their end value is reached; bit
	 * 8 stays set.
	 */
	public static int		screenFlags;		// 屏幕标志

	/**
	 * Frames since the last setState; tickLogo and updatePlay advance it.
	 */
	public static int		stateFrames;		// 状态计时器

	public static SoundPlayer soundPlayer;

	public static boolean	soundOn;
	public static boolean	vibrateOn;
	public static int		difficulty;			// 游戏难度
	public static int		recordVersion;
	/**
	 * Saved first in RMS_GAME, and set back to 3000 by resetAll.
	 */
	public static int		gold = 3000;		// 金币数量
	/**
	 * paint counts it only while state is 4, and resetTimer clears it when a level starts.
	 * calcScore turns it into whole minutes.
	 */
	public static int		stateTimer;			// 战斗状态下的帧数
	public static long		frameStartMs;		// 当前帧开始时间（毫秒）

	/************************************************************************/
	/** 角色数据								  	     **/
	/************************************************************************/
	public static Player player;
	/**
	 * The controlled actor in scene types 2 and 4, kept in pool shell 0. initActors creates a new
	 * one for every such level.
	 */
	public static PlayerActor crosshair;

	public static int sceneIndex = 0;
	/**
	 * Indexed by animation slot, 0 … animSlots − 1. loadAnims fills the slots that a level's masks
	 * name; releaseLevel and unloadAnims release them.
	 */
	public static SpriteSheet[] animations; /* 动画数组*/
	/**
	 * One entry per class ID, read from config.bin. Bit 1 marks the classes that findTarget and
	 * updateTargets treat as targets in mode 4.
	 */
	public static byte[] classTypes;
	public static int actorCount; // 场景的角色数量
	/**
	 * Every actor record of the loaded scene, stored back to back. Record i starts at
	 * actorOffsets[i]; word 2 of a record holds its flags, words 10–13 its box, and words 14–30
	 * the block that readBox copies.
	 */
	public static short[] sceneShorts;
	/**
	 * Has actorCount + 1 entries, so the last entry marks the end of the final record.
	 */
	public static short[] actorOffsets; // 角色在sceneShorts数组中的偏移单位。
	public static byte[] classAnims;
	public static byte[] classDepths;
	/**
	 * For scene actor i, the pool index of its active shell, or −1 while it is inactive.
	 * loadImageSet sets every entry to −1 before the first spawn.
	 */
	public static short[] actorSlots; // 被激活的角色在插槽中的位置
	/**
	 * For each scene actor, the map-cell bits that buildMask computes from its area. They serve as
	 * a quick reject before the exact box test.
	 */
	public static long[] actorMasks;
	/**
	 * Each of the 80 shells is kept on one of two doubly linked lists: the active list from
	 * activeHead or the free list from freeHead. Both lists end with −1.
	 */
	public static int[] nextActive = new int[80];   // 双向链表下一个节点
	public static int[] prevActive = new int[80];   // 双向链表前一个节点
	/**
	 * −1 while no shell is active.
	 */
	public static int activeHead;  // 被激活角色的头id.
	public static int freeHead;	   // 未被激活角色的头id
	/**
	 * Rebuilt from scratch by each drawActors call, as a depth-ordered chain through the drawable
	 * active shells.
	 */
	public static int[] sortNext = new int[80];	   // 被激活角色的排序列表
	/**
	 * drawActors uses it to walk the sorted chain. updateActors and updatePlayObjects store the
	 * next active index in it before an actor updates, because despawnActor rewrites that actor's
	 * nextActive link. An actor that removes itself during Update therefore does not break the
	 * walk.
	 */
	public static int drawCursor;	   // 绘画游标
	/**
	 * These are shells, not scene actors. initActors refills all 80 with one subclass chosen by
	 * scene type, and Activate binds a shell to a scene record.
	 */
	public static GameActor[] actors = new GameActor[80];
	/**
	 * Passed to Camera.update once and then cleared. loadImageSet sets it, so the first map update
	 * after loading receives true.
	 */
	public static boolean needRefresh = true;		// 需要刷新

	public static boolean gamePaused = true;

	public static byte lastMode = -1;

	public static int frameCount;               // 帧计数
	/**
	 * Set only by applyMode, from scene flags 1, 2 and 4. It keeps its old value when a scene has
	 * none of them.
	 */
	public static byte mode;  // 游戏模式

	/** 菜单界面 **/
	private static final String[][] menuTexts = { { "\u0412\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0437\u0432\u0443\u043a?" } };
	/**
	 * 0 while asking whether to turn sound on; 1 while waiting for any key over the title picture.
	 */
	private static int menuStep;					// 菜单步骤
	/**
	 * Frame counter that makes the press-any-key text blink.
	 */
	private static int menuTick;					// 菜单计时器

	/** 加载界面 **/
	public static byte loadPhase;
	/**
	 * loadX and loadY centre this image on screen, and loadW and loadH give the progress bar its
	 * size.
	 */
	private static Image loadingImg = null;
	private static int loadX;
	private static int loadY;		// 加载进度条位置y
	private static int loadW;		// 加载进度条的宽度
	private static int loadH;		// 加载进度条的高度

	/** 战斗界面 **/
	private static short subState;
	/**
	 * Handed to the result screen by initResult.
	 */
	private static boolean missionLost;
	/**
	 * Height of each black bar, which renderGame moves 2 px per frame between 0 and 26.
	 */
	private static int barHeight;

    /**
     * Ranges from 0 to 255 and is shifted into the alpha byte of the full-screen black overlay.
     */
    private static int fadeAlpha;
	private static int fadeStep;

	/** 场景切换 **/
	private static int exitRuleA;        //出口规则
	private static int exitRuleB;
	/**
	 * 0 grows the filled rectangle out of the top-left corner; any other value shrinks it towards
	 * the bottom-right corner.
	 */
	private static int dirMode;          //方向模式
	private static int rectH;            //位置高
	private static int rectW;            //位置宽
	private static int rectStepY;
	private static int rectStepX;

	/**
	 * True when transition coordinates are screen pixels; false makes drawTransition subtract the
	 * camera position.
	 */
	private static boolean flipX;
	private static int startX;           // 开始位置X
	private static int startY;			 // 开始位置Y
	private static int stepX;            // 每个步骤的X 偏移量
	private static int stepY;            // 每个步骤的Y 偏移量
	private static int fillColor;          //填充颜色

	/**
	 * While this is true, drawTransition steps and draws the rectangle every frame and
	 * startTransition refuses a second transition.
	 */
	private static boolean transitionActive;      //转场激活
	private static boolean transitionDone;        //转场完成

	/** 摄像机 **/
	public static int targetX = 88;               // 镜头移动目标X位置
	/**
	 * The world point the camera centres on. 88 and 94 are half of the 176 × 188 view, so the
	 * defaults put the camera at 0,0.
	 */
	public static int targetY = 94;               // 镜头移动目标Y位置
	/**
	 * Top-left corner of the view in world pixels; updateCamera keeps it inside the map.
	 */
	public static int camX;						  // 摄像机X的位置
	public static int camY;						  // 摄像机Y的位置
	/**
	 * Left, top, right and bottom of the visible world area.
	 */
	public static short[] cameraBox = new short[4];

	/**
	 * −1 when no scene script runs. Only then does updatePlay read the pause and briefing keys,
	 * and only then does the camera follow its target.
	 */
	public static int activeScene;
	/**
	 * When both this and activeScene are 0 or more, actors with a pending action run PlayScript
	 * instead of Update.
	 */
	public static int sceneSlot;
	// 场景脚本的时钟、拥有者和标志 (GameActor.PlayScript), 以及瞄准时的冻结 (GameActor.UpdateCursor)
	public static int scriptTime;
	public static int scriptTicks;
	public static int scriptOwner;
	public static int scriptFlag;
	public static boolean hudVisible = true;
	public static boolean frozen;
	public static int tileCount;

	public static byte[][][] scripts;
	public static int loadedScene;

	/**
	 * Loading progress from 0 to 100, driven by stepLoading and shown by drawLoadingBar.
	 */
	private static int loadTicks;

	/**
	 * Together with levelSnapshot, selects what releaseLevel(false) frees: animations named in
	 * spawnIndex's masks but not in levelSnapshot's. −1 frees none.
	 */
	public static int spawnIndex = -1;

	public static int levelSnapshot = 0;

	/**
	 * Number of levels described in config.bin.
	 */
	public static int configCount;    //配置总数
	/**
	 * Holds configCount + 1 byte offsets; entry n is where level n's data starts in scenes.bin.
	 */
	public static int[] configOffsets;    // 场景在scenes.bin上的偏移量
	/**
	 * Size of the animations array.
	 */
	public static int animSlots;
	public static int classCount;	 // classAnims 的长度；

	/**
	 * Two 64-bit masks per level. Bit 63 − i of mask 2n marks animation slot i for level n, and
	 * bit 63 − (i − 64) of mask 2n + 1 marks slots 64 and above.
	 */
	public static long[] configMasks;

	/**
	 * Read from scenes.bin. Bits 1, 2 and 4 pick the actor shells and the mode, and are tested in
	 * that order.
	 */
	public static int sceneFlags;     //场景标志

	// 保存场景数据
	public static short[] sceneBackup = new short[4000];    //场景备份

	// 保存角色数据
	public static int[] statBackup = new int[25];         //角色数据备份

	/**
	 * Set when the canvas is hidden on the menu screens, so showNotify restarts their music.
	 */
	public boolean wasHidden = false;
	/**
	 * Set when hiding the canvas pauses a running game.
	 */
	public boolean wasShown = false;

	/* 线段队列 * */
	public static int[] fxQueue = new int[30];
	/**
	 * Number of queued lines. Each line takes five ints in fxQueue (colour, x1, y1, x2, y2), so
	 * the 30 ints hold six lines.
	 */
	public static int fxCount;

	/**
	 * Ranges from 0 to 8 while drawn; drawBars moves it in the direction given by shakeDir.
	 */
	public static int shakeAmt;
	public static int shakeDir;

	/**
	 * Index of the first of the five trajectory steps that drawAim marks; it cycles from 0 to 9.
	 */
	private static int aimTick;

	// 瞄准图片
	public static Image aimImage;

	/**
	 * The outer outline of the 176 × 188 view and a one-pixel-inset outline inside it, both drawn
	 * by drawFlashB.
	 */
	public static final int[] flashXs1 = { 0, 175, 175, 0 };
	public static final int[] flashYs1 = { 0, 0, 187, 187 };
	public static final int[] flashXs2 = { 1, 174, 174, 1 };
	public static final int[] flashYs2 = { 1, 1, 186, 186 };
	/**
	 * Shared by drawFlashA, drawFlashB and drawSpotlightPulse, so two of these effects running
	 * together step the same alpha.
	 */
	public static int flashAlpha;
	public static boolean flashUp = true;

	/**
	 * The whole 176 × 188 view as a polygon, filled by the full-view flashes.
	 */
	public static final int[] sweepXs = { 0, 176, 176, 0 };
	public static final int[] sweepYs = { 0, 0, 188, 188 };
	/**
	 * Counts the frames spent at the top alpha in drawFlashA and drawSpotlightPulse.
	 */
	public static int flashCount;

	/**
	 * The same array that getEffects returns, fetched again on every paint. A value above 0 at
	 * index n means effect n is on.
	 */
	public static int[] effectFlags;

	// 效果的倒计时
	private static int[] dmgTimerArr = new int[19];
	/**
	 * Entries 0–6 are per-level counters and entries 7–13 persist. calcScore reads 1, 3 and 4;
	 * addHit and queueEffect count 2; addAttack counts 4.
	 */
	public static int[] stats = new int[14];

	/**
	 * Frames left for effect 0; drawPulse switches the effect off when it reaches 0.
	 */
	public static int aimCooldown;
	public static int hitTimer;
	public static int dmgTimer;
	/**
	 * Frames left for effect 5; drawPulse switches the effect off when it reaches 0.
	 */
	public static int msgTimer;

	/* 雪/雨 粒子 */
	public static int particleCount = 120;
	/**
	 * Particle arrays shared by snow, which uses all 120 entries, and rain, which uses the first
	 * rainCount. Positions are in world pixels.
	 */
	private static int[] particleX = new int[particleCount];
	private static int[] particleY = new int[particleCount];
	private static int[] particleSpeed = new int[particleCount];
	private static int[] particleDir = new int[particleCount];
	private static byte[] particleKind = new byte[particleCount];
	/**
	 * Sideways step applied to snow particles. snowTimer counts down to the next wind change and
	 * is also read by rain.
	 */
	private static int snowWind;
	private static int snowTimer;
	private static boolean snowInit = false;
	private static boolean rainInit = false;

	public static boolean fxAnimate = true;
	/**
	 * Tuning for rain and snow: base drop speed, spread, interval between wind changes and number
	 * of rain drops.
	 */
	public static int rainMinSpeed = 10, rainSpeedBase = 3, effectInterval = 20, rainCount = 30;

	/**
	 * Number of animation steps drawSlots advances per frame. A type-4 box sets it to 3, which
	 * affects every box.
	 */
	public static int frameSkip = 1;

	/* 对话框 */
	public static int slotCount = 4;            //插槽总数
	/**
	 * Index of the box used by the current message, or −1 when no message is shown.
	 */
	public static int msgSlot = -1;
	/**
	 * Becomes true once the message box has stayed fully open for more than three frames.
	 * showMessage refuses new text while it is true.
	 */
	public static boolean msgDone = false;

	/**
	 * Per box: [0] type (0 free, 1 open, 2 opening, 3 closing, 4 pulsing), [1]–[4] x, y, w and h,
	 * [5] colour, [6] and [7] inset steps, [8] flag.
	 */
	public static int[][] slots = new int[slotCount][9];
	private static int slotCounter;

	public static String[] messages = {"\u0422\u0435\u0441\u0442"};

	public static int msgX;
	public static int msgY;        // 对话框位置
	public static int msgW;        // 对话框宽度
	/**
	 * −1 while not counting. drawMessage counts an open message down from 50 frames.
	 */
	public static int msgTicks = -1;

	//数据
	public static byte[][] saveBytes = new byte[1][16];
	/**
	 * saveOk[0] tells whether loadSaveData found an RMS_GAME record; when it did, saveBytes[0]
	 * holds that record's first 16 bytes.
	 */
	public static boolean[] saveOk = new boolean[1];

	public static GameActor cameraTarget;

	/* 分组 */
	private static short groupPos = 0;
	/**
	 * World point the camera pans to for the current group; 0,0 means no point is set.
	 */
	private static short[] groupCamera = new short[2];
	/**
	 * Number of group markers found in the scene.
	 */
	private static short groupCount = 0;
	/**
	 * Index of the group being played; −1 before the first group.
	 */
	private static short groupId = -1;
	/**
	 * Scene indexes of the group markers, stored as strings.
	 */
	private static Vector groupMarkers = new Vector();
	/**
	 * Scene actor indexes of the current group's members. −1 marks an empty or finished entry.
	 */
	public static short[] slotArr = new short[15];


	public static final void addGold ( int paramInt )
	{
		// The result is held to 0 … 999999. GameUI.setScore receives the old amount and the
		// clamped new amount before gold changes. Example: 999000 + 5000 stores 999999.
		int lastGold = gold;
		int newGold;
		if ( ( newGold = gold + paramInt ) > 999999 )
			newGold = 999999;
		else if ( newGold < 0 )
			newGold = 0;
		GameUI.setScore ( lastGold, newGold );
		gold = newGold;
	}


	/**
	 * 检查场景标志
	 * @param paramByte 标志位
	 * @return 存在返回true，否则返回false
	 */
	public static final boolean testFlag ( byte paramByte )
	{
		// Any shared bit counts, so testFlag((byte) 6) is true for a scene with either bit 2 or
		// bit 4.
		if ( ( sceneFlags & paramByte ) != 0 )
			return true;
		return false;
	}

	/**
	 * @return 当前模式等于参数时返回true
	 */
	public static final boolean isMode ( byte paramByte )
	{
		return mode == paramByte;
	}

	public static final void setFrozen ( boolean paramBoolean )
	{
		frozen = paramBoolean;
	}

	/**
	 * @return 返回当前模式
	 */
	public static final int getMode() {
		return mode;
	}

	/**
	 * The order matters: Camera.init and loadConfig run before setState(0) starts the logo, and
	 * the thread starts last, so the first paint already finds state 0.
	 */
	public MainCanvas()
	{
		Camera.init();
		running = true;
		// With state at −1, the unload switch in the first setState matches nothing.
		state = nextState = prevState = -1;
		loadConfig();

		setState ( 0 );

		new Thread ( this ).start();
	}

	/**
	 * Scene bit 1 fills the pool with Monster shells and puts the player in shell 0. Bit 2 or 4
	 * fills it with Shooter shells and a new PlayerActor in shell 0. Shell 0 matters because
	 * initActorPool makes it the first free shell, so loadImageSet's spawn of the controlled actor
	 * binds to it.
	 */
	public static final void initActors()
	{
		if ( testFlag ( (byte) 1 ) )
		{
			for ( int i = 0; i < actors.length; i++ )
				actors[i] = new Monster();

			// The Player object is kept across levels; only the shell array is rebuilt.
			if ( player == null )
				player = new Player();
			actors[0] = player;
			return;
		}
		if ( testFlag ( (byte) 2 ) || testFlag ( (byte) 4 ) )
		{
			for ( int i = 0; i < actors.length; i++ )
				actors[i] = new Shooter();

			if ( crosshair == null )
				crosshair = new PlayerActor();

			actors[0] = crosshair = new PlayerActor();
		}
	}
	/************************************************************************/
	/**                                                                    **/
	/**                           logo界面                                 **/
	/**                                                                    **/
	/************************************************************************/

	private static void loadLogo()
	{
		// Saved settings are read before the logo shows. When no RMS_CONFIG record exists, the
		// current defaults are written so that later loads find one.
		backgroundImg = MathUtil.loadImage ( "logo", false );

		if(!loadRecord("RMS_CONFIG", 1)){
			saveRecord("RMS_CONFIG", 1);
		}
	}

	private static void unloadLogo()
	{
		backgroundImg = null;
	}

	private static void tickLogo()
	{
		// Because of the post-increment, the check fails for stateFrames 0 to 10 and passes on the
		// twelfth call, about 840 ms at 70 ms per frame.
		if ( stateFrames++ > 10 )
			setState ( 1 );
	}

	private static void drawLogo ( Graphics gfx )
	{
		clearScreen ( gfx, 0xFFFFFF );

		// 88, 104 is the centre of the 176 × 208 screen.
		gfx.drawImage ( backgroundImg, 88, 104, Graphics.VCENTER | Graphics.HCENTER );
	}

	/************************************************************************/
	/**                                                                    **/
	/**                           菜单界面                                 **/
	/**                                                                    **/
	/************************************************************************/

	private static void initMenu()
	{
		// Created once and reused if the menu is entered again.
		if ( soundPlayer == null )
			soundPlayer = new SoundPlayer();
		menuStep = 0;
		menuTick = 0;
	}

	private static void unloadMenu()
	{
		backgroundImg = null;
	}

	private static void updateMenu() {
		// Step 0 sets soundOn from the answer keys (4096 or 16384 for the left label, 8192 for the
		// right) and loads the title picture. Step 1 waits for any key before entering the menu
		// screens.
		switch (menuStep) {
			case 0:
				if(KeyInput.isPressed(4096) || KeyInput.isPressed(16384)){
					soundOn = true;
					menuStep++;
					// Loaded only when missing; unloadMenu drops it when the state changes.
					if (backgroundImg == null) backgroundImg = MathUtil.loadImage("60_zhucaidan", false);

				}else if(KeyInput.isPressed(8192)){
					soundOn = false;
					menuStep++;
					if (backgroundImg == null) backgroundImg = MathUtil.loadImage("60_zhucaidan", false);
				}
				break;
			case 1:
				if (KeyInput.anyPressed())
					setState(2);
				break;
		}
	}

	private static void drawMenu ( Graphics gfx )
	{
		clearScreen ( gfx, 0 );
		switch(menuStep) {
			case 0:
			{
				int height = (menuTexts[menuStep].length * Fonts.fontHeight);
				int textId = 0;
				// Centres the block of lines vertically; for one 12-px line, y = (208 − 12) / 2 =
				// 98.
				int y = (208 - height) >> 1;
				gfx.setColor(0x00FFFFFF);
				for (int i = 0; i < menuTexts[menuStep].length; i++) {
					gfx.drawString(menuTexts[menuStep][i], 88, y, Graphics.TOP | Graphics.HCENTER);
					y += Fonts.fontHeight;
				}
				gfx.setColor(0x00FFFFFF);
				gfx.drawString("\u0414\u0430", 0, 208, Graphics.BOTTOM | Graphics.LEFT);
				gfx.drawString("\u041d\u0435\u0442", 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
				break;
			}
			case 1:
				gfx.drawImage(backgroundImg, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
				menuTick++;
				// Skips the prompt on every ninth frame, which makes it blink.
				if (menuTick % 9 != 0) {
					gfx.setColor(0x00FFFFFF);
					gfx.drawString("\u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u043b\u044e\u0431\u0443\u044e \u043a\u043d\u043e\u043f\u043a\u0443", 88, 178, Graphics.HCENTER | Graphics.BASELINE);
				}
				break;
		}
	}


	/************************************************************************/
	/**                                                                    **/
	/**                           界面栈										 **/
	/**                                                                    **/
	/************************************************************************/

	private static void initScreens()
	{
		// No level is selected while the menu screens run.
		level = prevLevel = -1;

		KeyInput.reset();

		SoundPlayer.play ( 0, -1 );

		GameUI.loadImages ( 0 );

		GameUI.pushScreen ( 0 );

	}

	private static void updateScreens()
	{
		GameUI.tickScreen();
	}

	private static void drawScreens ( Graphics gfx )
	{
		clearScreen ( gfx, 0 );
		GameUI.drawScreenStack ( gfx );
	}


	/************************************************************************/
	/**                                                                    **/
	/**                            关卡加载											 **/
	/**                                                                    **/
	/************************************************************************/

	private static void initLoading()
	{
		SoundPlayer.pause();

		loadTicks = 0;

		loadingImg = MathUtil.loadImage ( "loading", false );

		loadW = loadingImg.getWidth();
		loadH = loadingImg.getHeight();
		// Centres the image; for example, a 120-px-wide image gives loadX = 28.
		loadX = ( 176 - loadW ) / 2;
		loadY = ( 208 - loadH ) / 2;
	}

	private static void unloadLoading()
	{
		loadingImg = null;
	}

	private static void updateLoading()
	{
		// stepLoading runs once per frame, and the level starts on the frame it reports 100.
		int t = stepLoading();
		if ( t >= 100 )
			startLevel();
	}

	private static void drawLoading ( Graphics gfx )
	{
		clearScreen ( gfx, 0 );

		drawLoadingBar ( gfx );
	}

	private static void drawLoadingBar ( Graphics gfx )
	{
		// Width of the finished part of the bar. At loadTicks 50 with a 120-px image, w = 60, and
		// fillAlpha covers the remaining 60 px.
		int w = ( loadTicks * loadW ) / 100;

		gfx.drawImage ( loadingImg, loadX, loadY, 0 );
		// Integer.MIN_VALUE has only the top bit set. It is passed the same way as fadeAlpha <<
		// 24, with 0x80 in the top byte and no colour bits.
		MathUtil.fillAlpha ( gfx, loadX + w, loadY, loadW - w, loadH, Integer.MIN_VALUE );

		// 绘制进度条的文字
		gfx.setColor ( 0xFFFFFF );
		gfx.drawString ( "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430..." + loadTicks, 88, 206,  Graphics.BOTTOM | Graphics.HCENTER);
	}


	/**
	 * 振动
	 */
	public static final void vibrate()
	{
		// Vibrates for 1000 ms, only when vibration is on in the settings.
		if ( vibrateOn )
			Display.getDisplay ( CMIDlet.instance ).vibrate ( 1000 );
	}


	private static void initPlay()
	{
		KeyInput.reset();

		// The HUD reads its values from both controlled actors; one of them may be null for the
		// current scene type.
		GameUI.setStatSources ( player, crosshair );
	}

	private static void updatePlay() {
		stateFrames++;
		int timer = 0;
		// Mode 2 adds group spawning and leaves fire-type scene actors out; other modes activate
		// scene actors by view alone.
		if (mode == 2) {
			updatePlayObjects();
		} else
			updateActors();
		// Keys are ignored while a scene script runs.
		if (activeScene == -1) {

			// Key 4096 pauses: the top screen is popped, state 6 is entered and screen 7 is
			// pushed. Key 8192 opens briefing state 5.
			if (KeyInput.isPressed(4096)) {
				GameUI.popScreen();
				setState(6);
				GameUI.pushScreen(7);
				return;
			}
			if (KeyInput.isPressed(8192)) {
				setState(5);
			}
		}
	}

	/**
	 * The draw order decides what covers what: world and actors, then queued lines, effects and
	 * slide menus, then the letterbox bars and the fade on top.
	 */
	public static final void renderGame ( Graphics gfx )
	{
		clearScreen ( gfx, 0 );

		drawWorld ( gfx );

		drawLines();

		drawPulse ( gfx );

		// Slide menus are drawn only in states 4–6, and only after the bars and the fade have
		// fully cleared.
		if ((state == 4 || state == 5 || state == 6) && barHeight <= 0 && fadeAlpha <= 0){
			GameUI.drawSlideMenus(gfx, 0);
		}

		// 上下黑边
		if ( ( screenFlags & 2 ) != 0 || ( screenFlags & 4 ) != 0 )
		{
			// The bars move 2 px per frame, so opening to 26 px takes 13 frames.
			if ( ( screenFlags & 2 ) != 0 )
			{
				barHeight += 2;
				if ( barHeight >= 26 )
					screenFlags &= ~2;
			}
			else
			{
				barHeight -= 2;
				if ( barHeight <= 0 )
					screenFlags &= ~4;
			}
		}
		if ( barHeight > 0 )
		{
			gfx.setColor ( 0x000000 );

			gfx.fillRect ( 0, 0, 176, barHeight );
			gfx.fillRect ( 0, 208 - barHeight, 176, barHeight );

		}
		// 淡入淡出
		if ( ( screenFlags & 8 ) != 0 || ( screenFlags & 0x10 ) != 0  )
		{
			// While bit 8 is set, fadeAlpha rises by fadeStep and stops at 255. While bit 0x10 is
			// set, it falls and the bit clears at 0.
			if ( ( screenFlags & 8 ) != 0 )
			{
				if ( fadeAlpha < 0xFF )
				{
					fadeAlpha += fadeStep;
					if ( fadeAlpha >= 0xFF )
					{
						MathUtil.fillAlpha ( gfx, 0, 0, 176, 208, fadeAlpha << 24 );
						fadeAlpha = 0xFF;
					}
				}
			}
			else
			{
				if ( fadeAlpha > 0 )
				{
					fadeAlpha -= fadeStep;
					if ( fadeAlpha <= 0 )
						screenFlags &= ~0x10;
				}
			}
		}
		if ( fadeAlpha > 0 )
			MathUtil.fillAlpha ( gfx, 0, 0, 176, 208,fadeAlpha << 24 );
	}

	/**
	 * Collects drawable active actors into a chain sorted by ascending Depth, so higher depths
	 * paint later and on top. Actors with a negative Depth, or without flag 0x80000008, are left
	 * out.
	 */
	public static final void drawActors ( Graphics gfx )
	{
		int sortHead = -1;
		int j;					// 记录depth值

		for ( int i = activeHead; i >= 0; i = nextActive[i] )
		{
			// 跳过不可绘制的角色
			if ( ( j = actors[i].Depth ) < 0 || !actors[i].Be_Set ( 0x80000008 ) )
				continue;
			// The new actor goes before the first entry whose depth is not lower. Inserting depth
			// 5 into 2→5→9 gives 2→5(new)→5→9, so among equal depths the actor later in the active
			// list is drawn first.
			int cursor = sortHead;
			int lastCursor = -1;
			// 按depth 升序插入排序列表
			while ( ( cursor >= 0 ) && ( actors[cursor].Depth < j ) )
			{
				lastCursor = cursor;
				cursor = sortNext[cursor];
			}

			if ( lastCursor < 0 )
				sortHead = i;
			else
				sortNext[lastCursor] = i;
			sortNext[i] = cursor;
		}

		drawCursor = sortHead;
		while ( drawCursor >= 0 )
		{
			actors[drawCursor].Paint ( gfx );
			actors[drawCursor].PaintEffects ( gfx );
			drawCursor = sortNext[drawCursor];
		}
	}

	private final void paintGame ( Graphics gfx )
	{
		renderGame ( gfx );
	}

	/**
	 * 绘画世界
	 * @param gfx
	 */
	public static final void drawWorld ( Graphics gfx )
	{
		// The map is drawn before the actors, so the actors paint over it.
		Camera.draw ( MainCanvas.gfx, camX, camY );

		drawActors ( gfx );
	}

	/**
	 * Frees the mode-specific images, effect timers, camera target, map, group state and scene
	 * scripts of the finished mission.
	 */
	public static final void releaseGame()
	{
		releaseMode();
		// A scope or throw preview left on by mode 1 would be drawn over the next mission.
		clearEffects();

		cameraTarget = null;
		Camera.release();
		resetGroup();
		scripts = null;
	}


	/************************************************************************/
	/**                                                                   **/
	/**                              游戏场景											  **/
	/**                                                                   **/
	/************************************************************************/

	private static void updateTask()
	{
		if ( KeyInput.isPressed ( 8192 ) )
			setState ( 4 );
	}
	private final void drawTask ( Graphics gfx )
	{
		renderGame ( gfx );

		// Sub-states 0 and 1 show the mission panel over the game view; the view is drawn but not
		// updated in this state.
		switch ( subState ) {
			case 0:
			case 1:
				 GameUI.drawMissionPanel(gfx, 	GameUI.getBriefing(), false);
				break;
		}
	}

	private static void initPause()
	{
		KeyInput.reset();

		GameUI.pushScreen(7);

		SoundPlayer.pause();
	}

	private static final void updatePause()
	{
		GameUI.tickScreen();
	}

	private static final void drawPause ( Graphics gfx )
	{
		clearScreen ( gfx, 0 );
		renderGame ( gfx );
		GameUI.drawScreenStack ( gfx );
	}

	private static void initSummary()
	{
		SoundPlayer.pause();

		KeyInput.reset();
		GameUI.loadImages ( 0 );
		GameUI.pushScreen ( 13 );
		// Pushes the summary screen first, then releases the mission.
		releaseGame();
	}

	private static final void updateSummary()
	{
		GameUI.tickScreen();
	}

	private static final void drawSummary ( Graphics gfx )
	{
		clearScreen ( gfx, 0 );
		renderGame ( gfx );
		GameUI.drawScreenStack ( gfx );
	}

	private static void initResult()
	{
		System.out.println("game continue");
		SoundPlayer.pause();
		KeyInput.reset();

		GameUI.setMissionLost ( missionLost );
		GameUI.pushScreen(14);
	}

	public static final void setMissionLost ( boolean paramBoolean )
	{
		missionLost = paramBoolean;
	}

	private static final void updateResult()
	{
		GameUI.tickScreen();
	}

	private static final void drawResult ( Graphics gfx )
	{
		clearScreen ( gfx, 0 );
		renderGame ( gfx );
		GameUI.drawScreenStack ( gfx );
	}

	public static final void stopGame()
	{
		SoundPlayer.pause();
		KeyInput.reset();
		GameUI.loadImages(0);
	}

	public static final void resetTimer()
	{
		stateTimer = 0;

		resetLevelStats();
	}

	public static final int calcScore()
	{
		int s = 0;
		int nd = 0;
		// The arithmetic is done in long before the cast, so long missions do not overflow int
		// before the division.
		int levelTime = (int) (10 - stateTimer * timeScale / 60000L);
		s += ((levelTime > 0) ? levelTime : 0);
		s += getHeroStat(40);
		// Score is the sum of a time bonus, a health share, a capped kill term, a penalty term and
		// a difficulty bonus. Example: 2572 frames × 70 ms = 180040 ms, or 3 minutes, giving 7;
		// health 150/300 gives 20; stats[3] = 5 and stats[1] = 12 give 22; stats[4] = 2 gives 8;
		// difficulty 1 gives 20. The total is 77, which calcRank turns into 4.
		nd = stats[3] * 2 + stats[1];
		s += (nd < 40 ? nd : 40);
		s += ((10 - stats[4]) > 0 ?
				(10 - stats[4]) :
				0);
		s += difficulty * 20;
		return s;
	}

	/**
	 * Scales the health fraction to paramInt: 150 of 300 HP with 40 gives 20. Scenes with neither
	 * bit 1 nor bit 2 score 0.
	 */
	private static final int getHeroStat ( int paramInt )
	{
		int i = 0;
		if ( testFlag ( (byte) 1 ) )
		{
			i = player.ActionCounter[0] * paramInt / player.ActionCounter[1];
		}
		else if ( testFlag ( (byte) 2 ) )
		{
			i = crosshair.ActionCounter[0] * paramInt / crosshair.ActionCounter[1];
		}
		return i;
	}

	/**
	 * 根据分数计算评级(1-5)
	 */
	public static final int calcRank ( int score )
	{
		// Ranks rise by one every 20 points from 1: scores 0–19 give 1, and 80 or more give 5.
		// Negative scores are raised to 1; for example, −30 gives 1 + (−1) = 0, which becomes 1.
		int rank;
		if ( ( rank = 1 + score / 20 ) > 5 )
			return 5;
		if ( rank <= 0 )
			return 1;
		return rank;
	}

	/**
	 * Unlocks items after a level. Each decoded item flag gives a state, a required level and a
	 * count; items with state 1 or 2 are skipped. An item unlocks when the current level is past
	 * its required level, or, when it has no level, when the total of levelProgress exceeds its
	 * count. The unlocked item indexes are returned as bytes, so indexes must stay within 127.
	 */
	public static final byte[] collectUnlocks()
	{
		Vector localVector = new Vector();
		int totalCount = 0;
		int t = level;		// 记录下当前的关卡索引
		// 计算总的击杀数
		for ( int unlocks = 0; unlocks < GameUI.levelProgress.length; unlocks++ )
		{
			// −1 entries are left out of the total.
			if ( GameUI.levelProgress[unlocks] != -1 )
				totalCount += GameUI.levelProgress[unlocks];
		}

		// 判断解锁得到卡牌
		for ( int unlocks = 0; unlocks < GameUI.itemFlags.length; unlocks++ )
		{
			int[] aus= GameUI.decodeFlags(GameUI.itemFlags, unlocks);
			if ( ( aus[0] == 1 ) || ( aus[0] == 2 ) )
				continue;

			//根据关卡数来判断是否解锁
			if ( t > aus[1] && aus[1] > 0 )
			{
				aus[0] = 1;
				// Repacked as state << 14 | level << 10 | count; for example, level 3 and count 5
				// give 16384 + 3072 + 5 = 19461.
				GameUI.itemFlags[unlocks] = (short) ( ( aus[0] << 14) | ( aus[1] << 10) | aus[2] );

				localVector.addElement ( String.valueOf ( unlocks ) );
			}

			//如果击杀数达到，就解锁
			if ( aus[1] == 0 && totalCount > aus[2] )
			{
				aus[0] = 1;
				GameUI.itemFlags[unlocks] = (short) ( ( aus[0] << 14) | ( aus[1] << 10) | aus[2] );

				localVector.addElement ( String.valueOf ( unlocks ) );
			}
		}

		byte[] arrayOfByte = new byte[0];
		// 将卡牌的索引添加到字节数组中
		if ( localVector.size() > 0 )
		{
			arrayOfByte = new byte[ localVector.size()];
			for ( int i = 0; i < localVector.size(); i++ )
				arrayOfByte[i] = Byte.parseByte ((String)localVector.elementAt(i));
		}

		return arrayOfByte;
	}
	/************************************************************************/
	/**                                                                    **/
	/**                      关卡初始化											   **/
	/**                                                                    **/
	/************************************************************************/

	public static final void loadImageSet(int levelParam)
	{

		int i;

		// Fills the shells, resets the pool, marks every scene actor inactive with its cell mask
		// and picks the mode. It then binds the controlled actor at sceneIndex into shell 0 and
		// sets it up for the scene type. In mode 2, levelParam 1 replays the current group; in
		// mode 1, any value other than 0 skips resetHero.
		initActors();

		initActorPool();

		// Every scene actor starts inactive, as spawnActor asserts.
		for ( i = 0; i < actorCount; i++ )
		{
			actorSlots[i] = -1;
			GameActor.GetArea(i, GameActor.temp0);
			actorMasks[i] = buildMask ( GameActor.temp0 );
		}
		// applyMode also loads the mode-2 images, so it has to run before the mode-specific setup.
		applyMode();

		if ( testFlag ( (byte) 2 ) )
		{
			// freeHead is 0 here, so the controlled actor lands in the crosshair's shell 0.
			spawnActor ( sceneIndex, true );

			crosshair.load ( buildStats() );

			// A new Vector, so findGroupActors does not append to the markers of the previous
			// level.
			groupMarkers = new Vector();
			drawHudGroup (levelParam);
			crosshair.moveCamera();
			updateCamera ( false );
		}
		else if ( testFlag ( (byte) 4 ) )
		{
			// Mode 4 has no groups: slots left by a mode-2 mission would be killed by a grenade.
			clearGroup();
			spawnActor ( sceneIndex, true );

			crosshair.load ( buildStats() );

			crosshair.moveCamera();
			updateCamera ( false );
		}
		else if ( testFlag ( (byte) 1 ) )
		{
			// Clears effect timers left from the previous mission before the opening fade is
			// started.
			clearEffects();
			spawnActor ( sceneIndex, true );

			player.Reset();

			// Effect 2 is the reverse column fade. startLevel's setState(4) resets frameCount, so
			// the fade plays over the first play frames.
			setEffect ( 1, 2 );

			player.start();

			updateCamera ( false );

			// Only a fresh start reloads the hero's weapons and health.
			if ( levelParam == 0 ){
				resetHero();
			}
		}

		needRefresh = true;
		shakeDir = 0;
		shakeAmt = 0;
		KeyInput.reset();

		// Pushes the snapped camera position to the map immediately.
		Camera.update(camX, camY, needRefresh);

		System.gc();

	}

	/**
	 * Layout handed to crosshair.load: [0] and [1] health; [4] the first slot item and [5]–[7] its
	 * levelStats; [8] the second slot and [9]–[11] its levelStats; [12]–[14] the other slots; [15]
	 * = 1; [16] and [17] repeat [6] and [10]. Entries not listed stay 0.
	 */
	private static int[] buildStats()
	{
		int[] stats = new int[ 18 ];
		stats[0] = computeHp();
		stats[1] = computeHp();

		short[] localCharSlots = GameUI.getSlotsWithArmor();

		stats[4] = localCharSlots[0];
		int[] firstSkill = levelStats ( stats[4] );
		stats[5] = firstSkill[0];
		stats[6] = firstSkill[1];
		stats[7] = firstSkill[2];

		stats[8] = localCharSlots[1];
		stats[16] = firstSkill[1];
		int[] secondSkill = levelStats ( stats[8] );
		stats[9] = secondSkill[0];
		stats[10] = secondSkill[1];
		stats[11] = secondSkill[2];

		stats[12] = localCharSlots[2];
		stats[13] = localCharSlots[3];
		stats[14] = localCharSlots[4];
		stats[15] = 1;
		stats[17] = secondSkill[1];
		return stats;
	}

	/**
	 * 技能等级数据
	 * @param paramInt 技能id
	 * @return
	 */
	private static final int[] levelStats ( int paramInt )
	{
		int[] arrayOfInt = new int[3];
		// A negative id means an empty slot and yields three zeros.
		if ( paramInt < 0 )
			return arrayOfInt;
		arrayOfInt[0] = ( GameData.itemData[paramInt][10] + 1 );
		arrayOfInt[1] = GameData.itemData[paramInt][4];
		arrayOfInt[2] = GameData.itemData[paramInt][5];
		return arrayOfInt;
	}

	public static final void resetHero()
	{
		short[] localCharSlots = GameUI.getSlotsWithArmor();

		// Set to 2 when both weapon slots are filled, 1 when one is, and 0 when neither is.
		player.ActionCounter[12] = compareSign ( localCharSlots[0], localCharSlots[1] );

		GameActor.WeaponSlots[0][0] = (byte) localCharSlots[0];
		GameActor.WeaponSlots[1][0] = (byte) localCharSlots[1];
		GameActor.WeaponSlots[2][0] = (byte) localCharSlots[2];
		GameActor.WeaponSlots[2][1] = (byte) localCharSlots[3];

		// Weapons must be loaded from WeaponSlots before one can be selected.
		player.LoadWeapons();

		player.SelectWeapon ( player.ActionCounter[4] );

		player.ActionCounter[0] = computeHp();

		player.ActionCounter[1] = computeHp();

		player.LoadSubWeapon();
	}

	/**
	 * 两个参数都非负返回2，都为负返回0，否则返回1
	 * @param paramInt1
	 * @param paramInt2
	 * @return
	 */
	public static final int compareSign ( int paramInt1, int paramInt2 )
	{
		// Examples: (3, −1) gives 1, (−1, −2) gives 0, and (0, 5) gives 2.
		int i = 0;

		if ( ( ( paramInt1 >= 0 ) && ( paramInt2 >= 0 ) ) )
			i = 2;
		else if ( ( paramInt1 < 0 ) && ( paramInt2 < 0 ) )
			i = 0;
		else i = 1;
		return i;
	}

	private static final int computeHp()
	{
		int j = 3 - difficulty;
		// Difficulty 0 triples the base and difficulty 2 keeps it; difficulty 1 with 20 grenades
		// gives (100 + 20) × 2 = 240.
		int i= ( 100 + GameUI.getGrenadeCount() ) * j;
		System.out.println("hp from difficult = " + i);
		return i;
	}

	/**
	 * Starts a new game: gold goes back to 3000, level progress and item flags return to their
	 * defaults, and all 14 stats are cleared.
	 */
	public static final void resetAll()
	{
		gold = 3000;

		GameUI.resetProgress();

		resetStatsAll();

		resetAllStats();
	}

	private static final void resetStatsAll()
	{

		// defaultItemFlags must hold at least itemFlags.length entries.
		System.arraycopy ( GameUI.defaultItemFlags, 0, GameUI.itemFlags, 0, GameUI.itemFlags.length );
	}

	public static final void beginLevel ( int nextLevel )
	{
		// Phase 0 makes startLevel build the level's actors once loading finishes.
		loadPhase = 0;
		enterLevel ( nextLevel );
	}

	public static final void startLevel()
	{
		// Phase 1 enters play without rebuilding actors; either way, the shared setup below
		// follows.
		switch ( loadPhase )
		{
		case 0:
			loadImageSet ( 0 );

			setState ( 4 );
			break;
		case 1:
			setState ( 4 );
			break;
		}
		GameUI.loadImages ( 1 );
		resetTimer();

		screenFlags = 0;

		// Takes the snapshot right after the start, so restoreActorData returns to this point.
		resetActorData();

		KeyInput.reset();

		// Does nothing when player is null, as in scenes that never created one.
		setCameraTo ( player );

		updateCamera ( false );
	}

	private static void enterLevel(int levelParam)
	{
		prevLevel = level;
		level = levelParam;
		setState ( 3 );
	}

	/**
	 * Also resets the clip, so later drawing is not limited by a clip left from an earlier helper.
	 */
	private static void clearScreen ( Graphics gfx, int color )
	{
		gfx.setColor ( color );
		gfx.setClip ( 0, 0, 176, 208 );
		gfx.fillRect ( 0, 0, 176, 208 );

	}

	public static final void exitGame()
	{
		SoundPlayer.pause();

		// Setting running to false ends run's loop after the current frame.
		running = false;

		((MIDlet)CMIDlet.instance).notifyDestroyed();
	}

	/**
	 * 开始转场
	 * @param needFlip 为真时使用屏幕坐标，否则减去摄像机位置
	 * @param startX   开始位置X
	 * @param startY   开始位置Y
	 * @param stepX    每个步骤的X 偏移量
	 * @param stepY    每个步骤的Y 偏移量
	 * @param rectH    位置高
	 * @param rectW    位置宽
	 * @param rectStepY
	 * @param rectStepX
	 * @param fillColor    //填充颜色
	 * @param exitRuleA    //出口规则
	 * @param exitRuleB
	 * @param dir   //方向模式
	 */
	public static final void startTransition ( boolean needFlip, int startX, int startY, int stepX, int stepY,
											   int rectH, int rectW, int rectStepY, int rectStepX,
											   int fillColor, int exitRuleA, int exitRuleB, int dir )
	{
		// Only one transition runs at a time; a call made while one is active is dropped apart
		// from a log line.
		if ( transitionActive )
		{
			System.out.println("-------------\u5df2\u7ecf\u6709\u4e00\u4e2a\u69fd\u5b58\u5728\uff01--------------");
			return;
		}
		flipX = needFlip;
		MainCanvas.startX = startX;
		MainCanvas.startY = startY;
		MainCanvas.stepX = stepX;
		MainCanvas.stepY = stepY;
		MainCanvas.rectH = rectH;
		MainCanvas.rectW = rectW;
		MainCanvas.rectStepY = rectStepY;
		MainCanvas.rectStepX = rectStepX;
		MainCanvas.fillColor = fillColor;

		transitionActive = true;
		transitionDone = false;
		MainCanvas.exitRuleA = exitRuleA;
		MainCanvas.exitRuleB = exitRuleB;
		dirMode = dir;
	}

	public static final boolean isTransitionDone()
	{
		return transitionDone;
	}


	public static final void clearTransition()
	{
		transitionActive = false;
	}

	private static void drawTransition ( Graphics gfx )
	{
		if ( !transitionActive)
			return;

		// The rectangle is stepped before drawing, so the first frame already shows one step.
		updateTransition();

		gfx.setClip ( 0, 0, 176, 208 );
		gfx.setColor ( 0 );
		gfx.drawRect ( flipX ? startX : ( startX - camX ), flipX ? startY : ( startY - camY ), rectW, rectH );

		int dx = 0;
		int dy;

		gfx.setColor ( fillColor );
		// Direction 0 anchors the fill just inside the top-left corner; otherwise its bottom-right
		// corner sits on the outline's bottom-right.
		if ( dirMode == 0 )
		{
			dx = startX + 1;
			dy = startY + 1;
		}
		else
		{
			dx = startX + rectW - rectStepX;
			dy = startY + rectH - rectStepY;
		}
		gfx.fillRect ( flipX ? dx : ( dx - camX ), flipX ?  dy : ( dy - camY ), rectStepX, rectStepY );


	}

	/**
	 * Moves the fill size by one step and clamps it to 0 … size − 1, checking both exit codes at
	 * each clamp. Example: rectW 40, stepX 4 and dirMode 0 from 0 reach 40 after ten frames, which
	 * is clamped to 39, and exitRuleA = 1 then ends the transition.
	 */
	private static void updateTransition()
	{
		rectStepY += dirMode == 0 ? stepY : -stepY;
		rectStepX += dirMode == 0 ? stepX : -stepX;

		if ( rectStepY > rectH - 1 )
		{

			rectStepY = rectH - 1;
			if ( exitRuleA == 3 )
				transitionActive = false;
			if ( exitRuleB == 3 )
				transitionDone = true;
		}
		else if ( rectStepY < 0 )
		{
			rectStepY = 0;
			if ( exitRuleA == 2 )
				transitionActive = false;
			if ( exitRuleB == 2 )
				transitionDone = true;
		}

		if ( rectStepX >= rectW - 1 )
		{
			rectStepX = rectW - 1;
			if ( exitRuleA == 1 )
				transitionActive = false;
			if ( exitRuleB == 1 )
				transitionDone = true;
		}
		else if ( rectStepX <= 0 )
		{
			rectStepX = 0;
			if ( exitRuleA == 0 )
				transitionActive = false;
			if ( exitRuleB == 0 )
				transitionDone = true;
		}
	}


	/************************************************************************/
	/**                                                                   **/
	/**                              绘制主循环															  **/
	/**                                                                   **/
	/************************************************************************/

	public final void paint(Graphics g)
	{

		gfx = g;

		directGfx = DirectUtils.getDirectGraphics(g);

		// The effect timers double as on/off flags for this frame's drawPulse.
		effectFlags = getEffects();

		frameCount++;

		g.setFont(Fonts.smallFont);

		// Key state is latched once per frame, before any state logic runs.
		KeyInput.update();

		if (state == 4) {
			stateTimer++;
		}

		switch ( state )
		{
		case 0:
			tickLogo();

			// The update may have called setState. Drawing the old state after its unload would
			// use released resources; for example, drawLogo would use the backgroundImg that
			// unloadLogo nulled.
			if ( 0 == state )
				drawLogo ( g );
			break;
		case 1:
			updateMenu();

			if ( 1 == state )
				drawMenu ( g );
			break;
		case 2:
			updateScreens();

			if ( 2 == state )
				drawScreens ( g );
			break;
		case 3:
			// Forcing prevLevel to −1 on every loading frame makes loadAnims treat every animation
			// of the new level as needed.
			prevLevel = -1;
			updateLoading();

			if ( 3 == state )
				drawLoading ( g );
			break;
		case 4:
			updatePlay();
			if ( 4 == state )
			{
				clearScreen ( g, 0 );

				paintGame ( g );
			}
			break;
		case 5:
			updateTask();
			if ( 5 == state )
				drawTask ( g );
			break;
		case 6:
			updatePause();
			if ( 6 == state )
				drawPause ( g );
			break;
		case 7:
			updateSummary();
			if ( 7 == state )
				drawSummary ( g );
			break;
		case 8:
			updateResult();

			if ( 8 == state )
				drawResult ( g );
			break;
		}


	}

	/**
	 * The old state is unloaded before the new one is initialised, and state changes only after
	 * the init, so init code still sees the old state. States 2 and 4–8 have no unload step, and
	 * state 5 has no init.
	 */
	public final static void setState ( int newState )
	{
		// 释放先前的状态
		prevState = state;
		switch ( prevState )
		{
		case 0:
			unloadLogo();
			break;
		case 1:
			unloadMenu();
			break;
		case 3:
			unloadLoading();
			break;
		}

		// 初始化下一个状态
		nextState = newState;
		switch ( nextState )
		{
		case 0:
			loadLogo();
			break;
		case 1:
			initMenu();
			break;
		case 2:
			initScreens();
			break;
		case 3:
			initLoading();
			break;
		case 4:
			initPlay();
			break;
		case 6:
			initPause();
			break;
		case 7:
			initSummary();
			break;
		case 8:
			initResult();
			break;
		}
		// stateFrames and frameCount restart here, which times the logo and the fades.
		state = newState;
		stateFrames = 0;
		frameCount = 0;
	}

	/**
	 * Each frame lasts at least 70 ms. The deadline is taken before the repaint, serviceRepaints
	 * waits for paint to finish, and the loop then yields until the deadline passes. When a frame
	 * takes longer than 70 ms, the next one starts at once.
	 */
	public final void run()
	{
	    long throttle = 0;
	    while ( running )
	    {
	        throttle = System.currentTimeMillis() + 70L;

	        frameStartMs = System.currentTimeMillis();

	        repaint();
			serviceRepaints();

	        while ( throttle > System.currentTimeMillis() )
	            Thread.yield();
	    }
	}

    /**
     * Each frame: activates or retires scene actors by view, updates every active actor or runs
     * its script, moves the camera, then updates the map.
     */
    public static final void updateActors()
	{
		// The map cells the view covers, used for the quick mask test.
		long screenBox = buildMask(cameraBox);
		short actorFlags;
		boolean chkActive;

		//刷新关卡角色数据
		for ( int i = actorCount - 1; i >= 0; i-- )
		{
			// An actor is active when flag bit 4 is set, or when its cells overlap the view's
			// cells and its area really intersects the camera box. The cheap mask test spares
			// far-away actors the exact test.
			chkActive = ( ( ( actorFlags = sceneShorts[2 + actorOffsets[i]] ) & 4 ) == 4 )
					|| ( ( ( actorMasks[i] & screenBox ) != 0L ) && MathUtil.intersects ( cameraBox, GameActor.GetArea(i, GameActor.temp0 )));

			short j = actorSlots[i];//角色在池中的索引
			GameActor actor;

			if ( chkActive )
			{
				//如果没有被激活
				if ( j < 0 && (actor = spawnActor ( i, false )) != null )
				{
					// An exception from Reset is printed, and the loop goes on with the next
					// actor.
					try {
						actor.Reset();
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			} else
			{
				if ( j >= 0 && (actor = despawnActor ( j )) != null )
					actor.OnRemove();

				// When both 0x10 and 0x02 are set, bit 2 is cleared in the shared record as the
				// actor leaves the view.
				if ( ( actorFlags & 0x12 ) == 18)
					GameActor.PutRecordShared ( i, (short) (0x4000 | 2), actorFlags & ~2 );
			}
		}

        // A scene script is running only when both indexes are set.
        boolean successfulChangeScene = sceneSlot >= 0 && activeScene >= 0;
        for (int i = activeHead; i >= 0; i = drawCursor)
		{
			drawCursor = nextActive[i];
			GameActor actor = actors[i];
			actor.UpdateAnimation();
			if (successfulChangeScene && actor.NextActionID >= 0 )
			{
				actor.PlayScript();
			}
			else
				actor.Update();
		}

		// The camera eases toward its target only when no scene script runs.
		if ( activeScene < 0 )
		{
			updateCamera ( true );
		}


		Camera.update ( camX, camY, needRefresh );
		needRefresh = false;
	}

    /**
     * 从空闲池中激活一个角色
     * @param actor 场景中角色的索引
     * @param flag
     * @return
     */
    public static final GameActor spawnActor(int actor, boolean flag)
	{
		short id;

		// Takes the head of the free list and lets it bind to scene actor `actor` (negative for
		// none). On success, the shell is linked at the head of the active list and recorded in
		// actorSlots. If Activate refuses, the shell stays free and null is returned.
		Debug.assertTrue(freeHead >= 0, "No available actor shells!");
		Debug.assertTrue(actor < 0 || actorSlots[actor] < 0, "actor #" + actor + " has been already activated.");

		// Returns null when all 80 shells are in use.
		if ((id=(short) freeHead) < 0)
			return null;
		if ( actors[id].Activate(id, actor, flag)) {
            if (actor >= 0) {
                actorSlots[actor] = id;
            }

            // 从空闲链表中取出
            freeHead = nextActive[id];

            if (freeHead >= 0) {
                prevActive[freeHead] = -1;
            }

            // 插入激活链表头部
            nextActive[id] = activeHead;
            if (activeHead >= 0) {
                prevActive[activeHead] = id;
            }

            activeHead = id;

            Debug.countActor();

            return actors[id];
        }
		return null;
	}

    //角色遣散
    public static final GameActor despawnActor(int actorFlag)
	{
		int actorSlot;

		// The argument is a pool index, while the shell's ID is its scene actor index, negative
		// for actors spawned without one. After a successful Release, the shell is unlinked in
		// constant time through prevActive and pushed onto the free list.
		Debug.assertTrue ( ( actorSlot = actors[actorFlag].ID ) < 0 || actorSlots[actorSlot] >= 0, "actor " + actorSlot + " has not been activated yet.");
		if (actors[actorFlag].Release())
		{
			if (actorSlot >= 0)
				actorSlots[actorSlot] = -1;

			// 从激活链表中移除
			if (prevActive[actorFlag] >= 0)
				nextActive[prevActive[actorFlag]] = nextActive[actorFlag];
			else
				activeHead = nextActive[actorFlag];

			if (nextActive[actorFlag] >= 0)
				prevActive[nextActive[actorFlag]] = prevActive[actorFlag];

			// 放回空闲链表头部
			prevActive[actorFlag] = -1;
			nextActive[actorFlag] = freeHead;

			if (freeHead >= 0)
				prevActive[freeHead] = (short) actorFlag;

			freeHead = (short) actorFlag;

			Debug._active_actors_count--;

			if (Debug.traceEnabled)
			{
				Debug.trace(" -- _active_actors_count " + Debug._active_actors_count);
			}

			return actors[actorFlag];
		}
		return null;
	}

	/**
	 * Puts all 80 shells on the free list in the order 0 → 1 → … → 79 and empties the active list,
	 * so the next spawn gets shell 0.
	 */
	private static void initActorPool()
	{
		if (Debug.traceEnabled)
		{
			Debug._active_actors_count = 0;
		}
		for ( int i = 0; i < 80; i++ )
		{
			nextActive[i] = (short) (i + 1);
			prevActive[i] = (short) (i - 1);

			actors[i].State = -1;
		}

		prevActive[0] = -1;
		nextActive[79] = -1;
		activeHead = -1;
		freeHead = 0;
	}

	/**
	 * 计算矩形覆盖的地图格子(每格256像素)的位掩码
	 * @param box
	 * @return
	 */
	public static final long buildMask ( short[] box )
	{
		long mask = 0L;
		// The map is split into 256-px cells; colCount and rowCount are the last column and row
		// index, and a cell's bit is row × (colCount + 1) + column. Example: a 1024 × 512 map has
		// colCount 3 and rowCount 1, and the box 300,100–700,400 covers columns 1–2 and rows 0–1,
		// giving bits 1, 2, 5 and 6. Java takes long shift counts modulo 64, so cells get distinct
		// bits only while the map has at most 64 of them.
		int colCount = Camera.width - 1 >> 8;
		int rowCount = Camera.height - 1 >> 8;

		// Edges are clamped to the grid, so a box partly off the map still gets the cells it
		// overlaps.
		int right = box[2] >> 8;
		if ( right > colCount )
			right = colCount;
		int bottom = box[3] >> 8;
		if ( bottom > rowCount )
			bottom = rowCount;
		int top = box[1] >> 8;
		if ( top < 0 )
			top = 0;
		int left = box[0] >> 8;
		if ( left < 0 )
			left = 0;
		int bitIndex = colCount + 1;
		long rowMask = 1L << top * bitIndex;

		for ( ; top <= bottom; top++ )
		{
			for ( int column = left; column <= right; column++ )
				mask |= rowMask << column;
			rowMask <<= bitIndex;
		}
		return mask;
	}

	public static final short[] readActorBox ( int actorFlag, short[] actorBox )
	{
		// Copies words 10 to 13 of the actor's record.
		System.arraycopy ( sceneShorts, actorOffsets[actorFlag] + 10, actorBox, 0, 4 );
		return actorBox;
	}

	/**
	 * Grows box in place until it also encloses otherBox.
	 */
	public static final void unionBox ( short[] box, short[] otherBox )
	{
		box[0] = box[0] < otherBox[0] ? box[0] : otherBox[0];
		box[1] = box[1] < otherBox[1] ? box[1] : otherBox[1];
		box[2] = box[2] > otherBox[2] ? box[2] : otherBox[2];
		box[3] = box[3] > otherBox[3] ? box[3] : otherBox[3];
	}

	/**
	 * @param smooth 为真时平滑移动，否则直接跳到目标
	 */
	public static final void updateCamera ( boolean smooth )
	{
		// Turns the target centre into a top-left corner and keeps it inside the map; x ranges
		// from 0 to Camera.width − 177, so targetX 50 gives 0.
		int destinationX = targetX - 88;
		if ( destinationX < 0 )
			destinationX = 0;
		if ( destinationX >= Camera.width - 176 )
			destinationX = Camera.width - 176 - 1;

		int destinationY = targetY - 94;
		if ( destinationY < 0 )
			destinationY = 0;
		if ( destinationY >= Camera.height - 188 )
			destinationY = Camera.height - 188 - 1;

		// The camera moves only for scene types 1, 2 and 4, but cameraBox is refreshed either way.
		if ( testFlag ( (byte) 1 ) || testFlag ( (byte) 2 ) || testFlag ( (byte) 4 ) )
		{
			if ( smooth )
			{
				int moveX = destinationX - camX;
				int moveY = destinationY - camY;
				int absDx = moveX >= 0 ? moveX : -moveX;
				int absDy = moveY >= 0 ? moveY : -moveY;

				// 每帧最多移动30像素
				if ( absDx > absDy )
				{
					// Caps the larger axis at 30 px and scales the other axis by the slope in 8.8
					// fixed point. With dx 90 and dy 30, t = 7680 / 90 = 85 and moveY = 30 × 85 >>
					// 8 = 9; the camera then moves half of that, 15 and 4 px.
					if ( absDx > 30 )
					{
						int t = ( moveY << 8 ) / moveX;
						moveY = ( moveX = moveX > 0 ? 30 : -30 ) * t >> 8;
					}
				}
				else if ( absDx < absDy && absDy > 30 )
				{
					int t = ( moveX << 8 ) / moveY;
					moveX = ( moveY = moveY > 0 ? 30 : -30 ) * t >> 8;
				}

				camX += moveX / 2;
				camY += moveY / 2;

				// The crosshair is nudged by the same amount the camera moved.
				if ( testFlag ( (byte) 2 ) || testFlag ( (byte) 4 ) )
					crosshair.nudge ( moveX / 2, moveY / 2 );
			}
			else
			{
				camX = destinationX;
				camY = destinationY;

				// A jump rewrites the target to the clamped centre, so later smooth moves start
				// from a reachable point.
				targetX = destinationX + 88;
				targetY = destinationY + 94;
			}
		}
		// The view box is 176 × 188, the same height the effects clip to.
		cameraBox[0] = (short) camX;
		cameraBox[1] = (short) camY;
		cameraBox[2] = (short) ( camX + 176 );
		cameraBox[3] = (short) ( camY + 188 );
	}

	public static final void setCamera ( int paramX, int paramY )
	{
		targetX = paramX;
		targetY = paramY;
	}

	/**
	 * Draws the clipWidth × clipHeight region at clipX, clipY of img with its top-left corner at
	 * x, y, under one of eight transforms: 0 none; 1–3 rotations by 90, 180 and 270; 4 and 5 the
	 * manipulation values 8192 and 16384; 6 and 7 combinations of these. The clip is set to the
	 * region's on-screen size, with width and height swapped for quarter turns, and the image is
	 * offset so the chosen region lands inside the clip. The full-screen clip is restored at the
	 * end.
	 */
	public static final void drawImageRotated ( Graphics gfx, Image img, int clipX, int clipY, int clipWidth, int clipHeight, int x, int y, int anchor, int trans )
	{

		DirectGraphics directGfx = DirectUtils.getDirectGraphics ( gfx );

		switch ( trans )
		{
		case 0:
			gfx.setClip ( x, y, clipWidth, clipHeight );
			gfx.drawImage ( img, x - clipX, y - clipY, anchor );
			break;
		case 1:
			gfx.setClip ( x, y, clipHeight, clipWidth );
			directGfx.drawImage ( img, x - clipY, y - ( img.getWidth() - clipX - clipWidth ), anchor, 90 );
			break;
		case 2:
			gfx.setClip ( x, y, clipWidth, clipHeight );
			directGfx.drawImage ( img, x - ( img.getWidth() - clipX - clipWidth ), y - ( img.getHeight() - clipY - clipHeight ), anchor, 180 );
			break;
		case 3:
			gfx.setClip ( x, y, clipHeight, clipWidth );
			directGfx.drawImage ( img, x - ( img.getHeight() - clipY - clipHeight ), y - clipX, anchor, 270 );
			break;
		case 4:
			gfx.setClip ( x, y, clipWidth, clipHeight );
			directGfx.drawImage ( img, x - ( img.getWidth() - clipX - clipWidth ), y - clipY, anchor, 8192 );
			break;
		case 5:
			gfx.setClip ( x, y, clipWidth, clipHeight );
			directGfx.drawImage ( img, x - clipX, y - ( img.getHeight() - clipY - clipHeight ), anchor, 16384 );
			break;
		case 6:
			gfx.setClip ( x, y, clipHeight, clipWidth );
			// 8282 is 8192 + 90, and 8462 is 8192 + 270.
			directGfx.drawImage ( img, x - ( img.getHeight() - clipY - clipHeight ), y - ( img.getWidth() - clipX - clipWidth ), anchor, 8282 );
			break;
		case 7:
			gfx.setClip ( x, y, clipHeight, clipWidth );
			directGfx.drawImage ( img, x - clipY, y - clipX, anchor, 8462 );
			break;
		}
		gfx.setClip ( 0, 0, 176, 208 );
	}

	/**
	 * 分步加载关卡，返回进度(0-100)
	 * @return
	 */
	private static int stepLoading()
	{

	    // Debug frame stepping loads everything in a single frame.
	    if(Debug.frameStepping) {
			releaseLevel(true);
			Camera.load(level);
			loadAnims(level, prevLevel);
			loadScene(level);
			return 100;
		}
		// The work is spread over about 100 frames so the bar redraws between heavy steps: the old
		// level is released on the second call, the map loads at tick 14, animations at 59 and
		// scene data at 89, and counting then continues to 100.
		if ( loadTicks < 14 )
		{
			if ( loadTicks == 1 ){
				releaseLevel(true);
			}
			loadTicks++;
		}
		else if ( loadTicks < 15 )
		{
			Camera.load(level);
			loadTicks = 15;

		}
		else if ( loadTicks < 59 )
		{
			loadTicks++;
		}
		else if ( loadTicks < 60 )
		{
			loadAnims(level, prevLevel);
			loadTicks = 60;
		}
		else if ( loadTicks < 89 )
		{
			loadTicks++;
		}
		else if ( loadTicks < 90 )
		{
			loadScene(level);
			loadTicks = 90;
		}
		else if ( loadTicks < 100 )
		{
			loadTicks++;
		}
		return loadTicks;
	}

	/**
	 * Drops the scene tables and the map. true frees every animation; false frees only the ones
	 * unloadAnims selects from levelSnapshot and spawnIndex, and only when the config masks were
	 * loaded. The scene indexes return to −1.
	 */
	public static final void releaseLevel ( boolean flag)
	{
		sceneShorts = null;

		actorOffsets = null;

		actorSlots = null;

		actorMasks = null;

		Camera.release();

		if ( flag ) {
			for ( int i = 0; i < animSlots; i++ ) {
				if ( animations[i] != null ) {
					animations[i].release();
					animations[i] = null;
					System.out.println("" + i + "].");
				}
			}
		}
		else if ( configMasks != null )
			unloadAnims(levelSnapshot, spawnIndex);
		scripts = null;

		activeScene = -1;
		sceneSlot = -1;
		loadedScene = -1;
		System.gc();

	}

	public static final void loadConfig()
    {
        // config.bin layout: byte configCount, configCount + 1 int offsets into scenes.bin, byte
        // animSlots, 2 * configCount longs (two masks per level), byte classCount, then classCount
        // triples of bytes. Every count is read with the signed readByte, so each one must be 127
        // or less.
        DataInputStream in = null;

        try
        {
            in = new DataInputStream("".getClass().getResourceAsStream("/bin/config.bin"));

            /** 初始化配置总数**/
			configCount = in.readByte();
			configOffsets = new int[configCount + 1];

			for (int i = 0; i < configOffsets.length; i++) {
				configOffsets[i] = in.readInt();
			}
            animSlots = in.readByte();

            /** 动画容量  **/
			if ( animations == null )
				animations = new SpriteSheet[animSlots];

            /** 动画masks **/
			configMasks = new long[configCount << 1];
			for ( int i = 0; i < configMasks.length; i++ )
				configMasks[i] = in.readLong();
			classCount = in.readByte();

			classAnims = new byte[classCount];
			classDepths = new byte[classCount];
			classTypes = new byte[classCount];
			for ( int i = 0; i < classCount; i++ )
			{
				classAnims[i] = in.readByte();
				classDepths[i] = in.readByte();
				classTypes[i] = in.readByte();
			}

			in.close();
		}
		catch ( Exception e )
		{
			// On failure, the tables keep whatever was read before the exception, and messages
			// appear only when Debug.verbose is set.
			if ( Debug.verbose )
			{
				System.out.println ( "/bin/config.binis  failing Load" );
				e.printStackTrace();
			}
		}
	}

	/**
	 * 读取场景数据
	 * @param paramInt 场景索引
	 */
	private static void loadScene ( int paramInt )
	{
		DataInputStream localDataInputStream = null;
		try
		{
			// scenes.bin layout for level n, starting at configOffsets[n]: a short, the scene
			// flags as an int, a short, the actor count as a short, actorCount + 1 int byte
			// offsets, then the records as shorts.
			localDataInputStream = new DataInputStream ("".getClass().getResourceAsStream("/bin/scenes.bin"));

			//将输入流的偏移量设置为此场景
			localDataInputStream.skip ( configOffsets[paramInt] );

			localDataInputStream.readShort();

			// 读flag 的值.
			sceneFlags = localDataInputStream.readInt();
			localDataInputStream.readShort();
			//获取关卡角色数量
			actorCount = localDataInputStream.readShort();

			//为关卡创建角色插槽数组
			actorSlots = new short[actorCount];

			int[] arrayOfInt = new int[actorCount + 1];
			actorOffsets = new short[actorCount + 1];
			actorMasks = new long[actorCount];
			for ( int i = 0; i < arrayOfInt.length; i++ )
			{
				arrayOfInt[i] = localDataInputStream.readInt();
				// Byte offsets are halved into short indexes: offsets 0, 40 and 100 give
				// actorOffsets 0, 20 and 50, and a sceneShorts of 50 shorts.
				actorOffsets[i] = (short) ( arrayOfInt[i] >> 1 );
			}
			// The last offset is the total byte size of the records.
			sceneShorts = new short[ arrayOfInt[actorCount] >> 1 ];
			for ( int i = 0; i < sceneShorts.length; i++ )
                sceneShorts[i] = localDataInputStream.readShort();

			localDataInputStream.close();
		}
		catch ( Exception localException )
		{
			localException.printStackTrace();
		}
	}

	/**
	 * 加载新关卡需要而旧关卡没有的动画
	 * @param paramInt1 新关卡
	 * @param paramInt2 旧关卡
	 */
	public static final void loadAnims ( int paramInt1, int paramInt2 )
	{
		long l1 = 0;
		long l2 = 0;

		// (old ^ new) & new keeps only the bits the new level has and the old one lacks: old 1100
		// and new 1010 give 0110 & 1010 = 0010. With no previous level, every bit of the new masks
		// is kept.
		long l3 = ( paramInt2 == -1 ? 0 : configMasks[ ( paramInt2 << 1 )] ) ^ configMasks[ ( paramInt1 << 1 )];
		long l4 = ( paramInt2 == -1 ? 0 : configMasks[ ( paramInt2 << 1 ) + 1] ) ^ configMasks[ ( paramInt1 << 1 ) + 1 ];

		l3 &= configMasks[ ( paramInt1 << 1 )];
		l4 &= configMasks[ ( paramInt1 << 1 ) + 1];
		// Nothing is read when the new level needs no extra animations.
		if ( ( l3 != 0 ) || ( l4 != 0 ) )
		{
			DataInputStream localDataInputStream = null;

			try
			{

				 localDataInputStream = new DataInputStream ("".getClass().getResourceAsStream("/bin/animation.bin"));
				// animation.bin starts with a short count and count + 1 int offsets, followed by
				// the sheets back to back in slot order.
				int[] offsets = new int[ localDataInputStream.readShort() + 1];
				for ( int i = 0; i < offsets.length; i++ )
				{
					offsets[i] = localDataInputStream.readInt();
				}

				// Every slot is either read or skipped by its byte size, so the stream stays at
				// the start of the next slot.
				for ( int i = 0; i < animSlots; i++ )
				{
					long l5 = ( i < 64 ? l3 : l4 );


					// A needed slot that already holds a sheet is skipped rather than read again.
					if ( ( l5 & 1L << 63 - ( i < 64 ? i : i - 64 ) ) != 0 && animations[i] == null )
					{
						animations[i] = new SpriteSheet();
						animations[i] = SpriteSheet.read(localDataInputStream);
						System.out.println("DEBUG >>\u3000\tread animation[" + i + "].");
					}
					else
						localDataInputStream.skip(offsets[(i + 1)] - offsets[i]);
				}
				localDataInputStream.close();
			}
			catch ( Exception localException )
			{
				localException.printStackTrace();
			}
		}
	}

	/**
	 * The reverse of loadAnims: (first ^ second) & second frees the animations that the second
	 * level's masks name and the first level's masks do not. With −1 as the second level, nothing
	 * is freed. Every slot freed here must currently be loaded.
	 */
	public static final void unloadAnims ( int paramInt1, int paramInt2 )
	{
		long l1 = 0;
		long l2 = 0;

		long l3 = ( paramInt2 == -1 ? 0 : configMasks[ ( paramInt2 << 1 )] ) ^ configMasks[ ( paramInt1 << 1 )];
		long l4 = ( paramInt2 == -1 ? 0 : configMasks[ ( paramInt2 << 1 ) + 1] ) ^ configMasks[ ( paramInt1 << 1 ) + 1];

		l3 &= ( paramInt2 == -1 ? 0 : configMasks[ ( paramInt2 << 1 )] );
		l4 &= ( paramInt2 == -1 ? 0 : configMasks[ ( paramInt2 << 1 ) + 1] );

		for ( int i = 0; i < animSlots; i++ )
		{
			long l5 = ( i < 64 ? l3 : l4 );

			if ( ( l5 & 1L << 63 - ( i < 64 ? i : i - 64 ) ) != 0)
			{
				animations[i].release();
				animations[i] = null;
				System.out.println("DEBUG >>\u3000\tread animation[" + i + "].");
			}
		}
	}

    /**
     * 备份角色和场景数据
     */
	public static final void resetActorData()
	{
		// Takes a snapshot for restoreActorData. statBackup entries 0–17 take the controlled
		// actor's counters in modes 1, 2 and 4, and entries 18–24 take stats[0..6]. Each active
		// actor then writes its flags into its record, and the scene data is copied into
		// sceneBackup, which means sceneShorts must fit in 4000 shorts.
		for ( int i = 0; i < statBackup.length; i++ )
		{
			if ( i < 18 )
			{
				if ( mode == 1 )
					statBackup[i] = player.ActionCounter[i];
				else if  ( mode == 2 )
					statBackup[i] = crosshair.ActionCounter[i];
				else if ( mode == 4 ){
					statBackup[i] = crosshair.ActionCounter[i];
				}

			}
			else
			{
				statBackup[i] = stats[i - 18];
			}
		}

		for ( int i = activeHead; i >= 0; i = nextActive[i] )
		{
			// Flags 0x80000002 are cleared first; then WorkFlags masked with 0x300000FF are
			// written through PutRecord at index 2.
			actors[i].Set_Remove ( 0x80000002 );
			actors[i].PutRecord ( (short) 2, ( actors[i].WorkFlags & 0x300000FF ) );

		}

		// 备份场景数据
		System.arraycopy(sceneShorts, 0, sceneBackup, 0, sceneShorts.length);
	}

	public static final void restoreActorData()
	{
		// Returns every shell to the free list, then restores the scene data and counters; in
		// modes other than 1, 2 and 4 the actor counters are left as they are.
		initActorPool();

		//恢复场景数据
		System.arraycopy(sceneBackup, 0, sceneShorts, 0, sceneShorts.length);
		for ( int i = 0; i < statBackup.length; i++ )
		{
			if ( i < 18 )
			{
				if ( mode == 1 )
					player.ActionCounter[i] = statBackup[i];
				else if ( mode == 2 || mode == 4 )
					crosshair.ActionCounter[i] = statBackup[i];
			}
			else
			{
				stats[i - 18] = statBackup[i];
			}
		}
	}

	/**
	 * Music pauses on any hide. A running game in state 4 switches to pause, while the menu
	 * screens only remember to restart their music.
	 */
	public final void hideNotify()
	{
		SoundPlayer.pause();

		if ( state == 2 )
		{
			wasHidden = true;
			return;
		}
		if ( state == 4 )
		{
			wasShown = true;
			setState ( 6 );
		}
	}

	/**
	 * Only the menu case restarts music; a game paused by hideNotify stays in state 6.
	 */
	public final void showNotify()
	{

		if ( wasHidden )
		{
			SoundPlayer.play ( 0, -1 );
			wasHidden = false;
			return;
		}
		if ( wasShown )
		{
			wasShown = false;
		}
	}

	public static final void loadImage ( int index )
	{
		try
		{
			images[index] = Image.createImage ( "/bin/" + imageNames[index] + ".png" );
		}
		catch ( Exception localException )
		{
			localException.printStackTrace();
			// A failed load is printed and also reported through Debug.assertTrue.
			Debug.assertTrue ( false, ">>>>" + imageNames[index] + "<<<<< is created failed" );
		}
	}

	public static final void unloadImage ( int paramInt )
	{
		if ( images[paramInt] == null )
			return;
		images[paramInt] = null;
		Debug.assertTrue ( false, imageNames[paramInt] + "<<<<<<is sucesseful released" );
		System.gc();
	}


	/************************************************************************/
	/**                                                                   **/
	/**                              按键事件														  **/
	/**                                                                   **/
	/************************************************************************/

	public final void keyPressed(int keyCode)
	{
		int i = KeyInput.toAction(keyCode);

		// The key's action bits are ORed into held, so several keys can be down at once, and
		// keyReleased clears them again. Both handlers pass the full set to KeyInput.setKeys, and
		// paint picks it up through KeyInput.update.
		KeyInput.held |= i;
		if ( Debug.collisionDebug )
			System.out.print("press -----> ");
		KeyInput.setKeys ( KeyInput.held );
	}

	//释放
	public final void keyReleased(int keyCode)
	{
        KeyInput.held &= ~KeyInput.toAction(keyCode);

        if ( Debug.collisionDebug )
			System.out.print("release <----- ");
        KeyInput.setKeys ( KeyInput.held );
	}
	/************************************************************************/
	/**                                                                   **/
	/**                              绘制线															  **/
	/**                                                                   **/
	/************************************************************************/

	public static final void addLine ( int lineColor, int x1, int y1, int x2, int y2 )
	{
		// Lines beyond six per frame are dropped. Coordinates are in world pixels.
		if ( fxCount < 6 )
		{
			fxQueue[fxCount * 5] = lineColor;
			fxQueue[fxCount * 5 + 1] = x1;
			fxQueue[fxCount * 5 + 2] = y1;
			fxQueue[fxCount * 5 + 3] = x2;
			fxQueue[fxCount * 5 + 4] = y2;
			fxCount += 1;
		}
	}

	public static final void drawLines()
	{

		// Drains the queue newest first, shifting each line by the camera and clipping it to the
		// 188-px view.
		while ( fxCount > 0 )
		{
			fxCount -= 1;
			gfx.setClip ( 0, 0, 176, 188 );
			gfx.setColor ( fxQueue[fxCount * 5]);
			gfx.drawLine ( fxQueue[fxCount * 5 + 1] - camX, fxQueue[fxCount * 5 + 2] - camY,
					fxQueue[fxCount * 5 + 3] - camX, fxQueue[fxCount * 5 + 4] - camY );
		}
	}

	/************************************************************************/
	/**                                                                   **/
	/**                              屏幕效果														  **/
	/**                                                                   **/
	/************************************************************************/

	/**
	 * 竖条淡入淡出
	 * @param reverse
	 * @return 效果进行中返回true
	 */
	private static boolean drawFade(boolean reverse)
	{
		// Runs while frameCount is below 11, that is, in the first frames after a state change,
		// and blocks keys meanwhile. Eight black columns 22 px apart are drawn 2n px wide: reverse
		// uses n = 11 − frameCount, narrowing them from a solid 22 px down to 2 px, while forward
		// widens them from 0 to 20 px. Once the frames are over, both fade effects are switched
		// off.
		if (frameCount >= 0 && frameCount < 11)
		{
			int n;
			KeyInput.reset();

			gfx.setClip(0, 0, 176, 208);
			gfx.clipRect(0, 0, 176, 208);
			gfx.setColor(0x000000);

			n = reverse ? 11 - frameCount : frameCount;

			for ( int i = 0; i < 8; i++ )
			{
				gfx.fillRect(i * 22, 0, n * 2, 208);
			}
			return true;
		}
		setEffect(0, 3);
		setEffect(0, 2);
		return false;
	}

	/**
	 * Combines two bytes high byte first. The low byte is masked so its sign does not fill the
	 * high bits: (0x12, (byte) 0x80) gives 0x1280, not 0xFF80.
	 */
	public static final short toShort ( byte paramByte1, byte paramByte2 )
	{
		return (short) ( paramByte1 << 8 | paramByte2 & 0xFF );
	}

	public static final void drawBars()
	{
		// shakeDir 1, set by effect 8, counts shakeAmt down from 8 to 0 and then stops; −1, set by
		// effect 9, raises it by 2 per frame; 0 holds it at 0.
		if (shakeDir == 1) {
			shakeAmt--;
			if (shakeAmt < 0) {
				shakeAmt = 0;
				shakeDir = 0;
			}
		}
		else if (shakeDir == -1) {
			shakeAmt += 2;
		} else {
			shakeAmt = 0;
		}

		int shake = (shakeAmt > 8) ? 8 : shakeAmt;
		// At 0 the bars are 41 and 20 px high. At 8 both are 105 px, which together cover all 208
		// rows, so the edge lines are skipped.
		int topHeight = 41 + shake * 64 / 8;
		int bottomHeight = 20 + shake * 85 / 8;

		gfx.setClip(0, 0, 176, 208);
		gfx.setColor(0x0);

		gfx.fillRect(0, 0, 176, topHeight);
		gfx.fillRect(0, 208 - bottomHeight, 176, bottomHeight);

		if (shake != 8) {
			gfx.setColor(0x414141);
			gfx.drawLine(0, topHeight, 176, topHeight);
			gfx.drawLine(0, 208 - bottomHeight - 1, 176, 208 - bottomHeight - 1);

			gfx.setColor(0x6A6A6A);
			gfx.drawLine(0, topHeight + 1, 176, topHeight + 1);
			gfx.drawLine(0, 208 - bottomHeight - 2, 176, 208 - bottomHeight - 2);
		}
	}

	/************************************************************************/
	/**                                                                   **/
	/**                              瞄准轨迹															  **/
	/**                                                                   **/
	/************************************************************************/

	public static final void drawAim()
	{
		GameActor aim;

		player.GetWorldBox ( 2, GameActor.temp0 );

		// Centre of the box in 8.8 fixed point: (left + right) << 7 equals the midpoint << 8, so a
		// box from 100 to 120 gives 220 << 7 = 28160 = 110 << 8.
		aim = GameActor.SpawnAt ( 9, 44,
			  GameActor.temp0[0] + GameActor.temp0[2] << 7,
			  GameActor.temp0[1] + GameActor.temp0[3] << 7,
			  player.Be_Set( 0x80000001) );

		if ( aim != null )
		{
			aim.Launch();

			gfx.setClip ( 0, 0, 176, 188 );
			gfx.setColor ( 0xff0000 );

			// Simulates the temporary actor for up to ten updates and marks steps aimTick to
			// aimTick + 4, so the dashes creep along the path by one step per frame. The actor is
			// destroyed afterwards.
			for ( int i = 0; i < 10 && i <= aimTick + 4; i++ )
			{
				aim.Update();
				if ( i >= aimTick )
				{
					int aimX = ( aim.PosX >> 8 ) - camX;
					int aimY = ( aim.PosY >> 8 ) - camY;
					// Each mark is an L of two 2-px strokes pointing back against the velocity.
					gfx.drawLine ( aimX, aimY, aim.VelX > 0 ? aimX - 2 : aimX + 2, aimY );
					gfx.drawLine ( aimX, aimY, aimX, aim.VelY > 0 ? aimY - 2 : aimY + 2 );
				}
			}
			aimTick = ( aimTick + 1 ) % 10;
			aim.Destroy ( false );
		}
	}


	/**
	 * 按效果标志绘制所有屏幕效果
	 */
	public static final void drawPulse ( Graphics gfx )
	{
		// Draws every effect whose timer is above 0, in a fixed order, and then the transition;
		// dmgTimer, the hit-count window, also ticks down here once per frame. Effects 0 and 5
		// count their own timers down; on the frame a timer reaches 0, that effect switches off
		// and everything after it is skipped for that frame.
		if ( dmgTimer > 0 && --dmgTimer == 0 )
			dmgTimer = 0;

		if ( effectFlags[1] > 0 )
			drawSpotlight ( gfx );

		if ( effectFlags[0] > 0 )
		{
			// Effect 0 lasts aimCooldown frames, as set by addAttack.
			if ( --aimCooldown == 0 )
			{
				setEffect ( 0, 0 );
				return;
			}
			drawFlashB();
		}
		if ( effectFlags[2] > 0 )
			drawFade ( true );
		if ( effectFlags[3] > 0 )
			drawFade ( false );
		if ( effectFlags[4] > 0 )
			drawAim();
		if ( effectFlags[5] > 0 )
		{
			if ( --msgTimer == 0 )
			{
				msgTimer = 0;
				setEffect ( 0, 5 );
				return;
			}

			drawSnow ( gfx );
		}
		if ( effectFlags[6] > 0 )
			drawRain ( gfx );
		if ( effectFlags[7] > 0 )
			drawFlashA();
		if ( effectFlags[11] > 0 )
			drawSpotlightPulse();

		if ( effectFlags[8] > 0 || effectFlags[9] > 0)
			drawBars( );

		if ( effectFlags[10] > 0 )
			drawMessage ( gfx );

		// The transition is drawn last, over every effect.
		drawTransition ( gfx );
	}

	public static final void drawFlashB()
	{
		// From frameCount 11 on, alpha steps by 51 between 0 and 255 and turns around at either
		// end (0, 51, …, 255, 204, …), drawn as two red outlines.
		if ( frameCount >= 11 )
		{
			if ( flashUp )
				flashAlpha += 51;
			else
				flashAlpha -= 51;


			if ( flashAlpha == 255 || flashAlpha == 0 )
				flashUp = !flashUp;
			int color = ( flashAlpha << 24 ) | 0xFF0000;
			gfx.setClip ( 0, 0, 176, 188 );
			gfx.clipRect ( 0, 0, 176, 188 );
			directGfx.drawPolygon ( flashXs1, 0, flashYs1, 0, 4, color );
			directGfx.drawPolygon ( flashXs2, 0, flashYs2, 0, 4, color );
		}
	}

	/**
	 * Alpha rises by 21 per frame to 255, stays there for 6 frames, then falls by 17 per frame and
	 * ends effect 7 at 0: 13 frames up and 15 frames down.
	 */
	public static final void drawFlashA()
	{
		if ( flashUp )
			flashAlpha += 21;
		else
			flashAlpha -= 17;


		if ( flashAlpha >= 0xFF )
		{
			flashAlpha = 0xFF;
			flashCount++;
			if ( flashCount > 5 )
			{
				flashUp = false;
				flashCount = 0;
			}
		}
		if ( flashAlpha <= 0 )
		{
			flashUp = true;
			flashAlpha = 0;
			setEffect ( 0, 7 );
		}
		int color = ( flashAlpha << 24 ) | 0xFFFFFF;
		gfx.setClip ( 0, 0, 176, 188 );
		gfx.clipRect ( 0, 0, 176, 188 );

		directGfx.fillPolygon ( sweepXs, 0, sweepYs, 0, 4, color );
	}

	/**
	 * The same shape, capped at 63 with steps of 21: 21, 42, 63, held for 3 frames, then 42, 21
	 * and 0, when effect 11 ends.
	 */
	public static final void drawSpotlightPulse()
	{
		if ( flashUp )
			flashAlpha += 21;
		else
			flashAlpha -= 21;


		if ( flashAlpha >= 0x3F )
		{
			flashAlpha = 0x3F;
			flashCount++;
			if ( flashCount > 2 )
			{
				flashUp = false;
				flashCount = 0;
			}
		}
		if ( flashAlpha <= 0 )
		{
			flashUp = true;
			flashAlpha = 0;
			setEffect ( 0, 11 );
		}
		int color = ( flashAlpha << 24 ) | 0xFF0000;
		gfx.setClip ( 0, 0, 176, 188 );
		gfx.clipRect ( 0, 0, 176, 188 );

		directGfx.fillPolygon ( sweepXs, 0, sweepYs, 0, 4, color );
	}


	public static final void setEffect ( int time, int index )
	{
		// Indexes outside 0–18 are ignored.
		if ( index < 0 || index >= 19 )
			return;

		// Stores time as the effect's timer, and 0 stops the effect. Starting some effects also
		// sets other counters: 8 and 9 start the bars, 0 calls addAttack, 7 calls addHit, and 5
		// calls queueEffect(50).
		if ( time > 0 )
		{
			if ( index == 8 )
			{
				shakeDir = 1;
				shakeAmt = 8;
			}
			else if ( index == 9 )
				shakeDir = -1;
			else if ( index == 0 )
				addAttack();
			else if ( index == 7 )
				addHit();
			else if ( index == 11 )
			{   // do nothing.
			}
			else if ( index == 5 )
				queueEffect(50);
		}

		dmgTimerArr[index] = time;
	}

	public static final int[] getEffects()
	{
		// Returns the live array rather than a copy, so writes through effectFlags change the
		// timers.
		return dmgTimerArr;
	}

	public static final void clearEffects()
	{
		for ( int i = 0; i < dmgTimerArr.length; i++ )
			dmgTimerArr[i] = 0;
	}

	private static final void resetLevelStats()
	{
		// Clears the per-level counters 0–6. Counters 7–13 persist and are saved in RMS_GAME;
		// resetAllStats clears all 14.
		for (int i = 0; i < 7; i++)
		{
			stats[i] = 0;
		}
	}

	private static final void resetAllStats()
	{
		for (int i = 0; i < 14; i++)
		{
			stats[i] = 0;
		}
	}

	public static final int getKillCount()
	{
		return stats[1];
	}

	public static final int getCoins()
	{
		return stats[3];
	}

	public static final int getDeathCount()
	{
		return stats[4];
	}

	/************************************************************************/
	/**                                                                   **/
	/**                              统计															  **/
	/**                                                                   **/
	/************************************************************************/

	public static final void addAttack()
	{
		// A new effect 0 counts one event in stats[4], which reduces calcScore's 10-point term,
		// and starts a 150-frame window (100 on difficulty 0). Further calls inside the window
		// count nothing.
		if ( aimCooldown == 0 )
		{
			stats[4]++;

			aimCooldown = ( difficulty >= 1 ? 150 : 100 );
		}

		// hitTimer is set to 20 only when it is 0.
		if ( hitTimer == 0 )
			hitTimer = ( 20 );
	}

	public static final void addHit()
	{
		// Hits inside the window count once: on difficulty 0, a second hit 10 frames after the
		// first restarts the 30-frame window without counting.
		if ( dmgTimer == 0 )
			stats[2]++;

		dmgTimer = ( difficulty >= 1 ? 20 : 30 );
	}

	/**
	 * @param time 时间
	 */
	public static final void queueEffect(int time){
		// Counts stats[2] the way addHit does, but leaves dmgTimer unchanged, and sets the
		// effect-5 duration.
		if (dmgTimer == 0)
			stats[2]++;

		msgTimer = time;
	}

	/**
	 *  雪.
	 * @param gfx
	 */
	private static void drawSnow ( Graphics gfx )
	{
		Random random = new Random();

		//第一次调用时初始化粒子
		if ( !snowInit )
		{
			// The first call only seeds the particles and draws nothing.
			for ( int i = 0; i < particleCount; i++ )
			{
				// nextInt() can be negative, so % 100 yields −99 to 99 and a seed may start up to
				// a screen left of or above the view; the wrap in the loop below brings it back
				// into range.
				particleX[i] = ( ( random.nextInt() % 100 ) * 176 / 100 ) + camX;
				particleY[i] = ( ( random.nextInt() % 100 ) * 188 / 100 ) + camY;

				// Gives −1, 0 or 1.
				particleDir[i] = random.nextInt() % 2;

				particleKind[i] = (byte) ( random.nextInt() % 2 );

			}
			snowInit = true;
			return;
		}

		gfx.setColor ( 229, 227, 159 );

		if ( fxAnimate )
		{
			// When snowTimer runs out, a new non-zero wind between −51 and 51 is chosen, and the
			// timer is set to effectInterval plus a value from −7 to 7.
			if ( snowTimer > 1 )
				snowTimer--;
			else
			{
				snowTimer = effectInterval + ( random.nextInt() % 8 );
				snowWind = random.nextInt() % 52;
				while ( snowWind == 0 )
					snowWind = random.nextInt() % 52;
			}
		}

		// 显示粒子
		for ( int i = 0; i < particleCount; i++ )
		{

			 int temp = 0;

			if ( fxAnimate )
			{
				// Each particle falls 5 px per frame and drifts by its direction. The wrap keeps
				// its offset from the camera within 0…175 in x and 0…187 in y; for example, an x
				// offset of 178 becomes (178 + 176) % 176 = 2.
				particleX[i] = particleX[i] + particleDir[i];
				particleY[i] = particleY[i] + 5;

				// 粒子保持在屏幕范围内循环
				particleX[i] = ( ( particleX[i] - camX ) + 176 ) % 176 + camX;
				particleY[i] = ( ( particleY[i] - camY ) + 188 ) % 188 + camY;


				if ( snowTimer <= 1 )
				{
					// Values −9 to −7, about 3 in 19, give the particle a random ±1 drift; all
					// others follow the wind.
					if ( ( temp = ( random.nextInt() % 10 ) ) < -6 )
					{
						particleDir[i] = random.nextInt() % 2;
						while ( particleDir[i] == 0 )
							particleDir[i] = random.nextInt() % 2;
					}
					else
						particleDir[i] = snowWind;
				}
			}
			gfx.setClip ( 0, 0, 176, 208 );
			// A non-zero kind draws a single pixel, and kind 0 draws a 2 × 2 outline.
			if ( particleKind[i] != 0 )

				gfx.drawLine ( particleX[i] - camX, particleY[i] - camY,
						particleX[i] - camX, particleY[i] - camY );
			else
				gfx.drawRect ( particleX[i] - camX, particleY[i] - camY, 1, 1 );
		}
	}

	private static void drawRain ( Graphics gfx )
	{
		Random random = new Random();

		if ( !rainInit )
		{
			for ( int i = 0; i < rainCount; i++ )
			{
				// Drops start 8 px apart in x; positions beyond the view width are wrapped on the
				// first move.
				particleX[i] = i * 8;
				particleY[i] = ( ( random.nextInt() % 100 ) * 188 / 100 ) + camY;
				particleSpeed[i] = rainMinSpeed + random.nextInt() % 6;
				particleDir[i] = Math.abs ( ( rainSpeedBase + ( random.nextInt() % 5 ) ) );
				// Gives −5 to 5; kind 0 is a short, slow drop, and any other value a long, fast
				// streak.
				particleKind[i] = (byte) ( random.nextInt() % 6 );

			}
			rainInit = true;
			return;
		}

		gfx.setColor ( 167, 167, 167 );


		if ( fxAnimate )
		{
			// snowTimer is reloaded here only once it has run out.
			if ( snowTimer <= 1 )
			{
				snowTimer = effectInterval + ( random.nextInt() % 80 );
				snowWind = Math.abs ( ( random.nextInt() % 5 ) );
			}
		}

		for ( int i = 0; i < rainCount; i++ )
		{
			 int temp = 0;

			if ( fxAnimate )
			{
				//更新位置
				if ( particleKind[i] == 0 )
				{
					// Short drops move 5 px down and 3 px left per frame, and long streaks 7 px
					// down and 5 px left, which matches the slant they are drawn with.
					particleY[i] += 5;
					particleX[i] -= 3;
				}
				else
				{
					particleY[i] += 7;
					particleX[i] -= 5;
				}

				particleY[i] = ( ( particleY[i] - camY ) + 188 ) % 188 + camY;
				particleX[i] = ( ( particleX[i] - camX ) + 176 ) % 176 + camX;


				if ( ( temp = ( random.nextInt() % 10 ) ) > 8 )
					particleDir[i]++;
				if ( temp < 2 )
					particleDir[i]--;
				if ( particleDir[i] < 0 )
					particleDir[i] = 0;
				if ( particleDir[i] > 5 )
					particleDir[i] = 4;
			}

			if ( particleKind[i] == 0 )

				gfx.drawLine ( particleX[i] - camX, particleY[i] - camY,
						particleX[i] - camX - 1, particleY[i] - camY + 1 );
			else
				gfx.drawLine ( particleX[i] - camX, particleY[i] - camY,
						particleX[i] - camX - 7, particleY[i] - camY + 13 );
		}
	}

	public static final void drawSpotlight ( Graphics gfx )
	{
		if ( aimImage == null )
		{
			try
			{
				aimImage = Image.createImage ( "/bin/aim.png" );
			}
			catch ( IOException e )
			{
			}
		}

		gfx.setClip ( 0, 0, 176, 188 );
		gfx.setColor ( 0 );

		int i = 0;
		int j = 0;

		// Scope centre in screen pixels, from the cursor's 8.8 fixed-point position.
		int midX = ( GameActor.Cursor.PosX >> 8 ) - camX + 1;
        int midY = ( GameActor.Cursor.PosY >> 8 ) - camY;

		// One 52 × 52 region is drawn four times, once for each quarter.
		gfx.drawRegion ( aimImage, 124, 13, 52, 52, Sprite.TRANS_NONE, midX - 52, midY - 52, Graphics.TOP | Graphics.LEFT );
		gfx.drawRegion ( aimImage, 124, 13, 52, 52, Sprite.TRANS_MIRROR, midX, midY - 52, Graphics.TOP | Graphics.LEFT );
		gfx.drawRegion ( aimImage, 124, 13, 52, 52, Sprite.TRANS_ROT270, midX - 52, midY, Graphics.TOP | Graphics.LEFT );
		gfx.drawRegion ( aimImage, 124, 13, 52, 52, Sprite.TRANS_ROT180, midX, midY, Graphics.TOP | Graphics.LEFT );

		// Four black rectangles cover the view outside the 104 × 104 scope: the band above it, the
		// strips to its left and right, and the band below it.
		gfx.fillRect (0, 0, 176, midY - 52);
		gfx.fillRect (0, midY - 52, midX - 52, 104);
		gfx.fillRect (midX + 52, midY - 52, 176 - midX - 52, 104 );
		gfx.fillRect (0, midY + 52, 176, 188 - midY - 52);

	}


	/************************************************************************/
	/**                                                                    **/
	/**                               框                                 **/
	/**                                                                    **/
	/************************************************************************/

	public static final int addSlot ( int x, int y, int w, int h, int type, int color, int flag )
	{
		// Claims the first free box (type 0) and returns its index, or −1 when all four are busy.
		// The starting inset makes the box open from its centre: type 4 counts 1-px steps, w / 4 −
		// 1, while other types count 8-px steps, w / 2 / 8 − 1. For w = 160 that is 9 steps, or 72
		// px on each side, leaving a 16-px-wide box to start.
		int slotIndex = -1;
		for ( int i = 0; i < slotCount; i++ )
		{
			if ( slots[i][0] == 0 )
			{
				slots[i][0] = type;
				slots[i][1] = x;
				slots[i][2] = y;
				slots[i][3] = w;
				slots[i][4] = h;
				slots[i][5] = color;

				if ( slots[i][0] == 4 )
				{
					slots[i][6] = w / 4 - 1;
					slots[i][7] = h / 4 - 1;
				}
				else
				{
					slots[i][6] = ( ( w / 2 ) / 8 ) - 1;
					slots[i][7] = ( ( h / 2 ) / 8 ) - 1;
				}
				slots[i][8] = flag;
				slotIndex = i;
				break;
			}
		}
		return slotIndex;
	}

	public static final void flushSlots()
	{
		if ( slots == null )
			return;

		for ( int i = 0; i < slotCount; i++ )
		{
			// Open boxes start closing; boxes still opening are left as they are.
			if ( slots[i][0] == 1 )
				slots[i][0] = 3;
		}
	}

	public static final void drawSlots ( Graphics gfx )
	{

		gfx.setClip ( 0, 0, 176, 208 );

		if ( slots == null )
			return;

		for ( int i = 0; i < slotCount; i++ )
		{
			// Opening boxes shrink their insets by one step per animation step and become open at
			// 0. Closing boxes grow the insets back to the start value and then free the slot. A
			// type-4 box swings its 1-px inset in and out, with its flag giving the direction, and
			// is not freed here.
			switch ( slots[i][0] )
			{
				case 1:
					drawBox ( gfx, slots[i][1], slots[i][2], slots[i][3], slots[i][4], slots[i][5], 0 );
					// Counts open frames, so the text waits until the box has been fully open for
					// more than three frames.
					slotCounter++;
					if ( slotCounter > 3 )
						msgDone = true;
					break;
				case 2:
					// 展开
					slotCounter = 0;
					msgDone = false;
					// frameSkip steps run per frame, but only the last one is drawn.
					for ( int j = 0; j < frameSkip; j++ )
					{
						int insetX = slots[i][6] * 8;
						int insetY = slots[i][7] * 8;

						if ( j == frameSkip - 1 )
						{
							drawBox ( gfx, slots[i][1] + insetX, slots[i][2] + insetY, slots[i][3] - 2 * insetX, slots[i][4] - 2 * insetY, slots[i][5], 0 );
						}

						if ( slots[i][6] > 0 )
							slots[i][6] -= 1;
						if ( slots[i][7] > 0 )
							slots[i][7] -= 1;
						if ( slots[i][6] == 0 && slots[i][7] == 0 )
							slots[i][0] = 1;
					}
					break;
				case 3:
					// 收起
					slotCounter = 0;
					msgDone = false;
					for ( int j = 0; j < frameSkip; j++ )
					{
						int insetX = slots[i][6] * 8;
						int insetY = slots[i][7] * 8;

						if ( j == frameSkip - 1 )
						{
							drawBox ( gfx, slots[i][1] + insetX, slots[i][2] + insetY, slots[i][3] - 2 * insetX, slots[i][4] - 2 * insetY, slots[i][5], 0 );
						}

						if ( slots[i][6] < ( ( slots[i][3] / 2 ) / 8 ) - 1 )
							slots[i][6] += 1;
						if ( slots[i][7] < ( ( slots[i][4] / 2 ) / 8 ) - 1 )
							slots[i][7] += 1;

						if ( slots[i][6] == ( ( slots[i][3] / 2 ) / 8 ) - 1 && slots[i][7] == ( ( slots[i][4] / 2 ) / 8 ) - 1 )
							slots[i][0] = 0;
					}
					break;
				case 4:
					slotCounter = 0;
					// Changes the step count for every box, not only this one.
					frameSkip = 3;
					if ( slots[i][8] == 0 )
					{
						for ( int j = 0; j < frameSkip; j++ )
						{
							int insetX = slots[i][6];
							int insetY = slots[i][7];

							if ( j == frameSkip - 1 )
							{
								drawBox ( gfx, slots[i][1] + insetX, slots[i][2] + insetY, slots[i][3] - 2 * insetX, slots[i][4] - 2 * insetY, slots[i][5], slots[i][0] );
							}

							if ( slots[i][6] < ( slots[i][3] / 4 ) - 1 )
								slots[i][6] += 1;
							if ( slots[i][7] < ( slots[i][4] / 4 ) - 1 )
								slots[i][7] += 1;

							if ( slots[i][6] == ( slots[i][3] / 4 ) - 1 && slots[i][7] == ( slots[i][4] / 4 ) - 1 )
								slots[i][8] = 1;
						}
					}
					else
					{
						for ( int j = 0; j < frameSkip; j++ )
						{
							int insetX = slots[i][6];
							int insetY = slots[i][7];

							if ( j == frameSkip - 1 )
							{
								drawBox ( gfx, slots[i][1] + insetX, slots[i][2] + insetY, slots[i][3] - 2 * insetX, slots[i][4] - 2 * insetY, slots[i][5], slots[i][0] );
							}

							if ( slots[i][6] > 0 )
								slots[i][6] -= 1;
							if ( slots[i][7] > 0 )
								slots[i][7] -= 1;

							if ( slots[i][6] == 0 && slots[i][7] == 0 )
								slots[i][8] = 0;
						}
					}
					break;
			}
		}
	}

	public static final void drawBox ( Graphics gfx, int fillX, int fillY, int width, int height, int color, int option )
	{
		// Option 4 draws nothing, and type-4 boxes pass their type as the option. Otherwise, the
		// rectangle is filled with a fixed ARGB colour through DirectGraphics and framed by a
		// two-tone border 3 and 4 px outside it.
		if ( option != 4 )
		{
			DirectGraphics directGfx = DirectUtils.getDirectGraphics( gfx );

			int[] xArray = new int[4];
			int[] yArray = new int[4];

			xArray[0] = fillX;
			yArray[0] = fillY;

			xArray[1] = fillX + width;
			yArray[1] = fillY;

			xArray[2] = fillX + width;
			yArray[2] = fillY + height;

			xArray[3] = fillX;
			yArray[3] = fillY + height;

			directGfx.fillPolygon( xArray, 0, yArray, 0, 4, 1337903564);

			gfx.setColor ( 0x888888 );
			gfx.drawLine ( fillX, fillY - 4, fillX + width, fillY - 4);
			gfx.drawLine ( fillX, fillY + height + 3, fillX + width, fillY + height + 3);
			gfx.drawLine ( fillX - 4, fillY, fillX - 4, fillY + height);
			gfx.drawLine ( fillX + width + 3, fillY, fillX + width + 3, fillY + height);

			gfx.setColor ( 0xD8D8D8 );
			gfx.drawLine ( fillX, fillY - 3, fillX + width, fillY - 3);
			gfx.drawLine ( fillX, fillY + height + 2, fillX + width, fillY + height + 2);
			gfx.drawLine ( fillX - 3, fillY, fillX - 3, fillY + height);
			gfx.drawLine ( fillX + width + 2, fillY, fillX + width + 2, fillY + height);
		}
	}

	/**
	 * 按宽度和 '|' 分行
	 */
	public static final String[] wrapText ( String sentence, Font font, int maxWidth )
	{
		Vector lines = new Vector ( 10, 5 );
		int lineCount = 0;
		StringBuffer buf = new StringBuffer();
		int len = sentence.length();
		int count = 0;
		int i;

		for ( i = 0; i < len; i++ )
		{
			char ch = sentence.charAt (i);
			// '|' forces a break, so "ab|cd" gives "ab" and "cd", and a leading '|' gives an empty
			// first line.
			if ( ch == '|' )
			{
				lines.addElement (buf.toString());
				buf.delete ( 0, buf.length() );
			}
			else
			{
				int w = font.stringWidth ( buf.toString() );

				// Breaks before the character that would overflow, even inside a word: with 6-px
				// characters and maxWidth 30, "abcdefg" gives "abcde" and "fg".
				if ( w + font.charWidth ( ch ) > maxWidth )
				{
					lines.addElement ( buf.toString() );
					buf.delete ( 0, buf.length() );
				}

				buf.append( ch );
			}
		}
		if ( i == len && buf.length() > 0 )
			lines.addElement ( buf.toString() );

		if ( ( count = lines.size() ) > 0 )
		{
			String[] array = new String[count];
			for ( int k = 0; k < count; k++ )
			{
				array[k] = (String) lines.elementAt(k);
			}

			return array;
		}

		// An empty sentence returns null, not an empty array.
		return null;
	}

	public static final void drawText ( String text, int x, int y, int color, int border, int anchor )
	{
        // An x of −1 centres the text on the 176-px screen.
        if(x == -1) x = (176 - MessageFont.font.stringWidth(text)) / 2;

		gfx.setFont ( MessageFont.font );
		gfx.setClip ( 0, 0, 176, 208 );

		// A negative border skips the outline; otherwise, four copies shifted by one pixel form
		// it.
		if ( border >= 0 )
		{
			gfx.setColor ( border );
			gfx.drawString ( text, x + 1, y, anchor );
			gfx.drawString ( text, x - 1, y, anchor );
			gfx.drawString ( text, x, y + 1, anchor );
			gfx.drawString ( text, x, y - 1, anchor );
		}
		gfx.setColor ( color );
		gfx.drawString ( text, x, y, anchor );
	}

	/**
	 * Lines are spaced MessageFont.lineHeight apart, and all use the same anchor.
	 */
	public static final void drawTextLines ( String[] text, int x, int y, int color, int border, int anchor )
	{
		for ( int i = 0; i < text.length; i++ )
			drawText ( text[i], x, y + MessageFont.lineHeight * i, color, border, anchor );
	}


	/************************************************************************/
	/**                               对话框                                 **/
	/************************************************************************/

	public static final void showMessage ( String[] args, int x, int y, int w, int h )
	{
		// New text is taken only when no message box is held and the last box is not reported
		// open. It opens a type-2 box with flag 3 and turns on effect 10, so drawPulse calls
		// drawMessage. If no box is free, msgSlot stays −1 and a later call can try again.
		if ( !msgDone && msgSlot == -1 )
		{
			msgSlot = addSlot ( x, y, w, h, 2, 3231359, 3 );
			msgX = x;
			msgY = y;
			msgW = w;
			messages = args;

			setEffect ( 1, 10 );
		}
	}

	/**
	 * 绘制对话框和文字
	 * @param gfx
	 */
	public static final void drawMessage( Graphics gfx )
	{
		int centerX = msgX + msgW / 2;
		int textY = msgY + 4;

		// Text appears only after the box reports fully open. About 50 frames later the box starts
		// closing and the slot is given up, and msgDone returns to false once the closing box is
		// drawn.
		drawSlots( gfx );

		if ( msgDone ) {
			drawTextLines ( messages, centerX, textY, 0x00FF00, 0, Graphics.TOP | Graphics.HCENTER );

			if ( msgTicks == -1 )
				msgTicks = 50;
			if ( msgTicks > 0 )
				msgTicks--;
			else {
				flushSlots();
				msgSlot = -1;
				msgTicks = -1;
			}
		}
	}


	/************************************************************************/
	/**                                                                   **/
	/**                               存取数据																**/
	/**                                                                   **/
	/************************************************************************/

	/**
	 *
	 * @param key 记录名
	 * @param recordId 记录id
	 * @param buffer 字节数组流
	 * @param dos 数据流
	 * @return
	 * @throws Exception
	 */
	private static byte[] serialize(String key, int recordId, ByteArrayOutputStream buffer, DataOutputStream dos) throws Exception
	{
		// RMS_GAME layout: int gold, the levelProgress bytes, a short card count followed by the
		// cards, the save slots as shorts, then stats[7..13] as shorts. deserialize must read the
		// same order. Unknown keys return null.
		byte[] bytes = null;

		//存取游戏数据
		if ( key.equals( "RMS_GAME" ) )
		{
			System.out.println("-------write DB_NAME_GAME--------");
			dos.writeInt(gold);

			dos.write( GameUI.levelProgress );
			dos.writeShort( GameUI.itemFlags.length );
			for (int i = 0; i < GameUI.itemFlags.length; i++)
				dos.writeShort(GameUI.itemFlags[i]);

			// deserialize reads exactly four shorts here, so getSlots must hold four.
			short[] object = GameUI.getSlots();
			for ( int i = 0; i < object.length; i++ )
				dos.writeShort(object[i]);
			for (int i = 0; i < 7; i++) {
				dos.writeShort((short) MainCanvas.stats[7 + i]);
			}
			bytes = buffer.toByteArray();
		}
		else if ( key.equals( "RMS_CONFIG" ) )
		{
			// RMS_CONFIG holds a version int, the sound and vibration booleans and the difficulty
			// int, which deserialize reads back in the same order.
			dos.writeInt ( recordVersion );
			dos.writeBoolean( soundOn );
			dos.writeBoolean( vibrateOn );
			dos.writeInt( difficulty );
			bytes = buffer.toByteArray();
		}
		else if ( key.equals( "RMS_PASS_GAME" ) )
		{
			// RMS_PASS_GAME stores an empty record.
			bytes = buffer.toByteArray();
		}
		return bytes;
	}
	//读取游戏数据
	private static boolean deserialize(String key, int recordId, DataInputStream dis) throws Exception
	{
		// Fields are read in exactly the order serialize wrote them. A key other than these two
		// reads nothing and still returns true.
		if ( key.equals( "RMS_GAME" ) )
		{
			gold = dis.readInt();
			dis.read( GameUI.levelProgress );
			// The card count in the record must not exceed GameUI.itemFlags.length.
			short cardCount = dis.readShort();
			for ( int i = 0; i < cardCount; i++ )
				GameUI.itemFlags[i] = dis.readShort();

			// Reads exactly four slot shorts.
			short[] charSlots = new short[4];
			for ( int i = 0; i < charSlots.length; i++ )
				charSlots[i] = dis.readShort();
			GameUI.setSlots(charSlots );
			for ( int i = 0; i < 7; i++ )
				stats[7 + i] = dis.readShort();
		}
		else if ( key.equals( "RMS_CONFIG" ) )
		{
			recordVersion = dis.readInt();
			soundOn = dis.readBoolean();
			vibrateOn = dis.readBoolean();
			difficulty = dis.readInt();
		}

		return true;
	}

	public static final boolean[] loadSaveData()
	{
		// Cleared first, so a missing record reports false.
		saveOk[0] = false;
		byte[] result = readRecord( "RMS_GAME", 1);

		if ( result != null )
		{
			saveOk[0] = true;
            // The record must hold at least 16 bytes. They are copied as raw bytes, not parsed.
            System.arraycopy( result, 0, saveBytes[0], 0, saveBytes[0].length );
		}
		return saveOk;
	}

	public static final boolean saveRecord( String key, int recordId )
	{
		try
		{
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// An exception from serialize is printed and turned into false.
			byte[] outputBytes = serialize( key, recordId, buffer, new DataOutputStream ( buffer ) );

			writeRecord( key, recordId, outputBytes );

			buffer.close();
			return true;
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			return false;
		}
	}

	public static final boolean loadRecord( String key, int recordId )
	{
		boolean result = false;

		try
		{
			// A missing store or record returns false without reading anything.
			byte[] inputBytes = readRecord( key, recordId);
			if ( inputBytes == null )
				return false;
			DataInputStream dis = new DataInputStream( new ByteArrayInputStream( inputBytes ) );

			result = deserialize( key, recordId, dis );

			dis.close();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	public static final void deleteRecord(String key)
	{
		try
		{
			// Errors such as a missing store are ignored.
			RecordStore.deleteRecordStore(key);
		}
		catch (Exception e)
		{
			return;
		}
	}
	//存储数据
	private static boolean writeRecord( String key, int recordId, byte[] outputBytes )
	{
		RecordStore rms = null;
		try
		{
			// Opening with true creates the store when it is absent.
			rms = RecordStore.openRecordStore(key, true);

			if (rms == null)
				return false;
			// Record ids start at 1, and setRecord needs an existing id, so a new store gets
			// one-byte placeholder records until recordId exists. For id 1, one placeholder is
			// added and then overwritten.
			while (rms.getNumRecords() < recordId)
				rms.addRecord(new byte[]{0}, 0, 1);

			rms.setRecord(recordId, outputBytes, 0, outputBytes.length);
			rms.closeRecordStore();
			return true;
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		return false;
	}

	// 加载数据
	private static byte[] readRecord( String key, int recordId )
	{
		RecordStore rms = null;
		byte[] data = null;
		try
		{
			// Opening with false does not create a missing store; the open then throws, and the
			// catch turns that into null.
			rms = RecordStore.openRecordStore( key, false);
			if ( rms == null || rms.getNumRecords() < recordId)
				return null;
			data = rms.getRecord( recordId);
			rms.closeRecordStore();
		}
		catch ( Exception e )
		{
			System.out.println(">>readRMSBytes(): " + e.toString());
			data = null;
		}
		return data;
	}


	private static final void applyMode()
	{
		// Bit 1 takes priority over bit 2, and bit 2 over bit 4.
		if ( testFlag ( (byte) 1 ) )
			setMode ( (byte) 1 );
		else if ( testFlag ( (byte) 2 ) )
			setMode ( (byte) 2 );
		else if ( testFlag ( (byte) 4 ) )
			setMode ( (byte) 4 );

		// Mode 2 loads both images.
		if ( mode == 2 )
		{
			loadModeA();
		}
	}

	private static final void releaseMode()
	{

		if ( mode == 2 )
		{
			releaseModeA ();
		}
	}

	private static void setMode ( byte mode )
	{
		MainCanvas.mode = mode;
	}

	private static void loadModeA()
	{

		loadImage ( 0 );
		loadImage ( 1 );

	}

	private static void releaseModeA()
	{
		unloadImage ( 0 );
		unloadImage ( 1 );
	}

	/************************************************************************/
	/**                                                                    **/
	/**                           分组角色                                 **/
	/**                                                                    **/
	/************************************************************************/
	public static final void setCameraTo ( GameActor actor )
	{
		if ( actor == null )
			return;

		// PosX and PosY are 8.8 fixed point. Only the target changes here; updateCamera moves the
		// view.
		int newX = ( actor.PosX >> 8 );
		int newY = ( actor.PosY >> 8 );

		targetX = newX;
		targetY = newY;
	}

	private static void drawHudGroup ( int sceneIndex )
	{
		// Markers are appended to groupMarkers, which loadImageSet has just replaced.
		findGroupActors();
		clearGroup();
		// A new level starts from its first group, whichever group the last one ended in.
		if ( sceneIndex == 0 )
			resetGroup();

		// levelParam 1 steps groupId back by one. The next updateGroup finds every slot empty,
		// steps it forward again and reloads the same group. With 0, groupId starts at −1, so the
		// first group loaded is group 0.
		if ( sceneIndex == 1 )
		{
			decGroup();
		}
	}

	private static void decGroup()
	{
		groupId--;
	}

	private static void findGroupActors()
	{
		int i;
		// Scene actors of type 78 are group markers, and their indexes are kept as strings in
		// groupMarkers.
		short groupCount = 0;
		// Scans from the last actor down, so markers are stored in descending index order.
		for ( i = actorCount - 1; i >= 0; i-- )
		{
			if ( GameActor.GetClassID( i ) == 78 )
			{
				groupMarkers.addElement( Integer.toString( i ) );
				groupCount++;
			}
		}
		MainCanvas.groupCount = groupCount;
	}

	private static void loadGroupData()
	{
		for ( int i = 0; i < groupMarkers.size(); i++ )
		{
			int groupIndex = Integer.parseInt( (String) groupMarkers.elementAt( i ) );
			short[] data = GameActor.GetParams( groupIndex );

			// The marker whose first parameter equals groupId defines the group: the camera point
			// is the marker position plus params 1–2, and the members are params 3–17. When no
			// marker matches, slotArr stays empty and the next frame moves on to the following
			// group.
			if ( data[0] == groupId )
			{
				System.out.println( "CURRENT_GROUP_ID = " + groupId );
				short[] result = GameActor.GetPosition( groupIndex );

				groupCamera[0] = (short) ( data[1] + result[0] );
				groupCamera[1] = (short) ( data[2] + result[1] );
				System.out.println( "x, y = " + result[0] + " " + result[1] );
				System.arraycopy( data, 3, slotArr, 0, slotArr.length );
				return;
			}
		}
	}

	private static void updateGroup()
	{
		boolean finished = true;

        // Each frame, a member that is not yet active is spawned on the frame where groupPos
        // equals its GetLimit value, using the 17 words readBox copies from its record.
        for ( int i = 0; i < slotArr.length; i++ )
        {
            if ( slotArr[i] == -1 )
            	continue;

            finished = false;

            short actorIndex = slotArr[i];
            short index = GameActor.GetLimit( actorIndex );
            short actorSlotIndex;
            if ( groupPos == index && ( actorSlotIndex = actorSlots[ actorIndex ] ) < 0 )
            {
            	GameActor actor = spawnActor ( actorIndex, false );
            	if ( actor != null )
            		actor.ResetWith( readBox( actorIndex ) );
            }
        }

        // The group is over when every entry is −1, for example after releaseSlot has cleared them
        // all. Past the last group, the mission ends as won in state 8.
        if ( finished )
        {
        	groupPos = 0;
        	groupId++;

        	if ( groupId >= groupCount)
        	{
        		resetGroup();
        		setMissionLost( false);
        		setState ( 8 );
        		System.out.println("level over!!!");
        		return;
        	}
        	loadGroupData();
        }
        // groupPos counts frames within the group; on the frame after a group loads, it is 1.
        groupPos++;
	}

	private static void clearGroup()
	{
		for ( int i = 0; i < slotArr.length; i++ )
			slotArr[i] = -1;
	}

	public static final void releaseSlot( int npcId )
	{
		// Only the first entry holding npcId is cleared.
		for ( int i = 0; i < slotArr.length; i++ )
		{
			if ( slotArr[i] != -1 )
			{
				if ( npcId == slotArr[i] )
				{
					clearSlot ( i );
					System.out.println("release OK\uff01\uff01\uff01\uff01");
					return;
				}
			}
		}
	}

	private static void clearSlot( int slotIndex )
	{
		slotArr[slotIndex] = -1;
	}

	/**
	 * Returns to the state before the first group: no members, no camera point, and groupId −1.
	 */
	private static void resetGroup()
	{
		clearGroup();
		groupCamera = new short[2];
		groupPos = 0;
		groupId = -1;
	}

	public static final GameActor findTarget()
	{
		short[] aimBox;
		short[] shapeBox;
		short slotIndex;
		GameActor actor = null;
		GameActor candidate;

		aimBox = crosshair.getAttackBox();
		// Mode 2 returns the first group member, in slot order, that is alive (status not 4, 5 or
		// 6) and overlaps the aim box. Mode 4 scans all active actors and returns the last
		// overlapping target. Other modes return null.
		if ( getMode() == 2 )
		{
			for ( int i = 0; i < slotArr.length; i++ )
			{
				if ( ( slotIndex = slotArr[i] ) >= 0 && actorSlots[slotIndex] >= 0
						&& ( candidate = actors[ actorSlots[ slotIndex ] ] ).Status != 4 && candidate.Status != 5 && candidate.Status != 6 )
				{
					shapeBox = new short[4];

					candidate.GetWorldBox( 1, shapeBox );
					if ( MathUtil.intersects ( shapeBox, aimBox ) )
						return candidate;
				}
			}
		}
		else if ( getMode() == 4 )
		{
			for ( int i = activeHead; i != -1; i = nextActive[i] )
			{
				candidate = actors[i];

				// In mode 4, classTypes bit 1 marks the types that can be targets.
				if ( ( classTypes[candidate.ClassID] & 1 ) != 0 && candidate.GetHP() > 0 && candidate.Be_Set( 0x80000008 ) )
				{
					shapeBox = new short[4];
					candidate.GetWorldBox( 1, shapeBox );
					if ( MathUtil.intersects( shapeBox, aimBox ) )
					{
						actor = candidate;
					}
				}
			}
		}
		return actor;
	}

	public static final void updateTargets()
	{
		short slotIndex;
		GameActor actor;

		// Kills every active, living member of the current group.
		for ( int i = 0; i < slotArr.length; i++ )
		{
			slotIndex = slotArr[i];
			if ( slotIndex >= 0 && actorSlots[slotIndex] >= 0 )
			{
				actor = actors[ actorSlots[ slotIndex ] ];

				if ( actor == null || actor.Status == 4 || actor.Status == 5 || actor.Status == 6 )
					continue;

				actor.Kill();
			}
		}
		// Mode 4 has no groups, so the grenade kills every live target that findTarget could pick.
		for ( int i = activeHead; getMode() == 4 && i != -1; i = nextActive[i] )
		{
			if ( ( classTypes[actors[i].ClassID] & 1 ) != 0 && actors[i].GetHP() > 0 )
				actors[i].Kill();
		}
	}

	/**
	 * Works like updateActors, except that fire-type scene actors are never activated by view and,
	 * in type-2 scenes, the group spawner runs before actors update. The camera follows the mode's
	 * target through syncCamera.
	 */
	public static final void updatePlayObjects()
	{
		boolean isSkip;

		short flags;
		boolean active;
		short slotIndex;
		GameActor actor;

		long screenBox = buildMask ( cameraBox );

		// 检查角色是否应该被激活
		for ( int i = actorCount - 1; i >= 0; i-- )
		{
			// Fire-type scene actors are neither spawned nor retired here.
			if ( !( isSkip = Shooter.isFireType( i ) ) )
			{
				flags = sceneShorts[2 + actorOffsets[i]];
				active = checkHit ( flags, screenBox, i, mode);

				slotIndex = actorSlots[i];

				if ( active )
				{
					if ( slotIndex < 0 && ( actor = spawnActor( i, false ) ) != null )
					{
						actor.Reset();
					}
				}
				else
				{
					// 遣散角色
					if ( slotIndex >= 0 && ( actor = despawnActor( slotIndex ) ) != null )
					{
						actor.OnRemove();
					}
					if ( ( flags & 0x12) == 18 )
					{
						GameActor.PutRecordShared( i, (short) (0x4000 | 2), flags & ~2 );
					}
				}
			}
		}

		if ( testFlag( (byte) 2 ) )
			updateGroup();
		boolean successfulChangeScene = sceneSlot >= 0 && activeScene >= 0;

		for ( int i = activeHead; i >= 0; i = drawCursor )
		{
			drawCursor = nextActive[i];
			actor = actors[i];
			actor.UpdateAnimation();
			if ( successfulChangeScene && actor.NextActionID >= 0 )
				actor.PlayScript();
			else
				actor.Update();
		}

		if ( activeScene < 0 )
			syncCamera();

		Camera.update( camX, camY, needRefresh );
		needRefresh = false;
	}

	public static final void syncCamera()
	{
		if ( mode == 2 )
		{
			// (0, 0) means no group camera point is set, so the camera stays where it is.
			if ( groupCamera[0] == 0 && groupCamera[1] == 0 )
				return;

			setCamera( groupCamera[0], groupCamera[1] );
			updateCamera( true );
			return;
		}
		// Mode 4 follows cameraTarget; when it is null, the target does not change.
		if ( mode == 4 )
		{
			setCameraTo( cameraTarget );

			updateCamera( true );
		}
	}

	private static boolean checkHit ( int flags, long screenBox, int actorIndex, int mode )
	{
		long f0 = flags & 4;
		long f1 = actorMasks[actorIndex] & screenBox;
		boolean isInView = MathUtil.intersects ( cameraBox, GameActor.GetArea( actorIndex, GameActor.temp0 ) );

		// The same test as in updateActors: flag 4, or cell overlap together with a true box
		// intersection. The exact test runs even when flag 4 already decides the result.
		boolean localTmp = (f0 == 4L ) || (( f1 != 0L && isInView ));
		return localTmp;
	}

	private static short[] readBox( int paramInt2 )
	{
		short[] arrayOfShort1 = new short[17];
		// The block starts at word 14 and is 17 shorts long, so each record must reach at least
		// word 30.
		int j = actorOffsets[paramInt2] + 14;
		System.arraycopy ( sceneShorts, j, arrayOfShort1, 0, arrayOfShort1.length );
		return arrayOfShort1;
	}

}
