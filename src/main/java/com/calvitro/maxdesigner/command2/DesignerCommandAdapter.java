/*
 * Wraps a loaded command object and a map of named attachments, and converts between them and a
 * single byte stream. loadRecieveCommandData parses incoming bytes: text up to the first '@' goes
 * to a CommandLoader to build the command, and each following @[<Data=name>$...]@ section is
 * stored in the map. resultCommandData reverses this: it writes the command through the loader,
 * then appends each map entry in the same framing. Attachments are kept BASE64-encoded under
 * lowercase names, so getFileData and unZipFileData decode them when reading. Command accessors
 * throw until a command has been loaded.
 */
package com.calvitro.maxdesigner.command2;

import com.calvitro.maxdesigner.core.loader.CommandLoader;
import com.calvitro.Oo0o000o0000o0O0OO0oo0.OoOooOOooOO00oo0o00o00.ZipExtractor;
import com.calvitro.engine.control.autoclass.CommandParamType;
import com.calvitro.engine.control.autoclass.CommandParamTypeImpl;
import com.calvitro.engine.control.autoclass.MaxTrsCommandImpl;
import com.calvitro.report.MaxDesignerCommandFace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

public class DesignerCommandAdapter implements MaxDesignerCommandFace {
	/**
	 * Only loadCommandClass sets this, so every command-based method needs a successful load
	 * first.
	 */
	private MaxTrsCommandImpl command = null;
	/**
	 * Its length is reused after loading to step the stream back to the first '@'.
	 */
	private StringBuffer receivedText = null;
	/**
	 * Replaced only when a non-empty buffer arrives; the read helpers below consume it one byte at
	 * a time.
	 */
	private ByteArrayInputStream inputStream = null;

	// 按数据名（小写）保存的附件数据，添加的数据以BASE64编码后的字节保存在内存中
	private HashMap fileDataMap = new HashMap();

	// 为true时使用另一种方式加载和写出命令
	public boolean useAltLoader = false;

	// 返回command的名字
	public String getCommand() throws Exception {
		if (command == null)
			throw new Exception("max designer command error,no command");
		return command.getCommand();
	}

	// 设置command的名字
	public void setCommand(String commandname) throws Exception {
		if (command == null)
			throw new Exception("max designer command error,no command");
		command.setCommand(commandname);
	}

	// 返回命令执行的结果
	public boolean getCommandResult() throws Exception {
		if (command == null)
			throw new Exception("max designer command error,no command");
		return command.getCommandResult();
	}

	// 设置命令执行的结果
	public void setCommandResult(boolean b) throws Exception {
		if (command == null)
			throw new Exception("max designer command error,no command");
		command.setCommandResult(b);
	}

	// 返回向用户提示的信息
	public String getCommandMessage() throws Exception {
		if (command == null)
			throw new Exception("max designer command error,no command");

		BASE64Decoder d = new BASE64Decoder();
		// The message text is stored as BASE64, so it is decoded using the platform default
		// charset; for example "aGk=" gives "hi".
		String savestring = command.getCommandMessage(1)
				.get_CommandMessageText();

		savestring = new String(d.decodeBuffer(savestring));

		return savestring;
	}

	// 设置向用户提示的信息
	public void setCommandMessage(boolean needShow, String message)
			throws Exception {
		if (command == null)
			throw new Exception("max designer command error,no command");
		if (message == null)
			message = "";

		BASE64Encoder e = new BASE64Encoder();
		// Encoded here so that getCommandMessage can decode it; decodeBuffer accepts the line
		// breaks that encodeBuffer inserts.
		String savestring = e.encodeBuffer(message.getBytes());

		command.getCommandMessage(1).set_CommandMessageText(savestring);
		command.getCommandMessage(1).setNeedShow(needShow);
	}

	// 增加需要发送的二进制数据 此方法将文件通过文件路径读取后按照BASE64编码保存在内存中
	public void addFileData(String fileName, String filePath) throws Exception {
		if (fileName == null)
			return;
		fileName = fileName.toLowerCase();
		FileInputStream in = new FileInputStream(filePath);
		// Encoding and storage happen in the stream overload.
		addFileData(fileName, in);
	}

	// 增加需要发送的二进制数据 此方法将输入流读取后按照BASE64编码保存在内存中
	public void addFileData(String fileName, InputStream in) throws Exception {
		if (fileName == null)
			return;
		fileName = fileName.toLowerCase();
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// BASE64方式进行编码
		BASE64Encoder e = new BASE64Encoder();
		e.encode(in, out);
		// The key is lowercased, so "Report.ZIP" and "report.zip" share one slot, and a later add
		// replaces the earlier data.
		fileDataMap.put(fileName, out);
	}

