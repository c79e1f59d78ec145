/*
 * Holds the current servlet request's path and lets the path to serve be changed and placed under
 * a document root. Static helpers split a path into segments and join them back.
 */
package modules.web.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class WebPath {
	private String documentRoot = "";
	private String requestedPath;
	private String targetPath;
	private String pathInfo;
	private String serverName;

	/**
	 * requestedPath and targetPath both start as the path info; setTarget changes only targetPath.
	 */
	public WebPath(HttpServletRequest request) {
		requestedPath = targetPath = request.getPathInfo();
		pathInfo = request.getPathInfo();
		serverName = request.getServerName();
	}
	public String getRequestedURI()
	{
		return pathInfo;
	}

	/**
	 * A null path info gives "/", and "/a" becomes "/a/".
	 */
	public String getRequestedURIWithSlash()
	{
		String s = pathInfo == null ? "" : pathInfo;
		if(!s.endsWith("/"))
			s = s+"/";
		return s;
	}

	public String getDomain()
	{
		return serverName;
	}

	public void setRoot(String root) {
		documentRoot = root;
	}

	public String getRoot() {
		return documentRoot;
	}

	public String getPath() {
		return targetPath;
	}

	public String getTarget() {
		return documentRoot + "" + targetPath;
	}
	
	public void setTarget(String target) {
		targetPath = target;
	}

	/**
	 * split drops trailing empties and remove("") drops only the first empty segment: "/a/b" gives
	 * [a, b], while "/a//b" gives [a, , b].
	 */
	public static List<String> divide(String path) {
		List<String> parts = new ArrayList<String>(Arrays.asList(path.split("/")));
		parts.remove("");
		return parts;
	}

	public static String getPart(String path, int index) {
		List<String> parts = divide(path);
		if (index >= 0 && index < parts.size())
			return parts.get(index);
		else
			return null;
	}

	/**
	 * Each part gets a leading slash; an empty list gives "".
	 */
	public static String buildPath(List<String> parts) {
		String path = "";
		for (String part : parts) {
			path += "/" + part;
		}
		return path;
	}
}
