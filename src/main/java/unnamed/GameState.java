/*
 * Holds the single shared game state and turns the binary /data tables into live objects: party
 * roles, map actors, zones, bag entries, shops and enemies. getInstance creates it once and calls
 * reset, which builds a new game. loadStage then reads the map record of stage.mapId into zones,
 * triggers and actors and hands them to the MapScene. Bags keep one stacked entry per id, and once
 * a potion id enters the item bag its battle slot holds that same entry. saveSlot and loadGame
 * write and read one fixed field sequence through RecordStoreManager, so the two must change
 * together.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

/**
 * The state of the game: the party, bags and money, the map and its objects, the flags that scenes
 * and scripts share, music, saves, and the scene switch. Records come from the /data tables (read
 * with BinaryTableReader, record index = id):
 * <pre>
 * role.bin      name, walk .ani, portrait .ani ("" none), level, max hp, max mp, attack, defence,
 *               hit, exp to next level, weapon kind, first skill id, skill animation id, [magic ids]
 * enemy.bin     see Actor;  weapon.bin see Item;  magic.bin see Magic
 * equip.bin     RecordData2: name, defence bonus, -, level needed, price, icon, description
 * accessory.bin RecordData: name, attack, defence, -, max hp, max mp, level needed, price, icon,
 *               description
 * item.bin      ItemRecord: name, type (0 hp, 1 mp, 2 revive, 3 quest, 4 mount food), -, quality
 *               (0 one role, 1 party), -, -, -, price, description, icon, -, -, energy, mp, hp
 * mission.bin   title, text;  shop.bin [weapon ids], [armour ids], [accessory ids], [item ids]
 * map.bin       map file, tile image path, battle background, name, flags (1 = mount allowed),
 *               [entry x, y, dir], [zones: x, y, w, h, kind, flags (1 armed, 2 passable), event,
 *               trigger], [triggers: variable, value], [npc.bin ids]
 * npc.bin       .ani or image, image path, x, y, dir, ai, event mode, flags (1 shown, 2 ready,
 *               4 over layers, 8 trigger only, 16 image, 32 mirrored), event, trigger,
 *               [body x, y, w, h], [sensing x, y, w, h], portrait .ani ("" none)
 * </pre>
 * Saves are named records of the record store "save": "slot0".."slot2" with the game, "info0"..
 * "info2" with the name, level and time shown in the slot list, and "active" with the activation.
 */
public final class GameState {
    /**
     * Created lazily by getInstance; every static and instance caller works on this one object.
     */
    private static GameState instance;

    /**
     * The party, with index 0 as the leader whose position, direction, name and level go into
     * saves. reset and loadGame rebuild it, and addRole and removeRole replace the whole array
     * rather than changing it in place.
     */
    public static Actor2[] roles;
    /**
     * Region objects for the current map's zones. The array is static and is not cleared after a
     * battle, which lets loadStage reattach the same zones.
     */
    public static Vector mapObjects = new Vector();
    /**
     * Actor2 objects built from the npc.bin ids of the current map, in the order the map record
     * lists them.
     */
    public static Vector mapRoles = new Vector();
    /**
     * Given to every party role as its skinName by loadRole.
     */
    public static String rolePath = "/role/";
    /** The save overlay of a save point is open. */
    public static boolean saveMenuOpen;
    /** An actor plays a scripted action. */
    public static boolean actionActive;

    /**
     * Owns the short script variables that map triggers test and that saves store in full.
     */
    public ScriptPlayer scriptPlayer = ScriptPlayer.getInstance();
    /**
     * Null after reset until loadStage or loadGame creates it. Its mapId picks the map.bin record
     * that loadStage reads.
     */
    public MapScene stage;
    /**
     * The leader's map position, taken from map 0's entry by reset or from a save by loadGame.
     */
    public int startX, startY;

    /** A battle is pending or running. */
    public boolean battlePending;
    /** Back from a battle: the map keeps its script and objects. */
    public boolean battleOver;
    /** The battle cannot be escaped. */
    public boolean escapeForbidden;
    /** The last battle was escaped. */
    public boolean escaped;
    /** The last battle was won or escaped. */
    public boolean battleSurvived;
    /**
     * The enemies of the current battle; resetBattle drops them.
     */
    public Actor[] enemies;
    public int escapeRoll = -1;

    /** The game is finished: StoryScreen shows the ending. */
    public boolean gameFinished;
    /** StoryScreen shows chapter chapterIndex over chapterImage, then returns to the map. */
    public boolean chapterPending;
    public String chapterImage;
    public int chapterIndex;
    public boolean loadingRunsRight;

