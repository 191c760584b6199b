/*
 * Builds the in-game main menu. The constructor loads the shared menu art, then constructs the
 * four tab screens, passing each a reference to this menu so they can read its public images and
 * text renderer. handleInput, tick and paint do nothing until construction finishes, and each one
 * dispatches on activeTab to a single tab screen. While a tab is being chosen, left and right move
 * choiceIndex, the choice is copied into activeTab, and the right soft key closes the menu. Once
 * active, all input goes to the chosen tab. Setting messageShown and message shows a line of text
 * for about eleven ticks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Top-level menu with four tabs (0 role status, 1 equipment, 2 items, 3 system). While not active,
 * up/down moves the tab choice; once active, input goes to that tab.
 */
public final class MainMenu {
   /**
    * Index 0..3 of the tab that receives handleInput, tick and paint. It is updated from
    * choiceIndex only while the menu is not active.
    */
   private byte activeTab;
   private ItemListScreen roleTab;
   private ItemMenu equipmentTab;
   private ItemUseScreen itemTab;
   private MenuPanel systemTab;
   private GameLoop input;
   public GameState gameData;
   /**
    * False while a tab is being chosen and true once a select key is pressed. This class only ever
    * sets it to true.
    */
   public boolean active;
   /**
    * The highlighted tab. Left and right move it and wrap it within 0..3.
    */
   private byte choiceIndex;
   public ColorTextRenderer textRenderer;
   private Image cellImage;
   private Image selectImage;
   private Image selectStripImage;
   private Image buttonStrip;
   public Image slotImage;
   private Image buttonBase;
   public Image numberImage;
   public Image fhImage;
   public Image hpBar;
   public Image mpBar;
   public Image weaponIcons;
   public Image equipIcons;
   public Image itemIcons;
   public Image accessoryIcons;
   public Image moneyImage;
   public Image arrowImage;
   private String[] iconNames;
   int digitWidth;
   int digitHeight;
   private PanelRenderer frame;
   boolean messageShown;
   public String message;
   /**
    * Counts calls to tick while the message is visible. tick hides the message once the count has
    * reached 10.
    */
   private int messageTicks;
   private Image kuang1Source;
   /**
    * Nine 8x8 pieces cut side by side from kuang1Source by sliceImages. Stays null if the source
    * image failed to load.
    */
   public Image[] kuang1Slices;
   public Image decorImage;
   public Image backgroundImage;
   private Image kuang3Source;
   public Image[] kuang3Slices;
   public Image iconThree;
   public Image iconTwo;
   public Image iconOne;
   public Image hpIcon;
   public Image mpIcon;
   public Image expBar;
   private Image kuang2Source;
   public Image[] kuang2Slices;
   private Image footerImage;
   private boolean initialized;
   /**
    * panelWidth and panelHeight are the size of the frame panel that paint draws behind the tabs.
    */
   private int panelWidth;
   private int panelHeight;

