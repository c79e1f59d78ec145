/*
 * Serialises a tree of Maps, Lists and scalar values to JSON text on a Writer, by recursive
 * dispatch on each node's runtime type. Integers, Longs and Booleans are written bare and null as
 * null. Any other object becomes a quoted string of its toString().
 */
package common.json;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsonWriter {
	private Object root;

	public JsonWriter(Map<String, Object> root) {
		this.root = root;
	}
	
	public JsonWriter(List<Object> root) {
		this.root = root;
	}

	/**
	 * IO errors are printed and swallowed, so callers get no signal of a partial write. The flush
	 * pushes out whatever the writer has buffered.
	 */
	public void print(Writer writer) {
		try {
			printNode(root, writer);
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	private void printNode(Object node, Writer writer) throws IOException {
		// Map and List are tested before the scalars. Number types other than Integer and Long
		// fall through to the string branch, so a Double 1.5 is written quoted as "1.5".
		if (node == null)
			writer.write("null");
		else if (node instanceof Map<?, ?>)
			printMapNode((Map<String, Object>) node, writer);
		else if (node instanceof List<?>)
			printListNode((List<Object>) node, writer);
		else if (node instanceof Integer)
			printIntegerNode((Integer) node, writer);
		else if (node instanceof Long)
			printLongNode((Long) node, writer);
		else if (node instanceof Boolean)
			printBooleanNode((Boolean) node, writer);
		else
			printStringNode(node.toString(), writer);
	}

	private void printStringNode(String node, Writer writer) throws IOException {
		// Backslashes are escaped before quotes, so the backslash added in front of a quote is not
		// doubled again. Characters below 0x20 become a backslash-u escape with four hex digits; a
		// newline gives 000a.
		String escaped = node.replace("\\", "\\\\").replace("\"", "\\\"");
		StringBuilder sb = new StringBuilder("\"");
		for (char c : escaped.toCharArray()) {
			if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		sb.append("\"");
		writer.write(sb.toString());
	}

	private void printIntegerNode(Integer node, Writer writer)
			throws IOException {
		writer.write(node + "");
	}

	private void printBooleanNode(Boolean node, Writer writer)
			throws IOException {
		writer.write(node + "");
	}
	
	private void printLongNode(Long node, Writer writer)
			throws IOException {
		writer.write(node + "");
	}

	private void printListNode(List<Object> node, Writer writer)
			throws IOException {
		writer.write("[");
		// i only serves to put a comma between elements, never before the first one.
		int i = 0;
		for (Object o : node) {
			if (i > 0)
				writer.write(",");
			printNode(o, writer);
			i++;
		}
		writer.write("]");
	}

	private void printMapNode(Map<String, Object> node, Writer writer)
			throws IOException {
		writer.write("{");
		int i = 0;
		// Keys come out in the map's iteration order, so a HashMap gives no fixed key order.
		for (String key : node.keySet()) {
			if (i > 0)
				writer.write(",");
			Object value = node.get(key);
			writer.write("\"" + key + "\":");
			printNode(value, writer);
			i++;
		}
		writer.write("}");
	}

	/**
	 * Demo that prints a map holding a time string and a list of two club maps to standard output.
	 */
	public static void main(String args[]) {
		Map<String, Object> root = new HashMap<String, Object>();
		root.put("time", "2 ms");
		List<Object> clubs = new ArrayList<Object>();
		root.put("clubs", clubs);
		Map<String, Object> club1 = new HashMap<String, Object>();
		club1.put("name", "Club1");
		clubs.add(club1);
		Map<String, Object> club2 = new HashMap<String, Object>();
		club2.put("name", "Club2");
		clubs.add(club2);
		new JsonWriter(root).print(new OutputStreamWriter(System.out));
	}
}
