/*
 * Keeps MapKey entries in a fixed-capacity array filled in order by add; findByKey scans from the
 * last slot back and returns the first entry with a matching code, or null.
 */
package net.dalremex.midp.bobby;

public class ItemList {
   MapKey[] keys;
   int length;

   public ItemList(int capacity) {
      this.keys = new MapKey[capacity];
      this.length = 0;
   }

   public void add(MapKey key) {
      this.keys[this.length++] = key;
   }

   public MapKey findByKey(int code) {
      int i = this.keys.length - 1;

      while (i >= 0) {
         if (this.keys[i].code != code) {
            --i;
            continue;
         }

         return this.keys[i];
      }

      return null;
   }
}
