/*
 * Shows the top containers of the media store provider as a selectable list and lets the user
 * reset that list. onCreate fetches the containers, turns each into one list item, and hands the
 * items to a SelectableListAdapter bound to the RecyclerView. A reset listener registered on the
 * adapter clears the media library settings and resets the provider. The reset button delegates to
 * the adapter, and onDestroy releases the adapter and clears the field.
 */
package com.evdelin.upnp.medialibrary.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.evdelin.app.AppSettings;
import com.evdelin.activity.BaseActivity;
import com.evdelin.medialibrary.MediaLibraryUtils;
import com.evdelin.medialibrary.registry.MediaLibraryRegistry;
import com.evdelin.medialibrary.mediastore.MediaStoreProvider;
import com.evdelin.medialibrary.model.MediaContainer;
import com.evdelin.upnp.R;
import com.evdelin.view.SelectableListAdapter;

import java.util.LinkedHashMap;

public class MediaStoreProviderSettingsActivity extends BaseActivity {
    private SelectableListAdapter<MediaContainer> adapter;

    /**
     * The layout is set up through createWithLayout instead of super.onCreate, so the lint check
     * for a missing super call is suppressed.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.createWithLayout(savedInstanceState, R.layout.activity_msp_settings, R.id.toolbar,
                R.string.zmp_this_device_settings_titlecase, false);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.frag_conf_msp_recyclerview);
        adapter = new SelectableListAdapter<>(MediaStoreProvider.PROVIDER_ID.toString());
        adapter.setUp(this, recyclerView, buildItems(this));
        adapter.setOnResetListener(new SelectableListAdapter.OnResetListener() {
            @Override
            public void onReset() {
                MediaLibraryUtils.resetSettings(AppSettings.getAppContext());
                MediaLibraryRegistry.getProvider(MediaStoreProvider.PROVIDER_ID).reset();
            }
        });

        Button resetButton = (Button) findViewById(R.id.frag_conf_top_containers_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The null check covers a click arriving after onDestroy has cleared the field;
                // such a click then does nothing.
                if (adapter != null) adapter.reset(view.getContext());
            }
        });
    }

    @Override
    public void onDestroy() {
        // release runs while the field still holds the adapter; the field is then nulled so the
        // button handler sees it is gone.
        adapter.release();
        adapter = null;
        super.onDestroy();
    }

    private LinkedHashMap<String, SelectableListAdapter.SectionItem<MediaContainer>> buildItems(FragmentActivity activity) {
        // One selectable item per container, keyed by the container's id
        LinkedHashMap<String, MediaContainer> containers = ((MediaStoreProvider) MediaLibraryRegistry.getProvider(MediaStoreProvider.PROVIDER_ID)).getTopContainers(activity);
        // The LinkedHashMap keeps the provider's container order. If two containers share an id,
        // the later one replaces the earlier item.
        LinkedHashMap<String, SelectableListAdapter.SectionItem<MediaContainer>> items = new LinkedHashMap<>(containers.size());
        for (MediaContainer container : containers.values()) {
            items.put(container.getId(), new SelectableListAdapter.SectionItem<MediaContainer>(container.getId(), container.getTitle(), true, container));
        }
        return items;
    }
}
