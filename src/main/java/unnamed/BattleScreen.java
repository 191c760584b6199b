/*
 * Runs one turn-based battle between the party in GameState.roles and the monsters in the shared
 * settings, from setup to the scene change that ends it. enter loads the actors and art. After
 * that, handleInput reads keys, update moves actors and applies damage, and paint draws, and all
 * three branch on a phase byte: 1 command entry, 2 heroes acting, 3 monsters acting, 7 end of a
 * phase, 4 victory and 5 defeat. Commands are stored on each hero's Actor2 record with
 * commandDone, and update starts the hero phase once every hero has one. Actors move by rewriting
 * the shared position arrays, while cameraX, added to every actor's drawn x, scrolls the field
 * between 0 and 240.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Scene with per-frame entry points that share every field below. handleInput changes
 * the menu and target fields, update moves actors, applies damage and advances the phase, and
 * paint draws the result while also writing message, messageX and some text offsets. enter must
 * run before the others, because handleInput, update and paint index the arrays it builds without
 * null checks.
 */
public final class BattleScreen implements Scene {
    /**
     * Both singletons are fetched once, when the scene object is created. input supplies key
     * polling, music playback, the frame counter and the sceneReady flag. settings supplies the
     * enemies, potions, stage and sound setting, and it receives the flags and scene change that
     * end the battle.
     */
    private GameLoop input = GameLoop.getInstance();
    private GameState settings = GameState.getInstance();
    private AnimationPlayer[] heroAnims;
    private AnimationPlayer[] monsterAnims;
    private AnimationPlayer arrowAnim;
    private AnimationPlayer[] faceAnims;
    private AnimationPlayer chestAnim;
    /**
     * Set in enter to the very array GameState.roles. Every hp, mp, exp and flag change made
     * during the battle therefore lands directly on the party's shared records, with no copy to
     * write back.
     */
    private Actor2[] heroes;
    /**
     * Set in initMonsters to settings.enemies itself, so hp, dead and the per-round flags are
     * written straight onto those records.
     */
    private Actor[] monsters;
    private String[] heroNames;
    private String[] monsterAnimPaths;
    private String[] monsterAnimDirs;
    private String message = "";
    /**
     * Labels for the three potion categories, indexed by subMenuIndex while menuState is 2. The
     * same index picks the group of four potion slots.
     */
    private String[] itemCategoryNames = {"补血药品", "补篮药品", "复活药品"};
    /**
     * Screen coordinates of each hero at battle start, one {x, y} pair per slot. enter aliases
     * heroPositions to this array, so walking a hero rewrites these entries.
     */
    private int[][] heroStartPositions = {{170, 140}, {140, 180}, {180, 220}}; //我方位置
    /**
     * Monster x values are negative because paint adds cameraX to every actor x. With cameraX at
     * 240 the first monster at -90 is drawn at 150, and at cameraX 0 it lies off the left edge.
     * enter aliases monsterPositions to this array.
     */
    private int[][] monsterStartPositions = {{-90, 140}, {-150, 180}, {-210, 220}}; //敌方位置
    /**
     * Both stay null when the matching count is 0, because enter only assigns them for a side that
     * has members.
     */
    private int[][] heroPositions = null;
    private int[][] monsterPositions = null;
    private int heroCount;
    private int monsterCount;
    /**
     * Per-frame walking speed: 8 px across, and 3 px up or down toward the target's y.
     */
    private int moveStepX = 8;
    private int moveStepY = 3;
    /**
     * Camera scroll per frame in the attack and monster phases. It is set to 0 once a hero reaches
     * its attack spot, which also drops the extra distance walkers cover while cameraX is 240. It
     * goes back to 6 at the end of the hero phase and at the start of the monster phase.
     */
    private int scrollStep = 6;
    /**
     * Top y of the victory chest. update drops it 5 px per frame from 0 to 175, and a confirm key
     * jumps it straight to 175.
     */
    private int chestY = 0;
    /**
     * Potion counts saved at the first pick of each of the 12 slots in the current command round,
     * where 0 means not saved. enter and each new command round replace it with a fresh array.
     */
    private int[] itemCountBackup;
    /**
     * Top-left corners of the HP and MP bars on the bottom panel. The slash and the digits are
     * placed relative to these.
     */
    private int hpBarX = 118;
    private int hpBarY = 273;
    private int mpBarX = 133;
    private int mpBarY = 294;
    /**
     * Animation action number for each actor, passed to its animation player every frame. The code
     * uses 0 while walking, 2 for a plain hit, 3 for standing, 4 while being struck, 6 while
     * dying, 11 once dead, 7 and up for skills, 10 for a strong hit and 12 for a potion. Heroes
     * also use 5 then 13 on victory.
     */
    private byte[] heroActions;
    private byte[] monsterActions;
    /**
     * targetHero is the hero slot chosen for a potion or a support skill, clamped to 0 to
     * heroCount - 1. currentHero is the slot whose command is being entered.
     */
    private byte targetHero;
    private byte currentHero;
    /**
     * menuIndex is the main-menu cursor, 0 to 3, and confirming copies it into menuState: 0
     * attack, 1 skills, 2 potions and 3 escape. subMenuIndex is the cursor in the skill list or
     * the potion categories, and itemColumn is the column, 0 to 3, inside a category.
     */
    private byte menuIndex;
    private byte subMenuIndex;
    private byte itemColumn;
    private Image bottomPanelImage;
    private Image menuImage;
    private Image[] menuIcons;
    private Image subMenuImage;
    private Image[] subMenuIcons;
    private Image itemImage;
    private Image[] itemIcons;
    private Image numberImage;
    private Image bigNumberImage;
    private Image healNumberImage;
    private Image titleBarImage;
    private Image hpBarImage;
    private Image mpBarImage;
    private Image barDigitsImage;
    private Image barDigitsLightImage;
    private AnimationPlayer[] backgroundAnims;
    private int aliveHeroCount;
    /**
     * Counts handleInput calls while an escape message is shown. After 11 calls the menu moves on
     * and the count returns to 0.
     */
    private int escapeTimer;
    /**
     * Both are filled with 0, 1, 2 and so on, in enter and in initMonsters, and are never
     * reordered. heroOrder[k] and monsterOrder[k] therefore equal k, and every lookup through them
     * picks the same slot as direct indexing.
     */
    private byte[] heroOrder;
    private byte[] monsterOrder;
    /**
     * Index into monsters for the attack target. It is reset to 0 after each confirmed attack.
     */
    private byte targetMonster = 0;
    /**
     * True while the heroes choose and act, false during the monster phase. handleInput ignores
     * all keys while it is false.
     */
    private boolean playerTurn = true;
    /**
     * Cleared when a skill costs more mp than the hero has. paint shows a warning instead of the
     * skill text until the frame counter reaches a multiple of 20.
     */
    private boolean enoughMp = true;
    /**
     * state is the battle phase: 1 command entry, 2 heroes acting, 3 monsters acting, 4 victory, 5
     * defeat and 7 end of a phase. menuState is only read while state is 1, and it uses 0, 1, 2,
     * 3, 4, 6, 7 and 8 for the screens handled in handleInput.
     */
    private byte state = 1;
    private byte menuState = 4;
    /**
     * The spots each actor walks back to after attacking. Monster entries use 0, 0 to mean not yet
     * saved. Hero and monster entries are zeroed after the actor is snapped back at the end of a
     * phase.
     */
    private int[] heroReturnX;
    private int[] heroReturnY;
    private int[] monsterReturnX;
    private int[] monsterReturnY;
    /**
     * Direction of the last target move in the attack list, true for forward. update uses it to
     * step past a dead monster in the direction the player was moving.
     */
    private boolean targetForward;
    /**
     * While true, the monster phase pulls cameraX back toward 0 each frame. It turns false once
     * every living monster has attacked, so the camera can move back toward 240 while they return.
     */
    private boolean cameraFollowing = true;
    private String mapName;
    private Random random;
    private int backgroundX = 0;
    /**
     * Vertical argument passed to every background layer draw. cameraX runs from 0 to 240 and is
     * added to every actor x and to the x of the scrolling layers.
     */
    private int backgroundY = 240;
    private int cameraX = 0;
    /**
     * Left x of the message while it is wider than the 240 px screen. paint moves it left by 1
     * each frame and restarts it at 240.
     */
    private int messageX = 240;
    /**
     * Reward lines collected at victory. They are copied into resultLines and the list is then set
     * to null, because state moves to 4 and the victory code does not run again in that scene.
     */
    private Vector rewardMessages = new Vector();
    /**
     * showResults hands the chest phase over to the reward text, and it marks the defeat phase as
     * already entered. resultIndex is the reward line shown, advanced by each confirm.
     */
    private boolean showResults;
    private String[] resultLines;
    private byte resultIndex;
    /**
     * One skill effect animation per hero slot. Each is built when a skill is confirmed, drawn at
     * the target in state 2 and dropped at the end of the round. The fixed size of 3 matches the
     * three hero start positions.
     */
    private AnimationPlayer[] skillEffects = new AnimationPlayer[3];

