/*
 * Command-line tool that turns each Velocity template under the dynamic asset directory into a
 * static file under the deploy directory, with the same folder layout. run sets up Velocity from a
 * properties file and builds one shared context, then walks the tree from "/". deployFile and
 * evaluateFile use that context, so run must be called first.
 */
package modules.web.core.util.compress;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import modules.web.tools.CompressorTool;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

/**
 * Command line program for generating the static assets from the dynamic asset templates. Simply run the program
 * and it will deploy all assets in the output directory.
 *
 */
public class DeployDynamicAssets {

	/**
	 * Both paths are relative, so they resolve against the working directory the program is
	 * started from.
	 */
	private static final String deployPath = "web/assets";
	private static final String dynAssetPath = "web/templates/pages/dynamicAssets";
	
	private VelocityContext velContext;
	
	/**
	 * Bound as "wr" in the template context so templates can call
	 * wr.getResponse().setContentType(...); the call has no effect.
	 */
	public static class _WebRequest {
		
		public static class _Response {
			
			public _Response() {}
			
			public void setContentType(String contentType) {
				// NOP
			}
			
		}
	
		public _Response getResponse() {
			
			return new _Response();
			
		}
		
	}
	
	public void run() throws Exception {
		
		Velocity.init("velocity.deploy.properties");
		velContext = new VelocityContext();
		
		velContext.put("compressorTool", new CompressorTool());
		velContext.put("wr", new _WebRequest());
		
		deployDir("/");
		
	}
	
	/**
	 * relPath must start and end with "/", because names are joined by plain concatenation. For
	 * example, "/" plus "css" gives "/css/", and the files in it become "/css/x".
	 */
	public void deployDir(String relPath) {
		
		System.out.println("Deploying dir " + relPath);
		
		File srcDir = new File(dynAssetPath + relPath);
		File destDir = new File(deployPath + relPath);
		
		if(!destDir.exists()) {
			
			if(!destDir.mkdirs())
				throw new RuntimeException("Could not create directory " + destDir);
			
		}
		
		for(String sub : srcDir.list()) {
			
			// Skips any entry whose name starts with "." (this also covers "..") or with "_".
			if(!sub.startsWith(".") && !sub.equals("..") && !sub.startsWith("_")) {

				String fullSubPath = dynAssetPath + relPath + sub;
				
				if(new File(fullSubPath).isDirectory())
					deployDir(relPath + sub + "/");
				else
					deployFile(relPath + sub);
				
			}
			
		}
		
	}

	public void deployFile(String relPath) {
	
		try {
			System.out.println("Deploying fil " + relPath);
			// The template name is the source path, resolved by whatever resource loader
			// velocity.deploy.properties sets up.
			String content = evaluateFile(dynAssetPath + relPath);
			// Trims leading and trailing whitespace left by template directives before the file is
			// written.
			content = content.trim();
			PrintWriter pw = new PrintWriter(deployPath + relPath);
			pw.print(content);
			pw.flush();
			pw.close();
		}
		catch(Exception e) {
			// Any failure in one file becomes unchecked and stops the whole deploy.
			throw new RuntimeException(e);
		}
		
	}
	
	public String evaluateFile(String fileName) throws ResourceNotFoundException, ParseErrorException, Exception {
		
		StringWriter sw = new StringWriter();
		Template tpl = Velocity.getTemplate(fileName);
		tpl.merge(velContext, sw);
		return sw.toString();
		
	}
	
	public static void main(String argv[]) throws Exception {
		
		new DeployDynamicAssets().run();
		
	}
	
}
