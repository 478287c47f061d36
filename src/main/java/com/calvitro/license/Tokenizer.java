package com.calvitro.license;

public class Tokenizer
{
    protected String value=null;
    protected String delimiter=" ";
    protected String head=null;
    protected String rest=null;

    /**
     * constructor to construct class
     */
    public Tokenizer()
    {

    }

    /**
     * Constructor to construct class
     * @param value The String to be tokenised.
     */
    public Tokenizer(String value)
    {
        this.setValue(value);
    }

    /**
     * Copy the value part to the rest part.
     */
    public void copyValueToRest()
    {
        // Restarts tokenizing from the start of the stored value.
        rest=value;
    }

    /**
     * Retrieve next token from the rest.
     * @return The next token.
     */
    public String nextToken()
    {
        // Returns null once the input is used up; a later call keeps returning null until setValue
        // or copyValueToRest refills rest.
        if(value==null)
            return null;
        if(rest==null)
            return null;

        int pos=rest.indexOf(delimiter);
        if(pos<0)
        {
            head=rest;
            rest=null;
        }
        else
        {
            head=rest.substring(0,pos);
            // The remainder is trimmed, so runs of delimiters act as one: "a  b" yields "a", then
            // "b", then null.
            rest=this.trimLeadingDelimiters(rest.substring(pos+1));
        }
        // An all-delimiter value trims to an empty string, so the first token comes back as null,
        // not as an empty string.
        if(head==null || head.length()==0)
        {
            head=null;
        }

        return head;
    }

    /**
     * Clear the value, head and rest.
     */
    private void clearAll()
    {
        value=null;
        head=null;
        rest=null;
    }

    /**
     * Retrieve the current head.
     * @return The current head.
     */
    public String getHead()
    {
        return head;
    }

    /**
     * Retrieve the current rest.
     * @return The current rest.
     */
    public String getRest()
    {
        return rest;
    }

    /**
     * Retrieve the current delimiter.
     * @return The current delimiter.
     */
    public String getDelimiter()
    {
        return delimiter;
    }

    /**
     * Set the delimiter.
     * @param delimiter The delimiter to be set.
     */
    public void setDelimiter(String delimiter)
    {
        this.delimiter=delimiter;
    }

    /**
     * Retrieve the current value.
     * @return The current value.
     */
    public String getValue()
    {
        return value;
    }

    /**
     * Set the value.
     * @param value The value to be set.
     */
    public void setValue(String value)
    {
        // Clearing first drops the old head; rest is copied from the trimmed value, so the first
        // nextToken begins at a token.
        clearAll();
        this.value=this.trimLeadingDelimiters(value);
        this.copyValueToRest();
    }

    public String toString()
    {
        return value;
    }

    /**
     * Remove all leading delimiters of value
     * @return The remaining value without any leading delimiters, or null for a null or empty value.
     */
    private String trimLeadingDelimiters(String value)
    {
        if(value==null || value.length()==0)
            return null;

        int i;
        for (i=0;i<=value.length()-1;i++)
        {
			char one=value.charAt(i);
            // Only the first character of the delimiter is compared, so the delimiter must be
            // non-empty, or charAt(0) throws.
            if(one!=delimiter.charAt(0))
            {
                break;
            }
		}

        // When every character is a delimiter, i reaches the length and an empty string results,
        // not null.
        value=value.substring(i);

        return value;
    }
}