    /**
     * Reads the held keys once per call and acts on the current phase. In state 1 it walks the
     * command menus for currentHero, in state 4 it pages through the chest and rewards, and in
     * state 5 it resets the game after defeat. A hero's command is stored on its Actor2 record
     * with commandDone set, and update watches those flags to start the action phase.
     */
    public final void handleInput() {
        if (!this.playerTurn) {
            return;
        }
        switch (this.state) {
            case 1: // 战斗指令
                switch (this.menuState) {
                    case 0: // 攻击对象列表
                        // While a monster is being chosen, the camera is held at 240 so the
                        // monster line is on screen. Leaving this screen either way puts it back
                        // at 0.
                        this.cameraX = 240;
                        // KEY_RSOFT backs out to the main menu and drops any skill effects
                        // already built for this round.
                        if (this.input.isKeyHeld(GameLoop.KEY_RSOFT)) {
                            for (int i = 0; i < this.heroCount; ++i) {
                                if (this.skillEffects[i] != null) {
                                    this.skillEffects[i].release();
                                }

                                this.skillEffects[i] = null;
                            }

                            this.menuState = 4;
                            this.cameraX = 0;
                        } else if (!this.input.isKeyHeld(GameLoop.KEY_FIRE) && !this.input.isKeyHeld(GameLoop.KEY_NUM5) && !this.input.isKeyHeld(131072)) {
                            // UP or NUM8 moves the target to the previous monster, and DOWN or
                            // NUM2 to the next, wrapping at both ends. With 3 monsters, next from
                            // index 2 gives 0 and previous from 0 gives 2. update skips dead
                            // monsters, so this code does not.
                            if (!this.input.isKeyHeld(GameLoop.KEY_NUM8) && !this.input.isKeyHeld(GameLoop.KEY_UP)) {
                                if (!this.input.isKeyHeld(GameLoop.KEY_NUM2) && !this.input.isKeyHeld(GameLoop.KEY_DOWN)) {
                                    break;
                                }

                                this.targetForward = true;
                                if (this.targetMonster < this.monsterCount - 1) {
                                    ++this.targetMonster;
                                } else {
                                    this.targetMonster = 0;
                                    System.out.println("22222222222222222");
                                }
                                System.out.println("monsterNum = " + this.monsters[this.targetMonster].index);
                                System.out.println("monsterIndex= " + this.targetMonster);
                            } else {
                                this.targetForward = false;
                                if (this.targetMonster > 0) {
                                    --this.targetMonster;
                                    System.out.println("0000000000000000");
                                } else {
                                    this.targetMonster = (byte) (this.monsterCount - 1);
                                    System.out.println("1111111111111111");
                                }

                                System.out.println("monsterNum = " + this.monsters[this.targetMonster].index);
                                System.out.println("monsterIndex= " + this.targetMonster);
                            }
                        } else {
                            this.cameraX = 0;

                            // The hero's current spot is saved as the place to walk back to after
                            // the attack.
                            this.heroReturnX[this.currentHero] = this.heroPositions[this.heroOrder[this.currentHero]][0];
                            this.heroReturnY[this.currentHero] = this.heroPositions[this.heroOrder[this.currentHero]][1];

                            // The chosen monster's position becomes the walk target. update walks
                            // the hero left until it is within 50 px to the right of this x.
                            this.heroes[this.heroOrder[this.currentHero]].targetX = this.monsterPositions[this.targetMonster][0];
                            this.heroes[this.heroOrder[this.currentHero]].targetY = this.monsterPositions[this.targetMonster][1];
                            // commandDone marks the hero as ready for update's state 1 check.
                            // returning is cleared so that the walk-in branch runs first.
                            this.heroes[this.heroOrder[this.currentHero]].commandDone = true;
                            this.heroes[this.heroOrder[this.currentHero]].returning = false;
                            this.heroes[this.heroOrder[this.currentHero]].targetMonster = this.targetMonster;

                            // currentHero stops at the last slot instead of wrapping. Once every
                            // hero has commandDone, update moves to state 2, and the end of the
                            // monster phase restarts command entry at 0.
                            if (this.currentHero < this.heroCount - 1) ++this.currentHero;

                            this.menuIndex = 0;
                            this.menuState = 4;
                            this.targetMonster = 0;
                        }
                        break;

                    case 1: // 技能列表
                        // Left and right cycle subMenuIndex through the hero's magicList with
                        // wrap-around. Each move loads the matching skill so paint can show its
                        // name and description.
                        if (!this.input.isKeyHeld(GameLoop.KEY_NUM4) && !this.input.isKeyHeld(GameLoop.KEY_LEFT)) {
                            if (!this.input.isKeyHeld(GameLoop.KEY_NUM6) && !this.input.isKeyHeld(GameLoop.KEY_RIGHT)) {
                                // Backing out of the skill list releases each built effect and
                                // clears the skill and skill action of every hero, not only the
                                // current one.
                                if (this.input.isKeyHeld(GameLoop.KEY_RSOFT)) {
                                    for (int i = 0; i < this.heroCount; ++i) {
                                        if (this.skillEffects[i] != null) {
                                            this.skillEffects[i].release();
                                        }

                                        this.skillEffects[i] = null;
                                        this.heroes[i].skill = null;
                                        this.heroes[i].skillAction = 0;
                                    }

                                    this.menuState = 4;
                                    break;
                                }
                                if (!this.input.isKeyHeld(GameLoop.KEY_FIRE) && !this.input.isKeyHeld(GameLoop.KEY_NUM5) && !this.input.isKeyHeld(131072)) {
                                    break;
                                }

                                // 我方发出攻击
                                this.heroes[this.currentHero].skillAction = this.subMenuIndex + 7;

                                // The effect file is named from the hero's animId followed by the
                                // 1-based skill number, so an animId of 0 with subMenuIndex 1
                                // gives /battlePic/B_nanzu_02.ani. It is built before the mp
                                // check, so a refused skill still leaves an effect in its slot.
                                this.skillEffects[this.currentHero] = new AnimationPlayer("/battlePic/B_nanzu_" + this.heroes[this.currentHero].animId + (this.subMenuIndex + 1) + ".ani", "/battlePic/");

                                // With enough mp, the skill's targetSide picks the next screen: 0
                                // opens monster targeting in menuState 0, and any other value
                                // opens hero targeting in menuState 8. With too little mp the list
                                // stays open and enoughMp is cleared for the warning.
                                if (this.heroes[this.currentHero].mp >= this.heroes[this.currentHero].skill.mpCost) {
                                    if (this.heroes[this.currentHero].skill.targetSide == 0) {
                                        this.menuState = 0;
                                    } else {
                                        this.menuState = 8;
                                    }
                                } else {
                                    this.enoughMp = false;
                                }
                                break;
                            }

                            // Wraps at the last entry of magicList. size - 1 is cast to byte so it
                            // can be compared with subMenuIndex.
                            if (this.subMenuIndex < (byte) (GameState.roles[this.currentHero].magicList.size() - 1)) {
                                ++this.subMenuIndex;
                            } else {
                                this.subMenuIndex = 0;
                            }

                            this.heroes[this.currentHero].skill = GameState.getInstance().loadMagic(this.heroes[this.currentHero].skillBase + this.subMenuIndex, 1, true); //找出该角色技能类型
                            // Restarting messageX makes a long description scroll in from the
                            // right edge.
                            this.messageX = 240;
                            break;
                        }

                        if (this.subMenuIndex > 0) {
                            --this.subMenuIndex;
                        } else {
                            this.subMenuIndex = (byte) (GameState.roles[this.currentHero].magicList.size() - 1);
                        }

                        this.heroes[this.currentHero].skill = GameState.getInstance().loadMagic(this.heroes[this.currentHero].skillBase + this.subMenuIndex, 1, true);
                        this.messageX = 240;
                        break;

                    case 2: // 药品种类
                        // Left and right cycle the three categories, 0 to 2, with wrap-around.
                        // Confirm opens the potion list of that category and keeps the last
                        // itemColumn.
                        if (!this.input.isKeyHeld(GameLoop.KEY_NUM4) && !this.input.isKeyHeld(GameLoop.KEY_LEFT)) {
                            if (!this.input.isKeyHeld(GameLoop.KEY_NUM6) && !this.input.isKeyHeld(GameLoop.KEY_RIGHT)) {
                                if (!this.input.isKeyHeld(GameLoop.KEY_NUM5) && !this.input.isKeyHeld(GameLoop.KEY_FIRE) && !this.input.isKeyHeld(131072)) {
                                    if (this.input.isKeyHeld(GameLoop.KEY_RSOFT)) {
                                        this.menuState = 4;
                                    }
                                    break;
                                }

                                this.menuState = 6;
                                break;
                            }
                            if (this.subMenuIndex < 2) {
                                ++this.subMenuIndex;
                                break;
                            }

                            this.subMenuIndex = 0;
                            break;
                        }
                        if (this.subMenuIndex > 0) {
                            --this.subMenuIndex;
                            break;
                        }

                        this.subMenuIndex = 2;
                        break;

                    case 3: // 逃跑
                        // Escape runs on every call while menuState is 3, without waiting for a
                        // key, and plays out over 11 calls.
                        if (this.settings.escapeForbidden) { // 检查玩家是否可以逃跑
                            // The message is set only on the first call, so the counter alone
                            // measures the wait.
                            if (this.escapeTimer == 0) {
                                this.message = "不能逃跑";
                            }
                            ++this.escapeTimer;
                            if (this.escapeTimer > 10) {
                                this.state = 1;
                                this.menuState = 4;
                                this.escapeTimer = 0;
                            }
                            break;
                        }

                        // The roll is kept in settings so it is made once per attempt and survives
                        // across calls, with -1 meaning not yet rolled. It falls in 0 to 99, so 30
                        // of its 100 values escape.
                        if (this.settings.escapeRoll == -1) {
                            this.settings.escapeRoll = this.randomInt(0, Integer.MAX_VALUE) % 100;
                        }

                        if (this.settings.escapeRoll < 30) {
                            // A successful escape leaves through changeScene(4) with the same
                            // battleOver and battleSurvived flags as a victory, also sets escaped,
                            // and clears the roll for the next attempt.
                            this.settings.battlePending = false;
                            this.settings.escaped = true;
                            this.settings.changeScene((byte) 4);
                            this.settings.battleOver = true;
                            this.settings.battleSurvived = true;
                            this.settings.escapeRoll = -1;
                            break;
                        }

                        // A failed escape shows its message for 11 calls, then goes to state 7
                        // with playerTurn still true, which starts the monster phase.
                        if (this.escapeTimer == 0) {
                            this.message = "逃跑失败";
                        }
                        ++this.escapeTimer;
                        if (this.escapeTimer > 10) {
                            this.state = 7;
                            this.settings.escapeRoll = -1;
                            this.escapeTimer = 0;
                        }
                        break;

                    case 4: // 战斗菜单
                        // Left and right move the cursor over the four main entries, wrapping from
                        // 3 to 0 and from 0 to 3.
                        if (!this.input.isKeyHeld(GameLoop.KEY_NUM4) && !this.input.isKeyHeld(GameLoop.KEY_LEFT)) {
                            if (!this.input.isKeyHeld(GameLoop.KEY_NUM6) && !this.input.isKeyHeld(GameLoop.KEY_RIGHT)) {
                                if (!this.input.isKeyHeld(GameLoop.KEY_NUM5) && !this.input.isKeyHeld(GameLoop.KEY_FIRE) && !this.input.isKeyHeld(131072)) {
                                    if (this.input.isKeyHeld(GameLoop.KEY_RSOFT)) {
                                        // Backing out of the main menu puts back every potion
                                        // count saved during this command round. A backup of 0
                                        // marks a slot that was never touched, because a slot is
                                        // only decremented when it holds at least one.
                                        for (int i = 0; i < this.itemCountBackup.length; ++i) {
                                            if (this.itemCountBackup[i] != 0) {
                                                ((ItemRecord) this.settings.potions.elementAt(i)).count = this.itemCountBackup[i];
                                            }
                                        }
                                        // Command entry restarts from hero 0, with every hero's
                                        // command and pending potion gains wiped. Dead heroes lose
                                        // commandDone here too, and update's state 1 check sets it
                                        // back.
                                        this.currentHero = 0;
                                        for (int i = 0; i < this.heroCount; ++i) {
                                            this.heroes[i].usingItem = false;
                                            this.heroes[i].commandDone = false;
                                            this.heroes[i].itemHp = 0;
                                            this.heroes[i].itemMp = 0;
                                            this.heroes[i].skill = null;
                                            this.heroes[i].skillAction = 0;
                                        }
                                    }
                                    break;
                                }

                                // Confirm copies menuIndex into menuState, so the order of the
                                // main menu must match the menuState numbers 0 to 3.
                                this.subMenuIndex = 0;
                                this.menuState = this.menuIndex;
                                if (this.menuState == 1) {
                                    // The first skill is loaded at once, so the skill list has a
                                    // skill to show on its first frame.
                                    this.heroes[this.currentHero].skill = GameState.getInstance().loadMagic(this.heroes[this.currentHero].skillBase + this.subMenuIndex, 1, true);
                                    break;
                                }
                                if (this.menuState == 0) {
                                    // A plain attack clears skillAction. That is how update tells
                                    // it apart from an offensive skill, which also uses monster
                                    // targeting.
                                    this.heroes[this.currentHero].skillAction = 0;
                                }
                                break;
                            }
                            if (this.menuIndex < 3) {
                                ++this.menuIndex;
                                break;
                            }

                            this.menuIndex = 0;
                            break;
                        }
                        if (this.menuIndex > 0) {
                            --this.menuIndex;
                            break;
                        }

                        this.menuIndex = 3;
                        break;

                    case 6: // 药品列表
                        // Left and right move through columns 0 to 3 without wrapping.
                        if (!this.input.isKeyHeld(GameLoop.KEY_NUM4) && !this.input.isKeyHeld(GameLoop.KEY_LEFT)) {
                            if (!this.input.isKeyHeld(GameLoop.KEY_NUM6) && !this.input.isKeyHeld(GameLoop.KEY_RIGHT)) {
                                if (!this.input.isKeyHeld(GameLoop.KEY_NUM5) && !this.input.isKeyHeld(GameLoop.KEY_FIRE) && !this.input.isKeyHeld(131072)) {
                                    if (this.input.isKeyHeld(GameLoop.KEY_RSOFT)) {
                                        this.menuState = 2;
                                        this.subMenuIndex = (byte) 0;
                                        this.itemColumn = (byte) 0;
                                    }
                                    break;
                                }

                                // Potion slots are numbered category * 4 + column, across 3
                                // categories of 4 columns, which makes 12 slots to match
                                // itemCountBackup. For example, category 2 and column 1 give slot
                                // 9. The count is saved at the round's first pick of the slot,
                                // before it is taken down, so backing out can put it back.
                                if (this.itemCountBackup[this.itemColumn + (this.subMenuIndex << 2)] == 0) {
                                    this.itemCountBackup[this.itemColumn + (this.subMenuIndex << 2)] = ((ItemRecord) this.settings.potions.elementAt(this.itemColumn + (this.subMenuIndex << 2))).count;
                                }

                                // A count is only taken when the slot holds at least one. With an
                                // empty slot, the menu stays on the potion list.
                                if (((ItemRecord) this.settings.potions.elementAt(this.itemColumn + (this.subMenuIndex << 2))).count > 0) {
                                    ((ItemRecord) this.settings.potions.elementAt(this.itemColumn + (this.subMenuIndex << 2))).count--;
                                    this.menuState = 7;
                                    break;
                                }
                                this.menuState = 6;
                                break;
                            }
                            if (this.itemColumn < 3) {
                                ++this.itemColumn;
                            }
                            this.messageX = 240;
                            break;
                        }
                        if (this.itemColumn > 0) {
                            --this.itemColumn;
                        }
                        this.messageX = 240;
                        break;

                    case 7: // 药品使用对象
                        // The return spot is refreshed on every call while a potion target is
                        // being chosen.
                        this.heroReturnX[this.currentHero] = this.heroPositions[this.heroOrder[this.currentHero]][0];
                        this.heroReturnY[this.currentHero] = this.heroPositions[this.heroOrder[this.currentHero]][1];

                        // UP or NUM2 moves to the previous hero and DOWN or NUM8 to the next,
                        // clamped at both ends with no wrap.
                        if (!this.input.isKeyHeld(GameLoop.KEY_NUM2) && !this.input.isKeyHeld(GameLoop.KEY_UP)) {
                            if (!this.input.isKeyHeld(GameLoop.KEY_NUM8) && !this.input.isKeyHeld(GameLoop.KEY_DOWN)) {
                                if (!this.input.isKeyHeld(GameLoop.KEY_NUM5) && !this.input.isKeyHeld(GameLoop.KEY_FIRE) && !this.input.isKeyHeld(131072)) {
                                    if (this.input.isKeyHeld(GameLoop.KEY_RSOFT)) {
                                        // Backing out of the potion target gives back the potion
                                        // just picked, because its count was already taken then.
                                        // Potions of heroes who have their commands stay taken.
                                        ((ItemRecord) this.settings.potions.elementAt(this.itemColumn + (this.subMenuIndex << 2))).count++;

                                        this.menuState = 6;
                                    }
                                    break;
                                }

                                // The acting hero records its target. The gains and the potion
                                // slot are stored on the target hero's record, where update reads
                                // them back through itemTarget.
                                this.heroes[this.heroOrder[this.currentHero]].itemTarget = this.targetHero;
                                this.heroes[this.heroOrder[this.currentHero]].commandDone = true;
                                this.heroes[this.heroOrder[this.currentHero]].usingItem = true;

                                // getHpGain and getMpGain work out the gains from the potion
                                // record and the target hero. paint shows the hp gain when it is
                                // non-zero, and otherwise the mp gain.
                                this.heroes[this.targetHero].itemHp = GameState.getInstance().getHpGain((ItemRecord) GameState.getInstance().potions.elementAt(this.itemColumn + (this.subMenuIndex << 2)), this.heroes[this.targetHero]);
                                this.heroes[this.targetHero].itemMp = GameState.getInstance().getMpGain((ItemRecord) GameState.getInstance().potions.elementAt(this.itemColumn + (this.subMenuIndex << 2)), this.heroes[this.targetHero]);

                                // The slot number is category * 4 + column, the same index used
                                // for potions and itemIcons.
                                this.heroes[this.targetHero].itemIndex = (byte) (this.itemColumn + (this.subMenuIndex << 2));

                                // As with an attack, currentHero stops at the last slot, and the
                                // main menu cursor returns to attack.
                                if (this.currentHero < this.heroCount - 1) ++this.currentHero;
                                this.menuIndex = 0;

                                this.menuState = 4;
                                break;
                            }
                            if (this.targetHero < this.heroCount - 1) {
                                ++this.targetHero;
                            }
                            break;
                        }
                        if (this.targetHero > 0) {
                            --this.targetHero;
                        }
                        break;

                    case 8: // 技能使用对象
                        // The return spot is saved even though the support-skill branch in update
                        // does not walk the hero, because the end-of-phase snap reads it.
                        this.heroReturnX[this.currentHero] = this.heroPositions[this.heroOrder[this.currentHero]][0];
                        this.heroReturnY[this.currentHero] = this.heroPositions[this.heroOrder[this.currentHero]][1];

                        // Uses the same keys and clamping as potion targeting. Backing out returns
                        // to the skill list.
                        if (!this.input.isKeyHeld(GameLoop.KEY_NUM2) && !this.input.isKeyHeld(GameLoop.KEY_UP)) {
                            if (!this.input.isKeyHeld(GameLoop.KEY_NUM8) && !this.input.isKeyHeld(GameLoop.KEY_DOWN)) {
                                if (!this.input.isKeyHeld(GameLoop.KEY_NUM5) && !this.input.isKeyHeld(GameLoop.KEY_FIRE) && !this.input.isKeyHeld(131072)) {
                                    if (this.input.isKeyHeld(GameLoop.KEY_RSOFT)) {
                                        this.menuState = 1;
                                    }
                                    break;
                                }

                                // For a skill aimed at heroes, itemTarget holds the chosen hero.
                                // update's support-skill branch heals that hero when the skill's
                                // range is 0, and every living hero when it is 1.
                                this.heroes[this.heroOrder[this.currentHero]].commandDone = true;
                                this.heroes[this.heroOrder[this.currentHero]].itemTarget = this.targetHero;

                                if (this.currentHero < this.heroCount - 1) ++this.currentHero;

                                this.menuIndex = 0;

                                this.menuState = 4;
                                break;
                            }
                            if (this.targetHero < this.heroCount - 1) {
                                ++this.targetHero;
                            }
                            break;
                        }
                        if (this.targetHero > 0) {
                            --this.targetHero;
                        }
                        break;

                    default:
                        break;
                }
                break;

            // Each confirm during victory does one step. The first jumps the chest to its final
            // position and frame, later ones advance resultIndex, and the one after the last
            // reward line leaves the battle.
            case 4: // 玩家胜利
                if (!this.input.isKeyHeld(GameLoop.KEY_NUM5) && !this.input.isKeyHeld(GameLoop.KEY_FIRE) && !this.input.isKeyHeld(131072)) {
                    break;
                }
                if (!this.chestAnim.isLastFrame(0)) {
                    this.chestY = 175;
                    this.chestAnim.setFrame(0, this.chestAnim.getLastFrame(0));
                    this.message = "";
                    this.showResults = true;
                    break;
                }

                // Stops one short of the end, so the last line stays shown until the next confirm
                // exits.
                if (this.resultIndex < this.resultLines.length - 1 && this.chestAnim.isLastFrame(0)) {
                    ++this.resultIndex;
                    break;
                }

                // Victory leaves through changeScene(4) with battleOver and battleSurvived set.
                this.settings.battlePending = false;
                this.settings.changeScene((byte) 4);
                this.settings.battleOver = true;
                this.settings.battleSurvived = true;
                break;

            case 5: // 敌人胜利
                if (!this.input.isKeyHeld(GameLoop.KEY_FIRE) && !this.input.isKeyHeld(GameLoop.KEY_NUM5) && !this.input.isKeyHeld(131072)) {
                    break;
                }
                // Defeat clears sceneReady, resets the shared game state, drops the stage and
                // changes to scene 2, with both result flags false.
                this.settings.battlePending = false;
                GameLoop.getInstance().sceneReady = false;
                this.settings.reset();
                this.settings.stage = null;
                this.settings.changeScene((byte) 2);
                this.settings.battleOver = false;
                this.settings.battleSurvived = false;
                break;

            default:
                break;
        }
        // Reached after every phase, including those that did nothing with the keys. It is skipped
        // only by the early return during the monster phase.
        GameLoop.clearKeys();
    }

