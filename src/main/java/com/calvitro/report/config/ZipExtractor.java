/*
 * Extracts the entries of a zip archive, given as a file path or a stream, into one base directory
 * fixed at construction, and records each extracted regular file in extractedFiles. The
 * constructor checks that the directory exists and is writable, then stores its canonical path
 * ending in a separator. Both unzip methods build each target as basePath plus the entry name,
 * align the separators and call checkEntryPath before creating anything, so an entry resolving
 * outside the base aborts the run with an IOException. Missing directories are created, and file
 * bytes are copied in 1024-byte chunks.
 */
package com.calvitro.report.config;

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
 * 采用java.util.zip包解析zip文件。
 */
public class ZipExtractor {

    //解压文件存放的路径由用户设定，由basePath维护。
    private String basePath;

    //用于维护已解压的文件列表
    private HashMap extractedFiles = new HashMap();

    /**
     * 构造函数，默认为当前路径。
     * @throws IOException,可以是路径无效异常，可以是可写权限异常。
     */
    public ZipExtractor() throws IOException {
        this(".");
    }

    /**
     * 构造函数，由path指定解压文件存放路径
     * @param path 一个相对路径或绝对路径，即解压文件存放的路径。
     * @throws IOException,可以是路径无效异常，可以是可写权限异常。
     */
    public ZipExtractor(String path) throws IOException {
        // basePath starts empty; resolveBasePath either replaces it or throws, leaving the object
        // unusable.
        basePath = "";
        //将输入的basePath路径进行验证，并且转换程当前操作系统所默认的路径名格式。
        resolveBasePath(path);
    }

    /**
     * 对解压文件路径进行合法性判断，确认该路径是否能写，并且将输入的路径名进行转换成
     * 为操作系统所默认的路径名格式。
     * @throws IOException path路径抛出异常。
     */
    private void resolveBasePath(String path) throws IOException {
        // A separator is appended first, so "out" becomes "out/" on Unix. File drops that trailing
        // separator when normalizing, so the checks below test the directory itself.
        basePath = new StringBuffer().append(path).append(File.separator).toString();
        File f = new File(basePath);
        //1.判断该路径是否为一个合法路径	2.判断路径是否存在 3.判断该路径是否可写
        if (!f.isDirectory()) throw new IOException("invalid path!");
        if (!f.exists()) throw new IOException("invalid path!");
        if (!f.canWrite()) throw new IOException("can not create file,path is readonly!");

        //将basePath这个路径转换程为绝对路径方式
        basePath = f.getCanonicalPath();
        // The canonical path has no trailing separator, so one is added back. checkEntryPath
        // relies on this ending: "/data/out/" is not a prefix of a sibling such as
        // "/data/outside".
        basePath = new StringBuffer().append(basePath).append(File.separator).toString();
    }

    /**
     * 得到已解压的文件列表。
     * @return HashMap，key为文件名，value也为文件名。
     */
    public HashMap getExtractedFiles() {
        // Returns the map itself rather than a copy. It keeps growing across every unzipFile call
        // on this instance.
        return extractedFiles;
    }

