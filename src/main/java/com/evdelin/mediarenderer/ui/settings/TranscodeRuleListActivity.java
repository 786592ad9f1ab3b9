/*
 * Shows one device's custom transcode rules in a reorderable list and keeps them in
 * RendererSettingsStore as JSON keyed by getUdn(). The stored JSON is the source of truth. Each
 * change writes the whole list back: an add or edit returned under request code 687, a confirmed
 * delete, or a finished drag. refreshView then reloads the list and gives the adapter a fresh
 * copy. onCreate must build the adapter before the first refreshView, which dereferences it.
 */
package com.evdelin.mediarenderer.ui.settings;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ContentApplication;
import app.dialog.DialogHelper;
import app.renderer.DeviceActivity;
import app.settings.RendererSettingsStore;
import app.tree.DividerDecoration;
import app.tree.ReorderableListController;
import app.util.AndroidUtils;

import java.util.concurrent.CopyOnWriteArrayList;

public class TranscodeRuleListActivity extends DeviceActivity {

    /**
     * Holds the rows shown on screen; its items are a copy of the stored rules and are replaced on
     * each refreshView.
     */
    private TranscodeRuleAdapter adapter;

    private void removeRule(int position, CopyOnWriteArrayList<TranscodeRules.TranscodeRule> mutableRules) {
        // Positions outside the list are ignored, e.g. -1 from getAdapterPosition for a row that
        // is no longer bound. The removal is made on the adapter's own list, which saveRules then
        // stores and refreshView replaces.
        if (position < 0 || position >= mutableRules.size()) {
            return;
        }
        mutableRules.remove(position);
        saveRules(mutableRules);
    }

    private TranscodeRules.TranscodeRuleList loadRules() {
        String json = RendererSettingsStore.getCustomRules(
                this, getUdn());
        TranscodeRules.TranscodeRuleList ruleList = TranscodeRules.TranscodeRuleList.fromJson(json);
        // fromJson gives an empty list for missing JSON and null for unreadable JSON; with this
        // fallback callers always get a list, and corrupt storage shows as no rules.
        return ruleList == null ? TranscodeRules.TranscodeRuleList.empty() : ruleList;
    }

    private void saveRules(CopyOnWriteArrayList<TranscodeRules.TranscodeRule> mutableRules) {
        // Wraps the passed list without copying it, stores its JSON, and reloads the screen from
        // what was just written.
        TranscodeRules.TranscodeRuleList updated = new TranscodeRules.TranscodeRuleList(mutableRules);
        RendererSettingsStore.setCustomRules(this, getUdn(), updated.toJson());
        refreshView();
    }

    // == Static methods ==

    public static void start(Context caller, String deviceId) {
        DeviceActivity.startDeviceActivity(caller, deviceId, TranscodeRuleListActivity.class);
    }

    private void refreshView() {
        TranscodeRules.TranscodeRuleList ruleList = loadRules();
        TextView emptyTextView = findViewById(R.id.emptyText);
        // The empty-state text is shown only when the stored list has no rules and is cleared
        // otherwise.
        if (ruleList.iterator().hasNext()) {
            emptyTextView.setText("");
        } else {
            emptyTextView.setText(R.string.noRules);
        }
        // copyRules gives the adapter its own list, so edits in the adapter reach storage only
        // through saveRules.
        adapter.setItems(ruleList.copyRules());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 687 is the request code used for both adding and editing; any other code triggers an
        // assertion failure and is ignored.
        if (requestCode != 687) {
            ContentApplication.assertFail();
            return;
        }
        // Result code 0 is Activity.RESULT_CANCELED, so a cancelled editor, or a result without
        // data, changes nothing.
        if (resultCode == 0 || data == null) {
            return;
        }

        // Each extra defaults to -1, so the check below drops the whole result when any field is
        // missing or negative; zero passes.
        int inputSource = data.getIntExtra("isrc", -1);
        int inputFormat = data.getIntExtra("ifmt", -1);
        int inputSampleRate = data.getIntExtra("isr", -1);
        int inputSampleSize = data.getIntExtra("iss", -1);
        int inputChannels = data.getIntExtra("ich", -1);
        int outputFormat = data.getIntExtra("ofmt", -1);
        int outputSampleRate = data.getIntExtra("osr", -1);
        int outputSampleSize = data.getIntExtra("oss", -1);
        int outputChannels = data.getIntExtra("och", -1);

        if (inputSource < 0 || inputFormat < 0 || inputSampleRate < 0 || inputSampleSize < 0
                || inputChannels < 0
                || outputFormat < 0 || outputSampleRate < 0 || outputSampleSize < 0
                || outputChannels < 0) {
            return;
        }

        TranscodeRules.TranscodeRule transcodeRule = new TranscodeRules.TranscodeRule(
                inputSource, inputFormat, inputSampleRate, inputSampleSize, inputChannels,
                outputFormat, outputSampleRate, outputSampleSize, outputChannels);
        TranscodeRules.TranscodeRuleList ruleList = loadRules();
        // A non-negative rk_ruleid replaces the rule at that index (setRule asserts and leaves the
        // list unchanged when the index is out of range). Otherwise the rule is appended, e.g. a
        // result with no rk_ruleid reads -1 and adds a rule.
        int existingIndex = data.getIntExtra("rk_ruleid", -1);
        if (existingIndex >= 0) {
            ruleList.setRule(existingIndex, transcodeRule);
        } else {
            ruleList.add(transcodeRule);
        }
        // The list was reloaded from storage just above, so the change applies to the stored rules
        // rather than to the adapter's copy.
        RendererSettingsStore.setCustomRules(this, getUdn(), ruleList.toJson());

        refreshView();
    }

