/*
 * Shows one club registration's teams as a grid with one row per team, and lets the user edit the
 * name, team type and lodging, and move a team between states: approved, standby list or removed.
 * setPost must be called first. It stores the post, selection handler and viewer, registers this
 * control with the viewer's PostValueManager, sets the column count and builds the rows through
 * internalRefresh. internalRefresh reads each team into a TeamTemplate and creates the widgets
 * inside SyncRunnable blocks. Each state-changing action updates the team wrapper, rebuilds the
 * grid, refreshes the selection handler and viewer banners, and runs the team listeners.
 */
package renterio.regman.manager.tabs.club;

import com.google.common.base.Optional;

import common.LocalTask;
import common.ProgressListener;
import common.T;
import common.Util;
import common.events.HappeningManager;
import common.events.payloads.TeamApprovalPayload;
import common.events.payloads.TeamOnStandbyPayload;
import common.log.Logga;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import modules.common.impl.EntityDescriptionWrapper;
import modules.cup.iface.Category;
import modules.cup.iface.LocalCategory;
import modules.lodging.iface.Lodging;
import modules.lodging.impl.LodgingImpl;
import modules.regman.collection.PostCollection;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.Revision;
import modules.regman.iface.Revision.Action;
import modules.regman.iface.TeamType;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.impl.TeamTypeImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.RegClubTeamsWrapper;
import modules.regman.wrap.team.StandbyList;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper.TeamFields;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.EditLabel;
import renterio.ImageButton;
import renterio.RowGrid;
import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.SyncRunnable;
import renterio.dialog.MessageDialog;
import renterio.dialog.ProgressDialog;
import renterio.dialog.QuestionDialog;
import renterio.main.HeaderComposite;
import renterio.providers.content.CollectionContentProvider;
import renterio.providers.content.ExtraItemProvider;
import renterio.providers.content.posts.PostValueControl;
import renterio.providers.content.posts.PostValueManager;
import renterio.providers.content.posts.PostValueManager.PostTemplate;
import renterio.providers.content.posts.PostValueManager.PostValueKey;
import renterio.providers.label.EntityDescriptionLabelProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.regman.manager.viewers.PostViewer;
import renterio.regman.manager.viewers.PostViewer.Forms;
import renterio.util.GUI;

public class RegisteredTeamsTable extends HeaderComposite implements PostValueControl {

	/**
	 * The pattern gives day, short month name, two spaces and 24-hour time. It is used only for
	 * the registration date label on each row.
	 */
	private static final DateFormat dateFormatter = new SimpleDateFormat( "dd MMM  HH:mm" );
	
	/**
	 * Holds the values one row displays. They are read once from the team wrapper and the
	 * PostValueManager, so the widgets are filled from this object and not from live lookups.
	 */
	private static class TeamTemplate {
		private PostValueManager pwm;
		public TeamSubPostWrapper tspw;
		private Date registrationDate;
		public Category category;
		public String teamName;
		public int suffix;
		public boolean autoFixSuffixEnabled;
		public TeamType teamType;
		public String players;
		public Lodging lodging;
		public List<Lodging> lodgings;
		public Status status;
		public Optional<Integer> reserveSlot;
		public String code;

		/**
		 * freeSuffix is the unused suffix the caller computed for this team. It only decides
		 * whether the auto-fix button is offered.
		 */
		public TeamTemplate( TeamSubPostWrapper tspw, int freeSuffix, PostValueManager pwm ) {
			this.tspw = tspw;
			this.pwm = pwm;
			refresh( freeSuffix );
		}

		/**
		 * Name, suffix, team type id and chosen lodging id are read through the manager's settings
		 * for this wrapper, not from the wrapper itself. The two ids are turned into entities
		 * through SQL.getEntity.
		 */
		public void refresh() {
			category = tspw.getCategory();
			teamName = pwm.getSetting( PostValueKey.make( TeamFields.TeamName), tspw ).get(); 
			players = tspw.getName().format( "<'playerNames'>" );
			suffix = pwm.getSetting( PostValueKey.make( TeamFields.Suffix), tspw ).getInt(); 
			teamType = (TeamType) TeamTypeImpl.SQL.getEntity( pwm.getSetting( PostValueKey.make( TeamFields.TeamTypeId), tspw ).getInt() );
			lodging = (Lodging) LodgingImpl.SQL.getEntity( pwm.getSetting( PostValueKey.make( TeamFields.ChosenLodgingId), tspw ).getInt() );
			lodgings = tspw.getAvailableLodgings();
			reserveSlot = tspw.getStandbyPlace();
			code = tspw.getNumericPublicAccessCode();
			// Checks run in a fixed order, so removal wins over manifestation and manifestation
			// wins over standby. For example, a manifested team whose action is REMOVE shows as
			// Removed.
			if( tspw.actionMatches( Action.REMOVE ) ) status = Status.Removed;
			else if( tspw.isManifested() ) status = Status.Approved;
			else if( tspw.isStandby() ) status = Status.Standby;
			else status = Status.Registered;
			registrationDate = tspw.getPost().getRegistrationDate();
		}

