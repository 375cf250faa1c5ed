import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class DialogPanel {
	protected GameCanvas screen;

	protected GameScreen2 game;
	public static String[] textLines = null;
	public static byte mode = 0;
	public static byte exitCode = 0;
	protected static int selectedValue = 0;
	protected static byte editingOnes = 0;
	protected byte tens = 0;
	protected byte ones = 0;
	protected byte spareByte = 0;
	protected byte savedStyle = 0;
	protected boolean yesNoMode;
	private String[] options = null;
	private short width;
	private short height;
	private short itemHeight;
	private short top;
	private short scrollPos;
	private byte optionFlags;
	static byte selectedIndex;
	private short[] icons = null;
	public static int fadeAlpha = 0;
	public String title = "";
	private int cursor = 0;
	public short textOffset = 0;
	private short lastIndex;
	private String[] wrappedLines = null;
	public byte progress;
	public byte speed = 0;
	private static DialogPanel instance;
	byte selectCode = -1;
	byte rowOffset = -1;
	int slideStep = 21;
	int slideWidth = GameCanvas.canvasWidth - 38 - 48;
	int slideX = 48;
	int slideY = GameCanvas.canvasHeight - 40;

	private DialogPanel(GameScreen2 gameCanvas) {
		this.game = gameCanvas;
		this.screen = gameCanvas.game;
		this.yesNoMode = false;
	}

	public static DialogPanel getInstance(GameScreen2 gameCanvas) {
		if (instance == null)
			instance = new DialogPanel(gameCanvas);
		return instance;
	}

	public void reset() {
		this.icons = null;
		this.options = null;
		textLines = null;
		this.wrappedLines = null;
	}

	void showPrompt(String text, short[] iconFrame, int extra) {
		this.yesNoMode = false;
		if (!this.screen.fastMode) {
			if (extra < 6)
				this.screen.screenId = 5;
			else
				this.screen.screenId = 27;
		}
		this.savedStyle = this.screen.screenId;
		this.screen.inputEnabled = false;
		runDialog(text, 8, 0, null, iconFrame, extra);
		this.screen.inputEnabled = true;
		if ((GameCanvas.gameMode == 101) && (this.game.curScreen != 33)) {
			this.game.dirty |= 1;
			this.screen.updateFrame();
		}
	}

	void showPromptWithCode(String text, short[] iconFrame, int extra, int code) {
		this.selectCode = (byte) code;
		this.yesNoMode = false;
		this.screen.inputEnabled = false;
		runDialog(text, 8, 0, null, iconFrame, extra);
		this.screen.inputEnabled = true;
		if ((GameCanvas.gameMode == 101) && (this.game.curScreen != 33)) {
			this.game.dirty |= 1;
			this.screen.updateFrame();
		}
	}

	boolean showYesNo(String text, int extra) {
		this.yesNoMode = true;
		this.screen.inputEnabled = false;
		boolean result = runDialog(text, 11, 0, null, null, extra) == 1;
		this.screen.inputEnabled = true;
		return result;
	}

	int showChoice(String text, String[] items) {
		this.screen.inputEnabled = false;
		int result = runDialog(text, 11, 0, items, null, 0);
		this.screen.inputEnabled = true;
		if ((result & 0xFF) != 1)
			return -1;
		return result >> 8;
	}

	public int askOption(String text, int choiceType) {
		this.yesNoMode = false;
		this.screen.pageStart = 0;
		this.screen.inputEnabled = false;
		int result = 0;
		if (choiceType == 0) {
			result = runDialog(text, 3, 0, new String[] { this.game.strings[129], this.game.strings[130], this.game.strings[131] }, null, 11);
		}
		else if (choiceType == 1) {
			result = runDialog(text, 3, 0, new String[] { this.game.strings[151], this.game.strings[130], this.game.strings[131] }, null, 11);
		}
		else if (choiceType == 2) {
			result = runDialog(text, 3, 0, new String[] { this.game.strings[152], this.game.strings[153], this.game.strings[131] }, null, 11);
		}
		this.screen.inputEnabled = true;
		if ((result & 0xFF) != 1)
			return -1;
		return result >> 8;
	}

	// Returns the exit code in the low byte and, when options were given, the chosen index in the next byte.
	int runDialog(String message, int offset, int timeout, String[] options, short[] icons, int displayMode) {
		mode = (byte) displayMode;
		this.tens = 0;
		this.ones = 1;
		editingOnes = 1;
		this.width = (short) (GameCanvas.canvasWidth - 16);
		this.icons = icons;
		this.optionFlags = (byte) offset;
		switch (displayMode) {
		case 0:
		case 5:
			this.width = (short) (GameCanvas.canvasWidth - 36);
			textLines = this.screen.wrapString(message, this.width - 15, true, 0, true);
			this.height = (short) Math.max(textLines.length * this.screen.lineHeight, this.itemHeight);
			break;
		case 1:
		case 6:
		case 7:
		case 8:
		case 9:
			this.itemHeight = (short) (2 * this.screen.lineHeight + 18);
			this.width = (short) (GameCanvas.canvasWidth * 85 / 100);
			if (displayMode > 1) {
				this.itemHeight = (short) (4 * this.screen.lineHeight);
				this.width = (short) (GameCanvas.canvasWidth * 75 / 100);
				if (this.width > 360) {
					this.width = 360;
				}
			}
			textLines = this.screen.wrapString(message, this.width - 15, true, 0, true);
			this.height = (short) Math.max(textLines.length * this.screen.lineHeight + 8, this.itemHeight);
			if ((displayMode == 1) && (this.screen.renderer.active)) {
				this.screen.renderer.addEffect(6, 0, GameCanvas.canvasHeight - this.itemHeight, 0, 90, 5, 0, 4, 1, GameCanvas.canvasWidth, null);
				this.screen.renderer.addEffect(7, -200, GameCanvas.canvasHeight - this.itemHeight, 0, 90, 5, 0, 4, 1, GameCanvas.canvasWidth, null);
				this.screen.renderer.addEffect(8, 0, GameCanvas.canvasHeight - 2, 0, 90, -5, 0, 4, 1, GameCanvas.canvasWidth, null);
				this.screen.renderer.addEffect(9, 200, GameCanvas.canvasHeight - 2, 0, 90, -5, 0, 4, 1, GameCanvas.canvasWidth, null);
				this.screen.renderer.active = false;
			}
			break;
		case 2:
		case 14:
			this.itemHeight = (short) (3 * this.screen.lineHeight + 16);
			this.width = (short) (GameCanvas.canvasWidth * 8 / 10);
			if (this.width > 176) {
				this.width = 176;
			}
			textLines = this.screen.wrapString(message, this.width - 25, true, 0, true);
			if (this.game.hasSubtitle) {
				if (this.title.equals("")) {
					this.height = (short) (textLines.length * this.screen.lineHeight + 20);
				}
				else {
					this.height = (short) (textLines.length * this.screen.lineHeight + 20 + this.screen.lineHeight);
				}
			}
			else {
				this.height = (short) (textLines.length * this.screen.lineHeight + 20);
			}
			if (this.height > this.itemHeight) {
				this.height = this.itemHeight;
			}
			this.itemHeight = this.height;
			break;
		case 3:
			this.width = (short) (GameCanvas.canvasWidth - 16);
			textLines = this.screen.wrapString(message, this.width, true, 0, true);
			this.height = (short) (textLines.length * this.screen.lineHeight);
			break;
		case 4:
			this.width = (short) (GameCanvas.canvasHeight - this.screen.lineHeight);
			textLines = this.screen.wrapString(message, this.width, true, 0, false);
			this.height = (short) (textLines[0].length() * (this.screen.lineHeight + 2));
			break;
		case 10:
		case 11:
			this.itemHeight = (short) (this.screen.lineHeight + 15);
			textLines = this.screen.wrapString(message, this.width, true, 0, true);
			this.width = (short) (this.screen.font.stringWidth(textLines[0]) + GameCanvas.canvasWidth / 5);
			if (this.width > 176) {
				this.width = 176;
			}
			this.height = (short) Math.max(textLines.length * this.screen.lineHeight + 15, this.itemHeight);
			break;
		case 12:
			this.width = (short) (GameCanvas.canvasWidth - 160);
			this.itemHeight = (short) (5 * this.screen.lineHeight + 25);
			this.height = this.itemHeight;
			textLines = this.screen.wrapString(message, this.width, true, 0, true);
			break;
		case 13:
			this.width = (short) (GameCanvas.canvasWidth * 8 / 10);

			if (this.width > 176) {
				this.width = 176;
			}
			textLines = this.screen.wrapString(message, this.width - 25, true, 0, true);
			this.height = (short) (textLines.length * this.screen.lineHeight + 20);
			this.itemHeight = this.height;
			break;
		case 15:
			this.width = (short) (GameCanvas.canvasWidth - 6);
			textLines = this.screen.wrapString(message, this.width, true, 0, true);
			this.height = (short) (textLines.length * this.screen.lineHeight);
		}

		if ((this.optionFlags & 0x7) != 0) {
			this.height = (short) (this.height + this.screen.lineHeight / 2);
		}
		if ((options != null) && (displayMode == 0)) {
			this.options = options;
			this.title = message;
			this.height = (short) (options.length * this.screen.lineHeight);
			this.itemHeight = (short) (options.length * this.screen.lineHeight + 10);
			this.width = (short) (this.screen.font.stringWidth(this.options[0]) + GameCanvas.canvasWidth / 8);
		}
		if ((options != null) && (displayMode == 11)) {
			this.options = options;
		}
		if (this.height > 2 * GameCanvas.canvasHeight / 3) {
			this.screen.pageCount = ((this.height - 2 * GameCanvas.canvasHeight / 3) / this.screen.lineHeight);
			this.height = (short) (2 * GameCanvas.canvasHeight / 3);
			if ((this.optionFlags & 0x7) != 0)
				this.screen.pageCount += 2;
		}
		else {
			this.screen.pageCount = 0;
		}
		int exit = 0;
		this.screen.pageStart = 0;
		selectedIndex = 0;
		this.top = (short) (GameCanvas.canvasHeight - this.height - 4);
		switch (displayMode) {
		case 0:
			this.top = (short) (GameCanvas.canvasHeight - this.itemHeight);
			break;
		case 1:
			this.top = (short) (GameCanvas.canvasHeight - this.itemHeight);
			this.progress = 100;
			presentList(textLines, this.itemHeight, false, this.width, this.top, displayMode);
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
			while ((this.game.introStep < this.screen.lineHeight / 2) && ((!this.game.hasUnlockedItem(this.game.curScreen)) || (!checkCancel(this.screen.pollKey())))) {
				this.game.introStep += 1;
				this.screen.updateFrame();
				this.screen.pause(10);
			}
			while ((this.game.introStep > 0) && (!this.game.canceled) && ((!this.game.hasUnlockedItem(this.game.curScreen)) || (!checkCancel(this.screen.pollKey())))) {
				this.game.introStep -= 1;
				this.screen.updateFrame();
				this.screen.pause(10);
			}
			this.game.introStep = 0;
			if (this.game.canceled) {
				exit = 1;
			}
			break;
		case 4:
			this.top = (short) (GameCanvas.canvasHeight / 2 - this.height / 2);
			this.scrollPos = 0;
			int scrollTarget = textLines.length * (this.screen.charWidthUnit + this.screen.charWidthUnit / 2) + GameCanvas.canvasWidth / 2;
			exit = 1;
			while (this.scrollPos < scrollTarget) {
				this.scrollPos = (short) (this.scrollPos + 1);
				this.game.dirty |= 1;
				if (this.screen.pollKey() == -7)
					break;
				this.screen.updateFrame();
				this.screen.pause(60);
			}
			if (this.game.canceled)
				break;
			fadeAlpha = 0;
			this.screen.pause(200);

			break;
		case 5:
			fadeAlpha = 0;
			this.game.timeStamp = System.currentTimeMillis();
			while ((System.currentTimeMillis() - this.game.timeStamp < 3000L) && ((!this.game.hasUnlockedItem(this.game.curScreen)) || (!checkCancel(this.screen.pollKey())))) {
				updateFade();
				this.screen.updateFrame();
				this.screen.pause(40);
			}
			fadeAlpha = 0;
			exit = 1;
			break;
		case 10:
			this.top = (short) (GameCanvas.canvasHeight / 2 - this.height / 2);
			this.progress = 100;
			presentList(textLines, this.itemHeight, false, this.width, this.top, displayMode);
			this.screen.updateFrame();
			this.screen.pause(200);
			exit = 1;
			break;
		case 11:
			this.top = (short) (GameCanvas.canvasHeight / 2 - this.height / 2);
			this.progress = 100;
			presentList(textLines, this.itemHeight, false, this.width, this.top, displayMode);
			break;
		case 13:
			this.top = (short) (GameCanvas.canvasHeight / 2 - this.height / 2);
			this.progress = 100;
			wrapText(textLines);
			int keyMatched = 0;
			while (keyMatched == 0) {
				if (this.screen.pollKey() == this.game.actionForKey(this.selectCode)) {
					keyMatched = 1;
					this.screen.clearKeys();
				}
				this.screen.frameCount += 1;
				this.game.statValues[0] += 1;
				this.game.dirty |= 1;
				this.screen.updateFrame();
				this.screen.pause(50);
			}
			exit = 1;
			break;
		case 14:
			break;
		case 15:
			this.top = (short) (this.height / 2);
			int j = 0;
			while (j < textLines.length) {
				fadeAlpha = 250;
				this.lastIndex = (short) (byte) j;
				while ((fadeAlpha > 0) && ((!this.game.hasUnlockedItem(this.game.curScreen)) || (!checkCancel(this.screen.pollKey())))) {
					fadeAlpha -= 10;
					this.screen.updateFrame();
					this.screen.pause(40);
				}
				if (this.game.canceled)
					break;
				j++;
			}
			fadeAlpha = 0;
			this.screen.pause(150);
			exit = 1;
		}

		if (this.game.stopped) {
			exit = 1;
		}
		int timer = 0;
		this.screen.clearKeys();
		while (exit == 0) {
			int key = this.screen.pollKey();
			if ((this.game.pendingIndex >= 0) && (displayMode == 11)) {
				key = this.game.nextDeferredValue();
			}
			if (displayMode == 1) {
				this.screen.renderer.updateEffects();
			}
			if (key != 0) {
				if (options != null) {
					if (displayMode == 11) {
						selectedIndex = (byte) GameCanvas.wrapIndex(selectedIndex, options.length, key, 5);

						this.screen.pageStart = selectedIndex;
					}
					else {
						selectedIndex = (byte) GameCanvas.wrapIndex(selectedIndex, options.length, key, 6);
					}
					if ((this.screen.pageCount > 0) && (options.length - selectedIndex > this.screen.pageCount - this.screen.pageStart)) {
						this.screen.pageStart = ((short) (this.screen.pageStart + 1));
					}
				}
				else if (this.screen.pageCount > 0) {
					this.screen.pageStart = GameCanvas.wrapIndex(this.screen.pageStart, this.screen.pageCount, key, 2);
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
					case 53:
						exit = 1;
						exitCode = (byte) exit;
						break;
					case -4:
					case -3:
					case -2:
					case -1:
					case 50:
					case 52:
					case 54:
					case 56:
						if ((key == -1) || (key == 50)) {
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
							if (this.tens * 10 + this.ones > this.game.maxValue) {
								this.tens = 0;
								this.ones = 1;
							}
						}
						else if ((key == -2) || (key == 56)) {
							if (editingOnes == 0) {
								this.tens = (byte) (this.tens - 1);
								if (this.tens < 0) {
									this.tens = (byte) (this.game.maxValue / 10);
								}
							}
							else {
								this.ones = (byte) (this.ones - 1);
								if (this.ones <= 0) {
									if (this.tens == 0) {
										this.tens = (byte) (this.game.maxValue / 10);
										this.ones = (byte) (this.game.maxValue % 10);
									}
									else if (this.ones < 0) {
										this.ones = 9;
										if (this.tens * 10 + this.ones > this.game.maxValue) {
											this.ones = (byte) (this.game.maxValue % 10);
										}
									}
								}
							}
							if (this.tens * 10 + this.ones > this.game.maxValue) {
								this.tens = (byte) (this.game.maxValue / 10);
								this.ones = (byte) (this.game.maxValue % 10);
							}
						}
						else {
							editingOnes = (byte) ((editingOnes == 0) ? 1 : 0);
						}
						if (this.tens * 10 + this.ones == 0) {
							this.tens = 0;
							this.ones = 1;
						}
					}
					this.screen.clearKeys();
				}
				else {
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
							this.screen.pageStart = 2;
						}
						break;
					case -6:
					case -5:
					case 42:
					case 53:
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

					this.screen.clearKeys();
				}
			}
			if (exitCode == 2) {
				exitCode = 0;
				break;
			}
			this.game.dirty |= 1;
			this.game.statValues[0] += 1;
			this.screen.updateFrame();
			this.screen.pause(50);

			this.screen.frameCount += 1;
			if (displayMode < 6) {
				timer++;
				if ((timeout > 0) && (timer > timeout) && (((this.optionFlags & 0x4) == 4) || (this.optionFlags == 0))) {
					exit = 1;
				}
			}
		}
		this.screen.clearKeys();
		this.icons = null;
		if (this.options != null) {
			exit |= selectedIndex << 8;
		}
		textLines = null;
		mode = 0;
		this.wrappedLines = null;
		this.title = "";
		this.options = null;
		fadeAlpha = 0;
		return exit;
	}

	private boolean checkCancel(int key) {
		if ((this.game.hasUnlockedItem(this.game.curScreen)) && (key == -7)) {
			this.game.canceled = true;
			return true;
		}
		return false;
	}

	void presentList(String[] ligne, int height, boolean displayTimeline, int width, int top, int mode) {
		resetScroll();
		this.screen.clearKeys();
		this.height = (short) height;
		this.width = (short) width;
		this.top = (short) top;
		wrapText(ligne);
		for (int i = 0; i < ligne.length; i++) {
			this.lastIndex = 1;

			// Wait for a key press before each new page of lines
			int bound = 2;
			if (mode == 12)
				bound = 3;
			if ((i % bound == 0) && (i > 0)) {
				while (this.screen.pollKey() == 0) {
					if (mode == 1) {
						this.screen.renderer.updateEffects();
					}
					this.screen.frameCount += 1;
					this.game.statValues[0] += 1;
					this.game.dirty |= 1;
					this.screen.updateFrame();
					this.screen.pause(50);
				}
				if ((mode == 1) && (this.screen.lastKeyCode == -7) && (this.screen.focusIndex == 1)) {
					this.game.stopped = true;
					this.screen.clearKeys();
					return;
				}
				if ((mode == 1) && (this.screen.lastKeyCode == -6) && (this.screen.focusIndex == 0)) {
					this.game.stopped = true;

					this.screen.clearKeys();
					return;
				}

				this.screen.clearKeys();
			}
			this.cursor = i;
			switch (mode) {

			case 1:

			case 2:
			case 6:
			case 7:
			case 8:
				this.screen.frameCount += 1;
				this.textOffset = ((short) (this.textOffset + (this.wrappedLines[i].length() + 1)));
				break;
			case 12:
				this.screen.frameCount += 1;
				this.textOffset = ((short) (this.textOffset + (this.wrappedLines[i].length() + 1)));
				break;
			default:
				break;
			}

		}
		this.screen.clearKeys();
	}

	// Copies the lines and carries a colour code left open by '&' over to the next line.
	private void wrapText(String[] ligne) {
		this.wrappedLines = new String[ligne.length];
		this.wrappedLines[0] = "";
		for (int m = 0; m < ligne.length; m++) {
			this.wrappedLines[m] = ligne[m];
		}
		for (int m = 0; m < ligne.length; m++) {
			int commandActive = 0;
			int commandIndex = 0;
			for (int c = 0; c < this.wrappedLines[m].length(); c++) {
				if (this.wrappedLines[m].charAt(c) == '&') {
					commandActive = 1;
					commandIndex = c + 1;
				}
				if ((commandActive == 1) && (this.wrappedLines[m].charAt(c) == '*')) {
					commandActive = 0;
				}
			}
			if ((commandActive == 1) && (m + 1 < ligne.length)) {
				this.wrappedLines[(m + 1)] = ("&" + this.wrappedLines[m].charAt(commandIndex) + this.wrappedLines[(m + 1)]);
			}
		}
	}

	public void resetScroll() {
		this.cursor = 0;
		this.lastIndex = 0;
		this.textOffset = 0;
		this.wrappedLines = null;
	}

	void drawWrappedText(Graphics g, int x, int y, short[] iconFrame, int maxLines, int fontColor) {
		g.setFont(this.screen.font);
		int yy = y + 6;
		switch (mode) {
		case 0:
		case 1:
			if (!this.title.equals("")) {
				this.screen.drawBox(g, 0, GameCanvas.canvasHeight - this.itemHeight - (this.screen.lineHeight + 4), this.screen.font.stringWidth(this.title) + 28, this.screen.lineHeight + 5, -1, 15065020, 2);

				this.screen.drawString(this.title, 14, GameCanvas.canvasHeight - this.itemHeight - this.screen.lineHeight, g, 10354609, 0, 1, 20);
			}
			break;
		case 2:
			if ((!this.title.equals("")) && (this.game.hasSubtitle)) {
				this.screen.drawString(this.title, GameCanvas.canvasWidth / 2, yy, g, 10354609, 0, 1, 17);

				yy += this.screen.lineHeight;
			}
			break;
		case 3:
		}
		g.setClip(x, y, GameCanvas.canvasWidth, this.itemHeight);
		g.setFont(this.screen.font);
		int size = this.wrappedLines.length > maxLines ? maxLines : this.wrappedLines.length;
		int startingLine = this.cursor - size + 1;
		startingLine = startingLine < 0 ? 0 : startingLine;
		byte cmdn = 0;
		for (int k = 0; k < size; k++) {
			int l = (k + startingLine) % this.wrappedLines.length;
			if (this.wrappedLines[l] == null)
				break;
			int preCharWidth = 0;
			for (int n = 0; n < this.wrappedLines[l].length(); n++) {
				// '&' followed by a digit selects a colour, '*' resets it
				if (this.wrappedLines[l].charAt(n) == '&') {
					cmdn = (byte) Integer.parseInt(this.wrappedLines[l].substring(n + 1, n + 2));
					n++;
				}
				else {
					if (this.wrappedLines[l].charAt(n) == '*') {
						cmdn = 0;
						continue;
					}
					if ((n <= 0) || (this.wrappedLines[l].charAt(n - 1) != '&')) {
						int fontcolor = setTextColor(g, cmdn, true);

						if ((mode == 2) || (mode == 6) || (mode == 7) || (mode == 8) || (mode == 10) || (mode == 11) || (mode == 12) || (mode == 13)) {
							if (cmdn > 0) {
								this.screen.drawTextFx(String.valueOf(this.wrappedLines[l].charAt(n)), x + 1 + preCharWidth + this.width / 2 - this.screen.measureText(this.wrappedLines[l]) / 2, yy, g, 0, cmdn, 20, true, -1);
							}
							else {
								this.screen.drawString(String.valueOf(this.wrappedLines[l].charAt(n)), x + 1 + preCharWidth + this.width / 2 - this.screen.measureText(this.wrappedLines[l]) / 2, yy, g, fontcolor, 16767387, 1, 20);
							}
						}
						else if (cmdn > 0) {
							this.screen.drawTextFx(String.valueOf(this.wrappedLines[l].charAt(n)), x + 1 + preCharWidth, yy, g, 0, cmdn, 20, true, -1);
						}
						else {
							this.screen.drawString(String.valueOf(this.wrappedLines[l].charAt(n)), x + 1 + preCharWidth, yy, g, fontcolor, 16767387, 0, 20);
						}
						preCharWidth += this.screen.font.stringWidth("" + this.wrappedLines[l].charAt(n));
					}
				}
			}
			yy += this.screen.lineHeight;
		}
		g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
	}

	void drawStrings(Graphics g, String[] ligne, int x, int y, boolean wrapText, boolean useColor) {
		byte textColor = 0;
		int stringWidth = 0;
		int yy = 0;
		for (int i = 0; i < ligne.length; i++) {
			if (!wrapText) {
				stringWidth = 0;
			}

			for (int k = 0; k < ligne[i].length(); k++) {
				if (ligne[i].charAt(k) == '&') {
					textColor = (byte) Integer.parseInt(ligne[i].substring(k + 1, k + 2));
					k++;
				}
				else {
					if (ligne[i].charAt(k) == '*') {
						textColor = 6;
						continue;
					}
					if ((k <= 0) || (ligne[i].charAt(k - 1) != '&')) {
						int fontcolor = setTextColor(g, textColor, useColor);

						if ((textColor == 6) || (textColor == 1) || (textColor == 2)) {
							this.screen.drawString(String.valueOf(ligne[i].charAt(k)), x + 1 + stringWidth, y + yy, g, fontcolor, 5723732, 1, 20);
						}
						else {
							this.screen.drawString(String.valueOf(ligne[i].charAt(k)), x + 1 + stringWidth, y + yy, g, fontcolor, 16767387, 1, 20);
						}

						stringWidth += this.screen.font.stringWidth("" + ligne[i].charAt(k)) + 1;
					}
				}
			}
			if (!wrapText) {
				yy += this.screen.lineHeight;
			}
		}
	}

	private int setTextColor(Graphics g, byte textColor, boolean useColor) {
		int fontcolor = 0;
		switch (textColor) {
		default:
			g.setColor(4722696);
			fontcolor = 4722696;
			break;
		case 1:
			g.setColor(13236336);
			fontcolor = 13236336;
			break;
		case 2:
			g.setColor(6422527);
			fontcolor = 6422527;
			break;
		case 3:
			g.setColor(16711680);
			fontcolor = 16711680;
			break;
		case 4:
			g.setColor(16711680);
			break;
		case 5:
			g.setColor(16545536);
			fontcolor = 16545536;
			break;
		case 6:
			g.setColor(16577505);
			fontcolor = 16577505;
		}

		return fontcolor;
	}

	void drawItems(Graphics g, int x, int y, int width, int height, String[] ligne, int startIdx, short[] icon) {
		int xx = 0;
		if (icon != null) {
			short[] b = { 0, 0, 0, 0 };
			this.screen.renderer.computeBounds(0, 0, icon[0], b, -1);
			this.screen.drawSprite(g, icon, x - b[0], y - b[1], this.screen.frameCount, -1, null);
			xx += b[2] - b[0];
		}
		g.setClip(x, y, width, height);
		int yy = y;
		for (int k = 0; k < height / this.screen.lineHeight; k++) {
			int l = k + startIdx;
			if (l >= ligne.length)
				break;
			if (yy + this.screen.lineHeight > y + height)
				break;
			if ((ligne[l].length() > 0) && (ligne[l].charAt(0) == '#')) {
				yy++;
				this.screen.drawString(ligne[l].substring(1), x + xx + 1, yy, g, 14995073, 2626337, 1, 20);

				yy++;
			}
			else {
				this.screen.drawString(ligne[l], x + xx + 1, yy, g, 14995073, 2626337, 1, 20);
			}

			yy += this.screen.lineHeight;
		}
		g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
		if (this.screen.pageStart > 0) {
			this.screen.drawArrow(g, GameCanvas.canvasWidth / 2, y - 14, 0);
		}
		if (this.screen.pageStart + 1 < this.screen.pageCount) {
			this.screen.drawArrow(g, GameCanvas.canvasWidth / 2, y + height + 6, 1);
		}
	}

	void draw(Graphics g) {
		selectedValue = this.tens * 10 + this.ones;
		int xBox = (GameCanvas.canvasWidth - this.width) / 2;
		int yBox = this.top;
		int yMenu = yBox + this.height;
		int xMenu = GameCanvas.canvasWidth - 2;
		int xTextMenu = 0;

		int boxWidth = (short) GameCanvas.canvasWidth;
		if ((mode == 2) || (mode == 6) || (mode == 7) || (mode == 8) || (mode == 10) || (mode == 11) || (mode == 13)) {
			boxWidth = (short) this.width;
			xTextMenu = (GameCanvas.canvasWidth - boxWidth) / 2;
			xMenu = xBox + boxWidth - 2;
		}
		if (mode == 12) {
			xBox = this.screen.encode ? GameCanvas.canvasWidth - this.width : 25;
			yBox = GameCanvas.canvasHeight / 2 - this.itemHeight / 2;
		}
		this.screen.screenId = this.savedStyle;
		switch (mode) {
		case 0:
			this.wrappedLines = this.options;
			xBox = 0;
			this.screen.drawBox(g, xBox, yBox, boxWidth, this.itemHeight, 1, 0, 4);

			g.setColor(16757186);
			g.fillRect(xBox + 6, yBox + 4 + this.screen.lineHeight * selectedIndex + 2 - 2, boxWidth - 14, this.screen.lineHeight - 1);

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
			if ((this.progress >= 100) && (this.wrappedLines != null)) {
				if ((mode == 2) || (mode == 10) || (mode == 11) || (mode == 13)) {
					this.screen.drawBox(g, GameCanvas.canvasWidth / 2 - boxWidth / 2, yBox, boxWidth, this.itemHeight, 1, 0, 2);

					if (mode == 11)
						this.screen.renderer.drawMenuItems(g, yBox + this.itemHeight - 3, this.options);
					int maxMenuRow = textLines.length;
					if (maxMenuRow > 2)
						maxMenuRow = 2;
					if (mode == 13)
						maxMenuRow = textLines.length;
					yBox += 2;
					if ((!this.yesNoMode) && (mode != 11))
						yBox += 4;
					drawWrappedText(g, xBox, yBox, this.icons, maxMenuRow, 2626337);

					if (this.game.hasHint) {
						this.screen.drawBox(g, GameCanvas.canvasWidth / 2 - boxWidth / 2 + 5, yBox - this.screen.lineHeight, this.screen.measureText(this.game.strings[292]) + 20, this.screen.lineHeight + 2, 1, 0, 2);

						this.screen.drawTextFx(this.game.strings[292], GameCanvas.canvasWidth / 2 - boxWidth / 2 + 10 + 5, yBox - this.screen.lineHeight + 2, g, 0, 3, 0, true, -1);
					}
				}
				else if (mode == 1) {
					this.screen.screenId = 19;
					xBox = 0;
					int slideCol;
					if ((this.slideStep < this.itemHeight) && (this.slideWidth < boxWidth + 8 - 6)) {
						this.slideStep += this.itemHeight / 10;
						this.slideWidth += (boxWidth + 8) / 10;
						this.slideX -= (boxWidth + 8) / 10 / 2;
						this.slideY -= this.itemHeight / 10 / 2;
						slideCol = 16711935;
					}
					else {
						this.slideX = (xBox - 4 + 3);
						this.slideY = yBox;
						this.slideStep = this.itemHeight;
						this.slideWidth = (boxWidth + 8 - 6);
						slideCol = 16774320;
					}
					if ((this.slideStep >= this.itemHeight) && (this.icons != null)) {
						short[] b = this.screen.renderer.measureSprite(null, this.screen.uiSprites, GameCanvas.canvasWidth / 2, GameCanvas.canvasHeight / 2, 9, 0);

						int[] colors = { 11552824, 16316528, 11552824, 8947848 };

						this.screen.drawPanel(g, this.screen.encode ? 0 : GameCanvas.canvasWidth - b[0] - 8, yBox - b[1] - 8, b[0] + 8, b[1] + 8, 0, colors, false, false, false, false);

						this.screen.drawSprite(g, this.icons, this.screen.encode ? 0 : GameCanvas.canvasWidth, yBox, this.screen.frameCount / 3, -1, null);
					}

					int[] colors = { 11552824, 16316528, 11552824, 8947848 };

					this.screen.drawPanel(g, this.slideX, this.slideY, this.slideWidth, this.slideStep, slideCol, colors, true, false, true, false);

					if (this.slideStep >= this.itemHeight) {
						drawWrappedText(g, xBox + 10, yBox + 2, this.icons, 2, 2626337);
					}

					if (this.slideStep >= this.itemHeight) {
						this.screen.renderer.drawIcon(g, GameCanvas.canvasWidth - 20, GameCanvas.canvasHeight - 20, 50, 16545536, null);
					}
				}
			}

			if ((yesNoMode) && (this.progress >= 100)) {
				if (this.screen.focusIndex == 1) {
					this.screen.drawSprite(g, this.screen.arrowLeft, GameCanvas.canvasWidth / 2 - boxWidth / 2 + 20 + boxWidth * 1 / 10, yBox + this.itemHeight, this.screen.frameCount / 2, -1, null);

					this.screen.drawSprite(g, this.screen.arrowRight, GameCanvas.canvasWidth / 2 + boxWidth / 2 - 20 - boxWidth * 1 / 10, yBox + this.itemHeight, this.screen.frameCount / 2, -1, null);
				}
				else {
					this.screen.drawSprite(g, this.screen.arrowRight, GameCanvas.canvasWidth / 2 - boxWidth / 2 + 20 + boxWidth * 1 / 10, yBox + this.itemHeight, this.screen.frameCount / 2, -1, null);

					this.screen.drawSprite(g, this.screen.arrowLeft, GameCanvas.canvasWidth / 2 + boxWidth / 2 - 20 - boxWidth * 1 / 10, yBox + this.itemHeight, this.screen.frameCount / 2, -1, null);
				}
			}

			if ((mode >= 6) && (mode < 10) && (this.progress >= 100)) {
				this.screen.drawBox(g, GameCanvas.canvasWidth / 2 - boxWidth / 2, yBox, boxWidth, this.itemHeight, 1, 0, 2);

				xMenu = GameCanvas.canvasWidth / 2 - this.screen.charWidthUnit * 2 / 4;
				xTextMenu = GameCanvas.canvasWidth / 2 + this.screen.charWidthUnit * 2 / 4;
				this.screen.drawBox(g, xBox + boxWidth * 2 / 10, yBox + 15, boxWidth * 6 / 10, this.screen.lineHeight + 4, -1, 16759105, 4);

				if (((MenuList) this.game.menuList.elementAt(0)).menuTopMargin == 0) {
					this.screen.drawString(this.game.strings[238] + this.game.multiplier * selectedValue, GameCanvas.canvasWidth / 2, yBox + this.itemHeight - 13, g, 14995073, 2626337, 1, 33);
				}
				else {
					this.screen.drawString(this.game.strings[239] + this.game.multiplier * selectedValue, GameCanvas.canvasWidth / 2, yBox + this.itemHeight - 13, g, 14995073, 2626337, 1, 33);
				}

				this.screen.drawString("" + this.tens, GameCanvas.canvasWidth / 2 - this.screen.charWidthUnit * 2 / 4, yBox + 15 + 3, g, 16777215, 2626337, 1, 17);

				this.screen.drawString("" + this.ones, GameCanvas.canvasWidth / 2 + this.screen.charWidthUnit * 2 / 4, yBox + 15 + 3, g, 16777215, 2626337, 1, 17);

				this.screen.drawArrow(g, (editingOnes == 0 ? xMenu : xTextMenu) + 1, yBox, 0);

				this.screen.drawArrow(g, (editingOnes == 0 ? xMenu : xTextMenu) + 1, yBox + 4 + this.screen.lineHeight + 11 + 17, 1);

				if (this.screen.focusIndex == 1) {
					this.screen.drawSprite(g, this.screen.arrowLeft, GameCanvas.canvasWidth / 2 - boxWidth / 2 + 20 + boxWidth * 1 / 10, yBox + this.itemHeight, this.screen.frameCount / 2, -1, null);

					this.screen.drawSprite(g, this.screen.arrowRight, GameCanvas.canvasWidth / 2 + boxWidth / 2 - 20 - boxWidth * 1 / 10, yBox + this.itemHeight, this.screen.frameCount / 2, -1, null);
				}
				else {
					this.screen.drawSprite(g, this.screen.arrowRight, GameCanvas.canvasWidth / 2 - boxWidth / 2 + 20 + boxWidth * 1 / 10, yBox + this.itemHeight, this.screen.frameCount / 2, -1, null);

					this.screen.drawSprite(g, this.screen.arrowLeft, GameCanvas.canvasWidth / 2 + boxWidth / 2 - 20 - boxWidth * 1 / 10, yBox + this.itemHeight, this.screen.frameCount / 2, -1, null);
				}
			}

			xMenu -= 5;
			yMenu += 2;
			break;
		case 3:
			this.game.drawBar(g, GameCanvas.canvasWidth / 2 - this.screen.font.stringWidth(textLines[0]) / 2 - 8, GameCanvas.canvasHeight - GameCanvas.canvasHeight / 4, GameCanvas.canvasWidth / 2 + this.screen.font.stringWidth(textLines[0]) / 2 + 8);

			if (this.game.introStep == 0) {
				g.setColor(13948116);
				g.drawString(textLines[0], GameCanvas.canvasWidth / 2 - this.screen.font.stringWidth(textLines[0]) / 2, GameCanvas.canvasHeight - GameCanvas.canvasHeight / 4, 0);
			}

			break;
		case 4:
			this.screen.screenId = 43;
			// Vertical text: each line is a column that scrolls horizontally
			for (int j = 0; j < textLines.length; j++) {
				int xCur = 0;
				for (int e = 0; e < textLines[j].length(); e++) {
					this.screen.drawString("" + textLines[j].charAt(e), this.scrollPos - j * (this.screen.charWidthUnit + this.screen.charWidthUnit / 2), this.top + xCur + e * 4, g, 14995073, 2626337, 1, 20);

					if ((textLines[j].charAt(e) > 0) && (textLines[j].charAt(e) < '~')) {
						xCur += this.screen.font.charWidth(textLines[j].charAt(e)) + 2;
					}
					else {
						xCur += this.screen.font.getHeight();
					}
				}
			}

			this.screen.renderer.drawIcon(g, GameCanvas.canvasWidth, GameCanvas.canvasHeight, 50, 16545536, null);

			break;
		case 5:
			if (fadeAlpha < 0) {
				this.screen.fadeScreen(g, 16777215, fadeAlpha);
			}
			else {
				this.screen.fadeScreen(g, 0, fadeAlpha);
			}
			for (int j = 0; j < textLines.length; j++) {
				g.drawString(textLines[j], GameCanvas.canvasWidth / 2 - this.screen.font.stringWidth(textLines[j]) / 2, GameCanvas.canvasHeight - (GameCanvas.canvasHeight - 90) / 4 - textLines.length * 10 + j * 20, 0);
			}

			break;
		case 12:
			this.screen.drawBox(g, 0, yBox, GameCanvas.canvasWidth, this.itemHeight, 1, 0, 2);

			drawWrappedText(g, xBox - 15, yBox + 8, this.icons, 5, 2626337);

			if (this.icons != null) {
				this.screen.drawSprite(g, this.icons, this.screen.encode ? 0 : GameCanvas.canvasWidth, yBox + this.itemHeight - 3, this.screen.frameCount / 3, -1, null);
			}

			if (this.screen.pageStart < this.wrappedLines.length) {
				this.screen.drawArrow(g, xBox - 18 + this.width, yBox + this.itemHeight, 1);
			}
			break;
		case 14:
			break;
		case 15:
			g.setColor(16777215);
			g.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);

			if ((this.game.mapView != null) && (this.game.mapView.curtainClosing)) {
				g.setColor(0);
				g.fillRect(0, 0, GameCanvas.canvasWidth, this.game.mapView.curtainHeight + (this.game.tier < 2 ? 0 : this.game.curtainOffsetTop));

				g.fillRect(0, GameCanvas.canvasHeight - this.game.mapView.curtainHeight - (this.game.tier < 2 ? 0 : this.game.curtainOffsetBottom), GameCanvas.canvasWidth, this.game.mapView.curtainHeight);
			}

			for (int j = 0; j < this.lastIndex + 1; j++) {
				if (this.lastIndex == j)
					this.screen.fadeScreen(g, 0, fadeAlpha);
				else
					g.setColor(0);
				g.drawString(textLines[j], GameCanvas.canvasWidth / 2, GameCanvas.canvasHeight / 2 - this.top + j * this.screen.lineHeight, 17);
			}

			break;
		}

		g.setClip(xBox, yBox, this.width, this.height);
		g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);

		if ((mode == 1) && (this.progress >= 100) && (!this.yesNoMode)) {
			this.screen.drawSpriteList(g, this.screen.uiSprites, GameCanvas.canvasWidth - 22, GameCanvas.canvasHeight - 14 + this.screen.frameCount / 2 % 3, 3, 33, null);
		}
	}

	void updateFade() {
		if (System.currentTimeMillis() - this.game.timeStamp < 1000L) {
			fadeAlpha = (int) (255L * (System.currentTimeMillis() - this.game.timeStamp) / 1000L);
		}
		else if (System.currentTimeMillis() - this.game.timeStamp > 2000L) {
			fadeAlpha = -(int) (255L * (System.currentTimeMillis() - this.game.timeStamp - 2000L) / 1000L);
		}
	}
}
