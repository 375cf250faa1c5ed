/*
 * Interprets packed 32-bit script commands for the map and battle screens and runs the scripted
 * set pieces they trigger. runCommands filters each int by trigger kind and phase nibble, then
 * dispatches on an opcode to handlers that decode further bit fields and write into the shared
 * GameScreen2 (state) and GameCanvas (engine) objects. Blocking steps such as camera pans,
 * curtains, waits and minigames loop on advanceFrame until a flag like actorsIdle or hasPendingHit
 * changes; advanceFrame ticks sprites and the camera, repaints and pauses. Branching commands
 * re-enter runCommands with kinds 9, 10 and 11, and enterStage runs the current map's kind 3
 * scripts before loading the next stage.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Each instance is bound to one GameScreen2 in its constructor and reaches the canvas through
 * engine, which is that screen's game field; both references are set once and shared by every
 * method.
 */
public class EventScript
{
    protected GameCanvas engine;
    protected GameScreen2 state;
    /**
     * Per-round arenaStage for minigame kind 1, read as stepKinds[roundCount] in rollMinigameStep;
     * roundCount must stay below 4 to index these four entries.
     */
    protected static final int[] stepKinds = {1, 2, 1, 1};
    /**
     * Same role as stepKinds, for minigame kind 2.
     */
    protected static final int[] stepModes = {2, 2, 0, 0};
    /**
     * Keys for the three lanes of the timing minigame: a lane index 0, 1 or 2 taken from
     * permutations selects KEY_NUM4, KEY_NUM5 or KEY_NUM6 as expectedKey.
     */
    protected static final int[] hitKeys = {Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6};
    /**
     * Reward per cellPhase (0, 1, 2) for a won round when arenaStage is 0, with bonusWeightsAlt
     * used for other stages; winning in phase 1 at stage 0 adds 35 to puzzleReward.
     */
    protected static final int[] bonusWeights = {60, 35, 25};
    protected static final int[] bonusWeightsAlt = {50, 25, 15};
    /**
     * Hit threshold per arenaStage: a round counts as won once hitStreak exceeds this entry. The
     * array is static, raised by initMinigame and reset to 7/2/2 by rollMinigameStep and
     * initMinigame, so its values carry over between minigame runs and between instances.
     */
    protected static final int[] penaltyWeights = {15, 4, 4};
    /**
     * Last frame index of the minigame sprite rows, filled by initMinigame; entry 0 comes from row
     * 0, entries 1 and 2 from row 3, and updateMinigameRow scales them into phase boundaries.
     */
    public int[] stepLimits = {0, 0, 0};
    /**
     * Rows of three lane indices; nextIndex picks a row per round and cellPhase picks the column,
     * so the expected key can change as the round moves through its phases.
     */
    protected int[][] permutations;
    /**
     * Sum of round rewards in the current timing minigame, added to multiplier only when the game
     * was not failed.
     */
    protected int puzzleReward;
    /**
     * Frame counter of the timing minigame; a round starts whenever it is 1 modulo 40, and a lost
     * round sets it to 1000 so both the time check and the puzzleTicks < 900 payout check see the
     * failure.
     */
    protected int puzzleTicks;
    /**
     * Rounds played in the current minigame, used as the index into stepKinds and stepModes.
     */
    protected int roundCount;
    protected int startIndex;
    /**
     * Matching key presses in the current round; compared against penaltyWeights[arenaStage], and
     * set to 30 to force a win when a kind 1 or 2 row runs out.
     */
    protected int hitStreak;
    /**
     * Tile offset from the hero where the round's target is spawned, chosen in rollMinigameStep.
     */
    protected int offsetX;
    protected int offsetY;
    /**
     * Random value 0 to 2 rolled on each frame of a round and added to the hit effect variant.
     */
    protected int pickedIndex;
    protected int nextIndex;
    /**
     * Starts of minigame kinds other than 1 and 2 since the last difficulty reset; once it passes
     * 10 the thresholds and timeLimit return to their base values.
     */
    protected int failures;
    /**
     * Upper bound for puzzleTicks; starts at 80 and grows by 15 on each start of a kind other than
     * 1 or 2.
     */
    protected int timeLimit;
    /**
     * Hit effect offset: 3 when the target was placed at a negative offsetY, 0 otherwise.
     */
    protected byte cellKind;
    protected byte expectedKey;
    /**
     * Current phase of the round, 0 to 3, recomputed from arenaProgress by updateMinigameRow; 3
     * means the row has run past its end.
     */
    protected byte cellPhase;
    protected boolean puzzleRunning;
    /**
     * Flipped on every round frame to alternate the lane indicator between two variants.
     */
    protected boolean turnToggle;
    /**
     * Key for each of the six target groups in the tapping minigame; the same group index selects
     * positions in shapeAnchors, shapeAnchorsAlt and shapeMarks.
     */
    protected static final int[] shapeCodes = {Canvas.KEY_NUM1, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM9};
    /**
     * Tile where a group's target appears.
     */
    protected static final int[][] shapeAnchors = {
        {5, 4}, {11, 12}, {7, 18}, {8, 4}, {3, 12}, {9, 17}
    };
    /**
     * Tile where a group's hit result appears.
     */
    protected static final int[][] shapeAnchorsAlt = {
        {4, 4}, {10, 12}, {6, 18}, {8, 4}, {3, 12}, {9, 17}
    };
    /**
     * Tile where a group's marker appears beside its target.
     */
    protected static final int[][] shapeMarks = {
        {6, 3}, {12, 10}, {8, 16}, {7, 3}, {2, 10}, {8, 16}
    };
    /**
     * Result of the last tryAddItem call: true when the item was added.
     */
    boolean moved;
    int bonusCount;
    int bonusTotal;

    /**
     * Requires state.game to be set, since engine is copied from it; every counter starts at zero
     * and timeLimit at 80.
     */
    public EventScript(GameScreen2 state)
    {
        moved = false;
        bonusCount = 0;
        bonusTotal = 0;
        puzzleReward = 0;
        puzzleTicks = 0;
        roundCount = 0;
        startIndex = 0;
        hitStreak = 0;
        offsetX = 0;
        offsetY = 0;
        pickedIndex = 0;
        nextIndex = 0;
        failures = 0;
        timeLimit = 80;
        cellKind = 0;
        expectedKey = 0;
        cellPhase = 0;
        puzzleRunning = false;
        turnToggle = false;
        this.state = state;
        engine = state.game;
    }

    /**
     * Runs every command whose top nibble equals kind and whose phase nibble (bits 24-27) is 0 or
     * equals phase; bits 20-23 select the opcode. For example 0x40400000 has kind 4, phase 0 and
     * opcode 4, so it runs runEvent on any kind 4 call. Nothing runs for a null array, for phase
     * 7, or while dialogWait is set, which keeps scripts from starting during runUntilDone and
     * other blocking waits. The result is true when a kind 4 command of a blocking opcode ran,
     * when a warp ran, or when a battle was entered.
     */
    boolean runCommands(int[] commands, int kind, int phase, int param, String[] texts, BattleUnit actor)
    {
        if(commands == null || phase == 7)
            return false;
        if(state.dialogWait)
            return false;
        boolean result = false;
        for(int idx = 0; idx < commands.length; idx++)
        {
            // Commands of another trigger kind are skipped without side effects, so one array can
            // hold the scripts for several triggers.
            if((commands[idx] >> 28 & 0xf) != kind)
                continue;
            int target = commands[idx] >> 24 & 0xf;
            if(target != 0 && target != phase)
                continue;
            // Each matching command clears the key filter that the minigames set to 53 or 54.
            engine.keyFilter = 0;
            // Outside an open dialog, any path the hero was walking is dropped before the command
            // runs.
            if(state != null && state.battlefield != null && !state.dialogOpen)
            {
                state.battlefield.waypoints.removeAllElements();
                state.pathQueued = false;
            }
            int op = commands[idx] >> 20 & 0xf;
            int subOp = 0;
            // Only opcode 10 carries a sub-opcode in bits 16-19; runSubCommand reads the same bits
            // again.
            if(op == 10)
                subOp = commands[idx] >> 16 & 0xf;
            // For kind 4, opcodes 0, 1, 4, 5, 11, 12, 13 and 15, and opcode 10 with sub-opcode 1,
            // stop the hero and clear input, and make the method return true; the && parts bind
            // before the ||.
            if(kind == 4 && op != 14 && op != 3 && op != 8 && op != 2 && op != 7 && op != 6 && op != 9 && op != 10 || kind == 4 && op == 10 && subOp == 1)
            {
                // The idle animation is restored only when the hero has no queued waypoints left.
                if(state.battlefield.waypoints.size() == 0)
                    state.battlefield.updateAnimation(state.battlefield.state[9], state.battlefield.state[11], 0);
                engine.resetInput();
                result = true;
            }

            switch(op)
            {
            case 10:
                // A false result ends the whole call at once, skipping the remaining commands.
                if(!runSubCommand(commands[idx], commands, phase, param, texts, actor))
                    return false;
                break;

            case 4:
                runEvent(commands[idx], actor, texts);
                break;

            case 11:
                // Bits 15-19 pick the question text, bits 12-14 and 5-11 a requirement type and
                // id, and bits 0-4 a count, where 0 skips the requirement check. Confirming with
                // the requirement met runs the kind 9 commands of the same array; any other
                // outcome runs the kind 10 commands, both with the current phase.
                int stringIndex = commands[idx] >> 15 & 0x1f;
                int requiredType = commands[idx] >> 12 & 7;
                int requiredId = commands[idx] >> 5 & 0x7f;
                int requiredCount = commands[idx] & 0x1f;
                if(DialogPanel.getInstance(state).showYesNo(texts[stringIndex], 2) && (requiredCount <= 0 || state.battlefield.meetsRequirement(requiredType, requiredId, requiredCount)))
                    runCommands(commands, 9, phase, param, texts, actor);
                else
                    runCommands(commands, 10, phase, param, texts, actor);
                break;

            case 14:
                // A true result means a battle stage was entered or the encounter was settled, so
                // the rest of this array is not run on the old stage.
                if(handleModeChange(commands[idx], actor, target))
                    return true;
                break;

            case 5:
                // kind is passed through because applyEffect also runs without an actor for kinds
                // 4 and 12.
                applyEffect(kind, commands[idx], actor);
                break;

            case 8:
                setCellValue(commands[idx], texts);
                break;

            case 1:
                // The warp replaces the stage, so later commands in the array are not run.
                applyPendingAndRun(commands[idx]);
                return true;

            case 6:
                // A refused item ends the call with false, skipping every later command.
                if(!tryAddItem(commands[idx]))
                    return false;
                break;

            case 7:
                runMapAction(commands[idx]);
                break;

            case 3:
                // Bits 12-19 name the map, with 255 meaning the current one; bits 4-11 give the
                // slot and bits 0-3 the value written through choiceByte.
                int map = commands[idx] >> 12 & 0xff;
                int slot = commands[idx] >> 4 & 0xff;
                int value = commands[idx] & 0xf;
                if(map == 255)
                    map = state.mapId;
                state.choiceByte(map, slot, value, true);
                break;

            case 13:
            {
                // Bits 18-19 choose the operation, bits 12-17 the target (1 is the hero, higher
                // values a sprite id), and bits 6-11 and 0-5 two byte arguments.
                int variant = commands[idx] >> 18 & 3;
                applyTileEvent(commands[idx] >> 12 & 0x3f, variant, (byte)(commands[idx] >> 6 & 0x3f), (byte)(commands[idx] & 0x3f));
                break;
            }

            case 0:
                applyTextCommand(actor, commands[idx], texts);
                break;

            case 2:
                spawnEffectAt(op, commands[idx]);
                break;

            case 9:
            {
                // Bits 17-19 choose one of eight actor operations, bits 12-16 the target, and bits
                // 6-11 and 0-5 the code and argument.
                int variant = commands[idx] >> 17 & 7;
                runActorAction(commands[idx] >> 12 & 0x1f, variant, (byte)(commands[idx] >> 6 & 0x3f), (byte)(commands[idx] & 0x3f));
                break;
            }

            case 12:
                // Same early-exit rule as opcode 10.
                if(!runCommand(commands[idx], commands, phase, param, texts, actor))
                    return false;
                break;
            }
        }
        return result;
    }

