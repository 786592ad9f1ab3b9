package media.auto;

import com.evdelin.app.upnpcast.R;
import app.media.Browsable;
import app.media.Listing;
import app.media.Session;

import android.content.Context;

import androidx.core.util.Pair;

import app.media2.ContainerItem;
import app.media2.ParentMediaItem;

import stations.PlaybackDeviceLabels;

import app.player.RendererRegistry;

import app.media3.MediaLibraryProvider;

import app.tree.MultiChoiceFilter;
import app.tree.ContainerFilter;

import app.ContentApplication;

import media.library.MediaStoreProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Android Auto top items and per-item actions, backed by saved filter settings.
 */
public abstract class MediaAutoItems {

    /**
     * One configurable top item: its display title, the key parts it matches, and the actions
     * enabled by default.
     */
    public static class ItemSpec {

        private final String title;
        private final String mediaType;
        private final int index;
        private final int code;
        /**
         * Action ids as listed by getMenuOptions: 1 play, 2 shuffle, 3 repeat.
         */
        Integer[] actionIds;

        public ItemSpec(String title, String mediaType, int index, int code, Integer[] actionIds) {
            super();
            this.title = title;
            this.mediaType = mediaType;
            this.index = index;
            this.code = code;
            this.actionIds = actionIds;
        }

        public Integer[] getActionIds() {
            return actionIds;
        }

        /**
         * Builds the key of an item from its type, its parent's count and its own count.
         */
        public static String buildKey(Browsable parent, Browsable item) {

            // Uses the type of the item's parent, not of the item. With no parent the middle part
            // is -1: type T with count 6 gives "T:-1:6".
            return formatKey(item.getParent().getType(), (parent == null) ? -1 : parent.getCount(), item.getCount());
        }

        private static String formatKey(String type, int parentIndex, int count) {
            return type + ":" + parentIndex + ":" + count;
        }

        public String getTitle() {
            return title;
        }

        String getKey() {
            // Same format as buildKey, so saved options can be matched to browsed items.
            return formatKey(mediaType, index, code);
        }

    }

    public static String getDebugInfo() {
        Context context = ContentApplication.getAppContext();

        // These preference keys are shared with the restore calls below; changing them loses saved
        // choices.
        String rootItems = ContainerFilter.getSavedData(context, "__aau_rt_cntnrs__");

        String actions = MultiChoiceFilter.getSavedDataset(context, "__aau_actns__");

        StringBuilder sb = new StringBuilder();

        sb.append("Android Auto: ");
        sb.append("Top Items=").append(rootItems);
        sb.append(", Actions=").append(actions);
        sb.append("\n");

        String result = sb.toString().replace("MEDIASTOREPROVIDER", "MSP");
        return result;
    }

    /**
     * List item actions
     */
    public static List getMenuOptions() {
        final Context context = ContentApplication.getAppContext();

        // The ids are the values tested by isPlayAllowed, isShuffleAllowed and isRepeatAllowed.
        // Labels are looked up on each call.
        final List result = new ArrayList<Pair<Integer, String>>();
        result.add(new Pair<Integer, String>(1, context.getString(R.string.PLAY_LABEL)));
        result.add(new Pair<Integer, String>(2, context.getString(R.string.SHUFFLE_LABEL)));
        result.add(new Pair<Integer, String>(3, context.getString(R.string.REPEAT_LABEL)));

        return result;
    }

    public static LinkedHashMap getActions() {

        final LinkedHashMap result = createItemSpecs();

        return buildDescriptors(result);

    }

    private static LinkedHashMap buildDescriptors(LinkedHashMap items) {
        // A LinkedHashMap keeps the order in which createItemSpecs added the specs.
        LinkedHashMap result = new LinkedHashMap(items.size());

        for (ItemSpec itemSpec : (Collection<ItemSpec>) items.values()) {

            // Duplicate ids in the array collapse into one.
            final HashSet<Integer> actionList = new HashSet<>(Arrays.asList(itemSpec.getActionIds()));

            MultiChoiceFilter.Option filter = new MultiChoiceFilter.Option(itemSpec.getKey(), itemSpec.getTitle(),
                    actionList);

            result.put(itemSpec.getKey(), filter);
        }
        return result;
    }

