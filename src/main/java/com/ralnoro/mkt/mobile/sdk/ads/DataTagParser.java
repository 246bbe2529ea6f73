/*
 * Extracts the attributes of every <data ...> tag found in a string. parse finds each tag with one
 * pattern, then scans that tag's text with a second pattern for data-name="value" pairs. Each pair
 * is stored in a new map on a DataTag, and trimQuotes strips the surrounding quotes from the
 * value.
 */
package com.ralnoro.mkt.mobile.sdk.ads;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataTagParser {
    private static final String TAG = DataTagParser.class.getSimpleName();

    private final Pattern DATA_TAG_PATTERN = Pattern.compile("<data ([^>]+)>");
    /**
     * The value may contain no whitespace, so data-taskid="a b" does not match and is left out.
     */
    private final Pattern ATTRIBUTE_PATTERN = Pattern.compile("data-([^=]+)=\"\\S+\"");

    public DataTagParser() {
    }

    public List<DataTag> parse(String content) {
        List<DataTag> tags = new ArrayList<>();

        Matcher matcher = DATA_TAG_PATTERN.matcher(content);
        while (matcher.find()) {
            DataTag tag = new DataTag();
            tag.attributes = new HashMap<>();
            // A tag is added before its attributes are read, so a tag with no matching pair is
            // still returned with an empty map.
            tags.add(tag);

            Matcher attMatcher = ATTRIBUTE_PATTERN.matcher(matcher.group());
            while (attMatcher.find()) {
                // The whole match is split, so the key keeps its data- prefix: data-taskid="42"
                // gives key data-taskid and, after trimQuotes, value 42. A value containing '='
                // splits into more than two parts and is dropped.
                String[] keyValue = attMatcher.group().split("=");
                if (keyValue != null && keyValue.length == 2) {
                    tag.attributes.put(keyValue[0], trimQuotes(keyValue[1]));
                }
            }
        }

        return tags;
    }

    private String trimQuotes(String value) {
        if (value == null) {
            return value;
        }
        if (value.length() < 2) {
            return value;
        }
        if (value.indexOf('"') == 0 && value.lastIndexOf('"') == value.length() - 1) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    class DataTag {
        Map<String, String> attributes;
    }
}
