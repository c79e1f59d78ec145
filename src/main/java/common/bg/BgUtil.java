package common.bg;

import common.bg.bgmax.BgMaxFile;
import common.bg.bgmax.BgParseException;
import common.bg.fin.BgFINFile;
import common.bg.kid.KidFile;
import common.bg.kid.KidParseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * Utility functions for reading bg files
 *
 */
public class BgUtil {

	public enum BGFileType {
		/** Innehåller betalningsposter från BG max */
		BGMAX,
		/** Innehåller kvitton från kid */
		KID,
		/** Bankgirots FIN-fil */
		FIN,
		Uknown
	}
	
	public static BGFileType getFileType(String filename) throws IOException {
		// Only the first line is read and the reader is closed at once, so readFile opens the file
		// a second time to parse it. The same Windows-1252 charset is used for both reads.
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(filename)), Charset.forName("Windows-1252")));
		
		String line = br.readLine();
		br.close();
		// Lines shorter than 7 characters would make substring(2, 7) throw, so they are reported
		// as unknown instead.
		if(line == null || line.length() < 7) return BGFileType.Uknown;
		
		// Första raden avgör vilken filtyp det är
		if(line.substring(2, 7).equals("BGMAX"))
			return BGFileType.BGMAX;
		else if(line.length() >= 16 && line.substring(0, 16).equals("NY00001000008080"))
			return BGFileType.KID;
		else if(line.substring(0, 1).equals("0")) {
			return BGFileType.FIN;
		}
		return BGFileType.Uknown;
	}
	
	/**
	 * Determines the type and parses a bg file.
	 * @param filename the path to the bg file
	 * @return  the parsed file wrapped in a CMBgFile, or null if the type is unknown
	 * @throws IOException
	 * @throws BgParseException
	 * @throws KidParseException
	 */
	public static CMBgFile readFile(String filename) throws IOException, BgParseException, KidParseException {
		BGFileType type = getFileType(filename);
		// Callers get null rather than an exception for an unrecognised first line.
		if(type == BGFileType.Uknown) return null;
		
		if(type == BGFileType.BGMAX) {
			BgMaxFile file = new BgMaxFile();
			file.readFromFile(new File(filename), Charset.forName("Windows-1252"));
			
			return new CMBgFile(file);
		}
		else if(type == BGFileType.FIN) {
			BgFINFile file = new BgFINFile();
			file.readFromFile(new File(filename), Charset.forName("Windows-1252"));
			return new CMBgFile(file);			
		}
		else {
			// Only KID can reach this branch, because unknown returned earlier.
			KidFile file = new KidFile();
			file.readFromFile(new File(filename), Charset.forName("Windows-1252"));
			return new CMBgFile(file);
		}
	}
}
