/*
 * Runs the modal dialogs of the game and draws them: prompts, yes/no questions, option lists, a
 * two-digit number picker and several full-screen text effects. Callers use a wrapper such as
 * showPrompt or askOption, which turns off the screen's autoPanel and calls runDialog. runDialog
 * sizes the box for the display mode and plays that mode's intro animation, then loops on input,
 * refreshing the screen every 50 ms until an exit value is set. While the dialog is open, the
 * screen's repaint calls draw, which reads the static mode, textLines and fadeAlpha together with
 * the instance layout fields. That is why runDialog sets these fields before its first refresh and
 * clears them before it returns.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A single shared instance, created by getInstance, holds the layout and animation state of the
 * dialog that is currently open.
 */
public class DialogPanel {
	protected GameCanvas screen;

	/**
	 * Game state that the dialog reads and writes: the string table, map id, redraw flags,
	 * cutscene flags and the number-entry limit maxValue.
	 */
	protected GameScreen2 state;
	/**
	 * Wrapped lines of the current message. They are static so the drawing code can reach them;
	 * runDialog sets them to null when it finishes.
	 */
	public static String[] textLines = null;
	/**
	 * Display mode of the open dialog, which selects both the layout branch in runDialog and the
	 * drawing branch in draw. It is reset to 0 on close.
	 */
	public static byte mode = 0;
	/**
	 * Set to 1 or 2 by the confirm and cancel keys. A value of 2 ends the input loop at once and
	 * is cleared to 0 when it does.
	 */
	public static byte exitCode = 0;
	/**
	 * Number shown by the picker, recomputed as tens * 10 + ones at the start of every draw.
	 */
	protected static int selectedValue = 0;
	/**
	 * 0 while the tens digit is being edited and 1 while the ones digit is; left and right keys
	 * toggle it.
	 */
	protected static byte editingOnes = 0;
	/**
	 * Digits of the number picker. runDialog starts them at 0 and 1, so the picker opens on 01 and
	 * never shows 00.
	 */
	protected byte tens = 0;
	protected byte ones = 0;
	protected byte spareByte = 0;
	/**
	 * Copy of the screen's debugCode taken in showPrompt; draw writes it back on every frame.
	 */
	protected byte savedStyle = 0;
	/**
	 * When true, draw adds the pair of yes/no sprites below the box.
	 */
	protected boolean yesNoMode;
	/**
	 * Options of the list in modes 0 and 11. When it is non-null at close, runDialog packs
	 * selectedIndex into the return value.
	 */
	private String[] options = null;
	private short width;
	private short height;
	/**
	 * Height of the framed box, which can differ from height, the height of the text area.
	 */
	private short boxHeight;
	/**
	 * Y coordinate of the box, chosen per mode in runDialog.
	 */
	private short top;
	/**
	 * Horizontal scroll in pixels for the vertical-text mode 4. It grows by one each frame.
	 */
	private short scrollPos;
	/**
	 * Flag byte from the caller. Bits 0x1, 0x2 and 0x4 decide which exit value the confirm and
	 * cancel keys produce.
	 */
	private byte optionFlags;
	/**
	 * Highlighted option index, moved by the arrow keys in the input loop.
	 */
	static byte selectedIndex;
	private short[] icons = null;
	public static int fadeAlpha = 0;
	public String title = "";
	/**
	 * Index of the last line revealed by presentList; drawWrappedText shows the lines that end at
	 * it.
	 */
	private int cursor = 0;
	/**
	 * Running count of characters revealed so far, adding each line's length plus one.
	 */
	public short textOffset = 0;
	/**
	 * In mode 15, the index of the line that is currently fading in. Lines before it are drawn
	 * solid.
	 */
	private short lastIndex;
	/**
	 * Copies of textLines after prepareLines has carried open colour codes onto following lines.
	 * drawWrappedText reads these.
	 */
	private String[] wrappedLines = null;
	/**
	 * Reaches 100 when the text is ready. draw leaves out the box contents while it is below 100.
	 */
	public byte progress;
	public byte speed = 0;
	private static DialogPanel instance;
	/**
	 * Code passed to state.actionForKey in mode 13 to find the single key that closes the dialog.
	 */
	byte selectCode = -1;
	byte rowOffset = -1;
	/**
	 * Current height of the mode 1 frame while it grows. It and the three fields below are reset
	 * to these starting values whenever confirm or cancel is pressed.
	 */
	int slideStep = 21;
	int slideWidth = GameCanvas.canvasWidth - 38 - 48;
	int slideX = 48;
	int slideY = GameCanvas.canvasHeight - 40;

	/**
	 * Private so that only getInstance creates it. screen is taken from the state's game field.
	 */
	private DialogPanel(GameScreen2 state) {
		this.state = state;
		this.screen = state.game;
		this.yesNoMode = false;
	}

	/**
	 * The state passed on the first call is the one kept; later arguments are ignored once the
	 * instance exists.
	 */
	public static DialogPanel getInstance(GameScreen2 state) {
		if (instance == null)
			instance = new DialogPanel(state);
		return instance;
	}

	/**
	 * Drops the icon, options and line arrays; it leaves mode and the number picker as they are.
	 */
	public void reset() {
		this.icons = null;
		this.options = null;
		textLines = null;
		this.wrappedLines = null;
	}

	/**
	 * Shows a message that the player dismisses. Flags 8 have none of the low three bits set, so
	 * confirm and cancel both end it with exit 4, and the result is discarded.
	 */
	void showPrompt(String text, short[] iconFrame, int displayMode) {
		this.yesNoMode = false;
		// Unless fastMode is on, modes below 6 select screen style 5 and other modes select 27.
		// The value is then saved so draw can restore it each frame.
		if (!this.screen.fastMode) {
			if (displayMode < 6)
				this.screen.debugCode = 5;
			else
				this.screen.debugCode = 27;
		}
		this.savedStyle = this.screen.debugCode;
		this.screen.autoPanel = false;
		runDialog(text, 8, 0, null, iconFrame, displayMode);
		this.screen.autoPanel = true;
		// After closing during normal play and outside map 33, sets redraw bit 1 and repaints once
		// so the box does not stay on screen.
		if ((GameCanvas.mode == GameCanvas.MODE_GAME) && (this.state.mapId != 33)) {
			this.state.redrawFlags |= 1;
			this.screen.refreshScreen();
		}
	}

	/**
	 * Same as showPrompt, but records a key code for mode 13 and does not change the screen style.
	 */
	void showPromptWithCode(String text, short[] iconFrame, int displayMode, int code) {
		this.selectCode = (byte) code;
		this.yesNoMode = false;
		this.screen.autoPanel = false;
		runDialog(text, 8, 0, null, iconFrame, displayMode);
		this.screen.autoPanel = true;
		if ((GameCanvas.mode == GameCanvas.MODE_GAME) && (this.state.mapId != 33)) {
			this.state.redrawFlags |= 1;
			this.screen.refreshScreen();
		}
	}

	/**
	 * Flags 11 (0x8 | 0x2 | 0x1) make confirm return 1 and cancel return 2. No options are passed,
	 * so nothing is shifted in, and only exit 1 counts as yes.
	 */
	boolean showYesNo(String text, int displayMode) {
		this.yesNoMode = true;
		this.screen.autoPanel = false;
		boolean result = runDialog(text, 11, 0, null, null, displayMode) == 1;
		this.screen.autoPanel = true;
		return result;
	}

