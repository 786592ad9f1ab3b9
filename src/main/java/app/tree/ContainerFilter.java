/*
 * Keeps a user-ordered, user-ticked copy of a container list in one SharedPreferences file, under
 * a key per filter. setup loads the merged entries, binds them to a RecyclerView of checkboxes and
 * attaches drag-to-reorder. Every tick or move rewrites the whole list as JSON and then notifies
 * the listener. setup must run before reset, because reset rebuilds from the items given to setup.
 * release detaches the adapter and drops the listener.
 */
package app.tree;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import app.util.Logger2;

/**
 * An ordered list of containers, each shown or hidden, that the user reorders by dragging and
 * ticks on or off. The order and the ticks are saved under the filter's key; loadEntries reads
 * them back for the code that builds the filtered list.
 */
public class ContainerFilter {
    private static final String TAG = Logger2.getTag(ContainerFilter.class);
    /**
     * One preferences file holds all filters, each under its own prefsKey.
     */
    private static final String PREFS = "container_filters";

    private final String prefsKey;
    /**
     * The items given to setup, which reset loads again after clearing the saved data.
     */
    private LinkedHashMap<String, ChoiceItem> defaults;
    /**
     * The list the adapter shows and save writes. Drag moves swap positions within it, and ticks
     * change its entries in place.
     */
    private List<ChoiceItem> entries;
    private RecyclerView recyclerView;
    private OnChangeListener listener;

    /** Notified after each saved change and after a reset. */
    public interface OnChangeListener {
        void onChanged();
    }

    public static class ChoiceItem {
        private final String id;
        private final String title;
        /**
         * The only mutable field; the checkbox listener changes it before saving.
         */
        private boolean visible;
        /**
         * The payload the caller maps by id, such as the root Browsable; it is carried through
         * copies unchanged.
         */
        private final Object item;

        public ChoiceItem(String id, String title, boolean visible, Object item) {
            this.id = id;
            this.title = title;
            this.visible = visible;
            this.item = item;
        }

        public String getId() { return id; }
        public String getTitle() { return title; }
        public boolean isVisible() { return visible; }
        public Object getItem() { return item; }
    }

    public ContainerFilter(String prefsKey) {
        this.prefsKey = prefsKey;
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The saved entries whose ids are still among the items, in the saved order with their saved
     * ticks, then the items never saved, in the items' order with their own ticks.
     */
    public static List<ChoiceItem> loadEntries(Context context, String prefsKey, LinkedHashMap items) {
        // The items must map ids to ChoiceItems. Each saved id is removed from this copy when
        // matched, so a duplicate id in the saved data matches only once and ids no longer present
        // are skipped.
        LinkedHashMap<String, ChoiceItem> remaining = new LinkedHashMap<>(items);
        List<ChoiceItem> result = new ArrayList<>(items.size());
        try {
            // The saved form is a JSON array of [id, visible] pairs, for example
            // [["b",true],["a",false]]; a missing key reads as "[]", so every item keeps its given
            // order and tick.
            JSONArray saved = new JSONArray(getPrefs(context).getString(prefsKey, "[]"));
            for (int i = 0; i < saved.length(); i++) {
                JSONArray pair = saved.getJSONArray(i);
                ChoiceItem item = remaining.remove(pair.getString(0));
                if (item != null) {
                    // The saved tick wins over the item's own, while the title and payload come
                    // from the current item.
                    result.add(new ChoiceItem(item.id, item.title, pair.getBoolean(1), item.item));
                }
            }
        } catch (JSONException e) {
            // Entries matched before the bad pair are kept; everything else is appended below in
            // default order.
            Logger2.logWarning(TAG, "Discarding saved filter " + prefsKey + ": " + e);
        }
        // Copies, so ticking an entry leaves the given items, and so a reset, unchanged.
        for (ChoiceItem item : remaining.values()) {
            result.add(new ChoiceItem(item.id, item.title, item.visible, item.item));
        }
        return result;
    }

    public static String getSavedData(Context context, String prefsKey) {
        // The raw JSON as stored, or an empty string when nothing has been saved.
        return getPrefs(context).getString(prefsKey, "");
    }

    private void save(Context context) {
        // The whole list is written in its current order each time, not just the changed entry.
        JSONArray saved = new JSONArray();
        for (ChoiceItem entry : entries) {
            saved.put(new JSONArray().put(entry.id).put(entry.visible));
        }
        // apply writes asynchronously; the listener runs right after, and a later loadEntries in
        // the same process reads the edited value.
        getPrefs(context).edit().putString(prefsKey, saved.toString()).apply();
        if (listener != null) listener.onChanged();
    }

    public void setup(final FragmentActivity activity, RecyclerView view, LinkedHashMap items) {
        // The map is stored by reference, so reset uses whatever it holds at that time.
        this.defaults = items;
        this.entries = loadEntries(activity, prefsKey, items);
        this.recyclerView = view;
        view.setLayoutManager(new LinearLayoutManager(activity));
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                CheckBox box = new CheckBox(parent.getContext());
                box.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new RecyclerView.ViewHolder(box) { };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                CheckBox box = (CheckBox) holder.itemView;
                final ChoiceItem entry = entries.get(position);
                // Clearing the old listener first keeps setChecked on a recycled view from saving
                // a tick onto the entry previously bound to it.
                box.setOnCheckedChangeListener(null);
                box.setText(entry.title);
                box.setChecked(entry.visible);
                // The lambda captures this position's entry, so the tick updates that object and
                // save writes it.
                box.setOnCheckedChangeListener((button, checked) -> {
                    entry.visible = checked;
                    save(activity);
                });
            }

            @Override
            public int getItemCount() {
                return entries.size();
            }
        });
        // Dragging up or down reorders; swipe directions are 0, so onSwiped never fires.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                // onMove fires once per step, so a long drag swaps one neighbour at a time and
                // saves after each swap.
                Collections.swap(entries, from.getAdapterPosition(), to.getAdapterPosition());
                rv.getAdapter().notifyItemMoved(from.getAdapterPosition(), to.getAdapterPosition());
                save(activity);
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
            }
        }).attachToRecyclerView(view);
    }

    public void setListener(OnChangeListener listener) {
        this.listener = listener;
    }

    /** Forgets the saved order and ticks and shows the items as given to setup. */
    public void reset(Context context) {
        getPrefs(context).edit().remove(prefsKey).apply();
        // With the saved key removed, loadEntries returns fresh copies of the defaults in their
        // own order with their own ticks.
        entries = loadEntries(context, prefsKey, defaults);
        // The view may already be released; the entries are still replaced and the listener still
        // told.
        if (recyclerView != null) recyclerView.getAdapter().notifyDataSetChanged();
        if (listener != null) listener.onChanged();
    }

    public void release() {
        // Detaching the adapter drops the references it holds to the entries and the activity.
        if (recyclerView != null) recyclerView.setAdapter(null);
        recyclerView = null;
        listener = null;
    }
}
