import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Walking the town and an NPC's event script, through GameScreen2 as the game creates it. */
public class WorldTest
{
    static int tileX(Object unit) throws Exception
    {
        return ((byte[])Phone.get(unit, "state"))[0];
    }

    static int tileY(Object unit) throws Exception
    {
        return ((byte[])Phone.get(unit, "state"))[1];
    }

    /** Puts the leader on tile (x, y) of the current map, the camera following. */
    static void place(Phone p, int x, int y) throws Exception
    {
        Object hero = Phone.get(p.state(), "battlefield");
        byte[] st = (byte[])Phone.get(hero, "state");
        // The tile goes into both byte pairs, so the second pair never disagrees with the one
        // tileX and tileY read. Coordinates past 127 wrap, because of the byte cast.
        st[0] = st[2] = (byte)x;
        st[1] = st[3] = (byte)y;
        short[] px = (short[])Phone.call(p.state(), "toTileCoords", x, y, Phone.get(hero, "stats"));
        // the camera is on him, as if he had walked there
        Phone.set(p.state(), "offsetX", px[0]);
        Phone.set(p.state(), "offsetY", px[1]);
        // This gives the running game time to act on the new position before any key is sent.
        Thread.sleep(300);
    }

    @Test
    public void freeTilesLetTheLeaderWalkAndAWallStopsHim() throws Exception
    {
        Phone p = Phone.newGame();
        Object hero = Phone.get(p.state(), "battlefield");
        assertEquals(10, tileX(hero));
        assertEquals(20, tileY(hero));
        // rows 17..19 above the leader are free, row 16 is a wall
        p.hold(Phone.UP, 3000);
        assertEquals(10, tileX(hero));
        assertEquals(17, tileY(hero));
    }

    @Test
    public void theElderTalksOffersAChoiceGivesItemsAndASkill() throws Exception
    {
        final Phone p = Phone.newGame();
        Object s = p.state();
        Object hero = Phone.get(s, "battlefield");
        place(p, 5, 7);
        p.hold(Phone.UP, 800);
        // FIRE is pressed while the flag stays 1, at most 12 times, so a stuck script fails the
        // assertion below instead of hanging.
        for (int i = 0; i < 12 && ((byte[][])Phone.get(s, "choiceBuffers"))[1][2] == 1; i++)
        {
            p.answer(Phone.FIRE);
        }
        assertEquals(2, ((byte[][])Phone.get(s, "choiceBuffers"))[1][2]);
        assertEquals(3, ((byte[][])Phone.get(hero, "slots"))[1][2]);
        Object lead = ((java.util.Vector)Phone.get(hero, "effects")).elementAt(0);
        assertEquals(1, ((byte[][])Phone.get(lead, "spellTable"))[0][0]);
    }

    /** Key 5 after a continue onto the field, whose scripts are fewer than the town's one last talked to. */
    @Test
    public void keyFiveAfterAContinueOntoASmallerMapLeavesTheGameRunning() throws Exception
    {
        final Phone p = Phone.newGame();
        place(p, 10, 23);
        p.hold(Phone.DOWN, 600);
        p.waitFor("field", () -> p.playing() && (Byte)Phone.get(p.state(), "mapId") == 2, 15000);
        SaveTest.save(p);
        place(p, 8, 1);
        p.hold(Phone.UP, 600);
        p.waitFor("town", () -> p.playing() && (Byte)Phone.get(p.state(), "mapId") == 1, 15000);
        place(p, 14, 13);
        p.hold(Phone.UP, 400);             // the child, script 6: no game
        p.answer(Phone.FIRE);
        p.answer(Phone.RIGHT);
        p.tap(Phone.FIRE);
        p.answer(Phone.FIRE);
        p.waitFor("town", p::playing, 5000);
        SaveTest.toTitleAndContinue(p);
        // Continue loads the saved field (map 2), not the town where the child was last talked to.
        assertEquals(2, (byte)(Byte)Phone.get(p.state(), "mapId"));
        p.tap(Phone.FIRE);
        Object hero = Phone.get(p.state(), "battlefield");
        final int y = tileY(hero);
        // Moving down proves key 5 left the game running on the smaller map.
        p.hold(Phone.DOWN, 600);
        assertTrue(tileY(hero) > y);
    }

    /** A script's effect area (command 5) that a later command 6 makes larger is drawn at its new size. */
    @Test
    public void anEffectAreaThatGrowsIsDrawnWhole() throws Exception
    {
        final Phone p = Phone.newGame();
        int[] area = {1, 2, 2, 0, 0};      // map 1, tile 2,2, no size yet
        // Clearing the grid first means the assertion below shows paint rebuilt it.
        Phone.set(p.state(), "noiseGrid", null);
        ((Vector)Phone.get(p.state(), "effectList")).addElement(area);
        Image screen = Image.createImage((Short)p.stat("GameCanvas", "canvasWidth"), (Short)p.stat("GameCanvas", "canvasHeight"));
        Phone.set(p.state(), "redrawFlags", (byte)3);
        Phone.call(p.canvas, "paint", screen.getGraphics());
        assertNotNull(Phone.get(p.state(), "noiseGrid"));
        // Growing the area to 8 by 8 gives this test its only check: this second paint must not
        // throw.
        area[3] = area[4] = 8;
        Phone.set(p.state(), "redrawFlags", (byte)3);
        Phone.call(p.canvas, "paint", screen.getGraphics());
    }

    @Test
    public void keyOneGivesTheOnlineRewardOnceItsMinuteIsUp() throws Exception
    {
        final Phone p = Phone.newGame();
        final Object s = p.state();
        // A new game starts with at most 60 * 17 = 1020 on the timer.
        assertTrue((Integer)Phone.get(s, "rewardTimer") <= 60 * 17);
        // Zeroing the multiplier means a reward shows as exactly 10.
        p.setStat("Inventory", "multiplier", 0);
        p.tap(Canvas.KEY_NUM1);
        p.answer(Phone.FIRE);              // not yet
        assertEquals(0, p.stat("Inventory", "multiplier"));
        // A timer of 2 runs out well inside the 3000 ms wait.
        Phone.set(s, "rewardTimer", 2);
        p.waitFor("the minute is up", () -> (Integer)Phone.get(s, "rewardTimer") == 0, 3000);
        p.tap(Canvas.KEY_NUM1);
        p.answer(Phone.FIRE);
        p.waitFor("the reward", () -> (Integer)p.stat("Inventory", "multiplier") == 10, 3000);
    }
}
