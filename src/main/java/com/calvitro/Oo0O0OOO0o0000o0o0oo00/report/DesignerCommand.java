/*
 * Holds a designer command decoded from received bytes, lets callers read and change its result,
 * message and named parameters, and keeps named attachments in a map as Base64 text.
 * loadRecieveCommandData must run first: it splits the input at the first '@', decodes the text
 * before it into the command through loadCommand, and parses any following blocks into
 * fileDataMap. resultCommandData does the reverse, writing the command and then one
 * "@[<Data=key>$...]@" block per attachment. useAltLoader picks the codec methods on both sides,
 * so sender and receiver must agree on it.
 */
package com.calvitro.Oo0O0OOO0o0000o0o0oo00.report;

import com.calvitro.text.codec.ObjectCodec;
import com.calvitro.report.io.ZipExtractor;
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

public class DesignerCommand implements MaxDesignerCommandFace 
{
	/**
	 * Stays null until loadRecieveCommandData succeeds; every command accessor below throws while
	 * it is null.
	 */
	private MaxTrsCommandImpl command = null;
	//命令接收到的数据缓冲区
	private StringBuffer receivedData = null;
	/**
	 * Kept between calls because an empty payload passed to loadRecieveCommandData reuses the
	 * previous stream.
	 */
	private ByteArrayInputStream inputStream = null;
	
	//命令接收到的附加数据
	private HashMap fileDataMap = new HashMap();

	//选择命令的另一种读写方式
	public boolean useAltLoader = false;
	
	
	@Override
	public String getCommand() throws Exception 
	{
		if (command == null)
			throw new Exception("max designer command error,no command");
		return this.command.getCommand();
	}

	@Override
	public void setCommand(String value) throws Exception 
	{
		if (command == null)
			throw new Exception("max designer command error,no command");
		this.command.setCommand(value);
	}

	@Override
	public boolean getCommandResult() throws Exception 
	{
		if (command == null)
			throw new Exception("max designer command error,no command");
		return this.command.getCommandResult();
	}

	@Override
	public void setCommandResult(boolean result) throws Exception 
	{
		if (command == null)
			throw new Exception("max designer command error,no command");
		this.command.setCommandResult(result);
	}

	//取回命令的消息 
	@Override
	public String getCommandMessage() throws Exception 
	{
		if (command == null)
			throw new Exception("max designer command error,no command");
		
		// The stored text is Base64 and is turned back into a String with the platform default
		// charset.
		BASE64Decoder decoder = new BASE64Decoder();
		String message = (String)this.command.getCommandMessage(1).get_CommandMessageText();
		/**
		 * 传过来的一定是base编码格式
		 */
        message = new String(decoder.decodeBuffer(message));
		return message;
	}
	
	//在命令参数中设置消息
	@Override
	public void setCommandMessage(boolean needShow, String message) throws Exception 
	{
		if (command == null)
			throw new Exception("max designer command error,no command");
		
		// A null message is stored as empty text, so getCommandMessage later returns an empty
		// string instead of failing.
		if (message == null)
			message = "";
		BASE64Encoder encoder = new BASE64Encoder();
		String encoded = encoder.encodeBuffer(message.getBytes());
		this.command.getCommandMessage(1).set_CommandMessageText(encoded);
		this.command.getCommandMessage(1).setNeedShow(needShow);
	}

	//从文件读取附带的数据
	@Override
	public void addFileData(String key, String path) throws Exception 
	{
		if (key == null)
			return;
		
		key = key.toLowerCase();
		FileInputStream fileInput = new FileInputStream(path);
		addFileData(key, fileInput);
	}

	//从流读取附带的数据。(不关闭流)
	@Override
	public void addFileData(String key, InputStream stream) throws Exception 
	{
		// A null key is silently ignored; otherwise keys are lowercased, so "Logo" and "logo"
		// share one entry and a later add replaces the earlier one.
		if (key == null)
			return;
		
		key = key.toLowerCase();
		ByteArrayOutputStream encoded = new ByteArrayOutputStream();
		
		BASE64Encoder encoder = new BASE64Encoder();
		// The whole stream is read and kept as Base64, the same form readDataBlocks stores, so
		// getFileData can decode entries from either source.
		encoder.encode(stream, encoded);
		this.fileDataMap.put(key, encoded);
	}
	
