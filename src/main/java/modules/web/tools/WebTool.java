/*
 * Converts the site's wiki-style markup into HTML, editor HTML, preview HTML or plain text, and
 * wraps the current web request with helpers for login, galleries, likes, URLs, entity titles and
 * nested template evaluation. The markup rules are shared static patterns. The render and strip
 * methods apply them one pass at a time, and each pass loops find, replaceFirst and reset until no
 * match remains, so the order of passes decides which markup sees which text. Instance methods
 * read cup, edition, language, session and website from the WebRequest given to the constructor,
 * while the static wiki methods take that context as arguments.
 */
package modules.web.tools;

import common.ExternalRSSFeed;
import common.SuperInvite;
import common.Util;
import common.context.Context;
import common.name.Name;
import common.name.Nameable;
import common.privileges.HierarchyGuard;
import common.session.Session;
import common.session.SessionManager;

import db.DataSet;

import java.io.File;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.iface.User;
import modules.common.impl.EntityImpl;
import modules.common.impl.SponsoredEntityWrapper;
import modules.common.impl.UserImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.iface.NameClub;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.impl.ClubUtils;
import modules.cup.usercup.UserCupManager;
import modules.regman.iface.RegClubForm;
import modules.schedule.iface.Arena;
import modules.web.DomainSecret;
import modules.web.core.TemplateManager;
import modules.web.core.WebIds;
import modules.web.core.WebPath;
import modules.web.core.WebRequest;
import modules.web.core.jangular.EditRegistrationController;
import modules.web.core.util.IdsGenerator;
import modules.web.core.util.WebTemplate;
import modules.web.core.util.generator.ResultPath;
import modules.web.core.util.generator.UrlGenerator;
import modules.web.website.iface.Comment;
import modules.web.website.iface.LikeCounter;
import modules.web.website.iface.Page;
import modules.web.website.iface.PageContent;
import modules.web.website.iface.WebAlbum;
import modules.web.website.iface.WebFile;
import modules.web.website.iface.WebSite;
import modules.web.website.impl.CommentImpl;
import modules.web.website.impl.Gallery;
import modules.web.website.impl.Guestbook;
import modules.web.website.impl.LikeCounterImpl;
import modules.web.website.impl.WebAlbumImpl;
import modules.web.website.impl.WebFileImpl;
import modules.web.website.impl.WebImageImpl;
import modules.web.website.impl.WebSiteImpl;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.velocity.VelocityContext;

/**
 * Instance members depend on the request held in wr. The static wiki helpers can be called without
 * one, given an explicit cup, edition, language and generator.
 */
public class WebTool {
    //linkPattern:
    // matches if:
    // *  link is surrounded by [[ ]]
    // *  link has optional label with prefix "::"
    // Match 1 is url.
    // Match 2 is label, when given.
    private static Pattern linkPattern		= Pattern.compile("\\[\\[(.*?)(?:::(.*?))?\\]\\]", Pattern.DOTALL);
    //boldPattern:
    // matches if:
    // *  content surrounded by * *
    //Match 1 is content
    private static Pattern boldPattern		= Pattern.compile("\\*(.*?)\\*", Pattern.DOTALL);
    //italicPattern:
    // matches if:
    // *  content surrounded by ~ ~
    //Match 1 is content
    private static Pattern italicPattern	= Pattern.compile("~(.*?)~", Pattern.DOTALL);
    //fontSizePattern:
    // matches if:
    // *  pair of [fontsize::] tags surround block
    // Match 1 is font-size, Match 2 is content
    private static Pattern fontSizePattern = Pattern.compile("\\[fontsize::(.*?)\\](.*?)\\[\\/fontsize\\]", Pattern.DOTALL);
    //colorPattern:
    // matches if:
    // *  pair of [color::] tags surrounds block
    // Match 1 is font-color, Match 2 is content
    private static Pattern colorPattern = Pattern.compile("\\[color::(.*?)\\](.*?)\\[\\/color\\]", Pattern.DOTALL);
    //imagePattern:
    // matches if:
    // *  content surrounded by {{ }}
    //Match 1 is url of image
    private static Pattern imagePattern	= Pattern.compile("\\{\\{(.*?)\\}\\}", Pattern.DOTALL);
    //listItemPattern:
    // matches if:
    // * line starts with 2 spaces and an asterisk
    // Match 1 is line content
    private static String listItem = "^\\s\\s\\*\\s(.*)$";
    /**
     * MULTILINE makes ^ and $ match at each line break, so every list line is found on its own.
     * After the two leading whitespace characters and the asterisk, a further whitespace character
     * is required, so a line '  *bold*' is not taken as a list item.
     */
    private static Pattern listItemPattern	= Pattern.compile(listItem, Pattern.MULTILINE);

    //mailPattern:
    // matches if:
    // * mail address is written in text
    // * if mail is preceded by - , ignore mail, but trim '-' (means do not link)
    //Match 1 is character before mail..
    //Match 2 is probable(pass syntax test) mail..
    //Match 3 is character after mail..
    private static Pattern mailPattern	= Pattern.compile("-?([\\s(>])([\\w.\\d_-]+@@?[\\w.\\d_-]+\\.\\w+)([^\"<]|$|</span>|</p>|</?br>)");

    //simpleUrlPattern:
    // matches if:
    // * URL is written in full form, prefixed with https?://
    // * URL is written as www.
    //Match 1: Whatever is before protocol part
    //Match 2: Whole url, from protocol
    //Match 3: Whatever is after url
    private static String urlPart = "[^@)\\s<>*~\"]+\\.[^@)\\s<>*~\"]+";
    private static Pattern simpleLinkPattern = Pattern.compile("(^|[^\">/])(https?://"+urlPart+"|www\\."+urlPart+")([^\"<]|$)");

    //youtube video pattern
    //[video]{video-id}[/video]
    private static Pattern videoPattern = Pattern.compile("\\[video\\](.*?)\\[\\/video\\]", Pattern.DOTALL);

    //html pattern
    //[html]<b>herp<b>dah</b>[/html]
    private static Pattern htmlPattern = Pattern.compile("\\[html\\](.*?)\\[\\/html\\]", Pattern.DOTALL);

    //html split that must be escaped
    //[htmlcode]<b>herp<b>dah</b>[/htmlcode]
    private static Pattern htmlCodePattern = Pattern.compile("\\[htmlcode\\](.*?)\\[\\/htmlcode\\]", Pattern.DOTALL);

    //box with icon pattern
    //[box::{icon type}]{content}[/box]
    private static Pattern boxPattern = Pattern.compile("\\[box::(.*?)\\](.*?)\\[\\/box\\]", Pattern.DOTALL);

    //time pattern
    //[time]{time in milliseconds}[/time]
    private static Pattern timePattern = Pattern.compile("\\[time\\](.*?)\\[\\/time\\]", Pattern.DOTALL);

    //button pattern
    //[button][[{url}::{label}]][/button]
    private static Pattern buttonPattern = Pattern.compile("\\[button\\]\\[\\[(.*?)(?:::(.*?))?\\]\\]\\[\\/button\\]", Pattern.DOTALL);

    //fbname pattern
    //[fbname]{uid}[/fbname]
    private static Pattern fbnamePattern = Pattern.compile("\\[fbname\\](.*?)\\[\\/fbname\\]", Pattern.DOTALL);
	
	/**
	 * The request from which every instance method reads its cup, edition, language, session and
	 * website; it is assigned only in the constructor.
	 */
	private WebRequest wr;
	
	
	public WebTool(WebRequest webRequest) {
		wr = webRequest;
	}