    /**
     * Sets up the battle from the shared state. Counts come from GameState.roles and
     * settings.enemies, then images, per-hero arrays, monster arrays, map layers and menu icon
     * cells are built in that order, and sceneReady is set last.
     */
    public final void enter() {
        this.itemCountBackup = new int[12];
        this.heroCount = GameState.roles.length;
        this.monsterCount = this.settings.enemies.length;
        // Positions stay null for an empty side. update and paint index them whenever that side
        // has members.
        if (this.heroCount != 0) {
            this.heroPositions = this.heroStartPositions;
        }

        if (this.monsterCount != 0) {
            this.monsterPositions = this.monsterStartPositions;
        }

        // The music path and loop count are stored in settings before playing. The defeat phase
        // replays the same path with a loop count of 1.
        if (this.settings.soundEnabled) {
            this.settings.musicPath = "/music/zhandou.mid";
            this.settings.musicLoop = -1;
            this.input.playMusic(this.settings.musicPath, this.settings.musicLoop);
        }

        this.bottomPanelImage = GameUtil.loadImage("/battlePic/UI_B_xiakuang.ps");
        this.menuImage = GameUtil.loadImage("/battlePic/UI_B_xuanxiang1.ps");
        this.subMenuImage = GameUtil.loadImage("/battlePic/UI_B_xuanxiang2.ps");
        this.itemImage = GameUtil.loadImage("/battlePic/UI_B_yaopin.ps");
        this.arrowAnim = new AnimationPlayer("/battlePic/UI_B_jiantou.ani", "/battlePic/");
        GameUtil.loadImage("/battlePic/B_M_jiantou.ps");
        this.numberImage = GameUtil.loadImage("/battlePic/UI_NUM.ps");
        this.bigNumberImage = GameUtil.loadImage("/battlePic/UI_NUM1.ps");
        this.healNumberImage = GameUtil.loadImage("/battlePic/UI_NUM_2.ps");

        this.chestAnim = new AnimationPlayer("/battlePic/UI_B_baoxiang.ani", "/battlePic/"); // 宝箱
        this.titleBarImage = GameUtil.loadImage("/battlePic/u1.ps");
        this.hpBarImage = GameUtil.loadImage("/battlePic/UI_xuetiao2.ps");
        this.mpBarImage = GameUtil.loadImage("/battlePic/UI_xuetiao3.ps");
        this.barDigitsImage = GameUtil.loadImage("/battlePic/UI_xuetiao0.ps");
        this.barDigitsLightImage = GameUtil.loadImage("/battlePic/UI_xuetiao1.ps");
        this.heroes = GameState.roles;
        this.heroNames = new String[this.heroCount];
        this.faceAnims = new AnimationPlayer[this.heroCount];
        this.heroActions = new byte[this.heroCount];
        this.heroReturnX = new int[this.heroCount];
        this.heroReturnY = new int[this.heroCount];

        for (int i = 0; i < this.heroCount; ++i) {
            this.heroNames[i] = GameState.roles[i].name;
            this.faceAnims[i] = new AnimationPlayer("/role/UI_B_face_" + i + ".ani", "/role/");
            // A living hero starts standing with action 3. A hero already at 0 hp starts with
            // action 11 and is marked dead, acted and commandDone, so command entry and the action
            // phases pass it over.
            if (this.heroes[i].hp > 0) {
                ++this.aliveHeroCount;
                this.heroActions[i] = 3;
            } else {
                this.heroActions[i] = 11;
                this.heroes[i].dead = true;
                this.heroes[i].acted = true;
                this.heroes[i].commandDone = true;
            }
        }

        // 我方战斗角色
        this.heroOrder = new byte[this.heroCount];
        int index = 0;
        for (byte hero = 0; hero < this.heroCount; ++hero) {
            this.heroOrder[index] = hero;
            ++index;
        }

        // 动画容器
        this.heroAnims = new AnimationPlayer[this.heroCount];
        System.out.println("B_RoleNum " + this.heroCount);
        for (int i = 0; i < this.heroCount; ++i) {
            // 生成动画
            this.heroAnims[i] = new AnimationPlayer("/battlePic/B_nanzu_" + i + ".ani", "/battlePic/");
        }

        // initMonsters depends on monsterCount being set above. loadMap reads settings.stage, so a
        // stage must be set before the battle scene enters.
        this.initMonsters(); // 怪物动画
        this.loadMap();
        this.loadImages();
        // sceneReady is set only after every resource above has been loaded.
        this.input.sceneReady = true;
    }

