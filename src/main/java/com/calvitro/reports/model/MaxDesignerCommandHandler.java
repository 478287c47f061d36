/*
 * Wraps a command object that is decoded from a received byte payload and exposes its result flag,
 * message and typed parameters. It also keeps a map of named binary attachments, held in memory as
 * Base64 text. On receive, loadRecieveCommandData takes the bytes before the first '@' as the
 * command text, initCommand decodes it, and readDataEntries parses the trailing
 * @[<Data=name>$...]@ blocks into the map. On send, resultCommandData writes the command back and
 * appends each map entry in the same framing. Attachment names are lowercased on every insert and
 * lookup.
 */
package com.calvitro.reports.model;

import com.calvitro.codec.transform.ZipExtractor;
import com.calvitro.report.loader.xml.Base64ObjectCodec;
import com.calvitro.engine.control.autoclass.CommandParamType;
import com.calvitro.engine.control.autoclass.CommandParamTypeImpl;
import com.calvitro.engine.control.autoclass.MaxTrsCommandImpl;
import com.calvitro.report.ReportCommand;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

public class MaxDesignerCommandHandler implements ReportCommand {


  /**
   * Stays null until initCommand succeeds; the command getters and setters throw while it is null.
   */
  private MaxTrsCommandImpl command = null;
  /**
   * Holds the Base64 command text, the bytes before the first '@'; its length is later used to
   * move the stream back to that '@'.
   */
  private StringBuffer receiveBuffer = null;
  /**
   * Holds the whole received payload and serves as the shared read cursor for readChar,
   * readDataName and readDataEntries.
   */
  private ByteArrayInputStream receiveStream = null;

  /**
   * Maps each lowercased name to a buffer holding Base64 text rather than raw bytes; getFileData
   * decodes on each call.
   */
  private HashMap fileDataMap = new HashMap();

  public String getCommand() throws Exception {
    if (command == null) {
      throw new Exception("max designer command error,no command");
    }
    return command.getCommand();
  }

  public void setCommand(String value) throws Exception {
    if (command == null) {
      throw new Exception("max designer command error,no command");
    }
    command.setCommand(value);
  }

  public boolean getCommandResult() throws Exception {
    if (command == null) {
      throw new Exception("max designer command error,no command");
    }
    return command.getCommandResult();
  }

  public void setCommandResult(boolean result) throws Exception {
    if (command == null) {
      throw new Exception("max designer command error,no command");
    }
    command.setCommandResult(result);
  }

  public String getCommandMessage() throws Exception {
    if (command == null) {
      throw new Exception("max designer command error,no command");
    }

    // Only message slot 1 is used; its text is stored Base64-encoded and is decoded with the
    // platform default charset.
    BASE64Decoder decoder = new BASE64Decoder();
    String text = command.getCommandMessage(1).get_CommandMessageText();
    text = new String(decoder.decodeBuffer(text));

    return text;

  }

  public void setCommandMessage(boolean needShow, String value) throws Exception {
    if (command == null) {
      throw new Exception("max designer command error,no command");
    }
    if (value == null) {
      value = "";
    }
    BASE64Encoder encoder = new BASE64Encoder();

    String text = encoder.encodeBuffer(value.getBytes());

    command.getCommandMessage(1).set_CommandMessageText(text);
    command.getCommandMessage(1).setNeedShow(needShow);
  }

  public void addFileData(String name, String fileName) throws Exception {
    if (name == null) {
      return;
    }
    // Lowercasing makes "Report.zip" and "report.zip" the same entry, so a later add replaces an
    // earlier one.
    name = name.toLowerCase();

    FileInputStream stream = new FileInputStream(fileName);

    addFileData(name, stream);


  }

  public void addFileData(String name, InputStream stream) throws Exception {

    if (name == null) {
      return;
    }
    name = name.toLowerCase();

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    BASE64Encoder encoder = new BASE64Encoder();

    // The stream's content is Base64-encoded, so the map holds the same text form that
    // readDataEntries stores from a received payload.
    encoder.encode(stream, bytes);

    fileDataMap.put(name, bytes);

  }

