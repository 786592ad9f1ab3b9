/*
 * Remembers the order in which containers and items were added, which DIDLContent loses by keeping
 * them in two separate lists. Each add records an ObjectRef, holding a kind and an index into that
 * kind's list, before delegating to the parent class. getAllObjects then walks the refs and
 * fetches each object from containers or items, returning one list in the order the objects were
 * added.
 */
package app.upnp;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;

public class DidlContentList extends DIDLContent {
    /**
     * A position in either the containers list or the items list. kind selects the list and index
     * is the slot within it.
     */
    static class ObjectRef {
        final int kind;
        final int index;

        static int containerKind = 0;
        static int itemKind = 1;

        ObjectRef(int kind, int index) {
            this.kind = kind;
            this.index = index;
        }

        static ObjectRef ofContainer(int index) {
            return new ObjectRef(containerKind, index);
        }

        static ObjectRef ofItem(int index) {
            return new ObjectRef(itemKind, index);
        }
    }

    /**
     * Holds one ref per added object, in the order the objects were added. For example, adding a
     * container, then an item, then a container gives the refs (0,0), (1,0), (0,1).
     */
    protected final List entries = new ArrayList<ObjectRef>();

    @Override
    public DIDLContent addContainer(Container container) {
        // The size is read before the parent appends the container, so it equals the index the new
        // container will take.
        entries.add(ObjectRef.ofContainer(containers.size()));
        return super.addContainer(container);
    }

    @Override
    public DIDLContent addItem(Item item) {
        entries.add(ObjectRef.ofItem(items.size()));
        return super.addItem(item);
    }

    private void ensureOpen() {
    }

    @Override
    public void replaceGenericContainerAndItems() {
        ensureOpen();
        super.replaceGenericContainerAndItems();
        ensureOpen();
    }

    public List getAllObjects() {
        ensureOpen();
        List<DIDLObject> merged = new ArrayList<DIDLObject>();
        // The containers and items lists are read by the stored index, so each ref must still
        // point at a valid slot when this runs.
        for (Object ownObject : entries) {
            ObjectRef ref = (ObjectRef) ownObject;
            if (ref.kind == ObjectRef.containerKind) {
                merged.add((DIDLObject)containers.get(ref.index));
            } else {
                 merged.add((DIDLObject)items.get(ref.index));
            }
        }
        return merged;
    }
}
