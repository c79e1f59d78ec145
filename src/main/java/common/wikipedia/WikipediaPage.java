/*
 * Downloads a Wikipedia article in a given language and prints parts of its geography table to
 * standard error. load stores the page text for getHtml. It then runs four XPath expressions, each
 * on a new parser over the same text: the flag link, two forms of the name header, and every table
 * row. main loads one article with a stub Language whose only working member is the code.
 */
package common.wikipedia;

import common.Translation;
import common.Util;
import common.html.HTMLNode;
import common.html.HTMLStringParser;
import common.html.xpath.LocationStep;
import common.html.xpath.XPathParser;
import common.name.Name;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.iface.Nation;
import modules.common.iface.Setting;

public class WikipediaPage {
	/**
	 * Selects the first span in the header of the first row of the table with class geography. The
	 * next expression goes one level deeper, into that span's i element.
	 */
	private String xpath_name_1 = "table[@class=geography]/tr[1]/th/span[1]";
	private String xpath_name_2 = "table[@class=geography]/tr[1]/th/span[1]/i";
	private String xpath_flag = "table[@class=geography]/tr/td/table/tr[1]/td[1]/a";
	private String xpath = "table[@class=geography]/tr";
	
	private Language langauge;
	private String q;
	private String html;
	
	public WikipediaPage(String q, Language language) {
		this.q = q;
		this.langauge = language;
	}
	
	public void load() throws IOException {
		// The subdomain is the language code, and q is appended as it is, so it must already be a
		// valid URL path segment.
		URL url = new URL("http://" + langauge.getCode() + ".wikipedia.org/wiki/" + q);

		InputStream stream = url.openStream();
		ByteArrayOutputStream wrapper = new ByteArrayOutputStream();
		Util.copyStream(stream, wrapper);
		stream.close();
		// toString decodes the bytes with the platform default charset.
		this.html = wrapper.toString();
		
		HTMLStringParser parser;
		List<LocationStep> steps;
		
		parser = new HTMLStringParser(html);
		steps = new XPathParser().parse(xpath_flag);
		for (LocationStep step : steps) {
			System.err.println(step);
			for (HTMLNode node : step.getNodes(parser)) {
				System.err.println(node.getContent());
			}
		}
		
		parser = new HTMLStringParser(html);
		steps = new XPathParser().parse(xpath_name_1);
		for (LocationStep step : steps) {
			System.err.println(step);
			for (HTMLNode node : step.getNodes(parser)) {
				System.err.println(node.getContent());
			}
		}
		
		parser = new HTMLStringParser(html);
		steps = new XPathParser().parse(xpath_name_2);
		for (LocationStep step : steps) {
			System.err.println(step);
			for (HTMLNode node : step.getNodes(parser)) {
				System.err.println(node.getContent());
			}
		}

		parser = new HTMLStringParser(html);
		steps = new XPathParser().parse(xpath);
		System.err.println("<table>");
		for (LocationStep step : steps) {
			List<HTMLNode> nodes = step.getNodes(parser);
			for (HTMLNode node : nodes) {
				// Rows that contain an image or the country-name marker are left out. The rest are
				// printed wrapped in tr tags between table tags.
				if (!node.getContent().contains("<img") && !node.getContent().contains("country-name")) {
					System.err.println("<tr>" + node.getContent() + "</tr>");
				}
			}
		}
		System.err.println("</table>");
	}
	
	/**
	 * Null until load has read the page.
	 */
	public String getHtml() {
		return html;
	}
	
	public static void main(String[] args) {
		WikipediaPage page = new WikipediaPage("Sverige", new Language() {
			public int getId() { return 0; }
			public boolean equals(Entity e) { return false; }
			public void remove() { }
			public Setting getSetting(String name) { return null; }
			public Setting getSetting(Enum e) { return null; }
			// load uses only getCode; the other members return empty defaults.
			public String getCode() { return "da"; }
			public Name getName() { return null; }
			public void setCode(String code) { }
			public void setName(String name) { }
			public Translation translate(String textName) { return null; }
			public void addString(String textName, String translation) { }
			public Locale getLocale() { return null; }
			public Nation getNation() { return null; }
			public String getNameString() { return null; }
			
		});
		try {
			page.load();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
}
