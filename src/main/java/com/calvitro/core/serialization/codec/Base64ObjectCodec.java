/*
 * Converts objects to and from Base64-encoded XML. The writers render an object as XML with
 * ObjectXmlWriter and Base64-encode its bytes into a string or output stream, some after
 * TextFileUtil.normalizeBytes. The readers decode a file, string or stream into an in-memory
 * ByteArrayInputStream and give it to an XmlObjectReader set to basePackage. Each public method
 * catches any Exception and returns null, false or an empty string. No state is kept between
 * calls.
 */
package com.calvitro.core.serialization.codec;

import com.calvitro.common.xml.binding.ObjectXmlWriter;
import com.calvitro.common.xml.binding.XmlObjectReader;
import com.calvitro.maxreport.project.TextFileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import stub.sunmisc.BASE64Decoder;
import stub.sunmisc.BASE64Encoder;

public class Base64ObjectCodec{
	
/**
 * 
 * @param file :Base64编码的Java对象描述文件
 * @param basePackage
 * @return  ：对象
 */
	public Object readObject(File file, String basePackage){
		try{
			XmlObjectReader loObjectReadReader = new XmlObjectReader();
			
			loObjectReadReader.setBasePackage(basePackage);
			// The file is read through decodeBase64Stream, so it must hold Base64 text; if opening
			// or decoding fails, the reader is handed null and this method returns null.
			return loObjectReadReader.read(this.openFileStream(file));
		}
		catch(Exception e){
			return null;
		}
	}
	
/**
 * 
 * @param message ：Base64编码的Java对象描述文件
 * @param basePackage
 * @return: 对象
 */
	public Object readObject(String message, String basePackage){
		try{
			XmlObjectReader loObjectReadReader = new XmlObjectReader();
			
			loObjectReadReader.setBasePackage(basePackage);
			// Unlike readObjectFromBase64, this path runs the decoded bytes through normalizeBytes
			// before parsing.
			return loObjectReadReader.read(this.decodeBase64ToStreamAndUnpack(message));
		}
		catch(Exception e){
			return null;
		}
	}
	
/**
 * 解析通过base64编码的字符串
 * @param message
 * @param basePackage
 * @return 对象
 */
	public Object readObjectFromBase64(String message, String basePackage){
		// A null message returns null before any reader is created.
		if(message == null) return null;
		try{
			XmlObjectReader loObjectReadReader = new XmlObjectReader();
			
			loObjectReadReader.setBasePackage(basePackage);
			// The decoded bytes are parsed as they are, without the normalizeBytes step.
			return loObjectReadReader.read(this.decodeBase64ToStream(message));
		}
		catch(Exception e){
			return null;
		}
	}

	
	public boolean writeObject(Object obj, OutputStream os){
		try{
			ObjectXmlWriter loObjectWriter = new ObjectXmlWriter();
			String lcObjectContent = loObjectWriter.toXml(obj);		
			BASE64Encoder loBase64 = new BASE64Encoder();
			
			// The XML is turned into bytes with the platform default charset and encoded without
			// normalizeBytes, so this output can differ from writeBase64's for the same object.
			loBase64.encode(lcObjectContent.getBytes(), os);
			return true;
		}
		catch(Exception e){
			return false;
		}
	}
	
/**
 * 对象转为Base64字符串
 * @param obj
 * @return ： String
 */
	public String toBase64(Object obj){
		try{
			ObjectXmlWriter loObjectWriter = new ObjectXmlWriter();
			String lcObjectContent = loObjectWriter.toXml(obj);
			byte book[] = lcObjectContent.getBytes();
			book = TextFileUtil.normalizeBytes(book, book.length);
			BASE64Encoder loBase64 = new BASE64Encoder();			
			// On failure the result is an empty string, not null.
			return loBase64.encodeBuffer(book);
		}
		catch(Exception e){
			return "";
		}		
	}
	
	public boolean writeBase64(Object obj, OutputStream os){
		try{
			ObjectXmlWriter loObjectWriter = new ObjectXmlWriter();
			String lcObjectContent = loObjectWriter.toXml(obj);		
			byte book[] = lcObjectContent.getBytes();
			book = TextFileUtil.normalizeBytes(book, book.length);
			BASE64Encoder loBase64 = new BASE64Encoder();
			
			// The stream is neither flushed nor closed here, so the caller still owns it.
			loBase64.encode(book, os);
			return true;
		}
		catch(Exception e){
			return false;
		}
	}
	
	public Object readObject(InputStream is , String basePackage){
		try{
			XmlObjectReader loObjectReadReader = new XmlObjectReader();
			loObjectReadReader.setBasePackage(basePackage);
			// decodeBase64Stream closes the given stream after reading it fully.
			return loObjectReadReader.read(this.decodeBase64Stream(is));
		}
		catch(Exception e){
			return null;
		}
	}
	
/**
 * 
 * @param is ：对象描述的输入流（未经Base64编码）
 * @param basePackage
 * @return ： 对象
 */
	public Object readObjectFromStream(InputStream is , String basePackage){
		try{
			XmlObjectReader loObjectReadReader = new XmlObjectReader();
			loObjectReadReader.setBasePackage(basePackage);
			// The stream is parsed as plain XML with no Base64 decoding, and it is left open.
			return loObjectReadReader.read(is);
		}
		catch(Exception e){
			return null;
		}
	}
	
/**
 * 
 * @param base64encoded ： Base64字符串
 * @return： 还原后的InputStream
 */
	private InputStream decodeBase64ToStreamAndUnpack(String base64encoded){
		try{
			BASE64Decoder loDecoder = new BASE64Decoder();
			byte book[] = loDecoder.decodeBuffer(base64encoded);			
			// Normalizing after decoding mirrors the normalizeBytes step that toBase64 and
			// writeBase64 apply before encoding.
			book = TextFileUtil.normalizeBytes(book, book.length);			
			return new ByteArrayInputStream(book);
		}
		catch(Exception e){
			return null;
		}
	}
	
	private InputStream decodeBase64Stream(InputStream is){
		try{
			BASE64Decoder loDecoder = new BASE64Decoder();
			byte book[] = loDecoder.decodeBuffer(is);
			// The close only runs when decoding succeeds; if decodeBuffer throws, the stream stays
			// open and null is returned.
			is.close();			
			return new ByteArrayInputStream(TextFileUtil.normalizeBytes(book, book.length));
		}
		catch(Exception e){
			return null;
		}
	}
	
	/**
	 * Base64字符串转InputStream
	 * @param base64encoded
	 * @return
	 */
	private InputStream decodeBase64ToStream(String base64encoded){
		try{
			BASE64Decoder loDecoder = new BASE64Decoder();
			byte book[] = loDecoder.decodeBuffer(base64encoded);
	
			return new ByteArrayInputStream(book);
		}
		catch(Exception e){
			return null;
		}
	}
	
	private InputStream openFileStream(File file){
        try{
            FileInputStream loFileInputStream = new FileInputStream(file);
			// On success, decodeBase64Stream closes this FileInputStream.
			return this.decodeBase64Stream(loFileInputStream);	
        }
		catch(Exception e){
			return null;
        }
	}
	
}
