/*
 * Keeps header fields as name and value pairs in a list, so order and duplicates survive, and
 * reads and writes them in HTTP wire form.
 */
package com.xk72.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

// HTTP header fields in their order; names compare without case
public class Fields {

	private final List<String[]> fields = new ArrayList<>();

	public String get(String name) {
		for (String[] field : fields)
			if (field[0].equalsIgnoreCase(name)) return field[1];
		return null;
	}

	public void addField(String name, String value) {
		// Appends without replacing, so callers remove a name first to leave a single value.
		fields.add(new String[] { name, value });
	}

	public void remove(String... names) {
		for (String name : names)
			fields.removeIf(field -> field[0].equalsIgnoreCase(name));
	}

	// Reads fields up to the blank line that ends them
	public void read(InputStream in) throws IOException {
		for (String line; (line = readLine(in)) != null && !line.isEmpty();) {
			int colon = line.indexOf(':');
			// Lines with no colon, or that start with one, are skipped; the name and value are
			// trimmed.
			if (colon > 0) addField(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
		}
	}

	public static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c; (c = in.read()) != '\n';) {
			// At end of stream a partial last line is still returned; only an empty one gives
			// null.
			if (c < 0) return line.length() == 0 ? null : line.toString();
			// Each byte becomes one char, and carriage returns are dropped wherever they occur.
			if (c != '\r') line.append((char) c);
		}
		return line.toString();
	}

	public String toString() {
		StringBuilder s = new StringBuilder();
		for (String[] field : fields)
			s.append(field[0]).append(": ").append(field[1]).append("\r\n");
		// The extra CRLF is the blank line that ends a header block.
		return s.append("\r\n").toString();
	}

}