    /**
     * Extended opcode with four 5-bit fields: op in bits 15-19 and three arguments of 0 to 31, so
     * any text index or id passed this way is limited to 32 values. It returns true on every path.
     */
    private boolean runCommand(int command, int[] commands, int phase, int param, String texts[], BattleUnit actor)
    {
        int op = command >> 15 & 0x1f;
        int arg1 = command >> 10 & 0x1f;
        int arg2 = command >> 5 & 0x1f;
        int arg3 = command & 0x1f;
        switch(op)
        {
        // op 3 groups one-shot switches selected by arg1.
        case 3:
            switch(arg1)
            {
            case 0:
                state.transitionPending = true;
                state.transitionType = (byte)arg2;
                break;

            case 1:
                state.storyFlag = true;
                break;

            case 2:
                state.shakeTimer = 60;
                break;

            case 3:
                state.creditsRolling = true;
                break;

            case 4:
                // Removes only the first effect entry whose id equals arg2; the break leaves the
                // search loop.
                for(int idx = 0; idx < state.effectList.size(); idx++)
                    if(((int[])state.effectList.elementAt(idx))[0] == arg2)
                    {
                        state.effectList.removeElementAt(idx);
                        break;
                    }

                break;

            case 5:
                state.counters[0] = 1;
                break;

            case 6:
                state.counters[1] = 1;
                break;

            case 7:
                state.battlefield.count = 100;
                if(arg2 == 1)
                    state.fullRecovery = true;
                break;

            case 8:
                // Any non-zero value becomes 0, and 0 becomes 1.
                if(state.counters[2] == 0)
                    state.counters[2] = 1;
                else
                    state.counters[2] = 0;
                break;

            case 9:
                state.toggleFlag = !state.toggleFlag;
                break;

            case 10:
                state.counters[3] = 1;
                break;

            case 11:
                state.sceneMode = (byte)arg2;
                break;

            case 12:
                state.hintText = texts[arg2];
                break;

            case 13:
                state.extraFlag = true;
                break;

            case 14:
                // Two 5-bit fields give the chapter as tens and units: arg2 1 and arg3 5 give 15.
                state.chapter = (byte)(arg2 * 10 + arg3);
                break;

            case 15:
                // arg2 31 sets both delay and interval to arg3. Any other arg2 is queued as a
                // deferred command: a Vector holding a one-byte array with arg2, plus texts[arg3]
                // when arg2 is 15 or more, so those codes carry a string.
                if(arg2 == 31)
                {
                    state.commandDelay = state.commandInterval = (byte)arg3;
                } else
                {
                    byte bytes[] = new byte[1];
                    bytes[0] = (byte)arg2;
                    Vector vector = new Vector();
                    vector.addElement(bytes);
                    if(arg2 >= 15)
                        vector.addElement(texts[arg3]);
                    state.deferredCommands.addElement(vector);
                }
                break;

            case 16:
                state.difficultyLevel = (byte)arg2;
                break;

            case 17:
                // Replacing slots with a fresh 60 by 4 table clears every stack count along with
                // the item list.
                state.battlefield.items.removeAllElements();
                state.battlefield.slots = new byte[60][4];
                break;

            case 18:
                GameScreen2.mounted = !GameScreen2.mounted;
                break;

            case 19:
                // When flag 7 already holds 2, a prompt is shown and the party changes; otherwise
                // the flag is set to 1.
                if(engine.flagsData[7] == 2)
                {
                    DialogPanel.getInstance(state).showPrompt(state.strings[297], null, 2);
                    state.changeParty(4, 0, 0);
                } else
                {
                    engine.flagsData[7] = 1;
                }
                break;

            case 20:
                GameScreen2.landed = !GameScreen2.landed;
                break;

            case 21:
                engine.applyVolume();
                break;

            case 22:
                // arg2 0, 1 and 2 each flash one fixed colour; other values do nothing.
                if(arg2 == 0)
                {
                    engine.renderer.flashColor(115950);
                    break;
                }
                if(arg2 == 1)
                {
                    engine.renderer.flashColor(13762560);
                    break;
                }
                if(arg2 == 2)
                    engine.renderer.flashColor(1699609);
                break;

            case 23:
                state.bgmId = arg2;
                break;

            case 24:
                // Paints the scene once into an offscreen image of canvas size, then steps scrollX
                // up to scrollLimit, refreshing after each step with pause(3 * scrollX / 2), so
                // the scroll slows as it goes: step 10 waits 15. Afterwards the image is dropped
                // and the engine transition is cleared to -1.
                state.scrollX = 0;
                state.redrawAll = true;
                if(state.backImage == null)
                    state.backImage = Image.createImage(GameCanvas.canvasWidth, GameCanvas.canvasHeight);
                GameScreen2.graphicsCache = state.backImage.getGraphics();
                state.redrawFlags |= 1;
                state.paint(GameScreen2.graphicsCache);
                while(state.scrollX < state.scrollLimit) 
                {
                    state.scrollX++;
                    engine.refreshScreen();
                    engine.pause(3 * state.scrollX / 2);
                }
                state.backImage = null;
                state.redrawAll = false;
                engine.transition = -1;
                break;
            }
            break;

        case 5:
            // Adds an effect entry [arg1, arg2, arg3, 0, 0] with arg1 as its id, and discards the
            // noise grid so it is rebuilt.
            int values[] = new int[5];
            values[0] = arg1;
            values[1] = arg2;
            values[2] = arg3;
            state.noiseGrid = (byte[][])null;
            state.effectList.addElement(values);
            break;

        case 6:
            // Writes arg2 and arg3 into slots 3 and 4 of every entry with id arg1, unlike op 3 sub
            // 4, which removes only the first match.
            for(int idx = 0; idx < state.effectList.size(); idx++)
                if(((int[])state.effectList.elementAt(idx))[0] == arg1)
                {
                    ((int[])state.effectList.elementAt(idx))[3] = arg2;
                    ((int[])state.effectList.elementAt(idx))[4] = arg3;
                }

            break;

        case 7:
            engine.renderer.setLabel(arg1, texts[arg2]);
            break;

        case 8:
            engine.renderer.clearLabel(arg1);
            break;

        case 9:
            state.entryPoint = (byte)arg1;
            break;

        case 0:
            // The text's first line is the question and each later line an option; a single line
            // shows nothing. Choice n runs the kind 11 commands with phase n + 1, so for "Q\nA\nB"
            // picking B runs those with phase 2, and a negative choice runs none.
            String[] strings = GameCanvas.splitString(texts[arg1], '\n');
            if(strings.length > 1)
            {
                String question = strings[0];
                String[] options = new String[strings.length - 1];
                for(int idx = 0; idx < options.length; idx++)
                    options[idx] = strings[idx + 1];

                int choice = DialogPanel.getInstance(state).showChoice(question, options);
                if(choice >= 0)
                    runCommands(commands, 11, choice + 1, choice + 1, texts, actor);
            }
            break;

        case 14:
            state.targetMap = (byte)arg1;
            state.targetX = (short)arg2;
            state.targetY = (short)arg3;
            break;

        case 1:
            runUntilDone();
            break;

        case 16:
            // arg1 0 blocks, polling every 50 until any key arrives; other values clear waitingKey
            // at once.
            if(arg1 == 0)
                for(;;)
                {
                    if(engine.pollKey() != 0)
                    {
                        state.waitingKey = false;
                        engine.resetInput();
                        break;
                    }
                    engine.pause(50);
                    engine.refreshScreen();
                }
            else
                state.waitingKey = false;
            break;

        case 17:
            // arg1 0 adds arg2 of type 3 for each id from 1 to 50 except 30 and 41.
            if(arg1 == 0)
            {
                for(int id = 1; id < 51; id++)
                    if(id != 30 && id != 41)
                    {
                        state.battlefield.addItem(id, 3, arg2, 0);
                    }
                break;
            }
            // Otherwise, for each id from 1 to 50, the last type 3 entry with that id is reduced
            // by arg2, or removed when the count would reach 0 or below; at most one entry per id
            // is touched.
            for(int id = 1; id < 51; id++)
            {
                int slot = state.battlefield.items.size() - 1;
                while(slot >= 0)
                {
                    if(((byte[])state.battlefield.items.elementAt(slot))[0] != id || ((byte[])state.battlefield.items.elementAt(slot))[1] != 3)
                    {
                        slot--;
                        continue;
                    }
                    if(((byte[])state.battlefield.items.elementAt(slot))[2] - arg2 > 0)
                        ((byte[])state.battlefield.items.elementAt(slot))[2] -= arg2;
                    else
                        state.battlefield.items.removeElementAt(slot);
                    break;
                }
            }
            break;

        case 2:
            ((BattleUnit)state.actorList.elementAt(arg1)).cooldown = (byte)arg2;
            break;

        case 10:
            // Rebuilds the draw list with the hero first, then followers from index 1 when they
            // are shown and no vehicle is in use, then the other sprites.
            state.rebuildPartyList();
            state.spriteList.removeAllElements();
            state.addSortedSprite(state.battlefield);
            if(state.showFollowers && GameScreen2.vehicleState == 0)
            {
                for(int idx = 1; idx < state.followers.size(); idx++)
                    state.addSortedSprite((BattleUnit)state.followers.elementAt(idx));

            }
            state.addAllSprites();
            engine.refreshScreen();
            break;

        case 11:
            state.battlefield.levelUpParty(arg1);
            break;

        case 12:
            byte temp = state.partyIds[arg1];
            state.partyIds[arg1] = state.partyIds[arg2];
            state.partyIds[arg2] = temp;
            break;

        case 13:
            // arg3 1 restores every member's hp[0] and hp[1] to hp[2] and hp[3] for free.
            // Otherwise the missing amounts are summed: with nothing missing texts[arg2] is shown,
            // else a paid restore is offered and texts[arg1] follows a confirmed purchase.
            int total = 0;
            byte levelValue = 0;
            if(arg3 == 1)
            {
                for(int idx = 0; idx < state.battlefield.effects.size(); idx++)
                {
                    Creature creature = (Creature)state.battlefield.effects.elementAt(idx);
                    creature.hp[0] = creature.hp[2];
                    creature.hp[1] = creature.hp[3];
                }

                break;
            }
            for(int idx = 0; idx < state.battlefield.effects.size(); idx++)
            {
                Creature creature = (Creature)state.battlefield.effects.elementAt(idx);
                levelValue = creature.state[5];
                total += creature.hp[2] - creature.hp[0];
                total += creature.hp[3] - creature.hp[1];
            }

            if(total > 0)
            {
                // The base price is state[5] of the last member in the list times the member
                // count, divided by 10 and at least 1, then shown and charged times 50: level 12
                // with 3 members gives 36 / 10 = 3, so 150.
                int pay = (levelValue * state.battlefield.effects.size()) / 10;
                if(pay == 0)
                    pay = 1;
                if(DialogPanel.getInstance(state).showYesNo((new StringBuffer()).append(state.strings[240]).append(state.colorMark).append(1).append(pay * 50).append(state.colorEnd).append(state.strings[126]).append(state.strings[241]).toString(), 2) && state.battlefield.meetsRequirement(0, pay, 0))
                {
                    state.battlefield.multiplier -= pay * 50;
                    for(int idx = 0; idx < state.battlefield.effects.size(); idx++)
                    {
                        Creature creature = (Creature)state.battlefield.effects.elementAt(idx);
                        creature.hp[0] = creature.hp[2];
                        creature.hp[1] = creature.hp[3];
                    }

                    DialogPanel.getInstance(state).showPrompt(texts[arg1], null, 2);
                }
            } else
            {
                DialogPanel.getInstance(state).showPrompt(texts[arg2], null, 2);
            }
            break;
        }
        return true;
    }

