/*
 * Holds up to four forms of one message body, stripped and full, each as plain text and HTML, and
 * can derive a missing form from the others. The one-argument constructor guesses HTML or plain
 * and stores the text as the full form, while the getters try stored forms in a fixed preference
 * order, converting plain to HTML with makeHtml or HTML to plain with stripHTML. set copies the
 * result onto a Message, choosing forms by whether it is a Mail.
 */
package modules.common.impl.messages;

import common.Util;
import common.log.Logga;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

import modules.common.iface.messages.Mail;
import modules.common.iface.messages.Message;

import org.apache.commons.lang.StringUtils;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.ContentNode;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class MessageBody  {
	public static ContentType determineContentType(String body) {
		if (body == null) {
			body = "";
		}
		ContentType contentType = null;
		try {
			// A body counts as HTML when it contains "<br" or "<a" anywhere: "see <a href=x>" is
			// HTML, while "a < b" is plain.
			if (body.contains("<br") || body.contains("<a")) {
				contentType = new ContentType("text/html");
			} else {
				contentType = new ContentType("text/plain");
			}
		} catch (ParseException e) {}
		return contentType;
	}
	
	public static String stripHTML(String html) {
		if (StringUtils.isBlank(html)) return html;
		// for html cleaner to work
		html = html.replace("</br>", "<br/>");
		
		CleanerProperties props = new CleanerProperties();
		props.setOmitDoctypeDeclaration(true);
		props.setOmitXmlDeclaration(true);
		try {
			TagNode tagNode = new HtmlCleaner(props).clean(html);
			tagNode.setAttribute("xmlns", "http://www.w3.org/1999/xhtml");
			
			for (TagNode node : tagNode.getElementsByName("a", true)) {
				String href = node.getAttributeByName("href");
				// The link target is appended after the link text, so <a href="u">here</a> comes
				// out as "here ( u )".
				node.addChild(new ContentNode(" ( " + href +" )"));
			}
			
			for (TagNode node : tagNode.getElementsByName("br", true)) {
				// Each br becomes a newline so line breaks survive getText, which returns only
				// text content.
				node.removeAllChildren();
				node.addChild(new ContentNode("\n"));
			}
			
			return tagNode.getText().toString();
		} catch (Exception ex) {
			// On any failure, including deep recursion in the cleaner, the error is logged and the
			// original HTML is returned unchanged.
			Logga.Crash(ex);
			return html;
		} catch (StackOverflowError soe) {
			Logga.Crash(soe);
			return html;
		}
	}
	
	private static String makeHtml(String plain) {
		if (StringUtils.isBlank(plain)) {
			return plain;
		} 
		// Carriage returns are dropped first, then each newline becomes <br/>, so "a\r\nb" turns
		// into "a<br/>b".
		return plain.replaceAll("\r", "").replaceAll("\n", "<br/>");
	}
	
	private String strippedPlain;
	private String fullPlain;
	private String strippedHtml;
	private String fullHtml;
	
	public MessageBody(String body) {
		if (determineContentType(body).getSubType().equals("html")) {
			fullHtml = body;
		} else {
			fullPlain = body;
		}
	}
	
	public MessageBody(String strippedPlain, String fullPlain, String strippedHtml, String fullHtml) {
		this.strippedPlain = strippedPlain;
		this.fullPlain = fullPlain;
		this.strippedHtml = strippedHtml;
		this.fullHtml = fullHtml;
	}
	
	public String getStrippedHtml() {
		return getStrippedHtml(false);
	}
	public String getFullHtml() {
		return getFullHtml(false);
	}
	
	public String getStrippedHtml(boolean makeItIfNeeded) {
		if (makeItIfNeeded) {
			// Stored HTML is preferred, stripped before full, and only then HTML built from plain
			// text; the candidates reach Util.coalesceString in that order.
			return Util.coalesceString(
				setEncodingToUTF8(strippedHtml), 
				setEncodingToUTF8(fullHtml),
				makeHtml(strippedPlain),
				makeHtml(fullPlain));
		}
		else {
			return Util.coalesceString(
				setEncodingToUTF8(strippedHtml), 
				setEncodingToUTF8(fullHtml)
				);
		}
	}
	
	public String getFullHtml(boolean makeItIfNeeded) {
		if (makeItIfNeeded) {
			return Util.coalesceString(
					setEncodingToUTF8(fullHtml),
					setEncodingToUTF8(strippedHtml),
					makeHtml(fullPlain),
					makeHtml(strippedPlain));
	    }
	    else {
			return Util.coalesceString(
					setEncodingToUTF8(fullHtml),
					setEncodingToUTF8(strippedHtml));		    	
	    }
	}
	
	public String getStrippedPlain() {
		// The non-building HTML getter is used, so the HTML fallback comes only from stored HTML,
		// never from plain text converted and stripped back.
		return Util.coalesceString(
				strippedPlain,
				fullPlain,
				stripHTML(getStrippedHtml())); // not makeItIfNeeded
	}
	public String getFullPlain() {
		return Util.coalesceString(
				fullPlain,
				strippedPlain,
				stripHTML(getFullHtml())); // not makeItIfNeeded
	}
	
	private static String setEncodingToUTF8(String html) {
		return html == null ? null : html.replace("iso-8859-1", "utf-8").replace("ISO-8859-1", "UTF-8");
	}
	
	public void set(Message m) {
		if (m instanceof Mail) {
			Mail mail = (Mail) m;
			// A Mail gets the stripped forms, plain as its body and HTML in its own column; any
			// other Message gets only the full plain text.
			mail.setBody(getStrippedPlain());
			mail.setBodyStrippedHtml(getStrippedHtml());
			// full html and full plain are not set here
		}
		else {
			m.setBody(getFullPlain());
		}
	}

	public boolean hasHTML() {
		return getFullHtml() != null;
	}
}
