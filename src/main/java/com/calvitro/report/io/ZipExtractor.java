/*
 * Unpacks ZIP archives, from a file path or from a stream, into a base directory that the
 * constructor checks and makes canonical. Both extract methods convert each entry name to the
 * platform separator and reject any entry that resolves outside the base. They create missing
 * parent directories, copy file bytes in 1024-byte chunks, and record each file's relative name in
 * extractedFiles. The map is never cleared, so it builds up across extract calls on one instance.
 */
package com.calvitro.report.io;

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
 * ZIP包解压器<br>
 *
 */
public class ZipExtractor {
  private String basePath;
  private HashMap extractedFiles = new HashMap();

  /**
   * 初始化解压器，解压到当前目录<br>
   *
   * @throws IOException
   */
  public ZipExtractor() throws IOException {
    // "." resolves against the process working directory.
    this(".");
  }

  /**
   * 初始化解压器<br>
   *
   * @param sExtractToPath 解压的路径
   * @throws IOException
   */
  public ZipExtractor(String sExtractToPath) throws IOException {
    basePath = "";
    initBaseDir(sExtractToPath);
  }

  /**
   * 初始化基目录<br>
   *
   * @param sExtractToPath 路径
   * @throws IOException
   */
  private void initBaseDir(String sExtractToPath) throws IOException {
    basePath = sExtractToPath + File.separator;
    File fBasePath = new File(basePath);
    // A path that does not exist also fails this check, so both a missing path and a regular file
    // raise "invalid path!".
    if (!fBasePath.isDirectory()) {
      throw new IOException("invalid path!");
    } else if (!fBasePath.exists()) {
      throw new IOException("invalid path!");
    } else if (!fBasePath.canWrite()) {
      throw new IOException("can not create file,path is readonly!");
    }
    // The base becomes canonical and always ends with a separator. That way the startsWith checks
    // in the extract methods accept /data/out/x but not /data/out2/x.
    basePath = fBasePath.getCanonicalPath(); //从初始化字符串转成标准路径
    basePath += File.separator;
  }

  /**
   * 取出解压的文件<br>
   *
   * @return 解压出的文件
   */
  public HashMap getExtractedFiles() {
    return extractedFiles;
  }

  /**
   * 解压压缩包<br>
   *
   * @param sZipFile zip文件名
   * @throws Exception 数据异常
   */
  public void extractZipFile(String sZipFile) throws Exception {
    ZipFile zipfile = new ZipFile(sZipFile);
    Enumeration e = zipfile.entries();
    while (e.hasMoreElements()) {
      // ZipEntry.toString returns the entry name, which getEntry then uses to look the entry up
      // again.
      String strFile = e.nextElement().toString();//文件名
      String strOuputFile = basePath + strFile;
      ZipEntry zipEntry = zipfile.getEntry(strFile);
      // On Windows, '/' in names becomes '\'; elsewhere '\' becomes '/'. For example, an entry
      // "a\b.txt" unpacks into directory a as b.txt on Unix.
      if (File.separator.equals("\\")) {
        strFile = StringUtil.replaceAll(strFile, "/", File.separator);
        strOuputFile = StringUtil.replaceAll(strOuputFile, "/", File.separator);
      } else {
        strFile = StringUtil.replaceAll(strFile, "\\", File.separator);
        strOuputFile = StringUtil.replaceAll(strOuputFile, "\\", File.separator);
      }
      //不允许解压到基目录之外
      if (!new File(strOuputFile).getCanonicalPath().startsWith(basePath)) {
        throw new IOException("invalid entry path!");
      }
      if (!zipEntry.isDirectory()) {
        File f = new File(strOuputFile);
        String path = f.getParent(); //取得文件的路径
        // The key and the value are both the converted relative name, so a duplicate entry name
        // keeps a single map entry.
        extractedFiles.put(strFile, strFile); //将解压出来的文件保存下来。
        if (path != null && !path.equals("")) {
          File newPath = new File(path);
          if (!newPath.exists())
            newPath.mkdirs();
        }
        //带上路径，直接输出到基目录中
        DataInputStream in = new DataInputStream(zipfile.getInputStream(zipEntry));
        // FileOutputStream replaces any existing file at this path.
        DataOutputStream out = new DataOutputStream(new FileOutputStream(strOuputFile));
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) != -1)
          out.write(buf, 0, len);
        in.close();
        out.close();
      } else { //文件为目录?创建此目录
        File dir = new File(strOuputFile);
        if (!dir.exists())
          dir.mkdirs();
      }
    }
    zipfile.close();
  }

  /**
   * 解压输入流到指定的路径<br>
   *
   * @param is 输入流
   * @throws Exception 数据异常
   */
  public void extractZipStream(InputStream is) throws Exception {
    ZipInputStream zis = new ZipInputStream(is);
    // getNextEntry moves the stream to the start of the next entry's data, and the read loop below
    // gets -1 at the end of that entry, not at the end of the whole stream.
    for (ZipEntry zipEntry = null; (zipEntry = zis.getNextEntry()) != null; ) {
      String strFile = zipEntry.getName();
      String strOuputFile = basePath + strFile;
      if (File.separator.equals("\\")) {
        strFile = StringUtil.replaceAll(strFile, "/", File.separator);
        strOuputFile = StringUtil.replaceAll(strOuputFile, "/", File.separator);
      } else {
        strFile = StringUtil.replaceAll(strFile, "\\", File.separator);
        strOuputFile = StringUtil.replaceAll(strOuputFile, "\\", File.separator);
      }
      //不允许解压到基目录之外
      if (!new File(strOuputFile).getCanonicalPath().startsWith(basePath)) {
        throw new IOException("invalid entry path!");
      }
      if (!zipEntry.isDirectory()) {
        File f = new File(strOuputFile);
        String path = f.getParent(); //取得文件的路径
        // Same recording rule as in extractZipFile.
        extractedFiles.put(strFile, strFile); //将解压出来的文件保存下来。
        if (path != null && !path.equals("")) {
          File newPath = new File(path);
          if (!newPath.exists())
            newPath.mkdirs();
        }
        DataOutputStream out = new DataOutputStream(new FileOutputStream(strOuputFile));
        byte[] buf = new byte[1024];
        int len;
        while ((len = zis.read(buf)) != -1)
          out.write(buf, 0, len);
        out.close();
      } else { //文件为目录?创建此目录
        File dir = new File(strOuputFile);
        if (!dir.exists())
          dir.mkdirs();
      }
    }
    // Closing the ZipInputStream also closes the stream the caller passed in.
    zis.close();
  }

}