    /**
     * Overlay flags of the map scene; reset clears all four.
     */
    public boolean mainMenuOpen, shopOpen, paidShopOpen, rolePanelOpen;
    /**
     * showHud, bonusEnabled and riding go into saves. mountAllowed is recomputed from bit 1 of the
     * map flags on every loadStage.
     */
    public boolean showHud, bonusEnabled, riding, mountAllowed;
    /**
     * The leader's walk animation; reset restores this default.
     */
    public String leaderPath = "/role/per_zhujue0.ani";
    /**
     * Column 3 of the current map record, set by loadStage.
     */
    public String mapTitle;
    public boolean enabled, creditsRunning, fishingActive, fishCaught;
    public boolean sparkEffect, flowerEffect, leafEffect, cloudEffect, lightningEffect, tintEffect;
    /**
     * reset clears heroLocked only; the other movement flags keep their values across a new game.
     */
    public boolean heroLocked, pathActive, moveToActive, timedMoveActive, heroPathActive, heroMoveToActive, heroTimedMoveActive;
    public int[] timedMoveCounts;
    /**
     * Parallel with triggerValues: trigger i is satisfied when script variable triggerVars[i]
     * equals triggerValues[i]. Both start empty so that no trigger exists before the first map
     * loads.
     */
    public int[] triggerVars = new int[0];
    public int[] triggerValues = new int[0];

    /** Music can play on this device; soundEnabled is the player's choice. */
    public boolean musicAvailable = true;
    public boolean soundEnabled;
    public String musicPath;
    public int musicLoop;

    /**
     * released is the only value stored in the "active" record.
     */
    public boolean released, muted, dialogOpen;

    /**
     * Bag vectors holding Item, RecordData2, RecordData, ItemRecord and Mission objects. The add
     * methods keep one entry per id, and its count grows.
     */
    public Vector weaponBag, equipBag, accessoryBag, itemBag, missions;
    /** The twelve potions in battle order: potion id i at slot i. */
    public Vector potions;
    /**
     * The three equipped slots, indexed by a role's equipSlot; null means nothing is equipped
     * there. Saves write -1 for null.
     */
    public Item[] weapons;
    public RecordData2[] equipments;
    public RecordData[] accessories;
    /**
     * Stock of the open shop, one array per category. An array is null when its category is empty
     * or the shop was cleared, so readers must test for null.
     */
    public Item[] shopWeapons;
    public RecordData2[] shopEquipments;
    public RecordData[] shopAccessories;
    public ItemRecord[] shopItems;
    /** level multiplies the experience of mount battles, experience adds to gold. */
    public int gold, level, experience, energy, maxEnergy;

    /**
     * Per save slot 0..2, filled by loadSlotInfo. A flag of 1 means the info record was read
     * through to the end, and 0 means the slot is shown as empty.
     */
    public int[] rmsFlags = new int[3];
    public String[] rmsNames = new String[3];
    public int[] rmsLevels = new int[3];
    public int[] rmsYears = new int[3], rmsMonths = new int[3], rmsDays = new int[3];
    public int[] rmsHours = new int[3], rmsMinutes = new int[3], rmsSeconds = new int[3];
    /**
     * slotInfoLoaded becomes true after loadSlotInfo; loadGame clears restoring when it finishes.
     */
    public boolean slotInfoLoaded, restoring, hasSave;

    public static GameState getInstance() {
        if (instance == null) {
            // instance is assigned before reset runs because reset calls loadRole, and loadRole
            // calls getInstance. That inner call must find this object instead of building
            // another.
            instance = new GameState();
            instance.reset();
        }
        return instance;
    }

    /**
     * Private so that getInstance is the only way to obtain the state.
     */
    private GameState() {
    }

    /** Switches to scene id through the loading screen. */
    public final void changeScene(byte id) {
        // switchScene runs first, so getScene on the next line already returns the loading screen
        // that the cast expects. nextScene is set only after that.
        SceneManager scenes = GameLoop.getInstance().sceneManager;
        scenes.switchScene(7);
        ((LoadingScreen) scenes.getScene()).nextScene = id;
    }

    /** A new game: the first role at the entry of map 0, empty bags, no flags. */
    public final void reset() {
        // Clearing stage makes the next loadStage create a fresh MapScene.
        this.stage = null;
        this.scriptPlayer.resetVars();
        this.scriptPlayer.active = false;
        // battleOver must be false here, otherwise loadStage would take its reattach path with
        // stale objects.
        this.battlePending = this.battleOver = this.gameFinished = this.chapterPending = false;
        this.mainMenuOpen = this.shopOpen = this.paidShopOpen = this.rolePanelOpen = false;
        this.showHud = this.bonusEnabled = this.riding = false;
        this.fishingActive = this.creditsRunning = this.heroLocked = false;
        this.sparkEffect = this.flowerEffect = this.leafEffect = this.cloudEffect = this.lightningEffect = this.tintEffect = false;
        this.weaponBag = new Vector();
        this.equipBag = new Vector();
        this.accessoryBag = new Vector();
        this.itemBag = new Vector();
        this.missions = new Vector();
        this.potions = new Vector();
        // Fills all twelve battle slots with potion records of ids 0..11 at count 0. addItem later
        // swaps in the bag entry, so a slot's count is 0 until that potion is owned.
        for (int i = 0; i < 12; i++) {
            ItemRecord potion = newItem(i);
            potion.count = 0;
            this.potions.addElement(potion);
        }
        // Three slots each, matching the three-entry loops in saveSlot and loadGame.
        this.weapons = new Item[3];
        this.equipments = new RecordData2[3];
        this.accessories = new RecordData[3];
        this.gold = 0;
        this.level = 1;
        this.experience = 0;
        this.energy = 0;
        this.maxEnergy = 100;
        this.leaderPath = "/role/per_zhujue0.ani";
        // roles must be null while loadRole(0) runs: loadRole checks for a null or empty party to
        // decide that this role leads (phase 0, shown and ready).
        roles = null;
        roles = new Actor2[] {loadRole(0)};
        // Column 5 of map 0 is the entry triple x, y, dir. For example, an entry of [120, 96, 2]
        // places the leader at (120, 96) facing direction 2.
        int[] entry = new BinaryTableReader("/data/map.bin").getRecord(0).getArray(5);
        this.startX = roles[0].posX = entry[0];
        this.startY = roles[0].posY = entry[1];
        roles[0].dir = entry[2];
        roles[0].ready = true;
    }

