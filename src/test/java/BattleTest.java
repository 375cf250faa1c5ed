/*
 * Starts battles in a fresh game by writing the elder's script step, placing the leader beside him
 * and walking into him. BattleRulesTest, MenuTest and SaveTest reuse the battle, lead and fight
 * helpers. The won-battle test raises the leader's attack, confirms until map 1 is back in play,
 * and then checks experience, money, drops and image reference counts. The lost-battle test saves,
 * continues, loses an auto battle back to the title, continues again, meets the field slime and
 * flees.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** Battles started by the elder's script, through GameScreen2, BattleUnit and GameScreen as the game creates them. */
public class BattleTest
{
    /** A new game whose elder is at his battle step; the leader bumps into him and the fight starts. */
    static Phone battle() throws Exception
    {
        // A fresh game from the title, handed to the overload that does the actual work.
        return battle(Phone.newGame());
    }

    static Phone battle(final Phone p) throws Exception
    {
        ((byte[][])Phone.get(p.state(), "choiceBuffers"))[1][2] = 2;
        // Tile 5,6 sits next to the elder; holding UP for 400 ms walks into him, and the FIRE
        // answer confirms his dialog.
        WorldTest.place(p, 5, 6);
        p.hold(Phone.UP, 400);
        p.answer(Phone.FIRE);
        // The battle is ready once the scene mode is 2 and the cursor state is 0, meaning the
        // command box is waiting for input.
        p.waitFor("battle", () -> (Byte)Phone.get(p.state(), "sceneMode") == 2 && (Byte)Phone.get(p.state(), "cursorState") == 0, 10000);
        return p;
    }

    static Object lead(Phone p) throws Exception
    {
        // The leader is the first entry of the battlefield's effects vector.
        return ((Vector)Phone.get(Phone.get(p.state(), "battlefield"), "effects")).elementAt(0);
    }

    /** Keeps confirming (the command box's first entry is the attack) until check holds. */
    static void fight(Phone p, Phone.Check check, int ms) throws Exception
    {
        // The loop fails through assertTrue once the time runs out, not through an exception
        // thrown by check.
        long end = System.currentTimeMillis() + ms;
        while (!check.ok())
        {
            assertTrue("the battle did not end", System.currentTimeMillis() < end);
            p.tap(Phone.FIRE);
        }
    }

    @Test
    public void aWonBattleGivesExpMoneyAndDropsAndReturnsToTheMap() throws Exception
    {
        final Phone p = Phone.newGame();
        // The image reference counts are copied before the battle so they can be compared exactly
        // once it is over.
        final byte[] refs = ((byte[])Phone.get(p.canvas, "imageRefCounts")).clone();
        battle(p);
        Object hero = lead(p);
        ((short[])Phone.get(hero, "stats"))[4] = 400;
        // Money is the static multiplier field of Inventory, read before the fight for comparison.
        int money = (Integer)p.stat("Inventory", "multiplier");
        // The check is met only when play has resumed on map 1, which requires the battle to be
        // won and the map reloaded.
        fight(p, () -> p.playing() && (Byte)Phone.get(p.state(), "mapId") == 1, 90000);
        assertEquals(0, (byte)(Byte)Phone.get(p.state(), "sceneMode"));
        // Byte 5 of the leader's state has to rise above 1 after the win.
        assertTrue(((byte[])Phone.get(hero, "state"))[5] > 1);
        assertTrue((Integer)p.stat("Inventory", "multiplier") > money);
        // A count above 0 in slots[1][2] shows that something dropped into the bag.
        assertTrue(((byte[][])Phone.get(Phone.get(p.state(), "battlefield"), "slots"))[1][2] > 0);
        assertEquals(5, ((byte[])Phone.get(Phone.get(p.state(), "battlefield"), "state"))[0]);
        // the enemies gave their images back
        assertArrayEquals(refs, (byte[])Phone.get(p.canvas, "imageRefCounts"));
    }

