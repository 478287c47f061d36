/*
 * Holds one designer command object together with a table of named file payloads, and converts
 * both to and from a single byte stream. loadRecieveCommandData takes the bytes before the first
 * '@' as the command text and decodes it through loadCommand. readFileDataSections then parses
 * each following @[<Data=name>$...]@ segment into fileDataMap, and resultCommandData writes the
 * same layout back out. The result, message and parameter accessors all need a loaded command and
 * throw without one. File payloads are kept Base64-encoded under lowercased names, and only
 * getFileData decodes them.
 */
package com.calvitro.Oo0O0oo0Oo000oOooo0Oo0.reports;

import com.calvitro.license.ZipExtractor;
import com.calvitro.report.crypto.ObjectCodec;
import com.calvitro.engine.control.autoclass.CommandParamType;
import com.calvitro.engine.control.autoclass.CommandParamTypeImpl;
import com.calvitro.engine.control.autoclass.MaxTrsCommandImpl;
import com.calvitro.report.CommandHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

/**
 * 报表设计器命令数据处理类
 * <p>负责命令对象的加载与输出，以及随命令传递的文件数据（Base64编码）的存取。</p>
 */
public class MaxDesignerCommandData implements CommandHolder{

	public MaxDesignerCommandData() {
		super();
	}

	/**
	 * Stays null until loadCommand succeeds; the command accessors check it before use.
	 */
	private MaxTrsCommandImpl command = null;
	/**
	 * Characters read before the first '@'; its length is reused to reposition the stream before
	 * file sections are parsed.
	 */
	private StringBuffer commandText = null;
	/**
	 * Set only from a non-empty input; readChar, readFileName and readFileDataSections all consume
	 * it sequentially, so their call order decides what each one sees.
	 */
	private ByteArrayInputStream receivedData = null;
	/**
	 * Maps a lowercased file name to a buffer of Base64 text, not raw bytes; adding a name that
	 * already exists replaces the earlier entry.
	 */
	private HashMap fileDataMap = new HashMap();

	/**
	 * 获取命令字符串
	 * @return 命令字符串
	 * @throws Exception 命令不存在时抛出异常
	 */
	public String getCommand() throws Exception {
		if (command == null) {
			throw new Exception("max designer command error,no command");
		}
		return command.getCommand();
	}

	/**
	 * 设置命令字符串
	 * @param cmd 命令字符串
	 * @throws Exception 命令不存在时抛出异常
	 */
	public void setCommand(String cmd) throws Exception {
		if (command == null) {
			throw new Exception("max designer command error,no command");
		}
		command.setCommand(cmd);
	}

	/**
	 * 获取命令执行结果
	 * @return 执行结果
	 * @throws Exception 命令不存在时抛出异常
	 */
	public boolean getCommandResult() throws Exception {
		if (command == null) {
			throw new Exception("max designer command error,no command");
		}
		return command.getCommandResult();
	}

	/**
	 * 设置命令执行结果
	 * @param copmmandRusult 执行结果
	 * @throws Exception 命令不存在时抛出异常
	 */
	public void setCommandResult(boolean copmmandRusult) throws Exception {
		if (command == null) {
			throw new Exception("max designer command error,no command");
		}
		command.setCommandResult(copmmandRusult);
	}

	/**
	 * 获取命令消息文本
	 * @return 消息文本（Base64解码）
	 * @throws Exception 命令不存在时抛出异常
	 */
	public String getCommandMessage() throws Exception {
		if (command == null) {
			throw new Exception("max designer command error,no command");
		}
		// The message lives Base64-encoded in message slot 1, and decoding turns it back into a
		// string using the platform default charset, mirroring setCommandMessage.
		sun.misc.BASE64Decoder decode = new sun.misc.BASE64Decoder();
		String text = command.getCommandMessage(1).get_CommandMessageText();
		text = new String(decode.decodeBuffer(text));
		return text;
	}

	/**
	 * 设置命令消息文本
	 * @param needShow 是否需要显示
	 * @param text 消息文本（自动Base64编码）
	 * @throws Exception 命令不存在时抛出异常
	 */
	public void setCommandMessage(boolean needShow, String text)
			throws Exception {
		if (command == null) {
			throw new Exception("max designer command error,no command");
		}
		// A null message is stored as an empty string, so the encoder always gets a value.
		if (text == null) {
			text = "";
		}
		BASE64Encoder encode = new BASE64Encoder();
		text = encode.encodeBuffer(text.getBytes());
		command.getCommandMessage(1).set_CommandMessageText(text);
		command.getCommandMessage(1).setNeedShow(needShow);
	}