		/**
		 * The button is offered only when a lower suffix is free. Free 2 with suffix 3 gives true;
		 * free 3 with suffix 3 gives false.
		 */
		public void refresh( int freeSuffix ) {
			refresh();
			this.autoFixSuffixEnabled = freeSuffix < suffix;
		}
	}
	
	/**
	 * Decides the status label's text and colour, and which action links setTeamRowValues creates
	 * for a row.
	 */
	private static enum Status {
		Approved, Registered, Removed,Standby
	}
	
	/**
	 * The first entry of every lodging combo. Choosing it stores lodging id "0".
	 */
	private static final String NO_LODGING = T.T( "Inget boende valt" );
	/**
	 * Counts the columns every row has: category, name or players, status, action row and second
	 * action row. setPost adds one each for team type and lodging.
	 */
	private static final int SPAN = 5;
	private RegClubPostWrapper post;
	private PostViewer<?> viewer;
	private SelectionHandler sh;
	private Composite body;
	/**
	 * True only while changeValue pushes a value to the manager, so the refresh callbacks it
	 * triggers do not rebuild the grid in the middle of an edit.
	 */
	private boolean isChanging;
	private boolean mayChooseLodging;
	private boolean usesTeamtypes;
	private CLabel teamTypeLabel;
	private CLabel lodgingLabel;
	private Hyperlink approveAllLink;
	/**
	 * The GridLayout column count, also used as the horizontal span of the category separators.
	 */
	private int span;
	/**
	 * Run in the order they were added after every approve, undo, standby, removal or bulk-approve
	 * action.
	 */
	private List<Runnable> teamListeners = new ArrayList<Runnable>();

	/**
	 * The header is built before the body, so teamTypeLabel and lodgingLabel exist when setPost
	 * later sets whether they are visible.
	 */
	public RegisteredTeamsTable( Composite parent, int style ) {
		super( parent, style | 0x2000000 | 0x1000000 );
		setHeaderText( T.T( "Anmälda lag" ) );
		createHeader();
		body = createBody( Composite.class, 0 );
		refreshHeaderBackground();
	}

	public void addControlDisposeListener( DisposeListener disposeListener ) {
		addDisposeListener( disposeListener );
	}

	/**
	 * A null post returns at once and keeps the previous post, handler and viewer. Registering
	 * under Forms.Team lets the manager call refresh on this table.
	 */
	public void setPost( final RegClubPostWrapper post, SelectionHandler sh, final PostViewer<?> viewer ) {
		if( post == null ) return;
		this.sh = sh;
		this.post = post;
		this.viewer = viewer;
		new SyncRunnable<Object>() { public Object run() {
			viewer.formWrapper.pwm.register( Forms.Team, RegisteredTeamsTable.this );
		return null; }}.start();

		// With team types and lodging both in use, span becomes 5 + 1 + 1 = 7. It must equal the
		// number of widgets createTeamRow adds per row, or the rows shift across columns.
		span = SPAN;
		usesTeamtypes = TeamTypeImpl.isUsed( sh.getEdition() );
		if( usesTeamtypes ) span ++;
		
		mayChooseLodging = LodgingAlternativeImpl.anyMayChooseLodging( sh.getEdition() ); 
		if( mayChooseLodging ) span++;
		
		// The layout is built before the sync block and applied inside it, together with the
		// header labels that match the optional columns.
		final GridLayout layout = new GridLayout( span, false );
		new SyncRunnable<Object>() { public Object run() {
			body.setLayout( layout );
			teamTypeLabel.setVisible( usesTeamtypes );
			lodgingLabel.setVisible( mayChooseLodging );
		return null; }}.start();
		internalRefresh();
	}