    private static LinkedHashMap createItemSpecs() {
        final Context context = ContentApplication.getAppContext();

        // All specs share the type and index -1, so each code must be unique or a later put
        // replaces an earlier spec.
        final LinkedHashMap<String, ItemSpec> result = new LinkedHashMap<>(20);

        final String type = MediaStoreProvider.providerId.getType();

        ItemSpec itemSpec;
        // Each code must equal getCount() of the browsed item it configures, and that item's
        // parent type must be this provider type; otherwise getAllowedActions falls back to play
        // only.
        itemSpec = new ItemSpec(context.getString(R.string.TOP_ITEMS_TITLE), type, -1, 2, new Integer[] { 2 });
        result.put(itemSpec.getKey(), itemSpec);

        itemSpec = new ItemSpec(context.getString(R.string.ARTISTS_TITLE), type, -1, 6, new Integer[] { 3, 1 });
        result.put(itemSpec.getKey(), itemSpec);

        itemSpec = new ItemSpec(context.getString(R.string.ALBUMS_TITLE), type, -1, 4, new Integer[] { 3, 1 });
        result.put(itemSpec.getKey(), itemSpec);

        itemSpec = new ItemSpec(context.getString(R.string.PLAYLISTS_TITLE), type, -1, 9, new Integer[] { 2, 3 });
        result.put(itemSpec.getKey(), itemSpec);

        itemSpec = new ItemSpec(context.getString(R.string.GENRES_TITLE), type, -1, 60, new Integer[] { 2, 3 });
        result.put(itemSpec.getKey(), itemSpec);

        itemSpec = new ItemSpec(context.getString(R.string.FOLDERS_TITLE), type, -1, 21, new Integer[] { 3, 1 });
        result.put(itemSpec.getKey(), itemSpec);

        itemSpec = new ItemSpec(context.getString(R.string.AUDIOBOOKS_TITLE), type, -1, 14,
                new Integer[] { 1, 2, 3 });
        result.put(itemSpec.getKey(), itemSpec);

        itemSpec = new ItemSpec(context.getString(R.string.RECENT_TITLE), type, -1, 22, new Integer[] { 1 });
        result.put(itemSpec.getKey(), itemSpec);

        itemSpec = new ItemSpec(context.getString(R.string.SONGS_TITLE), type, -1, 16, new Integer[] { 3, 1 });
        result.put(itemSpec.getKey(), itemSpec);

        return result;
    }

    public static LinkedHashMap getRootItems() {

        final LinkedHashMap result = collectMediaItems();

        return toMediaItems(result);
    }


    private static LinkedHashMap toMediaItems(LinkedHashMap rootItems) {
        LinkedHashMap result = new LinkedHashMap(rootItems.size());

        for (Listing mediaItem : (Collection<Listing>) rootItems.values()) {

            result.put(mediaItem.getKey(),
                    new ContainerFilter.ChoiceItem(mediaItem.getKey(), mediaItem.getTitle(), true, mediaItem));
        }
        return result;
    }

