package unnamed;

/**
 * Table of encoded values. {@link #indices} holds one slot per entry, and the
 * meaning of a slot depends on which accessor is called:
 * <ul>
 *   <li>{@link #getString} / {@link #isSet}: slot -> index into {@link #strings}
 *       or a presence flag ({@code 0} = absent, non-zero = present).</li>
 *   <li>{@link #getArray}: slot -> index into {@link #offsets}; the pair
 *       {@code offsets[i], offsets[i + 1]} bounds the payload
 *       {@code data[offsets[i] .. offsets[i] + offsets[i + 1])}.</li>
 *   <li>A string-list slot is an index into {@link #stringRanges}; the pair {@code
 *       stringRanges[i], stringRanges[i + 1]} is the start and count of its {@link #strings}.</li>
 *   <li>Any other slot is a scalar; callers read it directly as
 *       {@code indices[n]}.</li>
 * </ul>
 */
public final class DataTable {
    public String[] strings;
    public int[] indices;
    public int[] offsets;
    public int[] data;
    public int[] stringRanges;

    /**
     * Presence flag: does the encoded {@code field} exist? ({@code indices[field] != 0})
     */
    public final boolean isSet(int field) {
        // A stored 0 means absent; any other value means present.
        return this.indices[field] != 0;
    }

    /**
     * String referenced by {@code indices[position]}.
     */
    public final String getString(int position) {
        // The slot must hold a valid index into strings.
        return this.strings[this.indices[position]];
    }

    /**
     * Small int array at {@code indices[position]}, i.e.
     * the slice {@code data[offsets[idx] .. offsets[idx] + offsets[idx + 1])}.
     */
    public final int[] getArray(int position) {
        // offsets[idx + 1] is a length, not an end: with offsets {5, 3} and idx 0 the result is
        // data[5], data[6], data[7].
        int idx = this.indices[position];
        int start = this.offsets[idx];
        // A new array is built on every call, so callers may change it without touching data.
        int[] raw = new int[this.offsets[idx + 1]];
        for (int i = 0; i < raw.length; i++) {
            raw[i] = this.data[i + start];
        }
        return raw;
    }
}