	/**
	 * Works in three steps: dispose the old widgets with redraw off, build a TeamTemplate per team
	 * outside any sync block, then create rows and footer in one sync block and turn redraw back
	 * on.
	 */
	private void internalRefresh() {
		new SyncRunnable<Object>() { public Object run() {
			setRedraw( false );
			clear();
		return null; }}.start();

		final List<TeamTemplate> templates = new ArrayList<TeamTemplate>();
		final Collection<TeamType> teamTypes = TeamTypeImpl.getAll( sh.getEdition() ); 
		// Only the teams left after passing these filter keys to without are shown and counted by
		// the footer.
		final PostCollection<TeamSubPostWrapper> teams = post.getTeams().without( "removed", "approved", "!manifest" );
		for( TeamSubPostWrapper tspw : teams ) {
			// The lookup key is the club name, a space and the team name, trimmed and lowercased.
			// For example "Club A" and "Blue" give "club a blue".
			String lookupName = tspw.getParent().getName().get( "name" ) + " " + tspw.getTeamName();
			lookupName = lookupName.trim().toLowerCase();
			// The form, the team's category, the lookup key and the team itself are passed in to
			// get the suffix compared in TeamTemplate.
			int suffix = RegClubTeamsWrapper.getUnusedFreeSuffix( (RegClubForm<?>) viewer.formWrapper.getForm(), tspw.getCategory(), lookupName, tspw );
			templates.add( new TeamTemplate( tspw, suffix, viewer.formWrapper.pwm ) );
		}

		new SyncRunnable<Object>() { public Object run() {

			Category old = null;
			for( int i=0; i<templates.size(); i++ ) {
				// Separators appear only with more than 10 teams, each time the category changes
				// from the previous row. With 12 teams whose first three categories are A, A, B,
				// one separator goes before the first B.
				if( old != null && !old.equals( templates.get( i ).category ) && templates.size() > 10 ) {
					Label separator = new Label( body, SWT.HORIZONTAL | SWT.SEPARATOR );
					GridData data = new GridData();
					data.grabExcessHorizontalSpace = true;
					data.horizontalAlignment = SWT.FILL;
					data.horizontalSpan = span;
					separator.setLayoutData( data );
				}
				old = templates.get( i ).category;
				// Row indexes start at 1. Values are set before listeners are attached because
				// setTeamRowValues creates the action-row links that the listeners look for.
				TeamRow row = createTeamRow( i + 1, teamTypes );
				setTeamRowValues( row, templates.get( i ) );
				attachTeamRowListeners( row, templates.get( i ) );
			}
			createFooter( templates );
			// Layout starts at the body's fourth ancestor so the enclosing containers pick up the
			// new row count. This needs body to sit at least four levels deep.
			body.getParent().getParent().getParent().getParent().layout( true, true );
			fixLayout();
			setRedraw( true );
			return null;
		}}.start();
	}

	/**
	 * Holds one row's widgets. A field stays null when its widget was not created: the name label
	 * and players label depend on the sport, the combos on the optional columns, and the action
	 * links on the status.
	 */
	private static class TeamRow {
		int index;
		CLabel categoryName;
		EditLabel teamNameLabel;
		CLabel playersLabel;
		ImageButton autoFixSuffix;
		CLabel statusLabel;
		ComboViewer teamTypeCombo;
		ComboViewer lodgingCombo;
		Hyperlink removeLink;
		CLabel registrationdateLabel;

		RowGrid actionRow;
		Hyperlink actionRowRemoveLink;
		Hyperlink actionRowApproveLink;
		Hyperlink actionRowReserveLink;
		Hyperlink actionRowDeApproveLink;
		Hyperlink actionRowDeReserveLink;
		public RowGrid secondActionRow;
	}

