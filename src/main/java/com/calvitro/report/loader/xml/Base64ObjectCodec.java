package com.calvitro.report.loader.xml;

import com.calvitro.codec.transform.TextUtil;
import com.calvitro.codec.serial.BeanLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base64 codec for objects serialized to XML.
 * <p>
 * Flow: serialize to XML string -> get bytes -> transform with key -> Base64 encode.
 * Decode reverses: Base64 decode -> transform with same key -> deserialize XML.
 */
public class Base64ObjectCodec {

	public Base64ObjectCodec() {
		super();
	}

	/** Read from a Base64-encoded file (with key transform). */
	public Object readFile(File aFile, String aPackageName) {
		Object result = null;
		try {
			BeanLoader bl = new BeanLoader();
			bl.setPackageName(aPackageName);
			// Any failure in opening, decoding or loading is swallowed, so null means either no
			// object or an error.
			result = bl.load(openTransformedFile(aFile));
		} catch (Exception e) {
		}
		return result;
	}//readFile

	/** Read from a Base64-encoded XML string (with key transform). */
	public Object readBase64(String aXml, String aPackageName) {
		Object result = null;
		try {
			BeanLoader bl = new BeanLoader();
			bl.setPackageName(aPackageName);
			result = bl.load(decodeTransformedBase64(aXml));
		} catch (Exception e) {
		}
		return result;
	}//readBase64

	/** Decode a Base64 string to an InputStream (no key transform). */
	private InputStream decodeBase64Stream(String aBase64) {
		try {
			sun.misc.BASE64Decoder base64Decoder = new sun.misc.BASE64Decoder();
			byte decodedbytes[] = base64Decoder.decodeBuffer(aBase64);
			return new ByteArrayInputStream(decodedbytes);
		} catch (Exception e) {
		}
		return null;
	}//decodeBase64Stream

	/** Read from a Base64-encoded XML string (plain, no key transform). Returns null for null input. */
	public Object readBase64OrNull(String aXml, String aPackageName) {
		// Null input returns at once. Every other failure still ends as a null result.
		if (aXml == null) return null;
		Object result = null;
		try {
			BeanLoader bl = new BeanLoader();
			bl.setPackageName(aPackageName);
			result = bl.load(decodeBase64Stream(aXml));
		} catch (Exception e) {
		}
		return result;
	}//readBase64OrNull

	/** Serialize to XML, Base64 encode, and write to output stream (plain, no key transform). */
	public boolean writeBase64(Object anObject, OutputStream aOutputstream) {
		try {
			com.calvitro.codec.serial.XmlSerializer ser = new com.calvitro.codec.serial.XmlSerializer();
			String xmlString = ser.toXml(anObject);
			sun.misc.BASE64Encoder encoder = new sun.misc.BASE64Encoder();
			// The output has no key transform, so readStream cannot read it back. It pairs with
			// readBase64OrNull.
			encoder.encode(xmlString.getBytes(), aOutputstream);
			return true;
		} catch (Exception e) {
		}
		return false;
	}//writeBase64

	/** Serialize object to a Base64 string (with key transform). */
	public String toBase64String(Object anObject) {
		try {
			com.calvitro.codec.serial.XmlSerializer ser = new com.calvitro.codec.serial.XmlSerializer();
			String xmlString = ser.toXml(anObject);
			byte[] bytes = xmlString.getBytes();
			// The transform runs on the raw XML bytes before Base64, so the encoded text stays
			// printable. The bytes come from the platform default charset, so reader and writer
			// must share that charset.
			bytes = TextUtil.xorWithKey(bytes, bytes.length);
			sun.misc.BASE64Encoder encoder = new sun.misc.BASE64Encoder();
			return encoder.encodeBuffer(bytes);
		} catch (Exception e) {
		}
		// Failure yields an empty string, not null.
		return "";
	}//toBase64String

	/** Serialize, Base64 encode, and write to output stream (with key transform). */
	public boolean writeTransformedBase64(Object anObject, OutputStream aOutputstream) {
		try {
			com.calvitro.codec.serial.XmlSerializer ser = new com.calvitro.codec.serial.XmlSerializer();
			String xmlString = ser.toXml(anObject);
			byte[] bytes = xmlString.getBytes();
			bytes = TextUtil.xorWithKey(bytes, bytes.length);
			sun.misc.BASE64Encoder encoder = new sun.misc.BASE64Encoder();
			encoder.encode(bytes, aOutputstream);
			return true;
		} catch (Exception e) {
		}
		return false;
	}//writeTransformedBase64

	/** Read from a Base64 stream with key transform. */
	public Object readStream(InputStream aInputstream, String aPackageName) {
		Object result = null;
		try {
			BeanLoader bl = new BeanLoader();
			bl.setPackageName(aPackageName);
			result = bl.load(transformStream(aInputstream));
		} catch (Exception e) {
		}
		return result;
	}//readStream

	/** Read directly from an XML stream, without decoding. */
	public Object readRawStream(InputStream aInputstream, String aPackageName) {
		Object result = null;
		try {
			BeanLoader bl = new BeanLoader();
			bl.setPackageName(aPackageName);
			// The stream must hold plain XML. Base64 or transformed input is not decoded here.
			result = bl.load(aInputstream);
		} catch (Exception e) {
		}
		return result;
	}//readRawStream

	/** Decode Base64 then apply the key transform back to a plain text stream. */
	private InputStream decodeTransformedBase64(String aBase64) {
		try {
			sun.misc.BASE64Decoder base64Decoder = new sun.misc.BASE64Decoder();
			byte decodedbytes[] = base64Decoder.decodeBuffer(aBase64);
			// Base64 is undone first and the key transform second, the reverse of the write order.
			// Strings from toBase64String decode only through this path, not through
			// readBase64OrNull.
			decodedbytes = TextUtil.xorWithKey(decodedbytes, decodedbytes.length);
			return new ByteArrayInputStream(decodedbytes);
		} catch (Exception e) {
		}
		return null;
	}//decodeTransformedBase64

	/** Base64 decode stream, then apply the key transform to get plain text. */
	private InputStream transformStream(InputStream aInputstream) {
		try {
			sun.misc.BASE64Decoder base64Decoder = new sun.misc.BASE64Decoder();
			byte decodedbytes[] = base64Decoder.decodeBuffer(aInputstream);
			// This closes the stream the caller passed in, so readStream and readFile always leave
			// it closed when decoding succeeds. The whole input is held in memory.
			aInputstream.close();
			// The transform length is the full decoded length, so every byte is covered.
			ByteArrayInputStream bais = new ByteArrayInputStream(TextUtil.xorWithKey(decodedbytes, decodedbytes.length));
			return bais;
		} catch (Exception e) {
		}
		return null;
	}//transformStream

	/** Open a file and apply Base64-decode + key transform. */
	private InputStream openTransformedFile(File aFile) {
		try {
			FileInputStream fis = new FileInputStream(aFile);
			return transformStream(fis);
		} catch (Exception e) {
		}
		return null;
	}//openTransformedFile
} // end class Base64ObjectCodec
