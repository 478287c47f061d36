package com.calvitro.report.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * An extension of String and StringBuffer methods.
*/
public class TextUtil
{
  private static int cipherKeyA = 0xCE6D;
  private static int cipherKeyB = 0x58BF;

  public static StringBuffer errorLog = new StringBuffer("");

  /**
   * Return the leading token ie. "@TOKEN" from the front of the
   * given StringBuffer, removing the token from the StringBuffer, and
   * return it as a String.  Return null if no token was found.
   * Note that tokens can begin with "@" or ":".
   */
  public static String parseTokenValue(StringBuffer line, StringBuffer token)
  {
    final int STATE_START = 0, STATE_SCANNING1 = 1, STATE_SCANNING2 = 2,
      STATE_SCANNING3 = 3;

    if (line == null)
    { return null;
    }

    int state = STATE_START;
    int len = line.length();
    StringBuffer retStr = new StringBuffer();
    token.setLength(0);
    int startTokenPos = 0;

    for (int i = 0; i < len; ++i)
    { char ch = line.charAt(i);

      switch (state)
      { // Scanning to find beginning of a token.
        // At this point, token is the output.
        case STATE_START:
          // @ can be used to start an unquoted token.
          if (ch == '@' || ch == ':') // @ can be used to start an unquoted token.
          { state = STATE_SCANNING1;
            retStr.setLength(0); // Throw away first part of @xx@ token.
          }
          else if (ch == '"')
          { startTokenPos = token.length();
            state = STATE_SCANNING3;
          }
          else
          { token.append(ch);
          }
          break;

        // Scanning for the next @ using un-quoted tokens.
        // ret is the String of characters in between the tokens.
        case STATE_SCANNING1:
          if (ch == '"')
          { state = STATE_SCANNING2;
          }
          else if (Character.isLetterOrDigit(ch) ||
                   ch == '_')
          { retStr.append(ch);
          }
          else
          { // Supossedly something like "@Z1+" or "@ZZ@"
            deleteLeadingChars(line, i);
            token = retStr;
            return token.toString();
          }
          break;

        // Scanning for the next " using quoted tokens.
        // ret is the String of characters in between the tokens.
        case STATE_SCANNING2:
          if (ch == '"')
          {
            deleteLeadingChars(line, i + 1);
            token = retStr;
            return token.toString();
          }
          else
          { retStr.append(ch);
          }
          break;

        // Within a quoted literal string.
        case STATE_SCANNING3:
          if (ch == '"')
          { if (startTokenPos == token.length())
            { token.append('"');
            }
            state = STATE_START;
          }
          else
          { token.append(ch);
          }
          break;
      }
    }

    // An unquoted token ran to the end of the line.
    if (state == STATE_SCANNING1)
    {
      deleteLeadingChars(line, len);
      token = retStr;
      return token.toString();
    }

    if (state == STATE_SCANNING3)
    { token.insert(startTokenPos, '"');
    }

    return null;
  }

  /**
   * Removes the first howMany characters from the given StringBuffer.
   */
  public static void deleteLeadingChars(StringBuffer sb, int howMany)
  {
    String str = sb.toString();
    str = str.substring(howMany);
    sb.setLength(0);
    int len = str.length();

    for (int i = 0; i < len; ++i)
    {
      sb.append(str.charAt(i));
    }
  }

