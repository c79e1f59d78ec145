/*
 * Holds the structure Gson reads from translationsource.json: a list of translation calls, each
 * with its string, enclosing class, line, contexts and parameter descriptions.
 */
package common.translation.tool;

import java.util.ArrayList;
import java.util.List;

public class TranslationSource {
	
	public static class ParamInfo {
		public String type;
		public String datatype;
		public String expr;
	}
	
	public static class TCall {
		public List<ParamInfo> parameterInfo = new ArrayList();
		public List<String> contexts;
		public String string, inclass;
		public int line;
		/**
		 * Each element is followed by ", ", and the last two characters are cut only for a
		 * non-empty list, so two parameters print as "[a, b]" and none as "[]".
		 */
		public String toString() {
			String s = "In class " + inclass + ": \"" + string + "\" with params: [";
			for(ParamInfo p : parameterInfo) {
				s += p + ", ";
			}
			if(parameterInfo.size() > 0) {
				s = s.substring(0, s.length() - 2);
			}
			s += "]. Contexts: [";
			for(String p : contexts) {
				s += p + ", ";
			}
			if(contexts.size() > 0) {
				s = s.substring(0, s.length() - 2);
			}
			s += "]";
			return s;
		}
	}
	
	public List<TCall> calls;
}
