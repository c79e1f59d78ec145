/*
 * Stand-in for the jangular template library (not served by any registry), written for this
 * project from its callers in modules/web/core/jangular and the templates in web/jangular.
 */
package net.cupmanager.jangular.compiler.templateloader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads templates as UTF-8 files below a base folder (relative to the working folder).
 */
public class FileTemplateLoader {
	private final File baseDir;

	public FileTemplateLoader(String baseDir) {
		this.baseDir = new File(baseDir);
	}

	public boolean exists(String path) {
		return new File(baseDir, path).isFile();
	}

	public String load(String path) throws TemplateLoaderException {
		File f = new File(baseDir, path);
		try {
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new TemplateLoaderException("Cannot read template " + f, e);
		}
	}
}
