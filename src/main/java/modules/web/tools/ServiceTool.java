/*
 * Dispatches a request to a service class chosen by its path arguments and returns the rendered
 * result. serve builds the class name from the arguments, creates the service with the request and
 * runs it into a ServiceResponse backed by an in-memory buffer and a tree root. Raw output is
 * written straight to the servlet stream. Otherwise the tree is printed as XML, or the JSON root
 * as JSON, into the buffer and returned as a string for the caller to emit. Failures in the
 * service only set an error status, while an unknown class or a failure while dispatching or
 * writing marks the request as not found.
 */
package modules.web.tools;

import common.Util;
import common.context.Context;
import common.json.JsonWriter;
import common.log.Logga;
import common.tree.TextLabeler;
import common.tree.TreeNode;
import common.tree.TreePrinter_XML;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;

import modules.regman.wrap.club.RegClubPostWrapper;
import modules.web.core.WebRequest;
import modules.web.core.rest.RegResource;
import modules.web.service.ReadInBulk;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;

public class ServiceTool
{
	private WebRequest	wr;

	public ServiceTool(WebRequest web2Request) 
	{
		this.wr = web2Request;
	}

	public String serve()
	{
		// Arguments ["cup", "List"] become "cup.List", which resolves to the class
		// modules.web.service.cup.List.
		String arg = Util.join(wr.getArgs(), "/");
		arg = arg.replace("/", ".");
		
		String url = wr.getRequest().getPathInfo();
		if (wr.getRequest().getQueryString() != null) url += "?"+wr.getRequest().getQueryString();
		
		try
		{
			//Lanzar el service
			Service service = (Service) Class.forName("modules.web.service." + arg).getConstructor(WebRequest.class).newInstance(wr);

			TreeNode root = new TreeNode("Root");
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			ServiceResponse serviceResponse = new ServiceResponse(wr, baos, root, ServiceResponse.OutputFormat.XML);
			
			try
			{
				// Services without the ReadInBulk annotation turn bulk reading off on the shared
				// context before they run.
				if (service.getClass().getAnnotation(ReadInBulk.class) == null)
		        	Context.getContext().setReadInBulk(false);
				
				service.service(serviceResponse, wr.getParams());
			}
			catch (Exception e)
			{
				// Exceptions do not abort the response: status 1 with the message is rendered in
				// place of the service's output.
				serviceResponse.setStatus(1, e.getMessage());
				Logga.Crash(e);
			}	
			catch (Error e)
			{
				serviceResponse.setStatus(1, e.getMessage());
				Logga.Crash(e);
				// Errors are logged and recorded like exceptions but are then rethrown, so no
				// output is produced.
				throw e;
			}
			
			if (serviceResponse.format == ServiceResponse.OutputFormat.Raw)
				serviceResponse.raw = true;
			
			// Raw output bypasses tree and JSON printing: the buffered bytes go straight to the
			// servlet stream and the method falls through to return "".
			if (serviceResponse.raw || serviceResponse.format == ServiceResponse.OutputFormat.Raw)
			{
				if (serviceResponse.format == ServiceResponse.OutputFormat.XML)
				{
					wr.getResponse().setContentType("text/xml; charset=UTF-8");
				}
				if (serviceResponse.format == ServiceResponse.OutputFormat.JSON)
				{
					wr.getResponse().setContentType("application/json; charset=UTF-8");
				}
				
				ServletOutputStream os = wr.getResponse().getOutputStream();
				os.write(baos.toByteArray());
				os.flush();
			}
			else
			{
				PrintWriter pw = new PrintWriter(baos);
				
				if (serviceResponse.format == ServiceResponse.OutputFormat.XML)
				{
					wr.getResponse().setContentType("text/xml; charset=UTF-8");
					
					TreePrinter_XML printer = new TreePrinter_XML();
					// A "jsonp" parameter of "true" drops the XML declaration from the output.
					printer.printXMLDeclaration = !shouldJsonp(wr);
					printer.printTree(root, new PrintWriter(System.err), new TextLabeler(wr));
					printer.printTree(root, pw, new TextLabeler(wr));
				
				}
				else
				{
					
					// A "textualJavascript" parameter of "true" serves the JSON as plain text
					// instead of application/json.
					if ("true".equals(wr.getParam("textualJavascript")))
					{
						wr.getResponse().setContentType("text/plain; charset=UTF-8");
					}
					else
					{
						wr.getResponse().setContentType("application/json; charset=UTF-8");
					}
					new JsonWriter(serviceResponse.jsonRoot).print(pw);
				}
				pw.flush();
				return baos.toString();
			}
		}
		catch(ClassNotFoundException cnfe)
		{
			cnfe.printStackTrace();
			wr.setNotFound();
		}
		catch (Exception e)
		{
			Logga.Crash(e);
			
			wr.setNotFound();
		}
		
		return "";
	}

	private boolean shouldJsonp(WebRequest wr)
	{
		return "true".equals(wr.getParam("jsonp"));
	}

	public String getRESTCode(RegClubPostWrapper rcpw)
	{
		return RegResource.getCode(rcpw.getPost(), "CupManager");
	}
}
