/*
 * Unpacks ZIP archives, from a file path or from a stream, into a base directory fixed at
 * construction and checked to be an existing, writable directory. Each entry name has its slashes
 * turned into the platform's separator and is joined to the base path. The entry is skipped when
 * its canonical path falls outside the base directory. Directories are created, and files are
 * copied in 1 KB chunks. Each extracted file name goes into a map kept across calls, so one
 * instance accumulates the names from every extraction.
 */
package com.calvitro.maxreport.event;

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

/**
 * this is sample operate for zip file extractor or unpacked data from input
 */
public class ZipExtractor {
    /**
     * Canonical target directory with a trailing separator; extracted paths are checked against
     * this prefix.
     */
    private String basePath = "";
    /**
     * Maps each extracted file's relative name to itself; it is never cleared, so it grows across
     * calls and keeps one entry per distinct name.
     */
    private HashMap entries = new HashMap();

    public ZipExtractor() throws IOException {
        this(".");
    }

    public ZipExtractor(String path) throws IOException {
        super();
        this.initBasePath(path);
    }

    private void initBasePath(String path) throws IOException {
        basePath = path + File.separator;

        File objFile = new File(basePath);

        if (!objFile.isDirectory()) {
            throw new IOException("invalid path!");
        }

        if (!objFile.exists()) {
            throw new IOException("invalid path!");
        }

        if (!objFile.canWrite()) {
            throw new IOException("can not create file,path is readonly!");
        }

        // Using the canonical path plus a separator makes the prefix test exact: for base /data,
        // the path /data2/x does not start with /data/.
        basePath = objFile.getCanonicalPath();
        basePath = basePath + File.separator;
    }
    
    /**
     * get the unpacked file infomation
     * @return the names of the extracted files
     */
    public HashMap getEntries(){
    	return entries;
    }
    
    /**
     * extract ZIP data from a zip file
     * @param srcFile 存放数据的文件名, 如果只有文件名,那么应用当前路径下的文件
     * @throws Exception  Exception

     */
    public void extractZip(String srcFile) throws Exception {
        ZipFile files = new ZipFile(srcFile);
        Enumeration enumFiles = files.entries();
        while (enumFiles.hasMoreElements()) {
            String fileName = enumFiles.nextElement().toString();
            String fullFileName = basePath + fileName;
            ZipEntry objEntry = files.getEntry(fileName);

            // On Windows forward slashes are turned into backslashes, elsewhere backslashes into
            // forward slashes, in both the relative and the full name.
            if (File.separator.equals("\\")) {
                fileName = ByteTransform.replaceChars(fileName, "/",
                        File.separator);
                fullFileName = ByteTransform.replaceChars(fullFileName, "/",
                        File.separator);
            } else {
                fileName = ByteTransform.replaceChars(fileName, "\\",
                        File.separator);
                fullFileName = ByteTransform.replaceChars(fullFileName, "\\",
                        File.separator);
            }

            // skip entries that would end up outside the target directory
            if (!new File(fullFileName).getCanonicalPath().startsWith(basePath)) {
                // Example: with base /out/, the entry ../etc/x resolves to /etc/x, which lacks the
                // prefix, so nothing is written and no name is recorded.
                continue;
            }

            if (!objEntry.isDirectory()) {
                File objFile = new File(fullFileName);
                String filePath = objFile.getParent();
                // The name is recorded before the file is written, so it stays in the map even if
                // the copy then throws.
                entries.put(fileName, fileName);
                // Parent directories are made first, since an archive need not list them as
                // entries ahead of their files.
                if ((filePath != null) && !(filePath.equals(""))) {
                    File dirs = new File(filePath);

                    if (!dirs.exists()) {
                        dirs.mkdirs();
                    }
                }

                DataInputStream objInput = new DataInputStream(files.getInputStream(objEntry));
                DataOutputStream objOut = new DataOutputStream(new FileOutputStream(fullFileName));
                byte readBuf[] = new byte[1024];
                int readLen = 0;

                // read returns -1 at the entry's end, and each pass writes only the readLen bytes
                // just filled.
                while ((readLen = objInput.read(readBuf)) != -1) {
                    objOut.write(readBuf, 0, readLen);
                }
                objInput.close();
                objOut.close();
            } else {
                File objDir = new File(fullFileName);

                if (!objDir.exists()) {
                    objDir.mkdirs();
                }
            }
        }
        files.close();
    }

    /**
     * get ZIP data from data byte stream
     * @param inStream the input data stream
     * @throws Exception Exception

     */
    public void extractZip(InputStream inStream) throws Exception {
        // Entries come in stream order, with the same separator conversion and containment check
        // as the file variant.
        ZipInputStream zin = new ZipInputStream(inStream);
        ZipEntry objEntry;
        while ((objEntry = zin.getNextEntry()) != null) {
            String fileName = objEntry.getName();
            String fullFileName = basePath + fileName;

            if (File.separator.equals("\\")) {
                fileName = ByteTransform.replaceChars(fileName, "/",
                        File.separator);
                fullFileName = ByteTransform.replaceChars(fullFileName, "/",
                        File.separator);
            } else {
                fileName = ByteTransform.replaceChars(fileName, "\\",
                        File.separator);
                fullFileName = ByteTransform.replaceChars(fullFileName, "\\",
                        File.separator);
            }

            // skip entries that would end up outside the target directory
            if (!new File(fullFileName).getCanonicalPath().startsWith(basePath)) {
                continue;
            }

            if (!objEntry.isDirectory()) {
                File objFile = new File(fullFileName);
                String filePath = objFile.getParent();
                entries.put(fileName, fileName);
                if ((filePath != null) && !(filePath.equals(""))) {
                    File dirs = new File(filePath);

                    if (!dirs.exists()) {
                        dirs.mkdirs();
                    }
                }

                DataOutputStream objOut = new DataOutputStream(new FileOutputStream(fullFileName));
                byte readBuf[] = new byte[1024];
                int readLen = 0;

                // On a ZipInputStream, -1 marks the end of the current entry, not of the whole
                // stream, so this loop copies one entry and getNextEntry moves on.
                while ((readLen = zin.read(readBuf)) != -1) {
                    objOut.write(readBuf, 0, readLen);
                }

                objOut.close();
            } else {
                File objDir = new File(fullFileName);

                if (!objDir.exists()) {
                    objDir.mkdirs();
                }
            }
        }
        // Closing the ZipInputStream also closes the stream passed in.
        zin.close();
    }


}