	/**
	 * Null checks skip any link that setTeamRowValues did not create for this status. For
	 * individual sports there is no name label, so the name and suffix listeners are not attached.
	 */
	private void attachTeamRowListeners( final TeamRow row, final TeamTemplate template ) {
		if( row.teamNameLabel != null ) {
			row.teamNameLabel.addSaveSelectionListener( new SelectionAdapter() {
				public void widgetSelected( SelectionEvent arg0 ) {
					String name = row.teamNameLabel.getText();
					// A name that is a number from 1 to 49 is shown with no suffix. "3" gets no
					// decoration; "Blue" gets a space and the wrapper's suffix.
					if( Util.isNumeric( name ) && Util.toInt( name ) > 0 && Util.toInt( name ) < 50 ) {
						row.teamNameLabel.setDecoration( "" );
					} else {
						row.teamNameLabel.setDecoration( " " + template.tspw.getSuffix() );
					}
					// The edit goes through changeValue, so the manager records it while this
					// table's own refresh is held off.
					changeValue( template.tspw, TeamFields.TeamName, name ); 
				}
			});
			row.autoFixSuffix.addSelectionListener( new SelectionAdapter() {
				public void widgetSelected( SelectionEvent arg0 ) {
					// Stores a freshly computed unused suffix, marks the revision approved and
					// rebuilds the grid, which recomputes every row's free suffix.
					RegClubTeamsWrapper.calcAndSetUnusedSuffix( template.tspw );
					template.tspw.setStatus( Revision.Status.APPROVED );
					refresh();
				}
			});
		}
		
		row.removeLink.addHyperlinkListener( new HyperlinkAdapter() {
			public void linkActivated( HyperlinkEvent e ) {
				// The same link toggles. A Removed team is restored by bringing the EDIT action to
				// the front; any other team asks for confirmation and is then removed.
				if( Util.equalsAny( template.status, Status.Removed ) ) {
					template.tspw.front( Action.EDIT );
					template.tspw.setStatus( Revision.Status.APPROVED );
					refresh();
					viewer.refreshBanners();
					sh.refresh();
				} else {
					int answer = QuestionDialog.openQuestion( 
							T.T( "Ta bort X?", template.tspw.getName().format( "<*'tspw_cat'*>", sh.getCup().getFormats() ).get() ),
							T.T( "Vill du verkligen ta bort X från {Y}s anmälan?", template.tspw.getName().format( "<*'tspw_cat'*>", sh.getCup().getFormats() ).get(), template.tspw.getParent().getName().get( "name" ) ), 
							T.T( "Ja, ta bort" ), 
							T.T( "Avbryt" )
					);
					// Only an answer of 0 removes the team; any other answer leaves it unchanged.
					if( answer == 0 ) {
						template.tspw.setRemoved();
						template.tspw.setStatus( Revision.Status.APPROVED );
						template.tspw.front( Action.REMOVE );
						// The removal time is stored as a yyyy/MM/dd HH:mm string, formatted at
						// the moment of the click.
						template.tspw.getPost().getValue( "RemovedDate" ).set( new SimpleDateFormat( "yyyy/MM/dd HH:mm" ).format( new Date() ) );
						template.tspw.setStatus( Revision.Status.APPROVED );
						template.tspw.removeManifestation();
						refresh();
						viewer.refreshBanners();
						sh.refresh();
						notifyTeamListeners();
					}
				}
			}
		});
		// Disabled when the whole registration post is removed, so no team can be toggled.
		row.removeLink.setEnabled( !template.pwm.isPostRemoved() );

		// Exists only for Removed rows. It confirms the removal by writing the removal date and
		// taking away the manifestation.
		if( row.actionRowRemoveLink != null ) {
			row.actionRowRemoveLink.addHyperlinkListener( new HyperlinkAdapter() {
				public void linkActivated( HyperlinkEvent arg0 ) {
					int answer = QuestionDialog.openQuestion( 
							T.T( "Ta bort X?", template.tspw.getName().format( "<*'tspw_cat'*>", sh.getCup().getFormats() ).get() ),
							T.T( "Vill du verkligen godkänna att X tas bort från {Y}s anmälan?", template.tspw.getName().format( "<*'tspw_cat'*>", sh.getCup().getFormats() ).get(), template.tspw.getParent().getName().get( "name" ) ), 
							T.T( "Ja, godkänn borttagning" ), 
							T.T( "Avbryt" )
					);
					if( answer == 0 ) {
						// A failure here is logged, and the grid, handler, banners and listeners
						// are still refreshed.
						try {
							template.tspw.setStatus( Revision.Status.APPROVED );
							template.tspw.front( Action.REMOVE );
							template.tspw.getPost().getValue( "RemovedDate" ).set( new SimpleDateFormat( "yyyy/MM/dd HH:mm" ).format( new Date() ) );
							template.tspw.setStatus( Revision.Status.APPROVED );
							template.tspw.removeManifestation();
						} catch( Exception e ) {
							Logga.Crash( e );
						}
						refresh();
						sh.refresh();
						viewer.refreshBanners();
						notifyTeamListeners();
					}
				}
			});
		}

		if( row.actionRowApproveLink != null ) {
			row.actionRowApproveLink.addHyperlinkListener( new HyperlinkAdapter() {
				public void linkActivated( HyperlinkEvent arg0 ) {
					LocalCategory category = template.tspw.getCategory().getLocal( sh.getSubCup(), sh.getEdition() );
					// When the category's team limit is reached, the user may approve anyway. Any
					// answer other than 0 returns before anything changes.
					if( category.isTeamLimitReached( template.tspw.getParent().getForm(), true ) ) {
						int answer = QuestionDialog.openQuestion(
								T.T( "Fullt i klassen" ),
								T.T( "Det är fullt i klassen! Vill du godkänna laget ändå?" ),
								T.T( "Ja, godkänn laget" ),
								T.T( "Avbryt" )
						);
						if( answer != 0 ) return;
					}
					template.tspw.setStatus( Revision.Status.APPROVED );
					// The approval time is written to ManifestDate before the team is manifested,
					// and a TeamApprovalPayload is then published.
					template.tspw.getPost().getValue( "ManifestDate" ).set( new SimpleDateFormat( "yyyy/MM/dd HH:mm" ).format( new Date() ) );
					template.tspw.setStatus( Revision.Status.APPROVED );
					template.tspw.manifest();
					HappeningManager.me().publish( new TeamApprovalPayload( template.tspw ) );
					refresh();
					sh.refresh();
					viewer.refreshBanners();
					notifyTeamListeners();
				}
			});
		}

		if( row.actionRowDeApproveLink != null ) {
			row.actionRowDeApproveLink.addHyperlinkListener( new HyperlinkAdapter() {
				public void linkActivated( HyperlinkEvent arg0 ) {
					// Undoing an approval only removes the manifestation. Status and stored dates
					// are left alone, so the row then reads as Standby or Registered.
					template.tspw.removeManifestation();
					refresh();
					sh.refresh();
					viewer.refreshBanners();
					notifyTeamListeners();
				}
			});
		}

		if( row.actionRowReserveLink != null ) {
			row.actionRowReserveLink.addHyperlinkListener( new HyperlinkAdapter() {
				public void linkActivated( HyperlinkEvent arg0 ) {
					// The standby list is built from the team and the team is added to it. A
					// TeamOnStandbyPayload is published after the revision is marked approved.
					StandbyList list = new StandbyList( template.tspw );
					list.addTeam( template.tspw );
					template.tspw.setStatus( Revision.Status.APPROVED );
					HappeningManager.me().publish( new TeamOnStandbyPayload( template.tspw ) );
					refresh();
					sh.refresh();
					viewer.refreshBanners();
					notifyTeamListeners();
				}
			});
		}

		if( row.actionRowDeReserveLink != null ) {
			row.actionRowDeReserveLink.addHyperlinkListener( new HyperlinkAdapter() {
				public void linkActivated( HyperlinkEvent arg0 ) {
					// Takes the team off its standby list. No event is published here, unlike
					// adding it.
					StandbyList list = new StandbyList( template.tspw );
					list.removeTeam( template.tspw );
					template.tspw.setStatus( Revision.Status.APPROVED );
					refresh();
					sh.refresh();
					viewer.refreshBanners();
					notifyTeamListeners();
				}
			});
		}

		// The chosen team type's id is stored as a decimal string in the TeamTypeId field.
		if( usesTeamtypes ) {
			row.teamTypeCombo.addSelectionChangedListener( new SelectionChangedListener<TeamType>() {
				public void selectionChanged( TeamType object ) {
					changeValue( template.tspw, TeamFields.TeamTypeId, object.getId()+"" );
				}
			});
		}

		if( mayChooseLodging ) {
			row.lodgingCombo.addSelectionChangedListener( new SelectionChangedListener<Object>() {
				public void selectionChanged( Object object ) {
					// Any selection that is not a Lodging, which here means NO_LODGING, stores "0"
					// as the chosen lodging id.
					if( object instanceof Lodging ) changeValue( template.tspw, TeamFields.ChosenLodgingId, ((Lodging) object).getId()+"" );
					else changeValue( template.tspw, TeamFields.ChosenLodgingId, "0" );
				}
			});
		}
	}

