/*
 * Runs the game on one full-screen MIDP canvas. The constructor parses the packed header in
 * /res.png into section offsets, string tables and sprite tables, preloads the title artwork and
 * then starts a thread. That thread's run() plays the splash or logo intro, loads menu assets
 * behind a progress bar, and then loops at most once every 60 ms, dispatching on the static mode
 * field. Key events are buffered into pendingKey and consumed through pollKey, which the blocking
 * menu loops and updateGameplay read. paint() draws what the current mode needs and then stacks
 * the overlays. Images are loaded from /<id>.png on demand and freed through per-image reference
 * counts that loadShapes and releaseVector keep.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameCanvas extends Canvas implements Runnable {
	/**
	 * Shared ARGB scratch array; updateImageRefs fills it with the pixels of image bigImageIndex
	 * to build translucent copies, and run() replaces it with a 48×48 buffer after the splash.
	 */
	static int[] pixelBuffer;
	protected GameView renderer;
	private String resPath = "/res.png";
	private String uiPath = "/resUI.bin";
	private String dataSetsPath = "/resDataSets.bin";
	String filesPath = "/resFiles.bin";
	private String imagePath = "/resimg.png";
	protected String launchUrl;
	protected Vector messageList = new Vector();
	protected Image[] images;
	Image[] bigImages;
	/**
	 * When the image with this id is loaded, updateImageRefs also builds the 13 translucent copies
	 * held in bigImages.
	 */
	int bigImageIndex = 231;
	public String[] stageLines;
	public int[][] stageTable;
	int lastKeyCode = -1;
	private boolean running = true;
	protected static long startTimeA = 0L;
	protected static long startTimeB = 0L;
	protected static byte startMode = 0;
	protected int scrollX = 0;
	protected int offsetX = 0;
	protected int offsetY = 0;
	protected byte platformState = -1;
	protected byte pendingState = -1;
	public boolean soundOn = false;
	public byte keyRepeatCount = 0;
	public boolean paused = false;
	protected final int frameBudget = 25000;
	protected final int frameStep = 1000;
	public byte startChoice = 0;
	public static byte currentStage = 0;
	public static boolean started = false;
	public boolean showLogo = true;
	public boolean vibrateOn = true;
	protected boolean loadingDone = false;
	public byte difficulty = 1;
	public byte hintTimer = 0;
	public boolean introActive = true;
	byte fadeLevel = 0;
	public byte pauseFlag = 0;
	public byte actionCode = 0;
	protected int selectedIndex = 0;
	/**
	 * One signed byte per image id; an image stays loaded while its count is above zero, and
	 * updateImageRefs with bit 1 set drops every image whose count is zero or below.
	 */
	protected byte[] imageRefCounts;
	/**
	 * Filled from the /res.png header: the length of row 3 sets the image count, row 4 holds
	 * section offsets into /resUI.bin for loadShapes, row 1 holds offsets into /resDataSets.bin
	 * for loadTextTable, and the length of row 5 sizes GameScreen2.
	 */
	protected int[][] sectionOffsets;
	protected int[] boxWords;
	protected int[] palette = new int[] {
			11420959, 16762706, 3482890, 7626813, 16771673,
	};
	protected int[] spritePartsData;
	/**
	 * One int array per frame; each word packs a module id and an x/y offset that drawSpriteFrame
	 * decodes, and a last word whose top two bits are 10 is a flag that getSpriteFlag reads.
	 */
	protected int[][] spriteFrames;
	/**
	 * Indexed by shape and then by group; each leaf is a list of spriteFrames indices that can be
	 * passed as the frameIds argument of drawSpriteFrame.
	 */
	protected short[][][] shapeTable;
	protected int[] indexTable;
	protected String[] strings;
	protected int[] globalScript;
	static short canvasWidth = 128;
	static short canvasHeight = 128;
	static byte frameIndex = 0;
	boolean gameOver = false;
	public byte playMode;
	public byte[] saveData = null;
	private Thread gameThread;
	protected int pendingKey = 0;
	protected byte keyHoldFrames = 0;
	protected byte keyReleaseFrames = 0;
	public int keyEventFlag = 0;
	public int frameCounter = 0;
	public int menuCursor;
	public int subMenuMax;
	private int menuAnchorX;
	private int menuAnchorY;
	public byte loadPercent = -1;
	public boolean showBackdrop = false;
	public boolean flashOverlay = false;
	protected final byte speed = 55;
	public int messageIndex;
	private byte menuCount;
	protected static Font font = Font.getFont(0, 0, 8);
	/**
	 * Font height plus two pixels of leading; it is the base unit for text rows, page scroll
	 * ranges and gradient strip offsets.
	 */
	protected static byte fontLineHeight = (byte)(font.getHeight() + 2);
	protected byte charWidth = (byte)font.charWidth('\u6211');
	/**
	 * Two text lines plus 8 px; drawMenuPanel reserves this height for the footer row of a type 1
	 * panel.
	 */
	protected byte rowHeight = (byte)(fontLineHeight * 2 + 8);
	protected byte menuTopMargin = 14;
	protected byte menuPadY = 9;
	protected byte menuPadX = 13;
	/**
	 * Shared screen state read by run(), paint() and the input code: 1 while assets load, 3 for
	 * the sound or options screen, 4 and 5 for the scrolling text pages, 6 for the detail page and
	 * 100 for the title menu, plus MODE_GAME, MODE_PAUSE and MODE_RELOAD.
	 */
	public static byte mode;
	public byte lastMode;
	public byte returnState;
	public Vector uiVec = new Vector();
	public Vector menuSprites = new Vector();
	public Vector titleSprites = new Vector();
	public Vector cursorSprites = new Vector();
	public Vector sparkSprites = new Vector();
	public GameScreen2 state;
	String[] menuLines;
	String[] helpLines;
	protected boolean exitRequested = false;
	public boolean suspended = false;
	protected final byte OFF = 0;
	protected final byte ON = 1;
	public static final byte MODE_RELOAD = 105;
	public static final byte MODE_GAME = 101;
	public static final byte MODE_PAUSE = 102;
	public byte noneIndex = -1;
	public final byte INDEX_ZERO = 0;
	public final byte INDEX_ONE = 1;
	public final byte INDEX_THREE = 3;
	public final byte INDEX_FOUR = 4;
	public final byte INDEX_FIVE = 5;
	public final byte INDEX_TWO = 2;
	public final byte INDEX_SIX = 6;
	public byte activeMenu = 0;
	protected boolean musicOn = true;
	protected byte musicVolume = 0;
	private boolean cancelable = true;
	private byte startupPhase = 0;
	protected String[] currentMenu = null;
	protected Vector pendingEffects = new Vector();
	protected boolean showTitle = false;
	protected byte menuPage = 0;
	protected Vector itemVecA = new Vector();
	protected Vector itemVecB = new Vector();
	protected Vector itemVecC = new Vector();
	protected Vector spriteVec = new Vector();
	protected Vector spriteVecB = new Vector();
	public int choiceCount = 0;
	protected Vector listVec = new Vector();
	protected Vector pageVec = new Vector();
	protected Vector labelVec = new Vector();
	protected Vector hudVec = new Vector();
	protected Vector iconVec = new Vector();
	protected Vector sideVec = new Vector();
	protected Vector tileVec = new Vector();
	protected Vector dialogVec = new Vector();
	protected Vector effectVec = new Vector();
	protected Vector panelVec = new Vector();
	protected Vector markerVec = new Vector();
	protected Vector frameVec = new Vector();
	protected Vector arrowUpVec = new Vector();
	protected Vector arrowDownVec = new Vector();
	/**
	 * Three sprite vectors; in mode 6, paint draws the one picked by menuCursor, so menuCursor
	 * must stay within 0..2 there.
	 */
	protected Vector[] menuVectors = new Vector[3];
	protected Vector menuVecA = new Vector();
	protected Vector menuVecB = new Vector();
	protected Vector menuVecC = new Vector();
	protected Vector menuVecD = new Vector();
	protected Vector listVecA = new Vector();
	protected Vector scrollVecA = new Vector();
	protected Vector listVecB = new Vector();
	protected Vector listVecC = new Vector();
	protected Vector listVecD = new Vector();
	protected Vector listVecE = new Vector();
	protected Vector listVecF = new Vector();
	protected byte[][] keyMap = new byte[10][2];
	protected byte[][] keyMapB = new byte[6][2];
	protected Vector queueVec = new Vector();
	protected final byte codeQ = 0;
	protected final byte codeR = 1;
	protected final byte codeS = 2;
	protected final byte codeT = 3;
	protected final byte codeU = 4;
	/**
	 * Title-menu fade sequence that runMenu steps through. fadeSkip counts fadeAmount down, then
	 * fadeOut moves fadeOffset up to zero, and then fadeIn is set. Menu keys are dropped until
	 * fadeIn is true.
	 */
	boolean fadeOut = false, fadeIn = false, fadeSkip = false;
	byte fadeAmount = 0, fadeFrames = 0;
	int fadeDelay;
	Player midiPlayer;
	/**
	 * Remembered even while music is off, so resumeOnKey can restart the same song with the same
	 * loop count after a pause.
	 */
	byte lastMusicId = -1, lastLoops = -1;
	/**
	 * Installed as saveData in run() just before state.loadGame() runs.
	 */
	protected byte[] defaults = new byte[] {
			1, 2, 1, 6, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0
	};
	protected byte[] flagsData = new byte[30];
	protected byte saveSlotNoField = 0;
	boolean canReplay = true;
	boolean playSfx = false;
	int fadeOffset = 0;
	int slideOffset = 0;
	boolean introSkip = false;
	int extraCount = 0;

	public static int channelId = 0;
	public static String channelName = "";
	public static String channelExtra = "";
	public static String channelExtra2 = "";
	public static String purchaseUrl = "";
	public static String helpText = "";
	public static byte startupFrameDelay = 0;
	public static byte startupIndex = 0;
	public static Image[] startupImages = null;
	public static int[] startupColors = null;
	public static boolean hasExtra = false;
	public static String gameName = "";
	public static String gameVersion = "";
	public static int sponsorId = 0;
	public static String versionSuffix = "";
	public static boolean sponsorFlagB = false;
	public static String[] channelPair = {"", ""};
	public static byte fadeAlpha = 0;
	public static byte fadeLimit = 0;
	public static String sponsorName = "";
	public static boolean sponsorFlag = false;
	public static String sponsorUrl = "";

	public byte debugCode = 0;
	public boolean transitionFlag = false;
	public boolean transitionDone = false;
	public int volumeLevel;
	public int volumeSetting;
	/**
	 * The gradient strips in drawGradientText start this far below the top of the text, which is
	 * 30% of a line; a line height of 18 gives 5 px.
	 */
	static int lineSpacing = fontLineHeight * 30 / 100;
	/**
	 * The gradient uses fadeSteps + 1 strips, seven here, and moves from the top colour to the
	 * bottom colour in equal steps.
	 */
	static int fadeSteps = 6;

	/**
	 * Indices 0 to 3 are the rectangle colours, inner to outer, for drawBorder styles 1 and 3;
	 * buttonColorsB plays the same role for styles 0 and 2.
	 */
	int[] buttonColorsA = {5769216, 16306288, 3145728, 9996400, 11552824, 16316528, 11552824, 8947848};
	int[] buttonColorsB = {13144176, 7352352, 14196816, 7352352};
	/**
	 * Per-layer offsets of title frames 5 to 8 in drawTitleMenu. They scroll during the intro and
	 * spread apart afterwards, and resetScrollState zeroes them.
	 */
	int[] bounceX = {0, 0, 0, 0};
	int[] bounceY = {0, 0, 0, 0};
	int bounceOffset = 0;
	// y the menu list slides up to
	int listTop = 0;
	// horizontal position of the scrolling banner
	int bannerX = 0;
	// first visible menu row
	protected int listScroll = 0;
	/**
	 * Size reported for title frame 9; element 1 sets how high the menu list may slide in
	 * drawTitleMenu.
	 */
	protected short[] cursorBounds;
	long lastFrameTime = 0L;
	int highlightIndex = -1;
	int startupTimer = 0;
	boolean menuVisible = false;
	private boolean waitingForKey = false;
	String[] detailLines;
	/**
	 * -1 means no transition is running; paint animates kinds 0 to 3, and any other value finishes
	 * at once.
	 */
	public byte transition = -1;
	public byte transitionPhase = 0;
	int npcX = 0;
	int npcY = 0;
	// data tables from /resDataSets.bin
	protected Vector statTable = new Vector();
	protected Vector typeTable = new Vector();
	protected Vector equipTable = new Vector();
	protected Vector keyItemData = new Vector();
	protected Vector itemData = new Vector();
	protected Vector enemyGroups = new Vector();
	protected Vector shopTable = new Vector();
	protected Vector partyFlags = new Vector();
	protected Vector enemyFlags = new Vector();
	protected Vector battleBack = new Vector();
	protected Vector battleFront = new Vector();
	byte firstCode;
	byte secondCode;
	byte keyFilter;
	int idleTicks;
	int iconFrame;
	int iconSet;
	int countdown;
	int playTime;
	boolean portraitFlip;
	boolean fastMode;
	boolean specialPose;
	boolean resumeBattle;
	boolean effectEnabled = true;
	int wipeX = 0;
	int wipeY = 0;
	/**
	 * Computed while the instance fields are initialised, before the constructor raises
	 * canvasWidth to 240, so with the initial width of 128 the wipe advances 25 px per paint.
	 */
	int wipeSpeed = canvasWidth / 5;
	int wipeOffset = 0;
	boolean autoPanel = true;

	public static Image lastImage;
	public static Image exitImage;
	public static boolean showLastScreen = false;
	public static boolean showExitScreen = false;
	public static Image moreGameImage;
	public static boolean splashActive = true;
	public static String mediaRoot = "";
	public static int splashType;
	/**
	 * Each row holds an index into splashPaths, a background colour, and a display time in ms. A
	 * colour of -1 leaves the screen unfilled and keeps the earlier images. A time of -1 waits for
	 * onSplashTouch.
	 */
	public static int[][] splashSchedule = {
			{0, 0, 1500},
			{1, 0, 1500},
			{2, 0xffffff, 1500},
			{3, 0xffffff, 1500},
	};
	/**
	 * Built when the class is initialised, while mediaRoot is still empty; later changes to
	 * mediaRoot do not alter these paths.
	 */
	public static String[] splashPaths =
	{
		new StringBuffer().append(mediaRoot).append("/title.png").toString(),
		new StringBuffer().append(mediaRoot).append("/xjoys.png").toString(),
		new StringBuffer().append(mediaRoot).append("/sp.png").toString(),
		new StringBuffer().append(mediaRoot).append("/cp.png").toString(),
	};
	public Image[] splashImages;
	public long splashStartTime;
	public long splashNow;
	public int splashIndex;
	public boolean splashWaiting;
	public boolean splashFlag;
	public static boolean soundFlag = false;
	public static boolean introRunning = true;
	public static boolean logoPhaseA = true;
	public static boolean logoPhaseB = true;
	int designWidth;
	int designHeight;
	int screenWidth;
	int screenHeight;
	Player introMidi;
	Image logo51 = null;
	Image logo52 = null;
	Image backgroundImage = null;
	Image[] logoImages;
	Image gameLogo = null;
	Image soundAskImage = null;
	long introLastTime = 0L;
	public static int introFrameDelay = 40;
	public static int introFrame = 0;
	/**
	 * Centre x of the three logo slots in the 176×208 intro design area.
	 */
	int[] logoXs = {35, 88, 140};
	/**
	 * Used in introScript as y offsets that drawIntro adds to 100 when it places logo images.
	 */
	int[] menuSpriteIdx = {16, 14, 5, 1, -3, -2, 2};
	int[] logoOffsets = {16, 12, 2, -8, -12};
	/**
	 * Phase values for slot image 5. drawIntro maps the first three to logo51, logoImages[5] and
	 * logo52, and the fourth draws nothing.
	 */
	int[] menuTypeIdx = {18, 15, -2, 0};
	int logoBase = 72;
	// each row: three (logo image, y offset) pairs followed by the frame delay
	int[][] introScript;

	public GameCanvas()
	{
		// Built here rather than in a field initialiser so that menuSpriteIdx, menuTypeIdx and
		// introFrameDelay already hold their values. The first row is held for 500 ms, the last
		// for 1000 ms and every other row for introFrameDelay.
		introScript = new int[][]
		{
			{2, menuSpriteIdx[6], 0, menuSpriteIdx[6], 1, menuSpriteIdx[6], 500},
			{2, menuSpriteIdx[2], 0, menuSpriteIdx[2], 1, menuSpriteIdx[2], introFrameDelay},
			{2, menuSpriteIdx[1], 0, menuSpriteIdx[1], 1, menuSpriteIdx[1], introFrameDelay},
			{2, menuSpriteIdx[0], 0, menuSpriteIdx[0], 1, menuSpriteIdx[0], introFrameDelay, 2},
			{-1, menuTypeIdx[0], -1, menuTypeIdx[0], -1, menuTypeIdx[0], introFrameDelay},
			{-1, menuTypeIdx[0], 5, menuTypeIdx[0], -1, menuTypeIdx[0], introFrameDelay},
			{-1, menuTypeIdx[0], 5, menuTypeIdx[1], -1, menuTypeIdx[0], introFrameDelay},
			{-1, menuTypeIdx[0], 5, menuTypeIdx[2], -1, menuTypeIdx[0], introFrameDelay},
			{-1, menuTypeIdx[0], 5, menuTypeIdx[3], -1, menuTypeIdx[0], introFrameDelay},
			{-1, menuTypeIdx[0], 5, menuTypeIdx[0], -1, menuTypeIdx[0], introFrameDelay},
			{-1, menuTypeIdx[0], 5, menuTypeIdx[1], 5, menuTypeIdx[0], introFrameDelay, 1},
			{-1, menuTypeIdx[0], 5, menuTypeIdx[2], 5, menuTypeIdx[1], introFrameDelay},
			{5, menuTypeIdx[0], 5, menuTypeIdx[3], 5, menuTypeIdx[2], introFrameDelay},
			{5, menuTypeIdx[1], 5, menuTypeIdx[0], 5, menuTypeIdx[3], introFrameDelay},
			{5, menuTypeIdx[2], 5, menuTypeIdx[1], 5, menuTypeIdx[0], introFrameDelay},
			{5, menuTypeIdx[3], 5, menuTypeIdx[2], 5, menuTypeIdx[1], introFrameDelay},
			{5, menuTypeIdx[0], 5, menuTypeIdx[3], 5, menuTypeIdx[2], introFrameDelay},
			{5, menuTypeIdx[1], 5, menuTypeIdx[0], 5, menuTypeIdx[3], introFrameDelay},
			{5, menuTypeIdx[2], 2, menuSpriteIdx[0], 5, menuTypeIdx[0], introFrameDelay},
			{5, menuTypeIdx[3], 2, menuSpriteIdx[1], 5, menuTypeIdx[1], introFrameDelay},
			{5, menuTypeIdx[0], 2, menuSpriteIdx[2], 5, menuTypeIdx[2], introFrameDelay},
			{5, menuTypeIdx[1], 2, menuSpriteIdx[3], 5, menuTypeIdx[3], introFrameDelay},
			{5, menuTypeIdx[2], 2, menuSpriteIdx[4], 5, menuTypeIdx[0], introFrameDelay},
			{5, menuTypeIdx[3], 2, menuSpriteIdx[5], 5, menuTypeIdx[1], introFrameDelay},
			{3, menuSpriteIdx[0], 2, menuSpriteIdx[6], 5, menuTypeIdx[2], introFrameDelay},
			{3, menuSpriteIdx[1], 2, menuSpriteIdx[6], 5, menuTypeIdx[3], introFrameDelay},
			{3, menuSpriteIdx[2], 2, menuSpriteIdx[6], 5, menuTypeIdx[0], introFrameDelay},
			{3, menuSpriteIdx[3], 2, menuSpriteIdx[6], 5, menuTypeIdx[1], introFrameDelay},
			{3, menuSpriteIdx[4], 2, menuSpriteIdx[6], 5, menuTypeIdx[2], introFrameDelay},
			{3, menuSpriteIdx[5], 2, menuSpriteIdx[6], 5, menuTypeIdx[3], introFrameDelay},
			{4, menuSpriteIdx[0], 2, menuSpriteIdx[6], 3, menuSpriteIdx[6], introFrameDelay},
			{4, menuSpriteIdx[1], 2, menuSpriteIdx[6], 3, menuSpriteIdx[6], introFrameDelay},
			{4, menuSpriteIdx[2], 2, menuSpriteIdx[6], 3, menuSpriteIdx[6], introFrameDelay},
			{4, menuSpriteIdx[6], 2, menuSpriteIdx[6], 3, menuSpriteIdx[6], 1000},
		};

		try
		{
			setFullScreenMode(true);
			InputStream in = getClass().getResourceAsStream(resPath);
			DataInputStream dataIn = new DataInputStream(in);
			// The top byte of the first int gives the number of offset arrays that follow; for
			// example 0x06000000 yields six.
			int header = dataIn.readInt();

			sectionOffsets = new int[header >> 24][];
			for (int i = 0; i < sectionOffsets.length; ++i)
			{
				sectionOffsets[i] = (int[])readArray(dataIn, 0, 1);
			}

			// Image slots and counts are sized by section 3. No image is loaded yet; an image
			// appears only when a loadShapes call adds a reference with bit 1 set.
			images = new Image[sectionOffsets[3].length];
			imageRefCounts = new byte[images.length];
			for (int i = 0; i < imageRefCounts.length; i++)
			{
				imageRefCounts[i] = 0;
			}

			// This UTF string, and the short array read after boxWords, are consumed and discarded
			// so the stream stays aligned with the fields that follow.
			dataIn.readUTF();
			strings = (String[])readArray(dataIn, 0, 0);
			globalScript = (int[])readArray(dataIn, 0, 1);
			boxWords = (int[])readArray(dataIn, 0, 1);
			readArray(dataIn, 0, 2);

			// The allocation only supplies the length, twice the stored count. readArray with a
			// positive length then reads that many ints with no prefix and returns a new array.
			spritePartsData = new int[dataIn.readShort() << 1];
			spritePartsData = (int[])readArray(dataIn, spritePartsData.length, 1);

			short frameCount = dataIn.readShort();
			spriteFrames = new int[frameCount][];
			for (int i = 0; i < frameCount; ++i)
			{
				spriteFrames[i] = (int[])readArray(dataIn, 0, 1);
			}
			// The count is a signed byte, so values of zero or below are lifted by 256: a stored 0
			// means 256 shapes, and a stored 0xC8, read as -56, means 200.
			int shapeCount = dataIn.readByte();
			if (shapeCount <= 0)
			{
				shapeCount += 256;
			}
			indexTable = new int[shapeCount];
			shapeTable = new short[shapeCount][][];
			for (int i = 0; i < shapeCount; i++)
			{
				indexTable[i] = dataIn.readInt();
				short groupCount = (short)dataIn.readByte();
				shapeTable[i] = new short[groupCount][];
				for (int j = 0; j < groupCount; ++j)
				{
					shapeTable[i][j] = (short[])readArray(dataIn, 0, 2);
				}
			}
			dataIn.close();

			// Logical screen size for all later layout; it is set before the shape sections load
			// and before the thread starts.
			canvasWidth = 240;
			canvasHeight = 320;
			// These title sections are loaded with keepLoaded set, so their images are created
			// now, before the splash ends.
			loadShapes(15, pageVec, true);
			loadShapes(20, listVec, true);
			loadShapes(18, labelVec, true);
			loadShapes(19, hudVec, true);
			loadShapes(1, menuSprites, true);
			loadShapes(26, titleSprites, true);
			loadShapes(27, cursorSprites, true);
			loadShapes(28, sparkSprites, true);
			resetScrollState();
			// A channel file that cannot be read ends the application through CatMID.shutdown();
			// the thread below is still started.
			if (!loadChannel())
			{
				CatMID.shutdown();
			}
			// Started last because run() reads sectionOffsets, strings and the sections loaded
			// above.
			gameThread = new Thread(this);
			gameThread.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads the XOR-decoded /channel resource as a fixed sequence of fields into the static
	 * fields: id, optional extra names, texts, startup screens with their colours and PNG bytes,
	 * game name and version, and sponsor data. Any exception returns false and leaves the fields
	 * read so far assigned.
	 */
	public static boolean loadChannel()
	{
		try
		{
			// "".getClass() supplies a class for the resource lookup, because this static method
			// has no this to call getClass() on.
			byte buff[] = decodeResource("".getClass().getResourceAsStream("/channel"));
			ByteArrayInputStream in = new ByteArrayInputStream(buff);
			DataInputStream inn = new DataInputStream(in);
			channelId = inn.readShort();
			hasExtra = inn.readByte() == 1;
			channelName = inn.readUTF();
			if (hasExtra)
			{
				channelExtra = inn.readUTF();
				channelExtra2 = inn.readUTF();
			}
			purchaseUrl = inn.readUTF();
			purchaseUrl = "http://portal.example/gamecms/go/jpgd";
			helpText = inn.readUTF();
			versionSuffix = inn.readUTF();
			versionSuffix = " ";
			sponsorFlagB = inn.readByte() == 1;
			channelPair[0] = inn.readUTF();
			channelPair[1] = inn.readUTF();
			// Each startup screen is an int background colour followed by a length-prefixed PNG. A
			// count of zero or below leaves startupImages null, which paint checks.
			byte startupScreens = inn.readByte();
			startupFrameDelay = inn.readByte();
			if (startupScreens > 0)
			{
				startupImages = new Image[startupScreens];
				startupColors = new int[startupScreens];
				for (int i = 0; i < startupScreens; ++i)
				{
					startupColors[i] = inn.readInt();
					int len = inn.readInt();
					byte buf[] = new byte[len];
					inn.read(buf);
					startupImages[i] = Image.createImage(buf, 0, len);
				}
			}
			gameName = inn.readUTF();
			gameVersion = inn.readUTF();
			sponsorId = inn.readByte();
			sponsorUrl = inn.readUTF();
			fadeLimit = inn.readByte();
			fadeAlpha = inn.readByte();
			sponsorName = inn.readUTF();
			sponsorFlag = inn.readByte() == 1;
			inn.close();
			in.close();
			return true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
	}

	// Reads the whole stream and XORs it with a repeating key.
	private static byte[] decodeResource(InputStream in) throws IOException
	{
		byte[] key = "CHANNEL_KEY_HERE".getBytes();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[2048];
		int length = -1;
		// Reads until read() reports no more bytes; the whole resource is buffered before it is
		// decoded.
		while ((length = in.read(buffer)) > 0)
		{
			bytes.write(buffer, 0, length);
		}
		buffer = null;
		byte[] retVal = bytes.toByteArray();
		bytes.close();
		// Byte i is XORed with key[i % key.length]; applying the same step again restores the
		// input.
		for (int i = 0; i < retVal.length; i++)
		{
			retVal[i] ^= key[i % key.length];
		}
		return retVal;
	}

	void showSavePrompt(boolean isSaving)
	{
		if (isSaving)
		{
			if (!state.game.renderer.saveToSlot(currentStage + 1))
			{
				state.saveGame();
				DialogPanel.getInstance(state).showPrompt(getText(4, 5), null, 2);
			}
			else
			{
				state.saveGame();
				DialogPanel.getInstance(state).showPrompt(getLine(strings[4], 4), null, 2);
			}
		}
		else
		{
			state.game.renderer.saveToSlot(currentStage + 1);
			state.saveGame();
		}
	}

	/**
	 * Queues a key as if it had just been pressed; with keyHoldFrames at 0 the next pollKey
	 * returns it.
	 */
	void setPendingKey(int key)
	{
		keyHoldFrames = 0;
		keyEventFlag = 0;
		this.pendingKey = key;
	}

	/**
	 * Reads one typed array: type 0 strings, 1 ints, 2 shorts, 3 bytes. A len of zero or below
	 * reads a short length prefix first. A length that is still zero or below, or an unknown type,
	 * gives null. I/O errors leave unchecked through rethrow.
	 */
	protected static Object readArray(DataInputStream in, int len, int type)
	{
		try
		{
			if (len <= 0)
			{
				len = in.readShort();
			}
			// A stored length of 0 comes back as null, which matches writeArray writing 0 for a
			// null array.
			if (len <= 0)
			{
				return null;
			}
			switch (type)
			{
			case 0: // UTF
			{
				String[] values = new String[len];
				for (int i = 0; i < len; ++i)
				{
					values[i] = in.readUTF();
				}
				return values;
			}
			case 1: // int
			{
				int[] values = new int[len];
				for (int i = 0; i < len; ++i)
				{
					values[i] = in.readInt();
				}
				return values;
			}
			case 2: // short
			{
				short[] values = new short[len];
				for (int i = 0; i < len; ++i)
				{
					values[i] = in.readShort();
				}
				return values;
			}
			case 3: // byte
			{
				byte[] values = new byte[len];
				in.read(values);
				return values;
			}
			default:
				return null;
			}
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}

	/**
	 * Writes the layout readArray expects: a short length followed by the elements. Null writes a
	 * length of 0, and an unknown type writes nothing. writeShort keeps only the low 16 bits, so a
	 * length above 32767 reads back negative and readArray then returns null.
	 */
	protected static void writeArray(DataOutputStream out, Object array, int type)
	{
		try
		{
			if (array == null)
			{
				out.writeShort(0);
				return;
			}
			switch (type)
			{
			case 0: // UTF
			{
				String[] values = (String[])array;
				out.writeShort(values.length);
				for (int i = 0; i < values.length; ++i)
				{
					out.writeUTF(values[i]);
				}
				break;
			}
			case 1: // int
			{
				int[] values = (int[])array;
				out.writeShort(values.length);
				for (int i = 0; i < values.length; ++i)
				{
					out.writeInt(values[i]);
				}
				break;
			}
			case 2: // short
			{
				short[] values = (short[])array;
				out.writeShort(values.length);
				for (int i = 0; i < values.length; ++i)
				{
					out.writeShort(values[i]);
				}
				break;
			}
			case 3: // byte
			{
				byte[] values = (byte[])array;
				out.writeShort(values.length);
				out.write(values);
				break;
			}
			default:
				break;
			}
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}

	// Descriptor bytes: kind, word index, bit shift, bit width; kind 0 addresses the string table.
	static int lookup(Vector vec, int rowIndex, int columnIndex, int value, String[] textParam, boolean isWrite)
	{
		// Rows come from the table that loadTextTable builds: element 0 holds headers and element
		// 1 descriptors, then row r has a String[] at 2 + 2r and a packed int[] at 3 + 2r. A
		// missing row or column returns 0 and changes nothing.
		int tableIndex = rowIndex * 2 + 2;
		if (tableIndex + 1 >= vec.size())
		{
			return 0;
		}
		int[] offsets = (int[])vec.elementAt(1);
		if (columnIndex >= offsets.length)
		{
			return 0;
		}
		int offsetVal = offsets[columnIndex];
		int wordOffset = offsetVal >> 8 & 255;
		int bitShift = offsetVal >> 16 & 255;
		int bitWidth = offsetVal >> 24 & 255;
		// Kind 0 fields are strings: textParam[0] receives or supplies the value, and the return
		// value is 0.
		if ((offsetVal & 255) == 0)
		{
			if (textParam != null)
			{
				if (isWrite)
				{
					((String[])vec.elementAt(tableIndex))[wordOffset] = textParam[0];
				}
				else
				{
					textParam[0] = ((String[])vec.elementAt(tableIndex))[wordOffset];
				}
			}
			return 0;
		}
		int[] packedData = (int[])vec.elementAt(tableIndex + 1);
		if (!isWrite)
		{
			// Example: descriptor 0x05030201 means kind 1, word 2, shift 3 and width 5, so a read
			// returns (packed[2] >> 3) & 31. A 32-bit field skips the mask and keeps its sign.
			int val = packedData[wordOffset] >> bitShift;
			if (bitWidth < 32)
			{
				val &= (1 << bitWidth) - 1;
			}
			return val;
		}
		if (bitWidth >= 32)
		{
			packedData[wordOffset] = value;
		}
		else
		{
			// A write clears the field's bits and ORs in the value cut to width bits, so extra
			// high bits are dropped: width 4, shift 8 and value 0x1F store 0xF in bits 8 to 11.
			int mask = (1 << bitWidth) - 1;
			int maskedValue = value & mask;
			packedData[wordOffset] = packedData[wordOffset] & ~(mask << bitShift);
			packedData[wordOffset] = packedData[wordOffset] | maskedValue << bitShift;
		}
		return 0;
	}

	// flags bit 0: add (else remove) references; bit 1: unload unused and load missing images
	void updateImageRefs(short[] imageIds, int flags)
	{
		int i;
		if (imageIds != null)
		{
			for (i = 0; i < imageIds.length; ++i)
			{
				short imageId = imageIds[i];
				// Ids outside the image range are ignored. Counts are bytes and can drop below
				// zero when references are removed more often than added; such images count as
				// unused.
				if (imageId >= 0 && imageId < images.length)
				{
					if ((flags & 1) != 0)
					{
						imageRefCounts[imageId]++;
					}
					else
					{
						imageRefCounts[imageId]--;
					}
				}
			}
		}
		if ((flags & 2) != 0)
		{
			// The first pass frees every image with no references and counts the referenced images
			// that are still missing; only that count drives the second pass.
			int unloadedCount = 0;
			for (i = 0; i < imageRefCounts.length; ++i)
			{
				if (imageRefCounts[i] <= 0)
				{
					images[i] = null;
				}
				else if (images[i] == null)
				{
					++unloadedCount;
				}
			}
			System.gc();
			if (unloadedCount > 0)
			{
				int progress = 0;
				// Progress fills what remains between loadPercent and 100, and only while mode is
				// at least 1 and vibrateOn is set. From 40, with three images to load, it steps to
				// 60, 80 and 100. A bar at -1 first starts at 1, giving a range of 99.
				int range = 100 - loadPercent;
				try
				{
					for (i = 0; i < imageRefCounts.length; ++i)
					{
						if (imageRefCounts[i] > 0 && images[i] == null)
						{
							images[i] = Image.createImage(new StringBuffer().append("/").append(i).append(".png").toString());
							System.gc();
							if (i == bigImageIndex)
							{
								// build 13 copies with decreasing alpha
								int alpha = 130;
								pixelBuffer = new int[images[bigImageIndex].getWidth() * images[bigImageIndex].getHeight()];
								images[bigImageIndex].getRGB(pixelBuffer, 0, images[bigImageIndex].getWidth(), 0, 0, images[bigImageIndex].getWidth(), images[bigImageIndex].getHeight());
								bigImages = new Image[13];
								for (int k = 0; k < 13; ++k)
								{
									alpha -= 10;
									for (int j = 0; j < pixelBuffer.length; ++j)
									{
										pixelBuffer[j] = pixelBuffer[j] & (~0 >>> 8);
										pixelBuffer[j] = pixelBuffer[j] | (alpha << 24);
									}
									bigImages[k] = Image.createRGBImage(pixelBuffer, images[bigImageIndex].getWidth(), images[bigImageIndex].getHeight(), true);
								}
							}
							++progress;
							if (mode >= 1 && vibrateOn)
							{
								if (loadPercent == -1)
								{
									loadPercent = 1;
									renderer.beginLoading(0);
									range = 100 - loadPercent;
								}
								loadPercent = (byte)(100 - range + range * progress / unloadedCount);
								refreshScreen();
							}
						}
					}
					// The bar is hidden after loading unless playSfx is set, as it is while
					// handleMenuAction runs state.startGame.
					if (loadPercent >= 0 && vibrateOn && !playSfx)
					{
						loadPercent = -1;
						refreshScreen();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		System.gc();
	}

	/**
	 * Element 0 of a loaded vector is its list of image ids. flags 0 only drops the references;
	 * flags 2 drops them and also frees every image left unused. The vector is emptied in both
	 * cases.
	 */
	void releaseVector(Vector vec, int flags)
	{
		if (vec.size() > 0)
		{
			updateImageRefs((short[])vec.elementAt(0), flags);
		}
		System.gc();
		vec.removeAllElements();
	}

	/**
	 * Replaces vec's contents with section sectionOffsets[4][sectionIndex] of /resUI.bin: image
	 * ids in element 0, frame ids in element 1. The old references are released first and the new
	 * ones added after. keepLoaded passes bit 1, so missing images load at once; otherwise they
	 * are only counted. Returns true even when reading fails.
	 */
	boolean loadShapes(int sectionIndex, Vector vec, boolean keepLoaded)
	{
		releaseVector(vec, 0);
		InputStream in = getClass().getResourceAsStream(uiPath);
		DataInputStream dataIn = new DataInputStream(in);
		short[] imageIds = null;
		try
		{
			try
			{
				dataIn.skipBytes(sectionOffsets[4][sectionIndex]);
				imageIds = (short[])readArray(dataIn, 0, 2);
				short[] frameIds = (short[])readArray(dataIn, 0, 2);
				vec.addElement(imageIds);
				vec.addElement(frameIds);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// While a loading screen is up (mode at least 1, vibrateOn set and no transition),
			// each call advances the bar by 5, stopping short of 100, with a 10 ms pause so the
			// step is visible.
			if (mode >= 1 && vibrateOn && transition == -1 && loadPercent + 5 < 100)
			{
				if (loadPercent == -1)
				{
					loadPercent = 1;
					renderer.beginLoading(0);
				}
				loadPercent += 5;
				pause(10);
				refreshScreen();
			}
			dataIn.close();
			updateImageRefs(imageIds, keepLoaded ? 3 : 1);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Builds the table that lookup reads: headers and descriptors first, then for each row a
	 * String[] of textCount strings and an int[] of intCount packed words. Returns true even when
	 * reading fails, keeping whatever was added so far.
	 */
	boolean loadTextTable(int sectionIndex, Vector vec)
	{
		vec.removeAllElements();
		InputStream in = getClass().getResourceAsStream(dataSetsPath);
		DataInputStream dataIn = new DataInputStream(in);
		try
		{
			try
			{
				dataIn.skipBytes(sectionOffsets[1][sectionIndex]);
				short headerCount = dataIn.readShort();
				short rowCount = dataIn.readShort();
				String[] headers = (String[])readArray(dataIn, headerCount, 0);
				int[] descriptors = (int[])readArray(dataIn, headerCount, 1);
				vec.addElement(headers);
				vec.addElement(descriptors);
				short textCount = dataIn.readShort();
				short intCount = dataIn.readShort();
				for (int i = 0; i < rowCount; ++i)
				{
					String[] texts = new String[textCount];
					for (int j = 0; j < textCount; ++j)
					{
						texts[j] = dataIn.readUTF();
					}
					vec.addElement(texts);
					int[] packedData = new int[intCount];
					for (int j = 0; j < intCount; ++j)
					{
						packedData[j] = dataIn.readInt();
					}
					vec.addElement(packedData);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			dataIn.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Draws one frame; frameNumber wraps modulo the length of the frame list. Each part word with
	 * a clear top bit gives a module id in bits 20 to 30 and x, y offsets in bits 10 to 19 and 0
	 * to 9, each biased by 512; for example 0x005829FD is module 5 at x + 10, y - 3. A partIndex
	 * below zero draws every part; otherwise only that part is drawn.
	 */
	void drawSpriteFrame(Graphics g, short[] frameIds, int x, int y, int frameNumber, int partIndex, short[] clip)
	{
		int[] frameIndices = new int[1];
		frameIndices[0] = frameIds[frameNumber % frameIds.length];
		int[] frame = spriteFrames[frameIndices[0]];
		for (int i = 0; i < frame.length; ++i)
		{
			if ((partIndex < 0 || i == partIndex) && (frame[i] >> 31) == 0)
			{
				int moduleId = frame[i] >> 20 & 2047;
				int deltaX = (frame[i] >> 10 & 1023) - 512;
				int deltaY = (frame[i] & 1023) - 512;
				renderer.drawModule(g, moduleId, x + deltaX, y + deltaY, clip, 0, canvasWidth, canvasHeight);
			}
		}
	}

	/**
	 * Skips a vector that is not loaded yet; the frame ids sit in element 1.
	 */
	void drawSpriteVector(Graphics g, Vector vec, int x, int y, int frameNumber, int partIndex, short[] clip)
	{
		if (vec.size() < 2)
		{
			return;
		}
		drawSpriteFrame(g, (short[])vec.elementAt(1), x, y, frameNumber, partIndex, clip);
	}

	/**
	 * Rectangles are [left, top, right, bottom]. rectB is narrowed in place to the intersection;
	 * on a horizontal miss the method returns before touching the vertical edges.
	 */
	static boolean rectsOverlap(short[] rectA, short[] rectB)
	{
		rectB[0] = (short)Math.max(rectA[0], rectB[0]);
		rectB[2] = (short)Math.min(rectA[2], rectB[2]);
		if (rectB[2] <= rectB[0])
		{
			return false;
		}
		rectB[1] = (short)Math.max(rectA[1], rectB[1]);
		rectB[3] = (short)Math.min(rectA[3], rectB[3]);
		if (rectB[3] <= rectB[1])
		{
			return false;
		}
		return true;
	}

	/**
	 * Replaces %0 to %9 with args. A missing or null argument drops the marker, any other
	 * character after % is kept without the %, and a trailing % stays. Example: "HP %0/%1" with
	 * {"5", "9"} gives "HP 5/9".
	 */
	String formatText(String src, String[] args)
	{
		String output = "";
		for (int i = 0; i < src.length(); ++i)
		{
			char ch = src.charAt(i);
			if (ch != '%')
			{
				output = new StringBuffer().append(output).append(ch).toString();
			}
			else
			{
				++i;
				ch = i < src.length() ? src.charAt(i) : '%';
				if (ch >= '0' && ch <= '9')
				{
					int index = ch - '0';
					if (index < args.length && args[index] != null)
					{
						output = new StringBuffer().append(output).append(args[index]).toString();
					}
				}
				else
				{
					output = new StringBuffer().append(output).append(ch).toString();
				}
			}
		}
		return output;
	}

	/**
	 * serviceRepaints blocks until paint has run, so the menu and loading loops show each frame
	 * before they continue.
	 */
	void refreshScreen()
	{
		repaint();
		serviceRepaints();
	}

	void pause(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * A negative lineIndex returns the whole string; an index outside strings returns null instead
	 * of throwing.
	 */
	String getText(int stringIndex, int lineIndex)
	{
		if (stringIndex >= 0 && stringIndex < strings.length)
		{
			if (lineIndex < 0)
			{
				return strings[stringIndex];
			}
			return getLine(strings[stringIndex], lineIndex);
		}
		return null;
	}

	/**
	 * Lines are split on '\n', and asking for a line past the last one returns "". Example:
	 * "a\nb\nc" with index 1 gives "b".
	 */
	String getLine(String src, int lineIndex)
	{
		while (src.length() > 0)
		{
			int pos = src.indexOf(10);
			String part;
			if (pos < 0)
			{
				part = src;
				src = "";
			}
			else
			{
				part = src.substring(0, pos);
				src = src.substring(pos + 1);
			}
			if (lineIndex <= 0)
			{
				return part;
			}
			--lineIndex;
		}
		return "";
	}

	// Width of a string without the '&' and '*' markup characters.
	int measureText(String str)
	{
		if (str == null)
		{
			return 0;
		}
		int len = 0;
		for (int i = 0; i < str.length(); ++i)
		{
			// The character right after '&' is skipped as well, so "&3AB" measures only "AB".
			if (str.charAt(i) != '&' && str.charAt(i) != '*' && (i <= 0 || str.charAt(i - 1) != '&'))
			{
				len += font.stringWidth(new StringBuffer().append("").append(str.charAt(i)).toString());
			}
		}
		return len;
	}

	/**
	 * Splits text into lines no wider than maxWidth. '\n' and '$' force a break, and a character
	 * that would reach maxWidth starts the next line. countSpace measures the whole line with the
	 * font; otherwise widths are summed per character, counting characters outside 1..125 as the
	 * font height. extra is width already used on the first line.
	 */
	String[] wrapText(String str, int maxWidth, boolean byPixel, int extra, boolean countSpace)
	{
		Vector lines = new Vector();
		int length = str.length();
		String current = "";
		int specialCharWidth = 0;
		int usedWidth = extra;
		int lineWidth = 0;
		for (int i = 0; i < length; i++)
		{
			char c = str.charAt(i);
			if (c != '\n' && c != '$')
			{
				// With byPixel, the markup characters ('&', '*', and the character after '&') are
				// measured and subtracted, matching measureText, which leaves them out.
				if (byPixel && (c == '&' || c == '*' || i > 0 && str.charAt(i - 1) == '&'))
				{
					specialCharWidth += font.stringWidth(String.valueOf(c));
				}
				String candidate = new StringBuffer().append(current).append(c).toString();
				if (countSpace)
				{
					if (font.stringWidth(candidate) - specialCharWidth + usedWidth >= maxWidth)
					{
						usedWidth = 0;
						specialCharWidth = 0;
						lines.addElement(current);
						current = new StringBuffer().append("").append(c).toString();
					}
					else
					{
						current = candidate;
					}
				}
				else
				{
					int glyphWidth;
					if (c > '\0' && c < '~')
					{
						glyphWidth = font.charWidth(c);
					}
					else
					{
						glyphWidth = font.getHeight();
					}
					lineWidth += glyphWidth;
					// Example with 8 px glyphs and a maxWidth of 30: the running widths are 8, 16,
					// 24 and 32, so the fourth character opens a new line and each line holds
					// three.
					if (lineWidth - specialCharWidth + usedWidth >= maxWidth)
					{
						usedWidth = 0;
						lineWidth = glyphWidth;
						specialCharWidth = 0;
						lines.addElement(current);
						current = new StringBuffer().append("").append(c).toString();
					}
					else
					{
						current = candidate;
					}
				}
			}
			else
			{
				// A forced break keeps usedWidth, so extra still applies after it; only a width
				// break clears it. Consecutive breaks add empty lines.
				lineWidth = 0;
				specialCharWidth = 0;
				lines.addElement(current);
				current = "";
			}
		}
		// An empty remainder is not added, so text ending in '\n' gets no trailing empty line.
		if (current.length() > 0)
		{
			lines.addElement(current);
		}
		String[] retVal = new String[lines.size()];
		for (int i = 0; i < lines.size(); ++i)
		{
			retVal[i] = (String)lines.elementAt(i);
		}
		lines.removeAllElements();
		return retVal;
	}

	/**
	 * Splits on delim. A delimiter at position 0 stops the splitting, and the rest, delimiter
	 * included, becomes the last part. Example: "a\nb\n" gives "a", "b" and "".
	 */
	static String[] splitString(String str, char delim)
	{
		Vector parts = new Vector();
		do
		{
			int pos = str.indexOf(delim);
			if (pos <= 0)
			{
				parts.addElement(str);
				String[] retVal = new String[parts.size()];
				for (int i = 0; i < parts.size(); ++i)
				{
					retVal[i] = (String)parts.elementAt(i);
				}
				parts.removeAllElements();
				return retVal;
			}
			parts.addElement(str.substring(0, pos));
			str = str.substring(pos + 1);
		}
		while (true);
	}

	/**
	 * An offset of 0 gives a one-pixel drop shadow; any other value draws four offset copies in
	 * the outline colour before the fill.
	 */
	static void drawOutlinedString(String text, int x, int y, Graphics g, int fillColor, int outlineColor, int offset, int anchor)
	{
		if (offset == 0)
		{
			g.setColor(outlineColor);
			g.drawString(text, x + 1, y + 1, anchor);
			g.setColor(fillColor);
			g.drawString(text, x, y, anchor);
		}
		else
		{
			g.setColor(outlineColor);
			g.drawString(text, x + 1, y + 1, anchor);
			g.drawString(text, x - 1, y - 1, anchor);
			g.drawString(text, x, y + 1, anchor);
			g.drawString(text, x + 1, y, anchor);
			g.setColor(fillColor);
			g.drawString(text, x, y, anchor);
		}
	}

	// Draws text with a vertical colour gradient built from clipped strips.
	void drawGradientText(String text, int x, int y, Graphics g, int outlineColor, int colorIndex, int anchor, boolean drawBorder, int brightness)
	{
		int textWidth = font.stringWidth(text);
		int textHeight = font.getHeight();
		int clipX = 0;
		int clipY = 0;
		// The clip origin follows the anchor: 17 (TOP|HCENTER) moves it left by half the width, 33
		// (BOTTOM|HCENTER) moves it up by the height, and other anchors leave it at x, y.
		if (anchor == 17)
		{
			clipX = -textWidth / 2;
		}
		else if (anchor != 20 && anchor == 33)
		{
			clipY = -textHeight;
		}

		if (drawBorder)
		{
			g.setColor(outlineColor);
			g.drawString(text, x + 1, y + 1, anchor);
			g.drawString(text, x - 1, y - 1, anchor);
			g.drawString(text, x + 1, y, anchor);
		}

		int topColor = 0;
		int bottomColor = 0;
		// Only colour indices 1 to 3 set colours; any other index leaves both colours at 0 and
		// draws black.
		switch (colorIndex)
		{
		case 1:
			topColor = 16248807;
			bottomColor = 16273424;
			break;
		case 2:
			topColor = 16774961;
			bottomColor = 16757289;
			break;
		case 3:
			topColor = 16774961;
			bottomColor = 16757289;
			break;
		default:
			break;
		}

		int[] components = new int[6];
		int[] stripColor = new int[3];
		components[0] = (topColor & 0xff0000) >> 16;
		components[1] = (topColor & 0xff00) >> 8;
		components[2] = topColor & 0xff;
		components[3] = (bottomColor & 0xff0000) >> 16;
		components[4] = (bottomColor & 0xff00) >> 8;
		components[5] = bottomColor & 0xff;

		// A brightness of 0 to 10 scales each channel to brightness/10, so 5 halves it. Values
		// above 10 are capped, and negative values leave the colours unchanged.
		if (brightness >= 0)
		{
			if (brightness > 10)
			{
				brightness = 10;
			}
			for (int i = 0; i < 6; i++)
			{
				components[i] = components[i] * (brightness % 11) / 10;
			}
		}

		g.setColor(components[0], components[1], components[2]);
		g.drawString(text, x, y, anchor);

		// Each strip's clip starts one pixel lower than the last, and the text is redrawn in the
		// next blended colour, so lower rows end up with the later colours; step 3 of 6 is the
		// midpoint of the two colours.
		for (int step = 0; step <= fadeSteps; step++)
		{
			for (int ch = 0; ch < 3; ch++)
			{
				stripColor[ch] = components[ch] + (components[ch + 3] - components[ch]) * step / fadeSteps;
			}
			g.setClip(x + clipX, y + clipY + lineSpacing + step, textWidth, textHeight - lineSpacing + step);
			g.setColor(stripColor[0], stripColor[1], stripColor[2]);
			g.drawString(text, x, y, anchor);
		}
		// Resets the clip to the full canvas, dropping any clip the caller had set.
		g.setClip(0, 0, canvasWidth, canvasHeight);
	}

	/**
	 * Modes 0, 2, 6 and 7 share one fill colour; every other mode uses the second colour.
	 */
	void fillPanel(Graphics g, int x, int y, int width, int height, int mode)
	{
		if (mode != 0 && mode != 2 && mode != 6 && mode != 7)
		{
			g.setColor(16107349);
		}
		else
		{
			g.setColor(5790420);
		}
		g.fillRect(x, y, width, height);
	}

	/**
	 * Sets the overlay and restarts its frame count, so the next drawOverlay call may darken the
	 * screen again.
	 */
	void setOverlayMode(int overlayMode)
	{
		state.overlayMode = (byte)overlayMode;
		state.overlayFrames = 0L;
	}

	// Darkens the screen once, on the first frame after the overlay was requested.
	void drawOverlay(Graphics g, int alpha)
	{
		// paint resets overlayFrames on each pass, so several panels drawn in one paint darken the
		// screen only once; an overlayMode of 0 skips the darkening.
		state.overlayFrames += 1L;
		if (state.overlayFrames <= 1L && state.overlayMode != 0)
		{
			drawAlphaRect(g, alpha, 0, 0, 0, canvasWidth, canvasHeight);
		}
	}

	/**
	 * Alpha outside 0 to 255 draws nothing; the colour is combined as ARGB with alpha in the top
	 * byte.
	 */
	void drawAlphaRect(Graphics g, int alpha, int colorRGB, int x, int y, int width, int height)
	{
		if (alpha >= 0 && alpha <= 255)
		{
			renderer.fillArgb(g, x, y, width, height, alpha << 24 | colorRGB);
		}
	}

	/**
	 * Darkens the screen once, draws the fixed GameScreen panel, then adds parts by type: 1 adds a
	 * framed body with a footer row of rowHeight below it, 2 a plain border at x, y, and 3 the
	 * body alone. Type 0 adds nothing. offsetA + offsetB shift the added parts down.
	 */
	public void drawMenuPanel(Graphics g, int type, int offsetA, int offsetB, int x, int y, int width, int height, short[] clip, boolean fillInner)
	{
		drawOverlay(g, 100);
		int px = GameScreen.panelX;
		int py = GameScreen.panelY;
		int pw = GameScreen.panelWidth;
		int ph = GameScreen.panelHeight;
		drawFramedBox(g, px, py, pw, ph, -1, 14731400, 4);

		if (type == 1)
		{
			int padding = 30;
			int bottomGap = 15;
			drawBorder(g, x + padding / 2, y + offsetA + offsetB, width - padding, height - rowHeight - bottomGap, 1, true);
			if (fillInner)
			{
				// With fillInner, the fill uses fillPanel mode 0 inset by menuPadX and menuPadY;
				// otherwise it is a flat fill inset 3 px inside the border.
				fillPanel(g, x + menuPadX, y + offsetA + offsetB + menuPadY, width - 2 * menuPadX, height - rowHeight - 2 * menuPadY, 0);
			}
			else
			{
				g.setColor(15447671);
				g.fillRect(x + padding / 2 + 3, y + offsetA + offsetB + 3, width - padding - 6, height - rowHeight - 6 - bottomGap);
			}
			int paddingE = 30;
			g.setColor(15447671);
			// The footer starts 5 px below the body, which ends bottomGap above height -
			// rowHeight.
			g.fillRect(x + paddingE / 2, y + offsetA + offsetB + height - rowHeight - bottomGap + 5, width - paddingE, rowHeight);
			drawBorder(g, x + paddingE / 2, y + offsetA + offsetB + height - rowHeight - bottomGap + 5, width - paddingE, rowHeight, 1, true);
		}
		else if (type == 2)
		{
			drawBorder(g, x, y + offsetA + offsetB, width, height, 0, true);
		}
		else if (type == 3)
		{
			int padding = 30;
			int bottomGap = 15;
			drawBorder(g, x + padding / 2, y + offsetA + offsetB, width - padding, height - rowHeight - bottomGap, 1, true);
			g.setColor(15447671);
			g.fillRect(x + padding / 2 + 3, y + offsetA + offsetB + 3, width - padding - 6, height - rowHeight - 6 - bottomGap);
		}
	}

	/**
	 * A panelMode of zero or more fills through fillPanel; a negative one fills with bgColor.
	 * borderStyle 0 draws border style 1 without corners, 1 a single rectangle, 2 style 2 with
	 * corners, 3 style 1 with corners and 4 style 2 without corners; other values draw no border.
	 */
	public void drawFramedBox(Graphics g, int x, int y, int width, int height, int panelMode, int bgColor, int borderStyle)
	{
		if (panelMode >= 0)
		{
			fillPanel(g, x, y, width, height, panelMode);
		}
		else
		{
			g.setColor(bgColor);
			g.fillRect(x, y, width, height);
		}

		if (borderStyle == 0)
		{
			drawBorder(g, x, y, width, height, 1, false);
		}
		else if (borderStyle == 1)
		{
			g.setColor(16774054);
			g.drawRect(x - 1, y - 1, width, height);
		}
		else if (borderStyle == 2)
		{
			drawBorder(g, x, y, width, height, 2, true);
		}
		else if (borderStyle == 3)
		{
			drawBorder(g, x, y, width, height, 1, true);
		}
		else if (borderStyle == 4)
		{
			drawBorder(g, x, y, width, height, 2, false);
		}
	}

	/**
	 * width and height shrink by one because drawRect covers one pixel more than its size, and the
	 * four rectangles run inward from 1 px outside the box. Styles 0 and 2 use buttonColorsB with
	 * corner parts 8 to 11, styles 1 and 3 use buttonColorsA with parts 12 to 15, and other styles
	 * draw nothing.
	 */
	void drawBorder(Graphics g, int x, int y, int width, int height, int style, boolean drawCorners)
	{
		width--;
		height--;
		if (style != 0 && style != 2)
		{
			if (style == 1 || style == 3)
			{
				g.setColor(buttonColorsA[3]);
				g.drawRect(x - 1, y - 1, width + 2, height + 2);
				g.setColor(buttonColorsA[2]);
				g.drawRect(x, y, width, height);
				g.setColor(buttonColorsA[1]);
				g.drawRect(x + 1, y + 1, width - 2, height - 2);
				g.setColor(buttonColorsA[0]);
				g.drawRect(x + 2, y + 2, width - 4, height - 4);
				if (drawCorners)
				{
					drawSpriteVector(g, uiVec, x, y, 0, 12, null);
					drawSpriteVector(g, uiVec, x + width, y, 0, 13, null);
					drawSpriteVector(g, uiVec, x + width, y + height, 0, 14, null);
					drawSpriteVector(g, uiVec, x, y + height, 0, 15, null);
				}
			}
		}
		else
		{
			g.setColor(buttonColorsB[3]);
			g.drawRect(x - 1, y - 1, width + 2, height + 2);
			g.setColor(buttonColorsB[2]);
			g.drawRect(x, y, width, height);
			g.setColor(buttonColorsB[1]);
			g.drawRect(x + 1, y + 1, width - 2, height - 2);
			g.setColor(buttonColorsB[0]);
			g.drawRect(x + 2, y + 2, width - 4, height - 4);
			if (drawCorners)
			{
				drawSpriteVector(g, uiVec, x, y, 0, 8, null);
				drawSpriteVector(g, uiVec, x + width, y, 0, 9, null);
				drawSpriteVector(g, uiVec, x + width, y + height, 0, 10, null);
				drawSpriteVector(g, uiVec, x, y + height, 0, 11, null);
			}
		}
	}

	/**
	 * A fillColor of 16711935 tiles the background with tileFrame instead of a flat fill. Part
	 * sizes come from renderer.getSpriteSize, and each disabled feature gets a 0×0 size.
	 */
	void drawFrame(Graphics g, int x, int y, int width, int height, int fillColor, int[] colors,
		boolean drawCorners, boolean drawMarks, boolean drawSides, boolean drawBottom)
	{
		int numLayers = colors.length;
		short[] clip = null;
		short[] sideSprite;
		if (drawSides)
		{
			sideSprite = renderer.getSpriteSize(null, uiVec, canvasWidth / 2, canvasHeight / 2, 0, 45);
		}
		else
		{
			sideSprite = new short[] { 0, 0 };
		}
		short[] cornerTL;
		if (drawCorners)
		{
			cornerTL = renderer.getSpriteSize(null, uiVec, canvasWidth / 2, canvasHeight / 2, 0, 41);
		}
		else
		{
			cornerTL = new short[] { 0, 0 };
		}
		short[] bottomSprite;
		if (drawBottom)
		{
			bottomSprite = renderer.getSpriteSize(null, uiVec, canvasWidth / 2, canvasHeight / 2, 0, 49);
		}
		else
		{
			bottomSprite = new short[] { 0, 0 };
		}
		int innerHeight;
		if (drawSides)
		{
			clip = new short[] {(short)(x + 1), (short)(y + 1), (short)(width - 2 + (x + 1)), (short)(y + 1 + (height - 2))};
			// Side tiles fill the height between the corners: a height of 100, corner height 10
			// and tile height 16 give 80 / 16 + 1 = 6 tiles.
			innerHeight = (height - cornerTL[1] * 2) / sideSprite[1] + 1;
		}
		else
		{
			innerHeight = 0;
		}
		int innerWidth;
		if (drawBottom)
		{
			innerWidth = (width - cornerTL[0] * 2) / bottomSprite[0] + 1;
		}
		else
		{
			innerWidth = 0;
		}
		if (fillColor != 16711935)
		{
			g.setColor(fillColor);
			g.fillRect(x, y, width, height);
		}
		else
		{
			tileFrame(g, x, y, width, height, 0);
		}

		// One outline per colour, each inset one more pixel.
		for (int i = 0; i < numLayers; ++i)
		{
			g.setColor(colors[i]);
			g.drawRect(x + i, y + i, width - i * 2, height - i * 2);
		}

		if (drawSides)
		{
			for (int i = 0; i < innerHeight; ++i)
			{
				drawSpriteVector(g, uiVec, x + sideSprite[0] / 2, y + cornerTL[1] + cornerTL[1] / 2 + i * sideSprite[1], 0, 45, clip);
				drawSpriteVector(g, uiVec, x + width - sideSprite[0] / 2, y + cornerTL[1] + cornerTL[1] / 2 + i * sideSprite[1], 0, 46, clip);
			}
		}
		if (drawBottom)
		{
			for (int i = 0; i < innerWidth; ++i)
			{
				drawSpriteVector(g, uiVec, x + cornerTL[0] + cornerTL[0] / 2 + i * bottomSprite[0], y + bottomSprite[1] / 2, 0, 49, null);
				drawSpriteVector(g, uiVec, x + cornerTL[0] + cornerTL[0] / 2 + i * bottomSprite[0], y + height - bottomSprite[1] / 2, 0, 50, null);
			}
		}

		// Corners are drawn after the edges, so they sit on top of the ends of the edge tiles.
		if (drawCorners)
		{
			drawSpriteVector(g, uiVec, x + cornerTL[0] / 2, y + cornerTL[1] / 2, 0, 41, null);
			drawSpriteVector(g, uiVec, x + width - cornerTL[0] / 2, y + cornerTL[1] / 2, 0, 42, null);
			drawSpriteVector(g, uiVec, x + width - cornerTL[0] / 2, y + height - cornerTL[1] / 2 + 1, 0, 43, null);
			drawSpriteVector(g, uiVec, x + cornerTL[0] / 2, y + height - cornerTL[1] / 2 + 1, 0, 44, null);
		}

		if (drawMarks)
		{
			drawBottomMarks(g, x, y, width, height, numLayers);
		}
	}

	/**
	 * Tiles part styleIndex + 39 across the box, clipped one pixel inside it; (width - 8) /
	 * tileWidth + 1 columns and (height - 8) / tileHeight + 2 rows cover any remainder.
	 */
	void tileFrame(Graphics g, int x, int y, int width, int height, int styleIndex)
	{
		short[] frameCoords = new short[4];
		short[] corners = renderer.getSpriteSize(null, uiVec, canvasWidth / 2, canvasHeight / 2, 0, styleIndex + 39);
		int tilesX = (width - 8) / corners[0] + 1;
		int tilesY = (height - 8) / corners[1] + 2;
		frameCoords[0] = (short)(x + 1);
		frameCoords[1] = (short)(y + 1);
		frameCoords[2] = (short)(width - 2 + frameCoords[0]);
		frameCoords[3] = (short)(y + 1 + (height - 2));
		for (int col = 0; col < tilesX; ++col)
		{
			for (int row = 0; row < tilesY; ++row)
			{
				drawSpriteVector(g, uiVec, x + col * corners[0], y + row * corners[1], 0, styleIndex + 39, frameCoords);
			}
		}
	}

	/**
	 * Parts 47 and 48 share one position at the bottom centre, raised by half the mark height plus
	 * inset.
	 */
	void drawBottomMarks(Graphics g, int x, int y, int width, int height, int inset)
	{
		short[] shadow = renderer.getSpriteSize(null, uiVec, canvasWidth / 2, canvasHeight / 2, 0, 47);
		drawSpriteVector(g, uiVec, x + width / 2, y + height - shadow[1] / 2 - inset, 0, 47, null);
		drawSpriteVector(g, uiVec, x + width / 2, y + height - shadow[1] / 2 - inset, 0, 48, null);
	}

	/**
	 * When selected equals difficulty, the icons move from the left edge to the right edge; index
	 * picks part 10 + index.
	 */
	void drawStatus(Graphics g, int index, int selected, int x, int y, int width, int height)
	{
		short[] shadow = renderer.getSpriteSize(null, uiVec, canvasWidth / 2, canvasHeight / 2, 4, 1);
		int rightX = x - 11;
		if (selected == difficulty)
		{
			rightX = x + width - 11 - shadow[0];
		}
		int leftX = x + shadow[0] / 2;
		if (selected == difficulty)
		{
			leftX = x + width - shadow[0] / 2;
		}
		drawSpriteVector(g, uiVec, rightX, y + height - shadow[1] + 5, 4, 1, null);
		drawSpriteVector(g, uiVec, leftX, y + height - 5, 6, 10 + index, null);
	}

	// wrap bit 0: left/right keys, bit 1: up/down keys, bit 2: wrap around
	static int moveSelection(int cursor, int total, int key, int wrap)
	{
		// Key codes are the values from mapKeyCode: -1 up, -2 down, -3 left and -4 right, plus
		// number keys 2, 8, 4 and 6. Example: cursor 2, total 3, wrap 6 and down: there is no
		// room, bit 4 is set, so the cursor wraps to 0; without bit 4 it stays at 2.
		if ((key == -2 || key == KEY_NUM8) && (wrap & 2) != 0
			|| (key == -4 || key == KEY_NUM6) && (wrap & 1) != 0)
		{
			if (cursor + 1 < total)
			{
				++cursor;
			}
			else if ((wrap & 4) != 0)
			{
				cursor = 0;
			}
		}
		if ((key == -1 || key == KEY_NUM2) && (wrap & 2) != 0
			|| (key == -3 || key == KEY_NUM4) && (wrap & 1) != 0)
		{
			if (cursor > 0)
			{
				--cursor;
			}
			else if ((wrap & 4) != 0)
			{
				cursor = total - 1;
			}
		}
		return cursor;
	}

	/**
	 * Blocking loop that shows currentMenu and polls every 50 ms. It ends when the player confirms
	 * with -6, -5 or 5, or cancels with -7 or -8 when allowCancel is set. Returns the cursor, or
	 * -1 on cancel. The cursor moves over every option even when requestedCount is smaller.
	 */
	int runMenu(String[] options, int requestedCount, int centerX, int centerY, boolean allowCancel)
	{
		int itemCount = requestedCount;
		if (itemCount > options.length)
		{
			itemCount = options.length;
		}
		cancelable = allowCancel;
		currentMenu = options;
		frameCounter = 0;
		menuCount = (byte)itemCount;
		menuAnchorX = centerX;
		menuAnchorY = centerY;
		state.redrawFlags = 127;
		boolean running = true;
		resetInput();
		// While the intro is shown, the cursor starts on the second option when save string 2 or 3
		// is longer than three characters, and on the first otherwise.
		if (introActive)
		{
			if (GameScreen2.saveStrings[2].length() <= 3 && GameScreen2.saveStrings[3].length() <= 3)
			{
				selectedIndex = 0;
			}
			else
			{
				selectedIndex = 1;
			}
		}
		menuCursor = selectedIndex;
		while (running)
		{
			selectedIndex = menuCursor;
			++frameCounter;
			// Fade steps advance once per frame: fadeAmount falls by canvasHeight / 10 (32), then
			// fadeOffset climbs by canvasWidth / 6 (40) to zero, and only then does fadeIn open
			// input.
			if (fadeSkip)
			{
				fadeAmount -= canvasHeight / 10;
				if (fadeAmount <= 0)
				{
					fadeAmount = 0;
					fadeOut = true;
					fadeSkip = false;
				}
			}
			if (fadeOut)
			{
				fadeOffset += canvasWidth / 6;
				if (fadeOffset >= 0)
				{
					fadeOffset = 0;
					fadeOut = false;
					fadeIn = true;
					fadeFrames = 0;
				}
			}

			int key = pollKey();
			// Any key during the intro ends it and starts fadeIn; the key itself is discarded.
			if (introActive)
			{
				debugCode = 2;
				if (key != 0)
				{
					introActive = false;
					fadeIn = true;
					fadeFrames = 0;
					debugCode = 3;
				}
				resetInput();
				refreshScreen();
				pause(50);
				continue;
			}
			if (!fadeIn)
			{
				key = 0;
				resetInput();
			}
			debugCode = 7;
			if (key != 0)
			{
				int prev = menuCursor;
				menuCursor = moveSelection(menuCursor, currentMenu.length, key, 6);
				switch (key)
				{
				case -8:
				case -7:
					if (!cancelable)
					{
						break;
					}
					running = false;
					menuCursor = -1;
					break;
				case -6:
				case -5:
				case KEY_NUM5:
					running = false;
					break;
				case -4:
				case -3:
				case KEY_NUM4:
				case KEY_NUM6:
					// Left and right on the title menu set fadeFrames to 2.
					if (mode == 100)
					{
						fadeFrames = 2;
					}
					break;
				default:
					break;
				}
				resetInput();
			}
			if (running)
			{
				refreshScreen();
				pause(50);
			}
		}
		resetInput();
		state.redrawFlags = 127;
		// Outside the title menu, one last repaint shows the closed state.
		if (mode != 100)
		{
			refreshScreen();
		}
		return menuCursor;
	}

	/**
	 * Puts the title layers back in place and parks the list at the bottom of the screen so that
	 * it slides up again.
	 */
	void resetScrollState()
	{
		for (int i = 0; i < bounceX.length; ++i)
		{
			bounceX[i] = 0;
			bounceY[i] = 0;
		}
		bounceOffset = 0;
		listScroll = 0;
		listTop = canvasHeight;
	}

	/**
	 * Draws the title scene and advances its animation on each paint. During the intro the four
	 * layers drift left 1 px per frame and wrap, and the skip hint blinks. Afterwards the layers
	 * move apart while frame 9 rises by canvasHeight / 50 per frame. Past -(canvasHeight / 2 -
	 * 10), the list slides up by canvasHeight / 16 per frame until it reaches cursorBounds[1] +
	 * canvasHeight / 10.
	 */
	protected void drawTitleMenu(Graphics g, String[] texts, int anchorX, int anchorY, int itemCount, int frame)
	{
		cursorBounds = renderer.getSpriteSize(null, menuSprites, canvasWidth / 2, canvasHeight / 2, 9, 0);
		drawSpriteVector(g, menuSprites, canvasWidth / 2, canvasHeight / 2, 4, -1, null);
		for (int i = 0; i < 4; ++i)
		{
			drawSpriteVector(g, menuSprites, canvasWidth / 2 + bounceX[i], canvasHeight / 2 + bounceY[i], 5 + i, -1, null);
		}
		drawSpriteVector(g, menuSprites, canvasWidth / 2, canvasHeight / 2 + bounceOffset, 9, -1, null);
		if (introActive)
		{
			for (int i = 0; i < bounceX.length; ++i)
			{
				bounceX[i] -= 1;
				// Layer i wraps when it passes -82 × (i + 1), jumping right by canvasWidth + 82.
				if (bounceX[i] < -(82 * (i + 1)))
				{
					bounceX[i] += canvasWidth + 82;
				}
			}
			g.setColor(0xffffff);
			String skipHint = getLine(strings[4], 17);
			// The hint shows on 5 frames out of every 10.
			if (frameCounter % 10 > 4)
			{
				drawOutlinedString(skipHint, canvasWidth / 2, canvasHeight - fontLineHeight - 2, g, 0xffffff, 0, 1, 17);
			}
		}
		else if (bounceOffset > -(canvasHeight / 2 - 10))
		{
			bounceX[0] += canvasWidth / 12;
			bounceX[2] -= canvasWidth / 12 - 5;
			bounceY[1] += canvasHeight / 10 - 2;
			bounceY[3] -= canvasHeight / 10 - 7;
			bounceOffset -= canvasHeight / 50;
		}
		else
		{
			bounceOffset = -(canvasHeight / 2 + 10);
			listTop -= canvasHeight / 16;
			if (listTop < cursorBounds[1] + canvasHeight / 10)
			{
				listTop = cursorBounds[1] + canvasHeight / 10;
			}
			if (mode == 100)
			{
				slideOffset = listTop;
				bannerX -= 1;
				if (bannerX < -(canvasWidth + canvasWidth / 4 + canvasWidth / 24))
				{
					bannerX = 0;
				}
				drawSpriteVector(g, menuSprites, canvasWidth / 2 + bannerX, slideOffset, 10, -1, null);
				// Rows are 25 px apart, so the visible row count is the free height divided by 25,
				// capped at the menu length.
				int visibleLines = (canvasHeight - (cursorBounds[1] + canvasHeight / 10)) / 25;
				if (visibleLines > currentMenu.length)
				{
					visibleLines = currentMenu.length;
				}
				// Keeps the cursor on the last visible row: with 4 rows visible and the cursor at
				// 5, listScroll is 2 and rows 2 to 5 show.
				if (menuCursor >= visibleLines - 1)
				{
					listScroll = menuCursor - visibleLines + 1;
				}
				else
				{
					listScroll = 0;
				}
				for (int i = listScroll; i < visibleLines + listScroll; ++i)
				{
					int j = i;
					// Row 2 is the MoreGame image; other rows use spriteVec frames, and rows 3 to
					// 5 use one frame lower because row 2 has no frame. A highlighted row uses its
					// normal frame + 7 and gets arrow sprites on both sides.
					if (i == menuCursor)
					{
						if (i == 2)
						{
							g.drawImage(moreGameImage, canvasWidth / 2, slideOffset + (j - listScroll) * 25, 3);
						}
						else if (i >= 3 && i <= 5)
						{
							drawSpriteVector(g, spriteVec, canvasWidth / 2, slideOffset + (j - listScroll) * 25, menuCursor + 7 - 1, -1, null);
						}
						else
						{
							drawSpriteVector(g, spriteVec, canvasWidth / 2, slideOffset + (j - listScroll) * 25, menuCursor + 7, -1, null);
						}
						drawSpriteVector(g, menuSprites, canvasWidth / 2 + canvasWidth / 4, slideOffset + (j - listScroll) * 25, 3, -1, null);
						drawSpriteVector(g, menuSprites, canvasWidth / 2 - canvasWidth / 4, slideOffset + (j - listScroll) * 25, 2, -1, null);
					}
					if (i != menuCursor)
					{
						if (i == 2)
						{
							g.drawImage(moreGameImage, canvasWidth / 2, slideOffset + (j - listScroll) * 25, 3);
						}
						else if (i >= 3 && i <= 5)
						{
							drawSpriteVector(g, spriteVec, canvasWidth / 2, slideOffset + (j - listScroll) * 25, i - 1, -1, null);
						}
						else
						{
							drawSpriteVector(g, spriteVec, canvasWidth / 2, slideOffset + (j - listScroll) * 25, i, -1, null);
						}
					}
				}
				if (listScroll > 0)
				{
					drawScrollArrow(g, canvasWidth / 2, slideOffset - 30, 0);
				}
				if (menuCursor + 1 < currentMenu.length && visibleLines < currentMenu.length)
				{
					drawScrollArrow(g, canvasWidth / 2, slideOffset + visibleLines * 25 + 10, 1);
				}
			}
		}
		// Decorations are drawn last, on top of the menu, each stepping at its own fraction of
		// frameCounter.
		drawSpriteVector(g, titleSprites, canvasWidth / 2, canvasHeight / 2, frameCounter / 2, -1, null);
		drawSpriteVector(g, cursorSprites, canvasWidth / 3, canvasHeight / 4, frameCounter / 4, -1, null);
		drawSpriteVector(g, sparkSprites, canvasWidth / 4, canvasHeight * 4 / 5, frameCounter / 5, -1, null);
		drawSpriteVector(g, sparkSprites, canvasWidth * 3 / 4, canvasHeight / 3, frameCounter / 4, -1, null);
		drawSpriteVector(g, sparkSprites, canvasWidth / 2, canvasHeight * 3 / 4, frameCounter / 3, -1, null);
	}

	/**
	 * Any non-zero key ends the paused wait and returns to the mode saved in lastMode.
	 */
	void clearMenuFlags(int key)
	{
		if (key != 0)
		{
			suspended = false;
			waitingForKey = false;
			mode = lastMode;
		}
	}

	/**
	 * Game thread body: splash, asset loading and title setup, then the main loop until
	 * exitRequested. An exception from the loop is printed and ends the thread.
	 */
	public void run()
	{
		// sectionOffsets[5] is null when its stored length was zero, so the count defaults to 0.
		state = new GameScreen2(this, sectionOffsets[5] == null ? 0 : sectionOffsets[5].length);
		renderer = new GameView(this, state);
		if (splashActive)
		{
			setScreen(canvasWidth, canvasHeight, false, 2);
		}
		started = true;
		// running stays false through the splash, so paint draws no loading bar; the splash loop
		// relies on updateScreen for its delays.
		running = false;
		menuVisible = true;
		while (splashActive)
		{
			if (suspended)
			{
				pause(50);
				continue;
			}
			updateScreen();
			refreshScreen();
		}

		// The sections below load without keepLoaded, so their images are only counted; the final
		// loadShapes(7, spriteVec, true) loads everything still missing in one pass and drives the
		// bar.
		mode = 1;
		startupPhase = 1;
		running = true;
		loadShapes(22, menuVecA, false);
		loadShapes(23, menuVecB, false);
		pixelBuffer = new int[48 * 48];
		loadShapes(4, uiVec, false);
		loadShapes(11, effectVec, false);
		loadShapes(6, frameVec, false);
		loadShapes(10, markerVec, false);
		loadShapes(24, arrowUpVec, false);
		loadShapes(25, arrowDownVec, false);
		loadShapes(26, titleSprites, false);
		loadShapes(27, cursorSprites, false);
		loadShapes(28, sparkSprites, false);
		resetScrollState();
		loadShapes(1, menuSprites, false);
		loadShapes(7, spriteVec, true);
		try
		{
			moreGameImage = Image.createImage(new StringBuffer().append(mediaRoot).append("/MoreGame.png").toString());
		}
		catch (Exception ex) {}

		// Finishes a started bar in steps of 10 before the menu appears; a bar that never started
		// (-1) is skipped.
		while (loadPercent < 100 && loadPercent != -1)
		{
			loadPercent += 10;
			refreshScreen();
			pause(10);
		}
		loadPercent = -1;
		saveData = defaults;
		state.loadGame();
		mode = 100;
		state.initMenu();
		startupPhase = 0;
		// The about and help texts are wrapped once, to the panel width less 20 px; MODE_RELOAD
		// rebuilds them.
		menuLines = wrapText(new StringBuffer().append(strings[3]).append(gameVersion).append(versionSuffix).toString(), GameScreen.panelWidth - 20, false, 0, true);
		helpLines = wrapText(helpText, GameScreen.panelWidth - 20, false, 0, true);
		playMusic(0, -1);
		resetInput();
		try
		{
			lastFrameTime = System.currentTimeMillis();
			while (!exitRequested)
			{
				if (suspended)
				{
					pause(50);
				}
				else
				{
					// showMainMenu and runSubMenu block in their own loops, so the pacing below
					// runs only between those calls.
					switch (mode)
					{
					case 3:
						runSubMenu(2, (byte)100);
						break;
					case 100:
						showMainMenu();
						break;
					case MODE_GAME:
						updateGameplay();
						break;
					case MODE_PAUSE:
						debugCode = 46;
						refreshScreen();
						break;
					case MODE_RELOAD:
						renderer.runOptions();
						state.initMenu();
						startupPhase = 0;
						menuLines = wrapText(new StringBuffer().append(strings[3]).append(gameVersion).append(versionSuffix).toString(), GameScreen.panelWidth - 20, false, 0, true);
						helpLines = wrapText(helpText, GameScreen.panelWidth - 20, false, 0, true);
						mode = 100;
						break;
					default:
						break;
					}
				}
				long time = System.currentTimeMillis();
				try
				{
					// Sleeps for the rest of a 60 ms frame; after a slower frame the next one
					// starts at once.
					if (time - lastFrameTime < 60L)
					{
						Thread.sleep(60L - (time - lastFrameTime));
					}
				}
				catch (InterruptedException ex)
				{
					ex.printStackTrace();
				}
				lastFrameTime = System.currentTimeMillis();
				++frameCounter;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * One gameplay tick. It counts the hint down outside loading and transitions, and takes the
	 * polled key or, while state.commandDelay is zero or more, a deferred action. state.handleTurn
	 * then processes it, and a true result returns to the title and reloads its sprites.
	 * Otherwise, when the state is idle, -7 clears input, and -6 sets a stat bit and clears
	 * pending events when mapView.curtainHeight is 0.
	 */
	private void updateGameplay()
	{
		if (transition == -1 && loadPercent == -1 && hintTimer > 0)
		{
			--hintTimer;
		}
		int key = pollKey();
		if (state.commandDelay >= 0)
		{
			key = state.nextDeferredAction();
		}
		if (state.handleTurn(key))
		{
			mode = 100;
			loadShapes(26, titleSprites, false);
			loadShapes(27, cursorSprites, false);
			loadShapes(28, sparkSprites, false);
			resetScrollState();
			loadShapes(1, menuSprites, false);
			loadShapes(7, spriteVec, true);
		}
		else if (key != 0 && !state.isBusy())
		{
			switch (key)
			{
			case -7:
				resetInput();
				break;
			case -6:
				if (state.mapView.curtainHeight == 0)
				{
					state.statBits(0, 6, true);
					state.pendingEvents.removeAllElements();
					returnState = 4;
				}
				resetInput();
				break;
			default:
				break;
			}
		}
		keyRepeatCount = 0;
	}

	private void showMainMenu()
	{
		activeMenu = 100;
		try
		{
			if (platformState != 5)
			{
				platformState = 0;
			}
			Class.forName("emulator.Emulator");
			platformState = 5;
		}
		catch (Exception ex) {}
		try
		{
			Class.forName(getText(4, 11));
			DialogPanel.getInstance(state).showPrompt(getText(4, 12), null, 2);
			canReplay = false;
			CatMID.instance.platformRequest(this.launchUrl);
			exitRequested = true;
			CatMID.shutdown();
		}
		catch (Exception ex) {}
		if (platformState == -1)
		{
			platformState = 5;
		}
		// platformState 5 gives pendingState 6; any other value gives -1.
		if (platformState == 5)
		{
			pendingState = 6;
		}
		else
		{
			pendingState = -1;
		}
		startChoice = 0;
		// Cancel is disabled here, so runMenu returns a cursor index that handleMenuAction maps, 0
		// to 6, to the seven labels.
		handleMenuAction(runMenu(splitString("初出茅庐\n再战沙场\n更多游戏\n音乐开关\n帮助信息\n关于我们\n卸甲归田", '\n'), 3, -1, canvasHeight - fontLineHeight * 3 - 10, false), 0);
		resetInput();
	}

	/**
	 * Blocking loop for mode 3 and the text pages; the cursor moves up and down over itemCount
	 * positions without wrapping. In mode 3 with nothing loading, any key closes the loop: confirm
	 * keys switch music on at volume 1 and start song 0, and -7 switches it off. There the mode
	 * changes only when nextMode is 100. Elsewhere, confirm returns to nextMode, and -7 does too
	 * with menuCursor set to -1.
	 */
	public void runSubMenu(int itemCount, byte nextMode)
	{
		subMenuMax = (short)itemCount;
		menuCursor = 0;
		boolean inMenu = true;
		frameCounter = 0;
		refreshScreen();
		while (inMenu)
		{
			int key = pollKey();
			if (mode == 3 && loadPercent == -1 && transition == -1)
			{
				debugCode = 1;
			}
			if (key != 0)
			{
				menuCursor = moveSelection(menuCursor, itemCount, key, 2);
				if (mode == 3 && loadPercent == -1 && transition == -1)
				{
					if (key != -8 && key != -6 && key != KEY_NUM5 && key != -5)
					{
						if (key == -7)
						{
							playMusic(-1, -1);
							musicOn = false;
						}
					}
					else
					{
						musicOn = true;
						musicVolume = 1;
						playMusic(0, -1);
					}
					resetInput();
					if (nextMode == 100)
					{
						mode = nextMode;
					}
					return;
				}
				if (key == -8 || key == -6 || key == KEY_NUM5 || key == -5)
				{
					mode = nextMode;
					resetInput();
					state.redrawFlags = 127;
					return;
				}
				if (key == -7)
				{
					if (mode == 3 && loadPercent == -1 && transition == -1)
					{
						continue;
					}
					menuCursor = -1;
					mode = nextMode;
					resetInput();
					state.redrawFlags = 127;
					return;
				}
			}
			++frameCounter;
			refreshScreen();
			pause(50);
		}
	}

	/**
	 * Runs a title-menu choice and returns false in every case. 0 starts a new game, 1 continues,
	 * 2 opens more games after a yes/no prompt and exits, 3 opens options, 4 and 5 show the text
	 * pages, and 6 raises the exit screen.
	 */
	public boolean handleMenuAction(int actionCode, int p1)
	{
		switch (actionCode)
		{
		case 0:
		{
			choiceCount = 1;
			startChoice = 1;
			playSfx = true;
			// A result of 0 from startGame aborts and leaves the title as it was.
			if (state.startGame(true) == 0)
			{
				playSfx = false;
				return false;
			}
			menuVisible = false;
			playSfx = false;
			loadPercent = 1;
			renderer.beginLoading(0);
			messageIndex = state.randomInRange(275, 289);
			releaseVector(titleSprites, 2);
			releaseVector(cursorSprites, 2);
			releaseVector(sparkSprites, 2);
			releaseVector(menuSprites, 2);
			releaseVector(spriteVec, 2);
			moreGameImage = null;
			if (state.prepareLevel())
			{
				mode = MODE_GAME;
				break;
			}
			loadShapes(26, titleSprites, false);
			loadShapes(27, cursorSprites, false);
			loadShapes(28, sparkSprites, false);
			resetScrollState();
			loadShapes(1, menuSprites, false);
			loadShapes(7, spriteVec, true);
			try
			{
				moreGameImage = Image.createImage(new StringBuffer().append(mediaRoot).append("/MoreGame.png").toString());
			}
			catch (Exception ex) {}
			DialogPanel.getInstance(state).showPrompt(getLine(strings[4], 3), null, 0);
			break;
		}
		case 1:
		{
			refreshScreen();
			startChoice = 2;
			playSfx = true;
			byte startResult = state.startGame(false);
			menuVisible = false;
			playSfx = false;
			// A startGame(false) result of 2 needs the full level load, 1 goes straight into play,
			// and other results stay on the title.
			if (startResult == 2)
			{
				loadPercent = 1;
				renderer.beginLoading(0);
				messageIndex = state.randomInRange(275, 289);
				releaseVector(titleSprites, 2);
				releaseVector(cursorSprites, 2);
				releaseVector(sparkSprites, 2);
				releaseVector(menuSprites, 2);
				releaseVector(spriteVec, 2);
				moreGameImage = null;
				if (state.prepareLevel())
				{
					mode = MODE_GAME;
					break;
				}
				loadShapes(7, spriteVec, false);
				try
				{
					moreGameImage = Image.createImage(new StringBuffer().append(mediaRoot).append("/MoreGame.png").toString());
				}
				catch (Exception ex) {}
				loadShapes(26, titleSprites, false);
				loadShapes(27, cursorSprites, false);
				loadShapes(28, sparkSprites, false);
				resetScrollState();
				loadShapes(1, menuSprites, true);
				break;
			}
			if (startResult == 1)
			{
				mode = MODE_GAME;
			}
			break;
		}
		case 2:
			if (DialogPanel.getInstance(state).showYesNo("连接更多游戏会关闭游戏，是否继续", 2))
			{
				// PlatformLauncher runs on its own thread; after a 100 ms wait the game saves and
				// shuts down.
				byte savedMode = mode;
				new Thread(new PlatformLauncher(this)).start();
				try
				{
					Thread.sleep(100L);
				}
				catch (InterruptedException ex)
				{
					ex.printStackTrace();
				}
				mode = savedMode;
				saveGame();
				exitRequested = true;
				CatMID.shutdown();
				resetInput();
			}
			break;
		case 3:
		{
			byte savedMode = mode;
			mode = 3;
			renderer.runOptions();
			mode = savedMode;
			break;
		}
		case 4:
		{
			byte savedMode = mode;
			mode = 4;
			// The scroll range is the text length plus 5 rows, minus the rows that fit. 20 lines
			// with a 200 px panel and 18 px lines give 20 + 5 - 11 = 14; negative results become
			// 0.
			int scrollLines = menuLines.length + 5 - GameScreen.panelHeight / fontLineHeight;
			if (scrollLines < 0)
			{
				scrollLines = 0;
			}
			runSubMenu(scrollLines, savedMode);
			break;
		}
		case 5:
		{
			byte savedMode = mode;
			mode = 5;
			int scrollLines = helpLines.length + 5 - GameScreen.panelHeight / fontLineHeight;
			if (scrollLines < 0)
			{
				scrollLines = 0;
			}
			runSubMenu(scrollLines, savedMode);
			break;
		}
		case 6:
			showExitScreen = true;
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Marks the state stopped, shows the loading screen and calls state.closeMap(). On success it
	 * restores the title sprites, music and menu and returns true; otherwise it returns false.
	 */
	public boolean tryContinue()
	{
		state.gameStopped = true;
		state.resumeFlag = true;
		loadPercent = 1;
		renderer.beginLoading(0);
		refreshScreen();
		if (state.closeMap())
		{
			menuVisible = true;
			state.mapId = -1;
			loadShapes(7, spriteVec, false);
			loadShapes(26, titleSprites, false);
			loadShapes(27, cursorSprites, false);
			loadShapes(28, sparkSprites, false);
			resetScrollState();
			loadShapes(1, menuSprites, true);
			try
			{
				moreGameImage = Image.createImage(new StringBuffer().append(mediaRoot).append("/MoreGame.png").toString());
			}
			catch (Exception ex) {}
			playMusic(0, -1);
			mode = 100;
			return true;
		}
		return false;
	}

	protected void saveGame()
	{
		state.saveGame();
	}

	/**
	 * Draws nothing while menuVisible is false; handleMenuAction clears it when play begins.
	 */
	private void drawMenu(Graphics g)
	{
		if (!menuVisible)
		{
			return;
		}
		drawTitleMenu(g, currentMenu, menuAnchorX, menuAnchorY, menuCount, frameCounter);
	}

	/**
	 * Type 0 draws only a label. Type 1 stacks parts 12, 13 and spriteIndex of frame 4 and an
	 * icon, and draws value as a label 55 px to the right. Other types draw nothing.
	 */
	void drawDialogBox(Graphics g, int type, int spriteIndex, int value, int x, int y)
	{
		if (type == 0)
		{
			renderer.drawLabel(g, x, y, spriteIndex, 16545536, null);
		}
		else if (type == 1)
		{
			drawSpriteVector(g, uiVec, x + 5, y + 5, 4, 12, null);
			drawSpriteVector(g, uiVec, x + 5, y + 5, 4, 13, null);
			drawSpriteVector(g, uiVec, x + 5, y + 5, 4, spriteIndex, null);
			drawSpriteVector(g, uiVec, x + 5 + 15, y + 5 + 6, 4, 1, null);
			renderer.drawLabel(g, x + 5 + 15 + 25 + 10, y + 5 + 1, value, 14995073, null);
		}
	}

	/**
	 * Draws the frame for the current mode, then the overlays in a fixed order.
	 */
	protected void paint(Graphics g)
	{
		// While paused during the splash, only the press-any-key prompt is drawn.
		if (splashActive && waitingForKey)
		{
			g.setColor(0);
			g.fillRect(0, 0, canvasWidth, canvasHeight);
			g.setColor(0xffffff);
			g.setClip(0, 0, canvasWidth, canvasHeight);
			g.drawString("按任意键继续", canvasWidth / 2, canvasHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
			return;
		}
		// Nothing is drawn until run() has created state.
		if (!started)
		{
			return;
		}
		// Restarting the counter lets drawOverlay darken the screen once in this paint.
		state.overlayFrames = 0L;
		g.setFont(font);
		// redrawAll draws only the wavy backdrop and skips every overlay below.
		if (state.redrawAll)
		{
			state.scrollLimit = 40;
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			GameScreen2.drawWavyImage(g, state.scrollX, state.scrollLimit, 0, state.backImage, 0, 0, 5);
			return;
		}

		switch (mode)
		{
		case 0:
		case 1:
		case 100:
			if (loadPercent > 0)
			{
				break;
			}
			if (menuSprites.size() > 0)
			{
				switch (startupPhase)
				{
				case 0:
					// Before the menu, the startup images are shown in turn. The index advances
					// when startupTimer reaches startupFrameDelay, and after the last image
					// frameCounter is set to 1.
					if (mode != 100)
					{
						if (startupImages != null && startupIndex < startupImages.length)
						{
							g.setColor(startupColors[startupIndex]);
							g.fillRect(0, 0, canvasWidth, canvasHeight);
							g.drawImage(startupImages[startupIndex], canvasWidth >> 1, canvasHeight >> 1, 3);
							if (startupTimer >= startupFrameDelay)
							{
								++startupIndex;
								startupTimer = 0;
							}
							if (startupIndex >= startupImages.length)
							{
								frameCounter = 1;
							}
						}
						break;
					}
					g.setColor(0xffffff);
					g.fillRect(0, 0, canvasWidth, canvasHeight);
					drawSpriteVector(g, menuSprites, canvasWidth / 2, canvasHeight / 2, 0, -1, null);
					break;
				default:
					break;
				}
			}
			if (mode == 100)
			{
				setOverlayMode(0);
				drawMenu(g);
			}
			break;
		case 3:
			if (this.state == null)
			{
				return;
			}
			debugCode = 1;
			debugCode = 18;
			renderer.paintScreen(g);
			break;
		case 4:
			setOverlayMode(1);
			debugCode = 3;
			drawMenu(g);
			drawMenuPanel(g, 0, GameScreen.panelTop, 0, GameScreen.panelX, GameScreen.panelY, GameScreen.panelWidth, GameScreen.panelHeight - GameScreen.panelTop - menuTopMargin, null, false);
			drawSpriteVector(g, spriteVec, canvasWidth / 2, GameScreen.panelY + 20, 3, -1, null);
			renderer.drawTextBox(g, GameScreen.panelX, GameScreen.panelY + GameScreen.panelTop + GameScreen.panelGap, GameScreen.panelWidth, GameScreen.panelHeight - GameScreen.panelTop - menuTopMargin - GameScreen.panelGap, null, menuLines, false);
			drawStatus(g, 1, 1, GameScreen.panelX, GameScreen.panelY, GameScreen.panelWidth, GameScreen.panelHeight);
			drawStatus(g, 0, 0, GameScreen.panelX, GameScreen.panelY, GameScreen.panelWidth, GameScreen.panelHeight);
			break;
		case 5:
			setOverlayMode(1);
			debugCode = 3;
			drawMenu(g);
			drawMenuPanel(g, 0, GameScreen.panelTop, 0, GameScreen.panelX, GameScreen.panelY, GameScreen.panelWidth, GameScreen.panelHeight - GameScreen.panelTop - menuTopMargin, null, false);
			drawSpriteVector(g, spriteVec, canvasWidth / 2, GameScreen.panelY + 20, 4, -1, null);
			renderer.drawTextBox(g, GameScreen.panelX, GameScreen.panelY + GameScreen.panelTop + GameScreen.panelGap, GameScreen.panelWidth, GameScreen.panelHeight - GameScreen.panelTop - menuTopMargin - GameScreen.panelGap, null, helpLines, false);
			drawStatus(g, 1, 1, GameScreen.panelX, GameScreen.panelY, GameScreen.panelWidth, GameScreen.panelHeight);
			drawStatus(g, 0, 0, GameScreen.panelX, GameScreen.panelY, GameScreen.panelWidth, GameScreen.panelHeight);
			break;
		case 6:
		{
			debugCode = 25;
			drawMenuPanel(g, 0, 0, 0, 0, 0, canvasWidth, canvasHeight, null, false);
			int helpHeight = canvasHeight - 20 - 150 - 10;
			// The detail text scrolls inside a clip between the header area and a 20 px bottom
			// margin; setupScroll is given the line count and the number of rows that fit.
			drawSpriteVector(g, menuVectors[menuCursor], canvasWidth / 2, 10, frameCounter / 2, -1, null);
			g.setClip(10, canvasHeight - 20 - helpHeight + 10, canvasWidth - 20, helpHeight);
			int visibleLines = helpHeight / fontLineHeight;
			renderer.setupScroll(detailLines.length, visibleLines, helpHeight);
			DialogPanel.getInstance(state).drawStrings(g, detailLines, 10, canvasHeight - 20 - helpHeight + renderer.scrollOffset + 10, false, false);
			g.setClip(0, 0, canvasWidth, canvasHeight);
			drawSpriteVector(g, uiVec, 12 - frameCounter / 3 % 3, canvasHeight / 2 - 2, 3, 28, null);
			drawSpriteVector(g, uiVec, canvasWidth - 12 + frameCounter / 3 % 3, canvasHeight / 2 - 2, 3, 29, null);
			drawStatus(g, 1, 1, 0, 0, canvasWidth, canvasHeight);
			drawStatus(g, 0, 0, 0, 0, canvasWidth, canvasHeight);
			break;
		}
		case MODE_GAME:
			state.paint(g);
			if (flashOverlay)
			{
				int argb = renderer.flashAlpha << 24 | renderer.flashColor;
				g.setClip(0, 0, canvasWidth, canvasHeight);
				renderer.fillArgb(g, 0, 0, canvasWidth, canvasHeight, argb);
			}
			break;
		case MODE_PAUSE:
		{
			debugCode = 46;
			// The pause screen returns right after its two lines, so no overlay is drawn over it.
			int pauseH = fontLineHeight * 2 + 18;
			int pauseW = font.stringWidth(state.strings[54]) + 30;
			int pauseX = canvasWidth / 2 - pauseW / 2;
			int pauseY = canvasHeight / 2 - pauseH / 2;
			g.setColor(0);
			g.fillRect(0, 0, canvasWidth, canvasHeight);
			g.setColor(6438186);
			g.drawString(state.strings[53], pauseX + pauseW / 2, pauseY + 6, 17);
			g.drawString(state.strings[54], pauseX + pauseW / 2, pauseY + 6 + fontLineHeight, 17);
			return;
		}
		case MODE_RELOAD:
			if (this.state == null)
			{
				return;
			}
			debugCode = 1;
			renderer.paintScreen(g);
			break;
		default:
			break;
		}

		// Overlays follow in a fixed order, later ones covering earlier ones: splash (which ends
		// the paint), loading bar or dialog, map hint, transition, then the exit and last screens.
		if (splashActive)
		{
			drawSplashScreen(g);
			return;
		}

		// The loading bar is a 1 px line at mid-height, filled to loadPercent of the width: 50
		// gives 120 px of 240. It needs running to be set, so it does not show during the splash.
		if (loadPercent > 0 && running && transition == -1)
		{
			int barHeight = 10;
			if (showBackdrop)
			{
				int argb = renderer.backdropAlpha << 24 | renderer.backdropColor;
				renderer.fillArgb(g, 0, 0, canvasWidth, canvasHeight, argb);
			}
			else
			{
				g.setColor(0);
				g.fillRect(0, 0, canvasWidth, canvasHeight);
			}
			++frameCounter;
			int barWidth = canvasWidth * loadPercent / 100;
			g.setColor(6316128);
			g.fillRect(0, canvasHeight / 2, canvasWidth, 1);
			g.setColor(13141632);
			g.fillRect(0, canvasHeight / 2, barWidth, 1);
			g.setColor(0xffffff);
			g.drawString(state.configLines[6], canvasWidth / 2, canvasHeight / 3 - 5, Graphics.HCENTER | Graphics.BOTTOM);
			g.setClip(0, 0, canvasWidth, canvasHeight);
			drawMessageBox(g, canvasWidth / 2, canvasHeight - 2 * fontLineHeight - 10);
		}
		else if (DialogPanel.textLines != null)
		{
			DialogPanel.getInstance(state).draw(g);
		}

		if (transition == -1 && loadPercent == -1 && hintTimer > 0)
		{
			// The hint is the map's line of string 7 unless state.hintText is set, and it appears
			// only in the last 15 ticks of hintTimer.
			String msg = getLine(strings[7], state.mapId);
			if (!state.hintText.equals(""))
			{
				msg = state.hintText;
			}
			int boxW = font.stringWidth(msg) + 36;
			int boxPer = 100;
			if (hintTimer < 16 && !state.hintHidden && !msg.equals(""))
			{
				drawFramedBox(g, canvasWidth / 2 - boxW * boxPer / 100 / 2, canvasHeight / 4, boxW * boxPer / 100, fontLineHeight + 9, 5, 0, 3);
				drawOutlinedString(msg, canvasWidth / 2, canvasHeight / 4 + 5, g, 14995073, 2626337, 1, 17);
			}
		}

		if (transition >= 0)
		{
			// Each transition paint sets redraw flag bit 1. Kinds 0 and 1 draw according to
			// transitionPhase without advancing it. Kind 2 advances one phase per paint and
			// finishes after phase 14. Kind 3 wipes by wipeSpeed until it passes the width.
			state.redrawFlags |= 1;
			boolean finished = false;
			g.setClip(0, 0, canvasWidth, canvasHeight);
			switch (transition)
			{
			case 0:
			case 1:
				g.setColor(0xffffff);
				if (transitionPhase == 1)
				{
					g.fillTriangle(canvasWidth / 3 - 11, 0, canvasWidth / 3 + 10, 0, canvasWidth / 3 + 13, canvasHeight / 2 - 27);
					break;
				}
				if (transitionPhase <= 3)
				{
					g.fillTriangle(canvasWidth / 2 + 10, 0, canvasWidth / 2 + 10, canvasHeight * 3 / 4 - 6, -canvasWidth / 4 + 10, 0);
					break;
				}
				g.fillRect(0, 0, canvasWidth, canvasHeight);
				break;
			case 2:
				g.setColor(0xffffff);
				if (transitionPhase <= 10)
				{
					g.fillRect(0, 0, canvasWidth, canvasHeight);
				}
				else if (transitionPhase <= 12)
				{
					g.fillTriangle(canvasWidth / 2 + 10, 0, canvasWidth / 2 + 10, canvasHeight * 3 / 4 - 6, -canvasWidth / 4 + 10, 0);
				}
				else
				{
					g.fillTriangle(canvasWidth / 3 - 11, 0, canvasWidth / 3 + 10, 0, canvasWidth / 3 + 13, canvasHeight / 2 - 27);
				}
				++transitionPhase;
				if (transitionPhase > 14)
				{
					transitionPhase = 0;
					finished = true;
				}
				break;
			case 3:
				g.setClip(0, 0, canvasWidth, canvasHeight);
				g.setColor(0);
				wipeOffset += wipeSpeed;
				g.fillRect(0 + wipeOffset, 0, canvasWidth, canvasHeight);
				g.fillRect(0 + wipeOffset - 12, 0, 5, canvasHeight);
				g.fillRect(0 + wipeOffset - 18, 0, 3, canvasHeight);
				if (wipeOffset > canvasWidth)
				{
					finished = true;
				}
				break;
			default:
				transitionPhase = 0;
				finished = true;
				break;
			}
			// Finishing resets the message and the wipe, clears transition and, on map 0, sets
			// introPending.
			if (finished)
			{
				messageIndex = 0;
				wipeOffset = 0;
				transition = -1;
				if (state.mapId == 0)
				{
					state.introPending = true;
				}
			}
		}

		if (showExitScreen)
		{
			debugCode = 51;
			if (exitImage == null)
			{
				try
				{
					exitImage = Image.createImage(new StringBuffer().append(mediaRoot).append("/exit.png").toString());
				}
				catch (Exception ex) {}
			}
			g.setColor(0);
			g.fillRect(0, 0, canvasWidth, canvasHeight);
			g.setClip(0, 0, canvasWidth, canvasHeight);
			// Anchor 36 (BOTTOM|LEFT) puts the image's lower-left corner at the screen's
			// lower-left corner.
			g.drawImage(exitImage, 0, canvasHeight, 36);
		}

		if (showLastScreen)
		{
			debugCode = 51;
			if (lastImage == null)
			{
				try
				{
					lastImage = Image.createImage(new StringBuffer().append(mediaRoot).append("/last.png").toString());
				}
				catch (Exception ex) {}
			}
			g.setColor(0);
			g.fillRect(0, 0, canvasWidth, canvasHeight);
			g.setClip(0, 0, canvasWidth, canvasHeight);
			g.drawImage(lastImage, 0, canvasHeight, 36);
		}
	}

	/**
	 * Wraps the message to 80% of the width and draws it one character at a time with 1 px of
	 * extra spacing, in gradient colour 3. The centring subtracts the line length to allow for
	 * that spacing. An index of 0 or below draws nothing.
	 */
	private void drawMessageBox(Graphics g, int x, int y)
	{
		if (messageIndex <= 0)
		{
			return;
		}
		String[] lines = wrapText(state.strings[messageIndex], canvasWidth * 8 / 10, true, 0, true);
		g.setColor(0xffffff);
		g.setClip(0, 0, canvasWidth, canvasHeight);
		g.setFont(font);
		for (int i = 0; i < lines.length; ++i)
		{
			int offset = 0;
			for (int j = 0; j < lines[i].length(); ++j)
			{
				drawGradientText(String.valueOf(lines[i].charAt(j)), (canvasWidth - font.stringWidth(lines[i]) - lines[i].length()) / 2 + offset, y + i * fontLineHeight, g, 0, 3, 20, false, -1);
				offset += font.charWidth(lines[i].charAt(j)) + 1;
			}
		}
	}

	/**
	 * Channel 0 is blue, 1 green and 2 red; each is shifted by amount and clamped to 0 to 255
	 * before the colour is set. Example: 0x808080 with 100 gives 0xE4E4E4.
	 */
	void drawFade(Graphics g, int color, int amount)
	{
		int[] channels = new int[] { 0, 0, 0 };
		for (int i = 0; i < 3; ++i)
		{
			channels[i] = color >> i * 8 & 255;
			channels[i] += amount;
			channels[i] = Math.min(255, Math.max(0, channels[i]));
		}
		g.setColor(channels[2], channels[1], channels[0]);
	}

	/**
	 * Drops any buffered key and its timers, so polls return 0 until a new press.
	 */
	protected void resetInput()
	{
		this.keyEventFlag = 0;
		this.pendingKey = 0;
		this.keyHoldFrames = 0;
		this.keyReleaseFrames = 0;
	}

	/**
	 * While keyHoldFrames is positive, polls count it down and return 0; otherwise each poll
	 * returns the buffered key for as long as it is held. A release recorded by keyReleased is
	 * applied only after that return, so a tap released before the next poll is still returned
	 * once. keyReleaseFrames is then set to 16 and counts down on each poll.
	 */
	protected int pollKey()
	{
		int result = 0;
		if (this.keyReleaseFrames > 0)
		{
			--this.keyReleaseFrames;
		}
		if (this.keyHoldFrames > 0)
		{
			--this.keyHoldFrames;
			result = 0;
		}
		else if (this.pendingKey != 0)
		{
			result = this.pendingKey;
			// Direction keys during play hide the state's cursor when autoPanel is on and stat
			// field (0, 0) reads 4.
			if ((result == -4 || result == -3 || result == -1 || result == -2 ||
				result == KEY_NUM2 || result == KEY_NUM4 || result == KEY_NUM6 || result == KEY_NUM8) && mode == MODE_GAME && autoPanel)
			{
				int panel = state.statBits(0, 0, false);
				if (panel == 4)
				{
					this.state.cursorVisible = false;
				}
			}
			if (this.keyHoldFrames < 0)
			{
				this.keyHoldFrames = 0;
			}
		}
		if (this.keyEventFlag != 0)
		{
			this.keyEventFlag = 0;
			this.pendingKey = 0;
			this.keyHoldFrames = 0;
			this.keyReleaseFrames = 16;
		}
		return result;
	}

	/**
	 * Only marks the release and starts an 8-poll cooldown when none is running; pollKey does the
	 * clearing.
	 */
	protected void keyReleased(int keyCode)
	{
		if (this.pendingKey != 0)
		{
			this.keyEventFlag = -1;
			if (this.keyReleaseFrames <= 0)
			{
				this.keyReleaseFrames = 8;
			}
		}
	}

	/**
	 * Keys are ignored while loading. The code is mapped, checked against the exit screens and
	 * then buffered unless it repeats the pending key. In mode 0 with frameCounter above 1, a key
	 * only resets frameCounter to 1.
	 */
	protected void keyPressed(int keyCode)
	{
		if (splashActive && waitingForKey)
		{
			clearMenuFlags(keyCode);
			if (keyCode != 0)
			{
				return;
			}
		}
		if (this.loadPercent > -1)
		{
			return;
		}
		int mapped = mapKeyCode(keyCode);
		lastKeyCode = mapped;
		handleSystemKey(mapped);
		if (!showExitScreen && !showLastScreen)
		{
			if (mode == 0 && this.frameCounter > 1)
			{
				this.frameCounter = 1;
			}
			else if (this.pendingKey != mapped)
			{
				if (this.pendingKey == 0 && this.keyReleaseFrames <= 0)
				{
					this.keyHoldFrames = -1;
				}
				else
				{
					this.keyHoldFrames = 0;
				}
				this.keyEventFlag = 0;
				this.pendingKey = mapped;
			}
			if (mode == MODE_PAUSE)
			{
				// Pause mode resumes here, from the key press itself rather than from a poll.
				resumeOnKey(this.pendingKey);
			}
			if (splashActive)
			{
				// The raw code is passed with -21 and -22, the unmapped soft keys, as the splash's
				// yes and no keys.
				onTouch(keyCode, -21, -22);
			}
		}
	}

	/**
	 * On the exit screen, -6 moves on to the last screen and -7 returns to the title. On the last
	 * screen, -6 opens purchaseUrl, saves and shuts down, and -7 saves and shuts down.
	 */
	private void handleSystemKey(int keyCode)
	{
		if (showExitScreen)
		{
			if (keyCode == -6)
			{
				showLastScreen = true;
				showExitScreen = false;
				return;
			}
			if (keyCode == -7)
			{
				mode = 100;
				exitImage = null;
				showExitScreen = false;
				return;
			}
		}
		if (showLastScreen)
		{
			if (keyCode == -6)
			{
				try
				{
					try
					{
						CatMID.instance.platformRequest(purchaseUrl);
						saveGame();
						exitRequested = true;
						CatMID.shutdown();
					}
					catch (Exception e)
					{
					}
					CatMID.instance.notifyDestroyed();
				}
				catch (Exception e)
				{
				}
				return;
			}
			if (keyCode == -7)
			{
				try
				{
					saveGame();
					exitRequested = true;
					CatMID.shutdown();
				}
				catch (Exception e)
				{
				}
				return;
			}
		}
	}

	/**
	 * Maps the raw soft keys -21 and -22 to -6 and -7, and the fire key -5 to KEY_NUM5, so fire
	 * and 5 act the same. Arrow codes and all other codes pass through unchanged.
	 */
	public int mapKeyCode(int keyCode)
	{
		int LEFT_SOFT = -21;
		int RIGHT_SOFT = -22;
		int UP_KEY = -1;
		int DOWN_KEY = -2;
		int LEFT_KEY = -3;
		int RIGHT_KEY = -4;
		int GAME_KEY = -5;
		if (keyCode == LEFT_SOFT)
		{
			keyCode = -6;
		}
		else if (keyCode == RIGHT_SOFT)
		{
			keyCode = -7;
		}
		else if (keyCode == UP_KEY)
		{
			keyCode = -1;
		}
		else if (keyCode == DOWN_KEY)
		{
			keyCode = -2;
		}
		else if (keyCode == LEFT_KEY)
		{
			keyCode = -3;
		}
		else if (keyCode == RIGHT_KEY)
		{
			keyCode = -4;
		}
		else if (keyCode == GAME_KEY)
		{
			keyCode = KEY_NUM5;
		}
		return keyCode;
	}

	/**
	 * Saves the current mode, stops the music (its song id stays remembered) and enters MODE_PAUSE
	 * with the thread idling. During the splash it also raises the press-any-key screen. A second
	 * call while paused only sets that splash flag again.
	 */
	protected void pauseGame()
	{
		if (splashActive)
		{
			waitingForKey = true;
		}
		if (mode == MODE_PAUSE)
		{
			return;
		}
		playMusic(-1, 0);
		if (mode != MODE_PAUSE)
		{
			this.lastMode = mode;
		}
		mode = MODE_PAUSE;
		if (this.state != null)
		{
			this.state.redrawFlags = 127;
		}
		this.suspended = true;
	}

	protected void hideNotify()
	{
		pauseGame();
	}

	protected void showNotify()
	{
		resumeGame();
	}

	/**
	 * Only lets the loop run again; mode stays MODE_PAUSE until resumeOnKey sees a confirm key.
	 */
	protected void resumeGame()
	{
		this.suspended = false;
		if (this.state != null)
		{
			this.state.redrawFlags = 127;
		}
	}

	/**
	 * A frame's last word is treated as a flag when its top two bits are 10, so that >> 30 gives
	 * -2; drawSpriteFrame skips such words because their top bit is set. Returns -1 otherwise.
	 */
	public int getSpriteFlag(int frame)
	{
		int spriteFrame = spriteFrames[frame][spriteFrames[frame].length - 1];
		if (spriteFrame >> 30 == -2)
		{
			return spriteFrame;
		}
		return -1;
	}

	/**
	 * Out-of-range indices read as 0.
	 */
	public int getSectionValue(int section)
	{
		if (section >= 0 && section < boxWords.length)
		{
			return boxWords[section];
		}
		return 0;
	}

	/**
	 * Resources are numbered from 1, so song 0 loads /1.mid. This only creates the player;
	 * playMusic realizes and starts it.
	 */
	void playMidi(int song)
	{
		if (!musicOn)
		{
			return;
		}
		try
		{
			midiPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(new StringBuffer().append("/").append(song + 1).append(".mid").toString()), "audio/midi");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * The level is musicVolume × 30, so volume 1 gives 30 of 100.
	 */
	void applyVolume()
	{
		if (midiPlayer != null)
		{
			VolumeControl volumeControl = (VolumeControl)midiPlayer.getControl("VolumeControl");
			volumeControl.setLevel(musicVolume * 30);
		}
	}

	// song -1 stops playback
	void playMusic(int song, int times)
	{
		if (musicOn)
		{
			try
			{
				// A song already playing (state 400, Player.STARTED) is left alone, and a
				// different song closes the old player first. Errors are printed.
				if (song != -1)
				{
					if (midiPlayer == null)
					{
						playMidi(song);
					}
					else if (lastMusicId != song)
					{
						midiPlayer.stop();
						midiPlayer.deallocate();
						midiPlayer.close();
						midiPlayer = null;
						playMidi(song);
					}
					if (midiPlayer.getState() == 400)
					{
						return;
					}
					lastMusicId = (byte)song;
					lastLoops = (byte)times;
					midiPlayer.realize();
					midiPlayer.setLoopCount(times);
					VolumeControl volumeControl = (VolumeControl)midiPlayer.getControl("VolumeControl");
					volumeControl.setLevel(musicVolume * 30);
					midiPlayer.prefetch();
					midiPlayer.start();
					pause(20);
					return;
				}
				if (midiPlayer != null)
				{
					midiPlayer.stop();
					midiPlayer.deallocate();
					midiPlayer.close();
					midiPlayer = null;
				}
				return;
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				return;
			}
		}
		// With music off, the request is only remembered, so it can be played later once music is
		// back on.
		if (song != -1)
		{
			this.lastMusicId = (byte)song;
			this.lastLoops = (byte)times;
		}
	}

	/**
	 * The confirm keys (5, fire and -6) restart the remembered song and return to the saved mode.
	 */
	void resumeOnKey(int keyCode)
	{
		if (keyCode == KEY_NUM5 || keyCode == -5 || keyCode == -6)
		{
			resetInput();
			System.gc();
			playMusic(lastMusicId, lastLoops);
			mode = lastMode;
			suspended = false;
		}
	}

	/**
	 * Direction 0 draws the up arrow and any other value the down arrow; the animation advances
	 * every third frame.
	 */
	public void drawScrollArrow(Graphics g, int x, int y, int direction)
	{
		if (direction == 0)
		{
			drawSpriteVector(g, arrowUpVec, x, y, frameCounter / 3, -1, null);
		}
		else
		{
			drawSpriteVector(g, arrowDownVec, x, y, frameCounter / 3, -1, null);
		}
	}

	/**
	 * Draws nothing when the party slot has no creature on the battlefield.
	 */
	public void drawItemDetail(Graphics g, int item)
	{
		Creature creature = renderer.findCreature(state.partyIds[item], state.battlefield);
		if (creature == null)
		{
			return;
		}
		debugCode = 2;
		drawMenuPanel(g, 0, GameScreen.panelTop, 0, GameScreen.panelX, GameScreen.panelY, GameScreen.panelWidth, GameScreen.panelHeight - GameScreen.panelTop - menuTopMargin, null, false);
		int topMargin = 15;
		drawSpriteVector(g, uiVec, canvasWidth / 2 - 38, GameScreen.panelY + 4 + topMargin, 4, 0, null);
		drawOutlinedString(creature.label, canvasWidth / 2, GameScreen.panelY + topMargin, g, 14995073, 2626337, 1, 17);
		drawCharStats(g, GameScreen.panelX + 5, GameScreen.panelY + GameScreen.panelTop + menuPadY, GameScreen.panelWidth - 10, GameScreen.panelHeight - GameScreen.panelTop - menuTopMargin - menuPadY * 2, item, 0, creature);
	}

	/**
	 * Lays out eight stat cells in a 5 × 2 grid, skipping the second column of the first two rows,
	 * with names from strings 143 to 150; negative deltas are not drawn. With a width of 200, each
	 * gap column is (200 - 140) / 3 = 20 and the portrait sits at x + 145. frameCounter advances
	 * on each draw.
	 */
	private void drawCharStats(Graphics g, int x, int y, int width, int height, int partyIndex, int param, Creature adventurer)
	{
		int iconH = 25;
		int spacing = 8;
		int statIndex = 0;
		int iconWidth = 70;
		int statHeight = 22;
		int statWidth = (width - 2 * iconWidth) / 3;
		int spriteX = x + statWidth + iconWidth + (width - statWidth - iconWidth) / 2;

		for (int row = 0; row < 5; row++)
		{
			for (int col = 0; col < 2; col++)
			{
				if (row >= 2 || col != 1)
				{
					int statOffset = x + statWidth + (statWidth + iconWidth) * col;
					drawSpriteVector(g, uiVec, statOffset, y + iconH + row * (statHeight + spacing) + 10, 4, 2, null);
					drawOutlinedString(state.strings[143 + statIndex], statOffset, y + iconH + row * (statHeight + spacing) + 18 - fontLineHeight, g, 14995073, 2626337, 1, 20);
					if (state.statDeltas[partyIndex][statIndex] >= 0)
					{
						renderer.drawValue(g, uiVec, 0, 6, state.statDeltas[partyIndex][statIndex], statOffset + 3 + font.stringWidth(state.strings[143 + statIndex]) + 3 + 18, y + iconH + row * (statHeight + spacing) + 3, 3, 1, 0, null);
					}
					drawSpriteVector(g, uiVec, statOffset + 60, y + iconH + row * (statHeight + spacing) - 8, 4, 44, null);
					statIndex++;
				}
			}
		}

		frameCounter++;
		// sceneMode 2 animates the creature's own first frame list; otherwise it uses a shape
		// chosen through state.paths and creature state 20, which is 1-based.
		if (state.sceneMode == 2)
		{
			state.game.drawSpriteFrame(g, adventurer.frames[0], spriteX, y + iconH + statHeight, frameCounter / 3, -1, null);
		}
		else
		{
			byte cellValue = renderer.findSpriteSet(55);
			state.game.drawSpriteFrame(g, shapeTable[state.paths[1][cellValue]][adventurer.state[20] - 1], spriteX, y + iconH + statHeight, frameCounter / 3, -1, null);
		}
		renderer.drawValue(g, uiVec, 0, 6, adventurer.state[5], spriteX, y + iconH + statHeight + 2 + 4, 3, 1, 0, null);
		drawOutlinedString(state.strings[100], spriteX + 2, y + iconH + statHeight + 2, g, 14995073, 2626337, 1, 20);
	}

	// type 1: timed splash images, type 2: logo animation
	public void setScreen(int width, int height, boolean swapKeys, int type)
	{
		splashType = type;
		switch (splashType)
		{
		case 1:
			initSplash(width, height, swapKeys);
			break;
		// Type 2 clears mediaRoot before the logo images load; other types set nothing up.
		case 2:
			mediaRoot = "";
			initLogo(width, height, swapKeys);
			break;
		default:
			break;
		}
	}

	/**
	 * This and the two dispatchers below do nothing for a splash type other than 1 or 2.
	 */
	public void updateScreen()
	{
		switch (splashType)
		{
		case 1:
			updateSplash();
			break;
		case 2:
			runIntro();
			break;
		default:
			break;
		}
	}

	public void onTouch(int keyCode, int yesKey, int noKey)
	{
		switch (splashType)
		{
		case 1:
			onSplashTouch(keyCode, yesKey, noKey);
			break;
		case 2:
			onLogoTouch(keyCode, yesKey, noKey);
			break;
		default:
			break;
		}
	}

	public void drawSplashScreen(Graphics g)
	{
		switch (splashType)
		{
		case 1:
			drawSplash(g, splashIndex);
			break;
		case 2:
			drawIntro(g);
			break;
		default:
			break;
		}
	}

	/**
	 * Loads the logo, the sound prompt, the background, six logo frames and the intro MIDI at
	 * level 60, all for a 176 × 208 design area. A failure prints a message and leaves the later
	 * images null.
	 */
	public void initLogo(int canvasWidth, int canvasHeight, boolean swapKeys)
	{
		screenWidth = canvasWidth;
		screenHeight = canvasHeight;
		designWidth = 176;
		designHeight = 208;
		splashFlag = swapKeys;
		try
		{
			gameLogo = Image.createImage(new StringBuffer().append(mediaRoot).append("/gameLogo.png").toString());
			soundAskImage = Image.createImage(new StringBuffer().append(mediaRoot).append("/soundAsk.png").toString());
			backgroundImage = Image.createImage(new StringBuffer().append(mediaRoot).append("/bg.png").toString());
			logoImages = new Image[6];
			for (int i = 0; i < 6; i++)
			{
				logoImages[i] = Image.createImage(new StringBuffer().append(mediaRoot).append("/logo").append(i).append(".png").toString());
			}
			logo51 = Image.createImage(new StringBuffer().append(mediaRoot).append("/logo51.png").toString());
			logo52 = Image.createImage(new StringBuffer().append(mediaRoot).append("/logo52.png").toString());
			introMidi = Manager.createPlayer(this.getClass().getResourceAsStream(new StringBuffer().append(mediaRoot).append("/sound1.mid").toString()), "audio/midi");
			introMidi.realize();
			VolumeControl vc = (VolumeControl)introMidi.getControl("VolumeControl");
			if (vc != null)
			{
				vc.setLevel(60);
			}
		}
		catch (Exception e)
		{
			System.out.println("there is a error when initSlots");
		}
	}

	/**
	 * Runs the whole intro on the game thread. Phase A shows the logo for 11 repaints 200 ms
	 * apart, and phase B repaints until onLogoTouch records the sound choice. Then one introScript
	 * row is shown per step, each with its own delay. The finally block frees the assets and
	 * clears splashActive even when an exception ends the loop.
	 */
	public void runIntro()
	{
		try
		{
			if (logoPhaseA)
			{
				int i = 0;
				while (logoPhaseA)
				{
					if (++i > 10)
					{
						logoPhaseA = false;
					}
					repaint();
					serviceRepaints();
					Thread.sleep(200L);
				}
			}
			while (logoPhaseB)
			{
				repaint();
				serviceRepaints();
				Thread.sleep(200L);
			}
			while (introRunning)
			{
				if (gameLogo != null)
				{
					gameLogo = null;
					System.out.println("gamelogo == null");
				}
				if (soundAskImage != null)
				{
					soundAskImage = null;
					System.out.println("soundask == null");
				}
				// On the first row, the intro music starts if sound was chosen; otherwise the
				// player is closed.
				if (introFrame == 0)
				{
					try
					{
						if (soundFlag)
						{
							if (introMidi != null)
							{
								introMidi.start();
							}
						}
						else
						{
							introMidi.close();
							introMidi = null;
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
				repaint();
				serviceRepaints();
				Thread.sleep(introScript[introFrame][6]);
				++introFrame;
				if (introLastTime == 0L)
				{
					introLastTime = System.currentTimeMillis();
				}
				else
				{
					long elapsed = System.currentTimeMillis() - introLastTime;
					if (elapsed < introFrameDelay)
					{
						Thread.sleep(introFrameDelay - elapsed);
					}
					introLastTime = System.currentTimeMillis();
				}
				// After the last row, a 500 ms hold ends the intro.
				if (introFrame >= introScript.length)
				{
					introRunning = false;
					Thread.sleep(500L);
				}
			}
		}
		catch (Exception e)
		{
			return;
		}
		finally
		{
			releaseLogo();
			splashActive = false;
		}
	}

	/**
	 * Acts only during phase B: the yes key turns music on at volume 1, the no key turns it off,
	 * and either one starts the intro. swapKeys exchanges the two keys.
	 */
	public void onLogoTouch(int keyCode, int yesKey, int noKey)
	{
		int onKey = yesKey;
		int offKey = noKey;
		if (splashFlag)
		{
			int tmp = onKey;
			onKey = offKey;
			offKey = tmp;
		}
		if (logoPhaseB)
		{
			if (keyCode == onKey)
			{
				musicOn = true;
				musicVolume = 1;
				soundFlag = true;
				introRunning = true;
				logoPhaseB = false;
			}
			else if (keyCode == offKey)
			{
				musicOn = false;
				musicVolume = 0;
				soundFlag = false;
				introRunning = true;
				logoPhaseB = false;
			}
		}
	}

	/**
	 * Centres the 176 × 208 design area on the screen; on 240 × 320 the offset is (32, 56), and it
	 * is undone after drawing.
	 */
	public void drawIntro(Graphics g)
	{
		if (logoPhaseA)
		{
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(gameLogo, screenWidth / 2, screenHeight / 2, 3);
		}
		else if (logoPhaseB)
		{
			debugCode = 50;
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(gameLogo, screenWidth / 2, screenHeight / 2, 3);
			g.drawImage(soundAskImage, 0, screenHeight, 36);
		}
		else if (introRunning)
		{
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.translate((screenWidth - designWidth) / 2, (screenHeight - designHeight) / 2);
			g.setClip(0, 0, designWidth, designHeight);
			g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
			g.setColor(0xffffff);
			g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
			g.drawImage(backgroundImage, 0, 0, 0);
			for (int i = 0; i < 3; i++)
			{
				// Slot image -1 is empty. Image 3 uses the first column, 4 the third, 5 picks a
				// logo by phase, and the others are drawn at their y offset + 100.
				if (introScript[introFrame][i * 2] != -1)
				{
					int x = logoXs[i];
					if (introScript[introFrame][i * 2] == 3)
					{
						x = logoXs[0];
					}
					else if (introScript[introFrame][i * 2] == 4)
					{
						x = logoXs[2];
					}
					if (introScript[introFrame][i * 2] == 5)
					{
						int[] addition = {0, -1, -1};
						if (introScript[introFrame][i * 2 + 1] == menuTypeIdx[0])
						{
							g.drawImage(logo51, x + addition[i], 73, 17);
						}
						else if (introScript[introFrame][i * 2 + 1] == menuTypeIdx[1])
						{
							g.drawImage(logoImages[introScript[introFrame][i * 2]], x, 100, 3);
						}
						else if (introScript[introFrame][i * 2 + 1] == menuTypeIdx[2])
						{
							g.drawImage(logo52, x + addition[i], 72, 17);
						}
					}
					else
					{
						g.drawImage(logoImages[introScript[introFrame][i * 2]], x, introScript[introFrame][i * 2 + 1] + 100, 3);
					}
				}
			}
			g.translate((designWidth - screenWidth) / 2, (designHeight - screenHeight) / 2);
		}
		else
		{
			g.setColor(0);
			g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
		}
	}

	/**
	 * Drops the intro images and closes the intro player; a failure while closing is printed.
	 */
	public void releaseLogo()
	{
		backgroundImage = null;
		logoImages = null;
		logo51 = null;
		logo52 = null;
		try
		{
			if (introMidi != null)
			{
				introMidi.close();
				introMidi = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Only the first image loads here; the rest load as the index advances. splashWaiting starts
	 * true, so keys are ignored until an entry with a time of -1.
	 */
	public void initSplash(int canvasWidth, int canvasHeight, boolean swapKeys)
	{
		screenWidth = canvasWidth;
		screenHeight = canvasHeight;
		splashImages = new Image[splashPaths.length];
		try
		{
			splashImages[0] = Image.createImage(splashPaths[splashSchedule[0][0]]);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		splashStartTime = System.currentTimeMillis();
		splashNow = System.currentTimeMillis();
		splashIndex = 0;
		splashWaiting = true;
		splashFlag = swapKeys;
	}

	/**
	 * Acts only while splashWaiting is false. Either key moves to the next entry and loads its
	 * image; the yes key sets soundFlag to !swapKeys and the no key sets it to swapKeys.
	 */
	public void onSplashTouch(int keyCode, int yesKey, int noKey)
	{
		int onKey = yesKey;
		int offKey = noKey;
		if (splashFlag)
		{
			int tmp = onKey;
			onKey = offKey;
			offKey = tmp;
		}
		if (!splashWaiting)
		{
			if (keyCode == onKey)
			{
				splashWaiting = true;
				splashStartTime = System.currentTimeMillis();
				splashIndex++;
				soundFlag = !splashFlag;
				try
				{
					splashImages[splashIndex] = Image.createImage(splashPaths[splashSchedule[splashIndex][0]]);
				}
				catch (IOException ex)
				{
				}
			}
			else if (keyCode == offKey)
			{
				splashWaiting = true;
				splashStartTime = System.currentTimeMillis();
				splashIndex++;
				soundFlag = splashFlag;
				try
				{
					splashImages[splashIndex] = Image.createImage(splashPaths[splashSchedule[splashIndex][0]]);
				}
				catch (IOException ex)
				{
				}
			}
		}
	}

	/**
	 * Moves to the next entry once its time has passed, and a background colour other than -1
	 * frees all earlier images. Failing to load the next image, including running past the
	 * schedule, clears splashActive. With four 1500 ms entries the splash lasts about 6 s.
	 */
	public void updateSplash()
	{
		splashNow = System.currentTimeMillis();
		if (splashIndex < splashSchedule.length)
		{
			if (splashSchedule[splashIndex][2] == -1)
			{
				splashWaiting = false;
				return;
			}
			if (splashNow - splashStartTime > splashSchedule[splashIndex][2])
			{
				if (splashSchedule[splashIndex][1] != -1)
				{
					for (int i = 0; i <= splashIndex; i++)
					{
						splashImages[i] = null;
					}
				}
				splashIndex++;
				try
				{
					splashImages[splashIndex] = Image.createImage(splashPaths[splashSchedule[splashIndex][0]]);
				}
				catch (Exception e)
				{
					splashActive = false;
				}
				splashStartTime = System.currentTimeMillis();
			}
		}
		else
		{
			splashActive = false;
		}
		repaint();
	}

	/**
	 * Entry 0 is centred and entry 1 bottom-centred. Later entries are centred vertically at
	 * (screenHeight - imageHeight) >> 1, for example 60 for a 200 px image on a 320 px screen. A
	 * missing image draws only the background.
	 */
	public void drawSplash(Graphics g, int index)
	{
		try
		{
			if (splashSchedule[index][1] != -1)
			{
				g.setColor(splashSchedule[index][1]);
				g.fillRect(0, 0, screenWidth, screenHeight);
			}
			switch (index)
			{
			case 0:
				g.drawImage(splashImages[index], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				return;
			case 1:
				g.drawImage(splashImages[index], screenWidth >> 1, screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
				return;
			default:
				if (splashImages[index] == null)
				{
					break;
				}
				g.drawImage(splashImages[index], screenWidth >> 1, screenHeight - splashImages[index].getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
				return;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// Rethrows any throwable without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The unchecked cast lets a checked exception leave without a throws clause; the
		// RuntimeException return type is there only so callers can write throw rethrow(e).
		throw (T)thrown;
	}
}
