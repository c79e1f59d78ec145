/*
 * Runs DeployDynamicAssets as a separate Java process in a temporary folder and checks the CSS it
 * renders. The folder links the repository's velocity.deploy.properties and web/templates, so the
 * program finds its inputs by relative path, and its output goes to a log file that becomes the
 * failure message when it exits with an error.
 */
package modules.web.core.util.compress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DeployDynamicAssets as it is run: a program of its own, in a working folder with the repo's
 * velocity.deploy.properties and web/templates, writing web/assets.
 */
public class DeployDynamicAssetsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void rendersTheAssetTemplatesIntoWebAssets() throws Exception {
		// The working folder of the test run is taken to be the repository root, where the linked
		// files live.
		Path root = Paths.get("").toAbsolutePath();
		Path dir = tmp.getRoot().toPath();
		// Symbolic links rather than copies, so the program sees the repository's current files.
		Files.createSymbolicLink(dir.resolve("velocity.deploy.properties"), root.resolve("velocity.deploy.properties"));
		Files.createDirectories(dir.resolve("web"));
		Files.createSymbolicLink(dir.resolve("web/templates"), root.resolve("web/templates"));
		// Uses the same Java installation as the test run, and the test's own classpath is passed
		// to the child process.
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		// The child runs in the temporary folder, so web/assets is written there; errors go to the
		// same log as normal output.
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), DeployDynamicAssets.class.getName()).directory(dir.toFile())
				.redirectErrorStream(true).redirectOutput(dir.resolve("deploy.log").toFile()).start();
		// waitFor returns false if the process is still running after two minutes.
		assertTrue(p.waitFor(2, TimeUnit.MINUTES));
		assertEquals(new String(Files.readAllBytes(dir.resolve("deploy.log")), StandardCharsets.UTF_8), 0, p.exitValue());

		File css = dir.resolve("web/assets/css/site.css").toFile();
		String content = new String(Files.readAllBytes(css.toPath()), StandardCharsets.UTF_8);
		// The rendered stylesheet must begin with a body rule.
		assertTrue(content, content.startsWith("body {"));
	}
}