	//取回解码后的数据，并返回写入流。
	@Override
	public ByteArrayOutputStream getFileData(String key) throws Exception 
	{
		// A null key gives null, but an unknown key throws.
		if (key == null)
			return null;
		
		key = key.toLowerCase();
		
		ByteArrayOutputStream decoded = new ByteArrayOutputStream();

		ByteArrayOutputStream stored = (ByteArrayOutputStream)this.fileDataMap.get(key);
		if (stored == null)
			throw new Exception("can not fina file data:" + key);
		ByteArrayInputStream source = new ByteArrayInputStream(stored.toByteArray());
		
		BASE64Decoder decoder = new BASE64Decoder();
		decoder.decodeBuffer(source, decoded);
		return decoded;
	}
	
	//解压附加文件
	@Override
	public void unZipFileData(String key, String targetPath) throws Exception
	{
		// Throws through getFileData when the key is absent, before any extraction starts.
		ByteArrayOutputStream data = getFileData(key);
		
		ZipExtractor zipExtractor = new ZipExtractor(targetPath);
		ByteArrayInputStream zipInput = new ByteArrayInputStream(data.toByteArray());
		zipExtractor.extractZipStream(zipInput);
	}
	
	//附带字节数组中的数据
	@Override
	public void addFileData(String key, byte[] data) throws Exception
	{
		if (key == null)
			return;
		
		key = key.toLowerCase();
		ByteArrayOutputStream encoded = new ByteArrayOutputStream();
		
		BASE64Encoder encoder = new BASE64Encoder();
		encoder.encode(data, encoded);
		this.fileDataMap.put(key, encoded);
	}

	private CommandParamType findCommandParam(String paramName) throws Exception
	{
		if (paramName == null)
			return null;

		if (this.command == null)
			throw new Exception("max designer command error,no command");
		
		// Parameters are indexed from 1 up to the count; names match ignoring case, and the first
		// match wins.
		for (int index = 1; index <= this.command.getCommandParams(1).get_$CommandParamCount(); index++)
		{
			String name = (String)this.command.getCommandParams(1).getCommandParam(index).getParamName();
			if (name.equalsIgnoreCase(paramName))
				return this.command.getCommandParams(1).getCommandParam(index);
		}
		return null;
	}
	
	//根据参数名取回参数值
	@Override
	public Object getCommandParamValue(String paramName) throws Exception 
	{
		CommandParamType param = findCommandParam(paramName);
		if (param == null)
			throw new Exception("no param:" + paramName);
		
		String text = (String)param.get_CommandParamText();
		int type = param.getParamType();
		// Type 2 is parsed with Integer.valueOf, so text such as "12a" throws
		// NumberFormatException; type 3 becomes true only for "true" in any case.
		if (type == 2)
			return Integer.valueOf(text);
		if (type == 3)
			return Boolean.valueOf(text);
		
		//其他的都按文本返回
		return text;
	}

	//设置参数值，参数不存在时新建
	@Override
	public void setCommandParamValue(String paramName, Object value) throws Exception 
	{
		if (paramName == null)
			return;
		
		// A null value leaves an existing parameter unchanged and creates no new one.
		if (value == null)
			return;
		
		CommandParamType param = findCommandParam(paramName);
		// A missing parameter is appended first and gets its name and type in the branch below;
		// findCommandParam has already thrown if no command is loaded.
		if (param == null)
		{
			param = new CommandParamTypeImpl();
			this.command.getCommandParams(1).setCommandParam(param);
		}

		// Types are matched by exact class name: String gives type 1, Integer or Long gives type
		// 2, and Boolean gives type 3.
		String className = value.getClass().getName();
		if (className.equals("java.lang.String"))
		{
			param.set_CommandParamText((String)value);
			param.setParamName(paramName);
			param.setParamType(1);
		}
		else
		{
			if (className.equals("int") || className.equals("java.lang.Integer") || className.equals("long") || className.equals("java.lang.Long"))
			{
				param.set_CommandParamText(value.toString());
				param.setParamName(paramName);
				param.setParamType(2);
			}
			else
			{
				if (className.equals("boolean") || className.equals("java.lang.Boolean"))
				{
					param.set_CommandParamText(((Boolean)value).toString());
					param.setParamName(paramName);
					param.setParamType(3);
				}
			}
		}
	}

