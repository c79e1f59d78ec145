/*
 * Merges the CSS and LESS files added through addFile, in the order added, into one stream and
 * writes it to a Writer. LESS files are first compiled by a LessEngine set to compressed output.
 * The result is then either minified with the YUI CssCompressor or copied unchanged, depending on
 * the static compress flag. out() with no argument returns the same output as a String.
 */
package modules.web.core.util.compress;

import com.asual.lesscss.LessEngine;
import com.asual.lesscss.LessException;
import com.asual.lesscss.LessOptions;
import com.yahoo.platform.yui.compressor.CssCompressor;

import common.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.mortbay.io.WriterOutputStream;

public class CSSCompressBuilder {
	private List<File> files=new ArrayList<File>();
	/**
	 * Static, so setting it to false turns off minification for every builder, not just one
	 * instance.
	 */
	public static boolean compress=true;
	private LessEngine less;
	public CSSCompressBuilder() {
		LessOptions opt = new LessOptions();
		opt.setCompress(true);
		less = new LessEngine(opt);
	}
	public void addFile(String filename) {
		files.add(new File(filename));
	}
	/**
	 * Returns null when no file has been added, and otherwise one stream holding all file contents
	 * in the order they were added.
	 */
	private InputStream getInputStream() throws IOException, LessException {
		if(files.size()==0)
			return null;
		ArrayList<InputStream> streams=new ArrayList<InputStream>();
		for(File f:files) {
			// The suffix check has no dot, so any name ending in "css" matches. A name ending in
			// neither "css" nor "less" is skipped without any error.
			if(f.getName().endsWith("css"))
				streams.add(new FileInputStream(f));
			if(f.getName().endsWith("less")) {
				String css = less.compile(f);
				// Removes the two-character text backslash-n from the compiled CSS, not real
				// newline characters.
				css=css.replace("\\n", "");
				streams.add(new ByteArrayInputStream(css.getBytes("UTF-8")));
			}
		}
		if(streams.size()==1)
			return streams.get(0);
		// Nests the streams pairwise, so A, B, C becomes Sequence(Sequence(A, B), C). With exactly
		// two streams, subList(2, 2) is empty and the loop does nothing.
		SequenceInputStream sis=new SequenceInputStream(streams.get(0), streams.get(1));
		for(InputStream s:streams.subList(2, streams.size()))
			sis=new SequenceInputStream(sis, s);
		return sis;
	}
	public String out() throws IOException, LessException {
		StringWriter sw = new StringWriter();
		out(sw);
		return sw.toString();
	}
	public void out(Writer out) throws IOException, LessException {
		InputStream is = getInputStream();

		if(compress) {
			// The CssCompressor constructor reads all of its input, so the reader can be closed
			// before compress is called.
			InputStreamReader in = new InputStreamReader(is, "UTF-8");
			CssCompressor compressor = new CssCompressor(in);
			in.close();
			// Write the compressed output
			compressor.compress(out, 0);
		} else {
			// Don't compress, but copy all InputStreams to out.
			WriterOutputStream wos = new WriterOutputStream(out);
			Util.copyStream(is, wos);
			is.close();
			// Flushes so that bytes buffered in the WriterOutputStream reach the target Writer.
			wos.flush();
		}	
		
	}
}
