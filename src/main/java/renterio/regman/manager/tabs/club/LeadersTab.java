/*
 * Lets an operator pick one of a club's teams, or all teams at once, in a combo, and then view and
 * edit that selection's leaders in a table. Each combo selection goes through setTeam, which
 * stores the team, points the form's post manager at it and fills the table with leaders not
 * marked removed. Name, email, phone and role are edited through a cell modifier. Two link-styled
 * columns open a set-password dialog or send a reset mail, using an editing support that runs an
 * action when its cell is committed. The add and remove buttons change the data and then call
 * refreshTeamList and the form's refresh, while doRefresh reloads the team list from the club
 * post.
 */
package renterio.regman.manager.tabs.club;

import common.ProgressAdapter;
import common.T;
import common.Util;
import common.context.Context;
import common.privileges.HierarchyGuard;
import common.privileges.HierarchyGuard.Ranks;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import modules.common.iface.User;
import modules.common.iface.messages.Mail;
import modules.common.impl.ResetPassword;
import modules.common.impl.UserImpl;
import modules.cup.iface.Cup;
import modules.regman.collection.PostCollection;
import modules.regman.iface.Revision;
import modules.regman.impl.forms.team.TeamTeamleaderSubFormImpl.TeamLeaderRoles;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ComboBoxViewerCellEditor;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import renterio.ButtonGrid;
import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.ScrolledComposite;
import renterio.SelectionChangedListener;
import renterio.async.ASyncRunnable;
import renterio.dialog.MessageDialog;
import renterio.dialog.QuestionDialog;
import renterio.dialog.SetPasswordDialog;
import renterio.main.HeaderComposite;
import renterio.providers.ViewerHandler;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.content.ExtraItemProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.content.ViewerMenuManager;
import renterio.providers.label.LabelDecorator;
import renterio.providers.label.NameableLabelProvider;
import renterio.providers.label.NameableTableLabelProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.regman.manager.dialog.AddLeaderDialog;
import renterio.regman.manager.tabs.PostViewerTab;
import renterio.regman.manager.viewers.ClubFormPostViewer;
import renterio.regman.manager.viewers.PostViewer.Forms;
import renterio.util.GUI;

public class LeadersTab extends PostViewerTab {

	/**
	 * Sentinel for the "all teams" entry, compared by identity (==) in both selection handlers, so
	 * it must be this same instance that the combo's content provider returns first.
	 */
	private static final String ALL = T.T("(Alla)");
	private ColumnGrid grid;
	private ClubFormPostViewer viewer;
	/**
	 * Both colours are passed to GUI.disposer together with the viewer's control in the
	 * constructor.
	 */
	private Color gray = GUI.SWTColor(SWT.COLOR_WIDGET_BACKGROUND);
	private Color black = GUI.SWTColor(SWT.COLOR_BLACK);
	private ComboViewer teamCombo;
	private TableViewer leaderViewer;
	private Button addLeaderButton;
	private Button removeLeaderButton;
	/**
	 * Team whose leaders are shown; null while "all" is selected.
	 */
	private TeamSubPostWrapper tspw;
	private TableViewerColumn changePasswordColumn;
	private TableViewerColumn sendPasswordColumn;

	public LeadersTab(ClubFormPostViewer viewer) {
		super(viewer,0,false);
		this.viewer = viewer;
		setText(T.T("Ledare"));
		GUI.disposer(viewer.getControl(),gray,black);
		
	}

