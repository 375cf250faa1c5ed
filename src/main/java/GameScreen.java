/*
 * Runs the battle command UI, the shop and the party menu as one object: setMode fixes the mode
 * that decides which handler update calls each frame, and paintContent draws by the screen id in
 * activeId. State shared with the battle engine lives in static fields, and the engine calls back
 * through beginAction, setDescription, addToQueue, removeFromQueue, refresh and select. In battle,
 * chooser finds the member awaiting orders, and input passes from the command box to a skill or
 * item list to a target cursor before act or useTurn ends the turn. After a victory showResult
 * runs its own blocking key loop, then endBattle returns to the previous map.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's single modal UI object (at most one lives in GameScreen2.menuList).
 * Mode 0: the battle UI (HUD, command box, result); mode 1: a shop; mode 2: the party menu.
 */
public class GameScreen
{
    /**
     * Colours as RGB ints, passed to drawOutlinedString, drawFramedBox and setColor.
     */
    private static final int TEXT = 14995073;
    private static final int OUTLINE = 2626337;
    private static final int GREY = 8421504;
    private static final int MARK = 16757186;
    private static final int PANEL = 14731400;
    // the standard panel; GameScreen2.layoutScreen centres it
    static short panelX, panelY;
    static short panelWidth = 176, panelHeight = 220, panelTop = 30, panelGap = 8;
    // the screen shown: 2 party menu, 3 shop, 7 battle result; -1 none
    static byte activeId = -1;
    // the party-menu page that reset() opens on
    static byte startPage;
    // battle command box: selectionFlag 0 commands, 1 skill/item list, 2 target cursor;
    // chosenCommand -1: none chosen yet
    static byte listCursor, selectionFlag, chosenCommand = -1;
    // battle captions: the field effect, the running action
    static String statusMessage = "", statusLine = "";
    // fleeing allowed (scripted battles forbid it)
    static boolean fleeAllowed = true;
    GameScreen2 world;
    GameCanvas game;
    byte targetIndex;
    // shop tab: 0 buy, 1 sell
    byte shopTab;
    // 0 battle, 1 shop, 2 party menu
    byte mode;
    // party menu: page tab, depth (0 tabs, 1 page, 2 choosing the piece for an equipment slot), cursor on the page,
    // party member, cursor of the piece list
    byte page, depth, cursor, member, subCursor;
    // shop goods {id, type, 0, 0}
    Vector goods;
    // battle: command cursor, list entry picked (skill row or item id), target side, frames since victory,
    // result page (-1 summary, else party index)
    byte command;
    byte picked;
    boolean targetAllies;
    int waitTicks;
    byte resultPage = -1;
    String[] resultLines;
    // the skill of the running action (setDescription)
    byte[] lastSkill;
    // active battle effects {kind, id}: kind 0 field effect, 1 party buff
    Vector queue = new Vector();
    
    GameScreen(final GameScreen2 world) {
        this.world = world;
        this.game = world.game;
    }
    
    // called once, right after the constructor
    void setMode(final int mode) {
        // Mode 2 shows screen 2 and mode 1 screen 3; mode 0 leaves activeId as it is, so
        // paintContent paints the battle HUD through its mode branch.
        this.mode = (byte)mode;
        if (mode == 2) {
            GameScreen.activeId = 2;
        }
        else if (mode == 1) {
            GameScreen.activeId = 3;
            this.shopTab = 0;
            this.goods = new Vector();
            final String[] text = { "" };
            // The goods come from column 1 of shopTable for nextMapId: entries split by '/', each
            // type%id, so 4%12/1%3 gives {12, 4, 0, 0} and {3, 1, 0, 0}; entries with fewer than
            // two parts are skipped.
            GameCanvas.lookup(this.game.shopTable, this.world.nextMapId, 1, 0, text, false);
            final String[] parts = GameCanvas.splitString(text[0], '/');
            for (int i = 0; i < parts.length; ++i) {
                final String[] fields = GameCanvas.splitString(parts[i], '%');
                if (fields.length >= 2) {
                    this.goods.addElement(new byte[] { (byte)Integer.parseInt(fields[1]), (byte)Integer.parseInt(fields[0]), 0, 0 });
                }
            }
        }
        // Sets all seven low redrawFlags bits, where the key handlers below only set bit 0.
        this.world.redrawFlags = 127;
    }
    
    // the party menu opens directly on page selectCode
    void reset() {
        // startPage is clamped to the five pages 0..4, and depth 1 skips the tab row.
        this.page = (byte)Math.max(0, Math.min(4, GameScreen.startPage));
        this.depth = 1;
        this.cursor = 0;
        this.world.redrawFlags |= 1;
    }
    
    // once a frame; state is the world state that calls (4 battle, 6 party menu, 11 shop), the mode says the same
    void update(final int key, final int state) {
        if (this.mode == 2) {
            this.updateMenu(key);
        }
        else if (this.mode == 1) {
            this.updateShop(key);
        }
        else {
            this.updateBattle(key);
        }
    }
    
    void paintContent(final Graphics g, final int id) {
        // The clip is reset to the whole canvas so a clip left by earlier drawing cannot cut the
        // panels; ids 2, 3 and 7 pick menu, shop and result, and any other id draws the battle HUD
        // only in mode 0.
        g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        if (id == 2) {
            this.paintMenu(g);
        }
        else if (id == 3) {
            this.paintShop(g);
        }
        else if (id == 7) {
            this.paintResult(g);
        }
        else if (this.mode == 0) {
            this.paintBattle(g);
        }
    }
    
    // a trial battle is over, either way
    void refresh() {
        this.endBattle();
    }
    
    // battle-script hook: the script ends the fight now (only n = 0 is used)
    void select(final int n) {
        this.endBattle();
    }
    
    // an action the unit takes by itself (auto battle, confusion): a plain attack on slot
    void beginAction(final Creature c, final int slot) {
        this.act(c, (byte)(-2), slot);
    }
    
    void setDescription(final byte[] skill) {
        // paintBattle compares statusLine with lastSkill's name to decide whether to add the
        // level.
        this.lastSkill = skill;
        GameScreen.statusLine = this.skillName(skill[0]);
    }
    
    void addToQueue(final int kind, final int id) {
        // Each {kind, id} pair is kept once; adding a duplicate changes nothing and requests no
        // redraw.
        for (int i = 0; i < this.queue.size(); ++i) {
            final byte[] entry = (byte[])this.queue.elementAt(i);
            if (entry[0] == kind && entry[1] == id) {
                return;
            }
        }
        this.queue.addElement(new byte[] { (byte)kind, (byte)id });
        this.world.redrawFlags |= 1;
    }
    
