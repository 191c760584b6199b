package unnamed;

// 矩形区域描述。
public final class Region {
    public int left;
    public int top;
    public int width;
    public int height;
    public boolean passable;
    public boolean armed;
    /**
     * Defaults to -1 in every constructor.
     */
    public int index = -1;
    public int eventId;
    public byte kind;
    
    public Region() {
    }

    public Region(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        // The four- and five-argument constructors start eventId at -1, while the no-argument one
        // leaves it at 0.
        this.eventId = -1;
    }

    public Region(int left, int top, int width, int height, int eventId) {
        this(left, top, width, height);
        this.eventId = eventId;
    }
}
