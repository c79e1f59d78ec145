/*
 * Connects to an SFTP server with a PuTTY private key and downloads every entry of the remote
 * Outbound folder into the local nets folder. It does this only when the root filesystem has more
 * than 10 MB usable.
 */
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.sftp.RemoteResourceInfo;
import net.schmizz.sshj.sftp.SFTPClient;
import net.schmizz.sshj.userauth.keyprovider.KeyProvider;
import net.schmizz.sshj.userauth.keyprovider.PuTTYKeyFile;
import net.schmizz.sshj.userauth.password.PasswordFinder;
import net.schmizz.sshj.userauth.password.Resource;
import net.schmizz.sshj.xfer.FileSystemFile;

public class ScpTest {

    static {
        // Runs once on class load: sets the JCE isRestricted flag to false by reflection, and any
        // exception, such as a missing field, is silently ignored.
        try {
            Field field = Class.forName("javax.crypto.JceSecurity").getDeclaredField("isRestricted");
            field.setAccessible(true);
            field.set(null, java.lang.Boolean.FALSE);
        }
        catch (Exception ex) {}
    }

    public static void main(String[] args) throws IOException {
        // Divides the byte count twice by 1024 with integer division, e.g. 15,728,640 bytes gives
        // 15.
        long freeMBs = new File("/").getUsableSpace() / 1024 / 1024;
        if (freeMBs > 10) {

            String key = "C:\\Users\\user\\Dropbox\\Företag\\projekt\\Nets\\nycklar\\User-rsa.ppk";

            SSHClient c = new SSHClient();
            // The server's host key must match this fingerprint, or the connection is rejected.
            c.addHostKeyVerifier("03:33:65:d0:b9:75:9c:a0:09:47:2a:c2:31:d3:58:08");

            c.connect("203.0.113.20");



            PuTTYKeyFile keyfile = new PuTTYKeyFile();
            // The finder returns a fixed passphrase and refuses retries, so a wrong passphrase
            // fails at once.
            keyfile.init(new File(key), new PasswordFinder() {
                @Override
                public boolean shouldRetry(Resource<?> resource) {
                    return false;
                }
                @Override
                public char[] reqPassword(Resource<?> resource) {
                    return "KEY_PASSPHRASE".toCharArray();
                }
            });

            c.authPublickey("USERNAME", new KeyProvider[] {keyfile});

            SFTPClient ftp = c.newSFTPClient();

            for (RemoteResourceInfo file : ftp.ls("Outbound")) {
                System.out.println(file.getPath());
                ftp.get(file.getPath(), new FileSystemFile("nets/" + file.getName()));
            }

            c.disconnect();
        }
    }
}
