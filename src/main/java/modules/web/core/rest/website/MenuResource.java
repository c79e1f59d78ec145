/*
 * Returns a site's menu and rewrites its order from a two-level tree sent by the client. Top-level
 * items and their children are ranked from 1 in list order and their parents are set. Then every
 * item left out of the request is ranked after its siblings.
 */
package modules.web.core.rest.website;

import common.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import modules.EntityFactory;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.web.core.WebRequest;
import modules.web.core.rest.model.website.ExternalMenu;
import modules.web.core.rest.model.website.ExternalMenuOrderItem;
import modules.web.website.MenuManager;
import modules.web.website.iface.MenuItem;
import modules.web.website.iface.WebSite;
import modules.web.website.impl.WebSiteImpl;

public class MenuResource
{
	@Context
	WebRequest wr;

	@Context
	Edition edition;

	@Context
	Cup cup;

	@GET
    public ExternalMenu get()
    {
		// Looks the site up by the request's cup instead of using wr.getWebSite().
		WebSite website = WebSiteImpl.byCup( wr.getCup() );

        MenuManager menuManager = website.getMenuManager();

        return new ExternalMenu(menuManager);
    }


	@PUT
	@Path("order")
	@Consumes(MediaType.APPLICATION_JSON)
	public void order(List<ExternalMenuOrderItem> order) {
		WebSite website = WebSiteImpl.byCup(wr.getCup());
		List<MenuItem> items = MenuManager.getAll(website);

		Map<Integer, MenuItem> idItems = Util.mapUnique(items, new Util.Mapper<Integer, MenuItem>() {
			@Override
			public Integer map(MenuItem thing) {
				return thing.getId();
			}
		});

		// parentId -> child rank
		Map<Integer, Integer> childRank = new HashMap<Integer, Integer>();
		// childRank holds the last rank given under each parent id, and 0 stands for the top
		// level.
		childRank.put(0, 0);

		for (ExternalMenuOrderItem orderItem : order) {
			childRank.put(0, childRank.get(0) + 1);
			// Removing from idItems marks the item as placed; an id not among the site's items, or
			// listed twice, gives null, and setRank then throws NullPointerException.
			MenuItem item = idItems.remove(orderItem.id);
			item.setRank(childRank.get(0));
			item.setParent(null);

			// Each top-level item starts its own child counter, so its children are numbered 1, 2,
			// 3.
			childRank.put(item.getId(), 0);

			for (Integer childId : orderItem.children) {
				childRank.put(item.getId(), childRank.get(item.getId()) + 1);
				MenuItem child = idItems.remove(childId);
				child.setRank(childRank.get(item.getId()));
				child.setParent(item);
			}
		}

		// items not mentioned in the order get a rank after their parent's last ranked child
		if (!idItems.isEmpty()) {
			for (MenuItem item : idItems.values()) {
				// A leftover child of an item whose children were ranked up to 3 gets rank 4; a
				// parent id not in the map counts from 0 and gives 1.
				Integer rank = childRank.get(item.getParentId());
				if (rank == null) rank = 0;
				int i = rank.intValue();
				i++;
				item.setRank(i);
			}
		}
	}

	@PUT
	@Path("items/{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	public void putItem(@PathParam("id") int menuItemId, ExternalMenu.ExternalMenuItem externalItem)
	{
		MenuItem item = (MenuItem) EntityFactory.get(menuItemId);
		// Only the trashed flag is copied from the body, and all other fields are ignored.
		item.setTrashed( externalItem.trashed );
	}

	@DELETE
	@Path("items/{id}")
	public void deleteItem(@PathParam("id") int menuItemId)
	{
		MenuItem item = (MenuItem) EntityFactory.get(menuItemId);
		item.remove();
	}
}
