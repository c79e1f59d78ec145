/*
 * Converts news items into REST objects for listing. The nested converter carries the request so
 * that Util.convertList can build each entry with access to the cup, the language and the URL
 * generator. Each entry resolves an author name, a title, a creation date and an edit URL for the
 * news page.
 */
package modules.web.core.rest.model.website;

import common.Util;
import common.context.Context;

import java.text.SimpleDateFormat;
import java.util.List;

import modules.common.iface.Language;
import modules.common.impl.LanguageImpl;
import modules.cup.iface.CupAdmin;
import modules.web.core.WebRequest;
import modules.web.core.rest.providers.ExternalPath;
import modules.web.core.util.generator.UrlGenerator;
import modules.web.website.iface.NewsItem;

@ExternalPath("website/news/{id}")
public class ExternalNews {

    /**
     * Binds a WebRequest so that the one-argument convert can pass it on to the constructor.
     */
    public static class ExternalNewsConverter implements Util.Converter<NewsItem,ExternalNews> {
        WebRequest wr;

        public ExternalNewsConverter(WebRequest wr) {
            this.wr = wr;
        }

        @Override
        public ExternalNews convert(NewsItem newsItem) {
            return new ExternalNews(newsItem, wr);
        }
    }

    public int id;
    public boolean isArticle;
    public String authorName;
    public String title;
    public String editUrl;
    public String dateString;
    @ExternalPath
    public String url;

    public static List<ExternalNews> list(List<NewsItem> list, WebRequest wr) {
        return Util.<NewsItem,ExternalNews>convertList(list, new ExternalNewsConverter(wr));
    }

    public ExternalNews(NewsItem s, WebRequest wr) {
        this.id = s.getId();
        this.isArticle = s.isArticle();

        // Shows the admin's display name when the author is a cup admin. Otherwise it shows the
        // author's email, or "-" when there is no author user.
        CupAdmin adminInfo = wr.getCup().getAdminInfo(s.getAuthorUser());
        if (adminInfo != null)
            authorName = adminInfo.getNameString();
        else
            authorName = s.getAuthorUser() != null ? s.getAuthorUser().getEmail() : "-";
        // Uses the context language, or the default language when none is set.
        title = s.getTitle(Context.getContext().getLanguage().or(LanguageImpl.getDefault()));
        UrlGenerator ug = new UrlGenerator(wr);
        ug.getIdsGenerator().rest(false);
        // Formats the creation time as year/month/day hour:minute, for example 2024/03/05 14:07.
        dateString = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(s.getCreation());
        // Uses the page content for that language, with REST ids turned off on the generator, so
        // the link points to the page.
        editUrl = ug.path(s.getPage().getUsableContent(Context.getContext().getLanguage().or(LanguageImpl.getDefault())).getUrl()).getUrl();
    }

}
