/*
 * Extracts zip archives, from a file path or an input stream, into a base directory fixed at
 * construction, and records the names of the files it wrote. The constructor checks the directory
 * and keeps its canonical path ending in a separator. For each entry, both extraction methods
 * append the entry name to that path, convert separators and reject targets that resolve outside
 * the base. They then create a directory or copy the entry's bytes. Recorded names accumulate
 * across calls on the same instance.
 */
package com.calvitro.license;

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

public class ZipExtractor
{

    public ZipExtractor()
        throws IOException
    {
        this(".");
    }

    public ZipExtractor(String path)
        throws IOException
    {
        basePath = "";
        extractedFiles = new HashMap();
        initBasePath(path);
    }

    private void initBasePath(String path)
        throws IOException
    {
        // A separator is appended before the checks. For example, "out" becomes "out/" and, after
        // canonicalization, a path such as "/data/out/", so entry names can be appended directly.
        basePath = (new StringBuffer(String.valueOf(path))).append(File.separator).toString();
        File file = new File(basePath);
        if(!file.isDirectory())
            throw new IOException("invalid path!");
        if(!file.exists())
            throw new IOException("invalid path!");
        if(!file.canWrite())
            throw new IOException("can not create file,path is readonly!");
        basePath = file.getCanonicalPath();
        basePath = (new StringBuffer(String.valueOf(basePath))).append(File.separator).toString();
    }

    private void checkTargetPath(String targetPath)
        throws IOException
    {
        // Both sides end with a separator, so base "/data/out/" rejects the sibling
        // "/data/out2/x". Because the target also gets one, an entry resolving to the base itself
        // passes. An entry "../a.txt" resolves to "/data/a.txt/" and is rejected.
        String base = (new File(basePath)).getCanonicalPath();
        if(!base.endsWith(File.separator))
            base = base + File.separator;
        String target = (new File(targetPath)).getCanonicalPath() + File.separator;
        if(!target.startsWith(base))
            throw new IOException("invalid entry path!");
    }

    public HashMap getExtractedFiles()
    {
        return extractedFiles;
    }

    public void extractZipFile(String zipPath)
        throws Exception
    {
        ZipFile file = new ZipFile(zipPath);
        Enumeration enumeration = file.entries();
        while(enumeration.hasMoreElements())
        {
            // ZipEntry.toString returns the entry name. getEntry then looks the entry up by that
            // name before any separator conversion.
            String entryName = enumeration.nextElement().toString();
            String targetPath = (new StringBuffer(String.valueOf(basePath))).append(entryName).toString();
            ZipEntry zipentry = file.getEntry(entryName);
            // normalize entry separators to the platform separator
            if(File.separator.equals("\\"))
            {
                entryName = CodecUtils.replaceAllLiteral(entryName, "/", File.separator);
                targetPath = CodecUtils.replaceAllLiteral(targetPath, "/", File.separator);
            } else
            {
                entryName = CodecUtils.replaceAllLiteral(entryName, "\\", File.separator);
                targetPath = CodecUtils.replaceAllLiteral(targetPath, "\\", File.separator);
            }
            // Runs after separator conversion and before anything is created or written. A
            // rejected entry throws and stops the extraction, leaving earlier entries on disk.
            checkTargetPath(targetPath);
            if(!zipentry.isDirectory())
            {
                File targetFile = new File(targetPath);
                String parentPath = targetFile.getParent();
                // Only files are recorded, with the converted name as both key and value; a
                // repeated name keeps a single key.
                extractedFiles.put(entryName, entryName);
                if(parentPath != null && !parentPath.equals(""))
                {
                    File parentDir = new File(parentPath);
                    if(!parentDir.exists())
                        parentDir.mkdirs();
                }
                DataInputStream datainputstream = new DataInputStream(file.getInputStream(zipentry));
                DataOutputStream dataoutputstream = new DataOutputStream(new FileOutputStream(targetPath));
                // Copies in 1024-byte chunks until read returns -1 at the end of the entry.
                byte buffer[] = new byte[1024];
                int read;
                while((read = datainputstream.read(buffer)) != -1) 
                    dataoutputstream.write(buffer, 0, read);
                datainputstream.close();
                dataoutputstream.close();
            } else
            {
                File dir = new File(targetPath);
                if(!dir.exists())
                    dir.mkdirs();
            }
        }

        // The ZipFile stays open through the whole loop because each entry's stream reads from it.
        file.close();
    }

    public void extractZipStream(InputStream inputstream)
        throws Exception
    {
        ZipInputStream zipinputstream = new ZipInputStream(inputstream);
        ZipEntry zipentry;
        // getNextEntry moves to the next entry. The reads below stop at the end of that entry, not
        // the end of the archive, and need no getEntry lookup.
        while((zipentry = zipinputstream.getNextEntry()) != null) 
        {
            String entryName = zipentry.getName();
            String targetPath = (new StringBuffer(String.valueOf(basePath))).append(entryName).toString();
            // normalize entry separators to the platform separator
            if(File.separator.equals("\\"))
            {
                entryName = CodecUtils.replaceAllLiteral(entryName, "/", File.separator);
                targetPath = CodecUtils.replaceAllLiteral(targetPath, "/", File.separator);
            } else
            {
                entryName = CodecUtils.replaceAllLiteral(entryName, "\\", File.separator);
                targetPath = CodecUtils.replaceAllLiteral(targetPath, "\\", File.separator);
            }
            checkTargetPath(targetPath);
            if(!zipentry.isDirectory())
            {
                File file = new File(targetPath);
                String parentPath = file.getParent();
                extractedFiles.put(entryName, entryName);
                if(parentPath != null && !parentPath.equals(""))
                {
                    File parentDir = new File(parentPath);
                    if(!parentDir.exists())
                        parentDir.mkdirs();
                }
                DataOutputStream dataoutputstream = new DataOutputStream(new FileOutputStream(targetPath));
                byte buffer[] = new byte[1024];
                int read;
                while((read = zipinputstream.read(buffer)) != -1) 
                    dataoutputstream.write(buffer, 0, read);
                dataoutputstream.close();
            } else
            {
                File dir = new File(targetPath);
                if(!dir.exists())
                    dir.mkdirs();
            }
        }
        // Closing the ZipInputStream also closes the stream the caller passed in.
        zipinputstream.close();
    }

    private String basePath;
    private HashMap extractedFiles;
}
