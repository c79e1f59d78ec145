/*
 * Declares an uploaded file entity with its cup and edition, creation and upload metadata,
 * filename and hash, and tags that link it to other entities. It also tracks visibility, approval
 * and report state, and Facebook origin fields. It exposes where the file lives on disk and on the
 * web, and it can be filled by fetching from a URL or by replacing it from a local path.
 */
package modules.web.website.iface;

import java.util.Date;
import java.util.List;

import modules.common.iface.Entity;
import modules.common.iface.User;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.web.website.impl.WebFileImpl;
import modules.web.website.impl.WebFilePath;

@SuppressWarnings("unused")
public interface WebFile extends Entity {
	/**
	 * A relative path with no leading slash, so the directory it names depends on the working
	 * directory of the running process.
	 */
	String FilesystemRoot = "web/assets/uploads";
	/**
	 * An absolute URL path prefix, unlike the relative FilesystemRoot above.
	 */
	String WebRoot = "/uploads";
	
	Cup getCup();
	Edition getEdition();
	
	Date getCreation();
	void setCreation(Date creation);
	Date getUploaded();
	User getUploader();
	String getIP();
	
	String getFilename();
	void setFilename(String filename);
	String getHash();
	void setHash(String hash);
	List<WebFileTag> getTags();
	/**
	 * Tags can be added by entity or by raw context id. Tags can be removed by a single entity or
	 * by a whole entity class.
	 */
	void tag(Entity context);
	void tag(int contextId);
	void untag(Entity context);
	void untag(Class<? extends Entity> context);
	
	String getBaseName();
	WebFilePath getWebPath();
	String getFilePath();
	boolean isHidden();
	void setHidden(boolean hidden);
	boolean isApproved();
	int getReportCount();
	void report();
	
	boolean isReady();
	/**
	 * Both realize calls take a source, either a URL to fetch or a local file path to copy from,
	 * while isReady reports the outcome.
	 */
	void retrieveAndRealize(String url);
	void replaceAndRealize(String localFilePath);
	
	WebFileImpl.FileType getFileType();
	boolean exists();
	String getFileIconClass();
	
	void setFacebookFields(String facebookPostId, String facebookImageUrl, FacebookAlbum facebookAlbum);
	void setApproved(boolean approved);
	
	String getUploaderUid();
	String getFacebookId();
	FacebookAlbum getFacebookAlbum();
}
