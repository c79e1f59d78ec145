package renterio.regman.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import algorithm.SampleCup;

import common.T;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import modules.EntityFactory;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.LanguageImpl;
import modules.common.impl.NationImpl;
import modules.regman.iface.Post;
import modules.regman.iface.RegistrationQuestion;
import modules.regman.iface.Revision;
import modules.regman.iface.TeamDependence;
import modules.regman.impl.PostImpl;
import modules.regman.impl.RegistrationQuestionImpl;
import modules.regman.impl.TeamDependenceImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.RegClubTeamsWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper.OverageRequestStatus;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.web.core.TestWebServer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import renterio.CheckboxCombo;
import renterio.ClientFixture;
import renterio.ImageButton;
import renterio.regman.manager.column.RegistrationQuestionColumn;
import renterio.regman.manager.filters.standard.TeamManifestedFilter;
import renterio.regman.manager.tabs.club.DependencyControl;

/**
 * The stack item "Laganmälningar" of the registrations tab (job 13): "Lägg till anmälan" opens the
 * team form on the web; a registration that came in through the form is found with a filter,
 * opened, edited, undone, saved, marked as read and opened on its own page on the web.
 */
public class TeamRegistrationsTest {

	@Test
	public void aNewRegistrationIsFilteredEditedSavedAndMarkedAsRead() throws Exception {
		SampleCup s = RegmanClient.cup(4);
		RegClubPostWrapper incoming = newRegistration(s, "Nya klubben");

		final RegmanClient client = new RegmanClient(new RegistrationsPart(), s);
		try {
			final Table table = RegmanClient.all(client.shell, Table.class).get(0);
			client.until("the registrations", () -> table.getItemCount() == 5);

			// "Lägg till anmälan" opens the team form on the web, as the client's user
			TestWebServer.Answer page = client.onTheWeb(T.T("Lägg till anmälan"), T.T("Lägg till anmälan"));
			assertTrue(page.body, page.body.contains("data-form=\"" + s.form.getId() + "\"") && page.body.contains("value=\"" + RegmanClient.USER + "\""));

			// the filter of the teams not yet approved leaves the new registration alone
			final MultiFilterPostViewer filters = RegmanClient.all(client.shell, MultiFilterPostViewer.class).get(0);
			client.until("the filters", () -> filters.getFilters() != null);
			Object notApproved = null;
			for (Object f : filters.getFilters().getFilters(T.T("Lag baserat på status")))
				if (f instanceof TeamManifestedFilter && f.toString().equals(T.T("Anmälningar med ej godkända lag")))
					notApproved = f;
			filters.setSelectedFilters(Arrays.asList(notApproved));
			client.until("the filtered list", () -> names(table).equals(Arrays.asList("Nya klubben")));

			// open it
			table.setSelection(0);
			Event e = new Event();
			e.item = table.getItem(0);
			table.notifyListeners(SWT.Selection, e);
			client.until("the registration", () -> client.shows(T.T("Spara")) && nameField(client) != null);
			final Button save = (Button) client.find(T.T("Spara"));
			assertFalse(save.isEnabled());
			assertTrue(((Button) client.find(T.T("Markera som läst"))).isEnabled());

			// an edit can be undone
			nameField(client).setText("Nya IK");
			client.until("save enabled", () -> save.isEnabled());
			client.click(T.T("Ångra"));
			client.until("undone", () -> !save.isEnabled() && nameField(client).getText().equals("Nya klubben"));

			// and saved
			nameField(client).setText("Nya IK");
			client.until("save enabled", () -> save.isEnabled());
			client.click(T.T("Spara"));
			client.until("saved", () -> !save.isEnabled() && names(table).equals(Arrays.asList("Nya IK")));
			assertEquals("Nya IK", EntityFactory.reload(incoming.getPost()).wrap().getName().get("name"));

			// marking it as read approves it (the form has sent its confirmation mail)
			client.click(T.T("Markera som läst"));
			client.until("read", () -> !((Button) client.find(T.T("Markera som läst"))).isEnabled());
			assertTrue(EntityFactory.reload(incoming.getPost()).wrap().statusMatches(Revision.Status.APPROVED));

			// "Redigera på webben" opens the registration's own page, which reads the club and its
			// team as the client's user
			TestWebServer.Answer edit = client.onTheWeb(T.T("Redigera på webben"), "Nya IK");
			String rest = "/" + s.cup.getId() + "," + s.edition.getId() + ",rest/reg/" + incoming.getPost().getId();
			assertTrue(edit.body, edit.body.contains("data-url=\"http://" + TestWebServer.REG_HOST + rest + "\""));
			String data = TestWebServer.request("GET", TestWebServer.REG_HOST, rest, null, null, client.cookie).body;
			assertTrue(data, data.contains("\"name\":\"Nya IK\"") && data.contains("\"teams\":[{\"regClubPostId\":" + incoming.getPost().getId() + ","));
		} finally {
			client.close();
		}
	}

	@Test
	public void aClubWithARejectedOverageRequestGetsItCounted() throws Exception {
		SampleCup s = RegmanClient.cup(4);
		RegClubPostWrapper rcpw = newRegistration(s, "Äldre IK");
		TeamPlayerSubPostWrapper player = rcpw.getTeams().get(0).addPlayer("Olle Äldre");
		player.getOverageWrapper().setStatus(OverageRequestStatus.Rejected);
		player.setStatus(Revision.Status.PENDING);
		assertEquals("1", rcpw.getOverageWrapper().getName().get("rejected"));
	}

