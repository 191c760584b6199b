/*
 * Runs one story script a command at a time for the game loop: load picks a chapter's
 * ScriptReader, start prepares one script in it and indexes its label commands, and step is called
 * repeatedly to advance. Each step either polls whether the previous command's effect in GameState
 * or its canvas has finished, or reads the next command, applies it, and sets opDone when that
 * command completes at once. Control flow lives in position, pendingJump and the loop fields, so a
 * script can pause across calls and resume. The runner is one shared instance, and its 256 short
 * variables outlive scripts until resetVariables.
 */
package unnamed;

/**
 * 脚本执行引擎
 */
public final class ScriptRunner {

    /**
     * 单例
     */
    private static ScriptRunner instance = new ScriptRunner();

    /**
     * 读脚本类
     */
    private ScriptReader reader;

    ///////////////////////////////////////////////////////////////////////////
    //对外状态
    //
    ///////////////////////////////////////////////////////////////////////////
    /**
     * 当前是否在执行脚本命令
     * 用于判断外部是不是可以开始执行下一段脚本...
     */
    public boolean running;

    /**
     * 为true时可以读取并执行下一条命令，
     * 为false时表示正在等待当前命令完成
     */
    public boolean opDone;

    /**
     * 正在Loop，设值的话是不可以执行其他指令的
     */
    private boolean looping;

    /**
     * 当前循环的圈数
     */
    public int loopCounter;

    ///////////////////////////////////////////////////////////////////////////
    //内部流程
    //主要用于保存执行的当前状态，重入后可重新设置状态，继续执行
    //
    ///////////////////////////////////////////////////////////////////////////
    /**
     * 当前命令序号，当状态进入后根据这个ID判断到底执行哪个命令
     */
    public int opcode;

    /**
     * 当前位置，从脚本的位置0开始...一般通过reader.next()之后会++
     */
    private int position;

    /**
     * 需要跳转的目标位置，为0表示不跳转，每次赋值之后都只会执行一次
     */
    private int pendingJump;

    ///////////////////////////////////////////////////////////////////////////
    //内部状态
    //主要用于运行时执行状态
    //
    ///////////////////////////////////////////////////////////////////////////
    /**
     * 当前开始执行的Loop长度
     */
    private byte loopLength;
    
    /**
     * 延迟的帧数
     */
    private int delayTicks;
    
    /**
     * 变量列表
     */
    private short[] variables = new short[256];
    
    /**
     * Label所在位置列表
     */
    private int[] labelPositions;
    /**
     * Label对应的命令号列表
     */
    private byte[] labelKeys;

    /**
     * Returns the one instance created eagerly when the class loads, so every caller shares its
     * flags, variables and label tables.
     */
    public static ScriptRunner getInstance() {
        return ScriptRunner.instance;
    }

    /**
     * 私有构造函数
     */
    private ScriptRunner() {
    }

    ///////////////////////////////////////////////////////////////////////////
    //对外接口
    //
    ///////////////////////////////////////////////////////////////////////////
    /**
     * 加载某个剧情事件
     */
    public final void load(int chapterid) {
        // Only the reader is replaced; position, opcode and label tables are left as they were, so
        // start must be called before step uses the new chapter.
        reader = null;
        reader = new ScriptReader(chapterid);
    }

    /**
     * 重置所有的变量数据
     */
    public final void resetVariables() {
        // A fresh zeroed array replaces the old one, so an array obtained earlier from
        // getVariables keeps its old values instead of being cleared.
        this.variables = null;
        this.variables = new short[256];
    }
    
    /**
     * 返回变量列表
     */
    public final short[] getVariables() {
        // The live array is returned, not a copy, so writes by the caller change what commands 36,
        // 39, 40, 45 and 46 read and write.
        return this.variables;
    }