    void removeFromQueue(final int kind) {
        // Walks backwards so removing an entry does not skip the one after it; kind -1 removes
        // every entry.
        for (int i = this.queue.size() - 1; i >= 0; --i) {
            if (kind == -1 || ((byte[])this.queue.elementAt(i))[0] == kind) {
                this.queue.removeElementAt(i);
            }
        }
        this.world.redrawFlags |= 1;
    }
    
    // ---------------------------------------------------------------- data of the party
    
    private static boolean isOk(final int key) {
        // -5, -6 and the 5 key all confirm.
        return key == -5 || key == Canvas.KEY_NUM5 || key == -6;
    }
    
    // the fighting party members (partyIds[0..partyLimit-1])
    private Creature[] party() {
        final Vector members = new Vector();
        // Zero ids and ids findCreature cannot resolve are skipped, so the array can be shorter
        // than partyLimit and its indices need not match slot numbers.
        for (int i = 0; i < this.world.partyLimit; ++i) {
            final Creature c = (this.world.partyIds[i] == 0) ? null : this.game.renderer.findCreature(this.world.partyIds[i], this.world.battlefield);
            if (c != null) {
                members.addElement(c);
            }
        }
        final Creature[] party = new Creature[members.size()];
        members.copyInto(party);
        return party;
    }
    
    // the bag as {id, type, count, effect} entries: consumables first, then the item list;
    // kind 0 everything, 1 what can be sold (no key items, a price), 2 consumables only
    private Vector bag(final int kind) {
        // The Vector holds the inventory's own arrays, not copies, so changes through an entry
        // change the inventory; slots with count 0 never appear.
        final Vector entries = new Vector();
        final Inventory inv = this.world.battlefield;
        for (int i = 0; i < inv.slots.length; ++i) {
            if (inv.slots[i][2] > 0 && (kind != 1 || this.price(inv.slots[i]) > 0)) {
                entries.addElement(inv.slots[i]);
            }
        }
        // Consumables come only from slots, so kind 2 stops before the item list.
        if (kind == 2) {
            return entries;
        }
        for (int i = 0; i < inv.items.size(); ++i) {
            final byte[] item = (byte[])inv.items.elementAt(i);
            // For selling, key items (type 3) and priceless items are left out; kind 0 keeps every
            // listed item.
            if (kind == 0 || (item[1] != 3 && this.price(item) > 0)) {
                entries.addElement(item);
            }
        }
        return entries;
    }
    
    // what slot `slot` can take: null (take it off), then the owned equipment of that slot type
    private Vector equipment(final int slot) {
        final Vector choices = new Vector();
        // Element 0 is null so the first choice takes the piece off; an item fits when its type
        // equals the slot number.
        choices.addElement(null);
        for (int i = 0; i < this.world.battlefield.items.size(); ++i) {
            final byte[] item = (byte[])this.world.battlefield.items.elementAt(i);
            if (item[1] == slot) {
                choices.addElement(item);
            }
        }
        return choices;
    }
    
    // spellTable rows of c that hold a skill
    private byte[] skillRows(final Creature c) {
        int count = 0;
        final byte[] rows = new byte[c.spellTable.length];
        for (int i = 0; i < c.spellTable.length; ++i) {
            // Rows with id 0 or below and id 126 are skipped, and the result is trimmed to the
            // count found, keeping table order.
            if (c.spellTable[i][0] > 0 && c.spellTable[i][0] != 126) {
                rows[count++] = (byte)i;
            }
        }
        final byte[] out = new byte[count];
        System.arraycopy(rows, 0, out, 0, count);
        return out;
    }
    
    private String itemName(final int id, final int type) {
        final String[] out = { "" };
        // Type below 3 reads equipTable, type 3 keyItemData and any other type itemData, always
        // from column 0.
        GameCanvas.lookup((type < 3) ? this.game.equipTable : ((type == 3) ? this.game.keyItemData : this.game.itemData), id, 0, 0, out, false);
        return out[0];
    }
    
    private String skillName(final int id) {
        final String[] out = { "" };
        GameCanvas.lookup(this.game.typeTable, id, 0, 0, out, false);
        return out[0];
    }
    
    private String equippedName(final Creature c, final int slot) {
        // state[14 + slot] holds the id equipped in slots 0..2; 0 means empty and shows
        // strings[197].
        return (c.state[14 + slot] == 0) ? this.world.strings[197] : this.itemName(c.state[14 + slot], slot);
    }
    
    // {labels, values} of bag entries (null = strings[197]); prices 0: "x count", 1: price, 2: selling price
    private String[][] itemRows(final Vector list, final int prices) {
        final String[][] rows = new String[2][list.size()];
        for (int i = 0; i < list.size(); ++i) {
            final byte[] item = (byte[])list.elementAt(i);
            // A null entry has no value, and drawRows skips null values.
            if (item == null) {
                rows[0][i] = this.world.strings[197];
                continue;
            }
            // Dividing the price by prices gives the shop values: a price of 120 shows 120 on buy
            // rows and 60 on sell rows; sell rows also add the count to the label, while prices 0
            // shows the count as the value.
            rows[0][i] = this.itemName(item[0], item[1]) + ((prices == 2) ? (" x" + item[2]) : "");
            rows[1][i] = (prices == 0) ? ("x" + item[2]) : (this.price(item) / prices + this.world.strings[126]);
        }
        return rows;
    }
    
    // {labels, values} of the spellTable rows `rows` of c: name and level, MP cost
    private String[][] skillTexts(final Creature c, final byte[] rows) {
        final String[][] texts = new String[2][rows.length];
        for (int i = 0; i < rows.length; ++i) {
            final int id = c.spellTable[rows[i]][0];
            // The level is dataTable[id][0] + 1, written after strings[190].
            texts[0][i] = this.skillName(id) + " " + this.world.strings[190] + (this.world.dataTable[id][0] + 1);
            texts[1][i] = this.world.strings[192] + this.mpCost(c, rows[i]);
        }
        return texts;
    }
    
    private int price(final byte[] item) {
        // Key items have no price; equipment reads equipTable column 12 and other items itemData
        // column 5.
        if (item[1] == 3) {
            return 0;
        }
        return (item[1] < 3) ? GameCanvas.lookup(this.game.equipTable, item[0], 12, 0, null, false) : GameCanvas.lookup(this.game.itemData, item[0], 5, 0, null, false);
    }
    
    private int mpCost(final Creature c, final int row) {
        // The cost comes from computeMpCost with state[5] and columns 4 and 6 of the spellTable
        // row.
        return c.computeMpCost(c.state[5], c.spellTable[row][4], c.spellTable[row][6]);
    }
    
