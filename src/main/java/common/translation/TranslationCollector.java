/*
 * Writes one JSON line per translated message to translationlog.txt while doCollect is set, and
 * reads such a file back as LoggedTranslation objects. The output stream opens on first use and
 * stays open. Each line holds the format string as key and, for every tag found in the translated
 * string, the value the name gives that tag.
 */
package common.translation;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import common.name.CompositeNode;
import common.name.Name;
import common.name.TagNode;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranslationCollector {

	/**
	 * Off by default; while false, log writes nothing and opens no file.
	 */
	public static boolean doCollect = false;
	
	public static class LoggedTranslation {
		public String key;
		public Map<String, String> name;
	}
	
	public static final String TRANSLATIONLOG_FILE = "translationlog.txt";
	private static PrintStream log;
	private static Gson gson = new GsonBuilder().create();

	public static List<LoggedTranslation> readFromFile(String filename) throws IOException {
		BufferedReader br = new BufferedReader(new FileReader(filename));
		String line;
		List<LoggedTranslation> list = new ArrayList<>();
		while ((line = br.readLine()) != null) {
			LoggedTranslation lt = gson.fromJson(line, LoggedTranslation.class);
			list.add(lt);
		}
		br.close();
		return list;
	}
	
	public static void endSession() {
	}
	
	public static void log(String formatString, String formattedTranslatedFormatString, Name name) {
		if (doCollect) {
			if (log == null) {
				try {
					// Opening truncates any earlier log, and autoflush pushes each println to the
					// file.
					log = new PrintStream(new FileOutputStream(TRANSLATIONLOG_FILE), true);
				} catch (FileNotFoundException e) {
					throw new RuntimeException(e);
				}
			}
			
			LoggedTranslation lt = new LoggedTranslation();
			lt.key = formatString;
			lt.name = new HashMap<String, String>();
			// A null name still writes a line, with an empty map.
			if (name != null) {
				CompositeNode cn = new CompositeNode(formattedTranslatedFormatString, 0, false);
				for (TagNode tn : cn.getTagNodes()) {
					String key = tn.getKey();
					String value = name.get(key);
					lt.name.put(key, value);
				}
			}
			
			String row = gson.toJson(lt);
			log.println(row);
		}
	}
}
