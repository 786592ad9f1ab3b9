/*
 * Parses and writes M3U playlists, including extra #TXE- tags for the playlist title, a source's
 * format, and an item's subtitle and logo. M3uReader pulls trimmed lines through readLine, which
 * drops blank lines and comments other than #EXT and #TXE- lines, and caps the line count.
 * parseWith then builds Item2 objects: with an #EXTM3U header, tag lines describe an item and URL
 * lines attach Source objects to it. The filter is asked about each finished item and can stop
 * parsing. writeHeader and writeEntry emit the same tag forms the reader accepts. segmented
 * records whether stream-segment markers were seen.
 */
package app.playlist2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.ads.LineBufferedReader;
import app.util.LongParser;
import media.format.AudioFormats;

public class M3uPlaylist extends Playlist {
    /**
     * Set only when the first kept line is #EXTM3U; it switches parseWith to extended mode.
     */
    private boolean headerFound = false;
    /**
     * Set by #EXT-X-STREAM-INF or #EXT-X-TARGETDURATION lines, or by a relative .ts URL containing
     * '='.
     */
    private boolean segmented = false;

    public static class M3uReader extends BaseReader {
        private final int bufferSize;
        private final int maxLines;
        private final LineBufferedReader reader;
        private int lineCount = 0;

        public M3uReader(LineBufferedReader buffered, int bufferSize, int maxLines) {
            this.reader = buffered;
            this.bufferSize = bufferSize;
            this.maxLines = maxLines;
        }

        /**
         * An item with no sources is returned unchanged, so consecutive tag lines build up one
         * item. Otherwise the item is added to the playlist before the filter is asked, so a
         * rejected item still stays in it. Null tells the caller to stop, and a fresh Item2 means
         * carry on.
         */
        private Item2 addItemIfAccepted(M3uPlaylist playlist, Item2 item, Filter filter) {
            if (item.sources.size() == 0) {
                return item;
            } else {
                playlist.items.add(item);
                if (!filter.accept(playlist, item)) {
                    return null;
                }
            }
            return new Item2();
        }

        /**
         * Unknown tag types are ignored. TXE-RES-FORMAT expects two parts separated by '/': the
         * first is stored as the source's file format and the second as its codec. They go on the
         * pending source, which the next URL line attaches.
         */
        private void applyTag(M3uPlaylist playlist, Item2 item, Source source, String tagType, String tagData) {
            switch (tagType) {
                case "TXE-PLAYLIST-TITLE":
                    playlist.header.title = tagData;
                    break;
                case "TXE-RES-FORMAT":
                    String[] parts = tagData.split("/");
                    if (parts.length > 1) {
                        source.videoCodec = AudioFormats.FileFormat.fromName(parts[0]);
                        source.audioCodec = AudioFormats.Codec.fromName(parts[1]);
                    }
                    break;
                case "TXE-ITEM-SUBTITLE":
                    item.subtitle = tagData;
                    break;
                case "TXE-ITEM-LOGO":
                    item.logo = tagData;
                    break;
            }
        }

        /**
         * Every raw line counts toward maxLines, including blank and skipped ones, and going over
         * throws IOException. Lines not starting with '#', and those starting with #EXT or #TXE-,
         * are returned.
         */
        private String readLine() throws IOException {
            String line;
            while ((line = reader.readLine(bufferSize)) != null) {
                if (++lineCount > maxLines) {
                    throw new IOException("Too many lines. Maximum=" + maxLines);
                }
                line = line.trim();
                if (line.length() == 0) {
                    continue;
                }
                if (line.startsWith("#") && !line.startsWith("#EXT")) {
                    if (!line.startsWith("#TXE-")) {
                        continue;
                    }
                }
                return line;
            }
            return null;
        }

        /**
         * Defaults to a 2048-character line buffer and at most 100000 lines.
         */
        public M3uReader(LineBufferedReader buffered) {
            this(buffered, 2048, 100000);
        }

        public Playlist parse() throws IOException {
            return parseWith(new Filter() {
                @Override
                public boolean accept(Playlist playlist, Item2 item) {
                    return true;
                }
            });
        }