    /**
     * Warp command: bits 14-19 give the map, bits 8-13 and 2-7 the tile, bits 0-1 the direction.
     * Leaving a non-zero map first commits each queued pending effect through choiceByte and then
     * empties the queue; an exception ends the commit loop, but the queue is still cleared. While
     * map 0 is current the queue is kept.
     */
    private void applyPendingAndRun(int command)
    {
        int mapId = command >> 14 & 0x3f;
        int tileX = command >> 8 & 0x3f;
        int tileY = command >> 2 & 0x3f;
        int dir = command & 3;
        if(state.mapId != 0)
        {
            try
            {
                for(int idx = 0; idx < engine.pendingEffects.size(); idx++)
                    state.choiceByte(((byte[])engine.pendingEffects.elementAt(idx))[0], ((byte[])engine.pendingEffects.elementAt(idx))[1], ((byte[])engine.pendingEffects.elementAt(idx))[2], true);

            }
            catch(Exception ex) { }
            engine.pendingEffects.removeAllElements();
        }
        enterStage(mapId, tileX, tileY, dir);
    }

    /**
     * Bits 14-19 carry an entry point or move mode, bits 9-13 a slot id, bits 7-8 the kind and
     * bits 0-6 an enemy group or rate. Returns true only for kind 1 and for kind 0 in walking
     * mode, where the encounter is fought or skipped, so runCommands stops there.
     */
    private boolean handleModeChange(int command, BattleUnit actor, int phase)
    {
        int value = command >> 14 & 0x3f;
        int id = command >> 9 & 0x1f;
        int kind = command >> 7 & 3;
        int extra = command & 0x7f;
        // Scripted battle: saves the scene mode, disables fleeing and enters map 0 at the stored
        // battle tile with encounterType 1.
        if(kind == 1)
        {
            state.previousMode = state.sceneMode;
            state.entryPoint = (byte)value;
            GameScreen2.enemyGroup = (byte)extra;
            GameScreen.fleeAllowed = false;
            state.encounterType = 1;
            state.battleStarting = true;
            enterStage(0, GameScreen2.battleTileX, GameScreen2.battleTileY, 0);
            return true;
        }
        if(kind == 0 && GameScreen2.moveMode == 0)
        {
            // Marks the encounter slot with 6 on the current map, and queues the phase value so
            // applyPendingAndRun writes it later; phase 5 is not queued.
            if(phase != 5)
                addPendingEffect(state.mapId, id, phase);
            state.choiceByte(state.mapId, id, 6, true);
            // A party whose half average level exceeds encounterRate skips the fight: with an
            // average of 20 and a rate of 8, 10 > 8, so the encounter is cleared and multiplier
            // gains 10.
            int half = state.battlefield.averagePartyLevel() / 2;
            if(half > GameScreen2.encounterRate)
            {
                state.battlefield.updateAnimation(state.battlefield.state[9], state.battlefield.state[11], 0);
                engine.resetInput();
                state.spawnEffect(actor.state[0], actor.state[1], 0, 43);
                runUntilDone();
                // state[7] -1 is the value setCellValue also writes and updateActor skips.
                actor.state[7] = -1;
                state.battlefield.multiplier += 10;
                DialogPanel.getInstance(state).showPrompt("金钱+10!", null, 2);
            } else
            {
                state.previousMode = state.sceneMode;
                state.entryPoint = (byte)value;
                GameScreen2.enemyGroup = (byte)extra;
                state.encounterType = 0;
                state.battleStarting = true;
                enterStage(0, GameScreen2.battleTileX, GameScreen2.battleTileY, 0);
            }
            return true;
        }
        // Kind 2 sets the move mode; value 1 also mounts and hides followers, while any other
        // value shows them and restarts their trail from the hero.
        if(kind == 2)
        {
            GameScreen2.moveMode = (byte)value;
            if(value == 1)
                GameScreen2.mounted = true;
            state.setFollowerMode(0);
            if(value == 1)
            {
                state.showFollowers = false;
            } else
            {
                state.showFollowers = true;
                state.pathHistory.removeAllElements();
                state.resetPartyFollow();
            }
            state.redrawFlags |= 2;
            state.battlefield.updateAnimation(state.battlefield.state[9], state.battlefield.state[11], 0);
            // Mounted mode uses 1 and 8 for state[36] and state[22], other modes 0 and 6.
            if(GameScreen2.moveMode == 1)
            {
                state.battlefield.state[36] = 1;
                state.battlefield.state[22] = 8;
            } else
            {
                state.battlefield.state[36] = 0;
                state.battlefield.state[22] = 6;
            }
        } else
        if(kind == 3)
            GameScreen2.encounterRate = (byte)extra;
        return false;
    }

    /**
     * Bits 14-15 choose the action, 9-13 an id, 7-8 a mode and 0-6 an argument; action 3 does
     * nothing.
     */
    private void runMapAction(int command)
    {
        int action = command >> 14 & 3;
        int id = command >> 9 & 0x1f;
        int mode = command >> 7 & 3;
        int arg = command & 0x7f;
        switch(action)
        {
        case 1:
            Creature creature = engine.renderer.findCreature(id, state.battlefield);
            engine.renderer.fillUnitData(creature.spellTable, (byte)arg, (byte)mode, -1);
            break;

        case 2:
            state.healPartyPercent(id, mode, arg);
            break;

        case 0:
            state.changeParty(id, arg, mode);
            break;
        }
    }

    /**
     * Bits 12-19 give the item id, bits 4-11 the amount stored with a bias of 100 so the field
     * covers -100 to 155, and bits 0-3 the item type: field 103 adds 3, field 97 removes 3.
     */
    private boolean tryAddItem(int command)
    {
        int itemId = command >> 12 & 0xff;
        int amount = (command >> 4 & 0xff) - 100;
        int itemType = command & 0xf;
        // Types 8 and 9 take their id from the amount: amount 5 gives id 50.
        if(itemType == 8 || itemType == 9) {
        	itemId=amount*10;
        }
        // With apply true canAddItem updates itemKindCount and skips its kind-limit test, so here
        // only a full stack refuses the item.
        if(canAddItem(itemId, itemType, amount, true))
        {
            moved = true;
            state.battlefield.addItem(itemId, itemType, amount, 0);
            return true;
        }
        moved = false;
        return false;
    }

    /**
     * Bits 10-19 name the map (255 for the current one), bits 5-9 a value and bits 0-4 a slot. A
     * value of 0 writes nothing but still clears matching sprites and redraws, and a map without a
     * loaded buffer is ignored.
     */
    private void setCellValue(int command, String[] texts)
    {
        int mainId = state.statBits(2, 0, false);
        int target = command >> 10 & 0x3ff;
        int value = command >> 5 & 0x1f;
        int slot = command & 0x1f;
        if(target == 255)
            target = state.mapId;
        if(state.choiceBuffers[target] != null)
        {
            if(value > 0)
                state.choiceBuffers[target][slot] = (byte)value;
            // On the map given by statBits(2, 0, false), sprites tied to this slot through
            // state[8] get state[7] set to -1.
            if(target == mainId)
            {
                for(int idx = 0; idx < state.sprites.size(); idx++)
                {
                    BattleUnit unit = (BattleUnit)state.sprites.elementAt(idx);
                    if(unit.state[8] == slot)
                        unit.state[7] = -1;
                }

            }
            state.redrawFlags |= 2;
        }
    }

    /**
     * Sub-opcode in bits 16-19, arg1 in bits 11-15, an 8-bit arg2 in bits 3-10 and a 3-bit arg3.
     * Returns true on every path.
     */
    private boolean runSubCommand(int command, int[] commands, int phase, int param, String texts[], BattleUnit actor)
    {
        int op = command >> 16 & 0xf;
        int arg1 = command >> 11 & 0x1f;
        int arg2 = command >> 3 & 0xff;
        int arg3 = command & 7;
        switch(op)
        {
        case 0:
        {
            // Shows effect 52 over a unit: arg1 of 1 or less uses the hero (skipped while
            // mounted), larger values the sprite with that id. The new effect is the last
            // actorList entry after spawnEffect, so its position is copied from the source right
            // away; arg3 1 waits for it to finish.
            if(arg1 == 1 && GameScreen2.moveMode == 1)
                break;
            BattleUnit source;
            if(arg1 > 1)
                source = findActorById(arg1);
            else
                source = state.battlefield;
            // With no path in progress the hero goes back to walking mode and its idle animation.
            if(state.battlefield.waypoints.size() == 0)
            {
                GameScreen2.moveMode = 0;
                state.battlefield.updateAnimation(state.battlefield.state[9], state.battlefield.state[11], 0);
            }
            state.spawnEffect(1, 1, arg2, 52);
            BattleUnit effect = (BattleUnit)state.actorList.elementAt(state.actorList.size() - 1);
            effect.state[0] = source.state[0];
            effect.state[1] = source.state[1];
            effect.stats[0] = source.stats[0];
            // mounted units show the effect higher above them
            if((source.animState >> 4 & 0x3f) == 1 && GameScreen2.moveMode == 1)
                effect.stats[1] = (short)(source.stats[1] - source.hitHeight - 90);
            else
                effect.stats[1] = (short)(source.stats[1] - source.hitHeight + 5);
            if(arg3 == 1)
                runUntilDone();
            engine.resetInput();
            break;
        }

        case 2:
            // Makes player-side creature arg1 use skill arg2: battleSide 1 selects the player
            // side, and the chosen frame bytes are shown in the first menu before the turn
            // executes. Sub-opcode 13 does the same for the enemy side with -1.
            state.pickedUnit = -1;
            Creature creature = engine.renderer.findCreature(arg1, state.battlefield);
            state.battleSide = 1;
            creature.pendingAction = 0;
            creature.skillId = (byte)arg2;
            byte creatureBytes[] = creature.selectFrames(creature);
            ((GameScreen)state.menuList.elementAt(0)).setDescription(creatureBytes);
            creature.executeTurn(creature.pendingAction, 1, creatureBytes, true);
            break;

        case 13:
            state.pickedUnit = -1;
            creature = engine.renderer.findCreature(arg1, state.enemyField);
            state.battleSide = -1;
            creature.pendingAction = 0;
            creature.skillId = (byte)arg2;
            creatureBytes = creature.selectFrames(creature);
            ((GameScreen)state.menuList.elementAt(0)).setDescription(creatureBytes);
            creature.executeTurn(creature.pendingAction, -1, creatureBytes, true);
            break;

        case 8:
            creature = engine.renderer.creatureInSlot(arg1, state.enemyField);
            // Deals arg2 times 10 damage to the enemy in slot arg1; arg2 7 gives 70.
            creature.applyDamage(creature, arg2 * 10, 0);
            break;

        case 6:
            GameScreen screen = (GameScreen)state.menuList.elementAt(0);
            if(arg1 == 0)
                screen.select(0);
            break;

        case 12:
            state.trialMode = 1;
            break;

        case 10:
            creature = engine.renderer.creatureInSlot(arg1, state.enemyField);
            // Scales stats 4 to 9 by arg2 percent, so 150 turns 40 into 60 and 50 halves it.
            for(int idx = 0; idx < 6; idx++)
                creature.stats[4 + idx] = (short)((creature.stats[4 + idx] * arg2) / 100);

            break;

        case 4:
            // Shows the first line of texts[arg2] as status text for 40 ticks, with icon frame
            // arg1.
            state.messageTimer = 40;
            engine.iconFrame = arg1;
            String[] strings = GameCanvas.splitString(texts[arg2], '\n');
            state.statusText = strings[0];
            break;

        case 14:
            engine.renderer.findCreature(2, state.battlefield).state[37]++;
            break;

        case 11:
            creature = engine.renderer.creatureInSlot(arg1, state.enemyField);
            // Adds arg2 percent of hp[2] to hp[0]: 25 with hp[2] 200 adds 50.
            creature.hp[0] += arg2 * creature.hp[2] / 100;
            break;

        case 16:
            // arg1 0 shows followers and restarts their trail; other values hide them.
            if(arg1 == 0)
            {
                state.showFollowers = true;
                state.pathHistory.removeAllElements();
                state.resetPartyFollow();
            } else
            {
                state.showFollowers = false;
            }
            state.redrawFlags |= 2;
            break;

        case 15:
            // Same as sub-opcode 16, with arg1 also stored as the vehicle state.
            GameScreen2.vehicleState = (byte)arg1;
            if(arg1 == 0)
            {
                state.showFollowers = true;
                state.pathHistory.removeAllElements();
                state.resetPartyFollow();
            } else
            {
                state.showFollowers = false;
            }
            state.redrawFlags |= 2;
            break;

        case 1:
            // Runs the kind 9 commands of the same array with the current phase.
            runCommands(commands, 9, phase, param, texts, actor);
            break;

        case 3:
            // Letterbox bars: arg1 0 waits frame by frame until letterboxHeight reaches half the
            // canvas height, arg1 1 until it drops to 0. These loops do not change the height
            // themselves, so it has to move during advanceFrame; arg3 1 then removes the bars at
            // once.
            engine.idleTicks = 0;
            state.dialogOpen = true;
            if(arg1 == 0)
            {
                state.mapView.letterboxActive = true;
                for(state.mapView.letterboxHeight = 0; state.mapView.letterboxHeight < GameCanvas.canvasHeight / 2;)
                    advanceFrame(true);

            } else
            if(arg1 == 1)
            {
                for(state.mapView.letterboxActive = false; state.mapView.letterboxHeight > 0;)
                    advanceFrame(true);

            }
            if(arg3 == 1)
            {
                state.mapView.letterboxActive = false;
                state.mapView.letterboxHeight = 0;
            }
            state.dialogOpen = false;
            break;

        case 7:
            // Finds the last member whose state[20] equals arg3, sets its state[14 + arg1] to arg2
            // and recalculates its stats.
            creature = null;
            for(int idx = 0; idx < state.battlefield.effects.size(); idx++)
                if(((Creature)state.battlefield.effects.elementAt(idx)).state[20] == arg3)
                    creature = (Creature)state.battlefield.effects.elementAt(idx);

            creature.state[14 + arg1] = (byte)arg2;
            creature.recalculateStats(creature.state[20]);
            break;

        case 9:
            // Leaves mounted mode and plays preset animation arg1 on the hero.
            GameScreen2.moveMode = 0;
            GameScreen2.presetAnim = (byte)arg1;
            state.battlefield.updateAnimation(state.battlefield.state[9], state.battlefield.state[11], 0);
            break;

        case 5:
        default:
            break;
        }
        return true;
    }

