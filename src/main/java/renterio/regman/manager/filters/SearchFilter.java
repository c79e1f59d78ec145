/*
 * Filters a JFace structured viewer by a loose, spelling-tolerant text search over each row's
 * column texts. setSearchString splits the query on '+', escapes regex metacharacters and rewrites
 * each part with the rules table into a regex with alternatives. select then needs every part to
 * match at least one column text of the element, falling back to orFilter if not. The static
 * compile applies the same rewriting to a single trimmed string.
 */
package renterio.regman.manager.filters;

import common.Util;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

import renterio.providers.label.NameableTableLabelProvider;

public class SearchFilter extends ViewerFilter {

	/**
	 * Consulted only when the search parts fail to match, so an element passes if either check
	 * accepts it.
	 */
	private ViewerFilter orFilter;

	public SearchFilter() {
	}

	public SearchFilter(ViewerFilter f) {
		orFilter = f;
	}

	/**
	 * Stays null until setSearchString runs, and select passes every element while it is null.
	 */
	protected String[] compiledSearchString = null;
	protected String searchString = "";

	/**
	 * Applied in order to the escaped, lowercased text. For example, "wolf" becomes
	 * ".*(w|v)(ö|ø|o)lf.*" and so also matches "volf". Whitespace becomes optional, and a letter
	 * followed by a digit may have spaces between them ("f12" also matches "f 12").
	 */
	public static final String[][] rules = 
			new String[][] { 
				{ "(sch|ch|sh|s|ss|c|z|ck|k|kk)", "(sch|ch|sh|s|ss|c|z|ck|k|kk)" }, 
				{ "(\u00fc|u)", "(\u00fc|u)" }, 
				{ "(\u00f6|\u00f8|o)", "(\u00f6|\u00f8|o)" }, 
				{ "(\u00e4|a|\u00e6|\u00e5|aa|ae)", "(\u00e4|a|\u00e6|\u00e5|aa|ae)" }, 
				{ "(w|v)", "(w|v)" }, 
				{ "\\s", "\\\\s*" }, 
				{ "([a-z\u00e5\u00e4\u00f6])(\\d)", "$1\\\\s*$2" },
				{ "(d|b|t)", "(d|b|t)" },
				{ "(ht|th)", "(ht|th)" } };
	
	public static final String metaCharacters = "[\\<\\(\\[\\{\\\\\\^\\-\\=\\$\\!\\|\\]\\}\\)\u200c\u200b\\?\\*\\+\\.\\>]";

	public static String compile(String search) {
		search = search.toLowerCase().replaceAll(metaCharacters, "\\\\$0").trim();
		for (String[] rule : rules) {
			search = search.replaceAll(rule[0], rule[1]);
		}
		return ".*" + search + ".*";

	}

	public void setSearchString(String search) {
		// A query such as "anna+berg" yields two parts, and each must match some column. A query
		// made only of '+' yields no parts, so select accepts every element.
		String[] _splitted = search.split("\\+");
		String[] _compiledSearchString = new String[_splitted.length];
		String _searchString = search.toLowerCase().replaceAll(metaCharacters, "\\\\$0").trim();
		for (int i = 0; i < _splitted.length; i++) {
			String s = _splitted[i];
			s = s.toLowerCase().replaceAll(metaCharacters, "\\\\$0");
			for (String[] rule : rules) {
				s = s.replaceAll(rule[0], rule[1]);
			}
			_compiledSearchString[i] = ".*" + s + ".*";
		}
		compiledSearchString = _compiledSearchString;
		searchString = _searchString;
	}

	@Override
	public boolean select(Viewer v, Object parent, Object element) {

		if (compiledSearchString == null) {
			return true;
		}
		
		StructuredViewer viewer = (StructuredViewer) v;
		Set<String> names = new HashSet<String>();
		int columnCount = 0;
		// Only a NameableTableLabelProvider supplies a column count; with any other provider no
		// texts are collected.
		if (viewer.getLabelProvider() instanceof NameableTableLabelProvider) {
			columnCount = ((NameableTableLabelProvider) viewer.getLabelProvider()).getColumnCount();
		}
		for (int i = 0; i < columnCount; i++) {
			String name;
			if (viewer.getLabelProvider() instanceof ITableLabelProvider) {
				name = ((ITableLabelProvider) viewer.getLabelProvider()).getColumnText(element, i);
			} else {
				name = ((ILabelProvider) viewer.getLabelProvider()).getText(element);
			}
			name = name.trim();
			// getExtraTags is appended to each column text, letting subclasses add searchable
			// words.
			name = name + " " + getExtraTags(element);
			name = name.trim();
			if (!Util.isNullOrEmpty(name)) {
				names.add(name);
			}
		}

		// When no column text is non-empty and there is at least one part, this stays false.
		boolean allFound = true;
		for (String compiled : compiledSearchString) {
			boolean foundMatch = false;
			for (String name : names) {
				if (name.toLowerCase().matches(compiled)) {
					foundMatch = true;
					break;
				}
			}

			if (!foundMatch) {
				allFound = false;
				break;
			}
		}
		return allFound || (orFilter != null && orFilter.select(viewer, parent, element));
	}

	public String getExtraTags(Object element) {
		return "";
	}

	/**
	 * Based on the trimmed whole query, so a query of only spaces counts as inactive.
	 */
	public boolean isActive() {
		return !searchString.isEmpty();
	}

}
