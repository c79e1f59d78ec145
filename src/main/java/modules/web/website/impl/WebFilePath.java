/*
 * Builds the public path and the absolute URL of an uploaded file, optionally with a requested
 * size written into the filename. Callers chain setWidth, setHeight and ignoreRatio on one
 * instance, then read getPath, getUrl or toString, which all compute from the current fields at
 * call time.
 */
package modules.web.website.impl;

import common.Util;

import modules.cup.iface.Cup;
import modules.web.website.iface.WebFile;

public class WebFilePath {
	private WebFile file;
	/**
	 * -1 means no size was given for that dimension; any value above -1, including 0, is written
	 * into the path.
	 */
	private int width = -1, height = -1;
	private boolean lockAspectRatio = true;

	public WebFilePath(WebFile file) {
		this.file = file;
	}

	public WebFilePath setWidth(int width) {
		this.width = width;
		return this;
	}

	public WebFilePath setHeight(int height) {
		this.height = height;
		return this;
	}

	public WebFilePath ignoreRatio() {
		lockAspectRatio = false;
		return this;
	}

	public String getPath() {
		String filename = file.getFilename();
		String[] file_ext = Util.splitFilename(filename);

		filename = file_ext[0];

		// For width 200, no height and the ratio kept, the suffix is ",200-"; after ignoreRatio
		// with height 100 as well, it is ",200x100".
		if (width > -1 || height > -1) {
			filename += ",";
			if (width > -1)
				filename += width;
			filename += lockAspectRatio ? "-" : "x";
			if (height > -1)
				filename += height;
		}

		// The dot and extension are added back only when the split returned a second part.
		if (file_ext.length > 1) {
			filename += "." + file_ext[1];
		}

		String url = "/uploads/" + file.getBaseName() + "/" + filename;
		
		return url;
	}

	public WebFile getFile() {
		return file;
	}

	@Override
	public String toString() {
		return getPath();
	}

	public String getUrl() {
		return "https://static." + Cup.Environment.getCurrent().baseDomain() + getPath();
	}
	
}
