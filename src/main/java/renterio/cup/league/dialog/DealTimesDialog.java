/*
 * Lets the user pick which leagues of a category's sub-cup and edition should receive times, and
 * which time alternatives may be handed out, then reassigns the times. createDialogArea builds a
 * league tree and a time checklist in two tabs. Every change to a league check re-runs checkTree,
 * which forces leagues the database reports as locked back to unchecked, and validate, which
 * enables or disables OK. doPrepare step 0 copies the checked leagues and times into fields.
 * runTask then frees the unlocked time alternatives of the sub-cup and edition and passes that
 * copy to StandardTimeSelector.
 */
package renterio.cup.league.dialog;

import algorithm.league.LeagueWrapper;
import algorithm.league.StandardTimeSelector;

import common.ProgressListener;
import common.T;

import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.League;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.TimeAlternative;
import modules.cup.impl.LeagueStageImpl;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.SelectionHandler;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.dialog.EventCollectionImpl;
import renterio.providers.content.LeagueProvider;
import renterio.providers.content.TimeProvider;
import renterio.providers.label.LabelDecorator;
import renterio.providers.label.NameableLabelProvider;

public class DealTimesDialog
    extends ActionTitleAreaDialog {

  // ================================================================================
  // Initiation.
  // ================================================================================
  private LocalCategory category;
  /**
   * Tree of the sub-cup and edition with their leagues; only League elements count as selected,
   * and the other nodes just group them.
   */
  private CheckboxTreeViewer tree;
  private CheckboxTableViewer timeTable;
  /**
   * Copies taken in doPrepare and read by runTask; they stay null until doPrepare runs with step
   * 0.
   */
  private List<LeagueWrapper> leagues;
  private List<TimeAlternative> tas;
  private SelectionHandler sh;

  public DealTimesDialog( SelectionHandler sh, LocalCategory category ) {
    this.category = category;
    this.sh = sh;
  }

  // ================================================================================
  // UI.
  // ================================================================================
  @Override
  protected Control createDialogArea( Composite outer ) {
    createTopSeparator( outer );

    Composite composite = new Composite( outer, SWT.NONE );
    composite.setLayoutData( getBodyGridData() );
    composite.setLayout( new FormLayout() );
    FormData data;

    data = new FormData();
    // The folder is pinned 12 pixels from the top, left and bottom edges and given a 250 by 200
    // preferred size; the bordered composite created at the end fills the space to its right.
    data.top = new FormAttachment( 0, 12 );
    data.left = new FormAttachment( 0, 12 );
    data.bottom = new FormAttachment( 100, -12 );
    data.height = 250;
    data.width = 200;

    CTabFolder folder = new CTabFolder( composite, SWT.BORDER );
    folder.setLayoutData( data );
    folder.setLayout( new FillLayout() );

    // ================================================
    // Init tree.
    // ================================================
    CTabItem treeTab = new CTabItem( folder, SWT.NONE );

    treeTab.setText( "Leagues" );
    tree = new CheckboxTreeViewer( folder, SWT.NONE );
    treeTab.setControl( tree.getControl() );
    tree.setContentProvider( new LeagueProvider() );
    tree.setLabelProvider( new NameableLabelProvider( "<*'division_simple'*>", tree, sh ) );
    // The input is a two-element array of the sub-cup and edition, which LeagueProvider turns into
    // the rows shown.
    tree.setInput( new Object[] {category.getSubCup(), category.getEdition()} );

    // Expanding and checking everything first makes the initial state start from all leagues
    // selected; checkTree then unchecks the locked ones.
    tree.expandAll();
    tree.setAllChecked( true );
    checkTree();
    tree.addCheckStateListener( new ICheckStateListener() {
      @Override
      public void checkStateChanged( CheckStateChangedEvent event ) {
        // Ticking a league does not touch its subtree; if it is locked the user is asked to unlock
        // it, and a return code of 0 from that dialog refreshes the time table, whose labels show
        // per-time team counts.
        if (event.getElement() instanceof League) {
          League league = (League) event.getElement();
          EventCollectionImpl eci = new EventCollectionImpl();

          if (league.isLocked()
              && 0 == new UnlockLeagueDialog( league ).open()) {
            eci.runAll();
            timeTable.refresh();
          }
        } else {
          // Checking or unchecking any non-league node carries the same state to every element
          // below it.
          tree.setSubtreeChecked( event.getElement(), event.getChecked() );
        }

        // Runs after every change so locked leagues are forced back to unchecked and the OK state
        // follows the new selection.
        checkTree();
        validate();
      }
    } );

    // ================================================
    // Init time table.
    // ================================================
    CTabItem timesTab = new CTabItem( folder, SWT.NONE );
    timesTab.setText( T.T( "Tillgängliga tider" ) );

    timeTable = CheckboxTableViewer.newCheckList( folder, SWT.NONE );
    timesTab.setControl( timeTable.getControl() );
    timeTable.setContentProvider( new TimeProvider() );

    // Each row shows the arena plus the weekday and time of a time alternative.
    NameableLabelProvider nlp = new NameableLabelProvider( "<*'arena_simple'*> <key='weekTime' format='fixDate..date(EEEE HH:mm)'>", timeTable, sh );
    nlp.setDecorator( new LabelDecorator() {
      @Override
      public String decorate( String original, Object object ) {
        // Prefixes the label with the number of this category's teams at that time; a count of 3
        // yields "[3] " followed by the original label.
        TimeAlternative tA = (TimeAlternative) object;
        int count = tA.getTeamCount( category );

        return String.format( "[%d] %s", count, original );
      }
    } );
    timeTable.setLabelProvider( nlp );
    timeTable.setInput( category );
    // All times start checked, so by default every available time may be used.
    timeTable.setAllChecked( true );
    timeTable.addCheckStateListener( new ICheckStateListener() {
      @Override
      public void checkStateChanged( CheckStateChangedEvent event ) {
        validate();
      }
    } );

    data = new FormData();
    data.top = new FormAttachment( 0, 12 );
    data.left = new FormAttachment( folder, 12 );
    data.right = new FormAttachment( 100, -12 );
    data.bottom = new FormAttachment( 100, -12 );

    new Composite( composite, SWT.BORDER ).setLayoutData( data );

    getShell().setText( T.T( "Dela ut tider" ) );
    setTitle( T.T( "Dela ut tider till divisioner" ) );
    setMessage( T.T( "Välj de divisioner och tider som du vill använda." ) );

    return composite;
  }

  private void validate() {
    // More checked leagues than checked times is rejected: 5 leagues and 4 times disables OK. Zero
    // leagues is rejected too, while spare times are allowed.
    if (getSelectedLeagues().size() > getSelectedTimes().size()) {
      setErrorMessage( T.T( "Du har valt fler divisioner än tider!" ) );
      getButton( OK ).setEnabled( false );
    } else if (getSelectedLeagues().size() == 0) {
      setErrorMessage( T.T( "Du måste välja åtminstone en division!" ) );
      getButton( OK ).setEnabled( false );
    } else {
      setErrorMessage( null );
      getButton( OK ).setEnabled( true );
    }
  }

  private List<LeagueWrapper> getSelectedLeagues() {
    // Only checked League elements count; checked sub-cup or edition nodes are skipped, and each
    // league is wrapped for the time selector.
    Object[] objects = tree.getCheckedElements();
    List<LeagueWrapper> groups = new ArrayList<LeagueWrapper>();

    for (Object o : objects) {
      if (o instanceof League) {
        groups.add( new LeagueWrapper( (League) o ) );
      }
    }

    return groups;
  }

  private List<TimeAlternative> getSelectedTimes() {
    Object[] objects = timeTable.getCheckedElements();
    List<TimeAlternative> times = new ArrayList<TimeAlternative>();

    for (Object o : objects) {
      // Every checked element is cast to TimeAlternative, so the table's content is expected to
      // hold only those.
      times.add( (TimeAlternative) o );
    }

    return times;
  }

  /**
   * Returns the leagues of one edition and sub-cup whose locked flag is 1; the arguments fill the
   * two %d placeholders in that order.
   */
  private static final Query query01 = new Query( DealTimesDialog.class, 1
    , "SELECT * \n"
      + "	FROM public.entities AS e, \n"
      + "		cm.divisions AS d, \n"
      + "		cm.conferences AS c, \n"
      + "		cm.leagues AS l \n"
      + "	WHERE d.id = c.id  \n"
      + "		AND e.id = d.id  \n"
      + "		AND l.id = e.id  \n"
      + "		AND d.editionId = %d \n"
      + "		AND d.subCupId  = %d \n"
      + "		AND l.locked    = 1\n" );

  private void checkTree() {
    // Locked leagues are read fresh from the database on each call, so a league unlocked through
    // the dialog is judged again on the next check change.
    List<League> locked = query01.getEntities( League.class, category.getEdition(), category.getSubCup() );
    Object[] expanded = tree.getExpandedElements();

    // The tree is fully expanded while it is read and rewritten, and the user's expansion state is
    // put back at the end.
    tree.expandAll();
    Object[] objects = tree.getCheckedElements();

    // Checking everything briefly yields the full element list in all; the saved check state is
    // restored straight after.
    tree.setAllChecked( true );
    Object[] all = tree.getCheckedElements();

    tree.setCheckedElements( objects );

    for (Object o : all) {
      if (o instanceof League) {
        // A locked league is unchecked and its ancestors are grayed, while the league itself stays
        // ungrayed so only the parents show a partial selection.
        if (locked.contains( o )) {
          tree.setChecked( o, false );
          tree.setParentsGrayed( o, true );
          tree.setGrayed( o, false );
        } else if (!tree.getChecked( o )) {
          tree.setParentsGrayed( o, true );
          tree.setGrayed( o, false );
        }
      } else if (o instanceof LocalCategory) {
        // LocalCategory nodes are set ungrayed when the loop reaches them.
        tree.setGrayed( o, false );
      }
    }

    tree.setExpandedElements( expanded );
  }

  // ================================================================================
  // Teqnik.
  // ================================================================================
  @Override
  protected boolean doPrepare( int step ) {
    switch (step) {
      case 0:
        // Copies the selections into fields so runTask works from these lists rather than from the
        // viewers.
        leagues = getSelectedLeagues();
        tas = getSelectedTimes();

        return true;
      default:
        // Any step other than 0 is not prepared.
        return false;
    }
  }

  @Override
  protected void init() {
    validate();
  }

  @Override
  protected void runTask( ProgressListener pl, int step ) {
    // Two work units: one for freeing the old times and one for running the time selector.
    pl.begin( T.T( "Delar ut tider" ), T.T( "Delar ut tider till de olika divisionerna" ), 2 );

    pl.begin( T.T( "Tar bort gamla tider" ), "", 0 );
    // Frees the unlocked time alternatives of this sub-cup and edition before the selector shares
    // the chosen times among the chosen leagues.
    LeagueStageImpl.freeUnlockedTimeAlternatives( category.getSubCup(), category.getEdition() );
    pl.end( null );
    pl.work( 1 );
    new StandardTimeSelector<LeagueWrapper>().execute( leagues, tas, pl );
    pl.work( 1 );

    pl.end( null );
  }
}
