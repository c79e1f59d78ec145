/*
 * Checks the database that TestDatabase builds from empty, and the code's use of it. The first
 * test confirms that each expected schema exists, that a trigger from the last SQL folder was
 * created, and that the separate querylog database has its queries table. The second test reads
 * every Java source under src/main/java, pulls schema-qualified names out of its string literals,
 * and looks each one up in the PostgreSQL catalogs. Both tests only read.
 */
package db.construction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import common.Password;
import common.PasswordManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

public class RebuildDatabaseTaskTest {

	@Test
	public void buildsEverySchemaAndTheQueryLogOnAnEmptyServer() throws Exception {
		try (Connection c = TestDatabase.connect()) {
			// The schema name is the assertion message, so a failure says which of the eight is
			// absent.
			for (String schema : new String[] { "public", "club", "sched", "cm", "cash", "regman", "lodging", "web" })
				assertEquals(schema, 1, TestDatabase.intValue(c, "SELECT count(*) FROM information_schema.schemata WHERE schema_name = ?", schema));
			// the last folder of SQL files ran too
			assertEquals(1, TestDatabase.intValue(c, "SELECT count(*) FROM pg_trigger WHERE tgname = 'revisionapproved'"));
		}
		// The querylog database is reached directly on the same host with the same credentials,
		// not through TestDatabase.connect.
		Password pwd = PasswordManager.get(PasswordManager.PasswordDomain.database);
		try (Connection q = DriverManager.getConnection("jdbc:postgresql://" + pwd.getData("host") + "/querylog", pwd.getUsername(), pwd.getPassword())) {
			// QueryLog writes id, query, execute, cachekeys and the audit columns
			assertEquals(9, TestDatabase.intValue(q, "SELECT count(*) FROM information_schema.columns WHERE table_name = 'queries'"));
		}
	}

	/** Every schema.name that a string in the code calls, or reads FROM or JOINs, exists. */
	@Test
	public void everyRoutineAndViewTheCodeNamesExists() throws Exception {
		// Matches a Java string literal as written in source: characters other than a quote,
		// backslash or newline, or any backslash pair. Group 1 is the text with its escapes still
		// unprocessed.
		Pattern literal = Pattern.compile("\"((?:[^\"\\\\\\n]|\\\\.)*)\"");
		// Group 1 is a preceding FROM or JOIN, group 2 the schema, group 3 the name, group 4 an
		// opening parenthesis; matching ignores case.
		Pattern name = Pattern.compile("(?i)(?:\\b(FROM|JOIN)\\s+)?\\b(cm|cash|sched|club|regman|lodging|web|public)\\.(\\w+)(\\s*\\()?");
		TreeSet<String> missing = new TreeSet<>();
		List<Path> files = new ArrayList<>();
		try (Stream<Path> walk = Files.walk(Paths.get("src/main/java"))) {
			walk.filter(p -> p.toString().endsWith(".java")).forEach(files::add);
		}
		try (Connection c = TestDatabase.connect()) {
			for (Path file : files) {
				Matcher l = literal.matcher(read(file));
				while (l.find()) {
					// Escapes are still two characters here, so a written \n or \t becomes a
					// space; otherwise "FROM\ncm.teams" would not match \s+.
					Matcher m = name.matcher(l.group(1).replace("\\t", " ").replace("\\n", " "));
					while (m.find()) {
						// Names with neither FROM/JOIN before nor "(" after are skipped; "SELECT
						// cm.teamsCreate(" is checked, while "WHERE cm.teams.id = ?" is not.
						if (m.group(1) == null && m.group(4) == null)
							continue;
						String qualified = m.group(2) + "." + m.group(3);
						// PostgreSQL folds unquoted identifiers to lower case, so
						// regman.createPost is looked up as createpost. A routine and a relation
						// both count, and the sum is zero only when neither exists.
						int found = TestDatabase.intValue(c, "SELECT count(*) FROM pg_proc AS p, pg_namespace AS n WHERE p.pronamespace = n.oid AND n.nspname = lower(?) AND p.proname = lower(?)",
								m.group(2), m.group(3))
								+ TestDatabase.intValue(c, "SELECT count(*) FROM pg_class AS r, pg_namespace AS n WHERE r.relnamespace = n.oid AND n.nspname = lower(?) AND r.relname = lower(?)",
										m.group(2), m.group(3));
						// A TreeSet keeps the report sorted and lists each name once per file.
						if (found == 0)
							missing.add(qualified + " (" + file.getFileName() + ")");
					}
				}
			}
		}
		assertTrue("missing: " + missing, missing.isEmpty());
	}

	private static String read(Path file) throws IOException {
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
	}
}