    // puts item (null: nothing) into equipment slot `slot` of c; the previous one goes back to the bag
    private void equip(final Creature c, final int slot, final byte[] item) {
        final Inventory inv = this.world.battlefield;
        // The old piece goes back to the bag as type slot, the slot is cleared, then the new piece
        // is set and one is taken from the bag with its item[3] value.
        if (c.state[14 + slot] != 0) {
            inv.addItem(c.state[14 + slot], slot, 1, 0);
        }
        c.state[14 + slot] = 0;
        if (item != null) {
            c.state[14 + slot] = item[0];
            inv.addItem(item[0], item[1], -1, item[3]);
        }
        // Stats are recalculated and hp[0] and hp[1] clamped to the new maxima hp[2] and hp[3]:
        // with hp[0] 50 and a new hp[2] of 45, hp[0] becomes 45.
        c.recalculateStats(c.state[20]);
        c.hp[0] = Math.min(c.hp[0], c.hp[2]);
        c.hp[1] = Math.min(c.hp[1], c.hp[3]);
    }
    
    private void prompt(final String text) {
        // Style 2 of showPrompt serves every short message of this class.
        DialogPanel.getInstance(this.world).showPrompt(text, null, 2);
    }
    
    private void close() {
        // returnState is restored through statBits before the menus close; resetInput keeps the
        // closing key from reaching the next state.
        this.world.statBits(0, this.game.returnState, true);
        this.world.closeMenus();
        this.game.resetInput();
        this.world.redrawFlags = 127;
    }
    
    // ---------------------------------------------------------------- party menu (mode 2)
    
    private void updateMenu(final int key) {
        if (key == 0) {
            return;
        }
        // The key is consumed at once so one press acts once; every handled key sets redraw bit 0.
        this.game.resetInput();
        this.world.redrawFlags |= 1;
        final Creature[] party = this.party();
        // The party can shrink between frames, so a member index past its end restarts at 0.
        if (this.member >= party.length) {
            this.member = 0;
        }
        // -7 steps back one level, from the piece list to the slots and from a page to the tabs;
        // going below the tabs closes the menu.
        if (key == -7) {
            if (--this.depth < 0) {
                this.close();
            }
        }
        else if (this.depth == 0) {
            this.page = (byte)GameCanvas.moveSelection(this.page, 5, key, 5);
            if (isOk(key)) {
                this.depth = 1;
                this.cursor = 0;
            }
        }
        else if (this.page == 4) {
            // The system and item pages work without a party; the other pages need at least one
            // member.
            this.updateSystem(key);
        }
        else if (this.page == 0) {
            this.updateItems(key, party);
        }
        else if (party.length > 0 && this.depth == 2) {
            // equipment page: the piece for slot `cursor` is chosen
            final Vector list = this.equipment(this.cursor);
            this.subCursor = (byte)GameCanvas.moveSelection(this.subCursor, list.size(), key, 6);
            if (isOk(key)) {
                this.equip(party[this.member], this.cursor, (byte[])list.elementAt(this.subCursor));
                this.depth = 1;
            }
        }
        else if (party.length > 0) {
            // equipment, status and skill pages: left/right change the member, up/down the row
            final byte before = this.member;
            this.member = (byte)GameCanvas.moveSelection(this.member, party.length, key, 5);
            // On the skill page the row count depends on the member, so the cursor restarts when
            // the member changes.
            if (this.member != before && this.page == 3) {
                this.cursor = 0;
            }
            // The row count is 3 equipment slots on page 1, the member's skills on page 3 and 0 on
            // the status page.
            this.cursor = (byte)GameCanvas.moveSelection(this.cursor, (this.page == 1) ? 3 : ((this.page == 3) ? this.skillRows(party[this.member]).length : 0), key, 6);
            if (this.page == 1 && isOk(key)) {
                this.subCursor = 0;
                this.depth = 2;
            }
        }
    }
    
    private void updateItems(final int key, final Creature[] party) {
        final Vector bag = this.bag(0);
        // The cursor is clamped first because using or dropping items can shrink the bag; with an
        // empty bag min gives -1 and max lifts it to 0.
        this.cursor = (byte)GameCanvas.moveSelection(Math.max(0, Math.min(this.cursor, bag.size() - 1)), bag.size(), key, 6);
        // Key items (type 3) cannot be used or dropped.
        if (!isOk(key) || this.cursor >= bag.size() || ((byte[])bag.elementAt(this.cursor))[1] == 3) {
            return;
        }
        // use (restoratives only, on a chosen member) / discard / cancel; key items stay
        final byte[] item = (byte[])bag.elementAt(this.cursor);
        final DialogPanel dialog = DialogPanel.getInstance(this.world);
        // Only type 4 items can be used here, on a member picked by name; option 1 drops the whole
        // stack by adding minus its count, and any other answer does nothing.
        final int choice = dialog.askOption(this.itemName(item[0], item[1]), 0);
        if (choice == 0 && item[1] == 4) {
            final String[] names = new String[party.length];
            for (int i = 0; i < party.length; ++i) {
                names[i] = party[i].label;
            }
            final int who = dialog.showChoice(this.itemName(item[0], item[1]), names);
            // A negative answer means the member choice was cancelled.
            if (who >= 0) {
                this.world.applyEffect(item[0], party[who], true);
            }
        }
        else if (choice == 1) {
            this.world.battlefield.addItem(item[0], item[1], -item[2], item[3]);
        }
    }
    
    private void updateSystem(final int key) {
        this.cursor = (byte)GameCanvas.moveSelection(this.cursor, 3, key, 6);
        if (!isOk(key)) {
            return;
        }
        if (this.cursor == 0) {
            // the save must not hold the menu's own state
            this.world.statBits(0, this.game.returnState, true);
            this.game.showSavePrompt(true);
            // State 6 is set again afterwards so the menu keeps running.
            this.world.statBits(0, 6, true);
        }
        else if (this.cursor == 1) {
            // music on/off: stop what plays, then play the last song again when switched on
            final boolean on = !this.game.musicOn;
            this.game.playMusic(-1, -1);
            this.game.musicOn = on;
            this.game.musicVolume = 1;
            this.game.playMusic(this.game.lastMusicId, -1);
        }
        else if (DialogPanel.getInstance(this.world).showYesNo(this.world.strings[199], 2)) {
            this.close();
            this.game.tryContinue();
        }
    }
    
