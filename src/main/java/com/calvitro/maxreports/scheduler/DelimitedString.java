package com.calvitro.maxreports.scheduler;

/**
* Basic support for a delimited field list.
*/
public class DelimitedString {
   protected String value     = null;
   protected String delimiter = " ";
   protected String head      = null;
   protected String tail      = null;

   // ****************************************************************
   // Public section.
   // ****************************************************************


   /**
   * Default constructor.
   */
   public DelimitedString () {
      super();
   }

   /**
   * Constructor.
   *
   * @param {@link String}
   */
   public DelimitedString (String value) {
      super();
      setValue(value);
   }

   /**
   * Restart processing from the whole value: the tail becomes the full value again.
   */
   public void resetTail () {
      tail = value;
   }

   /**
   * Get the next entry.
   *
   * @return The Next entry, or null when no more entries exist.
   */
   public String advance () {
      // Entries end once tail is null, and trailing delimiters add no empty entry. With delimiter
      // " " and value " a  b ", calls return "a", then "b", then null.
      if (value == null)
         return null;

      if (tail == null)
         return null;

      int headIdx = tail.indexOf(delimiter);

      if (headIdx < 0) {
         head = tail;
         tail = null;
      } else {
         head = tail.substring(0,headIdx);
         // Skips the one matched character, then any further run of the delimiter's first
         // character, so repeated delimiters count as one.
         tail = stripLeadingDelimiter(tail.substring(headIdx+1));
      }

      // An empty entry is returned as null.
      if ((head == null) || (head.length() == 0))
         head = null;

      return head;
   }// advance

   /**
   * Clear the current data.
   */
   private void clear () {
      value  = null;
      head   = null;
      tail   = null;
   }// clear

   /**
   * Return the current "head" entry.
   *
   * @return {@link String}
   */
   public String getHead () {
      return head;
   }

   /**
   * Return the current "tail" entry.
   *
   * @return {@link String}
   */
   public String getTail () {
      return tail;
   }
   
   /**
   * Return the delimiter.
   *
   * @return {@link String}
   */
   public String getDelimiter () {
      return delimiter;
   }
   
   /**
   * Define the delimiter.
   *
   * @param {@link String}
   */
   public void setDelimiter (String delim) {
      delimiter = delim;
   }
   
   /**
   * Return the data value.
   *
   * @return {@link String}
   */
   public String getValue () {
      return value;
   }
   
   /**
   * Define the data value.
   *
   * @param {@link String}
   */
   public void setValue (String p_value) {
      // Clearing first drops the head left from an earlier value; the tail then starts at the
      // stripped value.
      clear();
      value = stripLeadingDelimiter(p_value);
      resetTail();
   }

   /**
   * Returns the data value.
   *
   * @return {@link String}
   */
   public String toString () {
      return value;
   }
   
   // Removes leading occurrences of the delimiter's first character; null or empty input gives null.
   private String stripLeadingDelimiter (String value) {
      int i;
      char c;
      if (value == null || value.length() == 0) return null;
      for (i=0; i<=value.length()-1; i++) {
         c = value.charAt(i);
         // Only the delimiter's first character is compared, so the delimiter must be non-empty. A
         // value made only of delimiters gives an empty string, not null.
         if (c != delimiter.charAt(0)) {
            break;
         }
      }
      value = value.substring(i);
      return value;
   }
}// CLASS DelimitedString
