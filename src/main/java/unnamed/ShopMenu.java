/*
 * Runs a paid shop list of six entries, where each purchase is settled by a mini-game. update
 * moves the cursor and, on confirm, starts a MiniGameRunner for the chosen entry unless a
 * GameState check refuses it. While that runner is running, input goes only to it and paint shows
 * only its player. applyPurchase, called separately, grants the entry's reward once the runner
 * stops with succeeded set, then drops the runner. Leaving the shop clears its state and shows a
 * save prompt if anything was bought.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopMenu {
    private GameLoop game;
    private GameState gameData;

    private String[] items;
    /**
     * Ids for entry 0's bundle, passed one each to addWeapon, addEquipment and addAccessory.
     */
    private int[] weaponIds = {0x11, 0x12, 0x14};
    private int[] skillIds = {0x0B, 0x17, 0x23};
    private int[] charmIds = {0x05, 0x09, 0x13};

    /**
     * With both counts at 6 the whole list fits, so scrollOffset stays 0; the scrolling paths only
     * matter if either count changes.
     */
    private int visibleCount;      // 实际显示的行数
    private int itemCount;                // 商品总数
    private short scrollOffset;          // 滚动偏移量
    /**
     * Every move in update keeps cursor == scrollOffset + cursorRow.
     */
    private byte cursorRow;           // 当前选择的行索引（0~visibleCount-1）
    private byte cursor;       // 当前实际选择的项目索引（0~itemCount-1）
    private int purchaseType;

    private String currentItem;
    private MiniGameRunner pendingTask;
    private PanelRenderer listPanel;

    private Image buttonImage;
    private Image labelImage;

    private boolean purchased;
    private byte selected;
    
    public ShopMenu() {
        game = GameLoop.getInstance();
        gameData = GameState.getInstance();
        listPanel = new PanelRenderer();
        visibleCount = 6;
        itemCount = 6;
        // 商品名称
        items = new String[]{"激情大礼包", "驾驭神兽", "连升5级 ", "经验 ", "金钱 ","获得金钱8000"};

        labelImage = GameUtil.loadImage("/sys/menuElements/zi_2.ps");
        buttonImage = GameUtil.loadImage("/sys/menuElements/anniu_1.ps");
    }


    // 与游戏主循环一致的输入处理。
    public final void update() {
        // 小游戏进行中：禁止移动光标，只把按键转发给小游戏。
        if (pendingTask != null && pendingTask.running) {
            // 262144 is bit 0x40000 and 131072 is 0x20000 (key codes -7 and -6, or the R and L
            // touch areas). Only these are forwarded, and the early return keeps the list still
            // while the mini-game runs.
            if (game.isKeyHeld(262144)) {
                pendingTask.onKey(262144);
            }
            if (game.isKeyHeld(131072)) {
                pendingTask.onKey(131072);
            }
            game.clearKeys();
            return;
        }

        // 退出按钮（右肩键）。
        if (game.isKeyHeld(GameLoop.KEY_RSOFT)) {
            // Leaving resets the cursor window, sets stage.state to 0 and drops the panel, runner
            // and images. The save prompt appears only once, because purchased is cleared here.
            cursorRow = 0;
            cursor = 0;
            scrollOffset = 0;
            gameData.paidShopOpen = false;
            gameData.stage.state = 0;
            listPanel = null;
            pendingTask = null;
            buttonImage = null;
            labelImage = null;
            GameUtil.resetState();
            if(purchased) {
            	purchased = false;
            	gameData.stage.showText("请尽快保存！", true);
            }
        }

        // 上下移动：到达端点时循环；光标越出可见区域时滚动列表。
        if (game.isKeyHeld(GameLoop.KEY_UP) || game.isKeyHeld(GameLoop.KEY_NUM2)) {
            if (cursor > 0)
            {
                cursor--;
                if (cursorRow > 0) {
                    cursorRow--;
                } else {
                    cursorRow = 0;
                    // 光标已在显示区域顶部，向上移动时滚动（最高到0）
                    if (scrollOffset > 0)
                    {
                        scrollOffset--;
                    }
                }

            }
            // 当光标在首项时，再按向上移动到末项，末项应位于显示区域底端。
            // 若总项数小于显示数量，则从上方开始显示（scrollOffset=0，cursorRow=itemCount-1）
            else
            {
            	// Wrapping up from the first entry puts the window's end on the last entry. With 8
            	// entries and 6 rows this gives scrollOffset 2 and cursorRow 5; with fewer entries
            	// than rows the last entry sits on its own row.
            	if (itemCount < visibleCount) {
                    cursor = (byte) (itemCount - 1);
                    scrollOffset = 0;
                    cursorRow = (byte) (itemCount - 1);
                } else {
                    cursor = (byte) (itemCount - 1);
                    scrollOffset = (short) (itemCount - 1 - (visibleCount - 1));
                    cursorRow = (byte) (visibleCount - 1);
                }
            }
        }
        if (game.isKeyHeld(GameLoop.KEY_DOWN) || game.isKeyHeld(GameLoop.KEY_NUM8)) {
            if (cursor <  itemCount - 1)
            {
                cursor++;
                // The window scrolls only once the cursor has passed the last row and the window
                // can still move. With 8 entries, moving from cursor 5 to 6 gives scrollOffset 1.
                if (cursorRow < visibleCount - 1) {
                    cursorRow++;
                } else {
                    cursorRow = (byte) (visibleCount - 1);
                    // 当光标已经处于可见区域底端时，向下移动将滚动列表（但最大不超过 itemCount - visibleCount）
                    if (cursor > visibleCount  - 1 && scrollOffset < itemCount - visibleCount)
                    {
                        scrollOffset++;
                    }
                }

            }
            // 否则当光标在底端再按向下时，跳回首项并滚动回顶部 
            else
            {
                cursor = 0;
                scrollOffset = 0;
                cursorRow = 0;
            }
        }

        // 确认键打开小游戏。
        if (game.isKeyHeld(65536) || game.isKeyHeld(32) || game.isKeyHeld(131072)) {
            // Confirm accepts bit 0x10000 (key code -5 or the centre area), 0x20 (key 5) and
            // 0x20000 (key code -6 or the L area).
            selected = cursor;
            // The runner is created before the checks. A refused entry sets a stage message and
            // returns before start is called.
            pendingTask = new MiniGameRunner();
            switch (selected) {
                case 0:
                	purchaseType = 1; break;// 激情大礼包
                case 1:
                	purchaseType = 2;
                	if (gameData.bonusEnabled) {
                		pendingTask = null;
                		gameData.stage.messageVisible = true;
                    	gameData.stage.message = "已经购买！";
                		return;
                	}
                	if (!gameData.showHud) {
                		gameData.stage.messageVisible = true;
                		gameData.stage.message = "时机未到";
                		return; 
                	}
                	break;// 驾驭神兽
                case 2:
                	purchaseType = 3; break;// 连升5级
                case 3:
                	purchaseType = 4;
                	// Entry 3 doubles level on success, so from level 1 it can be bought twice (1
                	// to 2 to 4) before this check refuses it.
                	if (gameData.level>=4) {
                		pendingTask = null;
                		gameData.stage.messageVisible = true;
                    	gameData.stage.message = "已经购买！";
                		return;
                	}
                	break; // 经验
                case 4:
                	purchaseType = 5;
                	// Entry 4 adds 3 to experience on success, so from 0 it can be bought twice
                	// (3, then 6).
                	if (gameData.experience>=6) {
                		pendingTask = null;
                		gameData.stage.messageVisible = true;
                    	gameData.stage.message = "已经购买！";
                		return;
                	}
                	break; // 金钱
                case 5:
                	purchaseType = 6; break; // 获得金钱8000
            }
            pendingTask.start(purchaseType);
        }
        game.clearKeys();
    }

    /**
     * currentItem is set only here, and paint draws it as the highlight, so this must run before
     * the first paint.
     */
    public final void applyPurchase() {
        // 记录光标所在条目的文本，供高亮绘制使用。
		currentItem = items[cursor];
		// 小游戏结束后按结果发放奖励
		if (pendingTask != null && !pendingTask.running) {
			// A stopped runner is settled once, because pendingTask is set to null after the
			// switch.
			switch (selected) {
				case 0:
					MiniGameRunner minigame0 = pendingTask;
					if (minigame0.succeeded) {
						System.out.println("Success0");
						purchased = true;
						// Entry 0 grants three weapons, three addEquipment ids, three accessories,
						// 99 of item 8 and 20000 gold.
						for (int i = 0; i < weaponIds.length; i++) {
							gameData.addWeapon(weaponIds[i], 1, true);
						}
						for (int i = 0; i < skillIds.length; i++) {
							gameData.addEquipment(skillIds[i], 1, true);
						}
						for (int i = 0; i < charmIds.length; i++) {
							gameData.addAccessory(charmIds[i], 1, true);
						}
						gameData.addItem(8, 99, true);
						gameData.gold+=20000;
					}else {
						System.out.println("Fail0");
					}
					break;
				case 1:
					MiniGameRunner minigame1 = pendingTask;
					if (minigame1.succeeded) {
						System.out.println("Success1");
						gameData.bonusEnabled = true;
						purchased = true;
					}else {
						System.out.println("Fail1");
					}
					break;
				case 2:
					MiniGameRunner minigame2 = pendingTask;
					if (minigame2.succeeded) {
						System.out.println("Success2");
						purchased = true;
						// Every role in GameState.roles levels up five times.
						for (int i = 0; i < 5; i++) {
		                    for (int j = 0; j < GameState.roles.length; j++) {
		                        gameData.levelUp(GameState.roles[j]);
		                    }
		                }
					}else {
						System.out.println("Fail2");
					}
					break;
				case 3:
					MiniGameRunner minigame3 = pendingTask;
					if (minigame3.succeeded) {
						System.out.println("Success3");
						purchased = true;
						// Shifting left by one doubles level, e.g. 2 becomes 4.
						gameData.level <<= 1;
					}else {
						System.out.println("Fail3");
					}
					break;
				case 4:
					MiniGameRunner minigame4 = pendingTask;
					if (minigame4.succeeded) {
						System.out.println("Success4");
						purchased = true;
						gameData.experience = gameData.experience +3;
					}else {
						System.out.println("Fail4");
					}
					break;
				case 5:
					MiniGameRunner minigame5 = pendingTask;
					if (minigame5.succeeded) {
						System.out.println("Success5");
						purchased = true;
						gameData.gold+=8000;
					}else {
						System.out.println("Fail5");
					}
					break;
				default:
					break;
			}
			pendingTask = null;
		}
    }

    public final void paint(Graphics g) {
        // 小游戏模式：只绘制小游戏覆盖层，隐藏购买界面。
        if (pendingTask != null && pendingTask.running) {
            if (pendingTask.running && pendingTask.player != null) {
                pendingTask.player.paint(g);
            }
            return;
        }

        // 购物菜单底板。
        listPanel.drawPanel(g, 32, 48, 0, 164, 184, false, true);

        // 每行绘制圆角底框。
        for (int i = 0; i < visibleCount; i++) {
        	// 驾驭神兽未开放时置灰
        	if (i==1 && !gameData.showHud) {
        		g.setColor(0x5A5A5A);
            } else {
                g.setColor(0x4E55EB);
            }
            // Row boxes start at y 88 and are 23 pixels apart. Row 1 is grey while showHud is
            // false, the same test update uses to refuse entry 1.
            g.fillRoundRect(55, 88 + i * 23, 130, 20, 3, 3);
            g.setColor(0xD2D4FF);
            g.drawRoundRect(55, 88 + i * 23, 130, 20, 3, 3);
        }

        // 列表文本：使用偏青色系，区分背景。
        g.setColor(0x66FFFF);
        int startY = 90;  // 从第一项矩形的Y坐标开始
        int startX = 60;
        int lineHeight = 23;
        String prefix3 = null;
        String prefix4 = null;

        // 绘制当前窗口下的条目，使用相对索引映射到屏幕位置。
        for (int i = scrollOffset, pos = 0; i < itemCount; i++, pos++) {
            // pos counts rows from the window start, so entry i is drawn at startY + (i -
            // scrollOffset) * 23 with anchor 20 (TOP|LEFT).
            String raw = items[i];

            if (i >= scrollOffset && i < scrollOffset + visibleCount) {
            	if (pos < visibleCount) {
            		if(i==3) {
            			// The label follows the state the purchase changes: level 1 shows (二倍) and
            			// any other level (四倍); for entry 4, experience 0 shows (三倍) and anything
            			// else (六倍).
            			if(gameData.level==1) {
            				prefix3 = "(二倍)";
            			}else {
            				prefix3 = "(四倍)";
            			}
            			g.drawString(prefix3 + raw, startX, startY + pos * lineHeight, 20);
            		}else if(i==4) {
            			if(gameData.experience==0) {
            				prefix4 = "(三倍)";
            			}else {
            				prefix4 = "(六倍)";
            			}
            			g.drawString(prefix4 + raw, startX, startY + pos * lineHeight, 20);
            		}else {
            			g.drawString(raw, startX, startY + pos * lineHeight, 20);
            		}
            	}
            }
        }

        // 高亮（橙色）表示光标所在条目; 复用相同字符串拼接规则。
        g.setColor(0xFFCC00);
        // The orange highlight is drawn over the row text at cursorRow and reuses the prefixes the
        // loop just built.
        if(cursor==3) {
        	g.drawString(prefix3 + currentItem, startX, startY + cursorRow * lineHeight, 20);
        }else if(cursor==4){
        	g.drawString(prefix4 + currentItem, startX, startY + cursorRow * lineHeight, 20);
        }else {
        	g.drawString(currentItem, startX, startY + cursorRow * lineHeight, 20);
        }
        ImageBank.getInstance().drawSideButtons(g, true, true, game, buttonImage, labelImage, 1, 4);
    }


}