	/**
	 * Fills a freshly created row from its template and creates the action links that fit the
	 * team's status.
	 */
	private void setTeamRowValues( TeamRow row, TeamTemplate team ) {
		row.categoryName.setText( team.category.getNameString() );
		row.categoryName.setToolTipText( team.category.getNameString() );
		// If the full category name renders wider than 100 pixels, the short name is shown instead
		// and the tooltip keeps the full name.
		if( row.categoryName.computeSize( -1, -1 ).x > 100 ) {
			row.categoryName.setText( team.category.getShortName() );
		}
		if( row.teamNameLabel != null ) {
			row.teamNameLabel.setText( team.teamName );
			// The same 1-to-49 rule as the save listener decides whether the suffix decoration is
			// added.
			if( !Util.isNumeric( team.teamName ) || Util.toInt( team.teamName ) <= 0 || Util.toInt( team.teamName ) >= 50 ) {
				row.teamNameLabel.setDecoration( " " + team.suffix );
			}
			row.autoFixSuffix.setVisible( team.autoFixSuffixEnabled );
			row.autoFixSuffix.setEnabled( team.autoFixSuffixEnabled );
		} else {
			row.playersLabel.setText( team.players );
		}
		if( team.status == Status.Approved ) {
			row.statusLabel.setText( T.T( "Godkänt" ) );
			GUI.setForeground( row.statusLabel, GUI.SWTColor( GUI.RGB_GRAY_DARK ) );
		} else if( team.status == Status.Registered ) {
			row.statusLabel.setText( T.T( "Inte godkänt!" ) );
			GUI.setForeground( row.statusLabel, GUI.SWTColor( GUI.RGB_GREEN_BLACK ) );
		} else if( team.status == Status.Removed ) {
			row.statusLabel.setText( T.T( "Avanmält" ) );
			GUI.setForeground( row.statusLabel, GUI.SWTColor( GUI.RGB_RED_BLACK ) );
		} else if( team.status == Status.Standby ) {
			// Standby rows read the standby place, so a team in Standby state needs a present
			// reserveSlot.
			row.statusLabel.setText( T.T( "(Reservlista, plats X)", team.reserveSlot.get() ) );
			GUI.setForeground( row.statusLabel, GUI.SWTColor( GUI.RGB_GRAY_DARK ) );
		}
		// Shows the formatted registration date followed by the team's numeric access code in
		// parentheses.
		row.registrationdateLabel.setText( T.T( "Anmäldes: X", dateFormatter.format( team.registrationDate ) ) + " (" + team.code + ")" );
		// The team type is selected only when its id resolved to an entity. Otherwise the combo
		// keeps no selection.
		if( team.teamType != null && usesTeamtypes ) {
			row.teamTypeCombo.setSelection( new StructuredSelection( team.teamType ) );
		}
		if( row.teamTypeCombo != null ) {
			row.teamTypeCombo.getControl().setEnabled( !team.pwm.isPostRemoved() );
		}
		// An empty lodging list disables the combo, but NO_LODGING is still selected when no
		// lodging is chosen.
		if( mayChooseLodging ) {
			row.lodgingCombo.setInput( team.lodgings );
			if( team.lodgings.isEmpty() ) row.lodgingCombo.getControl().setEnabled( false );
			else row.lodgingCombo.getControl().setEnabled( true );
			if( team.lodging == null ) {
				row.lodgingCombo.setSelection( new StructuredSelection( NO_LODGING ) );
			} else {
				row.lodgingCombo.setSelection( new StructuredSelection( team.lodging ) );
			}
		}

		// Links are rebuilt from the status each time. Removed gets "approve removal" and the
		// remove link becomes a restore link; Registered gets approve and move to standby; Standby
		// gets approve and take off standby; Approved gets undo approval.
		row.actionRow.clear();
		
		if( Util.equalsAny( team.status, Status.Removed ) ) {
			row.actionRowRemoveLink = row.actionRow.createControl( Hyperlink.class, 0, false );
			row.actionRowRemoveLink.setText( T.T( "Godkänn borttagning" ) );
			GUI.makeLinky( row.actionRowRemoveLink );
			row.actionRowRemoveLink.setForeground( GUI.SWTColor( GUI.RGB_RED_BLACK ) );
			row.actionRowRemoveLink.setEnabled( !team.pwm.isPostRemoved() );

			// Clicking this link on a Removed row restores the team.
			row.removeLink.setText( T.T( "Återställ lag" ) );
		} else {
			row.removeLink.setText( T.T( "Ta bort lag" ) );
		}

		if( Util.equalsAny( team.status, Status.Registered, Status.Standby ) ) {
			row.actionRowApproveLink = row.actionRow.createControl( Hyperlink.class, 0, false );
			row.actionRowApproveLink.setText( T.T( "Godkänn" ) );
			GUI.makeLinky( row.actionRowApproveLink );
			row.actionRowApproveLink.setForeground( GUI.SWTColor( GUI.RGB_GREEN_BLACK ) );
			row.actionRowApproveLink.setEnabled( !team.pwm.isPostRemoved() );
		}
		if( Util.equalsAny( team.status, Status.Approved ) ) {
			row.actionRowDeApproveLink = row.actionRow.createControl( Hyperlink.class, 0, false );
			row.actionRowDeApproveLink.setText( T.T( "Ångra godkännande" ) );
			GUI.makeLinky( row.actionRowDeApproveLink );
			row.actionRowDeApproveLink.setForeground( GUI.SWTColor( GUI.RGB_GRAY_DARK ) );
			row.actionRowDeApproveLink.setEnabled( !team.pwm.isPostRemoved() );
		}

		if( Util.equalsAny( team.status, Status.Registered ) ) {
			row.actionRowReserveLink = row.actionRow.createControl( Hyperlink.class, 0, false );
			row.actionRowReserveLink.setText( T.T( "Flytta till reservlista" ) );
			GUI.makeLinky( row.actionRowReserveLink );
			row.actionRowReserveLink.setForeground( GUI.SWTColor( GUI.RGB_GRAY_DARK ) );
			row.actionRowReserveLink.setEnabled( !team.pwm.isPostRemoved() );
		}

		if( Util.equalsAny( team.status, Status.Standby ) ) {
			row.actionRowDeReserveLink = row.actionRow.createControl( Hyperlink.class, 0, false );
			row.actionRowDeReserveLink.setText( T.T( "Ta ur reservlista" ) );
			GUI.makeLinky( row.actionRowDeReserveLink );
			row.actionRowDeReserveLink.setForeground( GUI.SWTColor( GUI.RGB_GRAY_DARK ) );
			row.actionRowDeReserveLink.setEnabled( !team.pwm.isPostRemoved() );
		}
	}

