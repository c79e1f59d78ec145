/*
 * Builds a composite that shows one match: a top label with arena, time, category and division,
 * both team names, score boxes per period (or one box when the match is won by goals), and for
 * each team a column of goal tables, one per period, listing players with shirt number, name and
 * points. setMatch must be called before any button or refresh is used, since refreshMatch reads
 * match and sh. The players map is shared state: createGoalTableViewer fills it per period from a
 * MatchResultWrapper, cell edits change the PlayerStatistic objects in it and call change, and the
 * status button writes every loaded period back and then rebuilds the view. Next and back switch
 * to the neighbouring match in time and notify the one registered selection listener.
 */
package renterio.result;

import common.LocalTask;
import common.ProgressListener;
import common.T;
import common.Util;
import common.context.Context;
import common.name.Format;
import common.name.Name;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.cup.iface.Match;
import modules.cup.iface.RuleTemplate;
import modules.cup.results.iface.Goal;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.cup.wrap.MatchResultWrapper;
import modules.cup.wrap.MatchTimeWrapper;
import modules.web.tools.StatisticsTool.PlayerStatistic;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.ImageButton;
import renterio.SelectionHandler;
import renterio.dialog.ProgressDialog;
import renterio.providers.content.CollectionContentProvider;
import renterio.providers.label.NameableTableLabelProvider;
import renterio.util.GUI;
import renterio.verifiers.VerifyNumberListener;

/**
 * Class that shows an actual ScoreBoard for one game. It is also possible to
 * enter results at the same time as showing the board.
 */
