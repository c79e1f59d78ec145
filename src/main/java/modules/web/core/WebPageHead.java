/*
 * Collects what a page's HTML head needs during a request: the title, stylesheet and script URLs,
 * raw markup blocks and meta properties. It then renders them either into an existing page
 * (modify) or as a standalone fragment (getMarkup). The constructor seeds meta properties from the
 * request's web site and marks admin requests noindex. Callers add to the head and finally call a
 * render method. Both render methods first fill in a missing og:description and og:image from the
 * request's Cup and store them in the shared meta map, so later calls find them already set.
 */
package modules.web.core;

import common.HashListMap;
import common.Tuple;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.EntityDescriptionWrapper.EntityDescriptionContext;
import modules.cup.iface.Cup;
import modules.web.website.iface.WebSite;
import modules.web.website.impl.WebImageImpl;
import modules.web.website.impl.WebSiteImpl;

public class WebPageHead {
	/**
	 * The lazy match takes only the first title element, and DOTALL lets the title span lines.
	 */
	private static Pattern titlePattern = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static String ROLLBAR_SCRIPT="<script>var _rollbarParams = {\"server.environment\": \"production\"};_rollbarParams[\"notifier.snippet_version\"] = \"2\"; var _rollbar=[\"YOUR_ROLLBAR_ACCESS_TOKEN\", _rollbarParams]; var _ratchet=_rollbar;(function(w,d){w.onerror=function(e,u,l){_rollbar.push({_t:'uncaught',e:e,u:u,l:l});};var i=function(){var s=d.createElement(\"script\");var f=d.getElementsByTagName(\"script\")[0];s.src=\"//d37gvrvc0wt4s1.cloudfront.net/js/1/rollbar.min.js\";s.async=!0;f.parentNode.insertBefore(s,f);};if(w.addEventListener){w.addEventListener(\"load\",i,!1);}else{w.attachEvent(\"onload\",i);}})(window,document);</script>";
	private String title = "";
	/**
	 * LinkedHashSets drop duplicate URLs and keep first-insertion order, which becomes the tag
	 * order in the output.
	 */
	private Set<String> js = new LinkedHashSet<>();
	private Set<String> appendJs = new LinkedHashSet<>();
	private Set<String> css = new LinkedHashSet<>();
	private Set<String> appendcss = new LinkedHashSet<>();
	/**
	 * top_htmls is emitted right after the title, before any stylesheet; htmls comes after all
	 * scripts and styles.
	 */
	private List<String> htmls = new ArrayList<>();
	private List<String> top_htmls = new ArrayList<>();
	/**
	 * attrName is the attribute that carries the key in the rendered tag: name for Standard,
	 * property for Facebook.
	 */
	public enum MetaPropertyType {
		Standard("name"), Facebook("property");
		public String attrName;
		private MetaPropertyType(String attrName) {
			this.attrName = attrName;
		}
	}
	public static class MetaPropertyValue extends Tuple<String, MetaPropertyType> {
		public MetaPropertyValue(String value, MetaPropertyType type) {
			super(value, type);
		}
	}
	/**
	 * Each key maps to a list so that og:image can carry several images; other keys go through
	 * putSingleton.
	 */
	private HashListMap<String, MetaPropertyValue> metaProperties = new HashListMap<>();
	private WebRequest wr;

