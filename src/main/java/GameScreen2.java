import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen2
{
    protected GameCanvas game;
    public final byte ID;
    public static byte configValue;
    protected boolean activeFlag;
    protected byte cursorRow;
    protected byte effectKind;
    protected byte cursorCol;
    protected byte menuDepth;
    protected final byte maxState;
    protected byte pageIndex;
    protected final byte symbolKey;
    protected byte colonKey;
    protected Vector textList;
    public byte[] counters;
    protected int[] pageCount;
    protected int maxPages;
    protected boolean battleOver;
    protected byte menuIndex;
    protected boolean menuOpen;
    protected boolean resultShown;
    protected boolean menuLocked;
    protected byte menuMode;
    protected byte menuPage;
    protected boolean menuChanged;
    protected Vector trailList;
    protected byte trailSprite;
    protected final byte quoteKey;
    protected boolean hintShown;
    boolean helpShown;
    public final byte[] digitKeys;
    public byte[] partyIds;
    public byte[][] tileGrid;
    boolean tradeOpen;
    protected byte tradeIndex;
    protected String lastMessage;
    protected byte tradeMode;
    public boolean autoFlag;
    public boolean musicFlag;
    public boolean leftSide;
    public short[][] dataTable;
    public int[][] levelTable;
    int rewardTimer;
    byte rewardIndex;
    boolean lockFlag;
    byte soundId;
    boolean warnFlag;
    boolean pendingSound;
    String infoText;
    byte retryCount;
    byte lives;
    byte hintIndex;
    int loadCounter;
    byte hintCount;
    byte stepX;
    byte firstBuff;
    byte secondBuff;
    Vector effectList;
    byte[][] noiseGrid;
    byte[] levelUps;
    short[][] statDeltas;
    byte fieldEffect;
    byte fieldEffectTurns;
    byte fieldLevel;
    boolean scriptedBattle;
    boolean firstStrikeDone;
    byte commandDelay;
    byte commandInterval;
    Vector deferredCommands;
    byte priorityId;
    byte secondaryId;
    boolean escapeFlag;
    boolean darkenFlag;
    boolean ambushFlag;
    byte hitCount;
    boolean dimFlag;
    byte comboCount;
    byte comboIndex;
    boolean pauseFlag;
    boolean showHud;
    byte hudDelay;
    boolean shopOpen;
    boolean innOpen;
    byte shopIndex;
    byte shopPage;
    byte innIndex;
    byte innPage;
    public boolean canSave;
    protected byte scrollDelta;
    protected byte partyLimit;
    protected int stepCount;
    protected Vector pathHistory;
    protected Vector followers;
    protected boolean followEnabled;
    protected boolean animEnabled;
    public byte primarySetting;
    public byte secondarySetting;
    public static byte turnLimit;
    public boolean autoTarget;
    protected byte trialMode;
    public byte viewIndex;
    protected boolean creditsRolling;
    protected int creditsOffset;
    protected int creditsSpeed;
    protected boolean battleWon;
    protected boolean fleeFlag;
    protected boolean bossFlag;
    protected boolean fadeEnabled;
    protected byte turnDelay;
    protected byte battleState;
    int[][] rewardGrid;
    protected String statusText;
    protected short messageTimer;
    protected boolean turnPending;
    protected byte turnIndex;
    protected byte turnCount;
    protected byte turnWait;
    protected boolean centerCursor;
    protected short[] slotValues;
    protected char openBracket;
    protected char closeBracket;
    protected char colorMark;
    protected char colorEnd;
    protected char lineBreak;
    protected char plusMark;
    protected char percentMark;
    protected char slashMark;
    protected char openParen;
    protected char closeParen;
    protected char colonMark;
    protected char questionMark;
    byte timeState;
    long startTime;
    protected byte actionCode;
    protected int pendingTurn;
    protected boolean touchedNpc;
    protected byte touchedNpcId;
    protected final byte debugCode;
    protected byte npcState;
    protected boolean talkFlag;
    protected boolean eventFlag;
    protected byte eventIndex;
    protected byte eventStep;
    protected boolean eventDone;
    protected byte[][] defaults;
    protected boolean questFlag;
    protected boolean questDone;
    protected int questValue;
    protected boolean soundFlag;
    protected boolean vibrateFlag;
    protected boolean tutorialFlag;
    protected boolean mapFlag;
    protected boolean menuFlag;
    protected byte optionIndex;
    protected byte optionPage;
    protected final byte[][] stepTable;
    static byte sceneIndex;
    static byte sceneStep;
    protected final byte maxSlots;
    protected static byte moveMode;
    protected static byte moveStep;
    protected static boolean mounted;
    protected static boolean landed;
    protected static byte landIndex;
    protected static byte vehicleId;
    protected static byte vehicleState;
    protected short tileIndex;
    protected byte[] mapBytes;
    protected byte activeSlot;
    protected byte targetSlot;
    protected byte targetRow;
    protected byte targetCol;
    protected byte cursorSlot;
    protected byte menuX;
    protected byte menuY;
    protected boolean victoryEffect;
    byte effectMode;
    byte blackoutTimer;
    protected boolean transitionActive;
    byte transitionStep;
    protected byte cursorState;
    protected byte cursorTarget;
    protected boolean cursorVisible;
    protected static int centerX;
    protected static int centerY;
    protected short[][] slotPositions;
    protected byte sceneMode;
    protected byte sceneSub;
    protected byte encounterType;
    protected boolean encounterFlag;
    protected byte encounterStep;
    protected byte encounterId;
    protected short boundsLeft;
    protected short boundsTop;
    protected short boundsRight;
    protected short boundsBottom;
    protected byte shakeX;
    protected byte shakeY;
    protected byte shakeTimer;
    protected byte flashTimer;
    protected byte flashColor;
    protected boolean turnChosen;
    protected Vector spriteList;
    protected short[] pathBuffer;
    protected String mapName;
    protected static byte[] scaleFactors;
    protected static byte[] tileSize;
    protected static int[] tileMask;
    protected static short[] tileFlags;
    protected short[][] paths;
    protected String[][] textTables;
    protected int[][] idTable;
    protected static int[][] tileMap;
    protected short[] cameraBox;
    protected byte redrawFlags;
    protected short[] viewport;
    public boolean gameStopped;
    public boolean resumeFlag;
    protected byte[][] choiceBuffers;
    protected int[] statValues;
    final int maxDelay;
    protected byte saveSlot;
    protected int recordValue;
    Vector menuList;
    Vector effects;
    byte particleKind;
    byte particleSub;
    protected Inventory battlefield;
    Vector allyUnits;
    protected Inventory enemyField;
    protected BattleUnit[] spawnLanes;
    protected BattleUnit cursorSprite;
    protected int spriteCount;
    protected MapRenderer mapView;
    protected EventScript cameraRef;
    protected Vector spritePool;
    protected Vector sprites;
    protected Vector rowList;
    protected Vector queueList;
    public Random random;
    public boolean inputBlocked;
    static byte[][] directions;
    public short offsetX;
    public short offsetY;
    public String[] strings;
    public String[] configLines;
    public String[] rewardLines;
    public byte[] validKinds;
    public String[] menuLines;
    public String[] extraLines;
    public String[] creditLines;
    protected byte mapId;
    protected byte prevMapId;
    protected byte nextMapId;
    protected byte mapX;
    protected byte mapY;
    protected long timeStamp;
    protected boolean dialogOpen;
    protected boolean dialogWait;
    protected boolean mapFrozen;
    protected byte cutsceneIndex;
    protected byte cutsceneFrame;
    protected byte cutsceneLine;
    protected boolean cutsceneSkip;
    protected boolean cutsceneStarted;
    protected static byte globalFlag;
    int stepTotal;
    protected Vector actorList;
    public int attackerIndex;
    public int defenderIndex;
    public int selectedActorIndex;
    public int arenaProgress;
    public int arenaStage;
    public int[] levelCounts;
    int arenaScore;
    boolean actorsIdle;
    public boolean showFollowers;
    int cutsceneSpeed;
    boolean timeUp;
    Vector turnOrder;
    int speedVariance;
    boolean hintShowing;
    boolean delayedRecover;
    byte recoverTimer;
    public Image icon;
    public int iconIndex;
    boolean iconShown;
    int flashCounter;
    short slideOffset;
    byte slideSteps;
    byte slideResult;
    boolean slideBack;
    boolean hideBackground;
    boolean slideDone;
    byte slideIndex;
    static int frameTick;
    byte borderWidth;
    int slotSpacingX;
    int slotOffsetX;
    int slotSpacingY;
    protected String recordStoreName;
    protected static String[] saveStrings;
    protected byte lineInset;
    boolean mapLoaded;
    boolean mapReady;
    int lastTrailX;
    int lastTrailY;
    final int trailDistance;
    Image backImage;
    int scrollX;
    int scrollLimit;
    static Graphics graphicsCache;
    boolean redrawAll;
    private static final int[] sineTable;
    private static final int sineStep;
    public byte extraState;
    // battle turn state shared with BattleUnit
    byte reserveCount;
    byte queueCount;
    byte lastEvent;
    byte resultState;
    byte endState;
    byte lastSide;
    byte pickedUnit;
    byte pickedIndex;
    byte pendingCount;
    byte pendingSkill;
    byte comboResult;
    byte hitTally;
    byte effectTimer;
    byte difficultyLevel;
    byte battleSide;
    int stepTimer;
    int kills;
    boolean battleFlagA;
    boolean blocked;
    boolean cancelTurn;
    boolean comboActive;
    boolean eventQueued;
    boolean queuedEvent;
    boolean forceSpecial;
    boolean lockedTurn;
    boolean noDrop;
    boolean noRetreat;
    boolean pendingReset;
    boolean turnEndFlag;
    boolean useSpecial;
    boolean pathQueued;
    protected static byte presetAnim;
    protected static byte enemyGroup;
    protected static byte battleTileX;
    protected static byte battleTileY;
    protected static byte encounterRate;
    // script state
    boolean battleStarting;
    boolean darkMode;
    boolean storyFlag;
    boolean extraFlag;
    boolean fullRecovery;
    boolean toggleFlag;
    boolean waitingKey;
    boolean quakeActive;
    boolean transitionPending;
    boolean dialogAborted;
    byte previousMode;
    byte transitionType;
    byte chapter;
    byte entryPoint;
    byte nextEntry;
    byte targetMap;
    byte savedDirection;
    short targetX;
    short targetY;
    short savedX;
    short savedY;
    int bgmId;
    int cursorDelay;
    int quakeTimer;
    int quitCounter;
    String hintText = "";
    boolean hintHidden;
    boolean introPending;
    byte overlayMode;
    long overlayFrames;
    Vector pendingEvents = new Vector();
    // quantity dialog of the shop: cap and unit price
    boolean hasSubtitle;
    int maxValue;
    int multiplier;
    // weather
    boolean rainOn;
    boolean rainVisible;
    boolean rainFlag;
    boolean rainFlagCopy;
    boolean snowOn;
    boolean snowVisible;
    byte rainKind = -1;
    byte snowKind = -1;
    int weatherType;
    static byte curtainTopInset;
    static byte curtainBottomInset;
    
    public int randomInRange(final int lo, final int hi) {
        return (this.random.nextInt() >>> 1) % (hi - lo + 1) + lo;
    }
    
    protected void updateUnits() {
        int total = 0;
        int growing = 0;
        for (int idx = 0; idx < this.partyIds.length; ++idx) {
            if (this.partyIds[idx] != 0) {
                final Creature cr = this.game.renderer.findCreature(this.partyIds[idx], this.battlefield);
                if (cr.state[5] < this.battlefield.limit && this.pageCount[idx] < this.maxPages) {
                    ++growing;
                    if (cr.actionDelay > 0) {
                        --cr.actionDelay;
                    }
                    else {
                        int step = cr.expPoints[1] / 10;
                        if (step == 0) {
                            step = 1;
                        }
                        this.pageCount[idx] += step;
                        if (this.pageCount[idx] > this.maxPages) {
                            step -= this.pageCount[idx] - this.maxPages;
                        }
                        cr.expPoints[0] += step;
                        if (cr.expPoints[0] >= cr.expPoints[1] && cr.state[5] < 99) {
                            ++this.levelUps[idx];
                            cr.stepLevelUp();
                            cr.actionDelay = 2;
                        }
                    }
                }
            }
        }
        if (growing == 0) {
            this.applyStatDeltas();
            this.battleOver = true;
        }
    }
    
    void initStats() {
        for (int idx = 0; idx < this.partyIds.length; ++idx) {
            if (this.partyIds[idx] != 0) {
                final Creature cr = this.game.renderer.findCreature(this.partyIds[idx], this.battlefield);
                this.statDeltas[idx][0] = (short)cr.hp[2];
                this.statDeltas[idx][1] = (short)cr.hp[3];
                for (int j2 = 2; j2 < this.statDeltas[idx].length; ++j2) {
                    this.statDeltas[idx][j2] = cr.stats[4 + j2 - 2];
                }
            }
        }
        this.levelUps = new byte[5];
        this.pageCount = new int[5];
        this.battleOver = false;
        this.resultShown = false;
    }
    
    void applyStatDeltas() {
        for (int idx = 0; idx < this.partyIds.length; ++idx) {
            if (this.partyIds[idx] != 0) {
                final Creature cr = this.game.renderer.findCreature(this.partyIds[idx], this.battlefield);
                this.statDeltas[idx][0] = (short)(cr.hp[2] - this.statDeltas[idx][0]);
                this.statDeltas[idx][1] = (short)(cr.hp[3] - this.statDeltas[idx][1]);
                for (int j2 = 2; j2 < this.statDeltas[idx].length; ++j2) {
                    this.statDeltas[idx][j2] = (short)(cr.stats[4 + j2 - 2] - this.statDeltas[idx][j2]);
                }
            }
        }
    }
    
    public GameScreen2(final GameCanvas game, final int count) {
        this.ID = 9;
        this.activeFlag = false;
        this.cursorRow = 0;
        this.effectKind = 0;
        this.cursorCol = 0;
        this.menuDepth = 0;
        this.maxState = 63;
        this.pageIndex = 0;
        this.symbolKey = 35;
        this.colonKey = 58;
        this.textList = new Vector();
        this.counters = new byte[5];
        this.pageCount = new int[5];
        this.maxPages = 0;
        this.battleOver = false;
        this.menuIndex = 0;
        this.menuOpen = false;
        this.resultShown = false;
        this.menuLocked = false;
        this.menuMode = 0;
        this.menuPage = 0;
        this.menuChanged = false;
        this.trailList = new Vector();
        this.trailSprite = 0;
        this.quoteKey = 34;
        this.hintShown = false;
        this.helpShown = false;
        this.digitKeys = new byte[] { 54, 55, 56, 57, 58, 59, 60, 61 };
        this.partyIds = new byte[5];
        this.tileGrid = new byte[6][2];
        this.tradeOpen = false;
        this.tradeIndex = 0;
        this.lastMessage = "";
        this.tradeMode = 0;
        this.autoFlag = false;
        this.musicFlag = true;
        this.leftSide = true;
        this.dataTable = new short[60][2];
        this.rewardTimer = 0;
        this.rewardIndex = 0;
        this.lockFlag = false;
        this.soundId = 0;
        this.warnFlag = false;
        this.pendingSound = false;
        this.infoText = "";
        this.retryCount = 3;
        this.lives = 3;
        this.hintIndex = -1;
        this.loadCounter = 5;
        this.hintCount = 0;
        this.stepX = 0;
        this.firstBuff = 0;
        this.secondBuff = 0;
        this.effectList = new Vector();
        this.levelUps = new byte[5];
        this.statDeltas = new short[5][8];
        this.fieldEffect = 0;
        this.fieldEffectTurns = 0;
        this.fieldLevel = 0;
        this.scriptedBattle = false;
        this.firstStrikeDone = false;
        this.commandDelay = -1;
        this.commandInterval = 0;
        this.deferredCommands = new Vector();
        this.priorityId = -1;
        this.secondaryId = -1;
        this.escapeFlag = false;
        this.darkenFlag = false;
        this.ambushFlag = false;
        this.hitCount = 0;
        this.dimFlag = false;
        this.comboCount = 0;
        this.comboIndex = 0;
        this.pauseFlag = false;
        this.showHud = true;
        this.hudDelay = 40;
        this.shopOpen = false;
        this.innOpen = false;
        this.shopIndex = -1;
        this.shopPage = 0;
        this.innIndex = -1;
        this.innPage = 0;
        this.canSave = true;
        this.scrollDelta = -2;
        this.partyLimit = 3;
        this.stepCount = 0;
        this.pathHistory = new Vector();
        this.followers = new Vector();
        this.followEnabled = false;
        this.animEnabled = true;
        this.primarySetting = 2;
        this.secondarySetting = 1;
        this.autoTarget = false;
        this.trialMode = 0;
        this.viewIndex = -1;
        this.creditsRolling = false;
        this.creditsOffset = 0;
        this.creditsSpeed = 0;
        this.fadeEnabled = true;
        this.turnDelay = 0;
        this.battleState = 0;
        this.statusText = "";
        this.messageTimer = 0;
        this.turnPending = false;
        this.turnIndex = -1;
        this.turnCount = 0;
        this.turnWait = 0;
        this.centerCursor = false;
        this.slotValues = new short[7];
        this.openBracket = '[';
        this.closeBracket = ']';
        this.colorMark = '&';
        this.colorEnd = '*';
        this.lineBreak = '\n';
        this.plusMark = '+';
        this.percentMark = '%';
        this.slashMark = '/';
        this.openParen = '\uff08';
        this.closeParen = '\uff09';
        this.colonMark = ':';
        this.questionMark = '?';
        this.timeState = 0;
        this.startTime = 0L;
        this.actionCode = 0;
        this.pendingTurn = 0;
        this.touchedNpc = false;
        this.touchedNpcId = 0;
        this.debugCode = 20;
        this.npcState = 0;
        this.talkFlag = false;
        this.eventFlag = false;
        this.eventIndex = 0;
        this.eventStep = 0;
        this.eventDone = false;
        this.defaults = new byte[3][10];
        this.questFlag = false;
        this.questDone = false;
        this.questValue = 0;
        this.soundFlag = false;
        this.vibrateFlag = false;
        this.tutorialFlag = false;
        this.mapFlag = false;
        this.menuFlag = false;
        this.optionIndex = 0;
        this.optionPage = 0;
        this.stepTable = new byte[][] { { 30, 30, 30, 30 }, { 50, 50, 50, 50 } };
        this.maxSlots = 3;
        this.tileIndex = 0;
        this.activeSlot = -2;
        this.targetSlot = -1;
        this.targetRow = 0;
        this.targetCol = 0;
        this.cursorSlot = 0;
        this.menuX = 0;
        this.menuY = 0;
        this.victoryEffect = false;
        this.effectMode = 0;
        this.blackoutTimer = 0;
        this.transitionActive = false;
        this.transitionStep = 0;
        this.cursorState = -1;
        this.cursorTarget = -1;
        this.cursorVisible = false;
        this.sceneMode = 0;
        this.sceneSub = 0;
        this.encounterType = 0;
        this.encounterFlag = false;
        this.encounterStep = 0;
        this.encounterId = -1;
        this.boundsLeft = 0;
        this.boundsTop = 0;
        this.boundsRight = 0;
        this.boundsBottom = 0;
        this.shakeX = 0;
        this.shakeY = 0;
        this.shakeTimer = 0;
        this.flashTimer = 0;
        this.flashColor = 0;
        this.turnChosen = false;
        this.redrawFlags = Byte.MAX_VALUE;
        this.gameStopped = true;
        this.resumeFlag = false;
        this.statValues = new int[3];
        this.maxDelay = 15000;
        this.saveSlot = 0;
        this.recordValue = 0;
        this.menuList = new Vector();
        this.effects = new Vector();
        this.particleKind = -1;
        this.particleSub = -1;
        this.allyUnits = new Vector();
        this.rowList = new Vector();
        this.queueList = new Vector();
        this.random = new Random();
        this.inputBlocked = false;
        this.mapId = -1;
        this.prevMapId = -1;
        this.nextMapId = -1;
        this.cutsceneIndex = 0;
        this.cutsceneFrame = 0;
        this.cutsceneLine = 0;
        this.cutsceneSkip = false;
        this.cutsceneStarted = false;
        this.stepTotal = 0;
        this.actorList = new Vector();
        this.attackerIndex = -1;
        this.defenderIndex = -1;
        this.selectedActorIndex = -1;
        this.arenaProgress = 0;
        this.arenaStage = 0;
        this.levelCounts = new int[] { 0, 0, 0 };
        this.arenaScore = 0;
        this.actorsIdle = false;
        this.showFollowers = true;
        this.cutsceneSpeed = 1;
        this.timeUp = false;
        this.turnOrder = new Vector();
        this.speedVariance = 20;
        this.hintShowing = false;
        this.delayedRecover = false;
        this.recoverTimer = 0;
        this.icon = null;
        this.iconIndex = -1;
        this.iconShown = false;
        this.flashCounter = 0;
        this.slideOffset = 0;
        this.slideSteps = 0;
        this.slideResult = 0;
        this.slideBack = false;
        this.hideBackground = false;
        this.slideDone = false;
        this.slideIndex = 0;
        this.borderWidth = 4;
        this.slotSpacingX = GameCanvas.canvasWidth * 20 / 100;
        this.slotOffsetX = GameCanvas.canvasWidth / 10;
        this.slotSpacingY = GameCanvas.canvasHeight / 9;
        this.recordStoreName = "FantasySky3";
        this.mapLoaded = false;
        this.lastTrailX = 0;
        this.lastTrailY = 0;
        this.trailDistance = 15;
        this.scrollX = 0;
        this.scrollLimit = 50;
        this.redrawAll = false;
        this.extraState = 0;
        this.game = game;
        this.layoutScreen();
        this.cameraBox = new short[12];
        this.paths = new short[2][];
        this.viewport = new short[4];
        this.viewport[0] = 0;
        this.viewport[1] = 0;
        this.viewport[2] = GameCanvas.canvasWidth;
        this.viewport[3] = GameCanvas.canvasHeight;
        GameScreen2.centerX = 24 * GameScreen2.tileSize[0] / 2 + GameScreen2.tileSize[0] / 2;
        GameScreen2.centerY = this.viewport[3] / 2;
        this.choiceBuffers = new byte[count][];
        this.sprites = new Vector();
        this.spritePool = new Vector();
        this.spriteList = new Vector();
        this.strings = GameCanvas.splitString(this.game.strings[8], '\n');
        this.configLines = GameCanvas.splitString(this.game.strings[10], '\n');
        this.rewardLines = GameCanvas.splitString(this.game.strings[11], '\n');
        this.game.bigImageIndex = Integer.parseInt(this.configLines[8]);
        this.game.stageLines = GameCanvas.splitString(this.game.strings[13], '\n');
        this.game.stageTable = new int[3][this.game.stageLines.length];
        for (int i2 = 1; i2 < this.game.stageLines.length - 1; ++i2) {
            final String[] parts = GameCanvas.splitString(this.game.stageLines[i2], '/');
            this.game.stageTable[0][i2 - 1] = Integer.parseInt(parts[0]);
            this.game.stageTable[1][i2 - 1] = Integer.parseInt(parts[1]);
            this.game.stageTable[2][i2 - 1] = Integer.parseInt(parts[2]);
        }
        this.creditLines = this.game.wrapText(this.game.strings[9], GameCanvas.canvasWidth - 20, true, 0, true);
        this.game.firstCode = (byte)Integer.parseInt(this.strings[75].substring(0, 2));
        this.menuLines = GameCanvas.splitString(this.game.strings[1], '\n');
        this.game.secondCode = (byte)Integer.parseInt(this.strings[76].substring(0, 2));
        this.game.strings[8] = null;
        try {
            final String[] lines1 = GameCanvas.splitString(this.game.strings[1], '\n');
            final String[] lines2 = GameCanvas.splitString(lines1[0], '/');
            final String[] lines3 = GameCanvas.splitString(this.game.strings[4], '\n');
            final String[] lines4 = GameCanvas.splitString(this.game.strings[12], '\n');
            GameScreen2.configValue = (byte)Integer.parseInt(lines3[7].substring(0, 2));
            final String[] lines5 = GameCanvas.splitString(lines3[2], '/');
            final String[] lines6 = GameCanvas.splitString(lines4[0], '/');
            this.validKinds = new byte[lines6.length];
            for (int i2 = 0; i2 < lines6.length; ++i2) {
                this.validKinds[i2] = (byte)Integer.parseInt(lines6[i2]);
            }
            for (int i2 = 0; i2 < lines2.length; ++i2) {
                final byte[] bs = new byte[1];
                bs[0] = (byte)Integer.parseInt(lines2[i2]);
                this.game.partyFlags.addElement(bs);
            }
            for (int i2 = 0; i2 < lines5.length; ++i2) {
                final byte[] bs2 = new byte[1];
                bs2[0] = (byte)Integer.parseInt(lines5[i2]);
                this.game.enemyFlags.addElement(bs2);
            }
        }
        catch (Exception ex) {}
        this.primarySetting = (byte)Integer.parseInt(this.strings[86].substring(0, 2));
        this.secondarySetting = (byte)Integer.parseInt(this.strings[87].substring(0, 2));
        this.random.setSeed(System.currentTimeMillis());
    }
    
    void pruneTexts() {
        if (this.textList != null && this.textList.size() != 0) {
            for (int idx = this.textList.size() - 1; idx >= 0; --idx) {
                if (((short[])this.textList.elementAt(idx))[1] <= 0) {
                    this.textList.removeElementAt(idx);
                }
            }
        }
    }
    
    void drawTexts(final Graphics graphics) {
        if (this.textList != null && this.textList.size() != 0) {
            for (int idx = this.textList.size() - 1; idx >= 0; --idx) {
                final short[] ss = (short[])this.textList.elementAt(idx);
                if (ss[2] == 2) {
                    this.game.renderer.drawGlyphs(graphics, this.game.hudVec, ss[3], ss[4], ss[5] - ss[1], new StringBuffer().append(ss[0]).append("").toString(), null);
                }
                else if (ss[2] == 1) {
                    this.game.renderer.drawGlyphs(graphics, this.game.labelVec, ss[3], ss[4], ss[5] - ss[1], new StringBuffer().append(ss[0]).append("").toString(), null);
                }
                else {
                    this.game.renderer.drawGlyphs(graphics, this.game.listVec, ss[3], ss[4], ss[5] - ss[1], new StringBuffer().append(ss[0]).append("").toString(), null);
                }
                if (ss[1] > 0) {
                    --ss[1];
                }
                if (ss[1] <= 0) {
                    this.textList.removeElementAt(idx);
                }
            }
        }
    }
    
    void addText(final int kind, final short val, final short x, final short y) {
        if (kind == 0) {
            final short[] ss = { (short)Math.abs(val), (short)((short[])this.game.labelVec.elementAt(1)).length, 1, x, y, (short)((short[])this.game.labelVec.elementAt(1)).length };
            this.textList.addElement(ss);
        }
        else if (kind == 1) {
            final short[] ss = { (short)Math.abs(val), (short)((short[])this.game.hudVec.elementAt(1)).length, 2, x, y, (short)((short[])this.game.hudVec.elementAt(1)).length };
            this.textList.addElement(ss);
        }
        else {
            final short[] ss = { (short)Math.abs(val), (short)((short[])this.game.listVec.elementAt(1)).length, 3, x, y, (short)((short[])this.game.listVec.elementAt(1)).length };
            this.textList.addElement(ss);
        }
    }
    
    void layoutScreen() {
        GameScreen.panelWidth = 176;
        GameScreen.panelHeight = (short)((GameCanvas.canvasHeight > 220) ? 220 : GameCanvas.canvasHeight);
        GameScreen.panelX = (short)((GameCanvas.canvasWidth - GameScreen.panelWidth) / 2);
        GameScreen.panelY = (short)((GameCanvas.canvasHeight - GameScreen.panelHeight) / 2);
    }
    
    void spawnEffects(final int kind) {
        if (kind == -1) {
            return;
        }
        int lo = 0;
        int hi;
        if (kind == 0) {
            lo = GameCanvas.canvasWidth / 2 - this.slotSpacingX - 60;
            hi = GameCanvas.canvasWidth / 2 - this.slotSpacingX + 60;
        }
        else if (kind == 1) {
            hi = GameCanvas.canvasWidth;
        }
        else {
            lo = this.battlefield.stats[0] + this.cameraBox[6] - 30;
            hi = this.battlefield.stats[0] + this.cameraBox[6] + 30;
        }
        if (this.game.frameCounter % 3 == 0) {
            int amount = this.randomInRange(4, 7);
            if (kind == 1) {
                amount = this.randomInRange(8, 15);
            }
            for (int i5 = 0; i5 < amount; ++i5) {
                final int px = this.randomInRange(lo, hi);
                int py = this.randomInRange(GameCanvas.canvasHeight - 40, GameCanvas.canvasHeight - 20);
                if (kind == 2) {
                    py = this.randomInRange(this.battlefield.stats[1] + this.cameraBox[7] - 20, this.battlefield.stats[1] + this.cameraBox[7] - 5);
                }
                final int speed = -this.randomInRange(10, 12);
                final int dir = this.randomInRange(0, 3);
                if (kind == 2) {
                    this.addParticle(this.effectKind, 1, px, py, 2, speed, dir, 0, 30);
                }
                else {
                    this.addParticle(6, 5, px, py, 2, speed, dir, 0, 30);
                }
            }
        }
    }
    
    void addParticle(final int kind, final int sub, final int x, final int y, final int loopMode, final int speed, final int frame, final int layer, final int life) {
        final int[] is = new int[10];
        is[0] = kind;
        is[1] = sub;
        is[2] = frame;
        is[3] = x;
        is[4] = y;
        is[5] = 1;
        is[6] = loopMode;
        is[7] = speed;
        is[8] = layer;
        is[9] = life;
        this.effects.addElement(is);
    }
    
    void updateParticles() {
        for (int idx = this.effects.size() - 1; idx >= 0; --idx) {
            final int[] is = (int[])this.effects.elementAt(idx);
            if (is[2] != -1) {
                final short s = this.paths[1][is[0]];
                final int step = (this.game.indexTable[s] & 0xF) * is[5];
                is[4] += is[7];
                if (is[9] > 0) {
                    --is[9];
                    if (is[9] == 0) {
                        this.effects.removeElementAt(idx);
                        continue;
                    }
                }
                if (step < 2 || this.game.frameCounter % step == 0) {
                    if (is[2] + 1 < this.game.shapeTable[s][is[1]].length) {
                        ++is[2];
                        int info = -1;
                        if (is[2] > 0) {
                            info = this.game.getSpriteFlag(this.game.shapeTable[s][is[1]][is[2]]);
                        }
                        is[5] = 1;
                        if (info != -1) {
                            is[5] = (byte)(info >> 26 & 0xF);
                        }
                    }
                    else if (is[6] == 0) {
                        this.effects.removeElementAt(idx);
                    }
                    else if (is[6] == 1) {
                        is[2] = -1;
                    }
                    else if (is[6] == 2) {
                        is[2] = 0;
                    }
                }
            }
        }
    }
    
    void drawParticles(final Graphics graphics, final short[] ss, final int layer) {
        for (int idx = 0; idx < this.effects.size(); ++idx) {
            final int[] is = (int[])this.effects.elementAt(idx);
            if (is[2] != -1 && is[8] == layer) {
                this.game.drawSpriteFrame(graphics, this.game.shapeTable[this.paths[1][is[0]]][is[1]], is[3], is[4], is[2], -1, ss);
            }
        }
    }
    
    void removeParticles(final int kind, final int sub) {
        if (kind == -1) {
            this.effects.removeAllElements();
        }
        for (int idx = 0; idx < this.effects.size(); ++idx) {
            final int[] is = (int[])this.effects.elementAt(idx);
            if (is[0] == kind && is[1] == sub) {
                this.effects.removeElementAt(idx--);
            }
        }
    }
    
    boolean removeParticleIfMatch(final int kind, final int sub) {
        boolean found = false;
        for (int idx = 0; idx < this.effects.size(); ++idx) {
            final int[] is = (int[])this.effects.elementAt(idx);
            if (is[0] == kind && is[1] == sub && is[2] == -1) {
                this.effects.removeElementAt(idx--);
                found = true;
            }
        }
        return found;
    }
    
    boolean hasParticle(final int kind, final int sub) {
        boolean found = false;
        if (this.effects.size() == 0) {
            return false;
        }
        for (int idx = 0; idx < this.effects.size(); ++idx) {
            final int[] is = (int[])this.effects.elementAt(idx);
            if (is[0] == kind && is[1] == sub) {
                found = true;
                break;
            }
        }
        return found;
    }
    
    protected void moveSpriteTo(final BattleUnit ll, final int x, final int y) {
        ll.stats[12] = (short)y;
        this.placeSprite(ll, this.paths[1][ll.state[37]], x, y);
    }
    
    void placeSprite(final BattleUnit ll, final int kind, final int x, final int y) {
        final short[] ss = new short[2];
        this.toScreenCoords(ll.stats[0], ll.stats[1], ss, true);
        ll.placeAt(ss[0], ss[1], this.game.shapeTable[kind], this.game.indexTable[kind], y + 1, x);
        ll.updateAnimation(0, 0, 0);
    }
    
    protected void countTiles(final BattleUnit ll, final short[] ss) {
        int unused = 0;
        for (int i2 = 0; i2 < ll.frames.length; ++i2) {
            for (int i3 = 0; i3 < ll.frames[i2].length; ++i3) {
                for (int i4 = 0; i4 < this.game.spriteFrames[ll.frames[i2][i3]].length; ++i4) {
                    if (i4 != this.game.spriteFrames[ll.frames[i2][i3]].length - 1 || this.game.spriteFrames[ll.frames[i2][i3]][i4] >> 30 != -2) {
                        final int i5 = (this.game.spriteFrames[ll.frames[i2][i3]][i4] >> 20 & 0x7FF) << 1;
                        ++ss[this.game.spritePartsData[i5] >> 24 & 0xFF];
                    }
                }
            }
        }
    }
    
    protected void countTileKinds(final short[][] ss, final short[] ss2) {
        int unused = 0;
        for (int i2 = 0; i2 < ss.length; ++i2) {
            for (int i3 = 0; i3 < ss[i2].length; ++i3) {
                for (int i4 = 0; i4 < this.game.spriteFrames[ss[i2][i3]].length; ++i4) {
                    final int i5 = (this.game.spriteFrames[ss[i2][i3]][i4] >> 20 & 0x7FF) << 1;
                    ++ss2[this.game.spritePartsData[i5] >> 24 & 0xFF];
                }
            }
        }
    }
    
    BattleUnit findFreeTile(final int x, final int y, final int w, final int h, final BattleUnit ll, final boolean z, final BattleUnit ll2, final int flags) {
        if (this.game.loadPercent != -1 || this.game.transition != -1) {
            return null;
        }
        short s;
        short s2;
        short s3;
        short s4;
        if (ll2 != null) {
            s = 0;
            s2 = 0;
            s3 = 0;
            s4 = 0;
        }
        else {
            s = (short)ll.hitBox[0];
            s2 = (short)ll.hitBox[1];
            s3 = (short)ll.hitBox[2];
            s4 = (short)ll.hitBox[3];
        }
        final short[] ss = { (short)(x + s), (short)(y + s2), (short)(x + s3), (short)(y + s4) };
        if (ss[0] < 0 || ss[1] < 0 || ss[2] > this.cameraBox[10] * GameScreen2.tileSize[0] || ss[3] > this.cameraBox[11] * GameScreen2.tileSize[1]) {
            return ll;
        }
        if (ll == this.battlefield) {
            int[] is = null;
            for (int i8 = 0; i8 < this.effectList.size(); ++i8) {
                if (this.mapId == ((int[])this.effectList.elementAt(i8))[0]) {
                    is = (int[])this.effectList.elementAt(i8);
                    break;
                }
            }
            if (is != null && GameCanvas.rectsOverlap(ss, new short[] { (short)(is[1] * GameScreen2.scaleFactors[10]), (short)(is[2] * GameScreen2.scaleFactors[11]), (short)(is[1] * GameScreen2.scaleFactors[10] + is[3] * GameScreen2.scaleFactors[10]), (short)(is[2] * GameScreen2.scaleFactors[11] + is[4] * GameScreen2.scaleFactors[11]) })) {
                return ll;
            }
        }
        if ((flags & 0x1) != 0x0) {
            if (ll != this.battlefield && this.battlefield.overlapsArea(ss)) {
                return this.battlefield;
            }
            if (ll != this.battlefield && ll.waypoints.size() == 0) {
                for (int i8 = 0; i8 < this.sprites.size(); ++i8) {
                    final BattleUnit ll3 = (BattleUnit)this.sprites.elementAt(i8);
                    if (ll3.blocked && ll3 != this.battlefield && ll3 != ll && z && ll3.overlapsArea(ss) && ll3.frames != null) {
                        return ll3;
                    }
                }
            }
            if (ll == this.battlefield) {
                for (int i8 = 0; i8 < this.sprites.size(); ++i8) {
                    final BattleUnit ll4 = (BattleUnit)this.sprites.elementAt(i8);
                    if (ll4.blocked && ll4 != this.battlefield && ll4.overlapsArea(ss)) {
                        this.touchedNpc = true;
                        this.game.npcX = ll4.stats[0];
                        this.game.npcY = ll4.stats[1];
                        this.touchedNpcId = ll4.state[8];
                        if (!z || ll4.frames != null) {
                            if (!z && ll4.frames == null) {
                                return ll;
                            }
                            return ll4;
                        }
                        if (ll.state[10] >= 2) {
                            return ll4;
                        }
                        if (ll4.updateTurn(4, 0)) {
                            return ll4;
                        }
                    }
                }
            }
        }
        return this.findTileNear(flags, w, h, x, y, ll);
    }
    
    BattleUnit findTileNear(final int i1, final int i2, final int i3, final int i4, final int i5, final BattleUnit ll) {
        final int i6 = i4 / GameScreen2.tileSize[0];
        final int i7 = i5 / GameScreen2.tileSize[1];
        final byte b = ll.hitBox[0];
        final byte b2 = ll.hitBox[1];
        final byte b3 = ll.hitBox[2];
        final byte b4 = ll.hitBox[3];
        final short[] ss = { (short)(i4 + b), (short)(i5 + b2), (short)(i4 + b3), (short)(i5 + b4) };
        if ((i1 & 0x2) == 0x0) {
            return null;
        }
        final byte b5 = (byte)(GameScreen2.tileSize[0] >> 1);
        final byte b6 = (byte)(GameScreen2.tileSize[1] >> 1);
        final int i8 = i4 - (i6 * GameScreen2.tileSize[0] + b5);
        final int i9 = i5 - (i7 * GameScreen2.tileSize[1] + b6);
        int i10 = -1;
        int i11 = -1;
        int i12 = (i6 - 1) * GameScreen2.tileSize[0];
        int i13 = (i7 - 1) * GameScreen2.tileSize[1];
        if (i8 > 0) {
            ++i10;
            i12 += GameScreen2.tileSize[0];
        }
        if (i9 > 0) {
            ++i11;
            i13 += GameScreen2.tileSize[1];
        }
        final byte[][] bs = { { 0, 0 }, { b5, 0 }, { b5, b6 }, { 0, b6 } };
        for (int i14 = 0; i14 < 2; ++i14) {
            for (int i15 = 0; i15 < 2; ++i15) {
                final int i16 = i6 + i10 + i15;
                if (i16 >= 0 && i16 < this.cameraBox[10]) {
                    final int i17 = i7 + i11 + i14;
                    if (i17 >= 0 && i17 < this.cameraBox[11]) {
                        final short[] ss2 = { (short)(i12 + i15 * GameScreen2.tileSize[0]), (short)i13, 0, 0 };
                        ss2[2] = (short)(ss2[0] + GameScreen2.tileSize[0]);
                        ss2[3] = (short)(ss2[1] + GameScreen2.tileSize[1]);
                        if (GameCanvas.rectsOverlap(ss, ss2)) {
                            final int i18 = (GameScreen2.tileMap[i17][i16] >> GameScreen2.scaleFactors[1] & GameScreen2.tileMask[0]) * 2;
                            if (i18 < 2) {
                                return ll;
                            }
                            if ((GameScreen2.tileFlags[i18 - 1] & 0xF) == 0xF) {
                                if (!(GameScreen2.moveMode == 1 && ll == this.battlefield) && ll.state[36] != 1) {
                                    return ll;
                                }
                                final int i19 = (GameScreen2.tileFlags[i18 - 1] >> 4 & 0x3F) - 31;
                                if (i19 == 10 || i19 == 11 || i19 == -11) {
                                    return null;
                                }
                                return ll;
                            }
                            else {
                                if ((GameScreen2.tileFlags[i18 - 1] & 0xF) != 0x0 && this.checkTileHit(i15, b5, b6, i12, i13, ll, i18, null, ss, bs) != null) {
                                    return ll;
                                }
                                continue;
                            }
                        }
                    }
                }
            }
            i13 += GameScreen2.tileSize[1];
        }
        return null;
    }
    
    private BattleUnit checkTileHit(final int i1, final int i2, final int i3, final int i4, final int i5, final BattleUnit ll, final int i6, final BattleUnit ll2, final short[] ss, final byte[][] bs) {
        for (int i7 = 0; i7 < 4; ++i7) {
            if ((GameScreen2.tileFlags[i6 - 1] >> i7 & 0x1) != 0x0) {
                final int n = i4 + i1 * GameScreen2.tileSize[0] + bs[i7][0] + 2;
                final int n2 = i5 + bs[i7][1] + 2;
                final short[] ss2 = { (short)n, (short)n2, 0, 0 };
                ss2[2] = (short)(ss2[0] + i2 - 4);
                ss2[3] = (short)(ss2[1] + i3 - 4);
                if (GameCanvas.rectsOverlap(ss, ss2)) {
                    if (ll.state[13] == 1 && ll2 == null) {
                        final int i8 = (GameScreen2.tileFlags[i6 - 1] >> 4 & 0x3F) - 31;
                        final int i9 = (GameScreen2.tileFlags[i6 - 1] >> 10 & 0x3F) - 31;
                        if ((i8 != 0 || i9 != 0) && i8 != 10) {
                            int n3 = i8;
                            int n4 = i9;
                            if (n3 < -1) {
                                n3 = -1;
                            }
                            else if (n3 > 1) {
                                n3 = 1;
                            }
                            if (n4 < -1) {
                                n4 = -1;
                            }
                            else if (n4 > 1) {
                                n4 = 1;
                            }
                            if (ll.state[9] % 2 == 0) {
                                this.battlefield.selectedIndex = (byte)((ll.state[9] + n3) % 4);
                            }
                            else {
                                this.battlefield.selectedIndex = (byte)((ll.state[9] + n4) % 4);
                            }
                            if (this.battlefield.selectedIndex < 0) {
                                this.battlefield.selectedIndex = 3;
                            }
                        }
                    }
                    if (GameScreen2.moveMode == 1 && ll == this.battlefield || ll.state[36] == 1) {
                        final int i8 = (GameScreen2.tileFlags[i6 - 1] >> 4 & 0x3F) - 31;
                        if (i8 >= 10 || i8 < -1) {
                            this.battlefield.selectedIndex = -1;
                            return null;
                        }
                    }
                    return ll;
                }
            }
        }
        return null;
    }
    
    short[] tileAtDirection(final int x, final int y, final int dist, final int dir) {
        final int i5 = dist * GameScreen2.directions[dir][0];
        final int i6 = dist * GameScreen2.directions[dir][1];
        final int i7 = i5 * GameScreen2.scaleFactors[6] / GameScreen2.scaleFactors[11] + i6 * GameScreen2.scaleFactors[9] / GameScreen2.scaleFactors[11];
        final int i8 = i6 * GameScreen2.scaleFactors[8] / GameScreen2.scaleFactors[11] + -i5 * GameScreen2.scaleFactors[7] / GameScreen2.scaleFactors[11];
        this.cameraBox[0] = (short)(x + i7);
        this.cameraBox[1] = (short)(y + i8);
        return this.cameraBox;
    }
    
    short[] toTileCoords(final int x, final int y, short[] ss) {
        if (ss == null) {
            ss = this.cameraBox;
        }
        ss[0] = (short)(GameScreen2.scaleFactors[6] * x + GameScreen2.scaleFactors[9] * y);
        ss[1] = (short)(GameScreen2.scaleFactors[8] * y + GameScreen2.scaleFactors[7] * (this.cameraBox[10] - x - 1));
        if (GameScreen2.scaleFactors[0] == 5) {
            if (y % 2 == 0) {}
            ss[0] += GameScreen2.scaleFactors[10] >> 1;
        }
        ss[0] += GameScreen2.scaleFactors[10] >> 1;
        ss[1] += GameScreen2.scaleFactors[11] >> 1;
        return ss;
    }
    
    int countLivingUnits() {
        int count = 0;
        for (int i2 = 0; i2 < this.partyLimit; ++i2) {
            if (this.partyIds[i2] > 0) {
                ++count;
            }
        }
        return count;
    }
    
    short[] toScreenCoords(int x, final int y, short[] ss, final boolean z) {
        if (ss == null) {
            ss = this.cameraBox;
        }
        int i3 = GameScreen2.scaleFactors[7] * x + GameScreen2.scaleFactors[6] * y - this.cameraBox[10] * GameScreen2.scaleFactors[7] * GameScreen2.scaleFactors[6];
        if (!z) {
            i3 *= GameScreen2.tileSize[1];
        }
        if (i3 < 0 && z) {
            ss[1] = -1;
        }
        else {
            ss[1] = (short)(i3 / (GameScreen2.scaleFactors[7] * GameScreen2.scaleFactors[9] + GameScreen2.scaleFactors[6] * GameScreen2.scaleFactors[8]));
        }
        if (GameScreen2.scaleFactors[0] == 5) {
            if (ss[1] % 2 == 0) {}
            x -= GameScreen2.scaleFactors[10] >> 1;
        }
        int i4 = GameScreen2.scaleFactors[8] * x - GameScreen2.scaleFactors[9] * y + GameScreen2.scaleFactors[9] * GameScreen2.scaleFactors[7] * this.cameraBox[10];
        if (!z) {
            i4 *= GameScreen2.tileSize[0];
        }
        if (i4 < 0 && z) {
            ss[0] = -1;
        }
        else {
            ss[0] = (short)(i4 / (GameScreen2.scaleFactors[6] * GameScreen2.scaleFactors[8] + GameScreen2.scaleFactors[9] * GameScreen2.scaleFactors[7]));
        }
        return ss;
    }
    
    boolean clampCamera(int x, int y, final boolean z, final boolean z2) {
        if (z) {
            this.toTileCoords(x, y, this.cameraBox);
            x = this.cameraBox[0];
            y = this.cameraBox[1];
        }
        final short s = this.cameraBox[6];
        final short s2 = this.cameraBox[7];
        this.cameraBox[6] = (short)((this.viewport[2] + this.viewport[0] >> 1) - x);
        if (this.sceneMode < 2) {
            if (this.cameraBox[6] > this.viewport[0]) {
                this.cameraBox[6] = this.viewport[0];
            }
            if (this.viewport[2] - this.cameraBox[6] > this.cameraBox[8]) {
                this.cameraBox[6] = (short)(this.viewport[2] - this.cameraBox[8]);
            }
        }
        this.cameraBox[7] = (short)((this.viewport[3] + this.viewport[1] >> 1) - y);
        if (this.sceneMode < 2) {
            if (this.cameraBox[7] > this.viewport[1]) {
                this.cameraBox[7] = this.viewport[1];
            }
            if (this.viewport[3] - this.cameraBox[7] > this.cameraBox[9]) {
                this.cameraBox[7] = (short)(this.viewport[3] - this.cameraBox[9]);
            }
        }
        if (!z2 && s == this.cameraBox[6] && s2 == this.cameraBox[7]) {
            return false;
        }
        if (GameScreen2.scaleFactors[0] < 2) {
            this.cameraBox[2] = (short)((this.viewport[0] - this.cameraBox[6]) / GameScreen2.scaleFactors[10]);
            this.cameraBox[4] = (short)((this.viewport[2] - this.cameraBox[6] + GameScreen2.scaleFactors[10] - 1) / GameScreen2.scaleFactors[10]);
            this.cameraBox[3] = (short)((this.viewport[1] - this.cameraBox[7]) / GameScreen2.scaleFactors[11]);
            this.cameraBox[5] = (short)((this.viewport[3] - this.cameraBox[7] + GameScreen2.scaleFactors[11] - 1) / GameScreen2.scaleFactors[11]);
            if (this.cameraBox[2] < 0) {
                this.cameraBox[2] = 0;
            }
            if (this.cameraBox[3] < 0) {
                this.cameraBox[3] = 0;
            }
            if (this.cameraBox[5] > this.cameraBox[11]) {
                this.cameraBox[5] = this.cameraBox[11];
            }
            if (this.cameraBox[4] > this.cameraBox[10]) {
                this.cameraBox[4] = this.cameraBox[10];
            }
        }
        else {
            this.cameraBox[3] = 0;
            this.cameraBox[2] = 0;
            this.cameraBox[4] = this.cameraBox[10];
            this.cameraBox[5] = this.cameraBox[11];
        }
        this.redrawFlags |= 0x1;
        return true;
    }
    
    public boolean addSortedSprite(final BattleUnit ll) {
        if (!ll.isInRange(this.viewport) || ll.frames == null) {
            return false;
        }
        final int kind = ll.animState >> 4 & 0x3F;
        if (this.spriteList.size() == 0) {
            this.spriteList.addElement(ll);
        }
        else {
            final int a2 = ll.getScore(GameScreen2.scaleFactors[0]);
            int i2 = 0;
            int i3 = this.spriteList.size() - 1;
            int n = (i2 + i3) / 2;
            if (kind == 51) {
                this.spriteList.insertElementAt(ll, i3 + 1);
            }
            else if (a2 <= ((BattleUnit)this.spriteList.elementAt(i2)).getScore(GameScreen2.scaleFactors[0])) {
                this.spriteList.insertElementAt(ll, i2);
            }
            else if (a2 < ((BattleUnit)this.spriteList.elementAt(i3)).getScore(GameScreen2.scaleFactors[0])) {
                int i5 = 0;
                while (i3 - i2 > 1) {
                    final int a3 = ((BattleUnit)this.spriteList.elementAt(n)).getScore(GameScreen2.scaleFactors[0]);
                    i5 = (((BattleUnit)this.spriteList.elementAt(n)).animState >> 4 & 0x3F);
                    if (a2 == a3) {
                        i2 = n;
                        break;
                    }
                    if (a2 > a3) {
                        i2 = n;
                    }
                    else {
                        i3 = n;
                    }
                    n = (i2 + i3) / 2;
                }
                if (i5 == 51) {
                    this.spriteList.insertElementAt(ll, i2);
                    return true;
                }
                this.spriteList.insertElementAt(ll, i2 + 1);
            }
            else {
                this.spriteList.insertElementAt(ll, i3 + 1);
            }
        }
        return true;
    }
    
    public void notifySprites(final int x, final int y) {
        for (int i3 = 0; i3 < this.sprites.size(); ++i3) {
            if (((BattleUnit)this.sprites.elementAt(i3)).frames != null && ((BattleUnit)this.sprites.elementAt(i3)).updateTurn(x, y)) {
                break;
            }
        }
    }
    
    public void updateSpriteLevels() {
        int any = 0;
        for (int i2 = 0; i2 < this.actorList.size(); ++i2) {
            if (((BattleUnit)this.actorList.elementAt(i2)).state[7] != -1) {
                final BattleUnit ll = (BattleUnit)this.actorList.elementAt(i2);
                ll.updateTurn(-1, 0);
                any = 1;
            }
        }
        if (any == 0) {
            this.actorsIdle = true;
        }
    }
    
    protected void spawnEffect(final int x, final int y, final int lane, final int kind) {
        int idx = 0;
        for (int i6 = 0; i6 < this.paths[1].length; ++i6) {
            final short s = this.paths[1][i6];
            if ((this.game.indexTable[s] >> 4 & 0x3F) == kind) {
                idx = i6;
                break;
            }
        }
        final BattleUnit ll = new BattleUnit(this);
        ll.initForKind(2);
        final short s2 = this.paths[1][idx];
        ll.placeAt(x, y, this.game.shapeTable[s2], this.game.indexTable[s2], 0, 0);
        ll.state[7] = (byte)lane;
        if (this.sceneMode != 2) {
            ll.dead = true;
        }
        this.actorList.addElement(ll);
        if (lane == 0 + 3 * this.arenaStage && kind == 37) {
            this.selectedActorIndex = this.actorList.lastIndexOf(ll);
        }
        switch (this.arenaStage) {
            case 0: {
                if (lane != 9 && lane != 10 && lane != 11 || kind != 37) {
                    if (lane == 1 + 3 * this.arenaStage && kind == 37 && this.arenaProgress < this.levelCounts[this.arenaStage] * 2 - 16 + 2) {
                        ll.stats[0] -= (short)((this.levelCounts[this.arenaStage] * 2 - 16 - this.arenaProgress) / 2 * 5);
                    }
                    break;
                }
                ll.stats[0] -= (short)((this.levelCounts[this.arenaStage] * 2 - 16) / 2 * 5);
                break;
            }
            case 1:
            case 2: {
                if ((lane == 9 || lane == 10 || lane == 11 || lane == 1 + 3 * this.arenaStage) && kind == 37 && this.arenaProgress < this.levelCounts[this.arenaStage] * 2 - 16 + 2) {
                    ll.stats[0] -= (short)((this.levelCounts[this.arenaStage] * 2 - 16 - this.arenaProgress) / 2 * 10);
                }
                break;
            }
            default:
                break;
        }
        if ((lane == 0 || lane == 1 || lane == 2 || lane == 3 || lane == 4 || lane == 5 || lane == 13 || lane == 14 || lane == 18) && kind == 39) {
            this.defenderIndex = this.actorList.lastIndexOf(ll);
        }
        if ((lane == 7 || lane == 8 || lane == 9 || lane == 10 || lane == 11 || lane == 12) && kind == 39) {
            this.attackerIndex = this.actorList.lastIndexOf(ll);
        }
    }
    
    void animateFrames() {
        if (!this.animEnabled) {
            this.animEnabled = true;
            return;
        }
        for (int i1 = 0; i1 < this.followers.size(); ++i1) {
            final BattleUnit ll = (BattleUnit)this.followers.elementAt(i1);
            final int step = (ll.animState & 0xF) * ll.speedFactor;
            final int length = this.game.shapeTable[this.paths[1][ll.state[12] - 1]][ll.state[7]].length;
            ++ll.animTimer;
            ll.animTimer %= 126;
            if (step < 2 || ll.animTimer % step == 0) {
                ll.animTimer = 0;
                if (ll.state[6] + 1 < length) {
                    ++ll.state[6];
                }
                else {
                    ll.state[6] = 0;
                }
                ll.loadFrameData(ll.state[7], ll.state[6], 0);
                this.redrawFlags |= 0x1;
            }
        }
    }
    
    void recordTrail() {
        if (this.followEnabled) {
            if (this.followers.size() < 2) {
                return;
            }
            final int[] is = new int[5];
            is[0] = this.battlefield.stats[0];
            is[1] = this.battlefield.stats[1];
            is[2] = this.battlefield.state[9];
            is[3] = this.battlefield.state[0];
            is[4] = this.battlefield.state[1];
            if (this.pathHistory.size() > 0) {
                final int[] is2 = (int[])this.pathHistory.elementAt(0);
                if (is[0] == is2[0] && is[1] == is2[1]) {
                    is2[2] = is[2];
                }
                else {
                    ++this.stepCount;
                    if (this.pathHistory.size() > (this.followers.size() - 1) * 4) {
                        this.pathHistory.removeElementAt((this.followers.size() - 1) * 4);
                    }
                    this.pathHistory.insertElementAt(is, 0);
                }
            }
            else {
                ++this.stepCount;
                this.pathHistory.addElement(is);
            }
            for (int i1 = 1; i1 < this.followers.size() && this.pathHistory.size() > 3 * i1; ++i1) {
                this.applyPartyState(i1, 3 * i1);
            }
        }
        else {
            this.stepCount = 0;
        }
    }
    
    private void applyPartyState(final int member, final int historyIndex) {
        final BattleUnit ll = (BattleUnit)this.followers.elementAt(member);
        final int[] is = (int[])this.pathHistory.elementAt(historyIndex);
        ll.stats[0] = (short)is[0];
        ll.stats[1] = (short)is[1];
        ll.state[0] = (byte)is[3];
        ll.state[1] = (byte)is[4];
        ll.state[9] = (byte)is[2];
        ll.state[10] = 1;
        ll.state[7] = (byte)(is[2] + 4);
        if (GameScreen2.moveMode == 1) {
            ll.state[7] = (byte)(is[2] + 4 + 8);
        }
    }
    
    void resetPartyFollow() {
        for (int i1 = 0; i1 < this.followers.size(); ++i1) {
            final BattleUnit ll = (BattleUnit)this.followers.elementAt(i1);
            ll.stats[0] = this.battlefield.stats[0];
            ll.stats[1] = this.battlefield.stats[1];
            ll.state[0] = this.battlefield.state[0];
            ll.state[1] = this.battlefield.state[1];
            ll.state[9] = this.battlefield.state[9];
            ll.state[7] = this.battlefield.state[7];
            ll.state[10] = 0;
            ll.state[6] = 0;
            ll.speedFactor = 1;
            ll.animTimer = 0;
        }
        this.redrawFlags |= 0x2;
    }
    
    void setFollowerMode(final int mode) {
        for (int i2 = 0; i2 < this.followers.size(); ++i2) {
            final BattleUnit ll = (BattleUnit)this.followers.elementAt(i2);
            ll.state[10] = (byte)mode;
            ll.state[6] = 0;
            ll.speedFactor = 1;
            ll.animTimer = 0;
            if (ll.state[10] == 0) {
                ll.state[7] = ll.state[9];
                if (GameScreen2.moveMode == 1) {
                    ll.state[7] = (byte)(ll.state[9] + 8);
                }
            }
            else {
                ll.state[7] = (byte)(ll.state[9] + 4);
                if (GameScreen2.moveMode == 1) {
                    ll.state[7] = (byte)(ll.state[9] + 4 + 8);
                }
            }
        }
    }
    
    void rebuildPartyList() {
        this.followers.removeAllElements();
        this.pathHistory.removeAllElements();
        this.stepCount = 0;
        this.addPartyMember(1);
        for (int i1 = 0; i1 < this.partyLimit; ++i1) {
            if (this.partyIds[i1] == 7) {
                this.addPartyMember(this.partyIds[i1]);
            }
        }
        this.battlefield.frames = null;
        if (this.followers != null) {
            this.battlefield.frames = ((BattleUnit)this.followers.elementAt(0)).frames;
            this.battlefield.animState = ((BattleUnit)this.followers.elementAt(0)).animState;
        }
    }
    
    void addPartyMember(final int id) {
        if (this.followers.size() >= this.partyLimit || id <= 0) {
            return;
        }
        if (this.paths[1] == null) {
            return;
        }
        if (id == 1 || id == 7) {
            ++this.stepCount;
            final BattleUnit ll = new BattleUnit(this);
            ll.initForKind(2);
            ll.frames = this.game.shapeTable[this.paths[1][id - 1]];
            ll.animState = this.game.indexTable[this.paths[1][id - 1]];
            ll.state[12] = (byte)id;
            final int i3 = 4 * (this.followers.size() + 1);
            if (i3 <= this.pathHistory.size()) {
                final int[] is = (int[])this.pathHistory.elementAt(i3 - 1);
                ll.stats[0] = (short)is[0];
                ll.stats[1] = (short)is[1];
                ll.state[9] = (byte)is[2];
                ll.state[0] = (byte)is[3];
                ll.state[1] = (byte)is[4];
            }
            else {
                ll.stats[0] = this.battlefield.stats[0];
                ll.stats[1] = this.battlefield.stats[1];
                ll.state[0] = this.battlefield.state[0];
                ll.state[1] = this.battlefield.state[1];
                ll.state[9] = this.battlefield.state[9];
            }
            ll.state[7] = this.battlefield.state[7];
            this.followers.addElement(ll);
        }
    }
    
    boolean handleTurn(final int key) {
        if (this.gameStopped) {
            return true;
        }
        ++this.statValues[0];
        final int a1 = this.statBits(0, 0, false);
        while (this.creditsRolling) {
            if (this.game.pollKey() == 35) {
                this.creditsRolling = false;
                this.game.resetInput();
            }
            --this.creditsOffset;
            if (this.creditsOffset + ((this.creditLines.length + 2) * GameCanvas.fontLineHeight + GameCanvas.canvasHeight) <= 0) {
                this.creditsRolling = false;
                this.creditsOffset = 0;
            }
            if (!this.creditsRolling) {
                this.creditsOffset = 0;
                this.game.tryContinue();
                return false;
            }
            this.game.pause(80);
            this.game.refreshScreen();
        }
        this.updateParticles();
        if (this.inputBlocked) {
            this.inputBlocked = false;
            this.game.resetInput();
        }
        // cases 2 and 1 deliberately fall through
        switch (a1) {
            case 2: {
                this.cameraRef.startBattle(0, true);
                this.notifySprites(0, 0);
            }
            case 1: {
                this.cameraRef.startBattle(1, true);
                this.notifySprites(1, 0);
                this.redrawFlags |= 0x3;
            }
            case 3: {
                this.statBits(0, 12, true);
                break;
            }
            case 4: {
                this.updateCountdown();
                this.tickRewardTimer();
                this.updateBattleScene();
                if (!this.statusText.equals("")) {
                    --this.messageTimer;
                    if (this.messageTimer * 3 + GameCanvas.canvasWidth / 2 < -GameCanvas.font.stringWidth(this.statusText) / 2 - 10) {
                        this.statusText = "";
                    }
                }
                if (this.mapView != null && this.mapView.curtainHeight == 0 && this.sceneMode < 2) {
                    this.game.debugCode = 4;
                }
                this.checkTimeout();
                this.updateTrail();
                if (this.battlefield.updateTurn(-1, key)) {
                    return false;
                }
                if (this.sceneMode != 2 && GameScreen2.moveMode != 1) {
                    this.animateFrames();
                    this.recordTrail();
                }
                if (this.sceneMode == 2) {
                    if (this.victoryEffect || this.transitionActive) {
                        this.spawnEffects(this.effectMode);
                        if (this.removeParticleIfMatch(this.particleKind, this.particleSub)) {
                            this.removeParticles(this.particleKind, this.particleSub);
                            this.addParticle(6, 2, this.slotPositions[1][0] + this.cameraBox[6], this.slotPositions[1][1] + this.cameraBox[7], 2, 0, 0, 1, -1);
                        }
                    }
                    if (this.pendingSound && this.removeParticleIfMatch(this.particleKind, this.particleSub)) {
                        this.game.renderer.playSound(0, false, this.soundId);
                        this.pendingSound = false;
                    }
                    this.applyToActors((byte)(-1), key);
                    this.pruneTexts();
                    if (this.delayedRecover) {
                        ++this.recoverTimer;
                    }
                    if (this.recoverTimer > 10) {
                        this.recoverTimer = 0;
                        this.delayedRecover = false;
                        this.battlefield.clearStatusFlags();
                        this.cursorState = -1;
                        this.turnDelay = 1;
                    }
                    if (!this.battleWon && this.battleState != -1) {
                        this.startTurn();
                        if (this.turnDelay > 0) {
                            --this.turnDelay;
                            if (this.turnDelay == 0) {
                                if (this.pendingTurn < 0) {
                                    this.cursorTarget = -1;
                                    this.cursorState = 2;
                                    this.activeSlot = (byte)(-this.pendingTurn);
                                    this.pendingTurn = 0;
                                }
                                else {
                                    this.nextTurn();
                                }
                            }
                        }
                    }
                }
                else {
                    this.notifySprites(-1, key);
                }
                if (this.gameStopped) {
                    return false;
                }
                if (this.sceneMode == 2 && this.cursorSprite.moved) {
                    this.cursorSprite.updateTurn(-1, key);
                }
                this.updateSpriteLevels();
                if (!this.mapFrozen && this.mapView != null) {
                    this.mapView.followTarget(this.battlefield);
                }
                if (this.sceneMode == 2 && GameScreen.activeId == -1 && this.menuList != null && this.menuList.size() != 0) {
                    ((GameScreen)this.menuList.elementAt(0)).update(key, a1);
                }
                break;
            }
            case 5: {
                return false;
            }
            case 6: {
                if (this.menuList.size() == 0) {
                    final GameScreen lb = new GameScreen(this);
                    lb.setMode(2);
                    if (this.game.resumeBattle) {
                        this.game.resumeBattle = false;
                        GameScreen.selectCode = 4;
                        lb.reset();
                    }
                    this.menuList.addElement(lb);
                }
                ((GameScreen)this.menuList.elementAt(0)).update(key, a1);
                break;
            }
            case 11: {
                if (this.menuList.size() == 0) {
                    final GameScreen lb2 = new GameScreen(this);
                    lb2.setMode(1);
                    this.menuList.addElement(lb2);
                }
                ((GameScreen)this.menuList.elementAt(0)).update(key, a1);
                break;
            }
            case 12: {
                if (this.isCutsceneMap(this.mapId)) {
                    if (this.cutsceneIndex < this.game.shapeTable[this.paths[0][0]].length) {
                        if (this.cutsceneIndex == 0 && !this.cutsceneStarted) {
                            this.cameraRef.runCommands(this.idTable[1], 12, this.choiceByte(-1, 1, 0, false), this.choiceByte(-1, 0, 0, false), this.textTables[1], null);
                            this.cutsceneStarted = true;
                        }
                        if (!this.cutsceneSkip) {
                            final short s = this.paths[0][0];
                            final int i2 = (this.game.indexTable[s] & 0xF) * this.cutsceneSpeed;
                            int i3 = -1;
                            if (this.cutsceneFrame > 0) {
                                i3 = this.game.getSpriteFlag(this.game.shapeTable[this.paths[0][0]][this.cutsceneIndex][this.cutsceneFrame]);
                            }
                            this.cutsceneSpeed = 1;
                            if (i3 != -1) {
                                this.cutsceneSpeed = (byte)(i3 >> 26 & 0xF);
                            }
                            if (this.cutsceneFrame < this.game.shapeTable[this.paths[0][0]][this.cutsceneIndex].length - 1) {
                                if (i2 < 2 || this.game.frameCounter % i2 == 0) {
                                    ++this.cutsceneFrame;
                                }
                            }
                            else if (this.cutsceneIndex < this.textTables[0].length) {
                                final String[] ss = GameCanvas.splitString(this.textTables[0][this.cutsceneIndex], '\n');
                                if (ss.length < 1 || ss == null || this.cutsceneLine >= ss.length || this.textTables[0][this.cutsceneIndex].equals("")) {
                                    this.cutsceneLine = 0;
                                    ++this.cutsceneIndex;
                                    this.cutsceneFrame = 0;
                                    return false;
                                }
                                DialogPanel.getInstance(this).showPrompt(ss[this.cutsceneLine], null, 5);
                                ++this.cutsceneLine;
                            }
                            else {
                                ++this.cutsceneIndex;
                                this.cutsceneFrame = 0;
                            }
                        }
                    }
                    if (this.cutsceneIndex >= this.game.shapeTable[this.paths[0][0]].length || this.game.pollKey() == -7 || this.cutsceneSkip) {
                        this.cutsceneSkip = false;
                        this.cutsceneIndex = (byte)(this.game.shapeTable[this.paths[0][0]].length - 1);
                        this.cutsceneFrame = 0;
                        this.cutsceneLine = 0;
                        this.cutsceneStarted = false;
                        this.cameraRef.runCommands(this.idTable[2], 12, this.choiceByte(-1, 1, 0, false), this.choiceByte(-1, 0, 0, false), this.textTables[2], null);
                        this.cutsceneSkip = false;
                        this.cutsceneIndex = 0;
                    }
                    this.redrawFlags |= 0x1;
                    this.game.pause(100);
                    break;
                }
                this.runOpeningScript();
                break;
            }
            default:
                break;
        }
        if (GameCanvas.mode != 101) {
            return false;
        }
        if (this.redrawFlags != 0) {
            if ((this.redrawFlags & 0x2) != 0x0) {
                this.spriteList.removeAllElements();
                if (this.sceneMode < 2) {
                    this.addSortedSprite(this.battlefield);
                    if (this.showFollowers && GameScreen2.vehicleState == 0 && GameScreen2.moveMode == 0) {
                        for (int i4 = 1; i4 < this.followers.size(); ++i4) {
                            this.addSortedSprite((BattleUnit)this.followers.elementAt(i4));
                        }
                    }
                    this.addAllSprites();
                }
                else if (this.activeSlot < 3) {
                    for (int i5 = 0; i5 < this.partyIds.length; ++i5) {
                        if (this.partyIds[i5] != 0) {
                            final Creature cr = this.game.renderer.findCreature(this.partyIds[i5], this.battlefield);
                            this.spriteList.addElement(cr);
                        }
                    }
                    for (int i5 = 0; i5 < this.enemyField.effects.size(); ++i5) {
                        final Creature cr2 = (Creature)this.enemyField.effects.elementAt(i5);
                        this.spriteList.addElement(cr2);
                    }
                }
                else {
                    for (int i5 = 0; i5 < this.enemyField.effects.size(); ++i5) {
                        final Creature cr2 = (Creature)this.enemyField.effects.elementAt(i5);
                        this.spriteList.addElement(cr2);
                    }
                    for (int i5 = 0; i5 < this.partyIds.length; ++i5) {
                        if (this.partyIds[i5] != 0) {
                            final Creature cr = this.game.renderer.findCreature(this.partyIds[i5], this.battlefield);
                            this.spriteList.addElement(cr);
                        }
                    }
                }
            }
            this.game.refreshScreen();
        }
        return false;
    }
    
    int nextCommand() {
        int handleRequestedCode = 0;
        if (this.deferredCommands.size() > 0 && this.commandDelay >= 0) {
            this.game.resetInput();
            if (this.commandDelay > 0) {
                --this.commandDelay;
            }
            if (this.commandDelay == 0) {
                handleRequestedCode = this.actionForKey(((byte[])((Vector)this.deferredCommands.elementAt(0)).elementAt(0))[0]);
                this.commandDelay = this.commandInterval;
                this.deferredCommands.removeElementAt(0);
                if (this.deferredCommands.size() == 0) {
                    this.commandDelay = -1;
                }
            }
        }
        return handleRequestedCode;
    }
    
    int nextDeferredAction() {
        int handleRequestedCode = 0;
        if (this.deferredCommands.size() > 0 && this.commandDelay >= 0) {
            this.game.resetInput();
            if (this.commandDelay > 0) {
                --this.commandDelay;
            }
            if (this.commandDelay == 0) {
                final Vector vector = (Vector)this.deferredCommands.elementAt(0);
                byte b = ((byte[])vector.elementAt(0))[0];
                String s = "";
                if (b >= 15 && b <= 30) {
                    s = (String)vector.elementAt(1);
                }
                if (b == 15) {
                    DialogPanel.getInstance(this).showPrompt(s, null, 2);
                }
                else {
                    if (b >= 16 && b <= 30) {
                        DialogPanel.getInstance(this).showPromptWithCode(s, null, 13, b - 16);
                        b -= 16;
                    }
                    handleRequestedCode = this.actionForKey(b);
                }
                this.commandDelay = this.commandInterval;
                this.deferredCommands.removeElementAt(0);
                if (this.deferredCommands.size() == 0) {
                    this.commandDelay = -1;
                }
            }
        }
        return handleRequestedCode;
    }
    
    int actionForKey(final byte b) {
        int n = 0;
        switch (b) {
            case 0: {
                n = 48;
                break;
            }
            case 1: {
                n = 49;
                break;
            }
            case 2: {
                n = 50;
                break;
            }
            case 3: {
                n = 51;
                break;
            }
            case 4: {
                n = 52;
                break;
            }
            case 5: {
                n = 53;
                break;
            }
            case 6: {
                n = 54;
                break;
            }
            case 7: {
                n = 55;
                break;
            }
            case 8: {
                n = 56;
                break;
            }
            case 9: {
                n = 57;
                break;
            }
            case 10: {
                n = 42;
                break;
            }
            case 11: {
                n = 35;
                break;
            }
            case 12: {
                n = -6;
                break;
            }
            case 13: {
                n = -7;
                break;
            }
            case 14: {
                n = -7;
                break;
            }
            default:
                break;
        }
        return n;
    }
    
    private void updateBattleScene() {
        if (this.sceneMode < 2) {
            return;
        }
    }
    
    private void checkTimeout() {
        if (this.game.startChoice == 0) {
            final DialogPanel lc = DialogPanel.getInstance(this);
            lc.showPrompt(this.game.getText(4, 16), null, 2);
        }
    }
    
    private void updateCountdown() {
        if (this.game.countdown > 0) {
            --this.game.countdown;
            if (this.game.countdown == 0) {
                this.timeUp = true;
            }
        }
        if (this.timeUp) {
            DialogPanel.getInstance(this).showPrompt(this.strings[55], null, 2);
        }
    }
    
    private void runOpeningScript() {
        this.statBits(0, 4, true);
        try {
            this.cameraRef.runCommands(this.idTable[1], 12, this.choiceByte(-1, 1, 0, false), this.choiceByte(-1, 0, 0, false), this.textTables[1], null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    boolean isCutsceneMap(final int id) {
        for (int i2 = 0; i2 < this.game.partyFlags.size(); ++i2) {
            if (id == ((byte[])this.game.partyFlags.elementAt(i2))[0]) {
                return true;
            }
        }
        return false;
    }
    
    boolean isDarkMap(final byte id) {
        for (int i1 = 0; i1 < this.game.enemyFlags.size(); ++i1) {
            if (id == ((byte[])this.game.enemyFlags.elementAt(i1))[0]) {
                return true;
            }
        }
        return false;
    }
    
    boolean isValidKind(final byte kind) {
        for (int i1 = 0; i1 < this.validKinds.length; ++i1) {
            if (kind == this.validKinds[i1]) {
                return true;
            }
        }
        return false;
    }
    
    public void nextTurn() {
        if (this.canAdvance()) {
            ++this.turnIndex;
            if (this.turnIndex >= this.turnCount) {
                this.turnIndex = -1;
            }
            this.turnPending = true;
            this.startTurn();
        }
    }
    
    private boolean canAdvance() {
        boolean b = true;
        for (int i2 = 0; i2 < this.enemyField.effects.size(); ++i2) {
            if (((Creature)this.enemyField.effects.elementAt(i2)).hp[0] > 0) {
                b = false;
                break;
            }
        }
        if (b) {
            if (this.trialMode == 1) {
                this.trialMode = 0;
                ((GameScreen)this.menuList.elementAt(0)).refresh();
            }
            else {
                this.battleWon = true;
                this.battleState = 0;
                this.finishAllies();
            }
            return false;
        }
        b = true;
        for (int i2 = 0; i2 < this.allyUnits.size(); ++i2) {
            if (((Creature)this.allyUnits.elementAt(i2)).hp[0] > 0) {
                b = false;
                break;
            }
        }
        if (b) {
            if (this.trialMode == 1) {
                this.trialMode = 0;
                ((GameScreen)this.menuList.elementAt(0)).refresh();
                return false;
            }
            this.game.resetState(1);
            DialogPanel.getInstance(this).showPrompt(this.strings[157], null, 2);
            this.game.resetState(0);
            this.game.tryContinue();
            return false;
        }
        return true;
    }
    
    void finishAllies() {
        for (int i1 = 0; i1 < this.allyUnits.size(); ++i1) {
            final Creature li = (Creature)this.allyUnits.elementAt(i1);
            if (!li.isDead()) {
                li.assignRoutine(0, 0, 10);
            }
        }
    }
    
    private void startTurn() {
        if (!this.turnPending) {
            return;
        }
        if (this.turnIndex == -1) {
            this.buildTurnOrder();
            this.turnIndex = 0;
            this.activeSlot = (byte)((int[])this.turnOrder.elementAt(0))[1];
        }
        else {
            if (this.turnWait > 0) {
                --this.turnWait;
                return;
            }
            boolean b = true;
            while (b) {
                this.activeSlot = (byte)((int[])this.turnOrder.elementAt(this.turnIndex))[1];
                if (this.activeSlot >= 6) {
                    b = false;
                }
                else if (this.activeSlot < 3) {
                    final Creature li = this.game.renderer.creatureInSlot(this.activeSlot, this.enemyField);
                    if (li != null) {
                        if (li.hp[0] != 0 && li.state[7] != -1) {
                            b = false;
                        }
                        else {
                            b = true;
                        }
                    }
                }
                else {
                    final Creature li = this.game.renderer.creatureInSlot(this.activeSlot, this.battlefield);
                    if (li != null && li.hp[0] > 0) {
                        b = false;
                    }
                }
                if (b) {
                    ++this.turnIndex;
                    if (this.turnIndex >= this.turnCount) {
                        b = false;
                    }
                }
            }
            if (this.turnIndex >= this.turnCount) {
                this.turnIndex = -1;
                this.turnPending = true;
                this.startTurn();
                return;
            }
        }
        if (this.activeSlot > 2 && this.activeSlot < 7) {
            this.cursorState = 0;
        }
        Creature li;
        if (this.activeSlot > 2) {
            li = this.game.renderer.creatureInSlot(this.activeSlot, this.battlefield);
        }
        else {
            li = this.game.renderer.creatureInSlot(this.activeSlot, this.enemyField);
        }
        if (li.state[56] == 1) {
            int i1;
            if (li.state[20] <= 6) {
                i1 = li.hp[2] * this.randomInRange(7, 10) / 100;
            }
            else {
                i1 = li.hp[2] * 3 / 100;
            }
            if (li.hp[0] - i1 <= 0) {
                i1 = li.hp[0] - 1;
            }
            if (i1 > 0) {
                li.applyDamage(li, i1, 0);
            }
        }
        else if (li.state[56] == 2) {
            this.activeSlot = -2;
            this.cursorState = -1;
            this.turnDelay = 1;
        }
        else if (li.state[56] == 3) {
            final GameScreen lb = (GameScreen)this.menuList.elementAt(0);
            if (this.activeSlot > 2) {
                for (int i1 = 0; i1 < this.enemyField.effects.size(); ++i1) {
                    if (!((Creature)this.enemyField.effects.elementAt(i1)).isDead()) {
                        lb.selectIndex = (byte)i1;
                        break;
                    }
                }
                lb.beginAction(li, ((Creature)this.enemyField.effects.elementAt(lb.selectIndex)).stats[12]);
            }
            else {
                for (int i1 = 0; i1 < this.allyUnits.size(); ++i1) {
                    if (!((Creature)this.allyUnits.elementAt(i1)).isDead()) {
                        lb.selectIndex = (byte)i1;
                        break;
                    }
                }
                lb.beginAction(li, ((Creature)this.allyUnits.elementAt(lb.selectIndex)).stats[12]);
            }
        }
        if (!this.ambushFlag && !this.scriptedBattle) {
            this.checkEnemyScripts();
            this.checkAllyScripts();
        }
        this.showUnitTip(li);
        this.turnChosen = false;
        this.turnPending = false;
    }
    
    private void checkEnemyScripts() {
        for (int i1 = 0; i1 < this.enemyField.effects.size(); ++i1) {
            final Creature li = (Creature)this.enemyField.effects.elementAt(i1);
            if (li.state[58] > 0 && li.state[59] > 0 && li.stats[12] == this.activeSlot && li.hp[0] <= li.state[58] * li.hp[2] / 100) {
                this.cameraRef.runCommands(this.idTable[li.state[59]], 13, this.choiceByte(-1, li.state[59], 0, false), this.choiceByte(-1, 0, 0, false), this.textTables[li.state[59]], li);
                break;
            }
        }
    }
    
    private void checkAllyScripts() {
        for (int i1 = 0; i1 < this.allyUnits.size(); ++i1) {
            final Creature li = (Creature)this.allyUnits.elementAt(i1);
            if (li.state[58] > 0 && li.state[59] > 0 && li.stats[12] == this.activeSlot && li.hp[0] <= li.state[58] * li.hp[2] / 100) {
                this.cameraRef.runCommands(this.idTable[li.state[59]], 13, this.choiceByte(-1, li.state[59], 0, false), this.choiceByte(-1, 0, 0, false), this.textTables[li.state[59]], li);
                break;
            }
        }
    }
    
    void showUnitTip(final Creature li) {
        if (!this.autoTarget) {
            return;
        }
        this.cursorState = -1;
        if (this.activeSlot < 3 || this.activeSlot >= 6) {
            return;
        }
        final GameScreen lb = (GameScreen)this.menuList.elementAt(0);
        for (int i1 = 0; i1 < this.enemyField.effects.size(); ++i1) {
            if (!((Creature)this.enemyField.effects.elementAt(i1)).isDead() && ((Creature)this.enemyField.effects.elementAt(i1)).state[7] != -1) {
                lb.selectIndex = (byte)i1;
                break;
            }
        }
        lb.beginAction(li, ((Creature)this.enemyField.effects.elementAt(lb.selectIndex)).stats[12]);
    }
    
    private void buildTurnOrder() {
        if (this.game.loadPercent == -1 && this.game.transition == -1 && this.hintIndex > 0 && this.hintCount == 1) {
            this.hintShowing = true;
            DialogPanel.getInstance(this).showPrompt(this.strings[248 + this.hintIndex - 1], null, 2);
            this.hintShowing = false;
            --this.hintCount;
        }
        if (this.fieldEffectTurns > 0) {
            --this.fieldEffectTurns;
            if (this.fieldEffectTurns == 0) {
                this.fieldEffect = 0;
                ((GameScreen)this.menuList.elementAt(0)).removeFromQueue(0);
            }
        }
        byte b = 0;
        final Vector vector = new Vector();
        this.turnOrder.removeAllElements();
        for (int i1 = 0; i1 < this.enemyField.effects.size(); ++i1) {
            final Creature li = (Creature)this.enemyField.effects.elementAt(i1);
            if (li.hp[0] > 0 && li.state[56] != 2) {
                final int[] is = new int[3];
                is[0] = li.stats[8] * (100 + this.randomSigned(this.speedVariance)) / 100;
                is[1] = li.stats[12];
                is[2] = i1;
                vector.addElement(is);
                ++b;
            }
            this.tickStatus(li);
        }
        int bonus = 0;
        if (!this.firstStrikeDone && this.encounterType == 0 || this.ambushFlag) {
            final int chance = 15 + (((Creature)this.allyUnits.elementAt(0)).state[5] - ((Creature)this.enemyField.effects.elementAt(0)).state[5]) * 2;
            if (chance > 0 && this.rollChance(chance)) {
                bonus = 500;
            }
            if (this.ambushFlag) {
                bonus = 500;
                this.firstStrikeDone = false;
            }
            if (bonus == 0) {
                this.firstStrikeDone = true;
                this.ambushFlag = false;
            }
        }
        for (int i2 = 0; i2 < this.allyUnits.size(); ++i2) {
            final Creature li = (Creature)this.allyUnits.elementAt(i2);
            if (li.hp[0] > 0 && li.state[56] != 2) {
                final int[] is2 = new int[3];
                final int extra = 0;
                if (this.priorityId == li.state[20]) {
                    is2[0] = 60000;
                    this.priorityId = -1;
                }
                else {
                    is2[0] = (li.stats[8] + extra) * (100 + this.randomSigned(this.speedVariance)) / 100 + bonus;
                }
                is2[1] = li.stats[12];
                is2[2] = i2;
                vector.addElement(is2);
                ++b;
            }
            this.tickStatus(li);
        }
        while (vector.size() > 0) {
            int best = -1000;
            int slot = 0;
            int bestIndex = 0;
            int unitIndex = 0;
            for (int k = 0; k < vector.size(); ++k) {
                if (((int[])vector.elementAt(k))[0] > best) {
                    best = ((int[])vector.elementAt(k))[0];
                    slot = ((int[])vector.elementAt(k))[1];
                    unitIndex = ((int[])vector.elementAt(k))[2];
                    bestIndex = k;
                }
            }
            vector.removeElementAt(bestIndex);
            final int[] is3 = new int[3];
            is3[0] = best;
            is3[1] = slot;
            is3[2] = unitIndex;
            this.turnOrder.addElement(is3);
        }
        this.turnCount = b;
        if (this.fieldEffect == 29 || this.fieldEffect == 30) {
            this.turnWait = 6;
            for (int i3 = 0; i3 < this.allyUnits.size(); ++i3) {
                final Creature li = (Creature)this.allyUnits.elementAt(i3);
                if (li.hp[0] > 0) {
                    int n = ((this.fieldEffect == 29) ? li.hp[2] : li.hp[3]) * this.randomInRange(3, 8) / 100;
                    if (this.fieldEffect == 29) {
                        if (li.hp[0] - n <= 0) {
                            n = li.hp[0] - 1;
                        }
                    }
                    else if (li.hp[1] - n <= 0) {
                        n = li.hp[1] - 1;
                    }
                    li.applyDamage(li, n, (this.fieldEffect == 29) ? 0 : 1);
                }
            }
        }
    }
    
    private void tickStatus(final Creature li) {
        if (li.state[53] > 0) {
            --li.state[54];
            if (li.state[54] == 0) {
                li.state[53] = 0;
                li.state[54] = 0;
                ((GameScreen)this.menuList.elementAt(0)).removeFromQueue(1);
            }
        }
        if (li.state[56] > 0) {
            --li.state[57];
            if (li.state[57] == 0) {
                li.state[56] = 0;
                li.state[57] = 0;
            }
        }
        if (li.state[65] > 0) {
            --li.state[66];
            if (li.state[66] == 0) {
                li.state[65] = 0;
                li.state[66] = 0;
            }
        }
    }
    
    void applyToActors(final byte b1, final int i1) {
        for (int i2 = 0; i2 < this.battlefield.effects.size(); ++i2) {
            final Creature li = (Creature)this.battlefield.effects.elementAt(i2);
            if (li.frames != null && li.updateTurn(b1, i1)) {
                break;
            }
        }
        for (int i2 = 0; i2 < this.enemyField.effects.size(); ++i2) {
            final Creature li = (Creature)this.enemyField.effects.elementAt(i2);
            if (li.frames != null && li.updateTurn(b1, i1)) {
                break;
            }
        }
    }
    
    protected void addAllSprites() {
        for (int i1 = 0; i1 < this.sprites.size(); ++i1) {
            this.addSortedSprite((BattleUnit)this.sprites.elementAt(i1));
        }
    }
    
    protected boolean isTutorialActive() {
        return this.statBits(0, 0, false) != 4 || this.sceneMode == 2 || this.game.transition > -1 || this.game.loadPercent > -1 || this.game.hintTimer > 0 || GameScreen.activeId > -1 || this.game.pauseFlag == 1 || this.dialogOpen;
    }
    
    boolean prepareLevel() {
        this.game.saveData[3] = 6;
        this.game.saveData[8] = 0;
        this.game.saveData[9] = 0;
        this.game.saveData[10] = 0;
        this.game.saveData[11] = 0;
        this.dataTable = new short[60][2];
        this.counters = new byte[5];
        this.partyIds = new byte[5];
        this.game.pendingEffects.removeAllElements();
        this.sceneMode = 0;
        this.mapId = -1;
        GameScreen2.moveMode = 0;
        GameScreen2.mounted = false;
        for (int i1 = 0; i1 < this.choiceBuffers.length; ++i1) {
            this.choiceBuffers[i1] = null;
        }
        for (int i1 = 0; i1 < this.statValues.length; ++i1) {
            this.statValues[i1] = 0;
        }
        this.gameStopped = false;
        this.statBits(0, 12, true);
        this.game.countdown = 0;
        this.resetScripts();
        this.game.renderer.reset();
        this.loadRewardTable();
        this.resetRewardTimer();
        this.battlefield = null;
        this.enemyField = null;
        this.battlefield = new Inventory(this);
        this.battlefield.initSlot(1, 1);
        this.battlefield.state[30] = 1;
        this.battlefield.state[22] = 6;
        (this.cursorSprite = new BattleUnit(this)).initForKind(0);
        this.cursorSprite.dead = true;
        this.spawnLanes = new BattleUnit[3];
        this.followers.removeAllElements();
        this.pathHistory.removeAllElements();
        this.game.renderer.addCreatures(this.battlefield.effects, 1, 1, 0, 0, true, 0);
        this.cameraRef.startBattle(0, false);
        Inventory.multiplier = 0;
        return true;
    }
    
    void loadRewardTable() {
        this.levelTable = null;
        final String[] ss = GameCanvas.splitString(this.strings[18], '/');
        this.levelTable = new int[ss.length][4];
        for (int i1 = 0; i1 < ss.length; ++i1) {
            final String[] ss2 = GameCanvas.splitString(ss[i1], '%');
            for (int i2 = 0; i2 < ss2.length; ++i2) {
                this.levelTable[i1][i2] = Integer.parseInt(ss2[i2]);
            }
        }
        this.rewardTimer = 0;
        this.rewardIndex = 0;
    }
    
    void tickRewardTimer() {
        if (this.counters[2] == 0) {
            return;
        }
        if (this.rewardTimer > 0) {
            --this.rewardTimer;
        }
    }
    
    void resetRewardTimer() {
        if (this.rewardIndex >= this.levelTable.length) {
            return;
        }
        this.rewardTimer = this.levelTable[this.rewardIndex][0] * 60 * 17;
    }
    
    void claimReward() {
        if (this.rewardIndex >= this.levelTable.length) {
            DialogPanel.getInstance(this).showPrompt(this.rewardLines[0], null, 2);
        }
        else if (this.rewardTimer > 0) {
            DialogPanel.getInstance(this).showPrompt(this.rewardLines[1], null, 2);
        }
        if (this.rewardIndex < this.levelTable.length && this.rewardTimer <= 0) {
            final String[] array = { "" };
            String s = "";
            switch (this.levelTable[this.rewardIndex][1]) {
                case 0:
                case 1:
                case 2: {
                    GameCanvas.lookup(this.game.equipTable, this.levelTable[this.rewardIndex][2], 0, 0, array, false);
                    s = new StringBuffer().append(this.strings[88]).append(this.colorMark).append(1).append(array[0]).append(this.colorEnd).append('x').append(this.levelTable[this.rewardIndex][3]).toString();
                    break;
                }
                case 3: {
                    GameCanvas.lookup(this.game.keyItemData, this.levelTable[this.rewardIndex][2], 0, 0, array, false);
                    s = new StringBuffer().append(this.strings[89]).append(this.colorMark).append(1).append(array[0]).append(this.colorEnd).toString();
                    break;
                }
                case 4:
                case 5:
                case 7: {
                    GameCanvas.lookup(this.game.itemData, this.levelTable[this.rewardIndex][2], 0, 0, array, false);
                    s = new StringBuffer().append(this.strings[90]).append(this.colorMark).append(1).append(array[0]).append(this.colorEnd).append('x').append(this.levelTable[this.rewardIndex][3]).toString();
                    break;
                }
                case 8: {
                    s = new StringBuffer().append(this.strings[91]).append(this.colorMark).append(1).append(this.levelTable[this.rewardIndex][3]).append(this.colorEnd).append(this.strings[116]).toString();
                    break;
                }
                case 9: {
                    s = new StringBuffer().append(this.strings[91]).append(this.colorMark).append(1).append(this.levelTable[this.rewardIndex][3] * 10).append(this.colorEnd).append(this.strings[126]).toString();
                    break;
                }
                default:
                    break;
            }
            DialogPanel.getInstance(this).showPrompt(s, null, 2);
            this.battlefield.addItem(this.levelTable[this.rewardIndex][2], this.levelTable[this.rewardIndex][1], this.levelTable[this.rewardIndex][3], 0);
            ++this.rewardIndex;
            this.resetRewardTimer();
        }
    }
    
    void drawTimer(final Graphics graphics) {
        if (this.rewardIndex >= this.levelTable.length || this.sceneMode == 2 || this.counters[2] == 0) {
            return;
        }
        graphics.setColor(16711680);
        final int minutes = this.rewardTimer / 17 / 60;
        final int seconds = this.rewardTimer / 17 % 60;
        if (this.rewardTimer > 0) {
            this.game.renderer.drawValue(graphics, this.game.uiVec, 0, 6, minutes, GameCanvas.canvasWidth - 4 - 18, 5, 1, 1, 2, null);
            this.game.renderer.drawValue(graphics, this.game.uiVec, 1, 6, 11, GameCanvas.canvasWidth - 4 - 18, 5, 1, 0, 0, null);
            this.game.renderer.drawValue(graphics, this.game.uiVec, 0, 6, seconds, GameCanvas.canvasWidth - 4 - 12, 5, 1, 0, 2, null);
        }
        else {
            final short[] a2 = this.game.renderer.getSpriteSize(null, this.game.uiVec, GameCanvas.canvasWidth / 2, GameCanvas.canvasHeight / 2, 7, 4);
            final short[] a3 = this.game.renderer.getSpriteSize(null, this.game.uiVec, GameCanvas.canvasWidth / 2, GameCanvas.canvasHeight / 2, 7, 5);
            this.game.drawSpriteVector(graphics, this.game.uiVec, GameCanvas.canvasWidth - a2[0] / 2, 5 + a2[1] / 2, 7, 4, null);
            if (this.game.frameCounter / 2 % 7 > 3) {
                this.game.drawSpriteVector(graphics, this.game.uiVec, GameCanvas.canvasWidth - a3[0] / 2, 5 + a3[1] / 2, 7, 5, null);
            }
        }
    }
    
    void resetScripts() {
        this.cameraRef = new EventScript(this);
        this.cutsceneIndex = 0;
        this.cutsceneLine = 0;
        this.cutsceneFrame = 0;
        this.menuList.removeAllElements();
        GameScreen.activeId = -1;
    }
    
    void closeMenus() {
        if (this.menuList != null) {
            this.menuList.removeAllElements();
        }
        GameScreen.activeId = -1;
        this.mapFrozen = false;
        this.dialogOpen = false;
    }
    
    boolean closeMap() {
        this.mapView.reset();
        this.mapView = null;
        this.game.renderer.attach(this);
        // the battle is over (won, fled or lost): the enemies give their images back, fleeing is allowed again, auto battle ends
        if (this.enemyField != null) {
            for (int i1 = 0; i1 < this.enemyField.effects.size(); ++i1) {
                this.game.renderer.releaseCreature((Creature)this.enemyField.effects.elementAt(i1), -1, -1);
            }
            this.enemyField.effects.removeAllElements();
        }
        GameScreen.menuOpen = true;
        this.autoTarget = false;
        this.game.releaseVector(this.game.battleBack, 2);
        this.game.releaseVector(this.game.battleFront, 2);
        return true;
    }
    
    protected int randomBelow(final int limit) {
        int abs = Math.abs(this.random.nextInt());
        if (limit > 0) {
            abs %= limit;
        }
        return abs;
    }
    
    protected int randomSigned(final int limit) {
        return this.random.nextInt() % limit;
    }
    
    void paint(final Graphics graphics) {
        if (this.inputBlocked) {
            return;
        }
        if (this.creditsRolling) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
            graphics.setColor(16777215);
            for (int i1 = 0; i1 < this.creditLines.length; ++i1) {
                final String s = this.creditLines[i1];
                graphics.drawString(s, GameCanvas.canvasWidth / 2, GameCanvas.canvasHeight + i1 * GameCanvas.fontLineHeight + this.creditsOffset, 17);
            }
            return;
        }
        if (this.isCutsceneMap(this.mapId) && this.game.loadPercent == -1) {
            this.game.debugCode = 43;
            if (this.cutsceneIndex < this.game.shapeTable[this.paths[0][0]].length) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
                if (this.cutsceneIndex >= 0) {
                    if (this.paths[0].length >= 2) {
                        this.game.drawSpriteFrame(graphics, this.game.shapeTable[this.paths[0][1]][0], GameCanvas.canvasWidth / 2, GameCanvas.canvasHeight / 2, this.cutsceneFrame, -1, null);
                    }
                    final int barHeight = GameCanvas.canvasHeight * 20 / 100;
                    this.game.drawSpriteFrame(graphics, this.game.shapeTable[this.paths[0][0]][this.cutsceneIndex], GameCanvas.canvasWidth / 2, GameCanvas.canvasHeight / 2, this.cutsceneFrame, -1, null);
                    if (this.mapId != 53) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, GameCanvas.canvasWidth, barHeight);
                        graphics.fillRect(0, GameCanvas.canvasHeight - barHeight, GameCanvas.canvasWidth, barHeight);
                    }
                }
                else {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
                }
            }
            if (this.isCutsceneMap(this.mapId)) {
                this.game.renderer.drawNumber(graphics, GameCanvas.canvasWidth - 20, GameCanvas.canvasHeight - 20, 50, 14995073, null);
            }
            return;
        }
        if ((this.redrawFlags & 0x3) != 0x0 && this.mapView != null) {
            this.drawBattle(graphics);
        }
        if (GameScreen.activeId != -1) {
            if (this.menuList != null && this.menuList.size() != 0) {
                switch (GameScreen.activeId) {
                    case 2: {
                        ((GameScreen)this.menuList.elementAt(0)).paintContent(graphics, GameScreen.activeId);
                        break;
                    }
                    case 3: {
                        ((GameScreen)this.menuList.elementAt(0)).paintContent(graphics, GameScreen.activeId);
                        break;
                    }
                    case 7: {
                        ((GameScreen)this.menuList.elementAt(0)).paintContent(graphics, GameScreen.activeId);
                        break;
                    }
                    default:
                        break;
                }
            }
            return;
        }
        if (this.mapId == 0 && this.game.loadPercent == -1) {
            if (this.menuList != null && this.menuList.size() != 0) {
                ((GameScreen)this.menuList.elementAt(0)).paintContent(graphics, GameScreen.activeId);
            }
            for (int i1 = 0; i1 < this.actorList.size(); ++i1) {
                if (((BattleUnit)this.actorList.elementAt(i1)).state[7] != -1) {
                    ((BattleUnit)this.actorList.elementAt(i1)).draw(graphics, null);
                }
            }
        }
        this.redrawFlags = 0;
    }
    
    void drawBattle(final Graphics graphics) {
        this.mapView.updateShake(graphics);
        if (this.mapView.paintBlackout(graphics) || this.mapView.paintFlash(graphics)) {
            return;
        }
        if (this.sceneMode < 2) {
            if (!this.isDarkMap(this.mapId)) {
                graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
                this.mapView.paint(graphics);
            }
            else {
                graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
                final short s = this.cameraBox[6];
                final short s2 = this.cameraBox[7];
                this.game.drawSpriteFrame(graphics, this.game.shapeTable[this.paths[1][3]][0], s + this.mapView.shakeOffsetX, s2 + this.mapView.shakeOffsetY, this.game.frameCounter / 2, -1, null);
                this.redrawFlags |= 0x1;
            }
        }
        else {
            this.drawFade(graphics);
        }
        if (this.defenderIndex != -1) {
            for (int i1 = 0; i1 < this.actorList.size(); ++i1) {
                if (((BattleUnit)this.actorList.elementAt(i1)).state[7] != -1) {
                    ((BattleUnit)this.actorList.elementAt(i1)).draw(graphics, null);
                }
            }
        }
        this.drawTrail(graphics);
        this.mapView.paintLayers(graphics);
        this.drawTexts(graphics);
        int[] is = null;
        for (int i1 = 0; i1 < this.effectList.size(); ++i1) {
            if (this.mapId == ((int[])this.effectList.elementAt(i1))[0]) {
                is = (int[])this.effectList.elementAt(i1);
                break;
            }
        }
        if (is != null) {
            final int stepX = 50;
            final int stepY = 16;
            final short[] ss = null;
            final int left = is[1] * GameScreen2.scaleFactors[10] + this.cameraBox[6];
            int top = is[2] * GameScreen2.scaleFactors[11] + this.cameraBox[7];
            final int cols = is[3] * GameScreen2.scaleFactors[10] / stepX;
            final int rows = is[4] * GameScreen2.scaleFactors[11] / stepY;
            if (this.noiseGrid == null || this.noiseGrid.length < rows + 2 || this.noiseGrid[0].length < cols + 2) {
                this.noiseGrid = this.buildNoiseGrid(cols + 2, rows + 2);
            }
            for (int row = 0; row <= rows; ++row) {
                int x = left;
                for (int col = 0; col <= cols; ++col) {
                    this.game.drawSpriteVector(graphics, this.game.uiVec, x + this.noiseGrid[row][col] * 3 / 2, top + this.noiseGrid[row][col], 4, 3, ss);
                    x += stepX;
                }
                top += stepY;
            }
        }
        this.mapView.paintRain(graphics);
        this.mapView.paintSnow(graphics);
        if (!this.isTutorialActive() && this.mapView.curtainHeight == 0 && GameScreen.activeId == -1) {
            this.game.drawFramedBox(graphics, 0, GameCanvas.canvasHeight - GameCanvas.fontLineHeight - 12, this.game.charWidth * 2 + 16, GameCanvas.fontLineHeight + 12, -1, 15846266, 4);
            graphics.setColor(7352352);
            graphics.drawString(this.strings[189], 8, GameCanvas.canvasHeight - GameCanvas.fontLineHeight - 6, 20);
        }
        if (this.mapView.blinkTimer > 0) {
            --this.mapView.blinkTimer;
        }
        if (this.defenderIndex == -1) {
            for (int i1 = 0; i1 < this.actorList.size(); ++i1) {
                if (((BattleUnit)this.actorList.elementAt(i1)).state[7] != -1) {
                    ((BattleUnit)this.actorList.elementAt(i1)).draw(graphics, null);
                }
            }
        }
        if (!this.isTutorialActive() && this.mapView.curtainHeight == 0 && GameScreen.activeId == -1) {
            this.drawTimer(graphics);
        }
        if (!this.statusText.equals("") && GameScreen.activeId == -1) {
            int n = 0;
            int x = GameCanvas.canvasWidth / 2 - GameCanvas.font.stringWidth(this.statusText) / 2;
            int y = 0;
            if (x < 5) {
                x = 5;
            }
            if (this.messageTimer < 0) {
                n = this.messageTimer * 3;
            }
            if (this.messageTimer > 35) {
                y = (GameCanvas.fontLineHeight + 14) * (35 - this.messageTimer) / 5;
            }
            final String[] array = { "" };
            array[0] = this.statusText;
            this.game.drawFramedBox(graphics, -10, y, GameCanvas.canvasWidth + 30, GameCanvas.fontLineHeight + 14, -1, 16774320, 0);
            if (this.game.iconFrame != 0) {
                this.game.drawSpriteFrame(graphics, this.game.shapeTable[this.paths[1][this.game.iconSet]][this.game.iconFrame - 1], x + n + 5, y + 8 + 8, this.game.frameCounter / 5, -1, null);
            }
            graphics.setColor(4722696);
            graphics.drawString(array[0], x + n + 10 + 5, y + 8, 20);
        }
        if (this.mapView.paintBlink(graphics)) {}
        this.mapView.paintCurtain(graphics);
        this.mapView.paintLetterbox(graphics);
    }
    
    private byte[][] buildNoiseGrid(final int cols, final int rows) {
        final byte[][] array = new byte[rows][cols];
        for (int i3 = 0; i3 < array.length; ++i3) {
            for (int i4 = 0; i4 < array[0].length; ++i4) {
                array[i3][i4] = (byte)this.randomSigned(10);
            }
        }
        return array;
    }
    
    protected void drawFade(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        if (this.flashCounter > 0) {
            --this.flashCounter;
        }
        if (this.flashCounter > 0 && this.flashCounter % 2 == 0) {
            graphics.setColor(16711680);
            graphics.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
            return;
        }
        if (!this.hideBackground) {
            this.game.drawSpriteVector(graphics, this.game.battleBack, GameCanvas.canvasWidth / 2 + this.mapView.shakeOffsetX, GameCanvas.canvasHeight / 2 + this.mapView.shakeOffsetY, 0, -1, null);
        }
        if (this.victoryEffect || this.darkenFlag || (this.dimFlag && !this.transitionActive)) {
            this.game.drawOverlay(graphics, 120);
        }
        if (this.transitionActive && this.slideSteps > 0) {
            --this.slideSteps;
            if (this.slideBack) {
                this.slideOffset -= 40;
                if (this.slideSteps == 0) {
                    this.slideOffset = 0;
                }
            }
            else {
                this.slideOffset += 40;
                if (this.slideSteps == 0) {
                    this.slideOffset = 0;
                    this.blackoutTimer = 100;
                }
            }
            if (this.slideSteps == 0) {
                if (this.slideResult == 0) {
                    this.hideBackground = false;
                }
                else {
                    this.hideBackground = true;
                }
            }
        }
        if (this.blackoutTimer > 0) {
            --this.blackoutTimer;
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        }
    }
    
    void setFade(final int offset, final int steps, final int result, final boolean back) {
        this.slideOffset = (short)offset;
        this.slideSteps = (byte)steps;
        this.slideResult = (byte)result;
        this.slideBack = back;
        this.blackoutTimer = 0;
    }
    
    byte choiceByte(int i1, final int i2, final int i3, final boolean z) {
        if (i1 < 0) {
            i1 = this.statBits(2, 0, false);
        }
        final byte[] bs = this.choiceBuffers[i1];
        if (bs == null) {
            return 7;
        }
        if (i2 >= 0 && i2 < bs.length) {
            if (bs == null) {
                return 0;
            }
            if (z) {
                bs[i2] = (byte)i3;
                return 0;
            }
            return bs[i2];
        }
        else {
            return 7;
        }
    }
    
    int statBits(final int i1, final int i2, final boolean z) {
        int i3 = 0;
        if (z) {
            if (i1 < 4) {
                final int shift = i1 * 8;
                this.statValues[1] &= ~(255 << shift);
                this.statValues[1] |= i2 << shift;
            }
            else {
                final int shift = i1 * 16;
                this.statValues[2] &= ~(65535 << shift);
                this.statValues[2] |= i2 << shift;
            }
        }
        else if (i1 < 4) {
            i3 = (this.statValues[1] >> i1 * 8 & 0xFF);
        }
        else {
            i3 = (this.statValues[2] >> i1 * 16 & 0xFFFF);
        }
        return i3;
    }
    
    byte lookupFlag(final int i1, final boolean z, final int i2) {
        byte b = 0;
        if (z) {
            for (int i3 = 0; i3 < this.battlefield.items.size(); ++i3) {
                final byte[] bs = (byte[])this.battlefield.items.elementAt(i3);
                if (i1 == bs[0] && i2 == bs[1]) {
                    return bs[2];
                }
            }
            return b;
        }
        b = this.battlefield.slots[i1][2];
        return b;
    }
    
    protected void placeHud(final int i1, final byte b1) {
        final int i2 = 24 * GameScreen2.tileSize[0] / 2 + 8;
        final int i3 = i1 + 24 * GameScreen2.tileSize[0] / 2 + GameScreen2.tileSize[0] / 2;
        final int i4 = i1 + 24 * GameScreen2.tileSize[0] / 2 + GameScreen2.tileSize[0] / 2 - 10;
        if (GameCanvas.canvasWidth <= 208) {
            this.slotSpacingY = GameCanvas.canvasHeight / 7 + 4;
        }
        this.slotPositions = null;
        this.slotPositions = new short[8][2];
        int spacingX = this.slotSpacingX;
        int offsetX = this.slotOffsetX;
        int i5 = 0;
        for (int i6 = 0; i6 < 2; ++i6) {
            if (i6 == 1) {
                i5 = 3;
                spacingX = -this.slotSpacingX;
                offsetX = -this.slotOffsetX;
            }
            this.slotPositions[1 + i5][0] = (short)(i2 - spacingX);
            this.slotPositions[1 + i5][1] = (short)i4;
            this.slotPositions[0 + i5][0] = (short)(this.slotPositions[1 + i5][0] - offsetX);
            this.slotPositions[0 + i5][1] = (short)(i4 - this.slotSpacingY * 9 / 10);
            this.slotPositions[2 + i5][0] = (short)(this.slotPositions[1 + i5][0] - offsetX * 15 / 10);
            this.slotPositions[2 + i5][1] = (short)(i4 + this.slotSpacingY);
        }
    }
    
    protected void applyHealing(final int i1, final int i2, final int i3) {
        int i4 = i3;
        if (i2 == 1) {
            i4 = -i4;
        }
        for (int i5 = 0; i5 < this.battlefield.effects.size(); ++i5) {
            final Creature li = (Creature)this.battlefield.effects.elementAt(i5);
            final int i6 = i4 * li.hp[2] / 100;
            li.hp[0] += i6;
            if (li.hp[0] > li.hp[2]) {
                li.hp[0] = li.hp[2];
            }
            else if (li.hp[0] < 0) {
                li.hp[0] = 1;
            }
        }
    }
    
    protected void applyItem(final int i1, int i2, final int i3) {
        if (i2 == 0 && this.battlefield.effects.size() > 0) {
            i2 = ((Creature)this.battlefield.effects.elementAt(0)).state[5];
        }
        if (i3 == 0) {
            this.game.renderer.addCreatures(this.battlefield.effects, i1, i2, 0, 0, true, 0);
        }
        else if (i3 == 1) {
            if (i1 > 0) {
                final Creature b = this.game.renderer.findCreature(i1, this.battlefield);
                for (int i4 = 0; i4 < this.partyIds.length; ++i4) {
                    if (this.partyIds[i4] == i1) {
                        this.partyIds[i4] = 0;
                        break;
                    }
                }
                this.game.renderer.releaseCreature(b, -1, -1);
                this.battlefield.effects.removeElement(b);
                boolean b3 = false;
                for (int i5 = 0; i5 < this.partyLimit; ++i5) {
                    if (this.partyIds[i5] > 0) {
                        b3 = true;
                    }
                }
                if (!b3) {
                    for (int i6 = 0; i6 < this.partyIds.length; ++i6) {
                        if (this.partyIds[i6] > 0) {
                            this.partyIds[0] = this.partyIds[i6];
                            this.partyIds[i6] = 0;
                            break;
                        }
                    }
                }
            }
            else {
                for (int i7 = 0; i7 < this.partyIds.length; ++i7) {
                    this.partyIds[i7] = 0;
                }
                for (int i7 = 0; i7 < this.battlefield.effects.size(); ++i7) {
                    final Creature li = (Creature)this.battlefield.effects.elementAt(i7);
                    this.game.renderer.releaseCreature(li, -1, -1);
                }
                this.battlefield.effects.removeAllElements();
            }
        }
    }
    
    public void resyncPositions() {
        for (int i1 = 0; i1 < this.allyUnits.size(); ++i1) {
            final Creature li = (Creature)this.allyUnits.elementAt(i1);
            li.stats[0] = this.slotPositions[li.stats[12]][0];
            li.stats[1] = this.slotPositions[li.stats[12]][1];
        }
        for (int i1 = 0; i1 < this.enemyField.effects.size(); ++i1) {
            final Creature li = (Creature)this.enemyField.effects.elementAt(i1);
            li.stats[0] = this.slotPositions[li.stats[12]][0];
            li.stats[1] = this.slotPositions[li.stats[12]][1];
        }
    }
    
    public boolean applyEffect(final byte b1, final Creature li, final boolean z) {
        int i1 = 0;
        final int a1 = GameCanvas.lookup(this.game.itemData, b1, 1, 0, null, false);
        final int a2 = GameCanvas.lookup(this.game.itemData, b1, 2, 0, null, false);
        final int a3 = GameCanvas.lookup(this.game.itemData, b1, 3, 0, null, false);
        final int a4 = GameCanvas.lookup(this.game.itemData, b1, 4, 0, null, false);
        if (a1 == 4) {
            switch (a2) {
                case 1: {
                    li.hp[0] += a4;
                    i1 = a4;
                    break;
                }
                case 2: {
                    i1 = a4 + li.hp[2] * a3 / 100;
                    li.hp[0] += i1;
                    break;
                }
                case 3: {
                    li.hp[1] += a4;
                    i1 = a4;
                    break;
                }
                case 4: {
                    i1 = a4 + li.hp[3] * a3 / 100;
                    li.hp[1] += i1;
                    break;
                }
                case 8: {
                    final int i2 = li.hp[2] * a3 / 100;
                    li.hp[0] += i2;
                    i1 = li.hp[3] * a3 / 100;
                    li.hp[1] += i1;
                    break;
                }
                default:
                    break;
            }
            if (this.sceneMode == 2) {
                this.addText(0, (short)i1, (short)(li.stats[0] + this.cameraBox[6]), (short)(li.stats[1] + this.cameraBox[7] - li.hitHeight));
            }
            if (li.hp[0] > li.hp[2]) {
                li.hp[0] = li.hp[2];
            }
            if (li.hp[1] > li.hp[3]) {
                li.hp[1] = li.hp[3];
            }
            if (z) {
                this.battlefield.addItem(b1, 4, -1, 0);
            }
            li.state[48] = 3;
        }
        else if (a1 == 5) {
            this.battlefield.addItem(b1, 5, -1, 0);
            if (a2 == 20) {
                if (a3 == 0) {
                    this.firstBuff = 10;
                }
                else if (a3 == 1) {
                    this.secondBuff = 10;
                }
            }
        }
        return true;
    }
    
    public void advanceLevelTick(final int i1) {
        ++this.dataTable[i1][1];
        final int needed = 10 + this.dataTable[i1][0] * this.dataTable[i1][0] * 30;
        if (this.dataTable[i1][1] >= needed) {
            if (this.dataTable[i1][0] == 4) {
                return;
            }
            ++this.dataTable[i1][0];
            this.dataTable[i1][1] = 0;
        }
    }
    
    public void prepareSpriteFor(final BattleUnit ll, final boolean z, final byte[] bs) {
        this.cursorSprite.stats[12] = ll.stats[12];
        this.cursorSprite.hp[3] = ll.hp[3];
        this.cursorSprite.hp[0] = 10;
        this.cursorSprite.moved = true;
        this.cursorSprite.dead = true;
        this.cursorSprite.layer = 6;
        this.cursorSprite.baseX = ll.baseX;
        this.cursorSprite.baseY = ll.baseY;
        int i1 = 0;
        final byte b = bs[14];
        for (int i2 = 0; i2 < this.game.indexTable.length; ++i2) {
            if (b == (this.game.indexTable[i2] >> 4 & 0x3F)) {
                i1 = i2;
                break;
            }
        }
        final int i3 = this.game.indexTable[i1];
        final short[][] frames = this.game.shapeTable[i1];
        final short[] ss2 = new short[2];
        this.toScreenCoords(ll.stats[0], ll.stats[1], ss2, true);
        this.cursorSprite.placeAt(ss2[0], ss2[1], frames, i3, b, b);
        this.cursorSprite.state[22] = (byte)(this.game.indexTable[i1] >> 10 & 0x3F);
        if (z) {
            this.cursorSprite.stats[0] = ll.stats[0];
            this.cursorSprite.stats[1] = ll.stats[1];
            this.cursorSprite.atTarget = true;
        }
        else {
            if (this.cursorSlot < 0) {
                if (this.leftSide) {
                    this.cursorSprite.stats[0] = this.slotPositions[1][0];
                    this.cursorSprite.stats[1] = this.slotPositions[1][1];
                }
                else {
                    this.cursorSprite.stats[0] = this.slotPositions[4][0];
                    this.cursorSprite.stats[1] = this.slotPositions[4][1];
                }
            }
            else {
                this.cursorSprite.stats[0] = this.slotPositions[this.cursorSlot][0];
                this.cursorSprite.stats[1] = this.slotPositions[this.cursorSlot][1];
            }
            this.cursorSprite.atTarget = false;
        }
        if (this.centerCursor) {
            this.cursorSprite.stats[0] = (short)(this.slotPositions[1][0] + this.slotSpacingX);
            this.cursorSprite.stats[1] = this.slotPositions[1][1];
        }
        final byte b2 = bs[15];
        this.cursorSprite.assignRoutine(0, 0, b2);
        if (this.cursorSprite.stats[12] < 3) {
            this.cursorSprite.state[9] = 1;
        }
        else {
            this.cursorSprite.state[9] = 3;
        }
    }
    
    boolean rollChance(final int percent) {
        boolean z = false;
        if (this.randomInRange(1, 100) <= percent) {
            z = true;
        }
        return z;
    }
    
    protected void initMenu() {
        GameScreen2.saveStrings[0] = new StringBuffer().append(this.strings[7]).append(this.strings[8]).toString();
        GameScreen2.saveStrings[1] = new StringBuffer().append(this.strings[7]).append(this.strings[9]).toString();
        if (GameScreen2.saveStrings[2] == null) {
            GameScreen2.saveStrings[2] = this.strings[16];
        }
        if (GameScreen2.saveStrings[3] == null) {
            GameScreen2.saveStrings[3] = this.strings[16];
        }
    }
    
    boolean saveGame() {
        boolean b = false;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            for (int i1 = 0; i1 < GameScreen2.saveStrings.length; ++i1) {
                dataOutputStream.writeUTF(GameScreen2.saveStrings[i1]);
            }
            dataOutputStream.writeByte(this.game.saveData.length);
            dataOutputStream.write(this.game.saveData);
            dataOutputStream.write(this.game.flagsData);
            dataOutputStream.writeInt(this.game.countdown);
            dataOutputStream.writeInt(this.game.playTime);
            dataOutputStream.writeInt(this.recordValue);
            try {
                RecordStore.deleteRecordStore(this.recordStoreName);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            dataOutputStream.close();
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            final RecordStore openRecordStore = RecordStore.openRecordStore(this.recordStoreName, true);
            try {
                openRecordStore.addRecord(byteArray, 0, byteArray.length);
            }
            finally {
                openRecordStore.closeRecordStore();
            }
            b = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return b;
    }
    
    void loadGame() {
        try {
            final RecordStore recordStore = RecordStore.openRecordStore(this.recordStoreName, true);
            for (int i1 = 1; i1 < recordStore.getNextRecordID(); ++i1) {
                if (recordStore.getRecordSize(i1) > 0) {
                    final byte[] record = recordStore.getRecord(i1);
                    if (record != null) {
                        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record, 0, record.length);
                        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                        try {
                            for (int i2 = 0; i2 < GameScreen2.saveStrings.length; ++i2) {
                                GameScreen2.saveStrings[i2] = dataInputStream.readUTF();
                            }
                            final byte byte1 = dataInputStream.readByte();
                            this.game.saveData = new byte[byte1];
                            dataInputStream.read(this.game.saveData);
                            dataInputStream.read(this.game.flagsData);
                            this.game.countdown = dataInputStream.readInt();
                            this.game.playTime = dataInputStream.readInt();
                            this.recordValue = dataInputStream.readInt();
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        dataInputStream.close();
                    }
                }
            }
            recordStore.closeRecordStore();
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }
    
    byte startGame(final boolean b) {
        final byte previousMode = GameCanvas.mode;
        this.game.currentStage = 0;
        if (b) {
            boolean b4 = false;
            if (GameScreen2.saveStrings[this.game.currentStage + 2].length() > 3) {
                final DialogPanel lc = DialogPanel.getInstance(this);
                if (lc.showYesNo(this.game.getText(4, 6), 2)) {
                    b4 = true;
                    GameScreen2.saveStrings[this.game.currentStage + 2] = this.strings[16];
                    this.saveGame();
                }
            }
            else {
                b4 = true;
            }
            if (b4) {
                GameCanvas.mode = previousMode;
                this.game.resetInput();
                this.game.currentStage = 0;
                return 2;
            }
            return 0;
        }
        if (GameScreen2.saveStrings[this.game.currentStage + 2].length() > 3) {
            this.game.playSfx = true;
            byte b5;
            if (!this.game.renderer.loadSlot(this.game.currentStage + 1)) {
                if (previousMode != 100) {
                    this.gameStopped = true;
                    return 1;
                }
                final DialogPanel lc2 = DialogPanel.getInstance(this);
                lc2.showPrompt(this.game.getLine(this.game.strings[4], 2), null, 2);
                b5 = 2;
                GameCanvas.mode = previousMode;
            }
            else {
                b5 = 1;
                (this.cursorSprite = new BattleUnit(this)).initForKind(0);
                this.cursorSprite.dead = true;
                this.spawnLanes = new BattleUnit[3];
                GameCanvas.mode = 101;
                this.statBits(0, 4, true);
            }
            this.game.playSfx = false;
            this.game.resetInput();
            this.game.currentStage = 0;
            return b5;
        }
        final DialogPanel lc3 = DialogPanel.getInstance(this);
        lc3.showPrompt(this.game.getLine(this.game.strings[4], 10), null, 2);
        return 2;
    }
    
    void drawBar(final Graphics graphics, final int x1, final int y, final int x2) {
        final int n = y + GameCanvas.font.getHeight() / 2;
        graphics.setColor(13948116);
        graphics.drawLine(x1, n - GameCanvas.fontLineHeight / 2 + this.lineInset, x2, n - GameCanvas.fontLineHeight / 2 + this.lineInset);
        graphics.drawLine(x1, n + GameCanvas.fontLineHeight / 2 - this.lineInset, x2, n + GameCanvas.fontLineHeight / 2 - this.lineInset);
    }
    
    int computeDamage(final int level, final int reduction) {
        return (10 * level * level + 2 * level * level) * (100 - reduction) / 100;
    }
    
    void trackMovement() {
        if (Math.abs(this.battlefield.stats[0] - this.lastTrailX) > 15 || Math.abs(this.battlefield.stats[1] - this.lastTrailY) > 11) {
            final short[] ss = new short[5];
            ss[0] = (short)this.lastTrailX;
            ss[1] = (short)this.lastTrailY;
            ss[2] = 0;
            ss[3] = (short)this.battlefield.state[9];
            ss[4] = 0;
            if (GameScreen2.moveMode == 0) {
                this.trailList.addElement(ss);
            }
            this.lastTrailX = this.battlefield.stats[0];
            this.lastTrailY = this.battlefield.stats[1];
        }
    }
    
    void updateTrail() {
        if (this.trailSprite == -1) {
            return;
        }
        this.trackMovement();
        if (this.trailList.size() == 0) {
            return;
        }
        ++((short[])this.trailList.elementAt(0))[2];
        this.game.images[this.game.bigImageIndex] = this.game.bigImages[((short[])this.trailList.elementAt(0))[2]];
        if (((short[])this.trailList.elementAt(0))[2] == 1) {
            ((short[])this.trailList.elementAt(0))[4] += 4;
        }
        else if (((short[])this.trailList.elementAt(0))[2] >= 12) {
            this.trailList.removeElementAt(0);
        }
        if (this.trailList.size() > 15) {
            this.trailList.removeElementAt(0);
        }
    }
    
    protected void drawTrail(final Graphics graphics) {
        if (this.trailList.size() == 0) {
            return;
        }
        if (this.trailSprite == -1) {
            return;
        }
        for (int i1 = 0; i1 < this.trailList.size(); ++i1) {
            final short[] ss = (short[])this.trailList.elementAt(i1);
            this.game.drawSpriteFrame(graphics, this.game.shapeTable[this.paths[1][this.trailSprite]][ss[3] + ss[4]], ss[0] + this.mapView.shakeOffsetX + this.cameraBox[6], ss[1] + this.mapView.shakeOffsetY + this.cameraBox[7], 0, -1, null);
        }
    }
    
    boolean isKeyPressed(final int digit) {
        final int keyCode = this.game.pollKey();
        switch (digit) {
            case 0: {
                if (keyCode == 48) {
                    return true;
                }
                break;
            }
            case 1: {
                if (keyCode == 49) {
                    return true;
                }
                break;
            }
            case 2: {
                if (keyCode == 50) {
                    return true;
                }
                break;
            }
            case 3: {
                if (keyCode == 51) {
                    return true;
                }
                break;
            }
            case 4: {
                if (keyCode == 52) {
                    return true;
                }
                break;
            }
            case 5: {
                if (keyCode == 53) {
                    return true;
                }
                break;
            }
            case 6: {
                if (keyCode == 54) {
                    return true;
                }
                break;
            }
            case 7: {
                if (keyCode == 55) {
                    return true;
                }
                break;
            }
            case 8: {
                if (keyCode == 56) {
                    return true;
                }
                break;
            }
            case 9: {
                if (keyCode == 57) {
                    return true;
                }
                break;
            }
            default:
                break;
        }
        return false;
    }
    
    // draws the image one line at a time, shifting each line along a sine wave
    public static final void drawRotatedImage(final Graphics graphics, final int part, final int total, final int orientation, final Image image, final int x, final int y, final int waves) {
        int width;
        int height;
        if (orientation == 0) {
            width = image.getWidth();
            height = image.getHeight();
        }
        else {
            height = image.getWidth();
            width = image.getHeight();
        }
        final int lines = height / 1;
        final int visibleWidth = width * part / total;
        final int halfWidth = width / 2;
        final int amplitude = width * (total - part) / (total * 4);
        final int angleStep = 360 * waves / lines;
        int angle = 360 * part / total;
        for (int line = 0; line < lines; ++line) {
            final int shift = amplitude * cosLookup(angle) >> 8;
            if (orientation == 0) {
                graphics.setClip(x + halfWidth - visibleWidth / 2 + shift, y + line * 1, visibleWidth, 1);
                graphics.drawImage(image, x + shift, y, 20);
            }
            else {
                graphics.setClip(x + line * 1, y + halfWidth - visibleWidth / 2 + shift, 1, visibleWidth);
                graphics.drawImage(image, x, y + shift, 20);
            }
            angle += angleStep;
        }
    }
    
    private static int sineLookup(final int degrees) {
        return GameScreen2.sineTable[(degrees + (GameScreen2.sineStep >> 1)) / GameScreen2.sineStep];
    }
    
    public static int cosLookup(final int degrees) {
        final int i2 = degrees % 360;
        if (i2 < 0) {
            return -cosLookup(-i2);
        }
        if (i2 <= 90) {
            return sineLookup(i2);
        }
        if (i2 <= 180) {
            return sineLookup(180 - i2);
        }
        if (i2 <= 270) {
            return -sineLookup(i2 - 180);
        }
        return -sineLookup(360 - i2);
    }
    
    static {
        GameScreen2.configValue = 0;
        GameScreen2.turnLimit = 25;
        GameScreen2.sceneIndex = 0;
        GameScreen2.sceneStep = 0;
        GameScreen2.moveMode = 0;
        GameScreen2.moveStep = 0;
        GameScreen2.mounted = false;
        GameScreen2.landed = false;
        GameScreen2.landIndex = 0;
        GameScreen2.centerX = 0;
        GameScreen2.centerY = 0;
        GameScreen2.tileSize = new byte[] { 24, 24 };
        GameScreen2.directions = new byte[][] { { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 } };
        GameScreen2.globalFlag = 0;
        GameScreen2.frameTick = 0;
        GameScreen2.saveStrings = new String[4];
        GameScreen2.graphicsCache = null;
        sineTable = new int[] { 0, 22, 44, 66, 88, 108, 128, 147, 165, 181, 196, 210, 222, 232, 241, 247, 252, 255, 256 };
        sineStep = 90 / (GameScreen2.sineTable.length - 1);
    }
}
