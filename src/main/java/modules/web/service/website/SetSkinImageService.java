/*
 * Places an image id at a given position in the current site's comma-separated image list, for
 * users with webAdmin on the site's cup, and saves the rebuilt list.
 */
package modules.web.service.website;

import common.Util;
import common.log.Logga;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import modules.cup.iface.Cup;
import modules.web.WebException;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;
import modules.web.website.iface.WebSite;

public class SetSkinImageService implements Service
{
  private WebRequest wr;
  
  public SetSkinImageService(WebRequest wr) {
    this.wr = wr;
  }
  
  @Override
  public void service(ServiceResponse resp, Map<String, String> params) {
    try {
      int imageId = Integer.parseInt(params.get("imageId"));
      int imageIndex = Integer.parseInt(params.get("imageIndex"));

      if (wr.isOnWebSite()) {
        WebSite webSite = wr.getWebSite();
        if (webSite.getCup().hasResource(wr.getUser(), Cup.Resources.webAdmin)) {
          String images = Util.coalesce(new String[] { webSite.getImagesString(), "" });
          
          // Note that split drops trailing empty entries, so "5,7,," yields two elements; the copy
          // into an ArrayList is needed because the list from Arrays.asList cannot grow.
          List<String> _images = new ArrayList<String>(Arrays.asList(images.split(",")));
          // Positions beyond the end are padded with empty entries: list 5,7 with index 4 and id 9
          // becomes 5,7,,,9. A negative index throws from set and is reported as status 1.
          if (imageIndex >= _images.size())
          {
            for (int i = _images.size(); i < imageIndex; i++)
            {
              _images.add("");
            }
            _images.add(imageId + "");
          }
          else
          {
            _images.set(imageIndex, imageId + "");
          }
          images = Util.join(_images, ",");
          
          webSite.setImages(images);
          resp.setStatus(0, "OK");
        }
        else {
          resp.setStatus(1, "Error");
        }
      }
      else {
        resp.setStatus(1, "Error");
      }
    }
    catch (Exception e) {
      Logga.Crash(new WebException(e, wr));
      resp.setStatus(1, e.toString());
    }
  }

}