    /**
     * Advances the battle by one frame for the current phase, then steps the actor animations and
     * the background. State 1 only tracks the menus, state 2 plays every hero's command at once,
     * and state 3 plays every monster's attack at once. State 7 decides whether the next phase is
     * the monsters, the heroes, victory or defeat.
     */
    public final void update() {
        switch (this.state) {
            case 1:
                switch (this.menuState) {
                    case 0: {
                        // The target arrow only animates on the screens that show it.
                        this.arrowAnim.advance(0);
                        // 目标已死亡时跳到下一个怪物
                        if (this.monsters[this.targetMonster].dead) {
                            if (this.targetForward) {
                                if (this.targetMonster < this.monsterCount - 1) {
                                    ++this.targetMonster;
                                    return;
                                }
                                this.targetMonster = 0;
                                return;
                            }
                            if (this.targetMonster > 0) {
                                --this.targetMonster;
                                return;
                            }
                            this.targetMonster = (byte) (this.monsterCount - 1);
                            return;
                        }
                        break;
                    }

                    case 4: { // 战斗菜单
                        // Scans the heroes from the last slot down. A waiting hero that is dead is
                        // marked done and acted, then checked again at the same index. A living
                        // hero without a command sets unDone to -2 and ends the scan. unDone ends
                        // at -1 only when every hero is done: with slots 2, 1 and 0 all done, it
                        // goes 2, 1, 0, -1.
                        int unDone = this.heroCount - 1;
                        while (unDone >= 0) {
                            if (this.heroes[unDone].commandDone) {
                                --unDone;
                                continue;
                            }
                            if (this.heroes[unDone].dead) {
                                this.heroes[unDone].commandDone = true;
                                this.heroes[unDone].acted = true;
                                continue;
                            }
                            unDone = -2;
                        }

                        if (unDone == -1) {
                            this.state = (byte) 2;
                        }

                        // A dead current hero is passed over one slot per frame, wrapping to 0
                        // after the last slot.
                        if (this.heroes[this.currentHero].dead) {
                            if (this.currentHero < this.heroCount - 1) {
                                ++this.currentHero;
                            } else {
                                this.currentHero = 0;
                            }
                        }
                        break;
                    }
                    case 7: {
                        this.arrowAnim.advance(0);
                        break;
                    }
                    case 8: {
                        this.arrowAnim.advance(0);
                        break;
                    }
                    default:
                        break;
                }
                break;

            case 2: // 主角攻击
                // Every hero is handled each frame by one of three branches: a potion user, a hero
                // with a skill aimed at heroes, or a living hero that walks to a monster, hits it
                // and returns, which covers plain attacks and offensive skills. The check after
                // each hero ends the phase once every living hero has finished.
                for (int i = 0; i < this.heroCount; ++i) {

                    if (this.heroes[i].usingItem) { // 喝药
                        this.heroActions[i] = (byte) 12;
                        // The heal number rises one pixel per frame for 10 frames, then is hidden.
                        if (this.heroes[i].healTextOffset < 10) {
                            this.heroes[i].healTextOffset++;
                            this.heroes[i].showHeal = true;
                        } else {
                            this.heroes[i].showHeal = false;
                        }

                        // ItemRecord type 0 restores hp and type 1 restores mp, and both only on a
                        // living target. Type 2 clears dead and restores both.
                        if (((ItemRecord) this.settings.potions.elementAt(this.heroes[this.heroes[i].itemTarget].itemIndex)).type == 0 && !this.heroes[this.heroes[i].itemTarget].dead) {
                            // healedHp stays 0 until the gain is applied, so hp is raised once and
                            // not on every frame, and the clamp then keeps it at most maxHp. With
                            // itemHp 50, hp 80 and maxHp 100, hp becomes 130 and is clamped to
                            // 100.
                            if (this.heroes[i].healedHp == 0) {
                                this.heroes[i].healedHp = this.heroes[this.heroes[i].itemTarget].itemHp;
                                this.heroes[this.heroes[i].itemTarget].hp += this.heroes[i].healedHp;
                            }
                            if (this.heroes[this.heroes[i].itemTarget].hp > this.heroes[this.heroes[i].itemTarget].maxHp) {
                                this.heroes[this.heroes[i].itemTarget].hp = this.heroes[this.heroes[i].itemTarget].maxHp;
                            }

                        } else if (((ItemRecord) this.settings.potions.elementAt(this.heroes[this.heroes[i].itemTarget].itemIndex)).type == 1 && !this.heroes[this.heroes[i].itemTarget].dead) {
                            if (this.heroes[i].healedMp == 0) {
                                this.heroes[i].healedMp = this.heroes[this.heroes[i].itemTarget].itemMp;
                                this.heroes[this.heroes[i].itemTarget].mp += this.heroes[i].healedMp;
                            }

                            if (this.heroes[this.heroes[i].itemTarget].mp > this.heroes[this.heroes[i].itemTarget].maxMp) {
                                this.heroes[this.heroes[i].itemTarget].mp = this.heroes[this.heroes[i].itemTarget].maxMp;
                            }
                        } else if (((ItemRecord) this.settings.potions.elementAt(this.heroes[this.heroes[i].itemTarget].itemIndex)).type == 2) {
                            // A revive potion clears dead and then adds both gains, each applied
                            // once and clamped in the same way.
                            this.heroes[this.heroes[i].itemTarget].dead = false;
                            if (this.heroes[i].healedHp == 0) {
                                this.heroes[i].healedHp = this.heroes[this.heroes[i].itemTarget].itemHp;
                                this.heroes[this.heroes[i].itemTarget].hp += this.heroes[i].healedHp;
                            }
                            if (this.heroes[this.heroes[i].itemTarget].hp > this.heroes[this.heroes[i].itemTarget].maxHp) {
                                this.heroes[this.heroes[i].itemTarget].hp = this.heroes[this.heroes[i].itemTarget].maxHp;
                            }

                            if (this.heroes[i].healedMp == 0) {
                                this.heroes[i].healedMp = this.heroes[this.heroes[i].itemTarget].itemMp;
                                this.heroes[this.heroes[i].itemTarget].mp += this.heroes[i].healedMp;
                            }
                            if (this.heroes[this.heroes[i].itemTarget].mp > this.heroes[this.heroes[i].itemTarget].maxMp) {
                                this.heroes[this.heroes[i].itemTarget].mp = this.heroes[this.heroes[i].itemTarget].maxMp;
                            }
                        }

                        // When the potion animation ends, the hero stands and is marked acted and
                        // finished, and usingItem and commandDone are cleared.
                        if (this.heroAnims[i].isLastFrame(12)) {
                            this.heroActions[i] = 3;
                            this.heroes[i].commandDone = false;
                            this.heroes[i].acted = true;
                            this.heroes[i].finished = true;
                            this.heroes[i].usingItem = false;
                        }

                    } else if (this.heroes[i].skillAction != 0 && this.heroes[i].skill.targetSide == 1 && this.heroes[i].commandDone) {
                        if (this.heroes[i].healTextOffset < 10) {
                            ++this.heroes[i].healTextOffset;
                            this.heroes[i].showHeal = true;
                        } else {
                            this.heroes[i].showHeal = false;
                        }

                        if (this.heroes[i].skill.range == 0) {
                            this.heroActions[i] = (byte) 7;
                            if (this.heroes[i].healedHp == 0) {
                                this.heroes[i].healedHp = this.heroes[i].skill.healAmount;
                                this.heroes[this.heroes[i].itemTarget].hp = this.heroes[this.heroes[i].itemTarget].hp + this.heroes[i].healedHp;
                            }
                            if (this.heroes[this.heroes[i].itemTarget].hp > this.heroes[this.heroes[i].itemTarget].maxHp) {
                                this.heroes[this.heroes[i].itemTarget].hp = this.heroes[this.heroes[i].itemTarget].maxHp;
                            }
                        } else if (this.heroes[i].skill.range == 1) {
                            this.heroActions[i] = (byte) 8;

                            // healedHp is set only after this loop, so each living hero gets
                            // healAmount on the first frame only. The clamp runs on every frame.
                            for (int other = 0; other < this.heroCount; ++other) {
                                if (!this.heroes[other].dead) {
                                    if (this.heroes[i].healedHp == 0) {
                                        this.heroes[other].hp = this.heroes[other].hp + this.heroes[i].skill.healAmount;
                                    }
                                    if (this.heroes[other].hp > this.heroes[other].maxHp) {
                                        this.heroes[other].hp = this.heroes[other].maxHp;
                                    }
                                }
                            }
                            this.heroes[i].healedHp = this.heroes[i].skill.healAmount;
                        }

                        // Mp is spent once, when the action 7 or 8 animation ends.
                        if (this.heroAnims[i].isLastFrame(7) || this.heroAnims[i].isLastFrame(8)) {
                            this.heroActions[i] = (byte) 3;
                            this.heroes[i].mp -= this.heroes[i].skill.mpCost;
                            this.heroes[i].commandDone = false;
                            this.heroes[i].acted = true;
                            this.heroes[i].finished = true;
                        }
                    } else if (!this.heroes[i].dead && this.heroes[i].commandDone) {
                        // The camera scrolls toward 240 at scrollStep until the monster line is in
                        // view.
                        if (this.cameraX < 240) {
                            this.cameraX += this.scrollStep;
                        }

                        // Walk-in for a plain attack: the hero moves left while it is more than 50
                        // px right of the target's x. Once cameraX is 240 it also subtracts
                        // scrollStep, so with the default steps it moves 14 px a frame instead of
                        // 8. After anyone reaches the attack spot, scrollStep is 0 and the extra
                        // is gone.
                        if (this.heroPositions[i][0] > this.heroes[i].targetX + 50 && !this.heroes[i].returning && this.heroes[i].skillAction == 0) {
                            if (this.cameraX == 240) {
                                this.heroPositions[i][0] -= this.scrollStep + this.moveStepX;
                            } else {
                                this.heroPositions[i][0] -= this.moveStepX;
                            }
                            if (this.heroPositions[i][1] > this.heroes[i].targetY) {
                                this.heroPositions[i][1] -= this.moveStepY;
                            } else if (this.heroPositions[i][1] < this.heroes[i].targetY) {
                                this.heroPositions[i][1] += this.moveStepY;
                            }
                            this.heroes[i].flipped = false;
                            this.heroActions[i] = 0;

                        } else if (this.heroes[i].skillAction != 0 && this.heroPositions[i][0] > this.heroes[i].skill.moveX && !this.heroes[i].returning && this.heroes[i].skill.range == 1 && this.heroes[i].skill.targetSide == 0) {
                            if (this.cameraX == 240) {
                                this.heroPositions[i][0] -= this.scrollStep + this.moveStepX;
                            } else {
                                this.heroPositions[i][0] -= this.moveStepX;
                            }

                            if (this.heroPositions[i][1] > this.heroes[i].skill.moveY) {
                                this.heroPositions[i][1] -= this.moveStepY + 8;
                                if (this.heroPositions[i][1] <= this.heroes[i].skill.moveY) {
                                    this.heroPositions[i][1] = this.heroes[i].skill.moveY;
                                }
                            } else if (this.heroPositions[i][1] < this.heroes[i].skill.moveY) {
                                this.heroPositions[i][1] += this.moveStepY + 8;
                                if (this.heroPositions[i][1] >= this.heroes[i].skill.moveY) {
                                    this.heroPositions[i][1] = this.heroes[i].skill.moveY;
                                }
                            }

                            if (this.cameraX < 240) {
                                this.cameraX += this.scrollStep;
                            }

                            this.heroes[i].flipped = false;
                            this.heroActions[i] = 0;
                        } else if (this.heroPositions[i][0] > this.heroes[i].targetX + 50 && !this.heroes[i].returning && this.heroes[i].skill.targetSide == 0 && this.heroes[i].skill.range != 1) {
                            if (this.cameraX == 240) {
                                this.heroPositions[i][0] -= this.scrollStep + this.moveStepX;
                            } else {
                                this.heroPositions[i][0] -= this.moveStepX;
                            }

                            if (this.heroPositions[i][1] > this.heroes[i].targetY) {
                                this.heroPositions[i][1] -= this.moveStepY;
                            } else if (this.heroPositions[i][1] < this.heroes[i].targetY) {
                                this.heroPositions[i][1] += this.moveStepY;
                            }

                            this.heroes[i].flipped = false;
                            this.heroActions[i] = 0;
                        } else {
                            // At the attack spot the camera stops for the rest of the phase.
                            this.scrollStep = 0;
                            if (this.heroes[i].skillAction == 0) {
                                // critRoll is drawn once per round, with -1 meaning not drawn.
                                // Values below 20 out of 0 to 99 choose the strong hit, action 10.
                                if (this.heroes[i].critRoll == -1) {
                                    this.heroes[i].critRoll = this.randomInt(1, Integer.MAX_VALUE) % 100;
                                }
                                if (this.heroes[i].critRoll < 20) {
                                    this.heroes[i].flipped = false;
                                    this.heroActions[i] = 10;
                                    // damageTextOffset grows by 4 px per frame while the hit
                                    // plays, lifting the damage number that paint draws above the
                                    // monster.
                                    this.heroes[i].damageTextOffset += 4;
                                } else {
                                    this.heroes[i].flipped = false;
                                    this.heroActions[i] = 2;
                                    this.heroes[i].damageTextOffset += 4;
                                }
                            } else {
                                this.heroes[i].flipped = false;
                                this.heroActions[i] = (byte) this.heroes[i].skillAction;
                                this.heroes[i].damageTextOffset += 4;
                            }

                            // Runs once the hit, strong hit or skill animation has reached its
                            // last frame. Until then, the else branch below plays the effects and
                            // works out the damage.
                            if (this.heroAnims[i].isLastFrame(10) || this.heroAnims[i].isLastFrame(2) || this.heroes[i].skillAction != 0 && this.heroAnims[i].isLastFrame((byte) this.heroes[i].skillAction)) {
                                this.heroActions[i] = 0;
                                if (this.heroes[i].skillAction == 0) {
                                    // The damage worked out during the animation is subtracted
                                    // from the target monster here, on the first frame after the
                                    // animation ends.
                                    if (this.heroes[i].damage != 0) { // 攻击伤害值
                                        this.monsters[this.heroes[i].targetMonster].hp = this.monsters[this.heroes[i].targetMonster].hp - this.heroes[i].damage; // 怪物HP减少
                                        this.heroes[i].showDamage = false;
                                        this.heroes[i].damage = 0;
                                    }
                                } else if (this.heroes[i].skill.targetSide == 0) {

                                    if (this.heroes[i].damage != 0 && this.heroes[i].skill.range == 0) {
                                        this.monsters[this.heroes[i].targetMonster].hp = this.monsters[this.heroes[i].targetMonster].hp - this.heroes[i].damage;
                                        this.heroes[i].showDamage = false;
                                        this.heroes[i].damage = 0;
                                    } else if (this.heroes[i].damage != 0 && this.heroes[i].skill.range == 1) {
                                        // Every living monster loses the same damage. hitCount
                                        // counts the monsters hit, and the hero's damage is
                                        // cleared when the count reaches 3.
                                        int hitCount = 0;

                                        for (int k = 0; k < this.monsterCount; ++k) {
                                            if (!this.monsters[k].dead) {
                                                this.monsters[k].hp = this.monsters[k].hp - this.heroes[i].damage;
                                                this.heroes[i].showDamage = false;
                                                if (++hitCount == 3) {
                                                    this.heroes[i].damage = 0;
                                                }
                                            }
                                        }
                                    }
                                }

                                // After a hit, each monster stands while its hp is above 0.
                                // Otherwise it plays dying action 6 until that animation's last
                                // frame, then takes action 11 and is marked dead.
                                for (int k = 0; k < this.monsterCount; ++k) {
                                    if (this.monsters[k].hp > 0) {
                                        this.monsterActions[k] = 3;
                                    } else {
                                        this.monsterActions[k] = 6;
                                        if (this.monsterAnims[k].isLastFrame(6)) { // 怪物死亡
                                            this.monsterActions[k] = 11;
                                            this.monsters[k].dead = true;
                                        }
                                    }
                                }

                                // From here on the hero is flipped and walks right, back to its
                                // saved spot.
                                this.heroes[i].returning = true;
                                this.heroes[i].acted = true;
                                this.heroes[i].flipped = true;

                                // While still left of the return x, the hero walks right 8 px a
                                // frame. The camera moves back 5 px only when the scan below finds
                                // that every hero has acted.
                                if (this.heroPositions[i][0] < this.heroReturnX[i]) {
                                    if (this.cameraX > 0) {
                                        // remaining ends at -1 when all heroes have acted, and at
                                        // -2 as soon as one has not.
                                        int remaining = this.heroCount - 1;

                                        while (remaining >= 0) {
                                            if (this.heroes[remaining].acted) {
                                                --remaining;
                                                continue;
                                            }
                                            remaining = -2;
                                        }

                                        if (remaining == -1) {
                                            this.cameraX -= 5;
                                        }

                                        this.heroPositions[i][0] += this.moveStepX;
                                    } else {
                                        this.heroPositions[i][0] += this.moveStepX;
                                    }

                                    if (this.heroPositions[i][1] > this.heroReturnY[i]) {
                                        this.heroPositions[i][1] -= this.moveStepY;
                                    } else if (this.heroPositions[i][1] < this.heroReturnY[i]) {
                                        this.heroPositions[i][1] += this.moveStepY;
                                    }
                                } else {
                                    // Back at its spot, the hero stands. An offensive skill's mp
                                    // is spent here unless finished is already set, and setting
                                    // finished then blocks a second charge.
                                    this.heroActions[i] = 3;
                                    this.heroes[i].flipped = false;
                                    this.heroes[i].commandDone = true;
                                    if (this.heroes[i].skillAction != 0 && !this.heroes[i].finished) {
                                        this.heroes[i].mp -= this.heroes[i].skill.mpCost;
                                    }
                                    this.heroes[i].finished = true;
                                }
                            } else {
                                // While the animation plays, the effect advances and the struck
                                // monsters show action 4: every living monster for an area skill,
                                // otherwise only the target.
                                if (this.skillEffects[i] != null) {
                                    this.skillEffects[i].advance(0);
                                }

                                if (this.heroes[i].skillAction != 0 && this.heroes[i].skill.range == 1) {
                                    for (int k = 0; k < this.monsterCount; ++k) {
                                        if (!this.monsters[k].dead) {
                                            this.monsterActions[k] = 4;
                                        }
                                    }
                                } else {
                                    this.monsterActions[this.heroes[i].targetMonster] = 4;
                                }

                                // damageCalculated keeps the value from being worked out again on
                                // each frame of the animation. It is cleared at the end of the
                                // round.
                                if (!this.heroes[i].damageCalculated) {
                                    if (this.heroActions[i] == 2) {
                                        this.heroes[i].damage = GapCalculator.heroDamage(this.monsters[this.heroes[i].targetMonster], this.heroes[i]);
                                        this.heroes[i].showDamage = true;
                                    } else if (this.heroActions[i] == 10) {
                                        // A strong attack (action 10) deals double the heroDamage
                                        // value. Action 2 deals the plain value, and any skill
                                        // action uses the skill's fixed damage instead.
                                        this.heroes[i].damage = GapCalculator.heroDamage(this.monsters[this.heroes[i].targetMonster], this.heroes[i]) << 1;
                                        this.heroes[i].showDamage = true;
                                    } else {
                                        this.heroes[i].damage = this.heroes[i].skill.damage;
                                        this.heroes[i].showDamage = true;
                                    }

                                    this.heroes[i].damageCalculated = true;
                                }
                            }
                        }
                    }

                    // Scans from the last hero. A hero that is finished or dead lets the scan move
                    // down, and the first one still acting sets remaining to -1. remaining
                    // therefore reaches 0 only when every hero is finished or dead.
                    int remaining = this.heroCount;
                    while (remaining > 0) {
                        if (this.heroes[remaining - 1].finished) {
                            --remaining;
                            continue;
                        }
                        if (this.heroes[remaining - 1].dead) {
                            --remaining;
                            continue;
                        }
                        remaining = -1;
                    }

                    // Ends the hero phase. Living heroes get their per-round fields reset, their
                    // hit, strong-hit, potion and skill animations rewound and skillAction
                    // cleared, scrollStep is restored, and state goes to 7.
                    if (remaining == 0) {
                        for (int k = 0; k < this.heroCount; ++k) {
                            if (!this.heroes[k].dead) {
                                this.heroes[k].healedHp = 0;
                                this.heroes[k].healedMp = 0;
                                this.skillEffects[k] = null;
                                this.heroActions[k] = 3;
                                this.heroes[k].returning = true;
                                this.heroes[k].acted = false;
                                this.heroes[k].flipped = false;
                                this.heroes[k].commandDone = false;
                                this.heroes[k].finished = false;
                                this.heroes[k].usingItem = false;
                                this.heroes[k].showHeal = false;
                                this.heroes[k].healTextOffset = 0;
                                this.heroes[k].damageCalculated = false;
                                this.heroes[k].showDamage = false;
                                this.heroes[k].damageTextOffset = 0;
                                this.heroes[k].critRoll = -1;
                                this.heroAnims[k].setFrame(10, 0);
                                this.heroAnims[k].setFrame(2, 0);
                                this.heroAnims[k].setFrame(12, 0);
                                this.heroAnims[k].setFrame(this.heroes[k].skillAction, 0);

                                this.heroes[k].skillAction = 0;
                                this.scrollStep = 6;
                            }
                        }
                        this.state = 7; //一个回合结束
                        // Hero i is snapped to its saved spot when one was recorded, and the spot
                        // is zeroed for the next round.
                        if (this.heroReturnX[i] != 0 && this.heroReturnY[i] != 0) {
                            this.heroPositions[i][0] = this.heroReturnX[i];
                            this.heroPositions[i][1] = this.heroReturnY[i];
                            this.heroReturnX[i] = 0;
                            this.heroReturnY[i] = 0;
                        }
                    }
                }
                break;

            case 3: // 怪物攻击
                // At the start of the monster phase the camera moves from 240 back toward 0, by
                // scrollStep per frame, while cameraFollowing is true.
                if (this.cameraX > 0 && this.cameraFollowing) {
                    this.cameraX -= this.scrollStep;
                }

                for (int i = 0; i < this.monsterCount; ++i) {
                    if (!this.monsters[i].dead) {
                        this.monsterActions[i] = 3;
                        // The start spot is saved only once per phase, so it is not overwritten
                        // while the monster is out walking.
                        if (this.monsterReturnX[i] == 0 && this.monsterReturnY[i] == 0) {
                            this.monsterReturnX[i] = this.monsterPositions[i][0];
                            this.monsterReturnY[i] = this.monsterPositions[i][1];
                        }
                        // The target is drawn again until it lands on a living hero. This needs at
                        // least one living hero, which holds when the phase starts.
                        if (this.monsters[i].target == -1) {
                            do {
                                this.monsters[i].target = GameUtil.random(0, this.heroCount - 1);
                            } while (this.heroes[this.monsters[i].target].dead);
                        }
                        // The attack type is chosen once per phase. A roll below 50 out of 0 to 99
                        // picks type 1, played as action 7; otherwise type 0 is picked, played as
                        // action 2.
                        if (this.monsters[i].attackType == -1) {
                            if (this.monsters[i].attackRoll == -1) {
                                this.monsters[i].attackRoll = this.randomInt(0, Integer.MAX_VALUE) % 100;
                            }
                            if (this.monsters[i].attackRoll < 50) {
                                this.monsters[i].attackType = 1;
                            } else {
                                this.monsters[i].attackType = 0;
                            }
                        }

                        // The target's current spot is read on every frame.
                        this.monsters[i].targetX = this.heroPositions[this.monsters[i].target][0];
                        this.monsters[i].targetY = this.heroPositions[this.monsters[i].target][1];
                        // The monster walks right 8 px a frame until it is within 60 px to the
                        // left of the target's x.
                        if (this.monsterPositions[i][0] < this.monsters[i].targetX - 60 && !this.monsters[i].returning) {
                            this.monsterActions[i] = 0;
                            this.monsterPositions[i][0] += this.moveStepX;

                            if (this.monsterPositions[i][1] > this.monsters[i].targetY) {
                                this.monsterPositions[i][1] -= this.moveStepY;
                            } else if (this.monsterPositions[i][1] < this.monsters[i].targetY) {
                                this.monsterPositions[i][1] += this.moveStepY;
                            }
                        } else {
                            if (this.monsters[i].attackType == 0) {
                                this.monsterActions[i] = 2;
                                this.monsters[i].damageTextOffset += 4;
                            } else {
                                this.monsterActions[i] = 7;
                                this.monsters[i].damageTextOffset += 4;
                            }

                            // Before the attack animation's last frame, the target hero shows
                            // action 4 and the damage is worked out once.
                            if (!this.monsterAnims[i].isLastFrame(2) && !this.monsterAnims[i].isLastFrame(7)) {
                                this.heroActions[this.monsters[i].target] = 4;
                                if (!this.monsters[i].damageCalculated) {
                                    // monsterActions[i] was set to 2 or 7 just above, so only the
                                    // base branch and the triple branch are reached from this
                                    // path.
                                    if (this.monsterActions[i] == 2) {
                                        this.monsters[i].damage = GapCalculator.monsterDamage(this.heroes[this.monsters[i].target], this.monsters[i]);
                                        this.monsters[i].showDamage = true;
                                    } else if (this.monsterActions[i] == 10) {
                                        this.monsters[i].damage = GapCalculator.monsterDamage(this.heroes[this.monsters[i].target], this.monsters[i]) << 1;
                                        this.monsters[i].showDamage = true;
                                    } else if (this.monsterActions[i] == 7) {
                                        this.monsters[i].damage = GapCalculator.monsterDamage(this.heroes[this.monsters[i].target], this.monsters[i]) * 3;
                                        this.monsters[i].showDamage = true;
                                    } else if (this.monsterActions[i] == 8) {
                                        this.monsters[i].damage = GapCalculator.monsterDamage(this.heroes[this.monsters[i].target], this.monsters[i]) << 2;
                                        this.monsters[i].showDamage = true;
                                    } else {
                                        // Actor damage scales with the action: 2 gives the base
                                        // value, 10 doubles it, 7 triples it, 8 quadruples it and
                                        // anything else multiplies it by 5. With a base of 12 that
                                        // gives 12, 24, 36, 48 or 60.
                                        this.monsters[i].damage = GapCalculator.monsterDamage(this.heroes[this.monsters[i].target], this.monsters[i]) * 5;
                                        this.monsters[i].showDamage = true;
                                    }

                                    this.monsters[i].damageCalculated = true;
                                }
                            } else {
                                // attacked marks this monster for the camera scan below.
                                this.monsters[i].attacked = true;
                                // Damage is applied once, when the attack animation ends, and then
                                // zeroed, so later frames in this branch subtract nothing. Actor2 hp
                                // is floored at 0.
                                if (this.monsters[i].damage != 0) {
                                    this.heroes[this.monsters[i].target].hp = this.heroes[this.monsters[i].target].hp - this.monsters[i].damage;
                                    if (this.heroes[this.monsters[i].target].hp < 0) {
                                        this.heroes[this.monsters[i].target].hp = 0;
                                    }

                                    this.monsters[i].damage = 0;
                                    this.monsters[i].showDamage = false;
                                }
                                // A hero at 0 hp is marked dead at once and plays action 6,
                                // switching to 11 once that animation reaches its last frame.
                                if (this.heroes[this.monsters[i].target].hp > 0) {
                                    this.heroActions[this.monsters[i].target] = 3;
                                } else {
                                    this.heroActions[this.monsters[i].target] = 6;
                                    if (this.heroAnims[this.monsters[i].target].isLastFrame(6)) {
                                        this.heroActions[this.monsters[i].target] = 11;
                                    }
                                    this.heroes[this.monsters[i].target].dead = true;
                                }

                                this.monsters[i].flipped = true;
                                this.monsterActions[i] = 0;
                                this.monsters[i].returning = true;
                                // The monster walks left, back to its start spot. When every
                                // living monster has attacked, cameraFollowing turns off, and each
                                // returning monster moves the camera 5 px toward 240 per frame.
                                if (this.monsterPositions[i][0] > this.monsterReturnX[i]) {
                                    if (this.cameraX < 240) {
                                        int remaining = this.monsterCount - 1;

                                        while (remaining >= 0) {
                                            if (this.monsters[remaining].attacked) {
                                                --remaining;
                                                continue;
                                            }
                                            if (this.monsters[remaining].dead) {
                                                --remaining;
                                                continue;
                                            }
                                            remaining = -2;
                                        }

                                        if (remaining == -1) {
                                            this.cameraFollowing = false;
                                            this.cameraX += 5;
                                        }

                                        this.monsterPositions[i][0] -= this.moveStepX;
                                    } else {
                                        this.monsterPositions[i][0] -= this.moveStepX;
                                    }

                                    if (this.monsterPositions[i][1] > this.monsterReturnY[i]) {
                                        this.monsterPositions[i][1] -= this.moveStepY;
                                    } else if (this.monsterPositions[i][1] < this.monsterReturnY[i]) {
                                        this.monsterPositions[i][1] += this.moveStepY;
                                    }
                                } else {
                                    // Back at its spot, the monster clears pending, which the scan
                                    // below counts.
                                    this.monsterActions[i] = 3;
                                    this.monsters[i].flipped = false;
                                    this.monsters[i].pending = false;
                                }
                            }
                        }
                    }

                    // remaining ends at -1 only when no living monster is still pending, and that
                    // ends the monster phase.
                    int remaining = this.monsterCount - 1;
                    while (remaining >= 0) {
                        if (!this.monsters[remaining].pending) {
                            --remaining;
                            continue;
                        }
                        if (this.monsters[remaining].dead) {
                            --remaining;
                            continue;
                        }
                        remaining = -2;
                    }

                    if (remaining == -1) {
                        // Living monsters are armed for the next phase: pending is set, target and
                        // rolls go back to -1, flags are cleared and the attack animations are
                        // rewound.
                        for (int k = 0; k < this.monsterCount; ++k) {
                            if (!this.monsters[k].dead) {
                                this.monsterActions[k] = 3;
                                this.monsters[k].showDamage = true;
                                this.monsters[k].pending = true;
                                this.monsters[k].returning = false;
                                this.monsters[k].attacked = false;
                                this.monsters[k].flipped = false;
                                this.monsters[k].damageCalculated = false;
                                this.monsters[k].target = -1;
                                this.monsterAnims[k].setFrame(7, 0);
                                this.monsterAnims[k].setFrame(2, 0);
                                this.monsters[k].attackType = -1;
                                this.monsters[k].attackRoll = -1;
                                this.monsters[k].damageTextOffset = 0;
                            }
                        }

                        // Command entry will restart from hero 0, and the camera returns to 0.
                        this.currentHero = 0;
                        this.state = 7;
                        this.cameraFollowing = true;
                        this.cameraX = 0;
                        // Monster i is snapped to its saved start spot and the spot is cleared, so
                        // the next phase saves it again.
                        if (this.monsterReturnX[i] != 0 && this.monsterReturnY[i] != 0) {
                            this.monsterPositions[i][0] = this.monsterReturnX[i];
                            this.monsterPositions[i][1] = this.monsterReturnY[i];
                            this.monsterReturnX[i] = 0;
                            this.monsterReturnY[i] = 0;
                        }
                    }
                }
                break;

            case 4: // 战斗胜利
                this.cameraX = 0;
                // The chest drops 5 px a frame from 0 to 175, taking 35 frames, while the victory
                // text shows. Its animation then plays to the last frame and the reward text takes
                // over.
                if (this.chestY < 175) {
                    this.chestY += 5;
                    this.message = "战斗胜利";
                    break;
                }
                if (!this.chestAnim.isLastFrame(0)) {
                    this.chestAnim.advance(0);
                    this.message = "";
                    this.showResults = true;
                }

                // Living heroes play action 5 and then hold action 13 once it has finished.
                for (int i = 0; i < this.heroCount; ++i) {
                    if (this.heroes[i].dead) {
                        continue;
                    }
                    this.heroActions[i] = 5;
                    if (this.heroAnims[i].isLastFrame(5)) {
                        this.heroActions[i] = 13;
                    }
                }
                break;

            case 5: // 玩家失败
                System.out.println("全军覆没");
                // Music is replayed once with a loop count of 1, because showResults is false only
                // on the first call in this phase.
                if (this.settings.soundEnabled && !this.showResults) {
                    this.settings.musicLoop = 1;
                    this.input.playMusic(this.settings.musicPath, this.settings.musicLoop);
                }
                this.playerTurn = true;
                this.resultIndex = 0;
                this.showResults = true;
                break;

            case 7: { // 一个回合结束
                // playerTurn true means the hero phase or a failed escape has just ended; false
                // means the monster phase has.
                if (this.playerTurn) {

                    // Any living monster starts the monster phase with the camera at 240. If the
                    // scan runs past 0, every monster is dead and the battle is won.
                    int aliveMonster = this.monsterCount - 1;

                    while (aliveMonster >= 0) {
                        if (this.monsters[aliveMonster].dead) {
                            --aliveMonster;
                            continue;
                        }
                        this.state = 3;
                        this.scrollStep = 6;
                        this.cameraX = 240;
                        this.playerTurn = false;
                        break;
                    }

                    if (aliveMonster == -1) {
                        int gold = 0;
                        int exp = 0;
                        this.rewardMessages.addElement(new String("战斗胜利"));

                        for (int i = 0; i < this.monsterCount; ++i) {
                            // Each drop is a percent chance: a roll of 0 to 99 below the rate
                            // wins, so a rate of 25 drops on 25 of the 100 values. The added
                            // record supplies the name for the reward line.
                            if (this.randomInt(0, Integer.MAX_VALUE) % 100 < this.monsters[i].dropItemRate) {
                                ItemRecord item = this.settings.addItem(this.monsters[i].dropItemId, 1, true);
                                this.rewardMessages.addElement(new String("获得:" + item.name));
                            }

                            if (this.randomInt(0, Integer.MAX_VALUE) % 100 < this.monsters[i].dropEquipmentRate) {
                                RecordData2 equipment = this.settings.addEquipment(this.monsters[i].dropEquipmentId, 1, true);
                                this.rewardMessages.addElement(new String("获得:" + equipment.name));
                            }

                            if (this.randomInt(0, Integer.MAX_VALUE) % 100 < this.monsters[i].dropAccessoryRate) {
                                RecordData accessory = this.settings.addAccessory(this.monsters[i].dropAccessoryId, 1, true);
                                this.rewardMessages.addElement(new String("获得:" + accessory.name));
                            }

                            // Gold and exp are 50 times each monster's values, summed over all
                            // monsters. Monsters worth 2 and 3 gold give 250.
                            gold += this.monsters[i].gold * 50;
                            exp += this.monsters[i].exp * 50;
                        }

                        this.rewardMessages.addElement(new String("获得:" + gold + "金币"));
                        this.rewardMessages.addElement(new String("获得:" + exp + "经验"));
                        this.settings.gold += gold;

                        // Only living heroes gain exp, but checkLevelUp runs for every hero, and
                        // its leveledUp flag is read and cleared here.
                        for (int i = 0; i < this.heroCount; ++i) {
                            if (!this.heroes[i].dead) {
                                this.heroes[i].exp += exp;
                            }

                            this.settings.checkLevelUp(GameState.roles[i]);
                            if (this.heroes[i].leveledUp) {
                                this.rewardMessages.addElement(new String(String.valueOf(this.heroes[i].name) + "等级提升到" + this.heroes[i].level + "级"));
                                this.heroes[i].leveledUp = false;
                            }
                        }

                        // The list always holds at least the victory, gold and exp lines, so
                        // resultLines is always set before state 4.
                        if (this.rewardMessages.size() > 0) {
                            this.resultLines = new String[this.rewardMessages.size()];
                            this.rewardMessages.copyInto(this.resultLines);
                        }

                        this.rewardMessages = null;
                        this.resultIndex = 0;
                        this.state = (byte) 4;
                    }
                    break;
                }

                // After the monster phase, any living hero starts a new command round with a fresh
                // potion backup. If currentHero is dead it moves one slot, wrapping, and the state
                // 1 update keeps moving it past any further dead heroes.
                int aliveHero = this.heroCount - 1;
                while (aliveHero >= 0) {
                    if (this.heroes[aliveHero].dead) {
                        --aliveHero;
                        continue;
                    }
                    if (this.heroes[this.currentHero].dead) {
                        if (this.currentHero < this.heroCount - 1) {
                            ++this.currentHero;
                        } else {
                            this.currentHero = 0;
                        }
                    }

                    this.state = 1;
                    this.menuState = 4;
                    this.playerTurn = true;
                    this.itemCountBackup = new int[12];
                    break;
                }

                // With no living hero left, the defeat phase starts.
                if (aliveHero == -1) {
                    this.state = 5; //敌人胜利
                }
                break;
            }

            default:
                break;
        }

        // Runs in every phase, after that phase's own work.
        this.updateActorAnimations();
        this.updateBackground();
    }

