package com.evdelin.mediarenderer.ui.settings;

import java.util.Iterator;

import app.ContentApplication;
import media.format.AudioFormats;
import app.media.Item2;
import app.media.Session;
import app.media.TrackInfo;
import app.upnp7.DeviceCaps;

/**
 * Determine if a {@code TrackInfo} matches a {@code TranscodeRule}.
 */
public abstract class TranscodeRuleMatcher {

    /**
     * Returns true if the rule needs a property of {@code file} that is not known, so the rule
     * cannot match.
     * @param file Item to check.
     * @param rule Rule to check against.
     * @return true if the rule cannot match.
     */
    public static boolean matchesRuleFilters(Item2 file, TranscodeRules.TranscodeRule rule) {
        // Input formats -1, 0 and 1 are let through without a usable codec. Any other format makes
        // the rule unmatchable.
        if (!file.getCodec().isUsable()) {
            int f = rule.getInputFormat();
            switch (f) {
                case -1:
                case 0:
                case 1:
                    // Keep going.
                    break;
                default:
                    // The codec is unknown, so a rule for a specific format cannot match.
                    return true;
            }
        }

        // Formats 2, 4 and 9, which matchesRule compares against the encoding, are not in this
        // list. An unknown encoding rules them out.
        if (!file.getEncoding().isUsable()) {
            int f = rule.getInputFormat();
            switch (f) {
                case -1:
                case 0:
                case 1:
                case 3:
                case 5:
                case 6:
                case 7:
                case 8:
                case 20:
                case 30:
                case 60:
                case 70:
                case 71:
                case 72:
                case 73:
                    // Keep going.
                    break;
                default:
                    // The encoding is unknown, so a rule for a specific encoding cannot match.
                    return true;
            }
        }

        // A rule with a nonzero sample rate needs a known sample rate.
        if (!file.getQuality().isUsable()) {
            if (rule.getInputSampleRate() != 0) {
                return true;
            }
        }

        if (!file.getState().isUsable()) {
            if (rule.getInputSampleSize() != 0) {
                return true;
            }
        }

        // An index below 1 counts as unknown. Only rules with no channel requirement (0) stay
        // possible.
        if (file.getIndex() < 1) {
            if (rule.getInputChannels() != 0) {
                return true;
            }
        }

        // False only means no required property is unknown. The rule still has to pass
        // matchesRule.
        return false;
    }


    // Search through all TranscodeRules until first Match is found, or return null.
    public static TranscodeRules.TranscodeRule findMatchingRule(TranscodeRules.TranscodeRuleList ruleList,
            TrackInfo f, DeviceCaps device, boolean findUnmatchedRules)
    {
        // The item depends on whether the device is restricted. With no item, no rule can match.
        Item2 file = f.getActive(device.isRestricted());
        if (null == file) return null;

        // Rules are tried in list order, so an earlier matching rule wins over any later one.
        Iterator iterator = ruleList.iterator();
        while (iterator.hasNext()) {
            TranscodeRules.TranscodeRule rule = (TranscodeRules.TranscodeRule) iterator.next();
            // Rules with input format 1 are only considered when findUnmatchedRules is set,
            // all other rules only when it is not.
            boolean qualitiesToMatch = findUnmatchedRules
                    ? rule.getInputFormat() == 1
                    : rule.getInputFormat() != 1;
            if (!qualitiesToMatch) {
                continue;
            }

            if (TranscodeRuleMatcher.matchesRule(f, file, rule)) {
                return rule;
            }
        }

        return null;
    }

