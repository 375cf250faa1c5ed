/*
 * Runs the game's main screen. It covers field exploration, with camera, collision against tile
 * flags and sprites, followers and footprints, and turn-based battles, with a speed-sorted turn
 * order, timed statuses, HP-threshold scripts, item effects and the experience tally, and it
 * paints the matching scene. handleTurn is called once per frame and chooses its work from a phase
 * code packed into statValues by statBits; paint then draws from spriteList, cameraBox and the
 * bits that handleTurn and its helpers set in redrawFlags. cameraBox holds the camera state and
 * also serves as the shared output of the coordinate helpers, so a conversion given no output
 * array overwrites its first entries. A battle turn moves through nextTurn, canAdvance and
 * startTurn, and startTurn calls buildTurnOrder at the start of every round. Progress is written
 * to and read back from a record store in one fixed field order by saveGame and loadGame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen2
{
    /**
     * The canvas that owns this screen; it supplies the string, shape and item tables, the
     * renderer, input polling and the frame counter used throughout.
     */
    protected GameCanvas game;
    public final byte ID;
    /**
     * Parsed in the constructor from the first two characters of row 7 of game.strings[4]; it
     * stays 0 if that parse fails.
     */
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
    /**
     * Floating numbers on screen, each a short[6] of value, frames left, style, x, y and total
     * frames, as built by addText.
     */
    protected Vector textList;
    /**
     * Five counters cleared by prepareLevel; a non-zero counters[2] lets the reward clock run and
     * be drawn.
     */
    public byte[] counters;
    /**
     * Experience already handed to each party slot during the after-battle tally in updateUnits;
     * initStats resets it to zeros.
     */
    protected int[] pageCount;
    /**
     * Total experience each party slot receives in the tally; updateUnits stops feeding a slot
     * once its pageCount reaches this.
     */
    protected int maxPages;
    protected boolean battleOver;
    protected byte menuIndex;
    protected boolean menuOpen;
    protected boolean resultShown;
    protected boolean menuLocked;
    protected byte menuMode;
    protected byte menuPage;
    protected boolean menuChanged;
    /**
     * Footprint marks as short[5] of x, y, age, facing and animation offset, with the oldest at
     * index 0.
     */
    protected Vector trailList;
    /**
     * Index into paths[1] of the footprint shape; -1 turns footprints off in updateTrail and
     * drawTrail.
     */
    protected byte trailSprite;
    protected final byte quoteKey;
    protected boolean hintShown;
    boolean helpShown;
    public final byte[] digitKeys;
    /**
     * Creature id per party slot, 0 for empty; the first partyLimit slots are active and the rest
     * are reserve.
     */
    public byte[] partyIds;
    public byte[][] tileGrid;
    boolean tradeOpen;
    protected byte tradeIndex;
    protected String lastMessage;
    protected byte tradeMode;
    public boolean autoFlag;
    public boolean musicFlag;
    public boolean leftSide;
    /**
     * Per skill, a pair of level and use count, advanced by advanceLevelTick.
     */
    public short[][] dataTable;
    /**
     * Timed reward schedule parsed from strings[18]; each row holds wait minutes, item type, item
     * id and quantity.
     */
    public int[][] levelTable;
    /**
     * Frames left before the current reward can be claimed, counted at 17 frames per second by
     * resetRewardTimer and drawTimer.
     */
    int rewardTimer;
    /**
     * Next row of levelTable to claim; it equals the table length once every reward is claimed.
     */
    byte rewardIndex;
    boolean lockFlag;
    byte soundId;
    boolean warnFlag;
    boolean pendingSound;
    String infoText;
    byte retryCount;
    byte lives;
    /**
     * One-based hint number; buildTurnOrder shows message 248 + hintIndex - 1, and values of 0 or
     * less show nothing.
     */
    byte hintIndex;
    int loadCounter;
    /**
     * The hint appears only while this is exactly 1; showing it drops the count to 0, so it
     * appears once.
     */
    byte hintCount;
    byte stepX;
    /**
     * Set to 10 by a category 5 item with effect 20 and percent 0; secondBuff takes percent 1.
     */
    byte firstBuff;
    byte secondBuff;
    /**
     * Zones as int arrays of map id, cell x, cell y, width and height in cells; the first zone for
     * the current map blocks the player and is drawn as a jittered overlay.
     */
    Vector effectList;
    /**
     * Cached jitter values for the zone overlay, rebuilt only when the zone needs more cells than
     * it holds.
     */
    byte[][] noiseGrid;
    /**
     * Levels gained per party slot during the tally.
     */
    byte[] levelUps;
    /**
     * Per party slot, first a snapshot and then the gain of hp[2], hp[3] and stats[4] to stats[9];
     * see initStats and applyStatDeltas.
     */
    short[][] statDeltas;
    /**
     * Active battlefield effect; 29 and 30 hurt every living ally at the start of each round.
     */
    byte fieldEffect;
    /**
     * Rounds left for fieldEffect; at zero the effect clears and menu queue item 0 is removed.
     */
    byte fieldEffectTurns;
    byte fieldLevel;
    /**
     * Suppresses HP-threshold scripts in startTurn.
     */
    boolean scriptedBattle;
    /**
     * Once set, a type 0 encounter no longer rolls for first strike in buildTurnOrder.
     */
    boolean firstStrikeDone;
    /**
     * Frames until the next deferred command fires; -1 means the queue is idle.
     */
    byte commandDelay;
    /**
     * Delay reloaded into commandDelay after each fired command.
     */
    byte commandInterval;
    /**
     * Queued scripted commands; each entry is a Vector whose element 0 is a byte[] holding the
     * command code, and for codes 15 to 30 element 1 is the prompt text.
     */
    Vector deferredCommands;
    /**
     * An ally whose state[20] matches this gets speed 60000 in the next round, after which it
     * resets to -1.
     */
    byte priorityId;
    byte secondaryId;
    boolean escapeFlag;
    boolean darkenFlag;
    /**
     * Guarantees the +500 first-strike bonus for allies and keeps the first-strike roll pending.
     */
    boolean ambushFlag;
    byte hitCount;
    /**
     * Darkens the battle background unless a slide transition is running.
     */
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
    /**
     * Number of active party slots; it also caps the followers count.
     */
    protected byte partyLimit;
    /**
     * Incremented for each new trail step and each added follower; reset when following is off.
     */
    protected int stepCount;
    /**
     * Leader positions, newest first, each an int[5] of x, y, facing, state[0] and state[1].
     */
    protected Vector pathHistory;
    /**
     * Walking party sprites; entry 0 lends the leader its look, and entries from 1 follow on the
     * field.
     */
    protected Vector followers;
    protected boolean followEnabled;
    /**
     * When false, animateFrames skips one call and sets this back to true.
     */
    protected boolean animEnabled;
    public byte primarySetting;
    public byte secondarySetting;
    public static byte turnLimit;
    /**
     * When set, party turns attack the first living enemy without input; closeMap clears it.
     */
    public boolean autoTarget;
    /**
     * A value of 1 makes a wiped-out side refresh the menu instead of ending the battle, after
     * which it returns to 0.
     */
    protected byte trialMode;
    public byte viewIndex;
    /**
     * Runs the blocking credits scroll inside handleTurn and switches paint to the credits screen.
     */
    protected boolean creditsRolling;
    /**
     * Credits scroll position in pixels, lowered by one per step.
     */
    protected int creditsOffset;
    protected int creditsSpeed;
    protected boolean battleWon;
    protected boolean fleeFlag;
    protected boolean bossFlag;
    protected boolean fadeEnabled;
    protected byte turnDelay;
    /**
     * Set to 0 on victory; a value of -1 stops the turn loop in handleTurn.
     */
    protected byte battleState;
    int[][] rewardGrid;
    /**
     * Banner text at the top of the screen; an empty string means no banner.
     */
    protected String statusText;
    /**
     * Banner animation clock: above 35 it drops in, below 0 it slides out to the left.
     */
    protected short messageTimer;
    /**
     * Set by nextTurn so startTurn does its work once per turn.
     */
    protected boolean turnPending;
    /**
     * Position in turnOrder; -1 makes startTurn rebuild the order for a new round.
     */
    protected byte turnIndex;
    protected byte turnCount;
    /**
     * Calls startTurn waits before picking the next actor; field effects 29 and 30 set it to 6.
     */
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
    /**
     * A negative value hands the next turn to slot -pendingTurn when turnDelay runs out.
     */
    protected int pendingTurn;
    /**
     * Set by findBlocker when the player overlaps an in-view sprite, together with touchedNpcId
     * and the canvas's npcX and npcY.
     */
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
    /**
     * In mode 1 the player may cross some solid tiles and followers switch to the animation set 8
     * higher.
     */
    protected static byte moveMode;
    protected static byte moveStep;
    protected static boolean mounted;
    protected static boolean landed;
    protected static byte landIndex;
    protected static byte vehicleId;
    protected static byte vehicleState;
    protected short tileIndex;
    protected byte[] mapBytes;
    /**
     * Battle slot whose turn it is: 0 to 2 enemies, 3 to 5 party, 6 and up accepted without
     * checks, -2 none.
     */
    protected byte activeSlot;
    protected byte targetSlot;
    protected byte targetRow;
    protected byte targetCol;
    /**
     * Slot the skill effect moves to; a negative value picks the middle slot of a side.
     */
    protected byte cursorSlot;
    protected byte menuX;
    protected byte menuY;
    /**
     * While set in battle, spawnEffects runs every frame and the background is darkened.
     */
    protected boolean victoryEffect;
    /**
     * Kind passed to spawnEffects; -1 spawns nothing.
     */
    byte effectMode;
    /**
     * Frames of full-screen black left after a forward slide ends.
     */
    byte blackoutTimer;
    /**
     * Marks a battle slide in progress; drawFade steps slideSteps while it is set.
     */
    protected boolean transitionActive;
    byte transitionStep;
    /**
     * -1 idle, 0 waiting for a party command, 2 a turn forced through pendingTurn.
     */
    protected byte cursorState;
    protected byte cursorTarget;
    protected boolean cursorVisible;
    /**
     * Set in the constructor to the centre of a 24-tile-wide span plus half a tile.
     */
    protected static int centerX;
    protected static int centerY;
    /**
     * Battle positions for slots 0 to 5, filled by layoutBattleSlots.
     */
    protected short[][] slotPositions;
    /**
     * Below 2 is field play; 2 is a battle.
     */
    protected byte sceneMode;
    protected byte sceneSub;
    /**
     * Type 0 lets the first round of an encounter roll for first strike.
     */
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
    /**
     * Map layout parameters: [0] layout type, [1] shift that exposes the tile id in tileMap words,
     * [6] to [9] coefficients of the cell-to-pixel transform, [10] and [11] the cell width and
     * height.
     */
    protected static byte[] scaleFactors;
    /**
     * Pixel width and height of a collision tile.
     */
    protected static byte[] tileSize;
    /**
     * Entry 0 masks the tile id after shifting a tileMap word.
     */
    protected static int[] tileMask;
    /**
     * Per tile id: the low 4 bits mark solid quarters, with all four set meaning fully solid, and
     * bits 4 to 9 and 10 to 15 hold x and y slide offsets stored plus 31.
     */
    protected static short[] tileFlags;
    /**
     * Row 0 holds cutscene shape indices and row 1 sprite shape indices, both into
     * game.shapeTable.
     */
    protected short[][] paths;
    /**
     * Script text per script number, passed to runCommands alongside the matching idTable row.
     */
    protected String[][] textTables;
    protected int[][] idTable;
    /**
     * Packed tile words indexed by row, then column.
     */
    protected static int[][] tileMap;
    /**
     * Camera state and scratch: [0] and [1] the last converted point, [2] to [5] the visible cell
     * range, [6] and [7] the scroll offset added to map coordinates, [8] and [9] the map extent
     * the offset is clamped against, [10] and [11] the map size in cells.
     */
    protected short[] cameraBox;
    /**
     * Bit 0 asks for a repaint and bit 1 for a rebuild of spriteList; every bit starts set.
     */
    protected byte redrawFlags;
    /**
     * Drawing area as left, top, right and bottom.
     */
    protected short[] viewport;
    /**
     * While set, handleTurn returns at once with true.
     */
    public boolean gameStopped;
    public boolean resumeFlag;
    /**
     * Script choice bytes per buffer; the current buffer is the one named in statBits slot 2.
     */
    protected byte[][] choiceBuffers;
    /**
     * [0] frames handled, [1] four packed 8-bit fields with the game phase in slot 0, [2] two
     * 16-bit fields; see statBits.
     */
    protected int[] statValues;
    final int maxDelay;
    protected byte saveSlot;
    /**
     * Saved and restored as the last int of the save record.
     */
    protected int recordValue;
    Vector menuList;
    /**
     * Particles as int[10]; see addParticle for the layout.
     */
    Vector effects;
    /**
     * Shape index and animation of the battle effect that handleTurn watches for completion.
     */
    byte particleKind;
    byte particleSub;
    /**
     * Serves both as the player's walking unit on the map and as the holder of party creatures,
     * items and slots.
     */
    protected Inventory battlefield;
    Vector allyUnits;
    /**
     * Holds the enemies of the current battle in its effects list.
     */
    protected Inventory enemyField;
    protected BattleUnit[] spawnLanes;
    /**
     * Shared sprite used for skill effects; prepareLevel and startGame recreate it.
     */
    protected BattleUnit cursorSprite;
    protected int spriteCount;
    protected MapRenderer mapView;
    protected EventScript script;
    protected Vector spritePool;
    /**
     * Map sprites checked for collisions and added to the draw list.
     */
    protected Vector sprites;
    protected Vector rowList;
    protected Vector queueList;
    /**
     * Seeded from the clock at the end of the constructor.
     */
    public Random random;
    /**
     * When set, paint draws nothing and the next handleTurn clears it along with pending input.
     */
    public boolean inputBlocked;
    static byte[][] directions;
    public short offsetX;
    public short offsetY;
    /**
     * Lines of game.strings[8], the numbered messages used throughout this class.
     */
    public String[] strings;
    public String[] configLines;
    public String[] rewardLines;
    /**
     * Kinds parsed from the first row of game.strings[12].
     */
    public byte[] validKinds;
    public String[] menuLines;
    public String[] extraLines;
    public String[] creditLines;
    /**
     * Current map; -1 for none, and map 0 takes the title drawing path in paint.
     */
    protected byte mapId;
    protected byte prevMapId;
    protected byte nextMapId;
    protected byte mapX;
    protected byte mapY;
    protected long timeStamp;
    protected boolean dialogOpen;
    protected boolean dialogWait;
    /**
     * Stops the camera from following the player.
     */
    protected boolean mapFrozen;
    protected byte cutsceneIndex;
    protected byte cutsceneFrame;
    protected byte cutsceneLine;
    protected boolean cutsceneSkip;
    protected boolean cutsceneStarted;
    protected static byte globalFlag;
    int stepTotal;
    /**
     * Scene actors; state[7] is the lane, and -1 means inactive.
     */
    protected Vector actorList;
    /**
     * Index in actorList of the kind 39 actor created in lanes 7 to 12; defenderIndex covers lanes
     * 0 to 5, 13, 14 and 18.
     */
    public int attackerIndex;
    public int defenderIndex;
    /**
     * Index in actorList of the kind 37 actor in lane 3 * arenaStage.
     */
    public int selectedActorIndex;
    /**
     * Progress within the current arena stage; spawnEffect shifts some actors less as it grows.
     */
    public int arenaProgress;
    public int arenaStage;
    public int[] levelCounts;
    int arenaScore;
    boolean actorsIdle;
    public boolean showFollowers;
    /**
     * Frame-delay multiplier of the cutscene, read from the flags of the current frame.
     */
    int cutsceneSpeed;
    /**
     * Set when the canvas countdown reaches 0; while set the time-up prompt repeats.
     */
    boolean timeUp;
    /**
     * Current round order as int[3] of speed, slot and list index, fastest first.
     */
    Vector turnOrder;
    /**
     * Percentage by which unit speeds vary each round.
     */
    int speedVariance;
    boolean hintShowing;
    /**
     * When set, handleTurn counts recoverTimer up and clears the player's status flags after 11
     * frames.
     */
    boolean delayedRecover;
    byte recoverTimer;
    public Image icon;
    public int iconIndex;
    boolean iconShown;
    /**
     * While counting down, every even value paints a full-screen flash in drawFade.
     */
    int flashCounter;
    /**
     * Slide position of the battle transition, moved 40 pixels per step and reset to 0 on the last
     * step.
     */
    short slideOffset;
    byte slideSteps;
    byte slideResult;
    boolean slideBack;
    boolean hideBackground;
    boolean slideDone;
    byte slideIndex;
    static int frameTick;
    byte borderWidth;
    /**
     * Horizontal gap between the middle battle slot and the centre, a fifth of the canvas width.
     */
    int slotSpacingX;
    int slotOffsetX;
    int slotSpacingY;
    protected String recordStoreName;
    /**
     * Four save strings; [2] and [3] are save-slot labels, and a label longer than 3 characters
     * counts as an existing save.
     */
    protected static String[] saveStrings;
    protected byte lineInset;
    boolean mapLoaded;
    boolean mapReady;
    /**
     * Player position where the last footprint was dropped.
     */
    int lastTrailX;
    int lastTrailY;
    final int trailDistance;
    Image backImage;
    int scrollX;
    int scrollLimit;
    static Graphics graphicsCache;
    boolean redrawAll;
    /**
     * Sine of 0 to 90 degrees in 5-degree steps, scaled by 256.
     */
    private static final int[] sineTable;
    /**
     * Degrees between table entries, 90 / 18 = 5.
     */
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
    
    /**
     * Returns a value from lo to hi inclusive. The unsigned shift clears the sign bit, so the
     * remainder is never negative; randomInRange(4, 7), for example, takes a value mod 4 and adds
     * 4. hi must be at least lo.
     */
    public int randomInRange(final int lo, final int hi) {
        return (this.random.nextInt() >>> 1) % (hi - lo + 1) + lo;
    }
    
    /**
     * Runs one tick of the after-battle experience tally. Each party slot whose level is below
     * battlefield.limit and which is still owed experience receives a tenth of its next-level
     * requirement per tick, at least 1. When no slot was fed in a tick, the stat gains are taken
     * and battleOver is set, so callers repeat this every frame until battleOver turns true.
     * initStats must run first.
     */
    protected void updateUnits() {
        int total = 0;
        int growing = 0;
        for (int idx = 0; idx < this.partyIds.length; ++idx) {
            if (this.partyIds[idx] != 0) {
                final Creature cr = this.game.renderer.findCreature(this.partyIds[idx], this.battlefield);
                if (cr.state[5] < this.battlefield.limit && this.pageCount[idx] < this.maxPages) {
                    ++growing;
                    // A member that just levelled waits out actionDelay ticks before receiving
                    // more, which spaces the level-up steps apart.
                    if (cr.actionDelay > 0) {
                        --cr.actionDelay;
                    }
                    else {
                        // Example: expPoints[1] of 250 gives a step of 25; with maxPages 60 and 50
                        // already given, the count reaches 75 and the step is cut by 15 to 10, so
                        // exactly 60 is handed out.
                        int step = cr.expPoints[1] / 10;
                        if (step == 0) {
                            step = 1;
                        }
                        this.pageCount[idx] += step;
                        if (this.pageCount[idx] > this.maxPages) {
                            step -= this.pageCount[idx] - this.maxPages;
                        }
                        cr.expPoints[0] += step;
                        // At most one level-up per tick, and none past level 99, even while
                        // experience keeps growing.
                        if (cr.expPoints[0] >= cr.expPoints[1] && cr.state[5] < 99) {
                            ++this.levelUps[idx];
                            cr.stepLevelUp();
                            cr.actionDelay = 2;
                        }
                    }
                }
            }
        }
        // growing counts the slots still being fed, so 0 means every member is finished or capped.
        if (growing == 0) {
            this.applyStatDeltas();
            this.battleOver = true;
        }
    }
    
    /**
     * Snapshots each party member's hp[2], hp[3] and stats[4] to stats[9] into statDeltas and
     * clears the tally counters, ready for updateUnits; applyStatDeltas later turns the snapshot
     * into gains.
     */
    void initStats() {
        for (int idx = 0; idx < this.partyIds.length; ++idx) {
            if (this.partyIds[idx] != 0) {
                final Creature cr = this.game.renderer.findCreature(this.partyIds[idx], this.battlefield);
                this.statDeltas[idx][0] = (short)cr.hp[2];
                this.statDeltas[idx][1] = (short)cr.hp[3];
                // Columns 2 to 7 of statDeltas hold stats[4] to stats[9].
                for (int j = 2; j < this.statDeltas[idx].length; ++j) {
                    this.statDeltas[idx][j] = cr.stats[4 + j - 2];
                }
            }
        }
        this.levelUps = new byte[5];
        this.pageCount = new int[5];
        this.battleOver = false;
        this.resultShown = false;
    }
    
    /**
     * Replaces each snapshot with current value minus snapshot, giving the gains from levelling;
     * hp[2] of 120 before and 135 after stores 15. A second call without a new snapshot would
     * subtract again.
     */
    void applyStatDeltas() {
        for (int idx = 0; idx < this.partyIds.length; ++idx) {
            if (this.partyIds[idx] != 0) {
                final Creature cr = this.game.renderer.findCreature(this.partyIds[idx], this.battlefield);
                this.statDeltas[idx][0] = (short)(cr.hp[2] - this.statDeltas[idx][0]);
                this.statDeltas[idx][1] = (short)(cr.hp[3] - this.statDeltas[idx][1]);
                for (int j = 2; j < this.statDeltas[idx].length; ++j) {
                    this.statDeltas[idx][j] = (short)(cr.stats[4 + j - 2] - this.statDeltas[idx][j]);
                }
            }
        }
    }
    
    /**
     * Gives every field its starting value, lays out the panel and viewport, then parses the
     * canvas's text tables: messages, config lines, reward lines, the stage table, credits, party
     * and enemy map flags, and valid kinds. count sets the number of choice buffers.
     */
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
        // On a 240 by 320 canvas these give slot gaps of 48 and 24 across and 35 down.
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
        // layoutScreen sets the static panel geometry; tileSize was set by the static initializer,
        // so centerX below can use it.
        this.layoutScreen();
        this.cameraBox = new short[12];
        this.paths = new short[2][];
        this.viewport = new short[4];
        this.viewport[0] = 0;
        this.viewport[1] = 0;
        this.viewport[2] = GameCanvas.canvasWidth;
        this.viewport[3] = GameCanvas.canvasHeight;
        // With 24-pixel tiles: 24 * 24 / 2 + 12 = 300.
        GameScreen2.centerX = 24 * GameScreen2.tileSize[0] / 2 + GameScreen2.tileSize[0] / 2;
        GameScreen2.centerY = this.viewport[3] / 2;
        this.choiceBuffers = new byte[count][];
        this.sprites = new Vector();
        this.spritePool = new Vector();
        this.spriteList = new Vector();
        // strings is split off before game.strings[8] is dropped below; later code reads messages
        // only from this array.
        this.strings = GameCanvas.splitString(this.game.strings[8], '\n');
        this.configLines = GameCanvas.splitString(this.game.strings[10], '\n');
        this.rewardLines = GameCanvas.splitString(this.game.strings[11], '\n');
        // Row 8 of the config lines names the image slot that updateTrail overwrites with
        // footprint images.
        this.game.bigImageIndex = Integer.parseInt(this.configLines[8]);
        this.game.stageLines = GameCanvas.splitString(this.game.strings[13], '\n');
        this.game.stageTable = new int[3][this.game.stageLines.length];
        // The first and last rows are skipped; each middle row gives three '/'-separated numbers
        // stored in column i - 1, so the last two columns of stageTable stay 0.
        for (int i = 1; i < this.game.stageLines.length - 1; ++i) {
            final String[] parts = GameCanvas.splitString(this.game.stageLines[i], '/');
            this.game.stageTable[0][i - 1] = Integer.parseInt(parts[0]);
            this.game.stageTable[1][i - 1] = Integer.parseInt(parts[1]);
            this.game.stageTable[2][i - 1] = Integer.parseInt(parts[2]);
        }
        this.creditLines = this.game.wrapText(this.game.strings[9], GameCanvas.canvasWidth - 20, true, 0, true);
        this.game.firstCode = (byte)Integer.parseInt(this.strings[75].substring(0, 2));
        this.menuLines = GameCanvas.splitString(this.game.strings[1], '\n');
        this.game.secondCode = (byte)Integer.parseInt(this.strings[76].substring(0, 2));
        this.game.strings[8] = null;
        // Any parse failure in this block is swallowed and ends the block early, leaving the lists
        // filled only up to that point.
        try {
            final String[] menuRows = GameCanvas.splitString(this.game.strings[1], '\n');
            final String[] partyFlagParts = GameCanvas.splitString(menuRows[0], '/');
            final String[] infoRows = GameCanvas.splitString(this.game.strings[4], '\n');
            final String[] kindRows = GameCanvas.splitString(this.game.strings[12], '\n');
            GameScreen2.configValue = (byte)Integer.parseInt(infoRows[7].substring(0, 2));
            final String[] enemyFlagParts = GameCanvas.splitString(infoRows[2], '/');
            final String[] kindParts = GameCanvas.splitString(kindRows[0], '/');
            this.validKinds = new byte[kindParts.length];
            for (int i = 0; i < kindParts.length; ++i) {
                this.validKinds[i] = (byte)Integer.parseInt(kindParts[i]);
            }
            // Each map id is wrapped in a one-byte array so it can sit in a Vector; isCutsceneMap
            // and isDarkMap compare against element 0.
            for (int i = 0; i < partyFlagParts.length; ++i) {
                final byte[] partyFlag = new byte[1];
                partyFlag[0] = (byte)Integer.parseInt(partyFlagParts[i]);
                this.game.partyFlags.addElement(partyFlag);
            }
            for (int i = 0; i < enemyFlagParts.length; ++i) {
                final byte[] enemyFlag = new byte[1];
                enemyFlag[0] = (byte)Integer.parseInt(enemyFlagParts[i]);
                this.game.enemyFlags.addElement(enemyFlag);
            }
        }
        catch (Exception ex) {}
        this.primarySetting = (byte)Integer.parseInt(this.strings[86].substring(0, 2));
        this.secondarySetting = (byte)Integer.parseInt(this.strings[87].substring(0, 2));
        this.random.setSeed(System.currentTimeMillis());
    }
    
    /**
     * Drops floating numbers whose remaining lifetime, entry[1], has reached 0; walking backwards
     * keeps the removals from skipping entries.
     */
    void pruneTexts() {
        if (this.textList != null && this.textList.size() != 0) {
            for (int idx = this.textList.size() - 1; idx >= 0; --idx) {
                if (((short[])this.textList.elementAt(idx))[1] <= 0) {
                    this.textList.removeElementAt(idx);
                }
            }
        }
    }
    
    /**
     * Draws each floating number with the sprite vector chosen by its style (2 hud, 1 label, any
     * other list) at the frame given by total minus remaining, which is the frames elapsed. It
     * then counts the lifetime down and removes the entry at 0, so each call also advances the
     * animation by one frame.
     */
    void drawTexts(final Graphics graphics) {
        if (this.textList != null && this.textList.size() != 0) {
            for (int idx = this.textList.size() - 1; idx >= 0; --idx) {
                final short[] entry = (short[])this.textList.elementAt(idx);
                if (entry[2] == 2) {
                    this.game.renderer.drawFloatingNumber(graphics, this.game.hudVec, entry[3], entry[4], entry[5] - entry[1], new StringBuffer().append(entry[0]).append("").toString(), null);
                }
                else if (entry[2] == 1) {
                    this.game.renderer.drawFloatingNumber(graphics, this.game.labelVec, entry[3], entry[4], entry[5] - entry[1], new StringBuffer().append(entry[0]).append("").toString(), null);
                }
                else {
                    this.game.renderer.drawFloatingNumber(graphics, this.game.listVec, entry[3], entry[4], entry[5] - entry[1], new StringBuffer().append(entry[0]).append("").toString(), null);
                }
                if (entry[1] > 0) {
                    --entry[1];
                }
                if (entry[1] <= 0) {
                    this.textList.removeElementAt(idx);
                }
            }
        }
    }
    
    /**
     * Queues a floating number: kind 0 uses the label sprites as style 1, kind 1 the hud sprites
     * as style 2, any other kind the list sprites as style 3. Its lifetime is the length of
     * element 1 of that vector, so the number lasts exactly one run of that animation. The sign of
     * val is dropped.
     */
    void addText(final int kind, final short val, final short x, final short y) {
        if (kind == 0) {
            final short[] entry = { (short)Math.abs(val), (short)((short[])this.game.labelVec.elementAt(1)).length, 1, x, y, (short)((short[])this.game.labelVec.elementAt(1)).length };
            this.textList.addElement(entry);
        }
        else if (kind == 1) {
            final short[] entry = { (short)Math.abs(val), (short)((short[])this.game.hudVec.elementAt(1)).length, 2, x, y, (short)((short[])this.game.hudVec.elementAt(1)).length };
            this.textList.addElement(entry);
        }
        else {
            final short[] entry = { (short)Math.abs(val), (short)((short[])this.game.listVec.elementAt(1)).length, 3, x, y, (short)((short[])this.game.listVec.elementAt(1)).length };
            this.textList.addElement(entry);
        }
    }
    
    /**
     * Centres a 176-pixel-wide panel no taller than 220; on a 240 by 320 canvas this gives x 32, y
     * 50 and height 220.
     */
    void layoutScreen() {
        GameScreen.panelWidth = 176;
        GameScreen.panelHeight = (short)((GameCanvas.canvasHeight > 220) ? 220 : GameCanvas.canvasHeight);
        GameScreen.panelX = (short)((GameCanvas.canvasWidth - GameScreen.panelWidth) / 2);
        GameScreen.panelY = (short)((GameCanvas.canvasHeight - GameScreen.panelHeight) / 2);
    }
    
    /**
     * Spawns rising particles every third frame. Kind 0 scatters them up to 60 pixels either side
     * of the left battle line, kind 1 across the whole width and in greater numbers, and kind 2
     * within 30 pixels of the player's screen position and just above it; -1 spawns nothing.
     */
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
            // lo stays 0 here, so x covers the full width.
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
            for (int i = 0; i < amount; ++i) {
                final int px = this.randomInRange(lo, hi);
                int py = this.randomInRange(GameCanvas.canvasHeight - 40, GameCanvas.canvasHeight - 20);
                if (kind == 2) {
                    py = this.randomInRange(this.battlefield.stats[1] + this.cameraBox[7] - 20, this.battlefield.stats[1] + this.cameraBox[7] - 5);
                }
                // A negative speed moves the particle up on each update; starting frames 0 to 3
                // keep the animations out of step, loop mode 2 repeats them, and a life of 30
                // frames ends them.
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
    
    /**
     * Adds a particle as an int[10]: shape index, animation, frame, x, y, frame-delay multiplier
     * starting at 1, loop mode, vertical speed, draw layer and life in frames. At the end of its
     * animation, loop mode 0 removes it, 1 parks it at frame -1 and 2 restarts it.
     */
    void addParticle(final int kind, final int sub, final int x, final int y, final int loopMode, final int speed, final int frame, final int layer, final int life) {
        final int[] particle = new int[10];
        particle[0] = kind;
        particle[1] = sub;
        particle[2] = frame;
        particle[3] = x;
        particle[4] = y;
        particle[5] = 1;
        particle[6] = loopMode;
        particle[7] = speed;
        particle[8] = layer;
        particle[9] = life;
        this.effects.addElement(particle);
    }
    
    /**
     * Advances every particle by one frame, walking backwards so removals do not disturb the
     * entries still to visit. Parked particles at frame -1 are left untouched so
     * removeParticleIfMatch can find them. Position changes every frame, but the animation frame
     * only advances every step frames, step being the shape's low-nibble delay times the
     * multiplier; a delay of 3 with multiplier 2 advances on every 6th frame.
     */
    void updateParticles() {
        for (int idx = this.effects.size() - 1; idx >= 0; --idx) {
            final int[] particle = (int[])this.effects.elementAt(idx);
            if (particle[2] != -1) {
                final short shape = this.paths[1][particle[0]];
                final int step = (this.game.indexTable[shape] & 0xF) * particle[5];
                particle[4] += particle[7];
                // Life counts down only while positive, so a life of 0 or less never expires.
                if (particle[9] > 0) {
                    --particle[9];
                    if (particle[9] == 0) {
                        this.effects.removeElementAt(idx);
                        continue;
                    }
                }
                if (step < 2 || this.game.frameCounter % step == 0) {
                    if (particle[2] + 1 < this.game.shapeTable[shape][particle[1]].length) {
                        ++particle[2];
                        int info = -1;
                        // Frame 0 skips the flag lookup; later frames may carry a new multiplier
                        // in bits 26 to 29 of their sprite flag, and a lookup result of -1 leaves
                        // the multiplier at 1.
                        if (particle[2] > 0) {
                            info = this.game.getSpriteFlag(this.game.shapeTable[shape][particle[1]][particle[2]]);
                        }
                        particle[5] = 1;
                        if (info != -1) {
                            particle[5] = (byte)(info >> 26 & 0xF);
                        }
                    }
                    else if (particle[6] == 0) {
                        this.effects.removeElementAt(idx);
                    }
                    else if (particle[6] == 1) {
                        particle[2] = -1;
                    }
                    else if (particle[6] == 2) {
                        particle[2] = 0;
                    }
                }
            }
        }
    }
    
    /**
     * Draws only particles that are not parked and that belong to the given layer, so callers draw
     * each layer at its own place in the paint order.
     */
    void drawParticles(final Graphics graphics, final short[] clip, final int layer) {
        for (int idx = 0; idx < this.effects.size(); ++idx) {
            final int[] particle = (int[])this.effects.elementAt(idx);
            if (particle[2] != -1 && particle[8] == layer) {
                this.game.drawSpriteFrame(graphics, this.game.shapeTable[this.paths[1][particle[0]]][particle[1]], particle[3], particle[4], particle[2], -1, clip);
            }
        }
    }
    
    /**
     * Removes every particle with this shape index and animation; kind -1 first empties the list.
     * The idx-- after a removal keeps the next element from being skipped.
     */
    void removeParticles(final int kind, final int sub) {
        if (kind == -1) {
            this.effects.removeAllElements();
        }
        for (int idx = 0; idx < this.effects.size(); ++idx) {
            final int[] particle = (int[])this.effects.elementAt(idx);
            if (particle[0] == kind && particle[1] == sub) {
                this.effects.removeElementAt(idx--);
            }
        }
    }
    
    /**
     * Removes only matching particles that have finished and parked at frame -1, and reports
     * whether any were removed; handleTurn uses this to see that a one-shot battle effect has
     * ended.
     */
    boolean removeParticleIfMatch(final int kind, final int sub) {
        boolean found = false;
        for (int idx = 0; idx < this.effects.size(); ++idx) {
            final int[] particle = (int[])this.effects.elementAt(idx);
            if (particle[0] == kind && particle[1] == sub && particle[2] == -1) {
                this.effects.removeElementAt(idx--);
                found = true;
            }
        }
        return found;
    }
    
    /**
     * Reports whether any particle with this shape index and animation exists, parked or not.
     */
    boolean hasParticle(final int kind, final int sub) {
        boolean found = false;
        if (this.effects.size() == 0) {
            return false;
        }
        for (int idx = 0; idx < this.effects.size(); ++idx) {
            final int[] particle = (int[])this.effects.elementAt(idx);
            if (particle[0] == kind && particle[1] == sub) {
                found = true;
                break;
            }
        }
        return found;
    }
    
    /**
     * Stores y into stats[12] and re-places the unit with the shape chosen by state[37];
     * placeSprite shows how x and y are passed on.
     */
    protected void moveSpriteTo(final BattleUnit unit, final int x, final int y) {
        unit.stats[12] = (short)y;
        this.placeSprite(unit, this.paths[1][unit.state[37]], x, y);
    }
    
    /**
     * Converts the unit's pixel position to cell coordinates, hands placeAt that position, the
     * shape's frames and index word, y + 1 and x, and refreshes the animation at frame 0.
     */
    void placeSprite(final BattleUnit unit, final int kind, final int x, final int y) {
        final short[] tilePos = new short[2];
        this.toScreenCoords(unit.stats[0], unit.stats[1], tilePos, true);
        unit.placeAt(tilePos[0], tilePos[1], this.game.shapeTable[kind], this.game.indexTable[kind], y + 1, x);
        unit.updateAnimation(0, 0, 0);
    }
    
    /**
     * Counts how many sprite parts the unit's frames use from each image. Each part word carries a
     * part number in bits 20 to 30; doubled, it indexes spritePartsData, whose top byte is the
     * image id. A final word whose top two bits are 10 is a terminator, not a part, and is
     * skipped. counts must cover every image id and is added to, not cleared.
     */
    protected void countImageParts(final BattleUnit unit, final short[] counts) {
        for (int i = 0; i < unit.frames.length; ++i) {
            for (int j = 0; j < unit.frames[i].length; ++j) {
                for (int k = 0; k < this.game.spriteFrames[unit.frames[i][j]].length; ++k) {
                    if (k != this.game.spriteFrames[unit.frames[i][j]].length - 1 || this.game.spriteFrames[unit.frames[i][j]][k] >> 30 != -2) {
                        final int partIndex = (this.game.spriteFrames[unit.frames[i][j]][k] >> 20 & 0x7FF) << 1;
                        ++counts[this.game.spritePartsData[partIndex] >> 24 & 0xFF];
                    }
                }
            }
        }
    }
    
    /**
     * The same count over a raw set of frames, except that every word, the last included, is
     * treated as a part.
     */
    protected void countFrameImageParts(final short[][] frameSets, final short[] counts) {
        for (int i = 0; i < frameSets.length; ++i) {
            for (int j = 0; j < frameSets[i].length; ++j) {
                for (int k = 0; k < this.game.spriteFrames[frameSets[i][j]].length; ++k) {
                    final int partIndex = (this.game.spriteFrames[frameSets[i][j]][k] >> 20 & 0x7FF) << 1;
                    ++counts[this.game.spritePartsData[partIndex] >> 24 & 0xFF];
                }
            }
        }
    }
    
    /**
     * Decides whether a box at (x, y) is free. It returns null when free, the moving unit itself
     * when the map edge, a zone or a tile stops it, or the other unit it runs into. Nothing blocks
     * while a load or transition is in progress. Bit 0 of flags enables unit checks and bit 1 tile
     * checks; w and h are only passed on.
     */
    BattleUnit findBlocker(final int x, final int y, final int w, final int h, final BattleUnit unit, final boolean moving, final BattleUnit probe, final int flags) {
        if (this.game.loadPercent != -1 || this.game.transition != -1) {
            return null;
        }
        short boxLeft;
        short boxTop;
        short boxRight;
        short boxBottom;
        // With a probe the box shrinks to the point (x, y).
        if (probe != null) {
            boxLeft = 0;
            boxTop = 0;
            boxRight = 0;
            boxBottom = 0;
        }
        else {
            boxLeft = unit.hitBox[0];
            boxTop = unit.hitBox[1];
            boxRight = unit.hitBox[2];
            boxBottom = unit.hitBox[3];
        }
        final short[] box = { (short)(x + boxLeft), (short)(y + boxTop), (short)(x + boxRight), (short)(y + boxBottom) };
        // The map spans cameraBox[10] by cameraBox[11] tiles, and a box reaching outside that is
        // blocked.
        if (box[0] < 0 || box[1] < 0 || box[2] > this.cameraBox[10] * GameScreen2.tileSize[0] || box[3] > this.cameraBox[11] * GameScreen2.tileSize[1]) {
            return unit;
        }
        // Only the player is kept out of the current map's zone; zone sizes are in cells and are
        // scaled to pixels the same way as the overlay in drawBattle.
        if (unit == this.battlefield) {
            int[] zone = null;
            for (int i = 0; i < this.effectList.size(); ++i) {
                if (this.mapId == ((int[])this.effectList.elementAt(i))[0]) {
                    zone = (int[])this.effectList.elementAt(i);
                    break;
                }
            }
            if (zone != null && GameCanvas.rectsOverlap(box, new short[] { (short)(zone[1] * GameScreen2.scaleFactors[10]), (short)(zone[2] * GameScreen2.scaleFactors[11]), (short)(zone[1] * GameScreen2.scaleFactors[10] + zone[3] * GameScreen2.scaleFactors[10]), (short)(zone[2] * GameScreen2.scaleFactors[11] + zone[4] * GameScreen2.scaleFactors[11]) })) {
                return unit;
            }
        }
        if ((flags & 0x1) != 0x0) {
            if (unit != this.battlefield && this.battlefield.overlapsArea(box)) {
                return this.battlefield;
            }
            // Other sprites block a non-player unit only when it has no waypoints left, the check
            // is for a move, and the other sprite is in view and has frames.
            if (unit != this.battlefield && unit.waypoints.size() == 0) {
                for (int i = 0; i < this.sprites.size(); ++i) {
                    final BattleUnit other = (BattleUnit)this.sprites.elementAt(i);
                    if (other.inView && other != this.battlefield && other != unit && moving && other.overlapsArea(box) && other.frames != null) {
                        return other;
                    }
                }
            }
            // Any overlap with an in-view sprite records it as touched, even when the player may
            // pass. A sprite with frames always blocks. Moving into a frameless sprite blocks only
            // if the player's state[10] is 2 or more or that sprite's updateTurn(4, 0) returns
            // true, otherwise the loop goes on; a non-moving check against a frameless sprite
            // returns the player itself.
            if (unit == this.battlefield) {
                for (int i = 0; i < this.sprites.size(); ++i) {
                    final BattleUnit npc = (BattleUnit)this.sprites.elementAt(i);
                    if (npc.inView && npc != this.battlefield && npc.overlapsArea(box)) {
                        this.touchedNpc = true;
                        this.game.npcX = npc.stats[0];
                        this.game.npcY = npc.stats[1];
                        this.touchedNpcId = npc.state[8];
                        if (!moving || npc.frames != null) {
                            if (!moving && npc.frames == null) {
                                return unit;
                            }
                            return npc;
                        }
                        if (unit.state[10] >= 2) {
                            return npc;
                        }
                        if (npc.updateTurn(4, 0)) {
                            return npc;
                        }
                    }
                }
            }
        }
        return this.findTileBlocker(flags, w, h, x, y, unit);
    }
    
    /**
     * Tile check, done only when bit 1 of flags is set. Only the 2 by 2 block of tiles nearest (x,
     * y) is examined: a point left of or above its tile's centre pairs that tile with the previous
     * one, otherwise with the next. With 24-pixel tiles, x 50 lies in tile 2, whose centre is 60,
     * so columns 1 and 2 are checked starting at pixel 24; x 65 checks columns 2 and 3 from pixel
     * 48.
     */
    BattleUnit findTileBlocker(final int flags, final int w, final int h, final int x, final int y, final BattleUnit unit) {
        final int tileX = x / GameScreen2.tileSize[0];
        final int tileY = y / GameScreen2.tileSize[1];
        final byte boxLeft = unit.hitBox[0];
        final byte boxTop = unit.hitBox[1];
        final byte boxRight = unit.hitBox[2];
        final byte boxBottom = unit.hitBox[3];
        final short[] box = { (short)(x + boxLeft), (short)(y + boxTop), (short)(x + boxRight), (short)(y + boxBottom) };
        if ((flags & 0x2) == 0x0) {
            return null;
        }
        final byte halfW = (byte)(GameScreen2.tileSize[0] >> 1);
        final byte halfH = (byte)(GameScreen2.tileSize[1] >> 1);
        final int dx = x - (tileX * GameScreen2.tileSize[0] + halfW);
        final int dy = y - (tileY * GameScreen2.tileSize[1] + halfH);
        int startCol = -1;
        int startRow = -1;
        int cellX = (tileX - 1) * GameScreen2.tileSize[0];
        int cellY = (tileY - 1) * GameScreen2.tileSize[1];
        if (dx > 0) {
            ++startCol;
            cellX += GameScreen2.tileSize[0];
        }
        if (dy > 0) {
            ++startRow;
            cellY += GameScreen2.tileSize[1];
        }
        final byte[][] quarterOffsets = { { 0, 0 }, { halfW, 0 }, { halfW, halfH }, { 0, halfH } };
        for (int row = 0; row < 2; ++row) {
            for (int col = 0; col < 2; ++col) {
                final int tileCol = tileX + startCol + col;
                if (tileCol >= 0 && tileCol < this.cameraBox[10]) {
                    final int tileRow = tileY + startRow + row;
                    if (tileRow >= 0 && tileRow < this.cameraBox[11]) {
                        final short[] cell = { (short)(cellX + col * GameScreen2.tileSize[0]), (short)cellY, 0, 0 };
                        cell[2] = (short)(cell[0] + GameScreen2.tileSize[0]);
                        cell[3] = (short)(cell[1] + GameScreen2.tileSize[1]);
                        if (GameCanvas.rectsOverlap(box, cell)) {
                            // The tile id is extracted from the packed map word and doubled; id 0
                            // always blocks, and tileFlags is read at the doubled id minus 1.
                            final int tileId = (GameScreen2.tileMap[tileRow][tileCol] >> GameScreen2.scaleFactors[1] & GameScreen2.tileMask[0]) * 2;
                            if (tileId < 2) {
                                return unit;
                            }
                            // With all four quarter bits set the tile is fully solid. Only the
                            // player in moveMode 1, or a unit whose state[36] is 1, may enter it,
                            // and only when the stored x slide offset is 10, 11 or -11.
                            if ((GameScreen2.tileFlags[tileId - 1] & 0xF) == 0xF) {
                                if (!(GameScreen2.moveMode == 1 && unit == this.battlefield) && unit.state[36] != 1) {
                                    return unit;
                                }
                                final int slideX = (GameScreen2.tileFlags[tileId - 1] >> 4 & 0x3F) - 31;
                                if (slideX == 10 || slideX == 11 || slideX == -11) {
                                    return null;
                                }
                                return unit;
                            }
                            else {
                                // A partly solid tile blocks only if the box reaches one of its
                                // solid quarters.
                                if ((GameScreen2.tileFlags[tileId - 1] & 0xF) != 0x0 && this.checkTileHit(col, halfW, halfH, cellX, cellY, unit, tileId, null, box, quarterOffsets) != null) {
                                    return unit;
                                }
                                continue;
                            }
                        }
                    }
                }
            }
            // cellY moves down one tile after both columns of a row are checked.
            cellY += GameScreen2.tileSize[1];
        }
        return null;
    }
    
    /**
     * Tests the box against each solid quarter of one tile: bit 0 top-left, 1 top-right, 2
     * bottom-right, 3 bottom-left. Each quarter is shrunk by 2 pixels on every side, so grazing
     * contact does not count. For a unit whose state[13] is 1 it also steers, storing a turned
     * facing in battlefield.selectedIndex. Returns the unit when blocked and null when free or
     * passable.
     */
    private BattleUnit checkTileHit(final int col, final int halfW, final int halfH, final int cellX, final int cellY, final BattleUnit unit, final int tileId, final BattleUnit probe, final short[] box, final byte[][] quarterOffsets) {
        for (int quarter = 0; quarter < 4; ++quarter) {
            if ((GameScreen2.tileFlags[tileId - 1] >> quarter & 0x1) != 0x0) {
                final int partX = cellX + col * GameScreen2.tileSize[0] + quarterOffsets[quarter][0] + 2;
                final int partY = cellY + quarterOffsets[quarter][1] + 2;
                final short[] part = { (short)partX, (short)partY, 0, 0 };
                part[2] = (short)(part[0] + halfW - 4);
                part[3] = (short)(part[1] + halfH - 4);
                if (GameCanvas.rectsOverlap(box, part)) {
                    if (unit.state[13] == 1 && probe == null) {
                        final int slideX = (GameScreen2.tileFlags[tileId - 1] >> 4 & 0x3F) - 31;
                        final int slideY = (GameScreen2.tileFlags[tileId - 1] >> 10 & 0x3F) - 31;
                        if ((slideX != 0 || slideY != 0) && slideX != 10) {
                            // The offsets are clamped to one step; a facing on the even axis turns
                            // by the x offset and an odd one by the y offset. Facing 0 with an x
                            // offset of 3 turns by 1 to selectedIndex 1; facing 0 with -2 gives (0
                            // - 1) % 4 = -1, which becomes 3 below.
                            int turnX = slideX;
                            int turnY = slideY;
                            if (turnX < -1) {
                                turnX = -1;
                            }
                            else if (turnX > 1) {
                                turnX = 1;
                            }
                            if (turnY < -1) {
                                turnY = -1;
                            }
                            else if (turnY > 1) {
                                turnY = 1;
                            }
                            if (unit.state[9] % 2 == 0) {
                                this.battlefield.selectedIndex = (byte)((unit.state[9] + turnX) % 4);
                            }
                            else {
                                this.battlefield.selectedIndex = (byte)((unit.state[9] + turnY) % 4);
                            }
                            if (this.battlefield.selectedIndex < 0) {
                                this.battlefield.selectedIndex = 3;
                            }
                        }
                    }
                    // For the player in moveMode 1, or a unit whose state[36] is 1, an x offset of
                    // 10 or more or below -1 makes the quarter passable and cancels steering with
                    // -1.
                    if (GameScreen2.moveMode == 1 && unit == this.battlefield || unit.state[36] == 1) {
                        final int slideX = (GameScreen2.tileFlags[tileId - 1] >> 4 & 0x3F) - 31;
                        if (slideX >= 10 || slideX < -1) {
                            this.battlefield.selectedIndex = -1;
                            return null;
                        }
                    }
                    return unit;
                }
            }
        }
        return null;
    }
    
    /**
     * Moves (x, y) dist steps in direction dir through the map's transform, so on a rotated or
     * skewed layout the step follows the grid. The result goes into cameraBox[0] and [1] and the
     * shared array is returned, so copy the values before the next conversion.
     */
    short[] tileAtDirection(final int x, final int y, final int dist, final int dir) {
        final int dx = dist * GameScreen2.directions[dir][0];
        final int dy = dist * GameScreen2.directions[dir][1];
        final int moveX = dx * GameScreen2.scaleFactors[6] / GameScreen2.scaleFactors[11] + dy * GameScreen2.scaleFactors[9] / GameScreen2.scaleFactors[11];
        final int moveY = dy * GameScreen2.scaleFactors[8] / GameScreen2.scaleFactors[11] + -dx * GameScreen2.scaleFactors[7] / GameScreen2.scaleFactors[11];
        this.cameraBox[0] = (short)(x + moveX);
        this.cameraBox[1] = (short)(y + moveY);
        return this.cameraBox;
    }
    
    /**
     * Turns the cell (x, y) into the pixel centre of that cell; the row term counts x from the far
     * side through cameraBox[10] - x - 1. A null out writes into the shared cameraBox, and layout
     * type 5 adds another half cell on x. If factors 6 and 8 were 24, factors 7 and 9 were 0 and
     * cells were 24 pixels, cell (2, 1) would map to (60, 36).
     */
    short[] toTileCoords(final int x, final int y, short[] out) {
        if (out == null) {
            out = this.cameraBox;
        }
        out[0] = (short)(GameScreen2.scaleFactors[6] * x + GameScreen2.scaleFactors[9] * y);
        out[1] = (short)(GameScreen2.scaleFactors[8] * y + GameScreen2.scaleFactors[7] * (this.cameraBox[10] - x - 1));
        if (GameScreen2.scaleFactors[0] == 5) {
            if (y % 2 == 0) {}
            out[0] += GameScreen2.scaleFactors[10] >> 1;
        }
        out[0] += GameScreen2.scaleFactors[10] >> 1;
        out[1] += GameScreen2.scaleFactors[11] >> 1;
        return out;
    }
    
    /**
     * Counts occupied slots among the first partyLimit party slots; reserve slots are not counted.
     */
    int countLivingUnits() {
        int count = 0;
        for (int i = 0; i < this.partyLimit; ++i) {
            if (this.partyIds[i] > 0) {
                ++count;
            }
        }
        return count;
    }
    
    /**
     * Reverses toTileCoords, turning the pixel (x, y) into a cell by solving the same linear
     * transform. With inTiles false both numerators are first scaled by the tile size. In cell
     * mode a negative numerator gives -1 for that axis instead of rounding toward zero. Under the
     * example factors of toTileCoords, pixel (50, 30) gives row 720 / 576 = 1 and column 1200 /
     * 576 = 2.
     */
    short[] toScreenCoords(int x, final int y, short[] out, final boolean inTiles) {
        if (out == null) {
            out = this.cameraBox;
        }
        int rowValue = GameScreen2.scaleFactors[7] * x + GameScreen2.scaleFactors[6] * y - this.cameraBox[10] * GameScreen2.scaleFactors[7] * GameScreen2.scaleFactors[6];
        if (!inTiles) {
            rowValue *= GameScreen2.tileSize[1];
        }
        if (rowValue < 0 && inTiles) {
            out[1] = -1;
        }
        else {
            out[1] = (short)(rowValue / (GameScreen2.scaleFactors[7] * GameScreen2.scaleFactors[9] + GameScreen2.scaleFactors[6] * GameScreen2.scaleFactors[8]));
        }
        if (GameScreen2.scaleFactors[0] == 5) {
            if (out[1] % 2 == 0) {}
            x -= GameScreen2.scaleFactors[10] >> 1;
        }
        int colValue = GameScreen2.scaleFactors[8] * x - GameScreen2.scaleFactors[9] * y + GameScreen2.scaleFactors[9] * GameScreen2.scaleFactors[7] * this.cameraBox[10];
        if (!inTiles) {
            colValue *= GameScreen2.tileSize[0];
        }
        if (colValue < 0 && inTiles) {
            out[0] = -1;
        }
        else {
            out[0] = (short)(colValue / (GameScreen2.scaleFactors[6] * GameScreen2.scaleFactors[8] + GameScreen2.scaleFactors[9] * GameScreen2.scaleFactors[7]));
        }
        return out;
    }
    
    /**
     * Centres the camera on (x, y), a pixel point or, with tileInput, a cell, and recomputes the
     * visible cell range. When the offset is unchanged and force is not set, it returns false and
     * does nothing else; otherwise it sets redraw bit 0 and returns true.
     */
    boolean clampCamera(int x, int y, final boolean tileInput, final boolean force) {
        if (tileInput) {
            this.toTileCoords(x, y, this.cameraBox);
            x = this.cameraBox[0];
            y = this.cameraBox[1];
        }
        final short oldX = this.cameraBox[6];
        final short oldY = this.cameraBox[7];
        // The offset is added to map coordinates to reach the screen, and in field modes it is
        // clamped so the map never scrolls past its edges. A viewport 240 wide and x 100 give 20,
        // clamped to 0; with a map extent of 480 and x 400, the raw offset of -280 would expose
        // 520 pixels, so it becomes -240.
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
        if (!force && oldX == this.cameraBox[6] && oldY == this.cameraBox[7]) {
            return false;
        }
        // For layout types below 2 the visible range is cut to the cells on screen, with the far
        // edge rounded up; other layouts always draw the whole map.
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
    
    /**
     * Inserts a sprite into spriteList in ascending drawOrderKey, so later entries draw on top.
     * Sprites outside the viewport or without frames are refused with false, and kind 51 sprites
     * always go to the end. A key at or below the first goes to the front and one at or above the
     * last to the end; any other is placed by binary search, where an equal key stops the search
     * and the sprite goes right after it.
     */
    public boolean addSortedSprite(final BattleUnit unit) {
        if (!unit.isInRange(this.viewport) || unit.frames == null) {
            return false;
        }
        final int kind = unit.animState >> 4 & 0x3F;
        if (this.spriteList.size() == 0) {
            this.spriteList.addElement(unit);
        }
        else {
            final int score = unit.drawOrderKey(GameScreen2.scaleFactors[0]);
            int low = 0;
            int high = this.spriteList.size() - 1;
            int mid = (low + high) / 2;
            if (kind == 51) {
                this.spriteList.insertElementAt(unit, high + 1);
            }
            else if (score <= ((BattleUnit)this.spriteList.elementAt(low)).drawOrderKey(GameScreen2.scaleFactors[0])) {
                this.spriteList.insertElementAt(unit, low);
            }
            else if (score < ((BattleUnit)this.spriteList.elementAt(high)).drawOrderKey(GameScreen2.scaleFactors[0])) {
                int midKind = 0;
                while (high - low > 1) {
                    final int midScore = ((BattleUnit)this.spriteList.elementAt(mid)).drawOrderKey(GameScreen2.scaleFactors[0]);
                    midKind = (((BattleUnit)this.spriteList.elementAt(mid)).animState >> 4 & 0x3F);
                    if (score == midScore) {
                        low = mid;
                        break;
                    }
                    if (score > midScore) {
                        low = mid;
                    }
                    else {
                        high = mid;
                    }
                    mid = (low + high) / 2;
                }
                // midKind is the kind of the last probed element; when that was a kind 51 sprite
                // the new one goes at low instead of after it.
                if (midKind == 51) {
                    this.spriteList.insertElementAt(unit, low);
                    return true;
                }
                this.spriteList.insertElementAt(unit, low + 1);
            }
            else {
                this.spriteList.insertElementAt(unit, high + 1);
            }
        }
        return true;
    }
    
    /**
     * Offers (x, y) to each map sprite that has frames, in order; the first whose updateTurn
     * returns true takes it, and the rest are not called.
     */
    public void notifySprites(final int x, final int y) {
        for (int i = 0; i < this.sprites.size(); ++i) {
            if (((BattleUnit)this.sprites.elementAt(i)).frames != null && ((BattleUnit)this.sprites.elementAt(i)).updateTurn(x, y)) {
                break;
            }
        }
    }
    
    /**
     * Updates every actor that has a lane (state[7] not -1) and sets actorsIdle when none has one.
     */
    public void updateSpriteLevels() {
        int any = 0;
        for (int i = 0; i < this.actorList.size(); ++i) {
            if (((BattleUnit)this.actorList.elementAt(i)).state[7] != -1) {
                final BattleUnit actor = (BattleUnit)this.actorList.elementAt(i);
                actor.updateTurn(-1, 0);
                any = 1;
            }
        }
        if (any == 0) {
            this.actorsIdle = true;
        }
    }
    
    /**
     * Creates a scene actor at (x, y), using the first shape in paths[1] whose kind (bits 4 to 9
     * of its index word) equals kind, or index 0 if none does, and files it in lane. Outside
     * battle mode it is marked dead. Kind 37 and 39 actors in certain lanes are recorded as the
     * selected, defender or attacker actor.
     */
    protected void spawnEffect(final int x, final int y, final int lane, final int kind) {
        int idx = 0;
        for (int i = 0; i < this.paths[1].length; ++i) {
            final short shape = this.paths[1][i];
            if ((this.game.indexTable[shape] >> 4 & 0x3F) == kind) {
                idx = i;
                break;
            }
        }
        final BattleUnit actor = new BattleUnit(this);
        actor.initForKind(2);
        final short effectShape = this.paths[1][idx];
        actor.placeAt(x, y, this.game.shapeTable[effectShape], this.game.indexTable[effectShape], 0, 0);
        actor.state[7] = (byte)lane;
        if (this.sceneMode != 2) {
            actor.dead = true;
        }
        this.actorList.addElement(actor);
        if (lane == 0 + 3 * this.arenaStage && kind == 37) {
            this.selectedActorIndex = this.actorList.lastIndexOf(actor);
        }
        // Kind 37 actors in the stage's lanes start shifted left according to how far the stage's
        // level count is above 8. Stage 0 with levelCounts[0] of 10 gives 10 * 2 - 16 = 4, so
        // lanes 9 to 11 move 4 / 2 * 5 = 10 pixels, and lane 1 moves (4 - arenaProgress) / 2 * 5
        // while progress is below 6, which is 5 pixels at progress 2. Stages 1 and 2 use 10 pixels
        // per step.
        switch (this.arenaStage) {
            case 0: {
                if (lane != 9 && lane != 10 && lane != 11 || kind != 37) {
                    if (lane == 1 + 3 * this.arenaStage && kind == 37 && this.arenaProgress < this.levelCounts[this.arenaStage] * 2 - 16 + 2) {
                        actor.stats[0] -= (short)((this.levelCounts[this.arenaStage] * 2 - 16 - this.arenaProgress) / 2 * 5);
                    }
                    break;
                }
                actor.stats[0] -= (short)((this.levelCounts[this.arenaStage] * 2 - 16) / 2 * 5);
                break;
            }
            case 1:
            case 2: {
                if ((lane == 9 || lane == 10 || lane == 11 || lane == 1 + 3 * this.arenaStage) && kind == 37 && this.arenaProgress < this.levelCounts[this.arenaStage] * 2 - 16 + 2) {
                    actor.stats[0] -= (short)((this.levelCounts[this.arenaStage] * 2 - 16 - this.arenaProgress) / 2 * 10);
                }
                break;
            }
            default:
                break;
        }
        if ((lane == 0 || lane == 1 || lane == 2 || lane == 3 || lane == 4 || lane == 5 || lane == 13 || lane == 14 || lane == 18) && kind == 39) {
            this.defenderIndex = this.actorList.lastIndexOf(actor);
        }
        if ((lane == 7 || lane == 8 || lane == 9 || lane == 10 || lane == 11 || lane == 12) && kind == 39) {
            this.attackerIndex = this.actorList.lastIndexOf(actor);
        }
    }
    
    /**
     * Steps every follower's walk animation. If animEnabled is false, this one call is skipped and
     * the flag restored. Each follower's timer wraps at 126, and its frame advances when the timer
     * is a multiple of the shape's low-nibble delay times speedFactor, looping at the end; any
     * advance sets redraw bit 0.
     */
    void animateFrames() {
        if (!this.animEnabled) {
            this.animEnabled = true;
            return;
        }
        for (int i = 0; i < this.followers.size(); ++i) {
            final BattleUnit follower = (BattleUnit)this.followers.elementAt(i);
            final int step = (follower.animState & 0xF) * follower.speedFactor;
            // state[12] holds the member id, counted from 1, so the shape is paths[1][id - 1];
            // state[7] picks the animation and state[6] is the frame.
            final int length = this.game.shapeTable[this.paths[1][follower.state[12] - 1]][follower.state[7]].length;
            ++follower.animTimer;
            follower.animTimer %= 126;
            if (step < 2 || follower.animTimer % step == 0) {
                follower.animTimer = 0;
                if (follower.state[6] + 1 < length) {
                    ++follower.state[6];
                }
                else {
                    follower.state[6] = 0;
                }
                follower.loadFrameData(follower.state[7], follower.state[6], 0);
                this.redrawFlags |= 0x1;
            }
        }
    }
    
    /**
     * Records the leader's moves for the followers. With following on and at least one follower
     * besides entry 0, each new position is pushed to the front of pathHistory, and standing still
     * only updates the newest entry's facing. Follower i copies history entry 3 * i, so each
     * follower trails three recorded steps behind the one ahead.
     */
    void recordTrail() {
        if (this.followEnabled) {
            if (this.followers.size() < 2) {
                return;
            }
            final int[] step = new int[5];
            step[0] = this.battlefield.stats[0];
            step[1] = this.battlefield.stats[1];
            step[2] = this.battlefield.state[9];
            step[3] = this.battlefield.state[0];
            step[4] = this.battlefield.state[1];
            if (this.pathHistory.size() > 0) {
                final int[] last = (int[])this.pathHistory.elementAt(0);
                if (step[0] == last[0] && step[1] == last[1]) {
                    last[2] = step[2];
                }
                else {
                    ++this.stepCount;
                    // History is capped at (followers - 1) * 4 + 1 entries: 9 with three
                    // followers, while the last of them reads entry 6.
                    if (this.pathHistory.size() > (this.followers.size() - 1) * 4) {
                        this.pathHistory.removeElementAt((this.followers.size() - 1) * 4);
                    }
                    this.pathHistory.insertElementAt(step, 0);
                }
            }
            else {
                ++this.stepCount;
                this.pathHistory.addElement(step);
            }
            // A follower moves only once the history is longer than its entry index, so a new
            // follower stays put until enough steps exist.
            for (int i = 1; i < this.followers.size() && this.pathHistory.size() > 3 * i; ++i) {
                this.applyPartyState(i, 3 * i);
            }
        }
        else {
            this.stepCount = 0;
        }
    }
    
    /**
     * Copies one history entry into a follower and sets it walking: state[10] = 1 and animation
     * facing + 4, or facing + 12 in moveMode 1.
     */
    private void applyPartyState(final int member, final int historyIndex) {
        final BattleUnit follower = (BattleUnit)this.followers.elementAt(member);
        final int[] step = (int[])this.pathHistory.elementAt(historyIndex);
        follower.stats[0] = (short)step[0];
        follower.stats[1] = (short)step[1];
        follower.state[0] = (byte)step[3];
        follower.state[1] = (byte)step[4];
        follower.state[9] = (byte)step[2];
        follower.state[10] = 1;
        follower.state[7] = (byte)(step[2] + 4);
        if (GameScreen2.moveMode == 1) {
            follower.state[7] = (byte)(step[2] + 4 + 8);
        }
    }
    
    /**
     * Stacks every follower on the leader, standing at frame 0 of the leader's animation, and asks
     * for a sprite-list rebuild through redraw bit 1.
     */
    void resetPartyFollow() {
        for (int i = 0; i < this.followers.size(); ++i) {
            final BattleUnit follower = (BattleUnit)this.followers.elementAt(i);
            follower.stats[0] = this.battlefield.stats[0];
            follower.stats[1] = this.battlefield.stats[1];
            follower.state[0] = this.battlefield.state[0];
            follower.state[1] = this.battlefield.state[1];
            follower.state[9] = this.battlefield.state[9];
            follower.state[7] = this.battlefield.state[7];
            follower.state[10] = 0;
            follower.state[6] = 0;
            follower.speedFactor = 1;
            follower.animTimer = 0;
        }
        this.redrawFlags |= 0x2;
    }
    
    /**
     * Sets every follower to mode and restarts its animation: mode 0 uses the standing animation
     * equal to the facing, any other mode the walking one at facing + 4, each 8 higher in moveMode
     * 1.
     */
    void setFollowerMode(final int mode) {
        for (int i = 0; i < this.followers.size(); ++i) {
            final BattleUnit follower = (BattleUnit)this.followers.elementAt(i);
            follower.state[10] = (byte)mode;
            follower.state[6] = 0;
            follower.speedFactor = 1;
            follower.animTimer = 0;
            if (follower.state[10] == 0) {
                follower.state[7] = follower.state[9];
                if (GameScreen2.moveMode == 1) {
                    follower.state[7] = (byte)(follower.state[9] + 8);
                }
            }
            else {
                follower.state[7] = (byte)(follower.state[9] + 4);
                if (GameScreen2.moveMode == 1) {
                    follower.state[7] = (byte)(follower.state[9] + 4 + 8);
                }
            }
        }
    }
    
    /**
     * Rebuilds the walking party: member 1 always comes first, then one follower for each active
     * slot holding id 7. The leader then takes the frames and index word of follower 0, so the
     * field walker looks like that member.
     */
    void rebuildPartyList() {
        this.followers.removeAllElements();
        this.pathHistory.removeAllElements();
        this.stepCount = 0;
        this.addPartyMember(1);
        for (int i = 0; i < this.partyLimit; ++i) {
            if (this.partyIds[i] == 7) {
                this.addPartyMember(this.partyIds[i]);
            }
        }
        this.battlefield.frames = null;
        if (this.followers != null) {
            this.battlefield.frames = ((BattleUnit)this.followers.elementAt(0)).frames;
            this.battlefield.animState = ((BattleUnit)this.followers.elementAt(0)).animState;
        }
    }
    
    /**
     * Adds a follower only for id 1 or 7, up to partyLimit followers. It starts at history entry 4
     * * (n + 1) - 1 when that exists, entry 7 for the second member, otherwise on the leader, with
     * the leader's current animation.
     */
    void addPartyMember(final int id) {
        if (this.followers.size() >= this.partyLimit || id <= 0) {
            return;
        }
        if (this.paths[1] == null) {
            return;
        }
        if (id == 1 || id == 7) {
            ++this.stepCount;
            final BattleUnit follower = new BattleUnit(this);
            follower.initForKind(2);
            follower.frames = this.game.shapeTable[this.paths[1][id - 1]];
            follower.animState = this.game.indexTable[this.paths[1][id - 1]];
            follower.state[12] = (byte)id;
            final int historySize = 4 * (this.followers.size() + 1);
            if (historySize <= this.pathHistory.size()) {
                final int[] step = (int[])this.pathHistory.elementAt(historySize - 1);
                follower.stats[0] = (short)step[0];
                follower.stats[1] = (short)step[1];
                follower.state[9] = (byte)step[2];
                follower.state[0] = (byte)step[3];
                follower.state[1] = (byte)step[4];
            }
            else {
                follower.stats[0] = this.battlefield.stats[0];
                follower.stats[1] = this.battlefield.stats[1];
                follower.state[0] = this.battlefield.state[0];
                follower.state[1] = this.battlefield.state[1];
                follower.state[9] = this.battlefield.state[9];
            }
            follower.state[7] = this.battlefield.state[7];
            this.followers.addElement(follower);
        }
    }
    
    /**
     * Runs one frame of game logic; it returns true only when gameStopped is set and false
     * otherwise. The phase in statBits slot 0 picks the work: 1 and 2 run trigger scripts, 3 only
     * moves on to phase 12, 4 is normal play, 6 and 11 drive menu screens, 12 plays a cutscene or
     * the opening script, and 5 does nothing. Afterwards, in game mode, redraw bit 1 rebuilds the
     * draw list and any set redraw bit repaints.
     */
    boolean handleTurn(final int key) {
        if (this.gameStopped) {
            return true;
        }
        ++this.statValues[0];
        final int phase = this.statBits(0, 0, false);
        // The credits run as a blocking loop inside this call, rising one pixel per 80 ms pause
        // until the pound key is pressed or the last line plus two blank lines has left the top;
        // the call then ends after tryContinue.
        while (this.creditsRolling) {
            if (this.game.pollKey() == Canvas.KEY_POUND) {
                this.creditsRolling = false;
                this.game.resetInput();
            }
            --this.creditsOffset;
            // Example: 20 lines of 16 pixels on a 320-pixel-high screen end when the offset
            // reaches -(22 * 16 + 320) = -672.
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
        // A blocked-input frame is spent clearing the flag and any pending keys.
        if (this.inputBlocked) {
            this.inputBlocked = false;
            this.game.resetInput();
        }
        // cases 2 and 1 deliberately fall through
        switch (phase) {
            case 2: {
                this.script.runTriggerScripts(0, true);
                this.notifySprites(0, 0);
            }
            case 1: {
                this.script.runTriggerScripts(1, true);
                this.notifySprites(1, 0);
                this.redrawFlags |= 0x3;
            }
            case 3: {
                // Phases 1, 2 and 3 all end here by switching to phase 12, so each lasts one
                // frame.
                this.statBits(0, 12, true);
                break;
            }
            case 4: {
                this.updateCountdown();
                this.tickRewardTimer();
                this.updateBattleScene();
                // The banner clock runs every frame, and the banner is cleared once it has slid
                // past the left edge: on a 240-pixel-wide screen with text 100 pixels wide, 3t +
                // 120 < -60 first holds at t = -61.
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
                // A true result from the player's update ends the frame here, skipping everything
                // below.
                if (this.battlefield.updateTurn(-1, key)) {
                    return false;
                }
                if (this.sceneMode != 2 && GameScreen2.moveMode != 1) {
                    this.animateFrames();
                    this.recordTrail();
                }
                // In battle, once the watched one-shot effect has parked it is replaced by a
                // looping marker at slot 1's screen position, and a pending sound plays when that
                // effect ends.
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
                    // delayedRecover waits 11 frames, then clears the player's status flags and
                    // schedules the next turn one frame later.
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
                    // Turns advance only while the battle is undecided and battleState is not -1.
                    // When turnDelay runs out, a negative pendingTurn gives the next turn to slot
                    // -pendingTurn in cursor state 2 (-4 gives slot 4); otherwise nextTurn picks
                    // it.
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
                // The skill effect sprite is stepped only while it is flagged as moving.
                if (this.sceneMode == 2 && this.cursorSprite.moved) {
                    this.cursorSprite.updateTurn(-1, key);
                }
                this.updateSpriteLevels();
                // The camera follows the player unless mapFrozen is set.
                if (!this.mapFrozen && this.mapView != null) {
                    this.mapView.followTarget(this.battlefield);
                }
                if (this.sceneMode == 2 && GameScreen.activeId == -1 && this.menuList != null && this.menuList.size() != 0) {
                    ((GameScreen)this.menuList.elementAt(0)).update(key, phase);
                }
                break;
            }
            case 5: {
                return false;
            }
            case 6: {
                // The menu screen is created on first entry; when the canvas asks to resume a
                // battle, it opens at page 4.
                if (this.menuList.size() == 0) {
                    final GameScreen menu = new GameScreen(this);
                    menu.setMode(2);
                    if (this.game.resumeBattle) {
                        this.game.resumeBattle = false;
                        GameScreen.startPage = 4;
                        menu.reset();
                    }
                    this.menuList.addElement(menu);
                }
                ((GameScreen)this.menuList.elementAt(0)).update(key, phase);
                break;
            }
            case 11: {
                if (this.menuList.size() == 0) {
                    final GameScreen menu = new GameScreen(this);
                    menu.setMode(1);
                    this.menuList.addElement(menu);
                }
                ((GameScreen)this.menuList.elementAt(0)).update(key, phase);
                break;
            }
            case 12: {
                // Cutscene maps play the shape sequences of paths[0][0]. Each sequence animates to
                // its last frame, then its lines from textTables[0] show one prompt per frame
                // until used up, and the next sequence begins. Script idTable[1] runs once at the
                // start and idTable[2] at the end, which comes after the last sequence, on key -7,
                // or when cutsceneSkip is set.
                if (this.isCutsceneMap(this.mapId)) {
                    if (this.cutsceneIndex < this.game.shapeTable[this.paths[0][0]].length) {
                        if (this.cutsceneIndex == 0 && !this.cutsceneStarted) {
                            this.script.runCommands(this.idTable[1], 12, this.choiceByte(-1, 1, 0, false), this.choiceByte(-1, 0, 0, false), this.textTables[1], null);
                            this.cutsceneStarted = true;
                        }
                        if (!this.cutsceneSkip) {
                            final short shape = this.paths[0][0];
                            // Frame pacing works as in updateParticles: the low-nibble delay times
                            // a multiplier read from the current frame's flags.
                            final int step = (this.game.indexTable[shape] & 0xF) * this.cutsceneSpeed;
                            int info = -1;
                            if (this.cutsceneFrame > 0) {
                                info = this.game.getSpriteFlag(this.game.shapeTable[this.paths[0][0]][this.cutsceneIndex][this.cutsceneFrame]);
                            }
                            this.cutsceneSpeed = 1;
                            if (info != -1) {
                                this.cutsceneSpeed = (byte)(info >> 26 & 0xF);
                            }
                            if (this.cutsceneFrame < this.game.shapeTable[this.paths[0][0]][this.cutsceneIndex].length - 1) {
                                if (step < 2 || this.game.frameCounter % step == 0) {
                                    ++this.cutsceneFrame;
                                }
                            }
                            else if (this.cutsceneIndex < this.textTables[0].length) {
                                final String[] lines = GameCanvas.splitString(this.textTables[0][this.cutsceneIndex], '\n');
                                // An empty entry or a finished set of lines moves on to the next
                                // sequence and ends the frame.
                                if (lines.length < 1 || lines == null || this.cutsceneLine >= lines.length || this.textTables[0][this.cutsceneIndex].equals("")) {
                                    this.cutsceneLine = 0;
                                    ++this.cutsceneIndex;
                                    this.cutsceneFrame = 0;
                                    return false;
                                }
                                DialogPanel.getInstance(this).showPrompt(lines[this.cutsceneLine], null, 5);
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
                        // The index is set to the last sequence while the closing script runs and
                        // reset to 0 afterwards, so the cutscene can play again.
                        this.cutsceneIndex = (byte)(this.game.shapeTable[this.paths[0][0]].length - 1);
                        this.cutsceneFrame = 0;
                        this.cutsceneLine = 0;
                        this.cutsceneStarted = false;
                        this.script.runCommands(this.idTable[2], 12, this.choiceByte(-1, 1, 0, false), this.choiceByte(-1, 0, 0, false), this.textTables[2], null);
                        this.cutsceneSkip = false;
                        this.cutsceneIndex = 0;
                    }
                    this.redrawFlags |= 0x1;
                    // Cutscene frames are paced by a 100 ms pause.
                    this.game.pause(100);
                    break;
                }
                // Maps without a cutscene run the opening script instead.
                this.runOpeningScript();
                break;
            }
            default:
                break;
        }
        if (GameCanvas.mode != GameCanvas.MODE_GAME) {
            return false;
        }
        // In battle, when activeSlot is below 3 party creatures are listed first, otherwise
        // enemies first; field draw lists are sorted, and followers join only on foot in moveMode
        // 0 with showFollowers set.
        if (this.redrawFlags != 0) {
            if ((this.redrawFlags & 0x2) != 0x0) {
                this.spriteList.removeAllElements();
                if (this.sceneMode < 2) {
                    this.addSortedSprite(this.battlefield);
                    if (this.showFollowers && GameScreen2.vehicleState == 0 && GameScreen2.moveMode == 0) {
                        for (int i = 1; i < this.followers.size(); ++i) {
                            this.addSortedSprite((BattleUnit)this.followers.elementAt(i));
                        }
                    }
                    this.addAllSprites();
                }
                else if (this.activeSlot < 3) {
                    for (int i = 0; i < this.partyIds.length; ++i) {
                        if (this.partyIds[i] != 0) {
                            final Creature member = this.game.renderer.findCreature(this.partyIds[i], this.battlefield);
                            this.spriteList.addElement(member);
                        }
                    }
                    for (int i = 0; i < this.enemyField.effects.size(); ++i) {
                        final Creature enemy = (Creature)this.enemyField.effects.elementAt(i);
                        this.spriteList.addElement(enemy);
                    }
                }
                else {
                    for (int i = 0; i < this.enemyField.effects.size(); ++i) {
                        final Creature enemy = (Creature)this.enemyField.effects.elementAt(i);
                        this.spriteList.addElement(enemy);
                    }
                    for (int i = 0; i < this.partyIds.length; ++i) {
                        if (this.partyIds[i] != 0) {
                            final Creature member = this.game.renderer.findCreature(this.partyIds[i], this.battlefield);
                            this.spriteList.addElement(member);
                        }
                    }
                }
            }
            this.game.refreshScreen();
        }
        return false;
    }
    
    /**
     * Replays the next queued command as a key code once commandDelay frames have passed, and
     * returns 0 otherwise. Real input is cleared every frame while the queue runs. With an
     * interval of 3, one command fires every third call, and after the last one commandDelay
     * becomes -1 and the queue is idle.
     */
    int nextCommand() {
        int keyCode = 0;
        if (this.deferredCommands.size() > 0 && this.commandDelay >= 0) {
            this.game.resetInput();
            if (this.commandDelay > 0) {
                --this.commandDelay;
            }
            if (this.commandDelay == 0) {
                keyCode = this.actionForKey(((byte[])((Vector)this.deferredCommands.elementAt(0)).elementAt(0))[0]);
                this.commandDelay = this.commandInterval;
                this.deferredCommands.removeElementAt(0);
                if (this.deferredCommands.size() == 0) {
                    this.commandDelay = -1;
                }
            }
        }
        return keyCode;
    }
    
    /**
     * Works like nextCommand, except that codes 15 to 30 carry prompt text: 15 only shows the text
     * and returns 0, while 16 to 30 show the text with code command - 16 and return the key for
     * that code, so 18 shows code 2 and returns the key for 2.
     */
    int nextDeferredAction() {
        int keyCode = 0;
        if (this.deferredCommands.size() > 0 && this.commandDelay >= 0) {
            this.game.resetInput();
            if (this.commandDelay > 0) {
                --this.commandDelay;
            }
            if (this.commandDelay == 0) {
                final Vector entry = (Vector)this.deferredCommands.elementAt(0);
                byte command = ((byte[])entry.elementAt(0))[0];
                String text = "";
                if (command >= 15 && command <= 30) {
                    text = (String)entry.elementAt(1);
                }
                if (command == 15) {
                    DialogPanel.getInstance(this).showPrompt(text, null, 2);
                }
                else {
                    if (command >= 16 && command <= 30) {
                        DialogPanel.getInstance(this).showPromptWithCode(text, null, 13, command - 16);
                        command -= 16;
                    }
                    keyCode = this.actionForKey(command);
                }
                this.commandDelay = this.commandInterval;
                this.deferredCommands.removeElementAt(0);
                if (this.deferredCommands.size() == 0) {
                    this.commandDelay = -1;
                }
            }
        }
        return keyCode;
    }
    
    /**
     * Maps command codes to key codes: 0 to 9 give the digit characters 48 to 57, 10 gives 42 and
     * 11 gives 35 (MIDP's KEY_STAR and KEY_POUND), 12 gives -6, and 13 and 14 give -7. Any other
     * code gives 0, read as no key.
     */
    int actionForKey(final byte command) {
        int keyCode = 0;
        switch (command) {
            case 0: {
                keyCode = 48;
                break;
            }
            case 1: {
                keyCode = 49;
                break;
            }
            case 2: {
                keyCode = 50;
                break;
            }
            case 3: {
                keyCode = 51;
                break;
            }
            case 4: {
                keyCode = 52;
                break;
            }
            case 5: {
                keyCode = 53;
                break;
            }
            case 6: {
                keyCode = 54;
                break;
            }
            case 7: {
                keyCode = 55;
                break;
            }
            case 8: {
                keyCode = 56;
                break;
            }
            case 9: {
                keyCode = 57;
                break;
            }
            case 10: {
                keyCode = 42;
                break;
            }
            case 11: {
                keyCode = 35;
                break;
            }
            case 12: {
                keyCode = -6;
                break;
            }
            case 13: {
                keyCode = -7;
                break;
            }
            case 14: {
                keyCode = -7;
                break;
            }
            default:
                break;
        }
        return keyCode;
    }
    
    private void updateBattleScene() {
        if (this.sceneMode < 2) {
            return;
        }
    }
    
    /**
     * Shows a prompt on every phase 4 frame while the canvas's startChoice is 0.
     */
    private void checkTimeout() {
        if (this.game.startChoice == 0) {
            final DialogPanel dialog = DialogPanel.getInstance(this);
            dialog.showPrompt(this.game.getText(4, 16), null, 2);
        }
    }
    
    /**
     * Counts the canvas countdown down during phase 4; reaching 0 sets timeUp, and from then on
     * the time-up prompt shows every frame while timeUp stays set. A countdown that starts at 0
     * never fires.
     */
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
    
    /**
     * Phase 4 is written before the script runs, so a script that changes the phase is not
     * overwritten; script errors are printed and play goes on.
     */
    private void runOpeningScript() {
        this.statBits(0, 4, true);
        try {
            this.script.runCommands(this.idTable[1], 12, this.choiceByte(-1, 1, 0, false), this.choiceByte(-1, 0, 0, false), this.textTables[1], null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Map ids from the party flag row parsed in the constructor take the cutscene path in
     * handleTurn and paint.
     */
    boolean isCutsceneMap(final int id) {
        for (int i = 0; i < this.game.partyFlags.size(); ++i) {
            if (id == ((byte[])this.game.partyFlags.elementAt(i))[0]) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Map ids from the enemy flag row take the dark drawing path in drawBattle.
     */
    boolean isDarkMap(final byte id) {
        for (int i = 0; i < this.game.enemyFlags.size(); ++i) {
            if (id == ((byte[])this.game.enemyFlags.elementAt(i))[0]) {
                return true;
            }
        }
        return false;
    }
    
    boolean isValidKind(final byte kind) {
        for (int i = 0; i < this.validKinds.length; ++i) {
            if (kind == this.validKinds[i]) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Moves to the next turn unless canAdvance ends the battle. Passing turnCount sets turnIndex
     * to -1, which makes startTurn rebuild the order for a new round.
     */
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
    
    /**
     * Checks both sides for survivors, enemies first; a side with no unit above 0 hp, including an
     * empty side, ends the battle. An enemy wipe is a win and a party wipe shows the defeat prompt
     * and calls tryContinue, while in trial mode either only refreshes the menu. Returns true only
     * when both sides still stand.
     */
    private boolean canAdvance() {
        boolean allDead = true;
        for (int i = 0; i < this.enemyField.effects.size(); ++i) {
            if (((Creature)this.enemyField.effects.elementAt(i)).hp[0] > 0) {
                allDead = false;
                break;
            }
        }
        if (allDead) {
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
        allDead = true;
        for (int i = 0; i < this.allyUnits.size(); ++i) {
            if (((Creature)this.allyUnits.elementAt(i)).hp[0] > 0) {
                allDead = false;
                break;
            }
        }
        if (allDead) {
            if (this.trialMode == 1) {
                this.trialMode = 0;
                ((GameScreen)this.menuList.elementAt(0)).refresh();
                return false;
            }
            this.game.setOverlayMode(1);
            DialogPanel.getInstance(this).showPrompt(this.strings[157], null, 2);
            this.game.setOverlayMode(0);
            this.game.tryContinue();
            return false;
        }
        return true;
    }
    
    /**
     * Gives every ally still alive routine 10 once the battle is won.
     */
    void finishAllies() {
        for (int i = 0; i < this.allyUnits.size(); ++i) {
            final Creature ally = (Creature)this.allyUnits.elementAt(i);
            if (!ally.isDead()) {
                ally.assignRoutine(0, 0, 10);
            }
        }
    }
    
    /**
     * Picks the actor for the current turn and applies its start-of-turn status; it does nothing
     * unless turnPending is set. On a new round it builds the order. Otherwise, after waiting out
     * turnWait calls, it skips entries that cannot act: enemy slots 0 to 2 need non-zero hp and a
     * lane, party slots need hp above 0, and slots 6 and up are taken as they are. Running off the
     * end starts a new round by calling itself.
     */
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
            boolean searching = true;
            while (searching) {
                this.activeSlot = (byte)((int[])this.turnOrder.elementAt(this.turnIndex))[1];
                if (this.activeSlot >= 6) {
                    searching = false;
                }
                else if (this.activeSlot < 3) {
                    final Creature actor = this.game.renderer.creatureInSlot(this.activeSlot, this.enemyField);
                    if (actor != null) {
                        if (actor.hp[0] != 0 && actor.state[7] != -1) {
                            searching = false;
                        }
                        else {
                            searching = true;
                        }
                    }
                }
                else {
                    final Creature actor = this.game.renderer.creatureInSlot(this.activeSlot, this.battlefield);
                    if (actor != null && actor.hp[0] > 0) {
                        searching = false;
                    }
                }
                if (searching) {
                    ++this.turnIndex;
                    if (this.turnIndex >= this.turnCount) {
                        searching = false;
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
        // Party slots 3 to 6 wait for a command with cursorState 0.
        if (this.activeSlot > 2 && this.activeSlot < 7) {
            this.cursorState = 0;
        }
        Creature actor;
        if (this.activeSlot > 2) {
            actor = this.game.renderer.creatureInSlot(this.activeSlot, this.battlefield);
        }
        else {
            actor = this.game.renderer.creatureInSlot(this.activeSlot, this.enemyField);
        }
        // state[56] is a timed status. Value 1 takes 7 to 10 percent of max hp, 3 percent when
        // state[20] is above 6, but never the last point: max 200 with a roll of 8 takes 16, or
        // only 9 from a unit at 10 hp. Value 2 skips the turn, and 3 makes the unit attack the
        // first living opponent.
        if (actor.state[56] == 1) {
            int damage;
            if (actor.state[20] <= 6) {
                damage = actor.hp[2] * this.randomInRange(7, 10) / 100;
            }
            else {
                damage = actor.hp[2] * 3 / 100;
            }
            if (actor.hp[0] - damage <= 0) {
                damage = actor.hp[0] - 1;
            }
            if (damage > 0) {
                actor.applyDamage(actor, damage, 0);
            }
        }
        else if (actor.state[56] == 2) {
            this.activeSlot = -2;
            this.cursorState = -1;
            this.turnDelay = 1;
        }
        else if (actor.state[56] == 3) {
            final GameScreen menu = (GameScreen)this.menuList.elementAt(0);
            if (this.activeSlot > 2) {
                for (int i = 0; i < this.enemyField.effects.size(); ++i) {
                    if (!((Creature)this.enemyField.effects.elementAt(i)).isDead()) {
                        menu.targetIndex = (byte)i;
                        break;
                    }
                }
                menu.beginAction(actor, ((Creature)this.enemyField.effects.elementAt(menu.targetIndex)).stats[12]);
            }
            else {
                for (int i = 0; i < this.allyUnits.size(); ++i) {
                    if (!((Creature)this.allyUnits.elementAt(i)).isDead()) {
                        menu.targetIndex = (byte)i;
                        break;
                    }
                }
                menu.beginAction(actor, ((Creature)this.allyUnits.elementAt(menu.targetIndex)).stats[12]);
            }
        }
        // HP-threshold scripts are skipped in ambushes and scripted battles.
        if (!this.ambushFlag && !this.scriptedBattle) {
            this.checkEnemyScripts();
            this.checkAllyScripts();
        }
        this.showUnitTip(actor);
        this.turnChosen = false;
        this.turnPending = false;
    }
    
    /**
     * Runs the script of the first enemy that has a threshold percentage in state[58] and a script
     * number in state[59], is acting this turn, and has fallen to that share of its max hp; a
     * threshold of 30 on max 500 fires at 150 hp or less.
     */
    private void checkEnemyScripts() {
        for (int i = 0; i < this.enemyField.effects.size(); ++i) {
            final Creature enemy = (Creature)this.enemyField.effects.elementAt(i);
            if (enemy.state[58] > 0 && enemy.state[59] > 0 && enemy.stats[12] == this.activeSlot && enemy.hp[0] <= enemy.state[58] * enemy.hp[2] / 100) {
                this.script.runCommands(this.idTable[enemy.state[59]], 13, this.choiceByte(-1, enemy.state[59], 0, false), this.choiceByte(-1, 0, 0, false), this.textTables[enemy.state[59]], enemy);
                break;
            }
        }
    }
    
    /**
     * The same threshold check for the party side.
     */
    private void checkAllyScripts() {
        for (int i = 0; i < this.allyUnits.size(); ++i) {
            final Creature ally = (Creature)this.allyUnits.elementAt(i);
            if (ally.state[58] > 0 && ally.state[59] > 0 && ally.stats[12] == this.activeSlot && ally.hp[0] <= ally.state[58] * ally.hp[2] / 100) {
                this.script.runCommands(this.idTable[ally.state[59]], 13, this.choiceByte(-1, ally.state[59], 0, false), this.choiceByte(-1, 0, 0, false), this.textTables[ally.state[59]], ally);
                break;
            }
        }
    }
    
    /**
     * With autoTarget on, a party turn in slots 3 to 5 is taken automatically against the first
     * enemy that is alive and has a lane; in auto mode cursorState is reset to -1 for every turn.
     */
    void showUnitTip(final Creature actor) {
        if (!this.autoTarget) {
            return;
        }
        this.cursorState = -1;
        if (this.activeSlot < 3 || this.activeSlot >= 6) {
            return;
        }
        final GameScreen menu = (GameScreen)this.menuList.elementAt(0);
        for (int i = 0; i < this.enemyField.effects.size(); ++i) {
            if (!((Creature)this.enemyField.effects.elementAt(i)).isDead() && ((Creature)this.enemyField.effects.elementAt(i)).state[7] != -1) {
                menu.targetIndex = (byte)i;
                break;
            }
        }
        menu.beginAction(actor, ((Creature)this.enemyField.effects.elementAt(menu.targetIndex)).stats[12]);
    }
    
    /**
     * Builds turnOrder for a new round, fastest first. Each unit with hp above 0 and not under
     * status 2 enters with its speed, stats[8], varied by up to speedVariance percent either way,
     * so speed 50 with a roll of -10 gives 45. Allies may gain a first-strike bonus of 500, and a
     * priorityId match gets 60000. Statuses tick for every unit, alive or not, and field effects
     * 29 and 30 then hurt the allies.
     */
    private void buildTurnOrder() {
        // The hint shows at most once, and only while nothing is loading or in transition.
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
        byte count = 0;
        final Vector candidates = new Vector();
        this.turnOrder.removeAllElements();
        for (int i = 0; i < this.enemyField.effects.size(); ++i) {
            final Creature unit = (Creature)this.enemyField.effects.elementAt(i);
            if (unit.hp[0] > 0 && unit.state[56] != 2) {
                final int[] entry = new int[3];
                entry[0] = unit.stats[8] * (100 + this.randomSigned(this.speedVariance)) / 100;
                entry[1] = unit.stats[12];
                entry[2] = i;
                candidates.addElement(entry);
                ++count;
            }
            this.tickStatus(unit);
        }
        int bonus = 0;
        // The first round of a type 0 encounter rolls 15 percent plus twice the level gap between
        // the first ally and the first enemy, so 12 against 10 gives 19 percent. An ambush always
        // grants the bonus and leaves the roll pending; without a bonus the roll is spent and the
        // ambush cleared.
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
        for (int i = 0; i < this.allyUnits.size(); ++i) {
            final Creature unit = (Creature)this.allyUnits.elementAt(i);
            if (unit.hp[0] > 0 && unit.state[56] != 2) {
                final int[] entry = new int[3];
                final int extra = 0;
                if (this.priorityId == unit.state[20]) {
                    entry[0] = 60000;
                    this.priorityId = -1;
                }
                else {
                    entry[0] = (unit.stats[8] + extra) * (100 + this.randomSigned(this.speedVariance)) / 100 + bonus;
                }
                entry[1] = unit.stats[12];
                entry[2] = i;
                candidates.addElement(entry);
                ++count;
            }
            this.tickStatus(unit);
        }
        // Repeated selection of the highest value; the strict comparison keeps the earlier entry
        // on ties, and enemies were added first, so enemies win ties.
        while (candidates.size() > 0) {
            int best = -1000;
            int slot = 0;
            int bestIndex = 0;
            int unitIndex = 0;
            for (int k = 0; k < candidates.size(); ++k) {
                if (((int[])candidates.elementAt(k))[0] > best) {
                    best = ((int[])candidates.elementAt(k))[0];
                    slot = ((int[])candidates.elementAt(k))[1];
                    unitIndex = ((int[])candidates.elementAt(k))[2];
                    bestIndex = k;
                }
            }
            candidates.removeElementAt(bestIndex);
            final int[] entry = new int[3];
            entry[0] = best;
            entry[1] = slot;
            entry[2] = unitIndex;
            this.turnOrder.addElement(entry);
        }
        this.turnCount = count;
        // Field effect 29 takes 3 to 8 percent of max hp from hp, and 30 takes the same share of
        // hp[3] from hp[1]; neither drops a unit below 1. Turns then wait 6 calls.
        if (this.fieldEffect == 29 || this.fieldEffect == 30) {
            this.turnWait = 6;
            for (int i = 0; i < this.allyUnits.size(); ++i) {
                final Creature unit = (Creature)this.allyUnits.elementAt(i);
                if (unit.hp[0] > 0) {
                    int damage = ((this.fieldEffect == 29) ? unit.hp[2] : unit.hp[3]) * this.randomInRange(3, 8) / 100;
                    if (this.fieldEffect == 29) {
                        if (unit.hp[0] - damage <= 0) {
                            damage = unit.hp[0] - 1;
                        }
                    }
                    else if (unit.hp[1] - damage <= 0) {
                        damage = unit.hp[1] - 1;
                    }
                    unit.applyDamage(unit, damage, (this.fieldEffect == 29) ? 0 : 1);
                }
            }
        }
    }
    
    /**
     * Counts down three timed statuses, each a kind and counter pair: state[53] and [54],
     * state[56] and [57], state[65] and [66]. When a counter reaches 0 both values clear, and the
     * first pair also removes menu queue item 1.
     */
    private void tickStatus(final Creature unit) {
        if (unit.state[53] > 0) {
            --unit.state[54];
            if (unit.state[54] == 0) {
                unit.state[53] = 0;
                unit.state[54] = 0;
                ((GameScreen)this.menuList.elementAt(0)).removeFromQueue(1);
            }
        }
        if (unit.state[56] > 0) {
            --unit.state[57];
            if (unit.state[57] == 0) {
                unit.state[56] = 0;
                unit.state[57] = 0;
            }
        }
        if (unit.state[65] > 0) {
            --unit.state[66];
            if (unit.state[66] == 0) {
                unit.state[65] = 0;
                unit.state[66] = 0;
            }
        }
    }
    
    /**
     * Updates party creatures, then enemies, with the same trigger and key; within each list the
     * first creature whose update returns true stops that list.
     */
    void applyToActors(final byte trigger, final int keyCode) {
        for (int i = 0; i < this.battlefield.effects.size(); ++i) {
            final Creature actor = (Creature)this.battlefield.effects.elementAt(i);
            if (actor.frames != null && actor.updateTurn(trigger, keyCode)) {
                break;
            }
        }
        for (int i = 0; i < this.enemyField.effects.size(); ++i) {
            final Creature actor = (Creature)this.enemyField.effects.elementAt(i);
            if (actor.frames != null && actor.updateTurn(trigger, keyCode)) {
                break;
            }
        }
    }
    
    /**
     * Adds every map sprite to the draw list through addSortedSprite.
     */
    protected void addAllSprites() {
        for (int i = 0; i < this.sprites.size(); ++i) {
            this.addSortedSprite((BattleUnit)this.sprites.elementAt(i));
        }
    }
    
    /**
     * True unless the game is in plain field play: phase 4, not in battle, and no transition,
     * loading, hint, open menu, pause or dialog.
     */
    protected boolean isBusy() {
        return this.statBits(0, 0, false) != 4 || this.sceneMode == 2 || this.game.transition > -1 || this.game.loadPercent > -1 || this.game.hintTimer > 0 || GameScreen.activeId > -1 || this.game.pauseFlag == 1 || this.dialogOpen;
    }
    
    /**
     * Resets state for a new game: clears save fields, tables and buffers, sets phase 12,
     * recreates scripts, renderer state and the reward schedule, builds the player's side with
     * member 1 at level 1, and runs trigger scripts 0. resetScripts must come before that last
     * step, because it creates the script object used there. Always returns true.
     */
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
        for (int i = 0; i < this.choiceBuffers.length; ++i) {
            this.choiceBuffers[i] = null;
        }
        for (int i = 0; i < this.statValues.length; ++i) {
            this.statValues[i] = 0;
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
        this.script.runTriggerScripts(0, false);
        Inventory.multiplier = 0;
        return true;
    }
    
    /**
     * Parses strings[18] into levelTable: entries split by '/', fields by '%', each with up to
     * four fields of wait minutes, item type, item id and quantity. The schedule restarts at row 0
     * with the timer at 0.
     */
    void loadRewardTable() {
        this.levelTable = null;
        final String[] entries = GameCanvas.splitString(this.strings[18], '/');
        this.levelTable = new int[entries.length][4];
        for (int i = 0; i < entries.length; ++i) {
            final String[] fields = GameCanvas.splitString(entries[i], '%');
            for (int j = 0; j < fields.length; ++j) {
                this.levelTable[i][j] = Integer.parseInt(fields[j]);
            }
        }
        this.rewardTimer = 0;
        this.rewardIndex = 0;
    }
    
    /**
     * The reward clock runs only while counters[2] is non-zero, and stops at 0.
     */
    void tickRewardTimer() {
        if (this.counters[2] == 0) {
            return;
        }
        if (this.rewardTimer > 0) {
            --this.rewardTimer;
        }
    }
    
    /**
     * Loads the wait of the current row in frames at 17 per second, so 5 minutes gives 5100; does
     * nothing once every row is claimed.
     */
    void resetRewardTimer() {
        if (this.rewardIndex >= this.levelTable.length) {
            return;
        }
        this.rewardTimer = this.levelTable[this.rewardIndex][0] * 60 * 17;
    }
    
    /**
     * Claims the current reward once its wait has passed: shows a message naming the item or
     * amount, adds it to the player's items, and starts the next wait; otherwise shows the
     * all-claimed or not-yet message. Types 0 to 2 name equipment, 3 key items, 4, 5 and 7 items,
     * 8 and 9 an amount, shown times 10 for type 9; any other type shows an empty message but the
     * item is still added.
     */
    void claimReward() {
        if (this.rewardIndex >= this.levelTable.length) {
            DialogPanel.getInstance(this).showPrompt(this.rewardLines[0], null, 2);
        }
        else if (this.rewardTimer > 0) {
            DialogPanel.getInstance(this).showPrompt(this.rewardLines[1], null, 2);
        }
        if (this.rewardIndex < this.levelTable.length && this.rewardTimer <= 0) {
            final String[] itemName = { "" };
            String message = "";
            switch (this.levelTable[this.rewardIndex][1]) {
                case 0:
                case 1:
                case 2: {
                    GameCanvas.lookup(this.game.equipTable, this.levelTable[this.rewardIndex][2], 0, 0, itemName, false);
                    message = new StringBuffer().append(this.strings[88]).append(this.colorMark).append(1).append(itemName[0]).append(this.colorEnd).append('x').append(this.levelTable[this.rewardIndex][3]).toString();
                    break;
                }
                case 3: {
                    GameCanvas.lookup(this.game.keyItemData, this.levelTable[this.rewardIndex][2], 0, 0, itemName, false);
                    message = new StringBuffer().append(this.strings[89]).append(this.colorMark).append(1).append(itemName[0]).append(this.colorEnd).toString();
                    break;
                }
                case 4:
                case 5:
                case 7: {
                    GameCanvas.lookup(this.game.itemData, this.levelTable[this.rewardIndex][2], 0, 0, itemName, false);
                    message = new StringBuffer().append(this.strings[90]).append(this.colorMark).append(1).append(itemName[0]).append(this.colorEnd).append('x').append(this.levelTable[this.rewardIndex][3]).toString();
                    break;
                }
                case 8: {
                    message = new StringBuffer().append(this.strings[91]).append(this.colorMark).append(1).append(this.levelTable[this.rewardIndex][3]).append(this.colorEnd).append(this.strings[116]).toString();
                    break;
                }
                case 9: {
                    message = new StringBuffer().append(this.strings[91]).append(this.colorMark).append(1).append(this.levelTable[this.rewardIndex][3] * 10).append(this.colorEnd).append(this.strings[126]).toString();
                    break;
                }
                default:
                    break;
            }
            DialogPanel.getInstance(this).showPrompt(message, null, 2);
            this.battlefield.addItem(this.levelTable[this.rewardIndex][2], this.levelTable[this.rewardIndex][1], this.levelTable[this.rewardIndex][3], 0);
            ++this.rewardIndex;
            this.resetRewardTimer();
        }
    }
    
    /**
     * Draws the reward clock at the top right during field play while rewards remain and
     * counters[2] is set. While waiting it shows minutes and seconds, so 5100 frames read 5:00;
     * once ready it shows a label with a part that blinks on for three of every seven two-frame
     * steps.
     */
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
            final short[] labelSize = this.game.renderer.getSpriteSize(null, this.game.uiVec, GameCanvas.canvasWidth / 2, GameCanvas.canvasHeight / 2, 7, 4);
            final short[] blinkSize = this.game.renderer.getSpriteSize(null, this.game.uiVec, GameCanvas.canvasWidth / 2, GameCanvas.canvasHeight / 2, 7, 5);
            this.game.drawSpriteVector(graphics, this.game.uiVec, GameCanvas.canvasWidth - labelSize[0] / 2, 5 + labelSize[1] / 2, 7, 4, null);
            if (this.game.frameCounter / 2 % 7 > 3) {
                this.game.drawSpriteVector(graphics, this.game.uiVec, GameCanvas.canvasWidth - blinkSize[0] / 2, 5 + blinkSize[1] / 2, 7, 5, null);
            }
        }
    }
    
    /**
     * Creates a fresh script object, closes all menus and returns the cutscene to its start.
     */
    void resetScripts() {
        this.script = new EventScript(this);
        this.cutsceneIndex = 0;
        this.cutsceneLine = 0;
        this.cutsceneFrame = 0;
        this.menuList.removeAllElements();
        GameScreen.activeId = -1;
    }
    
    /**
     * Drops every menu screen and clears the frozen-map and open-dialog flags.
     */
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
        this.game.renderer.unloadMap(this);
        // the battle is over (won, fled or lost): the enemies give their images back, fleeing is allowed again, auto battle ends
        if (this.enemyField != null) {
            for (int i = 0; i < this.enemyField.effects.size(); ++i) {
                this.game.renderer.releaseCreature((Creature)this.enemyField.effects.elementAt(i), -1, -1);
            }
            this.enemyField.effects.removeAllElements();
        }
        GameScreen.fleeAllowed = true;
        this.autoTarget = false;
        this.game.releaseVector(this.game.battleBack, 2);
        this.game.releaseVector(this.game.battleFront, 2);
        return true;
    }
    
    /**
     * Random value from 0 to limit - 1; a limit of 0 or less returns the raw magnitude.
     */
    protected int randomBelow(final int limit) {
        int abs = Math.abs(this.random.nextInt());
        if (limit > 0) {
            abs %= limit;
        }
        return abs;
    }
    
    /**
     * Returns a value from -(limit - 1) to limit - 1, because Java's remainder keeps the sign of
     * the dividend; limit 20 gives -19 to 19.
     */
    protected int randomSigned(final int limit) {
        return this.random.nextInt() % limit;
    }
    
    /**
     * Paints the current screen; input-blocked frames draw nothing. The credits screen draws its
     * lines centred, starting below the screen and lifted by creditsOffset. Cutscene maps draw the
     * cutscene and a label, then stop. Otherwise the map or battle is drawn when a redraw bit is
     * set, an open menu of type 2, 3 or 7 is painted in its place and ends the call, and map 0
     * draws the menu and actors. redrawFlags is cleared only when painting reaches the end.
     */
    void paint(final Graphics graphics) {
        if (this.inputBlocked) {
            return;
        }
        if (this.creditsRolling) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
            graphics.setColor(16777215);
            for (int i = 0; i < this.creditLines.length; ++i) {
                final String line = this.creditLines[i];
                // Anchor 17 is HCENTER | TOP, so each line is centred on its x.
                graphics.drawString(line, GameCanvas.canvasWidth / 2, GameCanvas.canvasHeight + i * GameCanvas.fontLineHeight + this.creditsOffset, 17);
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
                    // Bars of 20 percent of the height, top and bottom, frame the picture on every
                    // map except 53.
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
                this.game.renderer.drawLabel(graphics, GameCanvas.canvasWidth - 20, GameCanvas.canvasHeight - 20, 50, 14995073, null);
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
            for (int i = 0; i < this.actorList.size(); ++i) {
                if (((BattleUnit)this.actorList.elementAt(i)).state[7] != -1) {
                    ((BattleUnit)this.actorList.elementAt(i)).draw(graphics, null);
                }
            }
        }
        this.redrawFlags = 0;
    }
    
    /**
     * Draws a map or battle frame in layers: shake, then a blackout or flash that replaces the
     * whole frame, the map or battle background, actors, footprints, map layers, floating numbers,
     * the zone overlay, weather, the idle hint box, the reward clock, the status banner, and
     * curtains last.
     */
    void drawBattle(final Graphics graphics) {
        this.mapView.updateShake(graphics);
        if (this.mapView.paintBlackout(graphics) || this.mapView.paintFlash(graphics)) {
            return;
        }
        if (this.sceneMode < 2) {
            // Dark maps draw one animated sprite at the camera offset instead of the map, and ask
            // for another repaint every frame.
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
                final short camX = this.cameraBox[6];
                final short camY = this.cameraBox[7];
                this.game.drawSpriteFrame(graphics, this.game.shapeTable[this.paths[1][3]][0], camX + this.mapView.shakeOffsetX, camY + this.mapView.shakeOffsetY, this.game.frameCounter / 2, -1, null);
                this.redrawFlags |= 0x1;
            }
        }
        else {
            this.drawFade(graphics);
        }
        // When a defender actor exists, actors are drawn beneath the map layers; otherwise they
        // are drawn above them.
        if (this.defenderIndex != -1) {
            for (int i = 0; i < this.actorList.size(); ++i) {
                if (((BattleUnit)this.actorList.elementAt(i)).state[7] != -1) {
                    ((BattleUnit)this.actorList.elementAt(i)).draw(graphics, null);
                }
            }
        }
        this.drawTrail(graphics);
        this.mapView.paintLayers(graphics);
        this.drawTexts(graphics);
        int[] zone = null;
        for (int i = 0; i < this.effectList.size(); ++i) {
            if (this.mapId == ((int[])this.effectList.elementAt(i))[0]) {
                zone = (int[])this.effectList.elementAt(i);
                break;
            }
        }
        // The zone is covered with a grid of sprites 50 pixels apart across and 16 down, each
        // nudged by its noise value, with x moved 1.5 times as far. The noise grid is rebuilt only
        // when the zone needs more cells than it has, so the jitter stays the same from frame to
        // frame.
        if (zone != null) {
            final int stepX = 50;
            final int stepY = 16;
            final short[] clip = null;
            final int left = zone[1] * GameScreen2.scaleFactors[10] + this.cameraBox[6];
            int top = zone[2] * GameScreen2.scaleFactors[11] + this.cameraBox[7];
            final int cols = zone[3] * GameScreen2.scaleFactors[10] / stepX;
            final int rows = zone[4] * GameScreen2.scaleFactors[11] / stepY;
            if (this.noiseGrid == null || this.noiseGrid.length < rows + 2 || this.noiseGrid[0].length < cols + 2) {
                this.noiseGrid = this.buildNoiseGrid(cols + 2, rows + 2);
            }
            for (int row = 0; row <= rows; ++row) {
                int x = left;
                for (int col = 0; col <= cols; ++col) {
                    this.game.drawSpriteVector(graphics, this.game.uiVec, x + this.noiseGrid[row][col] * 3 / 2, top + this.noiseGrid[row][col], 4, 3, clip);
                    x += stepX;
                }
                top += stepY;
            }
        }
        this.mapView.paintRain(graphics);
        this.mapView.paintSnow(graphics);
        if (!this.isBusy() && this.mapView.curtainHeight == 0 && GameScreen.activeId == -1) {
            this.game.drawFramedBox(graphics, 0, GameCanvas.canvasHeight - GameCanvas.fontLineHeight - 12, this.game.charWidth * 2 + 16, GameCanvas.fontLineHeight + 12, -1, 15846266, 4);
            graphics.setColor(7352352);
            graphics.drawString(this.strings[189], 8, GameCanvas.canvasHeight - GameCanvas.fontLineHeight - 6, 20);
        }
        if (this.mapView.blinkTimer > 0) {
            --this.mapView.blinkTimer;
        }
        if (this.defenderIndex == -1) {
            for (int i = 0; i < this.actorList.size(); ++i) {
                if (((BattleUnit)this.actorList.elementAt(i)).state[7] != -1) {
                    ((BattleUnit)this.actorList.elementAt(i)).draw(graphics, null);
                }
            }
        }
        if (!this.isBusy() && this.mapView.curtainHeight == 0 && GameScreen.activeId == -1) {
            this.drawTimer(graphics);
        }
        // The banner drops in from above while messageTimer is over 35 and slides left 3 pixels
        // per frame once the timer is negative; with a 16-pixel line, a timer of 40 puts it 30
        // pixels above the top and 36 puts it 6 above.
        if (!this.statusText.equals("") && GameScreen.activeId == -1) {
            int shiftX = 0;
            int x = GameCanvas.canvasWidth / 2 - GameCanvas.font.stringWidth(this.statusText) / 2;
            int y = 0;
            if (x < 5) {
                x = 5;
            }
            if (this.messageTimer < 0) {
                shiftX = this.messageTimer * 3;
            }
            if (this.messageTimer > 35) {
                y = (GameCanvas.fontLineHeight + 14) * (35 - this.messageTimer) / 5;
            }
            final String[] text = { "" };
            text[0] = this.statusText;
            this.game.drawFramedBox(graphics, -10, y, GameCanvas.canvasWidth + 30, GameCanvas.fontLineHeight + 14, -1, 16774320, 0);
            if (this.game.iconFrame != 0) {
                this.game.drawSpriteFrame(graphics, this.game.shapeTable[this.paths[1][this.game.iconSet]][this.game.iconFrame - 1], x + shiftX + 5, y + 8 + 8, this.game.frameCounter / 5, -1, null);
            }
            graphics.setColor(4722696);
            graphics.drawString(text[0], x + shiftX + 10 + 5, y + 8, 20);
        }
        if (this.mapView.paintBlink(graphics)) {}
        this.mapView.paintCurtain(graphics);
        this.mapView.paintLetterbox(graphics);
    }
    
    /**
     * Fills a rows by cols grid with random offsets from -9 to 9.
     */
    private byte[][] buildNoiseGrid(final int cols, final int rows) {
        final byte[][] grid = new byte[rows][cols];
        for (int row = 0; row < grid.length; ++row) {
            for (int col = 0; col < grid[0].length; ++col) {
                grid[row][col] = (byte)this.randomSigned(10);
            }
        }
        return grid;
    }
    
    /**
     * Battle background. On even flashCounter values a full-screen flash replaces everything else.
     * A slide started by setFade moves 40 pixels per step; on its last step a forward slide starts
     * 100 frames of black, and slideResult decides whether the background stays hidden afterwards.
     */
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
    
    /**
     * Starts a battle slide with its offset, number of steps, end state (a non-zero result hides
     * the background) and direction; any running blackout is cancelled.
     */
    void setFade(final int offset, final int steps, final int result, final boolean back) {
        this.slideOffset = (short)offset;
        this.slideSteps = (byte)steps;
        this.slideResult = (byte)result;
        this.slideBack = back;
        this.blackoutTimer = 0;
    }
    
    /**
     * Reads or writes one byte of a choice buffer; a negative bufferIndex means the current buffer
     * named in statBits slot 2. A missing buffer or out-of-range index reads as 7, and a write
     * returns 0.
     */
    byte choiceByte(int bufferIndex, final int index, final int value, final boolean write) {
        if (bufferIndex < 0) {
            bufferIndex = this.statBits(2, 0, false);
        }
        final byte[] choices = this.choiceBuffers[bufferIndex];
        if (choices == null) {
            return 7;
        }
        if (index >= 0 && index < choices.length) {
            if (choices == null) {
                return 0;
            }
            if (write) {
                choices[index] = (byte)value;
                return 0;
            }
            return choices[index];
        }
        else {
            return 7;
        }
    }
    
    /**
     * Packs small fields into statValues. Slots 0 to 3 are the bytes of statValues[1], with the
     * game phase in slot 0 and the current choice buffer in slot 2; higher slots are 16-bit halves
     * of statValues[2]. Java uses only the low five bits of a shift count, so slot 4 reaches the
     * low half and slot 5 the high half. Writing 12 to slot 0 clears bits 0 to 7 and sets 0x0C;
     * written values are not masked, so they must fit their field.
     */
    int statBits(final int slot, final int value, final boolean write) {
        int result = 0;
        if (write) {
            if (slot < 4) {
                final int shift = slot * 8;
                this.statValues[1] &= ~(255 << shift);
                this.statValues[1] |= value << shift;
            }
            else {
                final int shift = slot * 16;
                this.statValues[2] &= ~(65535 << shift);
                this.statValues[2] |= value << shift;
            }
        }
        else if (slot < 4) {
            result = (this.statValues[1] >> slot * 8 & 0xFF);
        }
        else {
            result = (this.statValues[2] >> slot * 16 & 0xFFFF);
        }
        return result;
    }
    
    /**
     * Quantity of an item: with inItemList, the count of the first bag entry matching code and
     * type, or 0 if none matches; otherwise the count held in battlefield.slots[code].
     */
    byte itemCount(final int code, final boolean inItemList, final int itemType) {
        byte quantity = 0;
        if (inItemList) {
            for (int i = 0; i < this.battlefield.items.size(); ++i) {
                final byte[] item = (byte[])this.battlefield.items.elementAt(i);
                if (code == item[0] && itemType == item[1]) {
                    return item[2];
                }
            }
            return quantity;
        }
        quantity = this.battlefield.slots[code][2];
        return quantity;
    }
    
    /**
     * Places the six battle slots in two mirrored columns of three around midX, with offset moving
     * them down. Slot 1 (and 4) is the front middle; slot 0 (and 3) sits one slot offset further
     * out and 0.9 of the row gap higher; slot 2 (and 5) sits 1.5 offsets out and one row gap
     * lower. With 24-pixel tiles, a gap of 48 and an offset of 24: midX 296; slots 1, 0 and 2 at x
     * 248, 224 and 212; slots 4, 3 and 5 at 344, 368 and 380.
     */
    protected void layoutBattleSlots(final int offset, final byte unusedFlag) {
        final int midX = 24 * GameScreen2.tileSize[0] / 2 + 8;
        final int midY = offset + 24 * GameScreen2.tileSize[0] / 2 + GameScreen2.tileSize[0] / 2 - 10;
        // Screens 208 pixels wide or less use a taller row gap of height / 7 + 4.
        if (GameCanvas.canvasWidth <= 208) {
            this.slotSpacingY = GameCanvas.canvasHeight / 7 + 4;
        }
        this.slotPositions = null;
        this.slotPositions = new short[8][2];
        int spacingX = this.slotSpacingX;
        int offsetX = this.slotOffsetX;
        int base = 0;
        for (int side = 0; side < 2; ++side) {
            if (side == 1) {
                base = 3;
                spacingX = -this.slotSpacingX;
                offsetX = -this.slotOffsetX;
            }
            this.slotPositions[1 + base][0] = (short)(midX - spacingX);
            this.slotPositions[1 + base][1] = (short)midY;
            this.slotPositions[0 + base][0] = (short)(this.slotPositions[1 + base][0] - offsetX);
            this.slotPositions[0 + base][1] = (short)(midY - this.slotSpacingY * 9 / 10);
            this.slotPositions[2 + base][0] = (short)(this.slotPositions[1 + base][0] - offsetX * 15 / 10);
            this.slotPositions[2 + base][1] = (short)(midY + this.slotSpacingY);
        }
    }
    
    /**
     * Changes every party creature's hp by percent of its max, negative in mode 1, capped at max;
     * a result below 0 becomes 1, while exactly 0 stays 0. Max 200 at -10 percent loses 20.
     */
    protected void healPartyPercent(final int id, final int mode, final int percent) {
        int amount = percent;
        if (mode == 1) {
            amount = -amount;
        }
        for (int i = 0; i < this.battlefield.effects.size(); ++i) {
            final Creature member = (Creature)this.battlefield.effects.elementAt(i);
            final int delta = amount * member.hp[2] / 100;
            member.hp[0] += delta;
            if (member.hp[0] > member.hp[2]) {
                member.hp[0] = member.hp[2];
            }
            else if (member.hp[0] < 0) {
                member.hp[0] = 1;
            }
        }
    }
    
    /**
     * Adds or removes party members. Mode 0 adds creature id at level, where 0 means the first
     * member's level. Mode 1 with id above 0 removes that member and, if no active slot is still
     * filled, moves the first reserve member into slot 0; mode 1 with id 0 or less removes
     * everyone.
     */
    protected void changeParty(final int id, int level, final int mode) {
        if (level == 0 && this.battlefield.effects.size() > 0) {
            level = ((Creature)this.battlefield.effects.elementAt(0)).state[5];
        }
        if (mode == 0) {
            this.game.renderer.addCreatures(this.battlefield.effects, id, level, 0, 0, true, 0);
        }
        else if (mode == 1) {
            if (id > 0) {
                final Creature member = this.game.renderer.findCreature(id, this.battlefield);
                for (int i = 0; i < this.partyIds.length; ++i) {
                    if (this.partyIds[i] == id) {
                        this.partyIds[i] = 0;
                        break;
                    }
                }
                this.game.renderer.releaseCreature(member, -1, -1);
                this.battlefield.effects.removeElement(member);
                boolean anyLeft = false;
                for (int i = 0; i < this.partyLimit; ++i) {
                    if (this.partyIds[i] > 0) {
                        anyLeft = true;
                    }
                }
                if (!anyLeft) {
                    for (int i = 0; i < this.partyIds.length; ++i) {
                        if (this.partyIds[i] > 0) {
                            this.partyIds[0] = this.partyIds[i];
                            this.partyIds[i] = 0;
                            break;
                        }
                    }
                }
            }
            else {
                for (int i = 0; i < this.partyIds.length; ++i) {
                    this.partyIds[i] = 0;
                }
                for (int i = 0; i < this.battlefield.effects.size(); ++i) {
                    final Creature member = (Creature)this.battlefield.effects.elementAt(i);
                    this.game.renderer.releaseCreature(member, -1, -1);
                }
                this.battlefield.effects.removeAllElements();
            }
        }
    }
    
    /**
     * Puts every ally and enemy back on the position of its slot, stats[12].
     */
    public void resyncPositions() {
        for (int i = 0; i < this.allyUnits.size(); ++i) {
            final Creature unit = (Creature)this.allyUnits.elementAt(i);
            unit.stats[0] = this.slotPositions[unit.stats[12]][0];
            unit.stats[1] = this.slotPositions[unit.stats[12]][1];
        }
        for (int i = 0; i < this.enemyField.effects.size(); ++i) {
            final Creature unit = (Creature)this.enemyField.effects.elementAt(i);
            unit.stats[0] = this.slotPositions[unit.stats[12]][0];
            unit.stats[1] = this.slotPositions[unit.stats[12]][1];
        }
    }
    
    /**
     * Uses item itemId on target. Category 4 items restore: 1 flat hp, 2 flat plus percent of max
     * hp, 3 flat to hp[1], 4 flat plus percent of hp[3], 8 percent of both; max 300, value 50 and
     * 10 percent give 80. Both pools are capped, and in battle the amount shows as a floating
     * number. Category 5 items are always spent, and effect 20 starts a buff of 10. Always returns
     * true.
     */
    public boolean applyEffect(final byte itemId, final Creature target, final boolean consume) {
        int amount = 0;
        final int category = GameCanvas.lookup(this.game.itemData, itemId, 1, 0, null, false);
        final int effectKind = GameCanvas.lookup(this.game.itemData, itemId, 2, 0, null, false);
        final int percent = GameCanvas.lookup(this.game.itemData, itemId, 3, 0, null, false);
        final int value = GameCanvas.lookup(this.game.itemData, itemId, 4, 0, null, false);
        if (category == 4) {
            switch (effectKind) {
                case 1: {
                    target.hp[0] += value;
                    amount = value;
                    break;
                }
                case 2: {
                    amount = value + target.hp[2] * percent / 100;
                    target.hp[0] += amount;
                    break;
                }
                case 3: {
                    target.hp[1] += value;
                    amount = value;
                    break;
                }
                case 4: {
                    amount = value + target.hp[3] * percent / 100;
                    target.hp[1] += amount;
                    break;
                }
                case 8: {
                    final int hpGain = target.hp[2] * percent / 100;
                    target.hp[0] += hpGain;
                    // For effect 8 the floating number shows only the hp[1] part.
                    amount = target.hp[3] * percent / 100;
                    target.hp[1] += amount;
                    break;
                }
                default:
                    break;
            }
            if (this.sceneMode == 2) {
                this.addText(0, (short)amount, (short)(target.stats[0] + this.cameraBox[6]), (short)(target.stats[1] + this.cameraBox[7] - target.hitHeight));
            }
            if (target.hp[0] > target.hp[2]) {
                target.hp[0] = target.hp[2];
            }
            if (target.hp[1] > target.hp[3]) {
                target.hp[1] = target.hp[3];
            }
            if (consume) {
                // A quantity of -1 takes one item from the bag.
                this.battlefield.addItem(itemId, 4, -1, 0);
            }
            target.state[48] = 3;
        }
        else if (category == 5) {
            this.battlefield.addItem(itemId, 5, -1, 0);
            if (effectKind == 20) {
                if (percent == 0) {
                    this.firstBuff = 10;
                }
                else if (percent == 1) {
                    this.secondBuff = 10;
                }
            }
        }
        return true;
    }
    
    /**
     * Counts one use of a skill, which levels up when its uses reach 10 + 30 * level squared: 10
     * at level 0, 40 at 1, 130 at 2, 280 at 3. Level 4 is the cap, and further uses keep counting
     * without levelling.
     */
    public void advanceLevelTick(final int skillId) {
        ++this.dataTable[skillId][1];
        final int needed = 10 + this.dataTable[skillId][0] * this.dataTable[skillId][0] * 30;
        if (this.dataTable[skillId][1] >= needed) {
            if (this.dataTable[skillId][0] == 4) {
                return;
            }
            ++this.dataTable[skillId][0];
            this.dataTable[skillId][1] = 0;
        }
    }
    
    /**
     * Sets up the shared cursorSprite as the effect of a skill cast by caster, with its shape
     * chosen by the kind in skill[14] (index 0 if none matches) and its routine from skill[15]. It
     * stands on the caster when onCaster is set, otherwise at cursorSlot, or at slot 1 or 4 by
     * leftSide when cursorSlot is negative; centerCursor overrides this with a point one slot gap
     * right of slot 1. It faces 1 from slots 0 to 2 and 3 from the others.
     */
    public void prepareSkillEffect(final BattleUnit caster, final boolean onCaster, final byte[] skill) {
        this.cursorSprite.stats[12] = caster.stats[12];
        this.cursorSprite.hp[3] = caster.hp[3];
        this.cursorSprite.hp[0] = 10;
        this.cursorSprite.moved = true;
        this.cursorSprite.dead = true;
        this.cursorSprite.layer = 6;
        this.cursorSprite.baseX = caster.baseX;
        this.cursorSprite.baseY = caster.baseY;
        int shapeIndex = 0;
        final byte effectKind = skill[14];
        for (int i = 0; i < this.game.indexTable.length; ++i) {
            if (effectKind == (this.game.indexTable[i] >> 4 & 0x3F)) {
                shapeIndex = i;
                break;
            }
        }
        final int animState = this.game.indexTable[shapeIndex];
        final short[][] frames = this.game.shapeTable[shapeIndex];
        final short[] tilePos = new short[2];
        this.toScreenCoords(caster.stats[0], caster.stats[1], tilePos, true);
        this.cursorSprite.placeAt(tilePos[0], tilePos[1], frames, animState, effectKind, effectKind);
        this.cursorSprite.state[22] = (byte)(this.game.indexTable[shapeIndex] >> 10 & 0x3F);
        if (onCaster) {
            this.cursorSprite.stats[0] = caster.stats[0];
            this.cursorSprite.stats[1] = caster.stats[1];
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
        final byte routine = skill[15];
        this.cursorSprite.assignRoutine(0, 0, routine);
        if (this.cursorSprite.stats[12] < 3) {
            this.cursorSprite.state[9] = 1;
        }
        else {
            this.cursorSprite.state[9] = 3;
        }
    }
    
    /**
     * True with a chance of percent out of 100: never at 0 or less, always at 100 or more.
     */
    boolean rollChance(final int percent) {
        boolean hit = false;
        if (this.randomInRange(1, 100) <= percent) {
            hit = true;
        }
        return hit;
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
    
    /**
     * Writes the save as a single record: the four save strings, saveData length and bytes,
     * flagsData, countdown, play time and recordValue, in the order loadGame reads them. Returns
     * true only when the record was added.
     */
    boolean saveGame() {
        boolean saved = false;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            for (int i = 0; i < GameScreen2.saveStrings.length; ++i) {
                dataOutputStream.writeUTF(GameScreen2.saveStrings[i]);
            }
            // The length is written as a single byte, so saveData must stay within 127 bytes to
            // read back correctly; flagsData is written without a length and depends on loadGame's
            // array having the same size.
            dataOutputStream.writeByte(this.game.saveData.length);
            dataOutputStream.write(this.game.saveData);
            dataOutputStream.write(this.game.flagsData);
            dataOutputStream.writeInt(this.game.countdown);
            dataOutputStream.writeInt(this.game.playTime);
            dataOutputStream.writeInt(this.recordValue);
            // The store is deleted and created anew, so it only ever holds this one record.
            try {
                RecordStore.deleteRecordStore(this.recordStoreName);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            dataOutputStream.close();
            final byte[] data = byteArrayOutputStream.toByteArray();
            final RecordStore store = RecordStore.openRecordStore(this.recordStoreName, true);
            try {
                store.addRecord(data, 0, data.length);
            }
            finally {
                store.closeRecordStore();
            }
            saved = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return saved;
    }
    
    /**
     * Reads each record in turn in saveGame's field order, so if several exist the last one wins.
     * flagsData is read into the existing array, which must already have the saved size. Errors
     * are printed and leave whatever was read up to that point.
     */
    void loadGame() {
        try {
            final RecordStore recordStore = RecordStore.openRecordStore(this.recordStoreName, true);
            for (int recordId = 1; recordId < recordStore.getNextRecordID(); ++recordId) {
                if (recordStore.getRecordSize(recordId) > 0) {
                    final byte[] record = recordStore.getRecord(recordId);
                    if (record != null) {
                        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record, 0, record.length);
                        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                        try {
                            for (int i = 0; i < GameScreen2.saveStrings.length; ++i) {
                                GameScreen2.saveStrings[i] = dataInputStream.readUTF();
                            }
                            final byte saveDataLength = dataInputStream.readByte();
                            this.game.saveData = new byte[saveDataLength];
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
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    
    /**
     * Handles New Game and Continue for the current slot, where a slot label longer than 3
     * characters counts as a save. New game asks before overwriting and returns 2 to start, or 0
     * when refused. Continue loads the slot: on success it recreates the effect sprite, enters
     * game mode at phase 4 and returns 1; on failure it stops the game and returns 1, or, when the
     * previous mode was 100, shows an error and returns 2. With no save it shows a prompt and
     * returns 2.
     */
    byte startGame(final boolean newGame) {
        final byte previousMode = GameCanvas.mode;
        this.game.currentStage = 0;
        if (newGame) {
            boolean startNew = false;
            if (GameScreen2.saveStrings[this.game.currentStage + 2].length() > 3) {
                final DialogPanel dialog = DialogPanel.getInstance(this);
                if (dialog.showYesNo(this.game.getText(4, 6), 2)) {
                    startNew = true;
                    GameScreen2.saveStrings[this.game.currentStage + 2] = this.strings[16];
                    this.saveGame();
                }
            }
            else {
                startNew = true;
            }
            if (startNew) {
                GameCanvas.mode = previousMode;
                this.game.resetInput();
                this.game.currentStage = 0;
                return 2;
            }
            return 0;
        }
        if (GameScreen2.saveStrings[this.game.currentStage + 2].length() > 3) {
            this.game.playSfx = true;
            byte result;
            if (!this.game.renderer.loadSlot(this.game.currentStage + 1)) {
                if (previousMode != 100) {
                    this.gameStopped = true;
                    return 1;
                }
                final DialogPanel dialog = DialogPanel.getInstance(this);
                dialog.showPrompt(this.game.getLine(this.game.strings[4], 2), null, 2);
                result = 2;
                GameCanvas.mode = previousMode;
            }
            else {
                result = 1;
                (this.cursorSprite = new BattleUnit(this)).initForKind(0);
                this.cursorSprite.dead = true;
                this.spawnLanes = new BattleUnit[3];
                GameCanvas.mode = GameCanvas.MODE_GAME;
                this.statBits(0, 4, true);
            }
            this.game.playSfx = false;
            this.game.resetInput();
            this.game.currentStage = 0;
            return result;
        }
        final DialogPanel dialog = DialogPanel.getInstance(this);
        dialog.showPrompt(this.game.getLine(this.game.strings[4], 10), null, 2);
        return 2;
    }
    
    /**
     * Draws two horizontal lines framing the text line at y, each pulled inward by lineInset.
     */
    void drawBar(final Graphics graphics, final int x1, final int y, final int x2) {
        final int midY = y + GameCanvas.font.getHeight() / 2;
        graphics.setColor(13948116);
        graphics.drawLine(x1, midY - GameCanvas.fontLineHeight / 2 + this.lineInset, x2, midY - GameCanvas.fontLineHeight / 2 + this.lineInset);
        graphics.drawLine(x1, midY + GameCanvas.fontLineHeight / 2 - this.lineInset, x2, midY + GameCanvas.fontLineHeight / 2 - this.lineInset);
    }
    
    /**
     * Experience for a level: 12 * level squared, reduced by reduction percent; level 5 with 20
     * percent off gives 300 * 80 / 100 = 240.
     */
    int expForLevel(final int level, final int reduction) {
        return (10 * level * level + 2 * level * level) * (100 - reduction) / 100;
    }
    
    /**
     * Drops a footprint at the last recorded spot once the player is more than 15 pixels across or
     * 11 down from it. Marks are stored only in moveMode 0, but the recorded spot moves either
     * way.
     */
    void trackMovement() {
        if (Math.abs(this.battlefield.stats[0] - this.lastTrailX) > 15 || Math.abs(this.battlefield.stats[1] - this.lastTrailY) > 11) {
            final short[] mark = new short[5];
            mark[0] = (short)this.lastTrailX;
            mark[1] = (short)this.lastTrailY;
            mark[2] = 0;
            mark[3] = this.battlefield.state[9];
            mark[4] = 0;
            if (GameScreen2.moveMode == 0) {
                this.trailList.addElement(mark);
            }
            this.lastTrailX = this.battlefield.stats[0];
            this.lastTrailY = this.battlefield.stats[1];
        }
    }
    
    /**
     * Ages the oldest footprint each frame and puts the big image for that age into the footprint
     * image slot. A mark moves 4 animations on at age 1 and is removed at age 12, and no more than
     * 15 are kept. Only the oldest mark ages, so marks fade one after another.
     */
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
    
    /**
     * Draws each footprint at frame 0 of the animation given by facing plus offset, moved by the
     * camera and shake offsets.
     */
    protected void drawTrail(final Graphics graphics) {
        if (this.trailList.size() == 0) {
            return;
        }
        if (this.trailSprite == -1) {
            return;
        }
        for (int i = 0; i < this.trailList.size(); ++i) {
            final short[] mark = (short[])this.trailList.elementAt(i);
            this.game.drawSpriteFrame(graphics, this.game.shapeTable[this.paths[1][this.trailSprite]][mark[3] + mark[4]], mark[0] + this.mapView.shakeOffsetX + this.cameraBox[6], mark[1] + this.mapView.shakeOffsetY + this.cameraBox[7], 0, -1, null);
        }
    }
    
    /**
     * Polls one key and reports whether it is the numeric key for digit; digits outside 0 to 9
     * give false. Every call polls again.
     */
    boolean isKeyPressed(final int digit) {
        final int keyCode = this.game.pollKey();
        switch (digit) {
            case 0: {
                if (keyCode == Canvas.KEY_NUM0) {
                    return true;
                }
                break;
            }
            case 1: {
                if (keyCode == Canvas.KEY_NUM1) {
                    return true;
                }
                break;
            }
            case 2: {
                if (keyCode == Canvas.KEY_NUM2) {
                    return true;
                }
                break;
            }
            case 3: {
                if (keyCode == Canvas.KEY_NUM3) {
                    return true;
                }
                break;
            }
            case 4: {
                if (keyCode == Canvas.KEY_NUM4) {
                    return true;
                }
                break;
            }
            case 5: {
                if (keyCode == Canvas.KEY_NUM5) {
                    return true;
                }
                break;
            }
            case 6: {
                if (keyCode == Canvas.KEY_NUM6) {
                    return true;
                }
                break;
            }
            case 7: {
                if (keyCode == Canvas.KEY_NUM7) {
                    return true;
                }
                break;
            }
            case 8: {
                if (keyCode == Canvas.KEY_NUM8) {
                    return true;
                }
                break;
            }
            case 9: {
                if (keyCode == Canvas.KEY_NUM9) {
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
    public static final void drawWavyImage(final Graphics graphics, final int part, final int total, final int orientation, final Image image, final int x, final int y, final int waves) {
        int width;
        int height;
        // A non-zero orientation swaps width and height and draws columns instead of rows.
        if (orientation == 0) {
            width = image.getWidth();
            height = image.getHeight();
        }
        else {
            height = image.getWidth();
            width = image.getHeight();
        }
        final int lines = height / 1;
        // The revealed width grows with part / total while the wave amplitude shrinks, reaching 0
        // when part equals total. Width 100 with part 1 of 4 gives a 25-pixel strip, amplitude 18
        // and a phase starting at 90 degrees. The clip is left at the last line drawn, so callers
        // must reset it.
        final int visibleWidth = width * part / total;
        final int halfWidth = width / 2;
        final int amplitude = width * (total - part) / (total * 4);
        final int angleStep = 360 * waves / lines;
        int angle = 360 * part / total;
        for (int line = 0; line < lines; ++line) {
            // sine returns values scaled by 256, so >> 8 turns the shift back into pixels.
            final int shift = amplitude * sine(angle) >> 8;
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
    
    /**
     * Rounds to the nearest table entry with (degrees + 2) / 5, so 47 degrees reads entry 9, which
     * is 181, about 0.707 of 256; only 0 to 90 degrees is valid.
     */
    private static int sineLookup(final int degrees) {
        return GameScreen2.sineTable[(degrees + (GameScreen2.sineStep >> 1)) / GameScreen2.sineStep];
    }
    
    /**
     * Sine in degrees scaled by 256, folding any angle into 0 to 90 by symmetry: 200 degrees gives
     * -sineLookup(20) = -88.
     */
    public static int sine(final int degrees) {
        final int angle = degrees % 360;
        if (angle < 0) {
            return -sine(-angle);
        }
        if (angle <= 90) {
            return sineLookup(angle);
        }
        if (angle <= 180) {
            return sineLookup(180 - angle);
        }
        if (angle <= 270) {
            return -sineLookup(angle - 180);
        }
        return -sineLookup(360 - angle);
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
        // Collision tiles are 24 by 24 pixels; the constructor relies on this when it computes
        // centerX.
        GameScreen2.tileSize = new byte[] { 24, 24 };
        // Maps a direction index to a unit step: 0 is +y, 1 is +x, 2 is -y, 3 is -x.
        GameScreen2.directions = new byte[][] { { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 } };
        GameScreen2.globalFlag = 0;
        GameScreen2.frameTick = 0;
        GameScreen2.saveStrings = new String[4];
        GameScreen2.graphicsCache = null;
        sineTable = new int[] { 0, 22, 44, 66, 88, 108, 128, 147, 165, 181, 196, 210, 222, 232, 241, 247, 252, 255, 256 };
        // With 19 table entries the step is 90 / 18 = 5 degrees.
        sineStep = 90 / (GameScreen2.sineTable.length - 1);
    }
}
