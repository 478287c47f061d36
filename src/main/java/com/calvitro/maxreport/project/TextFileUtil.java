package com.calvitro.maxreport.project;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class TextFileUtil {

	static private int keyA = 52845;
	static private int keyB = 22719;
	public static StringBuffer errorLog = new StringBuffer("");

	/**
	 * Parse one enclosed token.
	 * 
	 * @param data The string to parse.  It is erased all the way through the token. 
	 * @param token Receives the text outside of the name pairs.
	 * @return The name of the parsed pair, or null if the data ran out without one.
	 */
	public static String parseQuoted(StringBuffer data, StringBuffer token) {
		if (data == null)
			return null;

		final int BEFOREPAIR = 0;
		final int NAMEPAIR = 1;
		final int REFERENCE = 2;
		final int CONTENT = 3;
		int state = BEFOREPAIR;
		
		char c;
		StringBuffer name_sbuf = new StringBuffer();
		int i;
		int len = data.length();
		// if content is empty, then not add ending tag.
		int contentBeginPos = 0;
		
		// Start afresh.
		token.setLength(0);//清空token内容
		// '@' or ':' opens a name, and a double quote after it starts a quoted reference that runs
		// to the next quote. Name characters collected before that quote stay in the name. A
		// quoted run outside a pair is copied into token without its quotes. For data ab @"c d"e,
		// token becomes "ab ", "c d" is returned and data is left as "e".
		for (i = 0; i < len; ++i) {
			c = data.charAt(i);

			switch (state) {
			case BEFOREPAIR:
				if (c == '@' || c == ':') {
					state = NAMEPAIR;
					name_sbuf.setLength(0);
				}
				else if (c == '"') {
					contentBeginPos = token.length();
					state = CONTENT;
				}
				else
					token.append(c);
				break;
			case NAMEPAIR:
				if (c == '"') {
					state = REFERENCE;
				}
				else if (Character.isLetterOrDigit(c) || c == '_')
					name_sbuf.append(c);
				else {
					// Unexpected character.
					keepFrom(data, i);
					return name_sbuf.toString();
				}
				break;
			case REFERENCE:
				if (c == '"') {
					// The found token has ended.
					keepFrom(data, i + 1);
					return name_sbuf.toString();
				}
				else
					name_sbuf.append(c);
				break;
			case CONTENT:
				if (c == '"') {
					// if content is empty, then not add ending tag.
					if (contentBeginPos == token.length()) {
						token.append('"');
					}
					state = BEFOREPAIR;
				}
				else
					token.append(c);
				break;
			}
		}

		if (state == NAMEPAIR) {
			keepFrom(data, len);
			return name_sbuf.toString();
		}
		else if (state == CONTENT){//lack of ending tag ", so put the opening one back.
			token.insert(contentBeginPos, '"');
		}

		// At this point, ran out of data.
		return null;
	}

	/**
	 * Replaces the contents of data with its suffix from index i; i equal to the length leaves
	 * data empty.
	 */
	public static void keepFrom(StringBuffer data, int i) {
		String temp = data.toString();
		temp = temp.substring(i);
		data.setLength(0);
		int len = temp.length();
		for (i = 0; i < len; ++i)
			data.append(temp.charAt(i));
	}

	/**
	 * 
	 * Parse tokens from data.
	 * 
	 * @param data The string to parse.  It is not modified.
	 * @return  A list that has each token as a string.
	 */
	public static Vector splitTokens(String data) {
		Vector tokens = new Vector(10);
		if (data == null || data.trim().length() == 0)
			return tokens;

		final int BEFOREPAIR = 0;
		final int NAMEPAIR = 1;
		final int REFERENCE = 2;
		final int SINGLEQUOTED = 3;
		int state = BEFOREPAIR;
		
		char c;
		StringBuffer name_sbuf = new StringBuffer();
		int i;
		int len = data.length();
		
		for (i = 0; i < len; ++i) {
			c = data.charAt(i);

			switch (state) {
			case BEFOREPAIR:
				if (c == '@' || c == ':') {
					state = NAMEPAIR;
					name_sbuf.setLength(0);
				}
				else if (c == '\'')
					state = SINGLEQUOTED;
				break;
			case NAMEPAIR:
				if (c == '"')
					state = REFERENCE;
				else if (Character.isLetterOrDigit(c) || c == '_')
					name_sbuf.append(c);
				else {
					// Unexpected character.
					state = BEFOREPAIR;
					tokens.addElement(name_sbuf.toString());
					// Stepping back makes the terminating character be read again in BEFOREPAIR,
					// so "@a@b" yields "a" then "b".
					--i;//将这个单独的字符给传递到下一回合当中给去处理
				}
				break;
			case REFERENCE:
				if (c == '"') {
					// The found token has ended.
					state = BEFOREPAIR;
					tokens.addElement(name_sbuf.toString());
				}
				else
					name_sbuf.append(c);
				break;
			case SINGLEQUOTED:
				if (c == '\'')
					state = BEFOREPAIR;
				break;
			}
		}

		// A name or reference still open at the end of data is added as it stands.
		if (state != BEFOREPAIR && state != SINGLEQUOTED )
			tokens.addElement(name_sbuf.toString());

		// At this point, ran out of data.
		return tokens;
	}

	public static byte[] readBytes(String path) throws IOException {	
	  File file = new File(path);
	  long fileSize = file.length();
	  byte[] byteArray= new byte[(int)fileSize];
	  FileInputStream inputStream = new FileInputStream(file);
	  int count = inputStream.read(byteArray);
	  // The array size is the file length cast to int, so the file must fit in an int. One read
	  // shorter than the file raises IOException.
	  if (count != fileSize)
	    throw new IOException("Only read " + count + " of " + fileSize +
	    	      " for " + file);
	  inputStream.close();
	  
	  return byteArray;
	}

	public static void writeBytes(String path, byte[] byteArray) throws IOException {
		FileOutputStream outputStream = new FileOutputStream(path);
		outputStream.write(byteArray);
		outputStream.close();
	}

	public static byte[] normalizeBytes(byte[] message, int key) {
	    int bytelen = message.length;
	    byte[] result = new byte[bytelen];
	    try {
	        short myKey = (new Integer(key)).shortValue();
	        for(int i = 0; i < bytelen; i++) {
	            byte b = message[i];
	            // Each byte is XORed with the high byte of the key's low 16 bits, so key 0x1234
	            // XORs with 0x12; applying it twice with the same key restores the input.
	            b ^= (myKey >> 8);
	            result[i] = b;
	        }
	    }catch (Exception e) {
	        System.out.println(e);
	    }
	    return result;
	}

	/**
	 * Replace all occurences of search in s with replacement.
	 */
	public static String replaceAll(String s, String search, String replacement) {
		int slen = s.length();
		StringBuffer result = new StringBuffer(4 * slen);
		int i;
		while (true) {
			i = s.indexOf(search);
			if (i >= 0) {
				result.append(s.substring(0, i));
				result.append(replacement);
				s = s.substring(i + search.length());
			}
			else {
				result.append(s);
				return result.toString();
			}
		}
	}

	public static String escapeXml(String data) {
		if (data == null)
			return null;

		// "&" must go first, or the entities added by the later replacements would become &amp;lt;
		// and the like.
		String result = replaceAll(data, "&", "&amp;");
		result = replaceAll(result, "\"", "&quot;");
		result = replaceAll(result, "<", "&lt;");
		result = replaceAll(result, ">", "&gt;");
		result = replaceAll(result, "'", "&apos;");
		return result;
	}
	
	public static String CodeTran(String data, String from, String to){
    	if(data == null) return data;
    	if(from == null) return data;
    	if(to == null) return data;
    	try{
    		// Reads the string's bytes in charset from as charset to; any failure is noted in
    		// errorLog and the input is returned unchanged.
    		byte[] bytes = data.getBytes(from);
    		return new String(bytes, to);
    	}
    	catch(Exception e){
    		errorLog.append("    coding switch error    ");
    		return data;
    	}
	}
}
