/*
 * Keyed lookup tables: indices maps a key to a slot, strings holds each slot's text, and
 * getIntArray() copies from values starting at offsets[slot], taking the count from offsets[slot +
 * 1]. hasValue() treats slot 0 as holding nothing.
 */
package unnamed;

public final class StringTable {
   public String[] strings;
   public int[] offsets;
   public int[] values;
   public int[] indices;

   public final boolean hasValue(int key) {
      if (this.indices[key] != 0) {
         return true;
      } else {
    	  return false;
      }
   }

   public final String getString(int key) {
      int index = this.indices[key];
      return this.strings[index];
   }

   public final int[] getIntArray(int key) {
      int index = this.indices[key];
      int start = this.offsets[index];
      int length;
      int[] result = new int[length = this.offsets[index + 1]];

      for (int i = 0; i < length; ++i) {
         result[i] = this.values[start + i];
      }

      return result;
   }
}
