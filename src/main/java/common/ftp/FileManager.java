/*
 * Abstract store for files addressed by FilePath. Callers use one process-wide instance, obtained
 * from the Context on the first call to me().
 */
package common.ftp;

import common.context.Context;
import common.log.Logga;

import java.io.IOException;
import java.util.List;

import modules.cup.iface.Cup;

public abstract class FileManager {
	/**
	 * Computed once when the class loads, from the environment that is current at that moment.
	 */
	public static String BASE_URL = "http://upload." + Cup.Environment.getCurrent().baseDomain() + "/";
	private static FileManager instance;
	
	/**
	 * Synchronized so concurrent first calls look the instance up only once; later calls return
	 * the cached one.
	 */
	public static synchronized FileManager me() {
		if (instance == null) {
			instance = Context.getContext().getFileManager();
			Logga.Debug("FileManager", "Opened FileManager: " + instance.getClass().getName());
		}
		return instance;
	}
	
	public abstract void save(FileData data, FilePath path) throws IOException;
	public abstract void remove(FilePath path) throws IOException;
	public abstract FileData get(FilePath path) throws IOException;
	public abstract List<FilePath> getChildren(FilePath path) throws IOException;
}
