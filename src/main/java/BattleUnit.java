/*
 * Models one sprite-backed unit that is used both on the walkable map and in turn-based battles.
 * Most of its data sits in the stats, hp and state arrays, at fixed indexes. The world calls
 * updateTurn once per tick. That call steps the animation, lets a unit in slots 0-2 choose an
 * action when its slot is active, and then runs either the battle routine machine (sceneMode 2) or
 * the map walking logic. In battle, executeTurn fixes targets and positions, and runStateMachine
 * moves the routine field through approach, strike and return phases. Hit frames reach
 * strikeInArea, resolveHit and applyDamage, while levelling, stat derivation and save/load handle
 * the unit's persistent numbers.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class BattleUnit {
   /**
    * Identifier table handed to the script runner in updateTurn when state[8] is 0, in place of an
    * entry from world.idTable.
    */
   static int[] seedTable = new int[]{273678753, 689963808, -1991245422};
   /**
    * Values by index: [0],[1] position in world pixels (drawn after adding cameraBox[6],[7]), [3]
    * damage waiting to be applied, [4]-[9] derived combat values rebuilt by recalculateStats, [12]
    * battle slot (0-2 and 3-5 are the two sides), [15]-[22] growth percentages raised on each
    * level. Only kind 0 allocates 23 entries; other kinds get 3.
    */
   protected short[] stats;
   /**
    * hp[0] and hp[1] are the current values of the two pools drained by applyDamage mode 0 and
    * other modes; hp[2] and hp[3] are their caps. Allocated by initForKind only for kind 0, or
    * read back by load.
    */
   protected int[] hp;
   /**
    * expPoints[0] is accumulated experience and expPoints[1] the amount needed for the next level;
    * stepLevelUp subtracts the second from the first on each level gained.
    */
   protected int[] expPoints = new int[2];
   byte facing = 0;
   byte prevState = 0;
   byte targetId = -1;
   byte targetIndex = -1;
   /**
    * While positive, updateTurn spends whole ticks counting it down and does nothing else.
    */
   byte cooldown = 0;
   String label = "";
   protected boolean moved;
   protected boolean hasBonus;
   protected boolean dead;
   protected boolean paused = false;
   protected boolean inCombat;
   protected byte actionResult = -1;
   /**
    * Nonzero marks a critical hit; applyDamage passes it to addText with the damage and then
    * clears it.
    */
   protected byte hitFlag = 0;
   protected boolean visible;
   protected byte[][] animFrames = new byte[5][3];
   protected byte animTick = 0;
   protected boolean waiting = false;
   /**
    * Action for this turn: 0-5 a spellTable row, -1 none (the state machine stays idle), -2 basic
    * attack, -3 confused attack, -10 and -11 special cases read by runStateMachine and resolveHit.
    */
   protected byte pendingAction = -1;
   /**
    * A positive value makes selectFrames load that skill entry instead of the action's row;
    * executeTurn charges MP only while it is -1.
    */
   protected byte skillId = -1;
   protected byte prevRoutine = 0;
   protected byte actionStarted = 0;
   /**
    * Phase number for runStateMachine; executeTurn resets it to 0 to start a new action.
    */
   protected byte routine = 0;
   protected short homeX = 0;
   protected short homeY = 0;
   protected short targetX = 0;
   protected short targetY = 0;
   protected byte waitTicks = 0;
   /**
    * Counts refusals in canUseSkill before the special row 4 may be used again; it starts at 1, so
    * the first check always refuses.
    */
   byte cooldownTicks = 1;
   protected byte actionKind = 0;
   protected byte skillStage = 0;
   protected byte chargeTicks = 0;
   protected short animLength = 0;
   protected byte hitStun = 0;
   protected byte extraState = 0;
   /**
    * Box from updateBounds in world pixels (left, top, right, bottom), tested by isLeaderInBounds
    * and saved with the unit.
    */
   protected short[] bounds = new short[4];
   protected boolean boosted = false;
   protected boolean hasShield = false;
   protected boolean critical = false;
   /**
    * Byte state by index: [0],[1] tile position, [5] level, [6] frame, [7] animation (-1 means not
    * shown), [8] script index, [9]-[11] move direction, mode and facing, [20] class, [22] step
    * size, [23] AI tier, [41] slot of the unit targeting it, [43] hit flash countdown, [46] miss
    * label countdown, [51],[52] last animation and frame that hit it, [53],[54] and [56],[57] two
    * status kinds with turns left. Kinds 0 and 1 allocate 70 bytes and kind 2 only 14, hence the
    * state.length checks.
    */
   protected byte[] state;
   protected boolean retreating = false;
   protected byte attackPhase = 0;
   protected byte moveIndex = 0;
   protected byte attackSlot = 0;
   protected byte level = 0;
   /**
    * Ticks since the last frame step, kept below 126 by updateTurn and compared with the
    * ticks-per-frame value derived from animState.
    */
   protected byte animTimer;
   protected GameScreen2 world;
   protected EventScript pathing;
   protected boolean inView;
   /**
    * Animations indexed by state[7] and then by frame state[6]. Null marks a static object without
    * animation, which most methods handle on a separate path.
    */
   protected short[][] frames;
   /**
    * When non-null and longer than the current animation, its length sets how many frames
    * updateTurn cycles through.
    */
   protected short[] altStats;
   /**
    * Packed word: the low 4 bits give ticks per frame and bits 4-9 a behavior code. Code 1 enables
    * the follow, key and waypoint handling, and codes 50 and 51 are excluded from several updates.
    * Bits 16-23 and 24-31 are passed to findBlocker.
    */
   protected int animState;
   /**
    * Added to stats[1] on every battle tick in updateTurn, so a nonzero value slides the unit
    * vertically until the routine that set it sees the target y and clears it.
    */
   protected byte offsetY = 0;
   protected boolean isRecovering = false;
   /**
    * Six 22-byte skill rows for kind 0 units; a first byte of 126 marks an empty row. The AI
    * treats rows 0-2 and 5 as ordinary picks, row 3 as a conditional trigger skill and row 4 as a
    * special skill.
    */
   protected byte[][] spellTable;
   protected Vector commandQueue;
   protected byte[] history;
   protected byte fadeTicks = 0;
   protected byte dodgeTicks = 0;
   /**
    * Queue of byte tile pairs walked in order by updateMapMovement; each pair is dropped once the
    * unit is within state[22] of it on both axes.
    */
   protected Vector waypoints;
   /**
    * Multiplies the animState tick count. assignRoutine and updateAnimation reset it to 1, and
    * loadFrameData mode 0 reloads it from frame flags.
    */
   protected byte speedFactor;
   protected byte tempo = 1;
   /**
    * Attack area offsets relative to stats[0],[1], in left, top, right, bottom order, filled by
    * loadFrameData mode 1 and zeroed on every loadFrameData call.
    */
   protected byte[] effectOffsets;
   /**
    * Body box relative to the screen position, filled by loadFrameData mode 2 and used by
    * overlapsArea.
    */
   protected byte[] hitBox;
   protected short[] lastTarget;
   /**
    * Sprite height measured from the first frame, capped at 60; used to place status icons and
    * floating text above the unit.
    */
   protected short hitHeight;
   protected short hitWidth;
   /**
    * When set, the next animation wrap keeps the last frame for one step instead of restarting,
    * then clears itself.
    */
   protected boolean hasPendingHit;
   protected boolean aggressive;
   protected boolean isSpecial;
   protected int frameParam;
   protected int unitType;
   /**
    * Lets a tier-1 AI use row 5 at most once, since that branch needs it to be 0 and increments
    * it.
    */
   protected byte rageCount = 0;
   /**
    * Min and max pairs passed to randomInRange for level growth: rows 0-5 for stats[15]-[20], and
    * rows 6 and 7 shared by the last two growth values according to class.
    */
   public static final byte[][] damageRanges = new byte[][]{{6, 11}, {5, 8}, {5, 8}, {14, 18}, {5, 8}, {14, 18}, {2, 3}, {2, 4}};
   /**
    * True while updateMapMovement has the unit chasing the world.battlefield unit's tile; only its
    * change from false to true turns the unit toward that tile.
    */
   boolean hasTarget = false;
   int counter = 0;
   /**
    * Horizontal gap in pixels between an approaching attacker and its target slot; it also places
    * the combo helper beside its partner.
    */
   public static byte spacing = 49;
   /**
    * Set in executeTurn and read by endTurn. False hands control back to the cursor and is reset
    * to true; true sets activeSlot to -2.
    */
   boolean keepTurn = true;
   protected boolean looping;
   protected boolean atTarget;
   protected byte actionDelay;
   protected byte layer;
   protected short baseX;
   protected short baseY;

   /**
    * Allocates only the shared buffers; initForKind or load must run before stats, hp or state are
    * touched.
    */
   public BattleUnit(GameScreen2 world) {
      this.world = world;
      this.pathing = world.script;
      this.waypoints = new Vector();
      this.effectOffsets = new byte[4];
      this.hitBox = new byte[4];
      this.speedFactor = 1;
   }

   /**
    * Kind 0 is a full battler with skills, two pools and 23 stats; kind 1 keeps the 70-byte state
    * but has no hp; any other kind gets the 14-byte state. state[7] starts at -1, so the unit
    * stays hidden until an animation is assigned.
    */
   void initForKind(int kind) {
      if(kind == 0) {
         this.spellTable = new byte[6][22];
         this.hp = new int[4];
         this.stats = new short[23];
         this.state = new byte[70];
         this.commandQueue = new Vector();
      } else if(kind == 1) {
         this.stats = new short[3];
         this.state = new byte[70];
      } else {
         this.stats = new short[3];
         this.state = new byte[14];
      }

      this.unitType = kind;
      this.state[7] = -1;
   }

   /**
    * Treats a unit as out of play when it is hidden, when it has 0 hp during a battle (sceneMode
    * 2), or, if checkTime is set, when its behavior code is 50 or above.
    */
   boolean isFinished(boolean checkTime) {
      if(this.state[7] < 0) {
         return true;
      } else if(this.world.sceneMode == 2 && this.hp[0] <= 0) {
         return true;
      } else if(checkTime && (this.animState >> 4 & 63) >= 50) {
         return true;
      } else {
         return false;
      }
   }

   boolean isDead() {
      return this.hp[0] <= 0;
   }

   /**
    * Tests the unit's body box, placed at its screen position, against area given as left, top,
    * right, bottom. Units without frames use half of scaleFactors[10] and [11] plus 2 on each
    * side; for example 16 by 12 gives -10..10 by -8..8.
    */
   boolean overlapsArea(short[] area) {
      int left = this.hitBox[0];
      int top = this.hitBox[1];
      int right = this.hitBox[2];
      int bottom = this.hitBox[3];
      if(this.frames == null) {
         left = -((GameScreen2.scaleFactors[10] >> 1) + 2);
         top = -((GameScreen2.scaleFactors[11] >> 1) + 2);
         right = (GameScreen2.scaleFactors[10] >> 1) + 2;
         bottom = (GameScreen2.scaleFactors[11] >> 1) + 2;
      }

      // In battle, hidden units and units on animation 11 cannot be hit. applyDamage and
      // releaseDead set animation 11 for fallen units in slots 3-5.
      if(this.world.sceneMode == 2 && (this.state[7] == -1 || this.state[7] == 11)) {
         return false;
      } else {
         short[] pos = this.world.toScreenCoords(this.stats[0], this.stats[1], null, false);
         return GameCanvas.rectsOverlap(area, new short[]{(short)(pos[0] + left), (short)(pos[1] + top), (short)(pos[0] + right), (short)(pos[1] + bottom)});
      }
   }

   /**
    * Battle-only animation switch: mode becomes the animation index and the frame restarts at 0.
    * On the map (sceneMode below 2) the call does nothing. A unit at 0 hp also loses its status
    * flags here, so its status icons disappear as soon as a death animation starts.
    */
   void assignRoutine(int moveDir, int dir, int mode) {
      if(this.world.sceneMode >= 2) {
         this.state[9] = (byte)moveDir;
         this.state[10] = (byte)mode;
         this.state[11] = (byte)dir;
         this.speedFactor = 1;
         if(this.frames == null) {
            this.state[7] = -1;
         } else {
            this.state[6] = 0;
            this.state[7] = (byte)mode;
         }

         if(this.hp[0] <= 0) {
            this.clearStatusFlags();
         }
      }

   }

   /**
    * Zeroes both status kinds (53/54 and 56/57) along with bytes 55 and 65-67; needs the 70-byte
    * state layout.
    */
   void clearStatusFlags() {
      this.state[65] = 0;
      this.state[66] = 0;
      this.state[67] = 0;
      this.state[53] = 0;
      this.state[54] = 0;
      this.state[55] = 0;
      this.state[56] = 0;
      this.state[57] = 0;
   }

   /**
    * Chooses the animation index from mode and direction. Mode 0 uses dir, mode 1 uses dir + 4,
    * and mode 3 uses dir + 12 + 4 * state[12] (dir + 20 + 4 * state[12] when state[13] is 1);
    * other modes use dir. For the behavior-1 unit on the map with moveMode 1 and state[13] set,
    * modes 0 and 1 add 8: walking toward dir 2 gives 6, or 14 in that mode.
    */
   void updateAnimation(int moveDir, int dir, int mode) {
      int behavior = this.animState >> 4 & 63;
      if(moveDir > 3) {
         moveDir = 0;
      }

      this.state[9] = (byte)moveDir;
      this.animTimer = 0;
      this.state[10] = (byte)mode;
      this.state[11] = (byte)dir;
      // state[41] exists only in the 70-byte layout; clearing it removes any battle targeting
      // mark.
      if(this.state.length > 14) {
         this.state[41] = -1;
      }

      // For the behavior-1 unit with state[13] set, walking turns world following on; any other
      // mode turns it off and resets the follower mode.
      if(behavior == 1 && this.state[13] == 1) {
         if(this.state[10] == 1) {
            this.world.followEnabled = true;
         } else {
            this.world.setFollowerMode(0);
            this.world.followEnabled = false;
         }
      }

      this.speedFactor = 1;
      if(this.frames == null) {
         this.state[7] = -1;
      } else {
         switch(this.state[10]) {
         case 0:
            this.state[12] = 0;
            this.state[6] = 0;
            this.state[7] = (byte)dir;
            // A positive presetAnim replaces the idle animation of the behavior-1 unit outside
            // battle.
            if(behavior == 1 && this.world.sceneMode != 2 && GameScreen2.presetAnim > 0) {
               this.state[7] = GameScreen2.presetAnim;
               break;
            }

            if(GameScreen2.moveMode == 1 && behavior == 1 && this.world.sceneMode != 2 && this.state[13] == 1) {
               this.state[7] = (byte)(dir + 8);
            }
            break;
         case 1:
            this.state[6] = 0;
            this.state[7] = (byte)(dir + this.state[10] * 4);
            if(GameScreen2.moveMode == 1 && behavior == 1 && this.state[13] == 1 && this.world.sceneMode != 2) {
               this.state[7] = (byte)(dir + this.state[10] * 4 + 8);
            }
            break;
         case 3:
            this.state[6] = 0;
            if(this.state[13] == 1) {
               // Mode 3 with state[13] set also raises the battlefield's standby flag.
               this.world.battlefield.hasStandby = true;
               this.state[7] = (byte)(dir + 20 + this.state[12] * 4);
            } else {
               this.state[7] = (byte)(dir + 12 + this.state[12] * 4);
            }
            break;
         default:
            this.state[12] = 0;
            this.state[6] = 0;
            this.state[7] = (byte)dir;
         }
      }

   }

   /**
    * Grants count levels to every party member with a nonzero id. Experience is set to exactly the
    * threshold, so each stepLevelUp pass gains one level and leaves 0 experience. levelUps[i]
    * counts the levels gained per party slot. In battle each member is first reset to animation 0.
    */
   void levelUpParty(int count) {
      while(count > 0) {
         for(int i = 0; i < this.world.partyIds.length; ++i) {
            if(this.world.partyIds[i] != 0) {
               Creature unit = this.world.game.renderer.findCreature(this.world.partyIds[i], this.world.battlefield);
               if(this.world.sceneMode == 2) {
                  unit.assignRoutine(0, 0, 0);
               }

               unit.expPoints[0] = unit.expPoints[1];
               unit.stepLevelUp();
               this.world.levelUps[i]++;
            }
         }

         --count;
      }

   }

   /**
    * Spends experience one level at a time. Each pass raises state[5], adds random growth to
    * stats[15]-[22], rebuilds the derived stats, refills both pools and carries the excess over.
    * For example, 130 experience against a threshold of 100 gives one level and leaves 30. At
    * level 99 the threshold becomes 1, and later calls only refill the pools.
    */
   void stepLevelUp() {
      if(this.state[5] >= 99) {
         this.hp[0] = this.hp[2];
         this.hp[1] = this.hp[3];
         this.state[5] = 99;
      } else {
         while(this.expPoints[0] >= this.expPoints[1] && this.state[5] < 99) {
            ++this.state[5];
            int[] hpBonuses = new int[8];

            for(int i = 0; i < 8; ++i) {
               hpBonuses[i] = (short)GameCanvas.lookup(this.world.game.statTable, this.state[20], 2 + i, 0, null, false);
            }

            if(this.boosted) {
               hpBonuses[0] *= 3;
               hpBonuses[1] *= 3;
            }

            int[] statRolls = new int[8];

            for(int i = 0; i < 6; ++i) {
               if(this.boosted && i > 1) {
                  hpBonuses[i] = hpBonuses[i] * 13 / 10;
               }

               statRolls[i] = this.world.randomInRange(damageRanges[i][0], damageRanges[i][1]);
            }

            // The class in state[20] picks the ranges for the last two growth values: class 1 uses
            // row 7 twice, classes 2, 3, 4 and 6 use row 7 then row 6, and every other class uses
            // row 6 twice.
            if(this.state[20] == 1) {
               statRolls[6] = this.world.randomInRange(damageRanges[7][0], damageRanges[7][1]);
               statRolls[7] = this.world.randomInRange(damageRanges[7][0], damageRanges[7][1]);
            } else if(this.state[20] != 2 && this.state[20] != 4) {
               if(this.state[20] == 3 || this.state[20] == 6) {
                  statRolls[6] = this.world.randomInRange(damageRanges[7][0], damageRanges[7][1]);
                  statRolls[7] = this.world.randomInRange(damageRanges[6][0], damageRanges[6][1]);
               } else {
                  statRolls[6] = this.world.randomInRange(damageRanges[6][0], damageRanges[6][1]);
                  statRolls[7] = this.world.randomInRange(damageRanges[6][0], damageRanges[6][1]);
               }
            } else {
               statRolls[6] = this.world.randomInRange(damageRanges[7][0], damageRanges[7][1]);
               statRolls[7] = this.world.randomInRange(damageRanges[6][0], damageRanges[6][1]);
            }

            // statRolls[i] goes into stats[15 + i]. Rolls 0-1 therefore raise the two pool
            // percentages, and rolls 2-7 the combat percentages that recalculateStats reads.
            for(int i = 0; i < 8; ++i) {
               this.stats[15 + i] += statRolls[i];
            }

            this.recalculateStats(this.state[20]);
            this.hp[0] = this.hp[2];
            this.hp[1] = this.hp[3];
            this.expPoints[0] = this.expPoints[0] - this.expPoints[1];
            if(this.state[5] == 99) {
               this.expPoints[1] = 1;
            } else {
               // The next threshold comes from the world, using the new level and stats[14].
               this.expPoints[1] = this.world.expForLevel(this.state[5], this.stats[14]);
            }
         }

      }
   }

   /**
    * Does nothing for behavior codes 50 and 51. With instant set it only runs stepLevelUp on the
    * current experience. Otherwise it sets level, class and a step size of 8 in state[22], which
    * is copied to state[32].
    */
   void startTask(int targetLevel, int kind, int unused, boolean instant) {
      int behavior = this.animState >> 4 & 63;
      if(behavior != 50 && behavior != 51) {
         if(instant) {
            this.stepLevelUp();
         } else {
            this.state[5] = (byte)targetLevel;
            this.state[20] = (byte)kind;
            this.state[22] = 8;
            this.state[32] = this.state[22];
         }

      }
   }

   /**
    * Counts the skill rows whose first byte is above zero.
    */
   int countActive() {
      int count = 0;

      for(int i = 0; i < this.spellTable.length; ++i) {
         if(this.spellTable[i][0] > 0) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Rebuilds stats[4]-[9] and the pool caps hp[2], hp[3] from class table row kind, the growth
    * percentages, and up to three items in state[14]-[16]. Each value is base * (100 + growth) /
    * 100 + item bonus; base 40, growth 25 and bonus 5 give 40 * 125 / 100 + 5 = 55. Boosted units
    * take 130% of the table base.
    */
   void recalculateStats(int kind) {
      int[] baseStats = new int[6];

      for(int i = 0; i < 6; ++i) {
         if(this.boosted) {
            baseStats[i] = GameCanvas.lookup(this.world.game.statTable, kind, 4 + i, 0, null, false) * 13 / 10;
         } else {
            baseStats[i] = GameCanvas.lookup(this.world.game.statTable, kind, 4 + i, 0, null, false);
         }
      }

      int[] bonuses = new int[8];

      // Item columns 4-11 add to bonuses[0]-[7]: the first two feed the pool caps and the other
      // six feed the combat values.
      for(int i = 0; i < 3; ++i) {
         if(this.state[14 + i] != 0) {
            int multiplier = 1;
            // equipment matching the unit's class counts double
            if(GameCanvas.lookup(this.world.game.equipTable, this.state[14 + i], 13, 0, null, false) == this.state[20]) {
               multiplier = 2;
            }

            for(int j = 0; j < bonuses.length; ++j) {
               int value = GameCanvas.lookup(this.world.game.equipTable, this.state[14 + i], 4 + j, 0, null, false);
               bonuses[j] += multiplier * value;
            }
         }
      }

      for(int i = 0; i < 6; ++i) {
         this.stats[4 + i] = (short)(baseStats[i] * (100 + this.stats[17 + i]) / 100 + bonuses[i + 2]);
      }

      // For classes up to 7, the last party id raises one or two stats by 10%: id 1 raises
      // stats[5] and [7], ids 2 and 7 raise stats[8], ids 4 and 9 raise stats[4] and [6], and id 5
      // raises stats[9].
      if(this.state[20] <= 7) {
         if(this.world.partyIds[this.world.partyIds.length - 1] == 1) {
            this.stats[5] = (short)(this.stats[5] * 110 / 100);
            this.stats[7] = (short)(this.stats[7] * 110 / 100);
         } else if(this.world.partyIds[this.world.partyIds.length - 1] != 2 && this.world.partyIds[this.world.partyIds.length - 1] != 7) {
            if(this.world.partyIds[this.world.partyIds.length - 1] != 4 && this.world.partyIds[this.world.partyIds.length - 1] != 9) {
               if(this.world.partyIds[this.world.partyIds.length - 1] == 5) {
                  this.stats[9] = (short)(this.stats[9] * 110 / 100);
               }
            } else {
               this.stats[4] = (short)(this.stats[4] * 110 / 100);
               this.stats[6] = (short)(this.stats[6] * 110 / 100);
            }
         } else {
            this.stats[8] = (short)(this.stats[8] * 110 / 100);
         }
      }

      short baseHp = (short)GameCanvas.lookup(this.world.game.statTable, kind, 2, 0, null, false);
      short baseMp = (short)GameCanvas.lookup(this.world.game.statTable, kind, 3, 0, null, false);
      this.hp[2] = baseHp * (100 + this.stats[15]) / 100 + bonuses[0];
      this.hp[3] = baseMp * (100 + this.stats[16]) / 100 + bonuses[1];
      // Classes above 6 get 10% more on the first cap and are not clamped to 9999 there; the
      // second cap is clamped for every class.
      if(this.state[20] > 6) {
         this.hp[2] = this.hp[2] * 11 / 10;
      }

      if(this.state[20] <= 6 && this.hp[2] > 9999) {
         this.hp[2] = 9999;
      }

      if(this.hp[3] > 9999) {
         this.hp[3] = 9999;
      }

   }

   /**
    * Puts the unit on tile x, y, records it in state[2],[3] as its start tile, derives
    * stats[0],[1] from it, and infers unitType from the array sizes. With a frame set, it adopts
    * animState, loads the first frame's body box and measures that frame for hitWidth and
    * hitHeight. The unit stays hidden (state[7] is -1) until an animation is assigned.
    */
   void placeAt(int x, int y, short[][] frameSet, int animStateIn, int scriptIndex, int frameParamIn) {
      this.state[0] = this.state[2] = (byte)x;
      this.state[1] = this.state[3] = (byte)y;
      if(this.state.length > 14) {
         this.state[27] = -1;
         this.state[28] = -1;
         if(this.stats.length <= 3) {
            this.unitType = 1;
         } else {
            this.unitType = 0;
         }
      } else {
         this.unitType = 2;
      }

      this.inView = false;
      this.altStats = null;
      this.world.toTileCoords(this.state[2], this.state[3], this.stats);
      this.state[8] = (byte)scriptIndex;
      this.state[7] = -1;
      this.frameParam = -1;
      if(frameSet != null) {
         this.animState = animStateIn;
         this.frames = frameSet;
         this.frameParam = frameParamIn;
         this.loadFrameData(0, 0, 2);
         short[] box = new short[]{0, 0, 0, 0};
         short[] frame = this.frames[0];
         this.world.game.renderer.computeBounds(x, y, frame[0], box, -1);
         this.hitWidth = (short)(box[2] - box[0]);
         this.hitHeight = (short)(box[3] - box[1]);
         if(this.hitHeight > 60) {
            this.hitHeight = 60;
         }
      }

      this.stats[2] = 0;
      this.hasPendingHit = false;
      this.aggressive = false;
      this.isSpecial = false;
   }

   /**
    * Sort key for drawing. Below layout 2 it is the pixel y; otherwise it is row * 100 + 100 -
    * column. Later rows draw later, and within a row a lower column gets a larger key: row 3,
    * column 5 gives 395.
    */
   int drawOrderKey(int layout) {
      return layout < 2?this.stats[1]:this.state[1] * 100 + 100 - this.state[0];
   }

   /**
    * Decides visibility against area and sets redraw bit 2 whenever the answer changes. Static
    * units compare their tile with cameraBox[2]-[5], widened by one tile. Animated units need an
    * animation, and the bounds of their current frame, shifted by the camera offset, must overlap
    * area.
    */
   boolean isInRange(short[] area) {
      boolean inRange = this.state[7] >= 0 || this.frames == null;
      if(inRange) {
         if(this.frames == null) {
            inRange = this.state[0] >= this.world.cameraBox[2] - 1 && this.state[0] < this.world.cameraBox[4] + 1 && this.state[1] >= this.world.cameraBox[3] - 1 && this.state[1] < this.world.cameraBox[5] + 1;
         } else {
            short[] box = new short[]{0, 0, 0, 0};
            int x = this.stats[0] + this.world.cameraBox[6];
            int y = this.stats[1] + this.world.cameraBox[7];
            short[] frame = this.frames[this.state[7]];
            // The frame index is clamped to the animation's last frame, because altStats can let
            // state[6] run past a shorter animation.
            int min = Math.min(this.state[6], frame.length - 1);
            this.world.game.renderer.computeBounds(x, y, frame[min], box, -1);
            inRange = GameCanvas.rectsOverlap(area, box);
         }
      }

      if(this.inView != inRange) {
         this.world.redrawFlags |= 2;
         this.inView = inRange;
      }

      return inRange;
   }

   /**
    * Draws the current frame with the map shake offsets. For 70-byte units it then adds the
    * overlays driven by the state countdowns: hit flash, two further effects, status icons, the
    * miss label and a one-shot effect.
    */
   void draw(Graphics graphics, short[] area) {
      int x = this.stats[0] + this.world.cameraBox[6];
      int y = this.stats[1] + this.world.cameraBox[7];
      if(this.state[7] >= 0 && !this.isRecovering) {
         // The unit with state[13] set is not drawn on the map while vehicleState is 1.
         if(this.state[13] != 1 || GameScreen2.vehicleState != 1 || this.world.sceneMode == 2) {
            if(this.frames == null) {
               System.out.println(new StringBuffer().append("nDrawPos:").append(this.frames).toString());
            }

            this.world.game.drawSpriteFrame(graphics, this.frames[this.state[7]], x + this.world.mapView.shakeOffsetX, y + this.world.mapView.shakeOffsetY, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, area);
            if(this.state.length > 14) {
               // Countdown overlays show frame length minus the counter. With 4 frames and
               // state[43] at 4, the flash starts on frame 0 and reaches the last frame when the
               // counter is 1.
               if(this.state[43] > 0) {
                  int effectRow = 0;
                  byte frameIndex = this.state[45];
                  // state[45] values 0 and 1 pick frames 0 and 1 of shape row 2; any other value
                  // is used as a frame index in row 0.
                  if(this.state[45] == 0) {
                     effectRow = 2;
                     frameIndex = 0;
                  } else if(this.state[45] == 1) {
                     effectRow = 2;
                     frameIndex = 1;
                  }

                  if(this.state[43] > 0) {
                     this.world.game.drawSpriteFrame(graphics, this.world.game.shapeTable[this.world.paths[1][effectRow]][frameIndex], x, y - 20, this.world.game.shapeTable[this.world.paths[1][effectRow]][frameIndex].length - this.state[43], -1, area);
                  }
               }

               if(this.state[48] > 0) {
                  this.world.game.drawSpriteFrame(graphics, this.world.game.shapeTable[this.world.paths[1][5]][0], x, y - 20, this.world.game.shapeTable[this.world.paths[1][5]][0].length - this.state[48], -1, area);
               }

               if(this.state[53] > 0) {
                  // Status icons loop on the global frame counter at half speed. The state[53]
                  // icon sits 15 px to the left, and the state[56] icon 15 px to the right and 9
                  // px lower.
                  this.world.game.drawSpriteFrame(graphics, this.world.game.shapeTable[this.world.paths[1][4]][this.state[53]], x - 15, y - this.hitHeight, this.world.game.frameCounter / 2, -1, area);
               }

               if(this.state[56] > 0) {
                  this.world.game.drawSpriteFrame(graphics, this.world.game.shapeTable[this.world.paths[1][4]][this.state[56]], x + 15, y - this.hitHeight + 9, this.world.game.frameCounter / 2, -1, area);
               }

               // While retreating is set (resolveHit sets it on a miss), the label rises 3 px per
               // tick as state[46] counts down from 7, drawn at the unit's slot x.
               if(this.state[46] > 0 && this.retreating) {
                  this.world.game.renderer.drawLabel(graphics, this.world.slotPositions[this.stats[12]][0] + this.world.cameraBox[6], y - this.hitHeight - (7 - this.state[46]) * 3, 36, 16711680, null);
               }

               if(this.state[69] > 0) {
                  this.world.game.drawSpriteFrame(graphics, this.world.game.shapeTable[this.world.paths[1][4]][this.state[68]], x, y, this.world.game.shapeTable[this.world.paths[1][4]][this.state[68]].length - this.state[69], -1, area);
               }
            }

         }
      }
   }

   /**
    * Does nothing here; updateMapMovement calls it for behavior-1 units when no dialog is open.
    */
   void handleEvent(int keyCode, boolean stepped) {
   }

   /**
    * Reads the fields in exactly the order save writes them. initForKind runs first so that state
    * and the per-kind arrays exist, and stream.read then fills state with as many bytes as that
    * kind allocates. The skill table follows only for units whose stats array is longer than 14.
    */
   void load(DataInputStream stream) throws IOException {
      this.unitType = stream.readInt();
      this.initForKind(this.unitType);
      this.stats = (short[])GameCanvas.readArray(stream, 0, 2);
      this.hp = (int[])GameCanvas.readArray(stream, 0, 1);
      this.altStats = (short[])GameCanvas.readArray(stream, 0, 2);
      this.expPoints = (int[])GameCanvas.readArray(stream, 0, 1);
      this.bounds = (short[])GameCanvas.readArray(stream, 0, 2);
      stream.read(this.state);
      stream.read(this.effectOffsets);
      stream.read(this.hitBox);
      this.level = stream.readByte();
      this.extraState = stream.readByte();
      this.hitHeight = stream.readShort();
      this.hitWidth = stream.readShort();
      this.frameParam = stream.readInt();
      this.animState = stream.readInt();
      if(this.stats.length > 14) {
         int count = stream.readInt();
         this.spellTable = new byte[count][22];

         for(int i = 0; i < count; ++i) {
            stream.read(this.spellTable[i]);
         }
      }

   }

   /**
    * unitType is written first because load needs it to size state before reading. Any field added
    * here must be read at the same position in load.
    */
   void save(DataOutputStream stream) throws IOException {
      stream.writeInt(this.unitType);
      GameCanvas.writeArray(stream, this.stats, 2);
      GameCanvas.writeArray(stream, this.hp, 1);
      GameCanvas.writeArray(stream, this.altStats, 2);
      GameCanvas.writeArray(stream, this.expPoints, 1);
      GameCanvas.writeArray(stream, this.bounds, 2);
      stream.write(this.state);
      stream.write(this.effectOffsets);
      stream.write(this.hitBox);
      stream.writeByte(this.level);
      stream.writeByte(this.extraState);
      stream.writeShort(this.hitHeight);
      stream.writeShort(this.hitWidth);
      stream.writeInt(this.frameParam);
      stream.writeInt(this.animState);
      if(this.stats.length > 14) {
         stream.writeInt(this.spellTable.length);

         for(int i = 0; i < this.spellTable.length; ++i) {
            stream.write(this.spellTable[i]);
         }
      }

   }

   /**
    * Fills dirs with direction codes toward tile tx, ty: 0 for rising y, 2 for falling y, 1 for
    * rising x, 3 for falling x. dirs[0] and dirs[4] hold the axis with the larger difference,
    * dirs[3] its opposite, and dirs[1], dirs[2] the two sides of the other axis. The target is
    * first projected ten times further from stats[0],[1] before being compared with state[0],[1].
    * dx 3 and dy -5 give 2, 1, 3, 0, 2; equal differences choose the horizontal axis.
    */
   void computeDirection(byte[] dirs, int tx, int ty) {
      int cx = (tx - this.stats[0]) * 10 + this.stats[0];
      int cy = (ty - this.stats[1]) * 10 + this.stats[1];
      short[] pos = this.world.toScreenCoords(cx, cy, null, true);
      int dx = pos[0] - this.state[0];
      int dy = pos[1] - this.state[1];
      if(Math.abs(dy) > Math.abs(dx)) {
         if(dy > 0) {
            dirs[0] = 0;
            dirs[4] = 0;
            dirs[3] = 2;
         } else {
            dirs[0] = 2;
            dirs[4] = 2;
            dirs[3] = 0;
         }

         if(dx > 0) {
            dirs[1] = 1;
            dirs[2] = 3;
         } else {
            dirs[1] = 3;
            dirs[2] = 1;
         }
      } else {
         if(dx > 0) {
            dirs[0] = 1;
            dirs[4] = 1;
            dirs[3] = 3;
         } else {
            dirs[0] = 3;
            dirs[4] = 3;
            dirs[3] = 1;
         }

         if(dy > 0) {
            dirs[1] = 0;
            dirs[2] = 2;
         } else {
            dirs[1] = 2;
            dirs[2] = 0;
         }
      }

   }

   /**
    * Per-tick update that returns true only when a script run or a map step asks the caller to
    * stop. The steps run in order: cooldown, script for a key press (key >= 0), animation
    * stepping, AI choice for the active slot, then the battle routine or map movement.
    */
   boolean updateTurn(int key, int keyCode) {
      if(this.cooldown > 0) {
         --this.cooldown;
         return false;
      }

      if(this.world.sceneMode == 2 && this.world.cursorState == -1 && keyCode == Canvas.KEY_NUM0 && this.world.autoTarget) {
         this.world.autoTarget = false;
      }

      int behavior = this.animState >> 4 & 63;
      int ticksPerFrame = (this.animState & 15) * this.speedFactor;
      boolean advanced = false;
      if(this.world.sceneMode == 1) {
         return false;
      }

      if(key >= 0) {
         // Animated units with behavior 0 ignore key-driven scripts.
         if(behavior <= 0 && this.frames != null) {
            return false;
         }

         // A unit with a script index runs its own id and text tables; index 0 uses seedTable and
         // text table 0.
         if(this.state[8] > 0) {
            return this.world.script.runCommands(this.world.idTable[this.state[8]], key, this.world.choiceByte(-1, this.state[8], 0, false), this.world.choiceByte(-1, 0, 0, false), this.world.textTables[this.state[8]], this);
         }

         return this.world.script.runCommands(seedTable, key, 1, this.world.choiceByte(-1, 0, 0, false), this.world.textTables[0], this);
      }

      boolean stepped = false;
      boolean wrapped = false;
      if(this.state[7] >= 0 && this.frames != null) {
         // The wrap to 0 also satisfies the modulo test below, so a ticks-per-frame value above
         // 126 still steps the frame every 126 ticks.
         ++this.animTimer;
         this.animTimer %= 126;
         // The hit flash in state[43] counts down every tick, faster than the other battle
         // counters, which drop once per frame step. Behaviors 50/51 and dead units are excluded.
         if(behavior != 50 && behavior != 51 && !this.dead && this.world.sceneMode == 2 && this.state[43] > 0) {
            --this.state[43];
         }

         // ticksPerFrame is the low nibble of animState times speedFactor; 3 * 2 steps every 6
         // ticks, and any value below 2 steps every tick.
         if(ticksPerFrame < 2 || this.animTimer % ticksPerFrame == 0) {
            if(behavior != 50 && behavior != 51 && !this.dead && this.world.sceneMode == 2) {
               if(this.state[49] > 0) {
                  --this.state[49];
               }

               if(this.state[47] > 0) {
                  --this.state[47];
               }

               if(this.state[48] > 0) {
                  --this.state[48];
               }

               if(this.state[69] > 0) {
                  --this.state[69];
               }

               if(this.state[46] > 0) {
                  --this.state[46];
                  // The miss label ends with its countdown; clearing retreating makes draw stop
                  // showing it.
                  if(this.state[46] == 0) {
                     this.retreating = false;
                  }
               }
            }

            advanced = true;
            this.animTimer = 0;
            int length = this.frames[this.state[7]].length;
            if(this.altStats != null && length < this.altStats.length) {
               length = this.altStats.length;
            }

            // At the end of the cycle, dead units hide and a pending hold keeps the last frame for
            // one more step. Otherwise the frame wraps to 0, and wrapped tells the routines below.
            if(this.state[6] + 1 < length) {
               ++this.state[6];
            } else {
               if(this.dead) {
                  this.state[7] = -1;
                  return false;
               }

               if(this.hasPendingHit) {
                  this.hasPendingHit = false;
                  return false;
               }

               this.state[6] = 0;
               wrapped = true;
               // Units in slots 3-5 with a full stats array switch from animation 10 to 15 after
               // it has played once in battle.
               if(this.stats.length > 5 && this.stats[12] >= 3 && this.state[7] == 10 && this.world.sceneMode == 2) {
                  this.state[7] = 15;
               }
            }

            // Mode 0 reloads speedFactor from the new frame's flags, so each frame's timing takes
            // effect from the next step.
            this.loadFrameData(this.state[7], this.state[6], 0);
            this.world.redrawFlags |= 1;
            stepped = true;
         }
      }

      if(this.dead) {
         return false;
      }

      if(this.stats.length > 5) {
         byte activeSlot = this.world.activeSlot;
         // enemy AI picks its action when its side is active
         if(activeSlot < 3 && this.world.activeSlot >= 0 && this.world.cursorState != 16 && this.world.activeSlot == this.stats[12] && this.pendingAction == -1) {
            boolean triggered = false;
            byte targetSlot = -1;
            int pickedUnit = 0;
            int trigger = -1;
            boolean keep = true;
            // An AI tier in state[23] above 0 first checks the trigger skill in row 3. Trigger 0
            // aims it at the living unit with the lowest hp on the AI's own side (enemyField).
            if(this.state[23] > 0) {
               trigger = this.checkTrigger();
               if(trigger != -1) {
                  this.pendingAction = 3;
                  triggered = true;
               }

               if(trigger == 0) {
                  pickedUnit = this.findWeakest(false);
                  targetSlot = (byte)((Creature)this.world.enemyField.effects.elementAt(pickedUnit)).stats[12];
               }
            }

            if(!triggered) {
               // rollChance is given 70 - 15 * tier (70, 55, 40, 25 for tiers 0-3) to choose a
               // basic attack (-2). Otherwise tier 0 picks from rows 0-2. Tier 1 tries the special
               // row 4, or once uses row 5 at or below 70% hp. Higher tiers use row 4 with keep
               // false, or pick from rows 0-2 and 5.
               if(this.world.rollChance(70 - this.state[23] * 15)) {
                  this.pendingAction = -2;
               } else {
                  if(this.state[23] == 0) {
                     this.pendingAction = this.pickSkill(true);
                  } else if(this.state[23] == 1) {
                     if(this.canUseSkill(this.state[23])) {
                        this.pendingAction = 4;
                     } else if(this.rageCount == 0) {
                        if(this.hp[0] <= 70 * this.hp[2] / 100) {
                           if(this.spellTable[5][0] != 126) {
                              this.pendingAction = 5;
                              ++this.rageCount;
                           } else {
                              this.pendingAction = this.pickSkill(true);
                           }
                        } else {
                           this.pendingAction = this.pickSkill(true);
                        }
                     }
                  } else if(this.state[23] == 2) {
                     if(this.canUseSkill(this.state[23])) {
                        this.pendingAction = 4;
                        keep = false;
                     } else {
                        this.pendingAction = this.pickSkill(false);
                     }
                  } else if(this.canUseSkill(this.state[23])) {
                     this.pendingAction = 4;
                     keep = false;
                  } else {
                     this.pendingAction = this.pickSkill(false);
                  }

                  // An action still unset here falls back to row 0.
                  if(this.pendingAction == -1) {
                     this.pendingAction = 0;
                  }

                  // Skills whose kind byte is not an odd value up to 11 get a single target, and
                  // targetSlot 0 triggers the pick below. Odd kinds keep -1, which updateTargets
                  // treats as the whole side.
                  if(!this.isOddLow(this.spellTable[this.pendingAction][2])) {
                     targetSlot = 0;
                  }
               }
            }

            this.keepTurn = keep;
            // Tier 3 never keeps the basic attack; it replaces it with a picked skill.
            if(this.state[23] == 3 && this.pendingAction == -2) {
               this.pendingAction = this.pickSkill(false);
               if(!this.isOddLow(this.spellTable[this.pendingAction][2])) {
                  targetSlot = 0;
               }
            }

            // An empty row 0 turns the fallback back into a basic attack.
            if(this.pendingAction == 0 && this.spellTable[this.pendingAction][0] == 126) {
               this.pendingAction = -2;
            }

            // Status skills 4/5 drop to row 0 if the first unfinished unit in allyUnits already
            // carries 4 or 5; skills 6/7 drop to row 0 if this unit already carries 6 or 7.
            if(this.pendingAction != -2) {
               if(this.spellTable[this.pendingAction][5] != 4 && this.spellTable[this.pendingAction][5] != 5) {
                  if((this.spellTable[this.pendingAction][5] == 6 || this.spellTable[this.pendingAction][5] == 7) && (this.state[53] == 6 || this.state[53] == 7)) {
                     this.pendingAction = 0;
                  }
               } else {
                  int index;
                  for(index = 0; ((Creature)this.world.allyUnits.elementAt(index)).isFinished(false); ++index) {
                  }

                  Creature unit = (Creature)this.world.allyUnits.elementAt(index);
                  if(unit.state[53] == 4 || unit.state[53] == 5) {
                     this.pendingAction = 0;
                  }
               }
            }

            // Single targets come from allyUnits. The same tier roll picks a random living unit;
            // otherwise the unit with the lowest positive hp is picked.
            if(this.pendingAction == -2) {
               if(this.world.rollChance(70 - this.state[23] * 15)) {
                  pickedUnit = this.pickRandomAlive();
               } else {
                  pickedUnit = this.findWeakest(true);
               }

               targetSlot = (byte)((Creature)this.world.allyUnits.elementAt(pickedUnit)).stats[12];
            } else if(targetSlot != -1 && trigger == -1) {
               if(this.world.rollChance(70 - this.state[23] * 15)) {
                  pickedUnit = this.pickRandomAlive();
               } else {
                  pickedUnit = this.findWeakest(true);
               }

               targetSlot = (byte)((Creature)this.world.allyUnits.elementAt(pickedUnit)).stats[12];
            }

            this.world.pickedUnit = (byte)pickedUnit;
            // For rows 0-5, selectFrames returns the table row itself, so the description and
            // executeTurn see the live skill data.
            byte[] skill = this.selectFrames(this);
            if(this.pendingAction != -2) {
               ((GameScreen)this.world.menuList.elementAt(0)).setDescription(skill);
            }

            this.executeTurn(this.pendingAction, targetSlot, skill, keep);
         }
      }

      if(this.world.sceneMode == 2) {
         // Applies the battle slide: offsetY moves the unit each tick, and the routine that set it
         // checks the resulting y.
         if(this.offsetY != 0) {
            this.stats[1] += this.offsetY;
         }

         if(!this.paused && this.world.sceneMode == 2) {
            // Finished units stop here unless they are in routine 1, so a hidden or fallen unit no
            // longer runs its state machine.
            if(!this.paused && this.isFinished(false) && this.routine != 1) {
               return false;
            }

            // Animations 1-3, the hit reactions set by strikeInArea, return to idle after one full
            // cycle.
            if(this.routine != 1) {
               switch(this.state[7]) {
               case 1:
               case 2:
               case 3:
                  if(wrapped) {
                     this.assignRoutine(0, 0, 0);
                  }
                  break;
               default:
                  break;
               }
            }
         }

         this.runStateMachine();
         return false;
      }

      // Map result codes: 0 means nothing happened, 1 means a blocker or script took over and the
      // caller should stop, 2 means a normal tick.
      int action = this.updateMapMovement(advanced, wrapped, behavior, keyCode, stepped);
      if(action == 0) {
         return false;
      } else if(action == 1) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Event 23 clears the field effect, every unit's status, the queue entry and the status text.
    * Any other event becomes the field effect, with arg as its level, for 3 turns. Its message is
    * strings[240 + event]; event 22 uses strings[262].
    */
   private void applyBattleEvent(byte event, byte arg) {
      if(event == 23) {
         this.world.fieldEffect = 0;

         for(int i = 0; i < this.world.enemyField.effects.size(); ++i) {
            ((Creature)this.world.enemyField.effects.elementAt(i)).clearStatusFlags();
         }

         for(int i = 0; i < this.world.allyUnits.size(); ++i) {
            ((Creature)this.world.allyUnits.elementAt(i)).clearStatusFlags();
         }

         ((GameScreen)this.world.menuList.elementAt(0)).removeFromQueue(-1);
         GameScreen.statusMessage = "";
      } else {
         ((GameScreen)this.world.menuList.elementAt(0)).addToQueue(0, arg);
         this.world.fieldEffect = event;
         this.world.fieldLevel = arg;
         this.world.fieldEffectTurns = 3;
         GameScreen.statusMessage = this.world.strings[261 + this.world.fieldEffect - 21];
      }

   }

   /**
    * Decides whether the special row 4 is used this turn. Each refusal while cooldownTicks is
    * positive counts it down, so after a success, which sets 3, the next three checks fail. The
    * skill is refused while the field effect equals its own effect byte. Otherwise tier 3 is
    * refused when rollChance(40) is true, and other tiers when rollChance(60) is true.
    */
   private boolean canUseSkill(byte kind) {
      if(this.spellTable[4][0] == 126) {
         return false;
      } else {
         if(this.cooldownTicks > 0) {
            --this.cooldownTicks;
            return false;
         }

         if(this.world.fieldEffect == this.spellTable[4][5]) {
            return false;
         } else {
            if(kind == 3) {
               if(this.world.rollChance(40)) {
                  return false;
               }
            } else if(this.world.rollChance(60)) {
               return false;
            }

            this.cooldownTicks = 3;
            return true;
         }
      }
   }

   /**
    * Draws an index with world.randomInRange up to max: 2 when includeAll is true, 3 otherwise,
    * where 3 stands for row 5. An empty pick falls back to the first non-empty row among 0, 1, 2
    * and 5, or to row 0 if all are empty.
    */
   private byte pickSkill(boolean includeAll) {
      int max = 2;
      if(!includeAll) {
         max = 3;
      }

      int index = this.world.randomInRange(0, max);
      boolean unavailable = false;
      if(index < 3) {
         if(this.spellTable[index][0] == 126) {
            unavailable = true;
         }
      } else {
         index = 5;
         if(this.spellTable[index][0] == 126) {
            unavailable = true;
         }
      }

      if(unavailable) {
         index = 0;

         for(int i = 0; i < 6; ++i) {
            if(i != 3 && i != 4 && this.spellTable[i][0] != 126) {
               index = i;
               break;
            }
         }
      }

      return (byte)index;
   }

   /**
    * Returns the index of the living unit with the lowest hp in allyUnits (ally true) or in
    * enemyField.effects. On ties it keeps the first; it returns -1 if no unit is alive.
    */
   private int findWeakest(boolean ally) {
      int best = -1;
      int size;
      Vector units;
      if(ally) {
         size = this.world.allyUnits.size();
         units = this.world.allyUnits;
      } else {
         size = this.world.enemyField.effects.size();
         units = this.world.enemyField.effects;
      }

      int lowest = 9999999;

      for(int i = 0; i < size; ++i) {
         Creature unit = (Creature)units.elementAt(i);
         if(unit.hp[0] > 0 && unit.hp[0] < lowest) {
            lowest = unit.hp[0];
            best = i;
         }
      }

      return best;
   }

   /**
    * Starts at a random allyUnits index and walks downward, wrapping to the end, until
    * isFinished(false) rejects a unit. It needs at least one such unit to finish.
    */
   private int pickRandomAlive() {
      int index = this.world.randomInRange(0, this.world.allyUnits.size() - 1);

      while(((Creature)this.world.allyUnits.elementAt(index)).isFinished(false)) {
         --index;
         if(index < 0) {
            index = this.world.allyUnits.size() - 1;
         }
      }

      return index;
   }

   /**
    * Evaluates the trigger skill in row 3 and spends a shared world counter when it fires. Kinds 6
    * and 7 need queueCount and a living own-side unit under 30% hp (250 of 1000 is under 300), and
    * return 0 or 1. Kind 5 needs reserveCount and returns 2 unless the first unit concerned
    * already has the status named by the effect byte. Other kinds return -1.
    */
   private int checkTrigger() {
      int result = -1;
      if(this.spellTable[3][0] == 126) {
         return -1;
      } else {
         if(this.spellTable[3][2] != 6 && this.spellTable[3][2] != 7) {
            if(this.spellTable[3][2] == 5) {
               if(this.world.reserveCount == 0) {
                  return -1;
               }

               if(this.spellTable[3][5] != 4 && this.spellTable[3][5] != 5) {
                  if(((Creature)this.world.enemyField.effects.elementAt(0)).state[53] != 6 && ((Creature)this.world.enemyField.effects.elementAt(0)).state[53] != 7) {
                     result = 2;
                  }
               } else if(((Creature)this.world.battlefield.effects.elementAt(0)).state[53] != 4 && ((Creature)this.world.battlefield.effects.elementAt(0)).state[53] != 5) {
                  result = 2;
               }

               if(result == 2) {
                  --this.world.reserveCount;
               }
            }
         } else {
            if(this.world.queueCount == 0) {
               return -1;
            }

            for(int i = 0; i < this.world.enemyField.effects.size(); ++i) {
               Creature unit = (Creature)this.world.enemyField.effects.elementAt(i);
               if(!unit.isDead() && unit.hp[0] < 30 * unit.hp[2] / 100) {
                  --this.world.queueCount;
                  if(this.spellTable[3][2] == 6) {
                     return 0;
                  }

                  return 1;
               }
            }
         }

         return result;
      }
   }

   /**
    * Map behavior for one tick, run after the animation step. Followers first lock onto the
    * world.battlefield unit. Then state[10] decides: idle counts down and hands over to the
    * script, while walking follows waypoints or the chase tile and tries one step of size
    * state[22] in direction state[9].
    */
   private int updateMapMovement(boolean advanced, boolean wrapped, int behavior, int keyCode, boolean stepped) {
      if(this.state[7] == -1 && this.world.sceneMode != 2) {
         return 0;
      }

      if((this.animState >> 4 & 63) == 1 && !this.world.dialogOpen) {
         this.handleEvent(keyCode, stepped);
      }

      // Followers with the 70-byte state on the map chase the world.battlefield unit while it is
      // inside both the 4-tile box around them and their bounds box. This needs no open dialog,
      // moveMode 0 and state[30], [31] clear. When the target is lost, they clear the chase tile
      // and go idle.
      if(this.state.length > 15 && this.world.sceneMode < 2 && !this.world.dialogOpen && this.state[30] == 0 && GameScreen2.moveMode == 0 && this.state[31] == 0) {
         if(this.isLeaderNearby() && this.isLeaderInBounds()) {
            this.state[27] = this.world.battlefield.state[0];
            this.state[28] = this.world.battlefield.state[1];
            // Only the first acquisition turns the unit toward the tile and switches it to the
            // walking animation dirs[4] + 4.
            if(!this.hasTarget) {
               byte[] dirs = new byte[]{0, 0, 0, 0, 0};
               short[] pos = new short[2];
               this.world.toTileCoords(this.state[27], this.state[28], pos);
               this.computeDirection(dirs, pos[0], pos[1]);
               this.state[4] = 0;
               this.state[9] = dirs[0];
               this.state[11] = dirs[4];
               this.state[10] = 1;
               this.state[7] = (byte)(dirs[4] + 4);
               if(this.state[10] != 1) {
                  this.updateAnimation(this.state[9], this.state[11], this.state[10]);
               }
            }

            this.hasTarget = true;
         } else if(this.hasTarget) {
            this.hasTarget = false;
            this.state[27] = -1;
            this.state[28] = -1;
            this.updateAnimation(this.state[9], this.state[11], 0);
         }
      }

      switch(this.state[10]) {
      case 0:
         // state[4] is an idle countdown. The script's updateActor runs for behaviors above 1 only
         // when the countdown is zero at the end of an animation cycle.
         if(this.state[4] > 0) {
            --this.state[4];
         }

         if(!wrapped || behavior <= 1 || this.world.sceneMode >= 2 || this.state[4] != 0 || this.world.dialogOpen) {
            break;
         }

         this.world.script.updateActor(this, 0, 0, behavior);
         break;
      case 1:
         if(this.frames != null) {
            int flags = 0;
            byte[] dirs = new byte[]{0, 0, 0, 0, 0};
            short[] pos = new short[2];
            if(this.waypoints != null && this.waypoints.size() > 0) {
               byte[] waypoint = (byte[])this.waypoints.firstElement();
               this.world.toTileCoords(waypoint[0], waypoint[1], pos);
               // A waypoint counts as reached within state[22] on both axes. Otherwise the unit
               // turns toward it, and its facing becomes the walk animation modulo 4.
               if(Math.abs(this.stats[0] - pos[0]) <= this.state[22] && Math.abs(this.stats[1] - pos[1]) <= this.state[22]) {
                  this.waypoints.removeElement(waypoint);
               } else {
                  this.computeDirection(dirs, pos[0], pos[1]);
                  this.state[9] = dirs[0];
                  this.state[7] = (byte)(dirs[4] + 4);
                  if(GameScreen2.moveMode == 1 && behavior == 1 && this.state[13] == 1 && this.world.sceneMode != 2) {
                     this.state[7] = (byte)(this.state[7] + 8);
                  }

                  this.state[11] = (byte)(this.state[7] % 4);
                  this.world.script.updateStuckCounter(this);
               }

               // Once the path is used up, the queued-path flag clears and the behavior-1 unit
               // stops, facing its last direction.
               if(this.waypoints.size() == 0) {
                  this.world.pathQueued = false;
                  if(behavior == 1) {
                     this.updateAnimation(this.state[9] % 4, this.state[9] % 4, 0);
                  }

                  this.state[40] = 0;
               }
            } else if(behavior > 1) {
               // A chaser with no chase tile, or with a dialog open, stops and reports to the
               // script with flag 1 instead of moving.
               if(this.state[27] == -1 || this.state[28] == -1 || this.world.dialogOpen) {
                  byte doneFlags = (byte)(flags | 1);
                  this.updateAnimation(this.state[9] % 4, this.state[9] % 4, 0);
                  this.world.script.updateActor(this, 1, doneFlags, behavior);
                  this.world.redrawFlags |= 2;
                  return 0;
               }

               this.world.toTileCoords(this.state[27], this.state[28], pos);
               if(Math.abs(this.stats[0] - pos[0]) <= this.state[22] && Math.abs(this.stats[1] - pos[1]) <= this.state[22]) {
                  if(behavior > 1) {
                     this.state[27] = -1;
                     this.state[28] = -1;
                     this.state[40] = 0;
                  }
               } else if(this.world.rollChance(15)) {
                  this.computeDirection(dirs, pos[0], pos[1]);
                  this.state[9] = dirs[0];
                  this.state[7] = (byte)(dirs[4] + 4);
                  this.state[11] = (byte)(this.state[7] % 4);
                  this.world.script.updateStuckCounter(this);
               }
            }

            short[] next = this.world.tileAtDirection(this.stats[0], this.stats[1], this.state[22], this.state[9]);
            short nextX = next[0];
            short nextY = next[1];
            // findBlocker may return this unit itself; that case is handled apart from a real
            // blocker.
            BattleUnit blocker = this.world.findBlocker(nextX, nextY, this.animState >> 16 & 255, this.animState >> 24 & 255, this, true, null, 3);
            if(blocker != null && blocker != this) {
               // The behavior-1 unit drops its path on any other blocker. A static blocker, or one
               // whose updateTurn(4, 0) returns true, ends the tick with result 1.
               if(behavior == 1) {
                  if(!this.world.dialogOpen) {
                     this.waypoints.removeAllElements();
                     if(blocker.frames == null) {
                        return 1;
                     }

                     if(blocker.updateTurn(4, 0)) {
                        return 1;
                     }
                  } else {
                     blocker = null;
                  }
               } else if(blocker.frames != null) {
                  if(!this.world.dialogOpen) {
                     // An animated blocker with state[13] set makes this unit run its own key-4
                     // script; either way the unit goes idle.
                     if(blocker.state[13] == 1) {
                        if(this.updateTurn(4, 0)) {
                           return 1;
                        }
                     }

                     this.updateAnimation(this.state[9] % 4, this.state[9] % 4, 0);
                  } else {
                     blocker = null;
                  }
               }

               // A static blocker still left here does not stop the step.
               if(blocker != null && blocker.frames == null) {
                  blocker = null;
               }
            } else if(blocker != null) {
               if(behavior > 1) {
                  this.updateAnimation(this.state[9] % 4, this.state[9] % 4, 0);
               } else if(this.world.battlefield.selectedIndex >= 0) {
                  this.moveTowards(this.state[22] / 2, this.world.battlefield.selectedIndex);
                  this.world.battlefield.selectedIndex = -1;
               }
            }

            if(blocker != null && blocker != this.world.battlefield) {
               // With moveMode 1, a 70-byte blocker flagged in state[36] can be passed unless
               // findTileBlocker reports another unit there.
               if(GameScreen2.moveMode == 1 && blocker.state.length > 15) {
                  BattleUnit linked = this.world.findTileBlocker(3, this.animState >> 16 & 255, this.animState >> 24 & 255, nextX, nextY, blocker);
                  if(blocker.state[36] == 1 && linked == null) {
                     blocker = null;
                  }
               }
            }

            // The step is committed by moving stats[0],[1] and recomputing the tile bytes
            // state[0],[1] from them.
            if(blocker == null) {
               if(this.state[10] != 0) {
                  this.state[7] = (byte)(this.state[9] + 4);
                  if(GameScreen2.moveMode == 1 && behavior == 1 && this.state[13] == 1 && this.world.sceneMode != 2) {
                     this.state[7] = (byte)(this.state[7] + 8);
                  }
               }

               this.stats[0] = nextX;
               this.stats[1] = nextY;
               short[] tile = this.world.toScreenCoords(this.stats[0], this.stats[1], null, true);
               this.state[0] = (byte)tile[0];
               this.state[1] = (byte)tile[1];
               this.world.redrawFlags |= 2;
            }

            // An aggressive chaser pulls the map view along while the map is frozen.
            if(behavior > 1 && this.aggressive && this.world.mapFrozen) {
               this.world.mapView.followTarget(this);
            }
         }
         break;
      default:
         break;
      }

      return 2;
   }

   /**
    * True when the world.battlefield unit overlaps this unit's bounds box from updateBounds.
    */
   private boolean isLeaderInBounds() {
      return this.world.battlefield.overlapsArea(this.bounds);
   }

   /**
    * Builds a box 4 tiles (tileSize[0]) around this unit, clamped to 0 and to the map size in
    * cameraBox[8],[9], and tests the world.battlefield unit against it.
    */
   private boolean isLeaderNearby() {
      short[] area = new short[]{0, 0, 0, 0};
      area[0] = (short)Math.max(0, this.stats[0] - 4 * GameScreen2.tileSize[0]);
      area[1] = (short)Math.max(0, this.stats[1] - 4 * GameScreen2.tileSize[0]);
      area[2] = (short)Math.min(this.world.cameraBox[8], this.stats[0] + 4 * GameScreen2.tileSize[0]);
      area[3] = (short)Math.min(this.world.cameraBox[9], this.stats[1] + 4 * GameScreen2.tileSize[0]);
      return this.world.battlefield.overlapsArea(area);
   }

   /**
    * Applies amount to pool 0 (mode 0) or to pool 1 and clamps the result to 0..cap, so a negative
    * amount heals up to the cap. It clears stats[3] and hitFlag after passing them to addText.
    * Fallen units move to animation 11 (slots 3-5) or animation 10 (slots 0-2).
    */
   void applyDamage(BattleUnit target, int amount, int mode) {
      target.stats[3] = 0;
      this.world.addText(target.hitFlag, (short)amount, (short)(target.stats[0] + this.world.cameraBox[6]), (short)(target.stats[1] + this.world.cameraBox[7] - target.hitHeight));
      target.hitFlag = 0;
      if(mode == 0) {
         target.hp[0] -= amount;
         if(amount > 0) {
            ++this.world.kills;
         }

         // Damage to slots 0-2 under lastEvent 2 sets resultState 1. A fall in slots 3-5 under
         // lastEvent 9, or under lastEvent 10 while a slot 3-5 unit is active, sets resultState 2.
         // A fallen critical unit sets endState 2.
         if(amount > 0 && target.stats[12] <= 2 && this.world.lastEvent == 2) {
            this.world.resultState = 1;
         }

         if(target.hp[0] <= 0) {
            target.hp[0] = 0;
            if(target.critical) {
               this.world.endState = 2;
            }

            if(this.world.lastEvent == 9 && target.stats[12] > 2) {
               this.world.resultState = 2;
            } else if(this.world.lastEvent == 10 && target.stats[12] > 2 && this.world.activeSlot > 2) {
               this.world.resultState = 2;
            }
         } else if(target.hp[0] > target.hp[2]) {
            target.hp[0] = target.hp[2];
         }
      } else {
         target.hp[1] -= amount;
         if(target.hp[1] <= 0) {
            target.hp[1] = 0;
         } else if(target.hp[1] > target.hp[3]) {
            target.hp[1] = target.hp[3];
         }
      }

      if(target.isDead() && target.stats[12] >= 3) {
         target.assignRoutine(0, 0, 11);
      } else if(target.isDead() && target.stats[12] < 3) {
         target.assignRoutine(0, 0, 10);
      }

   }

   /**
    * True for odd values up to 11, negatives included: 5 and -3 pass, while 6 and 13 do not.
    */
   boolean isOddLow(int value) {
      return value <= 11 && value % 2 != 0;
   }

   /**
    * Resolves one attack frame against every sprite in spriteList that is shown, marked in
    * state[41] as targeted by this unit's slot, overlapping area, and not yet hit by this same
    * animation and frame. The skill comes from the creature in the active slot, so a helper
    * striking for another unit uses that unit's action.
    */
   void strikeInArea(short[] area, int kind) {
      int hit = 0;

      for(int i = 0; i < this.world.spriteList.size(); ++i) {
         BattleUnit target = (BattleUnit)this.world.spriteList.elementAt(i);
         // Recording animation and frame in state[51],[52] makes a hit frame that lasts several
         // ticks damage each target only once.
         if(target.state[7] != -1 && target.state[7] != 11 && target.state[41] == (byte)this.stats[12] && target.overlapsArea(area) && (target.state[51] != this.state[7] || target.state[52] != this.state[6])) {
            target.state[51] = this.state[7];
            target.state[52] = this.state[6];
            byte[] skill;
            if(this.world.activeSlot <= 2) {
               Creature attacker = this.world.game.renderer.creatureInSlot(this.world.activeSlot, this.world.enemyField);
               skill = this.selectFrames(attacker);
               target.targetIndex = this.resolveHit(target, attacker, skill);
            } else {
               Creature attacker = this.world.game.renderer.creatureInSlot(this.world.activeSlot, this.world.battlefield);
               skill = this.selectFrames(attacker);
               target.targetIndex = this.resolveHit(target, attacker, skill);
            }

            // A miss with kind 3 plays animation 1, unless the target is already in it.
            if(kind == 3 && target.targetIndex == 0) {
               if(target.state[7] != 1) {
                  target.assignRoutine(0, 0, 1);
               }
            } else if(skill != null) {
               // Kinds 6 and 7 pass the value negated, so applyDamage adds it to hp[0] up to the
               // cap.
               if(skill[2] != 6 && skill[2] != 7) {
                  if(target.stats[3] > 0) {
                     // hitTally counts hits across the whole action. Each damaging hit also
                     // restarts the flash (state[43] = 4) with a random variant of 0 or 1.
                     ++this.world.hitTally;
                     hit = 1;
                     if(target.hitFlag == 1) {
                        if(!this.world.hasParticle(6, 6)) {
                           int cx = GameCanvas.canvasWidth / 2;
                           this.world.addParticle(6, 6, cx, GameCanvas.canvasHeight / 2, 0, 0, 0, 0, -1);
                        }

                        this.world.mapView.shakeTimer = 6;
                        this.world.mapView.shakeMode = 3;
                     }

                     // During the transition sequence, targets use reaction animation 3 instead of
                     // 2.
                     if(this.world.transitionActive) {
                        target.assignRoutine(0, 0, 3);
                     } else {
                        target.assignRoutine(0, 0, 2);
                     }

                     target.state[43] = 4;
                     target.state[45] = (byte)this.world.randomInRange(0, 1);
                     // In a special attack with comboResult set, the target is forced to 0 hp
                     // after the damage text, and the screen shakes.
                     if(this.world.useSpecial) {
                        if(this.world.comboResult == 0) {
                           this.applyDamage(target, target.stats[3], 0);
                        } else {
                           this.applyDamage(target, target.stats[3], 0);
                           target.hp[0] = 0;
                           int cx = GameCanvas.canvasWidth / 2;
                           this.world.addParticle(6, 6, cx, GameCanvas.canvasHeight / 2, 0, 0, 0, 0, -1);
                           this.world.mapView.shakeTimer = 6;
                           this.world.mapView.shakeMode = 3;
                        }
                     } else {
                        this.applyDamage(target, target.stats[3], 0);
                     }
                  }
               } else {
                  hit = 0;
                  this.applyDamage(target, -target.stats[3], 0);
               }
            }
         }
      }

      // The hit count text appears from the second hit normally, and from the first hit during the
      // transition.
      if(!this.world.transitionActive && this.world.hitTally > 1 && hit != 0) {
         this.world.addText(2, this.world.hitTally, GameCanvas.canvasWidth, (short)(GameScreen2.centerY + 45));
      }

      if(this.world.transitionActive && this.world.hitTally > 0 && hit != 0) {
         this.world.addText(2, this.world.hitTally, GameCanvas.canvasWidth, (short)(GameCanvas.canvasHeight / 2 - 70));
      }

   }

   /**
    * Returns the 22-byte skill row for unit's action. A positive skillId on this unit overrides
    * everything. Rows 0-5 return the unit's own table row, -2 returns the basic attack (entry 54
    * for classes 3, 18 and 22, entry 53 otherwise), -3 entry 55 and -11 entry 57. Any other value
    * returns a zeroed row.
    */
   public byte[] selectFrames(BattleUnit unit) {
      byte[][] skill = new byte[1][22];
      if(this.skillId > 0) {
         this.world.game.renderer.fillUnitData(skill, this.skillId, (byte)0, -1);
         return skill[0];
      }

      if(unit.pendingAction >= 0) {
         skill[0] = unit.spellTable[unit.pendingAction];
      } else if(unit.pendingAction == -2) {
         if(unit.state[20] != 3 && unit.state[20] != 22 && unit.state[20] != 18) {
            this.world.game.renderer.fillUnitData(skill, (byte)53, (byte)0, -1);
         } else {
            this.world.game.renderer.fillUnitData(skill, (byte)54, (byte)0, -1);
         }
      }

      if(unit.pendingAction == -3) {
         skill = new byte[1][22];
         this.world.game.renderer.fillUnitData(skill, (byte)55, (byte)0, -1);
      } else if(unit.pendingAction == -11) {
         skill = new byte[1][22];
         this.world.game.renderer.fillUnitData(skill, (byte)57, (byte)0, -1);
      }

      return skill[0];
   }

   /**
    * Stores the damage in target.stats[3] and returns 1 for a hit or 0 for a miss; on a hit it
    * also applies gauge gain and status effects. Kind 13 always hits for 0. Kind 14 sets hp[0] to
    * 1 and reports the cap as damage. Kinds 6 and 7 compute attack[1] * power / 5 as an amount to
    * restore. Other kinds use the attack-versus-armor formula below.
    */
   private byte resolveHit(BattleUnit target, BattleUnit attacker, byte[] skill) {
      // typeTable column 1 values 0, 1, 8 and 9 mark a physical skill, which uses attack[0]
      // against defense[0] and gains 10% power; other skills use attack[1] against defense[1].
      byte type = (byte)GameCanvas.lookup(this.world.game.typeTable, skill[0], 1, 0, null, false);
      int physical;
      if(type != 0 && type != 1 && type != 8 && type != 9) {
         physical = 0;
      } else {
         physical = 1;
      }

      if(skill[2] == 13) {
         target.stats[3] = 0;
         return 1;
      }

      int power = skill[3];
      // Units in slots 3-5 gain 10% power per dataTable skill level up to 3, and a flat 50% from
      // level 4.
      if(skill[3] > 0) {
         if(this.stats[12] > 2) {
            if(this.world.dataTable[skill[0]][0] < 4) {
               power = power * (100 + this.world.dataTable[skill[0]][0] * 10) / 100;
            } else {
               power = power * 150 / 100;
            }
         }

         if(physical == 1) {
            power = power * 110 / 100;
         } else if(physical == 2) {
            power = power * 125 / 100;
         }
      }

      int damage = 0;
      int attackBonus = 0;
      int defenseBonus = 0;
      // Indexes 0 and 1 pair physical and magic attack with the matching armor. Index 2 feeds
      // accuracy and evasion, and attack[3] feeds crit chance and variance.
      int[] attack = new int[]{attacker.stats[4], attacker.stats[6], attacker.stats[8], attacker.stats[9]};
      int[] defense = new int[]{target.stats[5], target.stats[7], target.stats[8], target.stats[9]};
      int guardBroken = 0;
      // hasBonus, set by kind-12 skills, scales the values by 150%. When a slot 3-5 unit is
      // acting, the scale is 200% plus 10% per skill level.
      int bonusScale = 150;
      if(this.world.activeSlot > 2) {
         bonusScale = 200 + this.world.dataTable[skill[0]][0] * 10;
      }

      if(attacker.hasBonus) {
         for(int i = 0; i < attack.length; ++i) {
            attack[i] = attack[i] * bonusScale / 100;
         }
      }

      if(target.hasBonus) {
         for(int i = 0; i < defense.length; ++i) {
            defense[i] = defense[i] * bonusScale / 100;
         }
      }

      if(skill[2] == 14) {
         damage = target.hp[2];
         target.hp[0] = 1;
      } else if(skill[2] != 6 && skill[2] != 7) {
         if(power > 0) {
            int base;
            int armor;
            if(physical == 1) {
               // Base damage is attack * power / 10; attack 50 and physical power 22 (20 plus 10%)
               // give 110.
               base = attack[0] * power * 10 / 100;
               armor = defense[0];
            } else {
               base = attack[1] * power * 10 / 100;
               armor = defense[1];
            }

            if(attacker.stats[12] >= 3) {
               if(this.world.dataTable[skill[0]][0] < 4) {
                  attackBonus = this.world.dataTable[skill[0]][0] * 10;
               } else {
                  attackBonus = 50;
               }
            }

            // A target with status 2 in state[56] loses it here, its armor becomes -30, and the
            // hit cannot miss.
            if(target.state[56] == 2) {
               guardBroken = 1;
               target.state[56] = 0;
               target.state[57] = 0;
               armor = -30;
            }

            if(attacker.state[53] == 4) {
               attackBonus = -20;
            } else if(attacker.state[53] == 6 && physical == 1) {
               attackBonus = 20;
            }

            if(target.state[53] == 5) {
               defenseBonus = -20;
            } else if(target.state[53] == 7 && physical == 1) {
               defenseBonus = 20;
            }

            if(this.world.fieldEffect == 21 && physical == 0 && attacker.stats[12] > 2) {
               attackBonus = -20;
            } else if(this.world.fieldEffect == 22 && physical == 0 && attacker.stats[12] <= 2) {
               defenseBonus = 20;
            }

            if(attacker.pendingAction == -3) {
               attackBonus = 25;
            }

            if(this.world.lockedTurn) {
               attackBonus = 30;
            }

            // Each bonus rule replaces the earlier value instead of adding to it, so the last
            // matching rule wins.
            damage = base * (100 + attackBonus) / 100;
            int defenseValue = armor * (100 + defenseBonus) / 100;
            if(target.state[56] != 2) {
               // Reduction percent = armor * 100 / (2 * armor + 20 * attackerLevel + 200) + 7 *
               // levelGap, with levelGap floored at -1 and the result kept within 0-85. Armor 40
               // with attacker level 10 and target level 8 gives 4000 / 480 = 8, minus 7 = 1, so
               // 110 becomes 108.
               int levelGap = target.state[5] - attacker.state[5];
               if(levelGap <= -1) {
                  levelGap = -1;
               }

               int reduction = defenseValue * 100 / (defenseValue * 2 + 20 * attacker.state[5] + 200) + levelGap * 7;
               if(reduction > 85) {
                  reduction = 85;
               }

               if(reduction < 0) {
                  reduction = 0;
               }

               damage = damage * (100 - reduction) / 100;
            }

            // A special attack deals 150% and counts as critical. With comboResult set it fells
            // the target outright, since the cap is reported as damage against 1 hp.
            if(this.world.useSpecial) {
               if(this.world.comboResult == 0) {
                  damage = damage * 150 / 100;
                  target.hitFlag = 1;
                  if(target.state[56] == 2) {
                     guardBroken = 1;
                     target.state[56] = 0;
                     target.state[57] = 0;
                  }
               } else {
                  target.hp[0] = 1;
                  damage = target.hp[2];
               }
            } else if(damage <= 0) {
               damage = 1;
            } else if(damage > 0) {
               if(target.state[56] == 2) {
                  guardBroken = 1;
                  target.state[56] = 0;
                  target.state[57] = 0;
               }

               // Crit chance = attack[3] / (10 + level / 10) + countItems(4) / 2, capped at 60.
               // For example, 120 / 11 + 4 = 14. A crit adds 50% and sets hitFlag.
               int critChance = attack[3] / (10 + attacker.state[5] / 10) + this.world.game.renderer.countItems(4) / 2;
               if(critChance > 60) {
                  critChance = 60;
               }

               if(this.world.randomInRange(1, 100) <= critChance) {
                  damage = damage * 150 / 100;
                  target.hitFlag = 1;
               }

               // Damage then gains 20% per skill[1] step, plus a variance of attack[3] / 30
               // percent and a random -15..10 percent. Under field effect 28, damage to slots 0-2
               // is cut to a quarter.
               damage = damage * (100 + skill[1] * 20) / 100 * (100 + (attack[3] / 30 + this.world.randomInRange(-15, 10))) / 100;
               if(this.world.fieldEffect == 28 && target.stats[12] <= 2) {
                  damage = damage * 25 / 100;
               }
            }

            if(damage <= 0) {
               damage = 1;
            }
         }
      } else {
         damage = attack[1] * power / 5;
      }

      if(attacker.pendingAction == -11) {
         damage = this.world.randomInRange(15, 25) * target.hp[2] / 100;
      }

      // Every path is capped at 9999 before the value is stored.
      if(damage > 9999) {
         damage = 9999;
      }

      target.stats[3] = (short)damage;
      int hit = 0;
      // Accuracy roll: 100 + attack[2] / 30, plus 5 per level of advantage (within ±35), minus 5 +
      // defense[2] / 30, kept within 30-95. attack[2] 60, a 2-level lead and defense[2] 90 give
      // 102 + 10 - 8 = 104, capped at 95.
      if(skill[2] != 14 && skill[2] != 4 && skill[2] != 5 && skill[2] != 6 && skill[2] != 7 && target.state[56] != 2) {
         int accuracy = 100 + attack[2] / 30;
         int levelDiff = (attacker.state[5] - target.state[5]) * 5;
         if(levelDiff < -35) {
            levelDiff = -35;
         } else if(levelDiff > 35) {
            levelDiff = 35;
         }

         int chance = accuracy + levelDiff - (5 + defense[2] / 30);
         if(chance > 95) {
            chance = 95;
         } else if(chance < 30) {
            chance = 30;
         }

         if(this.world.randomInRange(1, 100) <= chance) {
            hit = 1;
         }
      } else {
         hit = 1;
      }

      // Specials, guard breaks, action -11 and the transition sequence always hit.
      if(this.world.useSpecial || guardBroken != 0 || attacker.pendingAction == -11 || this.world.transitionActive) {
         hit = 1;
      }

      // A miss starts the miss label through retreating and a state[46] countdown of 6.
      if(hit == 0) {
         target.retreating = true;
         target.state[46] = 6;
      }

      if(hit > 0) {
         // Hits on slots 0-2 from skills that are neither kind 6/7 nor flagged in skill[21] fill
         // the battlefield gauge by damage * 30 / cap, at least 1 and to a total of at most 100.
         // 500 damage on a cap of 1000 adds 15.
         if(skill[2] != 6 && skill[2] != 7 && skill[21] != 1 && target.stats[12] <= 2) {
            int gain = damage * 30 / target.hp[2];
            if(gain == 0) {
               gain = 1;
            }

            this.world.battlefield.count += gain;
            if(this.world.battlefield.count > 100) {
               this.world.battlefield.count = 100;
            }
         }

         this.applyStatusEffect(target, attacker, skill);
      }

      return (byte)hit;
   }

   /**
    * Effects 1-3 go into state[56] for 3 turns, but only if the target has none and rollChance(50
    * + resist) passes. Effects 4-7 always go into state[53] for 3 turns and cancel the pending
    * damage. resist is half of countItems(3) for slots 3-5, and -50 for slots 0-2 at difficulty 1.
    */
   private void applyStatusEffect(BattleUnit target, BattleUnit attacker, byte[] skill) {
      this.world.randomInRange(1, 100);
      GameCanvas.lookup(this.world.game.typeTable, skill[0], 7, 0, null, false);
      int resist = 0;
      if(target.stats[12] >= 3) {
         resist = this.world.game.renderer.countItems(3) / 2;
         if(resist <= -50) {
            resist = -50;
         }
      } else if(this.world.difficultyLevel == 1) {
         resist = -50;
      }

      if(skill[5] > 0 && skill[5] < 4 && target.state[56] == 0 && this.world.rollChance(50 + resist)) {
         target.state[46] = 7;
         target.state[56] = skill[5];
         target.state[57] = 3;
      } else if(skill[5] >= 4 && skill[5] <= 7) {
         target.stats[3] = 0;
         target.state[46] = 7;
         target.state[53] = skill[5];
         target.state[54] = 3;
      }

   }

   /**
    * Reads the flag word of frame frame in animation anim and, by mode, loads speedFactor (0), the
    * attack area offsets (1) or the body box (2). It returns 1, 2 or 4 for what was loaded, and 0
    * for nothing. The attack offsets are zeroed first, so mode 0 and mode 2 calls clear them too.
    */
   int loadFrameData(int anim, int frame, int mode) {
      this.effectOffsets[3] = 0;
      this.effectOffsets[2] = 0;
      this.effectOffsets[1] = 0;
      this.effectOffsets[0] = 0;
      int info = this.world.game.getSpriteFlag(this.frames[anim][frame]);
      if(info != -1) {
         byte flags = 0;
         switch(mode) {
         case 0:
            this.speedFactor = (byte)(info >> 26 & 15);
            flags = 1;
            break;
         case 1:
            int offsets = this.world.game.getSectionValue(info >> 13 & 8191);
            if(offsets != 0) {
               // Each packed byte carries a 128 bias: 112 becomes -16 and 200 becomes 72. The
               // casts give the same result as subtracting 128 from a value in 0-255.
               this.effectOffsets[0] = (byte)((byte)(offsets >> 24 & 255) - 128);
               this.effectOffsets[1] = (byte)((byte)(offsets >> 16 & 255) - 128);
               this.effectOffsets[2] = (byte)((byte)(offsets >> 8 & 255) - 128);
               this.effectOffsets[3] = (byte)((byte)(offsets & 255) - 128);
               flags |= 2;
            }
            break;
         case 2:
            int box = this.world.game.getSectionValue(info & 8191);
            if(box != 0) {
               this.hitBox[0] = (byte)((byte)(box >> 24 & 255) - 128);
               this.hitBox[1] = (byte)((byte)(box >> 16 & 255) - 128);
               this.hitBox[2] = (byte)((byte)(box >> 8 & 255) - 128);
               this.hitBox[3] = (byte)((byte)(box & 255) - 128);
               flags |= 4;
            }
            break;
         default:
            break;
         }

         return flags;
      }

      return 0;
   }

   /**
    * Moves distance in direction dir if findBlocker finds nothing there, setting the matching
    * animation (dir + 4 * mode, plus 8 for state[13] units in moveMode 1) and the tile bytes.
    * Otherwise nothing changes.
    */
   void moveTowards(int distance, int dir) {
      short[] next = this.world.tileAtDirection(this.stats[0], this.stats[1], distance, dir);
      short nextX = next[0];
      short nextY = next[1];
      if(this.world.findBlocker(nextX, nextY, this.animState >> 16 & 255, this.animState >> 24 & 255, this, true, null, 3) == null) {
         this.state[7] = (byte)(dir + this.state[10] * 4);
         if(GameScreen2.moveMode == 1 && this.state[13] == 1 && this.world.sceneMode != 2) {
            this.state[7] = (byte)(this.state[7] + 8);
         }

         this.stats[0] = nextX;
         this.stats[1] = nextY;
         short[] tile = this.world.toScreenCoords(this.stats[0], this.stats[1], null, true);
         this.state[0] = (byte)tile[0];
         this.state[1] = (byte)tile[1];
      }

   }

   /**
    * Sets world.leftSide, which updateTargets reads to choose the side for whole-side skills. For
    * a slot 0-2 user it is true only for kind or effect 6/7; for a slot 3-5 user only for other
    * skills. Kind-6/7 skills therefore mark the user's side, and other skills the opposite side.
    * battleFlagA is cleared for odd kinds up to 11 when skill[13] is 3.
    */
   void updateFlags(byte[] skill) {
      this.world.battleFlagA = true;
      this.world.leftSide = true;
      if(this.stats[12] <= 2) {
         if(skill[2] != 6 && skill[2] != 7 && skill[5] != 6 && skill[5] != 7) {
            this.world.leftSide = false;
         }
      } else {
         this.world.leftSide = false;
         if(skill[2] != 6 && skill[2] != 7 && skill[5] != 6 && skill[5] != 7) {
            this.world.leftSide = true;
         }
      }

      if(this.isOddLow(skill[2]) && skill[13] == 3) {
         this.world.battleFlagA = false;
      }

   }

   /**
    * Commits an action: resets menu and turn state, works out where the unit walks to, marks
    * targets and charges MP. It sets routine 0 last, so runStateMachine starts with chooseAction.
    * Negative actions leave actionKind unchanged.
    */
   protected void executeTurn(byte action, int targetSlot, byte[] skill, boolean keep) {
      if(action >= 0) {
         this.actionKind = action;
      }

      GameScreen.listCursor = 0;
      GameScreen.selectionFlag = 0;
      GameScreen.chosenCommand = -1;
      GameScreen.statusMessage = "";
      this.world.eventQueued = false;
      this.world.lastSide = (byte)this.stats[12];
      this.keepTurn = keep;
      this.updateFlags(skill);
      this.pendingAction = action;
      // During lastEvent 4-8, a slot 3-5 action sets resultState 1 if it is a basic attack, a
      // confused turn, or a skill whose skill[6] + 4 differs from the event.
      if(this.world.lastEvent >= 4 && this.world.lastEvent <= 8 && this.stats[12] > 2 && this.pendingAction > -4) {
         if(this.pendingAction != -2 && this.state[56] != 3) {
            if(skill[6] + 4 != this.world.lastEvent) {
               this.world.resultState = 1;
            }
         } else {
            this.world.resultState = 1;
         }
      }

      // homeX and homeY are this slot's resting spot, and targetY starts there too.
      this.homeX = this.world.slotPositions[this.stats[12]][0];
      this.targetY = this.homeY = this.world.slotPositions[this.stats[12]][1];
      // a confused unit strikes a random living unit of another slot
      if(this.state[56] == 3 && this.pendingAction > -4) {
         this.pendingAction = -3;
         int side;
         if(this.stats[12] <= 2) {
            if(this.world.rollChance(60)) {
               side = 0;
            } else {
               side = 1;
            }

            // When the chosen list has no living unit outside this slot, the pick switches to the
            // other list.
            if(!this.hasOtherAlive(this.world.enemyField.effects, this.stats[12])) {
               side = 0;
            }
         } else {
            if(this.world.rollChance(60)) {
               side = 1;
            } else {
               side = 0;
            }

            if(!this.hasOtherAlive(this.world.allyUnits, this.stats[12])) {
               side = 1;
            }
         }

         int last;
         int index;
         Vector units;
         if(side == 0) {
            last = this.world.allyUnits.size() - 1;
            index = this.world.randomInRange(0, last);
            units = this.world.allyUnits;
         } else {
            last = this.world.enemyField.effects.size() - 1;
            index = this.world.randomInRange(0, last);
            units = this.world.enemyField.effects;
         }

         boolean searching = true;

         // Walks forward from the random index, wrapping around, to the first living unit in
         // another slot.
         while(searching) {
            if(!((Creature)units.elementAt(index)).isDead() && ((Creature)units.elementAt(index)).stats[12] != this.stats[12]) {
               searching = false;
               continue;
            }

            ++index;
            if(index > last) {
               index = 0;
            }
         }

         targetSlot = ((Creature)units.elementAt(index)).stats[12];
         // Action -3 resolves to skill entry 55 through selectFrames.
         skill = this.world.battlefield.selectFrames(this);
         this.updateFlags(skill);
      }

      // A slot 3-5 skill with animation mode 6 or 7 that stays in place (skill[9] 85) shows a
      // particle: effect 3 for level-0 skills, effect 4 otherwise.
      if((skill[11] == 6 || skill[11] == 7) && !this.world.blocked && this.stats[12] > 2 && skill[9] == 85) {
         int effect = 4;
         if(this.world.dataTable[skill[0]][0] == 0) {
            effect = 3;
         }

         this.world.addParticle(2, effect, this.stats[0] + this.world.cameraBox[6], this.stats[1] + this.world.cameraBox[7], 0, 0, 0, 0, -1);
      }

      // Approaching skills (skill[9] 84) stop spacing px in front of the target. -1 aims at slot 4
      // or slot 1 depending on side, -2 the other way round, and a real slot uses that slot's x
      // and y. Slot 1 at x 60 gives 109 for a slot 3-5 attacker. Other skills stay home.
      if(targetSlot == -1) {
         if(skill[9] == 84) {
            if(this.stats[12] < 3) {
               this.targetX = (short)(this.world.slotPositions[4][0] - spacing);
            } else {
               this.targetX = (short)(this.world.slotPositions[1][0] + spacing);
            }
         } else {
            this.targetX = this.homeX;
         }
      } else if(targetSlot == -2) {
         if(skill[9] == 84) {
            if(this.stats[12] < 3) {
               this.targetX = (short)(this.world.slotPositions[1][0] - spacing);
            } else {
               this.targetX = (short)(this.world.slotPositions[4][0] + spacing);
            }
         } else {
            this.targetX = this.homeX;
         }
      } else if(skill[9] == 84) {
         if(this.stats[12] < 3) {
            this.targetX = (short)(this.world.slotPositions[targetSlot][0] - spacing);
         } else {
            this.targetX = (short)(this.world.slotPositions[targetSlot][0] + spacing);
         }

         this.targetY = this.world.slotPositions[targetSlot][1];
      } else {
         this.targetX = this.homeX;
         this.targetY = this.homeY;
      }

      if(skill[2] == 12) {
         this.hasBonus = true;
      }

      this.world.cursorSlot = (byte)targetSlot;
      // MP is charged only to slot 3-5 users acting from a table row with skill[21] 0, and not
      // under noRetreat or a skillId override. Skills with skill[21] 1 skip the cost but still
      // advance the level tick.
      if(this.stats[12] >= 3 && action > -1 && skill[21] == 0) {
         int cost = this.computeMpCost(this.state[5], skill[4], skill[6]);
         if(!this.world.noRetreat && this.skillId == -1) {
            this.hp[1] -= cost;
            this.world.advanceLevelTick(skill[0]);
         }
      } else if(this.stats[12] >= 3 && skill[21] == 1) {
         this.world.advanceLevelTick(skill[0]);
      }

      if(skill[2] == 14) {
         Inventory.multiplier -= skill[3] * 200;
      }

      // A skill[21] 1 skill used by slots 3-5 empties the battlefield gauge under the same
      // conditions.
      if(this.world.activeSlot > 2 && skill[21] == 1 && !this.world.noRetreat && this.skillId == -1 && !this.world.noDrop) {
         this.world.battlefield.count = 0;
      }

      this.updateTargets(targetSlot, (byte)this.stats[12]);
      this.routine = 0;
   }

   /**
    * True if any unit in units is outside slot, shown and above 0 hp.
    */
   private boolean hasOtherAlive(Vector units, short slot) {
      boolean found = false;

      for(int i = 0; i < units.size(); ++i) {
         Creature unit = (Creature)units.elementAt(i);
         if(unit.stats[12] != slot && unit.state[7] != -1 && unit.hp[0] > 0) {
            found = true;
         }
      }

      return found;
   }

   /**
    * Clears every unit's state[41] mark, then marks the chosen target with attackerSlot. Negative
    * slots mark a whole side, picked by world.leftSide.
    */
   private void updateTargets(int targetSlot, byte attackerSlot) {
      for(int i = 0; i < this.world.battlefield.effects.size(); ++i) {
         ((Creature)this.world.battlefield.effects.elementAt(i)).state[41] = -1;
      }

      for(int i = 0; i < this.world.enemyField.effects.size(); ++i) {
         ((Creature)this.world.enemyField.effects.elementAt(i)).state[41] = -1;
      }

      if(targetSlot > -1 && targetSlot < 3) {
         Creature unit = this.world.game.renderer.creatureInSlot(targetSlot, this.world.enemyField);
         if(unit == null) {
            return;
         }

         unit.state[41] = attackerSlot;
      } else if(targetSlot >= 3) {
         this.world.game.renderer.creatureInSlot(targetSlot, this.world.battlefield).state[41] = attackerSlot;
      } else if(!this.world.leftSide) {
         for(int i = 0; i < this.world.battlefield.effects.size(); ++i) {
            ((Creature)this.world.battlefield.effects.elementAt(i)).state[41] = attackerSlot;
         }
      } else {
         for(int i = 0; i < this.world.enemyField.effects.size(); ++i) {
            ((Creature)this.world.enemyField.effects.elementAt(i)).state[41] = attackerSlot;
         }
      }

   }

   /**
    * Cost is baseCost + level / 3, doubled under field effect 26 except for kind 4, and a base of
    * 0 stays 0. Base 8 at level 30 gives 18, or 36 when doubled.
    */
   public int computeMpCost(int level, int baseCost, int kind) {
      if(baseCost == 0) {
         return baseCost;
      } else {
         int cost = baseCost + level / 3;
         if(this.world.fieldEffect == 26 && kind != 4) {
            cost *= 2;
         }

         return cost;
      }
   }

   /**
    * Draws a bar with stepped black ends, a white frame and a black track, then fills (width - 4)
    * * value / max pixels in color. Width 44, value 30 and max 120 fill 10 pixels.
    */
   public void drawBar(Graphics graphics, int x, int y, int width, int value, int max, int color) {
      graphics.setColor(0);

      for(int i = 0; i < 3; ++i) {
         graphics.fillRect(x + i, y + 2 - i, width - i * 2, 2 + i * 2);
      }

      graphics.setColor(16777215);
      graphics.fillRect(x + 1, y + 2, width - 2, 2);
      graphics.fillRect(x + 1 + 1, y + 2 - 1, width - 4, 4);
      graphics.setColor(0);
      graphics.fillRect(x + 1 + 1, y + 2, width - 4, 2);
      graphics.setColor(color);
      graphics.fillRect(x + 1 + 1, y + 2, (width - 4) * value / max, 2);
   }

   /**
    * Battle choreography for the acting unit, one step per tick while pendingAction is set.
    * routine selects the phase: 0 chooses, 2 walks in, 5 starts the skill animation or finishes, 8
    * fires hit frames and launches the effect, 12 waits and decides counters or combos, and 11
    * walks back. Routines 1, 3 and 13 run the two-unit combo, 15 a transformation, and 16-23 the
    * transition sequence. Routines without a case, such as 9, 24 and 30, do nothing here.
    */
   public void runStateMachine() {
      if(this.pendingAction == -1) {
         return;
      }

      // lastFrame is read before the switch, so every phase compares against the animation that
      // was current at the start of the tick.
      int lastFrame = this.frames[this.state[7]].length - 1;
      byte[] skill = this.selectFrames(this);

      switch(this.routine) {
      case 0:
         this.chooseAction(skill);
         break;
      case 1:
         // Bit 2 from loadFrameData mode 1 marks a frame with an attack area, which becomes a box
         // around stats[0],[1] and is struck.
         if((this.loadFrameData(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
            short[] area = new short[]{0, 0, 0, 0};
            area[0] = (short)(this.effectOffsets[0] + this.stats[0]);
            area[1] = (short)(this.effectOffsets[1] + this.stats[1]);
            area[2] = (short)(this.effectOffsets[2] + this.stats[0]);
            area[3] = (short)(this.effectOffsets[3] + this.stats[1]);
            this.strikeInArea(area, 3);
         }

         // The combo helper finishes by moving off-screen into slot 6 and sending the active unit
         // to routine 11 to walk home.
         if(this.state[6] == lastFrame) {
            this.routine = -1;
            this.state[7] = -1;
            this.pendingAction = -1;
            this.stats[0] = -3000;
            this.stats[1] = -3000;
            this.stats[12] = 6;
            this.world.game.renderer.creatureInSlot(this.world.activeSlot, this.world.battlefield).routine = 11;
            if(this.world.useSpecial) {
               this.world.game.setOverlayMode(0);
               this.world.resultShown = true;
               this.world.useSpecial = false;
            }
         }
         break;
      case 2:
         // On arrival the unit snaps to its target spot.
         if(this.state[6] == lastFrame) {
            this.stats[0] = this.targetX;
            this.stats[1] = this.targetY;
            this.routine = 5;
         }
         break;
      case 3:
         // Three frames before the end, the helper rolls the combo finish with stats[9] / 30
         // percent, or takes it when forced. At the end it moves on to the finishing hit in
         // routine 1.
         if(this.state[6] == lastFrame - 3 && this.world.queuedEvent) {
            this.world.queuedEvent = false;
            this.world.game.renderer.creatureInSlot(this.world.pickedIndex, this.world.enemyField);
            if(this.world.rollChance(this.stats[9] / 30)) {
               this.world.comboResult = 1;
            } else {
               this.world.comboResult = 0;
            }

            if(this.world.forceSpecial) {
               this.world.forceSpecial = false;
               this.world.comboResult = 1;
            }

            if(this.world.comboResult == 1) {
               GameScreen.statusLine = this.world.strings[28];
            }
         }

         if(this.state[6] == lastFrame) {
            this.routine = 1;
            this.assignRoutine(0, 0, 13);
         }
         break;
      case 4:
         --this.world.stepTimer;
         if(this.world.stepTimer == 0) {
            this.routine = 8;
         }
         break;
      case 5:
         this.world.redrawFlags = 2;
         // On the first pass, action -10 plays animation 10 and parks in routine 9; any other
         // action starts animation skill[11], followed by routine 8. On the second pass, after
         // walking home, the turn ends.
         if(this.pendingAction == -10 && this.actionStarted == 0) {
            this.clearStatusFlags();
            this.actionStarted = 1;
            this.assignRoutine(0, 0, 10);
            this.routine = 9;
            break;
         }

         if(this.actionStarted == 0) {
            this.assignRoutine(0, 0, skill[11]);
            this.routine = 8;
            this.actionStarted = 1;
            break;
         }

         this.finishTurn(this);
         break;
      case 6:
         if((this.loadFrameData(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
            short[] area = new short[]{0, 0, 0, 0};
            area[0] = (short)(this.effectOffsets[0] + this.stats[0]);
            area[1] = (short)(this.effectOffsets[1] + this.stats[1]);
            area[2] = (short)(this.effectOffsets[2] + this.stats[0]);
            area[3] = (short)(this.effectOffsets[3] + this.stats[1]);
            this.strikeInArea(area, 3);
         }

         // A paused unit only replays its hit frames, and resumes when the animation ends.
         if(this.paused) {
            if(this.state[6] == lastFrame) {
               this.moved = false;
               this.paused = false;
            }

            return;
         }

         if(this.state[6] == lastFrame) {
            this.assignRoutine(0, 0, 0);
            if(this.world.useSpecial) {
               this.assignRoutine(0, 0, 13);
               this.routine = 1;
               break;
            }

            this.routine = 11;
         }
         break;
      case 8:
         if((this.loadFrameData(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
            short[] area = new short[]{0, 0, 0, 0};
            area[0] = (short)(this.effectOffsets[0] + this.stats[0]);
            area[1] = (short)(this.effectOffsets[1] + this.stats[1]);
            area[2] = (short)(this.effectOffsets[2] + this.stats[0]);
            area[3] = (short)(this.effectOffsets[3] + this.stats[1]);
            this.strikeInArea(area, 3);
         }

         // skill[10] sets how many frames before the end the effect fires.
         if(this.state[6] == lastFrame - skill[10]) {
            if(this.world.transitionActive) {
               GameScreen.statusLine = "";

               for(int i = 0; i < this.world.enemyField.effects.size(); ++i) {
                  Creature unit = (Creature)this.world.enemyField.effects.elementAt(i);
                  if(!unit.isDead()) {
                     unit.offsetY = (byte)(-GameCanvas.canvasHeight / 4);
                     unit.assignRoutine(0, 0, 10);
                  }
               }

               this.routine = 16;
               break;
            }

            this.world.prepareSkillEffect(this, false, skill);
            this.assignRoutine(0, 0, 0);
            this.world.stepTimer = 0;
            // The wait for routine 12 is the cursor sprite's animation length plus one, times this
            // unit's ticks per frame; 6 frames at 3 ticks give 21.
            this.animLength = (short)(this.world.cursorSprite.frames[this.world.cursorSprite.state[7]].length + 1);
            int ticksPerFrame = (this.animState & 15) * this.speedFactor;
            if(ticksPerFrame > 1) {
               this.animLength *= ticksPerFrame;
            }

            this.routine = 12;
         }
         break;
      case 11:
         if(this.state[6] != lastFrame && this.waiting) {
            break;
         }

         this.releaseDead();
         this.waiting = false;
         this.targetX = this.homeX;
         this.targetY = this.homeY;
         this.actionStarted = 1;
         this.stats[0] = this.targetX;
         this.stats[1] = this.targetY;
         this.assignRoutine(0, 0, 0);
         this.routine = 5;
         this.world.mapView.curtainClosing = false;
         if(skill[5] == 23) {
            this.world.game.renderer.recalculatePartyStats(-1);
         }
         break;
      case 12:
         ++this.world.stepTimer;
         // Waits until the effect time has passed, the hit flash and state[49] have run out, and
         // no floating text is left.
         if(this.world.stepTimer > this.animLength && this.state[43] == 0 && this.state[49] == 0 && this.world.textList.size() == 0) {
            this.world.stepTimer = 0;
            this.skillStage = 0;
            this.world.cursorSprite.moved = false;
            if(skill[5] >= 6 && skill[5] <= 7 && this.stats[12] >= 3) {
               ((GameScreen)this.world.menuList.elementAt(0)).addToQueue(1, skill[5]);
            }

            if(skill[5] >= 21 && skill[5] <= 29) {
               this.applyBattleEvent(skill[5], skill[0]);
            }

            // the attacked unit may counter once
            if(!this.world.eventQueued && this.pendingAction == -2 && this.stats[12] >= 3 && this.stats[12] <= 5) {
               this.world.eventQueued = true;
               Creature picked = this.world.game.renderer.creatureInSlot(this.world.pickedUnit, this.world.enemyField);
               if(this.world.rollChance(Math.min(this.stats[9] / 10, 50)) && !picked.isDead()) {
                  this.assignRoutine(0, 0, skill[11] + 1);
                  this.clearPending();
                  this.routine = 8;
                  break;
               }
            }

            // A single-target attack by slots 3-5 on slots 0-2 may start a combo. This needs a
            // second party member and an opposing unit (the picked one, or a random one) that
            // passes isLowHealth. rollChance is given 40% scaled up by countItems(2) / 3 percent,
            // so 30 items give 44.
            if(this.pendingAction != -11 && !this.world.cancelTurn && !this.world.useSpecial && this.stats[12] >= 3 && this.stats[12] <= 5 && skill[2] != 6 && skill[2] != 7 && skill[5] != 6 && skill[5] != 7 && (skill[5] < 21 || skill[5] > 29) && this.world.cursorSlot <= 2 && !this.world.noRetreat) {
               if(this.world.partyIds[this.world.partyIds.length - 2] == 0) {
                  this.routine = 11;
                  if(this.waiting) {
                     this.assignRoutine(0, 0, 9);
                  }
                  break;
               }

               Creature partner;
               if(this.world.pickedUnit == -1) {
                  int index = this.world.randomInRange(0, this.world.enemyField.effects.size() - 1);
                  partner = (Creature)this.world.enemyField.effects.elementAt(index);
                  if(!partner.isLowHealth()) {
                     this.routine = 11;
                     if(this.waiting) {
                        this.assignRoutine(0, 0, 9);
                     }
                     break;
                  }
               } else {
                  partner = this.world.game.renderer.creatureInSlot(this.world.pickedUnit, this.world.enemyField);
                  if(!partner.isLowHealth()) {
                     this.routine = 11;
                     if(this.waiting) {
                        this.assignRoutine(0, 0, 9);
                     }
                     break;
                  }
               }

               // On success, the helper (second-last party id) is placed spacing px to the right
               // of the partner, and routine 13 waits for the intro particle.
               if(this.world.rollChance(40 * (100 + this.world.game.renderer.countItems(2) / 3) / 100) || this.world.forceSpecial) {
                  this.world.flashCounter = 40;
                  this.state[43] = 0;
                  this.state[49] = 0;
                  this.world.useSpecial = true;
                  this.world.game.setOverlayMode(1);
                  this.world.resultShown = false;
                  this.world.pickedIndex = (byte)partner.stats[12];
                  this.clearPending();
                  this.routine = 13;
                  if(this.world.lastEvent == 1) {
                     this.world.resultState = 2;
                  }

                  Creature helper = this.world.game.renderer.findCreature(this.world.partyIds[this.world.partyIds.length - 2], this.world.battlefield);
                  int effect = 9 + helper.state[20];
                  int cx = GameCanvas.canvasWidth / 2;
                  this.world.addParticle(4, effect, cx, GameCanvas.canvasHeight / 2 - 30, 1, 0, 0, 0, -1);
                  this.world.particleKind = 4;
                  this.world.particleSub = (byte)(9 + helper.state[20]);
                  helper.stats[12] = this.stats[12];
                  helper.stats[0] = (short)(partner.stats[0] + spacing);
                  helper.stats[1] = partner.stats[1];
                  helper.state[7] = -1;
                  break;
               }
            }

            // By default the unit walks home in routine 11, using return animation 9 if it had
            // walked in.
            this.routine = 11;
            if(this.waiting) {
               this.assignRoutine(0, 0, 9);
            }
         }
         break;
      case 13:
         // Once the intro particle is gone, the helper starts its combo attack in routine 3 and
         // this unit parks in routine 24.
         if(this.world.removeParticleIfMatch(this.world.particleKind, this.world.particleSub)) {
            Creature helper = this.world.game.renderer.findCreature(this.world.partyIds[this.world.partyIds.length - 2], this.world.battlefield);
            helper.stats[12] = this.stats[12];
            helper.assignRoutine(0, 0, 12);
            helper.pendingAction = -2;
            helper.routine = 3;
            this.routine = 24;
         }
         break;
      case 14:
         ++this.world.stepTimer;
         if(this.world.stepTimer > this.animLength) {
            this.assignRoutine(0, 0, 0);
            this.endTurn();
         }
         break;
      case 15:
         if(this.state[6] == lastFrame) {
            // The new sprite comes from world.paths[1][state[37] + 1] and replaces frames and
            // animState before the idle animation starts.
            short sprite = this.world.paths[1][this.state[37] + 1];
            this.frames = this.world.game.shapeTable[sprite];
            this.animState = this.world.game.indexTable[sprite];
            this.updateAnimation(0, 0, 0);
            this.endTurn();
         }
         break;
      case 16:
         // The transition sequence runs as follows. 16 lifts this unit and fades. 17 hides the
         // other slots' allyUnits and starts opposing units 100 px below their slots, rising 20 px
         // per tick. 18 hands over once they are 20 px above. 19-20 play the final strike. 21-22
         // restore positions. 23 lands this unit and ends the turn.
         if(this.state[6] == lastFrame) {
            this.offsetY = (byte)(-GameCanvas.canvasHeight / 4);
            this.assignRoutine(0, 0, 18);
            int cx = GameCanvas.canvasWidth / 2;
            this.world.addParticle(6, 3, cx, GameCanvas.canvasHeight / 2, 0, 0, 0, 0, -1);
            this.world.removeParticles(6, 2);
            this.world.setFade(80, 3, 1, false);
            ++this.routine;
         }
         break;
      case 17:
         if(this.state[6] == lastFrame) {
            for(int i = 0; i < this.world.allyUnits.size(); ++i) {
               Creature unit = (Creature)this.world.allyUnits.elementAt(i);
               if(unit.stats[12] != this.stats[12]) {
                  unit.isRecovering = true;
               }
            }

            for(int i = 0; i < this.world.enemyField.effects.size(); ++i) {
               Creature unit = (Creature)this.world.enemyField.effects.elementAt(i);
               if(!unit.isDead()) {
                  unit.offsetY = -20;
                  if(unit.state[37] == 16) {
                     this.world.game.specialPose = true;
                     unit.stats[0] = this.world.slotPositions[unit.stats[12]][0];
                  } else {
                     unit.stats[0] = (short)(GameCanvas.canvasWidth * 3 / 4);
                  }

                  unit.stats[1] = (short)(this.world.slotPositions[unit.stats[12]][1] - unit.offsetY * 5);
                  unit.routine = 18;
                  unit.pendingAction = 0;
               }
            }

            this.world.setFade(160, 3, 1, true);
            this.routine = 30;
         }
         break;
      case 18:
         // Starting 100 px below and moving -20 per tick, the unit reaches slot y - 20 after six
         // ticks. The test needs equality, so the start offset must stay a multiple of offsetY.
         if(this.stats[1] == this.world.slotPositions[this.stats[12]][1] + this.offsetY) {
            this.routine = 0;
            this.pendingAction = -1;
            this.offsetY = 0;
            Creature lead = this.world.game.renderer.creatureInSlot(this.world.activeSlot, this.world.battlefield);
            lead.routine = 19;
            lead.offsetY = -20;
            lead.stats[0] = (short)(GameCanvas.canvasWidth * 3 / 4);
            lead.stats[1] = (short)(this.world.slotPositions[4][1] - lead.offsetY * 5);
         }
         break;
      case 19:
         if(this.stats[1] <= this.world.slotPositions[4][1] + this.offsetY) {
            this.offsetY = 0;
            this.assignRoutine(0, 0, 20);
            this.world.effectTimer = 0;
            this.world.victoryEffect = true;
            this.world.effectMode = 1;
            this.world.stepTimer = 0;
            this.animLength = (short)(this.frames[this.state[7]].length + 1);
            int ticksPerFrame = (this.animState & 15) * this.speedFactor;
            if(ticksPerFrame > 1) {
               this.animLength *= ticksPerFrame;
            }

            ++this.routine;
            int cx = GameCanvas.canvasWidth / 2;
            this.world.addParticle(6, 6, cx, GameCanvas.canvasHeight / 2, 2, 0, 0, 0, -1);
         }
         break;
      case 20:
         if((this.loadFrameData(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
            short[] area = new short[]{0, 0, 0, 0};
            area[0] = (short)(this.effectOffsets[0] + this.stats[0]);
            area[1] = (short)(this.effectOffsets[1] + this.stats[1]);
            area[2] = (short)(this.effectOffsets[2] + this.stats[0]);
            area[3] = (short)(this.effectOffsets[3] + this.stats[1]);
            this.strikeInArea(area, 3);
         }

         ++this.world.stepTimer;
         // Two ticks before the strike animation ends, the shown opposing units drop with
         // animation 10. At the end the effect stops and routine 21 follows.
         if(this.world.stepTimer == this.animLength - 2) {
            for(int i = 0; i < this.world.enemyField.effects.size(); ++i) {
               Creature unit = (Creature)this.world.enemyField.effects.elementAt(i);
               if(unit.state[7] != -1) {
                  unit.offsetY = (byte)(GameCanvas.canvasHeight / 5);
                  unit.assignRoutine(0, 0, 10);
               }
            }
            break;
         }

         if(this.world.stepTimer == this.animLength) {
            this.world.effectTimer = 0;
            this.world.victoryEffect = false;
            this.assignRoutine(0, 0, 19);
            ++this.routine;
            this.world.removeParticles(6, 5);
         }
         break;
      case 21:
         if(this.state[6] == lastFrame) {
            this.world.hitTally = 0;
            this.offsetY = (byte)(GameCanvas.canvasHeight / 5);
            this.assignRoutine(0, 0, 18);
            this.world.setFade(80, 3, 0, false);
            ++this.routine;
         }
         break;
      case 22:
         if(this.state[6] == lastFrame) {
            for(int i = 0; i < this.world.enemyField.effects.size(); ++i) {
               Creature unit = (Creature)this.world.enemyField.effects.elementAt(i);
               if(unit.state[7] != -1) {
                  unit.offsetY = 0;
                  unit.stats[0] = this.world.slotPositions[unit.stats[12]][0];
                  unit.stats[1] = this.world.slotPositions[unit.stats[12]][1];
                  unit.assignRoutine(0, 0, 0);
               }
            }

            for(int i = 0; i < this.world.allyUnits.size(); ++i) {
               ((Creature)this.world.allyUnits.elementAt(i)).isRecovering = false;
            }

            // Starts 150 px above its slot and descends 30 px per tick, landing after 5 ticks in
            // routine 23.
            this.offsetY = 30;
            this.stats[0] = this.world.slotPositions[this.stats[12]][0];
            this.stats[1] = (short)(this.world.slotPositions[this.stats[12]][1] - this.offsetY * 5);
            this.world.setFade(160, 3, 0, true);
            this.world.removeParticles(-1, 0);
            this.world.effectMode = -1;
            ++this.routine;
         }
         break;
      case 23:
         if(this.stats[1] >= this.world.slotPositions[this.stats[12]][1]) {
            this.world.transitionActive = false;
            this.offsetY = 0;
            this.assignRoutine(0, 0, 0);
            this.stats[1] = this.world.slotPositions[this.stats[12]][1];
            this.releaseDead();
            this.finishTurn(this);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Hides fallen enemyField units, with a particle at their position. Fallen allyUnits go to
    * animation 11, so they stay drawn but cannot be hit.
    */
   private void releaseDead() {
      for(int i = 0; i < this.world.enemyField.effects.size(); ++i) {
         Creature unit = (Creature)this.world.enemyField.effects.elementAt(i);
         if(unit.isDead() && unit.state[7] != -1) {
            unit.state[7] = -1;
            this.world.addParticle(1, 0, unit.stats[0] + this.world.cameraBox[6], unit.stats[1] + this.world.cameraBox[7], 0, 0, 0, 0, -1);
         }
      }

      for(int i = 0; i < this.world.allyUnits.size(); ++i) {
         Creature unit = (Creature)this.world.allyUnits.elementAt(i);
         if(unit.isDead()) {
            unit.state[7] = 11;
         }
      }

   }

   /**
    * Clears the hit tally, sets unit to idle, releases the cursor and ends the unit's turn.
    */
   private void finishTurn(BattleUnit unit) {
      this.world.hitTally = 0;
      unit.assignRoutine(0, 0, 0);
      this.world.cursorState = -1;
      unit.endTurn();
      if(this.world.turnEndFlag) {
         this.world.turnEndFlag = false;
      }

   }

   /**
    * Resets results and last-hit markers on enemyField units, so a counter or combo can hit them
    * again with the same animation frame.
    */
   private void clearPending() {
      for(int i = 0; i < this.world.enemyField.effects.size(); ++i) {
         Creature unit = (Creature)this.world.enemyField.effects.elementAt(i);
         unit.actionResult = -1;
         unit.state[51] = -1;
         unit.state[52] = -1;
      }

   }

   /**
    * Maps skill[9] to the opening phase: 84 walks in (animation 8, routine 2), 85 acts in place,
    * and 86 also starts the transition sequence. Kind 12 switches to the transformation in routine
    * 15, and a cancelled turn to the one-tick wait in routine 4; these later checks override the
    * earlier choice.
    */
   private void chooseAction(byte[] skill) {
      if(skill[9] == 84) {
         this.assignRoutine(0, 0, 8);
         this.routine = 2;
         this.waiting = true;
      } else if(skill[9] == 85) {
         this.waiting = false;
         this.routine = 5;
      } else if(skill[9] == 86) {
         this.waiting = false;
         this.routine = 5;
         this.world.transitionActive = true;
         this.world.hitTally = 0;
         this.world.effectMode = 0;
         this.world.addParticle(6, 1, this.world.slotPositions[1][0] + this.world.cameraBox[6], this.world.slotPositions[1][1] + this.world.cameraBox[7], 1, 0, 0, 1, -1);
         this.world.particleKind = 6;
         this.world.particleSub = 1;
      }

      if(skill[2] == 12) {
         this.routine = 15;
         this.assignRoutine(0, 0, 17);
      }

      if(this.world.cancelTurn) {
         this.world.stepTimer = 1;
         this.routine = 4;
      }

      this.prevRoutine = this.routine;
   }

   /**
    * Resets the per-turn world flags and every unit's turn fields. Then it either returns control
    * to the command cursor (keepTurn false, cursorState 0, or -1 for slots 0-2) or sets the active
    * slot to -2.
    */
   protected void endTurn() {
      GameScreen.statusLine = "";
      this.actionStarted = 0;
      this.world.pendingCount = 0;
      this.world.effectMode = 0;
      this.world.pendingSkill = -1;
      if(this.world.pendingReset) {
         this.world.pendingReset = false;
         this.world.removeParticles(6, 2);
      }

      this.world.comboActive = false;
      this.world.noRetreat = false;
      this.world.lockedTurn = false;
      this.world.turnDelay = 1;
      this.world.blocked = false;
      this.world.cancelTurn = false;
      this.resetUnits(this.world.allyUnits);
      this.resetUnits(this.world.enemyField.effects);
      this.world.cursorSprite.actionResult = -1;
      this.world.cursorSprite.inCombat = false;
      this.world.cursorSprite.hitFlag = 0;
      if(!this.keepTurn) {
         this.keepTurn = true;
         this.world.turnDelay = 0;
         this.world.cursorState = 0;
         if(this.stats[12] <= 2) {
            this.world.cursorState = -1;
         }

      } else {
         this.world.activeSlot = -2;
      }
   }

   /**
    * Per-unit turn reset: skill override, target mark, result, crit flag, action and last-hit
    * markers.
    */
   private void resetUnits(Vector units) {
      for(int i = 0; i < units.size(); ++i) {
         Creature unit = (Creature)units.elementAt(i);
         unit.skillId = -1;
         unit.state[41] = -1;
         unit.actionResult = -1;
         unit.hitFlag = 0;
         unit.pendingAction = -1;
         unit.state[51] = -1;
         unit.state[52] = -1;
      }

   }

   /**
    * Stores a box 7 tiles around the unit, clamped to 0 and to the map size. tileSize 16 at x 50
    * gives left 0 and right 162.
    */
   public void updateBounds() {
      this.bounds[0] = (short)Math.max(0, this.stats[0] - 7 * GameScreen2.tileSize[0]);
      this.bounds[1] = (short)Math.max(0, this.stats[1] - 7 * GameScreen2.tileSize[0]);
      this.bounds[2] = (short)Math.min(this.world.cameraBox[8], this.stats[0] + 7 * GameScreen2.tileSize[0]);
      this.bounds[3] = (short)Math.min(this.world.cameraBox[9], this.stats[1] + 7 * GameScreen2.tileSize[0]);
   }
}
