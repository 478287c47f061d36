package com.calvitro.objects.codec;

import com.calvitro.maxreports.scheduler.TextUtil;
import com.calvitro.report.xml.util.XmlBeanSerializer;
import com.calvitro.report.xml.util.XmlObjectReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

/**
 * Liest und schreibt Objekte als verschlüsseltes, BASE64-kodiertes XML.
 */
public class SecureObjectCodec {

  /**
   * Liest ein Objekt aus einer Datei.
   * 
   * @param aScheduleFile Datei (BASE64-kodiert).
   * @param aPackage Paket-Präfix für den Reader.
   * 
   * @return Instanz oder <code>null</code>.
   */
  public Object loadFromFile(File aScheduleFile, String aPackage) {

    Object theSchedule = null;

    try {

      XmlObjectReader theScheduleReader = new XmlObjectReader();

      theScheduleReader.setPackagePrefix(aPackage);

      // Any failure while opening, decoding or reading leaves theSchedule null.
      theSchedule = theScheduleReader.read(openDecodedFile(aScheduleFile));
    }
    catch (Exception ex) {
    }

    return theSchedule;
  }

  /**
   * Liest ein Objekt aus einer BASE64-String Darstellung.
   * 
   * @param aScheduleString BASE64-String
   * @param aPackage Paket-Präfix für den Reader.
   * 
   * @return Instanz oder <code>null</code>.
   */
  public Object loadFromString(String aScheduleString, String aPackage) {

    Object theSchedule = null;

    try {

      XmlObjectReader theScheduleReader = new XmlObjectReader();

      theScheduleReader.setPackagePrefix(aPackage);

      theSchedule = theScheduleReader.read(decodeToStream(aScheduleString));
    }
    catch (Exception ex) {
    }

    return theSchedule;
  }

  /**
   * Liefert ein Objekt als BASE64-verschlüsselten String.
   * 
   * @param aObject Instanz
   * 
   * @return BASE64-verschl.-String, leer bei Fehler.
   */
  public String saveToString(Object aObject) {

    // An empty result marks failure, and no data is written.
    String theBase64Encoded = "";

    try {
      // Objekt wird zu 'xml' serialisiert:
      XmlBeanSerializer serializer = new XmlBeanSerializer();

      String theXmlString = serializer.toXmlString(aObject);

      // The bytes are passed through xorBytes before BASE64; decodeToStream and decodeStream apply
      // the same call after decoding, so both directions must change together.
      byte[] theEncryptedXML = TextUtil.xorBytes(theXmlString.getBytes(),
          theXmlString.getBytes().length);

      BASE64Encoder base64Encoder = new BASE64Encoder();

      // encodeBuffer breaks the output into lines with a trailing line break; decodeBuffer on the
      // load side accepts this form.
      theBase64Encoded = base64Encoder.encodeBuffer(theEncryptedXML);
    }
    catch (Exception ex) {
    }

    return theBase64Encoded;
  }

  /**
   * Speichert das Objekt in einem Stream.
   * 
   * @param aObject Instanz
   * @param aOs Ziel-Stream
   * 
   * @return true -> Alles ok, false sonst.
   */
  public boolean saveToStream(Object aObject, OutputStream aOs) {

    boolean ok = false;

    try {
      // Objekt wird zu 'xml' serialisiert:
      XmlBeanSerializer serializer = new XmlBeanSerializer();

      String theXmlString = serializer.toXmlString(aObject);

      // Same transform as saveToString, so output from either save method loads with
      // loadFromString or loadFromStream.
      byte[] theEncryptedXML = TextUtil.xorBytes(theXmlString.getBytes(),
          theXmlString.getBytes().length);

      BASE64Encoder base64Encoder = new BASE64Encoder();

      base64Encoder.encode(theEncryptedXML, aOs);
      // Only set after encode returns, so false means the stream may hold a partial write.
      ok = true;
    }
    catch (Exception ex) {
    }

    return ok;
  }

  /**
   * Liest ein Objekt aus einem BASE64-kodierten Stream.
   * 
   * @param aIs InputStream
   * @param aPackage Paket-Präfix für den Reader.
   * 
   * @return Instanz oder <code>null</code>.
   */
  public Object loadFromStream(InputStream aIs, String aPackage) {

    Object theSchedule = null;

    try {

      XmlObjectReader theScheduleReader = new XmlObjectReader();

      theScheduleReader.setPackagePrefix(aPackage);

      theSchedule = theScheduleReader.read(decodeStream(aIs));
    }
    catch (Exception ex) {
    }

    return theSchedule;
  }
  
  /**
   * Decodes a string to a stream.
   * 
   * @param aBase64String String (base64 encoded)
   * 
   * @return Stream or <code>null</code>.
   */
  private InputStream decodeToStream(String aBase64String) {

    try {

      BASE64Decoder base64Decoder = new BASE64Decoder();

      byte[] theBuffer = base64Decoder.decodeBuffer(aBase64String);

      // Undoes the xorBytes step of the save methods on the decoded bytes.
      theBuffer = TextUtil.xorBytes(theBuffer, theBuffer.length);

      return new ByteArrayInputStream(theBuffer);
    }
    catch (Exception ex) {
    }

    return null;
  }

  /**
   * Dekodiert einen Stream und schließt ihn.
   * 
   * @param aIs InputStream (BASE64-kodiert)
   * 
   * @return Stream für den Inhalt oder <code>null</code>.
   */
  private InputStream decodeStream(InputStream aIs) {

    try {

      BASE64Decoder base64Decoder = new BASE64Decoder();

      byte[] b = base64Decoder.decodeBuffer(aIs);

      // The caller's stream is closed here after it has been fully read, so it cannot be reused
      // after loadFromStream.
      aIs.close();

      return new ByteArrayInputStream(TextUtil.xorBytes(b, b.length));
    }
    catch (Exception ex) {
    }

    return null;
  }

  /**
   * Decodes a file.
   * 
   * @param aFile File (base64 encoded)
   * 
   * @return Stream for content or <code>null</code>.
   */
  private InputStream openDecodedFile(File aFile) {

    try {
      // A missing or unreadable file gives null here instead of an exception.
      return decodeStream(new FileInputStream(aFile));
    }
    catch (Exception ex) {
    }

    return null;
  }
}
