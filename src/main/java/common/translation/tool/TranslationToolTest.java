/*
 * Reads translationsource.json from the working directory into a TranslationSource with Gson and
 * prints it; a missing file ends main with FileNotFoundException.
 */
package common.translation.tool;

import com.google.gson.Gson;

import java.io.FileNotFoundException;
import java.io.FileReader;

public class TranslationToolTest {
	
	public static void main(String[] args) throws FileNotFoundException {
		String filename = "translationsource.json";
		FileReader fr = new FileReader(filename);
		TranslationSource source = new Gson().<TranslationSource>fromJson(fr, TranslationSource.class);
		
		System.out.println(source);
	}
	
}
