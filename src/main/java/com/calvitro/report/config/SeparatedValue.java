package com.calvitro.report.config;

/**
 * Encapsulates a value with separators, like "0x13,4243,4,443324433". Multiple sets of keys
 * are obtained from the constructor of this object.
 */

/**
 * 值分开
 */
public class SeparatedValue
{
  protected String value = null;
  protected String separator = " "; // Default to using space.
  protected String key = null; // Current key.
  protected String remainder = null; // Key remainder.

  /**
   * An extra constructor
   */
  public SeparatedValue() {
  }

  /**
   * Constructor takes a value to tokenize, and sets
   * getRemainder( ) appropriately.
   */
  public SeparatedValue( String value_ )
  {
    setValue( value_ );
  }

  /**
   * Utility method to copy whole value into remainder.
   */
  public void copyValueToRemainder( )
  {
    remainder = value;
    return;
  }

  /**
   * Advances to the next key, and returns it, or null.
   */
  public String nextKey( )
  {
    if ( value == null )
    { return null;
    }

    if ( remainder == null )
    { return null;
    }

    int index = remainder.indexOf( separator );

    if ( index < 0 )
    {
      key = remainder;
      remainder = null;
    }
    else
    {
      key = remainder.substring( 0, index );
      remainder = trimLeadingSeparators
        ( remainder.substring( index + 1 ));
    }

    if ( key == null || key.length() == 0 )
    { key = null;
      return null;
    }

    return key;
  }

  /**
   * Utility method to clear everything.
   */
  private void clearAll( )
  {
    value = null;
    key = null;
    remainder = null;
    return;
  }

  /**
   * Get key. null if no keys found.
   */
  public String getKey( )
  { return key;
  }

  /**
   * Access remainder. May return null.
   */
  public String getRemainder( )
  { return remainder;
  }

  /**
   * Access separator.
   */
  public String getSeparator( )
  { return separator;
  }

  /**
   * Set separator. Prior remainder's will not be advanced.
   */
  public void setSeparator( String separator_ )
  { separator = separator_;
    return;
  }

  /**
   * Access value. May return null.
   */
  public String getValue( )
  { return value;
  }

  /**
   * Set value, trimming leading separators, and reset key and remainder.
   */
  public void setValue( String value_ )
  {
    clearAll( );
    value = trimLeadingSeparators( value_ );
    copyValueToRemainder( );
    return;
  }

  /**
   * Return value. May return null.
   */
  public String toString( )
  { return value;
  }

  /**
   * Strips leading separator characters; returns null for null or empty input.
   */
  private String trimLeadingSeparators( String value )
  {
    if ( value == null || value.length() == 0 )
    { return null;
    }

    int i;

    for ( i = 0; i <= value.length( ) - 1; ++i )
    {
      char ch = value.charAt( i );

      if ( ch != separator.charAt( 0 ))
      { break;
      }
    }

    value = value.substring( i );
    return value;
  }
} // SeparatedValue class