    public void onAddRuleButtonClicked(View view) {
        // Starts the editor for a new rule; its reply comes back through onActivityResult under
        // the same request code 687.
        TranscodeRuleEditActivity.launchForResult(this, getUdn(), 687);
    }

    // == Activity ==

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.initLayout(savedInstanceState, R.layout.transcode_rule_list,
                R.id.toolbar, R.string.transcodeRulesTitle, false);

        // Set up the RecyclerView that lists the transcode rules
        RecyclerView recyclerView = findViewById(R.id.ruleList);
        recyclerView.addItemDecoration(new DividerDecoration(getApplicationContext()));
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter starts empty and attached; the refreshView below fills it from storage.
        adapter = new TranscodeRuleAdapter(recyclerView, new CopyOnWriteArrayList<>());
        adapter.attach(this);
        refreshView();
    }

    // == Nested ==

    public class TranscodeRuleAdapter extends ReorderableListController.ListController<TranscodeRules.TranscodeRule> {

        public TranscodeRuleAdapter(RecyclerView recyclerView, CopyOnWriteArrayList<TranscodeRules.TranscodeRule> mutableRlutes) {
            super(recyclerView, mutableRlutes);

        }

        @Override
        protected Integer getTouchTargetId() {
            return R.id.ruleDragHandle;
        }

        @Override
        protected RuleViewHolder createItemViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.transcode_rule_item,
                    parent, false);
            TextView conversionNameTextView = (TextView) view.findViewById(R.id.ruleSummary);
            TextView conversionSampleRateTextView = (TextView) view.findViewById(R.id.ruleDetails);
            View overflowView = view.findViewById(R.id.ruleOverflow);
            RuleViewHolder holder = new RuleViewHolder(view, conversionNameTextView,
                    conversionSampleRateTextView, overflowView);

            // Handle remove rule button
            View removeRuleButton = view.findViewById(R.id.ruleRemove);
            removeRuleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read when the button is pressed, before the confirmation,
                    // and removeRule checks its range once the user confirms.
                    final int position = holder.getAdapterPosition();
                    Context context = view.getContext();
                    String message = context.getString(R.string.deleteRule) + "?";
                    String yes = getString(R.string.yes);
                    String no = getString(R.string.no);
                    DialogHelper.showConfirm(TranscodeRuleListActivity.this, null, message,
                            yes, no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Deletes from the adapter's current list; removeRule then
                                    // saves the list and reloads it.
                                    outerActivity().removeRule(position, getItems());
                                }
                            });
                }
            });

            // Handle view rule button
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final int position = holder.getAdapterPosition();
                    // A tap opens the editor for that rule; a negative position (row not bound) or
                    // a missing rule does nothing.
                    if (position >= 0) {
                        TranscodeRules.TranscodeRule rule = getItem(position);
                        if (rule == null) {
                            return;
                        }

                        androidx.fragment.app.FragmentActivity activity = AndroidUtils.getActiveActivity(
                                TranscodeRuleListActivity.this);
                        {
                            if (activity != null) {
                                // The editor gets a list holding only the tapped rule, the row
                                // position, and request code 687.
                                CopyOnWriteArrayList<TranscodeRules.TranscodeRule> rules =
                                        new CopyOnWriteArrayList<>();
                                rules.add(rule);
                                TranscodeRuleEditActivity.launchForRuleEdit(
                                        activity, getUdn(), position,
                                        new TranscodeRules.TranscodeRuleList(rules),
                                        687);
                            }
                        }
                    }
                }
            });

            return holder;
        }

        @Override
        protected void onDragFinished(Context context) {
            // Keeps the order left by a drag by saving the adapter's current list; saveRules then
            // reloads it from storage.
            saveRules(getItems());
        }

        @Override
        protected void bindItem(RecyclerView.ViewHolder holder, int position) {
            // createItemViewHolder only returns RuleViewHolder, which this cast relies on.
            RuleViewHolder ruleViewHolder = (RuleViewHolder)holder;
            bindRule(ruleViewHolder, position);
        }

        protected void bindRule(RuleViewHolder holder, int position) {
            TranscodeRules.TranscodeRule rule = getItem(position);
            // When getItem gives null, the row's text is left unchanged.
            if (rule == null) {
                return;
            }

            // The summary always has an input source line and a format line; sample rate, sample
            // size and channels each add a line only when greater than 0. E.g. rate 0, size 0,
            // channels 2 gives three lines: source, format, channels.
            StringBuilder comboNameBuilder = new StringBuilder(formatInputSource(rule.getInputSource()));
            comboNameBuilder.append("\n");
            comboNameBuilder.append(formatInputFormat(rule.getInputFormat()));
            if (rule.getInputSampleRate() > 0) {
                comboNameBuilder.append("\n");
                comboNameBuilder.append(formatInputSampleRate(rule.getInputSampleRate()));
            }
            if (rule.getInputSampleSize() > 0) {
                comboNameBuilder.append("\n");
                comboNameBuilder.append(formatInputSampleSize(rule.getInputSampleSize()));
            }
            if (rule.getInputChannels() > 0) {
                comboNameBuilder.append("\n");
                comboNameBuilder.append(formatInputChannels(rule.getInputChannels()));
            }
            holder.summaryText.setText(comboNameBuilder.toString());

            // The output side uses the same rule. E.g. output format 5 with rate 3 and channels 2
            // shows only the format line and the channels line.
            StringBuilder comboValueBuilder =
                    new StringBuilder(formatOutputFormat(rule.getOutputFormat()));
            // Output format 5 shows no sample rate or sample size
            if (rule.getOutputFormat() != 5) {
                if (rule.getOutputSampleRate() > 0) {
                    comboValueBuilder.append("\n");
                    comboValueBuilder.append(formatOutputSampleRate(rule.getOutputSampleRate()));
                }
                if (rule.getOutputSampleSize() > 0) {
                    comboValueBuilder.append("\n");
                    comboValueBuilder.append(formatOutputSampleSize(rule.getOutputSampleSize()));
                }
            }
            if (rule.getOutputChannels() > 0) {
                comboValueBuilder.append("\n");
                comboValueBuilder.append(formatOutputChannels(rule.getOutputChannels()));
            }
            holder.detailsText.setText(comboValueBuilder.toString());
        }

        /**
         * Each of these helpers delegates to one TranscodeRuleEditActivity label function; the
         * pairing of field to label is set only here.
         */
        private String formatInputSource(int id) {

            return TranscodeRuleEditActivity.modeLabel(id);
        }

        private String formatInputFormat(int id) {

            return TranscodeRuleEditActivity.formatOrDefaultLabel(id);
        }

        private String formatInputSampleRate(int id) {

            return TranscodeRuleEditActivity.encodingLabel(id);
        }

        private String formatInputSampleSize(int id) {

            return TranscodeRuleEditActivity.alignLabel(id);
        }

        private String formatInputChannels(int id) {

            return TranscodeRuleEditActivity.levelLabel(id);
        }

        private String formatOutputFormat(int id) {

            return TranscodeRuleEditActivity.compactFormatLabel(id);
        }

        private String formatOutputSampleRate(int id) {

            return TranscodeRuleEditActivity.sampleRateLabelAlt(id);
        }

        private String formatOutputSampleSize(int id) {

            return TranscodeRuleEditActivity.bitDepthLabelAlt(id);
        }

        private String formatOutputChannels(int id) {

            return TranscodeRuleEditActivity.rateLabel(id);
        }

        class RuleViewHolder extends RecyclerView.ViewHolder {

            TextView summaryText;
            TextView detailsText;
            View overflowButton;

            public RuleViewHolder(View itemView, TextView summaryText, TextView detailsText, View overflowButton) {

                super(itemView);

                this.summaryText = summaryText;
                this.detailsText = detailsText;
                this.overflowButton = overflowButton;
            }
        }

        /**
         * Gives listeners inside the adapter the enclosing activity; the delete confirmation uses
         * it to call removeRule.
         */
        final TranscodeRuleListActivity outerActivity() {

            return TranscodeRuleListActivity.this;
        }
    }
}