    /**
     * Returns false for an empty name or password, an unknown user or a wrong password. On success
     * it creates a session if needed and binds the user id to it. The password is tested as typed
     * and then trimmed, so ' secret ' also passes for 'secret'. Logins made through an admin
     * request are not logged.
     */
    public boolean login(String username, String password) {
        if (Util.isNullOrEmpty(username) || Util.isNullOrEmpty(password)) {
            return false;
        }

        User user = UserImpl.getUser(username);

        if (user == null) {
            return false;
        }

        boolean valid = UserCupManager.me().testPassword(username, password) || UserCupManager.me().testPassword(username, password.trim());

        if (!valid) {
            return false;
        }

        Session session = wr.getSession(true);
        SessionManager.me().setUserId(session, user.getId());

        if (!wr.isAdmin()) {
            user.logLogin(User.LoginContext.Web, wr.getUserAgent());
        }

        return valid;
    }

	/**
	 * Sets the user id on an existing session to 0 before clearing it, so the session manager no
	 * longer maps that session to the user. When wr.getSession() returns null, only the clear step
	 * runs.
	 */
	public void logout() {
		Session s = wr.getSession();
		if (s != null) {
			SessionManager.me().setUserId(s, 0);
		}
		wr.clearSession();
	}
	
	public boolean isGod(User user) {
		return HierarchyGuard.isGod(user);
	}

	/**
	 * Guestbook for the request's cup and edition, scoped to context. The no-argument overload
	 * passes a null context, and the Edition overload replaces the request edition.
	 */
	public Guestbook getGuestbook(Entity context) {
		return new Guestbook(wr.getCup(), wr.getEdition(), context);
	}

	public Guestbook getGuestbook(Edition ed, Entity context) {
		return new Guestbook(wr.getCup(), ed, context);
	}

	public Guestbook getGuestbook() {
		return new Guestbook(wr.getCup(), wr.getEdition(), null);
	}

	/**
	 * Gallery list for the request's cup and edition, filtered by the given entity class.
	 */
	public List<Gallery> getGalleries(Class<? extends EntityImpl> c) {		
		return Gallery.getGalleries(wr.getCup(), wr.getEdition(), c);
	}
	
	public List<WebAlbum> getAlbums() {		
		// When the request has no edition, -1 is passed as the edition argument of the album
		// query.
		return WebAlbumImpl.query_byCupEdition.getEntities(WebAlbum.class, wr.getCup(), wr.getEdition() == null ? -1 : wr.getEdition());
	}
	
	public WebAlbum getAlbumByPage(Page page) {		
		return WebAlbumImpl.byPage(page);
	}
	
	public List<WebImageImpl> getPendingImages() {		
		return WebImageImpl.getPendingImages(wr.getEdition());
	}
	
	public WebFile getWebFile(int id) {		
		return WebFileImpl.getById(id);
	}
	
	/**
	 * Gallery of the context entity's images for the request edition; getCupGallery below passes a
	 * null edition instead.
	 */
	public Gallery getGallery(Entity context) {
		return new Gallery(wr.getCup(), wr.getEdition(), context.getId());
	}
	
	public Gallery getCupGallery(Entity context) {
		return new Gallery(wr.getCup(), null, context.getId());
	}
	
	/**
	 * Uses a page size of 50 when no limit is given; the paged overloads pass limit and offset
	 * straight to the image queries.
	 */
	public Gallery getLatestGallery() {
		return new Gallery(getLatestImages(50));
	}

	public Gallery getLatestGallery(int limit, int offset) {
		return new Gallery(getLatestImages(limit, offset));
	}
	
	/**
	 * Context galleries use the request edition directly rather than ensureEdition, so without an
	 * edition the query runs with edition id -1.
	 */
	public Gallery getLatestGalleryByContext(int contextId) {
		return new Gallery(wr.getCup(), wr.getEdition(), contextId, getLatestImagesByContext(contextId, 50));
	}

    /**
     * Counts by building the full context gallery and reading its size.
     */
    public int getImageCountByContext(int contextId) {
        return new Gallery(wr.getCup(), wr.getEdition(), contextId).getSize();
    }
	
	public Gallery getLatestGalleryByContext(int contextId, int limit, int offset) {
		return new Gallery(wr.getCup(), wr.getEdition(), contextId, getLatestImagesByContext(contextId, limit, offset));
	}
	
	public Gallery getBestGallery() {
		return new Gallery(getMostLikedImages(50));
	}
	
	public Gallery getBestGallery(int limit, int offset) {
		return new Gallery(getMostLikedImages(limit, offset));
	}
	
	public Gallery getGallery(Edition ed, Entity context) {	
		return new Gallery(wr.getCup(), ed, context.getId());
	}
	
	/**
	 * The single-limit overloads start at offset 0.
	 */
	public DataSet getMostLikedImages(int limit) {
		return getMostLikedImages(limit, 0);
	}
	
	public DataSet getLatestImages(int limit) {
		return getLatestImages(limit, 0);
	}
	
	public DataSet getLatestImagesByContext(int contextId, int limit) {
		return getLatestImagesByContext(contextId, limit, 0);
	}
	
	/**
	 * Goes through ensureEdition, so a request without an edition falls back to the cup's latest
	 * published or latest edition. Returns null only when neither lookup finds one. The edition id
	 * fills both edition parameters of the query.
	 */
	public DataSet getMostLikedImages(int limit, int offset) {
		
		Edition ed = ensureEdition();
		if (ed == null)
			return null;
        int editionId = ed == null ? -1 : ed.getId();
		
		return Gallery.getBestImagesWithTags.runQuery(wr.getCup(), editionId, editionId, WebImageImpl.class, limit, offset);
	}
	
	public DataSet getLatestImages(int limit, int offset) {
		
		Edition ed = ensureEdition();
		if (ed == null)
			return null;
        int editionId = ed == null ? -1 : ed.getId();
		return Gallery.getLatestImagesWithTags.runQuery(wr.getCup(), editionId, editionId, WebImageImpl.class, limit, offset);
	}
	
	/**
	 * Unlike the two methods above, this does not return null for a missing edition; it queries
	 * with -1 instead.
	 */
	public DataSet getLatestImagesByContext(int contextId, int limit, int offset) {		
		Edition ed = wr.getEdition();
        int editionId = ed == null ? -1 : ed.getId();
		return Gallery.getLatestImagesWithTagsByContext.runQuery(wr.getCup(), editionId, editionId, contextId, WebImageImpl.class, limit, offset);
	}
	
	/**
	 * Resolution order is the request's edition, then the cup's latest published edition, then its
	 * latest edition. The result is null only if all three are null. The request must carry a cup
	 * whenever it has no edition.
	 */
	public Edition ensureEdition() {
		Edition e = wr.getEdition();
		
		if (e == null) {
			e = wr.getCup().getLatestPublishedEdition();
			if (e == null) {
				e = wr.getCup().getLatestEdition();
			}
		}
		return e;
	}
	
	//Limits how often a user's comments are published on FB, overall and per context
	private static final long fb_globalTimeLimit = 1000l * 60l * 60l * 4l; //4 hours
	private static final long fb_contextTimeLimit = 1000l * 60l * 30l; //30 minutes
	/**
	 * Returns true when no Facebook uid is attached to the request. Otherwise, the comment found
	 * by uid must be at least 4 hours old and the one found by context and uid at least 30 minutes
	 * old. For example, a context comment from 20 minutes ago fails, and a uid comment from 3
	 * hours ago fails. A lookup that finds no comment counts as passing.
	 */
	public boolean shouldPublishCommentToFacebook(int contextId) {
		String uid = wr.getFacebookUid();
		if (uid == null)
			return true;
		Comment globalComment = (Comment) CommentImpl.byUid.getEntity(uid);
		Comment contextComment = (Comment) CommentImpl.byContextAndUid.getEntity(contextId, uid);
		
		boolean globalOk = true;
		if (globalComment != null) {
			long diff = System.currentTimeMillis() - globalComment.getCreation().getTime();
			if (diff < fb_globalTimeLimit) {
				globalOk = false;
			}
		}
		
		boolean contextOk = true;
		if (contextComment != null) {
			long diff = System.currentTimeMillis() - contextComment.getCreation().getTime();
			if (diff < fb_contextTimeLimit) {
				contextOk = false;
			}
		}
		return globalOk && contextOk;
	}
	
