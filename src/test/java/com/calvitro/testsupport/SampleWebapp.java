package com.calvitro.testsupport;

import com.calvitro.maxdesigner.command.ReportProjectManager;
import com.calvitro.maxreport.project.ReportConfig;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.stream.Stream;

/**
 * A copy of src/main/webapp in a temporary folder, so that the tests may change its files.
 */
public class SampleWebapp {

	/**
	 * Each call makes a new temporary folder, which is not deleted afterwards.
	 */
	public static File copy() throws IOException {
		final Path source = new File("src/main/webapp").toPath();
		final Path target = Files.createTempDirectory("webapp");
		Stream walk = Files.walk(source);
		Iterator paths = walk.iterator();
		while (paths.hasNext()) {
			Path path = (Path) paths.next();
			Path copy = target.resolve(source.relativize(path).toString());
			// Files.walk visits a folder before its contents, so each folder exists before files
			// are copied into it.
			if (Files.isDirectory(path))
				Files.createDirectories(copy);
			else
				Files.copy(path, copy, StandardCopyOption.REPLACE_EXISTING);
		}
		// Closing the stream releases the folder handles the walk holds open.
		walk.close();
		return target.toFile();
	}

	/** The start of ReportServlet.init, for the web application in root. */
	public static void loadProjects(File root) {
		String rootPath = root.getPath() + File.separator;
		ReportConfig.pathPrefix = rootPath;
		ReportConfig reportConfig = ReportConfig.getInstance();
		ReportConfig.configFileName = "/WEB-INF/sys_report.properties";
		reportConfig.init();
		ReportInitPathFactory.initPaths();
		ReportProjectManager.configDir = rootPath;
		ReportProjectManager.defaultConfigPath = "/WEB-INF/maxreportprojects.xml";
		// Whether the project list file is used follows the multi-project setting.
		ReportProjectManager.useConfigFile = reportConfig.isMaxReportsMultiProjects();
		// getInstance loads the projects, so it must come after the static settings above.
		ReportProjectManager.getInstance();
	}

	public static File projectFile(File root) {
		return new File(root, "WEB-INF/projects/sample/Sample.ydr");
	}
}
