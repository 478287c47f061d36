package com.calvitro.maxreport.project;

/**
 * A string value which has the form "name value".
 * This is a utility for parsing lines.
 */
public class NameValue {
    protected String value = null; // The current value to be parsed.
    protected String separator = " ";
    protected String name = null; // The name.
    protected String rest = null; // After name and separator.

    /**
     * Create an empty NameValue.
     */
    public NameValue() {
    }

    /**
     * Create a NameValue by calling
     * setValue(value).
     * @param value The value to be parsed.
     */
    public NameValue(String value) {
        setValue(value);
    }

    /**
     * A subclass can override this to make rest =
     * value for special processing outside of parse.
     */
    public void initRest() {
        rest = value;
    }

    /**
     * Parse the value into the name and return the name.
     * @return The name, or null if the value is empty or otherwise
     * there is nothing after parsing.
     */
    public String nextToken() {
        if (value == null)
            return null;

        if (rest == null)
            // There is nothing after the name.
            // Leave all null and return.
            return null;

        // Each call takes one name off the front of rest. With separator " ", "a  b" yields "a",
        // then "b" because trimLeading skips the repeated separator, then null.
        int index = rest.indexOf(separator);
        if (index < 0) {
            // No separator.
            // The name is the whole rest.
            name = rest;
            rest = null;
        }
        else {
            name = rest.substring(0, index);
            rest = trimLeading(rest.substring(index + 1));
        }

        // An empty name, as from a value of only separator characters, is reported as null.
        if (name == null || name.length() == 0)
            name = null;

        return name;
    }

    private void clear() {
        value = null;
        name = null;
        rest = null;
    }

    /**
     * Get the name found by parse().
     * @return The name, or null if not found.
     */
    public String getName() {
        return name;
    }

    /**
     * Get the part of the value after the name found by parse().
     * @return The rest, or null if no name was found.
     */
    public String getRest() {
        return rest;
    }

    /**
     * Get the separator between the name and rest.
     * @return The separator string.  The default value is " ".
     */
    public String getSeparator() {
        return separator;
    }

    /**
     * Set the separator which is used
     * to parse the value into the name and rest.
     * @param separator The separator string.  This may not be null.
     */
    public void setDelimiter(String separator) {
        // The separator must also be non-empty, since trimLeading reads its first character.
        this.separator = separator;
    }

    /**
     * Get the value to be parsed.
     * @return The value string.
     */
    public String getValue() {
        return value;
    }

    /**
     * Set the value to be parsed.
     * This first clears the name and rest.
     * Leading separator characters of the value are removed.
     * The rest is initialized to the value in initRest.
     * A subclass can perform extra processing in initRest.
     * @param value The value to be parsed, which is typically obtained
     * from a line of text. 
     */
    public void setValue(String value) {
        clear();
        // clear runs first and initRest last because initRest reads the trimmed value. A value of
        // only separator characters becomes "", and rest becomes "" too.
        this.value = trimLeading(value);
        initRest();
    }

    public String toString() {
        return value;
    }

    private String trimLeading(String value) {
        if (value == null || value.length() == 0)
            return null;

        // Remove leading separator characters.
        int i;
        // Only the separator's first character is stripped, and a whole run of it is removed. A
        // null or empty input gives null, never "".
        for (i = 0; i <= value.length() - 1; ++i) {
            char c = value.charAt(i);
            if (c == separator.charAt(0))
                continue;
            else
                break;
        }

        value = value.substring(i);
        return value;
    }
};
