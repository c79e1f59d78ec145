/*
 * Serves manual chapters and articles by fetching pages from an external manual site, caching the
 * raw responses and reshaping the HTML with HtmlCleaner. A chapter request turns the chapter title
 * and its article links into an ExternalManualChapter, and each link's path tail is URL-safe
 * Base64 encoded into an articleId. An article request decodes that id back into the page path,
 * fetches the page, numbers its headings, tidies its links and returns only the article content
 * block.
 */
package modules.web.core.rest.manuals;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import common.Tuple;
import common.Util;
import common.log.Logga;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;

import modules.web.core.WebRequest;
import modules.web.core.rest.providers.ExternalPath;
import modules.web.core.rest.providers.ExternalPathReset;

import org.bouncycastle.util.encoders.UrlBase64;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.ContentNode;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.PrettyHtmlSerializer;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

@Path ("manuals")
public class ManualResource {
	
	@Context
	WebRequest wr;
	
	// Fetched manual pages are cached for an hour; only 2xx responses are cached
	private static LoadingCache<String, Tuple<Integer, String>> cache =
			CacheBuilder.newBuilder()
				.expireAfterWrite(1, TimeUnit.HOURS)
				.build(
					new CacheLoader<String, Tuple<Integer, String>>() {
					  @Override
					  public Tuple<Integer, String> load(String url) throws Exception {
						  Tuple<Integer, String> result = Util.fetchUrl(url, "UTF-8");
							// A failed fetch is reported by throwing, so Guava stores nothing for
							// this URL and the next get tries again; a 404, for example, is never
							// kept for the hour.
							if (result.getFirst() < 200 || result.getFirst() >= 300)
								throw new RuntimeException("Couldnt fetch manual");
							return result;
					  }
					});
	
	// Both endpoints use this; an exception from the loader reaches them wrapped by Guava, and
	// their catch blocks deal with it.
	private static Tuple<Integer, String> fetch(String url) throws ExecutionException{
		return cache.get(url);
	}

	@ExternalPath("/manuals/{manualId}/chapters/{chapterId}")
	public static class ExternalManualChapter {
		public String manualId;
		public String chapterId;
		public String title;
		@ExternalPathReset
		public List<ExternalManualArticle> articles = new ArrayList<ExternalManualArticle>();
	}
	
	@ExternalPath("/manuals/{manualId}/chapters/{chapterId}/article/{articleId}")
	public static class ExternalManualArticle {
		public String manualId;
		public String chapterId;
		/**
		 * URL-safe Base64 of the article link's path once the /s/manual/m/<manual>/l/ prefix is
		 * removed; article() reverses this.
		 */
		public String articleId;
		@ExternalPath
		public String url;
		public String title;
	}
	
	public static class ExternalManualArticleContent {
		public String html;
	}
	
	@GET
	@Path ("{manual}/chapters/{chapter}")
	public ExternalManualChapter chapter(@PathParam("manual") String manualName, @PathParam("chapter") String chapterName) {
		// Chapter pages are fetched under the /c/ segment, while article() fetches articles under
		// /l/.
		String url = String.format("https://manuals.example/s/manual/m/%s/c/%s", manualName, chapterName);
		
		try {
			Tuple<Integer, String> result = fetch(url);
			if (result.getFirst() < 200 || result.getFirst() >= 300)
				throw new RuntimeException("Couldnt fetch manual");

			String html = result.getSecond();
			return extractChapter(html, manualName, chapterName);
		} catch (Exception e) {
			Logga.Crash(e);
			throw new RuntimeException(e);
		}
	}
	
