/*
 * Static helpers for scanning text for @name, :name and @"..." variable references, reading and
 * writing whole files as bytes, XOR-ing bytes, plain-text replacement with XML escaping, and
 * re-decoding a string between charsets. parseValue pulls one reference at a time and uses
 * keepTail to cut the consumed part from its buffer, while splitTokens lists every reference in
 * one pass. recode reports charset failures into the shared errorBuffer.
 */
package com.calvitro.app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * 文本、文件等字符或二进制操作常用工具
 */
public class TextUtils {
private static int scrambleKeyA = 0xce6d, scrambleKeyB = 0x58bf;

/**
 * Shared by every caller and only ever appended to by recode, so messages pile up until someone
 * clears it.
 */
public static StringBuffer errorBuffer = new StringBuffer("");

/**
 * 解析一个形如@name、:name或@"..."的变量名.
 * 调用方法前需要将解码parseStr进行初始化
 * @param    parseBuffer 初始化后替代变量的原始字符串
 * @param    parseStr 返回变量名之前解析出的文本
 * @return   返回name值
 * @throws   无
 */
public static String parseValue(StringBuffer parseBuffer, StringBuffer parseStr) {
	if (null == parseBuffer) { //没有字符串取原值
		return null;
	}
	final int status_waitForValue = 0;
	final int status_inNameString = 1;
	final int status_inTextString = 2;
	final int status_tryNamedVal = 3;
	// Example: for "a @x+1" the text "a " goes to parseStr, 'x' becomes the name, '+' ends it, and
	// the buffer is cut to "+1" before "x" is returned.
	final int lengthLimit = parseBuffer.length();
	int status;
	int i, beginIndex = 0;
	char c;
	StringBuffer nameStr = new StringBuffer();
	//初始化处于等待值状态
	status = status_waitForValue;
	//置空需要返回的解析后的字符串
	parseStr.setLength(0);
	//循环解析输入的字符串
	for (i = 0; i < lengthLimit; i++) {
		c = parseBuffer.charAt(i);
		switch (status) {
		//当前解析的是等待状态
		case status_waitForValue :
			//如果是@或:，转为获取名字串状态
			if (c == '@' || c == ':') {
				status = status_inNameString;
				nameStr.setLength(0);
			} else if (c == '"') { //否则如果是"转为引号文本状态
				// Quoted text outside a name is copied without its quotes, and an empty pair ""
				// leaves one literal quote; beginIndex records where the quoted text started in
				// parseStr.
				status = status_tryNamedVal;
				beginIndex = parseStr.length();
			} else {
				//置入解析的字符到解析字符串中待返回
				parseStr.append(c);
			}
			break;
		case status_inNameString :
			if (c == '"') { //如果是"
				status = status_inTextString; //转为获取文本串状态
			} else if (!Character.isLetterOrDigit(c) && c != '_') {
				//如果不是单词或数字及_
				//保留替代值的解析字符串
				keepTail(parseBuffer, i);
				//返回替代名字字符串
				return nameStr.toString();
			} else { //否则置入字符到替代变量名的参数字符串中
				nameStr.append(c);
			}
			break;
		case status_inTextString :
			//如果是"，保留替代值的解析字符串
			if (c == '"') {
				// Using i + 1 leaves the closing quote out of the kept tail, so a later call
				// starts right after the quoted name.
				keepTail(parseBuffer, i + 1);
				//返回替代名字字符串
				return nameStr.toString();
			} else { //否则置入字符到替代变量名的参数字符串中
				nameStr.append(c);
			}
			break;
		case status_tryNamedVal :
			if (c == '"') { //遇到", 检查是否是""
				if (beginIndex == parseStr.length())
					parseStr.append('"');
				//返回等待值状态
				status = status_waitForValue;
			} else {
				parseStr.append(c);
			}
			break;
		default :
			break;
		}
	}
	if (status == status_inNameString) {
		keepTail(parseBuffer, lengthLimit);
		return nameStr.toString();
	} else if (status == status_tryNamedVal) {
		// An unclosed quote gets its opening quote put back at beginIndex, so that text is not
		// silently unquoted.
		parseStr.insert(beginIndex, '"');
	}
	// With no name found the buffer is left unchanged and parseStr holds all the text.
	return null;
}

/**
 * 保留解析剩下的字符串
 * @param  keepStr 原始字符串
 * @param  uBndChar 开始拷贝的索引
 * @throws   无
 */
public static void keepTail(StringBuffer keepStr, int uBndChar) {
	//复制缓冲
	String tmp = keepStr.toString();
	// An index equal to the length yields an empty tail, as when a name runs to the end of the
	// buffer.
	tmp = tmp.substring(uBndChar);
	keepStr.setLength(0);
	//将剩余的字符置入
	int len = tmp.length();
	for (int i = 0; i < len; i++) {
		keepStr.append(tmp.charAt(i));
	}
}

/**
 * 从字符串中按参数格式分解滤出变量
 * @param    input 原始字符串
 * @return   返回变量的名字集合,Vector里包含String对象,不含@/:/"
 * @throws   无
 */
public static Vector splitTokens(String input) {
	//定义四个解析状态
	final int status_waitForParam = 0;
	final int status_inParamString = 1;
	final int status_inTextString = 2;
	final int status_inComment = 3;
	int status;
	// Example: "@a 'x @y' :b" yields ["a", "b"], since text between single quotes is skipped as a
	// comment.
	Vector params = new Vector(10);
	if (input == null || input.trim().length()==0)
		return params;
	//进行循环条件判断
	int i, lengthLimit = input.length();
	char ch;
	//初始化为等待参数状态
	status = status_waitForParam;
	//分配参数字符串空间
	StringBuffer currentParam = new StringBuffer();
	//循环从缓冲获取每个字符
	for (i = 0; i < lengthLimit; i++) {
		ch = input.charAt(i);
		//处理不同的解析状态
		switch (status) {
			case status_waitForParam :
				if (ch == '@' || ch == ':') {
					status = status_inParamString; //@或者:,转入参数名字符串状态
					currentParam.setLength(0);
				} else if (ch == '\'') {
					status = status_inComment; //单引号转入注释状态
				}
				break;
			case status_inComment :
				if (ch == '\'') {
					status = status_waitForParam;
				}
				break;
			// When a character ends a name, i is stepped back so that character is read again in
			// the waiting state; in "@a:b" the ':' both ends a and starts b.
			case status_inParamString :
				if (ch == '\"') { //如果是"
					//转入文本串状态
					status = status_inTextString;
				} else if (!Character.isLetterOrDigit(ch) && ch != '_') {
					//不是普通的文本字符,参数名结束
					status = status_waitForParam;
					//将参数名字加入队列中
					params.addElement(currentParam.toString());
					//递减循环指针
					i--;
				} else {
					currentParam.append(ch);
				}
				break;
			case status_inTextString :
				if (ch == '\"') { //引号文本结束
					status = status_waitForParam;
					//将文本加入队列中
					params.addElement(currentParam.toString());
				} else {
					currentParam.append(ch);
				}
				break;
		}
	}
	//处理没有结束的字符串的参数
	if (status != status_waitForParam && status != status_inComment) {
		// A name or quoted text still open at the end of the input is kept as it stands.
		params.addElement(currentParam.toString());
	}
	//返回变量名队列
	return params;
}

/**
 * 读取文件流到字节数组
  *  <p> 参数说明：  strFile-路径</p>
  *  <p> 返回说明： 字节数组</p>
 */
public static byte[] readFileBytes(String strFile)
	throws IOException {
	File f = new File(strFile);
	long expectedLength = f.length();
	byte[] data = new byte[(int) expectedLength];
	FileInputStream fis = new FileInputStream(f);
	int readLength = fis.read(data);	
	// A single read call may return fewer bytes than the file length, and that shortfall is
	// reported here as an IOException.
	if (readLength != expectedLength) {
		throw new IOException(
			"Only read "
				+ readLength
				+ " of "
				+ expectedLength
				+ " for "
				+ f);
	}	
	fis.close();
	return data;
}

/**
 * 将字节数组写入文件
 * @param    strFile 文件路径
 * @param    data 要写入的字节数组
 * @throws   IOException 输入输出异常
 */
public static void writeFileBytes(String strFile, byte[] data)
	throws IOException {
	FileOutputStream fos = new FileOutputStream(strFile);
	fos.write(data);
	fos.close();
}

/**
 * 用key的高8位与每个字节做异或
 * @param    buffer 原始字节数组
 * @param    key 异或使用的值
 * @return   返回异或后的字节数组
 */
public static byte[] xorBytes(byte[] buffer, int key) {
	long newLen = buffer.length;
	byte[] data = new byte[(int)newLen];
	try {
		// Only bits 8 to 15 of key reach each byte: for key 0x1234 the shift gives 0x12, so every
		// byte is XOR-ed with 0x12.
		short xorValue=(new Integer(key)).shortValue();
		for(int i=0;i<newLen;i++){
			byte b = buffer[i];
			b ^=(xorValue>>8);
			data[i]=b;
		}
	} catch (Exception e) {
		System.out.println(e);
	}
	return data;
}

public static String replaceAll(String src, String olds, String dst) {
	int len = src.length();
	StringBuffer sb = new StringBuffer(len * 4);
	while (true) {
		// Each pass copies the text before the match, appends dst and continues after the match,
		// so inserted text is never searched again.
		int i = src.indexOf(olds);
		if (i < 0)
			break;
		sb.append(src.substring(0, i));
		sb.append(dst);
		src = src.substring(i + olds.length());
	}
	sb.append(src);
	return sb.toString();
}

public static String escapeXml(String src) {
	if (src == null)
		return null;
	// The ampersand goes first; otherwise the & inside the later entities would itself be escaped
	// again.
	String dstStr = replaceAll(src, "&", "&amp;");
	dstStr = replaceAll(dstStr, "\"", "&quot;");
	dstStr = replaceAll(dstStr, "<", "&lt;");
	dstStr = replaceAll(dstStr, ">", "&gt;");
	dstStr = replaceAll(dstStr, "'", "&apos;");
	return dstStr;
}

/**
 * 按照目标编码重新组合编码后返回字符串,出错时返回原字符串
 * @param  srcTrans   原始字符串
 * @param  srcCode    原始字符串的编码
 * @param  destCode   目标编码
 * @return 返回转化后的字符串
 * @throws 无
 */
public static String recode(String srcTrans, String srcCode, String destCode) {
	if(srcTrans==null) return srcTrans;
	if(srcCode==null) return srcTrans;
	if(destCode==null) return srcTrans;
	String destTrans = null;
	byte byteBuffer[] = null;
	try {
		byteBuffer = srcTrans.getBytes(srcCode);
		// The string is encoded with srcCode and the bytes are decoded as destCode; an unknown
		// charset name lands in the catch and the input comes back unchanged.
		destTrans = new String(byteBuffer, destCode);
	} catch (Exception e) {
		errorBuffer.append("    coding switch error    ");
		return srcTrans;
	}
	return destTrans;
}
}
