/*
 * Splits a string into successive tokens on a separator. setValue strips leading separator
 * characters and makes the whole value the unparsed rest; each parseKey call then takes the text
 * before the first separator as the key and keeps the left-trimmed remainder as the new rest.
 * Callers loop on parseKey until it returns null, reading getKey and getRest between calls.
 */
package com.calvitro.app.util;

/**
 *按key value格式解析一个String
 */
public class KeyValueParser {
    protected String value = null;
    protected String separator = " ";      // by default, use space
    protected String key = null;
    protected String rest = null;

    public KeyValueParser() {
    }

    public KeyValueParser(String value) {
        setValue(value);
    }

    public void initRest() {
        rest = value;
    }

    /**
     * Trace with value "a b  c" and a space separator: key "a" with rest "b  c", then key "b" with
     * rest "c", then key "c" with rest null, and a fourth call returns null.
     */
    public String parseKey() {
        int index;

        if (value == null) return null;
        if (rest == null) return null;

        index = rest.indexOf(separator);
        if (index < 0) {
            key = rest;
            rest = null;
        } else {
            key = rest.substring(0, index);
            rest = trimLeading(rest.substring(index + 1));
        }

        // An empty piece, such as a rest of "" left by trimming, yields null just like end of
        // input.
        if ((key == null) || (key.length() == 0))
            key = null;

        return key;
    }

    private void clearFields() {
        value = null;
        key = null;
        rest = null;
    }

    public String getKey() {
        return key;
    }

    public String getRest() {
        return rest;
    }

    public String getSeparator() {
        return separator;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    public String getValue() {
        return value;
    }

    /**
     * Clearing key and rest first lets one parser instance be reused on a new string.
     */
    public void setValue(String value) {
        clearFields();
        this.value = trimLeading(value);
        initRest();
    }

    public String toString() {
        return value;
    }

    /**
     * Compares only the first character of separator; null or empty input gives null, while an
     * all-separator string gives "".
     */
    private String trimLeading(String s) {
        int i;
        char c;

        if ((s == null) || (s.length() == 0)) return null;

        for (i = 0; i <= s.length() - 1; i++) {
            c = s.charAt(i);
            if (c != separator.charAt(0)) break;
        }
        s = s.substring(i);
        return s;
    }


}