	/**
	 * Widgets are added to body in column order: category, name or players, status, action row,
	 * optional team type, optional lodging, second action row. This order must match span.
	 */
	private TeamRow createTeamRow( int index, Collection<TeamType> teamTypes ) {
		TeamRow row = new TeamRow();
		row.index = index;
		row.categoryName = new CLabel( body, 0 );
		GridData data = new GridData();
		data.widthHint = 165;
		row.categoryName.setLayoutData( data );

		// Individual sports show player names read-only. There is no editable name and no suffix
		// button, so autoFixSuffix stays null.
		if( sh.getSubCup().getSport().isIndividual() ) {
			row.playersLabel = new CLabel( body, 0 );
			data = new GridData();
			data.widthHint = 180;
			data.horizontalAlignment = SWT.FILL;
			row.playersLabel.setLayoutData( data );
		} else {
			row.teamNameLabel = new EditLabel( body, 0 );
			row.teamNameLabel.setMaxLength( 22 );
			data = new GridData();
			data.widthHint = 180;
			data.horizontalAlignment = SWT.FILL;
			row.teamNameLabel.setLayoutData( data );
			// The auto-fix button sits inside the edit label's display row, so it shows next to
			// the name text.
			row.autoFixSuffix = row.teamNameLabel.getShowRow().createControl( ImageButton.class, 0, false );
			row.autoFixSuffix.setImage( "images/silk/wand.png" );
			row.autoFixSuffix.setToolTipText( T.T( "Räkna om lagsiffran automatiskt" ) );
			
		}

		row.statusLabel = new CLabel( body, SWT.CENTER );
		data = new GridData();
		data.widthHint = 140;
		GUI.setGray( row.statusLabel );
		row.statusLabel.setLayoutData( data );

		row.actionRow = new RowGrid( body, 0 );
		data = new GridData();
		data.widthHint = 170;
		row.actionRow.setLayoutData( data );
		row.actionRow.removeMargins();

		if( usesTeamtypes ) {
			row.teamTypeCombo = new ComboViewer( body, SWT.DROP_DOWN | SWT.READ_ONLY );
			row.teamTypeCombo.setLabelProvider( new EntityDescriptionLabelProvider( EntityDescriptionWrapper.EntityDescriptionContext.TeamTypeName ) );
			row.teamTypeCombo.setContentProvider( new CollectionContentProvider() );
			data = new GridData();
			// The width is 90 on Windows and 110 elsewhere, where the control also gets a small
			// font. The lodging combo below does the same.
			data.widthHint = GUI.isWindows() ? 90 : 110;
			if( !GUI.isWindows() ) GUI.setSmall( row.teamTypeCombo.getControl() );
			row.teamTypeCombo.getControl().setLayoutData( data );
			row.teamTypeCombo.setInput( teamTypes );
		}

		if( mayChooseLodging ) {
			row.lodgingCombo = new ComboViewer( body, SWT.READ_ONLY );
			data = new GridData();
			data.widthHint = GUI.isWindows() ? 90 : 110;
			if( !GUI.isWindows() ) GUI.setSmall( row.lodgingCombo.getControl() );
			row.lodgingCombo.getControl().setLayoutData( data );
			row.lodgingCombo.setLabelProvider( new NameableLabelProvider( "<'name'>", row.lodgingCombo ) );
			// The extra-item provider puts NO_LODGING ahead of the lodging collection given to
			// setInput.
			row.lodgingCombo.setContentProvider( new ExtraItemProvider( new CollectionContentProvider() ) {
				@Override public Object[] getFirst() {
					return new Object[] { NO_LODGING };
				}
			} );
		}

		// The last column holds the remove or restore link and the registration date label.
		row.secondActionRow = new RowGrid( body, 0 );
		row.removeLink = row.secondActionRow.createControl( Hyperlink.class, 0, false );
		data = new GridData();
		data.widthHint = 90;
		data.horizontalIndent = 20;
		row.removeLink.setLayoutData( data );
		row.removeLink.setText( T.T( "Ta bort lag" ) );
		GUI.makeLinky( row.removeLink );

		row.registrationdateLabel = row.secondActionRow.createControl( CLabel.class, 0, false );
		GUI.setGray( row.registrationdateLabel, true );
		return row;
	}

