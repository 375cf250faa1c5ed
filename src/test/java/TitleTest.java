/*
 * Drives start-up and each title menu entry with key presses and checks the canvas mode and flags
 * after each step. Mode 100 is the title; 3, 4 and 5 are options, help and about; 101 is play and
 * 102 the pause screen. Each test starts its own game through Phone.title or Phone.newGame, and
 * some close the game through the exit or more-games entries.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Start-up and the title menu, through GameCanvas as CatMID creates it. */
public class TitleTest
{
    @Test
    public void logoSoundQuestionIntroAndTitle() throws Exception
    {
        // LEFT_SOFT answers the sound question, and the music is expected to be on afterwards.
        Phone p = Phone.title(Phone.LEFT_SOFT);
        assertTrue((Boolean)Phone.get(p.canvas, "musicOn"));
        // Seven entries; the tests below choose indexes 0 to 6.
        assertEquals(7, ((String[])Phone.get(p.canvas, "currentMenu")).length);
        assertEquals(100, p.mode());
    }

    @Test
    public void newGameOverASaveAsksFirst() throws Exception
    {
        final Phone p = Phone.newGame();
        // Saves first, so that a save exists when a new game is asked for later.
        SaveTest.system(p, 0);
        p.answer(Phone.FIRE);
        // Two DOWN taps on the same system page select entry 2, return to title.
        p.tap(Phone.DOWN);
        p.tap(Phone.DOWN);
        p.tap(Phone.FIRE);
        p.answer(Phone.FIRE);              // 返回标题
        p.waitFor("title", () -> p.mode() == 100 && (Boolean)Phone.get(p.canvas, "menuVisible"), 10000);
        // The save's label is kept to prove that declining leaves it unchanged.
        String label = ((String[])p.stat("GameScreen2", "saveStrings"))[2];

        p.choose(0);
        // Declining the overwrite question keeps the title in mode 100 and the save intact.
        p.answer(Phone.RIGHT_SOFT);        // no: the save stays
        p.waitFor("title", () -> p.stat("DialogPanel", "textLines") == null, 3000);
        assertEquals(100, p.mode());
        assertEquals(label, ((String[])p.stat("GameScreen2", "saveStrings"))[2]);

        p.choose(0);
        p.answer(Phone.FIRE);              // yes: a new game
        p.waitFor("map", p::playing, 15000);
        // Accepting starts a new game, and the save label falls back to three or fewer characters.
        assertTrue(((String[])p.stat("GameScreen2", "saveStrings"))[2].length() <= 3);
    }

    @Test
    public void continueWithoutASaveSaysSoThenStartsANewGame() throws Exception
    {
        final Phone p = Phone.title(Phone.RIGHT_SOFT);
        p.choose(1);
        // The dialog that no save exists is confirmed, and a new game begins on map 1 at tile
        // 10,20.
        p.answer(Phone.FIRE);
        p.waitFor("map", p::playing, 15000);
        Object hero = Phone.get(p.state(), "battlefield");
        assertEquals(1, (byte)(Byte)Phone.get(p.state(), "mapId"));
        assertEquals(10, WorldTest.tileX(hero));
        assertEquals(20, WorldTest.tileY(hero));
    }

    @Test
    public void moreGamesAsksThenHandsOverTheUrlAndCloses() throws Exception
    {
        final Phone p = Phone.title(Phone.RIGHT_SOFT);
        p.choose(2);
        // Declining leaves the game running on the title, with the MIDlet instance still set.
        p.answer(Phone.RIGHT_SOFT);
        p.waitFor("title", () -> p.stat("DialogPanel", "textLines") == null, 3000);
        assertEquals(100, p.mode());
        assertNotNull(p.stat("CatMID", "instance"));
        p.choose(2);
        p.answer(Phone.FIRE);
        // Accepting clears the static instance and sets exitRequested on the canvas.
        p.waitFor("closed", () -> p.stat("CatMID", "instance") == null, 5000);
        assertTrue((Boolean)Phone.get(p.canvas, "exitRequested"));
    }