	/**
	 * Looks the secret up by the request's top domain.
	 */
	public DomainSecret getDomainSecret() {
		return DomainSecret.getDomainSecret(wr.getTopDomain());
	}

    /**
     * Counter lookups use the request's cup, and the request's edition unless an edition is
     * passed.
     */
    public boolean hasCounter(Entity context) {
        return LikeCounterImpl.hasCounter(context, wr.getCup(), wr.getEdition());
    }

	public boolean hasCounter(Edition ed, Entity context) {		
		return LikeCounterImpl.hasCounter(context, wr.getCup(), ed);
	}
	
	public LikeCounter getCounter(Entity context) {
		return LikeCounterImpl.getCounter(context, wr.getCup(), wr.getEdition());
	}

	public LikeCounter getCounter(Edition ed, Entity context) {
		return LikeCounterImpl.getCounter(context, wr.getCup(), ed);
	}
	
	/**
	 * Checks hasCounter first and returns 0 when there is none, so getCounter is only asked for an
	 * existing counter.
	 */
	public int getLikes(Entity context) {
		if (!hasCounter(context))
			return 0;
		return getCounter(context).getCount();
	}
	
	/**
	 * WebImageImpl.class is given both as the result type and as the type argument of the tag
	 * query.
	 */
	public List<WebImageImpl> getImagesByTag(int tag) {
		return WebFileImpl.byTagAndType.getEntities(WebImageImpl.class, tag, WebImageImpl.class);
	}
	
	public List<WebFile> getFilesByTag(int tag) {
		return WebFileImpl.byTag.getEntities(WebFile.class, tag);
	}
	
	/**
	 * Resolves against the working directory: '/websites/home' checks
	 * web/templates/websites/home.vm, so the path needs a leading slash.
	 */
	public boolean templateExists(String path) {
		return new File("web/templates" + path + ".vm").exists();
	}
	
	public StageAnalyzer getStageAnalyzer(Category category) {
		return new StageAnalyzer(wr, category);
	}

	/**
	 * Resolves the object through EntityFactory.getUncertain before wrapping it.
	 */
	public SponsoredEntityWrapper getSponsorWrapper(Object entity) {
		return new SponsoredEntityWrapper(EntityFactory.getUncertain(entity));
	}
	
	/**
	 * By default, whitespace runs are collapsed and link URLs are kept.
	 */
	public static String stripWiki(String string) {
		return stripWiki(string, false);
	}

    public static String stripWiki(String string, boolean keepWhitespace) {
        return stripWiki(string, keepWhitespace, true);
    }

	/**
	 * Removes markup in a fixed order. Boxes, font sizes and colors keep their content, which is
	 * itself stripped with the default flags rather than the caller's. Videos, [html] and
	 * [htmlcode] blocks and images are dropped with their content. Bold and italic lose only their
	 * markers, and Facebook names become a fixed phrase. Remaining HTML tags and characters
	 * outside the kept classes are removed last, then whitespace is collapsed unless
	 * keepWhitespace is set.
	 */
	public static String stripWiki(String string, boolean keepWhitespace, boolean keepLinkUrls) {
		string = string.trim();

		Matcher m = boxPattern.matcher(string);
		// replaceFirst returns the new text but leaves the matcher on the old input, so reset
		// points it at the new string and the next find starts from the beginning again. Every
		// pass in the wiki methods uses this same find, replaceFirst, reset loop.
		while (m.find()) {
			String content = m.group(2);
			content = stripWiki(content);
			string = m.replaceFirst(Matcher.quoteReplacement(content));
			m.reset(string);
		}

		m = fontSizePattern.matcher(string);
		while (m.find()) {
			String content = m.group(2);
			content = stripWiki(content);
			string = m.replaceFirst(Matcher.quoteReplacement(content));
			m.reset(string);
		}

		m = colorPattern.matcher(string);
		while(m.find()) {
			String content = m.group(2);
			content = stripWiki(content);
			string = m.replaceFirst(Matcher.quoteReplacement(content));
			m.reset(string);
		}

		// Video tags are removed together with the id between them.
		m = videoPattern.matcher(string);
		while (m.find()) {
			String content = m.group(1);
			content = stripWiki(content);
			string = m.replaceFirst("");
			m.reset(string);
		}

		// [html] blocks are removed before the generic tag stripping further down, so neither
		// their tags nor the text between them is kept.
		m = htmlPattern.matcher(string);
		while (m.find()) {
			string = m.replaceFirst("");
			m.reset(string);
		}

		m = htmlCodePattern.matcher(string);
		while (m.find()) {
			string = m.replaceFirst("");
			m.reset(string);
		}

		m = boldPattern.matcher(string);
		while (m.find()) {
			String content = m.group(1);
			string = m.replaceFirst(Matcher.quoteReplacement(content));
			m.reset(string);
		}

		m = italicPattern.matcher(string);
		while (m.find()) {
			String content = m.group(1);
			string = m.replaceFirst(Matcher.quoteReplacement(content));
			m.reset(string);
		}

		// With keepLinkUrls, '[[news::Latest news]]' becomes 'Latest news ( news )' and '[[news]]'
		// becomes 'news ( news )'. Without it, only the label, or the bare URL when there is no
		// label, remains.
		m = linkPattern.matcher(string);
		while (m.find()) {
			String url = m.group(1);
			String label = m.group(2);
			if (label == null) {
				label = url;
			}
			if (keepLinkUrls) {
				string = m.replaceFirst(Matcher.quoteReplacement(label+ " ( "+url+" )"));
			} else {
				string = m.replaceFirst(Matcher.quoteReplacement(label));
			}
			m.reset(string);
		}

		m = imagePattern.matcher(string);
		while (m.find()) {
			string = m.replaceFirst("");
			m.reset(string);
		}

		// Each [fbname] tag, uid included, becomes the phrase 'A facebook user'.
		m = fbnamePattern.matcher(string);
		while(m.find()) {
			string = m.replaceFirst("A facebook user");
			m.reset(string);
		}

		//Removes tags
		string = string.replaceAll("<.+?>", "");

        //remove any character that's not in our encoding
        string = string.replaceAll("[^\\p{L}\\p{Graph}\\p{Cntrl}\\s\\d!?.,:; ]", "");

		// The character filter above keeps Unicode letters, visible ASCII characters, control
		// characters, whitespace and digits, so 'é' stays and '€' is removed. Here only runs of
		// two or more whitespace characters collapse: 'a\n\nb' becomes 'a b', while the single
		// break in 'a\nb' stays.
		if (!keepWhitespace) {
			string = string.replaceAll("\\s\\s+", " ");
		}


		return string;
	}
	
