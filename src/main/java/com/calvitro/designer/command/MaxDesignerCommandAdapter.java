/*
 * Wraps a command object that is parsed from received bytes and written back out, together with
 * named file attachments held as Base64 text. loadRecieveCommandData must run first, because it is
 * the only place the command is set and almost every other method throws while it is null.
 * Incoming data is the command text up to the first '@', followed by blocks of the form
 * "@[<Data=key>$base64]@", which readDataBlocks parses into fileDataMap. resultCommandData builds
 * the same layout from the current command and map, so one adapter can read a request, have its
 * parameters, message and files changed, and write the reply.
 */
package com.calvitro.designer.command;

import com.calvitro.designer.xml.marshal.CommandLoader;
import com.calvitro.core.config.ZipExtractor;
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

public class MaxDesignerCommandAdapter implements MaxDesignerCommandFace{
	/**
	 * Null until loadCommand succeeds, and replaced on every later load.
	 */
	private MaxTrsCommandImpl command=null;
	/**
	 * Holds the command text read before the first '@', one char per received byte, so its length
	 * equals the number of bytes consumed.
	 */
	private StringBuffer receivedText=null;
	/**
	 * Cursor over the whole received buffer, shared by readChar, readDataName and readDataBlocks,
	 * which each advance it in turn.
	 */
	private ByteArrayInputStream receiveStream=null;
	/**
	 * Maps lower-cased keys to ByteArrayOutputStreams that hold Base64 text, not raw bytes;
	 * getFileData decodes on each call.
	 */
	private HashMap fileDataMap=new HashMap();
	
	/**
	 * 获取命令名
	 * 
	 * @return 命令名
	 * @throws Exception
	 */
	public String getCommand()throws Exception
	{
		if(command==null)
		{
			throw new Exception("max designer command error,no command");
		}
		return command.getCommand();
	}
	
	/**
	 * 设置命令名
	 * @param cmd 命令名
	 * 
	 * @throws Exception
	 */
	public void setCommand(String cmd)throws Exception
	{
		if(command==null)
		{
			throw new Exception("max designer command error,no command");
		}
		command.setCommand(cmd);
	}
	
	/**
	 * 获取命令执行结果
	 * 
	 * @return true/false
	 * @throws Exception
	 */
	public boolean getCommandResult()throws Exception
	{
		if(command==null)
		{
			throw new Exception("max designer command error,no command");
		}
		return command.getCommandResult();
	}
	
	/**
	 * 设置命令执行结果
	 * 
	 * @param result
	 * @throws Exception
	 */
	public void setCommandResult(boolean result)throws Exception
	{
		if(command==null)
		{
			throw new Exception("max designer command error,no command");
		}
		command.setCommandResult(result);
	}
	
	/**
	 * 获取命令消息文本
	 * @return 命令消息文本
	 * 
	 * @throws Exception
	 */
	public String getCommandMessage()throws Exception
	{
		if(command==null)
		{
			throw new Exception("max designer command error,no command");
		}
		
		// The stored message text is Base64, and the decoded bytes are turned into a String with
		// the platform default charset.
		sun.misc.BASE64Decoder decoder=new sun.misc.BASE64Decoder();
		// Only message entry 1 is used, here and in setCommandMessage and clearCommandData.
		String s=command.getCommandMessage(1).get_CommandMessageText();
		s=new String(decoder.decodeBuffer(s));
		
		return s;
	}
	
	/**
	 * 设置是否向用户显示消息和消息文本
	 * 
	 * @param needShow  是否显示消息
	 * @param command 消息文本
	 * @throws Exception
	 */
	public void setCommandMessage(boolean needShow,String command)throws Exception
	{
		if(this.command==null)
		{
			throw new Exception("max designer command error,no command");
		}
		
		// A null text is stored as the encoding of an empty string.
		if(command==null)
			command="";
		sun.misc.BASE64Encoder encoder=new sun.misc.BASE64Encoder();
		String s=encoder.encodeBuffer(command.getBytes());
				
		this.command.getCommandMessage(1).set_CommandMessageText(s);
		this.command.getCommandMessage(1).setNeedShow(needShow);
	}
	
