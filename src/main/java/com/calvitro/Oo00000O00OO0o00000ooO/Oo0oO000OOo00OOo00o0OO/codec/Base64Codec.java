/*
 * Converts Java objects to and from Base64-encoded XML. Serializing writes the object as XML with
 * ObjectXmlWriter, takes the bytes, passes them through ByteTransform.copyBytes and Base64-encodes
 * them into a string or onto a stream. Deserializing runs the reverse: Base64 text, a Base64
 * stream or a Base64 file is decoded, passed through the same copyBytes call and wrapped in an
 * in-memory stream. That stream goes to an XmlObjectBuilder set to the package of the target
 * classes. Each public conversion method catches every exception and returns null, an empty string
 * or false instead.
 */
package com.calvitro.Oo00000O00OO0o00000ooO.Oo0oO000OOo00OOo00o0OO.codec;

import com.calvitro.engine.xml.binding.ObjectXmlWriter;
import com.calvitro.engine.xml.binding.XmlObjectBuilder;
import com.calvitro.maxreport.event.ByteTransform;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

/**
 * 与Base64对象流之间的编解码。<br>
 */
public class Base64Codec {

    public Base64Codec() {
    }

    /**
     * 反序列化Base64编码的文件。<br>
     * 
     * @param file File 要解析的Base64文件
     * @param packageName String 对象所属包的名称
     * @return Object 返回转换后的JAVA对象
     */
    public Object deserializeFile(File file, String packageName) {
        Object obj = null;
        try {
            XmlObjectBuilder ob = new XmlObjectBuilder();
            ob.setPackageName(packageName);

            // openFileStream already decodes the file's Base64 content, so the builder receives
            // plain XML bytes; if the file cannot be opened or decoded it receives null.
            obj = ob.parse(openFileStream(file));
        } catch (Exception e) {
            obj =  null;
        }
        return obj;
    }

    /**
     * 反序列化Base64编码字符串。<br>
     *
     * @param base64Text String Base64编码字符串
     * @param packageName String 对象所属包的名称
     * @return Object 返回转换后的JAVA对象
     */
    public Object deserializeString(String base64Text, 
            String packageName) {
        Object obj = null;
        try {
            XmlObjectBuilder ob = new XmlObjectBuilder();
            ob.setPackageName(packageName);

            obj = ob.parse(decodeBase64(base64Text));
        } catch (Exception e) {
            obj =  null;
        }
        return obj;
    }

    /**
     * 将一个JAVA对象转换成base64编码之后的字符串输出。<br>
     * 
     * @param obj Object 要转换的对象
     * @return String 返回Base64编码文本
     */
    public String serializeToString(Object obj) {
        String ret = "";
        try {
            ObjectXmlWriter oxw = new ObjectXmlWriter();
            String s = oxw.toXml(obj);
            // getBytes() uses the platform default charset, so the decoding side must run with a
            // compatible charset for non-ASCII XML to come back intact.
            byte[] bs = s.getBytes();
            byte[] data = ByteTransform.copyBytes(bs, bs.length);
            
            BASE64Encoder enc = new BASE64Encoder();
            ret = enc.encodeBuffer(data);
        } catch (Exception ex) {
            ret = "";
        }

        return ret;
    }
    
     /**
     * 序列化对象到一个流中。<br>
     * 
     * @param obj Object 要转换的对象
     * @param out OutputStream 
     * @return boolean 
     */
    public boolean serializeToStream(Object obj, OutputStream out) {
		try {
			ObjectXmlWriter oxw = new ObjectXmlWriter();
			String s = oxw.toXml(obj);
			byte[] bs = s.getBytes();
			byte[] data = ByteTransform.copyBytes(bs, bs.length);

			BASE64Encoder enc = new BASE64Encoder();
			// Writes straight to the caller's stream; this method does not close out, so the
			// caller keeps ownership of it.
			enc.encode(data, out);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

    /**
     * 反序列化一个base64编码的流。<br>
     * 
     * @param in InputStream 要解析的Base64流
     * @param packageName String 对象所属包的名称
     * @return Object 返回转换后的JAVA对象
     */
    public Object deserializeBase64Stream(InputStream in, String packageName) {
        Object obj = null;
        try {
            XmlObjectBuilder ob = new XmlObjectBuilder();
            ob.setPackageName(packageName);

            obj = ob.parse(decodeBase64Stream(in));
        } catch (Exception e) {
            obj =  null;
        }
        return obj;
    }
    
    /**
     * 反序列化一个base64解码后的流。<br>
     * 
     * @param in InputStream 要解析的XML流
     * @param packageName String 对象所属包的名称
     * @return Object 返回转换后的JAVA对象
     */
    public Object deserializeStream(InputStream in, String packageName) {
        Object obj = null;
        try {
            XmlObjectBuilder ob = new XmlObjectBuilder();
            ob.setPackageName(packageName);

            // Unlike the other deserialize methods, the stream is parsed as-is, with no Base64
            // decoding and no copyBytes step, so it must already hold plain XML.
            obj = ob.parse(in);
        } catch (Exception e) {
            obj =  null;
        }
        return obj;
    }

    // Base64文本解码
    private InputStream decodeBase64(String base64Text) {
        try{
	    BASE64Decoder enc = new BASE64Decoder();
	    byte[] bs = enc.decodeBuffer(base64Text);
                // Mirrors the serialize methods, which run the same ByteTransform.copyBytes call
                // on the XML bytes before encoding.
                bs = ByteTransform.copyBytes(bs, bs.length);
                return new ByteArrayInputStream(bs);
        }catch(Exception e){
        }
        // Reached only when decoding throws; the caller then passes null to the parser, and its
        // catch turns any resulting exception into a null result.
        return null;
    }
    
    // Base64流解码
    private InputStream decodeBase64Stream(InputStream in) {
        try{
            BASE64Decoder enc = new BASE64Decoder();
            byte[] bs = enc.decodeBuffer(in);
            // Closes the caller's stream once decodeBuffer has read it to the end, so the stream
            // cannot be reused afterwards.
            in.close();
            return new ByteArrayInputStream(ByteTransform.copyBytes(bs, bs.length));
        }catch(Exception e){
        }
        return null;
    }
    
    // 打开文件输入流
    private InputStream openFileStream(File f) {
        try{
            FileInputStream in = new FileInputStream(f);
            return decodeBase64Stream(in);
        }catch(Exception e){
        }
        return null;
    }
}