    private void paintMenu(final Graphics g) {
        this.drawPanel(g, 160, 5, this.page);
        final int rowH = GameCanvas.fontLineHeight + 2;
        final int x = GameScreen.panelX + 6;
        final int w = GameScreen.panelWidth - 12;
        // Rows start under the tab strip and end above the money line, which drawPanel places
        // fontLineHeight + 8 above the panel bottom.
        int y = GameScreen.panelY + GameScreen.panelTop + GameScreen.panelGap;
        int h = GameScreen.panelY + GameScreen.panelHeight - GameCanvas.fontLineHeight - 12 - y;
        // At depth 0 no row is boxed.
        final int sel = (this.depth == 1) ? this.cursor : -1;
        final String[] strings = this.world.strings;
        final Creature[] party = this.party();
        if (this.page == 4) {
            this.drawRows(g, new String[] { strings[165], strings[166], strings[167] }, null, sel, x, y, w, h, null);
            return;
        }
        if (this.page == 0) {
            final String[][] rows = this.itemRows(this.bag(0), 0);
            this.drawRows(g, rows[0], rows[1], sel, x, y, w, h, strings[187]);
            return;
        }
        if (party.length == 0) {
            return;
        }
        // The index is clamped again because painting can happen before updateMenu resets member.
        final Creature c = party[Math.min(this.member, party.length - 1)];
        text(g, "< " + c.label + " >", x + w / 2, y, Graphics.TOP | Graphics.HCENTER);
        y += rowH + 2;
        h -= rowH + 2;
        if (this.page == 1 && this.depth == 2) {
            final String[][] rows = this.itemRows(this.equipment(this.cursor), 0);
            this.drawRows(g, rows[0], rows[1], this.subCursor, x, y, w, h, null);
        }
        else if (this.page == 1) {
            // The slot rows get a height of exactly three rows so the stats fit below them.
            this.drawRows(g, new String[] { strings[194], strings[195], strings[196] }, new String[] { this.equippedName(c, 0), this.equippedName(c, 1), this.equippedName(c, 2) }, sel, x, y, w, 3 * rowH, null);
            this.drawStats(g, c, x, y + 3 * rowH + 6, w);
        }
        else if (this.page == 2) {
            // The status page has four rows and no cursor.
            this.drawRows(g, new String[] { strings[190], strings[191], strings[192], strings[193] }, new String[] { String.valueOf(c.state[5]), c.hp[0] + "/" + c.hp[2], c.hp[1] + "/" + c.hp[3], c.expPoints[0] + "/" + c.expPoints[1] }, -1, x, y, w, 4 * rowH, null);
            this.drawStats(g, c, x, y + 4 * rowH + 6, w);
        }
        else {
            final String[][] rows = this.skillTexts(c, this.skillRows(c));
            this.drawRows(g, rows[0], rows[1], sel, x, y, w, h, strings[188]);
        }
    }
    
    // the six fighting stats stats[4..9] in two columns, named strings[145..150]
    private void drawStats(final Graphics g, final Creature c, final int x, final int y, final int w) {
        for (int k = 0; k < 6; ++k) {
            // Even k goes to the left column and odd k to the right, k / 2 gives the row, so six
            // stats fill three rows.
            final int cx = x + k % 2 * (w / 2);
            final int cy = y + k / 2 * (GameCanvas.fontLineHeight + 2);
            text(g, this.world.strings[145 + k], cx + 4, cy, Graphics.TOP | Graphics.LEFT);
            text(g, String.valueOf(c.stats[4 + k]), cx + w / 2 - 8, cy, Graphics.TOP | Graphics.RIGHT);
        }
    }
    
    // the panel with `count` tabs strings[first..] (the selected one boxed), the money line and the soft-key marks
    private void drawPanel(final Graphics g, final int first, final int count, final int selected) {
        this.game.drawMenuPanel(g, 0, GameScreen.panelTop, 0, GameScreen.panelX, GameScreen.panelY, GameScreen.panelWidth, GameScreen.panelHeight - GameScreen.panelTop - this.game.menuTopMargin, null, false);
        // Tabs share the width equally: five tabs on 176 pixels are 35 wide, centred at panelX +
        // 17, 52, 87, 122 and 157.
        final int step = GameScreen.panelWidth / count;
        final int ty = GameScreen.panelY + (GameScreen.panelTop - GameCanvas.fontLineHeight) / 2 + 1;
        for (int i = 0; i < count; ++i) {
            final String label = this.world.strings[first + i];
            final int cx = GameScreen.panelX + step * i + step / 2;
            if (i == selected) {
                final int tw = GameCanvas.font.stringWidth(label) + 6;
                this.game.drawFramedBox(g, cx - tw / 2, ty - 1, tw, GameCanvas.fontLineHeight, -1, MARK, 1);
            }
            text(g, label, cx, ty, Graphics.TOP | Graphics.HCENTER);
        }
        // Inventory.multiplier holds the amount that trade spends and earns.
        final String money = this.world.strings[198] + Inventory.multiplier + this.world.strings[126];
        text(g, money, GameCanvas.canvasWidth / 2, GameScreen.panelY + GameScreen.panelHeight - GameCanvas.fontLineHeight - 8, Graphics.TOP | Graphics.HCENTER);
        this.game.drawStatus(g, 1, 1, GameScreen.panelX, GameScreen.panelY, GameScreen.panelWidth, GameScreen.panelHeight);
        this.game.drawStatus(g, 0, 0, GameScreen.panelX, GameScreen.panelY, GameScreen.panelWidth, GameScreen.panelHeight);
    }
    
    // rows of label and right-aligned value; the row `sel` is boxed and kept in view (sel -1: no cursor);
    // an empty list shows `empty`
    private void drawRows(final Graphics g, final String[] labels, final String[] values, final int sel, final int x, final int y, final int w, final int h, final String empty) {
        final int rowH = GameCanvas.fontLineHeight + 2;
        // At least one row is shown even when h is smaller than a row.
        final int visible = Math.max(1, h / rowH);
        // The list scrolls only as far as keeping sel on the last visible row: visible 5 and sel 7
        // give first 3, so rows 3..7 show.
        final int first = (sel >= visible) ? (sel - visible + 1) : 0;
        if (labels.length == 0 && empty != null) {
            text(g, empty, x + w / 2, y, Graphics.TOP | Graphics.HCENTER);
        }
        for (int i = first; i < labels.length && i < first + visible; ++i) {
            final int ry = y + (i - first) * rowH;
            if (i == sel) {
                this.game.drawFramedBox(g, x, ry, w, rowH, -1, MARK, 1);
            }
            text(g, labels[i], x + 4, ry + 1, Graphics.TOP | Graphics.LEFT);
            if (values != null && values[i] != null) {
                text(g, values[i], x + w - 4, ry + 1, Graphics.TOP | Graphics.RIGHT);
            }
        }
        // Arrows mark rows hidden above and below.
        if (first > 0) {
            this.game.drawScrollArrow(g, x + w / 2, y - 4, 0);
        }
        if (first + visible < labels.length) {
            this.game.drawScrollArrow(g, x + w / 2, y + visible * rowH + 4, 1);
        }
    }
    
