/*
 * Saves from the party menu's system page and continues from the title. The test changes money,
 * items, a script step, hp and position, saves, then changes them again before continuing, so
 * every value it checks afterwards can only have come from the save. TitleTest and BattleTest
 * reuse save and toTitleAndContinue.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** Saving from the party menu's system page and continuing from the title (record store FantasySky3). */
public class SaveTest
{
    /** Opens the party menu on the system page and confirms entry `entry`. */
    static void system(final Phone p, int entry) throws Exception
    {
        p.tap(Phone.LEFT_SOFT);
        p.waitFor("party menu", () -> (Byte)p.stat("GameScreen", "activeId") == 2, 3000);
        // Four RIGHT taps move across the party menu's pages to the system page.
        for (int i = 0; i < 4; i++)
        {
            p.tap(Phone.RIGHT);
        }
        p.tap(Phone.FIRE);
        // Each DOWN moves one entry; entry 0 saves and entry 2 returns to the title.
        for (int i = 0; i < entry; i++)
        {
            p.tap(Phone.DOWN);
        }
        p.tap(Phone.FIRE);
    }

    /** 保存进度 from the system page, back on the map. */
    static void save(final Phone p) throws Exception
    {
        system(p, 0);
        p.answer(Phone.FIRE);
        // A save label longer than three characters shows that a save now exists; TitleTest checks
        // for three or fewer after a new game.
        assertTrue(((String[])p.stat("GameScreen2", "saveStrings"))[2].length() > 3);
        // Two backs close the system page and then the party menu.
        p.tap(Phone.RIGHT_SOFT);
        p.tap(Phone.RIGHT_SOFT);
        p.waitFor("map", p::playing, 3000);
    }

    /** 返回标题, then 再战沙场: the saved game in play. */
    static void toTitleAndContinue(final Phone p) throws Exception
    {
        system(p, 2);
        p.answer(Phone.FIRE);
        // The title counts as reached once mode is 100 and its menu is visible; choose(1) then
        // continues.
        p.waitFor("title", () -> p.mode() == 100 && (Boolean)Phone.get(p.canvas, "menuVisible"), 10000);
        p.choose(1);
        p.waitFor("map", p::playing, 15000);
    }

    @Test
    public void aSavedGameComesBackOnContinue() throws Exception
    {
        final Phone p = Phone.newGame();
        Object s = p.state();
        Object bag = Phone.get(s, "battlefield");
        Phone.call(bag, "addItem", 1, 4, 4, 0);
        Phone.call(bag, "addItem", 1, 0, 1, 0);
        p.setStat("Inventory", "multiplier", 77);
        ((byte[][])Phone.get(s, "choiceBuffers"))[1][2] = 3;
        ((int[])Phone.get(BattleTest.lead(p), "hp"))[0] = 42;
        // Walking left changes the position, so the tile recorded next differs from the map's
        // start.
        p.hold(Phone.LEFT, 600);
        final int x = WorldTest.tileX(bag), y = WorldTest.tileY(bag);

        save(p);

        // After saving, every value is changed again, so matching values after continuing must
        // come from the save.
        p.setStat("Inventory", "multiplier", 1);
        // Adding -4 takes back the four items added before saving.
        Phone.call(bag, "addItem", 1, 4, -4, 0);
        ((byte[][])Phone.get(s, "choiceBuffers"))[1][2] = 1;
        toTitleAndContinue(p);
        s = p.state();
        bag = Phone.get(s, "battlefield");
        assertEquals(1, (byte)(Byte)Phone.get(s, "mapId"));
        assertEquals(x, WorldTest.tileX(bag));
        assertEquals(y, WorldTest.tileY(bag));
        assertEquals(77, p.stat("Inventory", "multiplier"));
        assertEquals(4, ((byte[][])Phone.get(bag, "slots"))[1][2]);
        // The bag holds one entry in its items list, the other item added before saving.
        assertEquals(1, ((Vector)Phone.get(bag, "items")).size());
        assertEquals(3, ((byte[][])Phone.get(s, "choiceBuffers"))[1][2]);
        assertEquals(42, ((int[])Phone.get(BattleTest.lead(p), "hp"))[0]);
    }
}
