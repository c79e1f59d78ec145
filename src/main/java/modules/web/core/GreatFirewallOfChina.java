/*
 * Rewrites page HTML for visitors who cannot reach certain external hosts: library URLs are
 * pointed at a mirror, and lines naming other hosts are blanked.
 */
package modules.web.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GreatFirewallOfChina {

	public static String filter(String content) {
		/*
		 * Redirects Google API resources to a mirror and strips lines
		 * that reference blocked services.
		 */
		content = content
				.replaceAll("(ajax.googleapis.*?)\"", "static.mirror.example/googleapis/$1\"");

		// Each font URL up to its closing quote becomes a flat mirror file name: "?" and "+"
		// become "_", ":" is removed and ".css" is appended, so "css?a+b:4" becomes
		// "css_a_b4.css".
		Pattern fontsPattern = Pattern.compile("//(fonts.googleapis.*?)\"");
		Matcher m = fontsPattern.matcher(content);
		while (m.find()) {
			String url = m.group(1);
			url = "//static.mirror.example/googleapis/" + url.replace("?", "_").replace("+", "_").replace(":", "") + ".css\"";
			content = m.replaceFirst(Matcher.quoteReplacement(url));
			m.reset(content);
		}
		
		// In multiline mode, each whole line containing one of these hosts becomes empty while its
		// line break stays.
		content = content.replaceAll("(?m)^.*maps.google.com.*$", "");
		content = content.replaceAll("(?m)^.*www.google.com.*$", "");
		content = content.replaceAll("(?m)^.*google-analytics.com.*$", "");
		content = content.replaceAll("(?m)^.*connect.facebook.net.*$", "");

		return content;
	}
}
