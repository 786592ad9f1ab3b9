/*
 * Defines an immutable transcode rule and a rule list that converts to and from JSON shaped as
 * {"trls":[{...}]}. The nine short keys match the intent extras in TranscodeRuleListActivity.
 * TranscodeRuleList's add and setRule change the list it was given. fromJson catches its own
 * exceptions: missing JSON gives an empty list and unreadable JSON gives null. toJson falls back
 * to "{}".
 */
package com.evdelin.mediarenderer.ui.settings;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ContentApplication;
import app.util.JsonUtils;
import app.util.Logger2;

/** Transcode (conversion) rules and their JSON form. */
public abstract class TranscodeRules {

    public static final String TAG = Logger2.tag(TranscodeRules.class);

    /** Immutable class for a transcoding rule. */
    public static class TranscodeRule {

        /**
         * The nine values are set once by the constructor with no range check, so a -1 or 0 loaded
         * from JSON is kept as is.
         */
        private final int inputSource;
        private final int inputFormat;
        private final int inputSampleRate;
        private final int inputSampleSize;
        private final int inputChannels;
        private final int outputFormat;
        private final int outputSampleRate;
        private final int outputSampleSize;
        private final int outputChannels;

        public TranscodeRule(int inputSource, int inputFormat,
                             int inputSampleRate, int inputSampleSize, int inputChannels,
                             int outputFormat,
                             int outputSampleRate,
                             int outputSampleSize,
                             int outputChannels) {

            this.inputSource = inputSource;
            this.inputFormat = inputFormat;
            this.inputSampleRate = inputSampleRate;
            this.inputSampleSize = inputSampleSize;
            this.inputChannels = inputChannels;
            this.outputFormat = outputFormat;
            this.outputSampleRate = outputSampleRate;
            this.outputSampleSize = outputSampleSize;
            this.outputChannels = outputChannels;
        }

        public int getInputSource() {

            return inputSource;
        }

        public int getInputFormat() {

            return inputFormat;
        }

        public int getInputSampleRate() {

            return inputSampleRate;
        }

        public int getInputSampleSize() {

            return inputSampleSize;
        }

        public int getInputChannels() {

            return inputChannels;
        }

        public int getOutputFormat() {

            return outputFormat;
        }

        public int getOutputSampleRate() {

            return outputSampleRate;
        }

        public int getOutputSampleSize() {

            return outputSampleSize;
        }

        public int getOutputChannels() {

            return outputChannels;
        }
    }

    /** A list of transcode rules, stored as JSON. */
    public static class TranscodeRuleList {

        /**
         * This is the list passed to the constructor itself, not a copy, so changes made through
         * either reference show up in both; saveRules passes the adapter's list this way.
         */
        private List<TranscodeRule> rules;

        public TranscodeRuleList(CopyOnWriteArrayList<TranscodeRule> rules) {

            this.rules = rules;
        }

        public static TranscodeRuleList empty() {

            CopyOnWriteArrayList<TranscodeRule> mutableRules = new CopyOnWriteArrayList<>();
            TranscodeRuleList ruleList = new TranscodeRuleList(mutableRules);
            return ruleList;
        }

        /** Returns null if the JSON cannot be read. */
        public static TranscodeRuleList fromJson(String json) {

            // The list is built up front so that null or empty JSON returns it with no rules.
            CopyOnWriteArrayList<TranscodeRule> rules = new CopyOnWriteArrayList<>();
            TranscodeRuleList ruleList = new TranscodeRuleList(rules);
            if (json == null || json.isEmpty()) {
                return ruleList;
            }
            JSONArray jRules;
            try {
                JSONObject topLevel = JsonUtils.parseJsonObject(json);
                // A missing "trls" array throws, and the whole read returns null; this is how the
                // "{}" written by a failed toJson reads back.
                jRules = topLevel.getJSONArray("trls");
                final int count = jRules.length();
                for (int i = 0; i < count; i++) {
                    // An element that is not a JSON object fails the cast and, like any other
                    // failure, discards every rule read so far.
                    JSONObject jRule = (JSONObject) jRules.get(i);
                    // Missing keys take defaults: -1 for the source and both formats, 0 for rates,
                    // sizes and channels. E.g. {"isrc":1,"ifmt":2,"ofmt":3} loads with zeros that
                    // bindRule leaves off the row.
                    TranscodeRule rule = new TranscodeRule(
                            JsonUtils.optIntSafe(jRule, "isrc", -1),
                            JsonUtils.optIntSafe(jRule, "ifmt", -1),
                            JsonUtils.optIntSafe(jRule, "isr", 0),
                            JsonUtils.optIntSafe(jRule, "iss", 0),
                            JsonUtils.optIntSafe(jRule, "ich", 0),
                            JsonUtils.optIntSafe(jRule, "ofmt", -1),
                            JsonUtils.optIntSafe(jRule, "osr", 0),
                            JsonUtils.optIntSafe(jRule, "oss", 0),
                            JsonUtils.optIntSafe(jRule, "och", 0)
                    );
                    rules.add(rule);
                }
            } catch (Exception e) {
                Logger2.log(TAG,  e.toString());
                return null;
            }

            return ruleList;
        }

        public void add(TranscodeRule rule) {

            rules.add(rule);
        }

        public CopyOnWriteArrayList<TranscodeRule> copyRules() {

            // The copy is a new list, so changes to it never reach this list.
            return new CopyOnWriteArrayList<>(rules);
        }

        public TranscodeRule getRule(int index) {

            // Out-of-range indexes, negative ones included, give null instead of throwing.
            if (index >= 0 && index < rules.size()) {
                return rules.get(index);
            }
            return null;
        }

        public Iterator iterator() {

            return rules.iterator();
        }

        public int size() {

            return rules.size();
        }

        public void setRule(int index, TranscodeRule rule) {

            // An out-of-range index triggers an assertion failure and leaves the list unchanged.
            if (index >= 0 && index < rules.size()) {
                rules.set(index, rule);
            } else {
                ContentApplication.assertFail();
            }
        }

        public String toJson() {

            try {
                JSONObject topLevel = new JSONObject();
                JSONArray jRuleList = new JSONArray();

                // Each rule's nine fields are written under the keys fromJson reads, so a save
                // followed by a load keeps every value.
                for (TranscodeRules.TranscodeRule rule : rules) {
                    JSONObject jRule = new JSONObject();
                    jRule.put("isrc", rule.getInputSource());
                    jRule.put("ifmt", rule.getInputFormat());
                    jRule.put("isr", rule.getInputSampleRate());
                    jRule.put("iss", rule.getInputSampleSize());
                    jRule.put("ich", rule.getInputChannels());
                    jRule.put("ofmt", rule.getOutputFormat());
                    jRule.put("osr", rule.getOutputSampleRate());
                    jRule.put("oss", rule.getOutputSampleSize());
                    jRule.put("och", rule.getOutputChannels());
                    jRuleList.put(jRule);
                }
                topLevel.put("trls", jRuleList);
                return topLevel.toString();
            } catch (Exception e) {
                Logger2.log(TAG,  e.toString());
            }
            // Reached only when building the JSON throws; "{}" has no "trls" array, so fromJson
            // returns null for it and loadRules shows an empty list.
            return "{}";
        }
    }
}
