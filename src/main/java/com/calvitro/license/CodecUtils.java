/*
 * Provides static text and byte helpers. extractQuoted and splitTokens share one scanner: '@' or
 * ':' starts a name of letters, digits and underscores, and a double quote after the marker
 * switches to a quoted name read up to the next double quote. escapeXml is built on
 * replaceAllLiteral, and CodeTran reports charset failures by appending to the shared errorBuffer.
 */
package com.calvitro.license;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * 码表转换类，完成程序中需要转换的工作
 */
//----------------------------------------------------------------------------
public class CodecUtils
{
	private static int scrambleSeedA = 52845;
	private static int scrambleSeedB = 22719;

	/**
	 * Shared by all callers and never cleared here; CodeTran appends a message each time a
	 * conversion fails.
	 */
	public static StringBuffer errorBuffer = new StringBuffer("");

	public static String extractQuoted(StringBuffer buffer, StringBuffer processed)
	{
		if (buffer == null)
			return null;
		final int STATE_NORMAL = 0;
		final int STATE_VAR = 1;
		final int STATE_DYNAMIC = 2;
		final int STATE_LITERAL = 3;
		int state = STATE_NORMAL;
		int currentPos = 0;
		int len = buffer.length();
		StringBuffer codeVar = new StringBuffer();
		processed.setLength(0);
		int literalOffset = 0;
		while (currentPos < len)
		{
			char c = buffer.charAt(currentPos);
			switch (state)
			{
			case STATE_NORMAL:
				if (c == '@' || c == ':')
				{
					state = STATE_VAR;
					codeVar.setLength(0);
				}
				else if (c == '"')
				{
					literalOffset = processed.length();
					state = STATE_LITERAL;
				}
				else
				{
					processed.append(c);
				}
				break;
			case STATE_VAR:
				if (c == '"')
				{
					state = STATE_DYNAMIC;
				}
				else if (Character.isLetterOrDigit(c) || c == '_')
				{
					codeVar.append(c);
				}
				else
				{
					// Cuts at the terminating character, not after it, so that character stays for
					// the next call.
					shiftBufferFrom(buffer, currentPos);
					return codeVar.toString();
				}
				break;
			case STATE_DYNAMIC:
				if (c == '"')
				{
					shiftBufferFrom(buffer, currentPos + 1);
					return codeVar.toString();
				}
				else
				{
					codeVar.append(c);
				}
				break;
			case STATE_LITERAL:
				if (c == '"')
				{
					// An empty pair "" produces a single double quote in the output.
					if (literalOffset == processed.length())
						processed.append('"');
					state = STATE_NORMAL;
				}
				else
				{
					processed.append(c);
				}
				break;
			}
			currentPos++;
		}
		if (state == STATE_VAR)
		{
			shiftBufferFrom(buffer, currentPos);
			return codeVar.toString();
		}
		else if (state == STATE_LITERAL)
		{
			// An unclosed literal keeps its opening quote.
			processed.insert(literalOffset, '"');
		}
		return null;
	}

	public static void shiftBufferFrom(StringBuffer buffer, int startPos)
	{
		String shifted = buffer.toString();
		shifted = shifted.substring(startPos);
		int len = shifted.length();
		buffer.setLength(0);

		for (int i = 0; i < len; i++)
			buffer.append(shifted.charAt(i));
	}