    private static void text(final Graphics g, final String text, final int x, final int y, final int anchor) {
        GameCanvas.drawOutlinedString(text, x, y, g, TEXT, OUTLINE, 1, anchor);
    }
    
    // ---------------------------------------------------------------- shop (mode 1)
    
    private void updateShop(final int key) {
        if (key == 0) {
            return;
        }
        this.game.resetInput();
        this.world.redrawFlags |= 1;
        if (key == -7) {
            this.close();
            return;
        }
        // A key that changes the tab only switches tab and restarts the cursor.
        final byte tab = (byte)GameCanvas.moveSelection(this.shopTab, 2, key, 5);
        if (tab != this.shopTab) {
            this.shopTab = tab;
            this.cursor = 0;
            return;
        }
        final Vector list = (this.shopTab == 0) ? this.goods : this.bag(1);
        // The cursor is clamped because a sale can shrink the sell list.
        this.cursor = (byte)GameCanvas.moveSelection(Math.max(0, Math.min(this.cursor, list.size() - 1)), list.size(), key, 6);
        if (isOk(key) && this.cursor < list.size()) {
            this.trade((byte[])list.elementAt(this.cursor));
        }
    }
    
    // buys (tab 0) or sells (tab 1) a quantity of item, chosen in the quantity dialog
    private void trade(final byte[] item) {
        final Inventory inv = this.world.battlefield;
        final boolean buying = this.shopTab == 0;
        // Selling pays half price by integer division: a piece priced 150 sells for 75 each.
        final int unit = this.price(item) / (buying ? 1 : 2);
        // buying: what the money pays for and the bag holds; selling: what is owned
        int max = item[2];
        if (buying) {
            // Buying is limited by money over unit price, the divisor held at least 1, and for
            // types above 3 by the free room in that slot's stack, else 99: money 500, unit 40 and
            // 95 of maxStack 99 held give min(12, 4) = 4.
            max = Math.min(Inventory.multiplier / Math.max(1, unit), (item[1] > 3) ? (inv.maxStack - inv.slots[item[0]][2]) : 99);
        }
        if (max < 1) {
            // strings[184] when even one unit costs more than the money, strings[122] otherwise.
            this.prompt(this.world.strings[(unit > Inventory.multiplier) ? 184 : 122]);
            return;
        }
        // The quantity dialog (style 6) reads maxValue, capped at 99, and multiplier as the unit
        // price.
        this.world.maxValue = Math.min(max, 99);
        this.world.multiplier = unit;
        final DialogPanel dialog = DialogPanel.getInstance(this.world);
        // exitCode is cleared first so a stale 1 cannot count as a confirmation; 1 means the
        // quantity was accepted.
        DialogPanel.exitCode = 0;
        dialog.showPrompt(this.itemName(item[0], item[1]), null, 6);
        if (DialogPanel.exitCode != 1) {
            return;
        }
        DialogPanel.exitCode = 0;
        // The quantity is entered as two digits, tens and ones.
        final int quantity = dialog.tens * 10 + dialog.ones;
        if (!buying) {
            // Money changes only when addItem reports success; a failed purchase shows
            // strings[122].
            if (inv.addItem(item[0], item[1], -quantity, item[3])) {
                Inventory.multiplier += quantity * unit;
            }
        }
        else if (inv.addItem(item[0], item[1], quantity, 0)) {
            Inventory.multiplier -= quantity * unit;
        }
        else {
            this.prompt(this.world.strings[122]);
        }
        this.world.redrawFlags |= 1;
    }
    
    private void paintShop(final Graphics g) {
        this.drawPanel(g, 182, 2, this.shopTab);
        final int y = GameScreen.panelY + GameScreen.panelTop + GameScreen.panelGap;
        final boolean buying = this.shopTab == 0;
        final String[][] rows = this.itemRows(buying ? this.goods : this.bag(1), buying ? 1 : 2);
        this.drawRows(g, rows[0], rows[1], this.cursor, GameScreen.panelX + 6, y, GameScreen.panelWidth - 12, GameScreen.panelY + GameScreen.panelHeight - GameCanvas.fontLineHeight - 12 - y, this.world.strings[buying ? 187 : 185]);
    }
    
    // ---------------------------------------------------------------- battle (mode 0)
    
    // the party member waiting for a command, or null
    private Creature chooser() {
        // A member may choose only while the battle is not won, autoTarget is off, cursorState is
        // 0 or 2 and activeSlot is 3..5; a member with an action already set (pendingAction not
        // -1) or no hp is not asked.
        final boolean waiting = !this.world.battleWon && !this.world.autoTarget && (this.world.cursorState == 0 || this.world.cursorState == 2) && this.world.activeSlot >= 3 && this.world.activeSlot <= 5;
        final Creature c = waiting ? this.game.renderer.creatureInSlot(this.world.activeSlot, this.world.battlefield) : null;
        return (c == null || c.pendingAction != -1 || c.hp[0] <= 0) ? null : c;
    }
    
    // the entries of the open list: spellTable rows (skills) or consumable ids (items)
    private byte[] battleList(final Creature c) {
        // For items the entries are the ids of consumables with a count above 0, in slot order.
        if (GameScreen.chosenCommand == 1) {
            return this.skillRows(c);
        }
        final Vector bag = this.bag(2);
        final byte[] ids = new byte[bag.size()];
        for (int i = 0; i < ids.length; ++i) {
            ids[i] = ((byte[])bag.elementAt(i))[0];
        }
        return ids;
    }
    
    private Creature target() {
        final Vector side = this.targetAllies ? this.world.allyUnits : this.world.enemyField.effects;
        // Enemies come from enemyField.effects and allies from allyUnits; a targetIndex outside
        // the side gives null.
        return (this.targetIndex < 0 || this.targetIndex >= side.size()) ? null : ((Creature)side.elementAt(this.targetIndex));
    }
    
    // the next living target after targetIndex in direction step (-1 when there is none)
    private byte nextTarget(final int step) {
        final Vector side = this.targetAllies ? this.world.allyUnits : this.world.enemyField.effects;
        int i = this.targetIndex;
        for (int j = 0; j < side.size(); ++j) {
            // Adding side.size() keeps the index non-negative: with 3 units, stepping -1 from 0
            // gives 2, and stepping 1 from -1 gives 0.
            i = (i + step + side.size()) % side.size();
            final Creature candidate = (Creature)side.elementAt(i);
            // Dead units are skipped, and so are enemies whose state[7] is -1.
            if (!candidate.isDead() && (this.targetAllies || candidate.state[7] != -1)) {
                return (byte)i;
            }
        }
        return -1;
    }
    
