/*
 * Unpacks zip archives, either from a named file or from an InputStream, into one base directory
 * fixed at construction. Each entry name has its foreign separator swapped for the platform one.
 * Its resolved path must then lie inside the canonical base directory, or an IOException stops the
 * extraction. File entries get their parent folders created and are copied in 1024-byte chunks,
 * and their relative paths are recorded in a map that grows across calls. Directory entries are
 * only created.
 */
package com.calvitro.codec.transform;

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
 * <p>Description: Zip File Extractor class.</p>
 */

public class ZipExtractor {
    /**
     * After construction this is the canonical path plus a trailing separator; the separator keeps
     * the prefix test in checkEntryPath to whole folder names, so base /data/out/ does not accept
     * /data/outside.
     */
    private String baseDir = ""; // extration base directory
    /**
     * Keys and values are the same separator-normalized relative path of each extracted file;
     * directories are not recorded, a repeated name overwrites its key, and this class never
     * clears the map.
     */
    private HashMap extractedFiles = new HashMap();

    /**
     * 构造函数
     * 默认的构造函数，拽取文件的基目录为当前目录
     */
    public ZipExtractor() throws IOException {
        this(".");
    }

    /**
     * 构造函数
     * 自定义基目录的构造函数
     * @param dir 解压缩的基目录,此目录只所以文件或目录的上层目录
     * 因此拽取的文件全路径为 dir+File.separator+zip文件中的相对路径
     */
    public ZipExtractor(String dir) throws IOException {
        setBaseDirectory(dir);
    }

    /**
     * 设置解压缩基目录的方法
     * @param dir 解压缩的基目录
     */
    private void setBaseDirectory(String dir) throws IOException {
        // "." becomes "./" here; isDirectory is false for a missing path too, so that check
        // already rejects nonexistent folders.
        baseDir = dir + File.separator;
        File f = new File(baseDir);
        if (!f.isDirectory()) {
            throw new IOException("invalid path!");
        }
        if (!f.exists()) {
            throw new IOException("invalid path!");
        }
        if (!f.canWrite()) {
            throw new IOException("can not create file,path is readonly!");
        }
        // Canonical form resolves "." and symbolic links so it compares cleanly with the canonical
        // entry paths in checkEntryPath.
        baseDir = f.getCanonicalPath();
        baseDir += File.separator;
    }

    /**
     * 检查拽取文件的全路径是否位于基目录之内
     * @param dstFileName 拽取文件的全路径
     */
    private void checkEntryPath(String dstFileName) throws IOException {
        // Canonicalizing resolves ".." segments: with base /tmp/x/, entry "../a.txt" resolves to
        // /tmp/a.txt, fails the prefix test and throws. The second test lets an entry that
        // resolves to the base folder itself pass, since its canonical path lacks the trailing
        // separator.
        String canonical = new File(dstFileName).getCanonicalPath();
        if (!canonical.startsWith(baseDir)
                && !(canonical + File.separator).equals(baseDir)) {
            throw new IOException("invalid zip entry path: " + dstFileName);
        }
    }

    /**
     * 取得已拽取文件的列表,键和值均为zip文件中的相对路径
     * @return HashMap 文件列表
     */
    public HashMap getExtractedFiles() {
        return extractedFiles;
    }