	/**
	 * 添加文件数据(文件全名)
	 * 
	 * @param key 文件名
	 * @param fileFullName  文件全名
	 * @throws Exception
	 */
	public void addFileData(String key,String fileFullName)throws Exception
	{
		// A null key returns before the file is opened, so nothing is read or stored.
		if(key==null)
			return ;
		key=key.toLowerCase();
		FileInputStream stream=new FileInputStream(fileFullName);
		try
		{
			addFileData(key,stream);
		}
		finally
		{
			// The stream is closed in finally even if encoding throws.
			stream.close();
		}
	}
	
	/**
	 * 添加文件数据(文件流)
	 * 
	 * @param key 文件名
	 * @param stream 文件流
	 * @throws Exception
	 */
	public void addFileData(String key,InputStream stream)throws Exception
	{
		
		if(key==null)
			return ;
		key=key.toLowerCase();
		
		// The whole stream is encoded into memory, and an existing entry with the same lower-cased
		// key is replaced.
		ByteArrayOutputStream out=new ByteArrayOutputStream();

		sun.misc.BASE64Encoder encoder=new sun.misc.BASE64Encoder();
		encoder.encode(stream,out);
		
		fileDataMap.put(key,out);
	}
	
	/**
	 * 获取文件数据
	 * 
	 * @param key 数据名
	 * @return 数据流
	 * @throws Exception
	 */
	public ByteArrayOutputStream getFileData(String key)throws Exception
	{
		if(key==null)
			return null;
		// Keys are lower-cased on add and on get, so "A.zip" and "a.zip" name the same entry.
		key=key.toLowerCase();
		
		ByteArrayOutputStream result=new ByteArrayOutputStream();
		
		// A missing key throws rather than returning null; only a null key returns null.
		ByteArrayOutputStream out=(ByteArrayOutputStream)fileDataMap.get(key);
		if(out==null)
		{
			throw new Exception("can not fina file data:"+key);
		}
		
		// Decoding reads from a copy of the stored bytes, so the stored Base64 stays unchanged and
		// can be read again.
		ByteArrayInputStream input=new ByteArrayInputStream(out.toByteArray());
		
		sun.misc.BASE64Decoder decoder =new sun.misc.BASE64Decoder();
		decoder.decodeBuffer(input,result);
	
		return result;
	}
	
	/**
	 * 解压压缩的文件数据
	 * 
	 * @param key   压缩后的文件名
	 * @param outputFolder 解压后的输出目录
	 * @throws Exception
	 */
	public void unZipFileData(String key,String outputFolder)throws Exception
	{
		// Throws the same exception as getFileData when the key is unknown, before ZipExtractor is
		// built.
		ByteArrayOutputStream out=getFileData(key);
		
		ZipExtractor extractor=new ZipExtractor(outputFolder);
		ByteArrayInputStream s=new ByteArrayInputStream(out.toByteArray());
		extractor.extract(s);
	}
	
	/**
	 * 添加文件数据(二进制数据)
	 * 
	 * @param key 数据名
	 * @param b 二进制数据
	 * @throws Exception
	 */
	public void addFileData(String key,byte[] b)throws Exception
	{
		if(key==null)
			return ;
		key=key.toLowerCase();
		
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		
		sun.misc.BASE64Encoder encoder=new sun.misc.BASE64Encoder();
		encoder.encode(b,out);
		
		fileDataMap.put(key,out);
	}
	
	private CommandParamType findCommandParam(String paramName)throws Exception
	{
		// A null name returns null before the command is checked, so getCommandParamValue reports
		// "no param:null" instead of the missing-command error.
		if(paramName==null)
			return null;
		if(this.command==null)
		{
			throw new Exception("max designer command error,no command");			
		}
		
		// Parameters are indexed from 1, and the first name that matches ignoring case is
		// returned.
		for(int i=1;i<=command.getCommandParams(1).get_$CommandParamCount();i++)
		{
			String name=command.getCommandParams(1).getCommandParam(i).getParamName();
			if(name.equalsIgnoreCase(paramName))
				return command.getCommandParams(1).getCommandParam(i);
		}
		
		return null;
	}
	
