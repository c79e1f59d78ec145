/*
 * Represents one release version, stored in public.versions. publish writes the version into the
 * sources, builds the jar, stores the jar as a file of this version, and records its MD5 hash and
 * the publish time. A version's files are kept through FileManager under a FilePath built from
 * this version. nextName derives the successor of a version name by incrementing its last
 * dot-separated part.
 */
package modules.common.impl;

import common.ProgressListener;
import common.Util;
import common.ftp.FileData;
import common.ftp.FileDataImpl;
import common.ftp.FileManager;
import common.ftp.FilePath;
import common.name.Name;
import common.name.NameImpl;
import common.update.JavaFileChanger;

import db.DataSet;
import db.Query;

import java.io.File;
import java.io.IOException;
import java.util.List;

import modules.common.EntityTable;
import modules.common.iface.Version;

@EntityTable("public.versions")
public class VersionImpl extends EntityImpl implements Version {
	private static final long serialVersionUID = -5610542748950091467L;
	public static final Query	SQL	= new Query(VersionImpl.class, 0, 
		"SELECT * FROM public.entityView_versions WHERE id = %d"
		);
	
	/**
	 * Returns the newest version that has no publish time yet.
	 */
	public static final Query	SQL_unpublished	= new Query(VersionImpl.class, 1, 
		"SELECT * FROM public.entityView_versions WHERE published IS NULL ORDER BY id DESC LIMIT 1"
		);
	
	public static final Query	SQL_last	= new Query(VersionImpl.class, 2, 
	"SELECT * FROM public.entityView_versions ORDER BY id DESC LIMIT 1"
	);
	
	private String name;
	/**
	 * Milliseconds since the epoch; isCommitted treats 0 as not yet published.
	 */
	private long published;
	private String hash;
	private boolean checkpoint;
	
	public VersionImpl(DataSet rs) {
		super(rs);
		name = rs.getString("name");
		published = rs.getLong("published");
		hash = rs.getString("hash");
		checkpoint = rs.isTrue("checkpoint");
	}
	
	/**
	 * The order of steps matters. The version is written into the sources before the build so the
	 * jar carries it, and the jar is saved and hashed before the publish time is set, so the time
	 * is recorded last.
	 */
	@Override
	public void publish(ProgressListener pl) throws IOException {
		try {
			JavaFileChanger.updateVersion(this);
			JavaFileChanger.buildCupmanJar(pl);
			File jarFile = new File("cupman.jar");
			add(jarFile);
			
			set("public.versions", "hash", Util.md5(jarFile));
			
			published = System.currentTimeMillis();
			set("public.versions", "published", published);
			
		} catch (Throwable e) {
			throw e;
		}
	}


	/**
	 * A version with no recorded hash accepts any file.
	 */
	@Override
	public boolean checkJarFile(File file) {
		if (Util.isNullOrEmpty(hash)) {
			return true;
		}
		return hash.equals(Util.md5(file));
	}


	@Override
	public Name getName() {
		NameImpl n = new NameImpl("name", name);
		n.add("published", published + "");
		return n;
	}


	@Override
	public boolean isCommitted() {
		return published != 0;
	}

	private FilePath path(File file) throws IOException {
		return new FilePath(this).getFile(file);
	}
	
	/**
	 * Directories are walked recursively and only regular files are saved. Each file is stored at
	 * the path that path() derives from this version, and any failure is rethrown unchecked.
	 */
	@Override
	public void add(File file) {
		if (file.isDirectory()) {
			for (File f : file.listFiles()) {
				add(f);
			}
		} else {
			try {
				FilePath path = path(file);
				FileManager.me().save(new FileDataImpl(file), path);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public FileData get(FilePath path) {
		try {
			return FileManager.me().get(path);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public List<FilePath> getPaths() {
		try {
			return FileManager.me().getChildren(new FilePath(this));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void remove(FilePath file) {
		try {
			FileManager.me().remove(file);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Only the last part is incremented, as a number: "1.4.9" becomes "1.4.10", and a name with no
	 * dot, such as "7", becomes "8".
	 */
	public static String nextName(Version last) {
		String lastName = last.getName().get("name");
		String[] parts = lastName.split("\\.");
		String newName = "";
		for (int i = 0; i < parts.length - 1; i++) {
			newName += parts[i] + ".";
		}
		newName += Util.toInt(parts[parts.length - 1]) + 1;
		return newName;
	}

	@Override
	public boolean isCheckpoint() {
		return checkpoint;
	}

	@Override
	public void setCheckpoint(boolean checkpoint) {
		easySet("checkpoint", checkpoint);
	}

}