  public ByteArrayOutputStream getFileData(String name) throws Exception {
    // A null name returns null, while an unknown name throws below.
    if (name == null) {
      return null;
    }
    name = name.toLowerCase();

    ByteArrayOutputStream out = new ByteArrayOutputStream();

    ByteArrayOutputStream bytes = (ByteArrayOutputStream) this.fileDataMap.get(name);

    if (bytes == null) {
      throw new Exception("can not fina file data:" + name);
    }

    // Decoding into a fresh buffer leaves the stored text unchanged, and each call returns its own
    // copy.
    ByteArrayInputStream encodedIn = new ByteArrayInputStream(bytes.toByteArray());
    BASE64Decoder decoder = new BASE64Decoder();
    decoder.decodeBuffer(encodedIn, out);

    return out;
  }

  public void unZipFileData(String name, String targetDir) throws Exception {

    // Throws when the name has no entry; the decoded bytes are read as a zip archive and extracted
    // under targetDir.
    ByteArrayOutputStream fileData = this.getFileData(name);

    ZipExtractor extractor = new ZipExtractor(targetDir);

    ByteArrayInputStream zipIn = new ByteArrayInputStream(fileData.toByteArray());

    extractor.extractZipStream(zipIn);

  }

  public void addFileData(String name, byte[] data) throws Exception {
    if (name == null) {
      return;
    }
    name = name.toLowerCase();

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    BASE64Encoder encoder = new BASE64Encoder();

    encoder.encode(data, bytes);

    fileDataMap.put(name, bytes);


  }

  private CommandParamType findCommandParam(String paramName) throws Exception {
    if (paramName == null) {
      return null;
    }
    if (command == null) {
      throw new Exception("max designer command error,no command");
    }

    // Parameter indices are 1-based and run from 1 to the count inclusive; names match ignoring
    // case, and the first match wins.
    for (int i = 1; i <= command.getCommandParams(1).get_$CommandParamCount(); i++) {
      String name = command.getCommandParams(1).getCommandParam(i).getParamName();
      if (name.equalsIgnoreCase(paramName)) {
        return (command.getCommandParams(1).getCommandParam(i));
      }
    }
    return null;
  }

  public Object getCommandParamValue(String paramName) throws Exception {
    CommandParamType param = findCommandParam(paramName);
    if (param == null) {
      throw new Exception("no param:" + paramName);
    }
    String text = param.get_CommandParamText();
    int type = param.getParamType();
    // Type 2 is parsed with Integer.valueOf, so its text must fit the int range, and type 3 gives
    // false for any text other than "true" ignoring case; every other type comes back as the raw
    // String.
    if (type == 2) {
      return (Integer.valueOf(text));
    }
    if (type == 3) {
      return (Boolean.valueOf(text));
    }

    return (text);
  }

  public void setCommandParamValue(String paramName, Object value) throws Exception {
    if (paramName == null) {
      return;
    }
    if (value == null) {
      return;
    }


    // A name not yet present gets a new parameter appended to list 1, which the branches below
    // then fill in.
    CommandParamType param = findCommandParam(paramName);
    if (param == null) {
      param = new CommandParamTypeImpl();
      command.getCommandParams(1).setCommandParam(param);

    }

    // Dispatches on the runtime class: String becomes type 1, Integer or Long becomes type 2 with
    // toString text, and Boolean becomes type 3.
    String className = value.getClass().getName();

    if (className.equals("java.lang.String")) {
      param.set_CommandParamText((String) value);
      param.setParamName(paramName);
      param.setParamType(1);
    } else if (className.equals("int") || className.equals("java.lang.Integer") || className.equals("long") || className.equals("java.lang.Long")) {
      param.set_CommandParamText(value.toString());
      param.setParamName(paramName);
      param.setParamType(2);
    } else if (className.equals("boolean") || className.equals("java.lang.Boolean")) {
      param.set_CommandParamText(((Boolean) value).toString());
      param.setParamName(paramName);
      param.setParamType(3);
    }

  }

  public void clearCommandData() throws Exception {
    if (command != null) {
      command.setCommandResult(false);
      command.getCommandMessage(1).set_CommandMessageText("");
      command.getCommandMessage(1).setNeedShow(false);
      // Removes index 1 until the count is zero, because the remaining indices shift down after
      // each removal.
      while (command.getCommandParams(1).get_$CommandParamCount() > 0) {
        command.getCommandParams(1).removeCommandParam(1);
      }
    }


    // The attachments are cleared even when no command has been loaded.
    fileDataMap.clear();
  }

