/*
 * Memoises print data per PrintWrapper in one static map shared by all callers, keyed by
 * PrintWrapper equality. get rebuilds and stores the data when useCache is false or no entry
 * exists, so a later cached call returns the fresh node.
 */
package modules.print;

import common.tree.TreeNode;

import java.util.HashMap;
import java.util.Map;

public class PrintCache {

	public static Map<PrintWrapper<?>, TreeNode> cache = new HashMap<PrintWrapper<?>, TreeNode>();
	
	public static void clear() {
		cache.clear();
	}
	
	public static boolean isEmpty() {
		return cache.isEmpty();
	}
	
	public static TreeNode get(PrintWrapper<?> wrapper, boolean useCache) {
		if (cache.containsKey(wrapper) && useCache) {
			return cache.get(wrapper);
		}
		else {
			TreeNode node = wrapper.getPrintData();
			cache.put(wrapper, node);
			return node;
		}
	}
}