    private void startTarget(final boolean allies) {
        this.targetAllies = allies;
        // Starting from -1 makes the search begin at index 0; when no unit qualifies,
        // selectionFlag keeps its value.
        this.targetIndex = -1;
        this.targetIndex = this.nextTarget(1);
        if (this.targetIndex >= 0) {
            GameScreen.selectionFlag = 2;
        }
    }
    
    // c runs action (-2 plain attack, >= 0 a spellTable row) on slot (-1: a whole side)
    private void act(final Creature c, final byte action, final int slot) {
        // pendingAction is set before selectFrames and executeTurn run; afterwards chooser returns
        // null for this member because pendingAction is no longer -1.
        c.pendingAction = action;
        final byte[] skill = c.selectFrames(c);
        if (action >= 0) {
            this.setDescription(skill);
        }
        this.world.cursorState = -1;
        this.world.turnChosen = true;
        c.executeTurn(action, slot, skill, true);
    }
    
    // the member's turn is over without an action of its own
    private void useTurn() {
        // Ends a turn that does not go through executeTurn (guard, failed flight, item use): the
        // box returns to the command step and activeSlot -2, turnDelay 1 and cursorState -1 mark
        // the turn taken.
        GameScreen.selectionFlag = 0;
        GameScreen.chosenCommand = -1;
        GameScreen.listCursor = 0;
        this.world.turnChosen = true;
        this.world.activeSlot = -2;
        this.world.cursorState = -1;
        this.world.turnDelay = 1;
    }
    
    private void updateBattle(final int key) {
        if (this.world.battleWon) {
            // After a win, more than 20 frames must pass with an empty textList before showResult,
            // which blocks until the result pages are dismissed.
            if (++this.waitTicks > 20 && this.world.textList.size() == 0) {
                this.showResult();
            }
            return;
        }
        // Keys are ignored unless a member is choosing; they stay unconsumed in that case.
        final Creature c = this.chooser();
        if (c == null || key == 0) {
            return;
        }
        this.game.resetInput();
        this.world.redrawFlags |= 1;
        if (GameScreen.selectionFlag == 0) {
            if (isOk(key)) {
                this.choose(c);
            }
            else if (key == -1 || key == Canvas.KEY_NUM2 || key == -2 || key == Canvas.KEY_NUM8) {
                // Commands form two rows of three, so -1, 2, -2 and 8 add 3 modulo 6 and swap the
                // row: 1 becomes 4 and 4 becomes 1.
                this.command = (byte)((this.command + 3) % 6);
            }
            else {
                this.command = (byte)GameCanvas.moveSelection(this.command, 6, key, 5);
            }
        }
        else if (GameScreen.selectionFlag == 1) {
            final byte[] list = this.battleList(c);
            // -7, or a list emptied since it opened, returns to the command box.
            if (key == -7 || list.length == 0) {
                GameScreen.selectionFlag = 0;
            }
            else if (isOk(key)) {
                // listCursor is clamped because the list may have shrunk since it was moved.
                this.picked = list[Math.min(GameScreen.listCursor, list.length - 1)];
                this.pick(c);
            }
            else {
                GameScreen.listCursor = (byte)GameCanvas.moveSelection(GameScreen.listCursor, list.length, key, 6);
            }
        }
        else if (key == -7) {
            // -7 from the target cursor goes back to the command box for an attack and to the list
            // for a skill or item.
            GameScreen.selectionFlag = (byte)((GameScreen.chosenCommand == 0) ? 0 : 1);
        }
        else if (isOk(key)) {
            this.confirm(c);
        }
        else if (key == -1 || key == Canvas.KEY_NUM2 || key == -3 || key == Canvas.KEY_NUM4) {
            this.targetIndex = this.nextTarget(-1);
        }
        else if (key == -2 || key == Canvas.KEY_NUM8 || key == -4 || key == Canvas.KEY_NUM6) {
            this.targetIndex = this.nextTarget(1);
        }
    }
    
    // a command of the box 168..173
    private void choose(final Creature c) {
        if (this.command == 0) {
            GameScreen.chosenCommand = 0;
            this.startTarget(false);
        }
        else if (this.command <= 2) {
            GameScreen.chosenCommand = this.command;
            GameScreen.listCursor = 0;
            // An empty skill or item list shows strings[188] or strings[187] and the box stays
            // open.
            if (this.battleList(c).length == 0) {
                GameScreen.chosenCommand = -1;
                this.prompt(this.world.strings[(this.command == 1) ? 188 : 187]);
            }
            else {
                GameScreen.selectionFlag = 1;
            }
        }
        else if (this.command == 3) {
            // guard: defence +20 % against physical hits until the next round (tickStatus ends it)
            c.state[53] = 7;
            c.state[54] = 1;
            this.useTurn();
        }
        else if (this.command == 5) {
            // Once autoTarget is set, chooser returns null, so this box no longer asks;
            // showUnitTip is shown for c.
            this.world.autoTarget = true;
            this.world.showUnitTip(c);
        }
        else if (!GameScreen.fleeAllowed) {
            this.prompt(this.world.strings[176]);
        }
        else if (this.world.rollChance(Math.max(10, Math.min(95, 50 + 5 * (((Creature)this.world.allyUnits.elementAt(0)).state[5] - ((Creature)this.world.enemyField.effects.elementAt(0)).state[5]))))) {
            this.prompt(this.world.strings[174]);
            this.endBattle();
        }
        else {
            this.prompt(this.world.strings[175]);
            this.useTurn();
        }
    }
    
    // the picked entry of the skill or item list
    private void pick(final Creature c) {
        if (GameScreen.chosenCommand == 2) {
            this.startTarget(true);
            return;
        }
        final byte[] skill = c.spellTable[this.picked];
        // hp[1] must cover the MP cost, otherwise strings[186] is shown and the list stays open.
        if (c.hp[1] < this.mpCost(c, this.picked)) {
            this.prompt(this.world.strings[186]);
        }
        else if (c.isOddLow(skill[2])) {
            // Skills for which isOddLow holds on skill[2] aim at an enemy, skill[2] 6 or 7 at an
            // ally, and all others act on a whole side with slot -1.
            this.startTarget(false);
        }
        else if (skill[2] == 6 || skill[2] == 7) {
            this.startTarget(true);
        }
        else {
            this.act(c, this.picked, -1);
        }
    }
    
