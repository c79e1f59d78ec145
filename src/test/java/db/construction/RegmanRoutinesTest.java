/*
 * Drives regman routines through plain SQL on a TestDatabase connection. Each test gets a new form
 * and a post from setUp and works on that post. It checks revisions and values, removal of a post
 * with its sub posts, team posts, the spread of payments over moneys, and invoice numbering.
 * tearDown rolls everything back, so no test sees another's rows.
 */
package db.construction;

import static db.construction.TestDatabase.execute;
import static db.construction.TestDatabase.intValue;
import static db.construction.TestDatabase.value;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The regman schema: posts and their revisions and values, team posts, the spread of payments, and invoice numbers. */
public class RegmanRoutinesTest {

	private Connection c;
	/**
	 * Created anew before each test; the post belongs to the form.
	 */
	private int form, post;

	@Before
	public void setUp() throws Exception {
		c = TestDatabase.connect();
		form = intValue(c, "SELECT regman.formsCreate(0, 35)");
		// The first argument is NULL; the post's id comes back as the single value.
		post = intValue(c, "SELECT regman.createPost(NULL, ?)", form);
	}

	@After
	public void tearDown() throws Exception {
		// The connection is outside autocommit, so this rollback discards every row the test made.
		c.rollback();
		c.close();
	}

	@Test
	public void valuesGoToTheLastRevisionAndAreApproved() throws Exception {
		// Names and values are passed as parallel text arrays, here one pair.
		value(c, "SELECT regman.setPostValue(NULL, ?, '{\"TeamName\"}', '{\"Blue\"}')", post);
		assertEquals("Blue", value(c, "SELECT teamName FROM regman.view_teamPosts WHERE id = ?", post));
		// The value is read back from the post's latest revision, found through lastRevisionId.
		int revision = intValue(c, "SELECT lastRevisionId FROM regman.posts WHERE id = ?", post);
		assertEquals("Blue", value(c, "SELECT value FROM regman.values WHERE revisionId = ? AND name = 'TeamName'", revision));

		// Approving the first revision directly means the next value goes to a new revision and
		// leaves "Blue" as the approved value.
		execute(c, "UPDATE regman.revisions SET status = 'APPROVED' WHERE id = ?", revision);
		int next = intValue(c, "SELECT regman.postRevisionsCreate(0, 39, ?, NULL, 'EDIT')", post);
		value(c, "SELECT regman.setPostValue(NULL, ?, '{\"TeamName\"}', '{\"Red\"}')", post);
		// An EDIT revision on a post that already has one gets revisionNr 2.
		assertEquals(2, intValue(c, "SELECT revisionNr FROM regman.revisions WHERE id = ?", next));
		// After the edit, the approved value stays "Blue" while the latest value is "Red".
		assertEquals("Blue", value(c, "SELECT lastapprovedvalues -> 'TeamName' FROM regman.posts WHERE id = ?", post));
		assertEquals("Red", value(c, "SELECT lastvalues -> 'TeamName' FROM regman.posts WHERE id = ?", post));
	}

	@Test
	public void aRemoveRevisionRemovesThePostAndItsSubPosts() throws Exception {
		int sub = intValue(c, "SELECT regman.createPost(NULL, ?)", form);
		// The second post becomes a child only by having its parentId set.
		execute(c, "UPDATE regman.posts SET parentId = ? WHERE id = ?", post, sub);
		assertEquals(0, intValue(c, "SELECT regman.isAncestorRemoved(?)", sub));
		// The REMOVE revision is made on the parent only.
		value(c, "SELECT regman.postRevisionsCreate(0, 39, ?, NULL, 'REMOVE')", post);
		assertEquals(1, intValue(c, "SELECT regman.isPostRemoved(?)", post));
		// The sub post is not itself marked removed, but isAncestorRemoved now finds the removed
		// parent.
		assertEquals(0, intValue(c, "SELECT regman.isPostRemoved(?)", sub));
		assertEquals(1, intValue(c, "SELECT regman.isAncestorRemoved(?)", sub));
	}