	/**
	 * Builds lightly formatted HTML for previews. Font size, color, bold and italic become spans,
	 * <b> and <i>, and list lines become <li> items wrapped in <ul>; their contents are processed
	 * recursively with the caller's flags. Boxes are flattened with plain stripWiki, links become
	 * text as in stripWiki, and videos, [html], [htmlcode], images and Facebook names are dropped
	 * or replaced the same way. Unlike stripWiki, it neither strips tags nor filters characters,
	 * which would remove the HTML it just produced.
	 */
	public static String stripWikiForPreview(String string, boolean keepWhitespace, boolean keepLinkUrls) {
		string = string.trim();

		Matcher m = boxPattern.matcher(string);
		while (m.find()) {
			String content = m.group(2);
			content = stripWiki(content);
			string = m.replaceFirst(Matcher.quoteReplacement(content));
			m.reset(string);
		}

		m = fontSizePattern.matcher(string);
		while (m.find()) {
			String size = m.group(1);
			String content = m.group(2);
			content = stripWikiForPreview(content, keepWhitespace, keepLinkUrls);
			String repl = String.format("<span style=\"font-size: %s\">%s</span>", size, content);
			string = m.replaceFirst(Matcher.quoteReplacement(repl));
			m.reset(string);
		}

		m = colorPattern.matcher(string);
		while(m.find()) {
			String color = m.group(1);
			String content = m.group(2);
			content = stripWikiForPreview(content, keepWhitespace, keepLinkUrls);
			String repl = String.format("<span style=\"color: %s\">%s</span>", color, content);
			string = m.replaceFirst(Matcher.quoteReplacement(repl));
			m.reset(string);
		}

		m = videoPattern.matcher(string);
		while (m.find()) {
			String content = m.group(1);
			content = stripWiki(content);
			string = m.replaceFirst("");
			m.reset(string);
		}

		m = htmlPattern.matcher(string);
		while (m.find()) {
			string = m.replaceFirst("");
			m.reset(string);
		}

		m = htmlCodePattern.matcher(string);
		while (m.find()) {
			string = m.replaceFirst("");
			m.reset(string);
		}

		// The bold content is processed first, so with keepLinkUrls set, '*see [[news]]*' becomes
		// '<b>see news ( news )</b>'.
		m = boldPattern.matcher(string);
		while (m.find()) {
			String content = m.group(1);
			content = stripWikiForPreview(content, keepWhitespace, keepLinkUrls);
			content = "<b>"+content+"</b>";
			string = m.replaceFirst(Matcher.quoteReplacement(content));
			m.reset(string);
		}

		m = italicPattern.matcher(string);
		while (m.find()) {
			String content = m.group(1);
			content = stripWikiForPreview(content, keepWhitespace, keepLinkUrls);
			content = "<i>"+content+"</i>";
			string = m.replaceFirst(Matcher.quoteReplacement(content));
			m.reset(string);
		}

		m = linkPattern.matcher(string);
		while (m.find()) {
			String url = m.group(1);
			String label = m.group(2);
			if (label == null) {
				label = url;
			}
			if (keepLinkUrls) {
				string = m.replaceFirst(Matcher.quoteReplacement(label+ " ( "+url+" )"));
			} else {
				string = m.replaceFirst(Matcher.quoteReplacement(label));
			}
			m.reset(string);
		}
		
		// A line '  * Apples' becomes '<li>Apples</li>'.
		m = listItemPattern.matcher(string);
		while (m.find()) {
			String content = m.group(1);
			content = stripWikiForPreview(content, keepWhitespace, keepLinkUrls);
			String result = "<li>"+content+"</li>";
			string = m.replaceFirst(Matcher.quoteReplacement(result));
			m.reset(string);
		}
		// A list opens only where a blank line, optionally holding spaces, comes before the first
		// <li, and closes where one follows the last </li>. Items without such blank lines stay as
		// bare <li> elements.
		string = string.replaceAll("\n *?\n<li", "<ul><li");
		string = string.replaceAll("</li>\n *?\n", "</li></ul>");

		m = imagePattern.matcher(string);
		while (m.find()) {
			string = m.replaceFirst("");
			m.reset(string);
		}

		m = fbnamePattern.matcher(string);
		while(m.find()) {
			string = m.replaceFirst("A facebook user");
			m.reset(string);
		}

		if (!keepWhitespace) {
			string = string.replaceAll("\\s\\s+", " ");
		}


		return string;
	}
	
	
	/**
	 * True when the text holds any box, video, [html], [htmlcode], link, image or Facebook-name
	 * markup. Bold, italic, font size, color, list and time markup alone give false. Buttons
	 * count, because their [[ ]] part matches the link pattern.
	 */
	public static boolean hasStructuralWikiSyntax(String string) {
		
		//loop through patterns that correspond to boxes, images and other block content
		Pattern[] ps = { boxPattern, videoPattern, htmlPattern, htmlCodePattern, linkPattern, imagePattern, fbnamePattern };
		for (Pattern p : ps) {
			Matcher m = p.matcher(string);
			if (m.find())
				return true;
		}
		return false;
	}

	/**
	 * Falls back to the current environment when the request has no cup.
	 */
	public Cup.Environment getEnvironment() {
		Cup cup = wr.getCup();
		if (cup != null) {
			return cup.getEnvironment();
		}

		return Cup.Environment.getCurrent();
	}

    public ExternalRSSFeed getExternalRssFeed(String url) {
        return ExternalRSSFeed.getFeed(url);
    }

    /**
     * Boxes, font sizes and colors keep their content after a plain stripWiki of it, and [html],
     * [htmlcode] and Facebook names are handled as in stripWiki. Tags and characters are then
     * filtered the same way, but whitespace is never collapsed.
     */
    public static String stripRSSWiki(String string) {
        //like stripWiki, but leaves video, bold, italic, link and image markup in place
        string = string.trim();

        Matcher m = boxPattern.matcher(string);
        while (m.find()) {
            String content = m.group(2);
            content = stripWiki(content);
            string = m.replaceFirst(Matcher.quoteReplacement(content));
            m.reset(string);
        }

        m = fontSizePattern.matcher(string);
        while (m.find()) {
            String content = m.group(2);
            content = stripWiki(content);
            string = m.replaceFirst(Matcher.quoteReplacement(content));
            m.reset(string);
        }

        m = colorPattern.matcher(string);
        while(m.find()) {
            String content = m.group(2);
            content = stripWiki(content);
            string = m.replaceFirst(Matcher.quoteReplacement(content));
            m.reset(string);
        }

        m = htmlPattern.matcher(string);
        while (m.find()) {
            string = m.replaceFirst("");
            m.reset(string);
        }

        m = htmlCodePattern.matcher(string);
        while (m.find()) {
            string = m.replaceFirst("");
            m.reset(string);
        }

        m = fbnamePattern.matcher(string);
        while(m.find()) {
            string = m.replaceFirst("A facebook user");
            m.reset(string);
        }

        //Removes tags
        string = string.replaceAll("<.+?>", "");

        //remove any character that's not in our encoding
        string = string.replaceAll("[^\\p{L}\\p{Graph}\\p{Cntrl}\\s\\d!?.,:; ]", "");

        return string;
    }

    /**
     * Returns null for null input; otherwise renders with the request's cup, edition, subcup,
     * language and a URL generator built from the request.
     */
    public String renderWiki(String string) {
        if (string == null)
            return null;
        return renderWiki(string, wr);
    }

    /**
     * Post-processes the normal rendering. Any ',NNNxNNN.' segment with three digits on each side,
     * such as ',480x360.', becomes ',800.', and embedded video frames lose their fixed 480 width
     * in favour of a full-width style.
     */
    public String renderAppWiki(String string) {
        return renderWiki(string, wr).replaceAll(",\\d\\d\\dx\\d\\d\\d\\.",",800.").replaceAll("<iframe width=\"480\"", "<iframe style=\"width:100%\"");
    }

    public static String renderWiki(String string, WebRequest wr) {
        UrlGenerator generator = new UrlGenerator(wr);
        return renderWiki(string, wr.getCup(), wr.getEdition(), wr.getSubCup(), wr.getLanguage(), wr.isAdmin(), generator);
    }

