/*
 * Lets the user choose which radio station roots are shown, using a ContainerFilter bound to a
 * RecyclerView. getRadioType supplies the one device record used both to find the StationsSource
 * in RendererRegistry and to key the filter. buildStationItems maps the source's root items to
 * ChoiceItem entries in their original order. Each change bumps the library update id and asks the
 * source to refresh. onDestroy releases the filter.
 */
package com.evdelin.medialibrary.shoutcast;

import com.evdelin.app.upnpcast.R;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import app.ContentApplication;
import app.lifecycle.ThemedActivity;
import app.media.Browsable;
import app.media.DeviceRecord;
import app.media.Listing;
import app.media3.MediaLibraryHelper;
import app.player.RendererRegistry;
import app.stations.StationDevice;
import app.stations.StationsSource;
import app.tree.ContainerFilter;

import java.util.LinkedHashMap;

public class InternetRadioSettingsActivity extends ThemedActivity {
    private ContainerFilter stationList;

    /**
     * Every lookup and the filter key go through this method, so they all use the same device
     * record.
     */
    private DeviceRecord getRadioType() {
        return StationDevice.STATIONS;
    }

    private LinkedHashMap<String, ContainerFilter.ChoiceItem> buildStationItems(androidx.fragment.app.FragmentActivity context) {
        LinkedHashMap<?, ?> mapped = ((StationsSource) RendererRegistry.getRenderer(getRadioType())).buildRootItems(context, false);
        LinkedHashMap<String, ContainerFilter.ChoiceItem> result = new LinkedHashMap<>(mapped.size());
        for (Object station : mapped.values()) {
            Listing value = (Browsable) station;
            // Each ChoiceItem is keyed by the listing's key and also carries the listing object
            // itself.
            result.put(value.getKey(),
                    new ContainerFilter.ChoiceItem(value.getKey(), value.getTitle(), true, value));
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.initLayout(savedInstanceState, R.layout.internet_radio_settings, R.id.toolbar,
                R.string.internetRadioSettingsTitle, false);

        RecyclerView recyclerView = findViewById(R.id.containersList);
        stationList = new ContainerFilter(getRadioType().toString());
        stationList.setup(this, recyclerView, buildStationItems(this));
        stationList.setListener(new ContainerFilter.OnChangeListener() {
            @Override
            public void onChanged() {
                MediaLibraryHelper.bumpUpdateId(ContentApplication.getAppContext());
                // The refresh is requested on the registered source after the update id has been
                // bumped.
                RendererRegistry.getRenderer(getRadioType()).onRefresh();
            }
        });
        Button resetButton = findViewById(R.id.containersResetButton);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (stationList != null) stationList.reset(view.getContext());
            }
        });
    }

    @Override
    public void onDestroy() {
        // The field is nulled after release, so the reset handler's check ignores a late click.
        stationList.release();
        stationList = null;
        super.onDestroy();
    }
}
