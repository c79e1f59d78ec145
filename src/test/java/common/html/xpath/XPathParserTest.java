/*
 * Checks that a trailing ".." XPath step yields the parent of the node matched.
 */
package common.html.xpath;

import static org.junit.Assert.assertEquals;

import common.html.HTMLNode;
import common.html.HTMLStringParser;

import java.util.List;

import org.junit.Test;

public class XPathParserTest {

	@Test(timeout = 10000)
	public void aParentStepGivesTheParentOfTheNodeFound() {
		HTMLStringParser parser = new HTMLStringParser(
				"<html><body><div id=\"x\"><p>a</p></div><div id=\"y\"><span>b</span></div></body></html>");
		// Only div y holds a span, so the parent step gives that div and not div x.
		List<HTMLNode> nodes = new XPathParser().parse("body/div/span/..").get(0).getNodes(parser);
		assertEquals(1, nodes.size());
		assertEquals("y", nodes.get(0).getAttributes().get("id"));
	}
}
