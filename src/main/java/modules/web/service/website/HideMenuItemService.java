/*
 * Moves a menu item into or out of the trash after checking webEditor on the item's own website.
 * Only show="true" restores the item; any other value, or none, trashes it.
 */
package modules.web.service.website;

import common.Util;
import common.log.Logga;

import java.util.Map;

import modules.cup.iface.Cup;
import modules.web.WebException;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;
import modules.web.website.iface.MenuItem;
import modules.web.website.impl.menu.MenuItemImpl;

public class HideMenuItemService implements Service {

    private WebRequest wr;

    public HideMenuItemService(WebRequest wr) {
        this.wr = wr;
    }

    @Override
    public void service(ServiceResponse resp, Map<String, String> params) {

        try {
            // Util.toInt converts the id, and the item is loaded before the permission check,
            // because the check needs the item's website.
            int menuItemId = Util.toInt(params.get("menuItemId"));
            boolean show = "true".equals(params.get("show"));

            MenuItem item = (MenuItem) MenuItemImpl.SQL.getEntity(menuItemId);
            if (!item.getWebSite().getCup().hasResource(wr.getUser(), Cup.Resources.webEditor)) {
                resp.setStatus(1, "You are not 'webEditor'");
                return;
            }
            // The trashed flag is always the negation of show.
            item.setTrashed(!show);


            resp.format = ServiceResponse.OutputFormat.JSON;
            resp.setStatus(0, "OK");
        } catch (Exception e) {
            Logga.Crash(new WebException(e, wr));
            resp.setStatus(1, e.toString());
        }
    }

}