    /**
     * Builds a URL generator without a request. The language is always set; cup, subcup and
     * edition name are set only when given.
     */
    public static String renderWiki(String string, Cup cup, Edition ed, SubCup sc, Language language, boolean isAdmin) {
        //builds a generator without a web request
        UrlGenerator generator = new UrlGenerator();
        generator.getIdsGenerator().lang(language);
        if (cup != null) {
            generator.getIdsGenerator().cup(cup.getId());
        }
        if (sc != null) {
            generator.getIdsGenerator().subCup(sc.getId());
        }
        if (ed != null) {
            generator.getIdsGenerator().editionName(ed.getId());
        }
        return renderWiki(string, cup, ed, sc, language, isAdmin, generator);
    }

    /**
     * Returns a fresh generator from a new WebIds, built without reference to the current request.
     */
    public IdsGenerator getNewIdsGenerator() {
        return new WebIds().getGenerator();
    }

    /**
     * Renders in editable mode; see the editable branches in the full renderWiki below.
     */
    public String renderEditableWiki(String string) {
        UrlGenerator generator = new UrlGenerator(wr);
        return renderWiki(string, wr.getCup(), wr.getEdition(), wr.getSubCup(), wr.getLanguage(), wr.isAdmin(), generator, true);
    }

    /**
     * Normal page rendering is the non-editable mode.
     */
    private static String renderWiki(String string, Cup cup, Edition ed, SubCup sc, Language language, boolean isAdmin, UrlGenerator generator) {
        return renderWiki(string, cup, ed, sc, language, isAdmin, generator, false);
    }