    /**
     * Returns the first sprite with frames whose id in state[13] equals id, or null when none
     * matches.
     */
    private BattleUnit findActorById(int id)
    {
        BattleUnit found = null;
        for(int idx = 0; idx < state.sprites.size(); idx++)
            if(((BattleUnit)state.sprites.elementAt(idx)).frames != null && ((BattleUnit)state.sprites.elementAt(idx)).state[13] == id)
            {
                found = (BattleUnit)state.sprites.elementAt(idx);
                break;
            }

        return found;
    }

    /**
     * Queues a map, slot and value triple that applyPendingAndRun writes with choiceByte on the
     * next warp from a non-zero map.
     */
    private void addPendingEffect(byte mapId, int slot, int value)
    {
        byte bytes[] = new byte[3];
        bytes[0] = mapId;
        bytes[1] = (byte)slot;
        bytes[2] = (byte)value;
        engine.pendingEffects.addElement(bytes);
    }

    /**
     * Bits 14-19 pick the text and bits 10-13 the dialog style. With a low nibble of 0, an actor
     * and sceneMode other than 2, the speaker first turns to face the hero. dialogOpen stays set
     * until every line has been shown.
     */
    private void applyTextCommand(BattleUnit actor, int command, String[] texts)
    {
        engine.idleTicks = 0;
        state.dialogOpen = true;
        int textIndex = command >> 14 & 0x3f;
        int op = command >> 10 & 0xf;
        int value = command >> 4 & 0x3f;
        if((command & 0xf) == 0 && actor != null && state.sceneMode != 2)
        {
            // the speaker turns to face the hero
            byte dir = state.battlefield.state[9];
            // Opposite direction in a four-direction scheme: hero facing 1 gives 3, facing 3 gives
            // 1.
            byte dest = (byte)(dir >= 2 ? dir - 2 : dir + 2);
            actor.updateAnimation(dest, dest, actor.state[10]);
        }
        String[] strings = GameCanvas.splitString(texts[textIndex], '\n');
        switch(op)
        {
        case 7:
            // Styles 7 and 4 show each line with style 15, style 3 with style 4; on a cutscene map
            // with cutsceneSkip set the loop stops before the next line.
            for(int idx = 0; idx < strings.length && (!state.isCutsceneMap(state.mapId) || !state.cutsceneSkip); idx++)
                DialogPanel.getInstance(state).showPrompt(strings[idx], null, 15);

            break;

        case 4:
            for(int idx = 0; idx < strings.length && (!state.isCutsceneMap(state.mapId) || !state.cutsceneSkip); idx++)
                DialogPanel.getInstance(state).showPrompt(strings[idx], null, 15);

            break;

        case 3:
            for(int idx = 0; idx < strings.length && (!state.isCutsceneMap(state.mapId) || !state.cutsceneSkip); idx++)
                DialogPanel.getInstance(state).showPrompt(strings[idx], null, 4);

            break;

        // In these styles only lines starting with '@' or '^' are shown; other lines are skipped.
        case 1:
        case 2:
        case 12:
            for(int idx = 0; idx < strings.length; idx++)
            {
                short iconFrame[] = null;
                char marker = strings[idx].charAt(0);
                int col = 0;
                int row = 0;
                int framesPerRow = 4;
                if(marker == '@' || marker == '^')
                {
                    strings[idx] = strings[idx].substring(1);
                    if(marker == '@')
                    {
                        // '@' is followed by a two-digit column and a two-digit row: "@0102" gives
                        // column 1 and row 2, and a row above 0 takes portrait frame col + 4 *
                        // (row - 1), here 5, from the first sprite path whose kind matches
                        // validKinds[0].
                        col = Integer.parseInt(strings[idx].substring(0, 2));
                        strings[idx] = strings[idx].substring(2);
                        row = Integer.parseInt(strings[idx].substring(0, 2));
                        strings[idx] = strings[idx].substring(2);
                        if(row > 0)
                        {
                            int found = -1;
                            for(int i = 0; i < state.paths[1].length; i++)
                            {
                                short spriteId = state.paths[1][i];
                                if((engine.indexTable[spriteId] >> 4 & 0x3f) == state.validKinds[0])
                                {
                                    found = i;
                                    break;
                                }
                            }

                            if(found >= 0)
                            {
                                iconFrame = engine.shapeTable[state.paths[1][found]][col + framesPerRow * (row - 1)];
                            }
                            if(row == 2 || row == 7 || row == 4)
                                engine.portraitFlip = false;
                            else
                                engine.portraitFlip = false;
                        }
                    }
                    // '$' names a speaker by a two-digit id, or by one digit when the two
                    // characters do not parse: "$07" gives 7 and "$3A" gives 3. The camera then
                    // pans at speed 8 to the sprite with that id, or to the hero for id 1.
                    if(strings[idx].charAt(0) == '$')
                    {
                        strings[idx] = strings[idx].substring(1);
                        String spriteId = strings[idx].substring(0, 2);
                        byte speaker;
                        try
                        {
                            speaker = (byte)Integer.parseInt(spriteId);
                            strings[idx] = strings[idx].substring(2);
                        }
                        catch(Exception ex)
                        {
                            speaker = (byte)Integer.parseInt(strings[idx].substring(0, 1));
                            strings[idx] = strings[idx].substring(1);
                        }
                        for(int i = 0; i < state.sprites.size(); i++)
                        {
                            BattleUnit unit = (BattleUnit)state.sprites.elementAt(i);
                            if(speaker != 0 && unit.state[13] == speaker)
                            {
                                animateMove(state.offsetX, state.offsetY, unit.stats[0], unit.stats[1], 8);
                                break;
                            }
                        }

                        if(speaker == 1)
                            animateMove(state.offsetX, state.offsetY, state.battlefield.stats[0], state.battlefield.stats[1], 8);
                    }

                    // Text before the first ASCII or full-width colon becomes the dialog title:
                    // "Name:Hi" shows "Hi" titled "Name".
                    for(int i = 0; i < strings[idx].length(); i++)
                    {
                        char ch = strings[idx].charAt(i);
                        if(ch != ':' && ch != '\uFF1A')
                            continue;
                        DialogPanel.getInstance(state).title = strings[idx].substring(0, i);
                        strings[idx] = strings[idx].substring(i + 1);
                        break;
                    }

                    DialogPanel.getInstance(state).showPrompt(strings[idx], iconFrame, op);
                    // An aborted dialog skips the remaining lines.
                    if(state.dialogAborted)
                    {
                        state.dialogAborted = false;
                        break;
                    }
                }
            }

            break;
        }
        DialogPanel.getInstance(state).reset();
        // Map 33 is left without the repaint.
        if(state.mapId != 33)
        {
            state.redrawFlags |= 1;
            engine.refreshScreen();
        }
        state.dialogOpen = false;
    }

    /**
     * Runs only with an actor or for kinds 12 and 4. Bits 15-19 give an id value, 8-14 a task, 3-7
     * an argument and 0-2 a sub-operation: 0 to 3 set the actor's id, start the task and face that
     * direction; 4 sets the vehicle state; 5 starts a quake; 6 and 7 do nothing.
     */
    private void applyEffect(int kind, int command, BattleUnit actor)
    {
        if(actor != null || kind == 12 || kind == 4)
        {
            int value = command >> 15 & 0x1f;
            int id = command >> 8 & 0x7f;
            int arg = command >> 3 & 0x1f;
            int sub = command & 7;
            if(sub < 4)
            {
                actor.state[13] = (byte)value;
                actor.startTask(id, 0, 0, false);
                // Only actors with the extended state array record the task; task 0 also refreshes
                // bounds and takes the argument into state[22], and animation kind 59 forces 6.
                if(actor.state.length > 15)
                {
                    actor.state[30] = (byte)id;
                    if(id == 0)
                    {
                        actor.updateBounds();
                        actor.state[36] = 1;
                    }
                    if(id == 0)
                        actor.state[22] = (byte)arg;
                    if((actor.animState >> 4 & 0x3f) == 59)
                        actor.state[22] = 6;
                }
                actor.updateAnimation(sub, sub, 0);
            } else
            if(sub == 4)
            {
                GameScreen2.vehicleState = (byte)value;
                if(value == 0)
                {
                    state.showFollowers = true;
                    state.rebuildPartyList();
                } else
                {
                    state.showFollowers = false;
                }
                state.redrawFlags |= 2;
            } else
            if(sub == 5)
            {
                state.quakeActive = true;
                state.quakeTimer = 0;
            }
        }
    }

