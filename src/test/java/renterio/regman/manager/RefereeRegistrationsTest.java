package renterio.regman.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import algorithm.SampleCup;

import common.ProgressAdapter;
import common.T;

import java.util.Arrays;

import modules.common.impl.NationImpl;
import modules.regman.iface.LocalRefereeForm;
import modules.regman.iface.Revision;
import modules.regman.impl.forms.referee.LocalRefereeFormImpl;
import modules.regman.wrap.referee.LocalRefereePostWrapper;
import modules.web.core.TestWebServer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.junit.Test;

import renterio.action.ApproveLocalRefereeAction;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.RefereeFormSettingsModel;
import renterio.splitbutton.SplitButton;

/**
 * The stack item "Domare" of the registrations tab (job 17): without a referee form it points
 * to the settings; once referees are turned on there, "Lägg till domaranmälan" opens the referee
 * form's page, the referees that registered on the form are listed, a registration opens on its
 * own page on the web and is approved, which makes the referee; undoing the approval removes it.
 */
public class RefereeRegistrationsTest {

	@Test
	public void refereesTurnedOnInTheSettingsRegisterAndOneIsApproved() throws Exception {
		SampleCup s = RegmanClient.cup(1);
		final RegmanClient client = new RegmanClient(new RegistrationsPart(), s);
		try {
			client.click(T.T("Domare"));
			assertTrue(client.shows(T.T("Ni har inte aktiverat domare.")));

			// Settings, Domare: referees are used
			SuperModel settings = new SuperModel(s.edition, s.subCup);
			RefereeFormSettingsModel.RefereeFormSettingsTemplate referees = settings.builtModel(RefereeFormSettingsModel.class).getCurrent().get(0);
			referees.useReferees = true;
			referees.registrationOpen = true;
			settings.manifest(new ProgressAdapter());
			client.sh.settingsChanged();
			client.click(T.T("Domare"));
			assertTrue(client.shows(T.T("Lägg till domaranmälan")));

			// "Lägg till domaranmälan" opens the referee form on the web, as the client's user
			LocalRefereeForm form = LocalRefereeFormImpl.getForm(s.edition, s.subCup);
			TestWebServer.Answer page = client.onTheWeb(T.T("Lägg till domaranmälan"), T.T("Lägg till anmälan"));
			assertTrue(page.body, page.body.contains("data-form=\"" + form.getId() + "\"") && page.body.contains("value=\"" + RegmanClient.USER + "\""));

			// a referee registers on the form
			LocalRefereePostWrapper rut = form.createPost();
			rut.setName("Rut", "Domare");
			rut.setEmail("rut@domare.test");
			rut.setNation(NationImpl.getByCode.getEntity("se"));
			rut.setStatus(Revision.Status.PENDING);
			client.clickTip(T.T("Uppdatera"));

			final Table table = visibleTable(client);
			client.until("the referee", () -> TeamRegistrationsTest.names(table).equals(Arrays.asList("Rut Domare")));
			table.setSelection(0);
			Event e = new Event();
			e.item = table.getItem(0);
			table.notifyListeners(SWT.Selection, e);
			client.until("the registration", () -> client.shows(T.T("Godkänn/neka") + " \u25be"));

			// "Redigera på webben" opens the registration's own page, with its data, as the client's user
			TestWebServer.Answer edit = client.onTheWeb(T.T("Redigera på webben"), "Rut Domare");
			assertTrue(edit.body, edit.body.contains("name=\"localRefereePostId\" value=\"" + rut.getPost().getId() + "\"") && edit.body.contains("value=\"rut@domare.test\""));

			// approved
			client.whenShown(T.T("Vill du verkligen godkänna X?", "Rut Domare"), () -> client.click(IDialogConstants.YES_LABEL));
			client.whenShown(T.T("Domare godkänd"), () -> client.click(IDialogConstants.OK_LABEL));
			for (SplitButton status : RegmanClient.all(client.shell, SplitButton.class))
				if (status.isVisible())
					for (MenuItem item : status.getMenu().getItems())
						if (item.getText().equals(T.T("Godkänn X", "Rut Domare")))
							item.notifyListeners(SWT.Selection, new Event());
			client.until("approved", () -> client.shows(T.T("Godkänd") + " \u25be"));
			assertEquals(LocalRefereePostWrapper.LocalRefereeStatus.Manifest, new LocalRefereePostWrapper(modules.EntityFactory.reload(rut.getPost())).getRefereeStatus());
			assertNotNull(new LocalRefereePostWrapper(modules.EntityFactory.reload(rut.getPost())).getReferee());

			// on the approved referee the action offers to undo the approval, and undoes it
			ApproveLocalRefereeAction undo = new ApproveLocalRefereeAction(client.sh, modules.EntityFactory.reload(rut.getPost()));
			assertEquals(T.T("Ångra godkännande av X...", "Rut Domare"), undo.getText());
			undo.run();
			assertNull(new LocalRefereePostWrapper(modules.EntityFactory.reload(rut.getPost())).getReferee());
		} finally {
			client.close();
		}
	}

	private static Table visibleTable(RegmanClient client) {
		for (Table t : RegmanClient.all(client.shell, Table.class))
			if (t.isVisible() && t.getColumnCount() > 1)
				return t;
		throw new AssertionError("no list");
	}
}
