/*
 * Plays a map's event scripts one opcode at a time and keeps the variables those scripts branch
 * on. loadData must first give the player a ReplayReader for the map. startPlayback then opens a
 * script, records where its label opcodes sit and pauses the GameLoop. Each later advance call
 * either reads and dispatches the next opcode or polls whether the last one has finished. The
 * opDone flag joins those two halves: dispatch clears it, and either the opcode's own case or the
 * poll switch sets it again. Branches pass through jumpTarget, which the next read consumes, while
 * long opcodes wait on GameState and MapScene flags that the poll checks.
 */
package unnamed;

/**
 * Runs event scripts opcode by opcode.
 * <p>
 * Uses a singleton pattern with an internal register/variable array for
 * script-controlled logic (branching, loops, arithmetic).
 * </p>
 */
public final class ScriptPlayer
{
    // -------------------------------------------------------------------------
    // Static
    // -------------------------------------------------------------------------

    private static ScriptPlayer singleton = new ScriptPlayer();

    // -------------------------------------------------------------------------
    // Fields
    // -------------------------------------------------------------------------

    /** Reader that provides script opcodes and arguments. */
    private ReplayReader reader;

    /** Whether a script is currently running. */
    public boolean active;

    /** Whether the current opcode has finished and the next one may be read. */
    private boolean opDone;

    /** Whether a repeat block (opcode 48) is running. */
    public boolean repeating;

    /** Number of completed repetitions so far. */
    public int repeatCount;

    /** The opcode for the currently executing instruction. */
    public int lastOp;

    /** Index of the current opcode in the script. */
    private int position;

    /** Jump target set by conditional/flow opcodes. */
    private int jumpTarget;

    /** Frame-delay counter used by the Wait opcode. */
    private int delay;

    /** Repeat length set by opcode 48. */
    private byte repeatLimit;

    /** Script-controlled register/variable array (256 slots). */
    private short[] vars = new short[256];

    /** Id of the script passed to startPlayback. */
    private int currentScriptId;

    /** Script positions of the label opcodes (54-58). */
    private int[] labelPositions;

    /** Opcodes of those labels, parallel to labelPositions. */
    private byte[] labelValues;

    // -------------------------------------------------------------------------
    // Singleton access
    // -------------------------------------------------------------------------

    /** Returns the shared singleton instance. */
    public static ScriptPlayer getInstance()
    {
        // The instance is built when the class initialises, so every caller shares one reader, one
        // variable array and one playback state, and only one script runs at a time.
        return singleton;
    }

    /**
     * Private, so getInstance is the only way to reach a player.
     */
    private ScriptPlayer()
    {
    }

    // -------------------------------------------------------------------------
    // Setup
    // -------------------------------------------------------------------------

    /** Loads the scripts of a map. */
    public final void loadData(int mapId)
    {
        // Only the reader is replaced here. Playback fields such as active, position and the label
        // tables keep their values, so any later advance reads from the new reader.
        reader = null;
        reader = new ReplayReader(mapId);
    }

    /** Clears and reinitializes the script variable array. */
    public final void resetVars()
    {
        // The array is replaced rather than zeroed, so an array handed out earlier by getVars
        // keeps its old values and no longer affects the script.
        vars = null;
        vars = new short[256];
    }

    /** Returns the current variable array. */
    public final short[] getVars()
    {
        // This is the live array and not a copy. Writes made through it change what opcodes 35 to
        // 37 compare and what applyTriggers checks.
        return vars;
    }

    // -------------------------------------------------------------------------
    // Playback control
    // -------------------------------------------------------------------------

    /** Starts playback of the specified script; returns -1 while busy, 0 for an empty script, else the opcode count. */
    public final int startPlayback(int scriptId)
    {
        // A start during playback is refused. Opcode 76 clears active before calling here, so a
        // chained script is not refused.
        if(active)
        {
            return -1;
        }
        else
        {
            // Opcode 47 later uses this id to find the sprite whose eventId matches the running
            // script.
            currentScriptId = scriptId;
            lastOp = -1;
            int count;
            // If open returns 0 or less, the call returns 0 with active still false. currentScriptId
            // and lastOp have still been overwritten.
            if((count = reader.open(scriptId)) <= 0)
            {
                return 0;
            }
            else
            {
                // position counts the opcodes read outside repeat blocks. advance ends the script
                // once it equals reader.length().
                position = 0;
                active = true;
                // With opDone true, the first advance skips the poll switch and reads opcode 0
                // straight away.
                opDone = true;
                // The loop stays paused for the script unless an opcode unpauses it. It is
                // unpaused again when the script reaches its end or a repeat block ends.
                GameLoop.getInstance().setPaused(true);
                GameLoop.clearKeys();
                // An existing table is reused, with every slot cleared, so no label of a script
                // that stopped early is left behind. More than 5 labels in one script overflows
                // these arrays.
                if(labelPositions == null)
                {
                    labelPositions = new int[5];
                    labelValues = new byte[5];
                }
                // Every slot is set to -1, so a label lookup for a missing label finds no match
                // and leaves its target at 0.
                for(int i = 0; i < 5; i++)
                {
                    labelPositions[i] = -1;
                    labelValues[i] = -1;
                }

                // remember where the label opcodes sit so jumps can find them
                int labelCount = 0;
                // Example: if the opcodes at indexes 3 and 9 are 55 and 57, labelPositions becomes
                // {3, 9, -1, -1, -1} and labelValues {55, 57, -1, -1, -1}.
                for(int index = 0; index < count; index++)
                {
                    if(reader.opAt(index) == 54 || reader.opAt(index) == 55 || reader.opAt(index) == 56 || reader.opAt(index) == 57 || reader.opAt(index) == 58)
                    {
                        labelPositions[labelCount] = index;
                        labelValues[labelCount] = (byte)reader.opAt(index);
                        labelCount++;
                    }
                }

                // The caller gets the opcode count of the opened script.
                return count;
            }
        }
    }

