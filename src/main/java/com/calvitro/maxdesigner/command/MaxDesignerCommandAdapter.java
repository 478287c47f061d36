/*
 * Wraps a decoded command object together with a map of Base64-encoded file payloads, and moves
 * both in and out as one byte stream. loadRecieveCommandData splits the incoming bytes at the
 * first '@'. The part before it is a header that initCommand decodes into the command. The rest is
 * read by parseDataBlocks as @[<Data=key>$...]@ blocks into fileDataMap. Callers then read or
 * change the command's result, message and parameters and add or fetch file data, and
 * resultCommandData writes the command followed by every stored block. Command accessors throw
 * until a command is loaded, and file keys are lowercased on every store and lookup.
 */
package com.calvitro.maxdesigner.command;

import com.calvitro.core.serialization.codec.Base64ObjectCodec;
import com.calvitro.maxreport.project.ZipExtractor;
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

import stub.sunmisc.BASE64Decoder;
import stub.sunmisc.BASE64Encoder;

public class MaxDesignerCommandAdapter implements MaxDesignerCommandFace {
	private MaxTrsCommandImpl command = null;
	/**
	 * Text read before the first '@'; its length is used later to reposition the stream at the
	 * data blocks.
	 */
	private StringBuffer receivedHeader = null;
	/**
	 * Whole received payload; reset() returns to position 0 because no mark is ever set.
	 */
	private ByteArrayInputStream receivedData = null;

	/**
	 * Maps lowercased keys to streams holding Base64 text, not raw bytes.
	 */
	private HashMap fileDataMap = new HashMap();
	/**
	 * Chooses which pair of codec methods initCommand and resultCommandData use.
	 */
	public boolean alternateLoader = false;

	public String getCommand() throws Exception {
		if (this.command == null) {
			throw new Exception("max designer command error,no command");
		}
		return this.command.getCommand();
	}

	public void setCommand(String text) throws Exception {
		if (this.command == null) {
			throw new Exception("max designer command error,no command");
		}
		this.command.setCommand(text);
	}

	public boolean getCommandResult() throws Exception {
		if (this.command == null) {
			throw new Exception("max designer command error,no command");
		}
		return this.command.getCommandResult();
	}

	public void setCommandResult(boolean result) throws Exception {
		if (this.command == null) {
			throw new Exception("max designer command error,no command");
		}
		this.command.setCommandResult(result);
	}

	public String getCommandMessage() throws Exception {
		if (this.command == null) {
			throw new Exception("max designer command error,no command");
		}
		// The message lives Base64-encoded in message slot 1 and is decoded here with the platform
		// default charset, mirroring setCommandMessage.
		BASE64Decoder decoder = new BASE64Decoder();
		String r = this.command.getCommandMessage(1).get_CommandMessageText();
		r = new String(decoder.decodeBuffer(r));
		return r;
	}

	public void setCommandMessage(boolean needShow, String text)
			throws Exception {
		if (this.command == null) {
			throw new Exception("max designer command error,no command");
		}

		// A null message is stored as the encoding of zero bytes.
		if (text == null) {
			text = "";
		}
		BASE64Encoder encoder = new BASE64Encoder();
		String detail = encoder.encodeBuffer(text.getBytes());
		this.command.getCommandMessage(1).set_CommandMessageText(detail);
		this.command.getCommandMessage(1).setNeedShow(needShow);
	}

	public void addFileData(String key, String fullPath) throws Exception {
		if (key == null) {
			return;
		}
		key = key.toLowerCase();
		// The stream is closed in finally even when encoding fails.
		FileInputStream fis = new FileInputStream(fullPath);
		try {
			addFileData(key, fis);
		} finally {
			fis.close();
		}
	}

	public void addFileData(String key, InputStream fileData) throws Exception {
		if (key == null) {
			return;
		}
		key = key.toLowerCase();
		ByteArrayOutputStream baosDisk = new ByteArrayOutputStream();
		BASE64Encoder encoder = new BASE64Encoder();
		// An existing entry under the same key is replaced; getFileData decodes this text again on
		// each call.
		encoder.encode(fileData, baosDisk);
		this.fileDataMap.put(key, baosDisk);
	}

