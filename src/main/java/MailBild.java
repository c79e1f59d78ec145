/*
 * Reads the file mailbild through a JavaMail quoted-printable decoding stream and prints the
 * decoded text, so =XX escapes and soft line breaks become plain characters.
 */
import common.Util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

import org.apache.commons.codec.DecoderException;

public class MailBild {
    public static void main(String[] args) throws IOException, DecoderException, MessagingException {
        FileInputStream fis = new FileInputStream("mailbild");
        InputStream is = MimeUtility.decode(fis, "quoted-printable");
        String s = Util.readStream(is);
        System.out.println(s);
    }
}