    /**
     * Draws one frame in layers: the back two map layers, the actors, markers and numbers for the
     * current phase, the front map layer, the bottom panel with the current hero's face and bars,
     * the title bar and the message. paint also changes message, messageX, enoughMp, the face
     * animation and the monster damage text offsets.
     */
    public final void paint(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, 240, 320);
        if (this.backgroundAnims != null) {
            // Layer 0 is fixed, while layer 1 follows the camera at x = cameraX - 240, so cameraX
            // 0 puts it at -240 and cameraX 240 puts it at 0.
            this.backgroundAnims[0].draw(g, 0, 0, this.backgroundY, false);
            this.backgroundAnims[1].draw(g, 0, -240 + this.cameraX, this.backgroundY, false);
        }

        //画人物，怪物动画
        if (this.playerTurn) {
            for (int i = 0; i < this.monsterCount; ++i) {
                this.monsterAnims[i].draw(g, this.monsterActions[i], this.monsterPositions[i][0] + this.cameraX, this.monsterPositions[i][1], this.monsters[i].flipped);
            }

            for (int i = 0; i < this.heroCount; ++i) {
                this.heroAnims[i].draw(g, this.heroActions[i], this.heroPositions[i][0] + this.cameraX, this.heroPositions[i][1], this.heroes[i].flipped);
            }
        } else {
            for (int i = 0; i < this.heroCount; ++i) {
                this.heroAnims[i].draw(g, this.heroActions[i], this.heroPositions[i][0] + this.cameraX, this.heroPositions[i][1], this.heroes[i].flipped);
            }

            for (int i = 0; i < this.monsterCount; ++i) {
                this.monsterAnims[i].draw(g, this.monsterActions[i], this.monsterPositions[i][0] + this.cameraX, this.monsterPositions[i][1], this.monsters[i].flipped);
            }
        }

