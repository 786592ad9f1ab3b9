/*
 * Shows a checklist of the media store provider's root containers, which the user can toggle or
 * reset. buildContainerItems turns the provider's root items into ChoiceItem entries keyed by each
 * item's key. onCreate hands these to a ContainerFilter keyed by the provider id. Every change
 * bumps the library update id and clears the provider's cache. onDestroy releases the filter.
 */
package com.evdelin.medialibrary.mediastoreprovider.ui;

import com.evdelin.app.upnpcast.R;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import app.ContentApplication;
import app.lifecycle.ThemedActivity;
import app.media.Browsable;
import app.media.Listing;
import app.media3.MediaLibraryHelper;
import app.player.RendererRegistry;
import app.tree.ContainerFilter;

import java.util.LinkedHashMap;

import media.library.MediaStoreProvider;

public class MediaStoreProviderSettingsActivity extends ThemedActivity {
    private ContainerFilter containersList;

    private LinkedHashMap<String, ContainerFilter.ChoiceItem> buildContainerItems(androidx.fragment.app.FragmentActivity context) {
        // Looks up the registered provider and casts it to MediaStoreProvider, then calls
        // buildRootItems with false. Only the map's values are used afterwards.
        LinkedHashMap<?, ?> roots = ((MediaStoreProvider) RendererRegistry.getRenderer(MediaStoreProvider.providerId)).buildRootItems(context, false);
        LinkedHashMap<String, ContainerFilter.ChoiceItem> mappedRoots = new LinkedHashMap<>(roots.size());
        for (Object root : roots.values()) {
            Listing value = (Browsable) root;
            // The LinkedHashMap keeps the provider's root order. A repeated key replaces the
            // earlier entry's value but keeps that entry's original position.
            mappedRoots.put(value.getKey(), new ContainerFilter.ChoiceItem(
                    value.getKey(), value.getTitle(), true, value));
        }
        return mappedRoots;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.initLayout(savedInstanceState, R.layout.media_store_settings, R.id.toolbar,
                R.string.mediaStoreSettingsTitle, false);

        // Root containers

        RecyclerView recyclerView = findViewById(R.id.containersList);
        containersList = new ContainerFilter(MediaStoreProvider.providerId.toString());
        containersList.setup(this, recyclerView, buildContainerItems(this));
        containersList.setListener(new ContainerFilter.OnChangeListener() {
            @Override
            public void onChanged() {
                MediaLibraryHelper.bumpUpdateId(ContentApplication.getAppContext());
                // The provider cache is cleared after the bump, so later listings are not served
                // from entries cached before the change.
                RendererRegistry.getRenderer(MediaStoreProvider.providerId).clearCache();
            }
        });
        Button resetButton = findViewById(R.id.containersResetButton);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (containersList != null) containersList.reset(view.getContext());
            }
        });
    }

    @Override
    public void onDestroy() {
        // Releases the filter and nulls the field, so the reset handler's null check ignores any
        // late click.
        containersList.release();
        containersList = null;
        super.onDestroy();
    }
}
