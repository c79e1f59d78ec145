/*
 * Replaces each URL-like substring in an HTML text with the literal SHORTLINK and prints the
 * result for a sample snippet.
 */
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class REGEXPTEST {
    /**
     * A match is one of the listed schemes, a colon, one or more // or backslashes, then a run of
     * allowed characters; quotes, spaces and angle brackets end it, so in the sample only the href
     * value is replaced.
     */
    private static Pattern simpleLinkPattern = Pattern.compile("((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+\\-,=\\\\\\.&]*)");

    static String shortenUrls(String html) {
        Matcher m = simpleLinkPattern.matcher(html);
        StringBuffer sb = new StringBuffer();
        while(m.find()) {
            String url = m.group(1).trim();
            m.appendReplacement(sb, Matcher.quoteReplacement("SHORTLINK"));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public static void main(String[] args) {
        System.out.println(shortenUrls("dommerrommet for morgendagen.<br/>Dere finner den også her:  <a href=\"http://tournament.example/2015,nb/result/refereeMatches/5349426#results\" class=\"external plainTextLink\" target=\"_new\">tournament.example/2015,nb/re...Matches/5349426#results</a> <br/><br/>Kampkort er også skrevet "));
    }
}
