/*
 * Turns objects into XML text through XmlObjectWriter, scrambles the bytes with TextUtil.xorBytes
 * and base64-encodes them, and reads them back by the reverse steps: base64 decode, xorBytes, then
 * XmlObjectReader with a package name set before reading. The file, string and stream readers
 * differ only in where the base64 text comes from, while readRawObject skips both decoding steps.
 * Each method catches Exception and turns it into null, an empty string or false, so callers must
 * check those values instead of expecting exceptions.
 */
package com.calvitro.app.util.xml;

import com.calvitro.report.config.TextUtil;
import com.calvitro.app.util.text.XmlObjectReader;
import com.calvitro.app.util.text.XmlObjectWriter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

/**
 * Decode/encode an object in xml format scrambled with XOR and base64.
 *
 * @see TextUtil
 */
public class ObjectCodec
{
    //~ Methods --------------------------------------------------------------------------------

    /**
     * Read from a base64 encoded file.
     */
    public Object readObject(File file, String packName)
    {
        XmlObjectReader tp = null;
        Object          res;

        try
        {
            tp = new XmlObjectReader();
            tp.setPackageName(packName);
            // The file is opened and decoded inside this try, so a missing file or bad base64
            // content also ends as a null result.
            res = tp.read(openBase64File(file));
        }
        catch (Exception e)
        {
            return null;
        }

        return res;
    }

    /** Read from a base64 encoded string. */
    public Object readObject(String content, String packName)
    {
        XmlObjectReader tp = null;
        Object          res;

        try
        {
            tp = new XmlObjectReader();
            tp.setPackageName(packName);
            // If the content fails base64 decoding, the helper returns null and that null is
            // handed to read; any exception raised from there makes this method return null.
            res = tp.read(decodeBase64Stream(content));
        }
        catch (Exception e)
        {
            return null;
        }

        return res;
    }

    /** Encode an object to a base64 string; empty on failure. */
    public String encodeToString(Object root)
    {
        XmlObjectWriter tp     = null;
        // Starts empty, so a failure in writing, scrambling or encoding returns an empty string
        // rather than null.
        String          result = "";

        try
        {
            tp = new XmlObjectWriter();

            String   r  = tp.write(root);
            // getBytes without a charset uses the JVM's default encoding, so the scrambled bytes
            // depend on that setting.
            byte[] b  = r.getBytes();
            // Scrambles the whole array, b.length bytes; the same xorBytes call is applied after
            // base64 decoding on the read side.
            byte[] b2 = TextUtil.xorBytes(b, b.length);
            BASE64Encoder      enc = new BASE64Encoder();

            result = enc.encodeBuffer(b2);
        }
        catch (Exception e)
        {
        }

        return result;
    }

    /**
     * Write object to a stream with base64 encoding.
     */
    public boolean encodeToStream(Object root, OutputStream ops)
    {
        XmlObjectWriter tp = null;

        try
        {
            tp = new XmlObjectWriter();

            String   r  = tp.write(root);
            byte[] b  = r.getBytes();
            byte[] b2 = TextUtil.xorBytes(b, b.length);
            BASE64Encoder      enc = new BASE64Encoder();

            // This method does not close ops; the caller keeps ownership of the stream.
            enc.encode(b2, ops);
        }
        catch (Exception e)
        {
            return false;
        }

        return true;
    }

    /**
     * Read from a base64 encoded stream.
     */
    public Object readObject(InputStream ips, String packName)
    {
        XmlObjectReader tp = null;
        Object          res;

        try
        {
            tp = new XmlObjectReader();
            tp.setPackageName(packName);
            res = tp.read(decodeBase64Stream(ips));
        }
        catch (Exception e)
        {
            return null;
        }

        return res;
    }

    /**
     * Read from a plain stream without base64 decoding.
     */
    public Object readRawObject(InputStream ips, String packName)
    {
        XmlObjectReader tp = null;
        Object          res;

        try
        {
            tp = new XmlObjectReader();
            tp.setPackageName(packName);
            // The stream goes to the reader as is, with no base64 or XOR step, so it must already
            // hold plain XML.
            res = tp.read(ips);
        }
        catch (Exception e)
        {
            return null;
        }

        return res;
    }

    /**
     * Base64 decodes and unscrambles a string; null on failure.
     */
    private InputStream decodeBase64Stream(String base64str)
    {
        try
        {
            BASE64Decoder  dec  = new BASE64Decoder();
            // The whole string is decoded into memory before the bytes are unscrambled.
            byte[]      ba   = dec.decodeBuffer(base64str);
            byte[]      ba2  = TextUtil.xorBytes(ba, ba.length);
            ByteArrayInputStream byteIn = new ByteArrayInputStream(ba2);

            return byteIn;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** Base64 decodes and unscrambles a stream, closing it; null on failure. */
    private InputStream decodeBase64Stream(InputStream base64Stream)
    {
        try
        {
            BASE64Decoder  dec  = new BASE64Decoder();
            byte[]      ba   = dec.decodeBuffer(base64Stream);

            // Closed here once fully read, so a stream passed to readObject cannot be reused
            // afterwards; openBase64File relies on this close to release its file.
            base64Stream.close();

            byte[]            bytes  = TextUtil.xorBytes(ba, ba.length);
            ByteArrayInputStream byteIn = new ByteArrayInputStream(bytes);

            return byteIn;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Opens the file and passes it to decodeBase64Stream, which closes it; a file that cannot be
     * opened yields null.
     */
    private InputStream openBase64File(File file)
    {
        try
        {
            FileInputStream ips = new FileInputStream(file);

            return decodeBase64Stream(ips);
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
