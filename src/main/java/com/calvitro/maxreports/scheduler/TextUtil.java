/*
 * Static text and file helpers for annotation parsing, tag splitting, whole-file byte I/O, byte
 * XOR, literal substring replacement, XML escaping and charset re-decoding. parseAnnotation and
 * splitTags run the same character state machine: state 0 is plain text, 1 reads an unquoted name
 * after '@' or ':', and 2 reads a double-quoted name. parseAnnotation adds state 3 for a
 * double-quoted span of text, while splitTags uses state 3 to skip single-quoted text.
 * convertEncoding records failures in the shared errors buffer.
 */
package com.calvitro.maxreports.scheduler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
* 文本处理类.
*/
public class TextUtil {

	private static int MAGIC_A = 52845;
	private static int MAGIC_B = 22719;

	/**
	 * Shared by every caller; convertEncoding appends to it on each failure and nothing here
	 * clears it.
	 */
	public static StringBuffer errors = new StringBuffer("");

	/**
	* 解析注解名(以@或:开头).
	* @param input 输入文本, 处理后去掉已解析的部分.
	* @param output 注解之前的文本.
	* @return the annotation name, or null if none found.
	*/
	public static String parseAnnotation (StringBuffer input, StringBuffer output) {
		if (input == null) {
			return null;
		}
		int state = 0;
		int length = input.length();
		StringBuffer name = new StringBuffer();
		char c;
		// Output must be non-null here; it collects text seen before the annotation, without the
		// quote marks.
		output.setLength(0);
		int quoteStart = 0;
		for (int i=0; i < length; i++) {
			c = input.charAt(i);
			switch(state) {
			case 0:
				if (c == '@' || c == ':') {
					state = 1;
					name.setLength(0);
				} else if (c == '"') {
					quoteStart = output.length();
					state = 3;
				} else {
					output.append(c);    
				}
				break;
			case 1:
				if (c == '"') {
					state = 2;
				} else if (Character.isLetterOrDigit(c) || (c == '_')) {
					name.append(c);
				} else {
					// The character that ends the name stays in input, so "ab @foo bar" leaves
					// output "ab ", input " bar" and returns "foo".
					dropPrefix(input,i);
					return name.toString();
				}
				break;
			case 2: // process quote
				if (c == '"') {
					dropPrefix(input,i+1);
					return name.toString();
				} else {
					name.append(c);
				}
				break;
			case 3:
				if (c == '"') {
					// An empty quoted pair leaves a single '"' in output.
					if (quoteStart == output.length()) {
						output.append('"');
					}
					state = 0;
				} else {
					output.append(c);    
				}
				break;
			}
		}
		if (state == 1) {
			dropPrefix(input,length);
			return name.toString();
		} else if (state == 3) { // unterminated quote mark
			// An unclosed quote keeps its opening mark at the position where the quote began.
			output.insert(quoteStart,'"');
		}
		// When no annotation is found, input is left unchanged.
		return null;
	}

	public static void dropPrefix (StringBuffer buffer, int count) {
		String s = buffer.toString();
		// A count greater than the buffer length makes substring throw
		// StringIndexOutOfBoundsException.
		s = s.substring(count);
		buffer.setLength(0);
		int length = s.length();
		for (int i=0; i < length; i++) {
			buffer.append(s.charAt(i));
		}
	}

	public static Vector splitTags (String input) {
		Vector parsed = new Vector(10);
		if (input == null || input.trim().length() == 0) {
			return parsed;
		}
		int state = 0;
		int length = input.length();
		StringBuffer name = new StringBuffer();
		char c;
		for (int i=0; i < length; i++) {
			c = input.charAt(i);
			switch(state) {
			case 0:
				if (c == '@' || c == ':') {
					state = 1;
					name.setLength(0);
				} else if (c == '\'') {
					state = 3;
				}
				break;
			case 1:
				if (c == '"') {
					state = 2;
				} else if (Character.isLetterOrDigit(c) || (c == '_')) {
					name.append(c);
				} else {
					state = 0;
					parsed.addElement(name.toString());
					// The character that ended the name is scanned again in state 0, so "@a@b"
					// yields both a and b.
					i--;
				}
				break;
			case 2: // process quote
				if (c == '"') {
					state = 0;
					parsed.addElement(name.toString());
				} else {
					name.append(c);
				}
				break;
			case 3: // process literal
				if (c == '\'') {
					state = 0;
				}
				break;
			}
		}
		// A name still open at the end, including an unclosed quoted name, is kept.
		if (state != 0 && state != 3) {
			parsed.addElement(name.toString());
		}
		return parsed;
	}

