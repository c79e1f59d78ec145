/*
 * Saves the edited title, menu title and text of a page in the request's language, reindexes that
 * content for search, and returns the wiki-rendered text as JSON. The page is loaded by pageId and
 * the webEditor right checked on its website. The content for the request language is fetched
 * before any text parameter is read.
 */
package modules.web.service.website;

import common.Util;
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
import modules.web.tools.WebTool;
import modules.web.website.iface.Page;
import modules.web.website.iface.PageContent;
import modules.web.website.impl.PageImpl;

public class EditPageService implements Service {

    private WebRequest wr;

    public EditPageService(WebRequest wr) {
        this.wr = wr;
    }

    @Override
    public void service(ServiceResponse resp, Map<String, String> params) {

        try {
            int pageId = Util.toInt(params.get("pageId"));
            Page page = (Page) PageImpl.SQL.getEntity(pageId);
            if (!page.getWebSite().getCup().hasResource(wr.getUser(), Cup.Resources.webEditor)) {
                resp.setStatus(1, "You are not 'webEditor'");
                return;
            }
            PageContent pc = page.getContent(wr.getLanguage(), true);

            // Editor "&nbsp;" entities become plain spaces before trimming. A missing title,
            // menuTitle or text throws into the catch block.
            String title = params.get("title").replace("&nbsp;", " ").trim();
            String menuTitle = params.get("menuTitle").replace("&nbsp;", " ").trim();
            String text = params.get("text");
            // Escaped "\n" sequences become real newlines in the text; the title drops them and is
            // then stripped of wiki markup.
            text = text.replace("\\n", "\n").trim();
            title = title.replace("\\n", "");
            title = title.replace("\n", "");
            title = WebTool.stripWiki(title);


            pc.setMenuTitle(menuTitle);
            pc.setTitle(title);
            pc.setText(text);
            pc.setAuthorUser(wr.getUser());
            pc.setLastEdited();

            // Only this one content entity is indexed, under the key of the request's cup.
            SearchManager.me().index(
                    new EntityDocumentFactory(),
                    new CupIndexKey(wr.getCup()),
                    new Entity[]{pc});

            resp.format = ServiceResponse.OutputFormat.JSON;
            resp.setStatus(0, "OK");
            // When the saved text is empty, the response shows the default language's text
            // instead; the stored content stays empty.
            if (text.trim().isEmpty()) {
                text = page.getContent(wr.getWebSite().getDefaultLanguage()).getText();
            }
            // replaceAll("\\s", " ") turns every whitespace character, newlines included, into a
            // space, so the rendered markup comes back on a single line for JSON.
            resp.jsonRoot.put("text", WebTool.renderWiki(text, wr)
                    .replaceAll("\\s", " ")
                    .replace("\n", " ")
                    .replace("\r", " "));
        } catch (Exception e) {
            Logga.Crash(new WebException(e, wr));
            resp.setStatus(1, e.toString());
        }
    }

}
