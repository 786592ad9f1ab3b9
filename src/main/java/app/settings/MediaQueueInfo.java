/*
 * Holds a snapshot of a media queue: the item list, the current item and an int fixed at
 * construction.
 */
package app.settings;

import com.google.android.gms.cast.MediaQueueItem;

import java.util.List;

public class MediaQueueInfo {
   private final List items;
   private final MediaQueueItem currentItem;
   private final int currentIndex;

   public MediaQueueInfo(List items, MediaQueueItem currentItem, int currentIndex) {
      this.items = items;
      this.currentItem = currentItem;
      this.currentIndex = currentIndex;
   }

   public int getItemCount() {
      return (items==null)? 0: items.size();
   }

   public MediaQueueItem getCurrentItem() {
      return this.currentItem;
   }

   /**
    * Gives -1 for a null list and 0 for an empty one; otherwise the current item's position found
    * with indexOf and equals, which is -1 if the item is absent.
    */
   public final int getCurrentIndex() {
      if (items == null) {
         return (-1);
      }

      if (items.isEmpty()) {
         return 0;
      }

      int index = (items==null)? -1:items.indexOf(currentItem);
      return index;
   }

   public List getItems() {
      return items;
   }

   /**
    * Returns the third constructor argument as given, while getCurrentIndex searches the list
    * instead.
    */
   public int getPosition() {
      return currentIndex;
   }
}
