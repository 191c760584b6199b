package unnamed;

/** Helpers for the map tests: a new game on a map, walking, and following the running script. */
final class MapPlay {
    /** The colour of the dialog box behind its text. */
    static final int BOX = 0x788CC8;

    /** Enters map mapId (after Play.start: a new game) with the hero on its start point x, y. */
    static MapScene enter(int mapId, int x, int y) {
        GameState state = GameState.getInstance();
        state.stage = new MapScene();
        state.stage.mapId = mapId;
        GameState.roles[0].posX = state.startX = x;
        GameState.roles[0].posY = state.startY = y;
        state.changeScene((byte) 4);
        Play.until(MapScene.class, 100);
        Play.frames(60);
        return state.stage;
    }

    /**
     * Runs frames until the running script ends (or max frames have passed), pressing OK now and
     * then to turn and close its texts. Returns the opcodes it went through, e.g. "2,69,55,2,".
     */
    static String run(int max) {
        StringBuffer ops = new StringBuffer();
        ScriptPlayer script = ScriptPlayer.getInstance();
        int last = -2;
        for (int i = 0; i < max && script.active; i++) {
            if (script.lastOp != last) {
                ops.append(last = script.lastOp).append(',');
            }
            if (i % 20 == 19) {
                Play.key(Play.OK);
            } else {
                Play.frames(1);
            }
        }
        return ops.toString();
    }

    /** The map actor of an event. */
    static Actor2 actor(int eventId) {
        Actor2[] sprites = GameState.getInstance().stage.sprites;
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i].body.eventId == eventId) {
                return sprites[i];
            }
        }
        return null;
    }

    /** The pixels in a screen area that are not of colour bg. */
    static int ink(int x0, int y0, int x1, int y1, int bg) {
        int count = 0;
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                count += Play.pixel(x, y) != bg ? 1 : 0;
            }
        }
        return count;
    }

    private MapPlay() {
    }
}