	/**
	 * Display mode 0 stores the items as a list whose title is the message.
	 */
	int showChoice(String text, String[] items) {
		this.screen.autoPanel = false;
		int result = runDialog(text, 11, 0, items, null, 0);
		this.screen.autoPanel = true;
		// The low byte is the exit value and the next byte is the index. For example, confirming
		// on the third item returns (2 << 8) | 1 = 513, and this method turns that into 2.
		if ((result & 0xFF) != 1)
			return -1;
		return result >> 8;
	}

	/**
	 * Three-option question in display mode 11, with labels taken from the string table by
	 * choiceType. A choiceType other than 0, 1 or 2 leaves the result at 0, so the method returns
	 * -1.
	 */
	public int askOption(String text, int choiceType) {
		this.yesNoMode = false;
		// Starts the mode 11 menu highlight at the first item.
		this.screen.menuCursor = 0;
		this.screen.autoPanel = false;
		int result = 0;
		if (choiceType == 0) {
			result = runDialog(text, 3, 0, new String[] { this.state.strings[129], this.state.strings[130], this.state.strings[131] }, null, 11);
		}
		else if (choiceType == 1) {
			result = runDialog(text, 3, 0, new String[] { this.state.strings[151], this.state.strings[130], this.state.strings[131] }, null, 11);
		}
		else if (choiceType == 2) {
			result = runDialog(text, 3, 0, new String[] { this.state.strings[152], this.state.strings[153], this.state.strings[131] }, null, 11);
		}
		this.screen.autoPanel = true;
		if ((result & 0xFF) != 1)
			return -1;
		return result >> 8;
	}