	@Test
	public void aChosenAnswerShowsInTheClientsLanguage() throws Exception {
		SampleCup s = RegmanClient.cup(4);
		RegistrationQuestion q = RegistrationQuestionImpl.construct(s.edition, s.subCup, RegistrationQuestion.RegistrationQuestionType.choice);
		new EntityDescriptionWrapper(q, s.cup).setDescription(EntityDescriptionWrapper.EntityDescriptionContext.RegistrationQuestion, "Resa", s.cup.getAdminLanguage());
		RegistrationQuestion.RegistrationQuestionOption bus = RegistrationQuestion.RegistrationQuestionOption.make();
		// the English name stored first
		bus.name = new LinkedHashMap<>();
		bus.name.put(LanguageImpl.english().getId(), "Bus");
		bus.name.put(LanguageImpl.svenska().getId(), "Buss");
		q.addOption(bus);
		Post post = s.teams.get(0).getRegClub().getPost();
		((RegClubPostWrapper) post.wrap()).setQuestionAnswer(q, bus.id);
		assertEquals("Buss", new RegistrationQuestionColumn("Resa").getObject(post));
	}

	@Test
	public void aTeamUncheckedInADependencyIsLeftOutWhenItIsSaved() throws Exception {
		SampleCup s = RegmanClient.cup(4);
		RegClubPostWrapper rcpw = newRegistration(s, "Beroende IK");
		for (int i = 0; i < 2; i++)
			newTeam(s, rcpw);
		// the club's three teams share their leaders, as "Lagrelationer" saves a new relation
		TeamDependence td = EntityFactory.construct(TeamDependenceImpl.class, rcpw);
		td.setDescription("Samma ledare");
		td.setCommonLeaders(true);
		for (TeamSubPostWrapper tspw : rcpw.getTeams())
			td.addTeamPost(tspw);
		Post third = rcpw.getTeams().get(2).getPost();

		final RegmanClient client = new RegmanClient(new RegistrationsPart(), s);
		try {
			final Table table = RegmanClient.all(client.shell, Table.class).get(0);
			client.until("the registrations", () -> names(table).contains("Beroende IK"));
			table.setSelection(names(table).indexOf("Beroende IK"));
			Event e = new Event();
			e.item = table.getItem(table.getSelectionIndex());
			table.notifyListeners(SWT.Selection, e);
			client.until("the registration", () -> client.shows(T.T("Spara")));
			for (TabFolder folder : RegmanClient.all(client.shell, TabFolder.class))
				for (TabItem item : folder.getItems())
					if (item.getText().equals(T.T("Laganmälningar"))) {
						folder.setSelection(item);
						Event select = new Event();
						select.item = item;
						folder.notifyListeners(SWT.Selection, select);
					}
			client.until("the relation", () -> RegmanClient.all(client.shell, DependencyControl.class).size() == 1);

			// edited: the third team unchecked, and saved
			DependencyControl dc = RegmanClient.all(client.shell, DependencyControl.class).get(0);
			List<ImageButton> buttons = RegmanClient.all(dc, ImageButton.class); // edit, remove, save, undo
			ClientFixture.clickImage(buttons.get(0));
			Field teams = DependencyControl.class.getDeclaredField("teamsEdit");
			teams.setAccessible(true);
			((CheckboxCombo) teams.get(dc)).setChecked(third, false);
			ClientFixture.clickImage(buttons.get(2));
			List<Post> saved = td.getTeamPosts().asPosts();
			assertEquals(2, saved.size());
			assertFalse(saved.contains(third));
		} finally {
			client.close();
		}
	}

	/** The name field of the registration's overview tab. */
	private static Text nameField(RegmanClient client) {
		for (Text t : RegmanClient.all(client.shell, Text.class))
			if (t.isVisible() && (t.getText().startsWith("Nya")))
				return t;
		return null;
	}

	/**
	 * A registration as the registration form leaves it: the club and one team of the category,
	 * both waiting for the organizer.
	 */
	static RegClubPostWrapper newRegistration(SampleCup s, String name) {
		RegClubPostWrapper rcpw = s.form.createPost();
		rcpw.setName(name);
		rcpw.setContactName("Kontakt " + name);
		rcpw.setContactEmail(name.replace(' ', '.').toLowerCase() + "@" + s.cup.getAlphaName() + ".test");
		rcpw.setCity("Borås");
		rcpw.setNationId(NationImpl.getByCode.getEntity("se").getId());
		rcpw.setStatus(Revision.Status.PENDING);
		rcpw.manifest();
		newTeam(s, rcpw);
		return rcpw;
	}

	/** A team of the category in the registration, waiting for the organizer. */
	private static void newTeam(SampleCup s, RegClubPostWrapper rcpw) {
		TeamSubPostWrapper tspw = s.form.getTeamSubForm().createPost();
		tspw.setParent(rcpw);
		tspw.relateEntityPost(s.category.getCategory(), PostImpl.RelationTypes.TeamCategory);
		RegClubTeamsWrapper.calcAndSetSuffix(tspw);
		tspw.setStatus(Revision.Status.PENDING);
	}

	static List<String> names(Table table) {
		String[] names = new String[table.getItemCount()];
		for (int i = 0; i < names.length; i++)
			names[i] = table.getItem(i).getText(0).trim();
		return Arrays.asList(names);
	}
}
