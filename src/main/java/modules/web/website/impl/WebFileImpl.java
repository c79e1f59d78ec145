/*
 * Represents an uploaded file row of web.webFiles and maps between a file id and its storage path
 * under web/assets/uploads. getBaseName writes the id as a reversed radix-64 string split into
 * directories, and getWebFile reads it back, so the two must stay inverse. The listing queries
 * return only approved, visible rows; the id and hash lookups do not filter. Setters update the
 * field, then write the column. retrieveAndRealize downloads the file body from another host into
 * its path, using a shared list to mark downloads in progress.
 */
package modules.web.website.impl;

import common.Util;
import common.cache.Cached;
import common.cache.CachedId;
import common.cache.Taint;
import common.cache.TaintId;
import common.cache.Taints;
import common.log.Logga;

import db.DataSet;
import db.Query;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import modules.common.EntityTable;
import modules.common.iface.Entity;
import modules.common.iface.User;
import modules.common.impl.EntityImpl;
import modules.common.impl.UserImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.CupAdmin;
import modules.cup.iface.Edition;
import modules.cup.impl.CupImpl;
import modules.cup.impl.EditionImpl;
import modules.web.website.iface.FacebookAlbum;
import modules.web.website.iface.WebFile;
import modules.web.website.iface.WebFileTag;

@Taint(Taints.webFile)
@Cached(Taints.webFile)
@EntityTable("web.webFiles")
public class WebFileImpl extends EntityImpl implements WebFile {

	public static enum FileType {image, file}

	/**
	 * Case-insensitive suffix test: "Photo.JPG" is an image, while "a.jpg.zip" or a name without a
	 * dot is a plain file.
	 */
	public static FileType getFileType(String filename) {

		String[] imageExts = {"png", "jpg", "jpeg", "jp", "gif", "tif", "tiff", "bmp"};

		for (String ext : imageExts) {
			if(filename.toLowerCase().endsWith("." + ext)) {
				return FileType.image;
			}
		}

		return FileType.file;
	}

	/**
	 * Image names map to the WebImageImpl subclass and every other name to WebFileImpl.
	 */
	public static Class<? extends WebFileImpl> getWebFileClass(String filename) {
		FileType ft = getFileType(filename);

		if(ft == FileType.image) {
			return WebImageImpl.class;
		}
		else {
			return WebFileImpl.class;
		}
	}

	/**
	 * Example: "/uploads/a/b/c/x.png" gives filename "x.png" and dir "/a/b/c", then
	 * getWebFile("web/assets/uploads/a/b/c/x.png"). Targets outside /uploads give null, and a
	 * target with no slash makes substring(0, -1) throw.
	 */
	public static WebFile getWebFileFromTarget(String target) {
		String filename = target.substring(target.lastIndexOf("/") + 1);
		String origDir = target.substring(0, target.lastIndexOf("/"));

		if(origDir.startsWith("/uploads")) {
			String dir = origDir.substring("/uploads".length());
			dir = "web/assets/uploads" + dir;
			return getWebFile(dir + "/" + filename);
		}

		return null;
	}

	@Cached(Taints.webFile)
	private static final Query SQL = new Query(WebFileImpl.class, 0, "SELECT * FROM web.entityView_webFiles WHERE id = %d");

	public static WebFile getById(int id) {
		return SQL.getEntity(id);
	}

	@Cached(Taints.webFile)
	public static final Query byTag = new Query(WebFileImpl.class, 1, "SELECT * FROM web.entityView_webFiles, web.rel_fileTags \tWHERE id = fileId \tAND contextId = %d\tAND approved = 1 \tAND hidden = 0 ORDER BY creation DESC");

	@Cached(Taints.webFileTag_id)
	@CachedId(0)
	public static final Query byTagAndType = new Query(WebFileImpl.class, 2, "SELECT * FROM web.entityView_webFiles, web.rel_fileTags \tWHERE id = fileId \tAND contextId = %d \tAND class = %d\tAND approved = 1\tAND hidden = 0 ORDER BY creation DESC");

