/*
 * Creates a news item or article on the request's website, with a new page whose default-language
 * content holds the posted title and text. It returns the item id and page url as JSON. Text and
 * title are normalised before the webEditor check. As a result, a missing title or text ends in an
 * exception with status 1 rather than in the refusal message.
 */
package modules.web.service.website;

import common.log.Logga;

import java.util.Date;
import java.util.Map;

import modules.EntityFactory;
import modules.cup.iface.Cup;
import modules.web.WebException;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;
import modules.web.tools.WebTool;
import modules.web.website.iface.NewsItem;
import modules.web.website.iface.Page;
import modules.web.website.iface.PageContent;
import modules.web.website.impl.NewsItemImpl;
import modules.web.website.impl.PageImpl;

public class AddNewsItemService implements Service {

    private WebRequest wr;

    public AddNewsItemService(WebRequest wr) {
        this.wr = wr;
    }

    @Override
    public void service(ServiceResponse resp, Map<String, String> params) {

        try {

            String title = params.get("title");
            String text = params.get("text");
            // Line breaks arrive as the two characters backslash and n. In the text they become
            // real newlines; the title drops them and then has its wiki markup stripped.
            text = text.replace("\\n", "\n");
            title = title.replace("\\n", "");
            title = title.replace("\n", "");
            title = WebTool.stripWiki(title);

            // Both creationDate and creationOffset must be present and numeric, otherwise parsing
            // throws into the catch block.
            long creationDate = Long.parseLong(params.get("creationDate"));
            long creationOffset = Long.parseLong(params.get("creationOffset"));
            // isArticle is true only for the exact string "true"; absence or any other value gives
            // a news item.
            boolean isArticle = "true".equals(params.get("isArticle"));

            if (!wr.getWebSite().getCup().hasResource(wr.getUser(), Cup.Resources.webEditor)) {
                resp.setStatus(1, "You are not 'webEditor'");
                return;
            }
            Page page = EntityFactory.construct(PageImpl.class, wr.getWebSite());
            // Content is always written in the site's default language, whatever language the
            // request has.
            PageContent pc = page.getContent(wr.getWebSite().getDefaultLanguage(), true);

            pc.setTitle(title);
            pc.setMenuTitle(title);
            pc.setText(text);
            pc.setAuthorUser(wr.getUser());
            pc.setLastEdited();

            NewsItem item = EntityFactory.construct(NewsItemImpl.class, wr.getWebSite(), page);
            item.setAuthorUser(wr.getUser());
            // A negative creationDate such as -1 selects the no-argument setCreation(). Any value
            // from 0 up is taken as milliseconds since the epoch, so 0 is midnight 1 January 1970
            // UTC.
            if (creationDate > -1) {
                item.setCreation(new Date(creationDate));
            } else {
                item.setCreation();
            }
            // The offset is stored as given, whichever creation date branch was taken.
            item.setCreationOffset(creationOffset);
            item.setIsArticle(isArticle);

            resp.format = ServiceResponse.OutputFormat.JSON;
            resp.setStatus(0, "OK");
            resp.jsonRoot.put("newsItemId", item.getId());
            resp.jsonRoot.put("url", pc.getUrl());
        } catch (Exception e) {
            Logga.Crash(new WebException(e, wr));
            resp.setStatus(1, e.toString());
        }

    }

}
