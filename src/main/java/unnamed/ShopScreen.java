/*
 * Runs a two-tab shop scene: tab 0 buys from the shop lists that GameManager holds, and tab 1
 * sells entries from the player's owned vectors, each tab split into three sub-lists chosen by a
 * button row. Input moves through nested modes in update: tab row, then button row (active), then
 * the item list (focused), then a yes/no dialog (confirming), then an error notice (errorShown).
 * Each frame, refreshData reads the current list to refresh itemCount, the cached name and
 * description, and the buy or sell total. render then draws from that shared state, so the totals
 * and wrapped text it shows come from the latest refreshData pass.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopScreen implements Scene {
    private GameEngine input = GameEngine.getInstance();
    private boolean active;
    private boolean focused;
    /**
     * Index of the framed button in the button row, kept in 0..2 by wrap-around in update;
     * subTabIndex follows it.
     */
    private byte buttonFocus;
    /**
     * 0 selects the buy side and 1 the sell side; it changes only while the cursor is on the tab
     * row.
     */
    private byte tabIndex;
    /**
     * Chooses which of the three lists both tabs show; copied from buttonFocus on every update in
     * button mode, so it stays fixed while the list has focus.
     */
    private byte subTabIndex;
    private Image[] tabImages;
    private static final int LIST_ROWS = 3;
    /**
     * Length of the list currently shown, written by refreshData; update's wrap-around and
     * render's row loop both read it.
     */
    private int itemCount;
    /**
     * Index of the first visible list entry; with rowInCursor, the navigation keeps selectedIndex
     * equal to scrollOffset plus rowInCursor.
     */
    private int scrollOffset;
    private byte selectedIndex;
    private byte rowInCursor;
    /**
     * Cached "name,description" string for the selected entry, built lazily in refreshData when
     * null; clearing it (with wrappedLines) forces a rebuild.
     */
    private String selectedText;
    private String selectedName;
    private Image nmImage;
    private Image nmSmallImage;
    private Image menvImage;
    private Image menvBarImage;
    private String coinAniPath;
    private String menuElementsPath;
    private Animation coinAnim;
    /**
     * Description wrapped to the text box width, rebuilt only when set to null.
     */
    private String[] wrappedLines;
    private int lineY;
    /**
     * Index of the first wrapped line drawn by drawScrollingText; with scrollPos, reset whenever
     * the selection moves.
     */
    private byte scrollLine = 0;
    private int scrollTimer = 0;
    private byte scrollPos = 0;
    private boolean scrolling = false;
    private Image cornerImage2;
    private Image cornerImage1;
    private Image arrowImage2;
    private Image frameLineImage;
    private int totalBuyPrice;
    private int totalSellPrice;
    private Image battleMenuImage;
    private Image arrowImage1;
    public int shopId;
    private ItemData[] shopItems;
    private MenuItem[] equipItems;
    private ItemRecord[] materialItems;
    private int quantity;
    /**
     * True while the buy/sell yes-no dialog is open; update then routes keys to the dialog instead
     * of the list.
     */
    private boolean confirming;
    /**
     * 0 carries out the trade and 1 cancels it; list mode resets it to 1 on every frame, so a new
     * dialog opens with cancel chosen.
     */
    private byte confirmChoice;
    private String message;
    /**
     * Set together with message when a trade is refused; the next confirm key press clears it and
     * closes the dialog.
     */
    private boolean errorShown;
    
    /**
     * Loads the menu images and the coin animation, then sets sceneReady. The three shop arrays
     * are taken by reference from GameManager at this point, so later changes to those arrays show
     * here, but a field replaced with a new array does not.
     */
    public final void loadResources() {
        this.cornerImage1 = GraphicsUtil.loadImage("/sys/menuElements/coner1.ps");
        this.cornerImage2 = GraphicsUtil.loadImage("/sys/menuElements/coner2.ps");
        // The returned image is not stored.
        GraphicsUtil.loadImage("/sys/menuElements/coner3.ps");
        this.frameLineImage = GraphicsUtil.loadImage("/sys/menuElements/frameline.ps");
        this.nmImage=GraphicsUtil.loadImage("/sys/menuElements/nm.ps");
        this.nmSmallImage=GraphicsUtil.loadImage("/sys/menuElements/nm1.ps");
        GraphicsUtil.loadImage("/sys/menuElements/nm2.ps");
        this.menvImage=GraphicsUtil.loadImage("/sys/menuElements/menv1.ps");
        this.menvBarImage=GraphicsUtil.loadImage("/sys/menuElements/menv5.ps");
        this.arrowImage1=GraphicsUtil.loadImage("/sys/menuElements/jiantou1.ps");
        this.arrowImage2=GraphicsUtil.loadImage("/sys/menuElements/jiantou2.ps");
        this.tabImages=new Image[3];
        this.tabImages[0]=GraphicsUtil.loadImage("/sys/menuElements/yj.ps");
        this.tabImages[1]=GraphicsUtil.loadImage("/sys/menuElements/nz.ps");
        this.tabImages[2]=GraphicsUtil.loadImage("/sys/menuElements/ll.ps");
        this.battleMenuImage=GraphicsUtil.loadImage("/sys/menuElements/battlemenu.ps");
        this.coinAniPath = "/sys/menuElements/coin.ani";
        this.menuElementsPath = "/sys/menuElements/";
        GameManager.getInstance();
        this.shopItems = GameManager.getInstance().shopItemList;
        this.equipItems = GameManager.getInstance().shopEquipList;
        this.materialItems = GameManager.getInstance().shopMaterialList;
    	
        this.coinAnim = new Animation(this.coinAniPath, this.menuElementsPath);
    	
        this.input.sceneReady = true;
        // Asks the VM to collect garbage now that loading is done, before the scene starts
        // drawing.
        System.gc();
    }

    public final void flush() {
        GameManager.getInstance().releaseScene();
    }

    /**
     * Handles one frame of input for the mode the nested flags select. Only one branch of the
     * if-chain runs per frame, and key states are cleared at the end once all branches have read
     * them.
     */
    public final void update() {
        if (!active) {
            // Key 262144 on the tab row leaves the scene by switching GameManager to state 4.
            if (input.isKeyPressed(262144)) {
                GameManager.getInstance().setState((byte)4);
            }
            if (input.isKeyPressed(16384) || input.isKeyPressed(16)) {
                tabIndex = 0;
            }
            if (input.isKeyPressed(32768) || input.isKeyPressed(64)) {
                tabIndex = 1;
            }
            // Any of the three confirm keys moves from the tab row into the button row.
            if (input.isKeyPressed(8192) || input.isKeyPressed(256) || input.isKeyPressed(131072)) {
                active = true;
            }
        } else if (!focused) {
            if (input.isKeyPressed(16384) || input.isKeyPressed(16)) {
                if (buttonFocus > 0) {
                    buttonFocus--;
                } else {
                    buttonFocus = 2;
                }
            }
            if (input.isKeyPressed(32768) || input.isKeyPressed(64)) {
                if (buttonFocus < 2) {
                    buttonFocus++;
                } else {
                    buttonFocus = 0;
                }
            }
            if (input.isKeyPressed(8192) || input.isKeyPressed(256) || input.isKeyPressed(131072)) {
                focused = true;
            }
            // Key 262144 goes back to the tab row and resets the button focus to the first button.
            if (input.isKeyPressed(262144)) {
                buttonFocus = 0;
                active = false;
            }
            subTabIndex = buttonFocus;
        } else if (!confirming) {
            // Forces the dialog default to cancel, so opening it never starts on the buy/sell
            // choice.
            confirmChoice = 1;
            switch (tabIndex) {
		case 0:
			if ((input.isKeyPressed(16384) || input.isKeyPressed(16)) && quantity > 0)
				quantity--;
			// Buying is capped at 10 units per trade on every buy sub-list.
			if ((input.isKeyPressed(32768) || input.isKeyPressed(64)) && quantity < 10)
				quantity++;
		break;
		case 1:
			// Only the material sell list uses a quantity; other sells remove a single whole
			// entry.
			if (subTabIndex == 2) {
				if ((input.isKeyPressed(16384) || input.isKeyPressed(16)) && quantity > 0)
					quantity--;
				// The sell quantity cannot exceed the stack size stat1 of the selected owned
				// material.
				if ((input.isKeyPressed(32768) || input.isKeyPressed(64)) && quantity < ((ItemRecord) GameManager.getInstance().ownedMaterials.elementAt(selectedIndex)).stat1)
					quantity++;
			}
		break;
	}
            // Moving up clears the quantity, the totals and the description scroll, then steps the
            // cursor. From the top it wraps to the last entry. Example with itemCount 5:
            // selectedIndex becomes 4, scrollOffset becomes 4-2=2 and rowInCursor 2. With
            // itemCount 2 it becomes 1, with no scroll.
            if (input.isKeyPressed(4096) || input.isKeyPressed(4)) {
                quantity = 0;
                totalBuyPrice = 0;
                totalSellPrice = 0;
                scrollLine = 0;
                scrollPos = 0;
                if (selectedIndex > 0) {
                    selectedIndex--;
                    if (rowInCursor > 0) {
                        rowInCursor--;
                    } else {
                        rowInCursor = 0;
                        if (scrollOffset > 0) {
                            scrollOffset--;
                        }
                    }
                } else if (itemCount < LIST_ROWS) {
                    selectedIndex = (byte) (itemCount - 1);
                    scrollOffset = 0;
                    rowInCursor = (byte) (itemCount - 1);
                } else {
                    selectedIndex = (byte) (itemCount - 1);
                    // Puts the last entry on the bottom row, so the final LIST_ROWS entries fill
                    // the window.
                    scrollOffset = (byte) (itemCount - 1 - (LIST_ROWS - 1));
                    rowInCursor = (byte) (LIST_ROWS - 1);
                }
            }
            // Moving down scrolls only once the cursor is on the bottom row. Example with
            // itemCount 5: from index 2, row 2, offset 0, the index becomes 3 (above 2) and offset
            // 0 is below 5-3, so the offset becomes 1. From the last entry it wraps back to the
            // top.
            if (input.isKeyPressed(8192) || input.isKeyPressed(256)) {
                quantity = 0;
                totalBuyPrice = 0;
                totalSellPrice = 0;
                scrollLine = 0;
                scrollPos = 0;
                if (selectedIndex < itemCount - 1) {
                    selectedIndex++;
                    if (rowInCursor < LIST_ROWS - 1) {
                        rowInCursor++;
                    } else {
                        rowInCursor = (byte) (LIST_ROWS - 1);
                        if (selectedIndex > LIST_ROWS - 1 && scrollOffset < itemCount - LIST_ROWS) {
                            scrollOffset++;
                        }
                    }
                } else {
                    selectedIndex = 0;
                    scrollOffset = 0;
                    rowInCursor = 0;
                }
            }
            // A trade may be confirmed when buying a positive quantity, selling a non-material
            // entry, or selling a positive material quantity.
            if ((input.isKeyPressed(65536) || input.isKeyPressed(32) || input.isKeyPressed(131072)) && (
		(tabIndex == 0 && quantity > 0) || 
		(tabIndex == 1 && (subTabIndex != 2 || quantity > 0))))
                confirming = true;
            // Key 262144 leaves the list for the button row and clears the selection and the
            // totals.
            if (input.isKeyPressed(262144)) {
                focused = false;
                selectedIndex = 0;
                scrollOffset = 0;
                rowInCursor = 0;
                quantity = 0;
                totalBuyPrice = 0;
                totalSellPrice = 0;
            }
        } else if (!errorShown) {
            if (input.isKeyPressed(16384) || input.isKeyPressed(16)) {
                confirmChoice = 0;
            }
            if (input.isKeyPressed(32768) || input.isKeyPressed(64)) {
                confirmChoice = 1;
            }
            if (input.isKeyPressed(65536) || input.isKeyPressed(32) || input.isKeyPressed(131072)) {
                // Choice 0 performs the trade for the current tab and sub-list; choice 1 just
                // closes the dialog.
                if (confirmChoice == 0) 
			switch (tabIndex) {
		case 0:
			switch (subTabIndex) {
			case 0:
				// The gold check uses unit price times quantity, while the deduction below uses
				// totalBuyPrice, the same product computed by refreshData.
				if (shopItems[selectedIndex].cost * quantity > GameManager.getInstance().gold) {
					message = "金币不足!!";
					errorShown = true;
				} else {
					for (int i = 0; i < quantity; i++) {
						System.out.println("hahaha" + i);
						// Adds one item per unit; the material branch below passes the whole
						// quantity in one call instead.
						GameManager.getInstance().addItem(shopItems[selectedIndex].typeId, true);
					}
					GameManager.getInstance().gold -= totalBuyPrice;
					quantity = 0;
					totalBuyPrice = 0;
					confirming = false;
				}
			break;
			case 1:
				if (equipItems[selectedIndex].luckValue * quantity > GameManager.getInstance().gold) {
					message = "金币不足!!";
					errorShown = true;
				} else {
					for (int i = 0; i < quantity; i++) {
						GameManager.getInstance().addEquip(equipItems[selectedIndex].id, true);
					}
					GameManager.getInstance().gold -= totalBuyPrice;
					quantity = 0;
					totalBuyPrice = 0;
					confirming = false;
				}
			break;
			case 2:
				if (materialItems[selectedIndex].price * quantity > GameManager.getInstance().gold) {
					message = "金币不足!!";
					errorShown = true;
				} else {
					GameManager.getInstance().addMaterial(materialItems[selectedIndex].id, quantity,
							true);
					GameManager.getInstance().gold -= totalBuyPrice;
					quantity = 0;
					totalBuyPrice = 0;
					confirming = false;
				}
			break;
			}
		break;
		case 1:
			switch (subTabIndex) {
			case 0:
				// Selling an owned item is refused if any non-null equipped slot shares its typeId
				// while the owned entry is flagged equipped. The first match sets the error and
				// stops the loop.
				for (byte b = 0; b < GameManager.getInstance().equippedItems.length; b++) {
					// An item is blocked from sale when some equipped slot shares its typeId and
					// the owned entry is equipped.
					if (GameManager.getInstance().equippedItems[b] != null
							&& ((ItemData) GameManager.getInstance().ownedItems
									.elementAt(selectedIndex)).typeId == GameManager
									.getInstance().equippedItems[b].typeId
							&& ((ItemData) GameManager.getInstance().ownedItems
									.elementAt(selectedIndex)).equipped) {
						confirming = true;
						errorShown = true;
						message = "不能出售";
						break;
					}
				}
				if (!errorShown) {
					// The entry is removed whole, gold rises by totalSellPrice (cost/10), and the
					// cursor and cached text reset to the top of the list.
					GameManager.getInstance().ownedItems.removeElementAt(selectedIndex);
					GameManager.getInstance().gold += totalSellPrice;
					selectedIndex = 0;
					scrollOffset = 0;
					rowInCursor = 0;
					totalSellPrice = 0;
					quantity = 0;
					wrappedLines = null;
					selectedText = null;
					selectedName = null;
					scrollLine = 0;
					scrollPos = 0;
					confirming = false;
					// When the list becomes empty, focus returns to the button row and the frame's
					// update ends here, skipping the refresh check and the key-state clear.
					if (GameManager.getInstance().ownedItems.size() == 0) {
						focused = false;
						return;
					}
				}
			break;
			case 1:
				// Equipment counts as in use when an equipped slot has the same id and the owned
				// entry's level is not -1.
				for (byte b = 0; b < GameManager.getInstance().equippedEquips.length; b++) {
					if (GameManager.getInstance().equippedEquips[b] != null
							&& ((MenuItem) GameManager.getInstance().ownedEquips
									.elementAt(selectedIndex)).id == GameManager
									.getInstance().equippedEquips[b].id
							&& ((MenuItem) GameManager.getInstance().ownedEquips
									.elementAt(selectedIndex)).level != -1) {
						confirming = true;
						errorShown = true;
						message = "不能出售";
						break;
					}
				}
				if (!errorShown) {
					GameManager.getInstance().ownedEquips.removeElementAt(selectedIndex);
					GameManager.getInstance().gold += totalSellPrice;
					selectedIndex = 0;
					scrollOffset = 0;
					rowInCursor = 0;
					totalSellPrice = 0;
					quantity = 0;
					wrappedLines = null;
					selectedText = null;
					selectedName = null;
					scrollLine = 0;
					scrollPos = 0;
					confirming = false;
					if (GameManager.getInstance().ownedEquips.size() == 0) {
						focused = false;
						return;
					}
				}
			break;
			case 2:
				int ownedCount = ((ItemRecord) GameManager.getInstance().ownedMaterials
						.elementAt(selectedIndex)).stat1;
				// Materials of kind 6 cannot be sold at all.
				if (((ItemRecord) GameManager.getInstance().ownedMaterials.elementAt(selectedIndex)).kind == 6) {
					confirming = true;
					errorShown = true;
					message = "不能出售";
				} else {
					// A partial sale shrinks the stack and keeps the selection. Example: stack 5,
					// quantity 3 leaves 2. Selling the whole stack (5 of 5) falls through and
					// removes the entry.
					if (ownedCount - quantity > 0) {
						((ItemRecord) GameManager.getInstance().ownedMaterials.elementAt(selectedIndex)).stat1 -= quantity;
						GameManager.getInstance().gold += totalSellPrice;
						quantity = 0;
						totalSellPrice = 0;
						confirming = false;
						break;
					}
					GameManager.getInstance().ownedMaterials.removeElementAt(selectedIndex);
					GameManager.getInstance().gold += totalSellPrice;
					selectedIndex = 0;
					scrollOffset = 0;
					rowInCursor = 0;
					totalSellPrice = 0;
					quantity = 0;
					wrappedLines = null;
					selectedText = null;
					selectedName = null;
					scrollLine = 0;
					scrollPos = 0;
					confirming = false;
					if (GameManager.getInstance().ownedMaterials.size() == 0) {
						focused = false;
						return;
					}
				}
			break;
			}
		break;
	}
        	else if (confirmChoice == 1) 
                confirming = false;
            }
        } else if (input.isKeyPressed(65536) || input.isKeyPressed(32) || input.isKeyPressed(131072)) {
            errorShown = false;
            confirming = false;
        }
        // When the engine reports that text needs a refresh, the cached name, description and
        // wrapping are dropped, and refreshData rebuilds them.
        if (input.needsTextRefresh()) {
            wrappedLines = null;
            selectedName = null;
            selectedText = null;
        }
        GameEngine.clearKeyStates();
    }

    /**
     * Per-frame model step: advances the coin animation, recomputes itemCount, the cached text and
     * the trade total for the current tab and sub-list, and wraps the description. Any empty list
     * returns the cursor to the button row, and so does a missing buy array.
     */
    public final void refreshData() {
        int currentFrame = GameEngine.getInstance().getFrameCount();
        // Once the coin animation finishes, it restarts only on frames divisible by 50, which
        // leaves a pause between spins.
        if (this.coinAnim.isFinished(0)) {
            if (currentFrame % 50 == 0) {
                this.coinAnim.restart(0, 1);
            }
        } else {
            this.coinAnim.nextFrame(0);
        }
        switch (tabIndex) {
            case 0:
                switch (subTabIndex) {
                    case 0:
                        if (shopItems != null) {
                            itemCount = shopItems.length;
                            if (itemCount > 0) {
                                if (selectedName == null) {
                                    selectedName = shopItems[selectedIndex].name;
                                }
                                if (selectedText == null) {
                                    selectedText = new StringBuffer(String.valueOf(selectedName)).append(",")
                                            .append(shopItems[selectedIndex].description).toString();
                                }
                            }
                            // Buy total is recomputed every frame from the current quantity, so it
                            // always matches what the dialog would charge. An empty list drops the
                            // cursor back to the button row, as a missing one does.
                            if (itemCount > 0) totalBuyPrice = shopItems[selectedIndex].cost * quantity;
                            else focused = false;
                            break;
                        } else {
                            focused = false;
                            break;
                        }
                    case 1:
                        if (equipItems != null) {
                            itemCount = equipItems.length;
                            if (itemCount > 0) {
                                if (selectedName == null) {
                                    selectedName = equipItems[selectedIndex].name;
                                }
                                if (selectedText == null) {
                                    selectedText = new StringBuffer(String.valueOf(selectedName)).append(",")
                                            .append(equipItems[selectedIndex].description).toString();
                                }
                            }
                            if (itemCount > 0) totalBuyPrice = equipItems[selectedIndex].luckValue * quantity;
                            else focused = false;
                            break;
                        } else {
                            focused = false;
                            break;
                        }
                    case 2:
                        if (materialItems != null) {
                            itemCount = materialItems.length;
                            if (itemCount > 0) {
                                if (selectedName == null) {
                                    selectedName = materialItems[selectedIndex].title;
                                }
                                if (selectedText == null) {
                                    selectedText = new StringBuffer(String.valueOf(selectedName)).append(",")
                                            .append(materialItems[selectedIndex].description).toString();
                                }
                            }
                            if (itemCount > 0) totalBuyPrice = materialItems[selectedIndex].price * quantity;
                            else focused = false;
                            break;
                        } else {
                            focused = false;
                            break;
                        }
                }
                break;
            case 1:
                switch (subTabIndex) {
                    case 0:
                        itemCount = GameManager.getInstance().ownedItems.size();
                        if (itemCount > 0) {
                            if (selectedName == null) {
                                selectedName = ((ItemData) GameManager.getInstance().ownedItems.elementAt(selectedIndex)).name;
                            }
                            if (selectedText == null) {
                                selectedText = new StringBuffer(String.valueOf(selectedName)).append(",")
                                        .append(((ItemData) GameManager.getInstance().ownedItems.elementAt(selectedIndex)).description)
                                        .toString();
                            }
                            // Sell value is a tenth of the cost using integer division, so a cost
                            // of 95 sells for 9 and costs under 10 sell for 0.
                            totalSellPrice = ((ItemData) GameManager.getInstance().ownedItems.elementAt(selectedIndex)).cost / 10;
                            break;
                        } else {
                            focused = false;
                            break;
                        }
                    case 1:
                        itemCount = GameManager.getInstance().ownedEquips.size();
                        if (itemCount > 0) {
                            if (selectedName == null) {
                                selectedName = ((MenuItem) GameManager.getInstance().ownedEquips.elementAt(selectedIndex)).name;
                            }
                            if (selectedText == null) {
                                selectedText = new StringBuffer(String.valueOf(selectedName)).append(",")
                                        .append(((MenuItem) GameManager.getInstance().ownedEquips.elementAt(selectedIndex)).description)
                                        .toString();
                            }
                            totalSellPrice = ((MenuItem) GameManager.getInstance().ownedEquips.elementAt(selectedIndex)).luckValue / 10;
                            break;
                        } else {
                            focused = false;
                            break;
                        }
                    case 2:
                        itemCount = GameManager.getInstance().ownedMaterials.size();
                        if (itemCount > 0) {
                            if (selectedName == null) {
                                selectedName = ((ItemRecord) GameManager.getInstance().ownedMaterials.elementAt(selectedIndex)).title;
                            }
                            if (selectedText == null) {
                                selectedText = new StringBuffer(String.valueOf(selectedName)).append(",")
                                        .append(((ItemRecord) GameManager.getInstance().ownedMaterials.elementAt(selectedIndex)).description)
                                        .toString();
                            }
                            // Material sell value is divided before the quantity is applied.
                            // Example: price 25, quantity 3 gives 25/10=2, then 2*3=6.
                            totalSellPrice = ((ItemRecord) GameManager.getInstance().ownedMaterials.elementAt(selectedIndex)).price / 10 * quantity;
                            break;
                        } else {
                            focused = false;
                            break;
                        }
                }
                break;
        }
        // Text box width is the 320-pixel screen minus four widths of the sample glyph; the wrap
        // below runs only when wrappedLines was cleared.
        int textWidth = 320 - 4 * GraphicsUtil.font.stringWidth("\u54c8");
        if (wrappedLines == null) {
            wrappedLines = GraphicsUtil.wrapText(selectedText, textWidth);
        }
    }
	/**
	 * Draws the whole scene in layers: outer frame, tab header, button row, list frames,
	 * description, list rows, coin and gold, dialog, trade total and soft-key bar. Later layers
	 * paint over earlier ones.
	 */
	public final void render(Graphics gfx) 
	{
		lineY = 10;
		GameManager.getInstance();
 		GameManager.drawFrame(gfx, cornerImage2, cornerImage2, frameLineImage, false,0,0, 320, 240, 1, 2, 8, 806761, 34443);
 		int sx=0,sy=0,segmentCount,ty,imgHT,imgW;
 		imgW=menvBarImage.getWidth();
 		// The header image is split into three equal horizontal strips; the first two are drawn as
 		// the two tab labels.
 		imgHT=menvBarImage.getHeight()/3;
 		gfx.setColor(0xffff);
 		if(tabIndex==0)
 		{
 			// The highlight goes behind whichever label is active: the right-aligned one ending at
 			// x 155 for tab 0, or the left-aligned one starting at 165 for tab 1, padded by 3
 			// pixels on every side.
 			gfx.fillRoundRect(155-menvBarImage.getWidth()-3, lineY-3, menvBarImage.getWidth()+6, menvBarImage.getHeight()/3+6, 8, 8);
 		}
 		else if(tabIndex==1)
 		{
 			gfx.fillRoundRect(165-3, lineY-3, menvBarImage.getWidth()+6, menvBarImage.getHeight()/3+6, 8, 8);
 		}
 		GraphicsUtil.drawRegion(gfx, menvBarImage, sx,sy, imgW,imgHT,0, 155, lineY, Graphics.TOP|Graphics.RIGHT);
 		GraphicsUtil.drawRegion(gfx, menvBarImage, sx,sy+imgHT, imgW,imgHT,0, 165, lineY, Graphics.TOP|Graphics.LEFT);
 		ty=lineY+imgHT+10;
 		int focusColor,copy;
 		copy=0;
 		// In button mode the focus frame changes colour and the side arrows blink outward by
 		// blinkOffset.
 		if(active&&!(focused))
 		{
 			focusColor=0xffff;
 			copy=blinkOffset();
 		}
 		else
 			focusColor=806761;
 		GameManager.getInstance();
 		// The focus frame sits 3 pixels outside the 20-pixel-wide icon at x 48+30*buttonFocus.
 		GameManager.drawFrame(gfx, cornerImage1, cornerImage1, null, true, 48+30*buttonFocus-3, ty-3, 26, 26, 1, 1, 1, focusColor, 34443);
 		GraphicsUtil.drawImage(gfx, arrowImage1, 33-copy, ty+3, Graphics.TOP|Graphics.LEFT);
 		GraphicsUtil.drawRegion(gfx, arrowImage1, 0,0,arrowImage1.getWidth(),arrowImage1.getHeight(),2, 143+copy, ty+3, Graphics.TOP|Graphics.RIGHT);

 		for(byte i=0;i<3;i++)
 		{
 			if(i<3)
 				GraphicsUtil.drawRegion(gfx, battleMenuImage, 0,0+200+18*i, 20,18, 0, 48+i*30, ty, Graphics.TOP|Graphics.LEFT);
       	}
 		// Subtraction binds before the shift, so a 8-pixel corner gives (152>>2)+1 = 39 segments
 		// per side of the divider.
 		segmentCount=(160-cornerImage1.getWidth()>>2)+1;
 		int listY=lineY+imgHT+30;
 		int rowHT=26;
 		if (itemCount > 0 && focused) 
        {
		gfx.setColor(0xffff);
		// The highlight sits 2 pixels above the list row the cursor is on and is drawn before the
		// row frames.
		gfx.fillRoundRect(8,listY-2+rowInCursor*rowHT,304,29,8,8);
 		}
 		for(byte k=0;k<LIST_ROWS;k++){
 		GameManager.getInstance();
		GameManager.drawFrame(gfx, cornerImage1, cornerImage1, null, true, 10, listY+rowHT*k, 300,(rowHT-1), 1, 1, 1, 806761, 34443);
 	
 		}
 		// Divider y is just below the three list rows; the description text and the coin and gold
 		// readouts are placed relative to it.
 		ty=listY+(LIST_ROWS+1)*rowHT-10;
 		for(int m=0;m<segmentCount;m++)
 		{
 			GraphicsUtil.drawRegion(gfx, frameLineImage, 0, 0, frameLineImage.getWidth(),frameLineImage.getHeight(),3, cornerImage1.getWidth()+m*frameLineImage.getWidth(), ty, Graphics.TOP|Graphics.LEFT);
 			GraphicsUtil.drawRegion(gfx, frameLineImage, 0, 0, frameLineImage.getWidth(),frameLineImage.getHeight(),3, 320-cornerImage1.getWidth()-m*frameLineImage.getWidth(), ty, Graphics.TOP|Graphics.RIGHT);
 		}
 		
         // With no wrapped text, a placeholder message chosen by tab is drawn instead.
         if (wrappedLines != null) {
    		drawScrollingText(gfx, wrappedLines, GraphicsUtil.font.stringWidth("\u54c8\u54c8"), ty+5, 320-GraphicsUtil.font.stringWidth("\u54c8\u54c8\u54c8\u54c8"), 1, 10, 0xffffff);
         }
        	else
        	{
        		switch(tabIndex){
        		case 0:
        			GraphicsUtil.drawOutlinedString(gfx, "物品售罄", 160, ty+15, 0xff0000, 0xffffff, Graphics.TOP|Graphics.HCENTER);
        			GraphicsUtil.drawOutlinedString(gfx, "无", 160, ty+15, 0xff0000, 0xffffff, Graphics.TOP|Graphics.HCENTER);
        			
        		break;
        		case 1:
        			GraphicsUtil.drawOutlinedString(gfx, "无", 160, ty+15, 0xff0000, 0xffffff, Graphics.TOP|Graphics.HCENTER);
        			
        		break;
        		}
        	}
 		copy=LIST_ROWS;
 		rowHT=26;
 		int ox=25;
 		if(itemCount>0)
 		{
        	gfx.setColor(0xffffff);
			String itemName=null;
			int yy=listY+2;
			// i walks from scrollOffset and k counts drawn rows, so only entries
			// scrollOffset..scrollOffset+2 are drawn. itemName keeps its last value if a list is
			// null.
			for(int i=scrollOffset,k=0;i<itemCount;i++)
			{
				if(tabIndex==0)
					switch(subTabIndex){
					case 0:
						if(shopItems!=null)
							itemName=shopItems[i].name;
					break;
					case 1:
						if(equipItems!=null)
							itemName=equipItems[i].name;
					break;
					case 2:
						if(materialItems!=null)
							itemName=materialItems[i].title;
					break;
				}
			else if(tabIndex==1)
				switch(subTabIndex){
					case 0:
					if(GameManager.getInstance().ownedItems.size()>0)
						itemName=((ItemData)GameManager.getInstance().ownedItems.elementAt(i)).name;
					break;
					case 1:
						if(GameManager.getInstance().ownedEquips.size()>0)
							itemName=((MenuItem)GameManager.getInstance().ownedEquips.elementAt(i)).name;
					break;
					case 2:
						if(GameManager.getInstance().ownedMaterials.size()>0)
							itemName=((ItemRecord)GameManager.getInstance().ownedMaterials.elementAt(i)).title;
					break;
				}
				if(itemName!=null&&i<scrollOffset+copy&&k<copy){
					gfx.drawString(itemName,ox,yy+k*rowHT,Graphics.LEFT|Graphics.TOP);
					if(tabIndex==1){
						switch(subTabIndex){
							case 0:
								// On the sell item list, each party member whose equipped slot
								// matches this entry's typeId (with the entry flagged equipped)
								// gets that member's tab icon drawn beside the name.
								for(byte j=0;j<GameManager.party.length;j++)
								{
									if(GameManager.getInstance().equippedItems[GameManager.party[j].memberIndex]!=null)
										if(((ItemData)GameManager.getInstance().ownedItems.elementAt(i)).typeId==GameManager.getInstance().equippedItems[GameManager.party[j].memberIndex].typeId)
											if(((ItemData)GameManager.getInstance().ownedItems.elementAt(i)).equipped)
												GraphicsUtil.drawImage(gfx, tabImages[GameManager.party[j].memberIndex], 110+15, yy+k*rowHT, Graphics.TOP|Graphics.RIGHT);
								}
							break;
							case 1:
								for(byte j=0;j<GameManager.party.length;j++)
								{
									// An owned equipment entry whose level is not -1 shows the tab
									// icon indexed by that level.
									if(((MenuItem)GameManager.getInstance().ownedEquips.elementAt(i)).level!=-1)
									{
										GraphicsUtil.drawImage(gfx, tabImages[((MenuItem)GameManager.getInstance().ownedEquips.elementAt(i)).level], 110+15, yy+k*rowHT, Graphics.TOP|Graphics.RIGHT);
									}
								}
							break;
						}
					}
				}
				k=k+1;
			}
			
			gfx.setColor(255);
			if(selectedName!=null)
			{
				// Redraws the selected name over its row in a second colour so it stands out from
				// the plain list text.
				gfx.drawString(selectedName,ox,yy+rowHT*rowInCursor,Graphics.LEFT|Graphics.TOP);
             	// Offset from the left arrow to the quantity centre: arrow height plus half of the
             	// space left in a 30-pixel slot.
             	copy=arrowImage2.getHeight()+(30-arrowImage2.getHeight()>>1);
			switch(tabIndex){
			case 0:
					GraphicsUtil.drawRegion(gfx, arrowImage2, 0, 0, arrowImage2.getWidth(),arrowImage2.getHeight(),4, 115-blinkOffset(),yy+rowHT*rowInCursor+3, Graphics.LEFT|Graphics.TOP);
					GraphicsUtil.drawNumber(gfx,quantity,115+copy,yy+rowHT*rowInCursor+7,nmImage, 6,6,Graphics.HCENTER);
					GraphicsUtil.drawRegion(gfx, arrowImage2, 0, 0, arrowImage2.getWidth(),arrowImage2.getHeight(),7, 145+blinkOffset(),yy+rowHT*rowInCursor+3, Graphics.LEFT|Graphics.TOP);
				
			break;
			case 1 :
              	if(subTabIndex==2){
					// On the material sell list, the stack that would remain (stat1 minus
					// quantity) is shown to the left of the quantity spinner.
					GraphicsUtil.drawNumber(gfx,((ItemRecord)GameManager.getInstance().ownedMaterials.elementAt(selectedIndex)).stat1-quantity, 105,yy+rowHT*rowInCursor+7,nmImage, 6,6, Graphics.TOP|Graphics.RIGHT);
					GraphicsUtil.drawRegion(gfx, arrowImage2, 0, 0, arrowImage2.getWidth(),arrowImage2.getHeight(),4, 115,yy+rowHT*rowInCursor+3, Graphics.LEFT|Graphics.TOP);
					GraphicsUtil.drawNumber(gfx,quantity, 115+copy,yy+rowHT*rowInCursor+7,nmImage, 6,6, Graphics.HCENTER);
					GraphicsUtil.drawRegion(gfx, arrowImage2, 0, 0, arrowImage2.getWidth(),arrowImage2.getHeight(),7, 145,yy+rowHT*rowInCursor+3, Graphics.LEFT|Graphics.TOP);
					
				}
             	else
            	{
            		int arrowShift=0;
					if(focused)arrowShift=blinkOffset();
            		GraphicsUtil.drawImage(gfx, arrowImage1, arrowShift+125, yy+rowHT*rowInCursor+3, Graphics.LEFT|Graphics.TOP);
            	}
				break;
			}
			}
 		}
 		// The coin animation and the gold total sit just above the divider on the left, and the
 		// trade total mirrors them on the right.
 		coinAnim.draw(gfx,0,20,ty-3,false);
 		GraphicsUtil.drawNumber(gfx, GameManager.getInstance().gold,55,ty-12,nmSmallImage, 8, 6, Graphics.HCENTER);
	    
 		
        if(confirming)
        {
        	String confirmMessage=null;
        	switch(tabIndex){
        	case 0:
         			confirmMessage="是否购买？";
        	break;
        	case 1:
        			confirmMessage="是否出售？";
        	break;
        	
        	}
      		// An error draws the stored message with flag true in place of the yes/no prompt;
      		// otherwise the prompt shows the current confirmChoice.
      		if(errorShown)
      		{
      			GameManager.getInstance();
      			GameManager.drawDialog(gfx,this.message,0,30, 320,80,0,true,  cornerImage2, frameLineImage, arrowImage1);
      		}
    		else
    		{
    			GameManager.getInstance();
        		GameManager.drawDialog(gfx,confirmMessage,0,30, 320,80, confirmChoice, false,  cornerImage2, frameLineImage, arrowImage1);
    		}
        }
        		// The right-hand number is totalBuyPrice on tab 0 and totalSellPrice on tab 1, as
        		// computed by the last refreshData.
        		int tradePrice=0;
            	switch(tabIndex)
            	{
            	case 0:
            			tradePrice=totalBuyPrice;
            	break;
            	case 1:
            			tradePrice=totalSellPrice;
            	break;
            	    		
            	}
            				GraphicsUtil.drawNumber(gfx,tradePrice, 253,ty-12,nmSmallImage, 8, 6, Graphics.HCENTER);
            				// Soft-key icons are shifted by 3 pixels while their keys read as
            				// pressed, before update clears the key states.
            				drawBar(gfx,input.isKeyPressed(262144)?3:0,input.isKeyPressed(131072)?3:0);
	}
	/**
	 * Alternates between 3 and 0 on even and odd frames, giving the blinking shift used by arrows
	 * and focus cues.
	 */
	private static int blinkOffset() {
		return GameEngine.getInstance().getFrameCount() % 2 == 0 ? 3 : 0;
	}
	// Draws the description lines clipped to a box; after a pause the text scrolls up one line at a time.
	private void drawScrollingText(Graphics gfx, String[] lines, int x, int y, int width, int visibleLines, int delay, int color)
	{
		// Clips to visibleLines rows so the lines scrolling upward stay inside the box.
		gfx.setClip(x, y, width, visibleLines * GraphicsUtil.lineHeight);
		// Scrolling runs only when there are more lines than fit. After delay frames it moves up
		// one pixel on every frame where the timer is a multiple of 3, until a whole lineHeight
		// has passed.
		if (visibleLines < lines.length) {
			scrollTimer++;
			if (!scrolling) {
				if (scrollTimer >= delay) {
					scrolling = true;
				}
			} else {
				if (scrollTimer % 3 == 0) {
					scrollPos++;
				}
				if (scrollPos >= GraphicsUtil.lineHeight) {
					scrolling = false;
					scrollLine++;
					scrollPos = 0;
					scrollTimer = 0;
					// After the last line has scrolled off, it starts again from the first line.
					if (scrollLine == lines.length) {
						scrollLine = 0;
					}
				}
			}
		}
		gfx.setColor(color);
		for (int i = scrollLine; i < lines.length; i++) {
			gfx.drawString(lines[i], x, y + GraphicsUtil.lineHeight * (i - scrollLine) - scrollPos, Graphics.TOP|Graphics.LEFT);
		}
		gfx.setColor(0xffffff);
		// Restores white and the full 320x240 clip, which the rest of the scene relies on.
		gfx.setClip(0, 0, 320, 240);
	}
	// Soft-key icons at the bottom corners; a pressed key shifts its icon by the given offset.
	private void drawBar(Graphics gfx,int rightOffset,int leftOffset)
	{
 		int sx=0,imgHT,imgW,ty=231;
 		imgW=menvImage.getWidth();
 		// menvImage is split into five equal strips; strips 2 and 3 are the left and right
 		// soft-key icons.
 		imgHT=menvImage.getHeight()/5;
 		// The left icon shifts left and down by leftOffset; the right icon shifts right and down
 		// by rightOffset.
 		GraphicsUtil.drawRegion(gfx, menvImage, sx,2*imgHT, imgW,imgHT,0, 14-leftOffset, ty+leftOffset, Graphics.BOTTOM|Graphics.LEFT);
 		GraphicsUtil.drawRegion(gfx, menvImage, sx,3*imgHT, imgW,imgHT,0, 306-imgW+rightOffset, ty+rightOffset, Graphics.BOTTOM|Graphics.LEFT);
	}
}
