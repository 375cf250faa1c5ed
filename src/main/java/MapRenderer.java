/*
 * Draws a scrolling tile map, the sprites layered over it, full-screen effects and rain or snow
 * for the screen held in game. Ground tiles are rendered into an off-screen ring buffer two tiles
 * larger than the view. paint turns the camera box into static scroll offsets, and drawTiles
 * renders only the tile columns and rows that scrolled into view, then copies the wrapped buffer
 * to the screen in up to four clipped pieces. paintLayers walks the upper tile layer row by row
 * and interleaves sprites from game.spriteList, which must already be sorted in that walk order.
 * Shake, flash, blink, blackout, curtain and letterbox are separate per-frame calls driven by the
 * protected fields. Rain and snow keep their particles in static arrays that are built lazily on
 * first paint and dropped by clearRain and clearSnow.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapRenderer {

    /**
     * Screen whose camera box, map id, tile lists and sprite lists this renderer reads, and whose
     * camera offsets followTarget writes.
     */
    private GameScreen2 game;
    /**
     * followTarget returns early only when this is true and game.sceneMode is above 1, so clearing
     * it lets the camera follow in those scene modes too.
     */
    boolean enabled = true;
    /**
     * Map ids for which drawTiles first fills the whole canvas with 255, which is 0x0000FF (blue),
     * before any tiles are copied.
     */
    private byte[] blueMapIds;
    private boolean needsRedraw;
    /**
     * Last game.statBits(2, 0, false) value seen on a first frame. When a later first frame sees a
     * different value, mapOffsetX and mapOffsetY are reloaded from the camera box.
     */
    private int lastIndex;
    private static int lastOffsetX = 0;
    private static int lastOffsetY = 0;
    /**
     * Scroll position in pixels, set on every paint from the negated camera box entries 6 and 7
     * minus the shake offset. Because it is static, it is shared by every MapRenderer instance.
     */
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int pivotX = 0;
    public static int pivotY = 0;
    /**
     * drawTiles and the buffer sizing in paint use the literal 16 rather than these fields, so
     * changing the tile size means changing both.
     */
    public final int tileWidth;
    public final int tileHeight;
    /**
     * Ring buffer holding the visible tiles plus a margin, with each tile at its map position
     * modulo the buffer size. A null value means paint must allocate a new one.
     */
    private Image buffer;
    private Graphics bufferGraphics;
    /**
     * Always a multiple of 16: the view size in whole tiles plus two tiles. For example, a view
     * 176 pixels wide gives (11 + 2) * 16 = 208.
     */
    private int bufferWidth;
    private int bufferHeight;
    public int mapOffsetX;
    public int mapOffsetY;
    /**
     * Size of the screen area the buffer is copied into. The width comes from the canvas and the
     * height from game.viewport[3].
     */
    short viewWidth;
    short viewHeight;
    /**
     * Inclusive tile column and row range that the buffer currently holds, and the range that
     * drawTiles compares against to find newly exposed edges.
     */
    private static int cachedLeft;
    private static int cachedRight;
    private static int cachedTop;
    private static int cachedBottom;
    /**
     * When true, the next drawTiles renders the whole visible range instead of only the edges.
     * reset sets it and drawTiles clears it.
     */
    private static boolean firstFrame = true;
    /**
     * Screen y at which the buffer copy is placed. Every piece drawn in drawTiles is offset by it.
     */
    private static int tileScrollY = 0;
    /**
     * Frames of shake left. updateShake counts it down unless shakeSustained is set.
     */
    protected byte shakeTimer;
    /**
     * Bit 0 jitters shakeOffsetX and bit 1 jitters shakeOffsetY.
     */
    protected byte shakeMode;
    /**
     * Subtracted from the scroll offsets in paint and added to sprite and upper-tile positions, so
     * the whole map moves together.
     */
    protected byte shakeOffsetX;
    protected byte shakeOffsetY;
    protected boolean shakeSustained;
    /**
     * Flash state: flashCounter counts frames, and every flashPeriod-th frame is filled with the
     * colour chosen by flashColorIndex.
     */
    protected boolean flashActive;
    protected byte flashColorIndex;
    protected int flashCounter;
    protected byte flashPeriod;
    /**
     * On even positive values paintBlink fills the view with white. paintLayers skips the upper
     * tile layer on those same even values. Nothing in this class counts it down.
     */
    protected byte blinkTimer;
    protected boolean blackout;
    /**
     * While true the curtain bars grow, and once it is false they shrink back by 4 pixels per
     * frame until curtainHeight reaches 0.
     */
    protected boolean curtainClosing;
    protected short curtainHeight;
    /**
     * Letterbox bars grow while this is true and shrink while it is false. letterboxHeight is the
     * height of each bar.
     */
    protected boolean letterboxActive;
    protected int letterboxHeight;
    /**
     * Rain particles, one slot per drop: dropPositions holds x and y, dropTypes holds the kind 0
     * to 3, and dropLimits[i][type] is the y at which the drop is recycled.
     */
    public static short[][] dropPositions;
    public static byte[] dropTypes;
    public static int[] dropColors;
    public static int dropCount;
    public static int dropSpeed = 1;
    public static int[][] dropLimits;
    public static int[] dropExtraSpeed;
    /**
     * Snow particles. With weatherType 0 the positions are plain pixels; with any other
     * weatherType, x is scaled by 4 and y by 32.
     */
    public static int[][] flakePositions;
    public static byte[] flakeVariants;
    public static byte[] flakeSpeeds;
    public static byte[] flakeSwayAmplitude;
    public static int[] flakeBaseX;
    public static int[] flakeMotion;
    public static int flakeCount;
    public static int flakeFallSpeed = 3;
    /**
     * Randomly toggled in updateSnow. It flips the horizontal direction of flakes using motions 2,
     * 3 and 6.
     */
    boolean flakeDrift;
    /**
     * Phase for the weather type 1 sway. It advances by 10 and wraps at 360, and updateSnow
     * multiplies it by 17 before passing it to Math.sin.
     */
    public int swayAngle;

    public MapRenderer(GameScreen2 game) {
        this.blueMapIds = new byte[]{0, 1};
        this.needsRedraw = false;
        this.lastIndex = -1;
        this.tileWidth = 16;
        this.tileHeight = 16;
        this.buffer = null;
        this.bufferGraphics = null;
        this.bufferWidth = 0;
        this.bufferHeight = 0;
        this.viewWidth = 0;
        this.viewHeight = 0;
        this.shakeSustained = false;
        this.letterboxHeight = 0;
        this.flakeDrift = false;
        this.swayAngle = 0;
        this.game = game;
        // viewHeight is read from game.viewport, so the game's viewport must be filled before this
        // renderer is built.
        this.viewWidth = GameCanvas.canvasWidth;
        this.viewHeight = this.game.viewport[3];
    }
    
    /**
     * Sets firstFrame so the next drawTiles re-renders the whole visible range, and clears blink,
     * blackout, flash, shake and curtain state. The buffer, the letterbox and the weather arrays
     * are left as they are.
     */
    public void reset() {
    	firstFrame = true;
    	blinkTimer = 0;
        blackout = false;
        flashActive = false;
        shakeTimer = 0;
        shakeMode = 0;
        shakeOffsetY = 0;
        shakeOffsetX = 0;
        curtainClosing = false;
        curtainHeight = 0;
    	
    }

    /**
     * Moves game.offsetX and game.offsetY toward the target's position (stats[0], stats[1]) by at
     * most step pixels per axis per call, snapping onto the target when closer than step. For
     * example, with offset 100, target 110 and step 4, the offset becomes 104; with offset 108 it
     * snaps to 110. When the distance exceeds half the canvas, the move is also step, so the
     * camera never jumps.
     */
    public void followTarget(final BattleUnit target) {
        if (this.game.sceneMode > 1 && this.enabled) {
            return;
        }
        final short startOffsetX = this.game.offsetX;
    	final short startOffsetY = this.game.offsetY;
        // camera step per frame, taken from the target's flags
    	final int step = target.animState >> 10 & 63;
        final int stepX = step;
        final int stepY = step;
        final short targetX = target.stats[0];
        if (targetX > this.game.offsetX) {
            final int distanceX = targetX - this.game.offsetX;
        	if (distanceX > GameCanvas.canvasWidth / 2) {
            	this.game.offsetX = (short)(this.game.offsetX + step);
            }
        	else if (stepX > targetX - this.game.offsetX) {
				this.game.offsetX = (short)(this.game.offsetX + (targetX - this.game.offsetX));
			}
			else {
				this.game.offsetX = (short)(this.game.offsetX + stepX);
			}	
        }
        else if (targetX < this.game.offsetX) {
        	final int distanceX = targetX - this.game.offsetX;
        	if (distanceX < -GameCanvas.canvasWidth / 2) {
                this.game.offsetX = (short)(this.game.offsetX - step);
        	}
            else if (stepX > this.game.offsetX - targetX) {
            	this.game.offsetX = (short)(this.game.offsetX - (this.game.offsetX - targetX));
            }
            else {
				this.game.offsetX = (short)(this.game.offsetX - stepX);
			}
        }
        final short targetY = target.stats[1];
        if (targetY > this.game.offsetY) {
            final int distanceY = targetY - this.game.offsetY;
        	if (distanceY > GameCanvas.canvasHeight / 2) {
            	this.game.offsetY = (short)(this.game.offsetY + step);
            }
        	else if (stepY > targetY - this.game.offsetY) {
				this.game.offsetY = (short)(this.game.offsetY + (targetY - this.game.offsetY));
			}
			else {
				this.game.offsetY = (short)(this.game.offsetY + stepY);
			}	
        }
        else if (targetY < this.game.offsetY) {
        	final int distanceY = targetY - this.game.offsetY;
         	if (distanceY < -GameCanvas.canvasHeight / 2) {
                this.game.offsetY = (short)(this.game.offsetY - step);
         	}
            else if (stepY > this.game.offsetY - targetY) {
                this.game.offsetY = (short)(this.game.offsetY - (this.game.offsetY - targetY));
            }
            else {
            	this.game.offsetY = (short)(this.game.offsetY - stepY);
            }
        }

        // Compares the target with the offsets as they were before this call. Clamping and redraw
        // flag bit 1 happen whenever the target was not already exactly under the camera, even if
        // step was 0 and nothing moved.
        if (targetY != startOffsetY || targetX != startOffsetX) {  
        	this.game.clampCamera(this.game.offsetX, this.game.offsetY, false, false);
            this.game.redrawFlags |= 0x2;
        }
    }
 
    /**
     * The next paint allocates a fresh black buffer, but only in a scene mode below 2; until then
     * paint draws nothing.
     */
    void invalidateBuffer() {
        this.buffer = null;
    }
 
    /**
     * Copies a width-by-height piece of the buffer starting at srcX, srcY onto the screen at
     * destX, destY. It does this by clipping to the destination rectangle and drawing the whole
     * image shifted by the difference; anchor 0 is top-left in MIDP. The clip is left narrowed for
     * the caller to restore.
     */
    private void drawBufferRegion(final Graphics graphics, final int srcX, final int srcY, final int width, final int height, final int destX, final int destY) {
        graphics.setClip(destX, destY, width, height);
        graphics.drawImage(this.buffer, destX - srcX, destY - srcY, 0);
    }
    
    public synchronized void paint(final Graphics graphics) {
        // Subtracting the shake offset changes which part of the buffer is sampled, so a shake
        // moves the whole ground layer.
        offsetX = -game.cameraBox[6] - shakeOffsetX;
        offsetY = -game.cameraBox[7] - shakeOffsetY;
        // The buffer is allocated only below scene mode 2, so in higher modes with no buffer the
        // method returns without drawing.
        if (buffer == null && game.sceneMode < 2) {
            // ring buffer two tiles larger than the view in each direction
			bufferWidth = (viewWidth / 16 + 2) * 16;
	        // Integer division drops partial tiles. A 250-pixel view height gives (15 + 2) * 16 =
	        // 272, which still leaves room for a partly shown tile at each edge.
	        bufferHeight = (viewHeight / 16 + 2) * 16;
	        buffer = Image.createImage(bufferWidth, bufferHeight);
	        bufferGraphics = buffer.getGraphics();
	        // The black fill means rows or columns outside the map, which renderTilesToBuffer
	        // skips, show as black.
	        bufferGraphics.setColor(0);
		    bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
		    bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
        }
        if (buffer == null) {
            return;
        }
        if (MapRenderer.firstFrame) {
            final int statBits = game.statBits(2, 0, false);
            // On a first frame with a changed statBits value, the map offsets are reloaded and the
            // scroll offsets are recomputed without the shake term.
            if (lastIndex != statBits) {
                lastIndex = statBits;
                mapOffsetX = game.cameraBox[8];
                mapOffsetY = game.cameraBox[9];
                offsetX = -game.cameraBox[6];
                offsetY = -game.cameraBox[7];
            }
            lastOffsetX = offsetX;
            lastOffsetY = offsetY;
        }

        if (lastOffsetX != offsetX || lastOffsetY != offsetY) {
            lastOffsetX = offsetX;
            lastOffsetY = offsetY;
        }
        drawBuffer(graphics);
        // Restores the clip that drawBufferRegion narrowed, so later drawing on this Graphics
        // covers the whole view.
        graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
    }
    
    public void drawBuffer(Graphics g) {
        int offX = offsetX;
        int offY = offsetY;
        drawTiles(g, offX, offY);
    }
    
    /**
     * Works in tile units: the visible range runs from scroll / 16 to that plus viewWidth / 16 +
     * 1, inclusive. That is exactly as many columns as the buffer holds, so each visible column
     * owns one buffer slot.
     */
    private void drawTiles(Graphics graphics, int offX, int offY) {
        if (game.mapId == blueMapIds[0] || game.mapId == blueMapIds[1]) {
            graphics.setColor(255);
            graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
            // This fill happens before the scene mode check, so blue maps are still filled in
            // scene mode 2 even though no tiles follow.
            graphics.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        }
        int scrollX = offX;
        int scrollY = offY;
        
        if (game.sceneMode == 2) {
            return;
        }

        int startX = scrollX / 16;
        // Example: scroll x 40 and view width 176 give columns 2 to 14, which is 13 columns and
        // matches the 208-pixel buffer.
        int endX = startX + viewWidth / 16 + 1;
        int startY = scrollY / 16;
        int endY = startY + viewHeight / 16 + 1;

        if (firstFrame) {
            firstFrame = false;

            // On the first frame the whole visible range is rendered, and the cached range is set
            // to match it.
            renderTilesToBuffer(bufferGraphics, startX, startY, endX, endY);

            cachedLeft = startX;
            cachedTop = startY;
            cachedRight = endX;
            cachedBottom = endY;
        }
        
        int currentColumnRight = endX;
        int currentColumnLeft = startX;

        // render only the columns that scrolled into view
        if (cachedLeft != startX) {
            int leftBoundary;
            int rightBoundary;

            // Scrolling right renders from the old right edge + 1 to the new right edge; scrolling
            // left renders from the new left edge to the old left edge - 1. For example, cached
            // 2..14 and new 3..15 render only column 15. The new row range is used here, so a
            // diagonal scroll is covered together with the row pass below.
            if (cachedLeft < startX) {
                leftBoundary = cachedRight + 1;
                rightBoundary = currentColumnRight;
            } 
            else {
                leftBoundary = currentColumnLeft;
                rightBoundary = cachedLeft - 1;
            }

            renderTilesToBuffer(bufferGraphics, leftBoundary, startY, rightBoundary, endY);

            cachedLeft = startX;
            cachedRight = endX;
        }

        int currentRowBottom = endY;  
        int currentRowTop = startY;  

        // render only the rows that scrolled into view
        if (cachedTop != startY) {
            int topBoundary;
            int bottomBoundary;

            // Same rule as the column pass, for rows. It uses the new column range, so the corner
            // exposed by a diagonal move is filled.
            if (cachedTop < startY) {
                topBoundary = cachedBottom + 1;
                bottomBoundary = currentRowBottom;  
            } 
            else {
                topBoundary = currentRowTop;  
                bottomBoundary = cachedTop - 1;
            }

            renderTilesToBuffer(bufferGraphics, startX, topBoundary, endX, bottomBoundary);

            cachedTop = startY;
            cachedBottom = endY;
        }

        // Maps the view's edges into the ring buffer. For example, with scroll x 300, view 176 and
        // buffer 208, the start is 92 and the end is 60; because the end is smaller, the copy is
        // split into 116 pixels from x 92 and 60 pixels from x 0, drawn at screen x 116.
        int startBufferX = scrollX % bufferWidth;
        int startBufferY = scrollY % bufferHeight;
        int endBufferX = (scrollX + viewWidth) % bufferWidth;
        int endBufferY = (scrollY + viewHeight) % bufferHeight;

        // copy the wrapped ring buffer to the screen in up to four pieces
        if (endBufferX > startBufferX) {
            if (endBufferY > startBufferY) {
                drawBufferRegion(graphics, startBufferX, startBufferY, viewWidth, viewHeight, 0, tileScrollY);
            } 
            else {
                drawBufferRegion(graphics, startBufferX, startBufferY, viewWidth, viewHeight - endBufferY, 0, tileScrollY);
                drawBufferRegion(graphics, startBufferX, 0, viewWidth, endBufferY, 0, tileScrollY + viewHeight - endBufferY);
            }
        } 
        else {
            if (endBufferY > startBufferY) {
            	drawBufferRegion(graphics, startBufferX, startBufferY, viewWidth - endBufferX, viewHeight, 0, tileScrollY);
                drawBufferRegion(graphics, 0, startBufferY, endBufferX, viewHeight, viewWidth - endBufferX, tileScrollY);
            } 
            else {
                drawBufferRegion(graphics, startBufferX, startBufferY, viewWidth - endBufferX, viewHeight - endBufferY, 0, tileScrollY);
                drawBufferRegion(graphics, startBufferX, 0, viewWidth - endBufferX, endBufferY, 0, tileScrollY + viewHeight - endBufferY);
                drawBufferRegion(graphics, 0, startBufferY, endBufferX, viewHeight - endBufferY, viewWidth - endBufferX, tileScrollY);
                drawBufferRegion(graphics, 0, 0, endBufferX, endBufferY, viewWidth - endBufferX, tileScrollY + viewHeight - endBufferY);
            }
        }
    }
    
    /**
     * Draws tiles in the inclusive range startTileX..endTileX by startTileY..endTileY into the
     * ring buffer, after clamping the range to the map. Each tile value is shifted by
     * scaleFactors[1], masked with tileMask[0] and doubled. A result of 0 or less, or one past the
     * tileFlags length, is filled with a solid colour; any other result draws module tileFlags[id
     * - 2].
     */
    private void renderTilesToBuffer(Graphics graphics, int startTileX, int startTileY, int endTileX, int endTileY) {
        if (GameScreen2.tileMap == null) {
            return;
        }
        if (startTileY < 0) {
        	startTileY = 0;
        }
        if (endTileY > GameScreen2.tileMap.length - 1) {
        	endTileY = GameScreen2.tileMap.length - 1;
        }
        if (startTileX < 0) {
        	startTileX = 0;
        }
        if (endTileX > GameScreen2.tileMap[0].length - 1) {
        	endTileX = GameScreen2.tileMap[0].length - 1;
        }
        // tile positions wrap around inside the ring buffer
        int pixelY = ((startTileY * 16) % bufferHeight);
        for (int row = startTileY; row <= endTileY; row++) {
            int pixelX = ((startTileX * 16) % bufferWidth);
            for (int col = startTileX; col <= endTileX; col++) {
            	int tile = GameScreen2.tileMap[row][col];
                int tileIndex = tile >> GameScreen2.scaleFactors[1];
                int tileID = (tileIndex & GameScreen2.tileMask[0]) * 2;
                if (tileID <= 0 || (tileID > GameScreen2.tileFlags.length)) {
    	        	// Clipping to the single tile keeps the fill from touching neighbouring slots
    	        	// that already hold valid tiles.
    	        	graphics.setClip(pixelX, pixelY, tileWidth * 1, tileHeight * 1);
    	        	if (game.mapId == 34) {
    	        		graphics.setColor(0xffffff);
    	            }
        	        else {
        	        	graphics.setColor(0x0);
        	        }
            		graphics.fillRect(pixelX, pixelY, tileWidth * 1, tileHeight * 1);
                }
                else {
                // The module is drawn at the tile's centre, 8 pixels being half of 16.
                game.game.renderer.drawModule(graphics, GameScreen2.tileFlags[tileID - 2], pixelX + 8, pixelY + 8, null, 0, bufferWidth, bufferHeight);
                }
                
                pixelX += tileWidth;
                
            	if (pixelX >= bufferWidth) {
            		pixelX -= bufferWidth;
            	}
            }
            pixelY += tileHeight;
            
        	if (pixelY >= bufferHeight) {
        		pixelY -= bufferHeight;
        	}
        }
    }
    
    /**
     * Map 0 draws particles, every sprite and the cursor, and nothing else. Other maps draw
     * rowList sprites, then walk the upper tile layer row by row with columns from right to left,
     * drawing each on-screen tile and the sprites that sort before it. They finish with queueList
     * sprites and the type-51 sprites at the end of spriteList.
     */
    public void paintLayers(final Graphics graphics) {
        int j = 0;
        if (this.game.mapId == 0) {
            this.game.drawParticles(graphics, null, 1);
            while (j < this.game.spriteList.size()) {
                ((BattleUnit)this.game.spriteList.elementAt(j)).draw(graphics, this.game.viewport);
                ++j;
            }
            if (this.game.cursorSprite.moved) {
                if (this.game.battleFlagA) {
                    this.game.cursorSprite.draw(graphics, this.game.viewport);
                }
                else {
                    // The cursor's own position is borrowed to draw it at each unit, so it is
                    // saved here and restored after the loop.
                    final short savedX = this.game.cursorSprite.stats[0];
                    final short savedY = this.game.cursorSprite.stats[1];
                    Vector units;
                    if (!this.game.leftSide) {
                        units = this.game.allyUnits;
                    }
                    else {
                        units = this.game.enemyField.effects;
                    }
                    // draw the cursor over every active unit, then restore its position
                    for (int i = 0; i < units.size(); ++i) {
                        final Creature creature = (Creature)units.elementAt(i);
                        // Units whose state[7] is -1 or 11 get no cursor mark.
                        if (creature.state[7] != -1 && creature.state[7] != 11) {
                            this.game.cursorSprite.stats[0] = creature.stats[0];
                            this.game.cursorSprite.stats[1] = creature.stats[1];
                            this.game.cursorSprite.draw(graphics, null);
                        }
                    }
                    this.game.cursorSprite.stats[0] = savedX;
                    this.game.cursorSprite.stats[1] = savedY;
                }
            }
            return;
        }
        if (GameScreen2.tileMap == null) {
            return;
        }
        // While a load is in progress (loadPercent not -1), the layers are drawn only if the
        // backdrop is being shown.
        if (this.game.game.loadPercent != -1 && !this.game.game.showBackdrop) {
            return;
        }
        // The column range extends two tiles past the camera box on each side, and the row range
        // extends five rows below it, so tall tiles and sprites at the edges are still reached.
        // The column end is inclusive and the row end is exclusive.
        int endTileX = this.game.cameraBox[4] + 2;
        if (endTileX > GameScreen2.tileMap[0].length - 1) {
            endTileX = GameScreen2.tileMap[0].length - 1;
        }
        // startX and startY below are read from cameraBox[0] and cameraBox[1] after this call,
        // plus the camera offsets.
        this.game.toTileCoords(endTileX, this.game.cameraBox[3], this.game.cameraBox);
        int startX = this.game.cameraBox[0] + this.game.cameraBox[6];
        int startY = this.game.cameraBox[1] + this.game.cameraBox[7];
        int drawn = 0;
        // Half the tile extents. The on-screen test below treats a tile as visible within 48
        // pixels left and right of the viewport, 16 above and 90 below.
        final int halfTileW = GameScreen2.scaleFactors[10] >> 1;
        final int halfTileH = GameScreen2.scaleFactors[11] >> 1;
        short startTileY = this.game.cameraBox[3];
        int endTileY = this.game.cameraBox[5] + 5;
        int startTileX = this.game.cameraBox[2] - 2;
        if (startTileX < 0) {
            startTileX = 0;
        }
        if (startTileY < 0) {
            startTileY = 0;
        }
        if (endTileY > GameScreen2.tileMap.length) {
            endTileY = GameScreen2.tileMap.length;
        }
        if (this.game.sceneMode < 2) {
            drawSprites(graphics, this.game.rowList);
            for (int tileY = startTileY; tileY < endTileY; ++tileY) {
                int drawX = startX;
                int drawY = startY;
                // Within a row the columns are walked from right to left. Each step moves the draw
                // point by -scaleFactors[6] in x and +scaleFactors[7] in y.
                for (int tileX = endTileX; tileX >= startTileX; --tileX) {
                    int onScreen = 0;
                    if (drawX + halfTileW > this.game.viewport[0] - 48 && drawY + halfTileH > this.game.viewport[1] - 16 && drawX - halfTileW < this.game.viewport[2] + 48 && drawY - halfTileH < this.game.viewport[3] + 90) {
                        onScreen = 1;
                        // The upper-layer tile index comes from another bit field of the same map
                        // cell: shift by scaleFactors[2] and mask with tileMask[1]. Index 0 means
                        // no upper tile.
                        final int tileIndex = GameScreen2.tileMap[tileY][tileX] >> GameScreen2.scaleFactors[2] & GameScreen2.tileMask[1];
                        // Upper tiles are hidden during blackout and on even blink frames. They
                        // are drawn only when bits 16 to 23 of their indexTable entry exceed 2.
                        if (tileIndex > 0 && !blackout && (blinkTimer == 0 || blinkTimer % 2 == 1) && (this.game.game.indexTable[this.game.paths[0][tileIndex - 1]] >> 16 & 0xFF) > 2) {
                        	this.game.game.drawSpriteFrame(graphics, this.game.game.shapeTable[this.game.paths[0][tileIndex - 1]][0], drawX + this.game.mapView.shakeOffsetX, drawY + this.game.mapView.shakeOffsetY, this.game.statValues[0] / 2, -1, null);
                        }
                    }
                    // draw the sprites that sort before this tile
                    for (int i = drawn; i < this.game.spriteList.size(); ++i) {
                        final BattleUnit sprite = (BattleUnit)this.game.spriteList.elementAt(i);
                        // Sprites whose animState bits 4 to 9 equal 51 are only counted here; the
                        // closing loop draws them on top of everything.
                        if ((sprite.animState >> 4 & 63) == 51) {
                            ++drawn;
                        }
                        else {
                            if (sprite.state[1] > tileY) {
                                break;
                            }
                            if (sprite.state[1] == tileY && sprite.state[0] < tileX) {
                                break;
                            }
                            // Off-screen tiles still consume their sprites without drawing them,
                            // so the drawn index stays in step with the walk.
                            if (onScreen != 0) {
                                sprite.draw(graphics, this.game.viewport);
                                ++drawn;
                            }
                            else {
                                ++drawn;
                            }
                        }
                    }
                    drawX -= GameScreen2.scaleFactors[6];
                    drawY += GameScreen2.scaleFactors[7];
                }
                // Each new row starts at the previous row's start shifted by scaleFactors[9] in x
                // and scaleFactors[8] in y.
                startX += GameScreen2.scaleFactors[9];
                startY += GameScreen2.scaleFactors[8];
            }
            drawSprites(graphics, this.game.queueList);
            // Walks back from the end of the list and draws type-51 sprites until the first other
            // sprite, so only the trailing run of them is drawn here.
            for (int k = this.game.spriteList.size() - 1; k >= 0; --k) {
                final BattleUnit sprite2 = (BattleUnit)this.game.spriteList.elementAt(k);
                if ((sprite2.animState >> 4 & 63) != 51) {
                    return;
                }
                sprite2.draw(graphics, this.game.viewport);
            }
        }
    }
    
    /**
     * Draws each sprite whose lastTarget rectangle overlaps the canvas-sized area the camera
     * currently shows. Each sprite uses its frame state[7], at its world position plus the camera
     * offset and the shake.
     */
    void drawSprites(Graphics graphics, Vector sprList) {
        if(sprList.size() == 0) {
            return;
        }

        for (int i = 0; i < sprList.size(); i++) {
            BattleUnit sprite = (BattleUnit)sprList.elementAt(i);
        
            short[] bounds = new short[] {(short)-game.cameraBox[6], (short)-game.cameraBox[7], (short)(GameCanvas.canvasWidth + -game.cameraBox[6]), (short)(GameCanvas.canvasHeight + -game.cameraBox[7])};
            if (GameCanvas.rectsOverlap(sprite.lastTarget, bounds)) {
                int drawX = sprite.stats[0] + game.cameraBox[6];
                int drawY = sprite.stats[1] + game.cameraBox[7];

                game.game.drawSpriteFrame(graphics, sprite.frames[sprite.state[7]], drawX + game.mapView.shakeOffsetX, drawY + game.mapView.shakeOffsetY, game.statValues[0] / 2, -1, null);
            }
        }
    }
    
    /**
     * Call once per frame. Unless shakeSustained is set, it counts shakeTimer down and clears
     * shakeMode once the timer is already 0. On the frame the timer reaches 0, the fresh jitter is
     * zeroed straight away, so the view settles at once.
     */
    protected void updateShake(final Graphics graphics) {
        if (!this.shakeSustained) {
            if (this.shakeTimer <= 0) {
                this.shakeMode = 0;
                return;
            }
            if (this.shakeTimer > 0) {
                --this.shakeTimer;
            }
        }
        if ((this.shakeMode & 0x1) != 0x0) {
            // Random.nextInt can be negative and Java's % keeps the sign, so x jitter is -4 to 4
            // pixels and y jitter below is -2 to 2.
            this.shakeOffsetX = (byte)(this.game.random.nextInt() % 5);
        }
        if ((this.shakeMode & 0x2) != 0x0) {
            this.shakeOffsetY = (byte)(this.game.random.nextInt() % 3);
        }
        if (!this.shakeSustained && this.shakeTimer <= 0) {
            this.shakeOffsetY = 0;
            this.shakeOffsetX = 0;
        }
    }

    /**
     * A positive period arms the flash and restarts its count, and zero or less disables it. In
     * this class flashActive becomes true only here, so paintFlash never divides by a zero period.
     */
    void startFlash(final byte period, final byte colorIndex) {
        if (period > 0) {
            this.flashActive = true;
            this.flashCounter = 0;
            this.flashPeriod = period;
            this.flashColorIndex = colorIndex;
        }
        else {
            this.flashActive = false;
        }
    }
    
    /**
     * Counts a frame and fills the view on every period-th frame; with period 3 it fills on frames
     * 3, 6 and 9. It returns true when it filled. Index 0 is red, 1 white and 2 black; any other
     * index keeps the current colour.
     */
    boolean paintFlash(final Graphics graphics) {
        if (!this.flashActive) {
            return false;
        }
        ++this.flashCounter;
        if (this.flashCounter % this.flashPeriod == 0) {
            switch (this.flashColorIndex) {
                case 0: {
                    graphics.setColor(16711680);
                    break;
                }
                case 1: {
                    graphics.setColor(16777215);
                    break;
                }
                case 2: {
                    graphics.setColor(0);
                    break;
                }
            }
            graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
            return true;
        }
        return false;
    }
	
	/**
	 * Fills the view white on even positive blinkTimer values and returns whether it did. It never
	 * changes the timer.
	 */
	boolean paintBlink(final Graphics graphics) {
        if (this.blinkTimer <= 0) {
            return false;
        }
        if (this.blinkTimer % 2 == 0) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
            return true;
        }
        return false;
    }
    
    /**
     * Fills the view black whenever blackout is set, so later drawing this frame must happen after
     * it to stay visible.
     */
    boolean paintBlackout(final Graphics graphics) {
        if (this.blackout) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
            return true;
        }
        return false;
    }

    /**
     * While closing, each bar grows by 4 pixels per frame until it reaches the limit: a sixth of
     * the canvas height, or a fifteenth in scene mode 2 and above. The check uses the height
     * before the step, so a 320-pixel canvas goes 52 then 56 against a limit of 53. When opening,
     * it shrinks by 4 per frame and draws until the height is 0.
     */
    void paintCurtain(final Graphics graphics) {
        if (this.curtainClosing) {
            final short previousHeight = this.curtainHeight;
            int maxHeight;
            if (this.game.sceneMode < 2) {
            	maxHeight = GameCanvas.canvasHeight / 6;
            }
            else {
            	maxHeight = GameCanvas.canvasHeight / 15;
            }
            if (previousHeight < maxHeight) {
                this.curtainHeight += 4;
            }
            graphics.setColor(0);
            final short viewWidth = this.viewWidth;
            final short newHeight = this.curtainHeight;
            byte topInset;
            if (this.game.sceneMode < 2) {
                topInset = 0;
            }
            else {
                // In scene mode 2 and above, the top bar is extended by curtainTopInset and the
                // bottom bar is raised by curtainBottomInset.
                topInset = GameScreen2.curtainTopInset;
            }
            graphics.fillRect(0, 0, viewWidth, newHeight + topInset);
            final int bottomY = GameCanvas.canvasHeight - this.curtainHeight;
            byte bottomInset;
            if (this.game.sceneMode < 2) {
                bottomInset = 0;
            }
            else {
                bottomInset = GameScreen2.curtainBottomInset;
            }
            graphics.fillRect(0, bottomY - bottomInset, this.viewWidth, this.curtainHeight);
            return;
        }
        if (this.curtainHeight > 0) {
            this.curtainHeight -= 4;
            graphics.setColor(0);
            final short viewWidth = this.viewWidth;
            final short newHeight = this.curtainHeight;
            byte topInset;
            if (this.game.sceneMode < 2) {
                topInset = 0;
            }
            else {
                topInset = GameScreen2.curtainTopInset;
            }
            graphics.fillRect(0, 0, viewWidth, newHeight + topInset);
            final int bottomY = GameCanvas.canvasHeight - this.curtainHeight;
            byte bottomInset;
            if (this.game.sceneMode < 2) {
                bottomInset = 0;
            }
            else {
                bottomInset = GameScreen2.curtainBottomInset;
            }
            graphics.fillRect(0, bottomY - bottomInset, this.viewWidth, this.curtainHeight);
        }
    }

    /**
     * Each bar grows by a thirtieth of the canvas height per frame until it reaches half the
     * height, where the two bars meet and black out the view. It can overshoot: with a 208-pixel
     * canvas the step is 6, so the bars go 102 then 108.
     */
    void paintLetterbox(final Graphics graphics) {
        if (this.letterboxActive) {
            if (this.letterboxHeight < GameCanvas.canvasHeight / 2) {
                this.letterboxHeight += GameCanvas.canvasHeight / 30;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.viewWidth, this.letterboxHeight);
            graphics.fillRect(0, GameCanvas.canvasHeight - this.letterboxHeight, this.viewWidth, this.letterboxHeight);
            return;
        }
        if (this.letterboxHeight > 0) {
            this.letterboxHeight -= GameCanvas.canvasHeight / 30;
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.viewWidth, this.letterboxHeight);
            graphics.fillRect(0, GameCanvas.canvasHeight - this.letterboxHeight, this.viewWidth, this.letterboxHeight);
        }
    }
    
    /**
     * Kind 0 turns rain off, drops the particle arrays and sets overlay mode 0. Any other kind
     * turns rain on with overlay mode 1, and paintRain rebuilds the arrays on its next call.
     * Either way, rainFlagCopy and rainFlag end up mirroring rainVisible and rainOn.
     */
    void setRainVisible(int kind) {
        if (kind == 0) {
            game.rainOn = false;
            game.rainVisible = false;
            game.rainFlag = false;
            game.game.setOverlayMode(0);
            clearRain();
        }
        else {
            game.rainOn = true;
            game.rainVisible = true;
            game.game.setOverlayMode(1);
        }
        game.rainFlagCopy = game.rainVisible;
        game.rainFlag = game.rainOn;
    }
    
	/**
	 * Nulling dropPositions is what makes paintRain call initRain again. dropLimits and
	 * dropExtraSpeed are kept and replaced by initRain.
	 */
	public void clearRain() {
        dropPositions = null;
        dropTypes = null;
        dropColors = null;
    }
	
    /**
     * Builds 150 drops. They start between x 10 and twice the canvas width, because they drift
     * left, and between y -80 and half the canvas height. Each drop records the depth at which it
     * is recycled, and that depth grows with its type: near the top for 0, then lower bands for 1
     * and 2, and close to the bottom for type 3.
     */
    public void initRain() {
        dropCount = 150;
        dropColors = new int[]{0xffffff, 0xe8e8ff, 0xc7c8ff, 0x8cb3b3};
        dropExtraSpeed = new int[dropCount];
        dropLimits = new int[dropCount][4];
        dropPositions = new short[dropCount][2];
        dropTypes = new byte[dropCount];

        for (int i = 0; i < dropCount; i++) {
            dropPositions[i][0] = (short)(game.randomInRange(10, GameCanvas.canvasWidth * 2));
            dropPositions[i][1] = (short)(game.randomInRange(-80, GameCanvas.canvasHeight / 2));
            dropTypes[i] = (byte)game.randomInRange(0, 2);

            dropExtraSpeed[i] = game.randomInRange(0, 1);

            // a few drops become the fast foreground type
            if (game.randomInRange(0, dropCount) > dropCount - 6) {
                dropTypes[i] = 3;
            }

            switch (dropTypes[i]) {
                case 0:
                    // Only the limit slot matching the drop's own type is filled, and updateRain
                    // reads that same slot.
                    dropLimits[i][dropTypes[i]] = game.randomInRange(0, GameCanvas.canvasHeight / 4);
                    break;
                case 1:
                    dropLimits[i][dropTypes[i]] = GameCanvas.canvasHeight / 2 - game.randomInRange(0, GameCanvas.canvasHeight / 4);
                    break;
                case 2:
                    dropLimits[i][dropTypes[i]] = GameCanvas.canvasHeight / 2 + game.randomInRange(0, GameCanvas.canvasHeight / 6);
                    break;
                case 3:
                    dropLimits[i][dropTypes[i]] = GameCanvas.canvasHeight - game.randomInRange(0, GameCanvas.canvasHeight / 8);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Moves each drop down and left, faster for higher types. Type 3 with dropSpeed 1 moves 15
     * left and 31 down. Type 2 with extra speed 1 has speed 6 and moves 5 left and 6 down. A drop
     * that passes its limit restarts at a random x, between 0 and 80 pixels above the top.
     */
    public void updateRain() {
        for (int i = 0; i < dropCount; i++) {
            if (dropTypes[i] == 3) {
                int speed = dropTypes[i] * 10 + dropSpeed;
                dropPositions[i][0] -= speed / 2;
                dropPositions[i][1] += speed;
            }
            else {
                int speed = dropTypes[i] * 2 + dropSpeed + dropExtraSpeed[i];
                dropPositions[i][0] -= speed - dropExtraSpeed[i];
                dropPositions[i][1] += speed;
            }

            if (dropPositions[i][1] > dropLimits[i][dropTypes[i]]) {
                dropPositions[i][0] = (short)game.randomInRange(10, GameCanvas.canvasWidth * 2);
                dropPositions[i][1] = (short)-game.randomInRange(0, 80);
            }
        }
    }
    
    /**
     * Does nothing while rain is off, in scene mode 2, or with rainKind -1. It builds the drops
     * lazily, advances them once per call, so speed follows the frame rate, and draws them.
     */
    public void paintRain(final Graphics graphics) {
        if (!game.rainOn || game.sceneMode == 2 || game.rainKind == -1) {
            return;
        }

        if (dropPositions == null) {
            initRain();
        }

        updateRain();

        for (int i = 0; i < dropCount; i++) {
            byte dropType = dropTypes[i];
            short drawX = dropPositions[i][0];
            short drawY = dropPositions[i][1];

            graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
            if (game.rainKind != 0) {
                game.game.drawSpriteFrame(graphics, game.game.shapeTable[game.paths[1][game.rainKind]][dropType], drawX, drawY, 0, -1, null);
            }
            else {
            	graphics.setColor(dropColors[dropType]);
                // Rain kind 0 draws plain lines coloured by type, from the drop to a point up and
                // to the right. For type 2 with dropSpeed 1 the end point is 3 right and 7 up.
                graphics.drawLine(drawX, drawY, drawX + dropTypes[i] + dropSpeed, drawY - dropTypes[i] * 2 - dropSpeed - dropTypes[i]);
            }
        }
    }

    /**
     * Mode 0 turns snow off and drops the flakes, and any other mode turns it on. snowVisible
     * mirrors snowOn. paintSnow rebuilds only when the arrays are null, so changing weatherType
     * while snow stays on keeps the existing flakes.
     */
    void setSnowMode(int mode, int weatherType) {
        if (mode == 0) {
            game.snowOn = false;
            game.snowVisible = false;
            clearSnow();
        }
        else {
            game.snowOn = true;
        }
        game.snowVisible = game.snowOn;
        game.weatherType = weatherType;
    }
    
    public void clearSnow() {
        flakePositions = null;
        flakeVariants = null;
        flakeSpeeds = null;
    }
        
    /**
     * weatherType 0 builds 25 plain-pixel flakes with base speed 3 and a motion pattern each. Any
     * other weatherType builds 5 fixed-point flakes with base speed 50. In the fixed-point case x
     * is not set here, because updateSnow derives it from flakeBaseX before the first draw.
     */
    public void initSnow() {
        if (game.weatherType == 0) {
            flakeFallSpeed = 3;
            flakeCount = 25;
        } else {
            flakeFallSpeed = 50;
            flakeCount = 5;
        }

        flakePositions = new int[flakeCount][2];
        flakeVariants = new byte[flakeCount];
        flakeSpeeds = new byte[flakeCount];
        flakeSwayAmplitude = new byte[flakeCount];
        flakeBaseX = new int[flakeCount];

        if (game.weatherType == 0) flakeMotion = new int[flakeCount];

        for (int i = 0; i < flakeCount; i++) {
            flakeVariants[i] = (byte) game.randomInRange(0, 2);
            flakeSwayAmplitude[i] = (byte) game.randomInRange(15, 35);

            if (game.weatherType == 0) {
                flakeBaseX[i] = game.randomInRange(-20, GameCanvas.canvasWidth + 20);
                flakePositions[i][0] = game.randomInRange(-20, GameCanvas.canvasWidth + 20);
                flakePositions[i][1] = game.randomInRange(0, GameCanvas.canvasHeight);
                flakeSpeeds[i] = (byte) game.randomInRange(0, 3);
                flakeMotion[i] = (byte) game.randomInRange(0, 6);
            } else {
                // fixed point: x scaled by 4, y scaled by 32
                flakeBaseX[i] = game.randomInRange(-20, GameCanvas.canvasWidth + 20) << 2;
                flakePositions[i][1] = game.randomInRange(0, GameCanvas.canvasHeight) << 5;
                flakeSpeeds[i] = (byte) game.randomInRange(0, 50);
            }
        }
    }
    
    /**
     * For weatherType 0, flakes move up the screen in one of seven patterns and respawn below the
     * bottom edge once they leave the top or either side. For other types, each flake rises by its
     * fixed-point speed and sways around its base x. It respawns lower down once it climbs past a
     * random line in the top quarter.
     */
    public void updateSnow() {
        if (game.weatherType == 0) {
            // flakeDrift flips only when the draw from 0 to 200 returns 200.
            if (game.randomInRange(0, 200) > 199) flakeDrift = !flakeDrift;

            for (int i = 0; i < flakeCount; i++) {
                int speed = flakeFallSpeed + flakeSpeeds[i];

                switch (flakeMotion[i]) {
                    case 0:
                        flakePositions[i][1] -= speed;
                        flakePositions[i][0] -= speed;
                        break;
                    case 1:
                        flakePositions[i][1] -= speed;
                        break;
                    case 2:
                        if (flakeDrift) {
                            flakePositions[i][1] -= speed / 3;
                            flakePositions[i][0] += speed;
                        } else {
                            flakePositions[i][1] -= speed / 3;
                            flakePositions[i][0] -= speed;
                        }
                        break;
                    case 3:
                        if (flakeDrift) {
                            flakePositions[i][1] -= speed / 2;
                            flakePositions[i][0] -= speed;
                        } else {
                            flakePositions[i][1] -= speed / 2;
                            flakePositions[i][0] += speed;
                        }
                        break;
                    case 4:
                        flakePositions[i][1] -= speed;
                        flakePositions[i][0] += speed / 2;
                        break;
                    case 5:
                        flakePositions[i][1] -= speed;
                        flakePositions[i][0] += speed;
                        break;
                    case 6:
                        if (flakeDrift) {
                            flakePositions[i][1] -= speed / 4;
                            flakePositions[i][0] -= speed + 1;
                        } else {
                            flakePositions[i][1] -= speed / 4;
                            flakePositions[i][0] += speed + 1;
                        }
                        break;
                }

                // Only y below 0 counts as leaving vertically, so flakes that start below the
                // screen stay in play until they rise past the top.
                if (flakePositions[i][1] < 0 || flakePositions[i][0] < 0 || flakePositions[i][0] > GameCanvas.canvasWidth) {
                    flakePositions[i][0] = game.randomInRange(-20, GameCanvas.canvasWidth + 20);
                    flakeBaseX[i] = game.randomInRange(-20, GameCanvas.canvasWidth + 20);

                    if (game.weatherType == 0) flakePositions[i][1] = game.randomInRange(GameCanvas.canvasHeight, GameCanvas.canvasHeight + 40);
                    else flakePositions[i][1] = game.randomInRange(0, GameCanvas.canvasHeight);

                    flakeVariants[i] = (byte) game.randomInRange(0, 2);
                    flakeSpeeds[i] = (byte) game.randomInRange(0, 4);
                    flakeSwayAmplitude[i] = (byte) game.randomInRange(15, 35);
                    flakeMotion[i] = (byte) game.randomInRange(0, 6);
                }
            }
        }
        else {
            swayAngle += 10;
            swayAngle %= 360;

            for (int i = 0; i < flakeCount; i++) {
                // Speed is in 1/32-pixel units: 50 to 100 plus 50 per variant. A speed of 64 moves
                // 2 pixels per frame.
                int speed = flakeFallSpeed + flakeSpeeds[i] + flakeVariants[i] * 50;
                // sinVal is a sine scaled by 1024, so the shift right by 10 below turns amplitude
                // * sin into quarter pixels. Amplitude 20 with sinVal 512 gives 10 quarter pixels,
                // which is 2 screen pixels. All flakes share this phase, so they sway in unison
                // with different widths.
                int sinVal = (int)(Math.sin(swayAngle * 17) * 1024.0);

                flakePositions[i][0] = flakeBaseX[i] + ((flakeSwayAmplitude[i] * sinVal) >> 10);
                flakePositions[i][1] -= speed;

                int flakeY = flakePositions[i][1] >> 5;
                if (flakeY < (GameCanvas.canvasHeight / 4) - game.randomInRange(0, GameCanvas.canvasHeight / 4)) {
                    flakeBaseX[i] = game.randomInRange(-20, GameCanvas.canvasWidth + 20) << 2;
                    flakePositions[i][1] = game.randomInRange(GameCanvas.canvasHeight / 2, GameCanvas.canvasHeight + 40) << 5;
                    flakeVariants[i] = (byte) game.randomInRange(0, 2);
                    flakeSwayAmplitude[i] = (byte) game.randomInRange(15, 35);
                }
            }
        }
    }

    /**
     * Does nothing while snow is off, in scene mode 2, or with snowKind -1. It builds the flakes
     * lazily, advances them once per call and draws each one. The frame index is offset by
     * weatherType * 3, so weather type 1 reads frames from index 3 on.
     */
    public void paintSnow(final Graphics graphics) {
            if (!game.snowOn || game.sceneMode == 2 || game.snowKind == -1) {
                return;
            }

            if (flakePositions == null || flakeSpeeds == null) {
                initSnow();
            }

            updateSnow();

            for (int i = 0; i < flakeCount; i++) {
                byte type = flakeVariants[i];
                int drawX;
                int drawY;

                if (game.weatherType == 0) {
                    drawX = flakePositions[i][0];
                    drawY = flakePositions[i][1];
                } else {
                    drawX = flakePositions[i][0] >> 2;
                    drawY = flakePositions[i][1] >> 5;
                }

                graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);

                this.game.game.drawSpriteFrame(
                        graphics,
                        this.game.game.shapeTable[this.game.paths[1][this.game.snowKind]][type + this.game.weatherType * 3],
                        drawX,
                        drawY,
                        0,
                        -1,
                        null
                );
            }
        }
}
