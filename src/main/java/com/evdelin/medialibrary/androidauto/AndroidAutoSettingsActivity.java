/*
 * Builds a settings screen with two checklists, a count spinner and a help button. onCreate binds
 * a ContainerFilter over the root items and a MultiChoiceFilter over the menu options and actions,
 * each to its own RecyclerView. A change to either list bumps the update id held by
 * MediaLibraryHelper. Each list has a reset button. The spinner saves one of five fixed maximum
 * item counts through PreferenceUtils. onDestroy releases the container filter and clears its
 * field.
 */
package com.evdelin.medialibrary.androidauto;

import com.evdelin.app.upnpcast.R;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import app.ContentApplication;
import app.lifecycle.ThemedActivity;
import app.media3.MediaLibraryHelper;
import app.media3.PreferenceUtils;
import app.tree.ContainerFilter;
import app.tree.MultiChoiceFilter;

import com.evdelin.activity.HelpActivity;

import java.util.ArrayList;
import java.util.List;

import media.auto.MediaAutoItems;

public class AndroidAutoSettingsActivity extends ThemedActivity {
    private ContainerFilter containersList;
    private MultiChoiceFilter actionsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.initLayout(savedInstanceState, R.layout.android_auto_settings, R.id.toolbar,
                R.string.androidAutoSettingsTitle, false);

        // Root containers

        RecyclerView recyclerView = findViewById(R.id.containersList);
        // The key string separates this filter from the actions filter created below, which is
        // given a different key.
        containersList = new ContainerFilter("__aau_rt_cntnrs__");
        containersList.setup(this, recyclerView, MediaAutoItems.getRootItems());
        containersList.setListener(new ContainerFilter.OnChangeListener() {
            @Override
            public void onChanged() {
                // Uses the application context, so the bump does not depend on this activity still
                // being alive.
                MediaLibraryHelper.bumpUpdateId(ContentApplication.getAppContext());
            }
        });
        Button resetButton = findViewById(R.id.containersResetButton);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The null check skips clicks that arrive after onDestroy has cleared the field.
                if (containersList != null) containersList.reset(view.getContext());
            }
        });

        // Special options

        recyclerView = findViewById(R.id.actionsList);
        actionsList = new MultiChoiceFilter("__aau_actns__");
        actionsList.setup(this, recyclerView, MediaAutoItems.getMenuOptions(), MediaAutoItems.getActions());
        actionsList.setListener(new MultiChoiceFilter.OnChangeListener() {
            @Override
            public void onChanged() {
                MediaLibraryHelper.bumpUpdateId(ContentApplication.getAppContext());
            }
        });
        Button actionsResetButton = findViewById(R.id.actionsResetButton);
        actionsResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (actionsList != null) actionsList.reset(view.getContext());
            }
        });

        // Maximum number of menu items

        List<Integer> maxItems = new ArrayList<>(5);
        maxItems.add(100);
        maxItems.add(250);
        maxItems.add(500);
        maxItems.add(1000);
        maxItems.add(10000);
        Spinner maxItemsSpinner = findViewById(R.id.maxItemsSpinner);
        ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(this, R.layout.spinner_item, maxItems);
        maxItemsSpinner.setAdapter(adapter);
        int itemIndex = maxItems.indexOf(PreferenceUtils.getMaxItems(this));
        // indexOf returns -1 when the stored count is not one of the five choices, for example a
        // stored 300. The fallback then selects index 1, which is 250.
        maxItemsSpinner.setSelection(itemIndex >= 0 && itemIndex < maxItems.size() ? itemIndex : 1);
        maxItemsSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Saves only positions inside the list. For example, position 4 stores 10000 and
                // position 0 stores 100.
                if (position >= 0 && position < maxItems.size()) {
                    PreferenceUtils.setMaxItems(AndroidAutoSettingsActivity.this, maxItems.get(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) { /* no op */ }
        });

        // Help button

        findViewById(R.id.helpButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpActivity.launch(AndroidAutoSettingsActivity.this, "android_auto_settings.html");
            }
        });
    }

    @Override
    public void onDestroy() {
        // Only the container filter is released here. Nulling it makes the reset handler's check
        // skip later clicks.
        containersList.release();
        containersList = null;
        super.onDestroy();
    }
}