    /** The tip shown while loading: a random line of /sys/tip.txt. */
    public final StringHolder loadText() {
        // The tip file is split at CRLF into lines. An empty result makes the tip the empty string
        // instead of indexing an empty array.
        String[] tips = GameUtil.wrapLines(GameUtil.readText("/sys/tip.txt"), "\r\n", 10000);
        StringHolder holder = new StringHolder();
        holder.text = tips.length == 0 ? "" : tips[GameUtil.random(0, tips.length - 1)];
        return holder;
    }

    /** Builds the map scene of stage.mapId with its objects, or reattaches them after a battle. */
    public final void loadStage() {
        // Keeps an existing stage, so a mapId set beforehand by loadGame or a map change is the
        // map that gets read.
        if (this.stage == null) {
            this.stage = new MapScene();
        }
        DataTable map = new BinaryTableReader("/data/map.bin").getRecord(this.stage.mapId);
        // The view is rebuilt on every call, including the return from a battle, from the map file
        // in column 0 and the tile image path in column 1.
        this.stage.camera = new MapView(map.getString(0), map.getString(1), true);
        this.mapTitle = map.getString(3);
        this.mountAllowed = (map.indices[4] & 1) != 0;
        // After a battle the zones in mapObjects and the actors the scene already holds are kept
        // as they were. The return also skips reapplying triggers, so variables changed during the
        // battle show no new objects until the next full load.
        if (this.battleOver) {
            this.stage.setPathNodes(mapObjects);
            this.stage.reattachObjects();
            return;
        }
        mapObjects = new Vector();
        int[] zones = map.getArray(6);
        // Zones come in groups of eight ints, and i + 7 < length drops a trailing partial group.
        // With 17 ints, i takes the values 0 and 8, which gives two zones; the loop stops at i =
        // 16 and the last int is ignored.
        for (int i = 0; i + 7 < zones.length; i += 8) {
            // The fifth constructor argument is the zone's event, column 6 of the group. Column 7,
            // the trigger number, goes into index.
            Region zone = new Region(zones[i], zones[i + 1], zones[i + 2], zones[i + 3], zones[i + 6]);
            zone.kind = (byte) zones[i + 4];
            zone.armed = (zones[i + 5] & 1) != 0;
            zone.passable = (zones[i + 5] & 2) != 0;
            zone.index = zones[i + 7];
            mapObjects.addElement(zone);
        }
        int[] triggers = map.getArray(7);
        // Pairs of variable and value; an odd length drops the last int. For example, [3, 1, 7, 0]
        // gives trigger 0 as var 3 == 1 and trigger 1 as var 7 == 0.
        this.triggerVars = new int[triggers.length / 2];
        this.triggerValues = new int[triggers.length / 2];
        for (int i = 0; i < this.triggerVars.length; i++) {
            this.triggerVars[i] = triggers[2 * i];
            this.triggerValues[i] = triggers[2 * i + 1];
        }
        mapRoles = new Vector();
        int[] npcs = map.getArray(8);
        // Each id in column 8 is a record number in npc.bin. Actors are built in list order, and
        // that order is what loadObjects receives.
        BinaryTableReader npcTable = new BinaryTableReader("/data/npc.bin");
        for (int i = 0; i < npcs.length; i++) {
            mapRoles.addElement(loadNpc(npcTable.getRecord(npcs[i])));
        }
        // Triggers whose variable already holds its value show their zones and actors.
        short[] vars = this.scriptPlayer.getVars();
        for (int i = 0; i < this.triggerVars.length; i++) {
            // The stored variable value is used as an index into the script variables, so it must
            // lie within the range of getVars.
            if (vars[this.triggerVars[i]] == this.triggerValues[i]) {
                for (int j = 0; j < mapObjects.size(); j++) {
                    Region zone = (Region) mapObjects.elementAt(j);
                    // |= only turns flags on. A zone armed by its data stays armed even if its
                    // trigger is unmet; a met trigger i arms every zone whose trigger column is i.
                    zone.armed |= zone.index == i;
                }
                for (int j = 0; j < mapRoles.size(); j++) {
                    Actor2 actor = (Actor2) mapRoles.elementAt(j);
                    // Works like the zone rule: actors whose triggerIndex equals i become shown,
                    // and actors shown by flag bit 1 stay shown.
                    actor.shown |= actor.triggerIndex == i;
                }
            }
        }
        // loadObjects and setPathNodes run only after the trigger pass, so the scene receives the
        // final shown and armed flags.
        this.stage.loadObjects(mapRoles);
        this.stage.setPathNodes(mapObjects);
    }

