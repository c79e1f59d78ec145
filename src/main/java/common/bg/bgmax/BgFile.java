/*
 * Base for bank giro files that are read and written with a chosen charset. getFile returns
 * lastFile, which stays null until a subclass assigns it.
 */
package common.bg.bgmax;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;

public abstract class BgFile {
	protected File lastFile;
	
	public abstract void writeToFile(File file, Charset cs) throws IOException;
	public abstract void readFromFile(File file, Charset cs) throws IOException, BgParseException;
	
	public File getFile() {
		return lastFile;
	}
	
	public abstract Date getFileDate();
	
	public abstract List<BgSet> getRecords();
}
