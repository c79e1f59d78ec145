/*
 * Holds this build's version id and uses it to check for and install newer releases. The static
 * query fetches versions with a greater id. execute runs GetLatestVersionTask and VersionTask
 * through the task manager, then downloads each listed file into the working directory. It skips
 * platform-specific files that do not match this machine and checks the jar's hash before copying
 * it into place. JavaFileChanger.updateVersion rewrites the versionId literal by matching its
 * exact declaration text.
 */
package common.update;

import common.ProgressListener;
import common.T;
import common.Util;
import common.ftp.FileData;
import common.ftp.FileListResult;
import common.ftp.FileManager;
import common.ftp.FilePath;
import common.log.Logga;
import common.task.BooleanResult;
import common.task.EntityResult;
import common.task.TaskManager;

import db.Query;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.List;

import modules.common.iface.Version;
import modules.common.impl.VersionImpl;

public class Update {
	/**
	 * This declaration must keep the form private static int versionId = digits, or
	 * JavaFileChanger's pattern will not find it.
	 */
	private static int versionId = 20918223;
	
	/**
	 * Results come newest first, and the tasks that walk this list depend on that order.
	 */
	private static Query getNewVersions = new Query(Update.class, 0, "SELECT * FROM entityView_versions "
			+ " WHERE id > %d "
			+ " ORDER BY published DESC");

	public static List<Version> getNewVersions(int id) {
		return getNewVersions.getEntities(Version.class, id);
	}
	
	public static Version getCurrentVersion() {
		return (Version) VersionImpl.SQL.getEntity(versionId);
	}
	
	public void execute(ProgressListener pl) throws SocketException,
			IOException {
		EntityResult version = (EntityResult) TaskManager.me().run(new GetLatestVersionTask(versionId));
		FileListResult result = (FileListResult) TaskManager.me().run(new VersionTask(versionId));
		List<FilePath> paths = result.getFiles();
		pl.begin(T.T("Uppdatera Cupmanager"), T.T("En ny version av programmet finns. Den laddas nu ner och installeras. Programmet startas sen av sig själv."), paths.size());
		
		Logga.Debug("Update", "Found " + paths.size() + " updated file(s)");
		
		// Every path advances progress by one, whether it is skipped or downloaded, matching the
		// total passed to begin.
		for (FilePath path : paths) {
			pl.begin(T.T("Laddar ner X", path.getFilename()), "", 0);
		
			String filePath = path.getTail();
			boolean isJarFile =	false;
			// The jar is written under another name first, so the existing jar is overwritten only
			// after the hash check passes.
			if (filePath.equals("cupman.jar")) {
				Logga.Debug("Update", "Found THE jarfile!");
				isJarFile = true;
				filePath = "cupman_download.jar";
			} else if (filePath.startsWith("win_x64_")) {
				if (Util.isMac() || !Util.is64()) {
					pl.end(null); pl.work(1);
					continue;
				} else {
					// The eight-character prefix is stripped, e.g. win_x64_lib/a.dll is saved as
					// lib/a.dll.
					filePath = filePath.substring(8);
				}
			} else if (filePath.startsWith("win_x86_")) {
				if (Util.isMac() || Util.is64()) {
					pl.end(null); pl.work(1);
					continue;
				} else {
					filePath = filePath.substring(8);
				}
			} else if (filePath.startsWith("mac_x64_")) {
				if (!Util.isMac() || !Util.is64()) {
					pl.end(null); pl.work(1);
					continue;
				} else {
					filePath = filePath.substring(8);
				}
			} else if (filePath.startsWith("mac_x86_")) {
				if (!Util.isMac() || Util.is64()) {
					pl.end(null); pl.work(1);
					continue;
				} else {
					filePath = filePath.substring(8);
				}
			}
			
			File file = new File(filePath);
			// Canonical paths resolve .. and links, so a tail such as ../x is rejected before any
			// file is created.
			if (!isInsideFolder(new File("."), file)) {
				Logga.Debug("Update", "The file path " + filePath + " points outside the program folder!");
				throw new IOException("Invalid file path: " + filePath);
			}
			if (file.getParentFile() != null) file.getParentFile().mkdirs();
			file.createNewFile();
		
			Logga.Debug("Update", "Dowloading file: " + file.getPath() + " from path: " + path);
			OutputStream os = new FileOutputStream(file);
			FileData data = FileManager.me().get(path);
			data.saveToStream(os);
			os.close();
			Logga.Debug("Update", "Download complete: " + file.getPath() + " from path: " + path);
			
			if (isJarFile) {
				// The hash is checked against the version that GetLatestVersionTask returned.
				if (!((Version) version.getResult()).checkJarFile(file)) {
					Logga.Debug("Update", "The downloaded jarfile had an invalid md5 hash!");
					throw new IOException("Wrong hash!");
				} else {
					Logga.Debug("Update", "Moving THE jarfile from cupman_download.jar to cupman.jar!");
					File _file = new File("cupman.jar");
					_file.createNewFile();
					Util.copyFile(file, _file);
					Logga.Debug("Update", "File moved!");
				}
			}
			
			pl.end(null); pl.work(1);
		}
		pl.end(null);
		
	}

	public static boolean shouldUpdate() {
		BooleanResult result = (BooleanResult) TaskManager.me().run(new ShouldUpdateTask(versionId));
		return result.getResult();
	}

	public static int getCurrentVersionId() {
		return versionId;
	}

	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String folderPath = folder.getCanonicalPath();
		// The trailing separator stops a sibling such as /app2 from counting as inside /app.
		if (!folderPath.endsWith(File.separator)) {
			folderPath = folderPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(folderPath);
	}

}