    private static Actor2 loadNpc(DataTable record) {
        Actor2 actor = new Actor2();
        String sprite = record.getString(0);
        actor.skinName = record.getString(1);
        actor.posX = record.indices[2];
        actor.posY = record.indices[3];
        actor.dir = record.indices[4];
        // Map actors get phase 1, which sets them apart from party roles, whose phases are 0 and
        // 2.
        actor.phase = 1;
        actor.aiType = record.indices[5];
        actor.eventMode = (byte) record.indices[6];
        int flags = record.indices[7];
        actor.shown = (flags & 1) != 0;
        actor.ready = (flags & 2) != 0;
        actor.aboveLayers = (flags & 4) != 0;
        actor.isTrigger = (flags & 8) != 0;
        actor.usesImage = (flags & 16) != 0;
        actor.flipDraw = (flags & 32) != 0;
        // Column 0 is the sprite name. With flag 16 it is a plain image and overwrites the image
        // path read from column 1; otherwise it is an animation and spriteMode is set.
        if (actor.usesImage) {
            actor.skinName = sprite;
        } else {
            actor.spriteMode = true;
            actor.animName = sprite;
        }
        int[] box = record.getArray(10);
        // The body region carries the record's event (column 8) as its fifth argument. The sensing
        // box is built without one.
        actor.body = new Region(box[0], box[1], box[2], box[3], record.indices[8]);
        box = record.getArray(11);
        actor.senseBox = new Region(box[0], box[1], box[2], box[3]);
        actor.triggerIndex = record.indices[9];
        String face = record.getString(12);
        // An empty portrait string becomes null, so readers test for null rather than for an empty
        // name.
        actor.faceAnimName = face.length() == 0 ? null : face;
        return actor;
    }

    /** A party role of /data/role.bin. The first role leads on the map; the others follow hidden. */
    public static Actor2 loadRole(int id) {
        DataTable record = new BinaryTableReader("/data/role.bin").getRecord(id);
        Actor2 role = new Actor2();
        // A role's equipment slot is its role id, so getWeaponBonus and the related methods read
        // weapons[id], equipments[id] and accessories[id].
        role.roleId = role.equipSlot = id;
        role.name = record.getString(0);
        role.spriteMode = true;
        role.animName = record.getString(1);
        role.skinName = rolePath;
        String face = record.getString(2);
        role.faceAnimName = face.length() == 0 ? null : face;
        role.level = record.indices[3];
        role.hp = role.maxHp = record.indices[4];
        role.mp = role.maxMp = record.indices[5];
        role.baseAttack = record.indices[6];
        role.baseDefense = record.indices[7];
        role.speedStat = record.indices[8];
        role.nextExp = record.indices[9];
        role.weaponType = record.indices[10];
        role.skillBase = record.indices[11];
        role.animId = record.indices[12];
        int[] magic = record.getArray(13);
        for (int i = 0; i < magic.length; i++) {
            // getInstance is needed because this method is static. The id, 1 and false arguments
            // come straight from the role record.
            role.magicList.addElement(getInstance().loadMagic(magic[i], 1, false));
        }
        // Every party role uses the same 16 by 12 box anchored 8 left of and 12 above its
        // position. Its event is -1, and it has no trigger.
        role.body = new Region(-8, -12, 16, 12, -1);
        role.senseBox = new Region(-8, -12, 16, 12);
        role.triggerIndex = -1;
        role.dir = 2;
        // Only a role loaded while the party is null or empty leads. It gets phase 0 and is shown
        // and ready, while roles loaded later get phase 2 and are both hidden and not ready.
        role.phase = roles == null || roles.length == 0 ? 0 : 2;
        role.shown = role.ready = role.phase == 0;
        return role;
    }

    public static Actor loadEnemy(int id) {
        Actor enemy = new Actor();
        enemy.readFrom(new BinaryTableReader("/data/enemy.bin").getRecord(id));
        return enemy;
    }

    /** Icon strips under /sys/menuElements/: weapons, armour, items, -, accessories. */
    public static String[] loadIconNames() {
        // The array index matches the category order of the existing note, with index 3 unused by
        // the listed categories.
        return new String[] {"icon0.ps", "icon1.ps", "icon2.ps", "icon3.ps", "icon4.ps"};
    }

    public final void addRole(Actor2 role) {
        // Appends by copying into an array one longer; the new role takes the last index and never
        // leads.
        Actor2[] grown = new Actor2[roles.length + 1];
        System.arraycopy(roles, 0, grown, 0, roles.length);
        grown[roles.length] = role;
        roles = grown;
    }

    public final void removeRole(int roleId) {
        // Removes only the first role with a matching roleId. For example, removing index 1 of
        // three copies roles[0], then copies roles[2] into shrunk[1] (length 2 - 1 = 1). If no
        // role matches, roles is left unchanged.
        for (int i = 0; i < roles.length; i++) {
            if (roles[i].roleId == roleId) {
                Actor2[] shrunk = new Actor2[roles.length - 1];
                System.arraycopy(roles, 0, shrunk, 0, i);
                System.arraycopy(roles, i + 1, shrunk, i, shrunk.length - i);
                roles = shrunk;
                return;
            }
        }
    }

