/*
 * Compresses one fixed JavaScript file with JSCompressBuilder and prints the result to standard
 * output; the response and parameters are ignored, and any exception is only printed.
 */
package modules.web.service;

import java.io.PrintWriter;
import java.util.Map;

import modules.web.core.WebRequest;
import modules.web.core.util.compress.JSCompressBuilder;

public class OneUglyOpService implements Service {

	private WebRequest wr; 

	public OneUglyOpService(WebRequest wr) {
		this.wr = wr; 
	}

	@Override
	public void service(ServiceResponse resp, Map<String, String> params) {
		try {
			JSCompressBuilder builder = new JSCompressBuilder(); 
			builder.addFile("C:\\kod\\CupManager_Web\\web\\assets\\js\\categoryEditor.js"); 
			PrintWriter pw = new PrintWriter(System.out); 
			builder.out(pw);
			pw.flush(); 
		} catch (Exception e) {
			e.printStackTrace(); 
		}
	}
	
	/**
	 * Runs the service standalone; passing nulls works because service reads neither argument nor
	 * the stored request.
	 */
	public static void main(String[] args) {
		new OneUglyOpService(null).service(null, null); 	
	}

}