	/**
	 * 获取命令参数值
	 * 
	 * @param paramName 参数名
	 * @return 参数值
	 * @throws Exception
	 */
	public Object getCommandParamValue(String paramName)throws Exception
	{
		CommandParamType param=findCommandParam(paramName);
		if(param==null)
		{
			throw new Exception("no param:"+paramName);
		}
		
		String s=param.get_CommandParamText();
		int type=param.getParamType();
		// 参数类型: 1 字符串, 2 整数, 3 布尔
		if(type==2)
		{
			// Type 2 text is parsed as a long and narrowed to Integer when it fits, e.g. "5" gives
			// Integer 5 and "3000000000" gives Long 3000000000.
			long l=Long.parseLong(s);
			if(l>=Integer.MIN_VALUE&&l<=Integer.MAX_VALUE)
				return Integer.valueOf((int)l);
			return Long.valueOf(l);
		}
		else if(type==3)
			return Boolean.valueOf(s);
		
		// Type 1 and any unlisted type return the raw text.
		return s;
	}
	
	/**
	 * 设置或添加命令参数值
	 * 
	 * @param paramName 参数名
	 * @param value 参数值
	 * @throws Exception
	 */
	public void setCommandParamValue(String paramName,Object value)throws Exception
	{
		// Null names and null values leave the command unchanged.
		if(paramName==null)
			return;
		
		if(value==null)
			return;
		
		CommandParamType param=findCommandParam(paramName);
		
		// A missing parameter is appended to the list; an existing one is overwritten, and its
		// name is rewritten with the case given here.
		if(param==null)
		{
			param=new CommandParamTypeImpl();
			command.getCommandParams(1).setCommandParam(param);
		}
		
		// The type is chosen from the runtime class name, so only String (type 1), Integer or Long
		// (type 2) and Boolean (type 3) values set the text and type.
		String s=value.getClass().getName();
		if(s.equals("java.lang.String"))
		{
			param.set_CommandParamText((String)value);
			param.setParamName(paramName);
			param.setParamType(1);
		}
		else if(s.equals("int")||s.equals("java.lang.Integer")||s.equals("long")||s.equals("java.lang.Long"))
		{
			param.set_CommandParamText(value.toString());
			param.setParamName(paramName);
			param.setParamType(2);			
		}		
		else if(s.equals("boolean")||s.equals("java.lang.Boolean"))
		{
			param.set_CommandParamText(((Boolean)value).toString());
			param.setParamName(paramName);
			param.setParamType(3);			
		}			
		
	}
	
	/**
	 * 清空命令数据和文件数据
	 * 
	 * @throws Exception
	 */
	public void clearCommandData()throws Exception
	{
		if(command!=null)
		{
			command.setCommandResult(false);
			command.getCommandMessage(1).set_CommandMessageText("");
			command.getCommandMessage(1).setNeedShow(false);
			// The count is read again each pass and the first entry removed, until the list is
			// empty.
			while(command.getCommandParams(1).get_$CommandParamCount()>0)
			{
				command.getCommandParams(1).removeCommandParam(1);
			}
		}
		
		// File data is cleared even when no command has been loaded.
		fileDataMap.clear();
	}
	
	private void loadCommand()throws Exception
	{
		String recievedString=null;
		if(receivedText!=null)
			recievedString=receivedText.toString();
		
		CommandLoader loader=new CommandLoader();
		
		// A null receivedText passes null to unmarshal, which then must return null or throw for
		// the error below to apply.
		command=(MaxTrsCommandImpl)loader.unmarshal(recievedString,"com.calvitro.engine.control.autoclass");

		if(command==null)
		{
			throw new Exception("max designer command error,can not load command. command detail:\n "+recievedString);
		}		
	}
	
