/*
 * Prints one string after two opposite charset round trips: encoded as UTF-8 and read as
 * ISO-8859-1, then encoded as ISO-8859-1 and read as UTF-8.
 */
import java.io.UnsupportedEncodingException;

public class Arraytest {
    public static void main(String[] args) throws UnsupportedEncodingException {
        String a = "\u00c3\u0096jebyn \u00c3\u0096hns Industriomr\u00c3\u00a5de";

        System.out.println(new String(a.getBytes("UTF-8"), "ISO-8859-1"));
        System.out.println(new String(a.getBytes("ISO-8859-1"), "UTF-8"));
    }
}
