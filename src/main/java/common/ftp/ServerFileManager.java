/*
 * FileManager that reads over HTTP under BASE_URL and writes and deletes over FTP. save and remove
 * each open an FTP session on the shared FtpManager and close it afterwards. get and getChildren
 * use plain URL connections.
 */
package common.ftp;

import common.Tuple;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ServerFileManager extends FileManager {

	FtpManager ftp = new FtpManager();
	
	@Override
	public FileData get(FilePath path) throws IOException {
		String s = BASE_URL + path.getPath();
		URL url = new URL(s);
		// The open connection stream is handed straight to StreamFileData rather than read here.
		return new StreamFileData(url.openConnection().getInputStream());
	}

	@Override
	public List<FilePath> getChildren(FilePath path) throws IOException {
		try {
			String p = path.getPath();
			// The trailing slash makes the URL address the folder and gives each child FilePath a
			// base ending in /.
			if (!p.endsWith("/")) p += "/";
			String s = BASE_URL + p;
			System.out.println(s);
			URL url = new URL(s);
			InputStream stream = url.openConnection().getInputStream();
			InputStreamReader reader = new InputStreamReader(stream);
			BufferedReader br = new BufferedReader(reader);
			
			List<FilePath> paths = new ArrayList<FilePath>();
			
			String line = br.readLine();
			// Each response line is taken as one child name under the folder.
			while (line != null) {
				paths.add(new FilePath(p, line));
				line = br.readLine();
			}
			
			return paths;
		} catch (IOException e) {
			return new ArrayList<FilePath>();
		}
	}

	@Override
	public void remove(FilePath path) throws IOException {
		ftp.connect();
		ftp.remove(path);
		ftp.disconnect();
	}

	@Override
	public void save(FileData data, FilePath path) throws IOException {
		ftp.connect();
		ftp.sendFiles(Tuple.create(path, data));
		ftp.disconnect();
	}
	
	/**
	 * Manual run that uploads ./data.xml into hej/ and then deletes it.
	 */
	public static void main(String[] args) {
		try {
			FilePath folder = new FilePath("hej/");
			File f = new File("data.xml");
			FilePath path = folder.getFile(f);
			ServerFileManager manager = new ServerFileManager();
			manager.save(new FileDataImpl(f), path);
			manager.remove(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
