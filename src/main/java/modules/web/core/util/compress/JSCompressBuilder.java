package modules.web.core.util.compress;

import com.yahoo.platform.yui.compressor.JavaScriptCompressor;

import common.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

/**
 * The JavaScript twin of CSSCompressBuilder: the added files are joined in order and minified
 * with the YUI compressor (or only joined when compress is off).
 */
public class JSCompressBuilder {
	private List<File> files = new ArrayList<File>();
	public static boolean compress = true;

	public void addFile(String filename) {
		files.add(new File(filename));
	}

	private String getSource() throws IOException {
		StringBuilder sb = new StringBuilder();
		for (File f : files) {
			InputStream is = new FileInputStream(f);
			try {
				sb.append(Util.readStream(is));
			} finally {
				is.close();
			}
			// a file without a closing semicolon or newline must not run into the next one
			sb.append(";\n");
		}
		return sb.toString();
	}

	public String out() throws IOException {
		StringWriter sw = new StringWriter();
		out(sw);
		return sw.toString();
	}

	public void out(Writer out) throws IOException {
		String source = getSource();
		if (!compress) {
			out.write(source);
			out.flush();
			return;
		}
		JavaScriptCompressor compressor = new JavaScriptCompressor(new StringReader(source), new ErrorReporter() {
			@Override
			public void warning(String message, String sourceName, int line, String lineSource, int lineOffset) {
			}

			@Override
			public void error(String message, String sourceName, int line, String lineSource, int lineOffset) {
				System.err.println("JSCompressBuilder: " + line + ":" + lineOffset + " " + message);
			}

			@Override
			public EvaluatorException runtimeError(String message, String sourceName, int line, String lineSource, int lineOffset) {
				return new EvaluatorException(message, sourceName, line, lineSource, lineOffset);
			}
		});
		// line break after 8000 columns, munge names, no verbose output, keep semicolons, optimize
		compressor.compress(out, 8000, true, false, true, false);
		out.flush();
	}
}