    /**
     * Converts markup in an order that later passes rely on. Blocks and tag-style markup go first,
     * then [[ ]] links, list items, images, plain URLs and mail addresses, with bold and italic
     * last; finally line breaks become <br/>. In editable mode, boxes, buttons, time, Facebook
     * names, plain URLs and addresses are left as written. generator must be non-null for relative
     * link or button targets, and language for [time] tags.
     */
    private static String renderWiki(String string, Cup cup, Edition ed, SubCup sc, Language language, boolean isAdmin, UrlGenerator generator, boolean editable) {
        Matcher m = null;
        // Box content is inserted unrendered, so every later pass still converts markup inside it.
        // For example, '[box::info]Hi[/box]' yields a wikiBox div holding an image at
        // .../images/wikicons/info.png, built from the current environment's base domain, and a
        // span with 'Hi'.
        if (!editable) {
            m = boxPattern.matcher(string);
            while (m.find()) {
                String type = m.group(1);
                String content = m.group(2);
                String repl = "<div class=\"wikiBox\">";
                String imgSrc = "https://static." + Cup.Environment.getCurrent().baseDomain() + "/images/wikicons/" + type + ".png";
                repl += String.format("<img src=\"%s\" />", imgSrc);
                repl += "<span>" + content + "</span>";
                repl += "<div style=\"clear:both;\"></div>";
                repl += "</div>";
                string = m.replaceFirst(Matcher.quoteReplacement(repl));
                m.reset(string);
            }
        }

        // Size and color values go into the style attribute as written, so
        // '[color::red]Hi[/color]' gives '<span style="color: red">Hi</span>'.
        m = fontSizePattern.matcher(string);
        while (m.find()) {
            String size = m.group(1);
            String content = m.group(2);
            String repl = String.format("<span style=\"font-size: %s\">%s</span>", size, content);
            string = m.replaceFirst(Matcher.quoteReplacement(repl));
            m.reset(string);
        }

        m = colorPattern.matcher(string);
        while (m.find()) {
            String color = m.group(1);
            String content = m.group(2);
            String repl = String.format("<span style=\"color: %s\">%s</span>", color, content);
            string = m.replaceFirst(Matcher.quoteReplacement(repl));
            m.reset(string);
        }

        // Editable mode shows the video's still image from img.youtube.com. Normal mode embeds a
        // 480 by 360 iframe, so '[video]abc[/video]' points to
        // youtube-nocookie.com/embed/abc?rel=0&showinfo=0.
        m = videoPattern.matcher(string);
        while (m.find()) {
            if (editable) {
                String videoId = m.group(1);
                String repl = "<img src=\"https://img.youtube.com/vi/"+videoId+"/0.jpg\"></img>";
                string = m.replaceFirst(Matcher.quoteReplacement(repl));
                m.reset(string);
            } else {
                String videoId = m.group(1);
                String videoUrl = "https://www.youtube-nocookie.com/embed/" + videoId + "?rel=0&showinfo=0";
                String repl = "<iframe width=\"480\" height=\"360\" src=\"" + videoUrl.replaceFirst("http:", "https:") + "\" frameborder=\"0\" allowfullscreen></iframe>";
                string = m.replaceFirst(Matcher.quoteReplacement(repl));
                m.reset(string);
            }
        }

        // Normal mode inserts the raw HTML in a div and turns its line breaks into spaces. Without
        // this, every remaining \n would become <br/> at the end and land inside that HTML.
        // Editable mode drops the [html] markers and escapes the inner HTML, so it shows as text.
        m = htmlPattern.matcher(string);
        while (m.find()) {
            String html = m.group(1);
            if (!editable) {
                html = html.replace("\n", " ");
                string = m.replaceFirst(Matcher.quoteReplacement("<div class=\"htmlInContentDiv\">" + html + "</div>"));
                m.reset(string);
            }
            else {
                string = m.replaceFirst(Matcher.quoteReplacement(StringEscapeUtils.escapeHtml(html)));
                m.reset(string);
            }
        }

        // In normal mode, [htmlcode] renders exactly like [html].
        m = htmlCodePattern.matcher(string);
        if (!editable) {
            while (m.find()) {
                String html = m.group(1);
                html = html.replace("\n", " ");
                string = m.replaceFirst(Matcher.quoteReplacement("<div class=\"htmlInContentDiv\">" + html + "</div>"));
                m.reset(string);
            }
        }
        else {
            // The editable replacement keeps the [htmlcode] markers, so a scan from the start
            // would find the same block again; find(i) resumes just past the inserted text
            // instead. The content is escaped twice: '<b>' becomes '&amp;lt;b&amp;gt;', so after
            // one decoding it still reads '&lt;b&gt;'.
            int i = 0;
            while (m.find(i)) {
                String html = m.group(1);
                String repl = "[htmlcode]" + (StringEscapeUtils.escapeHtml(StringEscapeUtils.escapeHtml(html))) + "[/htmlcode]";
                string = string.substring(0, m.start()) + repl + string.substring(m.end());
                i = m.start() + repl.length();
                m.reset(string);
            }
        }

        if (!editable) {
            m = buttonPattern.matcher(string);
            while (m.find()) {
                String url = m.group(1);
                String label = m.group(2);
                String origUrl = url;
                if (!url.startsWith("#") && !url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("/web/")) {
                    UrlGenerator _gen = generator.clone();
                    _gen.setPath(url);
                    url = _gen.getUrl();
                }
                String link = "<a href=\"" + url + "\" origUrl=\"" + origUrl + "\"" + " class=\"linkButton\">" + label + "</a>";
                string = m.replaceFirst(Matcher.quoteReplacement(link));
                m.reset(string);
            }
        }

        // The tag holds milliseconds since the epoch, shown as day, full month name, year and
        // 24-hour time in the language's locale; the raw value is kept in the time attribute. A
        // non-numeric value makes Long.parseLong throw NumberFormatException.
        if (!editable) {
            m = timePattern.matcher(string);
            while (m.find()) {
                String time = m.group(1);
                String date = new SimpleDateFormat("dd MMMM yyyy HH:mm", language.getLocale()).format(new Date(Long.parseLong(time)));
                String repl = "<span class=\"time\" time=\"" + time + "\">" + date + "</span>";
                string = m.replaceFirst(Matcher.quoteReplacement(repl));
                m.reset(string);
            }
        }

        // Emits an fb:name element carrying the uid attribute.
        if (!editable) {
            m = fbnamePattern.matcher(string);
            while (m.find()) {
                String uid = m.group(1);
                String repl = "<fb:name uid=\"" + uid + "\"></fb:name>";
                string = m.replaceFirst(Matcher.quoteReplacement(repl));
                m.reset(string);
            }
        }

        // Relative targets are resolved through a cloned generator, with 'page/' prefixed when the
        // generator is in in-app mode. For example, '[[contact]]' in in-app mode becomes the
        // generator's URL for path 'page/contact'. origUrl keeps the target as written, and
        // targets recognised as image files get rel="lightbox_content".
        m = linkPattern.matcher(string);
        while (m.find()) {
            String url = m.group(1);
            String label = m.group(2);
            String target = "";
            if (label == null) {
                label = url;
            }
            String origUrl = url;
            if (!url.startsWith("#") && !url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("/web/")) {
                UrlGenerator _gen = generator.clone();
                if (_gen.getIdsGenerator().isInapp()) {
                    url = "page/" + url;
                }

                _gen.setPath(url);
                url = _gen.getUrl();
            } else if (cup != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                //we point to a fully qualified url starting with http:// or https://
                //link should point to new window

                //detect whether the url points to the cup's own website,
                //by site code or by domain
                boolean openExternal = true;
                // A full http(s) URL counts as the cup's own site when it contains '//' followed
                // by the site code, or contains the site's non-empty domain without a specific
                // excluded substring. Such links stay in the same window; every other absolute
                // link gets target _new. When cup is null, absolute links get no target.
                WebSite ws = WebSiteImpl.byCup(cup);
                if (ws != null && (url.contains("//" + ws.getCode()) || (!Util.isNullOrEmpty(ws.getDomain()) && url.contains(ws.getDomain()) && !url.contains("solidtango")))) {
                    openExternal = false;

                    //keep in-app links within the app
                    //by rewriting the url
                    //to add ",inapp/result/page"

                    if (generator.getIdsGenerator().isInapp()) {
                        int idx = url.indexOf("/", ("https://".length()+1));
                        int idx2 = url.indexOf("/", idx+1);
                        if (idx > -1 && idx2 == -1) {
                            //Server part found
                            String pre = url.substring(0, idx);
                            String post = url.substring(idx+1);
                            String edName = cup.getLatestEdition().getNameString();
                            if (ed != null)
                                edName = ed.getNameString();
                            url = pre + "/" + edName + ",inapp/result/page/" + post;
                        }
                    }
                }

                if (openExternal) {
                    target = "target=\"_new\"";
                }
            }

            String lightbox = "";
            if (WebFileImpl.getFileType(url) == WebFileImpl.FileType.image) {
                lightbox = "rel=\"lightbox_content\"";
            }

            String link = "<a "+target+" href=\"" + url + "\" " + lightbox + " origUrl=\"" + origUrl + "\">" + label + "</a>";
            string = m.replaceFirst(Matcher.quoteReplacement(link));
            m.reset(string);
        }

        // List lines are converted before newlines turn into <br/>, because the item and <ul>
        // patterns rely on the \n characters.
        m = listItemPattern.matcher(string);
        while (m.find()) {
            String content = m.group(1);
            String result = "<li>"+content+"</li>";
            string = m.replaceFirst(Matcher.quoteReplacement(result));
            m.reset(string);
        }
        string = string.replaceAll("\n *?\n<li", "<ul><li");
        string = string.replaceAll("</li>\n *?\n", "</li></ul>");

        // '{{/f/a.jpg|right}}' becomes an img with class cm_img_right and float: right, and
        // '|left' gives cm_img_left with float: left. Any other suffix, or none, keeps class
        // cm_img_full with max-width:100%. The part before '|' becomes the src.
        m = imagePattern.matcher(string);
        while (m.find()) {
            String content = m.group(1);
            String style = "max-width:100%;";
            String _class = "cm_img_full";
            if (content.contains("|")) {
                String[] parts = content.split("\\|");
                // default is what we set above
                if (parts[1].equals("right")) {
                    style = "float: right";
                    _class = "cm_img_right";
                }
                if (parts[1].equals("left")) {
                    style = "float: left";
                    _class = "cm_img_left";
                }
                content = parts[0];
            }

            String result = "<img src=\"" + content + "\" ";
            if (!style.isEmpty())
                result += "class=\"" + _class + "\" style=\"" + style + "\"";
            result += " />";
            string = m.replaceFirst(Matcher.quoteReplacement(result));
            m.reset(string);
        }

        if (!editable) {
            m = simpleLinkPattern.matcher(string);
            while (m.find()) {
                String link = m.group(2).trim();
                int index = m.start();
                String result = null;
                if (!link.startsWith("http://") && !link.startsWith("https://")) {
                    link = "http://" + link;
                }

                char c = link.charAt(link.length() - 1);
                if (c == '.' || c == ',' || c == '?' || c == '!' || c == ':' || c == ')') {
                    link = link.substring(0, link.length() - 1);
                    String name = Util.cutStringMiddle(link.replace("http://", ""), 50);
                    result = m.group(1) + "<a href=\"" + link + "\" class=\"external plainTextLink\" target=\"_new\">" + name + "</a>" + c + m.group(3);
                } else {
                    String name = Util.cutStringMiddle(link.replace("http://", ""), 50);
                    result = m.group(1) + "<a href=\"" + link + "\" class=\"external plainTextLink\" target=\"_new\">" + name + "</a>" + m.group(3);
                }
                // After splicing, the matcher is reset and its region starts just after the
                // inserted result, so the next search skips the new anchor. When the result
                // reaches the end of the text, the region stays whole and only the group-1 guard
                // stops the anchor from being relinked.
                string = string.substring(0, index) + Matcher.quoteReplacement(result) + string.substring(m.end());
                m.reset(string);
                if (index + result.length() < string.length()) {
                    m.region(index + result.length(), string.length());
                }
            }
        }

        // An address must follow whitespace, '(' or '>' and be followed by a character other than
        // a quote or '<', by the end of text, or by a closing span, paragraph or br tag; an
        // address after 'mailto:' therefore never matches. A double '@@' is accepted and shown as
        // a single '@'. An address captured with a leading '-' is written out without a link and
        // without the dash.
        if (!editable) {
            m = mailPattern.matcher(string);
            while (m.find()) {
                boolean shouldMakeLink = true;
                int index = m.start();
                String mail = m.group(2).trim();
                //if mail starts with -, do not link it
                if (mail.startsWith("-")) {
                    shouldMakeLink = false;
                    mail = mail.substring(1);
                }
                mail = mail.replace("@@", "@");
                String name = mail;
                String result = m.group(1) + name + m.group(3);
                if (shouldMakeLink) {
                    result = m.group(1) + "<a href=\"mailto:"+mail+"\" class=\"external mailLink plainTextLink\" target=\"_new\">" + name + "</a>" + m.group(3);
                }
                string = string.substring(0, index) + Matcher.quoteReplacement(result) + string.substring(m.end());
                m.reset(string);
                // Scanning resumes after the inserted result. The link label sits right after '>',
                // which group 1 accepts, so a rescan from the start would wrap the same address
                // again.
                m.region(index + result.length(), string.length());
            }
        }

        // '*Hi*' becomes '<b>Hi</b>' and '~Hi~' becomes '<i>Hi</i>'; a single unpaired marker is
        // left as it is.
        m = boldPattern.matcher(string);
        while (m.find()) {
            String content = m.group(1);
            String result = "<b>"+content+"</b>";
            string = m.replaceFirst(Matcher.quoteReplacement(result));
            m.reset(string);
        }

        m = italicPattern.matcher(string);
        while (m.find()) {
            String content = m.group(1);
            String result = "<i>"+content+"</i>";
            string = m.replaceFirst(Matcher.quoteReplacement(result));
            m.reset(string);
        }

        // Carriage returns are dropped first so CRLF text yields one <br/> per line. The
        // </li><br/> cleanup then removes the breaks left between list items, and any '@@' still
        // in the text collapses to '@'.
        string = string.replaceAll("\r", "");
        string = string.replaceAll("\n", "<br/>");

        //Fix list
        string = string.replaceAll("</li><br/>", "</li>");

        string = string.replace("@@", "@");

        return string;
    }