	public ByteArrayOutputStream getFileData(String key) throws Exception {
		if (key == null) {
			return null;
		}
		key = key.toLowerCase();
		// Each call decodes into a fresh stream, so callers cannot alter the stored encoded copy.
		ByteArrayOutputStream baosNet = new ByteArrayOutputStream();
		ByteArrayOutputStream baos = (ByteArrayOutputStream) this.fileDataMap
				.get(key);
		if (baos == null) {
			throw new Exception("can not find file data:" + key);
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
		BASE64Decoder decoder = new BASE64Decoder();
		decoder.decodeBuffer(bais, baosNet);
		return baosNet;
	}

	public void unZipFileData(String key, String fileToPath) throws Exception {
		// Throws when the key has no stored data; the decoded bytes are then extracted as a zip
		// under fileToPath.
		ByteArrayOutputStream baosNet = getFileData(key);
		ZipExtractor zipExtractor = new ZipExtractor(fileToPath);
		ByteArrayInputStream bais = new ByteArrayInputStream(baosNet
				.toByteArray());
		zipExtractor.extract(bais);
	}

	public void addFileData(String key, byte[] fileData) throws Exception {
		if (key == null) {
			return;
		}
		key = key.toLowerCase();
		ByteArrayOutputStream baosDisk = new ByteArrayOutputStream();
		BASE64Encoder encoder = new BASE64Encoder();
		encoder.encode(fileData, baosDisk);
		this.fileDataMap.put(key, baosDisk);
	}

	private CommandParamType findCommandParam(String key) throws Exception {
		if (key == null) {
			return null;
		}
		if (this.command == null) {
			throw new Exception("max designer command error,no command");
		}

		// Parameters are indexed from 1, and the first name matching case-insensitively wins.
		for (int j = 1; j <= this.command.getCommandParams(1)
				.get_$CommandParamCount(); j++) {
			String s = this.command.getCommandParams(1).getCommandParam(j)
					.getParamName();
			if (s.equalsIgnoreCase(key)) {
				return this.command.getCommandParams(1).getCommandParam(j);
			}
		}

		return null;
	}

	public Object getCommandParamValue(String key) throws Exception {
		CommandParamType cpt = findCommandParam(key);
		if (cpt == null) {
			throw new Exception("no param:" + key);
		}

		String value = cpt.get_CommandParamText();
		int vtype = cpt.getParamType();
		// Type 2 is numeric: "42" becomes Integer 42, while "3000000000" exceeds 2147483647 and
		// stays a Long; non-numeric text throws NumberFormatException.
		if (vtype == 2) {
			long number = Long.parseLong(value);
			if (number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE) {
				return Integer.valueOf((int) number);
			}
			return Long.valueOf(number);
		}
		if (vtype == 3) {
			// Type 3 is boolean, so any text other than "true" in any case gives false; all other
			// types return the raw text.
			return Boolean.valueOf(value);
		}
		return value;
	}

	public void setCommandParamValue(String key, Object value)
			throws Exception {
		if (key == null) {
			return;
		}
		if (value == null) {
			return;
		}

		// findCommandParam throws if no command is loaded; an unknown key gets a new entry added
		// to parameter set 1.
		CommandParamType cpt = findCommandParam(key);
		if (cpt == null) {
			cpt = new CommandParamTypeImpl();
			this.command.getCommandParams(1).setCommandParam(cpt);
		}

		// Values whose class is not String, Integer, Long or Boolean set nothing on the entry.
		String cName = value.getClass().getName();

		if (cName.equals("java.lang.String")) {
			cpt.set_CommandParamText((String) value);
			cpt.setParamName(key);
			cpt.setParamType(1);
		} else if ((cName.equals("int"))
				|| (cName.equals("java.lang.Integer"))
				|| (cName.equals("long"))
				|| (cName.equals("java.lang.Long"))) {
			// For example, Long 5 is stored as text "5" with type 2, which getCommandParamValue
			// returns as Integer 5.
			cpt.set_CommandParamText(((Number) value).toString());
			cpt.setParamName(key);
			cpt.setParamType(2);
		} else if ((cName.equals("boolean"))
				|| (cName.equals("java.lang.Boolean"))) {
			cpt.set_CommandParamText(((Boolean) value).toString());
			cpt.setParamName(key);
			cpt.setParamType(3);
		}
	}

	public void clearCommandData() throws Exception {
		if (this.command != null) {
			this.command.setCommandResult(false);
			this.command.getCommandMessage(1).set_CommandMessageText("");
			this.command.getCommandMessage(1).setNeedShow(false);
			// Index 1 is removed repeatedly because each removal shifts the remaining parameters
			// down.
			while (this.command.getCommandParams(1).get_$CommandParamCount() > 0) {
				this.command.getCommandParams(1).removeCommandParam(1);
			}
		}
		// File data is cleared even when no command is loaded.
		this.fileDataMap.clear();
	}

	private void initCommand() throws Exception {
		String xmlData = null;
		if (this.receivedHeader != null) {
			xmlData = this.receivedHeader.toString();
		}
		Base64ObjectCodec codec = new Base64ObjectCodec();
		// readObjectFromBase64 is used when the flag is false and readObject when it is true; a
		// null result throws with the header text.
		if (!alternateLoader)
			this.command = (MaxTrsCommandImpl) codec.readObjectFromBase64(
					xmlData, "com.calvitro.engine.control.autoclass");
		else {
			this.command = (MaxTrsCommandImpl) codec.readObject(xmlData,
					"com.calvitro.engine.control.autoclass");
		}
		if (this.command == null)
			throw new Exception(
					"max designer command error,can not load command. command detail:\n "
							+ xmlData);
	}

	public ByteArrayOutputStream resultCommandData() throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Base64ObjectCodec codec = new Base64ObjectCodec();

		// Writing pairs the other way round: writeObject when the flag is false and writeBase64
		// when it is true.
		if (!alternateLoader)
			codec.writeObject(this.command, baos);
		else {
			codec.writeBase64(this.command, baos);
		}
		String key = null;
		ByteArrayOutputStream baosItem = null;
		// HashMap order is unspecified, so blocks may not come out in the order they were added.
		Iterator ir = this.fileDataMap.keySet().iterator();
		String headerString = "";
		// each file block is written as @[<Data=key>$...encoded data...]@
		while (ir.hasNext()) {
			key = (String) ir.next();
			baosItem = (ByteArrayOutputStream) this.fileDataMap.get(key);
			headerString = "@[<Data=" + key + ">$";
			baos.write(headerString.getBytes());
			baos.write(baosItem.toByteArray());
			headerString = "]@";
			baos.write(headerString.getBytes());
		}
		baos.close();
		return baos;
	}