	// Returns the exit code in the low byte and, when options were given, the chosen index in the next byte.
	int runDialog(String message, int flags, int timeout, String[] options, short[] icons, int displayMode) {
		// The fields written here are read by draw during the refreshes below. They must all be
		// set before the first refreshScreen call.
		mode = (byte) displayMode;
		this.tens = 0;
		this.ones = 1;
		// Each dialog opens the number picker on 01 with the ones digit selected.
		editingOnes = 1;
		this.width = (short) (GameCanvas.canvasWidth - 16);
		this.icons = icons;
		this.optionFlags = (byte) flags;
		switch (displayMode) {
		case 0:
		case 5:
			// Modes 0 and 5 use the full width less 36 px and wrap text 15 px narrower than that.
			// The height is at least boxHeight, which may still hold the value from the previous
			// dialog.
			this.width = (short) (GameCanvas.canvasWidth - 36);
			textLines = this.screen.wrapText(message, this.width - 15, true, 0, true);
			this.height = (short) Math.max(textLines.length * this.screen.fontLineHeight, this.boxHeight);
			break;
		case 1:
		case 6:
		case 7:
		case 8:
		case 9:
			// Mode 1 is two lines tall and 85% of the width. Modes 6 to 9 are four lines tall and
			// 75% of the width, up to 360 px. For example, on a 240 px canvas mode 1 is 204 px
			// wide and mode 6 is 180 px wide.
			this.boxHeight = (short) (2 * this.screen.fontLineHeight + 18);
			this.width = (short) (GameCanvas.canvasWidth * 85 / 100);
			if (displayMode > 1) {
				this.boxHeight = (short) (4 * this.screen.fontLineHeight);
				this.width = (short) (GameCanvas.canvasWidth * 75 / 100);
				if (this.width > 360) {
					this.width = 360;
				}
			}
			textLines = this.screen.wrapText(message, this.width - 15, true, 0, true);
			this.height = (short) Math.max(textLines.length * this.screen.fontLineHeight + 8, this.boxHeight);
			// Queues the four sliding effects for mode 1 only once. Clearing renderer.active stops
			// the next dialog from adding them again until something sets it back.
			if ((displayMode == 1) && (this.screen.renderer.active)) {
				this.screen.renderer.addEffect(6, 0, GameCanvas.canvasHeight - this.boxHeight, 0, 90, 5, 0, 4, 1, GameCanvas.canvasWidth, null);
				this.screen.renderer.addEffect(7, -200, GameCanvas.canvasHeight - this.boxHeight, 0, 90, 5, 0, 4, 1, GameCanvas.canvasWidth, null);
				this.screen.renderer.addEffect(8, 0, GameCanvas.canvasHeight - 2, 0, 90, -5, 0, 4, 1, GameCanvas.canvasWidth, null);
				this.screen.renderer.addEffect(9, 200, GameCanvas.canvasHeight - 2, 0, 90, -5, 0, 4, 1, GameCanvas.canvasWidth, null);
				this.screen.renderer.active = false;
			}
			break;
		case 2:
		case 14:
			// Mode 2 is at most three lines: the text height, plus one more line when a subtitle
			// and a title are present, is clipped to 3 lines plus 16 px, and boxHeight follows it.
			this.boxHeight = (short) (3 * this.screen.fontLineHeight + 16);
			this.width = (short) (GameCanvas.canvasWidth * 8 / 10);
			if (this.width > 176) {
				this.width = 176;
			}
			textLines = this.screen.wrapText(message, this.width - 25, true, 0, true);
			if (this.state.hasSubtitle) {
				if (this.title.equals("")) {
					this.height = (short) (textLines.length * this.screen.fontLineHeight + 20);
				}
				else {
					this.height = (short) (textLines.length * this.screen.fontLineHeight + 20 + this.screen.fontLineHeight);
				}
			}
			else {
				this.height = (short) (textLines.length * this.screen.fontLineHeight + 20);
			}
			if (this.height > this.boxHeight) {
				this.height = this.boxHeight;
			}
			this.boxHeight = this.height;
			break;
		case 3:
			this.width = (short) (GameCanvas.canvasWidth - 16);
			textLines = this.screen.wrapText(message, this.width, true, 0, true);
			this.height = (short) (textLines.length * this.screen.fontLineHeight);
			break;
		case 4:
			// The text in mode 4 runs vertically, so it is wrapped against the canvas height. The
			// height comes from the character count of the first line at fontLineHeight + 2 per
			// character.
			this.width = (short) (GameCanvas.canvasHeight - this.screen.fontLineHeight);
			textLines = this.screen.wrapText(message, this.width, true, 0, false);
			this.height = (short) (textLines[0].length() * (this.screen.fontLineHeight + 2));
			break;
		case 10:
		case 11:
			// Modes 10 and 11 size the box to the first wrapped line plus a fifth of the canvas
			// width, capped at 176 px.
			this.boxHeight = (short) (this.screen.fontLineHeight + 15);
			textLines = this.screen.wrapText(message, this.width, true, 0, true);
			this.width = (short) (this.screen.font.stringWidth(textLines[0]) + GameCanvas.canvasWidth / 5);
			if (this.width > 176) {
				this.width = 176;
			}
			this.height = (short) Math.max(textLines.length * this.screen.fontLineHeight + 15, this.boxHeight);
			break;
		case 12:
			// Mode 12 is a fixed five-line box that leaves 160 px of the width free, with its x
			// position set in draw.
			this.width = (short) (GameCanvas.canvasWidth - 160);
			this.boxHeight = (short) (5 * this.screen.fontLineHeight + 25);
			this.height = this.boxHeight;
			textLines = this.screen.wrapText(message, this.width, true, 0, true);
			break;
		case 13:
			this.width = (short) (GameCanvas.canvasWidth * 8 / 10);

			if (this.width > 176) {
				this.width = 176;
			}
			textLines = this.screen.wrapText(message, this.width - 25, true, 0, true);
			this.height = (short) (textLines.length * this.screen.fontLineHeight + 20);
			this.boxHeight = this.height;
			break;
		case 15:
			this.width = (short) (GameCanvas.canvasWidth - 6);
			textLines = this.screen.wrapText(message, this.width, true, 0, true);
			this.height = (short) (textLines.length * this.screen.fontLineHeight);
		}

		// Any of the low three flag bits reserves an extra half line for the key icons under the
		// text.
		if ((this.optionFlags & 0x7) != 0) {
			this.height = (short) (this.height + this.screen.fontLineHeight / 2);
		}
		// A list in mode 0 replaces the text layout: the height is one line per option, and the
		// width is the first option's width plus an eighth of the canvas.
		if ((options != null) && (displayMode == 0)) {
			this.options = options;
			this.title = message;
			this.height = (short) (options.length * this.screen.fontLineHeight);
			this.boxHeight = (short) (options.length * this.screen.fontLineHeight + 10);
			this.width = (short) (this.screen.font.stringWidth(this.options[0]) + GameCanvas.canvasWidth / 8);
		}
		if ((options != null) && (displayMode == 11)) {
			this.options = options;
		}
		// Limits the text area to two thirds of the screen and stores the number of hidden lines
		// as the scroll range. For example, with a 320 px canvas (limit 213) and 20 px lines, a
		// 260 px text gives (260 - 213) / 20 = 2 lines of scroll, or 4 when a flag bit reserved
		// the icon row.
		if (this.height > 2 * GameCanvas.canvasHeight / 3) {
			this.screen.subMenuMax = ((this.height - 2 * GameCanvas.canvasHeight / 3) / this.screen.fontLineHeight);
			this.height = (short) (2 * GameCanvas.canvasHeight / 3);
			if ((this.optionFlags & 0x7) != 0)
				this.screen.subMenuMax += 2;
		}
		else {
			this.screen.subMenuMax = 0;
		}
		int exit = 0;
		this.screen.menuCursor = 0;
		selectedIndex = 0;
		// Default position: bottom-aligned with a 4 px margin. The cases below override it.
		this.top = (short) (GameCanvas.canvasHeight - this.height - 4);
		switch (displayMode) {
		case 0:
			this.top = (short) (GameCanvas.canvasHeight - this.boxHeight);
			break;
		case 1:
			this.top = (short) (GameCanvas.canvasHeight - this.boxHeight);
			// presentList blocks here, revealing the text page by page, before the input loop
			// starts.
			this.progress = 100;
			presentList(textLines, this.boxHeight, false, this.width, this.top, displayMode);
			break;
		case 2:
		case 6:
		case 7:
		case 8:
		case 9:
		case 12:
			this.top = (short) (GameCanvas.canvasHeight / 2 - this.height / 2);
			this.progress = 100;
			presentList(textLines, this.height, false, this.width, this.top, displayMode);
			break;
		case 3:
			this.top = (short) (GameCanvas.canvasHeight - GameCanvas.canvasHeight / 4);
			// Grows the inset one pixel every 10 ms up to half a line, then shrinks it back. On
			// maps where isCutsceneMap is false, no key is polled during this animation.
			while ((this.state.lineInset < this.screen.fontLineHeight / 2) && ((!this.state.isCutsceneMap(this.state.mapId)) || (!checkCancel(this.screen.pollKey())))) {
				this.state.lineInset += 1;
				this.screen.refreshScreen();
				this.screen.pause(10);
			}
			while ((this.state.lineInset > 0) && (!this.state.cutsceneSkip) && ((!this.state.isCutsceneMap(this.state.mapId)) || (!checkCancel(this.screen.pollKey())))) {
				this.state.lineInset -= 1;
				this.screen.refreshScreen();
				this.screen.pause(10);
			}
			this.state.lineInset = 0;
			// A skip in a cutscene closes the dialog without waiting for input.
			if (this.state.cutsceneSkip) {
				exit = 1;
			}
			break;
		case 4:
			this.top = (short) (GameCanvas.canvasHeight / 2 - this.height / 2);
			this.scrollPos = 0;
			// Scrolls until the last column has travelled half a screen. For example, 3 columns
			// with charWidth 10 on a 240 px canvas need 3 * 15 + 120 = 165 steps of 60 ms.
			int scrollTarget = textLines.length * (this.screen.charWidth + this.screen.charWidth / 2) + GameCanvas.canvasWidth / 2;
			// Set before the loop, so pressing key -7 to end scrolling early still closes the
			// dialog.
			exit = 1;
			while (this.scrollPos < scrollTarget) {
				this.scrollPos = (short) (this.scrollPos + 1);
				this.state.redrawFlags |= 1;
				if (this.screen.pollKey() == -7)
					break;
				this.screen.refreshScreen();
				this.screen.pause(60);
			}
			if (this.state.cutsceneSkip)
				break;
			fadeAlpha = 0;
			this.screen.pause(200);

			break;
		case 5:
			fadeAlpha = 0;
			// Mode 5 lasts three seconds of wall-clock time, and updateFade derives the alpha from
			// the same timestamp.
			this.state.timeStamp = System.currentTimeMillis();
			while ((System.currentTimeMillis() - this.state.timeStamp < 3000L) && ((!this.state.isCutsceneMap(this.state.mapId)) || (!checkCancel(this.screen.pollKey())))) {
				updateFade();
				this.screen.refreshScreen();
				this.screen.pause(40);
			}
			fadeAlpha = 0;
			exit = 1;
			break;
		case 10:
			this.top = (short) (GameCanvas.canvasHeight / 2 - this.height / 2);
			this.progress = 100;
			// Mode 10 shows its text, holds it for 200 ms and closes without input.
			presentList(textLines, this.boxHeight, false, this.width, this.top, displayMode);
			this.screen.refreshScreen();
			this.screen.pause(200);
			exit = 1;
			break;
		case 11:
			this.top = (short) (GameCanvas.canvasHeight / 2 - this.height / 2);
			this.progress = 100;
			presentList(textLines, this.boxHeight, false, this.width, this.top, displayMode);
			break;
		case 13:
			this.top = (short) (GameCanvas.canvasHeight / 2 - this.height / 2);
			this.progress = 100;
			prepareLines(textLines);
			int keyMatched = 0;
			// Closes only on the key that actionForKey maps from selectCode. All other keys are
			// ignored while the frame and stat counters keep running.
			while (keyMatched == 0) {
				if (this.screen.pollKey() == this.state.actionForKey(this.selectCode)) {
					keyMatched = 1;
					this.screen.resetInput();
				}
				this.screen.frameCounter += 1;
				this.state.statValues[0] += 1;
				this.state.redrawFlags |= 1;
				this.screen.refreshScreen();
				this.screen.pause(50);
			}
			exit = 1;
			break;
		case 14:
			break;
		case 15:
			// Lines are revealed one at a time, each fading from 250 down in steps of 10 every 40
			// ms, which is about one second per line. A cutscene skip ends the reveal.
			this.top = (short) (this.height / 2);
			int j = 0;
			while (j < textLines.length) {
				fadeAlpha = 250;
				this.lastIndex = (byte) j;
				while ((fadeAlpha > 0) && ((!this.state.isCutsceneMap(this.state.mapId)) || (!checkCancel(this.screen.pollKey())))) {
					fadeAlpha -= 10;
					this.screen.refreshScreen();
					this.screen.pause(40);
				}
				if (this.state.cutsceneSkip)
					break;
				j++;
			}
			fadeAlpha = 0;
			this.screen.pause(150);
			exit = 1;
		}

		// presentList sets dialogAborted when a page is skipped in mode 1; this ends the dialog
		// without entering the input loop.
		if (this.state.dialogAborted) {
			exit = 1;
		}
		int timer = 0;
		this.screen.resetInput();
		// Runs until a key handler sets exit, or the cancel path breaks out through exitCode.
		// Every pass repaints and waits 50 ms.
		while (exit == 0) {
			int key = this.screen.pollKey();
			// While the state has queued commands, mode 11 takes its key from them instead of the
			// keypad.
			if ((this.state.commandDelay >= 0) && (displayMode == 11)) {
				key = this.state.nextCommand();
			}
			if (displayMode == 1) {
				this.screen.renderer.updateEffects();
			}
			if (key != 0) {
				if (options != null) {
					if (displayMode == 11) {
						selectedIndex = (byte) GameCanvas.moveSelection(selectedIndex, options.length, key, 5);

						this.screen.menuCursor = selectedIndex;
					}
					else {
						selectedIndex = (byte) GameCanvas.moveSelection(selectedIndex, options.length, key, 6);
					}
					// While the list is taller than the visible area, moving the highlight also
					// advances menuCursor so the chosen row stays in view.
					if ((this.screen.subMenuMax > 0) && (options.length - selectedIndex > this.screen.subMenuMax - this.screen.menuCursor)) {
						this.screen.menuCursor = ((short) (this.screen.menuCursor + 1));
					}
				}
				else if (this.screen.subMenuMax > 0) {
					this.screen.menuCursor = GameCanvas.moveSelection(this.screen.menuCursor, this.screen.subMenuMax, key, 2);
				}
				if ((displayMode >= 6) && (displayMode != 11)) {
					// Number entry: two digits edited one at a time
					switch (key) {
					case -8:
					case -7:
						exit = 2;
						exitCode = (byte) exit;
						break;
					case -6:
					case -5:
					case Canvas.KEY_NUM5:
						exit = 1;
						exitCode = (byte) exit;
						break;
					case -4:
					case -3:
					case -2:
					case -1:
					case Canvas.KEY_NUM2:
					case Canvas.KEY_NUM4:
					case Canvas.KEY_NUM6:
					case Canvas.KEY_NUM8:
						// Up adds one to the selected digit; when the ones digit passes 9 it
						// carries into tens. Going over maxValue wraps to 01. For example, with
						// maxValue 25, up on 25 gives 26, which becomes 01.
						if ((key == -1) || (key == Canvas.KEY_NUM2)) {
							if (editingOnes == 0) {
								this.tens = (byte) (this.tens + 1);
							}
							else {
								this.ones = (byte) (this.ones + 1);
								if (this.ones > 9) {
									this.ones = 0;
									this.tens = (byte) (this.tens + 1);
								}
							}
							if (this.tens * 10 + this.ones > this.state.maxValue) {
								this.tens = 0;
								this.ones = 1;
							}
						}
						else if ((key == -2) || (key == Canvas.KEY_NUM8)) {
							// Down on the ones digit from 01 wraps to maxValue: for example, with
							// maxValue 25, 01 becomes 25. Any result above maxValue is clamped to
							// it.
							if (editingOnes == 0) {
								this.tens = (byte) (this.tens - 1);
								if (this.tens < 0) {
									this.tens = (byte) (this.state.maxValue / 10);
								}
							}
							else {
								this.ones = (byte) (this.ones - 1);
								if (this.ones <= 0) {
									if (this.tens == 0) {
										this.tens = (byte) (this.state.maxValue / 10);
										this.ones = (byte) (this.state.maxValue % 10);
									}
									else if (this.ones < 0) {
										this.ones = 9;
										if (this.tens * 10 + this.ones > this.state.maxValue) {
											this.ones = (byte) (this.state.maxValue % 10);
										}
									}
								}
							}
							if (this.tens * 10 + this.ones > this.state.maxValue) {
								this.tens = (byte) (this.state.maxValue / 10);
								this.ones = (byte) (this.state.maxValue % 10);
							}
						}
						else {
							// Left and right keys switch which digit the arrows edit.
							editingOnes = (byte) ((editingOnes == 0) ? 1 : 0);
						}
						// Keeps the picker at 1 or more.
						if (this.tens * 10 + this.ones == 0) {
							this.tens = 0;
							this.ones = 1;
						}
					}
					this.screen.resetInput();
				}
				else {
					// Outside number entry, the result depends on the flag bits. With none of the
					// low three bits set, either key gives 4. Bit 0x2 makes cancel give 2, bit 0x1
					// makes confirm give 1, and bit 0x4 makes either key give 4.
					switch (key) {
					case -8:
					case -7:
						this.slideStep = 21;
						this.slideWidth = (GameCanvas.canvasWidth - 38 - 48);
						this.slideX = 48;
						this.slideY = (GameCanvas.canvasHeight - 40);
						exitCode = 2;
						if ((this.optionFlags & 0x7) == 0)
							exit = 4;
						if ((this.optionFlags & 0x2) == 2)
							exit = 2;
						else if ((this.optionFlags & 0x4) == 4)
							exit = 4;
						if (displayMode == 11) {
							this.screen.menuCursor = 2;
						}
						break;
					case -6:
					case -5:
					case Canvas.KEY_STAR:
					case Canvas.KEY_NUM5:
						this.slideStep = 21;
						this.slideWidth = (GameCanvas.canvasWidth - 38 - 48);
						this.slideX = 48;
						this.slideY = (GameCanvas.canvasHeight - 40);
						exitCode = 1;
						if ((this.optionFlags & 0x7) == 0)
							exit = 4;
						if ((this.optionFlags & 0x1) == 1)
							exit = 1;
						if ((this.optionFlags & 0x4) == 4)
							exit = 4;
						break;
					}

					this.screen.resetInput();
				}
			}
			// A cancel ends the loop right away, even when the flags left exit at 0, in which case
			// 0 is returned.
			if (exitCode == 2) {
				exitCode = 0;
				break;
			}
			this.state.redrawFlags |= 1;
			this.state.statValues[0] += 1;
			this.screen.refreshScreen();
			this.screen.pause(50);

			this.screen.frameCounter += 1;
			if (displayMode < 6) {
				timer++;
				// Automatic close after timeout frames of about 50 ms, only in modes below 6 and
				// only when bit 0x4 is set or the flags are 0.
				if ((timeout > 0) && (timer > timeout) && (((this.optionFlags & 0x4) == 4) || (this.optionFlags == 0))) {
					exit = 1;
				}
			}
		}
		this.screen.resetInput();
		this.icons = null;
		// Packs the option index above the exit byte, which showChoice and askOption unpack.
		if (this.options != null) {
			exit |= selectedIndex << 8;
		}
		// Clears the shared drawing state so later repaints do not show this dialog.
		textLines = null;
		mode = 0;
		this.wrappedLines = null;
		this.title = "";
		this.options = null;
		fadeAlpha = 0;
		return exit;
	}