    /** Drops any battle state before the hero leaves the map. */
    public final void resetBattle() {
        this.battlePending = false;
        this.battleOver = false;
        this.enemies = null;
    }

    public final void addEnergy(int amount) {
        // Clamps the result to 0..maxEnergy. With energy 90 and maxEnergy 100, adding 25 gives
        // 100, and adding -200 gives 0.
        this.energy = Math.max(0, Math.min(this.maxEnergy, this.energy + amount));
    }

    /** Levels the role up as long as its experience reaches the next level. */
    public final void checkLevelUp(Actor2 role) {
        // Loops so that a large gain can climb several levels, carrying the remainder each time.
        // With exp 250 and nextExp 100 at level 1, exp drops to 150 at level 2 and nextExp becomes
        // 220, so the loop stops there.
        while (role.exp >= role.nextExp) {
            role.exp -= role.nextExp;
            levelUp(role);
        }
    }

    /** One level up: more maximum hp and mp, both refilled. */
    public final void levelUp(Actor2 role) {
        role.level++;
        // Uses the new level: the threshold doubles and then adds level * 10. For example, 100 at
        // the step to level 2 becomes 100 + 100 + 20 = 220.
        role.nextExp += role.nextExp + role.level * 10;
        role.maxHp += 50;
        role.maxMp += 15;
        // The refill goes through getMaxHp and getMaxMp, so the accessory bonus is included. maxHp
        // itself holds only the base value.
        role.hp = getMaxHp(role);
        role.mp = getMaxMp(role);
        role.leveledUp = true;
    }

    private static DataTable record(String table, int id) {
        // All the new* helpers read one record per call by building a new BinaryTableReader over
        // /data/<table>.bin.
        return new BinaryTableReader("/data/" + table + ".bin").getRecord(id);
    }

    private static Item newWeapon(int id) {
        Item weapon = new Item();
        weapon.readFrom(record("weapon", id));
        // The id is set from the argument, because the record columns do not include it. Bag
        // stacking, saves and equip slots all match on this id.
        weapon.id = id;
        return weapon;
    }

    private static RecordData2 newEquipment(int id) {
        RecordData2 equipment = new RecordData2();
        equipment.loadFrom(record("equip", id));
        equipment.id = id;
        return equipment;
    }

    private static RecordData newAccessory(int id) {
        RecordData accessory = new RecordData();
        accessory.readFrom(record("accessory", id));
        accessory.id = id;
        return accessory;
    }

    private static ItemRecord newItem(int id) {
        ItemRecord item = new ItemRecord();
        item.readFrom(record("item", id));
        item.id = id;
        return item;
    }

    /** Adds n weapons to the bag, stacked by id; returns the bag entry. */
    public final Item addWeapon(int id, int n, boolean stack) {
        // Stacking is by id alone. A second add of the same id only raises the count and returns
        // the existing entry, so callers share that object.
        for (int i = 0; i < this.weaponBag.size(); i++) {
            Item weapon = (Item) this.weaponBag.elementAt(i);
            if (weapon.id == id) {
                weapon.count += n;
                return weapon;
            }
        }
        // The count is set after newWeapon, because a freshly read record's count is not relied
        // on. The same pattern holds in the three other add methods.
        Item weapon = newWeapon(id);
        weapon.count = n;
        this.weaponBag.addElement(weapon);
        return weapon;
    }

    public final RecordData2 addEquipment(int id, int n, boolean stack) {
        for (int i = 0; i < this.equipBag.size(); i++) {
            RecordData2 equipment = (RecordData2) this.equipBag.elementAt(i);
            if (equipment.id == id) {
                equipment.count += n;
                return equipment;
            }
        }
        RecordData2 equipment = newEquipment(id);
        equipment.count = n;
        this.equipBag.addElement(equipment);
        return equipment;
    }

    public final RecordData addAccessory(int id, int n, boolean stack) {
        for (int i = 0; i < this.accessoryBag.size(); i++) {
            RecordData accessory = (RecordData) this.accessoryBag.elementAt(i);
            if (accessory.id == id) {
                accessory.count += n;
                return accessory;
            }
        }
        RecordData accessory = newAccessory(id);
        accessory.count = n;
        this.accessoryBag.addElement(accessory);
        return accessory;
    }

    /** Adds n items to the bag, stacked by id; a potion is also its battle slot. */
    public final ItemRecord addItem(int id, int n, boolean stack) {
        for (int i = 0; i < this.itemBag.size(); i++) {
            ItemRecord item = (ItemRecord) this.itemBag.elementAt(i);
            if (item.id == id) {
                item.count += n;
                return item;
            }
        }
        ItemRecord item = newItem(id);
        item.count = n;
        this.itemBag.addElement(item);
        // Only the first add of a potion id replaces its placeholder slot, since later adds return
        // early from the stacking loop. After that, battle slot and bag hold the same object, and
        // counts stay in step.
        if (id < this.potions.size()) {
            this.potions.setElementAt(item, id);
        }
        return item;
    }