	// 读取二进制数据 此方法按数据名取出内存中按照BASE64编码保存的数据并返回解码后的内容
	public ByteArrayOutputStream getFileData(String fileName) throws Exception {
		if (fileName == null)
			return null;
		fileName = fileName.toLowerCase();
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		ByteArrayOutputStream count = (ByteArrayOutputStream) this.fileDataMap
				.get(fileName);
		// An unknown name throws, while a null name returns null.
		if (count == null)
			throw new Exception("can not find file data:" + fileName);

		ByteArrayInputStream in = new ByteArrayInputStream(count.toByteArray());

		BASE64Decoder d = new BASE64Decoder();
		d.decodeBuffer(in, out);

		return out;
	}

	// 将指定数据名的解码后内容解压到指定路径
	public void unZipFileData(String fileName, String outPath) throws Exception {
		ByteArrayOutputStream out = this.getFileData(fileName);
		ZipExtractor unzip = new ZipExtractor(outPath);

		// The decoded bytes are wrapped again as a stream for the extractor, which is rooted at
		// outPath.
		ByteArrayInputStream src = new ByteArrayInputStream(out.toByteArray());
		unzip.extract(src);
	}

	// 增加二进制数据到内存 参数中的二进制数据将按照BASE64编码保存在内存中，关联的数据名为fileName
	public void addFileData(String fileName, byte[] data) throws Exception {
		if (fileName == null)
			return;
		fileName = fileName.toLowerCase();
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// BASE64方式进行编码
		BASE64Encoder e = new BASE64Encoder();
		e.encode(data, out);
		fileDataMap.put(fileName, out);
	}

	// 按照key查找参数节点对象
	private CommandParamType findCommandParam(String key) throws Exception {
		if (key == null)
			return null;
		if (command == null)
			throw new Exception("max designer command error,no command");

		// Parameter indices are 1-based, so the loop runs from 1 to the count inclusive.
		for (int i = 1; i <= command.getCommandParams(1)
				.get_$CommandParamCount(); i++) {
			String paramName = command.getCommandParams(1).getCommandParam(i)
					.getParamName();
			// Names match without regard to case, and the first match is returned.
			if (paramName.equalsIgnoreCase(key))
				return command.getCommandParams(1).getCommandParam(i);
		}

		return null;
	}

	// 按照key查找参数节点值
	public Object getCommandParamValue(String key) throws Exception {
		CommandParamType p = findCommandParam(key);
		if (p == null)
			throw new Exception("no param:" + key);

		String paramText = p.get_CommandParamText();
		int paramType = p.getParamType();

		// Type code 2 gives an Integer and 3 gives a Boolean; any other code returns the raw text.
		// For example, "42" with type 2 becomes Integer 42, and non-numeric text with type 2 makes
		// Integer.valueOf throw.
		if (paramType == 2)
			return Integer.valueOf(paramText);
		else if (paramType == 3)
			return Boolean.valueOf(paramText);
		else
			return paramText;
	}

	// 按照key设置参数值是int *==2（若key不存在则新增） 或者是string *==1(若key不存在则新增) 或者是boolean
	// *==3（若key不存在则新增）
	public void setCommandParamValue(String key, Object value) throws Exception {
		if (key == null)
			return;
		if (value == null)
			return;

		CommandParamType p = findCommandParam(key);
		// A missing parameter is appended first and filled in by the type branches below.
		if (p == null) {
			p = new CommandParamTypeImpl();
			command.getCommandParams(1).setCommandParam(p);
		}

		String classType = value.getClass().getName();
		if (classType.equals("java.lang.String")) {
			p.set_CommandParamText((String) value);
			p.setParamName(key);
			p.setParamType(1);
		} else if (classType.equals("int") || classType.equals("java.lang.Integer")
				|| classType.equals("long") || classType.equals("java.lang.Long")) {
			p.set_CommandParamText(value.toString());
			p.setParamName(key);
			p.setParamType(2);
		} else if (classType.equals("boolean") || classType.equals("java.lang.Boolean")) {
			// Boolean.toString yields "true" or "false", which Boolean.valueOf turns back into the
			// value in getCommandParamValue.
			p.set_CommandParamText(((Boolean) value).toString());
			p.setParamName(key);
			p.setParamType(3);
		}
	}

	// 清空所有数据包括发送和接受的数据
	public void clearCommandData() throws Exception {
		if (this.command != null) {
			command.setCommandResult(false);
			command.getCommandMessage(1).set_CommandMessageText("");
			command.getCommandMessage(1).setNeedShow(false);

			// Index 1 is removed repeatedly because the remaining entries shift down each time,
			// until the count reaches zero.
			while (command.getCommandParams(1).get_$CommandParamCount() > 0)
				command.getCommandParams(1).removeCommandParam(1);
		}

		// Attachments are cleared even when no command has been loaded.
		fileDataMap.clear();
	}

	// 内部处理方法
	// 将接收到的命令文本加载为命令对象
	private void loadCommandClass() throws Exception {
		String temptext = null;
		// With nothing received, the loader is given null text.
		if (receivedText != null)
			temptext = receivedText.toString();
		CommandLoader loader = new CommandLoader();
		// The same flag also chooses the writer in resultCommandData.
		if (!useAltLoader)
			command = (MaxTrsCommandImpl) loader.loadCommand(temptext,
					"com.calvitro.engine.control.autoclass");
		else
			command = (MaxTrsCommandImpl) loader.loadCommandAlt(temptext,
					"com.calvitro.engine.control.autoclass");
		// The exception message includes the received text, to show what failed to load.
		if (command == null)
			throw new Exception("max designer command error,"
					+ "can not load command. command detail:\n " + temptext);
	}

