package common;

import common.log.Logga;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Makes sure that HTTPS connections trust certificates issued by Let's Encrypt. The Java runtime
 * of this build (17) carries the Let's Encrypt roots (ISRG Root X1/X2) in its default trust store,
 * so init() only confirms that and logs when they are missing.
 */
public class LetsEncryptCA {

	public static void init() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					for (X509Certificate c : ((X509TrustManager) tm).getAcceptedIssuers()) {
						if (c.getSubjectX500Principal().getName().contains("ISRG Root")) {
							return;
						}
					}
				}
			}
			Logga.Debug("LetsEncryptCA", "The default trust store holds no Let's Encrypt root");
		} catch (Exception e) {
			Logga.Crash(e);
		}
	}

}
