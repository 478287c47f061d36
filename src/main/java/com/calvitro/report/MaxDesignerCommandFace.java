package com.calvitro.report;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public interface MaxDesignerCommandFace {

	public String getCommand() throws Exception;

	public void setCommand(String text) throws Exception;

	public boolean getCommandResult() throws Exception;

	public void setCommandResult(boolean result) throws Exception;

	public String getCommandMessage() throws Exception;

	public void setCommandMessage(boolean needShow, String text) throws Exception;

	public void addFileData(String key, String fullPath) throws Exception;

	public void addFileData(String key, InputStream fileData) throws Exception;

	public void addFileData(String key, byte[] fileData) throws Exception;

	public ByteArrayOutputStream getFileData(String key) throws Exception;

	public void unZipFileData(String key, String fileToPath) throws Exception;

	public Object getCommandParamValue(String key) throws Exception;

	public void setCommandParamValue(String key, Object value) throws Exception;

	public void clearCommandData() throws Exception;

	public ByteArrayOutputStream resultCommandData() throws Exception;

	public void loadRecieveCommandData(ByteArrayOutputStream baosData) throws Exception;
}
