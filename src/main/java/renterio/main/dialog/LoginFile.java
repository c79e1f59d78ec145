/*
 * Stores a username and password in the file ".logindata" in the working directory and later hands
 * them back to a caller-supplied action, binding the stored data to a network adapter address of
 * the machine. save encrypts both strings with the shared DES helper and records the address from
 * getHDSerial beside them. ifExists reads the record back, first rewriting an older
 * LoginDialog.LoginData record through save. It decrypts only when the recorded address equals one
 * that getMacs reports now.
 */
package renterio.main.dialog;

import common.Util;
import common.log.Logga;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.postgresql.util.Base64;

import renterio.util.GUI;

public class LoginFile {
	
	/**
	 * Keyed once at class load from getHDSerial; ifExists decrypts current records with a key
	 * built from the matching address instead.
	 */
	private static EncryptUtil eu = new EncryptUtil();

	private static File loginFile = new File(".logindata");

	/**
	 * Replaces the whole file with one serialized LoginData; an IOException is only logged, so
	 * callers cannot tell whether the write succeeded.
	 */
	public static void save(String username, String password) {
		try {
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(loginFile));
			LoginData ld = new LoginData();
			ld.username = eu.encrypt(username);
			ld.password = eu.encrypt(password);
			ld.hd = getHDSerial();
			oos.writeObject(ld);
			oos.flush();
			oos.close();
		} catch(IOException ioe) {
			Logga.Crash(ioe);
		}
	}
	
	public interface Action2<T, S> {
		public boolean run(T t, S s);
	}

	public static boolean exists() {
		return loginFile.exists();
	}
	/**
	 * Returns false when the file is missing, when any step throws (logged through Logga.Crash),
	 * or when no address matches; otherwise it returns the action's result. Since ran holds that
	 * result, a false from the action also leads to the crash log entry below.
	 */
	public static boolean ifExists(Action2<String, String> action) {
		boolean ran = false;
		try {
			if (exists()) {
				Logga.Debug("LoginFile", "Loginfile exists");
				ObjectInputStream ois = new ObjectInputStream(new FileInputStream(loginFile));
				Object o = ois.readObject();
				// The older record is decrypted with the shared key, saved again in this class's
				// format and read back; the first stream is closed before save reopens the file
				// for writing.
				if (o instanceof LoginDialog.LoginData) {
					// Convert to new encryption.
					ois.close();
					LoginDialog.LoginData ld = (LoginDialog.LoginData) o; 
					save(eu.decrypt(ld.username), eu.decrypt(ld.password));
					ois = new ObjectInputStream(new FileInputStream(loginFile));
					o = ois.readObject();
				}
				ois.close();
				LoginData ld = (LoginData)o;
				List<String> macs = getMacs();
				// The recorded hd only has to equal one of the current addresses, in any position
				// of the list.
				for(String mac : macs) {
					Logga.Debug("LoginFile", String.format("LoginData hd: %s , getHDSerial(): %s , equal? %s",
							ld.hd, mac, ld.hd.equals(mac) + ""));					
					if(ld.hd.equals(mac)) {
						String username = EncryptUtil.decrypt(ld.username, mac);
						String password = EncryptUtil.decrypt(ld.password, mac);
						ran = action.run(username, password);
						break;
					}
				}
				if(!ran) {
					Logga.Crash(new RuntimeException(String.format("hdSerial in LoginFile did not match any macs. in file: %s , macs: %s ", ld.hd, macs)));
				}
				return ran;
			} else {
				Logga.Debug("LoginFile", "Loginfile does not exist");
			}
		} catch(Exception e) {
			Logga.Crash(e);
		}
		return ran;
	}

	public static void deleteOnExit() {
		loginFile.deleteOnExit();
	}

	private static String getHDSerial() throws IOException {
		return Util.first(getMacs()); 
	}
	
	/**
	 * On Windows, keeps the last 17 characters of each "ipconfig /all" line that ends in six
	 * two-character groups joined by hyphens, e.g. "Physical Address . . : 00-1A-2B-3C-4D-5E"
	 * yields "00-1A-2B-3C-4D-5E". Elsewhere, or when nothing matches, the list holds only
	 * "HDSerial", so it is never empty.
	 */
	private static List<String> getMacs() throws IOException {
		List<String> list = new ArrayList<>();
		if (GUI.isWindows()) {
			BufferedReader br = new BufferedReader(new InputStreamReader(Runtime.getRuntime().exec("ipconfig /all").getInputStream()));
			String line;
			while((line = br.readLine()) != null) {
				if(line.matches(".*..-..-..-..-..-..")) {
					String mac = line.substring(line.length()-17);
					list.add(mac);
				}
			}
		}
		
		if(list.isEmpty())
			list.add("HDSerial");
		
		return list;
	}

	private static class LoginData implements Serializable {
		public String username, password;
		public String hd;
	}

	/**
	 * Ciphertext travels as Base64 text. DESKeySpec reads only the first 8 bytes of the key string
	 * and rejects fewer, so addresses sharing their first 8 characters give the same key;
	 * "HDSerial" is exactly 8 bytes.
	 */
	private static class EncryptUtil {

		private Cipher encrypt;
		private Cipher decrypt;

		/**
		 * On a setup failure the exception is only printed and the cipher fields stay null, so
		 * later encrypt or decrypt calls fail inside their try and return "".
		 */
		public EncryptUtil(String password) {
			try {
				DESKeySpec spec = new DESKeySpec(password.getBytes());
				SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
				SecretKey key = keyFactory.generateSecret(spec);
				encrypt = Cipher.getInstance("DES");
				encrypt.init(Cipher.ENCRYPT_MODE, key);
				decrypt = Cipher.getInstance("DES");
				decrypt.init(Cipher.DECRYPT_MODE, key);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (InvalidKeySpecException e) {
				e.printStackTrace();
			}
		}
		
		public EncryptUtil() {
			try {
				String password = LoginFile.getHDSerial();
				DESKeySpec spec = new DESKeySpec(password.getBytes());
				SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
				SecretKey key = keyFactory.generateSecret(spec);
				encrypt = Cipher.getInstance("DES");
				encrypt.init(Cipher.ENCRYPT_MODE, key);
				decrypt = Cipher.getInstance("DES");
				decrypt.init(Cipher.DECRYPT_MODE, key);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InvalidKeySpecException e) {
				e.printStackTrace();
			}
		}


		private String encrypt(String string) {
			try {
				String result = Base64.encodeBytes(encrypt.doFinal(string.getBytes()));
				return result;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}

		private String decrypt(String string) {
			try {
				return new String(decrypt.doFinal(Base64.decode(string)));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}

		
		/**
		 * Builds a fresh helper keyed by the given string for this one call, which is how ifExists
		 * decrypts with the matched address.
		 */
		private static String decrypt(String string, String key) {
			EncryptUtil eu = new EncryptUtil(key);
			try {
				return new String(
						eu.decrypt.doFinal(Base64.decode(string)));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}
	}
}