	/**
	 * Only on a cutscene map does key -7 count as a skip. It then raises cutsceneSkip, which the
	 * mode loops also check.
	 */
	private boolean checkCancel(int key) {
		if ((this.state.isCutsceneMap(this.state.mapId)) && (key == -7)) {
			this.state.cutsceneSkip = true;
			return true;
		}
		return false;
	}

	void presentList(String[] lines, int height, boolean displayTimeline, int width, int top, int displayMode) {
		resetScroll();
		this.screen.resetInput();
		this.height = (short) height;
		this.width = (short) width;
		this.top = (short) top;
		prepareLines(lines);
		for (int i = 0; i < lines.length; i++) {
			this.lastIndex = 1;

			// Wait for a key press before each new page of lines
			int linesPerPage = 2;
			if (displayMode == 12)
				linesPerPage = 3;
			if ((i % linesPerPage == 0) && (i > 0)) {
				while (this.screen.pollKey() == 0) {
					if (displayMode == 1) {
						this.screen.renderer.updateEffects();
					}
					this.screen.frameCounter += 1;
					this.state.statValues[0] += 1;
					this.state.redrawFlags |= 1;
					this.screen.refreshScreen();
					this.screen.pause(50);
				}
				// In mode 1, key -7 when difficulty is 1, or key -6 when difficulty is 0, aborts
				// the whole dialog through dialogAborted.
				if ((displayMode == 1) && (this.screen.lastKeyCode == -7) && (this.screen.difficulty == 1)) {
					this.state.dialogAborted = true;
					this.screen.resetInput();
					return;
				}
				if ((displayMode == 1) && (this.screen.lastKeyCode == -6) && (this.screen.difficulty == 0)) {
					this.state.dialogAborted = true;

					this.screen.resetInput();
					return;
				}

				this.screen.resetInput();
			}
			// drawWrappedText shows the lines that end at this index, so each loop pass makes one
			// more line visible.
			this.cursor = i;
			switch (displayMode) {

			case 1:

			case 2:
			case 6:
			case 7:
			case 8:
				this.screen.frameCounter += 1;
				this.textOffset = ((short) (this.textOffset + (this.wrappedLines[i].length() + 1)));
				break;
			case 12:
				this.screen.frameCounter += 1;
				this.textOffset = ((short) (this.textOffset + (this.wrappedLines[i].length() + 1)));
				break;
			default:
				break;
			}

		}
		this.screen.resetInput();
	}

