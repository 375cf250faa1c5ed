/*
 * Starts one battle for the whole class, keeps its leader and first enemy, and swaps the battle
 * state's random source for a Rolls stub so hit rolls come out fixed. Each test writes stat and
 * state array entries straight into those creatures, then calls the game's own resolveHit,
 * startTurn or applyDamage by reflection. All tests share that battle and slime, so each one sets
 * the roll and any flag it relies on before acting.
 */
import static org.junit.Assert.*;

import java.util.Random;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** BattleUnit's hit and damage rules, on the creatures of a battle the game set up. */
public class BattleRulesTest
{
    /** A random source whose rolls are the lowest of their range, or 100 for a 1..100 roll. */
    static class Rolls extends Random
    {
        /**
         * Chooses which of the two fixed values nextInt returns; tests set it before every roll
         * they depend on.
         */
        boolean high;

        public int nextInt()
        {
            // Only the no-argument nextInt is overridden, so every other Random method keeps its
            // superclass behaviour.
            return high ? 198 : 0;
        }
    }

    /**
     * Shared by every test and filled once by fight before any of them runs.
     */
    static Phone p;
    static Object hero, slime;
    static Rolls rolls = new Rolls();

    @BeforeClass
    public static void fight() throws Exception
    {
        p = BattleTest.battle();
        hero = BattleTest.lead(p);
        // The slime is the first entry of the enemy field's effects vector.
        slime = ((Vector)Phone.get(Phone.get(p.state(), "enemyField"), "effects")).elementAt(0);
        // The stub goes in after the battle has started, so only rolls made from here on are
        // fixed.
        Phone.set(p.state(), "random", rolls);
    }

    /** The damage hero's plain attack (skill 53) deals to the slime, or -1 when it misses. */
    static int attack(int atk, int def, int spd) throws Exception
    {
        // The three parameters go into stats index 4 of the hero and indexes 5 and 8 of the slime,
        // so each call starts from the given numbers.
        short[] h = (short[])Phone.get(hero, "stats");
        short[] s = (short[])Phone.get(slime, "stats");
        h[4] = (short)atk;
        s[5] = (short)def;
        s[8] = (short)spd;
        ((byte[])Phone.get(slime, "state"))[56] = 0;
        // A missed attack sets retreating, so it is cleared here to keep each call independent of
        // the previous one.
        Phone.set(slime, "retreating", false);
        // The pending action must be set before selectFrames, which picks the skill data that
        // resolveHit is given.
        Phone.set(hero, "pendingAction", (byte)-2);
        byte[] skill = (byte[])Phone.call(hero, "selectFrames", hero);
        int hit = (Byte)Phone.call(hero, "resolveHit", slime, hero, skill);
        // The result is slime stats index 3 read after the hit, not its hp array; -1 stands for a
        // resolveHit result of 0.
        return hit == 0 ? -1 : s[3];
    }

    @Test
    public void defenceLowersPhysicalDamageButNotBelowOne() throws Exception
    {
        rolls.high = false;
        // The same attack of 60 is made against defence 0 and then defence 80, so only the defence
        // differs between the two results.
        int open = attack(60, 0, 0);
        int armoured = attack(60, 80, 0);
        assertTrue(open > armoured);
        assertTrue(armoured > 0);
        // With attack 0 against defence 80 the damage would drop below one, and the floor keeps it
        // at exactly 1.
        assertEquals(1, attack(0, 80, 0));
    }

    @Test
    public void aHighRollMissesAndMarksTheTarget() throws Exception
    {
        rolls.high = false;
        assertTrue(attack(60, 0, 0) > 0);
        // The same attack that hit with the low roll misses once the high value is returned.
        rolls.high = true;
        assertEquals(-1, attack(60, 0, 0));
        assertTrue((Boolean)Phone.get(slime, "retreating"));
    }