	/**
	 * 添加文件数据
	 * @param fileName 文件名
	 * @param filePath 文件路径
	 * @throws Exception 文件不存在时抛出异常
	 */
	public void addFileData(String fileName, String filePath) throws Exception {
		// A null name is ignored before any file is opened.
		if (fileName == null) {
			return;
		}
		fileName = fileName.toLowerCase();
		FileInputStream file = new FileInputStream(filePath);
		try {
			this.addFileData(fileName, file);
		} finally {
			file.close();
		}
	}

	/**
	 * 添加文件数据
	 * @param fileName 文件名
	 * @param stream 文件数据流
	 * @throws Exception 读取失败时抛出异常
	 */
	public void addFileData(String fileName, InputStream stream)
			throws Exception {
		if (fileName == null) {
			return;
		}
		fileName = fileName.toLowerCase();
		ByteArrayOutputStream fileData = new ByteArrayOutputStream();
		BASE64Encoder encode = new BASE64Encoder();
		// Consumes the whole stream; keeping the Base64 form lets resultCommandData write it
		// verbatim between its markers.
		encode.encode(stream, fileData);
		this.fileDataMap.put(fileName, fileData);
	}
	
	/**
	 * 获取文件数据
	 * @param fileName 文件名
	 * @return 文件数据流
	 * @throws Exception 文件不存在时抛出异常
	 */
	public ByteArrayOutputStream getFileData(String fileName) throws Exception{
		if (fileName == null) {
			return null;
		}
		fileName = fileName.toLowerCase();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The name is lowercased above, so "A.ZIP" and "a.zip" resolve to the same entry.
		ByteArrayOutputStream fileDate = (ByteArrayOutputStream) fileDataMap.get(fileName);
		if(fileDate == null){
			throw new Exception("can not fina file data:"+fileName);
		}
		// Decodes from a copy of the stored bytes, so the stored entry is left unchanged and each
		// call returns a fresh buffer.
		ByteArrayInputStream in = new ByteArrayInputStream(fileDate.toByteArray());
		BASE64Decoder  decode= new  BASE64Decoder();
		decode.decodeBuffer(in, out);
		return out;
		
	}
	
	/**
	 * 解压文件数据
	 * @param fileName 文件名
	 * @param unzipPath 解压目录
	 * @throws Exception 文件不存在时抛出异常
	 */
	public void unZipFileData(String fileName,String unzipPath) throws Exception{
		// Throws when the name has no entry; the decoded bytes are handed to ZipExtractor as a zip
		// stream to unpack under unzipPath.
		ByteArrayOutputStream fileDate = getFileData(fileName);
		ZipExtractor zipExtractor=new ZipExtractor(unzipPath);
		ByteArrayInputStream in = new ByteArrayInputStream(fileDate.toByteArray());
		zipExtractor.extractZipStream(in);
	}

	/**
	 * 添加文件数据
	 * @param fileName 文件名
	 * @param dara 字节数组
	 * @throws Exception 编码失败时抛出异常
	 */
	public void addFileData(String fileName, byte[] dara) throws Exception {
		if (fileName == null) {
			return;
		}
		fileName = fileName.toLowerCase();
		ByteArrayOutputStream fileData = new ByteArrayOutputStream();
		BASE64Encoder encode = new BASE64Encoder();
		encode.encode(dara, fileData);
		this.fileDataMap.put(fileName, fileData);
	}

	/**
	 * Scans parameter group 1 with 1-based indices up to its count and returns the first
	 * case-insensitive name match; a null name returns null before the command is checked.
	 */
	private CommandParamType findParam(String paramName) throws Exception {
		if (paramName == null) {
			return null;
		}
		if (command == null) {
			throw new Exception("max designer command error,no command");
		}
		for (int i = 1; i <= this.command.getCommandParams(1)
				.get_$CommandParamCount(); i++) {
			String paramName_ = this.command.getCommandParams(1)
					.getCommandParam(i).getParamName();
			if (paramName_.equalsIgnoreCase(paramName)) {
				return this.command.getCommandParams(1).getCommandParam(i);
			}
		}
		return null;
	}

