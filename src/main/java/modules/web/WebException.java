/*
 * Checked exception that wraps a cause and keeps the WebRequest given with it.
 */
package modules.web;

import modules.web.core.WebRequest;

public class WebException extends Exception {

	private WebRequest wr;
	
	public WebException(Throwable t, WebRequest wr){
		super(t);
		this.wr = wr;
	}
	
	public WebRequest getWebRequest(){
		return wr;
	}
	
}