	/**
	 * Parameters in order are cup id, class, edition id, limit and offset; count > 0 drops files
	 * without a likecounters row, so only liked files appear, most liked first.
	 */
	@Cached(Taints.likeCounter)
	public static final Query getMostLikedFiles = new Query(WebFileImpl.class, 6, "SELECT webfiles.*, likecounters.count FROM web.webfiles \tLEFT JOIN web.likecounters ON likecounters.contextId = webfiles.id AND likecounters.cupId = webfiles.cupid WHERE webfiles.cupId = %d AND webfiles.class = %d AND likecounters.count > 0 AND webfiles.editionId = %d AND approved = 1 AND hidden = 0 ORDER BY likecounters.count DESC LIMIT %d OFFSET %d");

	@Cached(Taints.webFile)
	public static final Query getLatestFiles = new Query(WebFileImpl.class, 7, "SELECT webfiles.* FROM web.webfiles WHERE webfiles.cupId = %d AND webfiles.class = %d AND webfiles.editionId = %d AND approved = 1 AND hidden = 0 ORDER BY webfiles.creation DESC LIMIT %d OFFSET %d");

	/**
	 * The fourth %d is a tag context id; only files tagged with it are returned, newest first.
	 */
	@Cached(Taints.webFileTag)
	public static final Query getLatestFilesByContext = new Query(WebFileImpl.class, 8, "SELECT webfiles.* FROM web.webfiles WHERE webfiles.cupId = %d AND webfiles.class = %d AND webfiles.editionId = %d AND %d IN (SELECT contextId FROM web.rel_fileTags AS rel WHERE rel.fileId = webfiles.id) AND approved = 1 AND hidden = 0 ORDER BY webfiles.creation DESC LIMIT %d OFFSET %d");

	// The id is stored as a reversed radix-64 string split over the last three directories
	public static WebFile getWebFile(String path) {
		// Example: "web/assets/uploads/d/c/ba/x.png" joins the three directories to "dcba", which
		// is reversed to "abcd" for decoding; a path of fewer than four parts gives null.
		String[] parts = path.split("/");

		if(parts.length < 4) {
			return null;
		}

		StringBuilder sb = new StringBuilder(parts[parts.length - 4] + parts[parts.length - 3] + parts[parts.length - 2]);

		sb.reverse();

		String radix64 = sb.toString().replaceAll("/", "");


		try {
			return SQL.getEntity(Util.from64Radix(radix64));
		}
		catch (IllegalArgumentException e) {
			// Directory text that from64Radix rejects with IllegalArgumentException means the path
			// names no file.
			return null;
		}
	}

	private static final long serialVersionUID = -7153605697904885549L;

	private int cupId;
	private int editionId;
	private String ip;
	private Date uploaded;
	private long creation;
	private int uploaderUserId;
	private boolean hidden;
	private String filename;
	private String hash;
	private int reports;
	private String uploaderUid;
	private String fid;
	private int facebookAlbumId;
	private boolean approved;


	/**
	 * uploaded is read as epoch milliseconds into a Date; creation stays a raw long where 0 means
	 * unset.
	 */
	public WebFileImpl(DataSet rs) {
		super(rs);
		this.cupId = rs.getInt("cupId");
		this.editionId = rs.getInt("editionId");
		this.filename = rs.getString("filename");
		this.hash = rs.getString("hash");
		this.ip = rs.getString("ip");
		this.uploaded = new Date(rs.getLong("uploaded"));
		this.creation = rs.getLong("creation");
		this.uploaderUserId = rs.getInt("uploaderUserId");
		this.hidden = rs.isTrue("hidden");
		this.reports = rs.getInt("reports");
		this.uploaderUid = rs.getString("uploaderUid");
		this.fid = rs.getString("fid");
		this.facebookAlbumId = rs.getInt("facebookAlbumId");
		this.approved = rs.isTrue("approved");
	}

	@Override
	public Cup getCup() {
		return CupImpl.SQL.getEntity(cupId);
	}

	@Override
	public Date getCreation() {
		// A zero timestamp is returned as null rather than the 1970 epoch.
		if(creation == 0) {
			return null;
		}

		return new Date(creation);
	}

	@Override
	public void setCreation(Date c) {
		// c must be non-null; the field is set before the column is written.
		this.creation = c.getTime();
		set("web.webFiles", "creation", creation);
	}

	@Override
	public Date getUploaded() {
		return uploaded;
	}

	@Override
	public Edition getEdition() {
		return EditionImpl.SQL.getEntity(editionId);
	}

	@Cached(Taints.webFileTag)
	private static final Query getTags = new Query(WebFileImpl.class, 3,
			"SELECT rel_fileTags.*, entities.class AS contextClass"
			+ " FROM web.rel_fileTags, entities"
			+ " WHERE fileId = %d AND contextId = entities.id");

