package com.calvitro.codec.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/** <br>A collection of Text Utility Functions
 */
public class TextUtil {
	private static int seedOne = 52845;
	private static int seedTwo = 22719;
	public static StringBuffer log = new StringBuffer("");

	/** Given source StringBuffer, parse the first Entity Reference token found in it.
	 * An Entity Reference looks something like "@something" or ":something".
	 * 
	 * - Text before the entity reference is copied into the out StringBuffer; double-quoted
	 *   sections of that text are copied without their quotes.
	 * - If an entity reference was found, return it (with any "@" Sign or ":" Sign stripped away) and
	 *   remove everything up to the end of it from the input StringBuffer.
	 * - If an entity reference was not found, return null and leave the input StringBuffer unchanged.
	 * - For tokens of the form @"partypartyparty" or :"partypartyparty", the quotes
	 *   will be stripped away before passing back to the caller.
	 * - Else for tokens of the form "@party" or ":party", "party" will be passed back to the caller.
	 */

	public static String parseToken(StringBuffer in, StringBuffer out) {
		if (in == null)
			return null;

		int state = 0, inLen = in.length(), qStart = 0;
		char c;
		StringBuffer tok = new StringBuffer();

		out.setLength(0);

		for (int i = 0; i < inLen; i++) {
			c = in.charAt(i);

			switch (state) {
				case 0:
					if (c == '@' || c == ':') {
						state = 1;
						tok.setLength(0);
					} else {
						if (c == '"') {
							// Marks where the quoted text starts in out, used both for the
							// empty-quote check and for restoring an unclosed quote.
							qStart = out.length();
							state = 3;
						} else
							out.append(c);
					}
					break;

				case 1:
					if (c == '"')
						state = 2;
					else if (Character.isLetterOrDigit(c) || c == '_')
						tok.append(c);
					else {
						// The character that ended the token stays in the input. An "@" or ":"
						// followed directly by such a character yields an empty token.
						removePrefix(in, i);
						return tok.toString();
					}
					break;

				case 2:
					if (c == '"') {
						// i + 1 also removes the closing quote.
						removePrefix(in, i + 1);
						return tok.toString();
					}
					tok.append(c);
					break;

				case 3:
					if (c == '"') {
						// An empty quoted section ("") writes one literal quote character to out,
						// so a doubled quote escapes a quote.
						if (qStart == out.length())
							out.append('"');

						state = 0;
					} else
						out.append(c);
					break;
			}
		}

		// A bare token running to the end of input consumes all of it. A quoted token left open
		// returns null, but out has already been filled.
		if (state == 1) {
			removePrefix(in, inLen);
			return tok.toString();
		}

		// An unclosed quote puts its opening quote back where it began, so the text is kept as
		// written.
		if (state == 3)
			out.insert(qStart, '"');

		return null;
	}


   /** Given a StringBuffer, and an absolute index in i, strip out characters at indexes zero up to, but not including, i. */
	public static void removePrefix(StringBuffer in, int i) {
      String s = in.toString();
      // An i equal to the length leaves the buffer empty.
      s = s.substring(i);

      in.setLength(0);

      int slen = s.length();

      for (int j = 0; j < slen; j++)
         in.append(s.charAt(j));
   }


   /** Split a string into Named Entity References, (which have the pattern @something or :something).
    *  @return A java.util.Vector. Each named entity reference is passed back as a separate string,
    *  	 with the "@" or the ":" stripped away.
    */
	public static Vector splitTokens(String s) {
      Vector retVal = new Vector(10); // initial capacity

      if (s == null || s.trim().length() == 0)
         return retVal;

      int state = 0, sLen = s.length();
      char c;
      StringBuffer tok = new StringBuffer();

      for (int i = 0; i < sLen; i++) {
         c = s.charAt(i);

         switch (state) {
            case 0:	// skip text, watch for entity references and single-quoted sections
               if (c == '@' || c == ':') {
                  state = 1;
                  tok.setLength(0);
               } else if (c == '\'') {
                  // Text inside single quotes is skipped, so "@" and ":" there do not start
                  // tokens.
                  state = 3;
               }
               break;

            case 1:
               if (c == '"')
                  state = 2;
               else if (Character.isLetterOrDigit(c) || c == '_')
                  tok.append(c);
               else {
                  state = 0;
                  retVal.addElement(tok.toString());
                  // The ending character is scanned again in state 0, so "@a@b" yields both "a"
                  // and "b".
                  i--; // Unread last char.
               }
               break;

            case 2:
               if (c == '"') {
                  state = 0;
                  retVal.addElement(tok.toString());
               } else
                  tok.append(c);
               break;

            case 3:
               if (c == '\'') {
                  state = 0;
               }
               break;
         }
      }

      // A quoted token with no closing quote is still returned with its text so far.
      if (state != 0 && state != 3)	// token still open at end of input.
         retVal.addElement(tok.toString());

      return retVal;
   }