	// Returns the serialized first element whose class is exactly screensteps-article-content,
	// after the heading and link rewrites; if no such element exists, the input HTML comes back
	// unchanged.
	private String extractArticleContent(String html) throws XPatherException, IOException {
		String xpath = "//*[@class=\"screensteps-article-content\"]";
		CleanerProperties props = new CleanerProperties();
		props.setOmitDoctypeDeclaration(true);
		props.setOmitXmlDeclaration(true);
		props.setAllowHtmlInsideAttributes(true);

		TagNode tagNode = new HtmlCleaner(props).clean(html);
		tagNode.setAttribute("xmlns", "http://www.w3.org/1999/xhtml");
		// Number the section headings
		int counter = 0;
		for (Object o : tagNode.evaluateXPath("//h2")) {
			TagNode h2 = (TagNode) o;
			counter ++;
			// For example, the third h2 "Payment" becomes "3. Payment", and any inner markup of
			// the heading is replaced by this plain text.
			String text = counter + ". " + h2.getText().toString();
			h2.removeAllChildren();
			h2.addChild(new ContentNode(text));
		}
		
		// Drop "zoom" links and unwrap links that only contain an image
		for (Object o : tagNode.evaluateXPath("//a")) {
			TagNode n = (TagNode) o;
			if (n.getText().toString().trim().equalsIgnoreCase("zoom")) {
				n.removeFromTree();
			}
			
			TagNode[] c = n.getChildTags();
			// An anchor whose only child tag is an img is replaced in its parent by that img, so
			// the image no longer acts as a link.
			if (c.length == 1 && c[0].getName().equalsIgnoreCase("img")) {
				TagNode img = c[0];
				n.getParent().replaceChild(n, img);
			}
			System.out.println(c);
		}
		
		// Only the first match is serialized, because the loop returns on its first pass.
		for (Object o : tagNode.evaluateXPath(xpath)) {
			TagNode n = (TagNode) o;
			html = new PrettyHtmlSerializer(props).getAsString(n);
			return html;
		}
		
		return html;
	}
	
	@GET
	@Path("{manual}/chapters/{chapter}/article/{articleId}")
	public ExternalManualArticleContent article(@PathParam("manual") String manualName, @PathParam("chapter") String chapterName, @PathParam("articleId") String articleId) {
		// Reverses the encoding done in extractChapter: the id decodes to the path tail after /l/,
		// which is put back into the manual's article URL.
		String url = new String(UrlBase64.decode(articleId.getBytes()));
		url = String.format("https://manuals.example/s/manual/m/%s/l/%s", manualName, url);
		try {
			Tuple<Integer, String> result = fetch(url);
			if (result.getFirst() < 200 || result.getFirst() >= 300)
				throw new RuntimeException("Couldnt fetch manual");
			String html = result.getSecond();
			html = extractArticleContent(html);
			ExternalManualArticleContent emac = new ExternalManualArticleContent();
			emac.html = html;
			return emac;
		} catch (Exception e) {
			Logga.Crash(e);
			throw new RuntimeException(e);
		}
		
	}
	
	private ExternalManualChapter extractChapter(String html, String manualName, String chapterId) throws XPatherException, IOException {
		String urlPrefix = "/s/manual/m/" + manualName + "/l/";
		ExternalManualChapter chapter = new ExternalManualChapter();
		chapter.manualId = manualName;
		chapter.chapterId = chapterId;
		CleanerProperties props = new CleanerProperties();
		props.setOmitDoctypeDeclaration(true);
		props.setOmitXmlDeclaration(true);
		props.setAllowHtmlInsideAttributes(true);

		TagNode tagNode = new HtmlCleaner(props).clean(html);
		tagNode.setAttribute("xmlns", "http://www.w3.org/1999/xhtml");
		// Only the first h2 with class chapter-title is used; if there is none, the title stays
		// null.
		Object[] chapterTitles = tagNode.evaluateXPath("//h2[@class=\"chapter-title\"]");
		if (chapterTitles.length > 0) {
			TagNode n = (TagNode) chapterTitles[0];
			chapter.title = clearNr(n.getText().toString());
		}
		// Only anchors directly inside li items of the chapter-contents list become articles, in
		// document order.
		Object[] articleLinks = tagNode.evaluateXPath("//ul[@class=\"chapter-contents\"]/li/a");
		
		for (Object f : articleLinks) {
			TagNode node = (TagNode) f;
			ExternalManualArticle ema = new ExternalManualArticle();
			String href = node.getAttributeByName("href");
			// Example: the href /s/manual/m/guide/l/setup becomes setup, which is then encoded so
			// it fits in a single path segment.
			href = href.replace(urlPrefix, "");
			href = new String(UrlBase64.encode(href.getBytes()));
			
			ema.manualId = manualName;
			ema.chapterId = chapterId;
			ema.articleId = href;
			ema.title = clearNr(node.getText().toString());
			chapter.articles.add(ema);
		}
		return chapter;
	}
	
	// Removes every number prefix made of digits, a dot, an optional single digit and whitespace,
	// anywhere in the string: "4. Payments" becomes "Payments" and "2.1 Setup" becomes "Setup".
	private String clearNr(String s) {
		return s.replaceAll("\\d+\\.(\\d)?\\s", "");
	}

}