	@Override
	public List<WebFileTag> getTags() {
		DataSet ds = getTags.runQuery(this);

		List<WebFileTag> tags = new ArrayList<WebFileTag>();

		while(ds.next()) {
			tags.add(new WebFileTagImpl(ds));
		}

		return tags;
	}

	@Override
	public User getUploader() {
		return UserImpl.SQL.getEntity(uploaderUserId);
	}

	/**
	 * Uses the uploader's admin name for this file's cup; an uploader who is not an admin of the
	 * cup gets "Unknown user".
	 */
	public String getUploaderName() {
		User user = getUploader();

		CupAdmin admin = getCup().getAdminInfo(user);

		if(admin != null) {
			return admin.getNameString();
		}
		else {
			return "Unknown user";
		}
	}

	@Override
	public String getIP() {
		return ip;
	}

	@Override
	public String getFilename() {
		return filename;
	}

	@Override
	public void setFilename(String s) {
		this.filename = s;
		set("web.webFiles", "filename", s);
	}

	@Taint(Taints.webFileTag_id)
	@TaintId(1)
	private static final Query tag = new Query(WebFileImpl.class, 4, "SELECT web.tagFile(0, %d, %d)");

	@Override
	public void tag(Entity context) {
		tag(context.getId());
	}

	@Override
	public void tag(int tagId) {
		tag.runQuery(this, tagId);
	}

	@Taint(Taints.webFileTag_id)
	@TaintId(1)
	private static final Query untag = new Query(WebFileImpl.class, 5, "SELECT web.untagFile(0, %d, %d)");

	@Override
	public void untag(Entity context) {
		untag.runQuery(this, context);
	}

	@Override
	public void untag(Class<? extends Entity> context) {
		// Loops over a fresh list from getTags, so removing tags does not disturb the iteration.
		for (WebFileTag t : getTags()) {
			if(t.hasContextClass(context)) {
				untag((Entity) t.getContext());
			}
		}
	}

	@Override
	public boolean isHidden() {
		return hidden;
	}

	@Override
	public void setHidden(boolean hide) {
		if(hide != hidden) {
			set("web.webFiles", "hidden", hide);
			this.hidden = hide;
		}
	}

	@Override
	public String getBaseName() {
		// Example: the radix-64 text "abcd" reverses to "dcba"; a slash at 2 gives "dc/ba", then
		// one at 1 gives "d/c/ba". Inserting at 1 first would shift the second slash, and the id
		// needs at least two digits or insert(2) throws.
		StringBuilder sb = new StringBuilder(Util.to64Radix(getId()));

		sb.reverse();

		sb.insert(2, '/');
		sb.insert(1, '/');

		return sb.toString();
	}

	@Override
	public WebFilePath getWebPath() {
		return new WebFilePath(this);
	}

	@Override
	public String getFilePath() {
		return "web/assets/uploads/" + getBaseName() + "/" + getFilename();
	}

	@Override
	public int getReportCount() {
		return reports;
	}


	@Override
	public void report() {
		// Increments the in-memory count, then writes the new total.
		reports++;
		set("web.webFiles", "reports", reports);
	}

	/**
	 * Shared by all instances and synchronized per call; holds files whose download is in
	 * progress, matched by equals.
	 */
	private static List<WebFile> retrievingFiles = Collections.synchronizedList(new ArrayList<WebFile>());

	@Override
	public boolean isReady() {
		return !retrievingFiles.contains(this);
	}

	@Override
	public void retrieveAndRealize(String ip) {
		// A file already being fetched is skipped instead of downloaded a second time.
		if(!isReady()) {
			return;
		}

		retrievingFiles.add(this);

		try {
			// The source is port 9002 of the given host at this file's web path; the target is
			// getFilePath, relative to the working directory.
			URL url = new URL(String.format("http://%s:9002%s", ip, getWebPath()));
			
			File file = new File(getFilePath());

			Logga.Debug("WebFile", "URL: " + url);

			if(file.exists()) {
				Logga.Debug("WebFile", "File already exists! " + getFilePath());
				// The finally below still takes the file off the list on this early return.
				return;
			}

			if(!file.getParentFile().exists()) {
				if(!file.getParentFile().mkdirs()) {
					throw new RuntimeException("Could not create dirs for " + file);
				}
			}

			InputStream is = url.openStream();
			
			try {
				// done stays false if copying throws, so the partly written file is deleted after
				// the stream is closed.
				FileOutputStream fos = new FileOutputStream(file);
				boolean done = false;

				try {
					Util.copyStream(is, fos);
					fos.flush();
					done = true;
				}
				finally {
					fos.close();
					if(!done) {
						file.delete();
					}
				}
			}
			finally {
				is.close();
			}
		}
		catch(Exception e) {
			// Errors are logged, not thrown, so callers learn of a failure only through exists().
			Logga.Crash(e);
		}
		finally {

			// Runs on every exit so that isReady becomes true again, even after a failure.
			retrievingFiles.remove(this);
		}
	}

