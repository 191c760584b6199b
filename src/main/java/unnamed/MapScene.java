/*
 * Runs the map exploration screen: enter prepares the map, handleInput routes keys, update
 * advances the game state once per tick, and paint draws the frame. The byte state selects what is
 * active: 0 is the map itself, 1 the MainMenu, 2 the ShopMenu2, 3 the ShopMenu and 4 the
 * RolePanel, and the save menu can overlay any of them. Most shared state lives in GameState
 * flags: setting a flag opens a sub-screen or weather effect, and clearing it lets update drop the
 * object. Before enter runs, camera must be assigned and hero set through loadObjects or
 * reattachObjects, because enter reads both at once. After enter, busy starts a region scan in
 * update that plays each armed script region in turn while hero movement is locked.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScene implements Scene {
    /**
     * Singleton shared with every other screen; its flags carry state between this scene and its
     * menus.
     */
    private GameState gameState = GameState.getInstance();
    /**
     * Taken from gameState when the scene is built, so it is the same player that enter loads and
     * update advances.
     */
    public ScriptPlayer scriptPlayer = this.gameState.scriptPlayer;
    /**
     * Picks the script data loaded in enter, the hero animation (map 0 differs from the rest) and
     * the music track.
     */
    public int mapId;
    /**
     * Supplies the camera regions scanned in update, the offsets used for shaking and the layers
     * drawn in paint.
     */
    public MapView camera;
    /**
     * Map objects first, then the party members, reordered by posY through sortByDepth so lower
     * sprites draw later.
     */
    public Actor2[] sprites;
    /**
     * Always GameState.roles[0] once loadObjects or reattachObjects has run.
     */
    public Actor2 hero;
    private boolean loaded;
    private boolean introShown;
    /**
     * Counts updates while automatic text is shown; showText resets it to restart the two-second
     * timeout.
     */
    private int idleTicks;
    public boolean shaking;
    /**
     * A value of -1 keeps the shake going until shaking is cleared; any other value counts down
     * once per update.
     */
    public int shakeTime;
    /**
     * Translation applied to the whole map in paint; it equals the camera offsets except while
     * shaking.
     */
    private int cameraX;
    private int cameraY;
    public DialogBox dialog;
    private Image buttonImage;
    private Image menuImage;
    private Image boxImage;
    private Image barImage;
    /**
     * Toggled every 20th frame in paint.
     */
    private boolean blinkOn;
    public SaveSlotMenu saveMenu;
    public Menu fishingGame;
    /**
     * 0 is the map, 1 the MainMenu, 2 the ShopMenu2, 3 the ShopMenu and 4 the RolePanel;
     * handleInput, update and paint all switch on it.
     */
    public byte state;
    private MainMenu mainMenu;
    private RolePanel rolePanel;
    public ShopMenu2 shop;
    /**
     * While true, update hides the message after eleven updates and paint draws it centred.
     */
    boolean messageVisible;
    String message;
    public MiniGameRunner soundPlayer;
    private int messageTimer;
    private GameLoop input = GameLoop.getInstance();
    private ShopMenu paidShop;
    private SparkEffect particles;
    private Image leafImage;
    private Image[] leafFrames;
    private StarField waterFx;
    private LightningEffect lightning;
    private CloudManager cloudLayer;
    /**
     * True from enter until the fade finishes; while set, map keys are ignored and no text box is
     * drawn.
     */
    boolean loading;
    public ColorCycler fadeScreen;
    /**
     * Index of the camera region last checked by the scan; -1 means the next update starts at
     * region 0.
     */
    private int sequenceIndex;
    /**
     * True while the region scan in update is walking the camera regions.
     */
    public boolean busy;
    /**
     * Highest index in effects that is updated and drawn; it grows as each effect finishes.
     */
    private int visibleCount;
    /**
     * Offset accumulated during a pan, measured from viewX and viewY.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Origin of the current pan; it starts at the hero position in enter and moves to the target
     * when a target pan ends.
     */
    int viewX;
    int viewY;
    /**
     * Tinted 24 by 32 image tiled over the screen while lightning or tint is on.
     */
    private Image tile;
    /**
     * Horizontal scroll of the manual single-line text, advanced by one pixel per paint.
     */
    private int textOffset;
    /**
     * Counts updates while a battle is pending; paint flashes on its even values below 6.
     */
    public int flashCount;
    private ColorTextRenderer textRenderer;
    /**
     * Non-null while a text box is up; handleInput then ignores all other map keys.
     */
    char[][] textLines;
    private String text;
    private boolean textManual;
    Actor2 npc;
    /**
     * Sequential effects; only entries 0 to visibleCount are updated and drawn.
     */
    public Vector<SpriteEffect> effects;
    int targetX;
    int targetY;
    /**
     * Pan step in pixels per update, 6 by default.
     */
    int speed;
    boolean panningToTarget;
    boolean panningToHero;
    boolean panning;
    String hintText;
    int lineChars;
    /**
     * Lines drawn centred once the credits stripes have closed.
     */
    String[] credits;
    private int lineSpacing;
    private boolean creditsShown;
    /**
     * Width of each of the 16 black stripes, moved by 5 per paint between 0 and 15.
     */
    int stripeWidth;
    /**
     * Number of paints the credits stay up once shown; it is restored to 30 afterwards.
     */
    private int creditsTimer;

    public MapScene() {
        // Starting at -1 means the first increment in update checks region 0.
        this.sequenceIndex = -1;
        this.visibleCount = 0;
        this.textOffset = 0;
        this.effects = new Vector();
        this.speed = 6;
        this.lineChars = 12;
        this.lineSpacing = 5;
        this.creditsTimer = 30;
    }

    /**
     * Sprite images and camera resources are always released. While a battle is pending the
     * sprite array and camera are kept so reattachObjects can reload them.
     */
    public final void release() {
        int spriteIdx;
        int count;
        if(this.sprites != null) {
            count = this.sprites.length;

            // Every entry, including the party members, drops its sprite images.
            for(spriteIdx = 0; spriteIdx < count; ++spriteIdx) {
                this.sprites[spriteIdx].releaseSprites();
            }
        }

        if(!GameState.getInstance().battlePending) {
            this.sprites = null;
        }

        if(this.camera != null) {
            this.camera.release();
        }

        if(!GameState.getInstance().battlePending) {
            this.camera = null;
        }

        this.dialog = null;
        this.panningToTarget = false;
        this.panningToHero = false;
        this.panning = false;
        this.leafFrames = null;
        // Asks the VM to reclaim the released images before the next scene loads.
        System.gc();
    }

    public final void enter() {
        this.barImage = GameUtil.loadImage("/sys/menuElements/ditiao.ps");
        this.state = 0;
        this.loaded = false;
        this.introShown = false;
        this.loading = true;
        String path;
        // battleOver is set when coming back from a battle, and then the script data already in
        // memory is kept; the flag is cleared right after.
        if(!GameState.getInstance().battleOver) {
            this.gameState.scriptPlayer.loadData(this.mapId);
        }

        this.gameState.battleOver = false;
        // The viewport covers the whole 240 by 320 screen.
        this.camera.setViewport(0, 0, 240, 320);
        this.camera.setCamera(this.gameState.startX, this.gameState.startY);
        this.dialog = new DialogBox(this);
        // Start the paint translation at the camera offsets so the first frame is not shifted.
        this.cameraX = this.camera.offsetX;
        this.cameraY = this.camera.offsetY;
        // The hero position becomes the origin for any pan started later.
        this.viewX = this.hero.posX;
        this.viewY = this.hero.posY;
        if(this.gameState.showHud) {
            this.buttonImage = GameUtil.loadImage("/sys/menuElements/anjian.ps");
        }

        this.menuImage = GameUtil.loadImage("/sys/menuElements/menu1.ps");
        this.boxImage = GameUtil.loadImage("/sys/menuElements/box.ps");
        // The mapId branch below runs afterwards and sets the animation that stays. This block
        // still matters because it resets riding on maps that do not allow the mount.
        if(this.gameState.mountAllowed) {
            if(this.gameState.showHud) {
                if(this.gameState.riding) {
                    path = "/role/per_zhujue0.ani";
                } else {
                    path = this.gameState.leaderPath;
                }

                this.hero.changeAnim(path);
            }
        } else {
            this.gameState.riding = false;
            this.hero.changeAnim(this.gameState.leaderPath);
        }

        // Runs after the mount branch, so the animation chosen here is the one that stays on
        // screen.
        if(this.mapId == 0) {
            this.hero.changeAnim("/role/MAP_ren.ani");
        } else {
            this.hero.changeAnim("/role/per_zhujue0.ani");
        }

        System.out.println("recordMainRoleWalkAni555 " + this.gameState.leaderPath);
        // The map's intro text appears only on a fresh entry, not when returning from the MainMenu
        // (mainMenuOpen) or the ShopMenu2 screen (shopOpen). Both flags are then cleared.
        if(!this.gameState.mainMenuOpen && !this.gameState.shopOpen) {
            this.showText(this.gameState.mapTitle, false);
        }

        this.gameState.mainMenuOpen = false;
        this.gameState.shopOpen = false;
        // Restart the region scan from region 0 for this entry.
        this.sequenceIndex = -1;
        // Sort and update every sprite once so the first paint shows them in order and in place.
        this.sortByDepth(this.sprites);
        if(this.sprites != null) {
            int count = this.sprites.length;

            for(int spriteIdx = 0; spriteIdx < count; ++spriteIdx) {
                this.sprites[spriteIdx].update();
            }
        }

        if(this.gameState.musicAvailable) {
            // The maps listed here share map1.mid; every other map plays map2.mid.
            switch(this.mapId) {
                case 0:
                case 1:
                case 2:
                case 4:
                case 6:
                case 8:
                case 11:
                case 13:
                case 14:
                case 21:
                case 25:
                case 34:
                    path = "/music/map1.mid";
                    break;
                default:
                    path = "/music/map2.mid";
            }

            // The path is stored even when sound is off, so it is known later.
            this.gameState.musicPath = path;
            if(this.gameState.soundEnabled) {
                this.gameState.musicLoop = -1;
                this.input.playMusic(this.gameState.musicPath, this.gameState.musicLoop);
            }
        }

        // loading was set to true above, so a new fade is built on each entry.
        if(this.loading) {
            this.fadeScreen = new ColorCycler();
            this.fadeScreen.setup(-16777216, 0);
        }

        // Drop the image cache once the map's images are loaded.
        ImageBank.getInstance().imageCache = null;
        this.input.sceneReady = true;
        // Starts the region scan on the next update, which locks the hero until every region has
        // been checked.
        this.busy = true;
    }

    /**
     * The save menu overlay gets input before the current state, and the right soft key closes it.
     */
    public final void handleInput() {
        // The save menu is updated before the switch below, so it handles keys in the same call as
        // the current state.
        if(this.gameState.saveMenuOpen) {
            if(this.input.isKeyHeld(GameLoop.KEY_RSOFT)) {
                this.gameState.saveMenuOpen = false;
            }

            this.saveMenu.update();
        }

        switch(this.state) {
            case 0:
                // Keys are ignored until the entry fade ends.
                if(!this.loading) {
                    if(this.textLines != null) {
                        // While text is up, nothing else on the map reacts to keys. Manual text
                        // closes only on 5 or FIRE.
                        if(this.textManual && (this.input.isKeyHeld(GameLoop.KEY_NUM5) || this.input.isKeyHeld(GameLoop.KEY_FIRE))) {
                            System.out.println("222222222222222222");
                            this.textLines = null;
                            this.textManual = false;
                            GameUtil.resetState();
                        }

                        return;
                    }

                    // Pressing 5 or FIRE stops the marker by setting step to 0; its screen
                    // position is offset plus the left edge of the centred bar. With barWidth 100
                    // the edge is 70, so offset 50 puts the marker at 120, inside the zone.
                    if(this.gameState.fishingActive) {
                        Menu fishing = this.fishingGame;
                        if(fishing.keys.isKeyHeld(GameLoop.KEY_NUM5) || fishing.keys.isKeyHeld(GameLoop.KEY_FIRE)) {
                            fishing.step = 0;
                            int markerPos = fishing.offset + (240 - fishing.barWidth >> 1);
                            // the marker has to stop inside the red zone
                            if(markerPos >= 115 && markerPos <= 125) {
                                fishing.owner.fishCaught = true;
                                System.out.println("fished");
                            }

                            fishing.owner.fishingActive = false;
                            fishing.release();
                        }
                    }

                    // The SMS notice of opcode 68 gets the soft keys while it runs.
                    if(this.soundPlayer != null && this.soundPlayer.running) {
                        if(this.input.isKeyHeld(262144)) {
                            this.soundPlayer.onKey(262144);
                        }

                        if(this.input.isKeyHeld(131072)) {
                            this.soundPlayer.onKey(131072);
                        }
                    }

                    // Shortcut keys work only when no script is playing and the region scan has
                    // finished.
                    if(!this.scriptPlayer.active && !this.busy) {
                        // Key 1024 opens the role panel only when the HUD is shown, but the keys
                        // are cleared either way.
                        if(this.input.isKeyHeld(1024)) {
                            if(this.gameState.showHud) {
                                this.gameState.rolePanelOpen = true;
                                this.state = 4;
                                this.rolePanel = new RolePanel();
                                this.rolePanel.loadResources();
                            }

                            GameLoop.clearKeys();
                        }

                        // mainMenuOpen keeps mainMenu alive in update and stops enter from repeating
                        // the intro text.
                        if(this.input.isKeyHeld(131072)) {
                            // On map 0 the hero is given the per_zhujue0.ani animation before the
                            // menu opens.
                            this.gameState.mainMenuOpen = true;
                            if(this.mapId == 0) {
                                this.hero.changeAnim("/role/per_zhujue0.ani");
                            }

                            this.mainMenu = new MainMenu();
                            this.state = 1;
                            GameLoop.clearKeys();
                            return;
                        }

                        // Right soft opens the ShopMenu as state 3 and sets paidShopOpen, which
                        // keeps it alive in update.
                        if(this.input.isKeyHeld(GameLoop.KEY_RSOFT)) {
                            this.gameState.paidShopOpen = true;
                            this.paidShop = new ShopMenu();
                            this.state = 3;
                            GameLoop.clearKeys();
                        } else if(this.input.isKeyHeld(1) && this.gameState.mountAllowed && this.gameState.bonusEnabled) {
                            if(this.gameState.showHud) {
                                this.gameState.riding = !this.gameState.riding;
                            }

                            String animPath;
                            if(this.gameState.riding) {
                                animPath = "/role/per_zhujue0.ani";
                            } else {
                                animPath = this.gameState.leaderPath;
                            }

                            this.hero.changeAnim(animPath);
                            GameLoop.clearKeys();
                        }
                    }

                    // Dialog option choices are handled even while the hero can move.
                    if(this.dialog != null) {
                        this.dialog.handleOptionInput();
                    }

                    // Hero steering runs only when no region scan is active and the hero reports
                    // ready. The direction pairs are checked in a fixed order: up/2, then
                    // down/8, then left/4, then right/6. The first held pair wins and sets
                    // dir to 1, 2, 3 or 4.
                    if(!this.gameState.heroLocked && this.hero != null && this.hero.ready) {
                        if(!this.input.isKeyHeld(GameLoop.KEY_UP) && !this.input.isKeyHeld(GameLoop.KEY_NUM2)) {
                            if(!this.input.isKeyHeld(GameLoop.KEY_DOWN) && !this.input.isKeyHeld(GameLoop.KEY_NUM8)) {
                                if(!this.input.isKeyHeld(GameLoop.KEY_LEFT) && !this.input.isKeyHeld(GameLoop.KEY_NUM4)) {
                                    if(!this.input.isKeyHeld(GameLoop.KEY_RIGHT) && !this.input.isKeyHeld(GameLoop.KEY_NUM6)) {
                                        // With no direction held the hero stops; 5 or FIRE then
                                        // sets a one-step velocity in the facing direction, runs
                                        // the collision and trigger checks with true, and clears
                                        // the velocity again.
                                        this.hero.moving = 0;
                                        if(this.input.isKeyHeld(GameLoop.KEY_FIRE) || this.input.isKeyHeld(GameLoop.KEY_NUM5)) {
                                            switch(this.hero.dir) {
                                                case 1:
                                                    this.hero.dy = -Actor2.moveSpeed;
                                                    break;
                                                case 2:
                                                    this.hero.dy = Actor2.moveSpeed;
                                                    break;
                                                case 3:
                                                    this.hero.dx = -Actor2.moveSpeed;
                                                    break;
                                                case 4:
                                                    this.hero.dx = Actor2.moveSpeed;
                                            }

                                            this.hero.resolveCollisions(true);
                                            this.hero.checkTriggers(true);
                                            this.hero.dx = 0;
                                            this.hero.dy = 0;
                                        }
                                        // Leaves the switch, since none of the four directions was
                                        // held.
                                        break;
                                    }

                                    this.hero.dir = 4;
                                    this.hero.moving = 1;
                                } else {
                                    this.hero.dir = 3;
                                    this.hero.moving = 1;
                                }
                            } else {
                                this.hero.dir = 2;
                                this.hero.moving = 1;
                            }
                        } else {
                            this.hero.dir = 1;
                            this.hero.moving = 1;
                        }
                    }
                }
                break;
            case 1:
                this.mainMenu.handleInput();
                break;
            case 2:
                this.shop.update();
                break;
            case 3:
                this.paidShop.update();
                break;
            case 4:
                this.rolePanel.handleConfirm();
        }
    }

    public final void update() {
        // The region scan checks one camera region per update, and only while no script is
        // playing. A kind-1 region that is armed is disarmed before its script starts, so it
        // fires once. gameState.heroLocked stays true until the index passes the last region, and that
        // blocks hero movement meanwhile.
        if(this.busy) {
            // Set on every update of the scan, so hero steering in handleInput stays off until the
            // scan ends.
            this.gameState.heroLocked = true;
            // The scan waits while a script plays, so each region's script finishes before the
            // next region is checked.
            if(!this.scriptPlayer.active) {
                ++this.sequenceIndex;
                if(this.sequenceIndex < this.camera.getObjects().length) {
                    Region node = this.camera.getObjects()[this.sequenceIndex];
                    if(node.kind == 1 && node.armed) {
                        node.armed = false;
                        this.scriptPlayer.startPlayback(node.eventId);
                    }
                } else {
                    this.gameState.heroLocked = false;
                    this.sequenceIndex = -1;
                    this.busy = false;
                }
            }
        }

        // A sub-screen is dropped once its GameState flag is cleared, so it is rebuilt on next use.
        if(!this.gameState.rolePanelOpen) {
            this.rolePanel = null;
        }

        if(!this.gameState.mainMenuOpen) {
            this.mainMenu = null;
        }

        if(!this.gameState.paidShopOpen) {
            this.paidShop = null;
        }

        if(!this.gameState.shopOpen) {
            this.shop = null;
        }

        // Particles are built once; a flower flag wins over a leaf flag, and if the spark flag is
        // also set the spark system replaces the image one.
        if(this.gameState.sparkEffect || this.gameState.flowerEffect || this.gameState.leafEffect) {
            if(this.particles == null) {
                String imgPath;
                if(this.gameState.flowerEffect || this.gameState.leafEffect) {
                    imgPath = null;
                    if(this.gameState.flowerEffect) {
                        imgPath = "flower.ps";
                    } else if(this.gameState.leafEffect) {
                        imgPath = "leaf.ps";
                    }

                    this.leafImage = GameUtil.loadImage("/role/" + imgPath);
                    this.leafFrames = new Image[9];
                    int frameIdx = 0;

                    // cut the sheet into a 3x3 grid of frames
                    for(int col = 0; col < 3; ++col) {
                        for(int row = 0; row < 3; ++row) {
                            this.leafFrames[frameIdx] = Image.createImage(this.leafImage, col * (this.leafImage.getWidth() / 3), row * (this.leafImage.getHeight() / 3), this.leafImage.getWidth() / 3, this.leafImage.getHeight() / 3, 0);
                            ++frameIdx;
                        }
                    }

                    // Twenty image particles across the 240 by 320 screen; the full sheet is
                    // released once it has been cut.
                    this.particles = new SparkEffect(20, true, this.leafFrames, 240, 320);
                    this.leafImage = null;
                }

                if(this.gameState.sparkEffect) {
                    // Two hundred particles with no images.
                    this.particles = new SparkEffect(200, false, null, 240, 320);
                }
            }
        }

        if(this.gameState.cloudEffect && this.cloudLayer == null) {
            this.cloudLayer = new CloudManager();
        }

        // The lightning and the star field are created together and drawn together in paint.
        if(this.gameState.lightningEffect && this.waterFx == null && this.lightning == null) {
            this.lightning = new LightningEffect();
            this.waterFx = new StarField();
        }

        // The tinted tile is made once while lightning or tint is on, and dropped when both are
        // off.
        if(!this.gameState.lightningEffect && !this.gameState.tintEffect) {
            this.tile = null;
        } else if(this.tile == null) {
            this.tile = Image.createImage(24, 32);
            this.tile.getGraphics().setColor(7956160);
            this.tile.getGraphics().fillRect(0, 0, 24, 32);
            ImageTinter.setTintColor(1342177280);
            this.tile = ImageTinter.getInstance().tint(this.tile);
        }

        if(this.gameState.lightningEffect && this.lightning != null) {
            this.lightning.update(true, 0, 0, 0);
        }

        // The message counter climbs from 0 to 10, and the next update hides the message, so it
        // stays up for eleven updates.
        if(this.messageVisible) {
            if(this.messageTimer < 10) {
                ++this.messageTimer;
            } else {
                this.messageTimer = 0;
                this.messageVisible = false;
                this.message = null;
            }
        }

        switch(this.state) {
            case 0:
                // While loading, only the fade advances, and the update returns on the tick the
                // fade ends; the scripts advance at that moment only when the fade ends through
                // the phase-0 branch.
                if(this.loading) {
                    this.fadeScreen.advance();
                    if(this.fadeScreen.getDirection() == 0) {
                        if(this.fadeScreen.getPhase() == -16777216) {
                            this.loading = false;
                            this.fadeScreen.clear();
                            this.fadeScreen = null;
                            return;
                        }
                    } else if(this.fadeScreen.getPhase() == 0) {
                        this.loading = false;
                        this.fadeScreen.clear();
                        this.fadeScreen = null;
                        this.scriptPlayer.advance();
                        return;
                    }
                } else if(this.textLines != null) {
                    if(!this.textManual) {
                        // automatic text closes itself after about two seconds
                        if(this.idleTicks++ * this.input.getFrameDelay() > 2000) {
                            this.gameState.mapTitle = null;
                            this.textLines = null;
                            GameUtil.resetState();
                        }
                    } else {
                        // Manual text keeps input unpaused so 5 or FIRE can close it.
                        this.input.setPaused(false);
                    }
                } else {
                    // Normal map tick: scripts, depth order, dialog, sprites, pans, shake and
                    // effects, in that order.
                    this.scriptPlayer.advance();
                    this.sortByDepth(this.sprites);
                    if(this.dialog != null) {
                        this.dialog.update();
                    }

                    // While a battle is pending, sprites do not update. flashCount climbs to 9, then the
                    // scene changes to 5 and the count restarts, and paint flashes white on counts 2 and 4.
                    if(GameState.getInstance().battlePending) {
                        ++this.flashCount;
                        if(this.flashCount > 8) {
                            this.gameState.changeScene((byte) 5);
                            this.flashCount = 0;
                        }
                    } else if(this.sprites != null) {
                        int count = this.sprites.length;

                        for(int spriteIdx = 0; spriteIdx < count; ++spriteIdx) {
                            this.sprites[spriteIdx].update();
                        }
                    }

                    // Pans back toward the hero at speed pixels per update without overshooting.
                    // With viewX 100, hero at 110 and speed 6, scrollX becomes 6 and then is
                    // clamped to 10. On arrival the camera is set on the hero, then it returns, which
                    // skips the rest of this update, and viewX is left unchanged.
                    if(this.panning) {
                        if(this.viewX < this.hero.posX) {
                            this.scrollX += this.speed;
                            if(this.viewX + this.scrollX >= this.hero.posX) {
                                this.scrollX = this.hero.posX - this.viewX;
                            }
                        } else if(this.viewX > this.hero.posX) {
                            this.scrollX -= this.speed;
                            if(this.viewX + this.scrollX <= this.hero.posX) {
                                this.scrollX = this.hero.posX - this.viewX;
                            }
                        }

                        if(this.viewY < this.hero.posY) {
                            this.scrollY += this.speed;
                            if(this.viewY + this.scrollY >= this.hero.posY) {
                                this.scrollY = this.hero.posY - this.viewY;
                            }
                        } else if(this.viewY > this.hero.posY) {
                            this.scrollY -= this.speed;
                            if(this.viewY + this.scrollY <= this.hero.posY) {
                                this.scrollY = this.hero.posY - this.viewY;
                            }
                        }

                        if(this.viewX + this.scrollX == this.hero.posX && this.viewY + this.scrollY == this.hero.posY) {
                            this.scrollX = 0;
                            this.scrollY = 0;
                            this.panning = false;
                            this.camera.setCamera(this.hero.posX, this.hero.posY);
                            return;
                        }

                        this.camera.setCamera(this.viewX + this.scrollX, this.viewY + this.scrollY);
                    }

                    // Unlike the pan back to the hero, arriving here moves viewX and viewY to the
                    // target, so a later pan starts from there, and the camera is set on every
                    // update including the last.
                    if(this.panningToTarget) {
                        if(this.viewX < this.targetX) {
                            this.scrollX += this.speed;
                            if(this.viewX + this.scrollX >= this.targetX) {
                                this.scrollX = this.targetX - this.viewX;
                            }
                        } else if(this.viewX > this.targetX) {
                            this.scrollX -= this.speed;
                            if(this.viewX + this.scrollX <= this.targetX) {
                                this.scrollX = this.targetX - this.viewX;
                            }
                        }

                        if(this.viewY < this.targetY) {
                            this.scrollY += this.speed;
                            if(this.viewY + this.scrollY >= this.targetY) {
                                this.scrollY = this.targetY - this.viewY;
                            }
                        } else if(this.viewY > this.targetY) {
                            this.scrollY -= this.speed;
                            if(this.viewY + this.scrollY <= this.targetY) {
                                this.scrollY = this.targetY - this.viewY;
                            }
                        }

                        if(this.viewX + this.scrollX == this.targetX && this.viewY + this.scrollY == this.targetY) {
                            this.scrollX = 0;
                            this.scrollY = 0;
                            this.viewX = this.targetX;
                            this.viewY = this.targetY;
                            this.panningToTarget = false;
                        }

                        this.camera.setCamera(this.viewX + this.scrollX, this.viewY + this.scrollY);
                    }

                    // shakeTime -1 skips the countdown, so the shake lasts until something clears
                    // shaking.
                    if(this.shaking) {
                        if(this.shakeTime != -1) {
                            if(this.shakeTime > 0) {
                                --this.shakeTime;
                            } else {
                                this.shaking = false;
                            }
                        }

                        if(this.shaking) {
                            // The checks run in order, and the last matching one wins: on frame 12
                            // (divisible by 2, 3 and 4) the result is x-3 and y+3, while on frame
                            // 7 only the first matches and cameraY keeps its earlier value.
                            int frame = GameLoop.getInstance().getFrameCount();
                            if(frame % 1 == 0) {
                                this.cameraX = this.camera.offsetX + 3;
                            }

                            frame = GameLoop.getInstance().getFrameCount();
                            if(frame % 2 == 0) {
                                this.cameraX = this.camera.offsetX - 3;
                            }

                            frame = GameLoop.getInstance().getFrameCount();
                            if(frame % 3 == 0) {
                                this.cameraX = this.camera.offsetX + 3;
                                this.cameraY = this.camera.offsetY - 3;
                            }

                            frame = GameLoop.getInstance().getFrameCount();
                            if(frame % 4 == 0) {
                                this.cameraX = this.camera.offsetX - 3;
                                this.cameraY = this.camera.offsetY + 3;
                            }
                        } else {
                            // Once the shake ends, the translation snaps back to the camera
                            // offsets.
                            this.cameraX = this.camera.offsetX;
                            this.cameraY = this.camera.offsetY;
                        }
                    }

                    if(this.effects.size() > 0) {
                        // An inactive effect is removed from the vector, and visibleCount shrinks
                        // with it.
                        for(int eventIdx = 0; eventIdx < this.visibleCount + 1; ++eventIdx) {
                            if(this.effects.elementAt(eventIdx).active) {
                                this.effects.elementAt(eventIdx).update();
                                // once an effect has played out, the next one becomes visible
                                if(this.effects.elementAt(eventIdx).delay == this.effects.elementAt(eventIdx).lastFrame && this.visibleCount < this.effects.size() - 1) {
                                    ++this.visibleCount;
                                }
                            } else {
                                if(this.visibleCount > 0) {
                                    --this.visibleCount;
                                }

                                this.effects.removeElementAt(eventIdx);
                            }
                        }
                    }
                }

                // The fishing timer counts down once per update, and the marker bounces between 0
                // and barWidth by step; when time runs out the game ends without a catch.
                if(this.gameState.fishingActive) {
                    Menu fishing = this.fishingGame;
                    --fishing.timeLeft;
                    if(fishing.timeLeft <= 0) {
                        fishing.owner.fishingActive = false;
                        fishing.release();
                    }

                    if(fishing.offset >= fishing.barWidth) {
                        fishing.reversed = true;
                    } else if(fishing.offset <= 0) {
                        fishing.reversed = false;
                    }

                    if(!fishing.reversed) {
                        fishing.offset += fishing.step;
                        // Moving forward leaves the switch here; the line below is the backward
                        // move.
                        break;
                    }

                    fishing.offset -= fishing.step;
                }
                break;
            case 1:
                this.mainMenu.tick();
                break;
            case 2:
                this.shop.updateSelection();
                break;
            case 3:
                this.paidShop.applyPurchase();
                break;
            case 4:
                if(this.gameState.showHud && this.rolePanel != null) {
                    this.rolePanel.updateAnimFrame();
                }
        }

        // The save menu ticks after the current state, so it runs on top of any screen.
        if(this.gameState.saveMenuOpen) {
            this.saveMenu.tick();
        }
    }

    /**
     * Order matters: the shake offset wraps the map, sprites below the layers, camera layers,
     * sprites above them, particles, clouds and effects. The text, fades and HUD are drawn after
     * translating back, so they do not shake.
     */
    public final void paint(Graphics g) {
        // Everything until the translate back is shifted by the shake offsets.
        g.translate(this.cameraX, this.cameraY);
        g.setColor(0);
        // Clears the whole 240 by 320 screen before the map is drawn.
        g.fillRect(0, 0, 240, 320);
        if(this.camera != null) {
            this.camera.draw(g);
        }

        int count;
        int spriteIdx;
        if(this.sprites != null) {
            count = this.sprites.length;

            for(spriteIdx = 0; spriteIdx < count; ++spriteIdx) {
                if(!this.sprites[spriteIdx].aboveLayers) {
                    // Sprites receive the camera position to turn world coordinates into screen
                    // coordinates; the aboveLayers flag decides which pass draws each one.
                    this.sprites[spriteIdx].draw(g, this.camera.cameraX, this.camera.cameraY);
                }
            }
        }

        if(this.camera != null) {
            this.camera.drawLayers(g);
        }

        if(this.sprites != null) {
            count = this.sprites.length;

            for(spriteIdx = 0; spriteIdx < count; ++spriteIdx) {
                if(this.sprites[spriteIdx].aboveLayers) {
                    this.sprites[spriteIdx].draw(g, this.camera.cameraX, this.camera.cameraY);
                }
            }
        }

        if(this.gameState.sparkEffect || this.gameState.flowerEffect || this.gameState.leafEffect) {
            if(this.particles != null) {
                this.particles.render(g, this.camera.cameraX, this.camera.cameraY);
            }
        }

        if(this.gameState.cloudEffect && this.cloudLayer != null) {
            // The clouds are advanced inside paint, so they move once per painted frame.
            this.cloudLayer.update();

            for(int cloudIdx = 0; cloudIdx < this.cloudLayer.cloudCount; ++cloudIdx) {
                // Anchor 20 is Graphics.TOP|Graphics.LEFT.
                GameUtil.drawImage(g, this.cloudLayer.clouds[cloudIdx], this.cloudLayer.startX[cloudIdx] - this.camera.cameraX, this.cloudLayer.startY[cloudIdx] - this.camera.cameraY, 20);
            }
        }

        if(this.effects.size() > 0) {
            for(int eventIdx = 0; eventIdx < this.visibleCount + 1; ++eventIdx) {
                if(this.effects.elementAt(eventIdx).active) {
                    this.effects.elementAt(eventIdx).draw(g);
                }
            }
        }

        // Text, flashes, overlays and menus below are drawn in screen coordinates and do not
        // shake.
        g.translate(-this.cameraX, -this.cameraY);
        if(!this.loading && this.textLines != null) {
            // When gameState.enabled is false, this paint skips the text box and sets the flag, so
            // the box appears from the next frame.
            if(this.gameState.enabled) {
                int blockHeight;
                if(!this.textManual) {
                    // For automatic text, with fontHeight 12 and two lines the block is 20+18*2 =
                    // 56 high, the panel height is 48 and the bar row sits at y (320-56)/2+6 =
                    // 138; x centres the first line, measured in widths of one wide character.
                    blockHeight = 20 + (GameUtil.fontHeight + 6) * this.textLines.length;
                    GameUtil.fillPanel(g, 240, blockHeight - 8, 2630042);

                    for(int barIdx = 0; barIdx < 6; ++barIdx) {
                        GameUtil.drawImage(g, this.barImage, barIdx * this.barImage.getWidth(), (320 - blockHeight >> 1) + 6, 20);
                    }

                    this.textRenderer.drawText(g, this.textLines, 240 - this.textLines[0].length * GameUtil.font.stringWidth("哈") >> 1, (320 - (GameUtil.fontHeight + 5) * this.textLines.length >> 1) + 3, GameUtil.fontHeight + 5);
                } else {
                    String line = this.text;
                    // Manual text is drawn as one line from the raw string, with its width
                    // estimated as one wide character per char.
                    blockHeight = 20 + (GameUtil.fontHeight + 6);
                    int textWidth = GameUtil.font.stringWidth("啊") * line.length();
                    GameUtil.fillPanel(g, 240, blockHeight - 8, 2630042);

                    for(int barIdx = 0; barIdx < 6; ++barIdx) {
                        GameUtil.drawImage(g, this.barImage, barIdx * this.barImage.getWidth(), (320 - blockHeight >> 1) + 6, 20);
                    }

                    g.setColor(16698368);
                    // text wider than the screen scrolls from right to left
                    if(textWidth > 240) {
                        // The line starts at x 120, moves left one pixel per paint, and restarts
                        // once it has moved its own width plus 120.
                        g.drawString(line, 120 - this.textOffset, (320 - blockHeight >> 1) + 10, 0);
                        ++this.textOffset;
                        if(this.textOffset > textWidth + 120) {
                            this.textOffset = 0;
                        }
                    } else {
                        g.drawString(line, 120, (320 - blockHeight >> 1) + this.barImage.getHeight() / 2 - 2, 17);
                    }
                }
            } else {
                this.gameState.enabled = true;
            }
        }

        if(this.gameState.lightningEffect && this.lightning != null) {
            this.lightning.render(g);
            this.waterFx.renderStars(g);
        }

        // Flashes on flashCount 2 and 4 only.
        if(this.flashCount > 0 && this.flashCount < 6 && this.flashCount % 2 == 0) {
            GameLoop.clearScreen(g, 16777215);
        }

        if(this.dialog != null) {
            this.dialog.draw(g);
        }

        if(this.tile != null) {
            // A 10 by 10 grid of 24 by 32 tiles covers the whole 240 by 320 screen.
            for(int col = 0; col < 10; ++col) {
                for(int row = 0; row < 10; ++row) {
                    g.drawImage(this.tile, col * 24, row << 5, 20);
                }
            }
        }

        int stripeIdx;
        // The stripes widen by 5 per paint up to 15; 16 stripes at a 15-pixel pitch then cover the
        // full width, and the credits appear.
        if(this.gameState.creditsRunning) {
            g.setColor(0);
            if(this.stripeWidth < 15) {
                this.stripeWidth += 5;
            } else {
                this.stripeWidth = 15;
                this.creditsShown = true;
            }

            for(stripeIdx = 0; stripeIdx < 16; ++stripeIdx) {
                g.fillRect(stripeIdx * 15, 0, this.stripeWidth, 320);
            }

            if(this.creditsShown) {
                // The timer drops before the test, so starting from 30 the credits are drawn for
                // 29 paints; then the flags and the timer reset and the stripes shrink in the
                // branch below.
                --this.creditsTimer;
                if(this.creditsTimer > 0) {
                    g.setColor(16777215);

                    for(int lineIdx = 0; lineIdx < this.credits.length; ++lineIdx) {
                        // The lines are centred around y 160; anchor 17 is TOP|HCENTER at x 120.
                        g.drawString(this.credits[lineIdx], 120, 160 - (this.credits.length * GameUtil.fontHeight >> 1) + lineIdx * (GameUtil.fontHeight + this.lineSpacing), 17);
                    }
                } else {
                    this.creditsShown = false;
                    this.gameState.creditsRunning = false;
                    this.creditsTimer = 30;
                }
            }
        } else {
            g.setColor(0);
            // With no credits running, the stripes close by 5 per paint down to 0.
            if(this.stripeWidth > 0) {
                this.stripeWidth -= 5;
            } else {
                this.stripeWidth = 0;
            }

            for(stripeIdx = 0; stripeIdx < 16; ++stripeIdx) {
                g.fillRect(stripeIdx * 15, 0, this.stripeWidth, 320);
            }
        }

        // Sub-screens are painted over the map according to state; the role panel is drawn
        // whenever it exists and the HUD is on.
        if(this.state == 1) {
            this.mainMenu.paint(g);
        }

        if(this.state == 2) {
            this.shop.paint(g);
        }

        if(this.state == 3) {
            this.paidShop.paint(g);
        }

        if(this.gameState.showHud && this.rolePanel != null) {
            this.rolePanel.paint(g);
        }

        // The bar is centred, and the 10-pixel zone at x 115 matches the range tested in
        // handleInput; the marker is drawn at offset plus the bar's left edge.
        if(this.gameState.fishingActive) {
            Menu fishing = this.fishingGame;
            GameUtil.drawText(g, "时间:", 20, 30, 16777215, 0, 0);
            GameUtil.drawNumber(g, fishing.timeLeft, 20 + GameUtil.font.stringWidth("时间:") + 2, 30, fishing.timeDigits, 10, 14, 20);
            g.setColor(34443);
            g.fillRect(240 - fishing.barWidth >> 1, 270, fishing.barWidth, fishing.barHeight);
            g.setColor(16711680);
            g.fillRect(115, 270, 10, fishing.barHeight);
            g.setColor(0);
            g.drawRect(240 - fishing.barWidth >> 1, 270, fishing.barWidth, fishing.barHeight);
            GameUtil.drawRegion(g, fishing.markerImage, 0, 0, fishing.markerImage.getWidth(), fishing.markerImage.getHeight(), 6, fishing.offset + (240 - fishing.barWidth >> 1), 270, 33);
        }

        if(this.messageVisible) {
            GameUtil.drawText(g, this.message, 120, 160, 16711680, 0, 17);
        }

        if(this.loading) {
            this.fadeScreen.draw(g);
        }

        if(this.input.getFrameCount() % 20 == 0) {
            this.blinkOn = !this.blinkOn;
        }

        if(this.blinkOn) {
            this.boxImage.getHeight();
        }

        // The bottom menu bar and key icons show only on the map state, with no dialog ready and
        // no options open; anchor 36 is BOTTOM|LEFT.
        if(!this.dialog.isReady() && !this.dialog.isOptionsShown() && this.state == 0) {
            GameUtil.drawImage(g, this.menuImage, 0, 318, 36);
            if(this.gameState.showHud) {
                // The icons are 17 by 17 cells from the button sheet; the mount icon shows only
                // where the mount toggle key works.
                GameUtil.drawRegion(g, this.buttonImage, 34, 0, 17, 17, 0, 160, 315, 36);
                if(this.gameState.mountAllowed && this.gameState.bonusEnabled) {
                    GameUtil.drawRegion(g, this.buttonImage, 0, 0, 17, 17, 0, 180, 315, 36);
                }
            }
        }

        if(this.gameState.saveMenuOpen) {
            this.saveMenu.paint(g, 3, 78);
        }

        // The notice is painted last, above everything else.
        if(this.soundPlayer != null && this.soundPlayer.running) {
            this.soundPlayer.player.paint(g);
        }

    }

    public final void loadObjects(Vector parsedObjects) {
        // For example, 5 parsed objects and 3 roles give 8 slots: objects at 0 to 4 and roles at 5
        // to 7.
        int allObjectsLogicCount = parsedObjects.size() + GameState.roles.length;
        this.sprites = new Actor2[allObjectsLogicCount];

        int spriteIndex;
        // Party members are attached to this scene and load their sprites first.
        for(spriteIndex = 0; spriteIndex < GameState.roles.length; ++spriteIndex) {
            GameState.roles[spriteIndex].setStage(this);
            GameState.roles[spriteIndex].loadSprites();
        }

        // map objects first, then the party members
        for(spriteIndex = 0; spriteIndex < allObjectsLogicCount; ++spriteIndex) {
            if(spriteIndex < parsedObjects.size()) {
                this.sprites[spriteIndex] = (Actor2)parsedObjects.elementAt(spriteIndex);
            } else {
                this.sprites[spriteIndex] = GameState.roles[spriteIndex - parsedObjects.size()];
            }
        }

        // The hero is the first party member; spriteIndex is then reused as the number of map
        // objects.
        this.hero = GameState.roles[0];
        spriteIndex = parsedObjects.size();

        // Only the map objects are loaded here, because the party was loaded above.
        for(int objectsIndex = 0; objectsIndex < spriteIndex; ++objectsIndex) {
            this.sprites[objectsIndex].setStage(this);
            this.sprites[objectsIndex].loadSprites();
        }

    }

    /**
     * Needs sprites kept from release, and reloads every entry including the party.
     */
    public final void reattachObjects() {
        // Also restores hero, since loadObjects is not run on this path.
        this.hero = GameState.roles[0];
        int count = this.sprites.length;

        for(int objectIdx = 0; objectIdx < count; ++objectIdx) {
            this.sprites[objectIdx].setStage(this);
            this.sprites[objectIdx].loadSprites();
        }

    }

    /**
     * The regions keep the vector's order, which is the order the scan in update walks them.
     */
    public final void setPathNodes(Vector nodes) {
        Region[] regions = new Region[nodes.size()];
        int count = nodes.size();

        for(int nodeIdx = 0; nodeIdx < count; ++nodeIdx) {
            regions[nodeIdx] = (Region)nodes.elementAt(nodeIdx);
        }

        this.camera.setObjects(regions);
    }

    // Shell sort by y position, so sprites further down are drawn later.
    private void sortByDepth(Actor2[] list) {
        // Callers pass this.sprites as list, so its null check and length apply to list.
        if(this.sprites == null) {
            return;
        }

        // Positions are 1-based: pos-1 is the array index, so start runs up to length. With posY
        // values 30, 10 and 20, the gap-1 pass swaps 30 and 10, then 30 and 20, and stops when 10
        // is below 20, giving 10, 20, 30.
        int size = this.sprites.length + 1;

        for(int gap = size / 2; gap > 0; gap /= 2) {
            for(int start = gap; start < size; ++start) {
                int pos = start - gap;

                while(pos >= gap) {
                    Actor2 upper = list[pos - 1];
                    Actor2 lower = list[pos + gap - 1];
                    // Only a strictly greater posY swaps, so sprites on the same row keep their
                    // relative order within a pass.
                    if((upper.posY < lower.posY ? -1 : (upper.posY > lower.posY ? 1 : 0)) > 0) {
                        Actor2 swap = list[pos - 1];
                        list[pos - 1] = list[pos + gap - 1];
                        list[pos + gap - 1] = swap;
                        pos -= gap;
                    } else {
                        pos = 0;
                    }
                }
            }
        }
    }

    public final void showText(String text, boolean manual) {
        // Manual text stays up until 5 or FIRE is pressed in handleInput; automatic text is closed
        // by the timer in update.
        GameUtil.resetState();
        this.textRenderer = new ColorTextRenderer();
        this.textLines = this.textRenderer.layoutText(text, 10);
        // The raw string is kept for the single-line drawing used by manual text in paint.
        this.text = text;
        this.textManual = manual;
        System.out.println("isManual " + manual);
        this.idleTicks = 0;
    }

    /**
     * Clears every weather flag and drops the effect objects on gameState.stage, so update rebuilds
     * them when a flag is set again.
     */
    public final void resetFlags() {
        this.gameState.sparkEffect = false;
        this.gameState.flowerEffect = false;
        this.gameState.lightningEffect = false;
        this.gameState.leafEffect = false;
        this.gameState.tintEffect = false;
        this.gameState.cloudEffect = false;
        this.gameState.stage.particles = null;
        this.gameState.stage.waterFx = null;
        this.gameState.stage.lightning = null;
        this.gameState.stage.cloudLayer = null;
    }
}