    /** On the field, the leader walks into the wandering slime (object 2) until its talk starts. */
    static void bumpTheSlime(final Phone p) throws Exception
    {
        // Each pass looks for a sprite whose state byte 13 is 2, places the leader one tile below
        // it and walks up; the slime moves, so this repeats until its dialog lines appear or 30
        // seconds pass.
        long end = System.currentTimeMillis() + 30000;
        while (p.stat("DialogPanel", "textLines") == null)
        {
            assertTrue("the slime was not met", System.currentTimeMillis() < end);
            Vector units = (Vector)Phone.get(p.state(), "sprites");
            for (int i = 0; i < units.size(); i++)
            {
                byte[] st = (byte[])Phone.get(units.elementAt(i), "state");
                if (st[13] == 2)
                {
                    WorldTest.place(p, st[0], st[1] + 1);
                    break;
                }
            }
            p.hold(Phone.UP, 300);
        }
    }

    @Test
    public void aLostAutoBattleAfterAContinueGoesBackToATitleThatAnswersAndLaterBattlesCanBeFled() throws Exception
    {
        final Phone p = Phone.newGame();
        // Saving and continuing first makes the rest of the test run in a continued game rather
        // than a new one.
        SaveTest.save(p);
        SaveTest.toTitleAndContinue(p);
        battle(p);                         // the elder's battle: no fleeing
        p.tap(Phone.LEFT);                 // 自动
        // Confirms the auto choice picked with LEFT.
        p.tap(Phone.FIRE);
        ((int[])Phone.get(lead(p), "hp"))[0] = 1;
        ((short[])Phone.get(lead(p), "stats"))[5] = 0;
        // Hp 1 and defence 0, set just above, make the auto battle end in a loss and the game fall
        // back to the title, mode 100.
        fight(p, () -> p.mode() == 100, 90000);
        assertTrue((Boolean)Phone.get(p.state(), "gameStopped"));
        // The cursor has to move by one on DOWN, which shows the title still takes keys after the
        // loss.
        final int cursor = (Integer)Phone.get(p.canvas, "menuCursor");
        p.tap(Phone.DOWN);
        p.waitFor("the title's cursor", () -> (Integer)Phone.get(p.canvas, "menuCursor") == cursor + 1, 5000);

        // Entry 1 on the title continues the saved game.
        p.choose(1);
        p.waitFor("map", p::playing, 15000);
        // From tile 10,23, walking down for 600 ms leads to map 2, the field.
        WorldTest.place(p, 10, 23);
        p.hold(Phone.DOWN, 600);
        p.waitFor("field", () -> p.playing() && (Byte)Phone.get(p.state(), "mapId") == 2, 15000);
        bumpTheSlime(p);
        p.tap(Phone.FIRE);
        p.waitFor("battle", () -> (Byte)Phone.get(p.state(), "sceneMode") == 2 && (Byte)Phone.get(p.state(), "cursorState") == 0, 10000);
        // The auto setting from the lost battle must not carry into this new one.
        assertFalse((Boolean)Phone.get(p.state(), "autoTarget"));
        int[] hp = (int[])Phone.get(lead(p), "hp");
        // Huge hp keeps the leader alive through as many turns as fleeing takes.
        hp[0] = hp[2] = 30000;
        // The first entry of the menu list is the command box, whose command field the loop reads.
        final Object box = ((Vector)Phone.get(p.state(), "menuList")).elementAt(0);
        long end = System.currentTimeMillis() + 60000;
        while ((Byte)Phone.get(p.state(), "sceneMode") == 2)
        {
            assertTrue("the battle could not be fled", System.currentTimeMillis() < end);
            // Moves right until the box's command reads 4, then confirms; any dialog is confirmed
            // as well, and the loop ends once the scene mode leaves 2.
            p.tap((Byte)Phone.get(box, "command") == 4 || p.stat("DialogPanel", "textLines") != null ? Phone.FIRE : Phone.RIGHT);
        }
        // Fleeing has to return the game to the field map, in play.
        p.waitFor("field", () -> p.playing() && (Byte)Phone.get(p.state(), "mapId") == 2, 15000);
    }
}
