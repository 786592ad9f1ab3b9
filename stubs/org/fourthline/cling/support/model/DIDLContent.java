// Stand-in for org.fourthline.cling.support.model.DIDLContent: written for this app from its calls.
package org.fourthline.cling.support.model;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.container.MusicAlbum;
import org.fourthline.cling.support.model.container.MusicArtist;
import org.fourthline.cling.support.model.container.MusicGenre;
import org.fourthline.cling.support.model.container.PersonContainer;
import org.fourthline.cling.support.model.container.PlaylistContainer;
import org.fourthline.cling.support.model.container.StorageFolder;
import org.fourthline.cling.support.model.item.AudioBook;
import org.fourthline.cling.support.model.item.AudioBroadcast;
import org.fourthline.cling.support.model.item.AudioItem;
import org.fourthline.cling.support.model.item.ImageItem;
import org.fourthline.cling.support.model.item.Item;
import org.fourthline.cling.support.model.item.MusicTrack;
import org.fourthline.cling.support.model.item.VideoItem;

/** The objects of a DIDL-Lite document: containers, items and desc metadata, each in document order. */
public class DIDLContent {
    protected List<Container> containers = new ArrayList<Container>();
    protected List<Item> items = new ArrayList<Item>();
    protected List<DescMeta> descMetadata = new ArrayList<DescMeta>();

    public DIDLContent addContainer(Container container) {
        containers.add(container);
        return this;
    }

    public DIDLContent addItem(Item item) {
        items.add(item);
        return this;
    }

    public DIDLContent addDescMetadata(DescMeta descMeta) {
        descMetadata.add(descMeta);
        return this;
    }

    public List<Container> getContainers() {
        return containers;
    }

    /** The first container, or null */
    public Container getFirstContainer() {
        return containers.isEmpty() ? null : containers.get(0);
    }

    public List<Item> getItems() {
        return items;
    }

    /** Containers and items together. */
    public long getCount() {
        return containers.size() + items.size();
    }

    /** Items only. */
    public long getItemCount() {
        return items.size();
    }

    public List<DescMeta> getDescMetas() {
        return descMetadata;
    }

    /**
     * Replaces each plain Container and Item, in place, by the most specific class this model
     * has for its upnp:class (e.g. object.item.audioItem.musicTrack becomes a MusicTrack).
     */
    public void replaceGenericContainerAndItems() {
        for (int i = 0; i < containers.size(); i++) {
            Container c = containers.get(i);
            // A missing upnp:class becomes an empty string, so the object keeps its generic type;
            // Cling's version reads the class value without a null check.
            String cls = c.getClazz() == null ? "" : c.getClazz().getValue();
            Container specific =
                    matches(cls, MusicAlbum.CLASS) ? new MusicAlbum(c)
                    : matches(cls, MusicArtist.CLASS) ? new MusicArtist(c)
                    : matches(cls, PersonContainer.CLASS) ? new PersonContainer(c)
                    : matches(cls, MusicGenre.CLASS) ? new MusicGenre(c)
                    : matches(cls, PlaylistContainer.CLASS) ? new PlaylistContainer(c)
                    : matches(cls, StorageFolder.CLASS) ? new StorageFolder(c) : c;
            if (specific.getClass() != c.getClass()) containers.set(i, specific);
        }
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            String cls = it.getClazz() == null ? "" : it.getClazz().getValue();
            Item specific =
                    matches(cls, MusicTrack.CLASS) ? new MusicTrack(it)
                    : matches(cls, AudioBroadcast.CLASS) ? new AudioBroadcast(it)
                    : matches(cls, AudioBook.CLASS) ? new AudioBook(it)
                    : matches(cls, AudioItem.CLASS) ? new AudioItem(it)
                    : matches(cls, ImageItem.CLASS) ? new ImageItem(it)
                    : matches(cls, VideoItem.CLASS) ? new VideoItem(it) : it;
            if (specific.getClass() != it.getClass()) items.set(i, specific);
        }
    }

    private static boolean matches(String value, DIDLObject.Class cls) {
        // A dotted prefix also counts, so object.item.audioItem.musicTrack.x becomes a MusicTrack;
        // Cling's version compares the exact class strings and knows more classes, such as Movie
        // and Photo.
        return value.equals(cls.getValue()) || value.startsWith(cls.getValue() + ".");
    }
}
