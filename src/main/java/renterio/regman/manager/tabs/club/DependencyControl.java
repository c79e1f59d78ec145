package renterio.regman.manager.tabs.club;

import common.T;
import common.Util;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.NameClub;
import modules.cup.iface.RegistrationClub;
import modules.regman.iface.Post;
import modules.regman.iface.TeamDependence;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import renterio.CheckboxCombo;
import renterio.ImageButton;
import renterio.RowGrid;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.LabelDecorator;
import renterio.providers.label.NameableLabelProvider;
import renterio.util.GUI;

/**
 * Shows one team dependency as a read-only row or an editable row, stacked so that only one is
 * visible at a time.
 */
public class DependencyControl extends Composite {

	private StackLayout layout = new StackLayout();
	
	private RowGrid view;
	private RowGrid edit;
	private Text descriptionEdit;
	private CheckboxCombo teamsEdit;
	private Button playersEdit;
	private Button leadersEdit;
	private Button othersEdit;
	private ImageButton save;
	private ImageButton undo;
	private TeamDependence td;
	private CLabel descriptionView;
	private CLabel teamsView;
	private ImageButton editButton;
	private Button playersView;
	private Button leadersView;
	private Button othersView;
	private ImageButton remove;
	
	/**
	 * Starts on the view row. setDependency must be called before any button is pressed, because
	 * every handler works on the dependency it stores.
	 */
	public DependencyControl(Composite parent, int style) {
		super(parent, style);
		GUI.removeMargings(layout);
		setLayout(layout);
		view = new RowGrid(this, 0);
		view.removeMargins();
		
		edit = new RowGrid(this, 0);
		edit.removeMargins();
		
		layout.topControl = view;
		
		createViewRow();
		createEditRow();
		
	}