   /** Read an entire local file into memory. */
	public static byte[] readFileBytes(String fName) throws IOException {
		File f = new File(fName);
		long l = f.length();
		byte[] buf = new byte[(int) l];
		FileInputStream file = new FileInputStream(f);
		int bytesRead = file.read(buf);

		// Throws if the one read call returns fewer bytes than the file length.
		if (bytesRead != l)
			throw new IOException("Only read " + bytesRead + " of " + l + " for " + f);

		file.close();
		return buf;
	}


   public static void writeFileBytes(String fName, byte[] buf) throws IOException {
		FileOutputStream file = new FileOutputStream(fName);
		file.write(buf);
		file.close();
   }


   /** Xor each byte of an array with the high byte of the 16-bit key. */
	public static byte[] xorBytes(byte[] buf, int xorVal) {
		final long siz = buf.length;
		final byte[] retBuf = new byte[(int) siz];

		try {
			final short encauth = new Integer(xorVal).shortValue();
			byte b;

			for (int index = 0; index < siz; ++index) // xor all the data
			{
				b = buf[index];
				// Only bits 8 to 15 of xorVal are used. For example, 0x1234 xors every byte with
				// 0x12.
				b ^= (encauth >> 8);
				retBuf[index] = b;
			}
		} catch (Exception e) {
			System.out.println(e);
		}

		return retBuf;
	}


   /** Replace every occurrence of one string with another. */
	public static String replaceAll(String src, String toReplace, String replaceWith) {
		StringBuffer temp;
		int tpos;
		int srcLen = src.length();
		StringBuffer accum = new StringBuffer(srcLen * 4);

		while ((tpos = src.indexOf(toReplace)) >= 0) {
			temp = new StringBuffer(src.substring(0, tpos));
			temp.append(replaceWith);
			accum.append(temp);

			src = src.substring(tpos + toReplace.length());
		}

		accum.append(src);
		return accum.toString();
	}


   /** Escape a string, for use inside an XML token. */
	public static String escapeXml(String val) {
		if (val == null)
			return null;

		// "&" must be replaced first. Otherwise the "&" inside the entities added below would be
		// escaped again, giving "&amp;lt;".
		String retVal = replaceAll(val, "&", "&amp;");
		retVal = replaceAll(retVal, "\"", "&quot;");
		retVal = replaceAll(retVal, "<", "&lt;");
		retVal = replaceAll(retVal, ">", "&gt;");
		retVal = replaceAll(retVal, "'", "&apos;");

		return retVal;
	}



	  /**
	   * convert the encoding of inputStr from srcCharsetName to dstCharsetName
	   * param inputStr the string to be converted the encoding
	   * param srcCharsetName the original encoding
	   * param dstCharsetName the destination encoding
	   * return the converted string
	   */


	   public static String CodeTran(String inputStr, String srcCharsetName, String dstCharsetName) {

	      if (inputStr == null)
	          return inputStr;
	      else if (srcCharsetName == null)
	         return inputStr;
	      else if (dstCharsetName == null)
		    return inputStr;

	       try {
	         // Encodes with the source charset and decodes those bytes as the destination charset.
	         // On failure the input is returned unchanged and a note is added to log.
	         byte[] byteArray = inputStr.getBytes(srcCharsetName);
	         return new String(byteArray, dstCharsetName);
	       } catch (Exception e) {
	         log.append("    coding switch error    ");
	         return inputStr;
	       }


	}




}