    /**
     * Bits 17-19 choose the event, bits 12-16 give arg1, and bits 6-11 and 0-5 two 6-bit
     * arguments.
     */
    private void runEvent(int command, BattleUnit actor, String[] texts)
    {
        int kind = command >> 17 & 7;
        int arg1 = command >> 12 & 0x1f;
        int arg2 = command >> 6 & 0x3f;
        int arg3 = command & 0x3f;
        switch(kind)
        {
        case 5:
            // Pans the camera to tile (arg2, arg3), moving arg1 per frame, with dialogOpen held so
            // scripts wait.
            short coords[] = new short[2];
            state.toTileCoords(arg2, arg3, coords);
            state.dialogOpen = true;
            animateMove(state.offsetX, state.offsetY, coords[0], coords[1], arg1);
            state.dialogOpen = false;
            break;

        case 6:
            // arg1 selects a screen effect; 2 waits 10 * arg2 frames, so arg2 3 waits 30.
            if(arg1 == 2)
            {
                engine.idleTicks = 0;
                int step = 0;
                for(state.dialogOpen = true; step < 10 * arg2; step++)
                    advanceFrame(true);

                state.dialogOpen = false;
                break;
            }
            // Closes the curtain; with arg2 non-zero it waits until the curtain is a sixth of the
            // canvas height in scene modes below 2, an eighth otherwise.
            if(arg1 == 0)
            {
                engine.idleTicks = 0;
                state.mapView.curtainClosing = true;
                state.mapView.curtainHeight = 0;
                if(arg2 != 0)
                    while(state.mapView.curtainHeight < (state.sceneMode < 2 ? GameCanvas.canvasHeight / 6 : GameCanvas.canvasHeight / 8)) 
                        advanceFrame(true);
                break;
            }
            if(arg1 == 3)
                state.mapView.startFlash((byte)arg2, (byte)arg3);
            else
            if(arg1 == 4)
                state.mapView.setRainVisible(arg2);
            else
            if(arg1 == 1)
            {
                // Opens the curtain, waiting for it to reach 0 when arg2 is non-zero.
                engine.idleTicks = 0;
                state.mapView.curtainClosing = false;
                if(arg2 != 0)
                    while(state.mapView.curtainHeight > 0) 
                        advanceFrame(true);
            } else
            if(arg1 == 5)
            {
                if(arg2 == 0)
                {
                    state.darkMode = false;
                    state.game.setOverlayMode(0);
                } else
                {
                    state.darkMode = true;
                    state.game.setOverlayMode(1);
                }
            } else
            if(arg1 == 6)
                state.mapView.setSnowMode(arg2, arg3);
            break;

        case 7:
            DialogPanel dialog = DialogPanel.getInstance(state);
            // On yes, the hero is stopped and the save prompt opens.
            if(dialog.showYesNo(engine.getText(4, 9), 2))
            {
                state.battlefield.updateAnimation(state.battlefield.state[9], state.battlefield.state[11], 0);
                engine.showSavePrompt(true);
            }
            break;

        case 3:
        {
            // Timing minigame of kind arg1, holding key filter 53 on every frame. A round starts
            // whenever puzzleTicks is 1 modulo 40 and runs frame by frame in its own loop, so with
            // timeLimit 80 rounds start at ticks 1 and 41. Kinds 1 and 2 pay nothing and cannot
            // fail; other kinds end on the first lost round.
            engine.keyFilter = 53;
            byte tileX = state.battlefield.state[0];
            byte tileY = state.battlefield.state[1];
            initMinigame(arg1);
            while(puzzleRunning)
            {
                engine.keyFilter = 53;
                puzzleTicks++;
                if(puzzleTicks % 40 == 1)
                {
                    rollMinigameStep(arg1);
                    while(true)
                    {
                        engine.keyFilter = 53;
                        turnToggle = !turnToggle;
                        pickedIndex = state.randomInRange(0, 2);
                        updateMinigameRow();
                        // A row that ran out counts as lost for most kinds (phase set back to 2,
                        // loop left), but kinds 1 and 2 show a prompt and set hitStreak to 30,
                        // which passes every threshold on the next check.
                        if(cellPhase == 3)
                        {
                            if(arg1 != 1 && arg1 != 2)
                            {
                                cellPhase = 2;
                                break;
                            }
                            DialogPanel.getInstance(state).showPrompt(state.rewardLines[16], null, 2);
                            hitStreak = 30;
                            cellPhase = 2;
                        }
                        // Lane indicator: variant 18 or 19 plus twice the expected lane,
                        // alternating with turnToggle.
                        state.spawnEffect(tileX, tileY, turnToggle ? 18 + 2 * permutations[nextIndex][cellPhase] : 19 + 2 * permutations[nextIndex][cellPhase], 37);
                        // Passing the stage threshold wins the round and removes the actor at
                        // selectedActorIndex.
                        if(hitStreak > penaltyWeights[state.arenaStage])
                        {
                            state.actorList.removeElementAt(state.selectedActorIndex);
                            break;
                        }
                        // The expected key comes from the round's permutation row at the current
                        // phase, so the lane can change mid-round.
                        expectedKey = (byte)hitKeys[permutations[nextIndex][cellPhase]];
                        if(engine.pollKey() == expectedKey)
                        {
                            state.mapView.shakeTimer = 3;
                            state.mapView.shakeMode = 2;
                            hitStreak++;
                            if(state.arenaStage == 0)
                                state.spawnEffect(tileX, tileY + 1, 12 + cellKind, 37);
                            else
                                state.spawnEffect(tileX, tileY + 1, 12 + cellKind + cellPhase, 37);
                            state.spawnEffect(tileX + offsetX, tileY + offsetY, 9 + pickedIndex, 37);
                            engine.resetInput();
                        }
                        // arenaProgress counts the frames of the round and drives cellPhase.
                        state.arenaProgress++;
                        state.script.advanceFrame(true);
                    }
                    // On a win the reward uses the phase the round ended in, so stage 1 at phase 2
                    // gives 15. A loss for other kinds sets puzzleTicks to 1000, which ends the
                    // game and marks it failed.
                    if(hitStreak > penaltyWeights[state.arenaStage])
                    {
                        state.spawnEffect(tileX + offsetX, tileY + offsetY, 1 + 3 * state.arenaStage, 37);
                        if(arg1 != 1 && arg1 != 2)
                        {
                            int reward = state.arenaStage != 0 ? bonusWeightsAlt[cellPhase] : bonusWeights[cellPhase];
                            short centerX = (short)(GameCanvas.canvasWidth / 2);
                            state.addText(0, (short)reward, centerX, (short)((GameCanvas.canvasHeight / 2) - 20));
                            puzzleReward += state.arenaStage == 0 ? bonusWeights[cellPhase] : bonusWeightsAlt[cellPhase];
                        }
                        hitStreak = 0;
                    } else
                    if(arg1 == 1 || arg1 == 2)
                    {
                        hitStreak = 0;
                    } else
                    {
                        state.spawnEffect(tileX + offsetX, tileY + offsetY, 2 + 3 * state.arenaStage, 37);
                        state.spawnEffect(tileX, tileY, 24, 37);
                        hitStreak = 0;
                        puzzleTicks = 1000;
                    }
                    state.arenaProgress = 0;
                    roundCount++;
                }
                // Ends the game once puzzleTicks passes timeLimit, including right after a lost
                // round.
                if(puzzleTicks > timeLimit)
                {
                    puzzleRunning = false;
                    state.selectedActorIndex = -1;
                    break;
                }
                state.script.advanceFrame(true);
            }
            while(true)
            {
                // Waits for the actors to go idle, then pays puzzleReward unless the game was
                // failed, and returns, so this case never falls into case 4.
                if(state.actorsIdle)
                {
                    if(arg1 != 1 && arg1 != 2)
                    {
                        if(puzzleTicks < 900)
                        {
                            state.battlefield.multiplier += puzzleReward;
                            DialogPanel.getInstance(state).showPrompt((new StringBuffer()).append(state.rewardLines[15]).append(puzzleReward).toString(), null, 2);
                        } else
                        {
                            DialogPanel.getInstance(state).showPrompt(state.rewardLines[14], null, 2);
                        }
                    }
                    state.actorsIdle = false;
                    return;
                }
                state.script.advanceFrame(true);
            }
        }

        case 4:
        {
            // Tapping minigame holding key filter 54. On ticks 1, 5, 9 and so on a target appears
            // in one of six groups and the game waits for its key; ticks only advance between
            // targets, so the 31st target, at tick 121, is the last, and each point pays 5.
            int ticks = 0;
            int score = 0;
            while(true)
            {
                engine.keyFilter = 54;
                ticks++;
                int waited = 0;
                if(ticks % 4 == 1)
                {
                    int group = state.randomInRange(0, 5);
                    int sub = state.randomInRange(0, 2);
                    int flag = state.randomInRange(0, 1);
                    int roll = state.randomInRange(0, 31);
                    int frameBase;
                    // Groups 3 to 5 show a penalty target (variant 18) on a roll below 7, else
                    // variants 0 to 2; groups 0 to 2 use 13 or 14 when flag is 0 and 3 to 5
                    // otherwise.
                    if(group > 2)
                    {
                        if(roll < 7)
                        {
                            sub = 0;
                            frameBase = 18;
                        } else
                        {
                            frameBase = 0;
                        }
                    } else
                    if(flag == 0)
                    {
                        sub = state.randomInRange(0, 1) + 3;
                        frameBase = 10;
                    } else
                    {
                        frameBase = 3;
                    }
                    state.spawnEffect(shapeAnchors[group][0], shapeAnchors[group][1], sub + frameBase, 39);
                    state.spawnEffect(shapeMarks[group][0], shapeMarks[group][1], 7 + group, 39);
                    while(true)
                    {
                        engine.keyFilter = 54;
                        waited++;
                        state.script.advanceFrame(true);
                        int hit = engine.pollKey();
                        // The right key scores 1, or a net -1 on a penalty target, and removes the
                        // actors at attackerIndex and defenderIndex.
                        if(hit == shapeCodes[group])
                        {
                            score++;
                            if(flag == 0 && group < 3)
                                state.spawnEffect(shapeAnchorsAlt[group][0], shapeAnchorsAlt[group][1], 16, 39);
                            else
                            if(roll < 7 && group > 2)
                            {
                                state.spawnEffect(shapeAnchorsAlt[group][0], shapeAnchorsAlt[group][1], 17, 39);
                                score -= 2;
                            } else
                            {
                                state.spawnEffect(shapeAnchorsAlt[group][0], shapeAnchorsAlt[group][1], 15, 39);
                            }
                            state.actorList.removeElementAt(state.attackerIndex);
                            state.actorList.removeElementAt(state.defenderIndex);
                        }
                        // Any of the six group keys shows press feedback at its fixed tile,
                        // whether it matched or not.
                        switch(hit)
                        {
                        case Canvas.KEY_NUM1:
                            state.spawnEffect(5, 2, 6, 39);
                            break;

                        case Canvas.KEY_NUM3:
                            state.spawnEffect(9, 3, 6, 39);
                            break;

                        case Canvas.KEY_NUM4:
                            state.spawnEffect(4, 10, 6, 39);
                            break;

                        case Canvas.KEY_NUM6:
                            state.spawnEffect(11, 10, 6, 39);
                            break;

                        case Canvas.KEY_NUM7:
                            state.spawnEffect(7, 16, 6, 39);
                            break;

                        case Canvas.KEY_NUM9:
                            state.spawnEffect(10, 16, 6, 39);
                            break;
                        }
                        // A miss or no key keeps waiting until more than 30 frames have passed; a
                        // hit or a timeout ends the target, and the game ends after a target
                        // spawned past tick 119, where a score of 10 pays 50.
                        if(hit == shapeCodes[group])
                        {
                            engine.resetInput();
                        } else
                        {
                            engine.resetInput();
                            if(waited <= 30)
                                continue;
                        }
                        if(ticks > 119)
                        {
                            state.battlefield.multiplier += score * 5;
                            DialogPanel.getInstance(state).showPrompt((new StringBuffer()).append(state.rewardLines[14]).append(score * 5).toString(), null, 2);
                            state.defenderIndex = -1;
                            return;
                        }
                        break;
                    }
                }
                state.script.advanceFrame(true);
            }
        }

        case 1:
            // Requests a map change to arg1 at entry arg2: menus are emptied and returnState 4
            // hands the switch to the engine.
            engine.idleTicks = 0;
            state.statBits(0, 11, true);
            state.nextMapId = (byte)arg1;
            state.nextEntry = (byte)arg2;
            state.menuIndex = 0;
            state.menuList.removeAllElements();
            state.menuList.trimToSize();
            engine.returnState = 4;
            break;

        case 2:
            // Screen shake for arg2 ticks in mode arg3.
            state.mapView.shakeTimer = (byte)arg2;
            state.mapView.shakeMode = (byte)arg3;
            break;
        }
    }