    public final Magic loadMagic(int id, int arg, boolean learn) {
        Magic magic = new Magic();
        magic.readFrom(record("magic", id));
        magic.id = id;
        return magic;
    }

    public final void addMission(int id) {
        // Duplicate ids are ignored, so a mission appears at most once, in the order it was first
        // added.
        for (int i = 0; i < this.missions.size(); i++) {
            if (((Mission) this.missions.elementAt(i)).id == id) {
                return;
            }
        }
        DataTable table = record("mission", id);
        Mission mission = new Mission();
        mission.id = id;
        mission.title = table.getString(0);
        mission.text = table.getString(1);
        this.missions.addElement(mission);
    }

    public final void removeMission(int id) {
        // Removes the first entry with that id and stops; an unknown id changes nothing.
        for (int i = 0; i < this.missions.size(); i++) {
            if (((Mission) this.missions.elementAt(i)).id == id) {
                this.missions.removeElementAt(i);
                return;
            }
        }
    }

    public final void setWeapon(int slot, int id) {
        // Replaces the slot with a fresh record and does not touch the bags.
        this.weapons[slot] = newWeapon(id);
    }

    public final void setEquipment(int slot, int id) {
        this.equipments[slot] = newEquipment(id);
    }

    public final void setAccessory(int slot, int id) {
        this.accessories[slot] = newAccessory(id);
    }

    public final int getWeaponBonus(Actor2 role) {
        Item weapon = this.weapons[role.equipSlot];
        RecordData accessory = this.accessories[role.equipSlot];
        // Attack bonus is weapon attack plus accessory strength, and an empty slot adds 0. With
        // base 20, weapon 12 and strength 3, getAttack gives 35.
        return (weapon == null ? 0 : weapon.attack) + (accessory == null ? 0 : accessory.strength);
    }

    public final int getEquipmentBonus(Actor2 role) {
        RecordData2 armour = this.equipments[role.equipSlot];
        RecordData accessory = this.accessories[role.equipSlot];
        // Defence bonus adds the armour's defence and the accessory's defence. getDefense adds it
        // to baseDefense.
        return (armour == null ? 0 : armour.defense) + (accessory == null ? 0 : accessory.defense);
    }

    public final int getAttack(Actor2 role) {
        return role.baseAttack + getWeaponBonus(role);
    }

    public final int getDefense(Actor2 role) {
        return role.baseDefense + getEquipmentBonus(role);
    }

    public final int getHit(Actor2 role) {
        return role.speedStat;
    }

    /** Maximum hp with the accessory. */
    public final int getMaxHp(Actor2 role) {
        RecordData accessory = this.accessories[role.equipSlot];
        // For example, maxHp 200 with an accessory giving 30 hp reads as 230. Removing the
        // accessory lowers the cap but leaves current hp alone.
        return role.maxHp + (accessory == null ? 0 : accessory.hp);
    }

    /** Maximum mp with the accessory. */
    public final int getMaxMp(Actor2 role) {
        RecordData accessory = this.accessories[role.equipSlot];
        return role.maxMp + (accessory == null ? 0 : accessory.mp);
    }

    /** The hp an item gives the role. */
    public final int getHpGain(ItemRecord item, Actor2 role) {
        return item.hpGain;
    }

    /** The mp an item gives the role. */
    public final int getMpGain(ItemRecord item, Actor2 role) {
        return item.mpGain;
    }

    public final void loadShop(int id) {
        DataTable shop = record("shop", id);
        int[] ids = shop.getArray(0);
        // An empty id list leaves the category null rather than an empty array; the same rule
        // holds for all four categories.
        this.shopWeapons = ids.length == 0 ? null : new Item[ids.length];
        for (int i = 0; i < ids.length; i++) {
            this.shopWeapons[i] = newWeapon(ids[i]);
        }
        ids = shop.getArray(1);
        this.shopEquipments = ids.length == 0 ? null : new RecordData2[ids.length];
        for (int i = 0; i < ids.length; i++) {
            this.shopEquipments[i] = newEquipment(ids[i]);
        }
        ids = shop.getArray(2);
        this.shopAccessories = ids.length == 0 ? null : new RecordData[ids.length];
        for (int i = 0; i < ids.length; i++) {
            this.shopAccessories[i] = newAccessory(ids[i]);
        }
        ids = shop.getArray(3);
        this.shopItems = ids.length == 0 ? null : new ItemRecord[ids.length];
        for (int i = 0; i < ids.length; i++) {
            this.shopItems[i] = newItem(ids[i]);
        }
    }

    public final void clearShop() {
        this.shopWeapons = null;
        this.shopEquipments = null;
        this.shopAccessories = null;
        this.shopItems = null;
    }

    public final void setChapter(String path, int index) {
        this.chapterImage = path;
        this.chapterIndex = index;
    }

    public final void saveActive() {
        RecordStoreManager store = RecordStoreManager.getInstance();
        store.open("save");
        try {
            // The record is committed even when the write throws, and the exception is only
            // printed.
            store.beginWrite("active", false).writeBoolean(this.released);
        } catch (Exception e) {
            e.printStackTrace();
        }
        store.commit("active");
    }

