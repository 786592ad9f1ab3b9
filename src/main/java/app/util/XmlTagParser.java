/*
 * Pulls simple elements with a given tag name out of XML-like text using regular expressions, not
 * an XML parser. Each match becomes an XmlTag holding the tag name, its text content and its
 * attributes. Content and attribute values pass through StringDecoder.decode, and attribute names
 * are lower-cased. Only tags that carry at least one attribute and non-empty text with no nested
 * elements are matched.
 */
package app.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import text.StringDecoder;

public abstract class XmlTagParser {
    /**
     * Matches name='value' or name="value" pairs. A value that is empty or contains either quote
     * character does not match, so that attribute is left out.
     */
    private static Pattern ATTRIBUTE_PATTERN = Pattern.compile("(\\w+)=['\"]([^'\"]+)['\"]", Pattern.CASE_INSENSITIVE);

    private static Pattern cachedPattern = null;

    public static List parseTags(String tagName, String response) {
        Pattern pattern = buildTagPattern(tagName);
        List tags = parseTagsWith(tagName, pattern, response);
        return tags;
    }

    /**
     * Returns an empty list for a null response. Attributes whose decoded value is null or whose
     * name is empty are skipped, and a repeated name keeps its last value.
     */
    private static List parseTagsWith(String tagName, Pattern pattern, String response) {
        List tags = new ArrayList();
        if (response == null) {
            return tags;
        }
        Matcher matcher = pattern.matcher(response);
        while (matcher.find()) {
            String attributes = matcher.group(1);
            String content = matcher.group(2);
            XmlTag xmlTag = new XmlTag();
            xmlTag.name = tagName;
            xmlTag.content = StringDecoder.decode(content);
            Matcher m = ATTRIBUTE_PATTERN.matcher(attributes);
            while (m.find()) {
                String name = m.group(1);
                String value = m.group(2);
                value = StringDecoder.decode(value);
                if ((name == null) || (name.isEmpty()) || (value == null)) {
                    continue;
                }
                name = name.toLowerCase(Locale.US);
                xmlTag.attributes.put(name, value);
                continue;
            }
            tags.add(xmlTag);
        }
        return tags;
    }

    /**
     * tagName goes into the regex unquoted, so it must not contain regex metacharacters. The \s+
     * requires at least one attribute, and [^<]+ requires non-empty content with no '<'. For
     * example, <item id="1">A</item> gives group 1 id="1" and group 2 "A".
     */
    private static Pattern buildTagPattern(String tagName) {
        return Pattern.compile("<" + tagName + "\\s+([^>]+)\\s*>([^<]+)</\\s*" + tagName + "\\s*>", Pattern.CASE_INSENSITIVE);
    }

    /**
     * Holds one parsed element; attribute keys are lower-cased names.
     */
    public static class XmlTag {
        public String name;
        public String content;
        public Map<String, String> attributes = new HashMap<>();
    }
}
