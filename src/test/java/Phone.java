import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * CatMID started in MicroEmulator's headless device (src/main/resources/device240.xml) and
 * played with key presses. MicroEmulator loads the game's classes with its own class loader,
 * so the tests reach the game's fields and methods by reflection.
 */
class Phone
{
    /**
     * Key codes as MicroEmulator's device sends them.
     */
    static final int LEFT_SOFT = -21, RIGHT_SOFT = -22, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    interface Check
    {
        boolean ok() throws Exception;
    }

    final MIDlet midlet;
    final Object canvas;

    private Phone(MIDlet midlet)
    {
        this.midlet = midlet;
        // start() builds a Phone only once the display has a current screen, so this is the game's
        // canvas.
        this.canvas = Display.getDisplay(midlet).getCurrent();
    }

    static Phone start() throws Exception
    {
        // The device file is loaded from device/device240.xml; the game then starts on
        // MicroEmulator's own threads.
        Headless.main(new String[] {"--logCallLocation", "false", "--device", "device/device240.xml", "CatMID"});
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end)
        {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            // Compared by class name because the game's classes come from MicroEmulator's class
            // loader, not the test's.
            if (m != null && m.getClass().getName().equals("CatMID") && Display.getDisplay(m).getCurrent() != null)
            {
                return new Phone(m);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("CatMID did not start");
    }

    /** The logo, the sound question (answered with soundKey), the intro and the title's "press any key". */
    static Phone title(int soundKey) throws Exception
    {
        final Phone p = start();
        // MicroEmulator hides and shows the canvas while it starts: the game pauses and asks for a key
        p.waitFor("pause screen", () -> (Boolean)p.get(p.canvas, "waitingForKey"), 5000);
        p.tap(FIRE);
        p.waitFor("sound question", () -> !(Boolean)p.stat("GameCanvas", "logoPhaseA"), 8000);
        p.tap(soundKey);
        p.waitFor("title", () -> p.mode() == 100 && (Boolean)p.get(p.canvas, "introActive") && p.get(p.canvas, "currentMenu") != null, 15000);
        p.tap(FIRE);
        p.waitFor("menu", () -> (Boolean)p.get(p.canvas, "fadeIn"), 3000);
        return p;
    }

    /** 初出茅庐 from a fresh title: the first map, in play. */
    static Phone newGame() throws Exception
    {
        final Phone p = title(RIGHT_SOFT);
        p.choose(0);
        p.waitFor("map", p::playing, 15000);
        return p;
    }

    /** Moves the title cursor to entry `entry` and confirms it. */
    void choose(int entry) throws Exception
    {
        // loadPercent is -1 once loading is done; keys pressed before that are not waited on.
        waitFor("title keys", () -> (Byte)get(canvas, "loadPercent") == -1, 5000);
        // Each tap moves the cursor one entry, so these loops reach entry from either side.
        while ((Integer)get(canvas, "menuCursor") < entry)
        {
            tap(DOWN);
        }
        while ((Integer)get(canvas, "menuCursor") > entry)
        {
            tap(UP);
        }
        tap(FIRE);
    }

    Object state() throws Exception
    {
        return get(canvas, "state");
    }

    int mode() throws Exception
    {
        return ((Byte)stat("GameCanvas", "mode")).intValue();
    }

    /** Mode 101 with GameScreen2 in its play state 4: nothing loading, no screen transition, no map-name popup. */
    boolean playing() throws Exception
    {
        // statBits(0, 0, false) reads GameScreen2's play state.
        return mode() == 101 && (Integer)call(state(), "statBits", 0, 0, false) == 4 && (Byte)get(canvas, "loadPercent") == -1
            && (Byte)get(canvas, "transition") == -1 && (Byte)get(canvas, "hintTimer") == 0;
    }

    void press(int key) throws Exception
    {
        send(key);
        // Returns only after the event thread has handled the press.
        flush();
    }

    /** A key press that closes the MIDlet: its display stops answering, so nothing is waited for. */
    void send(int key) throws Exception
    {
        // Not flushed: after the MIDlet closes, callSerially might never run, and flush would time
        // out.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    void release(int key) throws Exception
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        flush();
    }

    void tap(int key) throws Exception
    {
        press(key);
        // The key stays down for a while, so the game sees it pressed before it is released.
        Thread.sleep(150);
        release(key);
        Thread.sleep(150);
    }

    void hold(int key, int ms) throws Exception
    {
        press(key);
        Thread.sleep(ms);
        release(key);
        Thread.sleep(200);
    }

    void flush() throws Exception
    {
        final CountDownLatch done = new CountDownLatch(1);
        // callSerially runs the latch on the event thread after events already queued there.
        Display.getDisplay(midlet).callSerially(done::countDown);
        if (!done.await(10, TimeUnit.SECONDS))
        {
            throw new AssertionError("MicroEmulator's event thread is stuck");
        }
    }

    void waitFor(String what, Check check, int ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok())
        {
            // The check runs at least once, so a condition already true never times out.
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(30);
        }
    }

    /** Waits until a dialog box is up, then answers it with key. */
    void answer(int key) throws Exception
    {
        waitFor("dialog", () -> stat("DialogPanel", "textLines") != null, 5000);
        // Gives the dialog time after it appears before the key is sent.
        Thread.sleep(200);
        tap(key);
    }

    Class<?> cls(String name) throws Exception
    {
        // The test's own loader would give other copies of these classes, so the canvas's loader
        // is used.
        return Class.forName(name, true, canvas.getClass().getClassLoader());
    }

    Object stat(String cls, String name) throws Exception
    {
        Field f = cls(cls).getDeclaredField(name);
        f.setAccessible(true);
        // Passing null works only for static fields.
        return f.get(null);
    }

    void setStat(String cls, String name, Object value) throws Exception
    {
        Field f = cls(cls).getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Field field(Object o, String name) throws Exception
    {
        // getDeclaredField sees one class only, so the search walks up the superclasses.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e)
            {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object get(Object o, String name) throws Exception
    {
        return field(o, name).get(o);
    }

    static void set(Object o, String name, Object value) throws Exception
    {
        field(o, name).set(o, value);
    }

    static Object call(Object o, String name, Object... args) throws Exception
    {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
        {
            for (Method m : c.getDeclaredMethods())
            {
                // Methods are matched by name and argument count alone, and the subclass is
                // searched first; invoke unboxes boxed arguments for primitive parameters.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
                {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