	/**
	 * Disposes every child of body, including separators and the footer, before a rebuild.
	 */
	private void clear() {
		for( Control c : body.getChildren() ) {
			c.dispose();
		}
	}

	/**
	 * Pointing the manager at this team first makes the change apply to it. isChanging stays true
	 * for the change call so the refresh it triggers is skipped.
	 */
	private void changeValue( TeamSubPostWrapper tspw, TeamFields field, String value ) {
		viewer.formWrapper.pwm.setPost( tspw, Forms.Team, true );
		isChanging = true;
		viewer.formWrapper.pwm.change( PostValueKey.make( field ), tspw, value );
		isChanging = false;
	}

	/**
	 * Adds a spacer three columns wide, then a bulk-approve link. The link appears only if some
	 * team is Registered or Removed and the scan has not stopped at a team whose post is removed.
	 */
	private void createFooter( List<TeamTemplate> templates ) {
		GridData data = new GridData();
		data.horizontalSpan = 3;
		new CLabel( body , 0 ).setLayoutData( data );
		
		boolean needsApproval = false, isRemoved = false;
		for( TeamTemplate template : templates ) {
			// The first team with a removed post ends the scan, and no bulk link is created.
			if( template.pwm.isPostRemoved() ) {
				isRemoved = true;
				break;
			}
			if( Util.equalsAny( template.status, Status.Registered, Status.Removed ) ) {
				needsApproval = true;
			}
		}
		
		if( needsApproval && !isRemoved ) {
			approveAllLink = new Hyperlink( body, SWT.DOUBLE_BUFFERED );
			GUI.makeLinky( approveAllLink );
			approveAllLink.setForeground( GUI.SWTColor( GUI.RGB_GREEN_BLACK ) );
			approveAllLink.setText( T.T( "Godkänn alla förändringar" ) );
			// The action runs on mouse-up, not through a hyperlink listener. It walks the
			// templates captured when the footer was built.
			approveAllLink.addMouseListener( new MouseAdapter() { public void mouseUp( MouseEvent arg0 ) {
				final List<TeamTemplate> fullTeams = new ArrayList<TeamTemplate>();
				ProgressDialog dialog = new ProgressDialog( new LocalTask() { public void run( ProgressListener pl ) {
					// The progress total is the template count, with one unit reported per team
					// whatever was done to it.
					pl.begin( T.T( "Godkänner förändringar" ), T.T( "Godkänner alla borttagna/tillagda lag i anmälan..." ), templates.size() );
					for( TeamTemplate template : templates ) {
						if( template.status == Status.Registered ) {
							LocalCategory category = template.tspw.getCategory().getLocal( sh.getSubCup(), sh.getEdition() );
							// A Registered team whose category is full is not approved. It is
							// collected so the user can be told afterwards.
							if( !category.isTeamLimitReached( template.tspw.getParent().getForm(), true ) ) {	
								template.tspw.setStatus( Revision.Status.APPROVED );
								template.tspw.getPost().getValue( "ManifestDate" ).set( new SimpleDateFormat( "yyyy/MM/dd HH:mm" ).format( new Date() ) );
								template.tspw.setStatus( Revision.Status.APPROVED );
								template.tspw.manifest();
								HappeningManager.me().publish( new TeamApprovalPayload( template.tspw ) );
							} else {
								fullTeams.add( template );
							}
						} else if ( template.status == Status.Removed ) {
							template.tspw.setStatus( Revision.Status.APPROVED );
							template.tspw.removeManifestation();
						}
						pl.work( 1 );
					}
				}});
				// The dialog is opened before the task is run.
				dialog.open();
				dialog.run();
				// The message appears only when at least one team was skipped because its category
				// was full.
				if( !fullTeams.isEmpty() ) {
					MessageDialog.openMessage(
							T.T( "Fulla klasser" ), 
							T.T( "Lagen som är anmälda till klasser som är fulla godkändes inte.\nDu måste godkänna dem var för sig." ) );
				}

				refresh();
				sh.refresh();
				viewer.refreshBanners();
				notifyTeamListeners();
			}});
		}
	}

