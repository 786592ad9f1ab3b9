/*
 * Wraps an ArrayList. getItems returns the live backing list, so changes made through it show in
 * get and size.
 */
package app.ads;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Just a simple container for a list of items.
 */
public class ItemList {
    
    private ArrayList items = new ArrayList();
    
    public ItemList() {
    }

    public ItemList(Collection toCopy) {
        items.addAll(toCopy);
    }
    
    public Object get(int i) {
        return items.get(i);
    }
    
    public ArrayList getItems() {
        return items;
    }
    
    public int size() {
        return items.size();
    }
}
