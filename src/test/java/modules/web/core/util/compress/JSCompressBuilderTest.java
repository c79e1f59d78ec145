/*
 * Checks that JSCompressBuilder joins the added JavaScript files in the order they were added and
 * returns them minified as one string from out().
 */
package modules.web.core.util.compress;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JSCompressBuilderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void joinsTheFilesInOrderAndMinifiesThem() throws Exception {
		File a = tmp.newFile("a.js");
		File b = tmp.newFile("b.js");
		Files.write(a.toPath(), "function add(first, second) {\n  // sum\n  return first + second;\n}\n".getBytes(StandardCharsets.UTF_8));
		// no semicolon at the end: the next file must not run into it
		Files.write(b.toPath(), "var total = add(1, 2)".getBytes(StandardCharsets.UTF_8));
		JSCompressBuilder builder = new JSCompressBuilder();
		builder.addFile(a.getPath());
		builder.addFile(b.getPath());
		// The expected text has the comment and whitespace removed, the parameters renamed to
		// single letters, and a semicolon added after the last statement of b.js.
		assertEquals("function add(b,a){return b+a;}var total=add(1,2);", builder.out());
	}
}
