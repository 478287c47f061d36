/*
 * Converts objects to and from XML text, which BeanXmlSerializer writes and XmlObjectBuilder
 * parses back, optionally wrapped in base64 and optionally passed through TextUtil.xorBytes. Each
 * writer has a matching reader: writeObjectBase64 pairs with readBase64Object,
 * objectToCompressedBase64 with readObjectFromBase64, and writeCompressedBase64Object with
 * readObjectFromStream or readObjectFromFile, while readPlainObjectFromStream takes unencoded XML.
 * The private helpers undo the layers in reverse order, base64 decoding first and xorBytes second,
 * and hand a byte stream to the builder. No compression takes place in any of these paths. Every
 * public method catches all exceptions and reports failure as null, false or an empty string
 * rather than throwing.
 */
package com.calvitro.codec.io.cache;

import com.calvitro.codec.io.support.XmlObjectBuilder;
import com.calvitro.codec.io.support.BeanXmlSerializer;
import com.calvitro.codec.util.TextUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

/**
 * 对象缓存到文件的编码器
 *
 */
public class ObjectCodec
{
    /**
     * 从文件中读取对象
     *
     * @param fin      文件
     * @param encoding 对象所属包的名称
     * @return 读出的对象
     */
    public Object readObjectFromFile(File fin, String encoding)
    {
        try
        {
            XmlObjectBuilder builder = new XmlObjectBuilder();
            builder.setBasePackage(encoding);
            // The encoding argument is used only as the builder's base package; if the file cannot
            // be opened or decoded, the helper yields null and that null is handed to build.
            return builder.build(fileToInflatedStream(fin));
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * 读出加密后BASE64编码的对象
     *
     * @param encodeXml base64编码后的XML串
     * @param encoding  对象所属包的名称
     * @return 读取得到的对象
     */
    public Object readObjectFromBase64(String encodeXml, String encoding)
    {
        try
        {
            XmlObjectBuilder builder = new XmlObjectBuilder();
            builder.setBasePackage(encoding);
            // Expects text in the objectToCompressedBase64 format: base64 is removed first, then
            // xorBytes is applied, the reverse of the write order.
            return builder.build(base64ToInflatedStream(encodeXml));
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * 将BASE64编码流转换为输入流
     *
     * @param encodeXml base64编码的字符串
     * @return 还原后的数据流
     */
    private InputStream base64ToStream(String encodeXml)
    {
        try
        {
            BASE64Decoder decoder = new BASE64Decoder();
            byte[] xmlBytes = decoder.decodeBuffer(encodeXml);
            return new ByteArrayInputStream(xmlBytes);
        }
        catch (Exception ex)
        {
            // Any decoding error becomes null, which readBase64Object then passes to build.
            return null;
        }
    }

    public Object readBase64Object(String encodeString, String encoding)
    {
        // A null input returns null early; the other readers have no such check.
        if (encodeString == null)
        {
            return null;
        }
        try
        {
            XmlObjectBuilder builder = new XmlObjectBuilder();
            builder.setBasePackage(encoding);
            // Uses base64ToStream, which skips xorBytes, so this reads only the output of
            // writeObjectBase64.
            return builder.build(base64ToStream(encodeString));
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * 写出base64编码的对象
     *
     * @param ooses 输出流
     * @return 序列化对象是否成功
     */
    public boolean writeObjectBase64(Object obj, OutputStream ooses)
    {
        try
        {
            BeanXmlSerializer bos = new BeanXmlSerializer();
            String xml = bos.toXmlString(obj);
            BASE64Encoder encoder = new BASE64Encoder();
            // getBytes uses the platform default charset, so the reader must run with the same
            // charset for non-ASCII text to come back intact.
            encoder.encode(xml.getBytes(), ooses);
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * 将对象加密后编码为BASE64字符串
     *
     * @param obj 写出对象
     * @return 编码后的字符串
     */
    public String objectToCompressedBase64(Object obj)
    {
        try
        {
            BeanXmlSerializer bos = new BeanXmlSerializer();
            String xml = bos.toXmlString(obj);
            byte[] xmlBytes = xml.getBytes();
            // The whole serialized byte array is passed through xorBytes before encoding; the
            // readers apply the same call after base64 decoding.
            byte[] byteResult = TextUtil.xorBytes(xmlBytes, xmlBytes.length);
            BASE64Encoder encoder = new BASE64Encoder();
            return encoder.encodeBuffer(byteResult);
        }
        catch (Exception ex)
        {
            // Failure gives an empty string, not null, so callers must test for emptiness.
            return "";
        }
    }

    /**
     * 保存加密后的对象
     *
     * @param obj  写出的对象
     * @param ooses 输出流
     * @return 保存是否成功
     */
    public boolean writeCompressedBase64Object(Object obj, OutputStream ooses)
    {
        try
        {
            BeanXmlSerializer bos = new BeanXmlSerializer();
            String str = bos.toXmlString(obj);
            byte[] xmlBytes = str.getBytes();
            byte[] byteResult = TextUtil.xorBytes(xmlBytes, xmlBytes.length);
            BASE64Encoder encoder = new BASE64Encoder();
            // Applies the same layers as objectToCompressedBase64 but writes straight to the
            // caller's stream, which is left open.
            encoder.encode(byteResult, ooses);
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }

    }

    /**
     * 从加密编码的流中读取对象
     *
     * @param stream 输入流
     * @param encoding 对象所属包的名称
     * @return 读取得到的对象
     */
    public Object readObjectFromStream(InputStream stream, String encoding)
    {
        try
        {
            XmlObjectBuilder builder = new XmlObjectBuilder();
            builder.setBasePackage(encoding);
            return builder.build(streamToInflatedStream(stream));
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    public Object readPlainObjectFromStream(InputStream inputStream, String encoding)
    {
        try
        {
            XmlObjectBuilder builder = new XmlObjectBuilder();
            builder.setBasePackage(encoding);
            // The stream goes to the builder untouched, so it must hold raw XML, not base64.
            return builder.build(inputStream);
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * 将加密编码的串还原为输入流
     *
     * @param xml      BASE64编码的串
     * @return 还原后的输入流
     */
    private InputStream base64ToInflatedStream(String xml)
    {
        try
        {
            BASE64Decoder decoder = new BASE64Decoder();
            byte[] xmlBytes = decoder.decodeBuffer(xml);

            // 异或（解密）
            xmlBytes = TextUtil.xorBytes(xmlBytes, xmlBytes.length);

            InputStream in = new ByteArrayInputStream(xmlBytes);
            return in;
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * 从流中恢复保存的对象
     *
     * @param stream 输入流
     * @return 构造的输入流
     */
    private InputStream streamToInflatedStream(InputStream stream)
    {
        try
        {
            BASE64Decoder decoder = new BASE64Decoder();
            byte[] bytes = decoder.decodeBuffer(stream);
            // The caller's stream is closed here once it has been fully decoded, so it cannot be
            // reused afterwards.
            stream.close();
            return new ByteArrayInputStream(TextUtil.xorBytes(bytes, bytes.length));
        }
        catch (Exception ex)
        {
            return null;
        }

    }

    /**
     * 从文件中恢复保存的对象
     *
     * @param fin 文件
     * @return 构造的输入流
     */
    private InputStream fileToInflatedStream(File fin)
    {
        try
        {
            // This FileInputStream is closed inside streamToInflatedStream after decoding.
            FileInputStream in = new FileInputStream(fin);
            return streamToInflatedStream(in);

        }
        catch (Exception ex)
        {
            return null;
        }

    }
}