    /**
     * Collects the root items of the media store and station providers, keyed by item key.
     */
    private static LinkedHashMap collectMediaItems() {

        // MEDIA STORE
        MediaLibraryProvider renderer = RendererRegistry.getRenderer(MediaStoreProvider.providerId);
        // Insertion order is the top-item order: shuffle first, then media store items, then
        // station items. A repeated key keeps its first position but takes the later value.
        final LinkedHashMap result = new LinkedHashMap(20);

        // instanceof is false for a null renderer, so a missing provider adds nothing.
        if (renderer instanceof MediaStoreProvider) {
            MediaStoreProvider mediaStore = (MediaStoreProvider) renderer;
            final Listing shuffleItem = createShuffleItem(mediaStore);
            result.put(shuffleItem.getKey(), shuffleItem);

            final LinkedHashMap<String, Browsable> msmediaItems = mediaStore.buildRootItems(renderer.getContext(), true);

            for (Browsable mediaItem : msmediaItems.values()) {
                result.put(mediaItem.getKey(), mediaItem);
            }
        }

        renderer = RendererRegistry.getRenderer(PlaybackDeviceLabels.DEVICE_ID);

        if (renderer instanceof PlaybackDeviceLabels) {
            PlaybackDeviceLabels stations = (PlaybackDeviceLabels) renderer;

            final LinkedHashMap<String, Browsable> radioItems = stations.buildRootItems(renderer.getContext(), true);

            for (Browsable mediaItem : radioItems.values()) {
                if (mediaItem instanceof ContainerItem) {

                    final Context appContext = ContentApplication.getAppContext();

                    // Only container items with these counts get a title from resources, and the
                    // item object itself is changed.
                    if (mediaItem.getCount() == 53) {
                        ((ContainerItem) mediaItem).setTitle(appContext.getString(R.string.SECTION_TITLE_53));
                    } else if (mediaItem.getCount() == 51) {
                        ((ContainerItem) mediaItem).setTitle(appContext.getString(R.string.SECTION_TITLE_51));
                    }

                }

                result.put(mediaItem.getKey(), mediaItem);
            }
        }

        return result;
    }

    public static Set getAllowedActions(Browsable selectedMediaItem) {

        // Items under a category parent allow play only and ignore saved settings.
        if (selectedMediaItem.getParent().isStationRecord()) {
            return new HashSet<Integer>(Collections.singletonList(1));
        }

        // Defaults are rebuilt on each call, then the saved selections are laid over them.
        final LinkedHashMap filterOptions = getActions();

        final LinkedHashMap<String, MultiChoiceFilter.Option> actionFilters = MultiChoiceFilter.restoreSelections(
                ContentApplication.getAppContext(), "__aau_actns__", filterOptions);

        // A null parent puts -1 in the key, matching the index of every ItemSpec.
        final String key = ItemSpec.buildKey(null, selectedMediaItem);

        final MultiChoiceFilter.Option option = actionFilters.get(key);

        if (option != null)
            return option.getSelected();

        // Items without a configured option allow play only.
        return new HashSet<Integer>(Collections.singletonList(1));
    }

    public static List loadBrowseItems() {
        final Context context = ContentApplication.getAppContext();

        final LinkedHashMap items = collectMediaItems();
        final List<ContainerFilter.ChoiceItem> filters = ContainerFilter.loadEntries(context,
                "__aau_rt_cntnrs__", MediaAutoItems.toMediaItems(items));

        final List<Listing> result = new ArrayList<Listing>(filters.size());
        for (ContainerFilter.ChoiceItem aauEntry : filters) {
            if (aauEntry.isVisible()) {
                // A selected entry whose key is not among the current items trips assertFail and
                // is left out.
                final Listing item = (Listing) items.get(aauEntry.getId());
                if (item != null)
                    result.add(item);
                else
                    ContentApplication.assertFail();
            }
        }
        return result;
    }

    private static Session createShuffleItem(MediaStoreProvider renderer) {


        // The key is fixed, so saved selections keep matching this item. toUpperCase() uses the
        // default locale.
        Session shuffleMediaItem = new ParentMediaItem(renderer.getSource(), "MSP:SHUFFLEALL", 101,
                ContentApplication.getAppContext().getString(R.string.SHUFFLE_ALL_LABEL).toUpperCase());

        return shuffleMediaItem;
    }

    /**
     * The set must hold Integer values. contains(1) boxes to Integer, so Long or String ids never
     * match.
     */
    public static boolean isPlayAllowed(Set allowedActions) {
        return allowedActions.contains(1);
    }

    public static boolean isShuffleAllowed(Set allowedActions) {
        return allowedActions.contains(2);
    }

    public static boolean isRepeatAllowed(Set allowedActions) {
        return allowedActions.contains(3);
    }

}