        switch (this.state) {
            case 1: // 战斗中
                // The four main icons come from the lower row of menu cells, 4 to 7, and the
                // upper-row cell for menuIndex is drawn over its slot. Slots sit 30 px apart above
                // the hero, and anchor 17 means top and horizontal centre.
                if (this.menuState != 0 && this.menuState != 7 && this.menuState != 8 && !this.heroes[this.currentHero].dead) {
                    for (int i = 0; i < 4; ++i) {
                        g.drawImage(this.menuIcons[i + 4], this.heroPositions[this.heroOrder[this.currentHero]][0] - 2 * this.menuIcons[i].getWidth() + 10 + i * 30, this.heroPositions[this.heroOrder[this.currentHero]][1] - 95, 17);
                    }

                    g.drawImage(this.menuIcons[this.menuIndex], this.heroPositions[this.heroOrder[this.currentHero]][0] - 2 * this.menuIcons[this.menuIndex].getWidth() + 10 + this.menuIndex * 30, this.heroPositions[this.heroOrder[this.currentHero]][1] - 95, 17);
                }

                switch (this.menuState) {
                    case 0:
                        // With a skill command, the markers follow the skill: one monster for
                        // range 0, every living monster for range 1. A plain attack marks its
                        // target only while that target is alive.
                        if (this.heroes[this.currentHero].skillAction != 0) {
                            if (this.heroes[this.currentHero].skill.range == 0 && this.heroes[this.currentHero].skill.targetSide == 0) {
                                this.arrowAnim.draw(g, 0, this.monsterPositions[this.monsterOrder[this.targetMonster]][0] + 40 + this.cameraX, this.monsterPositions[this.monsterOrder[this.targetMonster]][1] - 45, false);
                                g.setColor(16777215);
                                g.drawRect(this.monsterPositions[this.monsterOrder[this.targetMonster]][0] + this.cameraX - 16, this.monsterPositions[this.monsterOrder[this.targetMonster]][1] - 86, 31, 5);
                                g.setColor(0);
                                g.fillRect(this.monsterPositions[this.monsterOrder[this.targetMonster]][0] + this.cameraX - 15, this.monsterPositions[this.monsterOrder[this.targetMonster]][1] - 85, 30, 4);
                                g.setColor(16711680);
                                // The fill is hp * 30 / maxHp px wide, so hp 45 of 90 gives 15.
                                g.fillRect(this.monsterPositions[this.monsterOrder[this.targetMonster]][0] + this.cameraX - 15, this.monsterPositions[this.monsterOrder[this.targetMonster]][1] - 85, this.monsters[this.monsterOrder[this.targetMonster]].hp * 30 / this.monsters[this.monsterOrder[this.targetMonster]].maxHp, 4);
                                break;
                            }
                            if (this.heroes[this.currentHero].skill.range == 1 && this.heroes[this.currentHero].skill.targetSide == 0) {
                                for (int i = 0; i < this.monsterCount; ++i) {
                                    if (!this.monsters[i].dead) {
                                        this.arrowAnim.draw(g, 0, this.monsterPositions[i][0] + 40 + this.cameraX, this.monsterPositions[i][1] - 45, false);
                                        g.setColor(16777215);
                                        g.drawRect(this.monsterPositions[i][0] + this.cameraX - 16, this.monsterPositions[i][1] - 86, 31, 5);
                                        g.setColor(0);
                                        g.fillRect(this.monsterPositions[i][0] + this.cameraX - 15, this.monsterPositions[i][1] - 85, 30, 4);
                                        g.setColor(16711680);
                                        g.fillRect(this.monsterPositions[i][0] + this.cameraX - 15, this.monsterPositions[i][1] - 85, this.monsters[i].hp * 30 / this.monsters[i].maxHp, 4);
                                    }
                                }
                            }
                            break;
                        }
                        if (!this.monsters[this.monsterOrder[this.targetMonster]].dead) {
                            this.arrowAnim.draw(g, 0, this.monsterPositions[this.monsterOrder[this.targetMonster]][0] + 40 + this.cameraX, this.monsterPositions[this.monsterOrder[this.targetMonster]][1] - 45, false);
                            g.setColor(16777215);
                            g.drawRect(this.monsterPositions[this.monsterOrder[this.targetMonster]][0] + this.cameraX - 16, this.monsterPositions[this.monsterOrder[this.targetMonster]][1] - 86, 31, 5);
                            g.setColor(0);
                            g.fillRect(this.monsterPositions[this.monsterOrder[this.targetMonster]][0] + this.cameraX - 15, this.monsterPositions[this.monsterOrder[this.targetMonster]][1] - 85, 30, 4);
                            g.setColor(16711680);
                            g.fillRect(this.monsterPositions[this.monsterOrder[this.targetMonster]][0] + this.cameraX - 15, this.monsterPositions[this.monsterOrder[this.targetMonster]][1] - 85, this.monsters[this.monsterOrder[this.targetMonster]].hp * 30 / this.monsters[this.monsterOrder[this.targetMonster]].maxHp, 4);
                        }
                        break;

                    case 1: // Skill menu
                        // Skill icons use the lower row of sub-menu cells, 6 to 8, with the
                        // upper-row cell for subMenuIndex drawn over the selected one, placed
                        // above the main icon row.
                        for (int i = 0; i < 3; ++i) {
                            g.drawImage(this.subMenuIcons[i + 6], this.heroPositions[this.heroOrder[this.currentHero]][0] - 2 * this.menuIcons[this.menuIndex].getWidth() + 10 + this.menuIndex * 30 - 27 + i * 30, this.heroPositions[this.heroOrder[this.currentHero]][1] - 95 - this.menuIcons[0].getHeight() - 2, 17);
                        }

                        g.drawImage(this.subMenuIcons[this.subMenuIndex], this.heroPositions[this.heroOrder[this.currentHero]][0] - 2 * this.menuIcons[this.menuIndex].getWidth() + 10 + this.menuIndex * 30 - 27 + this.subMenuIndex * 30, this.heroPositions[this.heroOrder[this.currentHero]][1] - 95 - this.menuIcons[0].getHeight() - 2, 17);
                        break;

                    case 2: // Potion categories
                        // Potion categories use lower-row cells 9 to 11, and upper-row cell
                        // subMenuIndex + 3 marks the selection.
                        for (int i = 0; i < 3; ++i) {
                            g.drawImage(this.subMenuIcons[i + 9], this.heroPositions[this.heroOrder[this.currentHero]][0] - 2 * this.menuIcons[this.menuIndex].getWidth() + 10 + this.menuIndex * 30 - 27 + i * 30, this.heroPositions[this.heroOrder[this.currentHero]][1] - 95 - this.menuIcons[0].getHeight() - 2, 17);
                        }

                        g.drawImage(this.subMenuIcons[this.subMenuIndex + 3], this.heroPositions[this.heroOrder[this.currentHero]][0] - 2 * this.menuIcons[this.menuIndex].getWidth() + 10 + this.menuIndex * 30 - 27 + this.subMenuIndex * 30, this.heroPositions[this.heroOrder[this.currentHero]][1] - 95 - this.menuIcons[0].getHeight() - 2, 17);
                        break;

                    case 6: // Potions menu
                        for (int i = 0; i < 3; ++i) {
                            g.drawImage(this.subMenuIcons[i + 9], this.heroPositions[this.heroOrder[this.currentHero]][0] - 2 * this.menuIcons[this.menuIndex].getWidth() + 10 + this.menuIndex * 30 - 27 + i * 30, this.heroPositions[this.heroOrder[this.currentHero]][1] - 95 - this.menuIcons[0].getHeight() - 2, 17);
                        }

                        // Shows the icon of the selected potion slot, category * 4 + column.
                        g.drawImage(this.itemIcons[this.itemColumn + (this.subMenuIndex << 2)], this.heroPositions[this.heroOrder[this.currentHero]][0] - 2 * this.itemIcons[this.itemColumn + (this.subMenuIndex << 2)].getWidth() + 10 + this.subMenuIndex * 30 + 33, this.heroPositions[this.heroOrder[this.currentHero]][1] - 95 - this.itemIcons[0].getHeight() - 2, 17);
                        break;

                    case 7:
                        this.arrowAnim.draw(g, 0, this.heroPositions[this.heroOrder[this.targetHero]][0] - 20, this.heroPositions[this.heroOrder[this.targetHero]][1] - 45, true);
                        g.setColor(16777215);
                        g.drawRect(this.heroPositions[this.heroOrder[this.targetHero]][0] + this.cameraX - 16, this.heroPositions[this.heroOrder[this.targetHero]][1] - 86, 31, 5);
                        g.setColor(0);
                        g.fillRect(this.heroPositions[this.heroOrder[this.targetHero]][0] + this.cameraX - 15, this.heroPositions[this.heroOrder[this.targetHero]][1] - 85, 30, 4);
                        g.setColor(16711680);
                        g.fillRect(this.heroPositions[this.heroOrder[this.targetHero]][0] + this.cameraX - 15, this.heroPositions[this.heroOrder[this.targetHero]][1] - 85, this.heroes[this.heroOrder[this.targetHero]].hp * 30 / this.heroes[this.heroOrder[this.targetHero]].maxHp, 4);
                        break;

                    case 8:
                        // Only skills aimed at heroes draw markers here. Range 1 marks every
                        // living hero, and the chosen target is marked in every case.
                        if (this.heroes[this.currentHero].skill.targetSide == 1) {
                            if (this.heroes[this.currentHero].skillAction != 0) {
                                if (this.heroes[this.currentHero].skill.range == 0 && this.heroes[this.currentHero].skill.targetSide == 1) {
                                    this.arrowAnim.draw(g, 0, this.heroPositions[this.heroOrder[this.targetHero]][0] - 20 + this.cameraX, this.heroPositions[this.heroOrder[this.targetHero]][1] - 45, true);
                                } else if (this.heroes[this.currentHero].skill.range == 1 && this.heroes[this.currentHero].skill.targetSide == 1) {
                                    for (int i = 0; i < this.heroCount; ++i) {
                                        if (!this.heroes[i].dead) {
                                            this.arrowAnim.draw(g, 0, this.heroPositions[i][0] - 20 + this.cameraX, this.heroPositions[i][1] - 45, true);
                                            g.setColor(16777215);
                                            g.drawRect(this.heroPositions[i][0] + this.cameraX - 16, this.heroPositions[i][1] - 86, 31, 5);
                                            g.setColor(0);
                                            g.fillRect(this.heroPositions[i][0] + this.cameraX - 15, this.heroPositions[i][1] - 85, 30, 4);
                                            g.setColor(16711680);
                                            g.fillRect(this.heroPositions[i][0] + this.cameraX - 15, this.heroPositions[i][1] - 85, this.heroes[i].hp * 30 / this.heroes[i].maxHp, 4);
                                        }
                                    }
                                }
                            }

                            this.arrowAnim.draw(g, 0, this.heroPositions[this.heroOrder[this.targetHero]][0] - 20 + this.cameraX, this.heroPositions[this.heroOrder[this.targetHero]][1] - 45, true);
                            g.setColor(16777215);
                            g.drawRect(this.heroPositions[this.heroOrder[this.targetHero]][0] + this.cameraX - 16, this.heroPositions[this.heroOrder[this.targetHero]][1] - 86, 31, 5);
                            g.setColor(0);
                            g.fillRect(this.heroPositions[this.heroOrder[this.targetHero]][0] + this.cameraX - 15, this.heroPositions[this.heroOrder[this.targetHero]][1] - 85, 30, 4);
                            g.setColor(16711680);
                            g.fillRect(this.heroPositions[this.heroOrder[this.targetHero]][0] + this.cameraX - 15, this.heroPositions[this.heroOrder[this.targetHero]][1] - 85, this.heroes[this.heroOrder[this.targetHero]].hp * 30 / this.heroes[this.heroOrder[this.targetHero]].maxHp, 4);
                        }
                        break; // Target Selected

                    default:
                        break;
                }
                break;

            // Shows each hero's damage while showDamage is set: strong hits in the large digits,
            // plain hits and skills in the normal digits. Area skills repeat the effect and the
            // number over each living monster.
            case 2: // 玩家攻击
                for (int i = 0; i < this.heroCount; ++i) {
                    if (this.heroes[i].showDamage) {
                        if (this.heroActions[i] == 10) {
                            GameUtil.drawNumber(g, this.heroes[i].damage, this.monsterPositions[this.heroes[i].targetMonster][0] + this.cameraX - 30, this.monsterPositions[this.heroes[i].targetMonster][1] - 40 - this.heroes[i].damageTextOffset, this.bigNumberImage, 14, 18, 20);
                        } else if (this.heroActions[i] == 2 || this.heroActions[i] == (byte) this.heroes[i].skillAction) {
                            if (this.skillEffects[i] != null && this.heroes[i].skill.targetSide == 0 && this.heroes[i].skill.range == 1) {
                                for (int k = 0; k < this.monsterCount; ++k) {
                                    if (!this.monsters[k].dead) {
                                        this.skillEffects[i].draw(g, 0, this.monsterPositions[k][0] + this.cameraX, this.monsterPositions[k][1], false);
                                    }
                                }
                            } else if (this.skillEffects[i] != null) {
                                this.skillEffects[i].draw(g, 0, this.monsterPositions[this.heroes[i].targetMonster][0] + this.cameraX, this.monsterPositions[this.heroes[i].targetMonster][1], false);
                            }

                            if (this.heroes[i].skillAction == 0) {
                                GameUtil.drawNumber(g, this.heroes[i].damage, this.monsterPositions[this.heroes[i].targetMonster][0] + this.cameraX, this.monsterPositions[this.heroes[i].targetMonster][1] - 20 - this.heroes[i].damageTextOffset, this.numberImage, 12, 16, 20);
                            } else if (this.heroes[i].skill.range == 1) {
                                for (int k = 0; k < this.monsterCount; ++k) {
                                    if (!this.monsters[k].dead) {
                                        GameUtil.drawNumber(g, this.heroes[i].damage, this.monsterPositions[k][0] + this.cameraX, this.monsterPositions[k][1] - 20 - this.heroes[i].damageTextOffset, this.numberImage, 12, 16, 20);
                                    }
                                }
                            } else {
                                GameUtil.drawNumber(g, this.heroes[i].damage, this.monsterPositions[this.heroes[i].targetMonster][0] + this.cameraX, this.monsterPositions[this.heroes[i].targetMonster][1] - 20 - this.heroes[i].damageTextOffset, this.numberImage, 12, 16, 20);
                            }
                        }
                    }

                    // Heal numbers for skills aimed at heroes: range 0 draws over itemTarget on
                    // every frame of the phase, and any other range draws over each living hero
                    // while showHeal is set.
                    if (this.heroes[i].skillAction != 0 && this.heroes[i].skill.targetSide == 1) {
                        if (this.heroes[i].skill.range != 0) {
                            for (int k = 0; k < this.heroCount; ++k) {
                                if (!this.heroes[k].dead && this.heroes[i].showHeal) {
                                    GameUtil.drawNumber(g, this.heroes[i].skill.healAmount, this.heroPositions[k][0] + this.cameraX, this.heroPositions[k][1] - 40 - this.heroes[i].healTextOffset, this.healNumberImage, 9, 14, 3);
                                }
                            }
                        } else {
                            GameUtil.drawNumber(g, this.heroes[i].skill.healAmount, this.heroPositions[this.heroes[i].itemTarget][0] + this.cameraX, this.heroPositions[this.heroes[i].itemTarget][1] - 40 - this.heroes[i].healTextOffset, this.healNumberImage, 9, 14, 3);
                        }
                    }

                    // Potion gains: the hp gain is shown when it is non-zero, and otherwise the mp
                    // gain, drawn 10 px higher.
                    if (this.heroes[i].showHeal) {
                        if (this.heroes[this.heroes[i].itemTarget].itemHp != 0) {
                            GameUtil.drawNumber(g, this.heroes[this.heroes[i].itemTarget].itemHp, this.heroPositions[this.heroes[i].itemTarget][0] + this.cameraX, this.heroPositions[this.heroes[i].itemTarget][1] - 40 - this.heroes[i].healTextOffset, this.healNumberImage, 9, 14, 3);
                        } else if (this.heroes[this.heroes[i].itemTarget].itemMp != 0) {
                            GameUtil.drawNumber(g, this.heroes[this.heroes[i].itemTarget].itemMp, this.heroPositions[this.heroes[i].itemTarget][0] + this.cameraX, this.heroPositions[this.heroes[i].itemTarget][1] - 50 - this.heroes[i].healTextOffset, this.healNumberImage, 9, 14, 3);
                        }
                    }
                }
                break;

            case 3: //怪物攻击
                for (int i = 0; i < this.monsterCount; ++i) {
                    if (this.monsters[i].showDamage) {
                        // The monster's damage text rises 3 px per painted frame up to 30 and then
                        // hides, so paint itself times this text.
                        if (this.monsters[i].damageTextOffset < 30) {
                            this.monsters[i].damageTextOffset += 3;
                        } else {
                            this.monsters[i].showDamage = false;
                            this.monsters[i].damageTextOffset = 0;
                        }
                        if (this.monsterActions[i] == 7) {
                            GameUtil.drawNumber(g, this.monsters[i].damage, this.heroPositions[this.monsters[i].target][0] + this.cameraX, this.heroPositions[this.monsters[i].target][1] - 30 - this.monsters[i].damageTextOffset, this.bigNumberImage, 14, 18, 24);
                        } else if (this.monsterActions[i] == 2 || this.monsterActions[i] == 10) {
                            GameUtil.drawNumber(g, this.monsters[i].damage, this.heroPositions[this.monsters[i].target][0] + this.cameraX, this.heroPositions[this.monsters[i].target][1] - 20 - this.monsters[i].damageTextOffset, this.numberImage, 12, 16, 24);
                        }
                    }
                }
                break;

            case 4: // 宝箱与战斗结果
                this.chestAnim.draw(g, 0, 30, this.chestY, false);
                // The result line is picked here from resultIndex on each frame, after update has
                // cleared message when the chest opened.
                if (this.showResults && this.resultLines != null && this.resultIndex < this.resultLines.length && this.resultIndex < this.resultLines.length) {
                    this.message = this.resultLines[this.resultIndex];
                }
                break;

            default:
                break;
        }

