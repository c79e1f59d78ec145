/*
 * Holds a menu item id and the ids of its child items.
 */
package modules.web.core.rest.model.website;

import java.util.List;

public class ExternalMenuOrderItem {
    public int id;
    public List<Integer> children;
}