    /**
     * Bits 14-19 give the effect kind, bits 12-13 the value passed as spawnEffect's third
     * argument, and bits 6-11 and 0-5 a tile. Tile (0,0) spawns on the hero's tile and (63,63) at
     * the screen centre; in both cases the new effect, the last actorList entry, has its stats
     * position overwritten with startX and startY.
     */
    private void spawnEffectAt(int op, int command)
    {
        int kind = command >> 14 & 0x3f;
        int lane = command >> 12 & 3;
        int tileX = command >> 6 & 0x3f;
        int tileY = command & 0x3f;
        int moveFlag = 0;
        int startX = 0;
        int startY = 0;
        if(tileX == 0 && tileY == 0)
        {
            moveFlag = 1;
            tileX = state.battlefield.state[0];
            tileY = state.battlefield.state[1];
            startX = tileX;
            startY = tileY;
        } else
        if(tileX == 63 && tileY == 63)
        {
            moveFlag = 1;
            // Screen centre shifted by cameraBox[6] and cameraBox[7], converted to tile
            // coordinates for the spawn.
            int centerX = (GameCanvas.canvasWidth / 2) - state.cameraBox[6];
            int centerY = (GameCanvas.canvasHeight / 2) - state.cameraBox[7];
            startX = centerX;
            startY = centerY;
            short coords[] = new short[2];
            state.toScreenCoords(centerX, centerY, coords, true);
            tileX = coords[0];
            tileY = coords[1];
        }
        state.spawnEffect(tileX, tileY, lane, kind);
        if(moveFlag != 0)
        {
            BattleUnit unit = (BattleUnit)state.actorList.elementAt(state.actorList.size() - 1);
            unit.stats[0] = (short)startX;
            unit.stats[1] = (short)startY;
        }
    }

    /**
     * Blocks until something sets actorsIdle during advanceFrame. dialogWait makes nested
     * runCommands calls return at once meanwhile, and afterwards every entry in actorList is
     * removed, so spawned effects do not outlive the wait.
     */
    void runUntilDone()
    {
        state.dialogOpen = true;
        state.dialogWait = true;
        state.actorsIdle = false;
        while(!state.actorsIdle) 
        {
            advanceFrame(true);
        }
        state.actorsIdle = false;
        state.actorList.removeAllElements();
        state.dialogWait = false;
        state.dialogOpen = false;
    }

    /**
     * fromMap runs the loaded map's first script table with the phase read from choiceByte(-1, 0,
     * 0, false) and the map's texts, and does nothing when no table is loaded; otherwise the
     * global script runs with the stage id as phase.
     */
    public void runTriggerScripts(int kind, boolean fromMap)
    {
        int stageId = state.statBits(1, 0, false);
        if(fromMap)
        {
            if(state.idTable != null)
                runCommands(state.idTable[0], kind, state.choiceByte(-1, 0, 0, false), stageId, state.textTables[0], null);
        } else
        {
            runCommands(engine.globalScript, kind, stageId, stageId, engine.strings, null);
        }
    }

    /**
     * Loads a stage at a tile and direction. Entering map 0 first saves the hero's position and
     * facing, and the current map's kind 3 scripts run before the load. Map 0 uses transition 2,
     * other maps a wipe of canvas width / 8 per step, and cutscene maps none. The camera then
     * centres on the tile, or on tile (12, 12) when state.mapId is 0.
     */
    void enterStage(int mapId, int tileX, int tileY, int dir)
    {
        // Loading starts only when none is already running.
        if(engine.loadPercent == -1)
        {
            engine.loadPercent = 1;
            engine.renderer.beginLoading(0);
        }
        // Picks a random loading message index between 275 and 289.
        engine.messageIndex = state.randomInRange(275, 289);
        state.prevMapId = state.mapId;
        if(mapId == 0)
        {
            state.savedX = state.battlefield.stats[0];
            state.savedY = state.battlefield.stats[1];
            state.savedDirection = state.battlefield.state[9];
        }
        runTriggerScripts(3, true);
        state.spriteList.removeAllElements();
        engine.renderer.loadStage(mapId, tileX, tileY, dir, false);
        engine.transition = 2;
        engine.transitionPhase = 9;
        if(mapId != 0)
        {
            engine.transitionPhase = 3;
            engine.transition = 3;
            engine.wipeOffset = 0;
            engine.wipeSpeed = GameCanvas.canvasWidth / 8;
        }
        if(state.isCutsceneMap(mapId))
            engine.transition = -1;
        short coords[] = new short[2];
        if(state.mapId != 0)
            state.toTileCoords(tileX, tileY, coords);
        else
            state.toTileCoords(12, 12, coords);
        state.offsetX = coords[0];
        state.offsetY = coords[1];
        state.clampCamera(state.offsetX, state.offsetY, false, true);
        if(state.mapId != 0)
            state.addSortedSprite(state.battlefield);
        state.redrawFlags = 127;
    }

    /**
     * One frame of a blocking script. Scene modes below 2 tick the walking map (hero, trail and,
     * unless mounted, frame animation), other modes tick the actors. trackCamera holds the camera
     * on state.offsetX and offsetY as set by animateMove; false follows the hero unless mapFrozen.
     * Each frame ends with a redraw and pause(55), counted in frameCounter and statValues[0].
     */
    void advanceFrame(boolean trackCamera)
    {
        engine.frameCounter++;
        if(state.sceneMode < 2)
        {
            state.tickRewardTimer();
            state.updateTrail();
            state.battlefield.updateTurn(-1, 0);
            if(GameScreen2.moveMode != 1)
            {
                state.animateFrames();
                state.recordTrail();
            }
        } else
        {
            state.applyToActors((byte)-1, 0);
        }
        state.notifySprites(-1, 0);
        state.updateSpriteLevels();
        // A non-looping cursor animation stops on its last frame and sets cursorDelay to 500.
        if(state.cursorSprite.moved)
        {
            state.cursorSprite.updateTurn(-1, 0);
            if(!state.cursorSprite.looping && state.cursorSprite.state[6] == state.cursorSprite.frames[state.cursorSprite.state[7]].length - 1)
            {
                state.cursorSprite.moved = false;
                state.cursorDelay = 500;
            }
        }
        if(trackCamera)
            state.clampCamera(state.offsetX, state.offsetY, false, false);
        else
        if(!state.mapFrozen)
            state.mapView.followTarget(state.battlefield);
        if(state.sceneMode < 2)
        {
            state.spriteList.removeAllElements();
            // Followers are drawn only with showFollowers, no vehicle and walking mode, before the
            // hero and the other sprites.
            if(state.showFollowers && GameScreen2.vehicleState == 0 && GameScreen2.moveMode == 0)
            {
                for(int idx = 1; idx < state.followers.size(); idx++)
                    state.addSortedSprite((BattleUnit)state.followers.elementAt(idx));

            }
            state.addSortedSprite(state.battlefield);
            state.addAllSprites();
        }
        state.redrawFlags |= 1;
        state.statValues[0]++;
        engine.refreshScreen();
        engine.pause(55);
    }

    /**
     * Pans the camera offset toward a point, moving each axis by speed per frame and snapping to
     * the target when less remains. From (0, 0) to (20, -5) at speed 8, x goes 8, 16, 20 while y
     * reaches -5 in the first frame, so the pan takes three frames. An axis with no distance
     * counts as done from the start.
     */
    void animateMove(short fromX, short fromY, short toX, short toY, int speed)
    {
        int dx = 0;
        if(Math.abs(toX - fromX) > 0)
            dx = (toX - fromX) / Math.abs(toX - fromX) * speed;
        int dy = 0;
        if(Math.abs(toY - fromY) > 0)
            dy = (toY - fromY) / Math.abs(toY - fromY) * speed;
        int curX = fromX;
        int curY = fromY;
        int moveX = 1;
        int moveY = 1;
        while(moveX != 0 && dx != 0 || moveY != 0 && dy != 0) 
        {
            if(Math.abs(curX - toX) >= Math.abs(dx))
                curX += dx;
            else
                curX = toX;
            if(Math.abs(curY - toY) >= Math.abs(dy))
                curY += dy;
            else
                curY = toY;
            if(dx > 0)
            {
                if(curX >= toX)
                {
                    moveX = 0;
                    curX = toX;
                }
            } else
            if(curX <= toX)
            {
                moveX = 0;
                curX = toX;
            }
            if(dy > 0)
            {
                if(curY >= toY)
                {
                    moveY = 0;
                    curY = toY;
                }
            } else
            if(curY <= toY)
            {
                moveY = 0;
                curY = toY;
            }
            state.offsetX = (short)curX;
            state.offsetY = (short)curY;
            advanceFrame(true);
        }

        engine.refreshScreen();
    }

    /**
     * Wandering logic for a map sprite. It acts only for sprites with frames, state[7] of 0 or
     * more, no scripted task in state[30], and y other than 50 and 51; y 0 only replays the idle
     * animation. While a dialog is open, flag bit 0 cancels the walk.
     */
    public void updateActor(BattleUnit actor, int kind, int flags, int y)
    {
        if(actor.frames != null && y != 50 && y != 51 && actor.state[7] >= 0 && actor.state[30] == 0)
        {
            switch(y)
            {
            default:
                if(state.dialogOpen)
                {
                    if((flags >> 0 & 1) != 0)
                    {
                        actor.state[27] = -1;
                        actor.state[28] = -1;
                        actor.waypoints.removeAllElements();
                        actor.updateAnimation(actor.state[9], actor.state[11], 0);
                    }
                    break;
                }
                int wait = 50;
                // While state[38] counts down, each call either faces idle (randomBelow(10) of 6
                // or more) or calls stepActorIdle when state[20] + 1 exceeds 50.
                if(actor.state[38] > 0)
                {
                    actor.state[38]--;
                    if(state.randomBelow(10) >= 6)
                        actor.updateAnimation(actor.state[9], actor.state[9], 0);
                    else
                    if(wait < actor.state[20] + 1)
                        stepActorIdle(actor, wait, 0);
                    break;
                }
                // With the state[4] timer at 0 or below, a new target is drawn as the home tile in
                // state[2], state[3] plus randomBelow(4) - 2 on each axis; a target outside the
                // map keeps the sprite idle, and both cases restart the timer at 20 plus
                // randomBelow(20).
                if(actor.state[4] < 1 && actor.state[30] == 0)
                {
                    int range = 2;
                    actor.state[27] = (byte)((actor.state[2] + state.randomBelow(range * 2)) - range);
                    actor.state[28] = (byte)((actor.state[3] + state.randomBelow(range * 2)) - range);
                    if(actor.state[27] < 0 || actor.state[27] >= GameScreen2.tileMap[0].length - 1 || actor.state[28] < 0 || actor.state[28] >= GameScreen2.tileMap.length - 1)
                    {
                        actor.state[4] = (byte)(state.randomBelow(20) + 20);
                        actor.updateAnimation(actor.state[9], actor.state[9], 0);
                        break;
                    }
                    actor.state[4] = (byte)(state.randomBelow(20) + 20);
                    moveActorTo(actor, actor.state[27], actor.state[28]);
                    break;
                }
                // Flag bits 0 or 1 cancel the target and restart the timer.
                if((flags >> 0 & 3) != 0)
                {
                    actor.state[27] = -1;
                    actor.state[28] = -1;
                    actor.state[4] = (byte)(state.randomBelow(20) + 20);
                    actor.updateAnimation(actor.state[9], actor.state[9], 0);
                }
                break;

            case 0:
                actor.updateAnimation(actor.state[9], actor.state[11], 0);
                break;
            }
        }
    }