    /**
     * 拽取指定*.zip文件的核心方法
     * @param zipFileName zip文件名称,如./assets/assest.zip
     * @throws Exception
     */
    public void extractZipFile(String zipFileName) throws Exception {
        ZipFile zipFile = new ZipFile(zipFileName);
        Enumeration ee = zipFile.entries();

        while (ee.hasMoreElements()) {
            // The entry name is looked up again by name before it is rewritten, so getEntry
            // receives the name exactly as stored.
            String dstPathName = ee.nextElement().toString();
            String dstFileName = baseDir + dstPathName; //此处使用baseDir
            ZipEntry entry = zipFile.getEntry(dstPathName);
            String oldPathName = "";
            // On Windows "/" is replaced by "\", elsewhere "\" by "/"; "docs/a.txt" on Windows
            // becomes "docs\a.txt".
            if (File.separator.equals("\\")) {
                oldPathName = "/";
            } else {
                oldPathName = "\\";
            }

            dstPathName = TextUtil.replaceAll(dstPathName, oldPathName,
                                              File.separator);
            dstFileName = TextUtil.replaceAll(dstFileName, oldPathName,
                                              File.separator);
            // Runs before any folder or file is created, so a rejected entry writes nothing;
            // entries handled earlier remain on disk.
            checkEntryPath(dstFileName);

            if (!entry.isDirectory()) {
                File dstFile = new File(dstFileName);
                String dstFilePath = dstFile.getParent();
                extractedFiles.put(dstPathName, dstPathName); // 加入被解压的文件列表
                // getParent is null for a path with no parent component, so folder creation is
                // skipped then.
                if ( ( (dstFilePath) != null) && (!dstFilePath.equals(""))) {
                    File path = new File(dstFilePath);

                    if (!path.exists()) {
                        path.mkdirs();
                    }
                }

                //拽取文件从 "ZIP文件流" 到 "解压后文件流"
                DataInputStream is = new DataInputStream(zipFile.
                    getInputStream(entry));

                DataOutputStream os = new DataOutputStream(new FileOutputStream(
                    dstFileName));
              
                int offset;
                byte[] cache = new byte[1024];
                // read returns up to 1024 bytes or -1 at the end of the entry, and only the bytes
                // read are written; FileOutputStream replaces an existing file.
                while ( ( (offset = is.read(cache)) != -1)) {
                    os.write(cache, 0, offset);
                }
                is.close();
                os.close();

            }
            else { //创建目录

                File dstFile = new File(dstFileName);
                if (!dstFile.exists()) {
                    dstFile.mkdirs();
                }
            }
        }
        zipFile.close();
    }

    /**
     * 通过Java API流方式拽取指定*.zip InputStream对象
     * @param in InputStream 对象
     * @throws Exception
     */
    public void extractZipStream(InputStream in) throws Exception {

        // ZipInputStream gives entries in stream order without random access; read on it returns
        // -1 at the end of the current entry, and getNextEntry moves on.
        ZipInputStream zipin = new ZipInputStream(in);
        ZipEntry entry;
        while ( (entry = zipin.getNextEntry()) != null) {
            String dstPathName = entry.getName();
            String dstFileName = baseDir + dstPathName; //此处使用baseDir

            //转换文件路径分割符字符
            String oldPathName = "";
            if (File.separator.equals("\\")) {
                oldPathName = "/";
            }
            else {
                oldPathName = "\\";
            }
            dstPathName = TextUtil.replaceAll(dstPathName, oldPathName, File.separator);
            dstFileName = TextUtil.replaceAll(dstFileName, oldPathName, File.separator);
            checkEntryPath(dstFileName);

            if (!entry.isDirectory()) {
            	 File dstFile = new File(dstFileName);
                 String dstFilePath = dstFile.getParent();
                 
                 extractedFiles.put(dstPathName, dstPathName); // 加入被解压的文件列表

                if ( ( (dstFilePath) != null) && (!dstFilePath.equals(""))) {
                    File path = new File(dstFilePath);
                    if (!path.exists()) {
                        path.mkdirs();
                    }
                }

                //拽取文件从 "ZIP文件流" 到 "解压后文件流"
                DataOutputStream os = new DataOutputStream(new FileOutputStream(dstFileName));
                int offset;
                byte[] cache = new byte[1024];
                while ( ( (offset = zipin.read(cache)) != -1)) {

                    os.write(cache, 0, offset);
                }

                // Only the output file is closed here; the zip stream stays open for the next
                // entry, and closing it after the loop also closes the supplied stream.
                os.close();

            }
            else { //创建目录

                File dstFile = new File(dstFileName);
                if (!dstFile.exists()) {
                    dstFile.mkdirs();
                }
            }
        }

        zipin.close();
    }

}