	/**
	 * 生成命令数据和文件数据的二进制流
	 * 
	 * @return 二进制流对象
	 * @throws Exception
	 */
	public ByteArrayOutputStream resultCommandData()throws Exception
	{
		ByteArrayOutputStream result=new ByteArrayOutputStream();
		CommandLoader loader=new CommandLoader();
		// The command XML comes first, so the receiver's stop at the first '@' finds where the
		// blocks start.
		loader.marshal(command,result);
		
		// Blocks follow HashMap iteration order, which is unspecified; readDataBlocks keys them by
		// name, so order does not matter.
		Iterator iter=fileDataMap.keySet().iterator();
		String s="";
		while(iter.hasNext())
		{
			String key=(String)iter.next();
			ByteArrayOutputStream out=(ByteArrayOutputStream)fileDataMap.get(key);
			
			// Each block is "@[<Data=key>$", the Base64 bytes, then "]@"; Base64 text has no ']'
			// so the reader can find the end.
			s="@[<Data="+key+">$";
			result.write(s.getBytes());
			result.write(out.toByteArray());
			s="]@";
			result.write(s.getBytes());
		}
		
		result.close();
		
		return result;
	}

	// 读取一个字符, 流结束时返回0
	private char readChar()
	{
		// End of stream maps to 0, so a zero byte in the data would also stop every read loop.
		int i=receiveStream.read();
		if(i==-1)
			return 0;
		
		return (char)i;
	}
	
	// 读取"[<Data=名称>"中的名称, 并跳过其后的一个字符
	private String readDataName()
	{
		// Returns null when fewer than 7 bytes remain; the 7 bytes skipped are not checked to be
		// "[<Data=".
		if(receiveStream.available()<"[<Data=".length())
			return null;
		StringBuffer result=new StringBuffer();
		
		receiveStream.skip("[<Data=".length());
		
		char c=0;
		do{
			c=readChar();
			if(c==0)
				break;
			if(c=='>')
				break;
			result.append(c);
		}while(c!=0);
		
		// Consumes the '$' that follows '>' in the block header.
		if(c!=0)
			readChar();
		
		return result.toString();		
	}
	
	// 读取命令文本之后的各个文件数据块
	private void readDataBlocks()throws Exception
	{
		char c=0;
		
		do{
			c=readChar();
			if(c==0)
				break;
			// Any byte other than '@' between blocks is skipped.
			if(c=='@')
			{
				String key=readDataName();
				if(key!=null)
				{
					key=key.toLowerCase();
					ByteArrayOutputStream out=new ByteArrayOutputStream();
					
					// Copies bytes up to ']' or the end of the stream; at the end a 0 is written
					// as the final byte.
					do{
						c=readChar();
						if(c==']')
							break;
						out.write(c);
					}while(c!=0);
					
					// Consumes the '@' that closes the block, so the next '@' found starts a new
					// block.
					if(c!=0)
						readChar();
					
					out.close();
					
					fileDataMap.put(key,out);
				}
			}
			
		}while(c!=0);
		
	}
	
	/**
	 * 将接收到的数据加载到该类对象
	 * 
	 * @param data 接收到的数据
	 * @throws Exception
	 */
	public void loadRecieveCommandData(ByteArrayOutputStream data)throws Exception
	{
		// Empty data keeps any stream from an earlier call, and the exception fires only when no
		// stream was ever set.
		if(data.size()>0)
		{
			receiveStream=new ByteArrayInputStream(data.toByteArray());
		}		
		
		if(receiveStream==null)
		{
			throw new Exception("max designer command error,command data is empty.");
		}
		
		receivedText=new StringBuffer();
		
		char c=0;
		do{
			c=readChar();
			if(c==0)
				break;
			// The first '@' ends the command text, so the XML itself must not contain '@'.
			if(c=='@')
				break;
			receivedText.append(c);
		}while(c!=0);
		
		loadCommand();
		
		if(c=='@')
		{
			// reset returns to position 0, and skipping receivedText.length() leaves the cursor on
			// the '@' that readDataBlocks reads first.
			receiveStream.reset();
			receiveStream.skip(receivedText.length());
			
			readDataBlocks();
		}

	}	
}