    @Test
    public void musicSwitchTurnsTheMusicOnAndOff() throws Exception
    {
        final Phone p = Phone.title(Phone.RIGHT_SOFT);
        p.choose(3);
        p.waitFor("options", () -> p.mode() == 3, 3000);
        // FIRE on the options screen leaves music on at volume 1.
        p.tap(Phone.FIRE);
        p.waitFor("title", () -> p.mode() == 100, 3000);
        assertTrue((Boolean)Phone.get(p.canvas, "musicOn"));
        assertEquals(1, (byte)(Byte)Phone.get(p.canvas, "musicVolume"));
        p.choose(3);
        p.waitFor("options", () -> p.mode() == 3, 3000);
        // RIGHT_SOFT on the options screen turns the music off.
        p.tap(Phone.RIGHT_SOFT);
        p.waitFor("title", () -> p.mode() == 100, 3000);
        assertFalse((Boolean)Phone.get(p.canvas, "musicOn"));
    }

    @Test
    public void helpScrollsAndAboutGoesBack() throws Exception
    {
        final Phone p = Phone.title(Phone.RIGHT_SOFT);
        p.choose(4);
        p.waitFor("help", () -> p.mode() == 4, 3000);
        p.tap(Phone.DOWN);                 // a held key repeats: it scrolls a line or more
        // The scroll position is kept in menuCursor; the line reached is stored so that scrolling
        // back can be checked against it.
        p.waitFor("scrolled", () -> (Integer)Phone.get(p.canvas, "menuCursor") > 0, 3000);
        final int line = (Integer)Phone.get(p.canvas, "menuCursor");
        p.tap(Phone.UP);
        p.waitFor("scrolled back", () -> (Integer)Phone.get(p.canvas, "menuCursor") < line, 3000);
        p.tap(Phone.RIGHT_SOFT);
        p.waitFor("title", () -> p.mode() == 100, 3000);
        p.choose(5);
        p.waitFor("about", () -> p.mode() == 5, 3000);
        p.tap(Phone.RIGHT_SOFT);
        p.waitFor("title", () -> p.mode() == 100, 3000);
    }

    @Test
    public void exitScreenGoesBackOrCloses() throws Exception
    {
        final Phone p = Phone.title(Phone.RIGHT_SOFT);
        p.choose(6);
        p.waitFor("exit screen", () -> (Boolean)p.stat("GameCanvas", "showExitScreen"), 3000);
        // Backing out of the exit screen hides it and leaves the title in mode 100.
        p.tap(Phone.RIGHT_SOFT);
        assertFalse((Boolean)p.stat("GameCanvas", "showExitScreen"));
        assertEquals(100, p.mode());
        p.choose(6);
        p.waitFor("exit screen", () -> (Boolean)p.stat("GameCanvas", "showExitScreen"), 3000);
        // LEFT_SOFT moves on to the last screen, and a further key closes the game.
        p.tap(Phone.LEFT_SOFT);
        assertTrue((Boolean)p.stat("GameCanvas", "showLastScreen"));
        // Uses send rather than press, because the display stops answering once the MIDlet closes,
        // so flushing its events would wait in vain.
        p.send(Phone.LEFT_SOFT);
        p.waitFor("closed", () -> p.stat("CatMID", "instance") == null, 5000);
    }

    @Test
    public void hidingTheGamePausesItAndAKeyResumes() throws Exception
    {
        final Phone p = Phone.newGame();
        Display display = Display.getDisplay(p.midlet);
        // Putting another Displayable in front hides the canvas, which puts the game into pause
        // mode 102.
        display.setCurrent(new Form("other"));
        p.waitFor("pause", () -> p.mode() == 102, 3000);
        display.setCurrent((Displayable)p.canvas);
        // The flush makes the canvas's show event run before the tap that resumes play.
        p.flush();
        p.tap(Phone.FIRE);
        p.waitFor("resumed", p::playing, 5000);
    }
}