public class PlayerScoreBoard extends Composite
{
   private CLabel topLabel;
   private ImageButton statusButton;
   private CLabel status;  
   private ImageButton next;
   private ImageButton back;
   private CLabel homeTeamLabel;
   private CLabel awayTeamLabel;
   private ColumnGrid homeTeamScore;
   private ColumnGrid awayTeamScore;
   private CLabel homeScoreLink;
   private CLabel awayScoreLink;
   private ColumnGrid homeTeamGoals;
   private ColumnGrid awayTeamGoals;
   /**
    * One TableViewer per shown period, in period order; cleared and refilled by createGoalTable on
    * every refresh.
    */
   private ArrayList<TableViewer> homeTeamViewers;
   private ArrayList<TableViewer> awayTeamViewers;
   private Match match;
   private SelectionHandler sh;
   /**
    * Score boxes in period order, or a single box for goal-won matches; updateResults treats a
    * size of 1 as the whole-match total.
    */
   private List<Text> homeTeamPeriodScores = new ArrayList<Text>();
   private List<Text> awayTeamPeriodScores = new ArrayList<Text>();
   /**
    * Only one listener is kept; a later addSelectionChangedListener replaces the earlier one.
    */
   private ISelectionChangedListener listener;
   /**
    * Keyed by period index, then by home or away; the lists hold the same PlayerStatistic objects
    * the tables display, so cell edits land here and are what the status button saves. Cleared at
    * the start of every refresh so it is reloaded from the match.
    */
   private Map<Integer,Map<Goal.Actor,List<PlayerStatistic>>> players = new HashMap<Integer,Map<Goal.Actor,List<PlayerStatistic>>>();
   
   
   /**
    * Uses a FormLayout with the top label across the top and a three-column grid filling the rest;
    * the status button, status text and next/back buttons are attached at fixed offsets from the
    * top label, so they float over the grid. All buttons start disabled until a match is shown.
    */
   public PlayerScoreBoard(Composite parent, int style)
   {
      super(parent, style);
      setLayout(new FormLayout());
      
      topLabel = new CLabel(this, SWT.CENTER);
      GUI.setLarge(topLabel);
      FormData fdata = new FormData();
      
      fdata.top = new FormAttachment(0, 0);
      fdata.left = new FormAttachment(0, 0);
      fdata.right = new FormAttachment(100, 0);
      topLabel.setLayoutData(fdata);

      Composite composite = new Composite(this, SWT.NONE);
      fdata = new FormData();
      fdata.top = new FormAttachment(topLabel, 3);
      fdata.left = new FormAttachment(0, 0);
      fdata.right = new FormAttachment(100, 0);
      fdata.bottom = new FormAttachment(100, 0);
      composite.setLayoutData(fdata);
     
      fdata = new FormData();
      fdata.top = new FormAttachment(topLabel, 24);
      // Left and right attach 32 pixels either side of the 50% line, giving a centred button 64
      // pixels wide.
      fdata.left = new FormAttachment(50, -32);
      fdata.right = new FormAttachment(50, 32);
      statusButton = new ImageButton(this, SWT.NONE);
      statusButton.setToolTipText("");
      statusButton.setImage("images/results/boring.png");
      // Enabled only by change, after a score cell has been edited.
      statusButton.setEnabled(false);
      statusButton.addSelectionListener(new SelectionAdapter()
      {
         @Override public void widgetSelected(SelectionEvent event)
         {
            ProgressDialog dialog = new ProgressDialog(new LocalTask()
            {
               @Override public void run(ProgressListener pl)
               {
                  pl.begin(T.T("Sparar m\u00E5lg\u00F6rare..."), T.T("Sparar de inmatade m\u00E5lg\u00F6rarna"), 0);
                  // Writes back period by period; a period with no entry in players is not
                  // written.
                  MatchResultWrapper mrw = new MatchResultWrapper(PlayerScoreBoard.this.match);
                  for(int period:PlayerScoreBoard.this.players.keySet())
                  {
                     mrw.setScorers(period, PlayerScoreBoard.this.players.get(period));
                  }
                  
                  
                  pl.end(null);
               }
            });
            dialog.open();
            dialog.run();
            // Rebuilds from the match: players is cleared and reloaded, and the button returns to
            // its disabled finished state.
            refreshMatch();
         }
      });
      statusButton.setLayoutData(fdata);
      // Raises the button above the grid in z-order, because both occupy the same area of the
      // form.
      statusButton.moveAbove(composite);

      fdata = new FormData();
      fdata.top = new FormAttachment(topLabel, 94);
      fdata.left = new FormAttachment(50, -75);
      fdata.right = new FormAttachment(50, 75);
      status = new CLabel(this, SWT.CENTER);
      GUI.setMedium(status);
      GUI.setGray(status);
      status.setText(T.T("Ingen match vald"));
      status.setLayoutData(fdata);
      status.moveAbove(composite);
     
      fdata = new FormData();
      fdata.top = new FormAttachment(topLabel, 36);
      fdata.right = new FormAttachment(100, -24);
      next = new ImageButton(this, SWT.NONE);
      next.setToolTipText(T.T("N\u00E4sta match"));
      next.setImage("images/results/next.png");
      next.setEnabled(false);
      next.addSelectionListener(new SelectionAdapter()
      {
         @Override
         public void widgetSelected(SelectionEvent event)
         {
            Match m = new MatchTimeWrapper(match, sh.getEdition()).getNextMatch();
            // When there is no later match the board stays as it is and no event is sent.
            if (m != null)
            {
               setMatch(m, sh);
               if (listener != null)
               {
                  // A throwaway provider whose only working method returns the newly shown match;
                  // it serves as the event source for the listener.
                  SelectionChangedEvent e = new SelectionChangedEvent(new ISelectionProvider()
                  {
                     public void setSelection(ISelection selection) {}

                     public void removeSelectionChangedListener(ISelectionChangedListener listener) {}

                     public ISelection getSelection()
                     {
                        return new StructuredSelection(match);
                     }

                     public void addSelectionChangedListener(ISelectionChangedListener listener) {}

                  }, new StructuredSelection(match));
                  listener.selectionChanged(e);
               }
            }
         }
      });
      next.setLayoutData(fdata);
      next.moveAbove(composite);

      fdata = new FormData();
      fdata.top = new FormAttachment(topLabel, 36);
      fdata.left = new FormAttachment(0, 24);
      back = new ImageButton(this, SWT.NONE);
      back.setToolTipText(T.T("F\u00F6rra matchen"));
      back.setImage("images/results/back.png");
      back.setEnabled(false);
      back.addSelectionListener(new SelectionAdapter()
      {
         @Override
         public void widgetSelected(SelectionEvent event)
         {
            // Mirrors the next button, moving to the previous match in time and notifying the
            // listener the same way.
            Match m = new MatchTimeWrapper(match, sh.getEdition()).getPreviousMatch();
            setMatch(m, sh);
            if (listener != null)
            {
               SelectionChangedEvent e = new SelectionChangedEvent(new ISelectionProvider()
               {
                  public void setSelection(ISelection selection) {}

                  public void removeSelectionChangedListener(ISelectionChangedListener listener) {}

                  public ISelection getSelection()
                  {
                     return new StructuredSelection(match);
                  }

                  public void addSelectionChangedListener(ISelectionChangedListener listener) {}

               }, new StructuredSelection(match));
               listener.selectionChanged(e);
            }
         }
      });
      back.setLayoutData(fdata);
      back.moveAbove(composite);

      // Three columns: home on the left, a blank label in the middle, away on the right; each row
      // below adds its three controls in that order so the cells stay aligned.
      GridLayout layout = new GridLayout(3, false);
      composite.setLayout(layout);
      
      GridData separatorData = new GridData();
      
      GridData data = new GridData(GridData.FILL_HORIZONTAL);
      CLabel label = new CLabel(composite, SWT.CENTER);
      label.setLayoutData(data);
      GUI.setMedium(label);
      label.setText(T.T("Hemmalag:"));
      
      new Label(composite,SWT.NONE).setLayoutData(separatorData);
      
      label = new CLabel(composite, SWT.CENTER);
      label.setLayoutData(data);
      GUI.setMedium(label);
      label.setText(T.T("Bortalag:"));
     
      homeTeamLabel = new CLabel(composite, SWT.CENTER | SWT.WRAP);
      homeTeamLabel.setLayoutData(data);
      homeTeamLabel.setText("");
      GUI.setLarge(homeTeamLabel);

      new Label(composite,SWT.NONE).setLayoutData(separatorData);
      
      awayTeamLabel = new CLabel(composite, SWT.CENTER | SWT.WRAP);
      awayTeamLabel.setLayoutData(data);
      awayTeamLabel.setText("");
      GUI.setLarge(awayTeamLabel);

      // Score per period
      data = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL);
      data.widthHint = 60;
      homeTeamScore = new ColumnGrid(composite, SWT.NONE);
      homeTeamScore.setPack(false);
      homeTeamScore.setLayoutData(data);

