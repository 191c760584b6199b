/*
 * Reads a table resource whose header lists one type tag per field and one byte offset per record,
 * then decodes records on demand. The constructor reads only the header. getRecord reopens the
 * resource, skips past the header to the record's offset and decodes one value per tag into a
 * DataTable. loadAll decodes every record once and caches the results, after which getRecord
 * answers from the cache instead of the stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class BinaryTableReader {
   private String resourcePath;
   private byte tagCount;
   private byte[] tags;
   private int recordCount;
   private int[] offsets;
   private int dataStart;
   private boolean loaded = false;
   /**
    * Cache filled by loadAll; getRecord indexes it by record number only once loaded is true.
    */
   private Vector records = new Vector();

   public BinaryTableReader(String path) {
      this.resourcePath = path;
      DataInputStream in = null;

      try {
         in = new DataInputStream(this.getClass().getResourceAsStream(path));
         this.tagCount = in.readByte();
         this.tags = new byte[this.tagCount];

         for(int i = 0; i < this.tagCount; ++i) {
            this.tags[i] = in.readByte();
         }

         this.recordCount = in.readInt();
         this.offsets = new int[this.recordCount];

         // When this loop ends, dataStart becomes 5 + tagCount + 4 * recordCount; for 3 tags and
         // 10 records that is 48, and every offset counts from there.
         for(int i = 0; i < this.recordCount; ++i) {
            this.offsets[i] = in.readInt();
         }

         // header: tag count byte, tag bytes, record count int, one int offset per record
         this.dataStart = 5 + this.tagCount + (this.recordCount << 2);
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            in.close();
         } catch (Exception e) {
            ;
         }

      }

   }

   /**
    * Decodes records in order while loaded is still false, so each getRecord call here reads from
    * the stream; setting loaded afterwards makes later calls use the cache.
    */
   public final void loadAll() {
      for(int i = 0; i < this.recordCount; ++i) {
         DataTable record = this.getRecord(i);
         this.records.addElement(record);
      }

      this.loaded = true;
   }

   public final int getCount() {
      return this.recordCount;
   }

   /**
    * Each uncached call opens a fresh stream and skips dataStart plus the record's offset, so
    * calls share no stream position. values gets one entry per tag: the int itself for tags 1 and
    * 4, otherwise an index into strings, stringRanges or arrayRanges. Example: tags {1,2,3}
    * holding 7, "a" and the list [b,c] give values [7,0,0], strings [a,b,c] and stringRanges
    * [1,2].
    */
   public final DataTable getRecord(int index) {
      if (this.loaded) {
         return (DataTable)this.records.elementAt(index);
      } else {
         DataTable table = new DataTable();
         Vector values = new Vector();
         Vector strings = new Vector();
         Vector stringRanges = new Vector();
         Vector arrayRanges = new Vector();
         Vector arrayData = new Vector();
         DataInputStream in = null;

         try {
            in = new DataInputStream(this.getClass().getResourceAsStream(this.resourcePath));
            in.skip(this.dataStart + this.offsets[index]);

            // tag 1 and 4: int, 2: string, 3: string list, 5: int list
            int i;
            for(i = 0; i < this.tagCount; ++i) {
               byte tag = this.tags[i];
               if (tag == 1) {
                  values.addElement(new Integer(in.readInt()));
               }

               if (tag == 2) {
                  values.addElement(new Integer(strings.size()));
                  strings.addElement(in.readUTF());
               }

               int count;
               int j;
               if (tag == 3) {
                  // The stored value is the position of a (start, count) pair in stringRanges, so
                  // it is always even.
                  values.addElement(new Integer(stringRanges.size()));
                  count = in.readInt();
                  stringRanges.addElement(new Integer(strings.size()));
                  stringRanges.addElement(new Integer(count));

                  for(j = 0; j < count; ++j) {
                     strings.addElement(in.readUTF());
                  }
               }

               if (tag == 4) {
                  values.addElement(new Integer(in.readInt()));
               }

               if (tag == 5) {
                  // Same pairing as tag 3, but the pair's start indexes arrayData.
                  values.addElement(new Integer(arrayRanges.size()));
                  count = in.readInt();
                  arrayRanges.addElement(new Integer(arrayData.size()));
                  arrayRanges.addElement(new Integer(count));

                  for(j = 0; j < count; ++j) {
                     arrayData.addElement(new Integer(in.readInt()));
                  }
               }
            }

            in.close();
         } catch (IOException e) {
            try {
               in.close();
            } catch (Exception ex) {
               ;
            }
         }

         table.indices = toIntArray(values);
         table.stringRanges = toIntArray(stringRanges);
         table.strings = toStringArray(strings);
         table.offsets = toIntArray(arrayRanges);
         table.data = toIntArray(arrayData);

         return table;
      }
   }

   /**
    * Unboxes each Integer in order; an empty vector yields an empty array.
    */
   private static int[] toIntArray(Vector v) {
      int[] result = new int[v.size()];
      for (int i = 0; i < result.length; i++) {
         result[i] = ((Integer) v.elementAt(i)).intValue();
      }
      return result;
   }

   private static String[] toStringArray(Vector v) {
      String[] result = new String[v.size()];
      for (int i = 0; i < result.length; i++) {
         result[i] = (String) v.elementAt(i);
      }
      return result;
   }
}