	// Copies the lines and carries a colour code left open by '&' over to the next line.
	private void prepareLines(String[] lines) {
		// lines must have at least one element, since element 0 is written before the copy loop.
		this.wrappedLines = new String[lines.length];
		this.wrappedLines[0] = "";
		for (int i = 0; i < lines.length; i++) {
			this.wrappedLines[i] = lines[i];
		}
		for (int i = 0; i < lines.length; i++) {
			int commandActive = 0;
			int commandIndex = 0;
			for (int c = 0; c < this.wrappedLines[i].length(); c++) {
				if (this.wrappedLines[i].charAt(c) == '&') {
					commandActive = 1;
					commandIndex = c + 1;
				}
				if ((commandActive == 1) && (this.wrappedLines[i].charAt(c) == '*')) {
					commandActive = 0;
				}
			}
			// Carries the open colour code to the next line. For example, "Hi &2gold" followed by
			// "coins*" makes the second line "&2coins*".
			if ((commandActive == 1) && (i + 1 < lines.length)) {
				this.wrappedLines[(i + 1)] = ("&" + this.wrappedLines[i].charAt(commandIndex) + this.wrappedLines[(i + 1)]);
			}
		}
	}

	/**
	 * Rewinds the reveal so presentList starts with no lines shown. The wrapped lines are rebuilt
	 * afterwards by prepareLines.
	 */
	public void resetScroll() {
		this.cursor = 0;
		this.lastIndex = 0;
		this.textOffset = 0;
		this.wrappedLines = null;
	}

	/**
	 * Draws up to maxLines lines of wrappedLines, ending at cursor, one character at a time so
	 * colour codes can change the colour mid-line. It also adds the title strip in modes 0, 1 and
	 * 2.
	 */
	void drawWrappedText(Graphics g, int x, int y, short[] iconFrame, int maxLines, int fontColor) {
		g.setFont(this.screen.font);
		int lineY = y + 6;
		switch (mode) {
		case 0:
		case 1:
			if (!this.title.equals("")) {
				this.screen.drawFramedBox(g, 0, GameCanvas.canvasHeight - this.boxHeight - (this.screen.fontLineHeight + 4), this.screen.font.stringWidth(this.title) + 28, this.screen.fontLineHeight + 5, -1, 15065020, 2);

				this.screen.drawOutlinedString(this.title, 14, GameCanvas.canvasHeight - this.boxHeight - this.screen.fontLineHeight, g, 10354609, 0, 1, 20);
			}
			break;
		case 2:
			if ((!this.title.equals("")) && (this.state.hasSubtitle)) {
				this.screen.drawOutlinedString(this.title, GameCanvas.canvasWidth / 2, lineY, g, 10354609, 0, 1, 17);

				lineY += this.screen.fontLineHeight;
			}
			break;
		case 3:
		}
		g.setClip(x, y, GameCanvas.canvasWidth, this.boxHeight);
		g.setFont(this.screen.font);
		int lineCount = this.wrappedLines.length > maxLines ? maxLines : this.wrappedLines.length;
		int startingLine = this.cursor - lineCount + 1;
		startingLine = startingLine < 0 ? 0 : startingLine;
		// The colour persists from line to line within one call and returns to 0 at a '*'.
		byte colorCode = 0;
		for (int k = 0; k < lineCount; k++) {
			int lineIndex = (k + startingLine) % this.wrappedLines.length;
			if (this.wrappedLines[lineIndex] == null)
				break;
			int preCharWidth = 0;
			for (int charIndex = 0; charIndex < this.wrappedLines[lineIndex].length(); charIndex++) {
				// '&' followed by a digit selects a colour, '*' resets it
				if (this.wrappedLines[lineIndex].charAt(charIndex) == '&') {
					colorCode = (byte) Integer.parseInt(this.wrappedLines[lineIndex].substring(charIndex + 1, charIndex + 2));
					charIndex++;
				}
				else {
					if (this.wrappedLines[lineIndex].charAt(charIndex) == '*') {
						colorCode = 0;
						continue;
					}
					if ((charIndex <= 0) || (this.wrappedLines[lineIndex].charAt(charIndex - 1) != '&')) {
						int charColor = setTextColor(g, colorCode, true);

						// Centred modes offset each character by half the gap between the box
						// width and the measured line width. The other modes draw from the left
						// edge.
						if ((mode == 2) || (mode == 6) || (mode == 7) || (mode == 8) || (mode == 10) || (mode == 11) || (mode == 12) || (mode == 13)) {
							if (colorCode > 0) {
								this.screen.drawGradientText(String.valueOf(this.wrappedLines[lineIndex].charAt(charIndex)), x + 1 + preCharWidth + this.width / 2 - this.screen.measureText(this.wrappedLines[lineIndex]) / 2, lineY, g, 0, colorCode, 20, true, -1);
							}
							else {
								this.screen.drawOutlinedString(String.valueOf(this.wrappedLines[lineIndex].charAt(charIndex)), x + 1 + preCharWidth + this.width / 2 - this.screen.measureText(this.wrappedLines[lineIndex]) / 2, lineY, g, charColor, 16767387, 1, 20);
							}
						}
						else if (colorCode > 0) {
							this.screen.drawGradientText(String.valueOf(this.wrappedLines[lineIndex].charAt(charIndex)), x + 1 + preCharWidth, lineY, g, 0, colorCode, 20, true, -1);
						}
						else {
							this.screen.drawOutlinedString(String.valueOf(this.wrappedLines[lineIndex].charAt(charIndex)), x + 1 + preCharWidth, lineY, g, charColor, 16767387, 0, 20);
						}
						// Advances by the actual width of each glyph. Skipped markers add no
						// width.
						preCharWidth += this.screen.font.stringWidth("" + this.wrappedLines[lineIndex].charAt(charIndex));
					}
				}
			}
			lineY += this.screen.fontLineHeight;
		}
		g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
	}