   public MainMenu() {
      this.input = GameLoop.getInstance();
      this.gameData = GameState.getInstance();
      this.messageTicks = 0;
      this.digitWidth = 6;
      this.digitHeight = 7;
      this.panelWidth = 164;
      this.panelHeight = 184;
      this.footerImage = GameUtil.loadImage("/sys/menuElements/UI_long.ps");
      this.kuang3Source = GameUtil.loadImage("/sys/menuElements/UI_kuang3.ps");
      this.kuang2Source = GameUtil.loadImage("/sys/menuElements/UI_kuang2.ps");
      this.kuang1Source = GameUtil.loadImage("/sys/menuElements/UI_kuang1.ps");
      this.decorImage = GameUtil.loadImage("/sys/menuElements/zi_3.ps");
      this.backgroundImage = GameUtil.loadImage("/sys/menuElements/UI_allback1.ps");
      this.iconThree = GameUtil.loadImage("/sys/menuElements/3.ps");
      this.hpIcon = GameUtil.loadImage("/sys/menuElements/ui_hp.ps");
      this.iconTwo = GameUtil.loadImage("/sys/menuElements/2.ps");
      this.mpIcon = GameUtil.loadImage("/sys/menuElements/ui_mp.ps");
      this.iconOne = GameUtil.loadImage("/sys/menuElements/1.ps");
      this.expBar = GameUtil.loadImage("/sys/menuElements/ui_exp.ps");
      // sliceImages needs the three kuang sources loaded just above it. Calling it earlier would
      // leave all three slice arrays null.
      this.sliceImages();
      this.cellImage = GameUtil.loadImage("/sys/menuElements/bq_1.ps");
      this.selectImage = GameUtil.loadImage("/sys/menuElements/bq_2.ps");
      this.selectStripImage = GameUtil.loadImage("/sys/menuElements/zi_1.ps");
      this.buttonStrip = GameUtil.loadImage("/sys/menuElements/zi_2.ps");
      GameUtil.loadImage("/sys/menuElements/zi_3.ps");
      this.slotImage = GameUtil.loadImage("/sys/menuElements/zi_6.ps");
      this.buttonBase = GameUtil.loadImage("/sys/menuElements/anniu_1.ps");
      this.numberImage = GameUtil.loadImage("/sys/menuElements/number_1.ps");
      // The icon file names come from GameState. Entries 0, 1, 2 and 4 are appended to the menu
      // folder path.
      this.iconNames = GameState.loadIconNames();
      this.fhImage = GameUtil.loadImage("/sys/menuElements/fh.ps");
      String menuPath = "/sys/menuElements/";
      this.weaponIcons = GameUtil.loadImage(menuPath + this.iconNames[0]);
      this.equipIcons = GameUtil.loadImage(menuPath + this.iconNames[1]);
      this.itemIcons = GameUtil.loadImage(menuPath + this.iconNames[2]);
      this.accessoryIcons = GameUtil.loadImage(menuPath + this.iconNames[4]);
      this.hpBar = GameUtil.loadImage("/sys/menuElements/ui_hp.ps");
      this.mpBar = GameUtil.loadImage("/sys/menuElements/ui_mp.ps");
      GameUtil.loadImage("/sys/menuElements/ui_exp.ps");
      this.moneyImage = GameUtil.loadImage("/sys/menuElements/money.ps");
      this.arrowImage = GameUtil.loadImage("/sys/menuElements/arrow.ps");
      this.textRenderer = new ColorTextRenderer();
      this.frame = new PanelRenderer();
      // The tab screens get this menu passed in, so the images and textRenderer above must be assigned
      // first.
      if (this.roleTab == null) {
         this.roleTab = new ItemListScreen(this);
         this.roleTab.resetVisibleRows();
      }

      if (this.equipmentTab == null) {
         this.equipmentTab = new ItemMenu(this);
         this.equipmentTab.populateLists();
      }

      if (this.itemTab == null) {
         this.itemTab = new ItemUseScreen(this);
         this.itemTab.init();
      }

      if (this.systemTab == null) {
         this.systemTab = new MenuPanel(this);
         this.systemTab.loadHelp();
      }

      // initialized is set last, so the per-frame methods run only after every tab screen exists.
      this.activeTab = 0;
      this.initialized = true;
   }

   public final void handleInput() {
      if (this.initialized) {
         if (this.active) {
            switch (this.activeTab) {
               case 0:
                  this.roleTab.handleInput();
                  return;
               case 1:
                  this.equipmentTab.update();
                  return;
               case 2:
                  this.itemTab.update();
                  return;
               case 3:
                  this.systemTab.update();
                  return;
               default:
                  return;
            }
         } else {
            // The right soft key closes the menu: it clears the open flag, resets the stage state,
            // restores the hero's map animation on map 0, frees the frame's images and clears the
            // keys. The rest of this call still runs afterwards.
            if (this.input.isKeyHeld(GameLoop.KEY_RSOFT)) {
               this.gameData.mainMenuOpen = false;
               this.gameData.stage.state = 0;
               if (this.gameData.stage.mapId == 0) {
                  this.gameData.stage.hero.changeAnim("/role/MAP_ren.ani");
               }

               this.frame.releaseImages();
               GameUtil.resetState();
               GameLoop.clearKeys();
            }

            // Example: with choiceIndex 0, pressing left wraps it to 3. With choiceIndex 3,
            // pressing right wraps it to 0.
            if (this.input.isKeyHeld(GameLoop.KEY_LEFT) || this.input.isKeyHeld(GameLoop.KEY_NUM4)) {
               if (this.choiceIndex > 0) {
                  --this.choiceIndex;
               } else {
                  this.choiceIndex = 3;
               }
            }

            if (this.input.isKeyHeld(GameLoop.KEY_RIGHT) || this.input.isKeyHeld(GameLoop.KEY_NUM6)) {
               if (this.choiceIndex < 3) {
                  ++this.choiceIndex;
                  System.out.println("choiceIndex" + this.choiceIndex);
               } else {
                  this.choiceIndex = 0;
               }
            }

            // Any one of these keys enters the highlighted tab.
            if (this.input.isKeyHeld(GameLoop.KEY_DOWN) || this.input.isKeyHeld(GameLoop.KEY_FIRE) || this.input.isKeyHeld(GameLoop.KEY_NUM5) || this.input.isKeyHeld(GameLoop.KEY_NUM8) || this.input.isKeyHeld(131072)) {
               this.active = true;
            }

            // Because this copy happens on every call, paint and tick already show the highlighted
            // tab's contents before that tab is entered.
            this.activeTab = this.choiceIndex;
            GameLoop.clearKeys();
         }
      }
   }

