/*
 * Creates new leagues for the teams of a category's stage, edition and sub-cup that have no
 * conference place yet, using group sizes typed as a comma-separated list. The constructor counts
 * those teams once. Each edit of the sizes runs trySetting, which finds the largest team count
 * GroupCalc can split into the sizes. It then enables OK when all teams fit, or Proceed when some
 * would be left over. doPrepare writes the sizes into the rule template, and runTask builds one
 * league per calculated group, with Proceed lowering the team count until a split exists.
 */
package renterio.cup.league.dialog;

import algorithm.groupcalc.GroupCalc;

import common.ProgressListener;
import common.T;
import common.Util;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.cup.iface.League;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.RuleTemplate;
import modules.cup.impl.LeagueImpl;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import renterio.dialog.CheckableTitleAreaDialog;
import renterio.verifiers.VerifyRegexListener;

public class GenerateLeaguesDialog extends CheckableTitleAreaDialog {

  // ================================================================================
  // Initiation.
  // ================================================================================
  private static final Query query01 = new Query(GenerateLeaguesDialog.class, 1
    , "SELECT count(*) - COALESCE(\n"
      + "	(SELECT SUM(cm.conferences.size) \n"
      + "		FROM cm.conferences, cm.divisions \n"
      + "		WHERE cm.conferences.id = cm.divisions.id \n"
      + "		AND cm.divisions.categoryId=%d \n"
      + "		AND cm.divisions.stageId=%d \n"
      + "		AND cm.divisions.editionId=%d \n"
      + "		AND cm.divisions.subCupId=%d), 0) \n"
      + "FROM cm.view_teams \n"
      + "WHERE cm.view_teams.categoryId=%s \n"
      + "AND cm.view_teams.stageId=%s \n"
      + "AND cm.view_teams.editionId=%d \n"
      + "AND cm.view_teams.subCupId=%d\n" );

  private GroupCalc groupCalc = new GroupCalc();
  /**
   * Teams still needing a place, as counted by query01; forcedGenerateGroups lowers this field
   * while searching for a split.
   */
  private int teamCount;
  private LocalCategory category;
  private Text values;
  private RuleTemplate rt;
  private String text;

  public GenerateLeaguesDialog( LocalCategory category ) {
    super( "dialog.league.generateLeagues", T.T( "Visa inte dialogen igen." ) );

    this.category = category;

    // The arguments come twice in the same order because the query lists the category, stage,
    // edition and sub-cup placeholders once for the conference sum and once for the team view.
    DataSet dS = query01.runQuery( category, category.getStage(), category.getEdition(), category.getSubCup(), category, category.getStage(), category.getEdition(), category.getSubCup() );

    dS.next();
    teamCount = dS.getInt();

    this.rt = category.getRuleTemplate();
  }

  // ================================================================================
  // UI.
  // ================================================================================
  @Override
  protected Control createDialogArea( Composite outer ) {
    createTopSeparator( outer );

    Composite parent = new Composite( outer, SWT.NONE );
    parent.setLayoutData( getBodyGridData() );

    getShell().setText( T.T( "Generera divisioner" ) );
    setTitle( T.T( "Generera nya divisioner automatiskt" ) );

    parent.setLayout( new FormLayout() );
    FormData data;

    Label label = new Label( parent, SWT.NONE );
    label.setText( T.T( "Välj vilka storlekar som skall användas: (Separera med kommatecken)" ) );

    Label sizesLabel = new Label( parent, SWT.NONE );
    sizesLabel.setText( T.T( "Storlekar:" ) );

    values = new Text( parent, SWT.BORDER );
    // Only an empty field, or digits separated by single commas with an optional trailing comma,
    // can be typed, so parseString only receives input of that form.
    values.addVerifyListener( new VerifyRegexListener( "^(\\d+(,\\d+)*,?$)?" ) );
    values.addModifyListener( new ModifyListener() {
      @Override
      public void modifyText( ModifyEvent event ) {
        trySetting( parseString( values.getText() ) );
      }
    } );

    data = new FormData();
    data.top = new FormAttachment( 0, 0 );
    data.left = new FormAttachment( 0, 12 );

    label.setLayoutData( data );

    data = new FormData();
    data.top = new FormAttachment( label, 14 );
    data.left = new FormAttachment( 0, 12 );

    sizesLabel.setLayoutData( data );

    data = new FormData();
    data.top = new FormAttachment( label, 12 );
    data.left = new FormAttachment( sizesLabel, 6 );
    data.right = new FormAttachment( 100, -12 );

    values.setLayoutData( data );

    return null;
  }

  @Override
  protected void createButtonsForButtonBar( Composite parent ) {
    createButton( parent, OK, IDialogConstants.OK_LABEL, true );
    createButton( parent, IDialogConstants.PROCEED_ID, IDialogConstants.PROCEED_LABEL, false )
        .setToolTipText( T.T( "Skapa bara så många divisioner som kan fyllas" ) );
    createButton( parent, CANCEL, IDialogConstants.CANCEL_LABEL, false );
  }

