import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** Battles started by the elder's script, through GameScreen2, BattleUnit and GameScreen as the game creates them. */
public class BattleTest
{
    /** A new game whose elder is at his battle step; the leader bumps into him and the fight starts. */
    static Phone battle() throws Exception
    {
        final Phone p = Phone.newGame();
        ((byte[][])Phone.get(p.state(), "choiceBuffers"))[1][2] = 2;
        WorldTest.place(p, 5, 6);
        p.hold(Phone.UP, 400);
        p.answer(Phone.FIRE);
        p.waitFor("battle", () -> (Byte)Phone.get(p.state(), "sceneMode") == 2 && (Byte)Phone.get(p.state(), "cursorState") == 0, 10000);
        return p;
    }

    static Object lead(Phone p) throws Exception
    {
        return ((Vector)Phone.get(Phone.get(p.state(), "battlefield"), "effects")).elementAt(0);
    }

    /** Keeps confirming (the command box's first entry is the attack) until check holds. */
    static void fight(Phone p, Phone.Check check, int ms) throws Exception
    {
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
        final Phone p = battle();
        Object hero = lead(p);
        ((short[])Phone.get(hero, "stats"))[4] = 400;
        int money = (Integer)p.stat("Inventory", "multiplier");
        fight(p, () -> p.playing() && (Byte)Phone.get(p.state(), "mapId") == 1, 90000);
        assertEquals(0, (byte)(Byte)Phone.get(p.state(), "sceneMode"));
        assertTrue(((byte[])Phone.get(hero, "state"))[5] > 1);
        assertTrue((Integer)p.stat("Inventory", "multiplier") > money);
        assertTrue(((byte[][])Phone.get(Phone.get(p.state(), "battlefield"), "slots"))[1][2] > 0);
        assertEquals(5, ((byte[])Phone.get(Phone.get(p.state(), "battlefield"), "state"))[0]);
    }

    @Test
    public void aLostBattleEndsTheGameAndGoesBackToTheTitle() throws Exception
    {
        final Phone p = battle();
        ((int[])Phone.get(lead(p), "hp"))[0] = 1;
        ((short[])Phone.get(lead(p), "stats"))[5] = 0;
        fight(p, () -> p.mode() == 100, 90000);
        assertTrue((Boolean)Phone.get(p.state(), "gameStopped"));
    }
}
