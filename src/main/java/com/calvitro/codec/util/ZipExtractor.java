/*
 * Unpacks ZIP archives into one output directory that is fixed when the object is built, reading
 * either a file path or a stream. The constructor checks the directory and stores its canonical
 * path with a trailing separator. Each extract call prefixes every entry name with that path and
 * converts slashes to the platform separator. It then rejects any target that resolves outside the
 * directory, creates parent folders and copies the bytes. Names of extracted files build up in one
 * map across calls on the same instance.
 */
package com.calvitro.codec.util;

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
    /** 用来完成解压缩的路径 */
	private String outputDir = "";

	/** 解压缩以后的文件列表 */
	private HashMap extractedFiles = new HashMap();

	/**
	 * 构造函数，使用当前目录作为解压缩的路径
	 * 
	 * @throws IOException
	 */
	public ZipExtractor() throws IOException {
		// Passes "." so the current working directory is checked and made canonical like any
		// explicit path.
		this(".");
	}

	/**
	 * 构造函数
	 * 
	 * @param path
	 *            String 用来完成解压缩的路径
	 * @throws IOException
	 */
	public ZipExtractor(String path) throws IOException {
		super();
		initOutputDir(path);
	}

	/**
	 * 初始化解压路径，路经的规则要求： 1 指定的路经应该是已经存在且可写的目录 2 指定的路经可以使用相对路径
	 * 
	 * @param path
	 *            String
	 * @throws IOException
	 */
	private void initOutputDir(String path) throws IOException {

		outputDir = new StringBuffer().append(path).append(File.separator)
				.toString();

		File file = new File(outputDir);
		if (!file.isDirectory()) {
			throw new IOException("invalid path!");
		} else if (!file.exists()) {
			throw new IOException("invalid path!");
		} else if (!file.canWrite()) {
			throw new IOException(
					"can not create file,path is readonly!");
		}
		// The canonical form resolves "." and ".." so that checkTarget compares like with like;
		// re-adding the separator lets entry names be appended directly, e.g. "/data/out" becomes
		// "/data/out/".
		outputDir = file.getCanonicalPath();
		outputDir = new StringBuffer().append(outputDir).append(
				File.separator).toString();

	}

	/***************************************************************************
	 * 取得所生成的文件列表
	 * 
	 * @return
	 */
	public HashMap getExtractedFiles() {
		// Returns the field itself, so entries from every earlier extract call remain; each key
		// and value is an entry name with platform separators.
		return extractedFiles;
	}

	/**
	 * 检查目标路径是否位于解压缩路径之内
	 * 
	 * @param target
	 *            String 目标路径
	 * @throws IOException
	 */
	private void checkTarget(String target) throws IOException {
		String base = new File(outputDir).getCanonicalPath();
		String path = new File(target).getCanonicalPath();
		// Requiring the separator stops a sibling such as "/data/outx" from counting as inside
		// "/data/out".
		String prefix = base.endsWith(File.separator) ? base : base
				+ File.separator;
		if (!path.equals(base) && !path.startsWith(prefix)) {
			throw new IOException("invalid entry path: " + target);
		}
	}

	/**
	 * 解压缩操作
	 * 
	 * @param zipFileName
	 *            String ZIP文件的完整路径 c:\\test.zip
	 * @throws Exception
	 */
	public void extractZipFile(String zipFileName) throws Exception {
		// 打开ZIP文件
		ZipFile zipFile = new ZipFile(zipFileName);

		// 枚举文件
		Enumeration eEntries = zipFile.entries();

		while (eEntries.hasMoreElements()) {
			// 从ZIP中取出一个项目

			String fileName = eEntries.nextElement().toString();

			String target = new StringBuffer().append(outputDir).append(
					fileName.toString()).toString();
			ZipEntry entry = zipFile.getEntry(fileName);

			// Backslash platforms turn "/" into the separator, and other platforms turn "\" into
			// it, so names in either style land in subdirectories.
			if (File.separator.equals("\\")) {
				fileName = TextUtil.replaceAll(fileName,"/",File.separator);
				target = TextUtil.replaceAll(target,"/",File.separator);
			} else {
				fileName = TextUtil.replaceAll(fileName,"\\",File.separator);
				target = TextUtil.replaceAll(target,"\\",File.separator);
			}

			// Runs before anything is created, so an entry like "../x" throws IOException and ends
			// the whole extraction; files already written stay on disk.
			checkTarget(target);

			// 如果条目是一个目录（指ZIP内路径，不是本地目录），就创建相应的目录
			if (!entry.isDirectory()) {
				File file = new File(target);

				String directoryName = file.getParent();
				// Only file entries are recorded, and a repeated name maps to the same value
				// again.
				extractedFiles.put(fileName, fileName);

				// 创建目录
				if (directoryName != null) {
					if (!directoryName.equals("")) {
						File directory = new File(directoryName);
						if (!directory.exists())
							directory.mkdirs();
					}
				}
				// 抽取
				DataInputStream in = new DataInputStream(zipFile
						.getInputStream(entry));
				// FileOutputStream replaces any existing file at the target.
				DataOutputStream out = new DataOutputStream(new FileOutputStream(
						target));
				byte[] buffer = new byte[1024];
				int length = 0;
				while ((length = in.read(buffer)) != -1)
					out.write(buffer, 0, length);

				in.close();
				out.close();
			} else {
				File file = new File(target);
				if (!file.exists()) {
					file.mkdirs();
				}
			}
		}
		zipFile.close();

	}

	/**
	 * 解压缩操作
	 * 
	 * @param stream
	 *            InputStream ZIP数据流
	 * @throws Exception
	 */
	public void extractZipStream(InputStream stream) throws Exception {
		// 打开ZIP文件

		ZipInputStream input = new ZipInputStream(stream);
		ZipEntry entry;
		// getNextEntry moves the stream to the start of each entry's data, so reads below return
		// only that entry's bytes.
		while ((entry = input.getNextEntry()) != null) {
			// 从ZIP中取出一个项目

			String fileName = entry.getName();

			String target = new StringBuffer().append(outputDir).append(
					fileName).toString();

			if (File.separator.equals("\\")) {
				fileName = TextUtil.replaceAll(fileName,"/",File.separator);
				target = TextUtil.replaceAll(target,"/",File.separator);
			} else {
				fileName = TextUtil.replaceAll(fileName,"\\" , File.separator);
				target = TextUtil.replaceAll(target,"\\",File.separator);
			}

			checkTarget(target);

			// 如果条目是一个目录（指ZIP内路径，不是本地目录），就创建相应的目录
			if (!entry.isDirectory()) {
				File file = new File(target);

				String directoryName = file.getParent();
				extractedFiles.put(fileName,fileName );
				// 创建目录
				if (directoryName != null) {
					if (!directoryName.equals("")) {
						File directory = new File(directoryName);
						if (!directory.exists())
							directory.mkdirs();
					}
				}
				// 抽取

				DataOutputStream out = new DataOutputStream(new FileOutputStream(
						target));
				byte[] buffer = new byte[1024];
				int length = 0;
				// Here -1 marks the end of the current entry, not of the whole stream.
				while ((length = input.read(buffer)) != -1)
					out.write(buffer, 0, length);

				// Only the output file is closed here; the ZIP stream stays open for the next
				// entry, and closing it after the loop also closes the caller's stream.
				out.close();
			} else {
				File file = new File(target);
				if (!file.exists()) {
					file.mkdirs();
				}
			}
		}
		input.close();

	}

	
}
