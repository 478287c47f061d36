/*
 * Extracts zip archives, given as a file path or as a stream, into a target directory fixed at
 * construction. The constructor checks that the directory exists and is writable, then stores its
 * canonical path with a trailing separator. checkTarget uses that stored path to reject any entry
 * whose canonical path falls outside the directory. Both extract methods convert entry separators
 * to the platform's, create parent directories, copy bytes in 1 KB chunks and record each file
 * entry name in entryMap, which keeps growing across calls on the same instance.
 */
package com.calvitro.app.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipUnpacker {

 
  /**
   * Defaults to the current working directory.
   */
  public ZipUnpacker() throws IOException {
    this(".");
  }
  
  public ZipUnpacker(String unzipPath) throws IOException {
    // initDir replaces this value, and it throws IOException when the path is not a writable
    // directory.
    this.targetDir="";
    this.initDir(unzipPath);
  }
  
  private void initDir(String targetPath) throws IOException {
    this.targetDir  =  targetPath+ File.separator;
	File f =new File( this.targetDir);
	if (!f.isDirectory()){
	  throw new IOException("invalid path!");
	}
	if(!f.exists()){
	  throw new IOException("invalid path!");
	}
	if(!f.canWrite()){
	  throw new IOException("can not create file,path is readonly!");
	}
	// The trailing separator lets checkTarget compare by prefix: with a target of /data/out/, a
	// sibling path such as /data/outside/x fails startsWith.
	this.targetDir =f.getCanonicalPath();
	this.targetDir =this.targetDir+ File.separator;
  }
  
  /**
   * Returns the live map. Its keys and values are both the separator-converted name of each
   * extracted file entry.
   */
  public HashMap getEntryMap(){
  	return this.entryMap ;
  }
  
  
  public void extractFile(String unzipFile) throws Exception{
	 String entryName = "";
	 ZipFile zipFile = null;
	
	   zipFile = new ZipFile ( unzipFile ) ;
	   Enumeration enumeration = zipFile.entries();
	   while( enumeration.hasMoreElements() ) {
	     // A ZipEntry's toString is its name, and getEntry then looks the entry up again by that
	     // name.
	     entryName = enumeration.nextElement().toString();
	     // The joined path is converted along with the name: on Windows, "docs/a.txt" under
	     // C:\out\ becomes C:\out\docs\a.txt.
	     String targetFileName = (this.targetDir ) +entryName; 
	     ZipEntry entry = zipFile.getEntry(entryName);
	     if (File.separator.equals("\\")){
		   entryName = TextUtils.replaceAll(entryName,"/", File.separator);
		   targetFileName = TextUtils.replaceAll(targetFileName,"/", File.separator);
	      }else{
		   entryName = TextUtils.replaceAll(entryName,"\\", File.separator);
		   targetFileName = TextUtils.replaceAll(targetFileName,"\\", File.separator);
	      }
	     // This check runs before anything is created, so an entry such as "../x" throws
	     // IOException and stops extraction, while entries written before it remain.
	     checkTarget(targetFileName);
	     if( !entry.isDirectory() ) {
	    	File f =new  File(targetFileName);
	        String parentDir =f.getParent();
	        entryMap.put(entryName, entryName);
	       if ((parentDir!=null) && !parentDir.equals("")){
		      f = new File(parentDir);
		      if( !f.exists() ){
		    	 f.mkdirs();
	          }
	        }
	        DataInputStream dataInputStream = new DataInputStream(zipFile.getInputStream(entry)) ;
	        // An existing file at the target path is overwritten.
	        DataOutputStream dataOutputStream = new DataOutputStream( new FileOutputStream( targetFileName ) ) ;
	        byte[] buf = new byte[1024]; 
	        int readedBytes; 
	        while( (readedBytes = dataInputStream.read(buf)) != -1 ) {
	    	   dataOutputStream.write( buf, 0, readedBytes ) ;
            }
	        dataInputStream.close();
	        dataOutputStream.close();
	       } else {
		   File f = new File(targetFileName);
		   if(!f.exists()) {
		     f.mkdirs();
		     }
	      }
	 	}
	   zipFile.close();
	
  }
  
  /**
   * Entries are read in stream order, and closing the ZipInputStream at the end also closes the
   * caller's stream.
   */
  public void extractStream(InputStream inputStream) throws Exception{
	String entryName = "";
	String targetFileName;
	ZipInputStream wis =new ZipInputStream(inputStream);
	ZipEntry entry;
	while( (entry= wis.getNextEntry()) != null ) {
	  entryName = entry.getName();
	  targetFileName = (this.targetDir ) +entryName;
	  if (File.separator.equals("\\")){
	    entryName = TextUtils.replaceAll(entryName,"/", File.separator);
	    targetFileName = TextUtils.replaceAll(targetFileName,"/", File.separator);
	  }else{
	    entryName = TextUtils.replaceAll(entryName,"\\", File.separator);
	    targetFileName = TextUtils.replaceAll(targetFileName,"\\", File.separator);
       }
	   checkTarget(targetFileName);
	   if( !entry.isDirectory() ) {
	     File f =new  File(targetFileName);
	     String parentDir =f.getParent();
	     entryMap.put(entryName, entryName);
	    if ((parentDir!=null) && !parentDir.equals("")){
	      f = new File(parentDir);
	      if( !f.exists() ){
		      f.mkdirs();
          }
	      }
	    DataOutputStream dataOutputStream = new DataOutputStream( new FileOutputStream( targetFileName ) ) ;
	    byte[] buf = new byte[1024]; 
	    int readedBytes; 
	    // read returns -1 at the end of the current entry, not at the end of the archive, so each
	    // loop copies one entry.
	    while( (readedBytes = wis.read(buf)) != -1 ) {
	       dataOutputStream.write( buf, 0, readedBytes ) ;
	       }
	     dataOutputStream.close();
	     } else {
	       File f = new File(targetFileName);
	       if(!f.exists()) {
	         f.mkdirs();
	         }
	        }
 		}
	  wis.close();
  }
  
  /**
   * Canonicalization resolves ".." and symbolic links before the comparison.
   */
  private void checkTarget(String targetFileName) throws IOException {
    String path = new File(targetFileName).getCanonicalPath();
    // The second test accepts the target directory itself, for example a "./" entry, whose
    // canonical path has no trailing separator.
    if (!path.startsWith(this.targetDir) && !(path + File.separator).equals(this.targetDir)) {
      throw new IOException("invalid entry path: " + targetFileName);
    }
  }
  
  private String targetDir;
  /**
   * Never cleared by this class, so names from earlier extractions stay in it.
   */
  private HashMap entryMap=new HashMap();
}