    /**
     * Collects the images named in {{ }} tags, each looked up by the full text between the braces.
     * Names with no matching file are skipped, and each file found is cast to WebImageImpl.
     */
    public static List<WebImageImpl> getImages(String string) {
        List<WebImageImpl> images = new ArrayList<WebImageImpl>();

        Matcher m = imagePattern.matcher(string);
        while (m.find()) {
            String filename = m.group(1);
            WebFile file = WebFileImpl.getWebFile(filename);
            if (file != null) {
                images.add((WebImageImpl) file);
            }
        }

        return images;
    }

    /**
     * Thumbnail URLs for every [video] id, in text order.
     */
    public static List<String> getVideoThumbnails(String string) {
        List<String> videos = new ArrayList<String>();

        Matcher m = videoPattern.matcher(string);
        while (m.find()) {
            String videoId = m.group(1);
            videos.add("https://img.youtube.com/vi/"+videoId+"/0.jpg");
        }

        return videos;
    }

    /**
     * Holds one video id from a [video] tag and builds its thumbnail URL and watch-page URL from
     * it.
     */
    public static class WikiVideo {
        private String id;
        public WikiVideo(String id) {
            this.id = id;
        }

        public String getThumbnailUrl() {
            return "https://img.youtube.com/vi/"+id+"/0.jpg";
        }

        public String getLinkUrl() {
            return "https://www.youtube.com/watch?v="+id;
        }
    }

    public static List<WikiVideo> getVideos(String string) {
        List<WikiVideo> videos = new ArrayList<WikiVideo>();

        Matcher m = videoPattern.matcher(string);
        while (m.find()) {
            String videoId = m.group(1);
            videos.add(new WikiVideo(videoId));
        }

        return videos;
    }

	/**
	 * Uses the request's ids generator, edition and cup.
	 */
	public String fixUrl(String url) {
		return fixUrl(url, wr.getIds().getGenerator(), wr.getEdition(), wr.getCup());
	}
	
	/**
	 * Adds a leading slash, then prefixes the generator's output. '/result' and '/result/...'
	 * paths first get an edition name, from ed or else the cup's latest edition, and use
	 * withSlash(false); all other paths use withSlash(). So 'result/team' is treated like
	 * '/result/team'. When ed is null, cup must be non-null for result paths.
	 */
	public static String fixUrl(String url, IdsGenerator idsGen, Edition ed, Cup cup) {
		
		if (!url.startsWith("/")) {
			url = "/" + url;
		}
		
		if (url.startsWith("/result/") || url.equals("/result")) {
			if (ed != null) {
				idsGen = idsGen.editionName(ed.getId());
			}
			else {
				Edition edition = cup.getLatestEdition();
				if (edition != null) {
					idsGen = idsGen.editionName(edition.getId());
				}
			}
			url = idsGen.withSlash(false) + url;
			return url;
		}
		
		url = idsGen.withSlash() + url;
		return url;
	}
	
	
	/**
	 * Each call builds a new generator from the request. Before setting the path, cleanUrl sets
	 * wrap=clean on it, uncleanUrl removes the wrap parameter and inappUrl turns on in-app mode.
	 */
	public UrlGenerator getUrlGenerator() {
		return new UrlGenerator(wr);
	}
	
	public String url(String path) {
		return getUrlGenerator().path(path).getUrl();
	}

    public String cleanUrl(String path) {
        UrlGenerator ug = getUrlGenerator();
        ug.getIdsGenerator().param("wrap", "clean");
        return ug.path(path).getUrl();
    }

    public String uncleanUrl(String path) {
        UrlGenerator ug = getUrlGenerator();
        ug.getIdsGenerator().noParam("wrap");
        return ug.path(path).getUrl();
    }

    public String inappUrl(String path) {
        UrlGenerator ug = getUrlGenerator();
        ug.getIdsGenerator().inapp(true);
        return ug.path(path).getUrl();
    }
	