    /**
     * 解压一个Zip文件
     * @param pathToZipFile Zip文件的路径。
     * @throws Exception 具体的解压遇到的异常的结合体。
     */
    public void unzipFile(String pathToZipFile) throws Exception {
        ZipFile zipFile = new ZipFile(pathToZipFile);
        //得到zipFile中所有的压缩文件。
        Enumeration entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            // ZipEntry.toString returns the entry name, which getEntry then uses to fetch the
            // entry again.
            String entryName = entries.nextElement().toString();
            String tempName = new StringBuffer().append(basePath).append(entryName).toString();
            ZipEntry entry = zipFile.getEntry(entryName);
            //修正zip内的路径名分隔符
            if (File.separator.equals("\\")) {
                // The branch picks which separator is handed to TextUtil.replaceAllOccurrences
                // along with File.separator: "/" when the platform uses "\\", otherwise "\\".
                // entryName is converted as well, so the keys in extractedFiles use the same form.
                entryName = TextUtil.replaceAllOccurrences(entryName, "/", File.separator);
                tempName = TextUtil.replaceAllOccurrences(tempName, "/", File.separator);
            }
            else {
                entryName = TextUtil.replaceAllOccurrences(entryName, "\\", File.separator);
                tempName = TextUtil.replaceAllOccurrences(tempName, "\\", File.separator);
            }
            // The check runs before any directory or file is made, so a rejected entry writes
            // nothing. Entries extracted earlier in the same run stay on disk.
            checkEntryPath(tempName);
                //如果该文件本身就是一个文件夹。
                if (entry.isDirectory()) {
                    File tempFile = new File(tempName);
                    if (!tempFile.exists()) tempFile.mkdirs();
                }
                //所处理的Zip包中的文件为一个普通文件。
                else {
                    //得到新解压后的文件名
                    File tempFile = new File(tempName);
                    String tp = tempFile.getParent();
                    // Only regular files are recorded, with the converted entry name as both key
                    // and value, so a repeated name simply replaces its mapping.
                    extractedFiles.put(entryName, entryName);
                    //如果该文件没有父文件夹则创建之。
                    if ( (tp != null) && !tp.equals("")) {
                        // Parent directories are created here even when the archive holds no
                        // directory entry for them.
                        tempFile = new File(tp);
                        if (!tempFile.exists()) tempFile.mkdirs();
                    }
                    //解压该文件到指定的路径
                    DataInputStream currentInput = new DataInputStream(zipFile.getInputStream(entry));
                    // FileOutputStream overwrites any existing file at the target path.
                    DataOutputStream currentOutput = new DataOutputStream(new FileOutputStream(tempName));
                    int ch = -1;
                    byte[] temp = new byte[1024];
                    // read returns the number of bytes actually read, so only that many are
                    // written; -1 ends the copy.
                    while ( (ch = currentInput.read(temp)) != -1) {
                        currentOutput.write(temp, 0, ch);
                    }
                    //关闭文件流。
                    currentInput.close();
                    currentOutput.close();
                }
        }
        zipFile.close();
    }

    /**
     * 解压一个Zip文件流
     * @param zipStream zip数据流
     * @throws Exception 具体的解压遇到的异常的结合体。
     */
    public void unzipFile(InputStream zipStream) throws Exception {
        // Entries are read in stream order. zipInput.read returns only the current entry's data
        // and gives -1 at its end, so no separate per-entry input stream is opened.
        ZipInputStream zipInput = new ZipInputStream(zipStream);
        ZipEntry entry;
        while ( (entry = zipInput.getNextEntry()) != null) {
            String entryName = entry.getName();
            String tempName = new StringBuffer().append(basePath).append(entryName).toString();
            //修正zip内的路径名分隔符
            if (File.separator.equals("\\")) {
                entryName = TextUtil.replaceAllOccurrences(entryName, "/", File.separator);
                tempName = TextUtil.replaceAllOccurrences(tempName, "/", File.separator);
            }
            else {
                entryName = TextUtil.replaceAllOccurrences(entryName, "\\", File.separator);
                tempName = TextUtil.replaceAllOccurrences(tempName, "\\", File.separator);
            }
            checkEntryPath(tempName);
                //如果该文件本身就是一个文件夹。
                if (entry.isDirectory()) {
                    File tempFile = new File(tempName);
                    if (!tempFile.exists()) tempFile.mkdirs();
                }
                //所处理的Zip包中的文件为一个普通文件。
                else {
                    //得到新解压后的文件名
                    File tempFile = new File(tempName);
                    String tp = tempFile.getParent();
                    extractedFiles.put(entryName, entryName);
                    //如果该文件没有父文件夹则创建之。
                    if ( (tp != null) && !tp.equals("")) {
                        tempFile = new File(tp);
                        if (!tempFile.exists()) tempFile.mkdirs();
                    }
                    //解压该文件到指定的路径
                    DataOutputStream currentOutput = new DataOutputStream(new FileOutputStream(tempName));
                    int ch = -1;
                    byte[] temp = new byte[1024];
                    while ( (ch = zipInput.read(temp)) != -1) {
                        currentOutput.write(temp, 0, ch);
                    }
                    //关闭文件流。
                    currentOutput.close();
                }
        }
        // Closing the ZipInputStream also closes the caller's zipStream.
        zipInput.close();
    }

    /**
     * 确认解压目标路径位于basePath之内。
     * @param tempName 解压目标路径
     * @throws IOException 路径位于basePath之外。
     */
    private void checkEntryPath(String tempName) throws IOException {
        // Canonicalizing resolves ".." and, where the platform supports them, symbolic links, so
        // an entry such as "../x" lands outside basePath and fails the prefix test. The second
        // test accepts the base directory itself, whose canonical form lacks the trailing
        // separator; for example, an entry named "./" passes that way.
        String canonical = new File(tempName).getCanonicalPath();
        if (!canonical.startsWith(basePath)
                && !new StringBuffer().append(canonical).append(File.separator).toString().equals(basePath)) {
            throw new IOException("invalid entry path: " + tempName);
        }
    }
}
