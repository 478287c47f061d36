/*
 * Holds a command object decoded from a Base64 text block, together with named file payloads, and
 * writes both back out as one byte stream. Incoming data is read one byte at a time. Everything
 * before the first '@' becomes the command text, which loadCommand decodes with ObjectCodec. Each
 * later "@[<Data=key>$...]@" block is stored, still Base64, under its lowercased key. The command
 * accessors throw when no command is loaded and only use the first message and the first parameter
 * list, while alternateLoad picks the ObjectCodec methods used for both reading and writing.
 */
package com.calvitro.designer.command2;

import com.calvitro.codec.io.cache.ObjectCodec;
import com.calvitro.codec.util.ZipExtractor;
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

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

/**
 * Wraps a MaxTrsCommandImpl and carries Base64 encoded file data alongside the serialized command.
 */
public class MaxDesignerCommandWrapper implements MaxDesignerCommandFace {

    /**
     * Null until loadRecieveCommandData decodes a command; every command accessor throws while it
     * is null.
     */
    private MaxTrsCommandImpl command = null;
    /**
     * Raw text collected before the first '@'; its length later marks where the file entries begin
     * in the received bytes.
     */
    private StringBuffer commandText = null;
    /**
     * The only source for readChar; it is replaced only when the incoming buffer is non-empty.
     */
    private ByteArrayInputStream receiveStream = null;
    /**
     * Keys are lowercased file names and values hold Base64 text, not raw bytes, so getFileData
     * decodes on every call.
     */
    private HashMap fileDataMap = new HashMap();//<String,ByteArrayOutputStream>
    /**
     * When true, loadCommand and resultCommandData use the second pair of ObjectCodec read and
     * write methods.
     */
    public boolean alternateLoad = false;
    
    public MaxDesignerCommandWrapper(){
    }
    
    public String getCommand() throws java.lang.Exception{
        if(command==null){
            throw new  java.lang.Exception("max designer command error,no command");
        }else{
            return command.getCommand();
        } 
    }
    
    public void setCommand(String value) throws java.lang.Exception{
        if(command==null){
            throw new  java.lang.Exception("max designer command error,no command");
        }
        command.setCommand(value);
    }
    
    public boolean getCommandResult() throws java.lang.Exception{
        if(command==null){
            throw new  java.lang.Exception("max designer command error,no command");
        } else{
            return command.getCommandResult();
        }
    }
    
    public void setCommandResult(boolean result) throws java.lang.Exception{
        if(command==null){
            throw new  java.lang.Exception("max designer command error,no command");
        }
        command.setCommandResult(result);
    }
    
    public String getCommandMessage() throws Exception{
        if(command==null){
            throw new java.lang.Exception("max designer command error,no command");
        }
        // The stored message text is Base64; the decoded bytes become a String in the platform
        // default charset.
        BASE64Decoder base64Decoder = new BASE64Decoder();
        String result = command.getCommandMessage(1).get_CommandMessageText();
        result = new String(base64Decoder.decodeBuffer(result));
        return result;
    }
    
    public void setCommandMessage(boolean needShow,String message) throws Exception{
        if(command==null){
            throw new java.lang.Exception("max designer command error,no command");
        }
        if(message==null){
            // A null message is stored as an empty one.
            message = "";
        }
        BASE64Encoder base64Encoder =new BASE64Encoder();
        // getBytes uses the platform default charset, which matches the decoding in
        // getCommandMessage.
        String base64Title = base64Encoder.encodeBuffer(message.getBytes());
        command.getCommandMessage(1).set_CommandMessageText(base64Title);
        command.getCommandMessage(1).setNeedShow(needShow);
    }
    
    
    public void addFileData(String fileName,String filePath) throws Exception{
        
        if(fileName==null){
            return;
        }
        fileName = fileName.toLowerCase();
        // Try-with-resources closes the file even if encoding throws; the overload lowercases the
        // name again with no further effect.
        try (FileInputStream fis = new FileInputStream(filePath)) {
            addFileData(fileName,fis);
        }
        
    }
    
    
    public void addFileData(String fileName,InputStream is) throws Exception{
        
        if(fileName==null){
            return;
        }
        fileName = fileName.toLowerCase();
        
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        BASE64Encoder base64Encoder = new BASE64Encoder();
        // The whole stream is encoded into memory, and a name that repeats, ignoring case,
        // replaces the earlier entry.
        base64Encoder.encode(is,os);
        fileDataMap.put(fileName,os);
        
        
    }
    
    
    public ByteArrayOutputStream getFileData(String fileName) throws Exception{
        
        if(fileName==null){
            return null;
        }
        fileName = fileName.toLowerCase();
        ByteArrayOutputStream desos =  new ByteArrayOutputStream();
        
        // The lookup ignores case because every add and get lowercases the name first.
        ByteArrayOutputStream os = (ByteArrayOutputStream)fileDataMap.get(fileName); 
        if(os==null){
            throw new Exception("can not find file data:"+fileName);
        }
        ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray());
        