	/**
	 * wr may be null here; the site's meta properties, and robots noindex for admin requests, are
	 * added only when it is not. The render methods read wr whenever og:description or og:image is
	 * still missing.
	 */
	public WebPageHead(WebRequest wr) {
		this.wr = wr;
		if (wr != null && wr.getWebSite()!=null) {
			for (Map.Entry<String, String> e : wr.getWebSite().getMetaProperties().entrySet())
				metaProperties.putSingleton(e.getKey(), new MetaPropertyValue(e.getValue(), MetaPropertyType.Standard));
		}
		if (wr != null && wr.isAdmin())
			metaProperties.putSingleton("robots", new MetaPropertyValue("noindex", MetaPropertyType.Standard));
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Also records the title as og:title, so the social title follows every change.
	 */
	public void setTitle(String title) {
		this.title = title;
		addMetaProperty("og:title", title, MetaPropertyType.Facebook);
	}

	/**
	 * Prepends to the existing title: with title "Shop", addToTitle("Cart") gives "Cart - Shop".
	 */
	public void addToTitle(String title) {
		if (this.title.isEmpty()) {
			setTitle(title);
		} else {
			setTitle(title + " - " + this.title);
		}
	}

	/**
	 * Removing the URL from appendJs keeps it in only one script group; the last call of addScript
	 * or appendScript decides which group.
	 */
	public void addScript(String url) {
		js.add(url);
		appendJs.remove(url);
	}

	public void appendScript(String url) {
		js.remove(url);
		appendJs.add(url);
	}

	public void addStyle(String url) {
		css.add(url);
	}

	public void appendStyle(String url) {
		appendcss.add(url);
	}

	public void addMarkup(String html) {
		htmls.add(html);
	}

	/**
	 * Puts the markup ahead of everything added so far.
	 */
	public void addMarkupFirst(String html) {
		htmls.add(0, html);
	}

	public void addTopMarkup(String html) {
		top_htmls.add(html);
	}

	/**
	 * Only og:image uses add, so each og:image call adds one more tag.
	 */
	public void addMetaProperty(String key, String value, MetaPropertyType type) {
		if (key.equals("og:image")) {
			metaProperties.add(key, new MetaPropertyValue(value, type));
		} else {
			metaProperties.putSingleton(key, new MetaPropertyValue(value, type));
		}
	}

	public void addFacebookMetaProperty(String key, String value) {
		addMetaProperty(key, value, MetaPropertyType.Facebook);
	}

	public void addStandardMetaProperty(String key, String value) {
		addMetaProperty(key, value, MetaPropertyType.Standard);
	}

	public void addIE6() {
		addMarkup(new StringBuilder().append("<!--[if lte IE 6]><script src='https://static." + Cup.Environment.getCurrent().baseDomain() + "/js/ie6.js'></script>").append(
						"<![endif]-->").toString());
	}

	/**
	 * Returns header with the collected content spliced in after the opening head tag. An existing
	 * title is replaced in place, and quoteReplacement makes a $ or \ in the title literal.
	 * Otherwise a new title goes into the block. The block, the X-UA-Compatible meta and every
	 * meta tag are all inserted at the same index, so each later insert lands before the earlier
	 * ones. Final order: meta tags in reverse map order, then X-UA-Compatible, then the block.
	 */
	public String modify(String header) {
		boolean foundTitle = false;
		if (!title.isEmpty()) {
			Matcher m = titlePattern.matcher(header);
			if (m.find()) {
				header = m.replaceFirst(Matcher.quoteReplacement("<title>" + title + "</title>"));
				m.reset(header);
				foundTitle = true;
			}
		}
		StringBuffer sb = new StringBuffer();
		if (!foundTitle && !title.isEmpty()) {
			sb.append("<title>" + title + "</title>\n");
		}
		// Block order: top markup, css, js, appended js, appended css, htmls, each labelled by an
		// HTML comment.
		sb.append("<!-- top_htmls -->\n");
		for (String html : top_htmls) {
			sb.append(html);
		}
		sb.append("<!-- css -->\n");
		for (String style : css) {
			sb.append("<link rel=\"stylesheet\" href=\"" + style + "\" />\n");
		}
        sb.append("<!-- js -->\n");
		for (String script : js) {
			boolean isJquery = script.contains("jquery.js") || script.contains("jquery.min.js");
			boolean hasJquery = header.contains("jquery.js") || header.contains("jquery.min.js");
			sb.append(scriptTag(script));
            sb.append("\n");
        }

        sb.append("<!-- appendjs -->\n");
		for (String script : appendJs) {
            sb.append(scriptTag(script) + "\n");
		}

        sb.append("<!-- appendcss -->\n");
		for (String style : appendcss) {
			sb.append("<link rel=\"stylesheet\" href=\"" + style + "\" />\n");
		}
		sb.append("<!-- htmls -->\n");
		for (String html : htmls) {
			sb.append(html);
		}
		StringBuffer headBuffer = new StringBuffer(header);

		// Lower-casing is only for searching, so "<HEAD" also matches; the index then moves to the
		// next '>'. If no '>' exists, indexOf yields -1, metaIndex becomes 0 and nothing is
		// inserted.
		int headIndex = headBuffer.toString().toLowerCase().indexOf("<head");
		headIndex = headBuffer.indexOf(">", headIndex);

		int metaIndex = headIndex + 1;

		int index = metaIndex;
		if (index > 0)
			headBuffer.insert(index, sb.toString());
		if (metaIndex > 0) {
			// Skipped when the page already contains content="ie=edge" in any letter case.
			if(headBuffer.toString().toLowerCase().indexOf("content=\"ie=edge\"")==-1)
				headBuffer.insert(metaIndex, "\n<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\" />");
		}
		//add the default facebook description
		if (!metaProperties.containsKey("og:description")) {
			Cup cup = wr.getCup();
			if (cup != null) {
				EntityDescriptionWrapper edw = new EntityDescriptionWrapper(cup, wr.getLanguage(), cup);
				if(edw.hasDescription(EntityDescriptionContext.FacebookDescription))
				{
					addMetaProperty("og:description", edw.getString(EntityDescriptionContext.FacebookDescription), MetaPropertyType.Facebook);
				}
			}
		}
		//add the default facebook image
		if (!metaProperties.containsKey("og:image")) {
			Cup cup = wr.getCup();
			if (cup != null) {
				EntityDescriptionWrapper edw = new EntityDescriptionWrapper(cup, wr.getLanguage(), cup);
				// og:image fallback: the Cup's Facebook image text if present and non-empty.
				// Otherwise, if the site has images, its Facebook image then its first image,
				// followed by all carousel images. Paths here use getPath; getMarkup uses getUrl.
				if(edw.hasDescription(EntityDescriptionContext.FacebookImage) && !edw.getString(EntityDescriptionContext.FacebookImage).isEmpty())
				{
					addMetaProperty("og:image", edw.getString(EntityDescriptionContext.FacebookImage), MetaPropertyType.Facebook);			
				}else
				{
					WebSite ws = WebSiteImpl.byCup(cup);
					if(ws !=null && !ws.getImages().isEmpty())
					{
//add edited facebook image first
						if (ws != null) {
							if (ws.getFacebookImage()!=null) {
								addMetaProperty("og:image", ws.getFacebookImage().getWebPath().getPath(), MetaPropertyType.Facebook);
							}
						}

//add first image
						if (ws != null) {
							if (ws.getImages().get(0)!=null) {
								addMetaProperty("og:image", ws.getImages().get(0).getWebPath().getPath(), MetaPropertyType.Facebook);
							}
						}
					}

//add carousel images
					if (ws != null) {
						for (WebSite.CarouselImage image : ws.getCarouselImages()) {
							addMetaProperty("og:image", image.getImage().getWebPath().getPath(), MetaPropertyType.Facebook);
						}
					}
				}

			}
		}


		// Each value of each key becomes its own meta tag; double quotes in the content become
		// &quot;, while the key is written as is.
		for (Map.Entry<String, List<MetaPropertyValue>> entry : metaProperties.entrySet()) {
			for (MetaPropertyValue mpv : entry.getValue()) {
				String attrName = mpv.getSecond().attrName;
				headBuffer.insert(metaIndex, "\n<meta " + attrName + "=\"" + entry.getKey() + "\" content=\""
						+ mpv.getFirst().replace("\"", "&quot;") + "\" />");
			}
		}

		return headBuffer.toString();
	}

    private static String scriptTag(String script) {
        String extra = "";
        int staticIndex = script.indexOf("static.");
        int localIndex = script.indexOf("local.");
        int ajaxIndex = script.indexOf("ajax.google");
        if((staticIndex>0&&staticIndex<10)||(localIndex>0&&localIndex<10)||(ajaxIndex>0&&ajaxIndex<10))
            extra = " crossorigin=\"anonymous\"";
        String s = "<script src=\"" + script + "\"" + extra + "></script>";
        return s;
    }
	/**
	 * Builds the head content as a fragment rather than splicing it into a page. Meta tags come
	 * first in map order, then the title if set, then the same groups as modify, with no
	 * X-UA-Compatible meta.
	 */
	public String getMarkup() {
		StringBuffer sb = new StringBuffer();
		if (!metaProperties.containsKey("og:description")) {
			Cup cup = wr.getCup();
			if (cup != null) {
				EntityDescriptionWrapper edw = new EntityDescriptionWrapper(cup, wr.getLanguage(), cup);
				if(edw.hasDescription(EntityDescriptionContext.FacebookDescription))
					addMetaProperty("og:description", edw.getString(EntityDescriptionContext.FacebookDescription), MetaPropertyType.Facebook);
			}
		}
		if (!metaProperties.containsKey("og:image")) {
			Cup cup = wr.getCup();
			if (cup != null) {
				EntityDescriptionWrapper edw = new EntityDescriptionWrapper(cup, wr.getLanguage(), cup);
				if(edw.hasDescription(EntityDescriptionContext.FacebookImage) && !edw.getString(EntityDescriptionContext.FacebookImage).isEmpty())
				{
					addMetaProperty("og:image", edw.getString(EntityDescriptionContext.FacebookImage), MetaPropertyType.Facebook);			
				}else
				{
					WebSite ws = WebSiteImpl.byCup(cup);
//add edited facebook image first
					if (ws != null && !ws.getImages().isEmpty()) {
						if (ws.getFacebookImage()!=null) {
							addMetaProperty("og:image", ws.getFacebookImage().getWebPath().getUrl(), MetaPropertyType.Facebook);
						}
					}

//add first image
					if (ws != null && !ws.getImages().isEmpty()) {
						List<WebImageImpl> images = ws.getImages();
						WebImageImpl image = images.get(0);
						if (image!=null) {
							addMetaProperty("og:image", image.getWebPath().getUrl(), MetaPropertyType.Facebook);
						}
					}

//add carousel images
					if (ws != null) {
						for(WebSite.CarouselImage image : ws.getCarouselImages()) {
							addMetaProperty("og:image", image.getImage().getWebPath().getUrl(), MetaPropertyType.Facebook);
						}
					}
				}
			}
		}

		for (Map.Entry<String, List<MetaPropertyValue>> entry : metaProperties.entrySet()) {
			for (MetaPropertyValue mpv : entry.getValue()) {
				String attrName = mpv.getSecond().attrName;
				sb.append("\n<meta " + attrName + "=\"" + entry.getKey() + "\" content=\""
						+ mpv.getFirst().replace("\"", "&quot;") + "\" />");
			}
		}
		sb.append("\n");

		if (!title.isEmpty()) {
			sb.append("<title>" + title + "</title>\n");
		}
		sb.append("<!-- top_htmls -->\n");
		for (String html : top_htmls) {
			sb.append(html);
		}
		sb.append("<!-- css -->\n");
		for (String style : css) {
			sb.append("<link rel=\"stylesheet\" href=\"" + style + "\" />\n");
		}
		sb.append("<!-- js -->\n");
		for (String script : js) {
			sb.append(scriptTag(script) + "\n");
		}
		sb.append("<!-- appendjs -->\n");
		for (String script : appendJs) {
			sb.append(scriptTag(script) + "\n");
		}

		sb.append("<!-- appendcss -->\n");
		for (String style : appendcss) {
			sb.append("<link rel=\"stylesheet\" href=\"" + style + "\" />\n");
		}
		sb.append("<!-- htmls -->\n");
		for (String html : htmls) {
			sb.append(html);
		}

		return sb.toString();
	}
}
