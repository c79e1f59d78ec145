/*
 * A relative, sanitized file path made of an optional base folder and a tail. Every constructor,
 * including those built from versions, cups, sponsors, locations and shop products, chains to one
 * of the two string constructors. These strip disallowed characters and reject "..", leading / or
 * ~, and quotes. getFile derives child paths, and the getters split base plus tail into folder and
 * file name.
 */
package common.ftp;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import modules.common.iface.Location;
import modules.common.iface.Sponsor;
import modules.common.iface.Version;
import modules.cup.iface.Cup;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.shop.ShopProduct;

public final class FilePath implements Serializable {
	private static final long serialVersionUID = -6114080792430133189L;
	
	private final String path;
	private final String base;
	
	/**
	 * Characters outside letters, digits, _, /, . and - are dropped, so "my file's.png" becomes
	 * "myfiles.png". The raw check catches quotes and a leading ~ before they vanish silently. The
	 * sanitized check catches a ".." or leading / that only appears after removal, as " /x"
	 * becoming "/x".
	 */
	public FilePath(String path) throws IOException {
		this.path = path.replace('\\', '/').replaceAll("[^a-zA-Z0-9_/.-]", "");
		this.base = "";
		
		// Validation runs on the argument as given and on the sanitized result.
		validate(path);
		validate(this.path);
	}
	
	public FilePath(String base, String path) throws IOException {
		this.path = path.replace('\\', '/').replaceAll("[^a-zA-Z0-9_/.-]", "");
		// getPath joins base and path with no separator, so callers pass a base ending in /, as
		// getFile does through folderize.
		this.base = base.replace('\\', '/').replaceAll("[^a-zA-Z0-9_/.-]", "");
		
		validate(path);
		validate(base);
		validate(this.path);
		validate(this.base);
	}
	
	private static void validate(String path) throws IOException {
		if (path.contains("..")) throw new IOException("Path cannot contain ..");
		if (path.startsWith("/")) throw new IOException("Path cannot begin with /");
		if (path.startsWith("~")) throw new IOException("Path cannot begin with ~");
		if (path.contains("'") || path.contains("\"") || path.contains("´") || path.contains("`")) throw new IOException("Path cannot contain '\"´`");
	}
	
	public FilePath(Version version) throws IOException {
		this("versions/" + version.getName().get("name") + "/");
	}
	
	public FilePath(Cup cup) throws IOException {
		this("cups/" + cup.getId() + "/");
	}
	
	public FilePath(Cup cup, String extra) throws IOException {
		this("cups/" + cup.getId() + "/" + extra + "/");
	}
	
	public FilePath(Sponsor sponsor) throws IOException {
		this("cups/" + sponsor.getCup().getId() + "/sponsors/" + sponsor.getId() + "/");
	}
	
	public FilePath(Location location) throws IOException {
		// This form has no trailing slash, so getFilename on it returns the location id itself.
		this("cups/" + location.getCup().getId() + "/locations/" + location.getId());
	}
	
	public FilePath(ShopProduct product) throws IOException {
		this(shopProductPath(product));
	}
	
	private static String shopProductPath(ShopProduct product) {
		// Walks two parent forms up from the product's form; the cast throws ClassCastException if
		// that form is not a RegClubForm.
		RegClubForm<?> form = (RegClubForm<?>) product.getForm().getParentForm().getParentForm();
		return "cups/" + form.getEdition().getCup().getId() + "/products/" + product.getId();
	}
	
	public FilePath getFile(String path) throws IOException {
		return new FilePath(folderize(this.path), path);
	}
	
	/**
	 * For folder "hej/" and ./data.xml this gives base "hej/" and tail "data.xml".
	 */
	public FilePath getFile(File file) throws IOException {
		return new FilePath(folderize(path), localize(file));
	}
	
	private static String localize(File f) {
		// new File(".").getAbsolutePath() ends in ".", as in "/srv/app/."; dropping that character
		// leaves the prefix "/srv/app/".
		File base = new File(".");
		String abs = base.getAbsolutePath();
		abs = abs.substring(0, abs.length() - 1);
		// Both sides are lowercased for the prefix test, so the returned path is lowercased too.
		abs = abs.toLowerCase();

		String path = f.getAbsolutePath();
		path = path.toLowerCase();

		// A file outside the working directory keeps its absolute path, which on a Unix-style
		// system starts with / and makes the constructor throw.
		if (path.startsWith(abs)) {
			path = path.substring(abs.length());
		}

		return path;
	}

	private static String folderize(String path) {
		if (path.endsWith("/")) return path;
		return path + "/";
	}
	
	public String getPath() {
		return base + path;
	}
	
	@Override
	public String toString() {
		return "[base: " + base + ", path: " + path + "]";
	}
	
	public boolean hasDirectory() {
		return path.contains("/") || base.contains("/");
	}
	
	/**
	 * Uses the tail only: "cups/5/logo.png" gives "logo.png", and a tail ending in / gives "".
	 */
	public String getFilename() {
		int index = path.lastIndexOf("/");
		if (index > 0) {
			return path.substring(index + 1);
		} else {
			return path;
		}
	}
	
	/**
	 * Uses base and tail together, so base "cups/5/" with tail "img/a.png" gives "cups/5/img".
	 */
	public String getFolder() {
		String fullPath = base + path;
		int index = fullPath.lastIndexOf("/");
		if (index > 0) {
			return fullPath.substring(0, index);
		} else {
			return "";
		}
	}
	
	@Override
	public boolean equals(Object object) {
		if (object instanceof FilePath) {
			FilePath fp = (FilePath) object;
			return fp.base.equals(base) && fp.path.equals(path);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return path.hashCode() + 31 * base.hashCode();
	}

	public String getTail() {
		return path;
	}
	
	public String getUrl() {
		return "http://upload." + Cup.Environment.getCurrent().baseDomain() + "/" + this.getPath();
	}
}
