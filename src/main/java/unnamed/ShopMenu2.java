/*
 * Runs a shop screen with two tabs: the shop's stock (tab 0) and the player's bag (tab 1). Both
 * tabs are shown through one flat items Vector, filled in the order weapons, equipment,
 * accessories, consumables. The four count fields mark where each kind starts, so a cursor index
 * maps back to a record type. update handles keys as a three-state machine (tab row, item list,
 * action popup) and buys or sells. updateSelection recomputes itemCount and the selected item's
 * name, description, icon and price, and paint draws from that shared state. itemCount is assigned
 * only in updateSelection, so the list bounds used by update and paint come from its last run.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopMenu2
{
    //分类标签底图
    private Image cellImage, selectImage;
    //分类标签
    private Image tabImage, labelImage;
    //操作提示
    private Image buttonImage, numberImage;
    //图标
    private Image weaponIcons, equipIcons, itemIcons, accessoryIcons, moneyImage;
    /**
     * Only entries 0, 1, 2 and 4 are read in init, for the weapon, equipment, consumable and
     * accessory icon sheets.
     */
    private String[] iconNames;
    //信息显示窗口
    private int visibleRows = 4;
    private PanelRenderer listPanel;
    
    public int shopId;
    /*
     * 界面当前状态
     * 0  第一层面板
     * 1  第二层面板
     * 2  第二层面板按钮菜单滚动（购买、出售、返回）
     */
    private byte state;
    /**
     * Changing tab rebuilds items and all four counts, either from the shop arrays or from the bag
     * Vectors.
     */
    private byte tab;//0 商品分类    1背包分类
    /**
     * Indexed by the values stored in actions: 0 is buy, 1 is sell, 2 is back.
     */
    private String[] actionLabels = { "购买", "出售", "返回" };
    /**
     * The two popup entries, as indexes into actionLabels, filled when the popup opens: buy and
     * back on tab 0, sell and back on tab 1.
     */
    private byte[] actions = new byte[2];    
    /**
     * Position inside actions, not inside actionLabels.
     */
    private byte actionIndex;    //操作下标索引
    private byte currentAction;
    /**
     * scrollOffset is the items index shown on the top row, cursor is the absolute items index,
     * and cursorRow is the cursor's row on screen. Navigation keeps cursor equal to scrollOffset +
     * cursorRow.
     */
    private int scrollOffset;
    private byte cursor;
    private byte cursorRow;
    
    /**
     * Sum of the four kind counts, written only by updateSelection.
     */
    private int itemCount; //商品信息
    /**
     * itemName, itemDesc and descLines are a cache for the selected item. update sets all three to
     * null whenever a key is pressed, and updateSelection refills them on its next run.
     */
    private String itemName;
    private String itemDesc;
    private char[][] descLines;
    private Image itemIcon;
    /**
     * Column in an icon sheet whose icons are 18 pixels wide, so the source x is itemIconIndex *
     * 18.
     */
    private int itemIconIndex;
    /**
     * Boundaries inside items: weapons fill [0, weaponCount), then equipment, then accessories,
     * then consumables. With 3, 2, 1 and 4, indexes 0-2 are weapons, 3-4 equipment, 5 an accessory
     * and 6-9 consumables.
     */
    private int weaponCount, equipCount, consumableCount, accessoryCount; //商品数量
    /**
     * Full record price on tab 0 and a tenth of it on tab 1, set by updateSelection. It is both
     * charged when buying and credited when selling.
     */
    private int price;
    /**
     * While showMessage is true, each updateSelection call raises messageTimer. The call that
     * finds it at 10 hides the message, so the message lasts 11 calls.
     */
    private boolean showMessage;
    private int messageTimer;
    
    private String message;

    private GameLoop keyInput = GameLoop.getInstance();
    private GameState gameData = GameState.getInstance();
    private ColorTextRenderer textWrapper;
    /**
     * Supplies the frame slices (kuang1Slices, kuang2Slices, kuang3Slices) that paint draws. It is
     * set to null on exit.
     */
    private MainMenu infoPanel;
    /**
     * Mixes Item, RecordData2, RecordData and ItemRecord entries. Each access casts by position
     * against the count boundaries, so the fill order must match those ranges.
     */
    private Vector items = new Vector();

    /**
     * Size of the list background passed to drawPanel.
     */
    private int panelWidth = 164, panelHeight = 184;

    /**
     * items was just created by its field initializer, so it is empty here and the message prints.
     */
    public ShopMenu2()
    {
        if (items.isEmpty())
        {
            System.out.println("empty");
        }
    }
    
    /*初始化商店数据*/
    public void init() {
         
        cellImage = GameUtil.loadImage("/sys/menuElements/bq_1.ps");
        selectImage = GameUtil.loadImage("/sys/menuElements/bq_2.ps");        
        tabImage = GameUtil.loadImage("/sys/menuElements/zi_1.ps");
        labelImage = GameUtil.loadImage("/sys/menuElements/zi_2.ps");        
        buttonImage = GameUtil.loadImage("/sys/menuElements/anniu_1.ps");   
        numberImage = GameUtil.loadImage("/sys/menuElements/number_1.ps");
       
        //初始化背包商品ICON图片 
        iconNames = GameState.getInstance().loadIconNames();
        String imgPath = "/sys/menuElements/";
        weaponIcons = GameUtil.loadImage(imgPath+iconNames[0]);
        equipIcons = GameUtil.loadImage(imgPath+iconNames[1]);
        itemIcons = GameUtil.loadImage(imgPath+iconNames[2]);
        accessoryIcons = GameUtil.loadImage(imgPath+iconNames[4]);
        moneyImage = GameUtil.loadImage("/sys/menuElements/money.ps");

        // items is still empty at this point, so buildItemList adds to it without clearing it
        // first.
        buildItemList();        
        infoPanel = new MainMenu();
        //页面框面板
        listPanel = new PanelRenderer();        
        textWrapper = new ColorTextRenderer();  
        
        keyInput.sceneReady = true;
    }

    /**
     * Zeroes the four counts and treats a null shop array as a count of 0. It then appends every
     * entry to items without clearing the Vector, so callers must empty items first or entries are
     * listed twice.
     */
    private void buildItemList()
    {
        weaponCount = equipCount = accessoryCount = consumableCount = 0;
        if(GameState.getInstance().shopWeapons!=null)
        {
            weaponCount = GameState.getInstance().shopWeapons.length;
            System.out.println("weaponNum" + weaponCount);
        }
        if(GameState.getInstance().shopEquipments!=null)
        {
            equipCount = GameState.getInstance().shopEquipments.length;
            System.out.println("equipNum"+equipCount);
        }
        if(GameState.getInstance().shopItems!=null)
        {
            consumableCount = GameState.getInstance().shopItems.length;
            System.out.println("itemNum" + consumableCount);
        }
        if (GameState.getInstance().shopAccessories != null) {
            accessoryCount = GameState.getInstance().shopAccessories.length;
            System.out.println("accessoriesNum" + accessoryCount);
        }
        // Accessories are appended before consumables. Every range check in update,
        // updateSelection and paint depends on this order.
        for (int i = 0;i<weaponCount; i++)
        {
            items.addElement(GameState.getInstance().shopWeapons[i]);
        }
        for (int i = 0; i < equipCount; i++)
        {
            items.addElement(GameState.getInstance().shopEquipments[i]);
        }
        for (int i = 0; i < accessoryCount; i++) {
            items.addElement(GameState.getInstance().shopAccessories[i]);
        }
        for (int i = 0; i < consumableCount; i++)
        {
            items.addElement(GameState.getInstance().shopItems[i]);
        }   
    }

    /* 游戏商店界面控件更新*/
    public final void update()
    {
        switch (state)
        {
            // Right soft key leaves the shop: it clears the shop flags, drops images, empties
            // items, clears the shop data and releases panel images. The rest of case 0 still runs
            // in the same call.
            case 0:
                //界面返回（退出界面）
                if (keyInput.isKeyHeld(GameLoop.KEY_RSOFT))
                {                    
                    gameData.shopOpen = false;
                    gameData.stage.state = 0;
                    infoPanel = null;
                    cellImage = selectImage=tabImage = null;
                    items.removeAllElements();
                    GameState.getInstance().clearShop();
                    listPanel.releaseImages();                    
                    GameUtil.resetState();
                }
                //商品分类标签（0 商品分类    1背包分类）切换
                if (keyInput.isKeyHeld(GameLoop.KEY_LEFT) || keyInput.isKeyHeld(GameLoop.KEY_NUM4))//键盘或者触屏左
                {                    
                    // The list is rebuilt only when the tab actually changes. The items are
                    // removed before buildItemList appends, so entries are not doubled.
                    if (tab != 0) {
                        items.removeAllElements();
                        buildItemList();
                        tab = 0;                        
                    }                    
                }                
                if (keyInput.isKeyHeld(GameLoop.KEY_RIGHT) || keyInput.isKeyHeld(GameLoop.KEY_NUM6))//键盘或者触屏右
                {                    
                    // Copies the bag Vectors into items in the same kind order as the shop list.
                    // The four checks against 0 give the same counts as reading the sizes
                    // directly. The entries are the same objects held by the bags, so selling that
                    // lowers a bag entry's count also changes what the list shows.
                    if (tab != 1) {
                        items.removeAllElements();
                        weaponCount = 0;
                        equipCount = 0;
                        accessoryCount = 0;
                        consumableCount = 0;
                        if(gameData.weaponBag.size()>0)
                        {
                            weaponCount = gameData.weaponBag.size();
                        }
                        if(gameData.equipBag.size()>0)
                        {
                            equipCount = gameData.equipBag.size();
                        }
                        if (gameData.accessoryBag.size() > 0) {
                            accessoryCount = gameData.accessoryBag.size();
                        }
                        if(gameData.itemBag.size()>0)
                        {
                            consumableCount = gameData.itemBag.size();
                        }                        
                        //背包列表加载数据
                        for(int i =0;i<weaponCount;i++)
                        {
                            items.addElement(gameData.weaponBag.elementAt(i));
                        }
                        for (int i = 0; i < equipCount; i++) {
                            items.addElement(gameData.equipBag.elementAt(i));
                        }
                        for (int i = 0; i < accessoryCount; i++) {
                            items.addElement(gameData.accessoryBag.elementAt(i));
                        }
                        for(int i =0;i<consumableCount;i++)
                        {
                            items.addElement(gameData.itemBag.elementAt(i));
                        }                        
                        tab = 1;
                    }                 
                }
                //开始调用第一层选择列表
                if (keyInput.isKeyHeld(GameLoop.KEY_DOWN)|| keyInput.isKeyHeld(GameLoop.KEY_NUM8)) state = 1;
                
                break;
            case 1: //第二层列表面板
                //上下滚动调节列表数据
                if (keyInput.isKeyHeld(GameLoop.KEY_RSOFT)) {
                    //返回本层，选择列表
                    state = 0;
                    cursor = 0;
                    scrollOffset = cursorRow = 0;
                }
                //上（键盘，按键）
                    if (keyInput.isKeyHeld(GameLoop.KEY_UP) || keyInput.isKeyHeld(GameLoop.KEY_NUM2))                
                    {
                        // Moves the highlight up a row until cursorRow is 0, then scrolls instead.
                        // From cursor 0 the cursor wraps to the last item: with 10 items and 4
                        // rows it becomes cursor 9, scrollOffset 6, cursorRow 3; with 3 items it
                        // becomes cursor 2, offset 0, row 2.
                        if (cursor > 0)
                        {
                            cursor--;
                            if (cursorRow > 0) cursorRow--;
                            else{
                                cursorRow = 0;
                                if (scrollOffset > 0) scrollOffset--;
                            }                            
                        } else {                            
                            if (itemCount < visibleRows) {
                                cursor = (byte) (itemCount - 1);
                                scrollOffset = 0;
                                cursorRow = (byte) (itemCount - 1);
                            } else {
                                cursor = (byte) (itemCount - 1);
                                scrollOffset = (byte) ((itemCount - 1) - (visibleRows - 1));
                                cursorRow = (byte) (visibleRows - 1);
                            }
                        }
                    }
                    //下(键盘,按键)
                    if (keyInput.isKeyHeld(GameLoop.KEY_DOWN) || keyInput.isKeyHeld(GameLoop.KEY_NUM8))                
                    {
                        // Moves the highlight down until the bottom row, then scrolls. With 10
                        // items, cursor 3 on row 3 at offset 0 becomes cursor 4, offset 1, row 3.
                        // From the last item it wraps to cursor 0 at the top.
                        if (cursor < (itemCount - 1)) {
                            cursor++;
                            if (cursorRow < (visibleRows - 1)) cursorRow++;
                            else{
                                cursorRow = (byte) (visibleRows - 1);
                                if ((cursor > (visibleRows - 1)) && (scrollOffset < (itemCount - visibleRows))) scrollOffset++;
                            }                            
                        }
                        else{
                            cursor = 0;
                            scrollOffset = 0;
                            cursorRow = 0;
                        }
                    }
                //打开操作选择，采用按钮（空格，回车，触屏选择）
                if (keyInput.isKeyHeld(GameLoop.KEY_RIGHT) || keyInput.isKeyHeld(GameLoop.KEY_NUM6) ||                                
                    keyInput.isKeyHeld(GameLoop.KEY_FIRE) || keyInput.isKeyHeld(GameLoop.KEY_NUM5) || keyInput.isKeyHeld(131072))
                {
                    switch (tab)
                    {
                        case 0:
                            //出现操作项
                            actions[0] = 0;//购买
                            actions[1] = 2;//返回
                            break;
                        case 1:
                            actions[0] = 1;//出售
                            actions[1] = 2;//返回
                            break;
                    }
                    //选择动作菜单
                    state = 2;
                }
                break;
            case 2:
                // Left, or the right soft key, closes the popup back to the list and resets
                // actionIndex. Up and down wrap between the two entries.
                if (keyInput.isKeyHeld(GameLoop.KEY_RSOFT)|| keyInput.isKeyHeld(GameLoop.KEY_LEFT) || keyInput.isKeyHeld(GameLoop.KEY_NUM4))//键盘或者触屏左
                {
                    state = 1;
                    actionIndex = 0;
                }
                //上（键盘,触屏）
                if (keyInput.isKeyHeld(GameLoop.KEY_UP) || keyInput.isKeyHeld(GameLoop.KEY_NUM2))                
                {
                    if (actionIndex > 0)
                    {
                        actionIndex--;
                    } else {
                        actionIndex = (byte) (actions.length - 1);
                    }
                }
                //下（键盘，触屏）
                if (keyInput.isKeyHeld(GameLoop.KEY_DOWN) || keyInput.isKeyHeld(GameLoop.KEY_NUM8))                
                {
                    if (actionIndex < (actions.length - 1))
                    {
                        actionIndex++;
                    } else
                    {
                        actionIndex = 0;
                    }
                }
                //选择操作
                if (keyInput.isKeyHeld(GameLoop.KEY_FIRE) || keyInput.isKeyHeld(GameLoop.KEY_NUM5) ||
                    keyInput.isKeyHeld(131072))                
                {
                    // Turns the popup position into an action code (0 buy, 1 sell, 2 back) before
                    // dispatching on the tab.
                    currentAction = actions[actionIndex];
                    switch (tab)
                    {
                        case 0:
                            switch (currentAction)
                            {
                                case 0://购买       
                                    // Gold must be strictly greater than price, so with gold 100
                                    // and price 100 the buy is refused. The message is shown and
                                    // state stays 2, so the popup remains open.
                                    if (gameData.gold > price) {
                                        if (itemCount > 0) 
                                        {
                                            //购买商品
                                            if (cursor < weaponCount) 
                                            {
                                                gameData.addWeapon(((Item)items.elementAt(cursor)).id, 1, true);
                                            }
                                            if (cursor >= weaponCount && cursor <(equipCount+weaponCount)) 
                                            {
                                                gameData.addEquipment(((RecordData2)items.elementAt(cursor)).id, 1, true);
                                            }
                                            if (cursor >= (equipCount+weaponCount) && cursor <(accessoryCount+equipCount+weaponCount)) 
                                            {
                                                gameData.addAccessory(((RecordData)items.elementAt(cursor)).id, 1, true);
                                            }
                                            if (cursor >= (accessoryCount+equipCount+weaponCount) && cursor <(consumableCount+accessoryCount+equipCount+weaponCount))
                                            {
                                                gameData.addItem(((ItemRecord)items.elementAt(cursor)).id, 1, true);
                                            }
                                        }
                                        //付账
                                        gameData.gold -= price;
                                        //返回第二层  
                                        state = 1;
                                    } else {
                                        showMessage = true;
                                        message = "金币不够";
                                    }
                                    break;
                                case 2://返回
                                    // actionIndex is reset only on back, so after a buy the popup
                                    // reopens on the same entry.
                                    actionIndex = 0;
                                    //返回第二层
                                    state = 1;
                                    break;
                            }
                            break;
                        case 1:
                             // Only the sell action does anything here. Picking back skips this
                             // block and falls through to returning to the list state.
                             if (itemCount > 0 && currentAction == 1) 
                             {
                                // Finds the bag entry whose id matches the selected weapon and
                                // credits price, a tenth of the record price. It lowers a stack
                                // above 1; otherwise it removes the entry from items and the bag
                                // and refreshes weaponCount from the bag size.
                                if (cursor < weaponCount)
                                {
                                    int id = ((Item)items.elementAt(cursor)).id;
                                    for(int i = 0;i<GameState.getInstance().weaponBag.size();i++)
                                    {
                                        if(id == ((Item)GameState.getInstance().weaponBag.elementAt(i)).id)
                                        {
                                            gameData.gold +=price;
                                            if (((Item)GameState.getInstance().weaponBag.elementAt(i)).count > 1) {
                                                ((Item)GameState.getInstance().weaponBag.elementAt(i)).count--;
                                            } else {
                                                items.removeElementAt(cursor);
                                                GameState.getInstance().weaponBag.removeElementAt(i);
                                                weaponCount = gameData.weaponBag.size();
                                                
                                                // This keeps cursor equal to scrollOffset +
                                                // cursorRow after a removal. Near the top, off the
                                                // top row, the highlight moves up a row and
                                                // scrollOffset nets out unchanged. Otherwise the view scrolls up and the
                                                // row stays. With 4 rows, cursor 5 at offset 2, row
                                                // 3 becomes cursor 4 at offset 1, row 3. Cursor 2 at
                                                // offset 0, row 2 becomes cursor 1, row 1.
                                                if (cursor > 0) {
                                                    cursor--;
                                                    scrollOffset--;
                                                    if (cursor < (visibleRows - 1) && cursorRow > 0) {
                                                        cursorRow--;
                                                        scrollOffset++;
                                                    }
                                                } else {
                                                    cursor = 0;
                                                }
                                            }
                                        }                                        
                                    }
                                } 
                                else if (cursor >= weaponCount && cursor < (equipCount + weaponCount)) 
                                {
                                    // Same sell flow as weapons, for equipment entries in
                                    // equipBag.
                                    int id = ((RecordData2)items.elementAt(cursor)).id;
                                    for (int i = 0; i < GameState.getInstance().equipBag.size(); i++) {
                                        if (id == ((RecordData2)GameState.getInstance().equipBag.elementAt(i)).id) 
                                        {
                                            gameData.gold +=price;
                                            if (((RecordData2)GameState.getInstance().equipBag.elementAt(i)).count > 1) 
                                            {
                                                ((RecordData2)GameState.getInstance().equipBag.elementAt(i)).count--;
                                            } else 
                                            {
                                                items.removeElementAt(cursor);
                                                GameState.getInstance().equipBag.removeElementAt(i);
                                                equipCount = gameData.equipBag.size();
                                                // Same cursor adjustment after a removal as in the
                                                // weapon branch.
                                                if (cursor > 0) 
                                                {
                                                    cursor--;
                                                    scrollOffset--;
                                                    if (cursor < (visibleRows - 1) && cursorRow > 0) 
                                                    {
                                                        cursorRow--;
                                                        scrollOffset++;
                                                    }
                                                } 
                                                else 
                                                {
                                                    cursor = 0;
                                                }
                                            }
                                        }
                                    }
                                } 
                                else if (cursor >= (equipCount + weaponCount) && cursor < (accessoryCount + equipCount + weaponCount)) 
                                {
                                    // Same sell flow as weapons, for accessories in accessoryBag.
                                    int id = ((RecordData)items.elementAt(cursor)).id;
                                    for (int i = 0; i < GameState.getInstance().accessoryBag.size(); i++) 
                                    {
                                        if (id == ((RecordData)GameState.getInstance().accessoryBag.elementAt(i)).id) 
                                        {
                                            gameData.gold +=price;
                                            if (((RecordData)GameState.getInstance().accessoryBag.elementAt(i)).count > 1) 
                                            {
                                                ((RecordData)GameState.getInstance().accessoryBag.elementAt(i)).count--;
                                            } else 
                                            {
                                                items.removeElementAt(cursor);
                                                GameState.getInstance().accessoryBag.removeElementAt(i);
                                                accessoryCount = gameData.accessoryBag.size();
                                                if (cursor > 0) 
                                                {
                                                    cursor--;
                                                    scrollOffset--;
                                                    if (cursor < (visibleRows - 1) && cursorRow > 0) 
                                                    {
                                                        cursorRow--;
                                                        scrollOffset++;
                                                    }
                                                } 
                                                else 
                                                {
                                                    cursor = 0;
                                                }
                                            }
                                        }
                                    }
                                } else if (cursor >= (accessoryCount + equipCount + weaponCount) && cursor < (consumableCount + accessoryCount + equipCount + weaponCount)) 
                                {
                                    // Entries of type 3 are refused with a message that they are
                                    // quest items and cannot be sold.
                                    if(((ItemRecord)items.elementAt(cursor)).type==3)
                                    {
                                        showMessage = true;
                                        message = "任务道具，不能出售";
                                    }else{
                                        // count is the consumable stack count, and an entry at 0 is
                                        // refused with a message. The last unit leaves the bag.
                                        if (((ItemRecord)items.elementAt(cursor)).count != 0) {
                                            int id = ((ItemRecord)items.elementAt(cursor)).id;
                                            for (int i = 0; i < GameState.getInstance().itemBag.size(); i++) {
                                                if (id == ((ItemRecord)GameState.getInstance().itemBag.elementAt(i)).id) {
                                                    gameData.gold +=price;
                                                    if (((ItemRecord)GameState.getInstance().itemBag.elementAt(i)).count > 1) {
                                                        ((ItemRecord)GameState.getInstance().itemBag.elementAt(i)).count--;
                                                    } else {
                                                        // The battle slot sharing the record holds none either.
                                                        ((ItemRecord)GameState.getInstance().itemBag.elementAt(i)).count = 0;
                                                        items.removeElementAt(cursor);
                                                        GameState.getInstance().itemBag.removeElementAt(i);
                                                        consumableCount = gameData.itemBag.size();
                                                        if (cursor > 0) {
                                                            cursor--;
                                                            scrollOffset--;
                                                            if (cursor < (visibleRows - 1) && cursorRow > 0) {
                                                                cursorRow--;
                                                                scrollOffset++;
                                                            }
                                                        } else {
                                                            cursor = 0;
                                                        }
                                                    }
                                                }

                                            }
                                        } else {
                                            showMessage = true;
                                            message = "道具已用完，不能出售";
                                        }
                                    }
                                }                                 
                             }
                            // Every sell attempt, refused or not, ends by returning to the list
                            // state.
                            System.out.println(gameData.gold);
                            //返回第二层  
                            state = 1;                      
                            break;
                    }
                }
        }
        // A key press invalidates the cached name and description, so updateSelection fetches them
        // again for the new cursor. Keys are then cleared so each press is handled once.
        if (keyInput.hasKeyPressed())
        {
            itemName = null;
            itemDesc = null;
            descLines = null;
        }
        GameLoop.clearKeys(); 
    }    

    /**
     * Advances the message timer and recomputes itemCount from the four counts. It then fills in
     * the selected item's name and description if they were cleared, its icon sheet and column,
     * and its price. An empty list forces state 0. The description is wrapped into lines once and
     * cached until the next key press.
     */
    public final void updateSelection()
    {
        if (showMessage) {
            if(messageTimer<10)
            {
                messageTimer++;
            }
            else{
                showMessage = false;
                messageTimer = 0;
            }            
        }        
        // The assignment inside the condition is the only place itemCount is updated.
        if ((itemCount = weaponCount + equipCount + consumableCount + accessoryCount) > 0) 
        {
            //武器
            if (cursor < weaponCount) 
            {
                // Name and description are read only when null, but the icon and price are
                // recomputed on every call.
                if (itemName == null) itemName = ((Item)items.elementAt(cursor)).name;
                if (itemDesc == null) itemDesc = ((Item)items.elementAt(cursor)).description;
                itemIcon = weaponIcons;
                itemIconIndex = ((Item)items.elementAt(cursor)).iconIndex;
                
                switch(tab)
                {
                    case 0:
                        price = ((Item)items.elementAt(cursor)).price;
                        break;
                    case 1:
                        // Integer division, so a record priced 95 sells for 9.
                        price = ((Item)items.elementAt(cursor)).price/10;
                        break;
                }
            } 
            //装备
            else if (cursor >= weaponCount && cursor < (equipCount + weaponCount))
            {
                if (itemName == null) itemName = ((RecordData2)items.elementAt(cursor)).name;
                if (itemDesc == null) itemDesc = ((RecordData2)items.elementAt(cursor)).description;
                itemIcon = equipIcons;
                itemIconIndex = ((RecordData2)items.elementAt(cursor)).iconIndex;
                
                switch (tab) 
                {
                    case 0:
                        price = ((RecordData2)items.elementAt(cursor)).price;
                        break;
                    case 1:
                        price = ((RecordData2)items.elementAt(cursor)).price/10;
                        break;

                }
            }
            //饰品
            else if (cursor >= (equipCount + weaponCount) && cursor < (accessoryCount + equipCount + weaponCount)) 
            {
                if (itemName == null) itemName = ((RecordData)items.elementAt(cursor)).name;
                if (itemDesc == null) itemDesc = ((RecordData)items.elementAt(cursor)).description;
                itemIcon = accessoryIcons;
                itemIconIndex = ((RecordData)items.elementAt(cursor)).iconIndex;
                
                switch (tab) 
                {
                    case 0:
                        price = ((RecordData)items.elementAt(cursor)).price;
                        break;
                    case 1:
                        price = ((RecordData)items.elementAt(cursor)).price/10;
                        break;
                }
            } 
            //道具
            else if (cursor >= (accessoryCount + equipCount + weaponCount) && cursor < (consumableCount + accessoryCount + equipCount + weaponCount)) 
            {
                if (itemName == null) itemName = ((ItemRecord)items.elementAt(cursor)).name;
                if (itemDesc == null) itemDesc = ((ItemRecord)items.elementAt(cursor)).description;
                itemIcon = itemIcons;
                itemIconIndex = ((ItemRecord)items.elementAt(cursor)).iconIndex;
                
                switch (tab) 
                {
                    case 0:
                        price = ((ItemRecord)items.elementAt(cursor)).price;
                        break;
                   case 1:
                        price = ((ItemRecord)items.elementAt(cursor)).price/10;
                        break;
                }
            }  
        } else {
            // With nothing to list, the cursor states cannot show anything, so the screen drops
            // back to the tab row.
            state =0;
        }
        // layoutText runs only once per selection, because descLines stays set until the next key
        // press clears it.
        if ((descLines == null) && (itemDesc != null))
        {
            descLines = textWrapper.layoutText(itemDesc, 7);
        }        
    } 

    /* 绘制游戏商店列表信息*/
    public final void paint(Graphics g)
    {
        // tabImage is a vertical strip of 12 labels. Each label is tabHeight tall and is picked by
        // its row times tabHeight.
        int w = cellImage.getWidth();
        int tabWidth = tabImage.getWidth();
        int tabHeight = tabImage.getHeight()/12;//图片纵向共12个标签

        /*绘制界面右侧Items列表背景*/
        listPanel.drawPanel(g, 32, 48, 0, panelWidth, panelHeight, false, true);
        
        /*绘制商品分类标签*/
        for (int i = 0; i < 2; i++)
        {
            // The two tabs sit at x 51 and 156, 105 apart. Each label is placed at the tab's x
            // plus half of cellImage's width and uses strip rows 10 and 11.
            GameUtil.drawImage(g, cellImage, 0+51+(i*105), 69, 36);
           //相应的标签坐标 (i + 10)
           GameUtil.drawRegion(g, tabImage, 0,(i+10)*tabHeight, tabWidth, tabHeight, 0, 0+51+(i*105)+(w>>1), 69, 33);
        }  
        /*绘制说明文字框*/
        GameUtil.drawFrame(g, infoPanel.kuang2Slices, 46, 179, 147, 54);

        /*绘制高亮标签*/
        GameUtil.drawImage(g, selectImage, 50+(tab*105), 70, 36);
        // The selected tab is redrawn on top with strip row tab + 4.
        GameUtil.drawRegion(g, tabImage, 0, (tab+4)*tabHeight, tabWidth, tabHeight, 0, 0+51+(tab*105)+(w>>1), 70, 33);
        
        // The item list and description are hidden while the popup is open.
        if (state != 2)
        {
            /*绘制游戏商店Item列表*/
            for (int i = 0; i < visibleRows; i++)
            {
                /*绘制列表底框*/
                g.setColor(0xD2D4FF);                                
                // Each row's icon box is drawn at y = 83 + i * 23, so on 4 rows the last box is at
                // y 152.
                g.fillRoundRect(47, 83 + (i * 23), 21, 21, 3, 3);
                g.drawRoundRect(47, 83 + (i * 23), 21, 21, 3, 3); 
                GameUtil.drawFrame(g, infoPanel.kuang3Slices, 72, 82+(i*24), 121, 22);
            }
            
            if (itemCount > 0)
            {
                String name = null;
                Image image = null;
                int iconIndex = 0;
                int amount = 0;
                g.setColor(0x66FFFF);
                //row对应为行下标
                int row = 0;
                // Walks from scrollOffset to the end of the list, but only rows within the window
                // are drawn. row counts the rows walked, starting at 0 for the item at
                // scrollOffset.
                for (int i = scrollOffset; i < itemCount; i++) 
                {
                    // Stack counts are read only on the bag tab, because only that tab draws
                    // amounts.
                    switch (tab) 
                    {
                        case 1:
                            if(i<weaponCount)
                            {
                                amount = ((Item)items.elementAt(i)).count;
                            }
                            if (i >= weaponCount && i < (equipCount + weaponCount)) 
                            {
                                amount = ((RecordData2)items.elementAt(i)).count;
                            }
                            if (i >= equipCount + weaponCount && i < (accessoryCount + equipCount + weaponCount)) 
                            {
                                amount = ((RecordData)items.elementAt(i)).count;
                            }
                            if (i >= (accessoryCount + equipCount + weaponCount) && i < (consumableCount + accessoryCount + equipCount + weaponCount)) 
                            {
                                amount = ((ItemRecord)items.elementAt(i)).count;
                            }
                            break;
                    }
                    if (i < weaponCount) 
                    {
                        name = ((Item)items.elementAt(i)).name;
                        image = weaponIcons;
                        iconIndex = ((Item)items.elementAt(i)).iconIndex;
                    }                
                    if (i >= weaponCount && i < (equipCount + weaponCount)) 
                    {
                        name = ((RecordData2)items.elementAt(i)).name;
                        image = equipIcons;
                        iconIndex = ((RecordData2)items.elementAt(i)).iconIndex;
                    }                
                    if (i >= equipCount + weaponCount && i < (accessoryCount + equipCount + weaponCount)) 
                    {
                        name = ((RecordData)items.elementAt(i)).name;
                        image = accessoryIcons;
                        iconIndex = ((RecordData)items.elementAt(i)).iconIndex;
                    }  
                    if (i >= (accessoryCount + equipCount + weaponCount) && i < (consumableCount + accessoryCount + equipCount + weaponCount)) 
                    {
                        name = ((ItemRecord)items.elementAt(i)).name;
                        image = itemIcons;
                        iconIndex = ((ItemRecord)items.elementAt(i)).iconIndex;
                    }  
                    // Skips items below the visible window. Both conditions end the drawing once
                    // visibleRows rows are done.
                    if (i < (scrollOffset + visibleRows) && row < visibleRows) 
                    {
                        // Anchor 0x14 is Graphics.TOP | Graphics.LEFT.
                        g.drawString(name, 75, 85 + (row * 23), 0x14);
                        /*显示物品ICON*/
                        GameUtil.drawRegion(g, image, iconIndex*18, 0, 18, 18, 0, 0+49, 85 + (row * 23), 20);
                        /*显示物品数量*/
                        if(tab == 1)
                        {
                            GameUtil.drawNumber(g, amount, 185, 85+(row * 23)+4, numberImage, 6, 7, 24);
                        }
                    }
                    row++;                
                }
                if (state == 1) 
                {
                    g.setColor(0xFFCC00);
                    // Redraws the selected name in the highlight color on its screen row, using
                    // itemName as cached by updateSelection.
                    g.drawString(itemName, 75, 85 + (cursorRow * 23), 0x14);
                }
            } else {
                g.setColor(0xFFCC00);
                // Shown when itemCount is 0. Anchor 0x11 is Graphics.TOP | Graphics.HCENTER,
                // centred on x 120.
                g.drawString("（空）", 120, 108, 0x11);
            }
            if (descLines != null)
            {
                textWrapper.drawScrolling(g, descLines, 47, 181, 20, 2, 0xFFFFFF);
            }
        }
        switch (state) {
            case 1:
                /*绘制高亮列表底框*/
                g.setColor(0xFFEA04);
                g.drawRoundRect(47, 83 + (cursorRow * 23), 21, 21, 3, 3);
                g.drawRoundRect(48, 83 + (cursorRow * 23) + 1, 19, 19, 3, 3);
                break;
            case 2:
                /*绘制列表底框*/
                g.setColor(0xD2D4FF);
                g.fillRoundRect(47, 83 + (cursorRow * 23), 21, 21, 3, 3);
                g.setColor(0xFFEA04);
                g.drawRoundRect(47, 83 + (cursorRow * 23), 21, 21, 3, 3);
                g.drawRoundRect(48, 83 + (cursorRow * 23) + 1, 19, 19, 3, 3);

                //绘制子菜单底框
                GameUtil.drawFrame(g, infoPanel.kuang1Slices, 85, 88, 71, 85);
              
                //绘制功能操作菜单
                if (actions != null) {
                    g.setColor(0x04F6FB);
                    // Shift binds looser than subtraction, so with 2 actions the offset is (84 -
                    // 46) >> 1 = 19. The highlight boxes then sit at y 102 and 125, and the labels
                    // at 104 and 127.
                    g.drawRoundRect(87, 83 + (84 - 23 * actions.length >> 1) + (actionIndex * 23), 66, 23, 6, 6);
                    g.setColor(0xFFFFFF);
                    for (int i = 0; i < actions.length; i++) {
                        g.drawString(actionLabels[actions[i]], 120, 85 + (84 - 23 * actions.length >> 1) + (i * 23), 0x11);
                    }
                }
                g.setColor(0xFFFFFF);
                g.drawString("请选择", 120, 190, 0x11);
                break;
        }
        /*绘制高亮Item ICON*/
        if (state != 0)
        {
            // In states 1 and 2 the selected icon is redrawn on the cursor's row, using the sheet
            // and column set by updateSelection.
            GameUtil.drawRegion(g, itemIcon, itemIconIndex*18, 0, 18, 18, 0, 49, 85+(cursorRow * 23), 20);
        }
        /*绘制提示信息*/
        if (showMessage) {
            g.setColor(0xD2D4FF);
            // (240 - 10 - width) >> 1 centres a box width + 10 wide on x 120. A 100-pixel message
            // gives x 65 and width 110.
            g.fillRoundRect(240 - 10 - GameUtil.font.stringWidth(message) >> 1, 145, GameUtil.font.stringWidth(message)+10, 30, 6, 6);
            g.setColor(0xFFEA04);
            g.drawRoundRect(240 - 10 - GameUtil.font.stringWidth(message) >> 1, 145, GameUtil.font.stringWidth(message) + 10, 30, 6, 6);
            GameUtil.drawText(g, message, 120, 150, 0xff0000, 0xffffff, 0x11);
        }
        /*绘制价格*/
        GameUtil.drawNumber(g, price, 72, 235, numberImage, 6, 7, 20);
        /*绘制金币（图片右半帧）*/
        int moneyWidth = moneyImage.getWidth() / 2;
        int moneyHeight = moneyImage.getHeight();
        if (moneyImage != null) {
            // The source x of moneyWidth picks the right half of the two-frame money image.
            GameUtil.drawRegion(g, moneyImage, moneyWidth * 1, 0, moneyWidth, moneyHeight, 0, 127, 239, 3);
        }
        /*绘制金币数量*/
        GameUtil.drawNumber(g, gameData.gold, 142, 235, numberImage, 6, 7, 20);
        /*绘制选择提示*/
        ImageBank.drawSideButtons(g, true, true, keyInput, buttonImage,labelImage, 1, 4);        
        return;
    }
}
