/*
 * Updates the menu titles of several menu items in one request, in the request's language. Each
 * parameter named menuItemId_<id> carries the new title for that item; items of type Results and
 * titles that are already shown are skipped, and missing page content for the language is created
 * using the default language's URL. Each changed content is re-indexed for search.
 */
package modules.web.service.website;

import common.log.Logga;
import common.search.index.CupIndexKey;
import common.search.lucene.EntityDocumentFactory;
import common.search.manager.SearchManager;

import java.util.Map;

import modules.common.iface.Entity;
import modules.cup.iface.Cup;
import modules.web.WebException;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;
import modules.web.website.iface.MenuItem;
import modules.web.website.iface.PageContent;
import modules.web.website.impl.menu.MenuItemImpl;

import org.apache.commons.lang.StringUtils;

public class SaveMenuTitlesService implements Service
{
  private WebRequest wr;

  public SaveMenuTitlesService(WebRequest wr)
  {
    this.wr = wr;
  }

  @Override
  public void service(ServiceResponse resp, Map<String, String> params)
  {
    resp.format = ServiceResponse.OutputFormat.JSON;
    try
    {
      for (String key : params.keySet())
      {
        // Other parameter names are ignored; for menuItemId_42 the id parsed is 42, and a
        // non-numeric suffix throws and ends the whole request as status 1.
        if (key.startsWith("menuItemId_"))
        {
          String strId = key.substring("menuItemId_".length());
          int id = Integer.parseInt(strId);
          String text = params.get(key);

          MenuItem item = (MenuItem)MenuItemImpl.SQL.getEntity(id);
          // A permission failure returns at once, leaving titles already saved for earlier keys in
          // place.
          if (!item.getWebSite().getCup().hasResource(wr.getUser(), Cup.Resources.webEditor))
          {
            resp.setStatus(1, "You are not 'webEditor'");
            return;
          }
          if (item.getType() == MenuItem.MenuItemType.Results)
          {
            resp.setStatus(0, "IGNORED: May not edit Results menu item");
            continue;
          }

          PageContent pc = item.getPage().getContent(wr.getLanguage());
          PageContent shownPc = item.getPage().getUsableContent(wr.getLanguage());

          // If the content returned by getUsableContent already carries this title, nothing is
          // created, changed or re-indexed.
          if (shownPc != null && StringUtils.equals(shownPc.getMenuTitle(), text))
          {
            continue;
          }

          // The new content gets the default-language URL and the current user as author, with its
          // edit time set.
          if (pc == null)
          {
            pc = item.getPage().getContent(wr.getLanguage(), true);
            PageContent origPc = item.getPage().getContent(wr.getWebSite().getDefaultLanguage());
            pc.setUrl(origPc.getUrl());

            pc.setAuthorUser(wr.getUser());
            pc.setLastEdited();
          }

          pc.setMenuTitle(text);

          //We gotta index the page manually
          SearchManager.me().index(new EntityDocumentFactory(), new CupIndexKey(wr.getCup()), new Entity[] {pc});
        }
      }

      resp.setStatus(0, "OK");
    }
    catch (Exception e)
    {
      Logga.Crash(new WebException(e, wr));
      resp.setStatus(1, e.toString());
    }
  }

}