	public static Vector splitTokens(String s)
	{
		Vector v = new Vector(10);
		if (s == null || s.trim().length() == 0)
			return v;
		final int STATE_NORMAL = 0;
		final int STATE_VAR = 1;
		final int STATE_DYNAMIC = 2;
		final int STATE_LITERAL = 3;
		int state = STATE_NORMAL;
		int i = 0;
		int len = s.length();
		char c;
		StringBuffer codeVar = new StringBuffer();
		while (i < len)
		{
			c = s.charAt(i);
			switch (state)
			{
			case STATE_NORMAL:
				if (c == '@' || c == ':')
				{
					state = STATE_VAR;
					codeVar.setLength(0);
				}
				else if (c == '\'')
				{
					state = STATE_LITERAL;
				}
				break;
			case STATE_VAR:
				if (c == '"')
				{
					state = STATE_DYNAMIC;
				}
				else if (Character.isLetterOrDigit(c) || c == '_')
				{
					codeVar.append(c);
				}
				else
				{
					state = STATE_NORMAL;
					v.addElement(codeVar.toString());
					// Steps back so the terminating character is scanned again in the normal
					// state, which lets ":a:b" yield both names.
					i--;
				}
				break;
			case STATE_DYNAMIC:
				if (c == '"')
				{
					state = STATE_NORMAL;
					v.addElement(codeVar.toString());
				}
				else
					codeVar.append(c);
				break;
			case STATE_LITERAL:
				if (c == '\'')
					state = STATE_NORMAL;
				break;
			}
			i++;
		}
		// A name that runs to the end of the string is still added.
		if (state != STATE_NORMAL && state != STATE_LITERAL)
			v.addElement(codeVar.toString());
		return v;
	}

	public static byte[] readFileBytes(String fileName) throws IOException
	{
		File f = new File(fileName);
		long len = f.length();
		byte bytes[] = new byte[(int) len];
		FileInputStream fis = new FileInputStream(f);
		int r = fis.read(bytes);
		// Relies on a single read call returning the whole file. Any shorter read fails.
		if (r != len)
			throw new IOException("Only read " + r + " of " + len + " for " + f);
		fis.close();
		return bytes;
	}

	public static void writeFileBytes(String fileName, byte bytes[]) throws IOException
	{
		FileOutputStream fos = new FileOutputStream(fileName);
		fos.write(bytes);
		fos.close();
	}

	/**
	 * Java precedence evaluates the shift before the XOR, so each byte is XORed with bits 8 to 15
	 * of the key, sign-extended. Key 0x1234 XORs every byte with 0x12. Applying it twice with the
	 * same key restores the input.
	 */
	public static byte[] xorBytes(byte bytes[], int key)
	{
		long len = bytes.length;
		byte modified[] = new byte[(int) len];
		try{
			short keyshort = (new Integer(key)).shortValue();
			for (int i = 0; i < len; i++)
			{
				byte b = bytes[i];
				modified[i] = (byte) (b ^ keyshort >> 8);
			}
		}catch (Exception e) {System.out.println(e);}
		return modified;
	}

	/**
	 * Replaces every occurrence left to right with no regex meaning and no overlap, so replacing
	 * "aa" in "aaa" with "b" gives "ba".
	 */
	public static String replaceAllLiteral(String s, String seek, String expression)
	{
		int StartSize = s.length();
		StringBuffer result = new StringBuffer(StartSize * 4);
		int currentPos;
		do
		{
			if ((currentPos = s.indexOf(seek)) < 0)
			{
				break;
			}
			result.append(s.substring(0, currentPos));
			result.append(expression);
			s = s.substring(currentPos + seek.length());
		} while(true);
		result.append(s);
		return result.toString();
	}

	//--------------------------------------------------------------------------
	public static String escapeXml(String x)
	{
		if (x == null)
			return null;
		// Ampersands go first so the entities added afterwards are not escaped again.
		String postamp = replaceAllLiteral(x, "&", "&amp;");
		String postquot = replaceAllLiteral(postamp, "\"", "&quot;");
		String postlt = replaceAllLiteral(postquot, "<", "&lt;");
		String postgt = replaceAllLiteral(postlt, ">", "&gt;");
		String postapos = replaceAllLiteral(postgt, "'", "&apos;");
		return postapos;
	}

	/**
	 * Encodes the string with fromCharset, then decodes those bytes as toCharset. Returns the
	 * input unchanged when any argument is null or a charset name is rejected.
	 */
	public static String CodeTran(String temp, String fromCharset, String toCharset)
	{
		if (temp == null)
			return temp;

		if (fromCharset == null)
			return temp;

		if (toCharset == null)
			return temp;

		try
		{
			byte[] bytetemp = temp.getBytes(fromCharset);
			return new String(bytetemp, toCharset);
		}
		catch (Exception e)
		{
			errorBuffer.append("    coding switch error    ");
			return temp;
		}
	}
}
//----------------------------------------------------------------------------