	@Test
	public void aTeamPostIsManifestOnceItHasATeam() throws Exception {
		TestDatabase.Cup cup = new TestDatabase.Cup(c);
		int team = cup.team(c);
		// A StandbyIndex value with no team relation makes the post a standby.
		value(c, "SELECT regman.setPostValue(NULL, ?, '{\"StandbyIndex\"}', '{\"3\"}')", post);
		assertEquals(1, intValue(c, "SELECT regman.isTeamStandby(?)", post));
		// Relating a team turns standby into manifest.
		value(c, "SELECT regman.relate_entityPost(0, ?, ?, 'Team')", team, post);
		assertEquals(team, intValue(c, "SELECT teamId FROM regman.view_teamPosts WHERE id = ?", post));
		assertEquals(1, intValue(c, "SELECT regman.isTeamManifest(?)", post));
		assertEquals(0, intValue(c, "SELECT regman.isTeamStandby(?)", post));
		// Dropping the Team relation ends the manifest state.
		value(c, "SELECT regman.unrelate_entityRel(0, 'Team', ?)", post);
		assertEquals(0, intValue(c, "SELECT regman.isTeamManifest(?)", post));
	}

	@Test
	public void paymentsAreSpreadOverMoneys() throws Exception {
		int money = intValue(c, "SELECT regman.moneysCreate(0, 42, ?)", post);
		int payment = intValue(c, "SELECT regman.paymentsCreate(0, 43, ?, 0::smallint)", post);
		// Relating 100 and then increasing by 50 leaves a single row of 150; the amount comes back
		// as a Double.
		value(c, "SELECT regman.relate_moneyPayments(0, ?, ?, 100)", money, payment);
		value(c, "SELECT regman.increase_moneyPayments(0, ?, ?, 50)", money, payment);
		assertEquals(150.0, (Double) value(c, "SELECT amount FROM regman.rel_moneyPayments WHERE moneyId = ?", money), 0);
		// Resetting the payment deletes all of its rows in rel_moneyPayments.
		value(c, "SELECT regman.reset_payment(0, ?)", payment);
		assertEquals(0, intValue(c, "SELECT count(*) FROM regman.rel_moneyPayments WHERE paymentId = ?", payment));
	}
	@Test
	public void invoicesAreNumberedInTheSeriesOfTheirCup() throws Exception {
		TestDatabase.Cup cup = new TestDatabase.Cup(c);
		int settings = intValue(c, "SELECT regman.cupInvoiceSettingsCreate(0, 188, ?)", cup.cup);
		// Numbers run on from invoiceNrStart, giving 7000 and then 7001.
		execute(c, "UPDATE regman.cupInvoiceSettings SET invoiceNrStart = 7000 WHERE id = ?", settings);
		assertEquals(7000, invoiceNr(cup));
		assertEquals(7001, invoiceNr(cup));
		execute(c, "UPDATE regman.cupInvoiceSettings SET invoiceNrStart = 8000 WHERE id = ?", settings);
		// After the start is raised to 8000, the next invoice takes 8000 rather than 7002.
		assertEquals(8000, invoiceNr(cup));
		// a cup with no invoice settings yet starts where CupInvoiceSettingsImpl.byCup starts it
		assertEquals(4000, invoiceNr(new TestDatabase.Cup(c)));
	}

	/**
	 * Creates an invoice of this post in the given cup and returns the number the database gave
	 * it.
	 */
	private int invoiceNr(TestDatabase.Cup cup) throws Exception {
		int invoice = intValue(c, "SELECT regman.invoicesCreate(0, 187, ?, ?, ?, ?, ?, ?, 0::smallint)", cup.currency, cup.language, post, cup.cup, cup.edition, cup.subCup);
		return intValue(c, "SELECT invoiceNr FROM regman.invoices WHERE id = ?", invoice);
	}
}