    void stepActorIdle(BattleUnit actor, int distance, int mode)
    {
        if(actor.state[23] == 4)
            return;
    }

    /**
     * Clears the path and target, restores state[39] from state[24], sets state[29] from whether a
     * history exists, and faces state[9] modulo 4.
     */
    void resetActorState(BattleUnit actor)
    {
        actor.state[38] = 0;
        actor.waypoints.removeAllElements();
        actor.state[27] = -1;
        actor.state[28] = -1;
        actor.state[39] = actor.state[24];
        actor.state[40] = 0;
        if(actor.history != null)
            actor.state[29] = 1;
        else
            actor.state[29] = 0;
        actor.updateAnimation(actor.state[9] % 4, actor.state[9] % 4, 0);
    }

    /**
     * Counts consecutive calls at the same tile; the tenth in a row resets the sprite's movement,
     * and any move between calls restarts the count at 0.
     */
    void updateStuckCounter(BattleUnit actor)
    {
        if(actor.state[34] == actor.state[0] && actor.state[35] == actor.state[1])
            actor.state[33]++;
        else
            actor.state[33] = 0;
        if(actor.state[33] >= 10)
        {
            resetActorState(actor);
            actor.state[40] = 0;
            actor.state[33] = 0;
        }
        actor.state[34] = actor.state[0];
        actor.state[35] = actor.state[1];
    }

    /**
     * Sprites with state[23] 4 never move. computeDirection fills the five-byte path; entries 0
     * and 4 set the walking animation, and state[7] becomes 4 plus entry 4.
     */
    void moveActorTo(BattleUnit actor, byte x, byte y)
    {
        if(actor.state[23] == 4)
            return;
        byte totalPath[] = {
            0, 0, 0, 0, 0
        };
        short coords[] = new short[2];
        state.toTileCoords(x, y, coords);
        actor.computeDirection(totalPath, coords[0], coords[1]);
        actor.updateAnimation(totalPath[0], totalPath[4], 1);
        actor.state[7] = (byte)(4 + totalPath[4]);
    }

    /**
     * Appends the tile to the waypoint list and heads for the first waypoint, which is the new one
     * only when the list was empty; pathQueued tells runCommands a path is active.
     */
    void queueActorMove(BattleUnit actor, byte x, byte y, boolean running, boolean forced)
    {
        state.pathQueued = true;
        actor.visible = true;
        byte bytes[] = new byte[2];
        bytes[0] = x;
        bytes[1] = y;
        actor.waypoints.addElement(bytes);
        if(actor.waypoints.size() != 0)
            moveActorTo(actor, ((byte[])actor.waypoints.firstElement())[0], ((byte[])actor.waypoints.firstElement())[1]);
        else
            actor.updateAnimation(actor.state[9], actor.state[9], 0);
    }

    /**
     * Checks and, when apply is true, records a change in the number of item kinds held. Types 8
     * and 9 always pass. Types 4 to 7 stack: adding to an empty slot counts a new kind, adding
     * past maxStack is refused with a prompt outside scene mode 2, and removing a stack to 0 or
     * below drops a kind. Other types count every addition as a new kind and every other amount as
     * one less.
     */
    boolean canAddItem(int itemId, int itemType, int amount, boolean apply)
    {
        if(itemType == 8 || itemType == 9)
            return true;
        int delta = 0;
        if(itemType == 4 || itemType == 5 || itemType == 6 || itemType == 7)
        {
            if(amount > 0)
            {
                if(state.battlefield.slots[itemId][2] <= 0)
                {
                    delta = 1;
                    if(apply)
                        state.battlefield.itemKindCount++;
                } else
                if(state.battlefield.slots[itemId][2] + amount > state.battlefield.maxStack)
                {
                    if(state.sceneMode == 2)
                        return false;
                    DialogPanel.getInstance(state).showPrompt(state.strings[122], null, 2);
                    return false;
                }
            } else
            if(amount < 0 && state.battlefield.slots[itemId][2] + amount <= 0 && apply)
                state.battlefield.itemKindCount--;
        } else
        if(amount > 0)
        {
            delta = 1;
            if(apply)
                state.battlefield.itemKindCount++;
        } else
        if(apply)
            state.battlefield.itemKindCount--;
        // Only a check with apply false tests the limit: with limit 20 and 20 kinds held, a new
        // kind gives 21, so it returns false and pins the count at 20.
        if(!apply && state.battlefield.itemKindCount + delta > state.battlefield.itemKindLimit)
        {
            state.battlefield.itemKindCount = state.battlefield.itemKindLimit;
            return false;
        }
        return true;
    }

    /**
     * Resolves the target as the hero (1), the first sprite with that id (above 1) or none (0),
     * then applies one of four operations.
     */
    void applyTileEvent(int target, int op, byte x, byte arg)
    {
        BattleUnit actor = null;
        if(target > 1)
        {
            for(int idx = 0; idx < state.sprites.size(); idx++)
                if(((BattleUnit)state.sprites.elementAt(idx)).frames != null && ((BattleUnit)state.sprites.elementAt(idx)).state[13] == target)
                {
                    actor = (BattleUnit)state.sprites.elementAt(idx);
                    break;
                }

        } else
        if(target == 1)
            actor = state.battlefield;
        switch(op)
        {
        case 0:
            // op 0 on the hero moves it to tile (x, arg); on a sprite with the extended state
            // array it sets task x and state[22] to arg, using 2 with state[31] 1 when arg is 0.
            if(target == 1)
            {
                state.battlefield.state[0] = x;
                state.battlefield.state[1] = arg;
                state.toTileCoords(x, arg, state.battlefield.stats);
            } else
            if(actor.state.length > 15)
            {
                actor.state[30] = x;
                if(arg == 0)
                {
                    actor.state[22] = 2;
                    actor.state[31] = 1;
                } else
                {
                    actor.state[22] = arg;
                }
            }
            break;

        case 1:
            // op 1 creates a sprite from path entry target with id x and facing arg; sprites
            // without frames or of kinds 50 and 51 use init kind 2, others kind 1.
            BattleUnit sprite = new BattleUnit(state);
            short frames[][] = (short[][])null;
            short spriteId = state.paths[1][target];
            int info = engine.indexTable[spriteId];
            frames = engine.shapeTable[spriteId];
            if(frames == null || (info >> 4 & 0x3f) == 50 || (info >> 4 & 0x3f) == 51)
                sprite.initForKind(2);
            else
                sprite.initForKind(1);
            sprite.placeAt(0, 0, frames, info, 0, spriteId);
            sprite.updateAnimation(arg, 0, 0);
            state.sprites.addElement(sprite);
            sprite.state[8] = x;
            sprite.state[13] = x;
            break;

        case 2:
            // op 2 places the actor: (0, 0) means the screen centre shifted by cameraBox,
            // otherwise tile (x, arg), updating both the current and home tile.
            if(x == 0 && arg == 0)
            {
                actor.stats[0] = (short)((GameCanvas.canvasWidth / 2) - state.cameraBox[6]);
                actor.stats[1] = (short)((GameCanvas.canvasHeight / 2) - state.cameraBox[7]);
                short coords[] = new short[2];
                state.toScreenCoords(actor.stats[0], actor.stats[1], coords, true);
                actor.state[0] = actor.state[2] = (byte)coords[0];
                actor.state[1] = actor.state[3] = (byte)coords[1];
            } else
            {
                actor.state[2] = x;
                actor.state[0] = x;
                actor.state[3] = arg;
                actor.state[1] = arg;
                state.toTileCoords(x, arg, actor.stats);
            }
            break;

        case 3:
            // op 3 starts task 0 with extraState x, then rebuilds and redraws the whole scene.
            actor.startTask(0, 0, 0, false);
            actor.updateAnimation(0, 0, 0);
            actor.extraState = x;
            state.spriteList.removeAllElements();
            state.addSortedSprite(state.battlefield);
            state.addAllSprites();
            state.redrawFlags = 127;
            engine.refreshScreen();
            break;
        }
    }

