package modules.common.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import common.Util;
import common.client.Client;
import common.ftp.FilePath;
import common.server.TestServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import modules.EntityFactory;

import org.junit.Test;

/**
 * The files of a version in "Versionshantering": a file of the program folder, added as a dropped
 * file is, is stored on the FTP server of the &lt;ftp&gt; entry, listed and read back through its
 * upload host (scripts/servers.sh), and removed as the Delete key removes it.
 */
public class VersionImplTest {

	@Test
	public void aVersionsFilesAreStoredListedAndReadBack() throws Exception {
		TestServer.connect();
		TestServer.createUser("versions@server.test", "secret");
		assertTrue(Client.login("versions@server.test", "secret"));
		// as CreateVersionDialog creates it
		VersionImpl version = EntityFactory.construct(VersionImpl.class, "test" + System.currentTimeMillis());
		File file = new File("target/versionfiles/notes.txt");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "version notes".getBytes(StandardCharsets.UTF_8));

		version.add(file);
		List<FilePath> paths = version.getPaths();
		assertEquals(1, paths.size());
		assertEquals("target/versionfiles/notes.txt", paths.get(0).getTail());
		assertEquals("version notes", Util.readStream(version.get(paths.get(0)).getStream()));

		version.remove(paths.get(0));
		assertTrue(version.getPaths().isEmpty());
		// a version left in the database would be a newer version for every client test after this one
		try (Connection c = TestServer.connect(TestServer.DATABASE)) {
			PreparedStatement ps = c.prepareStatement("DELETE FROM public.versions WHERE id = ?");
			ps.setInt(1, version.getId());
			ps.executeUpdate();
		}
	}
}