        /**
         * lineCount is reset, but the underlying reader keeps its position, so a second call
         * continues from where the first stopped.
         */
        public Playlist parseWith(Filter filter) throws IOException {
            lineCount = 0;

            M3uPlaylist playlist = new M3uPlaylist();
            Item2 item = new Item2();
            Source source = new Source();
            boolean getHeader = true;
            // Example: "#EXTINF:123,My Song" gives duration 123 and title "My Song"; the match
            // ignores case.
            Pattern pInfo = Pattern.compile("^\\s*#EXTINF\\s*:\\s*([0-9-]+)\\s*,(.*)", Pattern.CASE_INSENSITIVE);
            // Tag names are uppercase letters, digits, '_' or '-'; everything after the colon is
            // the data.
            Pattern pTxeTag = Pattern.compile("^\\s*#(TXE-[A-Z0-9_-]+)\\s*:(.*)");

            String line;
            while ((line = readLine()) != null) {
                // Only the first kept line can be the header, because getHeader is cleared after
                // each line.
                if (getHeader && line.startsWith("#EXTM3U")) {
                    playlist.headerFound = true;
                } else if (playlist.headerFound) {
                    if (line.startsWith("#")) {
                        // Any tag line closes the current item if it already has sources, so the
                        // tags describe the next item. TXE-RES-FORMAT is exempt because it
                        // describes the next source of the same item.
                        if (!line.startsWith("#TXE-RES-FORMAT")) {
                            item = addItemIfAccepted(playlist, item, filter);
                            if (item == null) {
                                return playlist;
                            }
                        }
                        Matcher m = pInfo.matcher(line);
                        if (m.find()) {
                            if (m.groupCount() >= 2) {
                                item.duration = LongParser.parseInt(m.group(1), -1);
                                item.title = m.group(2);
                            }
                        } else if (line.startsWith("#EXT-X-STREAM-INF:")) {
                            playlist.segmented = true;
                        } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                            playlist.segmented = true;
                        }
                        if (line.startsWith("#TXE-")) {
                            Matcher mTxeTag = pTxeTag.matcher(line);
                            if (mTxeTag.find()) {
                                if (mTxeTag.groupCount() >= 2) {
                                    String tagType = mTxeTag.group(1);
                                    String tagData = mTxeTag.group(2);
                                    if (tagType != null && tagData != null) {
                                        tagType = tagType.trim();
                                        tagData = tagData.trim();
                                        applyTag(playlist, item, source, tagType, tagData);
                                    }
                                }
                            }
                        }
                    } else {
                        // Attaches the pending source, with any format set on it, and starts a new
                        // one for the following URL.
                        source.url = line;
                        item.sources.add(source);
                        source = new Source();
                        if (!line.startsWith("http") && line.endsWith(".ts") && line.contains("=")) {
                            playlist.segmented = true;
                        }
                    }
                } else {
                    // Without a header, each kept line is a URL that closes the previous item and
                    // starts a new item of its own.
                    item = addItemIfAccepted(playlist, item, filter);
                    if (item == null) {
                        return playlist;
                    }
                    source.url = line;
                    item.sources.add(source);
                    source = new Source();
                }
                getHeader = false;
            }
            // Flushes the last item; the filter's answer no longer matters here.
            addItemIfAccepted(playlist, item, filter);
            return playlist;
        }
    }

    /**
     * Wraps the text in a line reader and parses it with the accept-all filter.
     */
    public static Playlist parse(String string) throws IOException {
        LineBufferedReader buffered = new LineBufferedReader(new StringReader(string));
        return new M3uReader(buffered).parse();
    }

    /**
     * Writes a blank line and then #EXTINF. Subtitle and logo lines are written only when
     * non-empty. Sources with a null URL are skipped. A format line is written only if either
     * codec is set, and a missing or unsupported codec is written as "*". The reader trims tag
     * data, so the space after the colon is dropped when read back.
     */
    public static void writeEntry(OutputStream out, Charset charset, int duration, String title,
                                  String subtitle, String logo,
                                  List<Source> sources) throws IOException {
        out.write(("\n#EXTINF:" + duration + "," + title + "\n").getBytes(charset));
        if (subtitle != null && !subtitle.isEmpty()) {
            out.write(("#TXE-ITEM-SUBTITLE:" + subtitle + "\n").getBytes(charset));
        }
        if (logo != null && !logo.isEmpty()) {
            out.write(("#TXE-ITEM-LOGO:" + logo + "\n").getBytes(charset));
        }

        for (Source source : sources) {
            if (source.url == null) {
                continue;
            }
            if (source.audioCodec != null || source.videoCodec != null) {
                String videoCodecName = "*";
                if (source.videoCodec != null && source.videoCodec.isSupported()) {
                    videoCodecName = source.videoCodec.name();
                }
                String audioCodecName = "*";
                if (source.audioCodec != null && source.audioCodec.isSupported()) {
                    audioCodecName = source.audioCodec.name();
                }
                out.write(("#TXE-RES-FORMAT: " + videoCodecName + "/" +
                        audioCodecName + "\n").getBytes(charset));
            }
            out.write((source.url + "\n").getBytes(charset));
        }
    }

    /**
     * The title line is preceded by a blank line, which readLine skips when parsing.
     */
    public static void writeHeader(OutputStream out, Charset charset, String title) throws IOException {
        out.write("#EXTM3U\n".getBytes(charset));
        if (title != null) {
            out.write(("\n#TXE-PLAYLIST-TITLE: " + title + "\n").getBytes(charset));
        }
    }

    public static final Charset utf8Charset = StandardCharsets.UTF_8;
    public static final Charset latin1Charset = StandardCharsets.ISO_8859_1;

    @Override
    public boolean isSegmented() {
        return segmented;
    }
}