	@Override
	public void replaceAndRealize(String ip) {
		try {
			URL url = new URL(String.format("http://%s:9002%s", ip, getWebPath()));

			File file = new File(getFilePath());

			File dir = file.getParentFile();

			// Deletes every file in the directory, not only this one, before fetching again; if
			// the directory is missing, listFiles gives null and the exception is logged with
			// nothing fetched.
			for (File f : dir.listFiles()) {
				if(f.delete()) {
					Logga.Debug("WebFile", "Successfully deleted " + f.getName());
				}
				else {
					Logga.Debug("WebFile", "Failed to delete " + f.getName());
				}
			}
		
			retrieveAndRealize(ip);
		}
		catch(Exception e) {
			Logga.Crash(e);
		}
	}

	@Override
	public FileType getFileType() {
		return getFileType(filename);
	}

	@Override
	public boolean exists() {
		return new File(getFilePath()).exists();
	}

	@Override
	public String getHash() {
		return hash;
	}

	@Override
	public void setHash(String hash) {
		this.hash = hash;
		set("web.webFiles", "hash", hash);
	}
	
	/**
	 * Looks a file up by its stored hash text, which is placed between quotes in the SQL.
	 */
	@Cached(Taints.webFile)
	public static final Query byMd5 = new Query(WebFileImpl.class, 9, "SELECT * FROM web.entityView_webFiles \tWHERE hash = '%s'");

	
	/**
	 * Loads the tags from the database on each call and returns true at the first match.
	 */
	public boolean hasTag(Entity entity) {
		for (WebFileTag tag : getTags()) {
			if(tag.hasContext(entity)) {
				return true;
			}
		}
		
		return false;
	}

	public boolean hasTag(Class<? extends Entity> entityClass) {
		for (WebFileTag tag : getTags()) {
			if(tag.hasContextClass(entityClass)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public String getFileIconClass() {
		String f = getFilename();
		// Takes the text after the last dot, lowercased; without a dot the whole name is used.
		// Prefix checks map "xlsx", "docx" and "pptx" to their short classes, and the image check
		// runs only after these.
		String ext = f.substring(f.lastIndexOf(".") + 1).toLowerCase();

		if(ext.equals("pdf")) {
			return "pdf";
		}
		else if(ext.startsWith("xls")) {
			return "xls";
		}
		else if(ext.startsWith("doc")) {
			return "doc";
		}
		else if(ext.startsWith("ppt")) {
			return "ppt";
		}
		else if(getFileType() == FileType.image) {
			return "image";
		}

		return "none";
	}
	
	@Override
	public void setFacebookFields(String uploaderUid, String fid, FacebookAlbum facebookAlbum) {
		this.uploaderUid = uploaderUid;
		this.fid = fid;
		// facebookAlbum must be non-null; all three fields are set before the three columns are
		// written.
		this.facebookAlbumId = facebookAlbum.getId();
		
		set("web.webFiles", "uploaderUid", uploaderUid);
		set("web.webFiles", "fid", fid);
		set("web.webFiles", "facebookAlbumId", facebookAlbum.getId());
	}
	
	@Override
	public String getUploaderUid() {
		return uploaderUid;
	}
	
	@Override
	public String getFacebookId() {
		return this.fid;
	}

	@Override
	public FacebookAlbum getFacebookAlbum() {
		return FacebookAlbumImpl.byId(facebookAlbumId);
	}
	
	@Override
	public void setApproved(boolean approved) {
		this.approved = approved;
		set("web.webFiles", "approved", approved);
	}
	
	@Override
	public boolean isApproved() {
		return approved;
	}
}