    // the target is chosen: attack, skill or item
    private void confirm(final Creature c) {
        final Creature target = this.target();
        if (target == null) {
            return;
        }
        if (GameScreen.chosenCommand == 2) {
            // Items apply at once through applyEffect and end the turn with useTurn; attacks (-2)
            // and skills run through act on the target's stats[12].
            this.world.applyEffect(this.picked, target, true);
            this.useTurn();
        }
        else {
            this.act(c, (GameScreen.chosenCommand == 0) ? ((byte)(-2)) : this.picked, target.stats[12]);
        }
    }
    
    // victory: experience, money and drops, the result panel, the level-up panels, then back to the map
    private void showResult() {
        this.world.initStats();
        int exp = 0;
        int money = 0;
        final Vector lines = new Vector();
        final Inventory inv = this.world.battlefield;
        for (int i = 0; i < this.world.enemyField.effects.size(); ++i) {
            final int kind = ((Creature)this.world.enemyField.effects.elementAt(i)).state[20];
            // Each enemy's state[20] picks its statTable row: column 14 adds experience, 15 money,
            // and 16 and 17 give a drop id and type, listed only when id is above 0, type is not 0
            // and the bag accepts it.
            exp += GameCanvas.lookup(this.game.statTable, kind, 14, 0, null, false);
            money += GameCanvas.lookup(this.game.statTable, kind, 15, 0, null, false);
            final int id = GameCanvas.lookup(this.game.statTable, kind, 16, 0, null, false);
            final int type = GameCanvas.lookup(this.game.statTable, kind, 17, 0, null, false);
            if (id > 0 && type != 0 && inv.addItem(id, type, 1, 0)) {
                lines.addElement(this.world.strings[180] + " " + this.itemName(id, type));
            }
        }
        // Experience and money enter the inventory as types 8 and 9 through addItem.
        inv.addItem(0, 8, exp, 0);
        inv.addItem(0, 9, money, 0);
        // Shown totals are scaled, experience times 100 and money times 10 (experience 3 reads
        // 300); inserting at 0 and 1 puts them above the drop lines.
        lines.insertElementAt(this.world.strings[178] + " " + exp * 100, 0);
        lines.insertElementAt(this.world.strings[179] + " " + money * 10 + this.world.strings[126], 1);
        this.resultLines = new String[lines.size()];
        lines.copyInto(this.resultLines);
        // activeId 7 makes paintContent draw the result; after the summary, each party index with
        // levelUps above 0 gets its own page, each waiting for a key.
        GameScreen.activeId = 7;
        this.resultPage = -1;
        this.waitKey();
        for (int i = 0; i < this.world.levelUps.length; ++i) {
            if (this.world.levelUps[i] > 0) {
                this.resultPage = (byte)i;
                this.waitKey();
            }
        }
        GameScreen.activeId = -1;
        this.endBattle();
    }
    
    // shows the screen until a key is pressed (update is not called while activeId != -1)
    private void waitKey() {
        // Input is cleared before the loop so a held key cannot skip the page, and after it so the
        // key does not reach the next screen; the loop also ends once gameStopped is set.
        this.game.resetInput();
        int key = 0;
        while (key == 0 && !this.world.gameStopped) {
            this.world.redrawFlags |= 1;
            this.game.refreshScreen();
            this.game.pause(50);
            key = this.game.pollKey();
        }
        this.game.resetInput();
    }
    
    private void endBattle() {
        // Status flags are cleared while allyUnits still holds the allies; the queue, captions and
        // command box return to their empty state for the next battle.
        for (int i = 0; i < this.world.allyUnits.size(); ++i) {
            ((Creature)this.world.allyUnits.elementAt(i)).clearStatusFlags();
        }
        this.queue.removeAllElements();
        GameScreen.statusMessage = "";
        GameScreen.statusLine = "";
        GameScreen.selectionFlag = 0;
        GameScreen.chosenCommand = -1;
        // sceneMode returns to previousMode, the battle map closes, and the party re-enters
        // prevMapId at savedX, savedY converted by toScreenCoords, facing savedDirection.
        this.world.sceneMode = this.world.previousMode;
        this.world.closeMap();
        this.world.closeMenus();
        this.world.allyUnits.removeAllElements();
        final short[] pos = this.world.toScreenCoords(this.world.savedX, this.world.savedY, new short[2], true);
        this.world.script.enterStage(this.world.prevMapId, pos[0], pos[1], this.world.savedDirection);
    }
    
    private void paintResult(final Graphics g) {
        // A page of resultPage 0 or more shows drawItemDetail for that party index with caption
        // strings[181]; -1 shows the summary, titled strings[177], with resultLines spaced
        // fontLineHeight + 4 apart.
        if (this.resultPage >= 0) {
            this.game.drawItemDetail(g, this.resultPage);
            text(g, this.world.strings[181], GameScreen.panelX + 6, GameScreen.panelY + 4, Graphics.TOP | Graphics.LEFT);
            return;
        }
        this.game.drawMenuPanel(g, 0, GameScreen.panelTop, 0, GameScreen.panelX, GameScreen.panelY, GameScreen.panelWidth, GameScreen.panelHeight - GameScreen.panelTop - this.game.menuTopMargin, null, false);
        final int cx = GameScreen.panelX + GameScreen.panelWidth / 2;
        text(g, this.world.strings[177], cx, GameScreen.panelY + (GameScreen.panelTop - GameCanvas.fontLineHeight) / 2 + 1, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < this.resultLines.length; ++i) {
            text(g, this.resultLines[i], cx, GameScreen.panelY + GameScreen.panelTop + GameScreen.panelGap + i * (GameCanvas.fontLineHeight + 4), Graphics.TOP | Graphics.HCENTER);
        }
    }
    
