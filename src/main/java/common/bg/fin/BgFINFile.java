/*
 * Reads a FIN payment file into batches collected in the set field, choosing each line's role by
 * its first character. A 0 line becomes the current batch's opening record, and a 9 line becomes
 * its closing sum-up and ends the batch. Any other line adds a transaction. Since set is a
 * HashSet, the order of batches after reading is unspecified.
 */
package common.bg.fin;

import common.bg.kid.KidParseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;

/**
 * The FIN file is an incoming payment file format from bankgirot. Similar to bg, but different.
 *
 */
public class BgFINFile {

	public Set<BgFINBatch> set = new HashSet<BgFINBatch>();
	
	public void readFromFile(File file, Charset cs) throws KidParseException {
		BufferedReader br = null;
		
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(file), cs));
			String line = br.readLine();
			
			if(line == null)
				throw new KidParseException("File is empty");
			
			BgFINBatch batch = null;
			
			while(line != null) {
				// A batch is created on demand, so transaction or closing lines that come before
				// any 0 line still get one.
				if(batch == null)
					batch = new BgFINBatch();
				
				// An empty line makes substring throw StringIndexOutOfBoundsException, which is
				// not caught here.
				String code = line.substring(0, 1);
				if(code.equals("0")) {
					BgFINBatchRecord record = new BgFINBatchRecord(line);
					batch.record = record;
				}
				else if(code.equals("9")) {
					BgFINBatchSumUp sumup = new BgFINBatchSumUp(line);
					batch.sumup = sumup;
					set.add(batch);
					batch = null;
				}
				else {
					BgFINBatchTransaction t = new BgFINBatchTransaction(line, batch);
					batch.transactions.add(t);
				}
				
				line = br.readLine();
			}
			
			if(batch != null) {
				// Last batch without a closing record
				set.add(batch);
			}
		}
		catch(IOException e) {
			throw new KidParseException(e);
		}
		finally {
			try {
				if(br != null)
					br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void main(String[] args) {
		BgFINFile f = new BgFINFile();
		try {
			f.readFromFile(new File("212033793.fin"), Charset.forName("Windows-1252"));
		} catch (KidParseException e) {
			e.printStackTrace();
		}
		System.err.println(f.toString());
	}
}