        // The front map layer is drawn after the actors, so they pass behind it.
        this.backgroundAnims[2].draw(g, 0, -240 + this.cameraX, this.backgroundY, false);

        // The panel is drawn from y 240 down with anchor 20, top-left.
        g.drawImage(this.bottomPanelImage, 0, 240, 20);
        // Face and bars are hidden while actors move, in states 2, 3 and 7, and otherwise show the
        // hero in currentHero.
        if (this.state != 2 && this.state != 3 && this.state != 7) {
            this.faceAnims[this.heroOrder[this.currentHero]].draw(g, 0, 0, 210, false);
            this.faceAnims[this.heroOrder[this.currentHero]].advance(0);
            int hpx = this.hpBarX;
            int hpy = this.hpBarY;
            Actor2 hpH = this.heroes[this.heroOrder[this.currentHero]];

            int hp = hpH.hp;
            int hpWidth;
            // The bar image is 84 px wide, and hpWidth is the part kept: full hp gives 84, and hp
            // 50 of 200 gives 21. The rest, from hpx + 1 + hpWidth onward, is painted over to show
            // the hp lost, inside a clip that trims it to 80 px.
            if (hp == hpH.maxHp) {
                hpWidth = 84;
            } else {
                hpWidth = hp * 84 / hpH.maxHp;
            }

            // The clip limits the bar image to 84 px, and it is reset to the full 240 by 320
            // screen after each bar.
            g.setClip(hpx, hpy, 84, this.hpBarImage.getHeight());
            GameUtil.drawImage(g, this.hpBarImage, hpx, hpy, 20);
            //HP消耗部分填充色
            g.setColor(3932160);
            g.setClip(hpx + 1, hpy, 80, this.hpBarImage.getHeight());
            g.fillRect(hpx + 1 + hpWidth, hpy + 1, 84 - hpWidth, this.hpBarImage.getHeight() - 4);

            g.setClip(0, 0, 240, 320);

            // The mp bar is cut the same way, from mp and maxMp.
            int mpx = this.mpBarX;
            int mpy = this.mpBarY;
            Actor2 mpH = this.heroes[this.heroOrder[this.currentHero]];
            int mp = mpH.mp;
            int mpWidth;
            if (mp == mpH.maxMp) {
                mpWidth = 84;
            } else {
                mpWidth = mp * 84 / mpH.maxMp;
            }

            g.setClip(mpx, mpy, 84, this.mpBarImage.getHeight());
            GameUtil.drawImage(g, this.mpBarImage, mpx, mpy, 20);
            g.setColor(5945);
            g.setClip(mpx + 1, mpy, 80, this.mpBarImage.getHeight());
            g.fillRect(mpx + 1 + mpWidth, mpy + 1, 84 - mpWidth, this.mpBarImage.getHeight() - 4);

            g.setClip(0, 0, 240, 320);
            // 我方人物血量
            int hp2 = this.heroes[this.heroOrder[this.currentHero]].hp;
            // Hp below 0 is shown as 0.
            if (hp2 < 0) {
                hp2 = 0;
            }
            // 我方人物最大血量
            int maxhp = this.heroes[this.heroOrder[this.currentHero]].maxHp;
            GameUtil.drawRegion(g, this.barDigitsImage, 90, 0, 9, 12, 0, this.hpBarX + 42, this.hpBarY - 8 + this.hpBarImage.getHeight() - 1, 33); //"/"
            // The current value, in the light digits, is placed 4 px left of the slash x, and the
            // maximum, in the plain digits, 4 px right of it.
            GameUtil.drawNumber(g, hp2, this.hpBarX + 42 - 4, this.hpBarY - 8, this.barDigitsLightImage, 9, 12, 40);
            GameUtil.drawNumber(g, maxhp, this.hpBarX + 42 + 4, this.hpBarY - 8, this.barDigitsImage, 9, 12, 36);

            // 我方人物内力
            int mp2 = this.heroes[this.heroOrder[this.currentHero]].mp;
            // 我方人物最大内力
            int maxmp = this.heroes[this.heroOrder[this.currentHero]].maxMp;
            GameUtil.drawRegion(g, this.barDigitsImage, 90, 0, 9, 12, 0, this.mpBarX + 42, 275 + this.mpBarImage.getHeight() + 8, 33);
            GameUtil.drawNumber(g, mp2, this.mpBarX + 42 - 4, this.mpBarY - 29 + this.mpBarImage.getHeight() + 7, this.barDigitsLightImage, 9, 12, 40);
            GameUtil.drawNumber(g, maxmp, 179, this.mpBarY - 29 + this.mpBarImage.getHeight() + 7, this.barDigitsImage, 9, 12, 36);
        }

