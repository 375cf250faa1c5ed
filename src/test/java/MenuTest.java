/*
 * Drives the menu class in its three roles: the party menu, the shop and the battle command box.
 * The tests give the bag items and money by reflection, steer the menus with key taps, and wait on
 * the bag's slot counts, hp, mp and stats to see each choice take effect. Shop and party menu
 * tests start a new game; the command box test starts from BattleTest's elder battle.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The menu class GameScreen in its three uses, as GameScreen2 creates it. */
public class MenuTest
{
    /**
     * Returns the state's battlefield object, which these tests use as the bag: it takes addItem
     * and holds slots and items.
     */
    static Object hero(Phone p) throws Exception
    {
        return Phone.get(p.state(), "battlefield");
    }

    static int activeId(Phone p) throws Exception
    {
        // The static activeId reads 2 while the party menu is open, 3 in the shop and -1 once
        // every menu is closed.
        return (Byte)p.stat("GameScreen", "activeId");
    }

    /** The question painted (the headless phone paints nothing): down the screen's middle, the chosen answer's
     *  highlight (pink) comes after the name's box (yellow) and its lower edge, not inside it. */
    static boolean answersUnderTheName(Phone p) throws Exception
    {
        // The image matches the canvas size, so the column read below lines up with what paint
        // draws.
        Image screen = Image.createImage((Short)p.stat("GameCanvas", "canvasWidth"), (Short)p.stat("GameCanvas", "canvasHeight"));
        Phone.call(p.canvas, "paint", screen.getGraphics());
        int[] column = new int[screen.getHeight()];
        // Reads one pixel column at the screen's middle, from top to bottom.
        screen.getRGB(column, 0, 1, screen.getWidth() / 2, 0, 1, column.length);
        boolean inBox = false, underBox = false;
        for (int y = 0; y < column.length; y++)
        {
            int c = column[y] & 0xffffff;
            // Only a pink pixel found after the yellow box decides the result; pink above the box
            // is passed over.
            if (c == 16757186 && inBox)
            {
                return underBox;
            }
            // In this scan, inBox stays true once any yellow pixel is seen, and underBox only once
            // the edge colour follows it; for yellow, then edge, then pink the result is true,
            // while for yellow then pink it is false.
            inBox |= c == 16107349;
            underBox |= inBox && c == 14196816;
        }
        // Returns false when no pink appears below the box, for example while the question is not
        // painted yet.
        return false;
    }

    @Test
    public void partyMenuUsesAHerbAndEquipsTheSword() throws Exception
    {
        final Phone p = Phone.newGame();
        Object bag = hero(p);
        // The herb's count ends up in slots[1][2]: it is 2 here, 1 after using one and 0 after
        // discarding the other.
        Phone.call(bag, "addItem", 1, 4, 2, 0);
        Phone.call(bag, "addItem", 1, 0, 1, 0);
        Object lead = BattleTest.lead(p);
        int[] hp = (int[])Phone.get(lead, "hp");
        // The leader starts at 10 hp, so reaching 60 shows the herb worked on him.
        hp[0] = 10;
        // The attack before equipping, compared once the sword is on.
        short atk = ((short[])Phone.get(lead, "stats"))[4];

        p.tap(Phone.LEFT_SOFT);
        p.waitFor("party menu", () -> activeId(p) == 2, 3000);
        p.tap(Phone.FIRE);                 // 物品
        p.tap(Phone.FIRE);                 // the herb
        p.answer(Phone.FIRE);              // 使用
        p.answer(Phone.FIRE);              // on the leader
        p.waitFor("healed", () -> hp[0] == 60, 3000);
        assertEquals(1, ((byte[][])Phone.get(bag, "slots"))[1][2]);
        p.tap(Phone.FIRE);                 // the herb again
        p.answer(Phone.RIGHT);             // 丢弃
        // The discard is confirmed only after the answers are painted in place under the name.
        p.waitFor("the answers under the name", () -> answersUnderTheName(p), 3000);
        p.tap(Phone.FIRE);
        p.waitFor("discarded", () -> ((byte[][])Phone.get(bag, "slots"))[1][2] == 0, 3000);

        p.tap(Phone.RIGHT_SOFT);           // back to the pages
        p.tap(Phone.RIGHT);                // 装备
        p.tap(Phone.FIRE);
        p.tap(Phone.FIRE);                 // the weapon slot
        p.tap(Phone.DOWN);                 // 木剑
        p.tap(Phone.FIRE);
        // The leader's state byte 14 becomes 1 when the wooden sword is equipped.
        p.waitFor("equipped", () -> ((byte[])Phone.get(lead, "state"))[14] == 1, 3000);
        assertTrue(((short[])Phone.get(lead, "stats"))[4] > atk);

        p.tap(Phone.RIGHT_SOFT);
        p.tap(Phone.RIGHT_SOFT);
        p.waitFor("closed", p::playing, 3000);
        // After two backs the menu must be fully closed, not just back at its pages.
        assertEquals(-1, activeId(p));
    }