  @Override
  public void init() {
    // Setting the text fires the modify listener, which already runs trySetting; the explicit call
    // then repeats the check.
    values.setText( Util.join( rt.getConferenceSizes(), "," ) );

    trySetting( parseString( values.getText() ) );
  }

  public List<Integer> parseString( String string ) {
    String strings[] = string.split( "," );
    List<Integer> values = new ArrayList<Integer>();

    for (String s : strings) {
      // An empty input yields an empty list; because split drops trailing empty strings, "4,5,"
      // gives [4, 5].
      if (!string.equals( "" )) {
        values.add( Integer.parseInt( s ) );
      }
    }

    return values;
  }

  // ================================================================================
  // Teqnik.
  // ================================================================================
  @Override
  protected boolean doPrepare( int step ) {
    switch (step) {
      case OK:
        // Sizes typed in the field replace the template's sizes, and an empty field leaves the
        // template unchanged.
        text = null == values ? "" : values.getText();

        if (!text.equals( "" )) {
          rt.setConferenceSizes( parseString( text ) );
        }

        try {
          // OK is prepared only when GroupCalc can split every team into the sizes; a
          // NoComboException makes this return false.
          groupCalc.calculate( teamCount, rt.getConferenceSizes() );

          return true;
        } catch (GroupCalc.NoComboException e) {
          return false;
        }
      case CANCEL:
        return false;
      // Proceed stores the sizes without checking them, since runTask lowers the team count until
      // a split exists.
      case IDialogConstants.PROCEED_ID:
        text = null == values ? "" : values.getText();

        if (!text.equals( "" )) {
          rt.setConferenceSizes( parseString( text ) );
        }

        return true;
      default:
        return false;
    }
  }

  private void generateGroups( ProgressListener pl ) throws GroupCalc.NoComboException {
    // Recalculated here because trySetting may have left groupCalc computed for a smaller team
    // count.
    groupCalc.calculate( teamCount, rt.getConferenceSizes() );

    pl.begin( T.T( "Skapar grupper" ), T.T( "Skapar grupper till alla lag" ), groupCalc.getGroupCount() );
    for (int i = 0; i < groupCalc.getGroupCount(); i++) {
      // Each new league is built for the category, stage, edition and sub-cup and sized from the
      // group at the same index.
      League l = EntityFactory.construct( LeagueImpl.class, category, category.getStage(), category.getEdition(), category.getSubCup() );

      l.setSize( groupCalc.getTeamCount( i ) );
      pl.work( 1 );
    }
    pl.end( null );
  }

  private void forcedGenerateGroups( ProgressListener pl ) {
    // Drops one team at a time until a split succeeds; if none does, nothing is created and
    // teamCount ends at 0.
    while (teamCount > 0) {
      try {
        generateGroups( pl );
        return;
      } catch (GroupCalc.NoComboException e) {
        teamCount--;
      }
    }
  }

  private void trySetting( List<Integer> sizes ) {
    // With no teams to place, both actions are disabled and no split is attempted.
    if (teamCount == 0) {
      setErrorMessage( T.T( "Det finns inga lag som behöver grupper!" ) );

      getButton( OK ).setEnabled( false );
      getButton( IDialogConstants.PROCEED_ID ).setEnabled( false );

      return;
    }

    int teams = teamCount;
    // Searches down from teamCount for the largest count GroupCalc accepts, ending at 0 if none
    // works; if 10 fails and 9 succeeds, teams is 9.
    while (teams > 0) {
      try {
        groupCalc.calculate( teams, sizes );
      } catch (GroupCalc.NoComboException e) {
        teams--;
        continue;
      }
      break;
    }

    // When every team fits, only OK is offered. Otherwise the error reports how many teams would
    // be left out, 1 for 10 teams with teams at 9, and only Proceed is offered.
    if (teams == teamCount) {
      setMessage( T.T( "Det går att skapa grupper så att alla lag får plats med de valda inställningarna" ) );
      setErrorMessage( null );

      getButton( OK ).setEnabled( true );
      getButton( IDialogConstants.PROCEED_ID ).setEnabled( false );
    } else {
      setErrorMessage( T.T( "Med de nuvarande inställningarna blir X lag utan division!", teamCount - teams ) );

      getButton( OK ).setEnabled( false );
      getButton( IDialogConstants.PROCEED_ID ).setEnabled( true );
      setMessage( null );
    }
  }

  @Override
  protected void runTask( ProgressListener pl, int step ) {
    // OK builds groups for all teams; any other step builds as many as can be filled.
    if (step == OK)
      try {
        generateGroups( pl );
      } catch (GroupCalc.NoComboException e) {
        e.printStackTrace();
      }
    else
      forcedGenerateGroups( pl );
  }
}