        // The title bar image is drawn right-anchored at x 120, then mirrored and left-anchored at
        // 120, which makes a bar across the full 240 px from one half image.
        g.drawImage(this.titleBarImage, 120, 0, 24);
        g.drawRegion(this.titleBarImage, 0, 0, this.titleBarImage.getWidth(), this.titleBarImage.getHeight(), 2, 120, 0, 20);

        // Picks the message for the phase after the overlays are drawn. State 4 keeps the text set
        // by update or by the result line.
        switch (this.state) {
            case 1:
                switch (this.menuState) {
                    case 0:
                        if (!this.monsters[this.targetMonster].dead) {
                            this.message = "攻击:" + this.monsters[this.targetMonster].name;
                        }
                        // An area skill replaces the target's name with the all-targets text.
                        if (this.heroes[this.currentHero].skill != null && this.heroes[this.currentHero].skill.range == 1) {
                            this.message = "全体攻击";
                        }
                        break;

                    case 1:
                        if (this.enoughMp) {
                            this.message = String.valueOf(this.heroes[this.currentHero].skill.name) + ":" + this.heroes[this.currentHero].skill.description;
                            break;
                        }
                        this.message = "内力不足";
                        // The warning clears itself the next time the frame counter is a multiple
                        // of 20, so it lasts up to 20 frames.
                        if (this.input.getFrameCount() % 20 == 0) {
                            this.enoughMp = true;
                        }
                        break;

                    case 2:
                        this.message = "选择" + this.itemCategoryNames[this.subMenuIndex];
                        break;

                    case 4:
                        this.message = "等待指令";
                        break;

                    case 6:
                        this.message = String.valueOf(((ItemRecord) this.settings.potions.elementAt(this.itemColumn + (this.subMenuIndex << 2))).name) + "x" + ((ItemRecord) this.settings.potions.elementAt(this.itemColumn + (this.subMenuIndex << 2))).count + "(" + ((ItemRecord) this.settings.potions.elementAt(this.itemColumn + (this.subMenuIndex << 2))).description + ")";
                        break;

                    case 7:
                        this.message = "";
                        break;

                    default:
                        break;
                }
                break;
            case 2:
                this.message = "玩家行动中";
                break;

            case 3:
                this.message = "怪物行动中";
                break;

            case 5:
                this.message = "全军覆没";
                break;

            default:
                break;
        }

        g.setColor(16777215);
        if (this.message != null) {
            int y = 0;
            // 文字超出屏幕宽度时滚动显示
            if (this.message.length() * GameUtil.fontWidth > 240) {
                g.drawString(this.message, this.messageX, y + (this.titleBarImage.getHeight() - GameUtil.fontHeight >> 1) + 2, 17);
                if (this.messageX > -(this.message.length() * GameUtil.fontWidth)) {
                    --this.messageX;
                    return;
                }
                this.messageX = 240;
                return;
            }
            g.drawString(this.message, 120, y + (this.titleBarImage.getHeight() - GameUtil.fontHeight >> 1) + 2, 17);
        }
    }

    /**
     * Releases the hero, monster, background and face animations. The null checks let it run even
     * if enter never built them.
     */
    public final void release() {
        int i;
        int count;
        if (this.heroAnims != null) {
            count = this.heroCount;
            for (i = 0; i < count; ++i) {
                this.heroAnims[i].release();
            }
        }

        if (this.monsterAnims != null) {
            count = this.monsterCount;
            for (i = 0; i < count; ++i) {
                this.monsterAnims[i].release();
            }
        }

        if (this.backgroundAnims != null) {
            count = this.backgroundAnims.length;
            for (i = 0; i < count; ++i) {
                this.backgroundAnims[i].release();
            }
            this.backgroundAnims = null;
        }

        if (this.faceAnims != null) {
            count = this.faceAnims.length;
            for (i = 0; i < count; ++i) {
                this.faceAnims[i].release();
            }
        }
    }

    /**
     * Binds the monster records from settings and gives each an index and a slot in monsterOrder.
     * All monsters start standing with action 3, and one animation is loaded per monster.
     */
    private void initMonsters() {
        this.monsters = this.settings.enemies;
        this.monsterAnimPaths = new String[this.monsterCount];
        this.monsterAnimDirs = new String[this.monsterCount];
        this.monsterOrder = new byte[this.monsterCount];
        this.monsterActions = new byte[this.monsterCount];
        this.monsterReturnX = new int[this.monsterCount];
        this.monsterReturnY = new int[this.monsterCount];
        for (int i = 0; i < this.monsterCount; ++i) {
            this.monsterActions[i] = (byte) 3;
        }

        for (int i = 0; i < this.monsterCount; ++i) {
            this.monsters[i].index = i;
            this.monsterOrder[i] = (byte) i;
            int xmlIndex;
            // 把 xml 后缀换成 ani
            if ((xmlIndex = this.settings.enemies[i].animFile.indexOf("xml")) != -1) {
                this.settings.enemies[i].animFile = this.settings.enemies[i].animFile.substring(0, xmlIndex);
                this.settings.enemies[i].animFile = this.settings.enemies[i].animFile + "ani";
            }

            // 生成怪物动画路径
            this.monsterAnimPaths[i] = "/battlePic/" + this.settings.enemies[i].animFile;
            this.monsterAnimDirs[i] = "/battlePic/";
        }

        this.monsterAnims = new AnimationPlayer[this.monsterCount];
        for (int i = 0; i < this.monsterCount; ++i) {
            // 生成动画
            this.monsterAnims[i] = new AnimationPlayer(this.monsterAnimPaths[i], "/battlePic/");
        }
    }

    /**
     * The map name is column 2 of the record for the stage's mapId in /data/map.bin. The three
     * layers are that name with _01, _02 and _03 appended.
     */
    private void loadMap() {
        this.mapName = new BinaryTableReader("/data/map.bin").getRecord(this.settings.stage.mapId).getString(2);
        this.backgroundAnims = new AnimationPlayer[3];
        for (int i = 0; i < this.backgroundAnims.length; ++i) {
            this.backgroundAnims[i] = new AnimationPlayer("/battlePic/" + this.mapName + "_0" + (i + 1) + ".ani", "/battlePic/");
        }
    }

    /**
     * Returns min plus |nextInt| modulo range. Callers pass Integer.MAX_VALUE as range and take %
     * 100 themselves. The Random is created on first use.
     */
    private int randomInt(int min, int range) {
        if (this.random == null) {
            this.random = new Random();
        }

        return min + Math.abs(this.random.nextInt()) % range;
    }

    /**
     * Dead monsters keep their last frame, while every hero advances whatever its state.
     */
    private void updateActorAnimations() {
        int i;
        for (i = 0; i < this.monsterCount; ++i) {
            if (!this.monsters[i].dead) {
                this.monsterAnims[i].advance(this.monsterActions[i]);
            }
        }

        for (i = 0; i < this.heroCount; ++i) {
            this.heroAnims[i].advance(this.heroActions[i]);
        }
    }

    private void updateBackground() {
        // Background layers advance on every third frame of the shared frame counter.
        int frame = this.input.getFrameCount();
        if (this.backgroundAnims != null) {
            for (int i = 0; i < this.backgroundAnims.length; ++i) {
                if (frame % 3 == 0) {
                    this.backgroundAnims[i].advance(0);
                }
            }
        }
    }

    /**
     * Cuts the menu strip into a 4 by 2 grid, the sub-menu strip into 6 by 2 and the potion strip
     * into 12 cells in one row; the upper rows hold the selected look. Each nested step only runs
     * when the previous image loaded. Cell sizes are held in bytes, so a cell must stay under 128
     * px each way.
     */
    private void loadImages() {
        if (this.menuImage == null) {
            System.out.println("图片" + this.menuImage + "不存在");
        } else {
            byte w = (byte) (this.menuImage.getWidth() / 4);
            byte h = (byte) (this.menuImage.getHeight() / 2);
            this.menuIcons = new Image[8];

            int i;
            for (i = 0; i < 4; ++i) {
                this.menuIcons[i] = Image.createImage(this.menuImage, i * w, 0, w, h, 0);
            }

            for (i = 0; i < 4; ++i) {
                this.menuIcons[i + 4] = Image.createImage(this.menuImage, i * w, h, w, h, 0);
            }

            if (this.subMenuImage == null) {
                System.out.println("图片" + this.subMenuImage + "不存在");
            } else {
                this.subMenuIcons = new Image[12];
                w = (byte) (this.subMenuImage.getWidth() / 6);
                h = (byte) (this.subMenuImage.getHeight() / 2);

                for (i = 0; i < 6; ++i) {
                    this.subMenuIcons[i] = Image.createImage(this.subMenuImage, i * w, 0, w, h, 0);
                }

                for (i = 0; i < 6; ++i) {
                    this.subMenuIcons[i + 6] = Image.createImage(this.subMenuImage, i * w, h, w, h, 0);
                }

                if (this.itemImage == null) {
                    System.out.println("图片" + this.itemImage + "不存在");
                } else {
                    this.itemIcons = new Image[12];
                    w = (byte) (this.itemImage.getWidth() / 12);
                    h = (byte) this.itemImage.getHeight();

                    for (i = 0; i < 12; ++i) {
                        this.itemIcons[i] = Image.createImage(this.itemImage, i * w, 0, w, h, 0);
                    }

                    System.out.println("图片" + null + "不存在");
                }
            }
        }
    }
}
