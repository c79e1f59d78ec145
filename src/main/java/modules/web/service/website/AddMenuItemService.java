/*
 * Creates a menu item with a new page, or updates the page content of an existing item, and
 * returns the item id and url as JSON. Parameters are read first. The webEditor right is then
 * checked against the item's own website when menuItemId names one, and against the request's
 * website otherwise. Title, menu title, text, author and url go into the content for the chosen
 * language, followed by parent, rank and type. For the File type, each site language can get its
 * own attached file and menu title.
 */
package modules.web.service.website;

import common.Util;
import common.log.Logga;
import common.name.NameImpl;

import java.util.Map;

import modules.EntityFactory;
import modules.common.iface.Language;
import modules.common.impl.LanguageImpl;
import modules.cup.iface.Cup;
import modules.web.WebException;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;
import modules.web.website.iface.MenuItem;
import modules.web.website.iface.Page;
import modules.web.website.iface.PageContent;
import modules.web.website.impl.PageImpl;
import modules.web.website.impl.WebFileImpl;
import modules.web.website.impl.menu.MenuItemImpl;

public class AddMenuItemService implements Service {

    private WebRequest wr;

    public AddMenuItemService(WebRequest wr) {
        this.wr = wr;
    }

    @Override
    public void service(ServiceResponse resp, Map<String, String> params) {

        try {

            String _parentId = params.get("parentId");
            String title = params.get("title");
            String menuTitle = params.get("menuTitle");
            String rank = params.get("rank");
            String type = params.get("type");
            String url = params.get("url");

            // A missing title becomes empty, and a missing menuTitle falls back to the title, so
            // both setters below always receive a string.
            if (title == null) {
                title = "";
            }
            if (menuTitle == null) {
                menuTitle = title;
            }

            String _menuItemId = params.get("menuItemId");
            MenuItem item = null;
            PageContent pc = null;


            // Only a numeric menuItemId selects an existing item; any other value, or none, leads
            // to creating a new page and item.
            if (Util.isNumeric(_menuItemId)) {
                int menuItemId = Integer.parseInt(_menuItemId);
                item = (MenuItem) MenuItemImpl.SQL.getEntity(menuItemId);
            }
            // For an existing item the right is checked on the site that owns the item, not on the
            // site the request came from.
            if (!(item != null ? item.getWebSite() : wr.getWebSite()).getCup().hasResource(wr.getUser(), Cup.Resources.webEditor)) {
                resp.setStatus(1, "You are not 'webEditor'");
                return;
            }

            // The content language is the site's default unless a numeric languageId is given.
            Language language = wr.getWebSite().getDefaultLanguage();
            String _languageId = params.get("languageId");
            if (Util.isNumeric(_languageId)) {
                language = EntityFactory.get(Util.toInt(_languageId), LanguageImpl.class);
            }


            if (item != null) {
                // fetch primary page content
                pc = item.getPageContent(language);
            } else {
                // create new content
                Page page = EntityFactory.construct(PageImpl.class, wr.getWebSite());
                // The page is built before the menu item because the item is constructed around
                // that page.
                pc = page.getContent(language, true);
                item = EntityFactory.construct(MenuItemImpl.class, wr.getWebSite(), page);
            }

            Page page = item.getPage();

            pc.setTitle(title);
            pc.setMenuTitle(menuTitle);
            // The text is always reset to the translated new-page text in the chosen language,
            // including for existing items.
            pc.setText(NameImpl.translate("Web.WebSite.NewPageContent").get(language));
            pc.setAuthorUser(wr.getUser());
            if (url != null) {
                if (!url.startsWith("http")) {
                    url = "http://" + url;
                }
                pc.setUrl(url);
            }

            pc.setLastEdited();

            // The parent is set only when parentId is present; the value is converted with
            // Util.toInt and the item loaded by that id.
            if (_parentId != null) {
                int parentId = Util.toInt(_parentId);
                MenuItem parent = (MenuItem) MenuItemImpl.SQL.getEntity(parentId);
                item.setParent(parent);
            }

            // Without a rank parameter, the no-argument setRank() decides the rank.
            if (rank != null) {
                item.setRank(Util.toInt(rank));
            } else {
                item.setRank();
            }

            if (type != null) {
                // valueOf throws IllegalArgumentException for a name not in MenuItemType. That
                // ends in the catch block with status 1, after the content and rank changes above
                // have already been made.
                MenuItem.MenuItemType _type = MenuItem.MenuItemType.valueOf(type);
                item.setType(_type);

                if (_type == MenuItem.MenuItemType.File) {

                    // add language specific menu title and files...
                    String langMenuTitle = menuTitle;

                    for (Language lang : wr.getWebSite().getLanguages()) {

                        // Parameters are keyed by language code, as "attachedFile_" plus the code.
                        // Languages without a numeric file id are skipped, including their title.
                        String _langFileId = params.get("attachedFile_" + lang.getCode());
                        if (Util.isNumeric(_langFileId)) {

                            String _langMenuTitle = params.get("menuTitle_" + lang.getCode());
                            if (!Util.isNullOrEmpty(_langMenuTitle)) {
                                langMenuTitle = _langMenuTitle;
                            }

                            int langFileId = Integer.parseInt(_langFileId);
                            PageContent langPc = page.getContent(lang, true);
                            langPc.attachFile(WebFileImpl.getById(langFileId));
                            langPc.setMenuTitle(langMenuTitle);
                        }

                    }

                }

            }

            resp.format = ServiceResponse.OutputFormat.JSON;
            resp.setStatus(0, "OK");
            // The returned url is that of the content in the chosen language, not of any
            // language-specific file content.
            resp.jsonRoot.put("menuItemId", item.getId());
            resp.jsonRoot.put("url", pc.getUrl());
        } catch (Exception e) {
            Logga.Crash(new WebException(e, wr));
            resp.setStatus(1, e.toString());
        }

    }

}
