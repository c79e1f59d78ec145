package db.construction;

import common.Password;
import common.PasswordManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The database cupman_construction_test, built once per test run by RebuildDatabaseTask from an empty
 * database, and a connection to it whose work each test rolls back.
 */
public class TestDatabase {

	public static final String NAME = "cupman_construction_test";

	private static boolean built;

	public static synchronized void build() throws Exception {
		if (built)
			return;
		Password pwd = PasswordManager.get(PasswordManager.PasswordDomain.database);
		pwd.addData("db", NAME);
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://" + pwd.getData("host") + "/postgres", pwd.getUsername(), pwd.getPassword())) {
			c.createStatement().execute("DROP DATABASE IF EXISTS " + NAME);
		}
		new RebuildDatabaseTask().run(null);
		built = true;
	}

	/** A connection to the built database, outside autocommit. */
	public static Connection connect() throws Exception {
		build();
		Password pwd = PasswordManager.get(PasswordManager.PasswordDomain.database);
		Connection c = DriverManager.getConnection("jdbc:postgresql://" + pwd.getData("host") + "/" + NAME, pwd.getUsername(), pwd.getPassword());
		c.setAutoCommit(false);
		return c;
	}

	/** The first column of the first row, or null when there is none. */
	public static Object value(Connection c, String sql, Object... params) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}

	public static int intValue(Connection c, String sql, Object... params) throws SQLException {
		return ((Number) value(c, sql, params)).intValue();
	}

	public static void execute(Connection c, String sql, Object... params) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			ps.execute();
		}
	}

	/** A cup with the seeded Swedish language and currency, an edition, a sub cup of a sport, a stage and a category. */
	public static class Cup {
		public final int language, currency, cup, edition, sport, subCup, stage, category;

		public Cup(Connection c) throws SQLException {
			language = intValue(c, "SELECT id FROM public.languages WHERE code = 'sv'");
			currency = intValue(c, "SELECT id FROM public.currencies WHERE code = 'SEK'");
			cup = intValue(c, "SELECT cm.cupsCreate(0, 12, ?, ?, ?)", language, currency, language);
			edition = intValue(c, "SELECT cm.editionsCreate(0, 31, ?)", cup);
			sport = intValue(c, "SELECT cm.sportsCreate(0, 7)");
			subCup = intValue(c, "SELECT cm.subCupsCreate(0, 23, ?, ?)", cup, sport);
			stage = intValue(c, "SELECT cm.stagesCreate(0, 22, ?)", cup);
			category = intValue(c, "SELECT cm.categoriesCreate(0, 10, ?)", cup);
		}

		/** A team of a new registration club (with its registration post). */
		public int team(Connection c) throws SQLException {
			int form = intValue(c, "SELECT regman.formsCreate(0, 35)");
			int post = intValue(c, "SELECT regman.postsCreate(0, 36, ?)", form);
			int club = intValue(c, "SELECT club.registrationClubsCreate(0, 94, ?, ?, ?)", post, edition, subCup);
			return intValue(c, "SELECT cm.teamsCreate(0, 24, ?, ?, ?, ?)", club, category, edition, subCup);
		}
	}
}