    /** Advances the script by one step (waiting for completion conditions or evaluating next opcode). */
    public final void advance()
    {
        // An inactive player neither polls nor reads. An opcode left pending by opcode 24, which
        // clears active, is not polled until active is set again.
        if(!active)
        {
            return;
        }
        // While opDone is false the opcode read last is still in progress, and this switch polls
        // whether it has finished. A break means it has, and falls through to set opDone so the
        // next call reads a new opcode. A return leaves it pending, and the same check runs again
        // on the next call.
        if(!opDone)
        {
            GameState state = GameState.getInstance();
            switch(lastOp)
            {
                case 2:
                    // Opcode 2 stays pending while the dialog reports isReady(), and finishes once
                    // it no longer does.
                    if(!state.stage.dialog.isReady())
                    {
                        break;
                    }
                    return;
                case 3:
                    // Set by opcode 3 when it queues a battle. The script waits here until that
                    // flag is cleared.
                    if(!GameState.getInstance().battlePending)
                    {
                        break;
                    }
                    return;
                case 10:
                    // Opcode 10 finishes when the stage has no text lines left. A blank line is
                    // printed on the way out.
                    if(state.stage.textLines == null)
                    {
                        System.out.println();
                        break;
                    }
                    return;
                case 12:
                    // initLevel changes map only when stage.loading is false, and opcode 12 has
                    // just set it true. Either way playback ends on this poll, without unpausing
                    // the loop or resetting position.
                    initLevel(state);
                    opDone = true;
                    active = false;
                    return;
                case 14:
                    // Opcodes 14, 15 and 16 each wait for the flag their dispatch set when a
                    // sprite movement started.
                    if(!GameState.getInstance().pathActive)
                    {
                        break;
                    }
                    return;
                case 15:
                    if(!GameState.getInstance().moveToActive)
                    {
                        break;
                    }
                    return;
                case 16:
                    if(!GameState.getInstance().timedMoveActive)
                    {
                        break;
                    }
                    return;
                case 19:
                    // After the closing text is gone, playback ends and gameFinished is set.
                    // StoryScreen (3) shows the ending, resets the game and goes to the title.
                    if(state.stage.textLines == null)
                    {
                        opDone = true;
                        active = false;
                        state.gameFinished = true;
                        state.changeScene((byte)3);
                        return;
                    }
                    return;
                case 22:
                    if(state.stage.textLines == null)
                    {
                        break;
                    }
                    return;
                case 24:
                    // Once shopOpen is cleared, playback ends without unpausing the loop.
                    if(!state.shopOpen)
                    {
                        // The shop case finishes and ends playback, leaving the GameLoop in
                        // whatever paused state it has.
                        opDone = true;
                        active = false;
                        return;
                    }
                    return;
                case 29:
                    if(!state.actionActive)
                    {
                        break;
                    }
                    return;
                case 30:
                    // Inside a repeat block this opcode is never finished by polling. Otherwise it
                    // watches effects.elementAt(0), which is the effect just added only if the list
                    // was empty before. With a positive delay it finishes when delay equals
                    // lastFrame; otherwise it finishes when the effect is no longer active.
                    if(!repeating && (((SpriteEffect)state.stage.effects.elementAt(0)).delay > 0 ? ((SpriteEffect)state.stage.effects.elementAt(0)).delay == ((SpriteEffect)state.stage.effects.elementAt(0)).lastFrame : !((SpriteEffect)state.stage.effects.elementAt(0)).active))
                    {
                        break;
                    }
                    return;
                case 32:
                    return;
                case 33:
                    // Opcode 33 opened the save menu. The script resumes once saveMenuOpen is
                    // cleared.
                    if(!state.saveMenuOpen)
                    {
                        break;
                    }
                    return;
                case 38:
                    // The option the player chose becomes jumpTarget, so the next read seeks
                    // straight to it.
                    if(state.stage.dialog.isSelectionMade())
                    {
                        jumpTarget = state.stage.dialog.getResult();
                        break;
                    }
                    return;
                case 49:
                    // Hero modes 1, 2 and 3 are started by opcodes 49, 50 and 51. Each waits for
                    // its own flag to be cleared.
                    if(!GameState.getInstance().heroPathActive)
                    {
                        break;
                    }
                    return;
                case 50:
                    if(!GameState.getInstance().heroMoveToActive)
                    {
                        break;
                    }
                    return;
                case 51:
                    if(!GameState.getInstance().heroTimedMoveActive)
                    {
                        break;
                    }
                    return;
                case 53:
                    // Example: opcode 53 with argument 3 sets delay 3. The next three polls count
                    // it down to 0, the fourth finishes the opcode, and the call after that reads
                    // the next opcode.
                    if(delay > 0)
                    {
                        delay--;
                        return;
                    }

                    // A negative delay skips the countdown and is reset to 0 here.
                    delay = 0;
                    break;
                case 62:
                    // Opcode 62 started a pan to a target point and waits until panningToTarget is
                    // cleared.
                    if(!state.stage.panningToTarget)
                    {
                        break;
                    }
                    return;
                case 63:
                    if(!state.stage.panning)
                    {
                        // When the pan ends, the camera stops following the hero and follows
                        // roles[0].
                        state.stage.panningToHero = false;
                        GameState.roles[0].cameraFollow = true;
                        break;
                    }
                    return;
                case 65:
                    // Opcode 65 started the credits text. When creditsRunning is cleared, the hint
                    // text is dropped as well.
                    if(!state.creditsRunning)
                    {
                        state.stage.hintText = null;
                        break;
                    }
                    return;
                case 68:
                    if(!state.muted)
                    {
                        // On finishing, the runner's answer becomes the released state, a released
                        // state is saved and the runner is dropped.
                        state.released = state.stage.soundPlayer.succeeded;
                        state.heroLocked = false;
                        System.out.println(new StringBuffer("mainRoleNotCanMove").append(state.heroLocked).toString());
                        if(state.released)
                        {
                            state.saveActive();
                            System.out.println(new StringBuffer("save    00").append(state.released).toString());
                        }
                        state.stage.soundPlayer = null;
                        break;
                    }
                    return;
                case 72:
                {
                    int idleCount = 0;
                    // Opcode 72 pushes every role except roles[0]. It finishes once none of
                    // roles[1] onward is still pushing, and then frees the hero.
                    for(int i = 0; i < GameState.roles.length - 1; i++)
                    {
                        if(!GameState.roles[i + 1].pushing)
                        {
                            idleCount++;
                        }
                    }
                    // With only roles[0] present the count is 0, so the push finishes on the
                    // first poll.
                    if(idleCount == GameState.roles.length - 1)
                    {
                        opDone = true;
                        state.heroLocked = false;
                    }
                    return;
                }
                case 73:
                {
                    int idleCount = 0;
                    // Opcode 73 works the same way for chasing. It prints a marker line for each
                    // role that has stopped, on every poll.
                    for(int i = 0; i < GameState.roles.length - 1; i++)
                    {
                        if(!GameState.roles[i + 1].chasing)
                        {
                            System.out.println("11111111");
                            idleCount++;
                        }
                    }

                    if(idleCount == GameState.roles.length - 1)
                    {
                        opDone = true;
                        state.heroLocked = false;
                        return;
                    }
                    return;
                }
                case 80:
                    // Opcode 80 opened the fishing minigame. When fishingActive is cleared, the
                    // minigame object is dropped and the script goes on.
                    if(!state.fishingActive)
                    {
                        opDone = true;
                        state.stage.fishingGame = null;
                        return;
                    }
                    return;
                default:
                    break;
            }
            // Every poll case that breaks instead of returning is marked finished here, so the
            // next call reads a new opcode.
            opDone = true;
            return;
        }
        GameLoop loop = GameLoop.getInstance();
        GameState state = GameState.getInstance();
        // The end check runs before a read, so the last opcode is fully finished first. Opcode 18
        // jumps here by setting position to the length. The label tables are dropped and rebuilt
        // by the next startPlayback.
        if(position == reader.length())
        {
            position = 0;
            loop.setPaused(false);
            labelPositions = null;
            labelValues = null;
            active = false;
            opDone = true;
            return;
        }

        // A repeat block ends when repeatCount reaches repeatLimit. Only opcodes 1, 4, 13, 20 and
        // 32 raise repeatCount. Example: opcode 48 at index 10 with limit 3 leaves position at 11,
        // and this step moves it to 13. The byte cast at opcode 48 keeps limits from -128 to 127:
        // a limit of 200 becomes -56, which any count of 0 or more meets at once.
        if(repeatCount >= repeatLimit && repeatLimit != 0)
        {
            repeating = false;
            opDone = true;
            loop.setPaused(false);
            position += repeatLimit - 1;
            repeatCount = 0;
            reader.rewind();
        }

        // A pending jump takes priority over the repeat block and the normal read. A target of 0
        // means "no jump", so a label that was not found continues with the next opcode.
        if(jumpTarget != 0)
        {
            lastOp = reader.seek(jumpTarget);
            position = jumpTarget;
            jumpTarget = 0;
        }
        else if(repeating)
        {
            // Inside a block the reader supplies the block's opcodes through repeatOp. The loop is
            // re-paused on every step.
            lastOp = reader.repeatOp(repeatLimit);
            loop.setPaused(true);
        }
        else
        {
            lastOp = reader.next();
        }

        // From here the new opcode counts as unfinished. Cases below that set opDone, or break to
        // the end, finish at once. Cases that return without it are finished later by the poll
        // switch above.
        opDone = false;
        // During a repeat block position stays put and is corrected in one step when the block
        // ends.
        if(!repeating)
        {
            position++;
        }

        switch(lastOp)
        {
            // A -1 from the reader, an unknown opcode and opcodes 34 and 52 all return with
            // opDone false. The poll's default then finishes them one call later.
            case -1:
                return;
            case 1:
            {
                // Opcode 1 places roles[0] at the given position and direction. Any exception here
                // is printed and the script goes on.
                int x = reader.readInt(1);
                int y = reader.readInt(2);
                int dir = reader.readInt(3);
                try
                {
                    GameState.roles[0].posX = x;
                    GameState.roles[0].posY = y;
                    GameState.roles[0].dir = dir;
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

                if(repeating)
                {
                    repeatCount++;
                }

                opDone = true;
                return;
            }
            case 2:
            {
                // The loop is unpaused so the dialog can run. The opcode stays pending until the
                // poll sees the dialog no longer ready.
                loop.setPaused(false);
                boolean isRole = reader.readBool(2);
                int targetId = reader.readInt(3);
                int emotionId = reader.readInt(4);
                int offsetX = 0;
                int offsetY = 0;
                // The speaker's screen offset is its world position minus the camera. Example: a
                // speaker at 300,200 with the camera at 250,150 gives 50,50. A missing target
                // leaves 0,0.
                if(!isRole)
                {
                    // Only live sprites count, meaning phase is neither 0 nor 2. The first one
                    // with the event id wins.
                    int count = state.stage.sprites.length;
                    for(int i = 0; i < count; i++)
                    {
                        Actor2 actor;
                        if((actor = state.stage.sprites[i]).phase != 0 && actor.phase != 2 && actor.body.eventId == targetId)
                        {
                            offsetX = actor.posX - state.stage.camera.cameraX;
                            offsetY = actor.posY - state.stage.camera.cameraY;
                            break;
                        }
                    }
                }
                else
                {
                    // There is no break here, so the last role with a matching roleId sets the
                    // offset.
                    for(int i = 0; i < GameState.roles.length; i++)
                    {
                        if(GameState.roles[i].roleId == targetId)
                        {
                            offsetX = GameState.roles[i].posX - state.stage.camera.cameraX;
                            offsetY = GameState.roles[i].posY - state.stage.camera.cameraY;
                        }
                    }
                }

                // Argument 0 and the string at argument 1 go to the dialog together with the flag
                // at argument 5.
                state.stage.dialog.showDialog(reader.readInt(0), reader.readString(1), reader.readBool(5), emotionId, offsetX, offsetY);
                return;
            }
            case 3:
                state.escapeForbidden = reader.readBool(4);
                // When riding, with the HUD shown and escape allowed, the battle is skipped. An
                // effect plays, one energy is added, experience is awarded and the opcode finishes
                // at once.
                if(state.riding && state.showHud && !state.escapeForbidden)
                {
                    state.stage.npc.effectPlaying = true;
                    state.stage.npc.playEffect(new StringBuffer(String.valueOf(GameState.rolePath)).append("E_jineng3.ani").toString(), GameState.rolePath, 0, 0, 0, 1);
                    // For example, level 4 adds 40 to every role's exp.
                    int exp = 10 * state.level;
                    state.addEnergy(1);
                    opDone = true;
                    // checkLevelUp runs for each role after its exp is raised.
                    for(int i = 0; i < GameState.roles.length; i++)
                    {
                        GameState.roles[i].exp += exp;
                        state.checkLevelUp(GameState.roles[i]);
                    }

                    // If roles[0] levelled up, a fixed text is shown and every role's leveledUp
                    // flag is cleared. Otherwise the experience message is shown instead.
                    if(GameState.roles[0].leveledUp)
                    {
                        state.stage.showText("\u4eba\u7269\u7b49\u7ea7\u63d0\u5347", false);
                        for(int i = 0; i < GameState.roles.length; i++)
                        {
                            GameState.roles[i].leveledUp = false;
                        }

                        return;
                    }

                    state.stage.messageVisible = true;
                    state.stage.message = new StringBuffer("\u83b7\u5f97\u7ecf\u9a8c").append(exp).toString();
                    return;
                }

                // The enemy ids sit at arguments 1 to count. Setting battlePending makes the poll for
                // opcode 3 wait until the battle clears it.
                if(!GameState.getInstance().battlePending)
                {
                    System.out.println("111111111111111111111111111111111111111");
                    int count = reader.readInt(0);
                    state.enemies = new Actor[count];
                    for(int i = 0; i < count; i++)
                    {
                        GameState.getInstance().enemies[i] = GameState.loadEnemy(reader.readInt(i + 1));
                    }

                    state.battlePending = true;
                    return;
                }
                // A battle already pending is not replaced. The opcode stays pending until the
                // poll sees battlePending cleared.
                return;
            case 4:
            {
                // Every live sprite with any listed id is set dying. Regions with those ids are
                // disarmed only when no sprite matched. Any exception is printed.
                int[] ids = reader.readInts(0);
                try
                {
                    boolean found = false;
                    int count = state.stage.sprites.length;
                    for(int i = 0; i < count; i++)
                    {
                        Actor2 actor = state.stage.sprites[i];
                        for(int j = 0; j < ids.length; j++)
                        {
                            if(actor.phase != 0 && actor.phase != 2 && actor.body.eventId == ids[j])
                            {
                                found = true;
                                actor.dying = true;
                            }
                        }
                    }

                    if(!found)
                    {
                        int regionCount = state.stage.camera.getObjects().length;
                        for(int i = 0; i < regionCount; i++)
                        {
                            Region region = state.stage.camera.getObjects()[i];
                            for(int j = 0; j < ids.length; j++)
                            {
                                if(region.eventId == ids[j])
                                {
                                    region.armed = false;
                                }
                            }
                        }

                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

                if(repeating)
                {
                    repeatCount++;
                }

                opDone = true;
                return;
            }
            case 5:
            {
                // Opcodes 5, 8 and 83 add one weapon, equipment piece or accessory. Opcode 6
                // passes its own amount.
                int weaponId = reader.readInt(0);
                GameState.getInstance().addWeapon(weaponId, 1, true);
                opDone = true;
                return;
            }
            case 6:
            {
                int itemId = reader.readInt(0);
                int amount = reader.readInt(1);
                GameState.getInstance().addItem(itemId, amount, true);
                opDone = true;
                return;
            }
            case 7:
            {
                int magicId = reader.readInt(0);
                int magicArg = reader.readInt(1);
                // This is an index into GameState.roles, not a roleId. The loaded magic is
                // appended to that role's magicList.
                int roleIndex = reader.readInt(2);
                System.out.println(new StringBuffer("role_num=========").append(roleIndex).toString());
                GameState.roles[roleIndex].magicList.addElement(GameState.getInstance().loadMagic(magicId, magicArg, false));
                opDone = true;
                System.out.println("111111111111111");
                return;
            }
            case 8:
            {
                int equipmentId = reader.readInt(0);
                GameState.getInstance().addEquipment(equipmentId, 1, true);
                opDone = true;
                return;
            }
            case 10:
                // The opcode stays pending until the poll sees the text lines cleared.
                state.stage.showText(reader.readString(0), reader.readBool(1));
                return;
            case 11:
                // Every role's hp is refilled from maxHp and its mp from maxMp.
                for(int i = 0; i < GameState.roles.length; i++)
                {
                    GameState.roles[i].hp = GameState.roles[i].maxHp;
                    GameState.roles[i].mp = GameState.roles[i].maxMp;
                }

                opDone = true;
                return;
            case 12:
                // The fade is created only if none exists. Setting loading makes the poll's
                // initLevel call do nothing until loading is cleared.
                if(state.stage.fadeScreen == null)
                {
                    state.stage.fadeScreen = new ColorCycler();
                    state.stage.fadeScreen.setup(536870912, 1);
                }

                state.stage.loading = true;
                return;
            case 13:
            {
                // Every live sprite with a listed id stops moving and turns to dir.
                int[] ids = reader.readInts(0);
                int dir = reader.readInt(1);
                int count = state.stage.sprites.length;
                for(int i = 0; i < count; i++)
                {
                    Actor2 actor;
                    if((actor = state.stage.sprites[i]).phase != 0 && actor.phase != 2)
                    {
                        for(int j = 0; j < ids.length; j++)
                        {
                            if(actor.body.eventId == ids[j])
                            {
                                actor.moving = 0;
                                actor.dir = dir;
                            }
                        }
                    }
                }

                if(repeating)
                {
                    repeatCount++;
                }

                opDone = true;
                return;
            }
            case 14:
            {
                int targetId = reader.readInt(0);
                int speed = reader.readInt(1);
                boolean canChangeDir = reader.readBool(2);
                boolean keepPaused;
                if(!(keepPaused = reader.readBool(3)))
                {
                    loop.setPaused(false);
                }

                int pointCount;
                // Path points are interleaved x,y pairs from argument 5 on. Example: with 2
                // points, xs reads arguments 5 and 7 and ys reads 6 and 8.
                int[] xs = new int[pointCount = reader.readInt(4)];
                int[] ys = new int[pointCount];
                for(int i = 0; i < pointCount; i++)
                {
                    xs[i] = reader.readInt(5 + (i << 1));
                    ys[i] = reader.readInt(6 + (i << 1));
                }

                int count = state.stage.sprites.length;
                // Only the first live sprite with the id is started, and it goes into phase 3.
                for(int i = 0; i < count; i++)
                {
                    Actor2 actor;
                    if((actor = state.stage.sprites[i]).phase != 0 && actor.phase != 2 && actor.body.eventId == targetId)
                    {
                        actor.phase = 3;
                        actor.startPath(xs, ys, speed, keepPaused, canChangeDir);
                        GameState.getInstance().pathActive = true;
                        break;
                    }
                }

                // Outside a repeat block the opcode stays pending until the poll sees pathActive
                // cleared; with no sprite started it finishes on the first poll.
                if(repeating)
                {
                    opDone = true;
                    return;
                }
                return;
            }
            case 15:
            {
                // Moves the first live sprite with the id to x,y at the given speed, turning to
                // endDir at the end. Argument 2 decides whether the loop stays paused.
                int targetId = reader.readInt(0);
                boolean canChangeDir = reader.readBool(1);
                boolean keepPaused;
                if(!(keepPaused = reader.readBool(2)))
                {
                    loop.setPaused(false);
                }

                int x = reader.readInt(3);
                int y = reader.readInt(4);
                int speed = reader.readInt(5);
                int endDir = reader.readInt(6);
                int count = state.stage.sprites.length;
                for(int i = 0; i < count; i++)
                {
                    Actor2 actor;
                    if((actor = state.stage.sprites[i]).phase != 0 && actor.phase != 2 && actor.body.eventId == targetId)
                    {
                        actor.phase = 3;
                        actor.eventLocked = true;
                        actor.startMoveTo(x, y, endDir, speed, keepPaused, canChangeDir);
                        // The poll waits until the sprite arrives and clears the flag. With no
                        // sprite matched, it finishes on the first poll.
                        GameState.getInstance().moveToActive = true;
                        break;
                    }
                }

                // Inside a repeat block the move finishes at once. Otherwise the poll waits for
                // moveToActive.
                if(repeating)
                {
                    opDone = true;
                    return;
                }
                return;
            }
            case 16:
            {
                int[] ids = reader.readInts(0);
                int facing = reader.readInt(1);
                int distance = reader.readInt(2);
                int speed = reader.readInt(3);
                int moveDir = reader.readInt(4);
                boolean keepFacing = reader.readBool(5);
                boolean lockHero = reader.readBool(6);
                boolean canChangeDir = reader.readBool(7);
                System.out.println(new StringBuffer("canChangeDirddd ").append(canChangeDir).toString());
                int count = state.stage.sprites.length;
                // All live sprites with a listed id start the timed move. The inner break only
                // stops the id search for that one sprite.
                for(int i = 0; i < count; i++)
                {
                    Actor2 actor;
                    if((actor = state.stage.sprites[i]).phase != 0 && actor.phase != 2)
                    {
                        for(int j = 0; j < ids.length; j++)
                        {
                            if(actor.body.eventId == ids[j])
                            {
                                actor.phase = 3;
                                actor.eventLocked = true;
                                actor.startTimedMove(facing, distance, speed, moveDir, keepFacing, lockHero, canChangeDir);
                                break;
                            }
                        }
                    }
                }

                // Each opcode 16 adds one slot to timedMoveCounts, holding the number of listed
                // ids rather than the number of sprites started. Example: {3} becomes {3, 2} after
                // a second call with 2 ids.
                if(GameState.getInstance().timedMoveCounts == null)
                {
                    GameState.getInstance().timedMoveCounts = new int[1];
                    GameState.getInstance().timedMoveCounts[0] = ids.length;
                }
                else
                {
                    int[] grown = new int[GameState.getInstance().timedMoveCounts.length + 1];
                    System.arraycopy(GameState.getInstance().timedMoveCounts, 0, grown, 0, GameState.getInstance().timedMoveCounts.length);
                    GameState.getInstance().timedMoveCounts = grown;
                }

                GameState.getInstance().timedMoveCounts[GameState.getInstance().timedMoveCounts.length - 1] = ids.length;
                GameState.getInstance().timedMoveActive = true;
                if(repeating)
                {
                    opDone = true;
                    return;
                }
                return;
            }
            case 17:
            {
                // Example: a record with count 5 drops to 3 when the amount is 2, and is removed
                // when the amount is 5 or more. Every record with the id is affected.
                int itemId = reader.readInt(0);
                int amount = reader.readInt(1);
                // amount is taken from the record's count. A record is removed when amount is at
                // least its count.
                for(int i = 0; i < state.itemBag.size(); i++)
                {
                    if(((ItemRecord)state.itemBag.elementAt(i)).id == itemId)
                    {
                        if(amount >= ((ItemRecord)state.itemBag.elementAt(i)).count)
                        {
                            state.itemBag.removeElementAt(i);
                        }
                        else
                        {
                            ((ItemRecord)state.itemBag.elementAt(i)).count -= amount;
                        }
                    }
                }

                opDone = true;
                return;
            }
            case 18:
                // Setting position to the length makes the next advance take the end-of-script
                // branch.
                position = reader.length();
                opDone = true;
                return;
            case 19:
                // A fixed closing text is shown. The poll then ends playback and switches scene
                // once the text is gone.
                state.stage.showText("\u6545\u4e8b\u5c31\u5230\u8fd9\u91cc...\uff0c\u656c\u8bf7\u671f\u5f85\u4e0b\u90e8", true);
                return;
            case 20:
                state.stage.shaking = true;
                // The shake lasts for argument 0. Opcode 21 stops it at once.
                state.stage.shakeTime = reader.readInt(0);
                if(repeating)
                {
                    repeatCount++;
                }

                opDone = true;
                return;
            case 21:
                state.stage.shaking = false;
                opDone = true;
                return;
            case 22:
            {
                Actor2 newRole;
                (newRole = GameState.loadRole(reader.readInt(0))).locked = true;
                state.addRole(newRole);
                // The new role is attached to the map now, as loadObjects attaches the others.
                newRole.setStage(state.stage);
                newRole.loadSprites();
                Actor2[] sprites = new Actor2[state.stage.sprites.length + 1];
                System.arraycopy(state.stage.sprites, 0, sprites, 0, state.stage.sprites.length);
                state.stage.sprites = sprites;
                state.stage.sprites[state.stage.sprites.length - 1] = GameState.roles[GameState.roles.length - 1];
                opDone = true;
                return;
            }
            case 23:
            {
                int roleId = reader.readInt(0);
                int spriteId = reader.readInt(1);
                int x = 0;
                int y = 0;
                int dir = 0;
                // A missing role leaves the sprite at 0,0 facing 0. The sprite lookup here does
                // not check phase, unlike the other sprite searches.
                for(int i = 0; i < GameState.roles.length; i++)
                {
                    if(GameState.roles[i].roleId == roleId)
                    {
                        x = GameState.roles[i].posX;
                        y = GameState.roles[i].posY;
                        dir = GameState.roles[i].dir;
                        break;
                    }
                }

                for(int i = 0; i < state.stage.sprites.length; i++)
                {
                    Actor2 actor;
                    if((actor = state.stage.sprites[i]).body.eventId == spriteId)
                    {
                        actor.posX = x;
                        actor.posY = y;
                        actor.dir = dir;
                        actor.shown = true;
                        break;
                    }
                }

                // The role is removed only after the sprite has taken over its place and
                // direction.
                state.removeRole(roleId);
                opDone = true;
                return;
            }
            case 24:
                // The shop is built and loaded by its id, and the stage switches to state 2.
                state.stage.shop = new ShopMenu2();
                state.stage.shop.shopId = reader.readInt(0);
                state.shopOpen = true;
                state.loadShop(state.stage.shop.shopId);
                state.stage.shop.init();
                state.stage.state = 2;
                // Playback is suspended with opDone still false. If active is set again, the poll
                // for opcode 24 ends playback once shopOpen is cleared.
                active = false;
                return;
            case 29:
            {
                boolean isRole = reader.readBool(0);
                int targetId = reader.readInt(1);
                int action = reader.readInt(2);
                int actionLoops = reader.readInt(3);
                // For roles, every role with the id starts the action. For sprites, only the first
                // live match does. The current frame is saved as defaultAnim first.
                if(isRole)
                {
                    for(int i = 0; i < GameState.roles.length; i++)
                    {
                        if(GameState.roles[i].roleId == targetId)
                        {
                            GameState.roles[i].defaultAnim = GameState.roles[i].frame;
                            GameState.roles[i].startAction(action, actionLoops);
                        }
                    }
                }
                else
                {
                    int count = state.stage.sprites.length;
                    for(int i = 0; i < count; i++)
                    {
                        Actor2 actor;
                        if((actor = state.stage.sprites[i]).phase != 0 && actor.phase != 2 && actor.body.eventId == targetId)
                        {
                            actor.defaultAnim = actor.frame;
                            actor.startAction(action, actionLoops);
                            break;
                        }
                    }
                }

                // In a repeat block the action finishes at once. Otherwise the poll waits until
                // state.actionActive is cleared.
                if(repeating)
                {
                    break;
                }

                return;
            }
            case 30:
            {
                String fileName = reader.readString(0);
                int posX = reader.readInt(1);
                int posY = reader.readInt(2);
                int loopCount = reader.readInt(3);
                boolean flipped = reader.readBool(4);
                boolean moving = reader.readBool(5);
                int direction = reader.readInt(6);
                int distance = reader.readInt(7);
                int animId = reader.readInt(8);
                int speed = reader.readInt(9);
                boolean keepPaused = reader.readBool(10);
                // Argument 11 becomes the effect's delay, which the poll compares with lastFrame.
                int effectDelay = reader.readInt(11);
                boolean battlePic = reader.readBool(12);
                if(!keepPaused)
                {
                    loop.setPaused(false);
                }

                MapScene stage = state.stage;
                // xml resource names are loaded from their .ani counterpart
                int xmlIndex;
                // Everything from the first "xml" on is replaced. Example: "fire.xml" becomes
                // "fire.ani", and "a.xmlb" becomes "a.ani".
                if((xmlIndex = fileName.indexOf("xml")) != -1)
                {
                    String baseName = fileName.substring(0, xmlIndex);
                    fileName = new StringBuffer(String.valueOf(baseName)).append("ani").toString();
                }

                SpriteEffect effect;
                (effect = new SpriteEffect(stage)).x = posX;
                effect.y = posY;
                effect.repeatCount = loopCount;
                effect.flip = flipped;
                effect.moving = moving;
                effect.direction = direction;
                effect.distance = distance;
                effect.animId = animId;
                effect.speed = speed;
                // Argument 12 picks the /battlePic/ folder, otherwise /role/ is used.
                if(battlePic)
                {
                    effect.animation = new AnimationPlayer(new StringBuffer("/battlePic/").append(fileName).toString(), "/battlePic/");
                }
                else
                {
                    effect.animation = new AnimationPlayer(new StringBuffer("/role/").append(fileName).toString(), "/role/");
                }

                effect.active = true;
                effect.animation.setFrame(0, 1);
                effect.delay = effectDelay;
                stage.effects.addElement(effect);
                // An effect with loopCount -1 finishes the opcode at once. Otherwise the poll
                // waits on the first effect in the list.
                if(loopCount == -1)
                {
                    opDone = true;
                }

                if(repeating)
                {
                    break;
                }

                return;
            }
            case 32:
            {
                // Every live sprite with a listed id is made visible.
                int[] ids = reader.readInts(0);
                int count = state.stage.sprites.length;
                for(int i = 0; i < count; i++)
                {
                    Actor2 actor;
                    if((actor = state.stage.sprites[i]).phase != 0 && actor.phase != 2)
                    {
                        for(int j = 0; j < ids.length; j++)
                        {
                            if(actor.body.eventId == ids[j])
                            {
                                actor.shown = true;
                                break;
                            }
                        }
                    }
                }

                if(repeating)
                {
                    repeatCount++;
                }

                opDone = true;
                return;
            }
            case 33:
                // The save menu starts with mode 2, 3 and true. The script waits until
                // saveMenuOpen is cleared.
                loop.setPaused(false);
                state.saveMenuOpen = true;
                state.stage.saveMenu = new SaveSlotMenu();
                state.stage.saveMenu.start((byte)2, 3, true);
                return;
            case 34:
                return;
            case 35:
                // The comparison runs only when argument 0 is 1. Compare code 1 jumps when the two
                // variables differ, and other codes never jump. The target is a raw script index,
                // not a label.
                if(reader.readInt(0) == 1)
                {
                    int varA = reader.readInt(1);
                    int compare = reader.readInt(2);
                    int varB = reader.readInt(3);
                    int target = reader.readInt(4);
                    switch(compare)
                    {
                        case 1:
                            if(vars[varA] != vars[varB])
                            {
                                jumpTarget = target;
                            }
                            break;
                        default:
                            break;
                    }
                }

                opDone = true;
                return;
            case 36:
                // Same as opcode 35, but compares one variable with a constant.
                if(reader.readInt(0) == 1)
                {
                    int varIndex = reader.readInt(1);
                    int compare = reader.readInt(2);
                    int value = reader.readInt(3);
                    int target = reader.readInt(4);
                    switch(compare)
                    {
                        case 1:
                            if(vars[varIndex] != value)
                            {
                                jumpTarget = target;
                            }
                            break;
                        default:
                            break;
                    }
                }

                opDone = true;
                return;
            case 37:
                if(reader.readInt(0) == 1)
                {
                    int varIndex = reader.readInt(1);
                    int compare = reader.readInt(2);
                    int value = reader.readInt(3);
                    int labelOp = reader.readInt(4);
                    int target = 0;
                    // Labels are looked up by their opcode, 54 to 58. When several entries match,
                    // the last one wins.
                    for(int i = 0; i < labelValues.length; i++)
                    {
                        if(labelValues[i] == labelOp)
                        {
                            target = labelPositions[i];
                        }
                    }

                    // Codes 1 to 6 jump on !=, ==, >=, >, <= and <. Example: vars[4] = 7, value 5
                    // and code 4 jump, because 7 > 5.
                    switch(compare)
                    {
                        case 1:
                            if(vars[varIndex] != value)
                            {
                                jumpTarget = target;
                            }
                            break;
                        case 2:
                            if(vars[varIndex] == value)
                            {
                                jumpTarget = target;
                            }
                            break;
                        case 3:
                            if(vars[varIndex] >= value)
                            {
                                jumpTarget = target;
                            }
                            break;
                        case 4:
                            if(vars[varIndex] > value)
                            {
                                jumpTarget = target;
                            }
                            break;
                        case 5:
                            if(vars[varIndex] <= value)
                            {
                                jumpTarget = target;
                            }
                            break;
                        case 6:
                            if(vars[varIndex] < value)
                            {
                                jumpTarget = target;
                            }
                            break;
                        default:
                            break;
                    }
                }

                opDone = true;
                return;
            case 38:
            {
                // Argument 0 holds the option count, then string and target pairs follow. Example:
                // with 2 options, the strings are arguments 1 and 3 and the targets 2 and 4.
                loop.setPaused(false);
                int optionCount;
                String[] options = new String[optionCount = reader.readInt(0)];
                int[] targets = new int[optionCount];
                for(int i = 0; i < optionCount; i++)
                {
                    options[i] = reader.readString((i << 1) + 1);
                    targets[i] = reader.readInt((i << 1) + 2);
                }

                // jumpTarget is always 0 here, because any pending jump is consumed before each
                // read.
                state.stage.dialog.showOptions(options, optionCount, jumpTarget, targets);
                return;
            }
            case 41:
                // The cast keeps 16 bits: writing 70000 stores 4464. Triggers are then checked
                // against the new value.
                vars[reader.readInt(0)] = (short)reader.readInt(1);
                applyTriggers(state);
                break;
            case 42:
                // The compound add wraps as a short: 32767 plus 1 gives -32768.
                vars[reader.readInt(0)] += reader.readInt(1);
                applyTriggers(state);
                break;
            case 47:
            {
                int count = state.stage.sprites.length;
                for(int i = 0; i < count; i++)
                {
                    Actor2 actor;
                    // The sprite whose event id equals the running script's id goes into phase 4
                    // on frame 1.
                    if((actor = state.stage.sprites[i]).phase != 0 && actor.phase != 2 && actor.body.eventId == currentScriptId)
                    {
                        actor.phase = 4;
                        actor.frame = 1;
                        actor.faceAnim.setFrame(actor.frame, 0);
                        break;
                    }
                }

                opDone = true;
                return;
            }
            case 48:
                // The block length is read from argument 0. The break finishes this opcode at
                // once, and the next read starts drawing from repeatOp.
                repeating = true;
                repeatLimit = (byte)reader.readInt(0);
                break;
            case 49:
            {
                int speed = reader.readInt(0);
                int pointCount;
                // Path points are interleaved x,y pairs from argument 2 on, in the same layout as
                // opcode 14.
                int[] xs = new int[pointCount = reader.readInt(1)];
                int[] ys = new int[pointCount];
                for(int i = 0; i < pointCount; i++)
                {
                    xs[i] = reader.readInt(2 + (i << 1));
                    ys[i] = reader.readInt(3 + (i << 1));
                }

                // Hero modes 1, 2 and 3 pair with the flags heroPathActive, heroMoveToActive and
                // heroTimedMoveActive. The poll waits for each flag to be cleared.
                state.stage.hero.action = 1;
                state.stage.hero.moving = 1;
                state.stage.hero.startPath(xs, ys, speed, false, false);
                GameState.getInstance().heroPathActive = true;
                return;
            }
            case 50:
            {
                int x = reader.readInt(0);
                int y = reader.readInt(1);
                int speed = reader.readInt(2);
                int endDir = reader.readInt(3);
                state.stage.hero.action = 2;
                // The hero moves to x,y and turns to endDir. The poll waits on heroMoveToActive.
                state.stage.hero.startMoveTo(x, y, endDir, speed, false, false);
                GameState.getInstance().heroMoveToActive = true;
                return;
            }
            case 51:
            {
                int facing = reader.readInt(0);
                int distance = reader.readInt(1);
                int speed = reader.readInt(2);
                int moveDir = reader.readInt(3);
                boolean keepFacing = reader.readBool(4);
                state.stage.hero.action = 3;
                // The hero starts a timed move. The poll waits on heroTimedMoveActive.
                state.stage.hero.startTimedMove(facing, distance, speed, moveDir, keepFacing, false, false);
                GameState.getInstance().heroTimedMoveActive = true;
                return;
            }
            case 52:
            {
                int dir = reader.readInt(0);
                state.stage.hero.dir = dir;
                return;
            }
            case 53:
                // Negative or zero delays finish on the next poll.
                delay = reader.readInt(0);
                return;
            case 54:
                // Label opcodes 54 to 58 do nothing but finish. startPlayback recorded their
                // positions for jumps.
                opDone = true;
                return;
            case 55:
                opDone = true;
                return;
            case 56:
                opDone = true;
                return;
            case 57:
                opDone = true;
                return;
            case 58:
                break;
            case 59:
            {
                // Opcode 59 adds a mission by id and opcode 60 removes one.
                int missionId = reader.readInt(0);
                GameState.getInstance().addMission(missionId);
                opDone = true;
                return;
            }
            case 60:
                GameState.getInstance().removeMission(reader.readInt(0));
                opDone = true;
                return;
            case 61:
            {
                int finishedLabel = reader.readInt(0);
                int otherLabel = reader.readInt(1);
                int finishedTarget = 0;
                int otherTarget = 0;
                // The last entry matching each label wins. A missing label leaves 0, which means
                // no jump.
                for(int i = 0; i < labelValues.length; i++)
                {
                    if(labelValues[i] == finishedLabel)
                    {
                        finishedTarget = labelPositions[i];
                    }
                    if(labelValues[i] == otherLabel)
                    {
                        otherTarget = labelPositions[i];
                    }
                }
                // The escaped flag jumps to the first label and clears the flag.
                // Otherwise a set battleSurvived flag means no jump, and a clear one jumps to the second
                // label. battleSurvived is always cleared.
                if(GameState.getInstance().escaped)
                {
                    jumpTarget = finishedTarget;
                    GameState.getInstance().escaped = false;
                    opDone = true;
                    return;
                }

                if(GameState.getInstance().battleSurvived)
                {
                    opDone = true;
                }
                else
                {
                    jumpTarget = otherTarget;
                    opDone = true;
                }

                GameState.getInstance().battleSurvived = false;
                return;
            }
            case 62:
            {
                // Camera follow is cleared on all sprites before the pan starts. The poll for
                // opcode 62 waits until panningToTarget is cleared.
                int count = state.stage.sprites.length;
                for(int i = 0; i < count; i++)
                {
                    state.stage.sprites[i].cameraFollow = false;
                }

                int targetX = reader.readInt(0);
                int targetY = reader.readInt(1);
                // Both pan flags are set and the pan speed is fixed at 6.
                state.stage.panningToTarget = true;
                state.stage.panningToHero = true;
                MapScene stage = state.stage;
                stage.targetX = targetX;
                stage.targetY = targetY;
                stage.speed = 6;
                return;
            }
            case 63:
                // The poll waits for panning to clear, then hands the camera to roles[0].
                state.stage.panning = true;
                return;
            case 64:
                // Once set, the HUD flag enables the riding shortcut in opcode 3.
                GameState.getInstance().showHud = true;
                opDone = true;
                return;
            case 65:
            {
                String text = reader.readString(0);
                MapScene stage = state.stage;
                stage.hintText = text;
                stage.stripeWidth = 0;
                // The wrap width is the width of the glyph passed to stringWidth times lineHeight.
                // The poll waits until creditsRunning is cleared, then drops the hint.
                stage.credits = GameUtil.wrapLines(stage.hintText, "\r\n", GameUtil.font.stringWidth("\u54c8") * stage.lineChars);
                state.creditsRunning = true;
                return;
            }
            case 66:
            {
                int flagId;
                // Ids 0 to 6 map to stage effect flags, and any other id sets nothing. Opcode 67
                // calls stage.resetFlags.
                if((flagId = reader.readInt(0)) == 0)
                {
                    state.sparkEffect = true;
                }
                else if(flagId == 1)
                {
                    state.flowerEffect = true;
                }
                else if(flagId == 2)
                {
                    // id 2 sets no flag
                }
                else if(flagId == 3)
                {
                    state.lightningEffect = true;
                }
                else if(flagId == 4)
                {
                    state.leafEffect = true;
                }
                else if(flagId == 5)
                {
                    state.tintEffect = true;
                }
                else if(flagId == 6)
                {
                    state.cloudEffect = true;
                }

                opDone = true;
                return;
            }
            case 67:
                state.stage.resetFlags();
                opDone = true;
                return;
            case 68:
                // If released is already set, the opcode finishes at once. Otherwise a runner
                // starts with argument 9, the hero is locked and muted is set for the poll to
                // watch.
                if(!state.released)
                {
                    loop.setPaused(false);
                    state.stage.soundPlayer = new MiniGameRunner();
                    state.stage.soundPlayer.start(9);
                    state.heroLocked = true;
                    state.muted = true;
                    return;
                }
                else
                {
                    opDone = true;
                    return;
                }

            case 69:
                // When not released, the script jumps to the label given in argument 0.
                if(state.released)
                {
                    opDone = true;
                }
                else
                {
                    int labelOp = reader.readInt(0);
                    System.out.println(new StringBuffer("relseseGoTo1").append(labelOp).toString());
                    int target = 0;
                    for(int i = 0; i < labelValues.length; i++)
                    {
                        if(labelValues[i] == labelOp)
                        {
                            target = labelPositions[i];
                        }
                    }

                    jumpTarget = target;
                    opDone = true;
                }

                return;
            case 71:
            {
                boolean isRole = reader.readBool(0);
                int targetId = reader.readInt(1);
                // For roles, targetId is an index into GameState.roles, not a roleId.
                if(!isRole)
                {
                    int count = state.stage.sprites.length;
                    for(int i = 0; i < count; i++)
                    {
                        Actor2 actor;
                        if((actor = state.stage.sprites[i]).phase != 0 && actor.phase != 2 && actor.body.eventId == targetId)
                        {
                            actor.stopEffect();
                            break;
                        }
                    }
                }
                else
                {
                    GameState.roles[targetId].stopEffect();
                }

                opDone = true;
                return;
            }
            case 70:
            {
                boolean isRole = reader.readBool(0);
                int targetId = reader.readInt(1);
                String fileName;
                int xmlIndex;
                if((xmlIndex = (fileName = reader.readString(2)).indexOf("xml")) != -1)
                {
                    String baseName = fileName.substring(0, xmlIndex);
                    fileName = new StringBuffer(String.valueOf(baseName)).append("ani").toString();
                }

                int effectId = reader.readInt(3);
                int offsetX = reader.readInt(4);
                int offsetY = reader.readInt(5);
                int loopCount = reader.readInt(6);
                // As in opcode 71, a role target is indexed directly. A sprite target is the first
                // live sprite with the id.
                if(!isRole)
                {
                    int count = state.stage.sprites.length;
                    for(int i = 0; i < count; i++)
                    {
                        Actor2 actor;
                        if((actor = state.stage.sprites[i]).phase != 0 && actor.phase != 2 && actor.body.eventId == targetId)
                        {
                            actor.effectPlaying = true;
                            actor.playEffect(new StringBuffer(String.valueOf(GameState.rolePath)).append(fileName).toString(), GameState.rolePath, effectId, offsetX, offsetY, loopCount);
                            break;
                        }
                    }
                }
                else
                {
                    GameState.roles[targetId].effectPlaying = true;
                    GameState.roles[targetId].playEffect(new StringBuffer(String.valueOf(GameState.rolePath)).append(fileName).toString(), GameState.rolePath, effectId, offsetX, offsetY, loopCount);
                }

                opDone = true;
                return;
            }
            case 72:
                state.heroLocked = true;
                // Each role after roles[0] reads three arguments. Example: with 3 roles, roles[1]
                // uses arguments 0 to 2 and roles[2] uses 3 to 5.
                for(int i = 0; i < GameState.roles.length - 1; i++)
                {
                    GameState.roles[i + 1].shown = true;
                    GameState.roles[i + 1].startPush(reader.readInt(0 + i * 3), reader.readInt(1 + i * 3), reader.readInt(2 + i * 3));
                }
                return;
            case 73:
                state.heroLocked = true;
                // All roles after roles[0] start chasing. The poll frees the hero once none of
                // them still chases.
                for(int i = 0; i < GameState.roles.length - 1; i++)
                {
                    GameState.roles[i + 1].setChase(true);
                }
                return;
            case 74:
            {
                boolean isRole = reader.readBool(0);
                int targetId = reader.readInt(1);
                // Camera follow is cleared on every sprite before one target gets it.
                int count = state.stage.sprites.length;
                for(int i = 0; i < count; i++)
                {
                    state.stage.sprites[i].cameraFollow = false;
                }

                // For roles the camera follows the hero. For sprites only the follow flag is set.
                if(isRole)
                {
                    int roleCount = GameState.roles.length;
                    for(int i = 0; i < roleCount; i++)
                    {
                        if(GameState.roles[i].roleId == targetId)
                        {
                            state.stage.panningToHero = true;
                            GameState.roles[i].ready = true;
                            GameState.roles[i].cameraFollow = true;
                        }
                    }
                }
                else
                {
                    int spriteCount = state.stage.sprites.length;
                    for(int i = 0; i < spriteCount; i++)
                    {
                        Actor2 actor;
                        if((actor = state.stage.sprites[i]).phase != 0 && actor.phase != 2 && actor.body.eventId == targetId)
                        {
                            actor.cameraFollow = true;
                        }
                    }
                }

                opDone = true;
                return;
            }
            case 80:
            {
                int itemId = reader.readInt(0);
                // A riding hero is dismounted back to the leader animation first.
                if(state.riding)
                {
                    state.riding = false;
                    state.stage.hero.changeAnim(state.leaderPath);
                }
                boolean found = false;
                // Every record with the id loses one, and a record that reaches 0 is removed.
                for(int i = 0; i < state.itemBag.size(); i++)
                {
                    if(((ItemRecord)state.itemBag.elementAt(i)).id == itemId)
                    {
                        found = true;
                        ((ItemRecord)state.itemBag.elementAt(i)).count--;
                        if(((ItemRecord)state.itemBag.elementAt(i)).count <= 0)
                        {
                            state.itemBag.removeElementAt(i);
                        }
                    }
                }

                // If the item was found, the opcode stays pending until fishingActive is cleared.
                // The poll then drops the minigame.
                if(found)
                {
                    state.fishingActive = true;
                    state.fishCaught = false;
                    state.stage.fishingGame = new Menu();
                    loop.setPaused(false);
                    return;
                }

                // Without the item, the script jumps to the label in argument 1 and the opcode
                // finishes.
                int labelOp = reader.readInt(1);
                int target = 0;
                for(int i = 0; i < labelValues.length; i++)
                {
                    if(labelValues[i] == labelOp)
                    {
                        target = labelPositions[i];
                    }
                }
                jumpTarget = target;
                break;
            }
            case 76:
            {
                // Clearing active lets the chained start pass its busy check. If the next script
                // is empty, startPlayback returns 0 and playback stays inactive.
                opDone = true;
                int nextScript = reader.readInt(0);
                active = false;
                startPlayback(nextScript);
                return;
            }
            case 77:
            {
                int amount = reader.readInt(0);
                // A negative amount lowers gold.
                GameState.getInstance().gold += amount;
                opDone = true;
                return;
            }
            case 78:
            {
                // Integer division drops the remainder. Example: 250 shared by 3 roles gives 83
                // each.
                int share = reader.readInt(0) / GameState.roles.length;
                for(int i = 0; i < GameState.roles.length; i++)
                {
                    GameState.roles[i].exp += share;
                    // At most one level-up per role per call. Example: exp reaching 120 against
                    // nextExp 100 leaves exp 20. If level goes from 4 to 5, nextExp becomes 100
                    // + 100 + 50 = 250.
                    if(GameState.roles[i].exp >= GameState.roles[i].nextExp)
                    {
                        GameState.roles[i].exp -= GameState.roles[i].nextExp;
                        GameState.roles[i].level++;
                        // The nextExp threshold roughly doubles with each level, plus 10 per
                        // level.
                        GameState.roles[i].nextExp += GameState.roles[i].nextExp + GameState.roles[i].level * 10;
                        GameState.roles[i].maxHp += 50;
                        GameState.roles[i].maxMp += 15;
                        GameState.roles[i].hp = GameState.roles[i].maxHp;
                        GameState.roles[i].mp = GameState.roles[i].maxMp;
                    }
                }

                opDone = true;
                return;
            }
            case 79:
                // The chapter is set, the scene changes to 3, and playback ends at once.
                state.chapterPending = true;
                // The chapter image and number sit at arguments 6 and 7. Playback ends here.
                state.setChapter(reader.readString(6), reader.readInt(7));
                state.changeScene((byte)3);
                opDone = true;
                active = false;
                return;
            case 83:
            {
                int accessoryId = reader.readInt(0);
                GameState.getInstance().addAccessory(accessoryId, 1, true);
                opDone = true;
                return;
            }
            case 81:
            {
                // The label is looked up first. The jump happens only when no fish was caught, as
                // recorded by fishCaught.
                int labelOp = reader.readInt(0);
                int target = 0;
                for(int i = 0; i < labelValues.length; i++)
                {
                    if(labelValues[i] == labelOp)
                    {
                        target = labelPositions[i];
                    }
                }

                // The jump happens only when no fish was caught.
                if(!GameState.getInstance().fishCaught)
                {
                    jumpTarget = target;
                }

                break;
            }
            case 82:
            {
                int cost = reader.readInt(0);
                int labelOp = reader.readInt(1);
                // Having exactly the cost still jumps. Example: gold 100 with cost 100 jumps
                // without paying, while gold 101 pays and leaves 1.
                if(state.gold <= cost)
                {
                    int target = 0;
                    for(int i = 0; i < labelValues.length; i++)
                    {
                        if(labelValues[i] == labelOp)
                        {
                            target = labelPositions[i];
                        }
                    }

                    jumpTarget = target;
                }
                else
                {
                    state.gold -= cost;
                }

                opDone = true;
                return;
            }
            default:
                return;
        }
        // Cases that break land here and finish at once.
        opDone = true;
    }

    /**
     * Applies spawn-trigger evaluation after a variable write.
     * Iterates all spawn triggers and activates matching objects
     * when both the index mapping and value limit conditions are met.
     */
    private void applyTriggers(GameState gameState)
    {
        // Argument 0 of the current opcode is read again as the variable just written. Trigger i
        // fires when triggerVars[i] is that index and the variable equals triggerValues[i].
        // Example: writing vars[7] = 2 with triggerVars[3] = 7 and triggerValues[3] = 2 fires
        // trigger 3.
        for(int i = 0; i < GameState.getInstance().triggerVars.length; i++)
        {
            if(reader.readInt(0) == gameState.triggerVars[i] && vars[reader.readInt(0)] == gameState.triggerValues[i])
            {
                for(int j = 0; j < GameState.mapObjects.size(); j++)
                {
                    Region region;
                    // Regions tied to the trigger are armed. A region of kind 1 also marks the
                    // stage busy.
                    if((region = (Region)GameState.mapObjects.elementAt(j)).index == i)
                    {
                        region.armed = true;
                        if(region.kind == 1)
                        {
                            gameState.stage.busy = true;
                        }
                    }
                }

                for(int j = 0; j < GameState.mapRoles.size(); j++)
                {
                    Actor2 actor;
                    // Map roles tied to the trigger are shown. A role with eventMode 1 also marks
                    // the stage busy.
                    if((actor = (Actor2)GameState.mapRoles.elementAt(j)).triggerIndex == i)
                    {
                        actor.shown = true;
                        if(actor.eventMode == 1)
                        {
                            gameState.stage.busy = true;
                        }
                    }
                }
            }
        }

    }

    /** Moves the hero to a new map using the current opcode's arguments. */
    public final void initLevel(GameState gameState)
    {
        // The arguments are read from the current opcode, opcode 12. Argument 0 is the map, 1 and
        // 2 the position, 3 the direction and 4 and 5 the start point.
        if(!gameState.stage.loading)
        {
            gameState.resetBattle();
            int mapId = reader.readInt(0);
            gameState.stage.mapId = mapId;
            int x = reader.readInt(1);
            int y = reader.readInt(2);
            int dir = reader.readInt(3);
            GameState.roles[0].posX = x;
            GameState.roles[0].posY = y;
            int startX = reader.readInt(4);
            int startY = reader.readInt(5);
            // roles[0] is marked ready only when its position equals the start point. The start
            // point is stored either way.
            if(x == startX && y == startY)
            {
                GameState.roles[0].ready = true;
                gameState.startX = startX;
                gameState.startY = startY;
            }
            else
            {
                gameState.startX = startX;
                gameState.startY = startY;
                GameState.roles[0].ready = false;
            }

            GameState.roles[0].dir = dir;
            // Scene 4 is entered after the hero is placed. Shaking and the stage flags are then
            // reset.
            gameState.changeScene((byte)4);
            gameState.stage.shaking = false;
            gameState.stage.resetFlags();
        }
    }
}