	/**
	 * Returns null after printing the stack trace when the URL is malformed; extractDomain below
	 * throws instead.
	 */
	public String getHostOfUrl(String url) {
		try {
			URL u = new URL(url);
			return u.getHost();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public String url(String path, Object ... parts) {
		
		if (path.endsWith("/")) {
			return getUrlGenerator().path(path).appendParts(parts).getUrl();
		}
		else {
			return getUrlGenerator().path(path).appendParts(parts).getUrl();
		}
	}
	
	/**
	 * Resolves the entity by id. Pages use their path in the request language. Clubs, teams,
	 * arenas and matches use result paths under the given edition, which must then be non-null.
	 * Other entities and unknown ids give null. Extra parts are appended before the path is set.
	 */
	public String getUrlToId(int id, Edition edition, Object ... parts) {
		Entity e = EntityFactory.get(id);
		UrlGenerator url = new UrlGenerator(wr);
		url.appendParts(parts);
		
		if (e instanceof Page) {
			Page page = (Page)e;
			url.setPath(page.getPath(wr.getLanguage()));
			return url.getUrl();
		}
		else if (e instanceof NameClub) {
			url.getIdsGenerator().editionName(edition.getId());
			url.setPath(ResultPath.club(id));
			return url.getUrl();
		}
		else if (e instanceof Team) {
			url.getIdsGenerator().editionName(edition.getId());
			url.setPath(ResultPath.team(id));
			return url.getUrl();
		}
		else if (e instanceof Arena) {
			url.getIdsGenerator().editionName(edition.getId());
			url.setPath(ResultPath.arena(id, 0));
			return url.getUrl();
		}
		else if (e instanceof Match) {
			url.getIdsGenerator().editionName(edition.getId());
			url.setPath(ResultPath.match(id));
			return url.getUrl();
		}
		else {
			return null;
		}
	}
	
	/**
	 * Gives a short title by entity type; any other entity falls back to its name under key
	 * 'name', else null. Match titles use the current context's cup formats, while arenas use
	 * their own cup's formats. An album without usable content gives an empty string. Edition days
	 * show day and full month name in a locale built from the language code, so 'sv' gives Swedish
	 * month names.
	 */
	public static String getTitleForId(int id, Language lang) {
		
		Entity e = EntityFactory.get(id);
		
		if (e instanceof Page) {
			Page page = (Page)e;
            PageContent pc = page.getUsableContent(lang);
			return pc.getMenuTitle();
		}
		else if (e instanceof ClubUtils.GlobalNameClub) {
			return ((ClubUtils.GlobalNameClub)e).getName().get("name");
		}
		else if (e instanceof Team) {
			return ((Team)e).getName().get("name");
		}
		else if (e instanceof Match) {
			return ((Match)e).getName().format("Web.Result.MatchTitle.Short", Context.getContext().getCup().getFormats(), true).get(lang);
		}
		else if (e instanceof Arena) {
			return ((Arena)e).getName().format("<*'arena_simple'*>", ((Arena)e).getCup().getFormats()).get(lang);
		}
		else if (e instanceof WebAlbum) {
			PageContent c = ((WebAlbum)e).getPage().getUsableContent(lang);
			if (c != null)
				return c.getTitle();
			else
				return "";
		}
		else if (e instanceof EditionDay) {
			return new SimpleDateFormat("dd MMMM", new Locale(lang.getCode())).format(((EditionDay)e).getDate());
		}
		
		Name n = new Nameable(e).getName();
		if (n != null)
			return n.get("name");
		
		return null;
	}
	
	/**
	 * Differs from getTitleForId in three cases. Teams use the cup's team format, matches use the
	 * long title key, and edition days are formatted in the JVM's default locale rather than the
	 * language's.
	 */
	public static String getLongTitleForId(int id, Language lang) {
		
		Entity e = EntityFactory.get(id);
		
		if (e instanceof Page) {
			Page page = (Page)e;
			PageContent pc = page.getUsableContent(lang);
			return pc.getMenuTitle();
		}
		else if (e instanceof ClubUtils.GlobalNameClub) {
			return ((ClubUtils.GlobalNameClub)e).getName().get("name");
		}
		else if (e instanceof Team) {
            String format = Context.getContext().getCup().getFormats().format("<*'team_simple'*>");
			return ((Team)e).getName().format(format);
		}
		else if (e instanceof Match) {
			return ((Match)e).getName().format("Web.Result.MatchTitle.Long", Context.getContext().getCup().getFormats(), true).get(lang);
		}
		else if (e instanceof Arena) {
			return ((Arena)e).getName().format("<*'arena_simple'*>", ((Arena)e).getCup().getFormats()).get(lang);
		}
		else if (e instanceof WebAlbum) {
			return ((WebAlbum)e).getPage().getUsableContent(lang).getTitle();
		}
		else if (e instanceof EditionDay) {
			return new SimpleDateFormat("dd MMMM").format(((EditionDay)e).getDate());
		}
		
		Name n = new Nameable(e).getName();
		if (n != null)
			return n.get("name");
		
		return null;
	}
	
	public String getTitleForId(int id) {
		return getTitleForId(id, wr.getLanguage());
	}
	
	public String getLongTitleForId(int id) {
		return getLongTitleForId(id, wr.getLanguage());
	}
	
	public List<String> divide(String path) {
		return WebPath.divide(path);
	}
	
	public String getPart(String path, int index) {
		return WebPath.getPart(path, index);	
	}
	
	public String buildPath(List<String> parts) {
		return WebPath.buildPath(parts);
	}
	
	/**
	 * Evaluates a template into a string and throws when none matches the path and language. The
	 * request's base URL is set to relBaseUrl during evaluation and cleared afterwards. A child
	 * VelocityContext wraps the request's context, so values put during evaluation stay in the
	 * child; in the child, baseUrl gets relBaseUrl appended.
	 */
	public String internalRequest(String path, String relBaseUrl) throws Exception {
		//Build and evaluate template
		TemplateManager mgr = wr.getContext().getTemplateManager();
		WebTemplate wt = mgr.getTemplate(wr, path, wr.getLanguage());
		if (wt == null) {
			throw new RuntimeException("Template file not found: " + path);
		}
		StringWriter sw = new StringWriter();

		wr.setBaseUrl(relBaseUrl);
		//we should try to create a new context so we don't mess up the old one
		VelocityContext ctx = new VelocityContext(wr.getVelocityContext());
		//we also update the baseUrl so resources are found
		ctx.put("baseUrl", ctx.get("baseUrl")+relBaseUrl);
		wt.evaluate(ctx, sw);
		wr.setBaseUrl("");
		return sw.toString();
	}

    /**
     * Lists directory names under web/templates/websites/skins, relative to the working directory.
     * It skips 'clean', 'mobile' and names starting with a dot; plain files are ignored.
     */
    public List<String> getAvailableSkins() {
        List<String> skins = new ArrayList<String>();
        File[] subDirs = new File("web/templates/websites/skins").listFiles();
        for (File dir : subDirs) {
            if (dir.isDirectory()) {
                String skin = dir.getName();
                if (skin.equals("clean") || skin.equals("mobile") || skin.startsWith(".")) continue;
                skins.add(skin);
            }
        }
        return skins;
    }
	
	/**
	 * Wraps each edition day with the request language, keeping the input order.
	 */
	public List<EditRegistrationController.ExternalDay> externalDays(List<EditionDay> days) {
		List<EditRegistrationController.ExternalDay> d = new ArrayList<EditRegistrationController.ExternalDay>();
		for (EditionDay day : days) {
			d.add(new EditRegistrationController.ExternalDay(day.getDate(), wr.getLanguage()));
		}
		return d;
	}
	
	/**
	 * Prints the rendering of a sample text with no cup, edition, subcup, language or generator.
	 * This works because the sample has no relative [[ ]] links, buttons or [time] tags, which are
	 * the markup that needs them.
	 */
	public static void main(String[] args) {
		
		System.out.println(renderWiki("http://hejsan.com/sejsan.html Hej *maila* mig på *user@mail.example* eller "+
										" *user@mail.example* eller "+
				"gå till *www.site.example/hejsan/Hoppsan/En_test_sida!*. Där är kul \n"+
				"http://site.example/hejsan/Hoppsan", null, null, null, null, true, null));
		
	}
	
	/**
	 * The SuperInvite helpers delegate for the given registration form; the two link methods
	 * unwrap the returned value with get().
	 */
	public String getSuperInviteLink(RegClubForm form) {
		return SuperInvite.superinviteLink(form).get();
	}
	
	public String getSuperInviteHash(RegClubForm form) {
		return SuperInvite.getSuperInviteHash(form);
	}

	public String getSuperInviteAccessCode(RegClubForm form) {
		return SuperInvite.generateAccessKey(form);
	}
	
	
	public String getSuperInviteRegisteredTeamsLink(RegClubForm form) {
		return SuperInvite.superinviteRegisteredTeamsLink(form).get();
	}
	
	/**
	 * Copies every request header into a map by name; for a header sent several times, getHeader
	 * gives only the first value.
	 */
	public Map<String, String> getHeaders() {
		Map<String, String> headers = new HashMap<String, String>();
		
		HttpServletRequest req = wr.getRequest();
		
		Enumeration names = req.getHeaderNames();
		while (names.hasMoreElements()) {
			String name = (String)names.nextElement();
			String value = req.getHeader(name);
			headers.put(name, value);
		}
		return headers;
	}
	
	public String normalizeUrl(String url) {
		if (!url.startsWith("http://") && !url.startsWith("https://"))
			url = "http://" + url;
		return url;
	}
	
	/**
	 * Returns an empty target for hosts under the website's code, such as code 'abc' with host
	 * 'abc.site.example', and for hosts equal to its domain ignoring case. Any other host and any
	 * malformed URL get '_new'.
	 */
	public String getLinkTarget(String url) {
		try {
			String host = new URL(url).getHost();
			
			WebSite website = wr.getWebSite();
			
			if (host.toLowerCase().startsWith(website.getCode().toLowerCase()+".")) {
				return "";
			}
			else if (!host.equalsIgnoreCase(website.getDomain())) {
				return "_new";
			}
			return "";
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		return "_new";
	}
	
	//Cup languages first, then fallbacks (LinkedHashSet keeps insertion order without duplicates)
	public List<String> getResultLanguageCodes() {
		// With cup languages en and fi, the result is en, fi, sv, nb, da, de: en keeps its first
		// position and the later duplicate is ignored.
		LinkedHashSet<String> codes = new LinkedHashSet<String>();
		for (Language l : wr.getCup().getLanguages()) {
			codes.add(l.getCode());
		}
		
		codes.add("sv");
		codes.add("en");
		codes.add("nb");
		codes.add("da");
		codes.add("de");
		
		return new ArrayList<String>(codes);
	}
	
	/**
	 * Throws MalformedURLException rather than returning null as getHostOfUrl does.
	 */
	public String extractDomain(String url) throws MalformedURLException {
		return new URL(url).getHost();
	}
}