	//清除命令参数和命令消息
	@Override
	public void clearCommandData() throws Exception
	{
		if (command != null)
		{
			this.command.setCommandResult(false);
			this.command.getCommandMessage(1).set_CommandMessageText("");
			this.command.getCommandMessage(1).setNeedShow(false);
			// Always removes index 1 until the count reaches zero, so the indices of the remaining
			// parameters never need tracking.
			while (this.command.getCommandParams(1).get_$CommandParamCount() > 0)
				this.command.getCommandParams(1).removeCommandParam(1);
		}
		// Attachments are cleared even when no command is loaded.
		this.fileDataMap.clear();
	}

	
	/**
	 * Decodes the text collected before the first '@'; a null result throws with that text in the
	 * message.
	 */
	private void loadCommand() throws Exception
	{
		String commandName = null;
		if (receivedData != null)
			commandName = receivedData.toString();
		
		ObjectCodec codec = new ObjectCodec();
		if (!this.useAltLoader)
			this.command = (MaxTrsCommandImpl)codec.readFromBase64(commandName, "com.calvitro.engine.control.autoclass");
		else
			this.command = (MaxTrsCommandImpl)codec.readFromString(commandName, "com.calvitro.engine.control.autoclass");
		
		if (this.command == null)
			throw new Exception("max designer command error,can not load command. command detail:\n " + commandName);
	}
	
	//取得命令数据准备发送
	@Override
	public ByteArrayOutputStream resultCommandData() throws Exception
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		
		ObjectCodec codec = new ObjectCodec();
		if (!this.useAltLoader)
			codec.writeEncodedToStream(this.command, output);
		else
			codec.encodeToStream(this.command, output);
		
		// Each block is "@[<Data=" + key + ">$" + Base64 bytes + "]@"; for key "logo" it starts
		// "@[<Data=logo>$". HashMap order is unspecified, so block order can differ between calls.
		Iterator keys = this.fileDataMap.keySet().iterator();
		String block = "";
		while (keys.hasNext())
		{
			String key = (java.lang.String)keys.next();
			ByteArrayOutputStream data = (ByteArrayOutputStream)this.fileDataMap.get(key);
			block = "@[<Data=" + key + ">$";
			output.write(block.getBytes());
			output.write(data.toByteArray());
			block = "]@";
			output.write(block.getBytes());
		}
		output.close();
		return output;
	}
	
	/**
	 * End of stream is reported as 0, so a zero byte inside the data also ends every read loop.
	 */
	private char readChar()
	{
		int value = inputStream.read();
		if (value == -1)
			return 0;
		
		return (char)value;
	}
	
	private String readTagName()
	{
		// The 7-character prefix "[<Data=" is skipped without checking its content; fewer than 7
		// bytes left means no tag.
		if (inputStream.available() < "[<Data=".length())
			return null;
		
		StringBuffer name = new StringBuffer();
		inputStream.skip("[<Data=".length());
		char c = 0;
		do
		{
			 c = readChar();
			 if (c == 0)
				 break;
			 
			 if (c == '>')
				 break;
			 name.append(c);
		} while (c != 0);
		
		//把'$'跳过去
		if (c != 0)
			c = readChar();
		
		return name.toString();
	}
	
	//读取数据块
	private void readDataBlocks() throws Exception
	{
		char c = 0;
		do
		{
			c = readChar();
			if (c == 0)
				break;
			 
			if (c == '@')
			{
				String key = readTagName();
				if (key != null)
				{
					key = key.toLowerCase();
					ByteArrayOutputStream blockData = new ByteArrayOutputStream();
					do
					{
						c = readChar();
						if (c == ']')
							break;
						blockData.write(c);
					}
					while (c != 0);
					//把'@'跳过去
					if (c != 0)
						readChar();
					blockData.close();

					this.fileDataMap.put(key, blockData);
				}
			}
		} while (c != 0);
	}

	//加载命令
	@Override
	public void loadRecieveCommandData(ByteArrayOutputStream data) throws Exception
	{
		// An empty payload leaves inputStream as it was; only a first call with no data throws
		// below.
		if (data.size() > 0)
			this.inputStream = new ByteArrayInputStream(data.toByteArray());
		
		if (this.inputStream == null)
			throw new Exception("max designer command error,command data is empty.");

		//读取命令部分
		this.receivedData = new StringBuffer();
		char c = 0;
		// Collects the command text up to the first '@' or the end, consuming that '@'.
		do
		{
			c = readChar();
			if (c == 0)
				break;
			if (c == '@')
				break;
			this.receivedData.append(c);
		} while (c != 0);
		loadCommand();
		
		//读附加文件数据
		if (c == '@')
		{
			// Rewinds to the start and skips the command text so the stream sits on the '@' again,
			// which readDataBlocks needs to find the first block: for "ABC@[<Data=x>$..." it skips
			// 3 bytes and the next read returns '@'.
			this.inputStream.reset();
			this.inputStream.skip(this.receivedData.length());
			readDataBlocks();
		}
	}
}
