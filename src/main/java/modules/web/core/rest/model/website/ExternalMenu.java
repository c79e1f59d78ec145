/*
 * Turns the menu tree from a MenuManager into a nested REST model. The outer object keeps only the
 * root items that are not hidden, and each item recursively copies its own children that are not
 * hidden. A hidden item is therefore dropped together with everything beneath it.
 */
package modules.web.core.rest.model.website;

import java.util.ArrayList;
import java.util.List;

import modules.web.core.rest.providers.ExternalPath;
import modules.web.core.rest.providers.ExternalPathReset;
import modules.web.website.MenuManager;
import modules.web.website.iface.MenuItem;

@ExternalPath("website/menu")
public class ExternalMenu {

    @ExternalPath
    private String url;

    @ExternalPath("order")
    private String orderUrl;

    /**
     * One menu node, holding its own state and its converted children.
     */
    @ExternalPath("items/{id}")
    public static class ExternalMenuItem {
        @ExternalPath
        private String url;
        private int id;
        private String title;
        @ExternalPathReset
        private List<ExternalMenuItem> children = new ArrayList<>();
        private int rank;
        private boolean published;
        public boolean trashed;
        public MenuItem.MenuItemType type;

        /**
         * Titles use the website's default language, not the request language, so every node shows
         * the same language.
         */
        public ExternalMenuItem(MenuItem item) {
            this.id = item.getId();
            this.title = item.getTitle(item.getWebSite().getDefaultLanguage());
            rank = item.getRank();
            published = item.isPublished();
            trashed = item.isTrashed();
            this.type = item.getType();

            // Recurses depth first. Children keep the order getChildren returns, and a hidden
            // child is skipped with its whole subtree.
            for (MenuItem itemChild : item.getChildren(false))
                if (!itemChild.isHidden())
                    children.add(new ExternalMenuItem(itemChild));
        }

    }

    /**
     * Holds the converted root items in the order getRootItems returns them.
     */
    private List<ExternalMenuItem> items = new ArrayList<>();

    public ExternalMenu(MenuManager menuManager) {

        for (MenuItem item : menuManager.getRootItems())
            if (!item.isHidden()) {

                ExternalMenuItem externalItem = new ExternalMenuItem(item);
                items.add(externalItem);
            }
    }
}