    /**
     * 开始执行某个剧情
     *
     * @param index 开始执行第几个剧情
     *
     * @return 此段剧情的指令数，正在运行时返回-1
     */
    public final int start(int index) {

        //当前正在运行，禁止调用
        if (this.running) {
            // A script already in progress is left untouched; -1 is returned before opcode or
            // position change.
            return -1;
        }

        //当前命令ID
        this.opcode = -1;

        //启动读脚本解释器
        int length = reader.prepare(index);
        // An empty script returns 0 with running still false, so step does nothing; opcode has
        // already been set to -1 by then.
        if (length <= 0) {
            return 0;
        }

        //设置当前位置到0
        this.position = 0;

        //设置执行标志
        this.running = true;
        // opDone is true so that the first step() reads the first command instead of polling for
        // a command that was never issued.
        this.opDone = true;

        //打开执行剧情地图标志
        GameEngine.getInstance().setScriptMode(true);
        // Script mode is switched on before the engine reset; commands 4, 17, 34 and 70 switch it
        // off again while their UI is shown.
        GameEngine.reset();
        
        //搜寻LabelList
        int idx = 0;
        
        //第一次搜寻，初始化数组
        if(labelPositions == null){
            // The tables are created only when null, which is their state after a script runs to
            // its end. Five slots match the five label opcodes.
            labelPositions = new int[5];
            labelKeys = new byte[5];
        }
        // Every start marks all slots unused (0xFF), so no label of a script that stopped early
        // is left behind.
        for(byte i = 0; i<5; i++){
            // The int slots get (byte)0xFF, which widens to -1, and the byte keys hold -1 too, so
            // an unused slot never matches a label opcode from 54 to 58.
            labelPositions[i] = (byte) 0xFF;
            labelKeys[i] = (byte) 0xFF;
        }
        
        //54~58 为label命令
        for (int i = 0; i < length; i++) {
            // Each label command's script index is stored with its opcode as the key. Example:
            // opcode 55 at index 3 and 57 at index 9 give positions [3, 9, ...] and keys [55, 57,
            // ...], so a later lookup of key 57 yields 9.
            if (reader.opcodeAt(i) == 54 || reader.opcodeAt(i) == 55 || reader.opcodeAt(i) == 56 || reader.opcodeAt(i) == 57 || reader.opcodeAt(i) == 58) {
                labelPositions[idx] = i;
                labelKeys[idx] = (byte) reader.opcodeAt(i);
                idx++;
            }
        }

        // Returning the count lets the caller tell an empty script (0) from a busy runner (-1).
        return length;
    }