    @Test
    public void aStunnedTargetIsHitAndWakesUp() throws Exception
    {
        // The high roll makes a normal attack miss, so a hit here can only come from the target's
        // stunned state byte.
        rolls.high = true;
        short[] h = (short[])Phone.get(hero, "stats");
        h[4] = 60;
        ((byte[])Phone.get(slime, "state"))[56] = 2;
        Phone.set(hero, "pendingAction", (byte)-2);
        byte[] skill = (byte[])Phone.call(hero, "selectFrames", hero);
        // A result of 1 means the hit landed despite the high roll, and the state byte is then
        // reset to 0.
        assertEquals(1, (byte)(Byte)Phone.call(hero, "resolveHit", slime, hero, skill));
        assertEquals(0, ((byte[])Phone.get(slime, "state"))[56]);
    }

    /** A dead entry passes the turn to the living one after it; a round ending on dead entries starts the next round once. */
    @Test
    public void deadTurnsPassToTheNextLivingOneAndEndTheRoundOnce() throws Exception
    {
        rolls.high = false;
        Object s = p.state();
        // The second enemy's hp is set to 0 so that its entry in the turn order is dead.
        Object second = ((Vector)Phone.get(Phone.get(s, "enemyField"), "effects")).elementAt(1);
        ((int[])Phone.get(second, "hp"))[0] = 0;
        byte[] st = (byte[])Phone.get(hero, "state");
        st[56] = 1;                        // poisoned for some turns
        st[57] = 5;
        Phone.set(s, "priorityId", st[20]); // the leader opens the next round
        int[] hp = (int[])Phone.get(hero, "hp");
        // Current and maximum hp are both 1000, so one poison tick of 7 % is exactly 70.
        hp[0] = hp[2] = 1000;
        Vector order = (Vector)Phone.get(s, "turnOrder");
        order.removeAllElements();
        order.addElement(new int[] {0, ((short[])Phone.get(hero, "stats"))[12], 0});
        order.addElement(new int[] {0, ((short[])Phone.get(second, "stats"))[12], 1});
        Phone.set(s, "turnCount", (byte)2);
        // Index 1 is the dead enemy and the last of two entries, so starting this turn has to pass
        // over it and end the round.
        Phone.set(s, "turnIndex", (byte)1);
        Phone.set(s, "turnWait", (byte)0);
        Phone.set(s, "turnPending", true);
        Phone.call(s, "startTurn");
        // Poison is cleared so the second startTurn cannot tick again and change hp.
        st[56] = 0;
        assertEquals(1000 - 70, hp[0]);   // one poison tick of 7 %

        order.removeAllElements();
        order.addElement(new int[] {0, ((short[])Phone.get(slime, "stats"))[12], 0});
        order.addElement(new int[] {0, ((short[])Phone.get(second, "stats"))[12], 1});
        order.addElement(new int[] {0, ((short[])Phone.get(hero, "stats"))[12], 0});
        // Of the three entries, index 1 is dead; the turn must move on to index 2, where the
        // hero's entry is.
        Phone.set(s, "turnCount", (byte)3);
        Phone.set(s, "turnIndex", (byte)1);
        Phone.set(s, "turnPending", true);
        Phone.call(s, "startTurn");
        assertEquals(2, (byte)(Byte)Phone.get(s, "turnIndex"));
        // The active slot is expected to equal the hero's stats index 12, the same value written
        // into its turn-order entry.
        assertEquals(((short[])Phone.get(hero, "stats"))[12], (byte)(Byte)Phone.get(s, "activeSlot"));
    }

    @Test
    public void damageLowersHpAndADeadEnemyPlaysItsDeath() throws Exception
    {
        int[] hp = (int[])Phone.get(slime, "hp");
        int before = hp[0];
        // Damage of 5 lowers hp by exactly 5 while the slime stays alive.
        Phone.call(hero, "applyDamage", slime, 5, 0);
        assertEquals(before - 5, hp[0]);
        // Damage of 9999 is far above the remaining hp; hp stops at 0 rather than going negative.
        Phone.call(hero, "applyDamage", slime, 9999, 0);
        assertEquals(0, hp[0]);
        // At 0 hp the slime's state byte 7 becomes 10.
        assertEquals(10, ((byte[])Phone.get(slime, "state"))[7]);
    }
}