      new Label(composite,SWT.NONE);
      
      awayTeamScore = new ColumnGrid(composite, SWT.NONE);
      awayTeamScore.setPack(false);
      awayTeamScore.setLayoutData(data);

      //Goal summary-------------------------------------
      data = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL);
      data.verticalIndent = 24;
      homeScoreLink = new CLabel(composite, SWT.NONE);
      // Hidden until a match is shown; refreshMatch makes both labels visible.
      homeScoreLink.setVisible(false);
      homeScoreLink.setLayoutData(data);
      GUI.setMedium(homeScoreLink);
      homeScoreLink.setText(T.T("M\u00E5lg\u00F6rare:"));

      new Label(composite,SWT.NONE);
      
      awayScoreLink = new CLabel(composite, SWT.NONE);
      awayScoreLink.setLayoutData(data);
      awayScoreLink.setVisible(false);
      GUI.setMedium(awayScoreLink);
      awayScoreLink.setText(T.T("M\u00E5lg\u00F6rare:"));
      
      
      // Table with the goal makers
      // Home team
      data = new GridData(GridData.FILL_BOTH);
      homeTeamGoals = new ColumnGrid(composite, SWT.NONE);
      homeTeamGoals.setPack(false);
      homeTeamGoals.setLayoutData(data);
      homeTeamViewers = new ArrayList<TableViewer>();
      homeTeamGoals.removeSpacing();
      
      new Label(composite,SWT.NONE);
      
      // Table with the goal makers
      // Away team
      awayTeamGoals = new ColumnGrid(composite, SWT.NONE);
      awayTeamGoals.setPack(false);
      awayTeamViewers = new ArrayList<TableViewer>();
      awayTeamGoals.setLayoutData(data);
      awayTeamGoals.removeSpacing();
   }

   /**
    * Show scores and goal makers for the newly chosen game.
    * @param match The game that the scores and goal makers are created from.
    */
   public void setMatch(Match match, SelectionHandler sh)
   {
      // sh supplies the cup formats and the edition that refreshMatch and the next/back buttons
      // use.
      this.match = match;
      this.sh = sh;
      // Redraw is suspended while all score boxes and tables are recreated, so the board paints
      // once at the end.
      setRedraw(false);
      refreshMatch();
      setRedraw(true);
   }

   private void refreshMatch()
   {
	   // Clearing first makes createGoalTableViewer reload every period from the match instead of
	   // reusing values edited earlier.
	   players.clear();
      Format format = sh.getCup().getFormats();
      Name name = match.getName();
     
      
      // Show the names of the teams in the match
      homeTeamLabel.setText(name.format(format.format("<*'matchActor_simple' format='source(home)'*>")));
      awayTeamLabel.setText(name.format(format.format("<*'matchActor_simple' format='source(away)'*>")));
      
      match.isFinished();
      MatchCache.me().getMatch(match.getId());
      MatchTimeWrapper mtw = new MatchTimeWrapper(match, sh.getEdition());
      String divFormat = Context.getContext().getCup().getFormats().format("<*'division_simple' format='source(division)'*>");
      // Scheduled matches get a two-line title: arena name and a day/month hour:minute time, then
      // category and division; unscheduled matches show only the category and division line.
      if(mtw.isScheduled())
      {
         topLabel.setText(mtw.getLocation().getName().format(format.format("<*'arena_simple'*>")) + " - " + new SimpleDateFormat("dd/MM HH:mm").format(mtw.getDate().getTime()) + "\n" + match.getName().format("<'category.name'>, " + divFormat));
      }
      else
      {
      	topLabel.setText(match.getName().format("<'category.name'>, " + divFormat));
      }
      
      homeTeamLabel.setToolTipText("");
      awayTeamLabel.setToolTipText("");
      
      // Score boxes must exist before updateResults writes into them.
      createScoreBoard();
      updateResults();

      // After a rebuild there are no unsaved edits, so the button shows the finished image and
      // stays disabled until change is called.
      statusButton.setImage("images/results/finished.png");
      statusButton.setEnabled(false);
      statusButton.setToolTipText("");
      status.setText("");
      Util.tack();
      
      awayScoreLink.setVisible(true);
      homeScoreLink.setVisible(true);
      createGoalTable(homeTeamGoals, homeTeamViewers, Goal.Actor.home);
      createGoalTable(awayTeamGoals, awayTeamViewers, Goal.Actor.away);
      
      // Each button is enabled only when a match exists in that direction.
      next.setEnabled(mtw.getNextMatch() != null);
      back.setEnabled(mtw.getPreviousMatch() != null);
      Util.tack();
      
      // And resize the table to fit the content
      homeTeamGoals.pack();
      awayTeamGoals.pack();

      homeTeamScore.pack();
      homeTeamScore.layout();
      awayTeamScore.pack();
      awayTeamScore.layout();
      
      // Lay out the parent so that the player tables get a correct size;
      // otherwise their size may stay at 0.
      homeTeamLabel.getParent().layout();
      Util.tack();
   }
   
   /**
    * Recreates the score boxes: one per team when the rule template wins by goals, otherwise one
    * per period, so a three-period template gives three boxes per team. The boxes are read-only
    * displays that updateResults fills.
    */
   private void createScoreBoard()
   {
      RuleTemplate rt = match.getRuleTemplate();

      homeTeamScore.clear();
      awayTeamScore.clear();
      homeTeamPeriodScores.clear();
      awayTeamPeriodScores.clear();

      if (rt.getWinBy() == RuleTemplate.WinBy.goals )
      {
        Text text = homeTeamScore.createControl(Text.class, SWT.BORDER|SWT.CENTER, false);
        text.setEditable(false);
        text.addVerifyListener(new VerifyNumberListener());
        GUI.setLarge(text);
        text.setText("0");
        homeTeamPeriodScores.add(text);
        text = awayTeamScore.createControl(Text.class, SWT.BORDER|SWT.CENTER, false);
        text.setEditable(false);
        text.addVerifyListener(new VerifyNumberListener());
        GUI.setLarge(text);
        text.setText("0");
        awayTeamPeriodScores.add(text); 
      }
      else
      {
      
         for (int i=0; i < rt.getPeriodCount(); i++)
         {
            final int j = i;
            Text text = homeTeamScore.createControl(Text.class, SWT.BORDER|SWT.CENTER, false);
            text.setEditable(false);
            text.addVerifyListener(new VerifyNumberListener());
            GUI.setLarge(text);
            text.setText("0");
            homeTeamPeriodScores.add(text);
            text = awayTeamScore.createControl(Text.class, SWT.BORDER|SWT.CENTER, false);
            text.setEditable(false);
            text.addVerifyListener(new VerifyNumberListener());
            GUI.setLarge(text);
            text.setText("0");
            awayTeamPeriodScores.add(text);
         }
      }
   }
   
   /**
    * A single box gets the team's whole-match result; several boxes get the result of period i in
    * order, so the box count follows the period count chosen in createScoreBoard. For a
    * three-period match, box 1 shows getResult(actor, 1).
    */
   private void updateResults()
   {
      CachedMatch cm = match.getCachedMatch();
      if (homeTeamPeriodScores.size() == 1 )
      {
          homeTeamPeriodScores.get(0).setText(""+cm.getResult(Goal.Actor.home));
      }
      else
      {
         for (int i=0; i < homeTeamPeriodScores.size(); i++)
         {
            homeTeamPeriodScores.get(i).setText(""+cm.getResult(Goal.Actor.home,i));
         }
      }
      
      if (awayTeamPeriodScores.size() == 1 )
      {
          awayTeamPeriodScores.get(0).setText(""+cm.getResult(Goal.Actor.away));
      }
      else
      {
         for (int i=0; i < awayTeamPeriodScores.size(); i++)
         {
            awayTeamPeriodScores.get(i).setText(""+cm.getResult(Goal.Actor.away,i));
         }
      }
   }
   
   /**
    * For goal-won matches a single table for period 0 is built; otherwise one table per period
    * with a pause label between neighbours, so three periods give table, label, table, label,
    * table. Only the first table shows column headers.
    */
   private void createGoalTable(ColumnGrid columnGrid, List<TableViewer> viewers, Goal.Actor actor)
   {
      RuleTemplate rt = match.getRuleTemplate();

      columnGrid.clear();
      viewers.clear();
      if (rt.getWinBy() == RuleTemplate.WinBy.goals )
      {
         TableViewer viewer = columnGrid.createViewer(TableViewer.class, SWT.BORDER | SWT.FULL_SELECTION, true, 150);
         createGoalTableViewer(viewer, viewers, actor, 0);
         viewers.add(viewer);
         viewer.getTable().setHeaderVisible(true);
      }
      else
      {
         int periods=rt.getPeriodCount();
         for (int i=0; i < periods; i++)
         {
            final int j=i;
            if (i > 0)
            {
               // A pause label between the periods
               columnGrid.createControl(CLabel.class, SWT.CENTER, false).setText("Paus");
            }
            TableViewer viewer = columnGrid.createViewer(TableViewer.class, SWT.BORDER | SWT.FULL_SELECTION, false, 150);
            createGoalTableViewer(viewer, viewers, actor, j);
            viewers.add(viewer);
            if (i==0)
               viewer.getTable().setHeaderVisible(true);
         }
      }
      Util.tack();
   }
   
   /**
    * Binds the viewer to one team's PlayerStatistic list for one period, adds three fixed-width
    * columns and makes only the score column editable.
    */
   private void createGoalTableViewer(final TableViewer viewer, List<TableViewer> viewers, Goal.Actor actor, int period)
   {
      // The table below the score. Here the goal scorers are entered.
      final MatchResultWrapper mrw = new MatchResultWrapper(match);
      viewer.getTable().setLinesVisible(true);
      viewer.setContentProvider(new CollectionContentProvider());
      
      // Loaded once per period and shared by the home and away tables of that period, since each
      // looks up its own actor in the same map.
      if(!players.containsKey(period))
    	  players.put(period,mrw.getScorers(period, true));
        
      viewer.setInput(players.get(period).get(actor));
      viewer.setLabelProvider(new NameableTableLabelProvider(viewer, "", "<'name'>", "")
      {
         // Column 0 yields the shirt number, column 1 the player object, column 2 the points; any
         // other column yields an empty string.
         @Override protected Object getObject(Object object, int column)
         {
            PlayerStatistic ps = (PlayerStatistic)object;
            if (column == 0)
               return ps.getShirtNbr();
            else if (column == 1)
               return ps.player;
            else if (column == 2)
               return ps.totalPoints;
            
            return "";
         }
      });

      viewer.setSorter(new ViewerSorter()
      {
         @Override
         public final int compare(Viewer viewer, Object object1, Object object2)
         {
            // Rows are ordered by each player's last name formatted with the DOWN option and
            // compared as plain strings.
            return ((PlayerStatistic)object1).player.getName().format("<'lastName' format='DOWN'>").compareTo(
                  ((PlayerStatistic)object2).player.getName().format("<'lastName' format='DOWN'>"));
         }
            }
      );

      TableColumn col = new TableColumn(viewer.getTable(), SWT.RIGHT);
      col.setText(T.T("Tröjnummer"));
      col.setWidth(100);
      col.setResizable(false);
      col = new TableColumn(viewer.getTable(), SWT.LEFT);
      col.setText(T.T("Spelarnamn"));
      col.setToolTipText(T.T("Spelarnamn"));
      col.setWidth(180);
      col.setResizable(false);
      col = new TableColumn(viewer.getTable(), SWT.CENTER);
      col.setText(T.T("Antal mål"));
      col.setToolTipText(T.T("Antal mål eller poäng som spelaren gjort"));
      col.setWidth(80);
      col.setResizable(false);
      TextCellEditor score = new TextCellEditor(viewer.getTable(), SWT.NONE);
      Text t = (Text)score.getControl();
      t.addVerifyListener(new VerifyNumberListener());
      // Property names match the three columns and the cell editor array by index; only SCORE gets
      // an editor.
      viewer.setColumnProperties(new String[] {"SHIRTNBR", "NAME", "SCORE"});
      viewer.setCellModifier(new ICellModifier()
      {

         public boolean canModify(Object object, String property)
         {
            // Shirt number and name are display-only.
            return property.equals("SCORE");
         }

         public Object getValue(Object object, String property)
         {
            if (property.equals("SCORE"))
            {
               PlayerStatistic ps = (PlayerStatistic)object;
               return ps.totalPoints+"";
            }
            
            return 0;
         }

         public void modify(Object element, String property, Object value)
         {
            if (property.equals("SCORE"))
            {
               // The edited row is taken from the viewer's current selection, not from the element
               // argument.
               PlayerStatistic ps = (PlayerStatistic)GUI.getSelection(viewer);
               // The parsed number goes straight into the shared PlayerStatistic, so it is what
               // the status button later saves.
               ps.totalPoints = Util.toInt(value+"");

               // Enables saving before the table is redrawn with the new value.
               change();
               viewer.refresh();
            }
         }
      });
      viewer.setCellEditors(new CellEditor[] {null, null, score});
   }
   

   /**
    * Marks the board as having unsaved edits: enables the status button, which saves players, and
    * shows a save prompt in the status label.
    */
   public void change()
   {
      statusButton.setImage("images/results/boring.png");
      statusButton.setEnabled(true);
      statusButton.setToolTipText(T.T("Spara alla \u00E4ndringar"));
      status.setText(T.T("Spara \u00E4ndringar"));
   }
   
   public void addSelectionChangedListener(ISelectionChangedListener listener)
   {
      this.listener = listener;
   }
   
}