	/**
	 * 获取命令参数值
	 * @param paramName 参数名
	 * @return 参数值（根据类型自动转换）
	 * @throws Exception 参数不存在时抛出异常
	 */
	public Object getCommandParamValue(String paramName) throws Exception {
		CommandParamType value = findParam(paramName);
		if (value == null) {
			throw new Exception("no param:"+paramName);
		}
		String text = value.get_CommandParamText();
		int type = value.getParamType();
		// Type 2 is numeric, 3 boolean, anything else text. For example "42" gives Integer 42,
		// while "3000000000" exceeds Integer.MAX_VALUE and gives Long.
		if (type == 2) {
			// Non-numeric text throws NumberFormatException.
			long number = Long.parseLong(text);
			if (number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE) {
				return Integer.valueOf((int) number);
			}
			return Long.valueOf(number);
		} else if (type == 3) {
			// Yields true only for "true" in any letter case; every other text gives false.
			return Boolean.valueOf(text);
		} else {
			return text;
		}
	}

	/**
	 * 设置命令参数值
	 * @param paramName 参数名
	 * @param value 参数值
	 * @throws Exception 参数设置失败时抛出异常
	 */
	public void setCommandParamValue(String paramName, Object value)
			throws Exception {
		if (paramName == null) {
			return;
		}
		// A null name or value leaves the parameters unchanged.
		if (value == null) {
			return;
		}
		CommandParamType param = this.findParam(paramName);
		// An unknown name gets a new parameter appended to group 1; with no command loaded,
		// findParam has already thrown.
		if (param == null) {
			param = new CommandParamTypeImpl();
			this.command.getCommandParams(1).setCommandParam(param);
		}
		// Chosen by runtime class name: String becomes type 1, Integer or Long type 2 as decimal
		// text, Boolean type 3, the codes getCommandParamValue reads back.
		String paramType = value.getClass().getName();
		if (paramType.equals("java.lang.String")) {
			param.set_CommandParamText((String) value);
			param.setParamName(paramName);
			param.setParamType(1);
		} else if (paramType.equals("int")
				|| paramType.equals("java.lang.Integer")
				|| paramType.equals("long") || paramType.equals("java.lang.Long")) {
			param.set_CommandParamText(((Number) value).toString());
			param.setParamName(paramName);
			param.setParamType(2);
		} else if (paramType.equals("boolean")
				|| paramType.equals("java.lang.Boolean")) {
			param.set_CommandParamText(((Boolean) value).toString());
			param.setParamName(paramName);
			param.setParamType(3);
		}
	}

	/**
	 * 清空命令数据
	 * @throws Exception 清空失败时抛出异常
	 */
	public void clearCommandData() throws Exception {
		// The command is reset in place rather than discarded, so it can be filled again after
		// clearing.
		if (this.command != null) {
			this.command.setCommandResult(false);
			this.command.getCommandMessage(1).set_CommandMessageText("");
			this.command.getCommandMessage(1).setNeedShow(false);
			// Removes the first parameter repeatedly until the count reaches zero.
			while (this.command.getCommandParams(1).get_$CommandParamCount() > 0) {
				this.command.getCommandParams(1).removeCommandParam(1);
			}
		}
		fileDataMap.clear();
	}

	private void loadCommand() throws Exception {
		String commandString = null;
		// With no text read, null is passed to the codec, and a null result throws below with the
		// text included.
		if (commandText != null) {
			commandString = commandText.toString();
		}
		ObjectCodec codec = new ObjectCodec();
		this.command = (MaxTrsCommandImpl) codec.readObjectFromBase64(
				commandString, "com.calvitro.engine.control.autoclass");
		if(command==null){
			throw new Exception("max designer command error,can not load command. command detail:\n "+commandString);
		}
	}