   public final void tick() {
      if (this.initialized) {
         if (this.messageShown) {
            // The message stays for ten increments plus the tick that hides it, so it lasts about
            // 11 calls.
            if (this.messageTicks < 10) {
               ++this.messageTicks;
            } else {
               this.messageShown = false;
               this.messageTicks = 0;
            }
         }

         switch (this.activeTab) {
            case 0:
               this.roleTab.tick();
               break;
            case 1:
               this.equipmentTab.prepareDisplay();
               return;
            case 2:
               this.itemTab.tick();
               break;
            case 3:
               this.systemTab.updateLoad();
               break;
            default:
               return;
         }

      }
   }

   public final void paint(Graphics graphics) {
      if (this.initialized) {
         int cellWidth = this.cellImage.getWidth();
         int stripWidth = this.selectStripImage.getWidth();
         // selectStripImage holds 12 label rows of equal height. Rows 6..9 are the plain labels of
         // the four tabs, and rows 0..3 are their highlighted labels.
         int rowHeight = this.selectStripImage.getHeight() / 12;
         this.frame.drawPanel(graphics, 32, 48, 0, this.panelWidth, this.panelHeight, false, true);

         // Example: cell 2 is drawn at x 120, and its label is drawn at x 121 plus half the cell
         // width.
         for(int cell = 0; cell < 4; ++cell) {
            GameUtil.drawImage(graphics, this.cellImage, 50 + cell * 35, 64, 36);
            GameUtil.drawRegion(graphics, this.selectStripImage, 0, (cell + 6) * rowHeight, stripWidth, rowHeight, 0, 51 + cell * 35 + (cellWidth >> 1), 64, 33);
         }

         // The selection overlay sits one pixel right of the plain cell (51 versus 50). Its label
         // is drawn again from the highlighted rows, using choiceIndex as the row.
         GameUtil.drawImage(graphics, this.selectImage, 51 + this.choiceIndex * 35, 64, 36);
         GameUtil.drawRegion(graphics, this.selectStripImage, 0, this.choiceIndex * rowHeight, stripWidth, rowHeight, 0, 51 + this.choiceIndex * 35 + (cellWidth >> 1), 64, 33);
         switch (this.activeTab) {
            case 0:
               this.roleTab.paint(graphics, 42, 78);
               break;
            case 1:
               this.equipmentTab.paint(graphics, 42, 78);
               break;
            case 2:
               this.itemTab.paint(graphics, 42, 78);
               break;
            case 3:
               this.systemTab.paint(graphics, 42, 78);
         }

         if (this.messageShown) {
            GameUtil.drawText(graphics, this.message, 120, 160, 16711680, 16777215, 17);
         }

         // The clip is reset to 240x320 before the footer and buttons are drawn, so any clip left
         // by the panel or tab drawing does not cut them off.
         graphics.setClip(0, 0, 240, 320);
         graphics.drawImage(this.footerImage, 22, 217, 0);
         ImageBank.drawSideButtons(graphics, true, true, this.input, this.buttonBase, this.buttonStrip, 1, 4);
      }
   }

   /**
    * Returns 2 when the frame count is a multiple of 4 and 0 otherwise. For example, frames 8 and
    * 12 give 2, and frame 9 gives 0.
    */
   public final int getAnimFrame() {
      return this.input.getFrameCount() % 4 == 0 ? 2 : 0;
   }

   // Cuts each frame source strip into nine 8x8 pieces
   private void sliceImages() {
      // Piece i is taken from x = i*8, so each source must be at least 72 pixels wide and 8 pixels
      // high. A missing source leaves its slice array null.
      int index;
      if (this.kuang1Source != null) {
         this.kuang1Slices = new Image[9];

         for(index = 0; index < 9; ++index) {
            this.kuang1Slices[index] = Image.createImage(this.kuang1Source, index << 3, 0, 8, 8, 0);
         }
      } else {
         System.out.println("图片不存在");
      }

      if (this.kuang3Source != null) {
         this.kuang3Slices = new Image[9];

         for(index = 0; index < 9; ++index) {
            this.kuang3Slices[index] = Image.createImage(this.kuang3Source, index << 3, 0, 8, 8, 0);
         }
      } else {
         System.out.println("图片不存在");
      }

      if (this.kuang2Source != null) {
         this.kuang2Slices = new Image[9];

         for(index = 0; index < 9; ++index) {
            this.kuang2Slices[index] = Image.createImage(this.kuang2Source, index << 3, 0, 8, 8, 0);
         }
      } else {
         System.out.println("图片不存在");
      }

   }
}
