/*
 * Prints the MIME type that the JDK's built-in file name map gives for names ending in .jpeg and
 * .jpg; the lookup goes by extension and yields null for an unknown one.
 */
import java.net.FileNameMap;
import java.net.URLConnection;

public class TTest {
    public static void main(String[] args) {
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        String mimeType = fileNameMap.getContentTypeFor("alert.jpeg");
        System.out.println("mimeType=" + mimeType);
        mimeType = fileNameMap.getContentTypeFor("alert.jpg");
        System.out.println("mimeType=" + mimeType);
        mimeType = fileNameMap
                .getContentTypeFor("alert.jpeg");
        System.out.println("mimeType=" + mimeType);
    }
}
