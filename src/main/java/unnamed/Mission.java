package unnamed;

/** A mission given by a script, a record of /data/mission.bin. */
public final class Mission {
    public int id;
    public String title;
    public String text;
}
