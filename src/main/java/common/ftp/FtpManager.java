/*
 * Wraps an FTP client for writes and deletes. connect() logs in with the stored ftp credentials
 * and moves to the configured directory, and remove and sendFiles then work relative to it. Calls
 * must run in order: connect, then any operations, then disconnect. Operations before connect fail
 * because the client is still null.
 */
package common.ftp;

import common.Password;
import common.PasswordManager;
import common.Tuple;
import common.log.Logga;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class FtpManager {
	private FTPClient client;
	private String homePath;
	
	public void connect() throws SocketException, IOException {
		Password password = PasswordManager.get(PasswordManager.PasswordDomain.ftp);
		client = new FTPClient();
		client.connect(password.getData("host"));
		if (!client.login(password.getUsername(), password.getPassword()))
			throw new IOException("Cannot connect to ftp-server. Incorrect login.");
		// Passive mode and binary type are set before any transfer, so file bytes pass unchanged
		// and data connections are opened from the client side.
		client.enterLocalPassiveMode();
		client.setFileType(FTP.BINARY_FILE_TYPE);
		client.changeWorkingDirectory(password.getData("path"));
	}
	
	public void setHome(String homePath) throws IOException {
		client.changeWorkingDirectory(homePath);
		homePath = client.printWorkingDirectory();
	}
	
	public void useVersion(String version) throws IOException {
		mkdir(version);
	}
	
	/**
	 * Creates and enters each segment in turn, without checking whether mkd succeeded. It leaves
	 * the working directory at the deepest folder, so callers must restore it.
	 */
	private void mkdir(String path) throws IOException {
		String[] parts = path.split("/");
		for (String part : parts) {
			client.mkd(part);
			client.changeWorkingDirectory(part);
		}
	}

	public void remove(FilePath path) throws IOException {
		// The full path is resolved against the directory chosen in connect.
		client.dele(path.getPath());
	}

	public void sendFiles(Tuple<FilePath, FileData>... files) throws IOException {
		for (Tuple<FilePath, FileData> file : files) {
			FilePath path = file.getFirst();
			FileData data = file.getSecond();
			
			System.out.println("Saving to " + path.getFolder() + ":" + path.getFilename());
			// Saved so the change made by mkdir can be undone, letting each file's folder resolve
			// from the same starting directory.
			String prevWd = client.printWorkingDirectory();
			System.out.println(prevWd);
			if (path.hasDirectory()) {
				mkdir(path.getFolder());
			}
			System.out.println(client.printWorkingDirectory());
			
			// Only the file name is sent, relative to the folder just entered.
			OutputStream os = client.storeFileStream(path.getFilename());
			if (os == null)
				throw new IOException("Cannot store file " + path.getFilename() + ": " + client.getReplyString());
			data.saveToStream(os);
			os.close();
			// After the stream is closed, completePendingCommand finishes the transfer and reads
			// the server's reply before any further command.
			if (!client.completePendingCommand())
				throw new IOException("Upload of " + path.getFilename() + " failed: " + client.getReplyString());
			client.changeWorkingDirectory(prevWd);
			
			System.out.println(client.printWorkingDirectory());
		}
	}

	/**
	 * Errors while disconnecting are logged, not thrown, so cleanup does not fail the caller.
	 */
	public void disconnect() {
		try {
			client.disconnect();
		} catch (IOException e) {
			Logga.Crash(e);
		}
	}
	
	@SuppressWarnings("unused")
	private void goHome() throws IOException {
		client.changeWorkingDirectory(homePath);
	}
}