	/**
	 * Draws coded text per character with no box. With singleRow set, all lines share one row and
	 * x keeps advancing. Otherwise each line starts again at x, one line lower.
	 */
	void drawStrings(Graphics g, String[] lines, int x, int y, boolean singleRow, boolean useColor) {
		byte textColor = 0;
		int stringWidth = 0;
		int lineY = 0;
		for (int i = 0; i < lines.length; i++) {
			if (!singleRow) {
				stringWidth = 0;
			}

			for (int k = 0; k < lines[i].length(); k++) {
				if (lines[i].charAt(k) == '&') {
					textColor = (byte) Integer.parseInt(lines[i].substring(k + 1, k + 2));
					k++;
				}
				else {
					if (lines[i].charAt(k) == '*') {
						// In this routine '*' switches to colour 6 instead of back to 0.
						textColor = 6;
						continue;
					}
					if ((k <= 0) || (lines[i].charAt(k - 1) != '&')) {
						int fontColor = setTextColor(g, textColor, useColor);

						// Colours 6, 1 and 2 get a dark outline; the others get a light one.
						if ((textColor == 6) || (textColor == 1) || (textColor == 2)) {
							this.screen.drawOutlinedString(String.valueOf(lines[i].charAt(k)), x + 1 + stringWidth, y + lineY, g, fontColor, 5723732, 1, 20);
						}
						else {
							this.screen.drawOutlinedString(String.valueOf(lines[i].charAt(k)), x + 1 + stringWidth, y + lineY, g, fontColor, 16767387, 1, 20);
						}

						stringWidth += this.screen.font.stringWidth("" + lines[i].charAt(k)) + 1;
					}
				}
			}
			if (!singleRow) {
				lineY += this.screen.fontLineHeight;
			}
		}
	}

	/**
	 * Maps a colour code to an RGB value, sets it on g and returns it. Codes 3 and 4 share a
	 * colour, and any code outside 1 to 6 gets the default.
	 */
	private int setTextColor(Graphics g, byte textColor, boolean useColor) {
		int fontColor = 0;
		switch (textColor) {
		default:
			g.setColor(4722696);
			fontColor = 4722696;
			break;
		case 1:
			g.setColor(13236336);
			fontColor = 13236336;
			break;
		case 2:
			g.setColor(6422527);
			fontColor = 6422527;
			break;
		case 3:
			g.setColor(16711680);
			fontColor = 16711680;
			break;
		case 4:
			g.setColor(16711680);
			fontColor = 16711680;
			break;
		case 5:
			g.setColor(16545536);
			fontColor = 16545536;
			break;
		case 6:
			g.setColor(16577505);
			fontColor = 16577505;
		}

		return fontColor;
	}

	/**
	 * Draws a scrolling block of lines, with an optional animated icon whose width pushes the text
	 * to the right. Lines that start with '#' are drawn without the marker and 2 px lower.
	 */
	void drawItems(Graphics g, int x, int y, int width, int height, String[] lines, int startIdx, short[] icon) {
		int textIndent = 0;
		if (icon != null) {
			short[] bounds = { 0, 0, 0, 0 };
			this.screen.renderer.computeBounds(0, 0, icon[0], bounds, -1);
			this.screen.drawSpriteFrame(g, icon, x - bounds[0], y - bounds[1], this.screen.frameCounter, -1, null);
			textIndent += bounds[2] - bounds[0];
		}
		g.setClip(x, y, width, height);
		int lineY = y;
		// Stops at the first line that would cross the bottom of the box, or at the end of the
		// array.
		for (int k = 0; k < height / this.screen.fontLineHeight; k++) {
			int lineIndex = k + startIdx;
			if (lineIndex >= lines.length)
				break;
			if (lineY + this.screen.fontLineHeight > y + height)
				break;
			if ((lines[lineIndex].length() > 0) && (lines[lineIndex].charAt(0) == '#')) {
				lineY++;
				this.screen.drawOutlinedString(lines[lineIndex].substring(1), x + textIndent + 1, lineY, g, 14995073, 2626337, 1, 20);

				lineY++;
			}
			else {
				this.screen.drawOutlinedString(lines[lineIndex], x + textIndent + 1, lineY, g, 14995073, 2626337, 1, 20);
			}

			lineY += this.screen.fontLineHeight;
		}
		g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
		// Arrows show that more rows exist above or below, based on menuCursor and subMenuMax.
		if (this.screen.menuCursor > 0) {
			this.screen.drawScrollArrow(g, GameCanvas.canvasWidth / 2, y - 14, 0);
		}
		if (this.screen.menuCursor + 1 < this.screen.subMenuMax) {
			this.screen.drawScrollArrow(g, GameCanvas.canvasWidth / 2, y + height + 6, 1);
		}
	}