	// 按照规则写结构化数据，第一段是命令数据，后面每个附件写成 @[<Data=数据名>$数据]@
	public ByteArrayOutputStream resultCommandData() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CommandLoader loader = new CommandLoader();
		if (!useAltLoader)
			loader.writeCommand(command, out);
		else
			loader.writeCommandAlt(command, out);

		// 依次写出所有附件数据
		Iterator iterator = this.fileDataMap.keySet().iterator();
		// The entries come out in HashMap iteration order, not in insertion order.
		String dataname = "";
		while (iterator.hasNext()) {
			String dataid = (String) iterator.next();
			ByteArrayOutputStream temp = (ByteArrayOutputStream) this.fileDataMap
					.get(dataid);
			// For example, entry "a.zip" holding "QUJD" is written as @[<Data=a.zip>$QUJD]@.
			dataname = "@[<Data=" + dataid + ">$";

			out.write(dataname.getBytes());
			out.write(temp.toByteArray());
			dataname = "]@";

			out.write(dataname.getBytes());
		}

		// Closing a ByteArrayOutputStream has no effect, so the returned stream stays readable.
		out.close();
		return out;
	}

	/*
	 * 以下为接收数据的解析
	 */

	// 读接收到的命令数据的单个字节
	private char readChar() {
		int t = inputStream.read();
		// End of stream maps to char 0, so a 0 byte in the data also stops every reader loop.
		// Other bytes become chars 1 to 255.
		if (t == -1)
			return 0;
		else
			return (char) t;
	}

	// 读取接收到的命令数据的数据名
	private String readDataName() {
		// Fewer than seven remaining bytes cannot hold a header, so null tells readDataBlocks to
		// skip this '@'.
		if (inputStream.available() < "[<Data=".length())
			return null;
		StringBuffer ret = new StringBuffer();
		// 跳过“@”之后的“[<Data=”字符
		inputStream.skip("[<Data=".length());

		char t = 0;
		do {
			t = readChar();
			if (t == 0)
				break;
			// The name ends at '>'. The next byte, '$', is consumed below unless the stream has
			// ended.
			if (t == '>')
				break;

			ret.append(t);
		} while (t != 0);

		if (t != 0)
			// 读过“$”字符
			readChar();
		return ret.toString();
	}

	// 读取接收到的命令数据中的所有二进制数据
	private void readDataBlocks() throws Exception {
		char t = 0;
		do {
			t = readChar();
			if (t == 0)
				break;

			// 若遇到“@”字符则是二进制数据段开始，读取其数据名
			// 数据名是“[<Data=”和“>”之间的字符串
			if (t == '@') {
				// Bytes outside '@' sections are read and discarded.
				String dataid = readDataName();

				// 若数据名获取失败则忽略
				if (dataid == null)
					continue;
				// 数据名统一转为小写
				dataid = dataid.toLowerCase();
				// 读取实际的二进制数据
				ByteArrayOutputStream count = new ByteArrayOutputStream();
				do {
					t = readChar();
					// 读到“]”字符则是数据段的结束
					if (t == ']')
						break;
					// If the stream ends inside a section, the final 0 char is written before the
					// loop exits.
					count.write(t);

				} while (t != 0);

				// 若未到数据末尾，则跳过“@”字符
				if (t != 0)
					readChar();

				count.close();
				// 按数据名保存读取到的数据
				this.fileDataMap.put(dataid, count);
			}
		} while (t != 0);
	}

	// 从MaxTrs数据流中读取命令数据
	public void loadRecieveCommandData(ByteArrayOutputStream countStream)
			throws Exception {
		if (countStream.size() > 0) {
			this.inputStream = new ByteArrayInputStream(countStream
					.toByteArray());
		}
		// An empty buffer with no earlier stream fails here; after an earlier load, the previous
		// stream is reused.
		if (inputStream == null)
			throw new Exception("max designer command error,command data is empty.");

		// 读取“@”之前的命令文本
		receivedText = new StringBuffer();

		char t = 0;
		do {
			t = readChar();
			if (t == 0)
				break;
			if (t == '@')
				break;

			// Each byte becomes one char, so the text length equals the number of bytes read
			// before '@'.
			receivedText.append(t);
		} while (t != 0);

		// 加载命令对象
		loadCommandClass();

		// 判断是否有二进制数据段
		if (t == '@') {
			// reset returns to position 0, and skipping the text length lands on the '@'. For
			// "CMD@[<Data=x>$QQ==]@", the skip of 3 leaves '@' as the next byte, which
			// readDataBlocks needs to see.
			this.inputStream.reset();
			this.inputStream.skip(receivedText.length());

			// 读取二进制数据段到数据集中
			readDataBlocks();
		}
	}
}
