/*
 * Builds the contact tab of a league form, with grouped fields for the team name, the contact
 * person, the contact address and a player, each registered with the viewer's pwm and keyed to one
 * field. Team and contact fields are registered under Forms.Main. Player fields go under
 * Forms.Player and appear only for the fields that the entity's player subform lists. Choosing a
 * player in the combo makes that player the Player form's post. doRefresh refills the combo from
 * the post's only team and, when that team has no players, clears the Player form's post.
 */
package renterio.regman.manager.tabs.league;

import java.util.List;

import common.T;

import modules.common.iface.Nation;
import modules.common.impl.NationImpl;
import modules.regman.impl.forms.club.RegClubFormImpl.RegClubFields;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.LeaguePostWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper.TeamPlayerFields;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.ExpandableGroup;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.SyncRunnable;
import renterio.providers.ViewerHandler;
import renterio.providers.content.EntityProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.content.posts.PostValueEntityCombo;
import renterio.providers.content.posts.PostValueText;
import renterio.providers.label.NameableLabelProvider;
import renterio.regman.manager.tabs.PostViewerTab;
import renterio.regman.manager.viewers.LeagueFormPostViewer;
import renterio.regman.manager.viewers.PostViewer.Forms;
import renterio.util.GUI;

public class LeagueFormContactTab extends PostViewerTab {

    private LeagueFormPostViewer viewer;
    private ComboViewer playerCombo;
    private PostValueEntityCombo nationCombo;
    /**
     * These colors are fetched once in the constructor and handed to GUI.disposer together with
     * the parent in createControl.
     */
    private Color gray;
    private Color black;

    public LeagueFormContactTab(LeagueFormPostViewer viewer) {
        super(viewer, 0);
        this.viewer = viewer;
        gray = GUI.SWTColor(SWT.COLOR_WIDGET_BACKGROUND);
        black = GUI.SWTColor(SWT.COLOR_BLACK);
        this.setText(T.T("Kontaktinformation"));
    }

