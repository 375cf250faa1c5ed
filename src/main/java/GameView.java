/*
 * Connects the game canvas and the world state. It unpacks packed sprite data to measure and draw
 * modules, digits and labels, and it runs a list of timed screen effects and blocking flashes. It
 * also creates, finds and releases creatures, reads maps from the resource file, and writes save
 * slots to or reads them from the record store. loadSlot, loadStage and unloadMap run in a fixed
 * order: the old map's objects and image references are dropped before the next map is read, and
 * saved fields are read back in exactly the order saveToSlot wrote them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Service class between the canvas and the world: sprite primitives, the creature
 * registry, map and save-slot loading, and a few screen-level effects.
 */
public class GameView
{
    /**
     * Owns the images, sprite tables, text tables and drawing helpers that every method here reads
     * through.
     */
    protected GameCanvas game;
    /**
     * The world being shown: party, maps, scripts and battle fields are read and replaced through
     * this reference.
     */
    protected GameScreen2 state;
    // cinematic strips of the story dialog have not been spawned yet
    boolean active;
    /**
     * Live effect records, each an int[11] built by addEffect and advanced by updateEffects.
     */
    Vector effects;
    /**
     * Current alpha of the flash overlay, stepped down by flashColor while the canvas has
     * flashOverlay set.
     */
    int flashAlpha;
    int flashColor;
    /**
     * Alpha of the backdrop drawn while game.showBackdrop is set; beginLoading stores its kind
     * argument here.
     */
    int backdropAlpha;
    int backdropColor;
    /**
     * Vertical offset of scrolling text in pixels; setupScroll moves it by one pixel per call.
     */
    int scrollOffset;
    /**
     * A cached 48 by 48 tile filled with fillColor, rebuilt by fillArgb only when a different
     * translucent colour is asked for.
     */
    int[] fillBuffer;
    int fillColor;
    // images referenced by the loaded map
    short[] mapImages;

    /**
     * Loads the seven text tables, indices 0 to 6, into the canvas's lookup tables. These must be
     * filled before any GameCanvas.lookup on them, such as those in addCreatures and loadStage.
     */
    public GameView(GameCanvas game, GameScreen2 state)
    {
        this.game = game;
        this.state = state;
        this.active = true;
        this.effects = new Vector();
        game.loadTextTable(0, game.statTable);
        game.loadTextTable(1, game.typeTable);
        game.loadTextTable(2, game.equipTable);
        game.loadTextTable(3, game.keyItemData);
        game.loadTextTable(4, game.itemData);
        game.loadTextTable(5, game.enemyGroups);
        game.loadTextTable(6, game.shopTable);
    }

    /**
     * Linear search of the side's creature list by the id kept in state[20]; returns null when no
     * creature has it.
     */
    Creature findCreature(int id, Inventory side)
    {
        for (int i = 0; i < side.effects.size(); i++)
        {
            Creature c = (Creature)side.effects.elementAt(i);
            if (c.state[20] == id)
            {
                return c;
            }
        }
        return null;
    }

    /**
     * Finds the creature whose stats[12] holds the battle slot. loadStage numbers enemies from 0
     * and allies from 3, so both sides share one slot numbering.
     */
    Creature creatureInSlot(int slot, Inventory side)
    {
        for (int i = 0; i < side.effects.size(); i++)
        {
            Creature c = (Creature)side.effects.elementAt(i);
            if (c.stats[12] == slot)
            {
                return c;
            }
        }
        return null;
    }

