/*
 * Collects a service's answer in one of three forms. setStatus writes status and text into the XML
 * tree root or the JSON map, depending on format. getOutputStream hands out the raw stream and
 * marks the response as raw. The content type and the HTTP status are set directly on the
 * request's response.
 */
package modules.web.service;

import common.tree.TreeNode;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import modules.web.core.WebRequest;

public class ServiceResponse {
	public enum OutputFormat {
		XML,
		JSON, 
		Raw,
	}
	
	/**
	 * The default is XML, but the constructor always overwrites it with the given format.
	 */
	public OutputFormat format = OutputFormat.XML;
	
	public TreeNode root;
	public Map<String,Object> jsonRoot = new HashMap<String, Object>();
	private OutputStream outputStream;
	
	public boolean raw = false;
	
	
	private WebRequest wr;
	
	public ServiceResponse(WebRequest wr, OutputStream outputStream, TreeNode root, OutputFormat format) {
		this.wr = wr;
		this.outputStream = outputStream;
		this.root = root;
		this.format = format;
	}
	
	public void setContentType(String contentType) {
		wr.getResponse().setContentType(contentType);
	}
	
	/**
	 * Calling this sets raw to true, so code that reads the response can tell output went straight
	 * to the stream.
	 */
	public OutputStream getOutputStream() {
		raw = true;
		return outputStream;
	}

	
	/**
	 * With Raw format nothing is stored. With XML the description replaces the root's content;
	 * with JSON it is stored as statusText.
	 */
	public void setStatus(int status, String description) {
		if(format == OutputFormat.XML) {
			root.setAttribute("status", status);
			root.setContent(description);
		}
		if(format == OutputFormat.JSON) {
			jsonRoot.put("status", status);
			jsonRoot.put("statusText",description);
		}
	}
	
	/**
	 * Sets the HTTP status code, which is separate from the service status written by setStatus.
	 */
	public void setResponseCode(int code) {
		wr.getResponse().setStatus(code);
	}
	
}