	void draw(Graphics g) {
		// Refreshed every frame so the price line below follows the digits as they change.
		selectedValue = this.tens * 10 + this.ones;
		int xBox = (GameCanvas.canvasWidth - this.width) / 2;
		int yBox = this.top;
		int tensArrowX = GameCanvas.canvasWidth - 2;
		int onesArrowX = 0;

		int boxWidth = GameCanvas.canvasWidth;
		// Centred modes narrow the box to the dialog width; the other modes span the full canvas.
		if ((mode == 2) || (mode == 6) || (mode == 7) || (mode == 8) || (mode == 10) || (mode == 11) || (mode == 13)) {
			boxWidth = this.width;
			onesArrowX = (GameCanvas.canvasWidth - boxWidth) / 2;
			tensArrowX = xBox + boxWidth - 2;
		}
		if (mode == 12) {
			// Mode 12 places the box on the side opposite the portrait, depending on portraitFlip.
			xBox = this.screen.portraitFlip ? GameCanvas.canvasWidth - this.width : 25;
			yBox = GameCanvas.canvasHeight / 2 - this.boxHeight / 2;
		}
		this.screen.debugCode = this.savedStyle;
		switch (mode) {
		case 0:
			// In mode 0 the options take the place of the text lines, with a filled bar behind the
			// selected row.
			this.wrappedLines = this.options;
			xBox = 0;
			this.screen.drawFramedBox(g, xBox, yBox, boxWidth, this.boxHeight, 1, 0, 4);

			g.setColor(16757186);
			g.fillRect(xBox + 6, yBox + 4 + this.screen.fontLineHeight * selectedIndex + 2 - 2, boxWidth - 14, this.screen.fontLineHeight - 1);

			drawWrappedText(g, xBox + 6, yBox, null, this.wrappedLines.length, 2626337);
			break;
		case 1:
		case 2:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 13:
			// Box modes draw their contents only after presentList has prepared wrappedLines and
			// set progress to 100.
			if ((this.progress >= 100) && (this.wrappedLines != null)) {
				if ((mode == 2) || (mode == 10) || (mode == 11) || (mode == 13)) {
					this.screen.drawFramedBox(g, GameCanvas.canvasWidth / 2 - boxWidth / 2, yBox, boxWidth, this.boxHeight, 1, 0, 2);

					if (mode == 11)
						this.screen.renderer.drawMenuItems(g, yBox + this.boxHeight - 3, this.options);
					// Box modes 2, 10 and 11 show at most two lines at a time; mode 13 shows all
					// of them.
					int maxMenuRow = textLines.length;
					if (maxMenuRow > 2)
						maxMenuRow = 2;
					if (mode == 13)
						maxMenuRow = textLines.length;
					yBox += 2;
					if ((!this.yesNoMode) && (mode != 11))
						yBox += 4;
					drawWrappedText(g, xBox, yBox, this.icons, maxMenuRow, 2626337);

					if (this.state.hintShowing) {
						this.screen.drawFramedBox(g, GameCanvas.canvasWidth / 2 - boxWidth / 2 + 5, yBox - this.screen.fontLineHeight, this.screen.measureText(this.state.strings[292]) + 20, this.screen.fontLineHeight + 2, 1, 0, 2);

						this.screen.drawGradientText(this.state.strings[292], GameCanvas.canvasWidth / 2 - boxWidth / 2 + 10 + 5, yBox - this.screen.fontLineHeight + 2, g, 0, 3, 0, true, -1);
					}
				}
				else if (mode == 1) {
					this.screen.debugCode = 19;
					xBox = 0;
					int slideColor;
					// The mode 1 frame grows by a tenth of its final size each frame while moving
					// by half of that step, so it expands around its centre. Once full size, it is
					// pinned in place, changes colour and shows the text and portrait.
					if ((this.slideStep < this.boxHeight) && (this.slideWidth < boxWidth + 8 - 6)) {
						this.slideStep += this.boxHeight / 10;
						this.slideWidth += (boxWidth + 8) / 10;
						this.slideX -= (boxWidth + 8) / 10 / 2;
						this.slideY -= this.boxHeight / 10 / 2;
						slideColor = 16711935;
					}
					else {
						this.slideX = (xBox - 4 + 3);
						this.slideY = yBox;
						this.slideStep = this.boxHeight;
						this.slideWidth = (boxWidth + 8 - 6);
						slideColor = 16774320;
					}
					if ((this.slideStep >= this.boxHeight) && (this.icons != null)) {
						short[] spriteSize = this.screen.renderer.getSpriteSize(null, this.screen.uiVec, GameCanvas.canvasWidth / 2, GameCanvas.canvasHeight / 2, 9, 0);

						int[] colors = { 11552824, 16316528, 11552824, 8947848 };

						this.screen.drawFrame(g, this.screen.portraitFlip ? 0 : GameCanvas.canvasWidth - spriteSize[0] - 8, yBox - spriteSize[1] - 8, spriteSize[0] + 8, spriteSize[1] + 8, 0, colors, false, false, false, false);

						this.screen.drawSpriteFrame(g, this.icons, this.screen.portraitFlip ? 0 : GameCanvas.canvasWidth, yBox, this.screen.frameCounter / 3, -1, null);
					}

					int[] colors = { 11552824, 16316528, 11552824, 8947848 };

					this.screen.drawFrame(g, this.slideX, this.slideY, this.slideWidth, this.slideStep, slideColor, colors, true, false, true, false);

					if (this.slideStep >= this.boxHeight) {
						drawWrappedText(g, xBox + 10, yBox + 2, this.icons, 2, 2626337);
					}

					if (this.slideStep >= this.boxHeight) {
						this.screen.renderer.drawLabel(g, GameCanvas.canvasWidth - 20, GameCanvas.canvasHeight - 20, 50, 16545536, null);
					}
				}
			}

			// The two button sprites swap sides depending on difficulty, matching the key swap in
			// presentList.
			if ((yesNoMode) && (this.progress >= 100)) {
				if (this.screen.difficulty == 1) {
					this.screen.drawSpriteVector(g, this.screen.menuVecA, GameCanvas.canvasWidth / 2 - boxWidth / 2 + 20 + boxWidth * 1 / 10, yBox + this.boxHeight, this.screen.frameCounter / 2, -1, null);

					this.screen.drawSpriteVector(g, this.screen.menuVecB, GameCanvas.canvasWidth / 2 + boxWidth / 2 - 20 - boxWidth * 1 / 10, yBox + this.boxHeight, this.screen.frameCounter / 2, -1, null);
				}
				else {
					this.screen.drawSpriteVector(g, this.screen.menuVecB, GameCanvas.canvasWidth / 2 - boxWidth / 2 + 20 + boxWidth * 1 / 10, yBox + this.boxHeight, this.screen.frameCounter / 2, -1, null);

					this.screen.drawSpriteVector(g, this.screen.menuVecA, GameCanvas.canvasWidth / 2 + boxWidth / 2 - 20 - boxWidth * 1 / 10, yBox + this.boxHeight, this.screen.frameCounter / 2, -1, null);
				}
			}

			// Number picker: shows the two digits with arrows on the digit being edited, and a
			// total of multiplier * selectedValue. The label depends on the first menu's shopTab.
			if ((mode >= 6) && (mode < 10) && (this.progress >= 100)) {
				this.screen.drawFramedBox(g, GameCanvas.canvasWidth / 2 - boxWidth / 2, yBox, boxWidth, this.boxHeight, 1, 0, 2);

				tensArrowX = GameCanvas.canvasWidth / 2 - this.screen.charWidth * 2 / 4;
				onesArrowX = GameCanvas.canvasWidth / 2 + this.screen.charWidth * 2 / 4;
				this.screen.drawFramedBox(g, xBox + boxWidth * 2 / 10, yBox + 15, boxWidth * 6 / 10, this.screen.fontLineHeight + 4, -1, 16759105, 4);

				if (((GameScreen) this.state.menuList.elementAt(0)).shopTab == 0) {
					this.screen.drawOutlinedString(this.state.strings[238] + this.state.multiplier * selectedValue, GameCanvas.canvasWidth / 2, yBox + this.boxHeight - 13, g, 14995073, 2626337, 1, 33);
				}
				else {
					this.screen.drawOutlinedString(this.state.strings[239] + this.state.multiplier * selectedValue, GameCanvas.canvasWidth / 2, yBox + this.boxHeight - 13, g, 14995073, 2626337, 1, 33);
				}

				this.screen.drawOutlinedString("" + this.tens, GameCanvas.canvasWidth / 2 - this.screen.charWidth * 2 / 4, yBox + 15 + 3, g, 16777215, 2626337, 1, 17);

				this.screen.drawOutlinedString("" + this.ones, GameCanvas.canvasWidth / 2 + this.screen.charWidth * 2 / 4, yBox + 15 + 3, g, 16777215, 2626337, 1, 17);

				this.screen.drawScrollArrow(g, (editingOnes == 0 ? tensArrowX : onesArrowX) + 1, yBox, 0);

				this.screen.drawScrollArrow(g, (editingOnes == 0 ? tensArrowX : onesArrowX) + 1, yBox + 4 + this.screen.fontLineHeight + 11 + 17, 1);

				if (this.screen.difficulty == 1) {
					this.screen.drawSpriteVector(g, this.screen.menuVecA, GameCanvas.canvasWidth / 2 - boxWidth / 2 + 20 + boxWidth * 1 / 10, yBox + this.boxHeight, this.screen.frameCounter / 2, -1, null);

					this.screen.drawSpriteVector(g, this.screen.menuVecB, GameCanvas.canvasWidth / 2 + boxWidth / 2 - 20 - boxWidth * 1 / 10, yBox + this.boxHeight, this.screen.frameCounter / 2, -1, null);
				}
				else {
					this.screen.drawSpriteVector(g, this.screen.menuVecB, GameCanvas.canvasWidth / 2 - boxWidth / 2 + 20 + boxWidth * 1 / 10, yBox + this.boxHeight, this.screen.frameCounter / 2, -1, null);

					this.screen.drawSpriteVector(g, this.screen.menuVecA, GameCanvas.canvasWidth / 2 + boxWidth / 2 - 20 - boxWidth * 1 / 10, yBox + this.boxHeight, this.screen.frameCounter / 2, -1, null);
				}
			}

			tensArrowX -= 5;
			break;
		case 3:
			this.state.drawBar(g, GameCanvas.canvasWidth / 2 - this.screen.font.stringWidth(textLines[0]) / 2 - 8, GameCanvas.canvasHeight - GameCanvas.canvasHeight / 4, GameCanvas.canvasWidth / 2 + this.screen.font.stringWidth(textLines[0]) / 2 + 8);

			// The text is drawn only once the bar animation in runDialog has brought lineInset
			// back to 0.
			if (this.state.lineInset == 0) {
				g.setColor(13948116);
				g.drawString(textLines[0], GameCanvas.canvasWidth / 2 - this.screen.font.stringWidth(textLines[0]) / 2, GameCanvas.canvasHeight - GameCanvas.canvasHeight / 4, 0);
			}

			break;
		case 4:
			this.screen.debugCode = 43;
			// Vertical text: each line is a column that scrolls horizontally
			for (int j = 0; j < textLines.length; j++) {
				int charY = 0;
				for (int k = 0; k < textLines[j].length(); k++) {
					// Column j sits further left as j grows and moves right with scrollPos.
					// Characters stack downward by their glyph width plus 2, or by the full font
					// height for characters outside the 1 to 125 range.
					this.screen.drawOutlinedString("" + textLines[j].charAt(k), this.scrollPos - j * (this.screen.charWidth + this.screen.charWidth / 2), this.top + charY + k * 4, g, 14995073, 2626337, 1, 20);

					if ((textLines[j].charAt(k) > 0) && (textLines[j].charAt(k) < '~')) {
						charY += this.screen.font.charWidth(textLines[j].charAt(k)) + 2;
					}
					else {
						charY += this.screen.font.getHeight();
					}
				}
			}

			this.screen.renderer.drawLabel(g, GameCanvas.canvasWidth, GameCanvas.canvasHeight, 50, 16545536, null);

			break;
		case 5:
			// Negative alpha from updateFade fades to white; positive alpha fades to black.
			if (fadeAlpha < 0) {
				this.screen.drawFade(g, 16777215, fadeAlpha);
			}
			else {
				this.screen.drawFade(g, 0, fadeAlpha);
			}
			for (int j = 0; j < textLines.length; j++) {
				g.drawString(textLines[j], GameCanvas.canvasWidth / 2 - this.screen.font.stringWidth(textLines[j]) / 2, GameCanvas.canvasHeight - (GameCanvas.canvasHeight - 90) / 4 - textLines.length * 10 + j * 20, 0);
			}

			break;
		case 12:
			this.screen.drawFramedBox(g, 0, yBox, GameCanvas.canvasWidth, this.boxHeight, 1, 0, 2);

			drawWrappedText(g, xBox - 15, yBox + 8, this.icons, 5, 2626337);

			if (this.icons != null) {
				this.screen.drawSpriteFrame(g, this.icons, this.screen.portraitFlip ? 0 : GameCanvas.canvasWidth, yBox + this.boxHeight - 3, this.screen.frameCounter / 3, -1, null);
			}

			if (this.screen.menuCursor < this.wrappedLines.length) {
				this.screen.drawScrollArrow(g, xBox - 18 + this.width, yBox + this.boxHeight, 1);
			}
			break;
		case 14:
			break;
		case 15:
			g.setColor(16777215);
			g.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);

			// Keeps the map's closing curtain visible over the white background, enlarged by the
			// state's insets when sceneMode is 2 or more.
			if ((this.state.mapView != null) && (this.state.mapView.curtainClosing)) {
				g.setColor(0);
				g.fillRect(0, 0, GameCanvas.canvasWidth, this.state.mapView.curtainHeight + (this.state.sceneMode < 2 ? 0 : this.state.curtainTopInset));

				g.fillRect(0, GameCanvas.canvasHeight - this.state.mapView.curtainHeight - (this.state.sceneMode < 2 ? 0 : this.state.curtainBottomInset), GameCanvas.canvasWidth, this.state.mapView.curtainHeight);
			}

			// Earlier lines are drawn solid and the current line under the fade. top is half the
			// text height, so the block is centred.
			for (int j = 0; j < this.lastIndex + 1; j++) {
				if (this.lastIndex == j)
					this.screen.drawFade(g, 0, fadeAlpha);
				else
					g.setColor(0);
				g.drawString(textLines[j], GameCanvas.canvasWidth / 2, GameCanvas.canvasHeight / 2 - this.top + j * this.screen.fontLineHeight, 17);
			}

			break;
		}

		g.setClip(xBox, yBox, this.width, this.height);
		g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);

		if ((mode == 1) && (this.progress >= 100) && (!this.yesNoMode)) {
			this.screen.drawSpriteVector(g, this.screen.uiVec, GameCanvas.canvasWidth - 22, GameCanvas.canvasHeight - 14 + this.screen.frameCounter / 2 % 3, 3, 33, null);
		}
	}

	/**
	 * Derives the mode 5 fade from the time elapsed since the timestamp: it rises 0 to 255 over
	 * the first second, holds between 1 s and 2 s, then falls 0 to -255 over the third second. For
	 * example, at 500 ms the alpha is 127, and at 2500 ms it is -127.
	 */
	void updateFade() {
		if (System.currentTimeMillis() - this.state.timeStamp < 1000L) {
			fadeAlpha = (int) (255L * (System.currentTimeMillis() - this.state.timeStamp) / 1000L);
		}
		else if (System.currentTimeMillis() - this.state.timeStamp > 2000L) {
			fadeAlpha = -(int) (255L * (System.currentTimeMillis() - this.state.timeStamp - 2000L) / 1000L);
		}
	}
}
