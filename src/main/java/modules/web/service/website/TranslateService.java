/*
 * Passes text from the request to GTranslate together with the source and target languages and the
 * caller's Referer header, and writes the translated result straight to the response stream.
 */
package modules.web.service.website;

import common.GTranslate;
import common.log.Logga;

import java.util.Map;

import modules.web.WebException;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;

public class TranslateService implements Service 
{
  private WebRequest wr;
  
  public TranslateService(WebRequest wr) 
  {
    this.wr = wr;
  }

  @Override
  public void service(ServiceResponse resp, Map<String, String> params)
  {
    resp.format = ServiceResponse.OutputFormat.JSON;
    try
    {
      // Non-breaking space entities become plain spaces first; a missing text parameter throws
      // here and is reported as status 1.
      String _text = params.get("text").replace("&nbsp;", " ");
      String _from = params.get("from");
      String _to = params.get("to");
      
      String referer = wr.getRequest().getHeader("Referer");
      String response = GTranslate.translate(_text, _from, _to, referer);
      
      // getBytes uses the platform default charset.
      resp.getOutputStream().write(response.getBytes());
    }
    catch (Exception e)
    {
      Logga.Crash(new WebException(e, wr));
      resp.setStatus(1, e.toString());
    }
  }
  
}