  /**
   * Accepts a line of text that has @tokens in it and
   * returns the individual tokens in a Vector.  The @s
   * themselves are removed.
   */
  public static Vector parseTokens(String line)
  {
    final int STATE_START = 0, STATE_SCANNING1 = 1, STATE_SCANNING2 = 2, STATE_SCANNING3 = 3;
    Vector v = new Vector(10);

    if (line == null ||
        line.trim().length() == 0)
    { return v;
    }

    int state = 0;
    StringBuffer token = new StringBuffer();
    int len = line.length();

    for (int i = 0; i < len; ++i)
    { char ch = line.charAt(i);

      switch (state)
      { case STATE_START: // Scanning to find beginning of a token.
          // @ can be used to start an unquoted token.
          if (ch == '@' || ch == ':') // @ can be used to start an unquoted token.
          { state = STATE_SCANNING1;
            token.setLength(0);
          }
          else if (ch == '\'')
          { state = STATE_SCANNING3;
           }
          break;

        case STATE_SCANNING1: // Scanning for the next @ using un-quoted tokens.
          if (ch == '"')
          { state = STATE_SCANNING2;
          }
          else if (Character.isLetterOrDigit(ch) ||
                   ch == '_')
          { token.append(ch);
          }
          else
          { // Supossedly something like "@Z1+" or "@ZZ@"
            state = STATE_START;
            String vToken = token.toString();
            v.addElement(vToken);
            --i;
          }
          break;

        case STATE_SCANNING2: // Scanning for the next " using quoted tokens.
          if (ch == '"')
          {
            state = STATE_START;
            String vToken = token.toString();
            v.addElement(vToken);
          }
          else
          { token.append(ch);
          }
          break;

        case STATE_SCANNING3: // Skipping a single-quoted literal.
          if (ch == '\'')
           {
            state = STATE_START;
           }
          break;
      }
    }

    if (state != STATE_START && state != STATE_SCANNING3)
    {
      String vToken = token.toString();
      v.addElement(vToken);
    }

    return v;
  }

  public static byte[] readFileBytes(String fileName) throws IOException
  {
    File file = new File(fileName);
    long length = file.length();
    byte[] bytes = new byte[(int)length];
    FileInputStream input = new FileInputStream(file);
    int numberRead = 0;

    numberRead = input.read(bytes);
    if ( numberRead != length )
    {
      throw new IOException("Only read " + numberRead + " of " + length +
                            " for " + file);
    }

    input.close();
    return bytes;
  }

  public static void writeFileBytes(String fileName, byte[] bytes) throws IOException
  {
    FileOutputStream output = new FileOutputStream(fileName);

    output.write(bytes);
    output.close();
  }

  public static byte[] xorBytes(byte[] inputBytes, int key)
  {
    long length = inputBytes.length;
    byte[] outputBytes = new byte[(int)length];

    try
    {
      short key1 = new Integer(key).shortValue();
      // Only the high byte of the 16-bit key is applied.
      byte xorByte2 = (byte) (key1 >> 8);

      for (int index = 0; index < length; ++index)
      {
        byte testByte = inputBytes[index];
        testByte ^= xorByte2;
        outputBytes[index] = testByte;
      }
    }
    catch (Exception e) { System.out.println(e); }

    return outputBytes;
  }

  public static String replaceAllOccurrences(String inputString,
                                             String substring,
                                             String replacementString)
  {
    int pos = 0;
    int len = inputString.length();
    StringBuffer sb = new StringBuffer(len * 4);

    while (true)
    { pos = inputString.indexOf(substring);

      if (pos < 0)
      { break;
      }

      sb.append(inputString.substring(0, pos));
      sb.append(replacementString);
      inputString = inputString.substring(pos + substring.length());
    }

    sb.append(inputString);
    inputString = sb.toString();
    return inputString;
  }

  public static String escapeXml(String s)
  {
    if (s == null)
    { return null;
    }

    String retS =
      replaceAllOccurrences(s, "&", "&amp;");
    retS =
      replaceAllOccurrences(retS, "\"", "&quot;");
    retS =
      replaceAllOccurrences(retS, "<", "&lt;");
    retS =
      replaceAllOccurrences(retS, ">", "&gt;");
    retS =
      replaceAllOccurrences(retS, "'", "&apos;");

    return retS;
  }

  /**
   * Re-decodes a string: encodes it with the source encoding and
   * decodes the bytes with the target encoding.
   */
  public static String convertCharset(String s, String sourceEncoding,
    String targetEncoding)
  {
    if (s == null)
    { return s;
    }

    if (sourceEncoding == null)
    { return s;
    }

    if (targetEncoding == null)
    { return s;
    }

    try
    {
      byte[] temp = s.getBytes(sourceEncoding);
      String newString = new String(temp, targetEncoding);
      return newString;
    }
    catch (Exception e)
    { errorLog.append("    coding switch error    ");
      return s;
    }
  }
}
/**
 * 扩宽String和StringBuffer方法。
 */