  private void initCommand() throws Exception {
    String commandText = null;
    if (receiveBuffer != null) {
      commandText = receiveBuffer.toString();
    }

    Base64ObjectCodec codec = new Base64ObjectCodec();

    // A null result counts as a load failure, and the raw text is put in the exception for
    // diagnosis.
    command = (MaxTrsCommandImpl) codec.readBase64OrNull(commandText, "com.calvitro.engine.control.autoclass");

    if (command == null) {
      throw new Exception("max designer command error,can not load command. command detail:\n " + commandText);
    }
  }

  public ByteArrayOutputStream resultCommandData() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    Base64ObjectCodec codec = new Base64ObjectCodec();

    // The command goes first, so a reader's first '@' marks where its text ends; an entry "a.zip"
    // holding "UEs=" is then written as @[<Data=a.zip>$UEs=]@.
    codec.writeBase64(command, out);

    // each file entry is appended as @[<Data=name>$...encoded data...]@
    Iterator keys = fileDataMap.keySet().iterator();
    String header = "";
    while (keys.hasNext()) {
      String fileName = (String) keys.next();
      ByteArrayOutputStream data = (ByteArrayOutputStream) fileDataMap.get(fileName);
      header = "@[<Data=" + fileName + ">$";
      out.write(header.getBytes());
      out.write(data.toByteArray());
      header = "]@";
      out.write(header.getBytes());

    }

    out.close();

    return out;
  }

  /**
   * End of stream is returned as 0, so a NUL byte in the payload also stops every reader loop;
   * byte values map to chars 0 to 255.
   */
  private char readChar() {

    int c = receiveStream.read();
    if (c == -1) return 0;
    else return (char) c;

  }

  private String readDataName() {
    // Needs at least seven bytes after the '@', then skips them without checking that they read
    // "[<Data=".
    if (receiveStream.available() < "[<Data=".length()) {
      return null;
    }
    StringBuffer sb = new StringBuffer();

    receiveStream.skip("[<Data=".length());
    char ch = 0;
    while (true) {
      ch = readChar();
      if (ch == 0) {
        break;
      }
      if (ch == '>') {
        break;
      }
      sb.append((char) ch);

    }

    // The '$' after '>' is consumed only when '>' was actually found before the end.
    if (ch != 0) {
      readChar();//skip $
    }
    return (sb.toString());

  }

  private void readDataEntries() throws Exception {

    char ch = 0;


    while (true) {
      ch = readChar();
      if (ch == 0) {
        break;
      }

      // Only '@' opens an entry, and any other characters between entries are ignored.
      if (ch == '@') {
        String fileName = readDataName();
        if (fileName == null) {
          continue;
        }
        fileName = fileName.toLowerCase();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        // Data runs to the next ']'; Base64 text has no ']', so the first one closes the entry.
        while (true) {
          ch = readChar();
          if (ch == ']') {
            break;
          }
          bytes.write((int) ch);
          if (ch == 0) {
            break;
          }

        }

        if (ch != 0) {
          // Consumes the '@' that closes the entry, so the outer loop resumes at the next entry.
          readChar();//skip @
        }

        bytes.close();

        fileDataMap.put(fileName, bytes);

        if (ch == 0) {
          break;
        }
      }

    }

  }

  public void loadRecieveCommandData(ByteArrayOutputStream data) throws Exception {

    // An empty payload keeps any stream from an earlier call, and the method throws only when
    // there is none.
    if (data.size() > 0) {
      receiveStream = new ByteArrayInputStream(data.toByteArray());
    }
    if (receiveStream == null) {
      throw new Exception("max designer command error,command data is empty.");
    }

    receiveBuffer = new StringBuffer();

    char ch = 0;
    while (true) {
      ch = readChar();
      if (ch == 0) {
        break;
      }
      if (ch == '@') {
        break;
      }
      receiveBuffer.append((char) ch);

    }
    initCommand();

    // For "QUJD@[<Data=x>$eA==]@" the command text is "QUJD"; reset returns to the start, and
    // skipping 4 bytes leaves '@' as the next character for readDataEntries.
    if (ch == '@') {
      receiveStream.reset();
      receiveStream.skip(receiveBuffer.length());
      readDataEntries();
    }

  }


}