    public final void loadActive() {
        RecordStoreManager store = RecordStoreManager.getInstance();
        store.open("save");
        try {
            // A missing or unreadable record leaves released false.
            this.released = store.openRecord("active").readBoolean();
        } catch (Exception e) {
            this.released = false;
        }
    }

    /** Reads the name, level and time of the three slots. */
    public final void loadSlotInfo() {
        RecordStoreManager store = RecordStoreManager.getInstance();
        store.open("save");
        for (int i = 0; i < 3; i++) {
            try {
                // Each slot is read on its own. A failure marks only that slot as empty (flag 0),
                // and any fields read before the failure keep their new values.
                DataInputStream in = store.openRecord("info" + i);
                this.rmsNames[i] = in.readUTF();
                this.rmsLevels[i] = in.readInt();
                this.rmsYears[i] = in.readInt();
                this.rmsMonths[i] = in.readInt();
                this.rmsDays[i] = in.readInt();
                this.rmsHours[i] = in.readInt();
                this.rmsMinutes[i] = in.readInt();
                this.rmsSeconds[i] = in.readInt();
                this.rmsFlags[i] = 1;
            } catch (Exception e) {
                this.rmsFlags[i] = 0;
            }
        }
        this.slotInfoLoaded = true;
    }

    /** Writes the game into slot i. */
    public final void saveSlot(int slot) {
        RecordStoreManager store = RecordStoreManager.getInstance();
        store.open("save");
        DataOutputStream out = store.beginWrite("slot" + slot, false);
        try {
            // A null stage is saved as map 0. The first four ints are map id and the leader's x, y
            // and direction; loadGame reads them back in that order.
            out.writeInt(this.stage == null ? 0 : this.stage.mapId);
            out.writeInt(roles[0].posX);
            out.writeInt(roles[0].posY);
            out.writeInt(roles[0].dir);
            // The role count is one byte, and loadGame reads it back with readByte to size the
            // party.
            out.writeByte(roles.length);
            for (int i = 0; i < roles.length; i++) {
                Actor2 role = roles[i];
                // Eleven stats in a fixed order. loadGame reads them by position 0..10, so any
                // change must keep both sides aligned.
                int[] stats = {role.roleId, role.level, role.hp, role.maxHp, role.mp, role.maxMp, role.exp,
                        role.nextExp, role.baseAttack, role.baseDefense, role.speedStat};
                writeInts(out, stats);
                int[] magic = new int[role.magicList.size()];
                for (int k = 0; k < magic.length; k++) {
                    magic[k] = ((Magic) role.magicList.elementAt(k)).id;
                }
                writeInts(out, magic);
            }
            for (int i = 0; i < 3; i++) {
                // Each of the three slots writes the weapon, armour and accessory ids in that
                // order, with -1 for an empty slot.
                out.writeInt(this.weapons[i] == null ? -1 : this.weapons[i].id);
                out.writeInt(this.equipments[i] == null ? -1 : this.equipments[i].id);
                out.writeInt(this.accessories[i] == null ? -1 : this.accessories[i].id);
            }
            out.writeShort(this.weaponBag.size());
            for (int i = 0; i < this.weaponBag.size(); i++) {
                Item weapon = (Item) this.weaponBag.elementAt(i);
                // Each bag entry is a length-prefixed pair of id and count, after a short count of
                // entries.
                writeInts(out, new int[] {weapon.id, weapon.count});
            }
            out.writeShort(this.equipBag.size());
            for (int i = 0; i < this.equipBag.size(); i++) {
                RecordData2 equipment = (RecordData2) this.equipBag.elementAt(i);
                writeInts(out, new int[] {equipment.id, equipment.count});
            }
            out.writeShort(this.accessoryBag.size());
            for (int i = 0; i < this.accessoryBag.size(); i++) {
                RecordData accessory = (RecordData) this.accessoryBag.elementAt(i);
                writeInts(out, new int[] {accessory.id, accessory.count});
            }
            out.writeShort(this.itemBag.size());
            for (int i = 0; i < this.itemBag.size(); i++) {
                ItemRecord item = (ItemRecord) this.itemBag.elementAt(i);
                writeInts(out, new int[] {item.id, item.count});
            }
            int[] missionIds = new int[this.missions.size()];
            for (int i = 0; i < missionIds.length; i++) {
                missionIds[i] = ((Mission) this.missions.elementAt(i)).id;
            }
            writeInts(out, missionIds);
            // Gold, level, experience, energy and maxEnergy, read back by position 0..4.
            writeInts(out, new int[] {this.gold, this.level, this.experience, this.energy, this.maxEnergy});
            out.writeBoolean(this.showHud);
            out.writeBoolean(this.bonusEnabled);
            out.writeBoolean(this.riding);
            short[] vars = this.scriptPlayer.getVars();
            // Every script variable is saved as a short count followed by the values. loadGame
            // restores as many as were saved.
            out.writeShort(vars.length);
            for (int i = 0; i < vars.length; i++) {
                out.writeShort(vars[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Committed even if a write failed midway, which can leave a partial record.
        store.commit("slot" + slot);
    }

    /** Writes the slot list entry of slot i: the leader's name and level, and the time. */
    public final void saveSlotInfo(int slot) {
        RecordStoreManager store = RecordStoreManager.getInstance();
        store.open("save");
        DataOutputStream out = store.beginWrite("info" + slot, false);
        Calendar now = Calendar.getInstance();
        try {
            out.writeUTF(roles[0].name);
            out.writeInt(roles[0].level);
            out.writeInt(now.get(Calendar.YEAR));
            // Calendar months start at 0, so the added 1 stores 1..12.
            out.writeInt(now.get(Calendar.MONTH) + 1);
            out.writeInt(now.get(Calendar.DAY_OF_MONTH));
            out.writeInt(now.get(Calendar.HOUR_OF_DAY));
            out.writeInt(now.get(Calendar.MINUTE));
            out.writeInt(now.get(Calendar.SECOND));
        } catch (Exception e) {
            e.printStackTrace();
        }
        store.commit("info" + slot);
    }

    /** Restores the game of slot i; the map is entered by the scene switch that follows. */
    public final void loadGame(int slot) {
        RecordStoreManager store = RecordStoreManager.getInstance();
        store.open("save");
        try {
            DataInputStream in = store.openRecord("slot" + slot);
            // reset runs before anything is restored. It empties the bags, refills the potion
            // placeholders and builds a new party, which the saved data then overwrites.
            reset();
            // The new stage carries only the saved map id. The scene switch that follows runs
            // loadStage, which keeps this stage and reads its map.
            this.stage = new MapScene();
            this.stage.mapId = in.readInt();
            int x = in.readInt(), y = in.readInt(), dir = in.readInt();
            // The party array is used only for its length. Roles go into roles through addRole.
            Actor2[] party = new Actor2[in.readByte()];
            // An empty party makes loadRole treat the first restored role as leader (phase 0) and
            // the rest as hidden followers.
            roles = new Actor2[0];
            for (int i = 0; i < party.length; i++) {
                int[] stats = readInts(in);
                Actor2 role = loadRole(stats[0]);
                role.level = stats[1];
                role.hp = stats[2];
                role.maxHp = stats[3];
                role.mp = stats[4];
                role.maxMp = stats[5];
                role.exp = stats[6];
                role.nextExp = stats[7];
                role.baseAttack = stats[8];
                role.baseDefense = stats[9];
                role.speedStat = stats[10];
                int[] magic = readInts(in);
                // loadRole filled the list from the role table, so it is cleared to keep only the
                // saved magic ids.
                role.magicList.removeAllElements();
                for (int k = 0; k < magic.length; k++) {
                    role.magicList.addElement(loadMagic(magic[k], 1, false));
                }
                addRole(role);
            }
            // The map is entered centred on the hero.
            this.startX = roles[0].posX = x;
            this.startY = roles[0].posY = y;
            roles[0].dir = dir;
            for (int i = 0; i < 3; i++) {
                int id = in.readInt();
                // A negative id means an empty slot, matching the -1 written by saveSlot.
                this.weapons[i] = id < 0 ? null : newWeapon(id);
                id = in.readInt();
                this.equipments[i] = id < 0 ? null : newEquipment(id);
                id = in.readInt();
                this.accessories[i] = id < 0 ? null : newAccessory(id);
            }
            for (int n = in.readShort(); n > 0; n--) {
                int[] entry = readInts(in);
                // Goes through addWeapon, so duplicate ids in a save would merge. addItem also
                // relinks potion slots the same way.
                addWeapon(entry[0], entry[1], true);
            }
            for (int n = in.readShort(); n > 0; n--) {
                int[] entry = readInts(in);
                addEquipment(entry[0], entry[1], true);
            }
            for (int n = in.readShort(); n > 0; n--) {
                int[] entry = readInts(in);
                addAccessory(entry[0], entry[1], true);
            }
            for (int n = in.readShort(); n > 0; n--) {
                int[] entry = readInts(in);
                addItem(entry[0], entry[1], true);
            }
            int[] missionIds = readInts(in);
            for (int i = 0; i < missionIds.length; i++) {
                addMission(missionIds[i]);
            }
            int[] values = readInts(in);
            this.gold = values[0];
            this.level = values[1];
            this.experience = values[2];
            this.energy = values[3];
            this.maxEnergy = values[4];
            this.showHud = in.readBoolean();
            this.bonusEnabled = in.readBoolean();
            this.riding = in.readBoolean();
            short[] vars = this.scriptPlayer.getVars();
            int count = in.readShort();
            // Only the saved count is restored; any later variables keep the values reset gave
            // them.
            for (int i = 0; i < count; i++) {
                vars[i] = in.readShort();
            }
        } catch (Exception e) {
            // A read failure is only printed. The state keeps whatever was restored before the
            // failure, on top of reset.
            e.printStackTrace();
        }
        this.restoring = false;
    }

    private static void writeInts(DataOutputStream out, int[] values) throws java.io.IOException {
        // A short length prefix and then the ints. An empty array writes only the prefix 0, and
        // readInts mirrors this layout.
        out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    private static int[] readInts(DataInputStream in) throws java.io.IOException {
        int[] values = new int[in.readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }
}
