/*
 * Player-side inventory unit that keeps two stores: a fixed table of 60 four-byte slots for item
 * types 4 to 7, and a Vector of four-byte entries for other items, each capped at 99 per entry.
 * addItem routes an item code by type into one of these stores, or into world updates and the
 * shared multiplier. meetsRequirement checks an amount on game.renderer, item counts or the
 * average of state[5] across world.battlefield.effects. handleEvent passes a key through a chain
 * of world and game blocking flags, then maps direction keys to an action type for updateAnimation
 * and other keys to prompts, rewards, move-mode toggling or NPC scripts. toggleMoveMode flips the
 * static GameScreen2.moveMode and updates world.battlefield to match.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public class Inventory extends BattleUnit {
    /**
     * Game instance
     */
    private GameCanvas game;
	
    protected boolean selected;
	
    protected Vector items = new Vector(); // byte[4] entries: id, type, count, effect
    protected Vector effects = new Vector();
	
    int count = 0;
	
    protected byte phase = 0;
    protected byte lastIndex = -1;
    /**
     * Indexed directly by item code, so codes used with types 4 to 7 must lie in 0..59; column 2
     * holds the count.
     */
    protected byte[][] slots = new byte[60][4];
    
    protected int itemKindLimit = 9999;
    protected byte maxStack = 99;
    protected byte limit = 99;
    
    protected int itemKindCount = 0;
    protected Vector pending = new Vector();
    
    /**
     * Static, so every Inventory shares it; addItem raises it by ten per unit of quantity for type
     * 9.
     */
    protected static int multiplier = 99;    

    protected byte selectedIndex = - 1;

    protected boolean hasStandby;
    /**
     * Cleared whenever a key in handleEvent produces an action type.
     */
    protected boolean autoWalk;

    /**
     * Constructor
     * 
     * @param screen
     *            owning screen
     */
    public Inventory(GameScreen2 screen) {
        super(screen);
        this.game = screen.game;
        initForKind(0);
    }

    void initSlot(int taskId, int interval) {
        // store the id in the state buffer before starting
        state[13] = (byte) taskId;
        startTask(interval, taskId, 0, false);
        itemKindCount = 0;
    }
    
    
    /**
     * Adds to or removes from the slot table (types 4 to 7) or the item list;
     * types 8 and 9 trigger other effects. Returns false if a slot count would
     * leave its range.
     */
    boolean addItem(int code, int itemType, int quantity, int effect) {
        String[] empty = { "" };

        if ( itemType == 4 || itemType == 5 || itemType == 6 || itemType == 7)
        {
            // A zero or positive quantity that would push the slot past maxStack clamps the slot
            // to maxStack and reports failure; for example count 95 plus 10 with maxStack 99
            // leaves 99 and returns false.
            if ( quantity >= 0 )
            {
                if ( slots[code][2] + quantity > maxStack )
                {
                    slots[code][2] = maxStack;
                    return false;
                }
                else
                {
                    // On success the slot's type and effect are reloaded from itemData columns 1
                    // and 2, replacing the caller's itemType and effect.
                    itemType = GameCanvas.lookup( world.game.itemData, code, 1, 0, null, false);
                    effect = GameCanvas.lookup( world.game.itemData, code, 2, 0, null, false);
                    
                    slots[code][0] = (byte) code;
                    slots[code][1] = (byte) itemType;
                    slots[code][2] += quantity;        	    
                    slots[code][3] = (byte) effect;
                }
            }
            else
    	    {
                // A removal that would go below zero fails with no change: count 3 with quantity
                // -5 returns false, while -3 sets the count to 0 and keeps the slot.
                if ( slots[code][2] + quantity < 0  )
                {
                    return false;
                }

                slots[code][2] +=quantity;
    	    }
        }
        else if ( itemType == 8 )
        {
            // Runs world.updateUnits repeatedly until world.battleOver becomes true, after setting
            // maxPages to quantity times 100 and fresh page counters, so this call does not return
            // until then.
            world.battleOver = false;
            world.maxPages = quantity * 100;
            world.pageCount = new int[5];
            
            while ( !world.battleOver )
            {
                world.updateUnits();
            }
        }
        else if ( itemType == 9 )
        {
        	multiplier += quantity * 10;
        }
        else
        {
            if ( quantity >= 0 )
            {
                int itemTypeCopy = 0;
                int effectCopy = 0;
                int itemIndex = -1;

                // Types below 3 take their real type from equipTable column 1 and a comparison
                // value from column 3, which chooses the insertion point below.
                if ( itemType < 3 )
                {
                    itemType = GameCanvas.lookup( world.game.equipTable, code, 1, 0, null, false);
                    itemTypeCopy = GameCanvas.lookup( world.game.equipTable, code, 3, 0, null, false);
                }

                // Type 3 items whose keyItemData column 2 is 4 are forced to effect 2, so they
                // merge only with entries that have effect 2.
                if ( itemType == 3 && GameCanvas.lookup( world.game.keyItemData, code, 2, 0, null, false) == 4 )
                {
                    effect = 2;
                }

                byte[] newItem = new byte[ 4 ];
                newItem[0] = (byte) code;
                newItem[1] = (byte) itemType;
                newItem[2] = (byte) quantity;
                newItem[3] = (byte) effect;

                // The scan runs from the end, so the last entry matching id, type and effect takes
                // the quantity and the method returns; for example an existing count of 90 plus 15
                // sets that entry to 99 and appends a new entry holding 6.
                for( int i = items.size() - 1; i >= 0; --i )
                {
                    if ( ((byte[])items.elementAt( i ))[0] == code &&
                     ((byte[])items.elementAt( i ))[1] == itemType &&  ((byte[])items.elementAt( i ))[3] == effect )
                    {
                        if ( ((byte[])items.elementAt( i ))[2] + quantity <= 99 )
                        {
                            ((byte[])items.elementAt( i ))[2] += quantity;
                        }
                        else
                        {
                            newItem[2] = (byte)( ((byte[])items.elementAt( i ))[2] + quantity - 99 );
                            ((byte[])items.elementAt( i ))[2] = 99;

                            items.addElement( newItem );
                        }
                        return true;
                    }
                    else if ( itemType < 3 )
                    {
                        // Because the scan runs backward and keeps overwriting itemIndex, the
                        // result is the lowest-index entry of the same type whose column-3 value
                        // does not exceed the new item's.
                        if ( GameCanvas.lookup( world.game.equipTable, ((byte[])items.elementAt( i ))[0], 3, 0, null, false) <= itemTypeCopy && itemType == (int)((byte[])items.elementAt( i ))[1] )
                        {
                            itemIndex = i;
                        }
                    }
                }

                // With no such entry the new item is appended; otherwise it is inserted before
                // that entry.
                if ( itemIndex == -1 )
                {
                    items.addElement( newItem );
                }
                else
                {
                    items.insertElementAt( newItem, itemIndex );
                }
            }
            else
            {
                // A negative quantity lowers the last matching entry, removing it once its count
                // would reach zero or less (count 5 with -5 removes it); when nothing matches
                // nothing changes and true is still returned.
                for( int i = items.size() - 1; i >= 0; --i )
                {
                    if ( ((byte[])items.elementAt( i ))[0] == code &&
                            ((byte[])items.elementAt( i ))[1] == itemType  &&  ((byte[])items.elementAt( i ))[3] == effect)
                    {
                        if ( ((byte[])items.elementAt( i ))[2] + quantity > 0 )
                        {
                            ((byte[])items.elementAt( i ))[2] += quantity;
                        }
                        else
                        {
                            items.removeElementAt( i );
                        }
                        return true;
                    }
                }
            }
        } // end else

        return true;
    } // end func addItem

    /**
     * Returns the integer average of state[5] over the party members
     * 
     * @return
     */
    int averagePartyLevel() {
        int total = 0;
        for (int i = 0; i < world.battlefield.effects.size(); i++) {
            Creature creature = (Creature) world.battlefield.effects.elementAt(i);
            total += creature.state[5];
        }
        // Integer division truncates: state[5] values 5, 6 and 8 give 19 / 3 = 6.
        int avg = total / world.battlefield.effects.size();
        return avg;
    }

    
    /**
     * Checks minimum requirements in a transaction
     * 
     * @param type
     *            requirement type
     * @param id
     *            id of requirement (multiplied by 100 for type 0)
     * @param count
     *            number of requirements
     * @return true if player meets the requirements
     */
    boolean meetsRequirement(int type, int id, int count) {
    	// Type 0 passes id scaled by 100 to game.renderer.checkAmount, type 1 compares
    	// world.itemCount(id, true, 3) with count, type 2 compares the average of state[5] with
    	// id, and any other type compares world.itemCount(id, false, 0) with count; count is not
    	// used for types 0 and 2.
    	if (type == 0) {
            if (game.renderer.checkAmount(id * 100)) {
                return true;
            }
    	} else if (type == 1) {
    		if ( world.itemCount(id, true, 3) >= count )
    		{
                return true;
            }
    	} else if (type == 2) {
            // compare the party average against the required value
            int level = averagePartyLevel();
    		if (level >= id) {
                return true;
            }
    	} else {
    		if ( world.itemCount(id, false, 0) >= count )
    		{
                return true;
            }
    	}

        return false;
    }
    
    
    /**
     * Handle input events
     * 
     * @param key
     *            input keycode
     * @param released
     *            whether key was released
     */
    void handleEvent(int key, boolean released) {
    	// While world.dialogWait is set every key is ignored.
    	if ( world.dialogWait )
    	{
            return;
    	}
    	else if ( world.quitCounter > 0 )
        {
            // Each call while the counter is positive counts it down; at zero it flags an exit on
            // the game and shuts the MIDlet down, then still continues to the checks below.
            --world.quitCounter;
            if ( world.quitCounter <= 0 )
            {
                game.exitRequested = true;
        	    CatMID.shutdown();
            }
        }

        // Any of these drops the key: a transition at 0 or above, sceneMode 2, inputBlocked, a
        // running hint timer, or a map view with a nonzero curtainHeight, which also requests a
        // redraw.
        if ( game.transition >= 0 )
        {
            return;
        }
        else if ( world.sceneMode == 2 )
        {
            return;
        }
        else if ( world.inputBlocked )
        {
            return;
        }
        else if ( game.hintTimer > 0 )
        {
            return;
        }
        else if ( ( world.mapView != null ) && ( world.mapView.curtainHeight != 0 ) )
        {
            world.redrawFlags |= 1;
            return;
        }

        // Key 0 only requests a redraw, and when released with state[10] nonzero and no waypoints
        // left it resets the animation to state 0 and clears the queued path.
        if ( key == 0 )
        {
            world.redrawFlags |= 1;

            if ( released && this.state[10] != 0 && this.waypoints.size() == 0 )
            {
                updateAnimation(this.state[9], this.state[11], 0);
                world.pathQueued = false;
            }
        }
        else
        {
            int actionType = -1;

            // Codes -2, -1, -3 and -4 pair with number keys 8, 2, 4 and 6 and give action types 0,
            // 2, 3 and 1, but only while state[10] is 0 or 1.
            switch ( key ) {
            case -2:
            case Canvas.KEY_NUM8:
            {
                if ( isStandingOrWalking(this.state[10]) )
                {
                    actionType = 0;
                }
            }
            break;

            case -1:
            case Canvas.KEY_NUM2:
            {
                if ( isStandingOrWalking(this.state[10]) )
                {
                    actionType = 2;
                }
            }
            break;

            case -3:
            case Canvas.KEY_NUM4:
            {
                if ( isStandingOrWalking(this.state[10]) )
                {
                    actionType = 3;
                }
            }
            break;

            case -4:
            case Canvas.KEY_NUM6:
            {
                if ( isStandingOrWalking(this.state[10]) )
                {
                    actionType = 1;
                }

            }
            break;

            case Canvas.KEY_NUM1:
            {
                // Key 1 shows strings[290] while counters[2] is zero and otherwise claims a
                // reward.
                if ( world.counters[0x2] == 0 )
                {
                    DialogPanel.getInstance(world).showPrompt ( world.strings[ 290 ], null, 2 );
                    game.resetInput();
                }
                else
                {
                	world.claimReward();
                	
                	game.resetInput();
                }
            }
            break;

            case Canvas.KEY_POUND:
    		{
                // On cutscene maps the pound key shows menuLines[2]; elsewhere it shows
                // strings[291] unless mounted or landed, in which case it toggles move mode.
                if (world.isCutsceneMap(world.mapId)) {
                    DialogPanel.getInstance(world).showPrompt (world.menuLines[2], null, 2);
                } else if (!GameScreen2.mounted && !GameScreen2.landed) {
                    DialogPanel.getInstance(world).showPrompt ( world.strings[ 291 ], null, 2 );
                    game.resetInput();
                    break; // special case of breaking out of switch statement
                } else if (GameScreen2.landed) {
                	toggleMoveMode();
                } else if (GameScreen2.mounted) {
                	toggleMoveMode();
                }
                game.resetInput();
    		}
    		break;
            
            case -5:
            case Canvas.KEY_NUM5:
    		{
                if ( world.touchedNpc )
                {
                	BattleUnit unit = null;

        			// For a touched NPC id above 1, the first sprite with frames and a state[13]
        			// equal to that id becomes the script's unit; otherwise unit stays null.
        			if ( world.touchedNpcId > 1 )
        			{
        				for ( int i = 0; i < world.sprites.size(); i++ )
        				{
        					if ( ( (BattleUnit)world.sprites.elementAt( i ) ).frames != null && ( (BattleUnit)world.sprites.elementAt( i ) ).state[ 13 ] == world.touchedNpcId )
        					{
        						unit = (BattleUnit) world.sprites.elementAt( i );
                                break;
                            }
                        } // endfor
        			} // endif
                    
                    // Passes the NPC's entry from idTable, the value 5, the same choiceByte result
                    // twice, and the NPC's text table.
                    world.script.runCommands ( world.idTable[ world.touchedNpcId ], 5, world.choiceByte( world.mapId, world.touchedNpcId, 0, false ), world.choiceByte( world.mapId, world.touchedNpcId, 0, false ), world.textTables[ world.touchedNpcId ], unit );
                }

                game.resetInput();
            }
            break;
            }


            // An action that differs from state[9] calls updateAnimation with the current
            // state[10]; a repeated action while state[10] is not 1 calls it with 1, clears the
            // queued path and requests a redraw.
            if ( actionType >= 0 )
            {
                this.autoWalk = false;

                if ( this.state[ 9 ] != actionType )
                {
                    updateAnimation(actionType, actionType, this.state[10]);
                }
                else if ( this.state[ 10 ] != 1 )
                {
                    updateAnimation(actionType, actionType, 1);

                    world.pathQueued = false;
                    world.redrawFlags |= 1;
                }
            } // endif


        }
    }

    private void toggleMoveMode()
    {
    			// A switch back to mode 0 is refused, restoring mode 1 and resetting input, when
    			// findBlocker returns a unit with frames for stats[0], stats[1] and bits 16-23 and
    			// 24-31 of animState.
    			GameScreen2.moveMode = (byte)( GameScreen2.moveMode == 1 ? 0 : 1 );
    			if ( GameScreen2.moveMode == 0 )
    			{
                	BattleUnit unit = world.findBlocker(stats[0], stats[1], (animState >> 16) & 0xFF, (animState >> 24) & 0xFF, world.battlefield, false, null, 3);
                	if ( unit != null && unit.frames != null )
                	{
                		GameScreen2.moveMode = 1;
                		game.resetInput();
                		return;
                	}
        		}

        		// After a toggle, world.battlefield.state[22] becomes 6 in mode 0 or 8 in mode 1,
        		// and followers show only in mode 0, where the path history is cleared and party
        		// follow is reset. state[36] becomes 1 in mode 1 and 0 otherwise.
        		world.battlefield.state[22] = (byte)( GameScreen2.moveMode == 0 ? 6 : 8 );
        		world.setFollowerMode(0);
    			world.showFollowers = ( GameScreen2.moveMode == 1 ? false : true );

                if ( world.showFollowers )
                {
                    world.pathHistory.removeAllElements();
                    world.resetPartyFollow();
                }
                world.redrawFlags |= 2;
                world.battlefield.updateAnimation(world.battlefield.state[ 9 ], world.battlefield.state[ 11 ], 0);
                world.battlefield.state[ 36 ] = (byte)( GameScreen2.moveMode == 1 ? 1 : 0);
    }
    
    /**
     * Checks whether the given state value is 0 or 1
     * 
     * @param value
     *            game state value
     * @return true if the value is 0 or 1
     */
    boolean isStandingOrWalking(byte value) {
        // The boxed comparison amounts to value == 0 || value == 1; handleEvent uses it to allow
        // direction actions only for those state[10] values.
        Byte boxedValue = new Byte(value);
    
        if (!(boxedValue.equals(new Byte((byte) 0))) && !(boxedValue.equals(new Byte((byte) 1)))) {
            return false;
        }
    
        return true;
    }
}