	/**
	* 读文件字节.
	* @param name 文件名.
	* @return 字节数组.
	* @exception IOException
	*/
	public static byte[] readFileBytes (String name) throws IOException {
		File file = new File(name);
		// The array size comes from the file length taken before the stream is opened; a single
		// read that returns a different count raises an IOException.
		long fileLength = file.length();
		byte bytes [] = new byte [(int)fileLength];
		FileInputStream in = new FileInputStream(file);
		int read = in.read(bytes);
		if (read != fileLength) {
			throw new IOException("Only read " + read + " of " + fileLength + " for " + file);
		}
		in.close();
		return bytes;
	}

	/**
	* 写文件字节.
	* @param name 文件名.
	* @param bytes 字节数组.
	* @exception IOException
	*/
	public static void writeFileBytes (String name, byte[] bytes) throws IOException {
		FileOutputStream out = new FileOutputStream(name);
		out.write(bytes);
		out.close();
	}

	public static byte[] xorBytes (byte[] bytes, int key) {
		long fileLength = ((byte [])bytes).length;
		byte new_bytes [] = new byte [(int)fileLength];
		byte theByte;
		try {
			short mask = (new Integer(key)).shortValue();
			for (int i=0; i < fileLength; i++) {
				theByte = bytes[i];
				// Only the high byte of the key's low 16 bits is used: key 0x1234 XORs every byte
				// with 0x12.
				theByte = (byte)((short)theByte ^ (short)(mask >> 8));
				new_bytes[i] = (byte)theByte;
			}
		} catch (Exception ex) {
			System.out.println(ex);
		}
		return new_bytes;
	}

	public static String replaceAll (String s, String token, String replacement) {
		int length = s.length();
		// allocate space for a hunk of new text to accommodate replacements
		StringBuffer buf = new StringBuffer((length << 2));
		int i;
		// Each pass searches only the text after the last replacement, so replaceAll("a.b.c", ".",
		// "::") gives "a::b::c".
		while ((i = s.indexOf(token)) >= 0) {
			buf.append(s.substring(0,i));
			buf.append(replacement);
			s = s.substring(i + token.length());
		}
		buf.append(s);
		return buf.toString();
	}

	/**
	* Escape an XML string value.
	* 
	* @param  text   {@link String} to escape.
	* @return        Escaped {@link String}.
	*/
	public static String escapeXml (String text) {
		
		if (text == null)
			return null;
		String result = null;
		// '&' is replaced first so that the ampersands in later entities are not escaped again.
		result = replaceAll(text,"&","&amp;");
		result = replaceAll(result,"\"","&quot;");
		result = replaceAll(result,"<","&lt;");
		result = replaceAll(result,">","&gt;");
		result = replaceAll(result,"'","&apos;");
		return result;
		
	}

	/**
	* 转换字符编码.
	* 参数为null或转换出错时返回原字符串.
	* 
	* @param  inputString    String to convert.
	* @param  fromEncode     from encode.
	* @param  toEncode       to encode.
	* @return                The string of toEncode.
	*/
	public static String convertEncoding(String inputString, String fromEncode, String toEncode){
		if (inputString==null) return inputString;
		if (fromEncode==null) return inputString;
		if (toEncode==null) return inputString;
		try{
		    // Encodes with fromEncode and decodes the bytes as toEncode; an unknown charset name
		    // throws and is caught below.
		    byte[] b = inputString.getBytes(fromEncode);
		    String result=new String(b,toEncode);
		    return result;
		}catch(Exception ee){
			errors.append("    编码转换错误    ");
			return inputString;
		}
	}
}
