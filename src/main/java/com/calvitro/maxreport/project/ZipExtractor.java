/*
 * Unpacks zip archives, from a file path or from a stream, into one destination directory fixed at
 * construction. The constructor canonicalizes and checks that directory; each extract method then
 * walks the entries, maps entry names onto the platform separator, refuses paths that resolve
 * outside the destination, creates folders and copies file bytes. Names of extracted files
 * accumulate in extractedFiles across all extract calls on the same instance.
 */
package com.calvitro.maxreport.project;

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

public class ZipExtractor {
	private String destDir;
	/**
	 * Key and value are both the entry name after separator conversion; directory entries are not
	 * recorded.
	 */
	private HashMap extractedFiles = new HashMap();
	
	public ZipExtractor() throws IOException {this(".");}
	public ZipExtractor(String destDir) throws IOException {
		this.destDir = "";
		this.setDestination(destDir);
	}
	/**
	 * Stores the canonical path plus a trailing separator, which the entry checks use as a prefix;
	 * a path that is not a directory, or is read-only, throws IOException.
	 */
	private void setDestination(String sDestDir) throws IOException {
		destDir = sDestDir + File.separator;
		File f = new File(destDir);
		if (!f.isDirectory())
			throw new IOException("invalid path!");
		else if (!f.exists())
			throw new IOException("invalid path!");
		else if (!f.canWrite())
			throw new IOException("can not create file,path is readonly!");
		else {
			destDir = f.getCanonicalPath();
			destDir = destDir + File.separator;
		}
	}
	public HashMap getExtractedFiles() { return extractedFiles; }
	
	public void extract(String zipFileName) throws Exception {
		ZipFile zipFile = new ZipFile(zipFileName);
		Enumeration e = zipFile.entries();
		while (e.hasMoreElements()) {
			String fileName = e.nextElement().toString();
			String filePath = destDir + fileName;
			ZipEntry ze = zipFile.getEntry(fileName);
			// On Windows "docs/a.txt" becomes "docs\a.txt"; on other systems backslashes in entry
			// names become "/".
			if (File.separator.equals("\\")){
				fileName = StringUtil.replace(fileName,"/",
						File.separator);
				filePath = StringUtil.replace(filePath,"/",
						File.separator);
			} else {
				fileName = StringUtil.replace(fileName,"\\",
						File.separator);
				filePath = StringUtil.replace(filePath,"\\",
						File.separator);
			}
			// reject entries that would resolve outside the destination directory
			if (!new File(filePath).getCanonicalPath().startsWith(destDir))
				throw new IOException("invalid entry path!");
			if (!ze.isDirectory()) {
				File fe = new File(filePath);
				String vpath = fe.getParent();
				extractedFiles.put(fileName,fileName);
				// The empty branch skips directory creation when the file has no parent path.
				if (vpath == null || vpath.equals(""));
				else {
					File fp = new File(vpath);
					if (!fp.exists()) fp.mkdirs();
				}
				DataInputStream is = new DataInputStream(zipFile.getInputStream(ze));
				DataOutputStream os = new DataOutputStream(new FileOutputStream(filePath));
				// Copies in 1024-byte chunks until read returns -1, then closes both streams.
				byte buffer[] = new byte[1024];
				int readSize;
				while ((readSize = is.read(buffer)) != -1) {
					os.write(buffer, 0, readSize);
				}
				is.close();
				os.close();
			} else {
				File f = new File(filePath);
				if (!f.exists()) f.mkdirs();
			}
		}
		zipFile.close();
	}
	
	/**
	 * Entries arrive in stream order with no random access, so each entry's bytes are copied
	 * before getNextEntry moves to the next one.
	 */
	public void extract(InputStream is) throws Exception {
		ZipInputStream zipIO = new ZipInputStream(is);
		ZipEntry ze = null;
		while ((ze = zipIO.getNextEntry()) != null) {
			String fileName = ze.getName();
			String filePath = destDir + fileName;
			if (File.separator.equals("\\")){
				fileName = StringUtil.replace(fileName,"/",
						File.separator);
				filePath = StringUtil.replace(filePath,"/",
						File.separator);
			} else {
				fileName = StringUtil.replace(fileName,"\\",
						File.separator);
				filePath = StringUtil.replace(filePath,"\\",
						File.separator);
			}
			// reject entries that would resolve outside the destination directory
			if (!new File(filePath).getCanonicalPath().startsWith(destDir))
				throw new IOException("invalid entry path!");
			if (!ze.isDirectory()) {
				File fe = new File(filePath);
				String vpath = fe.getParent();
				extractedFiles.put(fileName,fileName);
				if (vpath == null || vpath.equals(""));
				else {
					File fp = new File(vpath);
					if (!fp.exists()) fp.mkdirs();
				}
				DataOutputStream os = new DataOutputStream(new FileOutputStream(filePath));
				byte buffer[] = new byte[1024];
				int readSize;
				// read returns -1 at the end of the current entry, not of the whole stream, so
				// this loop copies exactly one file.
				while ((readSize = zipIO.read(buffer)) != -1) {
					os.write(buffer, 0, readSize);
				}
				os.close();
			} else {
				File f = new File(filePath);
				if (!f.exists()) f.mkdirs();		
			}
		}
		// Closing the ZipInputStream also closes the stream the caller passed in.
		zipIO.close();
	}
}