    // module m: word0 = image<<24 | srcX<<12 | srcY, word1 = width<<16 | height; drawn centred on (x, y)
    void drawModule(Graphics g, int module, int x, int y, short[] clip, int flags, int maxW, int maxH)
    {
        // Each module takes two ints in spritePartsData, so module m starts at index 2*m.
        int w0 = game.spritePartsData[module << 1];
        int w1 = game.spritePartsData[(module << 1) + 1];
        Image img = game.images[w0 >> 24 & 0xFF];
        // A module whose image is not loaded is skipped quietly.
        if (img == null)
        {
            return;
        }
        int w = w1 >> 16 & 0xFFFF;
        int h = w1 & 0xFFFF;
        // Box of the module centred on (x, y). For example, w 20 and h 10 at (50, 40) give the box
        // 40,35 to 60,45.
        short[] box = {(short)(x - w / 2), (short)(y - h / 2), (short)(x - w / 2 + w), (short)(y - h / 2 + h)};
        // Nothing is drawn when the box misses the caller's clip or the maxW by maxH screen area.
        if (clip != null && !GameCanvas.rectsOverlap(clip, box))
        {
            return;
        }
        if (!GameCanvas.rectsOverlap(new short[] {0, 0, (short)maxW, (short)maxH}, box))
        {
            return;
        }
        // The current clip is saved so that clipRect narrows it only for this module and setClip
        // restores it afterwards.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(box[0], box[1], box[2] - box[0], box[3] - box[1]);
        g.drawRegion(img, w0 >> 12 & 0xFFF, w0 & 0xFFF, w, h, flags, x - w / 2, y - h / 2, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    // union of the module rectangles of frame frameId placed at (x, y); filter < 0 takes every module
    void computeBounds(int x, int y, int frameId, short[] box, int filter)
    {
        int[] frame = game.spriteFrames[frameId];
        boolean first = true;
        for (int i = 0; i < frame.length; i++)
        {
            // Entries with the top bit set are never measured, and a filter of zero or more keeps
            // only the element at that index.
            if ((frame[i] >> 31) != 0 || (filter >= 0 && i != filter))
            {
                continue;
            }
            // Bits 20 to 30 of a frame entry hold the module index, which selects that module's
            // width and height word.
            int w1 = game.spritePartsData[((frame[i] >> 20 & 0x7FF) << 1) + 1];
            int w = w1 >> 16 & 0xFFFF;
            int h = w1 & 0xFFFF;
            // The x and y offsets are 10-bit fields biased by 512, so a stored 520 means +8 from
            // (x, y). The module is then centred on that point.
            int left = x + (frame[i] >> 10 & 0x3FF) - 512 - w / 2;
            int top = y + (frame[i] & 0x3FF) - 512 - h / 2;
            // The first measured module sets the box outright and later ones only widen it, so the
            // box's starting value does not count. It stays as given only when no module is
            // measured.
            if (first || left < box[0])
            {
                box[0] = (short)left;
            }
            if (first || top < box[1])
            {
                box[1] = (short)top;
            }
            if (first || left + w > box[2])
            {
                box[2] = (short)(left + w);
            }
            if (first || top + h > box[3])
            {
                box[3] = (short)(top + h);
            }
            first = false;
        }
    }

    // {width, height, left, top} of element moduleIdx (or of the whole frame when < 0) of frame frameIdx of spr at (x, y)
    short[] getSpriteSize(short[] out, Vector spr, int x, int y, int frameIdx, int moduleIdx)
    {
        if (out == null)
        {
            out = new short[4];
        }
        out[0] = 1;
        out[1] = 1;
        out[2] = (short)x;
        out[3] = (short)y;
        // A sprite vector without its animation table at element 1 yields the default 1 by 1 size
        // at (x, y).
        if (spr.size() < 2)
        {
            return out;
        }
        short[] anim = (short[])spr.elementAt(1);
        // Element 1 maps animation frames to sprite frame ids, and frameIdx wraps modulo its
        // length.
        int[] frame = game.spriteFrames[anim[frameIdx % anim.length]];
        short[] box = {(short)x, (short)y, (short)(x + 1), (short)(y + 1)};
        // When moduleIdx is at or past the frame's element count, the 1 by 1 box at (x, y) is
        // kept.
        if (moduleIdx < 0)
        {
            computeBounds(x, y, anim[frameIdx % anim.length], box, -1);
        }
        else if (moduleIdx < frame.length)
        {
            computeBounds(x, y, anim[frameIdx % anim.length], box, moduleIdx);
        }
        // The box is converted from corner pairs to width, height, left and top.
        out[0] = (short)(box[2] - box[0]);
        out[1] = (short)(box[3] - box[1]);
        out[2] = box[0];
        out[3] = box[1];
        return out;
    }

    // mode 0: decimal value padded to minDigits, mode 1: the single glyph value; align 1 = right edge at x; y = top
    void drawValue(Graphics g, Vector font, int mode, int fontFrame, int value, int x, int y, int gap, int align, int minDigits, short[] clip)
    {
        StringBuffer digits = new StringBuffer();
        if (mode == 1)
        {
            // Mode 1 draws one glyph: the value itself is used as the glyph index, so it is not
            // split into digits.
            digits.append((char)('0' + value));
        }
        else
        {
            digits.append(value);
            // Zero padding on the left, so value 7 with minDigits 3 becomes "007".
            while (digits.length() < minDigits)
            {
                digits.insert(0, '0');
            }
        }
        // First pass: total width, where each glyph adds its own width plus gap, including after
        // the last glyph. This total is what right alignment subtracts.
        int total = 0;
        for (int i = 0; i < digits.length(); i++)
        {
            // A digit character minus '0' is the element index of that glyph in fontFrame.
            total += getSpriteSize(null, font, 0, 0, fontFrame, digits.charAt(i) - '0')[0] + gap;
        }
        int cx = align == 1 ? x - total : x;
        for (int i = 0; i < digits.length(); i++)
        {
            // The size is measured at the origin, so subtracting its left and top offsets puts
            // each glyph's top-left corner exactly at (cx, y).
            short[] size = getSpriteSize(null, font, 0, 0, fontFrame, digits.charAt(i) - '0');
            game.drawSpriteVector(g, font, cx - size[2], y - size[3], fontFrame, digits.charAt(i) - '0', clip);
            cx += size[0] + gap;
        }
    }

    // a floating battle number: the digits of frame `frame` of the animation, centred on x
    void drawFloatingNumber(Graphics g, Vector anim, int x, int y, int frame, String text, short[] clip)
    {
        // Uses the width of glyph element 0 as the width of every digit to estimate the whole
        // number's width.
        int w = getSpriteSize(null, anim, 0, 0, frame, 0)[0];
        // Right alignment with the right edge half the estimated width past x centres the number.
        // For example, "123" with w 8 sets the right edge at x+12, and drawing starts near x-12.
        drawValue(g, anim, 0, frame, Integer.parseInt(text), x + text.length() * w / 2, y, 0, 1, 0, clip);
    }

    // text label idx of the line table, outlined, bottom-centred on (x, y) and kept on screen
    void drawLabel(Graphics g, int x, int y, int idx, int rgb, Object extra)
    {
        String label = state.strings[idx];
        // Half the label width plus a 2-pixel margin, which is the nearest the centre may come to
        // either screen edge.
        int half = GameCanvas.font.stringWidth(label) / 2 + 2;
        // Clamps the centre so the whole label stays on screen, and keeps the bottom at least 2
        // pixels above the screen's lower edge.
        x = Math.max(half, Math.min(x, GameCanvas.canvasWidth - half));
        y = Math.min(y, GameCanvas.canvasHeight - 2);
        GameCanvas.drawOutlinedString(label, x, y, g, rgb, 2626337, 1, Graphics.HCENTER | Graphics.BOTTOM);
    }

    void fillArgb(Graphics g, int x, int y, int w, int h, int argb)
    {
        // The top byte of argb is the alpha.
        int alpha = argb >>> 24;
        // A fully transparent fill draws nothing, and a fully opaque one uses a plain fillRect
        // without a pixel buffer.
        if (alpha == 0)
        {
            return;
        }
        if (alpha == 255)
        {
            g.setColor(argb & 0xFFFFFF);
            g.fillRect(x, y, w, h);
            return;
        }
        // The 48 by 48 tile is refilled only when the colour differs from the cached one, so
        // repeated fills of one colour reuse it.
        if (fillBuffer == null || fillColor != argb)
        {
            fillBuffer = new int[48 * 48];
            for (int i = 0; i < fillBuffer.length; i++)
            {
                fillBuffer[i] = argb;
            }
            fillColor = argb;
        }
        // The area is covered tile by tile. Edge tiles are cut to the remaining width and height,
        // so a 100-pixel width draws tiles 48, 48 and 4 wide.
        for (int ty = y; ty < y + h; ty += 48)
        {
            for (int tx = x; tx < x + w; tx += 48)
            {
                // processAlpha true blends the translucent pixels over what is already drawn.
                g.drawRGB(fillBuffer, 0, 48, tx, ty, Math.min(48, x + w - tx), Math.min(48, y + h - ty), true);
            }
        }
    }

    void drawTextBox(Graphics g, int x, int y, int w, int h, short[] icon, String[] lines, boolean flag)
    {
        // Drawing is left to the shared DialogPanel, which shows the lines with the canvas's menu
        // cursor and the icon.
        DialogPanel.getInstance(state).drawItems(g, x, y, w, h, lines, game.menuCursor, icon);
    }

    // the options of a one-row choice, in a row under the box whose lower edge is near y, the chosen one boxed
    void drawMenuItems(Graphics g, int y, String[] options)
    {
        // Splits the screen width into options+1 equal steps and centres option i at step*(i+1).
        // With width 240 and two options, the centres are 80 and 160.
        int step = GameCanvas.canvasWidth / (options.length + 1);
        for (int i = 0; i < options.length; i++)
        {
            int w = GameCanvas.font.stringWidth(options[i]) + 8;
            // Only the option at DialogPanel's selected index gets a framed box behind its text.
            if (i == DialogPanel.selectedIndex)
            {
                game.drawFramedBox(g, step * (i + 1) - w / 2, y + 4, w, GameCanvas.fontLineHeight + 4, -1, 16757186, 1);
            }
            GameCanvas.drawOutlinedString(options[i], step * (i + 1), y + 6, g, 14995073, 2626337, 1, Graphics.HCENTER | Graphics.TOP);
        }
    }

    void addEffect(int kind, int x, int y, int frame, int life, int vx, int vy, int frameDelay, int loop, int wrapW, short[] clip)
    {
        // Record layout: 0 kind, 1 x, 2 y, 3 frame, 4 remaining life in ticks, 5 and 6 velocity, 7
        // ticks per frame, 8 loop, 9 wrap half-width, 10 tick counter starting at 0.
        effects.addElement(new int[] {kind, x, y, frame, life, vx, vy, frameDelay, loop, wrapW, 0});
    }

    void updateEffects()
    {
        // Walks the list backwards so that removing an expired record does not skip the one after
        // it.
        for (int i = effects.size() - 1; i >= 0; i--)
        {
            int[] effect = (int[])effects.elementAt(i);
            effect[1] += effect[5];
            effect[2] += effect[6];
            // Keeps x within plus or minus the wrap half-width by jumping the full span. With
            // wrapW 100, x 105 becomes -95.
            if (effect[1] > effect[9])
            {
                effect[1] -= 2 * effect[9];
            }
            else if (effect[1] < -effect[9])
            {
                effect[1] += 2 * effect[9];
            }
            // The frame advances once every frameDelay ticks. A delay of 0 or 1 advances it on
            // every tick.
            if (++effect[10] >= effect[7])
            {
                effect[10] = 0;
                effect[3]++;
            }
            // Life counts down by one each tick, and the record is dropped once it reaches zero.
            if (--effect[4] <= 0)
            {
                effects.removeElementAt(i);
            }
        }
        // An empty list sets active back to true.
        if (effects.size() == 0)
        {
            active = true;
        }
    }

    // kind 0: the plain black loading screen, otherwise a backdrop of that alpha over the game
    void beginLoading(int kind)
    {
        // Kind 0 turns the backdrop off and leaves the plain loading screen. Any other kind turns
        // it on, black at alpha kind.
        game.showBackdrop = kind != 0;
        backdropColor = 0;
        backdropAlpha = kind;
    }

    // a short screen flash of the colour rgb that fades out
    void flashColor(int rgb)
    {
        flashColor = rgb;
        game.flashOverlay = true;
        // Blocks the caller while it draws six frames, at alpha 240, 200, 160, 120, 80 and 40,
        // with a 40 ms pause after each. The overlay is then switched off.
        for (int a = 240; a > 0; a -= 40)
        {
            flashAlpha = a;
            // Bit 1 of redrawFlags asks for the world to be repainted under the flash on each
            // step.
            state.redrawFlags |= 1;
            game.refreshScreen();
            game.pause(40);
        }
        game.flashOverlay = false;
    }

    void setupScroll(int totalLines, int visibleLines, int viewH)
    {
        // Text that fits in the view does not scroll and is pinned at offset 0.
        if (totalLines <= visibleLines)
        {
            scrollOffset = 0;
            return;
        }
        // Moves the text up one pixel per call.
        scrollOffset--;
        // Once the text has moved up past its full height, for example 10 lines of 16 pixels
        // giving more than 160, it restarts from viewH so it comes in again from the bottom.
        if (-scrollOffset > totalLines * GameCanvas.fontLineHeight)
        {
            scrollOffset = viewH;
        }
    }

    void runOptions()
    {
        game.runSubMenu(2, (byte)100);
    }

    // the music question (mode 3) and the reload screen (mode 105)
    void paintScreen(Graphics g)
    {
        // The clip is reset to the whole screen first, because a previous draw may have left a
        // narrower one.
        g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        // The reload screen shows only its centred prompt on black and returns before the title
        // art is drawn.
        if (GameCanvas.mode == GameCanvas.MODE_RELOAD)
        {
            g.setColor(0xffffff);
            g.drawString("按任意键继续", GameCanvas.canvasWidth / 2, GameCanvas.canvasHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
            return;
        }
        // The title menu is drawn behind a centred framed box holding the question. The two
        // answers are placed in the bottom corners, by the soft keys.
        game.drawTitleMenu(g, game.currentMenu, 0, 0, 0, game.frameCounter);
        int w = GameCanvas.font.stringWidth("是否开启音乐？") + 40;
        int h = GameCanvas.fontLineHeight + 24;
        game.drawFramedBox(g, (GameCanvas.canvasWidth - w) / 2, (GameCanvas.canvasHeight - h) / 2, w, h, -1, 15846266, 4);
        GameCanvas.drawOutlinedString("是否开启音乐？", GameCanvas.canvasWidth / 2, (GameCanvas.canvasHeight - GameCanvas.fontLineHeight) / 2, g, 14995073, 2626337, 1, Graphics.HCENTER | Graphics.TOP);
        GameCanvas.drawOutlinedString("是", 4, GameCanvas.canvasHeight - 2, g, 14995073, 2626337, 1, Graphics.LEFT | Graphics.BOTTOM);
        GameCanvas.drawOutlinedString("否", GameCanvas.canvasWidth - 4, GameCanvas.canvasHeight - 2, g, 14995073, 2626337, 1, Graphics.RIGHT | Graphics.BOTTOM);
    }

    // the image indices whose count is positive
    private short[] imageRefs(short[] counts)
    {
        // Two passes: first the positive counts are counted to size the array, then their indices
        // are stored. Counts {0,3,0,1} give {1,3}.
        int count = 0;
        for (int i = 0; i < counts.length; i++)
        {
            if (counts[i] > 0)
            {
                count++;
            }
        }
        short[] refs = new short[count];
        count = 0;
        for (int i = 0; i < counts.length; i++)
        {
            if (counts[i] > 0)
            {
                refs[count++] = (short)i;
            }
        }
        return refs;
    }

    // the creature's battle animation set (creature table column 1) with its hit box, its images referenced
    private void attachSprite(Creature c)
    {
        // The set index comes from column 1 of the creature table row for the creature's id in
        // state[20].
        int set = GameCanvas.lookup(game.statTable, c.state[20], 1, 0, null, false);
        c.frames = game.shapeTable[set];
        c.animState = game.indexTable[set];
        c.loadFrameData(0, 0, 2);
        short[] box = {0, 0, 0, 0};
        // The hit box is measured from the first frame of the first animation, and its height is
        // capped at 60.
        computeBounds(0, 0, c.frames[0][0], box, -1);
        c.hitWidth = (short)(box[2] - box[0]);
        c.hitHeight = (short)Math.min(60, box[3] - box[1]);
        // Counts how many parts of each image the creature uses, and passes the images it uses to
        // updateImageRefs with 3. releaseCreature passes the same kind of list with 0.
        short[] counts = new short[game.images.length];
        state.countImageParts(c, counts);
        game.updateImageRefs(imageRefs(counts), 3);
    }

    // writes the game to the record store of the slot; labels the slot
    boolean saveToSlot(int slot)
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            Inventory hero = state.battlefield;
            // The write order here is the read order in loadSlot, so any field added or moved must
            // change both methods the same way.
            GameCanvas.writeArray(out, state.statValues, 1);
            out.writeShort(state.choiceBuffers.length);
            for (int i = 0; i < state.choiceBuffers.length; i++)
            {
                GameCanvas.writeArray(out, state.choiceBuffers[i], 3);
            }
            for (int i = 0; i < state.dataTable.length; i++)
            {
                GameCanvas.writeArray(out, state.dataTable[i], 2);
            }
            GameCanvas.writeArray(out, state.counters, 3);
            GameCanvas.writeArray(out, state.partyIds, 3);
            out.writeByte(state.partyLimit);
            out.writeByte(state.mapId);
            out.writeByte(GameScreen2.moveMode);
            out.writeBoolean(GameScreen2.mounted);
            out.writeByte(state.rewardIndex);
            out.writeInt(state.rewardTimer);
            out.writeInt(Inventory.multiplier);
            out.writeByte(game.lastMusicId);
            hero.save(out);
            out.writeShort(hero.items.size());
            for (int i = 0; i < hero.items.size(); i++)
            {
                // Items and slot arrays are written raw with no length. loadSlot reads each item
                // back as exactly 4 bytes and each slot array into an array already sized.
                out.write((byte[])hero.items.elementAt(i));
            }
            for (int i = 0; i < hero.slots.length; i++)
            {
                out.write(hero.slots[i]);
            }
            out.writeInt(hero.count);
            out.writeShort(hero.effects.size());
            for (int i = 0; i < hero.effects.size(); i++)
            {
                ((Creature)hero.effects.elementAt(i)).save(out);
            }
            out.close();
            byte[] data = bytes.toByteArray();
            try
            {
                // Deleting the old store first means the new one holds a single record, id 1,
                // which is the record loadSlot reads. The delete fails when no store exists yet,
                // and that is ignored.
                RecordStore.deleteRecordStore(state.recordStoreName + slot);
            }
            catch (Exception ex) {}
            RecordStore rs = RecordStore.openRecordStore(state.recordStoreName + slot, true);
            try
            {
                rs.addRecord(data, 0, data.length);
            }
            finally
            {
                rs.closeRecordStore();
            }
            Creature lead = (Creature)hero.effects.elementAt(0);
            // saveStrings is indexed slot+1.
            GameScreen2.saveStrings[slot + 1] = new StringBuffer().append(lead.label).append(' ').append(state.strings[190]).append(lead.state[5]).append(' ').append(state.mapName).toString();
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    // reads the game of the slot back and puts the party on its map; false when there is no usable save
    boolean loadSlot(int slot)
    {
        try
        {
            // Opening without create makes a missing slot throw, which returns false.
            RecordStore rs = RecordStore.openRecordStore(state.recordStoreName + slot, false);
            byte[] data;
            try
            {
                data = rs.getRecord(1);
            }
            finally
            {
                rs.closeRecordStore();
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // The scripts, the view's effects and map, and the reward table are reset before any
            // field is read. A failure later in the read leaves the game already cleared.
            state.gameStopped = false;
            state.resetScripts();
            reset();
            state.loadRewardTable();
            state.statValues = (int[])GameCanvas.readArray(in, 0, 1);
            // Saved choice buffers are stored by index from 0, so the saved count must not exceed
            // the array's length.
            int count = in.readShort();
            for (int i = 0; i < count; i++)
            {
                state.choiceBuffers[i] = (byte[])GameCanvas.readArray(in, 0, 3);
            }
            // The loop runs over the current dataTable length, which has to match the count
            // saveToSlot wrote.
            for (int i = 0; i < state.dataTable.length; i++)
            {
                state.dataTable[i] = (short[])GameCanvas.readArray(in, 0, 2);
            }
            state.counters = (byte[])GameCanvas.readArray(in, 0, 3);
            state.partyIds = (byte[])GameCanvas.readArray(in, 0, 3);
            state.partyLimit = in.readByte();
            // The map id is held in a local until loadStage runs, because loadStage sets
            // state.mapId itself.
            int mapId = in.readByte();
            GameScreen2.moveMode = in.readByte();
            GameScreen2.mounted = in.readBoolean();
            state.rewardIndex = in.readByte();
            state.rewardTimer = in.readInt();
            Inventory.multiplier = in.readInt();
            game.lastMusicId = in.readByte();
            Inventory hero = new Inventory(state);
            hero.load(in);
            count = in.readShort();
            for (int i = 0; i < count; i++)
            {
                // Every item record is 4 bytes long.
                byte[] item = new byte[4];
                in.read(item);
                hero.items.addElement(item);
            }
            for (int i = 0; i < hero.slots.length; i++)
            {
                in.read(hero.slots[i]);
            }
            hero.count = in.readInt();
            count = in.readShort();
            // The new party replaces battlefield before its creatures are created and given their
            // sprites.
            state.battlefield = hero;
            for (int i = 0; i < count; i++)
            {
                Creature c = new Creature(state);
                c.load(in);
                attachSprite(c);
                hero.effects.addElement(c);
            }
            // the title is left as a new game leaves it, so the game over loads it again
            game.releaseVector(game.titleSprites, 2);
            // Releases the title and menu sprite vectors, the same way a new game does.
            game.releaseVector(game.cursorSprites, 2);
            game.releaseVector(game.sparkSprites, 2);
            game.releaseVector(game.menuSprites, 2);
            game.releaseVector(game.spriteVec, 2);
            GameCanvas.moreGameImage = null;
            state.sceneMode = 0;
            // fromSave true keeps the hero's saved position. The camera then goes to the stored
            // coordinates in stats[0] and stats[1], and the hero is added to the sorted sprites.
            loadStage(mapId, 0, 0, 0, true);
            state.offsetX = hero.stats[0];
            state.offsetY = hero.stats[1];
            state.clampCamera(state.offsetX, state.offsetY, false, true);
            state.addSortedSprite(hero);
            game.playMusic(game.lastMusicId, -1);
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    // new-game reset of what the view keeps, and the previous map dropped
    void reset()
    {
        // Clears the view's effects, flash, backdrop and scroll, then drops the current map with
        // its image references.
        effects.removeAllElements();
        active = true;
        flashAlpha = 0;
        game.flashOverlay = false;
        game.showBackdrop = false;
        scrollOffset = 0;
        unloadMap(state);
    }

    // creates creature `id` at `level` into dest; joinParty puts it in the first free party slot
    void addCreatures(Vector dest, int id, int level, int x, int y, boolean joinParty, int extra)
    {
        Creature c = new Creature(state);
        // The creature is first set up for its id, and its name then comes from column 0 of the
        // creature table.
        c.startTask(1, id, 0, false);
        String[] text = {""};
        GameCanvas.lookup(game.statTable, id, 0, 0, text, false);
        c.label = text[0];
        c.loadStatTableData();
        text[0] = "";
        GameCanvas.lookup(game.statTable, id, 10, 0, text, false);
        // Column 10 holds '/'-separated skill ids, one per spell table row.
        String[] skills = GameCanvas.splitString(text[0], '/');
        for (int row = 0; row < c.spellTable.length; row++)
        {
            // 126 marks an empty skill row. A row is filled only when its id is present, non-empty
            // and not 126, so "5//126" fills only row 0.
            c.spellTable[row][0] = 126;
            if (row < skills.length && skills[row].length() > 0 && Integer.parseInt(skills[row]) != 126)
            {
                fillUnitData(c.spellTable, (byte)Integer.parseInt(skills[row]), (byte)row, -1);
            }
        }
        c.recalculateStats(id);
        // Starts the creature at full values: the maxima in hp[2] and hp[3] are copied to the
        // current hp[0] and hp[1].
        c.hp[0] = c.hp[2];
        c.hp[1] = c.hp[3];
        c.expPoints[1] = state.expForLevel(1, c.stats[14]);
        // Each of the level-1 steps sets experience to the next threshold and applies one
        // level-up, so level 3 runs two steps.
        for (int i = 1; i < level; i++)
        {
            c.expPoints[0] = c.expPoints[1];
            c.stepLevelUp();
        }
        attachSprite(c);
        dest.addElement(c);
        if (joinParty)
        {
            // Joining takes the first zero entry in partyIds below partyLimit. With no free entry
            // the creature is still added to dest but not to the party.
            for (int i = 0; i < state.partyLimit; i++)
            {
                if (state.partyIds[i] == 0)
                {
                    state.partyIds[i] = (byte)id;
                    break;
                }
            }
        }
    }

    // frees what the creature holds before it leaves the party
    void releaseCreature(Creature c, int a, int b)
    {
        // Frees the creature's image references by passing them with 0, the counterpart of the 3
        // used in attachSprite, before its frames are dropped.
        short[] counts = new short[game.images.length];
        state.countImageParts(c, counts);
        game.updateImageRefs(imageRefs(counts), 0);
        c.frames = null;
        state.allyUnits.removeElement(c);
        state.spriteList.removeElement(c);
    }

    // row `row` of table becomes skill skillId: byte c = column c of the skill table
    void fillUnitData(byte[][] table, byte skillId, byte row, int extra)
    {
        table[row][0] = skillId;
        // Column 0 holds the skill id, and each later column c holds column c of that skill's row
        // in the type table, cut to a byte.
        for (int c = 1; c < table[row].length; c++)
        {
            table[row][c] = (byte)GameCanvas.lookup(game.typeTable, skillId, c, 0, null, false);
        }
    }

    // index in the map's sprite sets of the first set of animation kind `kind`
    byte findSpriteSet(int kind)
    {
        for (int i = 0; i < state.paths[1].length; i++)
        {
            // The animation kind is bits 4 to 9 of the set's index table entry. The result is 0
            // both when set 0 matches and when no set matches.
            if ((game.indexTable[state.paths[1][i]] >> 4 & 0x3F) == kind)
            {
                return (byte)i;
            }
        }
        return 0;
    }

    // loads map mapId (map 0: the battle stage) and puts the leader on tile (tileX, tileY) facing dir
    void loadStage(int mapId, int tileX, int tileY, int dir, boolean fromSave)
    {
        // Does nothing when the map section table is missing or mapId is past its end.
        if (game.sectionOffsets[5] == null || mapId >= game.sectionOffsets[5].length)
        {
            return;
        }
        unloadMap(state);
        // loadPercent of -1 means no load is running. The load then shows the black loading screen
        // and sets it back to -1 at the end.
        if (game.loadPercent == -1)
        {
            game.loadPercent = 1;
            beginLoading(0);
        }
        try
        {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(game.filesPath));
            // The map's data starts at its offset in the resource file's map section, and the
            // fields after it are read in the fixed order of that file.
            in.skipBytes(game.sectionOffsets[5][mapId]);
            state.mapName = in.readUTF();
            GameScreen2.scaleFactors = (byte[])GameCanvas.readArray(in, 12, 3);
            // Elements 10 and 11 of the twelve scale bytes are the tile width and height.
            GameScreen2.tileSize[0] = GameScreen2.scaleFactors[10];
            GameScreen2.tileSize[1] = GameScreen2.scaleFactors[11];
            GameScreen2.tileMask = (int[])GameCanvas.readArray(in, 0, 1);
            GameScreen2.tileFlags = (short[])GameCanvas.readArray(in, 0, 2);
            state.paths[0] = (short[])GameCanvas.readArray(in, 0, 2);
            state.paths[1] = (short[])GameCanvas.readArray(in, 0, 2);
            mapImages = (short[])GameCanvas.readArray(in, 0, 2);
            int rows = in.readShort();
            int cols = in.readShort();
            GameScreen2.tileMap = new int[rows][];
            for (int row = 0; row < rows; row++)
            {
                GameScreen2.tileMap[row] = (int[])GameCanvas.readArray(in, cols, 1);
            }
            byte[] sf = GameScreen2.scaleFactors;
            // World extents from the grid and the scale bytes. 20 columns and 10 rows with sf[6]
            // 16 and sf[9] 8 give a width of 400.
            state.cameraBox[8] = (short)(cols * sf[6] + rows * sf[9]);
            state.cameraBox[9] = (short)(rows * sf[8] + cols * sf[7]);
            state.cameraBox[10] = (short)cols;
            state.cameraBox[11] = (short)rows;
            int count = in.readShort();
            state.idTable = new int[count][];
            state.textTables = new String[count][];
            state.touchedNpc = false;
            // Each script entry pairs an int id table with its text table at the same index.
            for (int i = 0; i < count; i++)
            {
                state.idTable[i] = (int[])GameCanvas.readArray(in, 0, 1);
                state.textTables[i] = (String[])GameCanvas.readArray(in, 0, 0);
            }
            count = in.readShort();
            for (int i = 0; i < count; i++)
            {
                byte id = in.readByte();
                byte set = in.readByte();
                byte x = in.readByte();
                byte y = in.readByte();
                byte facing = in.readByte();
                BattleUnit unit = new BattleUnit(state);
                short[][] frames = null;
                int info = 0;
                short sprite = 0;
                // A negative set index means the object has no sprite. Such objects, and those of
                // animation kinds 50 and 51, get kind 2, and the others get kind 1.
                if (set >= 0)
                {
                    sprite = state.paths[1][set];
                    frames = game.shapeTable[sprite];
                    info = game.indexTable[sprite];
                }
                if (frames == null || (info >> 4 & 0x3F) == 50 || (info >> 4 & 0x3F) == 51)
                {
                    unit.initForKind(2);
                }
                else
                {
                    unit.initForKind(1);
                }
                unit.placeAt(x, y, frames, info, id, sprite);
                unit.updateAnimation(facing, facing, 0);
                unit.state[13] = id;
                state.sprites.addElement(unit);
            }
            state.rainKind = in.readByte();
            state.snowKind = in.readByte();
            in.close();
        }
        catch (Exception e)
        {
            // A read failure is only logged, and the rest of the method still runs with whatever
            // had been read.
            e.printStackTrace();
        }
        // The map's images are passed with 3, and unloadMap passes the same list with 0.
        game.updateImageRefs(mapImages, 3);
        // The first visit to a map gets a fresh choice buffer with one byte per script entry, and
        // later visits keep the old one.
        boolean firstVisit = state.choiceBuffers[mapId] == null;
        if (firstVisit)
        {
            state.choiceBuffers[mapId] = new byte[state.idTable.length];
        }
        state.mapId = (byte)mapId;
        state.statBits(2, mapId, true);
        if (state.mapView == null)
        {
            state.mapView = new MapRenderer(state);
        }
        state.mapView.reset();
        // Sets every bit of the redraw flags so the whole new map is repainted.
        state.redrawFlags = Byte.MAX_VALUE;
        if (mapId != 0)
        {
            state.rebuildPartyList();
            game.hintTimer = 30;
        }
        // A new entry places the leader on the given tile and realigns the followers. A loaded
        // save keeps the saved position instead.
        if (!fromSave && mapId != 0)
        {
            Inventory hero = state.battlefield;
            hero.placeAt(tileX, tileY, hero.frames, hero.animState, 0, 0);
            hero.updateAnimation(dir, dir, 0);
            state.resetPartyFollow();
        }
        if (!fromSave)
        {
            // Records whether this is a first visit (2) or a return (1), but not when restoring a
            // save.
            state.statBits(0, firstVisit ? 2 : 1, true);
        }
        // Map 0 with a pending battle builds the enemy side from the enemy group table.
        if (mapId == 0 && state.battleStarting)
        {
            state.battleStarting = false;
            state.sceneMode = 2;
            state.enemyField = new Inventory(state);
            String[] text = {""};
            GameCanvas.lookup(game.enemyGroups, GameScreen2.enemyGroup, 1, 0, text, false);
            // Column 1 lists members separated by '/'. Each has the '%' fields id, level and two
            // bytes for state[58] and state[59], as in "12%5%1%0".
            String[] members = GameCanvas.splitString(text[0], '/');
            for (int i = 0; i < members.length; i++)
            {
                String[] fields = GameCanvas.splitString(members[i], '%');
                addCreatures(state.enemyField.effects, Integer.parseInt(fields[0]), Integer.parseInt(fields[1]), 0, 0, false, 0);
                Creature c = (Creature)state.enemyField.effects.lastElement();
                // Enemies take battle slots 0, 1, 2 and so on in list order, and allies below take
                // 3+i.
                c.stats[12] = (short)i;
                c.state[58] = (byte)Integer.parseInt(fields[2]);
                c.state[59] = (byte)Integer.parseInt(fields[3]);
            }
            game.loadShapes(GameCanvas.lookup(game.enemyGroups, GameScreen2.enemyGroup, 2, 0, null, false), game.battleBack, false);
            state.lastEvent = (byte)GameCanvas.lookup(game.enemyGroups, GameScreen2.enemyGroup, 3, 0, null, false);
            state.allyUnits.removeAllElements();
            for (int i = 0; i < state.partyLimit; i++)
            {
                if (state.partyIds[i] != 0)
                {
                    // Each filled party entry has to match a creature in battlefield, because the
                    // result is used without a null check.
                    Creature c = findCreature(state.partyIds[i], state.battlefield);
                    c.stats[12] = (short)(3 + i);
                    state.allyUnits.addElement(c);
                }
            }
            state.layoutBattleSlots(0, (byte)0);
            state.resyncPositions();
            for (int i = 0; i < state.allyUnits.size(); i++)
            {
                Creature c = (Creature)state.allyUnits.elementAt(i);
                // Allies at zero HP start with routine 11, and the others with routine 0.
                c.assignRoutine(0, 0, c.hp[0] > 0 ? 0 : 11);
            }
            state.firstStrikeDone = false;
            state.textList.removeAllElements();
            state.reserveCount = 2;
            state.queueCount = 2;
            state.battleWon = false;
            state.battleState = 0;
            state.turnIndex = -1;
            state.turnPending = true;
            state.turnDelay = 0;
            state.activeSlot = -2;
            state.cursorState = -1;
            state.fieldEffect = 0;
            state.fieldEffectTurns = 0;
            state.menuList.removeAllElements();
            state.menuList.addElement(new GameScreen(state));
        }
        game.loadPercent = -1;
    }

    // drops the loaded map: its objects, scripts and image references
    void unloadMap(GameScreen2 world)
    {
        // The map's image references are released once and the list is set to null, so a second
        // unload does not release them again.
        if (mapImages != null)
        {
            game.updateImageRefs(mapImages, 0);
            mapImages = null;
        }
        world.sprites.removeAllElements();
        world.spriteList.removeAllElements();
        world.actorList.removeAllElements();
        world.effects.removeAllElements();
        world.idTable = null;
        world.textTables = null;
        world.paths[0] = null;
        world.paths[1] = null;
    }

    void playSound(int channel, boolean loop, int id)
    {
        // The channel is not used. A looping sound is passed as -1 and a single play as 1.
        game.playMusic(id, loop ? -1 : 1);
    }

    // renames party member id
    void setLabel(int id, String text)
    {
        // Ids with no matching party member are ignored.
        Creature c = findCreature(id, state.battlefield);
        if (c != null)
        {
            c.label = text;
        }
    }

    // gives party member id its own name back
    void clearLabel(int id)
    {
        Creature c = findCreature(id, state.battlefield);
        if (c != null)
        {
            String[] text = {""};
            // Takes the name again from column 0 of the creature table.
            GameCanvas.lookup(game.statTable, id, 0, 0, text, false);
            c.label = text[0];
        }
    }

    boolean checkAmount(int amount)
    {
        // Compares against the shared value that saveToSlot stores as an int.
        return Inventory.multiplier >= amount;
    }

    // how many of the party's items carry effect `kind` (charms: 2 combo, 3 resistance, 4 critical)
    int countItems(int kind)
    {
        int total = 0;
        for (int i = 0; i < state.battlefield.items.size(); i++)
        {
            byte[] item = (byte[])state.battlefield.items.elementAt(i);
            // Item byte 3 is the kind and byte 2 the amount, so two kind-3 entries with amounts 1
            // and 2 give 3.
            if (item[3] == kind)
            {
                total += item[2];
            }
        }
        return total;
    }

    // stats of party member id (-1: all) computed again
    void recalculatePartyStats(int id)
    {
        for (int i = 0; i < state.battlefield.effects.size(); i++)
        {
            Creature c = (Creature)state.battlefield.effects.elementAt(i);
            // A negative id recalculates every party member, and any other id only those whose
            // state[20] matches.
            if (id < 0 || c.state[20] == id)
            {
                c.recalculateStats(c.state[20]);
            }
        }
    }
}
