/*
 * Writes the current website's menu items as a flat list of Item nodes under a Menu node of the
 * response tree. Each Item carries the item's id and its url in the request's language as
 * attributes, and its title in that language as content. Success sets no status; only a failure
 * sets status 1.
 */
package modules.web.service.website;

import common.log.Logga;
import common.tree.TreeNode;

import java.util.List;
import java.util.Map;

import modules.web.WebException;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;
import modules.web.website.iface.MenuItem;

public class FetchMenuService implements Service {

    private WebRequest wr;

    public FetchMenuService(WebRequest wr) {
        this.wr = wr;
    }

    @Override
    public void service(ServiceResponse resp, Map<String, String> params) {

        try {

            List<MenuItem> items = wr.getWebSite().getMenuItems(true);

            TreeNode menu = resp.root.addChild("Menu");


            // Items appear in the order getMenuItems returns them, with no nesting for parent
            // items.
            for (MenuItem menuItem : items) {

                TreeNode item = menu.addChild("Item");
                item.setAttribute("id", menuItem.getId());
                item.setAttribute("url", menuItem.getUrl(wr.getLanguage()));
                item.setContent(menuItem.getTitle(wr.getLanguage()));
            }


        } catch (Exception e) {
            Logga.Crash(new WebException(e, wr));
            resp.setStatus(1, e.toString());
        }
    }

}