    // the battle HUD: party gauges, captions, effect list and, while a member chooses, the command box / list / target mark
    private void paintBattle(final Graphics g) {
        final int lh = GameCanvas.fontLineHeight;
        final int rowH = lh + 6;
        final int w = GameCanvas.canvasWidth;
        final Vector allies = this.world.allyUnits;
        // The HUD height follows the party size: a canvas 220 high with a font line of 14 gives
        // rowH 20, so three allies put hudY at 220 - 60 - 8 = 152.
        final int hudY = GameCanvas.canvasHeight - allies.size() * rowH - 8;
        final Creature chooser = this.chooser();
        this.game.drawFramedBox(g, 0, hudY, w, GameCanvas.canvasHeight - hudY, -1, PANEL, 4);
        // Two gauges share the width right of the names: 176 pixels give barW 46, hp[0]/hp[2] at x
        // 72 and hp[1]/hp[3] at x 124.
        final int barW = (w - 72) / 2 - 6;
        for (int i = 0; i < allies.size(); ++i) {
            final Creature c = (Creature)allies.elementAt(i);
            final int y = hudY + 4 + i * rowH;
            if (c == chooser) {
                this.game.drawFramedBox(g, 3, y - 1, w - 6, rowH, -1, MARK, 1);
            }
            // Names turn grey when hp[0] is 0 or below.
            GameCanvas.drawOutlinedString(c.label, 6, y + 2, g, (c.hp[0] > 0) ? TEXT : GREY, OUTLINE, 1, Graphics.TOP | Graphics.LEFT);
            this.drawGauge(g, c, 72, y, barW, c.hp[0], c.hp[2], 14692400);
            this.drawGauge(g, c, 78 + barW, y, barW, c.hp[1], c.hp[3], 3174624);
        }
        int top = 2;
        if (GameScreen.statusLine.length() > 0) {
            String line = GameScreen.statusLine;
            // The level suffix is added only when statusLine is still lastSkill's name and
            // lastSide is 3 or more.
            if (this.lastSkill != null && this.world.lastSide >= 3 && line.equals(this.skillName(this.lastSkill[0]))) {
                line = line + " " + this.world.strings[190] + (this.world.dataTable[this.lastSkill[0]][0] + 1);
            }
            top = this.drawCaption(g, line, top);
        }
        if (GameScreen.statusMessage.length() > 0) {
            top = this.drawCaption(g, GameScreen.statusMessage, top);
        }
        // The target mark is a two-layer triangle above the target at stats[0], stats[1] shifted
        // by cameraBox[6], cameraBox[7], raised by hitHeight and bobbing by frameCounter % 3
        // pixels.
        if (chooser != null && GameScreen.selectionFlag == 2 && this.target() != null) {
            final Creature target = this.target();
            top = this.drawCaption(g, this.world.strings[201] + " " + target.label, top);
            final int tx = target.stats[0] + this.world.cameraBox[6];
            final int ty = target.stats[1] + this.world.cameraBox[7] - target.hitHeight - 2 - this.game.frameCounter % 3;
            g.setColor(OUTLINE);
            g.fillTriangle(tx - 7, ty - 10, tx + 7, ty - 10, tx, ty + 1);
            g.setColor(MARK);
            g.fillTriangle(tx - 5, ty - 9, tx + 5, ty - 9, tx, ty - 1);
        }
        for (int i = 0; i < this.queue.size(); ++i) {
            final byte[] entry = (byte[])this.queue.elementAt(i);
            // Kind 0 shows strings[261 + fieldEffect - 21] only when fieldEffect is 21 or more;
            // kind 1 draws frame entry[1] of shape set paths[1][4] when in range, taking 18 pixels
            // per entry.
            if (entry[0] == 0 && this.world.fieldEffect >= 21) {
                text(g, this.world.strings[261 + this.world.fieldEffect - 21], 4, top, Graphics.TOP | Graphics.LEFT);
                top += lh;
            }
            else if (entry[0] == 1 && entry[1] > 0 && entry[1] < this.game.shapeTable[this.world.paths[1][4]].length) {
                this.game.drawSpriteFrame(g, this.game.shapeTable[this.world.paths[1][4]][entry[1]], 12, top + 8, this.game.frameCounter / 2, -1, null);
                top += 18;
            }
        }
        if (this.world.autoTarget) {
            text(g, this.world.strings[173], w - 4, 2, Graphics.TOP | Graphics.RIGHT);
        }
        if (chooser == null) {
            return;
        }
        if (GameScreen.selectionFlag == 0) {
            // Each command cell is two characters plus 12 pixels wide; six cells sit in three
            // columns (k % 3) and two rows (k / 3) above the HUD, and flight is grey while
            // fleeAllowed is false.
            final int cw = this.game.charWidth * 2 + 12;
            final int bw = cw * 3 + 8;
            final int bx = w - bw - 4;
            final int by = hudY - 2 * rowH - 10;
            this.game.drawFramedBox(g, bx, by, bw, 2 * rowH + 8, -1, PANEL, 4);
            for (int k = 0; k < 6; ++k) {
                final int cx = bx + 4 + k % 3 * cw;
                final int cy = by + 4 + k / 3 * rowH;
                if (k == this.command) {
                    this.game.drawFramedBox(g, cx, cy, cw, rowH - 2, -1, MARK, 1);
                }
                GameCanvas.drawOutlinedString(this.world.strings[168 + k], cx + cw / 2, cy + 2, g, (k == 4 && !GameScreen.fleeAllowed) ? GREY : TEXT, OUTLINE, 1, Graphics.TOP | Graphics.HCENTER);
            }
        }
        else if (GameScreen.selectionFlag == 1) {
            final String[][] rows = (GameScreen.chosenCommand == 1) ? this.skillTexts(chooser, this.skillRows(chooser)) : this.itemRows(this.bag(2), 0);
            // The list box is at most four rows high; drawRows scrolls it to keep listCursor in
            // view.
            final int h = Math.min(rows[0].length, 4) * (lh + 2);
            this.game.drawFramedBox(g, 4, hudY - h - 10, w - 8, h + 8, -1, PANEL, 4);
            this.drawRows(g, rows[0], rows[1], GameScreen.listCursor, 8, hudY - h - 6, w - 16, h, null);
        }
    }
    
    // "value/max" over a bar of drawBar
    private void drawGauge(final Graphics g, final Creature c, final int x, final int y, final int w, final int value, final int max, final int rgb) {
        text(g, value + "/" + max, x + w, y - 1, Graphics.TOP | Graphics.RIGHT);
        // The bar gets the value clamped to 0..max and a max of at least 1, so drawBar never
        // receives 0 as the maximum.
        c.drawBar(g, x, y + GameCanvas.fontLineHeight - 2, w, Math.max(0, Math.min(value, max)), Math.max(1, max), rgb);
    }
    
    // a centred caption box at y; returns the y below it
    private int drawCaption(final Graphics g, final String caption, final int y) {
        final int tw = GameCanvas.font.stringWidth(caption) + 16;
        this.game.drawFramedBox(g, (GameCanvas.canvasWidth - tw) / 2, y, tw, GameCanvas.fontLineHeight + 4, -1, PANEL, 4);
        text(g, caption, GameCanvas.canvasWidth / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
        // The box is fontLineHeight + 4 high and a 4-pixel gap follows, so successive captions
        // stack downwards.
        return y + GameCanvas.fontLineHeight + 8;
    }
}