	/**
	 * 输出命令数据流
	 * <p>命令对象之后依次写出各文件数据段，格式为：@[&lt;Data=文件名&gt;$Base64数据]@</p>
	 * @return 命令数据流
	 * @throws Exception 编码失败时抛出异常
	 */
	public ByteArrayOutputStream resultCommandData() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObjectCodec codec = new ObjectCodec();
		// The command is written first, then one @[<Data=name>$...]@ section per map entry, in
		// HashMap iteration order. For example, entry "r.zip" holding "QUJD" is written as
		// @[<Data=r.zip>$QUJD]@.
		codec.writeObject(command, out);
		Iterator it = fileDataMap.keySet().iterator();
		String textCmd = "";
		while (it.hasNext()) {
			String fileName = (String) it.next();
			ByteArrayOutputStream fileDate = (ByteArrayOutputStream) fileDataMap
					.get(fileName);
			textCmd = "@[<Data=" + fileName + ">$";
			out.write(textCmd.getBytes());
			out.write(fileDate.toByteArray());
			textCmd = "]@";
			out.write(textCmd.getBytes());
		}
		out.close();
		return out;
	}

	// 读取一个字符，数据结束时返回'\0'
	private char readChar() {
		// '\0' doubles as the end-of-data marker, so a zero byte in the input also stops parsing;
		// each byte is cast straight to a char.
		char a = '\0';
		int b = receivedData.read();
		if (b == -1) {
			return a;
		}
		a = (char) b;
		return a;
	}

	// 跳过"[<Data="后读取文件名直到'>'，并跳过其后的'$'
	private String readFileName() {
		// Called just after '@' is consumed; skips the seven marker characters without checking
		// them. For "[<Data=r.zip>$QUJD]@" it skips seven, reads "r.zip" up to '>', then consumes
		// '$'.
		String flag = "[<Data=";
		// With fewer than seven bytes left, null tells the caller to keep scanning.
		if (receivedData.available() < flag.length()) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		receivedData.skip(flag.length());
		char ch = '\0';
		while (true) {
			ch = readChar();
			if (ch == '\0') {
				break;
			} else if (ch == '>') {
				break;
			} else {
				sb.append(ch);
			}
		}
		// The '$' after '>' is consumed only when '>' was actually found.
		if (ch != '\0') {
			readChar();
		}
		return sb.toString();
	}

	// 解析命令之后的各文件数据段并存入文件数据表
	private void readFileDataSections() throws Exception {
		// Bytes other than '@' between sections are skipped until the end of data.
		char ch = '\0';
		while (true) {
			ch = this.readChar();

			if (ch == '\0') {
				break;
			} else if (ch == '@') {
				String fileName = readFileName();

				if (fileName == null) {
					continue;
				}
				fileName= fileName.toLowerCase();
				ByteArrayOutputStream fileDate = new ByteArrayOutputStream();
				while (true) {
					ch = readChar();
					// A payload ends at the first ']', a character that cannot occur in Base64
					// text.
					if (ch == ']') {
						break;
					} else {
						fileDate.write(ch);
					}
					if (ch == '\0') {
						break;
					}
				}
				// Consumes the '@' of the closing "]@", so the next read starts at the next
				// section's '@'.
				if (ch != '\0') {
					readChar();
				}
				fileDate.close();
				fileDataMap.put(fileName, fileDate);
				if (ch == '\0') {
					break;
				}
			}
		}
	}

	/**
	 * 加载接收的命令数据
	 * @param recieveCommand 命令数据流
	 * @throws Exception 解析失败时抛出异常
	 */
	public void loadRecieveCommandData(ByteArrayOutputStream recieveCommand)
			throws Exception {
		// An empty input on a fresh instance leaves receivedData null, which raises the exception
		// below.
		if (recieveCommand.size() > 0) {
			receivedData = new ByteArrayInputStream(recieveCommand
					.toByteArray());
		}
		if(receivedData==null){
			throw new Exception("max designer command error,command data is empty.");
		}
		commandText = new StringBuffer();
		char ch = '\0';
		// Command text runs to the first '@', so the encoded command itself must contain none.
		while (true) {
			ch = readChar();
			if (ch == '\0') {
				break;
			}

			if (ch == '@') {
				break;
			}

			commandText.append(ch);
		}
		loadCommand();
		if (ch == '@') {
			// Rewinds to the start and skips past the command text, leaving the stream on the '@'
			// that readChar had already consumed, so readFileDataSections begins with it.
			receivedData.reset();
			receivedData.skip(commandText.length());
			readFileDataSections();
		}
	}

}
