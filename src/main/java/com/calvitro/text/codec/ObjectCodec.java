/*
 * Converts beans to and from XML text through BeanXmlWriter and XmlBeanReader, carrying that XML
 * as Base64, in most methods also passed through ConfigUtil.xorBytes. Each reader first sets the
 * package name on a new XmlBeanReader, then reads the XML from a stream that a private helper
 * builds from a file, string or stream. Nothing is thrown to callers: readers return null on
 * failure, stream writers return false and encodeToString returns an empty string.
 */
package com.calvitro.text.codec;

import com.calvitro.maxreports.mapping.data.BeanXmlWriter;
import com.calvitro.maxreports.mapping.data.XmlBeanReader;
import com.calvitro.report.io.ConfigUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

public class ObjectCodec {

    /**
     * The file must hold the Base64 text written by encodeToStream, because openFileStream decodes
     * it and applies xorBytes before parsing.
     */
    public Object readFromFile(File file, String pkg) {
        try {
            XmlBeanReader reader = new XmlBeanReader();
            reader.setPackageName(pkg);
            return reader.read(openFileStream(file));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Pairs with encodeToString, since decodeBase64Stream applies the same xorBytes call to the
     * decoded bytes.
     */
    public Object readFromString(String encoded, String pkg) {
        try {
            XmlBeanReader reader = new XmlBeanReader();
            reader.setPackageName(pkg);
            return reader.read(decodeBase64Stream(encoded));
        } catch (Exception e) {
            return null;
        }
    }

    // Plain Base64 decoding, without the XOR step.
    private InputStream decodeBase64ToStream(String encoded) {
        try {

            BASE64Decoder decoder = new BASE64Decoder();
            byte[] buffer = decoder.decodeBuffer(encoded);
            InputStream sis = new ByteArrayInputStream(buffer);
            return sis;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Pairs with writeEncodedToStream: neither method applies xorBytes, so their output does not
     * match the XOR-based methods. A null string returns null before any reader is made.
     */
    public Object readFromBase64(String encoded, String pkg) {
        if (encoded == null) {
            return null;
        }
        try {
            XmlBeanReader reader = new XmlBeanReader();
            reader.setPackageName(pkg);
            return reader.read(decodeBase64ToStream(encoded));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The XML bytes are taken in the platform default charset and Base64-written to os without the
     * XOR step. The stream is left open for the caller.
     */
    public boolean writeEncodedToStream(Object bean, OutputStream os) {
        try {
            BeanXmlWriter writer = new BeanXmlWriter();
            String xml = writer.toXmlString(bean);

            BASE64Encoder encoder = new BASE64Encoder();
            encoder.encode(xml.getBytes(), os);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public String encodeToString(Object bean) {
        try {
            BeanXmlWriter writer = new BeanXmlWriter();
            String xml = writer.toXmlString(bean);
            byte[] buffer = xml.getBytes();
            // Applies xorBytes to every byte of the XML, because the length passed is the whole
            // buffer.
            buffer = ConfigUtil.xorBytes(buffer, buffer.length);
            BASE64Encoder encoder = new BASE64Encoder();
            return encoder.encodeBuffer(buffer);
        } catch (Exception e) {
            return "";
        }
    }

    public boolean encodeToStream(Object bean, OutputStream os) {
        try {
            BeanXmlWriter writer = new BeanXmlWriter();
            String xml = writer.toXmlString(bean);
            byte[] buffer = xml.getBytes();
            buffer = ConfigUtil.xorBytes(buffer, buffer.length);
            BASE64Encoder encoder = new BASE64Encoder();
            encoder.encode(buffer, os);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The caller's stream is closed inside decodeStreamBase64 after it has been fully read.
     */
    public Object readFromStream(InputStream is, String pkg) {
        try {
            XmlBeanReader reader = new XmlBeanReader();
            reader.setPackageName(pkg);
            return reader.read(decodeStreamBase64(is));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The input must be plain XML with no Base64 or XOR step, and unlike readFromStream this
     * method leaves the stream open.
     */
    public Object readFromRawStream(InputStream is, String pkg) {
        try {
            XmlBeanReader reader = new XmlBeanReader();
            reader.setPackageName(pkg);
            return reader.read(is);
        } catch (Exception e) {
            return null;
        }
    }

    // Base64 decoding followed by the XOR step.
    private InputStream decodeBase64Stream(String encoded) {
        try {
            BASE64Decoder decoder = new BASE64Decoder();
            byte[] buffer = decoder.decodeBuffer(encoded);
            buffer = ConfigUtil.xorBytes(buffer, buffer.length);
            InputStream sis = new ByteArrayInputStream(buffer);
            return sis;
        } catch (Exception e) {
            return null;
        }
    }

    // Reads the whole stream, closes it, then Base64-decodes and XORs the content.
    private InputStream decodeStreamBase64(InputStream encodedIs) {
        try {
            BASE64Decoder decoder = new BASE64Decoder();
            byte[] buf = decoder.decodeBuffer(encodedIs);
            // The stream is closed only after decodeBuffer has consumed it all, so the parse runs
            // on the in-memory copy.
            encodedIs.close();

            ByteArrayInputStream bais = new ByteArrayInputStream(ConfigUtil.xorBytes(buf, buf.length));
            return bais;
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * The FileInputStream opened here is closed by decodeStreamBase64 once its content has been
     * decoded.
     */
    private InputStream openFileStream(File file) {
        try {
            FileInputStream fs = new FileInputStream(file);
            return decodeStreamBase64(fs);
        } catch (Exception e) {
            return null;
        }
    }


}