	/**
	 * Header labels are 170 or 120 wide. The third one is left blank above the action links. The
	 * team type and lodging labels are stored so setPost can hide them.
	 */
	private void createHeader() {
		setHeaderLabelWidth( 190 );
		CLabel label = createHeaderControl( CLabel.class, SWT.LEFT, false, 170 );
		GUI.setBold( label ); label.setText( T.T( "Namn/Siffra:" ) );
		
		label = createHeaderControl( CLabel.class, SWT.CENTER, false, 120 );
		GUI.setBold( label ); label.setText( T.T( "Status:" ) );
		
		label = createHeaderControl( CLabel.class, SWT.CENTER, false, 170 );
		
		teamTypeLabel = createHeaderControl( CLabel.class, SWT.CENTER, false, 120 );
		GUI.setBold( teamTypeLabel ); teamTypeLabel.setText( T.T( "Lagtyp:" ) );

		lodgingLabel = createHeaderControl( CLabel.class, SWT.CENTER, false, 120 );
		GUI.setBold( lodgingLabel ); lodgingLabel.setText( T.T( "Valt boende:" ) );
	}

	/**
	 * These interface callbacks have no effect here; the post and manager come from
	 * setPost(RegClubPostWrapper, ...).
	 */
	@Override public void setPost( PostTemplate post ) { }
	@Override public void setManager( PostValueManager pvm ) { }

	/**
	 * Both refresh variants rebuild the whole grid unless changeValue is in progress. The boolean
	 * argument is ignored.
	 */
	@Override public void refresh() {
		if( !isChanging ) internalRefresh();
	}

	@Override public void refresh( boolean updateControl ) {
		if( !isChanging ) internalRefresh();
	}

	/**
	 * Listeners are only appended, never removed, and run after each team state change.
	 */
	public void addTeamListener( Runnable runnable ) {
		teamListeners.add( runnable );
	}

	private void notifyTeamListeners() {
		for( Runnable r : teamListeners ) r.run();
	}
}