    /**
     * Resolves the target like applyTileEvent, then runs one of eight operations. Ops 0 and 1 pair
     * up: 0 queues a walk and leaves dialogOpen set, 1 waits for every walk to finish and clears
     * it.
     */
    void runActorAction(int target, int op, byte code, byte arg)
    {
        BattleUnit actor = null;
        if(target > 1)
        {
            for(int idx = 0; idx < state.sprites.size(); idx++)
                if(((BattleUnit)state.sprites.elementAt(idx)).frames != null && ((BattleUnit)state.sprites.elementAt(idx)).state[13] == target)
                {
                    actor = (BattleUnit)state.sprites.elementAt(idx);
                    break;
                }

        } else
        if(target == 1)
            actor = state.battlefield;
        switch(op)
        {
        case 1:
            // Waits until neither the hero nor any sprite with frames has waypoints left. For a
            // sprite target the camera is frozen and that sprite marked aggressive meanwhile;
            // every aggressive flag is cleared afterwards.
            state.dialogOpen = true;
            engine.resetInput();
            state.dialogWait = true;
            if(target > 1)
            {
                state.mapFrozen = true;
                if(actor != null)
                    actor.aggressive = true;
            }
            do
            {
                state.statValues[0]++;
                int any = 0;
                for(int idx = 0; idx < state.sprites.size(); idx++)
                {
                    BattleUnit unit = (BattleUnit)state.sprites.elementAt(idx);
                    if(unit.frames != null && unit.waypoints.size() != 0)
                    {
                        any = 1;
                        break;
                    }
                }

                if(state.battlefield.waypoints.size() != 0)
                    any = 1;
                if(any == 0)
                    break;
                state.script.advanceFrame(false);
            } while(true);
            for(int idx = 0; idx < state.sprites.size(); idx++)
            {
                BattleUnit unit = (BattleUnit)state.sprites.elementAt(idx);
                if(unit.frames != null)
                    unit.aggressive = false;
            }

            state.battlefield.aggressive = false;
            state.redrawFlags |= 2;
            engine.pause(50);
            engine.refreshScreen();
            state.mapFrozen = false;
            state.dialogWait = false;
            state.dialogOpen = false;
            break;

        case 0:
            state.dialogOpen = true;
            engine.resetInput();
            state.script.queueActorMove(actor, code, arg, true, false);
            break;

        case 6:
            if(arg == 1)
                state.mapView.curtainClosing = true;
            else
                state.mapView.curtainClosing = false;
            break;

        case 7:
            // Track and mode are stored one-based, so fields 1 and 1 play track 0 in mode 0.
            engine.playMusic(code - 1, arg - 1);
            break;

        case 5:
            state.mapView.shakeTimer = code;
            state.mapView.shakeMode = arg;
            break;

        case 2:
            // Plays animation code with mode arg and waits until the actor's hasPendingHit is
            // cleared, then restores the earlier facing and mode.
            if(actor != null)
            {
                byte oldDir = actor.state[9];
                byte oldMode = actor.state[10];
                state.dialogOpen = true;
                actor.hasPendingHit = true;
                GameScreen2.moveMode = 0;
                actor.updateAnimation(code, code, arg);
                if(state.battlefield.waypoints.size() == 0)
                {
                    GameScreen2.moveMode = 0;
                    state.battlefield.updateAnimation(state.battlefield.state[9], state.battlefield.state[11], 0);
                }
                while(actor.hasPendingHit) 
                {
                    state.script.advanceFrame(true);
                }
                state.dialogOpen = false;
                actor.hasPendingHit = false;
                GameScreen2.moveMode = 0;
                actor.updateAnimation(oldDir, oldDir, oldMode);
            }
            break;

        case 3:
            // Timed catch: the first animation plays, then code + 1 while catchRoll picks the key
            // to press. The window is ticks 41 to 59; the right key wins a prize, a wrong key or
            // no press by tick 66 wins nothing. Result animations are code + 6 for nothing, code +
            // 5 for prizes 3 to 5 and code + 2 otherwise.
            engine.keyFilter = 54;
            GameScreen2.moveMode = 0;
            String prizeName[] = {
                ""
            };
            if(actor != null)
            {
                byte oldDir = actor.state[9];
                byte oldMode = actor.state[10];
                state.dialogOpen = true;
                actor.hasPendingHit = true;
                GameScreen2.moveMode = 0;
                actor.updateAnimation(code, code, arg);
                if(state.battlefield.waypoints.size() == 0)
                {
                    GameScreen2.moveMode = 0;
                    state.battlefield.updateAnimation(state.battlefield.state[9], state.battlefield.state[11], 0);
                }
                while(actor.hasPendingHit) 
                {
                    state.script.advanceFrame(true);
                }
                state.dialogOpen = false;
                actor.hasPendingHit = false;
                GameScreen2.moveMode = 0;
                actor.updateAnimation(code + 1, code + 1, arg);
                int tick = 0;
                int catchRoll = state.randomInRange(0, 9);
                engine.resetInput();
                int prize = 0;
                // a key press between ticks 41 and 59 decides the catch
                while(true)
                {
                    engine.keyFilter = 54;
                    state.script.advanceFrame(true);
                    if(++tick > 40 && tick < 60)
                    {
                        int key = engine.pollKey();
                        state.spawnEffect(state.battlefield.state[0], state.battlefield.state[1], catchRoll, 36);
                        if(key == 0)
                            continue;
                        if(state.isKeyPressed(catchRoll))
                        {
                            // Prize tiers: a first roll above 60 gives 5 on a second roll above
                            // 66, else 3 or 4; otherwise a roll above 60 gives 1 or 2, else 0. The
                            // item added is 33 + prize, of type 4.
                            if(state.randomInRange(0, 100) > 60)
                            {
                                if(state.randomInRange(0, 100) > 66)
                                    prize = 5;
                                else
                                    prize = state.randomInRange(3, 4);
                            } else
                            {
                                if(state.randomInRange(0, 100) > 60)
                                    prize = state.randomInRange(1, 2);
                                else
                                    prize = 0;
                            }
                            state.battlefield.addItem(33 + prize, 4, 1, 0);
                            GameCanvas.lookup(state.game.itemData, 33 + prize, 0, 0, prizeName, false);
                            engine.resetInput();
                        } else
                        {
                            prizeName = null;
                            engine.resetInput();
                        }
                    } else
                    {
                        if(tick <= 65)
                            continue;
                        prizeName = null;
                    }
                    break;
                }
                if(prizeName == null)
                    actor.updateAnimation(code + 6, code + 6, arg);
                else
                if(prize > 2)
                    actor.updateAnimation(code + 5, code + 5, arg);
                else
                if(prize < 3)
                    actor.updateAnimation(code + 2, code + 2, arg);
                state.dialogOpen = true;
                actor.hasPendingHit = true;
                GameScreen2.moveMode = 0;
                if(state.battlefield.waypoints.size() == 0)
                {
                    GameScreen2.moveMode = 0;
                    state.battlefield.updateAnimation(state.battlefield.state[9], state.battlefield.state[11], 0);
                }
                while(actor.hasPendingHit) 
                {
                    state.script.advanceFrame(true);
                }
                state.dialogOpen = false;
                actor.hasPendingHit = false;
                GameScreen2.moveMode = 0;
                actor.updateAnimation(oldDir, oldDir, oldMode);
                // Shows one of two fixed messages; the second is followed by the prize name looked
                // up from itemData.
                if(prizeName == null)
                    DialogPanel.getInstance(state).showPrompt("\u4ec0\u4e48\u90fd\u6ca1\u6709\u5f97\u5230", null, 2);
                else
                    DialogPanel.getInstance(state).showPrompt((new StringBuffer()).append("\u83b7\u5f97").append(prizeName[0]).toString(), null, 2);
            }
            break;

        case 4:
            // Sets the animation and clears hasPendingHit, which ends any waiting op 2 or op 3
            // loop for this actor.
            if(actor != null)
            {
                actor.updateAnimation(code, code, arg);
                actor.hasPendingHit = false;
            }
            break;
        }
    }
    /**
     * Resets the timing minigame for kind. stepLimits come from the lengths of rows 0 and 3 of the
     * sprite set found for effect kind 37, minus 1. Kinds 1 and 2 use a fixed seven-row lane table
     * and an 80 tick limit; other kinds use the six lane orders from permute plus a {0,0,0} row
     * left as allocated, and raise the difficulty on each start.
     */
    protected void initMinigame(int kind)
    {
        engine.resetInput();
        puzzleReward = 0;
        puzzleTicks = 0;
        roundCount = 0;
        hitStreak = 0;
        cellKind = 0;
        expectedKey = 0;
        startIndex = engine.renderer.findSpriteSet(37);
        stepLimits[0] = state.game.shapeTable[state.paths[1][startIndex]][0].length - 1;
        stepLimits[2] = stepLimits[1] = state.game.shapeTable[state.paths[1][startIndex]][3].length - 1;
        puzzleRunning = true;
        turnToggle = true;
        state.arenaProgress = 0;
        state.levelCounts[0] = stepLimits[0];
        state.levelCounts[2] = state.levelCounts[1] = stepLimits[1];

        int[] order = {0, 1, 2};
        int count = 1;
        for(int i = 0; i < order.length; i++) {
            count *= order.length - i; // 3 * 2 * 1
        }
        permutations = new int[count+1][order.length];
        if(kind == 1 || kind == 2) {
          permutations = new int[][] {{0, 0, 0},{1, 1, 1},{2, 2, 2},{0, 2, 2},{1, 2, 2},{0, 1, 1},{1, 0, 0}};
        } else {
          permute(order, order.length, 0, permutations);
        }
        if(kind == 1 || kind == 2) {
            timeLimit = 80;
          } else {
            // Each start of another kind raises all thresholds by 1 and timeLimit by 15: from the
            // declared 15/4/4 and 80, one start gives 16/5/5 and 95. After the eleventh such start
            // they drop to 7/2/2 and 80.
            failures++;
            penaltyWeights[0]++;
            penaltyWeights[1]++;
            penaltyWeights[2]++;
            timeLimit += 15;
            if(failures > 10)
            {
                penaltyWeights[0] = 7;
                penaltyWeights[1] = 2;
                penaltyWeights[2] = 2;
                timeLimit = 80;
                failures = 0;
            }
        }
    }

    /**
     * Starts a round: picks arenaStage (random for kind 0 and kinds above 2, from stepKinds or
     * stepModes by round for kinds 1 and 2, which also reset thresholds to 7/2/2), places the
     * target on a randomly chosen side and picks a permutation row.
     */
    protected void rollMinigameStep(int kind)
    {
        cellPhase = 0;
        state.arenaProgress = 0;
        if(kind == 0) {
          state.arenaStage = state.randomInRange(0, 2);
        } else {
	        if(kind == 1) {
	          penaltyWeights[0] = 7;
	          penaltyWeights[1] = 2;
	          penaltyWeights[2] = 2;
	          state.arenaStage = stepKinds[roundCount];
	        } else if(kind == 2) {
	          penaltyWeights[0] = 7;
	          penaltyWeights[1] = 2;
	          penaltyWeights[2] = 2;
	          state.arenaStage = stepModes[roundCount];
	        } else {
	          state.arenaStage = state.randomInRange(0, 2);
	        } 
        }
        // A negative offsetY pairs with cellKind 3 and a positive one with 0; stage 0 uses fixed
        // offsets of -6 or 7 with offsetX 4, other stages a random distance with offsetX 2.
        switch(state.randomInRange(0, 1))
        {
        case 0:
            if(state.arenaStage != 0)
                offsetY = state.randomInRange(-6, -4);
            else
                offsetY = -6;
            cellKind = 3;
            break;

        case 1:
            if(state.arenaStage != 0)
                offsetY = state.randomInRange(4, 6);
            else
                offsetY = 7;
            cellKind = 0;
            break;

        default:
            break;
        }
        if(state.arenaStage != 0)
            offsetX = 2;
        else
            offsetX = 4;
        state.spawnEffect(state.battlefield.state[0] + offsetX, state.battlefield.state[1] + offsetY, 0 + 3 * state.arenaStage, 37);
        // nextIndex can select any row, including the {0,0,0} row that permute leaves unfilled for
        // the random kinds.
        nextIndex = state.randomInRange(0, permutations.length - 1);
        engine.resetInput();
    }

    /**
     * Splits the round into phases by arenaProgress, with L = stepLimits[arenaStage] * 2, a = (L -
     * 16) / 3 and b = 2 * (L - 16) / 3 + 3. For stepLimits 20: L = 40, a = 8 and b = 19, so frames
     * 0-7 are phase 0, 8-18 phase 1, 19-39 phase 2 and 40 on phase 3.
     */
    protected void updateMinigameRow()
    {
        if(state.arenaProgress >= 0 && state.arenaProgress < (stepLimits[state.arenaStage] * 2 - 16) / 3)
            cellPhase = 0;
        else
        if(state.arenaProgress >= (stepLimits[state.arenaStage] * 2 - 16) / 3 && state.arenaProgress < (((stepLimits[state.arenaStage] * 2 - 16) * 2) / 3) + 3)
            cellPhase = 1;
        else
        if(state.arenaProgress >= (((stepLimits[state.arenaStage] * 2 - 16) * 2) / 3) + 3 && state.arenaProgress < stepLimits[state.arenaStage] * 2)
            cellPhase = 2;
        else
        if(state.arenaProgress >= stepLimits[state.arenaStage] * 2)
            cellPhase = 3;
        else
            cellPhase = 0;
    }

    /**
     * Fills results with size * (size - 1) arrangements by repeated adjacent swaps, changing order
     * in place. For {0,1,2} the rows are 102, 120, 210, 201, 021 and 012, all six orders, and
     * order ends as it began.
     */
    private void permute(int[] order, int size, int start, int[][] results) {
      int row = 0;
      for (int i = 0; i < size; i++) {
        for (int j = 0; j < size-1; j++) {
          swap(order, j, j + 1); // 交换相邻元素
          for (int k = 0; k < order.length; k++) {
            results[row][k] = order[k]; // 保存当前排列结果
          }
          row++;
        }
      }
    }

    private void swap(int[] order, int i, int j) {
      int temp = order[i];
      order[i] = order[j];
      order[j] = temp;
    }

}