	@Override
	protected Control createControl(Composite parent) {
		ScrolledComposite sc = new ScrolledComposite(parent,SWT.V_SCROLL);
		grid = new ColumnGrid(sc,0);
		grid.setMargin(24);
		grid.setSpacing(24);
		sc.setContent(grid);
		HeaderComposite group = grid.createControl(HeaderComposite.class, 0, false);
		group.setHeaderText(T.T("Välj lag:"));
		InputGrid ig = group.createBody(InputGrid.class, 0);
		teamCombo = ig.createInputViewer(T.T("Lag:"), ComboViewer.class, SWT.BORDER | SWT.READ_ONLY);
		
		// Puts ALL ahead of the team list, so the first combo entry is always the "all" choice and
		// the teams follow.
		teamCombo.setContentProvider(new ExtraItemProvider(new ListContentProvider()) {
			@Override
			public Object[] getFirst() {
				return new Object[]{ALL};
			}
		});
		
		// Label pattern for teams; individual sports prefix the player names so entries can be
		// told apart, for example "Player A - category".
		String format = "<*'tspw_cat'*>";
		if(viewer.formWrapper.sh.getSubCup().getSport().isIndividual())
		{
			//Individual mode
			format = "<'playerNames'> - <*'tspw_cat'*>";
		}
		NameableLabelProvider nlp = new NameableLabelProvider(format, teamCombo, viewer.formWrapper.sh);
		
		// The decorator only changes TeamSubPostWrapper entries that have signed the age check, so
		// the ALL string and unsigned teams keep their original label.
		if(Context.getContext().getCup().uses(Cup.Modules.agecheck))
		{
			nlp.setDecorator(new LabelDecorator()
			{
				@Override
				public String decorate(String original, Object object) {
					if(object instanceof TeamSubPostWrapper)
					{
						TeamSubPostWrapper _tspw = (TeamSubPostWrapper)object;
						if(_tspw.hasSignedAgeCheck())
						{
							return original + " (signerad ålderskontroll)";
						}
					}
					
					return original;
				}
			});
		}
		
		teamCombo.setLabelProvider(nlp);

		teamCombo.addSelectionChangedListener(new SelectionChangedListener<Object>() {
			@Override
			public void selectionChanged(Object object) {
				// The identity test works because getFirst returns the same ALL constant.
				if(object == ALL)
				{
					setTeam(null);
				}
				else
				{
					setTeam((TeamSubPostWrapper)object);
				}
			}	
		});
		
		ViewerMenuManager menu = new ViewerMenuManager(viewer.formWrapper.sh);
		teamCombo.getCombo().setMenu(menu.createContextMenu(teamCombo));
		
		ColumnGrid cg = grid.createControl(ColumnGrid.class, 0, true);
		
		cg.removeMargins();
		ButtonGrid buttonRow = cg.createControl(ButtonGrid.class, 0, false);
		buttonRow.removeMargins();
		
		addLeaderButton = buttonRow.createControl(Button.class, 0, false);
		GUI.setImage(addLeaderButton, "images/silk/add.png");
		addLeaderButton.setText(T.T("Lägg till ledare..."));
		addLeaderButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent event) {
				// The add button is enabled only by setTeam with a non-null team, so the combo
				// selection here is a team and not the ALL string.
				AddLeaderDialog dialog = new AddLeaderDialog(viewer.formWrapper.sh,(TeamSubPostWrapper)GUI.getSelection(teamCombo));
				if(dialog.open() == Dialog.OK)
				{
					// The dialog's task is run before the lists are reloaded, so refreshTeamList
					// already sees the new leader.
					dialog.getTask().run(new ProgressAdapter());
					refreshTeamList();
					viewer.formWrapper.sh.refresh();
				}
			}
		});
		
		removeLeaderButton = buttonRow.createControl(Button.class, 0, false);
		GUI.setImage(removeLeaderButton, "images/silk/delete.png");
		removeLeaderButton.setText(T.T("Ta bort ledare"));
		// Stays disabled until a leader row is selected; the leader selection listener switches it
		// on and off.
		removeLeaderButton.setEnabled(false);
		removeLeaderButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Reaching this handler needs the enabled button, which the selection listener
				// enables only while a leader is selected.
				TeamTeamleaderSubPostWrapper tlspw = (TeamTeamleaderSubPostWrapper)GUI.getSelection(leaderViewer);
				
				int answer = QuestionDialog.openQuestion(T.T("Ta bort ledare"), T.T("Vill du ta bort X?",tlspw.getName().get("name")), T.T("Ja, ta bort X",tlspw.getName().get("name")), T.T("Nej"));
				
				if(answer == Dialog.OK)
				{
					// The leader is only marked removed; refreshTeamList then reloads with
					// without("removed"), which drops it from the table.
					tlspw.setRemoved();
					tlspw.removeManifestation();
					refreshTeamList();
					viewer.formWrapper.sh.refresh();
				}
			}
		});		
		
		// Order must match the table columns, the label provider formats and the cell editor
		// array: index 3 is the role, and 4 and 5 are the password link columns.
		final String[] columnProperties = {"NAME","EMAIL","PHONE","TYPE","SETPASSWORD","SENDPASSWORD"};
		leaderViewer = cg.createViewer(TableViewer.class, SWT.FULL_SELECTION | SWT.BORDER, true, 200);
		leaderViewer.getTable().setHeaderVisible(true);
		leaderViewer.getTable().setLinesVisible(true);
		leaderViewer.setContentProvider(new ListContentProvider());
		leaderViewer.setColumnProperties(columnProperties);
		// One format each for columns 0 to 2; column 3 has an empty format and its value is
		// supplied by getObject below.
		leaderViewer.setLabelProvider(new NameableTableLabelProvider(leaderViewer,viewer.formWrapper.sh,"<'name'>","<'email'>","<'phone'>","") {
			@Override
			protected Object getObject(Object object, int column) {
				TeamTeamleaderSubPostWrapper tpspw = (TeamTeamleaderSubPostWrapper)object;
				// For column 3 the role enum becomes a translated word, for example Parent gives
				// "Förälder". Other columns, and any role not listed in the switch, return the
				// leader itself for the format to render.
				if(column == 3)
				{
					switch(tpspw.getRoleValue().getEnum())
					{
					case Leader:
						return T.T("Ledare");
					case Parent:
						return T.T("Förälder");
					case Registrator:
						return T.T("Anmälare");
					case Companion:
						return T.T("Medföljare");
					}
				}
				
				return object;
			}
			
			
		});
		
		leaderViewer.addSelectionChangedListener(new SelectionChangedListener<TeamTeamleaderSubPostWrapper>() {
			@Override
			public void selectionChanged(TeamTeamleaderSubPostWrapper object) {
				// The button is enabled first. If the selection was cleared (object null), the
				// no-argument overload then disables it again and restores the generic label.
				leaderViewer.getTable().showSelection();
				removeLeaderButton.setEnabled(true);
				if(object == null)
				{
					selectionChanged();
				}
				else
				{
					removeLeaderButton.setText(T.T("Ta bort X",object.getName().get("name")));
					// Re-layout is needed because the label now holds the leader's name and its
					// width changes.
					removeLeaderButton.getParent().layout();
				}
			}

			@Override
			public void selectionChanged() {
				removeLeaderButton.setEnabled(false);
				removeLeaderButton.setText(T.T("Ta bort ledare"));
				removeLeaderButton.getParent().layout();
			}});
		
		// Plain TableColumns create columns 0 to 3. The two TableViewerColumns below become
		// columns 4 and 5, which the mouse-move listener checks.
		TableColumn column = new TableColumn(leaderViewer.getTable(),SWT.NONE);
		column.setText(T.T("Namn"));
		column.setWidth(200);
		column = new TableColumn(leaderViewer.getTable(),SWT.NONE);
		column.setText(T.T("Epost"));
		column.setWidth(150);
		column = new TableColumn(leaderViewer.getTable(),SWT.NONE);
		column.setText(T.T("Telefonnr"));
		column.setWidth(150);
		column = new TableColumn(leaderViewer.getTable(),SWT.NONE);
		column.setText(T.T("Ledartyp"));
		column.setWidth(120);
		
		// Password columns have their own label provider and editing support, which is why the
		// cell editor array holds null at their positions.
		changePasswordColumn = new TableViewerColumn(leaderViewer, SWT.NONE);
		changePasswordColumn.getColumn().setWidth(120);
		changePasswordColumn.setLabelProvider(new CellLinkLabelProvider(T.T("Byt lösenord")));
		changePasswordColumn.setEditingSupport(new LeaderEditingSupport(leaderViewer)
		{
			@Override
			protected boolean canEdit(Object element) {
				return true;
			}

			@Override
			protected void run(TeamTeamleaderSubPostWrapper leader) {
				// A leader's email may not yet belong to a user account, in which case a user
				// object is constructed from that email.
				User user = UserImpl.getUser(leader.getEmail());
				if(user == null)
				{
					user = UserImpl.construct(leader.getEmail());
				}

				Ranks rank = HierarchyGuard.getRank(user);
				// Only the god and king ranks count as admin here. Such accounts can have their
				// password changed only by a caller who is god.
				boolean isAdmin = rank == Ranks.god || rank == Ranks.king;
				boolean iAmGod = HierarchyGuard.isGod(Context.getContext().getUserId());
				
				
				//Unable to change passwords of higher ranking admins
				if(isAdmin && !iAmGod)
				{
					MessageDialog.openMessage(T.T("Ej tillåten"), T.T("X är administratör i en annan turnering, så vi kan inte låta dig byta lösenordet.",leader.getNameString()));
				}		
				else
				{
					SetPasswordDialog dialog = new SetPasswordDialog(user);
					if(dialog.open() == Dialog.OK)
					{
						dialog.getTask().run(new ProgressAdapter());
					}
				}
			}
		});
		
		sendPasswordColumn = new TableViewerColumn(leaderViewer, SWT.NONE);
		sendPasswordColumn.getColumn().setWidth(120);
		sendPasswordColumn.setLabelProvider(new CellLinkLabelProvider(T.T("Skicka lösenord")));
		sendPasswordColumn.setEditingSupport(new LeaderEditingSupport(leaderViewer)
		{
			@Override
			protected boolean canEdit(Object element) {
				return true;
			}

			@Override
			protected void run(TeamTeamleaderSubPostWrapper leader) {
				// Nothing is sent unless the operator confirms.
				int answer = QuestionDialog.openQuestion(T.T("Skicka återställ lösenordslänk"), T.T("Cup Manager kommer skicka ett e-post med instruktioner för hur ledaren återställer sitt lösenord.\nVill du fortsätta?"), T.T("Ja"), T.T("Nej"));
				
				if(answer == Dialog.OK)
				{
					User user = UserImpl.getUser(leader.getEmail());
					if(user == null)
					{
						user = UserImpl.construct(leader.getEmail());
					}
					
					try {
						// The mail's language comes from the leader's parent's parent, and the
						// mail is tagged with that same wrapper's post.
						Mail mail = ResetPassword.sendResetPasswordMail(user, viewer.formWrapper.sh.getCup(), viewer.formWrapper.sh.getEdition(), viewer.formWrapper.sh.getSubCup(), leader.getParent().getParent().getLanguage(), false);
						mail.tag(leader.getParent().getParent().getPost());
					} catch (UnsupportedEncodingException e) {
						// The checked encoding exception is rethrown unchecked, so the failure
						// propagates out of the cell action.
						throw new RuntimeException(e);
					}
				}
			}
		});
		
		leaderViewer.getTable().addMouseMoveListener(new MouseMoveListener() {
			public void mouseMove(MouseEvent e) {
				// Shows a hand cursor while the pointer is over column 4 or 5 of any row, so the
				// two link cells look clickable.
				TableItem item = leaderViewer.getTable().getItem(new Point(e.x, e.y));
				if(item != null)
				{
					for(int i : new int[]{4,5})
					{
						Rectangle rect = item.getBounds(i);
						if(rect.contains(e.x, e.y))
						{
							leaderViewer.getTable().setCursor(GUI.getCursor(SWT.CURSOR_HAND));
							return;
						}
					}
				}
				// Reached when the pointer is off any row or outside both link cells; null
				// restores the default cursor.
				leaderViewer.getTable().setCursor(null);
			}
		});
		
		leaderViewer.setCellModifier(new ICellModifier() {

			@Override
			public boolean canModify(Object element, String property) {
				TeamTeamleaderSubPostWrapper tpspw = (TeamTeamleaderSubPostWrapper)element;
				//Can't change the registrator
				return !property.isEmpty() && tpspw.getRoleValue().getEnum() != TeamLeaderRoles.Registrator; 
			}

			@Override
			public Object getValue(Object element, String property) {

				TeamTeamleaderSubPostWrapper tpspw = (TeamTeamleaderSubPostWrapper)element;
				if(property.equals("NAME"))
				{
					return tpspw.getName().get("name");
				}
				if(property.equals("EMAIL"))
				{
					return tpspw.getName().get("email");
				}
				if(property.equals("PHONE"))
				{
					return tpspw.getName().get("phone");
				}
				if(property.equals("TYPE"))
				{
					return tpspw.getRoleValue().getEnum();
				}
				
				// Properties without an editor, such as the password columns, yield an empty
				// string.
				return "";
			}

			@Override
			public void modify(Object element, String property, Object value) {
				// The leader is taken from the table selection rather than the element argument.
				// The row being edited is the selected one, since the table uses full-row
				// selection.
				TeamTeamleaderSubPostWrapper leaderPost = (TeamTeamleaderSubPostWrapper)GUI.getSelection(leaderViewer);
				
				if(property.equals("NAME"))
				{
					String name = ""+value;
					// A value is applied only if it differs and is non-empty. Clearing the name
					// cell, for example, keeps the old name, and each applied change also sets the
					// status to APPROVED.
					if(!Util.equals(leaderPost.getName().get("name"),name) && !name.isEmpty())
					{
						leaderPost.setName(name);
						leaderPost.setStatus(Revision.Status.APPROVED);
						leaderViewer.refresh();
					}
				}
				if(property.equals("EMAIL"))
				{
					String email = ""+value;
					if(!Util.equals(leaderPost.getName().get("email"),email) && !email.isEmpty())
					{
						leaderPost.changeEmail(email);
						leaderPost.setStatus(Revision.Status.APPROVED);
						leaderViewer.refresh();
					}
				}
				if(property.equals("PHONE"))
				{
					String phone = ""+value;
					if(!Util.equals(leaderPost.getName().get("phone"),phone) && !phone.isEmpty())
					{
						leaderPost.setPhone(phone);
						leaderPost.setStatus(Revision.Status.APPROVED);
						leaderViewer.refresh();
					}
				}
				if(property.equals("TYPE"))
				{
					// The role combo can commit null when nothing is chosen, and that case is
					// ignored.
					TeamLeaderRoles role = (TeamLeaderRoles)value;
					if(!Util.equals(leaderPost.getRoleValue().getEnum(),role) && role != null)
					{
						leaderPost.getRoleValue().set(role);
						leaderPost.setStatus(Revision.Status.APPROVED);
						leaderViewer.refresh();
					}
				}
			}
		});
	
		TextCellEditor nameEditor = new TextCellEditor(leaderViewer.getTable());
		TextCellEditor emailEditor = new TextCellEditor(leaderViewer.getTable());
		TextCellEditor phoneEditor = new TextCellEditor(leaderViewer.getTable());
		// Role editor. Its choices are limited by the input set below, and it is never shown for
		// Registrator rows because canModify refuses them.
		ComboBoxViewerCellEditor typeEditor = new ComboBoxViewerCellEditor(leaderViewer.getTable());
		typeEditor.setContenProvider(new ArrayContentProvider());
		typeEditor.setLabelProvider(new StandardLabelProvider()
		{
			@Override
			public String getText(Object element) {
				if(element == TeamLeaderRoles.Leader)
				{
					return T.T("Ledare");
				}
				else if(element == TeamLeaderRoles.Parent)
				{
					return T.T("Förälder");
				}
				else if(element == TeamLeaderRoles.Companion)
				{
					return T.T("Medföljare");
				}
				
				// Only Registrator reaches this fallback, and it can only be displayed, not
				// chosen, because it is absent from the input.
				return T.T("Annan"); //Registrator
			}
			
		});
		// Exactly three roles can be assigned by editing.
		typeEditor.setInput(new Object[]{TeamLeaderRoles.Leader,TeamLeaderRoles.Parent,TeamLeaderRoles.Companion});
		
		// Entries align with columnProperties; the link columns get null because their editing
		// support supplies the editor.
		leaderViewer.setCellEditors(new CellEditor[]{nameEditor,emailEditor,phoneEditor,typeEditor,null,null});
		
		return sc;
	}

	/**
	 * Draws a fixed text, underlined and coloured, in every row, so the cell looks like a
	 * hyperlink whatever the row's data.
	 */
	private class CellLinkLabelProvider extends StyledCellLabelProvider
	{
		private String text;
		private RGB color;

		public CellLinkLabelProvider(String text)
		{
			this.text = text;
			// Default link colour when none is given.
			this.color = new RGB(100,100,150);
		}
		
		public CellLinkLabelProvider(String text, RGB color) {
			this.text = text;
			this.color = color;
		}

		@Override
		public void update(ViewerCell cell)
		{
			cell.setText(text);
			StyleRange r = new StyleRange();
			// The range covers the first 100 characters, which spans the whole label for the short
			// texts used here.
			r.start=0; r.length=100; r.underline=true;
			r.foreground = GUI.SWTColor(color);
			cell.setStyleRanges(new StyleRange[]{r});
			super.update(cell);
		}
	}
	
	/**
	 * A checkbox cell editor with a constant value, used only as a trigger. When the click
	 * commits, setValue ignores the value and calls run with that row's leader.
	 */
	private abstract class LeaderEditingSupport extends EditingSupport
	{
		public LeaderEditingSupport(ColumnViewer viewer)
		{
			super(viewer);
		}

		@Override
		protected CellEditor getCellEditor(Object element) 
		{
			return new CheckboxCellEditor();
		}

		@Override
		protected Object getValue(Object element) 
		{
			return true;
		}

		@Override
		protected void setValue(Object element, Object value) 
		{
			// The element is the model object from the content provider, a
			// TeamTeamleaderSubPostWrapper for every row.
			run((TeamTeamleaderSubPostWrapper)element);
		}
		
		protected abstract void run(TeamTeamleaderSubPostWrapper leader); 
	}
	
	@Override
	protected void doRefresh() {
		// Without a club post there are no teams to list.
		if(post == null) return;
		
		RegClubPostWrapper cpw = (RegClubPostWrapper)post;
		
		// Teams marked removed are left out of the combo.
		PostCollection<TeamSubPostWrapper> teams = cpw.getTeams().without("removed");
		
		//For individual sports, sort by names
		if(viewer.formWrapper.sh.getSubCup().getSport().isIndividual())
		{
			teams = teams.orderBy("<'playerNames'>");
		}
		
		// The list is built here and captured as final for the runnable.
		final List<TeamSubPostWrapper> list = teams.getWrappedList();
		new ASyncRunnable()
		{
			@Override
			public void run() {
				teamCombo.setInput(list);
				
				// A club with exactly one team selects it directly, which triggers setTeam and
				// shows that team's leaders. Otherwise ViewerHandler decides the selection.
				if(list.size()==1)
				{
					teamCombo.setSelection(new StructuredSelection(list.get(0)));
				}
				else
				{
					ViewerHandler.select(teamCombo);
				}
			}
		};
	}

	private void refreshTeamList() {
		// Re-applies the current combo choice, so after an add or remove the leader table is
		// rebuilt from fresh data for the same team or for "all".
		Object selection = GUI.getSelection(teamCombo);
		if(selection == ALL)
		{
			setTeam(null);
		}
		else
		{
			setTeam((TeamSubPostWrapper)selection);
		}
	}

	private void setTeam(TeamSubPostWrapper tspw) {
		this.tspw = tspw;
		// With null, the post manager is given no team in the Team form.
		viewer.formWrapper.pwm.setPost(tspw, Forms.Team, false);
		
		if(tspw == null)
		{
			RegClubPostWrapper cpw = (RegClubPostWrapper)post;
			List<TeamTeamleaderSubPostWrapper> list = new ArrayList<TeamTeamleaderSubPostWrapper>();
			// Leaders of each team returned by getTeams are concatenated in team order, leaving
			// out leaders marked removed.
			for(TeamSubPostWrapper tw : cpw.getTeams())
			{
				list.addAll(tw.getTeamleaders().without("removed").getWrappedList());
			}
			leaderViewer.setInput(list);
			
			// In "all" mode there is no single team to receive a new leader, so adding is
			// disabled.
			addLeaderButton.setEnabled(false);
		}
		else
		{
			addLeaderButton.setEnabled(true);
			leaderViewer.setInput(tspw.getTeamleaders().without("removed").getWrappedList());
		}
	}
}