    /**
     * 执行一步剧情：等待当前命令完成，或读取并执行下一条命令
     */
    public final void step() {

        //已经运行完毕，直接返回
        if (!this.running) {
            // Not running covers a finished script as well as commands 12 and 25, which clear
            // running themselves.
            return;
        }

        //等待当前命令完成，条件满足后才能进入下一条指令
        if (!this.opDone) {

            // Poll phase. Each case returns while the effect of the command it names is still in
            // progress; falling out of the switch sets opDone so the next call reads a new
            // command.
            GameState state = GameState.getInstance();

            // opcode still holds the command read on an earlier call; any command not listed here
            // finishes on its first poll through the default case.
            switch (this.opcode) {
                case 4:
                    if (state.canvas.dialog.isShowing()) {
                        return;
                    }
                    break;

                case 5:
                    if (state.enemyShown) {
                        return;
                    }
                    break;

                case 10:
                    if (state.canvas.getMessage() != null) {
                        return;
                    }
                    break;

                case 14:
                    if (state.actionPlaying) {
                        return;
                    }
                    break;

                case 15:
                    if (state.effectPlaying) {
                        return;
                    }
                    break;

                //等待选择结果
                case 17:
                    if (!state.canvas.dialog.isChoiceDone()) {
                        return;
                    }
                    // The chosen option's target becomes pendingJump, which the next read
                    // consumes; a target of 0 counts as no jump, so the script then simply
                    // continues after the question.
                    this.pendingJump = state.canvas.dialog.getChoiceTarget();
                    break;

                case 20:
                    // Once the closing message is gone the script ends for good: running is
                    // cleared, storyEnded set and status 3 applied. Until then every poll returns,
                    // so opDone stays false.
                    if (state.canvas.getMessage() == null) {
                        this.opDone = true;
                        this.running = false;
                        state.storyEnded = true;
                        state.setStatus((byte) 3);
                    }
                    return;

                case 23:
                    if (state.canvas.getMessage() != null) {
                        return;
                    }
                    break;

                case 25:
                    // Both branches return, so this case never reaches the shared opDone line
                    // below; a closed shop sets opDone and clears running instead of resuming the
                    // script.
                    if (!state.shopOpen) {
                        this.opDone = true;
                        this.running = false;
                    }
                    return;

                case 31:
                    // Only waited on when command 31 got a time other than -1; with -1 the read
                    // phase already set opDone.
                    if (state.canvas.animPlaying) {
                        return;
                    }
                    break;

                case 32:
                    if (state.canvas.getMessage() != null) {
                        return;
                    }
                    break;

                case 33:
                    return;

                case 34:
                    if (state.optionOpen) {
                        return;
                    }
                    break;

                // Starting a loop waits on nothing, so the next call goes straight to reading the
                // loop body.
                case 49:
                    break;

                case 50:
                    if (state.portraitMoving) {
                        return;
                    }
                    break;

                case 51:
                    if (state.portraitPosing) {
                        return;
                    }
                    break;

                //delay...
                case 53:
                    // Counts down one tick per call. Example: command 53 with 3 makes the first
                    // three polls decrement to 0, the fourth falls through and sets opDone, and
                    // the fifth call reads the next command.
                    if (this.delayTicks > 0) {
                        this.delayTicks--;
                        return;
                    }
                    // A negative delay from the script is clamped to 0 here, so no leftover value
                    // carries into the next delay.
                    this.delayTicks = 0;
                    break;

                case 60:
                    if (state.portraitEffect) {
                        return;
                    }
                    break;

                case 64:
                    if (state.canvas.effectActive) {
                        return;
                    }
                    break;

                case 65:
                    // Waits until effectDone, set by command 65, is cleared, then hides the effect
                    // that command 64 made visible.
                    if (state.canvas.effectDone) {
                        return;
                    }
                    state.canvas.effectVisible = false;
                    break;

                case 67:
                    if (state.messageShowing) {
                        return;
                    }
                    // The scroll text is dropped only after messageShowing goes false, so the
                    // canvas keeps it for the whole scroll.
                    state.canvas.scrollText = null;
                    break;

                case 70:
                    if (state.dialogOpen) {
                        return;
                    }
                    break;

                default:
                    break;
            }

            // Reached only when the awaited effect has finished; the next command is read on the
            // following call, not this one.
            this.opDone = true;
            return;
        }

        GameEngine engine = GameEngine.getInstance();

        GameState state = GameState.getInstance();

        //已经完成当前位置，退出
        if ( this.position == reader.size()) {
            // End of script: script mode goes off and the label tables are nulled, so the next
            // start allocates and fills them again.
            engine.setScriptMode(false);

            labelPositions = null;
            labelKeys = null;
            this.running = false;

            //当前命令停止执行
            this.opDone = true;

            return;
        }

        //正在执行Loop，而且Loop已经完成，则退出循环
        if (this.loopCounter >= this.loopLength && this.loopLength != 0) {

            //结束Loop，退出Loop的STEP
            looping = false;

            //当前可以运行
            this.opDone = true;

            //跳到结束标志
            this.position += this.loopLength;

            //Loop循环计数归零
            this.loopCounter = 0;

            //重置读状态
            reader.rewind();
        }

        //有跳转
        if (this.pendingJump != 0) {

            //读取跳转到下一条位置的指令
            this.opcode = reader.jumpTo(pendingJump);

            // position follows the jump target because the reader was moved there; outside a loop
            // the increment below then steps past the command just read, so a jump to 12 leaves
            // position at 13.
            this.position = pendingJump;

            //跳转结束
            this.pendingJump = 0;

        } //正在执行LOOP命令
        else if (this.looping) {
            // Loop body commands come from the reader by loopLength, and position stays put until
            // the loop exit above adds loopLength to it.
            this.opcode = reader.nextInLoop(this.loopLength);
        } else {

            //执行普通命令
            this.opcode = reader.next();
        }

        // By default a command is awaited by the poll phase. Commands that finish at once set
        // opDone back to true below.
        this.opDone = false;

        //不在Loop中时移到下一个指令
        if (!this.looping) {
            this.position++;
        }

        // Commands that set opDone here finish within this call; the others leave it false and
        // wait in the poll phase for the state flag they raised.
        switch (this.opcode) {

            //SHOW MAP INFO
            case 3: {

                // Operands 1 to 3 give x, y and posture; operand 0 is not read by this command.
                int x = reader.getInt(1);
                int y = reader.getInt(2);
                int posture = reader.getInt(3);

                // Any exception while moving the player or refreshing the view is printed, and the
                // command still completes so the script goes on.
                try {

                    state.player.x = x;
                    state.player.y = y;
                    state.player.posture = posture;
                    state.player.refresh();
                    state.refreshView();
                } catch (Exception e) {

                    e.printStackTrace();
                }

                // The player move takes effect immediately, so nothing is polled for this command.
                this.opDone = true;
                break;
            }

            //4:显示对话
            case 4:
                // Script mode is switched off while the talk dialog is shown and is not switched
                // back on within this command.
                engine.setScriptMode(false);

                state.canvas.dialog.showTalk(
                        reader.getInt(0), reader.getString(1), reader.getBool(2));

                break;

            //SHOW ENEMY
            case 5:

                // When enemies are already shown nothing is rebuilt, and the poll for case 5 still
                // waits for enemyShown to become false.
                if (!GameState.getInstance().enemyShown) {

                    int enemyNum = reader.getInt(0);

                    state.enemyFlag = reader.getBool(4);

                    // Operand 0 is the enemy count and operands 1 to count are spawn positions;
                    // with count 3 the positions come from operands 1, 2 and 3.
                    state.monsters = new Monster [ enemyNum ];

                    for (int i = 0; i < enemyNum; i++) {

                        int pos = reader.getInt(i + 1);
                        state.monsters[i] = GameState.createMonster(pos);
                    }

                    state.enemyShown = true;
                }

                break;

            //KILL BAT
            case 6: {

                int role = reader.getInt(0);

                try {

                    // Only the first active battler (state not 0 or 3) with the role is hidden,
                    // but every map NPC with that role is hidden.
                    int l = state.canvas.battlers.length;

                    for (int i = 0; i < l; i++) {
                        Battler battler = state.canvas.battlers[i];

                        if (battler.state != 0 && battler.state != 3) {

                            if (battler.profile.roleId == role) {

                                battler.visible = false;

                                break;
                            }
                        }
                    }

                    int npcCount = state.canvas.npcLayer.getNpcs().length;

                    for (int i = 0; i < npcCount; i++) {
                        MapNpc npc = state.canvas.npcLayer.getNpcs()[i];

                        if (npc.roleId == role) {
                            npc.visible = false;
                        }
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }

                this.opDone = true;
                break;
            }

            //DEL ENEMY
            case 7: {
                int loc = reader.getInt(0);
                int del = reader.getInt(1);

                state.removeEnemy(loc, del, true);

                this.opDone = true;
                break;
            }

            //DEL ENEMY ALL
            case 8: {
                int del = reader.getInt(0);

                state.removeAllEnemies(del, true);

                this.opDone = true;
                break;
            }

            //MSG
            case 10:
                // The message stays up until the canvas clears it, and the poll for case 10 waits
                // on exactly that.
                state.canvas.showMessage(reader.getString(0));
                break;

            //SET MAP GOAL
            case 12: {

                // Ends the script from inside: running is cleared while script mode and label
                // tables are left alone, so the tables stay allocated and start later re-marks
                // them.
                state.resetMap();
                int goalIndex = reader.getInt(0);
                state.canvas.goalIndex = goalIndex;
                int x = reader.getInt(1);
                int y = reader.getInt(2);
                int posture = reader.getInt(3);
                state.player.x = x;
                state.player.y = y;
                state.player.posture = posture;
                state.setStatus((byte) 4);
                state.canvas.attackMode = false;
                // With running false the following calls return at once, so no later command of
                // this script is read.
                this.opDone = true;
                this.running = false;
                break;
            }

            //SHOW ENEMY POSTURE
            case 13: {

                int role = reader.getInt(0);
                int posture = reader.getInt(1);

                // frame is reset to 0 so the new posture plays from its first frame.
                int l = state.canvas.battlers.length;

                for (int i = 0; i < l; i++) {

                    Battler battler = state.canvas.battlers[i];

                    if (battler.state != 0 && battler.state != 3) {
                        if (battler.profile.roleId == role) {
                            battler.frame = 0;
                            battler.posture = posture;

                            break;
                        }
                    }
                }

                this.opDone = true;
                break;
            }

            //PLAY ACTION
            case 14: {

                int role = reader.getInt(0);
                int frameNum = reader.getInt(1);
                // Operands after role and count come in pairs: for frameNum 2, actions read
                // operands 2 and 4, timings operands 3 and 5.
                int[] actions = new int[frameNum];
                int[] timing = new int[frameNum];

                for (int i = 0; i < frameNum; i++) {
                    actions[i] = reader.getInt(2 + (i << 1));
                    timing[i] = reader.getInt(3 + (i << 1));
                }

                int l = state.canvas.battlers.length;

                for (int i = 0; i < l; i++) {

                    Battler battler = state.canvas.battlers[i];

                    if (battler.state != 0 && battler.state != 3 && battler.profile.roleId == role) {
                        battler.state = 4;

                        battler.playActions(actions, timing, 4);

                        //目标人物开始播放，标记为动作播放中
                        GameState.getInstance().actionPlaying = true;
                        break;
                    }
                }

                // Inside a loop the action is not awaited, so each pass issues it at once;
                // otherwise the poll waits on actionPlaying. If no battler matched, actionPlaying
                // is not set here and the poll passes as soon as it is false.
                if (looping) {
                    this.opDone = true;
                } else {
                    this.opDone = false;
                }
                break;
            }

            //SHOW EFFECT
            case 15: {

                int role = reader.getInt(0);
                int posture = reader.getInt(1);
                int start = reader.getInt(2);
                int end = reader.getInt(3);
                int num = reader.getInt(4);

                int l = state.canvas.battlers.length;

                for (int i = 0; i < l; i++) {
                    Battler battler = state.canvas.battlers[i];

                    if (battler.state != 0 && battler.state != 3) {
                        if (battler.profile.roleId == role) {
                            battler.state = 4;
                            battler.effectOn = true;
                            // num is passed before end, while the operands read them as end (3)
                            // then num (4).
                            battler.playEffect(posture, start, num, end);

                            GameState.getInstance().effectPlaying = true;
                            break;
                        }
                    }
                }

                if (looping) {
                    this.opDone = true;
                } else {
                    this.opDone = false;
                }
                break;
            }

            //询问：选项文字与对应的跳转位置
            case 17: {

                engine.setScriptMode(false);

                // Options come in pairs: for optionCount 2, texts are operands 1 and 3 and targets
                // operands 2 and 4.
                int optionCount = reader.getInt(0);

                String[] options = new String[optionCount];
                int[] targets = new int[optionCount];

                for (int i = 0; i < optionCount; i++) {
                    options[i] = reader.getString((i << 1) + 1);
                    targets[i] = reader.getInt((i << 1) + 2);
                }

                // pendingJump is always 0 at this point, because the read phase above zeroes any
                // jump it consumes.
                state.canvas.dialog.showChoices(options, optionCount, pendingJump, targets);

                break;
            }

            //DEL ITEM
            case 18: {

                int itemId = reader.getInt(0);
                int amount = reader.getInt(1);

                // Every record with the id is processed, and i-- keeps the scan on the element
                // that slid into the removed slot. Example: amount 3 with stat1 5 leaves 2; with
                // stat1 3 the record is removed.
                for (int i = 0; i < state.items.size(); i++) {
                    if ( ( (ItemRecord) state.items.elementAt(i)).id == itemId) {
                        // The whole record goes when amount covers stat1; otherwise only amount is
                        // subtracted.
                        if (amount >= ( (ItemRecord) state.items.elementAt(i)).stat1) {
                            state.items.removeElementAt(i);
                            i--;
                        } else {
                            ( (ItemRecord) state.items.elementAt(i)).stat1 -= amount;
                        }
                    }
                }

                this.opDone = true;
                break;
            }

            //跳到脚本结尾
            case 19:
                // Setting position to the size makes the next call take the end-of-script branch
                // before any jump or loop handling.
                this.position = reader.size();
                this.opDone = true;
                break;

            //20 STOP
            case 20:
                state.canvas.showMessage("故事就到这里...");
                break;

            //攻击模式
            case 21:

                state.canvas.attackMode = true;

                // Operand 0 is stored as the attack target alongside the mode flag; command 22
                // clears only the flag.
                state.canvas.attackTarget = reader.getInt(0);

                this.opDone = true;
                break;

            //呆机模式
            case 22:
                state.canvas.attackMode = false;

                this.opDone = true;
                break;

            //ADD CHAR
            case 23: {

                // The new battler is marked joined and handed to GameState; the canvas array then
                // grows by one slot, filled with the last entry of GameState.allBattlers. The poll
                // for case 23 then waits for any canvas message to clear.
                Battler m = GameState.createBattler( reader.getInt(0) );
                m.joined = true;
                state.addBattler(m);

                Battler[] battlers = new Battler[state.canvas.battlers.length + 1];
                System.arraycopy(state.canvas.battlers, 0, battlers, 0, state.canvas.battlers.length);
                state.canvas.battlers = battlers;
                state.canvas.battlers[state.canvas.battlers.length - 1] = GameState.allBattlers[GameState.allBattlers.length - 1];
                this.opDone = true;
                break;
            }

            //SET ROLE
            case 24: {

                int battlerId = reader.getInt(0);
                int roleId = reader.getInt(1);
                // If no battler has id battlerId, the role is placed at 0,0 with posture 0. This
                // lookup does not skip any battler state.
                int x = 0;
                int y = 0;
                int posture = 0;

                for (int i = 0; i < GameState.allBattlers.length; i++) {
                    if (GameState.allBattlers[i].id == battlerId) {
                        x = GameState.allBattlers[i].x;
                        y = GameState.allBattlers[i].y;
                        posture = GameState.allBattlers[i].posture;

                        break;
                    }
                }

                int l = state.canvas.battlers.length;

                for (int i = 0; i < l; i++) {
                    Battler battler = state.canvas.battlers[i];

                    // The first canvas battler with roleId takes the found position and posture
                    // and becomes visible.
                    if (battler.profile.roleId == roleId) {
                        battler.x = x;
                        battler.y = y;
                        battler.posture = posture;
                        battler.visible = true;

                        break;
                    }
                }

                state.setRole(battlerId);

                this.opDone = true;
                break;
            }

            //打开交易画面
            case 25: {

                // The current screen is cast to ShopScreen right after switching to state 8, so
                // any other screen there would throw ClassCastException.
                engine.screenManager.changeState(8);

                ShopScreen screen = (ShopScreen) engine.screenManager.getCurrentScreen();

                screen.shopId = reader.getInt(0);
                
                state.shopOpen = true;
                
                state.loadShop( screen.shopId );
                
                screen.loadResources();

                // running is cleared while opDone stays false, so step returns at once until
                // running is set again elsewhere.
                this.running = false;
                break;
            }

            //播放动画
            case 31: {

                String ani = reader.getString(0);
                int x = reader.getInt(1);
                int y = reader.getInt(2);
                int time = reader.getInt(3);

                int xmlIndex;
                // A name containing xml is cut before it and gets ani appended: for "hero.xml"
                // indexOf returns 5 and the name becomes "hero.ani".
                if ( (xmlIndex = ani.indexOf("xml")) != -1) {
                    String baseName = ani.substring(0, xmlIndex);
                    ani = baseName + "ani";
                }

                state.canvas.animX = x;
                state.canvas.animY = y;
                state.canvas.animTime = time;
                state.canvas.animation = new Animation("/role/" + ani,
                        "/role/");
                state.canvas.animation.setAction(0, 1);
                state.canvas.animPlaying = true;

                //time为-1时不等待动画结束
                if (time == -1) {
                    this.opDone = true;
                }
                break;
            }

            //32
            case 32:
                state.canvas.showMessage("全体休息ing");
                break;
            //33
            case 33: {

                // Shows the first active battler with the role again; unlike command 6 it does not
                // touch map NPCs.
                int role = reader.getInt(0);

                int l = state.canvas.battlers.length;

                for (int i = 0; i < l; i++) {
                    Battler battler = state.canvas.battlers[i];

                    if (battler.state != 0 && battler.state != 3) {
                        if (battler.profile.roleId == role) {
                            battler.visible = true;

                            break;
                        }
                    }
                }

                this.opDone = true;
                break;
            }

            //打开选项
            case 34:
                engine.setScriptMode(false);

                // optionOpen is what the poll for case 34 waits on; it is set before the Option
                // screen object is created.
                state.optionOpen = true;

                state.canvas.option = new Option();
                break;

            // Does nothing, yet opDone stays false, so the default poll case adds one extra call
            // before the next read.
            case 35:
                break;

            //变量与变量不等时跳转
            case 36:
                // The compare runs only when operand 0 is 1, and only compare code 1 (not equal) is
                // handled. Both operands are variable indexes from 0 to 255.
                if (reader.getInt(0) == 1) {
                    // Both operands index variables. Example: variables[2]=5 and variables[7]=5
                    // give no jump; with variables[7]=6, pendingJump becomes target and the next
                    // read starts there.
                    int varA = reader.getInt(1);
                    int compare = reader.getInt(2);

                    int varB = reader.getInt(3);
                    int target = reader.getInt(4);

                    switch (compare) {
                        case 1:
                            if (variables[varA] != variables[varB]) {
                                pendingJump = target;
                            }

                            break;
                    }
                }

                this.opDone = true;

                break;

            //設變數值
            case 39:
                // The value is cast to short, so 70000 is stored as 4464 (70000 minus 65536).
                variables[reader.getInt(0)] = (short) reader.getInt(1);
                this.opDone = true;
                break;

            //加变数值
            case 40:
                // Compound assignment narrows back to short, so 32767 plus 1 wraps to -32768.
                variables[reader.getInt(0)] += reader.getInt(1);
                this.opDone = true;
                break;

            //变量与常量不等时跳转
            case 45:

                if (reader.getInt(0) == 1) {
                    int varIndex = reader.getInt(1);
                    int compare = reader.getInt(2);
                    int value = reader.getInt(3);
                    int target = reader.getInt(4);

                    switch (compare) {
                        case 1:

                            // value is compared as an int, so a value outside the short range
                            // never equals the variable and always causes the jump.
                            if (variables[varIndex] != value) {
                                pendingJump = target;
                            }

                            break;
                    }
                }

                this.opDone = true;

                break;

            //按条件跳转到label
            case 46:

                if (reader.getInt(0) == 1) {

                    int varIndex = reader.getInt(1);
                    int compare = reader.getInt(2);
                    int value = reader.getInt(3);
                    int labelKey = reader.getInt(4);

                    // target stays 0 when no slot has the key, and a jump to 0 is treated as no
                    // jump, so the script then continues in order.
                    int target = 0;

                    // The scan does not stop at a match, so the last slot holding the key decides
                    // the target.
                    for (int i = 0; i < labelKeys.length; i++) {
                        if (labelKeys[i] == labelKey) {
                            target = labelPositions[i];
                        }

                    }

                    // Compare codes are 1 !=, 2 ==, 3 >=, 4 >, 5 <= and 6 <. Any other code leaves
                    // pendingJump unchanged.
                    switch (compare) {

                        case 1:
                            if (variables[varIndex] != value) {
                                pendingJump = target;
                            }

                            break;

                        case 2:
                            if (variables[varIndex] == value) {
                                pendingJump = target;
                            }

                            break;

                        case 3:
                            if (variables[varIndex] >= value) {
                                pendingJump = target;
                            }

                            break;

                        case 4:
                            if (variables[varIndex] > value) {
                                pendingJump = target;
                            }

                            break;

                        case 5:
                            if (variables[varIndex] <= value) {
                                pendingJump = target;
                            }

                            break;

                        case 6:
                            System.out.println("aaaaaaaaaa   " + variables[varIndex]);
                            System.out.println("bbbbbbbbbb   " + value);
                            if (variables[varIndex] < value) {
                                pendingJump = target;
                            }

                            break;
                    }
                }

                this.opDone = true;

                break;

            case 47: {

                int role = reader.getInt(0);

                int l = state.canvas.battlers.length;

                for (int i = 0; i < l; i++) {
                    Battler battler = state.canvas.battlers[i];

                    if (battler.state != 0 && battler.state != 3) {
                        if (battler.profile.roleId == role) {

                            // Moves the first active battler with the role into state 5 and
                            // restarts its animation at action 0; nothing is awaited.
                            battler.state = 5;
                            battler.anim.setAction(0, 1);

                            break;
                        }
                    }
                }

                this.opDone = true;
                break;
            }

            //DEL WEAPON
            case 48: {

                int aid = reader.getInt(0);
                int daid = reader.getInt(1);

                GameState.getInstance().removeWeapon(aid, daid, true);

                this.opDone = true;
                break;
            }

            //开始循环
            case 49:

                // Only the flag and length are set here; body commands then come through
                // nextInLoop until loopCounter reaches loopLength. A length above 127 turns
                // negative in the byte cast, e.g. 200 becomes -56.
                this.looping = true;

                this.loopLength = (byte) reader.getInt(0);

                break;

            //50 人像动作
            case 50: {

                // Pairs start at operand 1 here: for l 2, actions are operands 1 and 3, timings
                // operands 2 and 4.
                int l = reader.getInt(0);

                int[] actions = new int[l];
                int[] timing = new int[l];

                for (int i = 0; i < l; i++) {
                    actions[i] = reader.getInt(1 + (i << 1));
                    timing[i] = reader.getInt(2 + (i << 1));
                }

                state.canvas.portrait.portraitMode = 1;
                state.canvas.portrait.frame = 1;
                state.canvas.portrait.playActions(actions, timing, 4);

                // portraitMoving is the flag the poll for case 50 waits on.
                GameState.getInstance().portraitMoving = true;

                break;
            }

            //51 處理人像
            case 51: {

                int l = reader.getInt(0);
                int posture = reader.getInt(1);
                int x = reader.getInt(2);
                int y = reader.getInt(3);

                state.canvas.portrait.portraitMode = 2;
                // The operands are passed as l, posture, y, x, with y ahead of x.
                state.canvas.portrait.playEffect(l, posture, y, x);

                GameState.getInstance().portraitPosing = true;

                break;
            }
            //52 人像狀態
            case 52:

                // No wait is raised: opDone stays false from the read, and the default poll case
                // finishes the command on the next call.
                int posture = reader.getInt(0);

                state.canvas.portrait.posture = posture;

                break;

            case 53:
                //delay...
                delayTicks = reader.getInt(0);
                break;

            // Label commands are only markers indexed by start; reaching one in order just
            // continues to the next command.
            case 54:
                this.opDone = true;
                break;

            case 55:
                this.opDone = true;
                break;

            case 56:
                this.opDone = true;
                break;

            case 57:
                this.opDone = true;
                break;

            case 58:
                this.opDone = true;
                break;

            case 59: {

                int itemId = reader.getInt(0);

                state.addItem(itemId, true);

                this.opDone = true;
                break;
            }

            case 60:

                int effectType = reader.getInt(0);
                int effectX = reader.getInt(1);
                int effectY = reader.getInt(2);
                int effectCount = reader.getInt(3);
                boolean effectFlag = reader.getBool(4);

                state.canvas.portrait.portraitMode = 3;

                state.canvas.portrait.effectType = effectType;
                state.canvas.portrait.effectX = effectX;
                state.canvas.portrait.effectY = effectY;
                // effectCount is narrowed to byte, so counts above 127 wrap negative.
                state.canvas.portrait.effectCount = (byte) effectCount;

                state.canvas.portrait.effectFlag = effectFlag;

                // portraitEffect is the flag the poll for case 60 waits on.
                state.portraitEffect = true;

                break;

            //kill wap
            case 61: {
                int weaponId = reader.getInt(0);
                state.killWeapon(weaponId);
                this.opDone = true;
                break;
            }

            case 62:
                int weaponId = reader.getInt(0);
                state.addWeapon(weaponId);
                this.opDone = true;
                break;

            case 63: {
                int successLabel = reader.getInt(0);
                int otherLabel = reader.getInt(1);

                // A label key that is not found leaves its target at 0, which means no jump.
                int successTarget = 0;
                int otherTarget = 0;

                for (int i = 0; i < labelKeys.length; i++) {
                    if (labelKeys[i] == successLabel) {
                        successTarget = labelPositions[i];
                    }
                    if (labelKeys[i] == otherLabel) {
                        otherTarget = labelPositions[i];
                    }
                }

                // On success the runner jumps to the first label; successFlag is consumed here.
                if (state.successFlag) {
                    pendingJump = successTarget;
                    state.successFlag = false;
                    this.opDone = true;
                    // This return skips the skipFlag reset below, so skipFlag keeps its value
                    // after a success.
                    return;
                }

                // Without success, skipFlag chooses between continuing in order and jumping to the
                // second label; either way skipFlag is cleared afterwards.
                if (state.skipFlag) {
                    this.opDone = true;
                } else {
                    pendingJump = otherTarget;
                    this.opDone = true;
                }

                state.skipFlag = false;
                break;
            }

            case 64:
                int targetX = reader.getInt(0);
                int targetY = reader.getInt(1);

                // effectActive is what the poll for case 64 waits on; effectVisible stays set
                // until a later command 65 finishes.
                state.canvas.effectActive = true;
                state.canvas.effectVisible = true;
                state.canvas.effectX = targetX;
                state.canvas.effectY = targetY;
                state.canvas.effectSpeed = 6;
                break;

            case 65:
                // effectDone is set here and the poll for case 65 waits until it is false again
                // before hiding the effect.
                state.canvas.effectDone = true;
                break;

            case 66:
                state.eventFlag = true;
                this.opDone = true;
                break;

            //滚动文字
            case 67:

                String text = reader.getString(0);

                state.canvas.scrollText = text;
                state.canvas.scrollOffset = 0;
                // Text is split on CRLF and wrapped at charsPerLine times the font width of one
                // full-width character.
                state.canvas.scrollLines = TextUtil.split(state.canvas.scrollText, "\r\n", TextUtil.font.stringWidth("哈") * state.canvas.charsPerLine);
                state.canvas.lineOffsets = new int[state.canvas.scrollLines.length];
                // Scrolling starts one font height plus the margin down, with one offset slot per
                // split line; messageShowing is the flag the poll waits on.
                state.canvas.scrollY = TextUtil.fontHeight + state.canvas.scrollMargin;
                state.messageShowing = true;

                break;

            case 68:
                this.opDone = true;
                break;

            case 69:
                this.opDone = true;
                break;

            case 70:
                // While a challenge is active, no dialog is opened and the command finishes at
                // once.
                if (!state.challengeActive) {
                    engine.setScriptMode(false);

                    state.canvas.scriptDialog = new ScriptDialog();
                    state.dialogOpen = true;

                } else {
                    this.opDone = true;
                }
                break;

            case 71:

                int from = reader.getInt(0);

                System.out.println("relseseGoTo1" + from);

                //跳转到结束
                int place = 0;

                // As in command 46, the last slot with the key wins, and a missing key leaves
                // place at 0.
                for (int i = 0; i < labelKeys.length; i++) {
                    if (labelKeys[i] == from) {
                        place = labelPositions[i];
                    }

                }

                // During a challenge the label jump is skipped; otherwise pendingJump takes the
                // label position, where 0 means no jump.
                if (state.challengeActive) {
                    //等挑战结束
                    this.opDone = true;
                } else {
                    //进入脚本挑战
                    pendingJump = place;
                    this.opDone = true;
                }
                break;

            //不处理的命令
            case -1:
            // Unknown commands, including -1, leave opDone false, so the default poll case
            // finishes them on the next call.
            default:
                break;
        }
    }
}