        BASE64Decoder base64Decoder = new BASE64Decoder();
        // Decodes into a fresh buffer on each call, so the stored Base64 entry stays unchanged.
        base64Decoder.decodeBuffer(is,desos);
        
        return desos;
        
        
    }
    
    public void unZipFileData(String fileName,String toPath) throws Exception{
        ByteArrayOutputStream desos =  getFileData(fileName);
        // Decodes the named entry and extracts it as a zip archive under toPath; an unknown name
        // throws before anything is extracted.
        ZipExtractor zipExtractor = new ZipExtractor(toPath);
        ByteArrayInputStream zipInputStream = new ByteArrayInputStream(desos.toByteArray());
        zipExtractor.extractZipStream(zipInputStream);
    }
    
    public void addFileData(String fileName,byte[] imageData) throws Exception{
        
        if(fileName==null){
            return;
        }
        fileName = fileName.toLowerCase();
        
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        BASE64Encoder base64Encoder = new BASE64Encoder();
        // Same storage as the stream overload: the bytes are kept as Base64 text under the
        // lowercased name.
        base64Encoder.encode(imageData,os);
        fileDataMap.put(fileName,os);
        
        
    }
    
    
    /**
     * Parameters are numbered from 1; the first name matching without regard to case wins, so
     * "Width" finds a stored "WIDTH".
     */
    private CommandParamType findCommandParam(String paramName) throws Exception{
        
        if(paramName==null){
            return null;
        }
        if(command==null){
            throw new  java.lang.Exception("max designer command error,no command");
        }
        
        for(int i=1;i<=command.getCommandParams(1).get_$CommandParamCount();i++){
            String findParamName = command.getCommandParams(1).getCommandParam(i).getParamName();
            if(findParamName.equalsIgnoreCase(paramName)){
                return command.getCommandParams(1).getCommandParam(i);
            }
        }
        
        return null;
    }
    
    public Object getCommandParamValue(String paramName) throws Exception{
        
        CommandParamType findParam = findCommandParam(paramName);
        if(findParam==null){
            throw new Exception("no param:"+paramName);
        }
        String dataString = findParam.get_CommandParamText();
        
        int type = findParam.getParamType();
        
        // 2 = integer, 3 = boolean, anything else is returned as text
        if(type==2){
            // Type 2 text is parsed as a long and narrowed when it fits: "42" gives Integer 42,
            // while "3000000000" exceeds Integer.MAX_VALUE and stays a Long. Non-numeric text
            // makes parseLong throw NumberFormatException.
            long longValue = Long.parseLong(dataString);
            if(longValue>=Integer.MIN_VALUE && longValue<=Integer.MAX_VALUE){
                return Integer.valueOf((int)longValue);
            }
            return Long.valueOf(longValue);
        } else if(type==3){
            // Boolean.valueOf gives true only for "true" in any case; any other text gives false.
            return Boolean.valueOf(dataString);
        }  else{
            return dataString;
        }
        
    }
    
    public void setCommandParamValue(String paramName,Object value) throws Exception{
        
        if(paramName==null){
            return;
        }
        if(value==null){
            return;
        }
        
        // findCommandParam throws when no command is loaded, so the getCommandParams call below
        // only runs with a command present.
        CommandParamType findParam = findCommandParam(paramName);
        
        if(findParam==null){
            // A missing parameter is appended as a new empty entry before its fields are filled.
            findParam = new CommandParamTypeImpl();
            command.getCommandParams(1).setCommandParam(findParam);
        }
        
        // Primitive arguments arrive boxed, so they match the java.lang names. A value of any
        // other class leaves the parameter's fields as they were.
        String valueType = value.getClass().getName();
        
        // The type codes written here (1 text, 2 integer, 3 boolean) are the ones
        // getCommandParamValue reads back.
        if(valueType.equals("java.lang.String")){
            findParam.set_CommandParamText((String)value);
            findParam.setParamName(paramName);
            findParam.setParamType(1);
        }else if(valueType.equals("int")||valueType.equals("java.lang.Integer")||valueType.equals("long")||valueType.equals("java.lang.Long")) {
            findParam.set_CommandParamText(value.toString());
            findParam.setParamName(paramName);
            findParam.setParamType(2);
        }  else if(valueType.equals("boolean")||valueType.equals("java.lang.Boolean")) {
            findParam.set_CommandParamText(((Boolean)value).toString());
            findParam.setParamName(paramName);
            findParam.setParamType(3);
        } 
        
    }
    
    /**
     * Resets the result, message and parameters but keeps the command object, then drops every
     * file entry.
     */
    public void clearCommandData() throws Exception{
        if(this.command!=null){
           this.command.setCommandResult(false);
           this.command.getCommandMessage(1).set_CommandMessageText("");
           this.command.getCommandMessage(1).setNeedShow(false);
           // Index 1 is removed each time, so the remaining parameters shift down until the count
           // reaches zero.
           while(this.command.getCommandParams(1).get_$CommandParamCount()>0){
              this.command.getCommandParams(1).removeCommandParam(1);
           }
        } 
        this.fileDataMap.clear();
    }
    
    private void loadCommand() throws Exception{
        
        String strCommand = null;
        if(this.commandText != null){
            strCommand = this.commandText.toString();
        }
        ObjectCodec oc = new ObjectCodec();
        if(!this.alternateLoad){
           this.command = (MaxTrsCommandImpl) oc.readBase64Object(strCommand,"com.calvitro.engine.control.autoclass");
        }else{
           this.command = (MaxTrsCommandImpl) oc.readObjectFromBase64(strCommand,"com.calvitro.engine.control.autoclass");
        }
        
        // A null decode result becomes an exception that carries the full command text for
        // diagnosis.
        if(this.command==null){
            throw new  java.lang.Exception("max designer command error,can not load command. command detail:\n "+strCommand);
        }
    }
    
    /**
     * Output is the encoded command followed, for each file, by "@[<Data=key>$", its stored Base64
     * and "]@". The entry order follows HashMap iteration and is not fixed.
     */
    public ByteArrayOutputStream resultCommandData() throws Exception{
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ObjectCodec oc = new ObjectCodec();
        if(!this.alternateLoad){
           oc.writeObjectBase64(this.command,os);
        }else{
           oc.writeCompressedBase64Object(this.command,os); 
        }
        String dataKey = null;
        Iterator keys = this.fileDataMap.keySet().iterator();
        String write = "";
        while(keys.hasNext()){
            dataKey = (String)keys.next();
            ByteArrayOutputStream data = (ByteArrayOutputStream)this.fileDataMap.get(dataKey); 
            write = "@[<Data="+dataKey+">$";
            os.write(write.getBytes());
            os.write(data.toByteArray());
            write = "]@";
            os.write(write.getBytes());
        }
        // Closing a ByteArrayOutputStream has no effect, so the returned buffer stays readable.
        os.close();
        return os;
    }
    
    private char readChar(){
        // End of stream (-1) is mapped to char 0, which every caller treats as the end, so a real
        // zero byte also stops reading.
        int ch = receiveStream.read();
        if(ch==-1){
            return (char) 0;
        }else{
            return (char)ch;
        }
    }
    
    private String readDataKey(){
        String result = null;
        String begin = "[<Data=";
        // Needs at least the seven-byte "[<Data=" prefix; otherwise it returns null and the caller
        // moves past the '@'.
        if(receiveStream.available() < begin.length() ){
            return result;
        }else{
            StringBuffer resultBuf = new StringBuffer();
            // The prefix is skipped without checking its content, then characters are gathered up
            // to '>' or the end of the stream.
            receiveStream.skip(begin.length());
            char ch = (char) 0;
            while(true){
                ch = readChar();
                if(ch == (char) 0){
                    break;
                }else if(ch == '>'){
                    break;
                }
                resultBuf.append(ch);
            }
            if(ch != (char)0){
                //skip the '$' following '>'
                ch = readChar();
            }
            result = resultBuf.toString();
        }
        
        return result;
    }
    
    /**
     * Scans for '@', reads a key, then copies bytes up to ']' into that entry, stopping at the end
     * of the stream. Bytes outside entries are passed over.
     */
    private void readDataEntries() throws Exception{
        char ch = (char) 0;
        while(true){
            ch = readChar();
            if(ch == (char) 0){
               break;
            }else if(ch == '@'){
                String key = readDataKey();
                if(key!=null){
                    key = key.toLowerCase();
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    while(true){
                        ch = readChar();
                        if(ch == ']'){
                            break;
                        }
                        // The byte is written before the end check, so an entry cut off by the end
                        // of the stream ends with a zero byte.
                        data.write(ch);
                        if(ch == (char) 0){
                            break;
                        }
                    }
                    if(ch != (char)0){
                      //skip the '@' following ']'
                       ch = readChar();
                    }
                    data.close(); 
                    // Received entries keep their Base64 text, matching what addFileData stores.
                    this.fileDataMap.put(key, data);
                }//key!=null
            }//ch == '@'
        }
        
    }
    
    /**
     * Must run before any command accessor, since it is what sets the command field.
     */
    public void loadRecieveCommandData(ByteArrayOutputStream is) throws Exception{
        if(is.size()>0){
           receiveStream = new ByteArrayInputStream(is.toByteArray());
        }
        if(receiveStream==null){
             throw new  java.lang.Exception("max designer command error,command data is empty.");
        }
         
        this.commandText = new StringBuffer();
        
        // the serialized command runs up to the first '@', file data entries follow
        char ch = (char) 0;
        while(true){
            ch = readChar();
            if(ch == (char)0){
               break;
            } else if(ch=='@') {
               break;
            }
            this.commandText.append(ch);
        }
        
        loadCommand();
        if(ch=='@'){
           // reset goes back to position 0, and skipping the command length leaves the '@' next.
           // readDataEntries needs to see that '@' to start the first entry, and one char per byte
           // keeps the two lengths equal.
           receiveStream.reset();
           receiveStream.skip(this.commandText.length());
           this.readDataEntries();
        }
        
    }//loadRecieveCommandData
    
    
}
