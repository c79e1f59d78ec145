/*
 * Classifies a url for the editor as a superType and type, returned as JSON. A url matching page
 * content of the current website in the request language is a link. Its type depends on the page's
 * origin: "page" for a menu item, "article" or "news" for a news item. Otherwise the url is a file
 * typed by its file type when a web file matches it, and an external link when none does.
 */
package modules.web.service.website;

import common.log.Logga;

import java.util.Map;

import modules.common.iface.Entity;
import modules.web.WebException;
import modules.web.core.WebRequest;
import modules.web.service.ReadInBulk;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;
import modules.web.website.iface.MenuItem;
import modules.web.website.iface.NewsItem;
import modules.web.website.iface.PageContent;
import modules.web.website.iface.WebFile;
import modules.web.website.impl.WebFileImpl;

@ReadInBulk
public class GetLinkTypeService implements Service {

    private WebRequest wr;

    public GetLinkTypeService(WebRequest wr) {
        this.wr = wr;
    }

    @Override
    public void service(ServiceResponse resp, Map<String, String> params) {

        try {
            String url = params.get("url");

            resp.format = ServiceResponse.OutputFormat.JSON;

            // Both values stay empty when the matching content has no origin, or an origin that is
            // neither a menu item nor a news item. They are still returned with status OK.
            String superType = "";
            String type = "";

            // look up a page with the given url
            PageContent pc = wr.getWebSite().getContents(url, wr.getLanguage());

            if (pc != null) {
                Entity origin = pc.getPage().getOrigin();
                if (origin != null) {
                    if (origin instanceof MenuItem) {
                        superType = "link";
                        type = "page";
                    }

                    if (origin instanceof NewsItem) {
                        NewsItem news = (NewsItem) origin;
                        if (news.isArticle()) {
                            superType = "link";
                            type = "article";
                        } else {
                            superType = "link";
                            type = "news";
                        }
                    }
                }
            } else {
                // check if page's a file... or just external/unknown url

                WebFile file = WebFileImpl.getWebFile(url);
                if (file != null) {
                    superType = "file";
                    // The type is the file type's string form, for example "image" for
                    // WebFileImpl.FileType.image.
                    type = file.getFileType().toString();
                } else {
                    superType = "link";
                    type = "external";
                }
            }

            resp.setStatus(0, "OK");
            resp.jsonRoot.put("superType", superType);
            resp.jsonRoot.put("type", type);
        } catch (Exception e) {
            Logga.Crash(new WebException(e, wr));
            resp.setStatus(1, e.toString());
        }
    }

}