    @Test
    public void theShopSellsForMoneyAndRefusesWhenItIsShort() throws Exception
    {
        final Phone p = Phone.newGame();
        WorldTest.place(p, 14, 6);
        // The player starts with 30: two herbs at 10 leave 10, which is short of the sword's 50.
        p.setStat("Inventory", "multiplier", 30);
        p.hold(Phone.UP, 400);
        p.answer(Phone.FIRE);
        p.waitFor("shop", () -> activeId(p) == 3, 5000);
        Object bag = hero(p);
        p.tap(Phone.FIRE);                 // 药草, 10 each
        p.answer(Phone.UP);                // quantity 2
        p.tap(Phone.FIRE);
        p.waitFor("bought", () -> ((byte[][])Phone.get(bag, "slots"))[1][2] == 2, 3000);
        // 30 minus 2 × 10 leaves 10.
        assertEquals(10, p.stat("Inventory", "multiplier"));

        p.tap(Phone.DOWN);                 // 木剑, 50: the money is short
        p.tap(Phone.FIRE);
        p.answer(Phone.FIRE);
        // Refusing the sale leaves both the money and the bag's item list as they were.
        assertEquals(10, p.stat("Inventory", "multiplier"));
        assertEquals(0, ((java.util.Vector)Phone.get(bag, "items")).size());

        p.tap(Phone.RIGHT);                // sell tab
        p.tap(Phone.FIRE);
        p.answer(Phone.FIRE);              // one herb, half price
        p.waitFor("sold", () -> ((byte[][])Phone.get(bag, "slots"))[1][2] == 1, 3000);
        // One herb sold at half of 10 adds 5, so 10 becomes 15.
        assertEquals(15, p.stat("Inventory", "multiplier"));

        p.tap(Phone.RIGHT_SOFT);
        p.waitFor("closed", p::playing, 3000);
    }

    @Test
    public void theCommandBoxGuardsAndCastsASkillForMp() throws Exception
    {
        final Phone p = BattleTest.battle();
        final Object lead = BattleTest.lead(p);
        Object view = Phone.get(p.canvas, "renderer");
        // Fills the command box's skill data from the leader's spell table before checking that
        // selectionFlag is 0.
        Phone.call(view, "fillUnitData", Phone.get(lead, "spellTable"), (byte)1, (byte)0, -1);
        assertEquals(0, (byte)(Byte)p.stat("GameScreen", "selectionFlag"));

        p.tap(Phone.DOWN);                 // 防御
        p.tap(Phone.FIRE);
        // The leader's state byte 53 becomes 7 when guarding is chosen.
        p.waitFor("guard", () -> ((byte[])Phone.get(lead, "state"))[53] == 7, 3000);

        final int[] hp = (int[])Phone.get(lead, "hp");
        // Mp is hp index 1, recorded before the skill so that any spending shows.
        final int mp = hp[1];
        // Waits until the command box is back (cursor state 0) with active slot 3.
        p.waitFor("next turn", () -> (Byte)Phone.get(p.state(), "cursorState") == 0 && (Byte)Phone.get(p.state(), "activeSlot") == 3, 30000);
        p.tap(Phone.DOWN);                 // back to the first row
        p.tap(Phone.RIGHT);                // 技能
        p.tap(Phone.FIRE);
        p.tap(Phone.FIRE);                 // 火球术
        p.tap(Phone.FIRE);                 // the first enemy
        // Mp has to drop below its earlier value once the fireball is cast.
        p.waitFor("cast", () -> hp[1] < mp, 5000);
    }
}
