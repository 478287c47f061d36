package com.calvitro.maxreport.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class ZipExtractorTest {

	/**
	 * Builds a one-entry zip in memory. The entry name is stored as given, so "../" names can be
	 * tested.
	 */
	private static byte[] zip(String name, String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bytes);
		zos.putNextEntry(new ZipEntry(name));
		zos.write(text.getBytes());
		zos.close();
		return bytes.toByteArray();
	}

	@Test
	public void extractsEntriesIntoTheFolder() throws Exception {
		File dir = Files.createTempDirectory("unzip").toFile();
		ZipExtractor extractor = new ZipExtractor(dir.getPath());
		extractor.extract(new ByteArrayInputStream(zip("reports/sales.yrf", "layout")));
		File extracted = new File(dir, "reports/sales.yrf");
		assertEquals("layout", new String(Files.readAllBytes(extracted.toPath())));
		// The keys of getExtractedFiles are the entry names.
		assertTrue(extractor.getExtractedFiles().containsKey("reports/sales.yrf"));
	}

	@Test
	public void refusesAnEntryThatLeavesTheFolder() throws Exception {
		File parent = Files.createTempDirectory("unzip").toFile();
		// The extractor works in a subfolder, so an escaping entry would land in parent, which is
		// checked at the end.
		File dir = new File(parent, "work");
		dir.mkdir();
		ZipExtractor extractor = new ZipExtractor(dir.getPath());
		try {
			extractor.extract(new ByteArrayInputStream(zip("../escaped.txt", "x")));
			fail("an entry outside the folder was extracted");
		} catch (IOException e) {
			assertEquals("invalid entry path!", e.getMessage());
		}
		assertFalse(new File(parent, "escaped.txt").exists());
	}
}