	private char readChar() {
		// End of stream is reported as 0, so a zero byte in the data also reads as the end.
		int i = this.receivedData.read();
		if (i == -1) {
			return 0;
		}
		return (char) i;
	}

	private String readDataName() {
		// At least seven bytes must remain; the "[<Data=" prefix is skipped without checking its
		// content.
		if (this.receivedData.available() < "[<Data=".length()) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		this.receivedData.skip("[<Data=".length());
		char c = 0;
		while (true) {
			c = readChar();
			if (c == 0) {
				break;
			}
			if (c == '>') {
				break;
			}
			sb.append(c);
		}
		// Consumes the '$' that follows '>' so that the payload starts at the next byte.
		if (c != 0) {
			readChar();
		}
		return sb.toString();
	}

	private void parseDataBlocks() throws Exception {
		char c = 0;
		while (true) {
			c = readChar();
			if (c == 0)
				break;
			// Bytes between blocks are ignored until the next '@'.
			if (c != '@') {
				continue;
			}
			String key = readDataName();
			if (key == null) {
				continue;
			}
			key = key.toLowerCase();
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			// The payload runs up to ']', which never appears in Base64 text.
			while (true) {
				c = readChar();
				if (c == ']') {
					break;
				}
				bao.write(c);
				if (c == 0) {
					break;
				}
			}
			// Consumes the closing '@' after ']'.
			if (c != 0) {
				readChar();
			}
			bao.close();
			this.fileDataMap.put(key, bao);
			if (c == 0) {
				break;
			}
		}
	}

	public void loadRecieveCommandData(ByteArrayOutputStream baosData)
			throws Exception {
		// An empty buffer keeps any earlier receivedData; on a first call it leaves it null and
		// the method throws.
		if (baosData.size() > 0) {
			this.receivedData = new ByteArrayInputStream(baosData.toByteArray());
		}
		if (this.receivedData == null) {
			throw new Exception("max designer command error,command data is empty.");
		}
		// Each byte is cast to one char, so the header length equals the number of bytes consumed.
		this.receivedHeader = new StringBuffer();
		char c = 0;
		while (true) {
			c = readChar();
			if (c == 0) {
				break;
			}
			if (c == '@') {
				break;
			}
			this.receivedHeader.append(c);
		}

		// The header is decoded before any block is parsed, so a decoding failure leaves
		// fileDataMap unchanged.
		initCommand();

		// Resetting and skipping the header length lands on the '@', which parseDataBlocks needs
		// as its first character.
		if (c == '@') {
			this.receivedData.reset();
			this.receivedData.skip(this.receivedHeader.length());
			parseDataBlocks();
		}
	}
}