	private void createEditRow() {
		// Every edit control calls validate() when it changes, so the save button always matches
		// the current form.
		descriptionEdit = edit.createControl(Text.class, SWT.BORDER, false, 250);
		descriptionEdit.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				validate();
			}
		});
		edit.createControl(CLabel.class, SWT.NONE, false, 34);
		teamsEdit = edit.createViewer(CheckboxCombo.class, 0, false, 200);
		teamsEdit.setContentProvider(new ListContentProvider());

		NameableLabelProvider labelProvider = new NameableLabelProvider(
				 "<'category.name'><'name' pre=' '><'suffix' pre=' '>", teamsEdit) {
			@Override
			public String getText(Object object) {
				// A List is shown as a summary of the chosen teams. Empty and one-entry lists get
				// a prompt instead, since saving needs at least two teams.
				if(object instanceof List<?>) {
					List<?> list = (List<?>) object;
					if(list.isEmpty()) return T.T("Inga lag valda (två lag måste väljas)");
					if(list.size() == 1) {
						return T.T("X och ? (välj ett lag till)", T.and(Util.getNamedList(list, 
								 "<'category.shortName'><'name' pre=' '><'suffix' pre=' '>")));
					}
					return T.and(Util.getNamedList(list, 
						 "<'category.shortName'><'name' pre=' '><'suffix' pre=' '>"));
				}
				return super.getText(object);
			}
		};
		
		labelProvider.setDecorator(new LabelDecorator() {
			public String decorate(String original, Object object) {
				// Teams from another registration of the same club get its registration number
				// appended, so the source of each choice is visible.
				if(!(object instanceof List)) {
					Post post = (Post) object;
					if(!Util.equals(post.getParent(), td.getClubPost().getPost())) {
						return original + T.T(" (från anmälan X)", 
								post.getParent().getName().format("<'registrationNr'>"));
					}
				}
				return original;
			}
		});
		
		teamsEdit.setLabelProvider(labelProvider);
		teamsEdit.addCheckStateListener(new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				validate();
			}
		});
		// Blank labels like this are fixed-width spacers between columns.
		edit.createControl(CLabel.class, SWT.NONE, false, 24);
		playersEdit = edit.createControl(Button.class, SWT.CHECK, false);
		playersEdit.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				validate();
			}
		});
		edit.createControl(CLabel.class, SWT.NONE, false).setText("/");
		leadersEdit = edit.createControl(Button.class, SWT.CHECK, false);
		leadersEdit.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				validate();
			}
		});
		edit.createControl(CLabel.class, SWT.NONE, false).setText("/");
		othersEdit = edit.createControl(Button.class, SWT.CHECK, false);
		othersEdit.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				validate();
			}
		});
		edit.createControl(CLabel.class, SWT.NONE, false, 24);
		save = edit.createControl(ImageButton.class, SWT.NONE, false);
		save.setImage("images/silk/accept.png");
		save.setEnabled(false);
		save.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Copies the form into the dependency, then rebuilds both rows from it through
				// setDependency before switching back to the view row.
				td.setDescription(descriptionEdit.getText());
				td.setCommonPlayers(playersEdit.getSelection());
				td.setCommonLeaders(leadersEdit.getSelection());
				td.setCommonOthers(othersEdit.getSelection());
				// Linked teams that are no longer checked are unlinked first.
				for(Post p : td.getTeamPosts().asPosts()) {
					if(!teamsEdit.getChecked(p)) td.removeTeamPost(new TeamSubPostWrapper(p));
				}
				// Checked elements are always Posts, because the combo input is the List<Post>
				// built in setDependency.
				for(Object o : teamsEdit.getCheckedElements()) {
					td.addTeamPost(new TeamSubPostWrapper((Post) o));
				}
        setDependency(td);
				layout.topControl = view;
				layout();
			}
		});
		undo = edit.createControl(ImageButton.class, SWT.NONE, false);
		undo.setImage("images/silk/arrow_undo.png");
		undo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Discards the edits by reloading the form from the dependency, which has not been
				// changed.
				setDependency(td);
				layout.topControl = view;
				layout();
			}
		});
	}

	private void createViewRow() {
		descriptionView = view.createControl(CLabel.class, SWT.NONE, false, 250);
		((GridData) descriptionView.getLayoutData()).horizontalIndent = 3;
		view.createControl(CLabel.class, SWT.NONE, false, 43);
		teamsView = view.createControl(CLabel.class, SWT.NONE, false, 226);
		view.createControl(CLabel.class, SWT.NONE, false, 24);
		playersView = view.createControl(Button.class, SWT.CHECK, false);
		// View checkboxes are disabled, so they only display the stored flags.
		playersView.setEnabled(false);
		view.createControl(CLabel.class, SWT.NONE, false).setText("/");
		leadersView = view.createControl(Button.class, SWT.CHECK, false);
		leadersView.setEnabled(false);
		view.createControl(CLabel.class, SWT.NONE, false).setText("/");
		othersView = view.createControl(Button.class, SWT.CHECK, false);
		othersView.setEnabled(false);
		view.createControl(CLabel.class, SWT.NONE, false, 24);
		editButton = view.createControl(ImageButton.class, SWT.NONE, false);
		editButton.setImage("images/silk/pencil.png");
		editButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				layout.topControl = edit;
				layout();
			}
		});
		remove = view.createControl(ImageButton.class, SWT.NONE, false);
		remove.setImage("images/silk/delete.png");
		remove.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				td.remove();
				// The ancestor is taken before dispose(), because SWT throws on getParent() once
				// the widget is disposed. It is then laid out again to close the gap.
				Composite tmp = getParent().getParent().getParent();
				DependencyControl.this.dispose();
				tmp.layout();
			}
		});
	}

	public void setDependency(TeamDependence td) {
		this.td = td;

		descriptionView.setText(td.getDescription());
		playersView.setSelection(td.hasCommonPlayers());
		leadersView.setSelection(td.hasCommonLeaders());
		othersView.setSelection(td.hasCommonOthers());

		// These posts fill the read-only team text and become the checked set in the edit combo.
		List<Post> posts = td.getTeamPosts().asPosts();
		teamsView.setText(T.and(Util.getNamedList(posts, 
				 "<'category.shortName'><'name' pre=' '><'suffix' pre=' '>")));
		
		descriptionEdit.setText(td.getDescription());
		playersEdit.setSelection(td.hasCommonPlayers());
		leadersEdit.setSelection(td.hasCommonLeaders());
		othersEdit.setSelection(td.hasCommonOthers());
		
		//build list with all teams of the club's registrations
		RegClubPostWrapper rcpw = td.getClubPost();
		NameClub nc = rcpw.getRegClub().getNameClub();
		List<Post> teamPosts = new ArrayList<Post>();
		for(RegistrationClub rc : nc.getRegistrationClubs()) {
			teamPosts.addAll(rc.getPostWrapped().getTeams().without("removed").asPosts());
		}
		
		teamsEdit.setInput(teamPosts);
		// Input is set first, because the check state is applied to elements of the current input.
		teamsEdit.setCheckedElements(posts.toArray());
		
		// Sets the save button state for the values just loaded.
		validate();
	}
	
	/**
	 * Save is enabled only with a non-empty description, at least two checked teams, and at least
	 * one of players, leaders or others shared.
	 */
	private void validate() {
		if(descriptionEdit.getText().isEmpty() 
				|| teamsEdit.getCheckedElements().length <= 1) {
			save.setEnabled(false);
		} else {
			if(!playersEdit.getSelection() 
					&& !leadersEdit.getSelection() 
					&& !othersEdit.getSelection()) {
				
				save.setEnabled(false); 
			} else {
				save.setEnabled(true);
			}
		}		
	}

}