    @Override
    protected Control createControl(Composite parent) {

        GUI.disposer(parent, gray, black);

        ColumnGrid cg = new ColumnGrid(parent, SWT.None);
        cg.setMargin(24);
        cg.setSpacing(24);

        ExpandableGroup group = cg.createControl(ExpandableGroup.class, SWT.NONE, false);
        group.setText(T.T("Lagets namn"));
        InputGrid ig = group.createBody(InputGrid.class, SWT.None);

        // Each field is created, registered with pwm under its form and then given its key; every
        // field in this tab follows the same pattern.
        PostValueText text = ig.createInputControl(T.T("Namn:"), PostValueText.class, SWT.BORDER);
        viewer.formWrapper.pwm.register(Forms.Main, text);
        text.setKey(RegClubFields.Name);

        group = cg.createControl(ExpandableGroup.class, SWT.NONE, false);
        group.setText(T.T("Kontaktperson"));
        ig = group.createBody(InputGrid.class, SWT.None);
        ig.setSpacing(1);
        RowGrid name_rg = ig.createInputControl(T.T("Namn:"), RowGrid.class, SWT.None);
        text = name_rg.createControl(PostValueText.class, SWT.BORDER, true);
        viewer.formWrapper.pwm.register(Forms.Main, text);
        text.setKey(RegClubFields.ContactName);

        RowGrid email_rg = ig.createInputControl(T.T("E-post:"), RowGrid.class, SWT.None);
        text = email_rg.createControl(PostValueText.class, SWT.BORDER, true);
        viewer.formWrapper.pwm.register(Forms.Main, text);
        text.setKey(RegClubFields.ContactEmail);

        text = ig.createInputControl(T.T("Telefonnr:"), PostValueText.class, SWT.BORDER);
        viewer.formWrapper.pwm.register(Forms.Main, text);
        text.setKey(RegClubFields.ContactPhone);

        group = cg.createControl(ExpandableGroup.class, SWT.NONE, false);
        group.setText(T.T("Adress till kontaktpersonen"));
        ig = group.createBody(InputGrid.class, SWT.None);
        ig.setSpacing(1);

        text = ig.createInputControl(T.T("Gatuadress:"), PostValueText.class, SWT.BORDER);
        viewer.formWrapper.pwm.register(Forms.Main, text);
        text.setKey(RegClubFields.Street);

        text = ig.createInputControl(T.T("Postnr:"), PostValueText.class, SWT.BORDER);
        viewer.formWrapper.pwm.register(Forms.Main, text);
        text.setKey(RegClubFields.Postal);

        text = ig.createInputControl(T.T("Stad:"), PostValueText.class, SWT.BORDER);
        viewer.formWrapper.pwm.register(Forms.Main, text);
        text.setKey(RegClubFields.City);

        // Country is a read-only combo whose entries come from an EntityProvider over
        // NationImpl.getAll, each shown as the name followed by the code in parentheses.
        nationCombo = ig.createInputControl(T.T("Land:"), PostValueEntityCombo.class, SWT.BORDER | SWT.READ_ONLY);
        nationCombo.getCombo().setContentProvider(
                new EntityProvider<Nation>(Nation.class, NationImpl.getAll, viewer.formWrapper.sh));
        nationCombo.getCombo().setLabelProvider(
                new NameableLabelProvider("<'name'> (<'code'>)", nationCombo.getCombo()));
        viewer.formWrapper.pwm.register(Forms.Main, nationCombo);
        nationCombo.setKey(RegClubFields.NationId);
        // Up to ten countries are shown before the drop-down list scrolls.
        nationCombo.getCombo().getCombo().setVisibleItemCount(10);

        // Setting an input makes the JFace viewer ask its content provider for elements; a plain
        // Object serves as that input.
        nationCombo.getCombo().setInput(new Object());

        group = cg.createControl(ExpandableGroup.class, SWT.NONE, false);
        group.setText(T.T("Spelare"));
        ig = group.createBody(InputGrid.class, SWT.None);
        ig.setSpacing(1);
        // The player combo starts empty; doRefresh supplies its list of players.
        playerCombo = ig.createInputViewer(T.T("Namn:"), ComboViewer.class, SWT.READ_ONLY);
        playerCombo.setContentProvider(new ListContentProvider());
        playerCombo.setLabelProvider(new NameableLabelProvider("<'name'>", playerCombo));
        playerCombo.addSelectionChangedListener(new ISelectionChangedListener() {

            public void selectionChanged(SelectionChangedEvent event) {
                // An empty selection yields null and is ignored, so the Player form keeps its last
                // post.
                TeamPlayerSubPostWrapper tpspw = (TeamPlayerSubPostWrapper) ((StructuredSelection) event.getSelection())
                        .getFirstElement();
                if (tpspw != null) {
                    viewer.formWrapper.pwm.setPost(tpspw, Forms.Player, false);
                }

            }
        });

        // The optional player fields are chosen from the entity's player subform. For example, a
        // list holding only Height and Email adds two fields, shown in the fixed order Email, then
        // Height.
        List<TeamPlayerFields> playerFields = viewer.formWrapper.getEntity().getTeamSubForm()
                .getPlayerSubForm().getPlayerFields();

        if (playerFields.contains(TeamPlayerFields.Email)) {
            text = ig.createInputControl(T.T("E-post:"), PostValueText.class, SWT.BORDER);
            viewer.formWrapper.pwm.register(Forms.Player, text);
            text.setKey(TeamPlayerFields.Email);
        }

        if (playerFields.contains(TeamPlayerFields.BirthDate)) {
            text = ig.createInputControl(T.T("Födelsedatum"), PostValueText.class, SWT.BORDER);
            viewer.formWrapper.pwm.register(Forms.Player, text);
            text.setKey(TeamPlayerFields.BirthDate);
        }

        if (playerFields.contains(TeamPlayerFields.ShirtNr)) {
            text = ig.createInputControl(T.T("Tröjnummer"), PostValueText.class, SWT.BORDER);
            viewer.formWrapper.pwm.register(Forms.Player, text);
            text.setKey(TeamPlayerFields.ShirtNr);
        }

        if (playerFields.contains(TeamPlayerFields.Height)) {
            text = ig.createInputControl(T.T("Längd"), PostValueText.class, SWT.BORDER);
            viewer.formWrapper.pwm.register(Forms.Player, text);
            text.setKey(TeamPlayerFields.Height);
        }

        return cg;
    }

    @Override
    protected void doRefresh() {

        if (post == null)
            return;
        // This cast assumes post is a LeaguePostWrapper. The player list is read before the
        // SyncRunnable, and only widget updates run inside it.
        final List<TeamPlayerSubPostWrapper> players = ((LeaguePostWrapper) post).getOnlyTeam().getPlayers()
                .getWrappedList();
        new SyncRunnable<Object>() {
            public Object run() {
                // With no players, the Player form gets a null post, so its fields drop any
                // previously selected player's values.
                if (players.isEmpty()) {
                    playerCombo.setInput(players);
                    playerCombo.refresh();
                    viewer.formWrapper.pwm.setPost((PostWrapper) null, Forms.Player, false);
                } else {
                    playerCombo.setInput(players);
                    // If select changes the combo's selection, the listener above passes the
                    // chosen player to the Player form.
                    ViewerHandler.select(playerCombo);

                }
                return null;
            }
        }.start();
    };

}
