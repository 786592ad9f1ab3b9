/*
 * Parses PLS playlists. Lines are ignored until one starts with [playlist], case-insensitively.
 * After that, each numbered key=value line such as File1, Title1 or Length1 is grouped into an
 * item by its number. A change of number closes the current item and offers it to the filter. Keys
 * other than file, title and length are parsed but ignored.
 */
package app.playlist2;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.ads.LineBufferedReader;
import app.util.LongParser;

public class PlsPlaylist extends Playlist {
    /**
     * Set once the [playlist] line is seen.
     */
    private boolean started = false;

    public static class PlsReader {
        private final int bufferSize;
        private final int maxLines;
        private final LineBufferedReader reader;
        private int lineCount = 0;

        public PlsReader(LineBufferedReader buffered, int bufferSize, int maxLines) {
            this.reader = buffered;
            this.bufferSize = bufferSize;
            this.maxLines = maxLines;
        }

        /**
         * Unlike the M3U reader, an item without sources is dropped, and a fresh one is returned.
         * A kept item is added before the filter is asked, so a rejected item stays in the
         * playlist.
         */
        private Item2 addItemIfAccepted(PlsPlaylist playlist, Item2 item, Filter filter) {
            if (item.sources.size() > 0) {
                playlist.items.add(item);
                if (!filter.accept(playlist, item)) {
                    return null;
                }
            }
            return new Item2();
        }

        /**
         * Blank lines and '#' comments are skipped, but still count toward maxLines.
         */
        private String readLine() throws IOException {
            String line;
            while ((line = reader.readLine(bufferSize)) != null) {
                if (++lineCount > maxLines) {
                    throw new IOException("Too many lines. Maximum=" + maxLines);
                }
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                return line;
            }
            return null;
        }

        private static class KeyValue {
            public String key;
            public String value;
            public long number;

            public KeyValue(String key, long number, String value) {
                this.key = key;
                this.number = number;
                this.value = value;
            }
        }

        /**
         * A non-digit prefix followed by digits, with trailing spaces allowed; for example,
         * "File12" gives key "File" and number 12.
         */
        private static Pattern linePattern =
                Pattern.compile("^\\s*([\\D]+)(\\d+)\\s*");

        /**
         * Example: "Title3 = My Song" gives key "title", number 3 and value "My Song". A limit of
         * 2 on the split keeps any further '=' inside the value, such as in URL queries. A line
         * with no '=', an empty value, no number or an empty key gives null.
         */
        private KeyValue parseLine(String line) {
            String[] parts = line.split("=", 2);
            if (parts.length != 2) {
                return null;
            }
            if (parts[0] == null || parts[1] == null) {
                return null;
            }

            String value = parts[1].trim();
            if (value.isEmpty()) {
                return null;
            }

            Matcher matcher = linePattern.matcher(parts[0]);
            if (!matcher.matches() || matcher.groupCount() != 2) {
                return null;
            }

            long number = LongParser.parseLong(matcher.group(2), -1L);
            if (number < 0) {
                return null;
            }

            String key = matcher.group(1);
            if (key == null) {
                return null;
            }
            key = key.toLowerCase(Locale.ROOT).trim();
            if (key.isEmpty()) {
                return null;
            }

            return new KeyValue(key, number, value);
        }

        public PlsReader(LineBufferedReader buffered) {
            this(buffered, 2048, 100000);
        }

        public PlsPlaylist parse() throws IOException {
            return parseWith(new Filter() {
                @Override
                public boolean accept(Playlist playlist, Item2 item) {
                    return true;
                }
            });
        }

        public PlsPlaylist parseWith(Filter filter) throws IOException {
            lineCount = 0;
            PlsPlaylist playlist = new PlsPlaylist();
            Item2 item = new Item2();
            // True while the [playlist] line has not yet been seen; every line until then is
            // skipped.
            boolean headerFound = true;
            String line;
            while ((line = readLine()) != null) {
                if (headerFound) {
                    if (line.toLowerCase(Locale.ROOT).startsWith("[playlist]")) {
                        playlist.started = true;
                        headerFound = false;
                    }
                    continue;
                }
                KeyValue kv = parseLine(line);
                if (kv == null) {
                    continue;
                }
                // item.index starts at -1, so the first key closes an empty item, which just
                // yields a fresh one. Only a change from the previous line's number starts a new
                // item. File1, Title1, File2 gives two items. File1, File2, Title1 gives three,
                // the last holding only a title, so it is dropped.
                if (kv.number != item.index) {
                    item = addItemIfAccepted(playlist, item, filter);
                }
                // Null means the filter rejected the item just closed.
                if (item == null) {
                    return playlist;
                }
                item.index = kv.number;
                // Repeated file keys with the same number add several sources to one item.
                if ("file".equals(kv.key)) {
                    Source source = new Source();
                    source.url = kv.value;
                    item.sources.add(source);
                } else if ("title".equals(kv.key)) {
                    item.title = kv.value;
                } else if ("length".equals(kv.key)) {
                    item.duration = LongParser.parseInt(kv.value, -1);
                }
            }
            // Flushes the last item.
            addItemIfAccepted(playlist, item, filter);
            return playlist;
        }
    }

    public static PlsPlaylist parse(String string) throws IOException {
        LineBufferedReader buffered = new LineBufferedReader(new StringReader(string));
        return new PlsReader(buffered).parse();
    }


    @Override
    public List<Item2> getItems() {
        return items;
    }

    public static final Charset utf8Charset = StandardCharsets.UTF_8;
}