    /**
     * Return true if item {@code i} of track {@code f} matches {@code rule}.
     * @param f Track to match against.
     * @param i Item of the track to match against.
     * @param rule Rule to apply.
     * @return true if the item matches {@code rule}.
     */
    private static boolean matchesRule(TrackInfo f, Item2 i, TranscodeRules.TranscodeRule rule) {
        boolean sourceMatch;
        // Source 0 means any track, 1 means local only, and 2 means non-local only. Other values
        // assert and never match.
        switch (rule.getInputSource()) {
            case 0:
                sourceMatch = true;
                break;
            case 1:
                sourceMatch = f.getParent().isLocal();
                break;
            case 2:
                sourceMatch = !f.getParent().isLocal();
                break;
            default:
                ContentApplication.assertFail();
                sourceMatch = false;
                break;
        }

        if (!sourceMatch) {
            return false;
        }

        // This starts false, so an unknown format value in the default branch never matches.
        boolean inputFormatMatched = false;
        switch (rule.getInputFormat()) {
            case 0:
                inputFormatMatched = true;
                break;
            case 1:
                // Format 1 tests the track's selection status rather than any property of the
                // item.
                inputFormatMatched = f.getResult() == Session.SelectionStatus.NO_PLAYABLE_FORMAT_FOUND;
                break;
            case 2:
                inputFormatMatched = (i.getEncoding() == AudioFormats.Codec.AAC);
                break;
            case 3:
                inputFormatMatched = (i.getCodec() == AudioFormats.FileFormat.AIFF);
                break;
            case 4:
                inputFormatMatched = (i.getEncoding() == AudioFormats.Codec.ALAC);
                break;
            case 5:
                inputFormatMatched = (i.getCodec() == AudioFormats.FileFormat.DASH);
                break;
            case 6:
                inputFormatMatched = (i.getCodec() == AudioFormats.FileFormat.DSF);
                break;
            case 7:
                inputFormatMatched = (i.getCodec() == AudioFormats.FileFormat.DFF);
                break;
            case 8:
                inputFormatMatched = (i.getCodec() == AudioFormats.FileFormat.FLAC);
                break;
            case 9:
                inputFormatMatched = (i.getEncoding() == AudioFormats.Codec.ID3_FLAC);
                break;
            case 20:
                inputFormatMatched = (i.getCodec() == AudioFormats.FileFormat.M3U8_HLS);
                break;
            case 30:
                inputFormatMatched = (i.getCodec() == AudioFormats.FileFormat.OGG);
                break;
            case 60:
                inputFormatMatched = (i.getCodec() == AudioFormats.FileFormat.MKA);
                break;
            case 70:
                inputFormatMatched = (i.getCodec() == AudioFormats.FileFormat.MP3);
                break;
            case 71:
                inputFormatMatched = (i.getCodec() == AudioFormats.FileFormat.WMA);
                break;
            case 72:
                inputFormatMatched = (i.getCodec() == AudioFormats.FileFormat.WAV);
                break;
            case 73:
                inputFormatMatched = (i.getCodec() == AudioFormats.FileFormat.APE);
                break;
            default:
                ContentApplication.assertFail();
                break;
        }
        if (!inputFormatMatched) {
            return false;
        }

        // Zero means the rule does not specify a channel count.
        if (rule.getInputChannels() != 0) {
            int actualChannelCount = i.getHeight();

            // If Channel Count is unknown, then cannot Match a rule that specifies a channel
            // Count.
            if (actualChannelCount < 1) {
                return false;
            }

            boolean inputChannelsMatched;
            switch (rule.getInputChannels()) {
                case 1:
                    inputChannelsMatched = actualChannelCount == 1;
                    break;
                case 2:
                    inputChannelsMatched = actualChannelCount == 2;
                    break;
                case 3:
                    // Value 3 means more than two channels. For example, a 6-channel item matches,
                    // while a 2-channel item does not.
                    inputChannelsMatched = actualChannelCount > 2;
                    break;
                default:
                    inputChannelsMatched = false;
                    ContentApplication.assertFail();
                    break;
            }

            if (!inputChannelsMatched) {
                return false;
            }
        }

        // DSD is excluded even when isLossy reports false, so a sample-rate rule never matches
        // DSD.
        boolean isLossless = !AudioFormats.isLossy(i.getCodec(), i.getEncoding())
                && i.getEncoding() != AudioFormats.Codec.DSD;

        // Zero means "Any Sample Rate". ie. do not check.
        if (rule.getInputSampleRate() != 0) {
            // If not Lossless, then the rules below do not match.
            if (!isLossless) {
                return false;
            }

            final AudioFormats.SampleRate f2 = i.getQuality();
            // An unknown or non-positive rate fails any sample-rate rule.
            if (!f2.isPositive()) return false;

            boolean inputSampleRateMatched;

            switch (rule.getInputSampleRate()) {
                case 1:
                    // The comparisons are strict. An item at exactly the SR_44100 rate fails value
                    // 1, and only higher rates pass.
                    inputSampleRateMatched = f2.getHz() > AudioFormats.SampleRate.SR_44100.getHz();
                    break;
                case 2:
                    inputSampleRateMatched = f2.getHz() > AudioFormats.SampleRate.SR_48000.getHz();
                    break;
                case 3:
                    inputSampleRateMatched = f2.getHz() > AudioFormats.SampleRate.SR_88200.getHz();
                    break;
                case 4:
                    inputSampleRateMatched = f2.getHz() > AudioFormats.SampleRate.SR_96000.getHz();
                    break;
                default:
                    ContentApplication.assertFail();
                    inputSampleRateMatched = false;
                    break;
            }

            if (!inputSampleRateMatched) {
                return false;
            }
        }

        // Zero means "Any Bit Depth", ie. do not check.
        if (rule.getInputSampleSize() != 0) {
            // Unlike the sample-rate check, there is no lossless requirement here.
            final AudioFormats.BitDepth f2 = i.getState();
            if (!f2.isPositive()) return false;

            boolean inputBitDepthMatched;
            switch (rule.getInputSampleSize()) {
                case 1:
                    // Strictly greater again. An item at exactly SS_16 fails value 1.
                    inputBitDepthMatched = f2.getBits() > AudioFormats.BitDepth.SS_16.getBits();
                    break;
                case 2:
                    inputBitDepthMatched = f2.getBits() > AudioFormats.BitDepth.SS_24.getBits();
                    break;
                default:
                    ContentApplication.assertFail();
                    inputBitDepthMatched = false;
                    break;
            }
            if (!inputBitDepthMatched) {
                return false;
            }
        }

        return true;
    }
}
