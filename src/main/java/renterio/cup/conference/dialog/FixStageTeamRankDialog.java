/*
 * Lets the user fix the order of the teams that hold one position across the groups of a
 * conference stage, or return that order to automatic calculation. The constructor takes stage,
 * edition, sub-cup, category and position from a BestRankConference. createDialogArea lists, for
 * each group of that stage, the team at that position with an editable place field and the
 * read-only calculated place. Edits go into the ranks map and are checked by validate. runTask
 * then writes or clears each mapped entry and reruns the two stage result queries.
 */
package renterio.cup.conference.dialog;

import common.ProgressListener;
import common.T;
import common.Tuple;
import common.Util;
import common.cache.Taint;

import db.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.cup.iface.BaseTeam;
import modules.cup.iface.BestRankConference;
import modules.cup.iface.Category;
import modules.cup.iface.Conference;
import modules.cup.iface.ConferenceStage;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.wrap.ConferenceTeamWrapper;
import modules.cup.wrap.DivisionWrapper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.verifiers.VerifyNumberListener;

public class FixStageTeamRankDialog extends ActionTitleAreaDialog
{	
	// Queries
	private static final Query getRank = new Query(FixStageTeamRankDialog.class, 0, "SELECT fixedStageRank FROM cm.rel_fixedConferenceStageTeamOrder WHERE conferenceid = %d AND rank = %d");
	
	@Taint private static final Query setRank      = new Query(FixStageTeamRankDialog.class, 1, "SELECT cm.set_conferenceStageTeamRank(0,%d,%d,%d)");
	@Taint private static final Query clearRank    = new Query(FixStageTeamRankDialog.class, 2, "SELECT cm.clear_conferenceStageTeamRank(0,%d,%d)");
	@Taint private static final Query update       = new Query(FixStageTeamRankDialog.class, 3, "SELECT cash.update_conferenceStageResults(%d,%d,%d,%d)");
	
	/**
	 * Calculated place shown read-only in the last column, looked up by group and team.
	 */
	private static final Query getRealRank   = new Query(FixStageTeamRankDialog.class, 4, "SELECT rankrank FROM cash.conferenceresults WHERE conferenceId = %d AND teamId = %d");
	
	@Taint private static final Query updateTeams = new Query(FixStageTeamRankDialog.class, 5, "SELECT cash.update_conferenceStageRealteams(%d,%d,%d,%d)");

    private ConferenceStage stage;
    private Edition edition;
    private SubCup subcup;
    private Category category;
    private int rank;
    
    private Composite grid;
    
    /**
     * Keyed by group and position, so each group row owns one entry. A row only gets an entry once
     * a stored value loads or its field is edited, and validate relies on this by comparing the
     * map's size with the number of fields.
     */
    private Map<Tuple<Conference, Integer>, Integer> ranks = new HashMap<Tuple<Conference, Integer>, Integer>();
    /**
     * One editable field per listed team row, in row order; setFixed enables or disables them all,
     * and validate uses the count as the number of places that must be filled.
     */
    private List<Text> texts = new ArrayList<Text>();
    
    /**
     * True while the fixed-order radio is selected; it decides how strict validation is and
     * whether runTask writes or clears ranks.
     */
    private boolean fixed;
    
    public FixStageTeamRankDialog(BestRankConference conference)
	{
		// The cast throws ClassCastException if the conference's stage is not a ConferenceStage.
		this.stage = (ConferenceStage)conference.getStage();
		this.edition = conference.getEdition();
		this.subcup = conference.getSubCup();
		this.category = conference.getLocalCategory();
		this.rank = conference.getRank();
	}
	
	@Override
	protected Control createDialogArea(Composite parent)
	{
		createTopSeparator(parent);
		
		final ColumnGrid cg = new ColumnGrid(parent, SWT.NONE);
		cg.setLayoutData(getBodyGridData());
		
		final Button original = cg.createControl(Button.class, SWT.RADIO, false);
		original.setText(T.T("Beräkna resultatordningen automatiskt"));
		original.addSelectionListener(new SelectionAdapter()
		{
			@Override public void widgetSelected(SelectionEvent e)
			{
				if(original.getSelection())
					setFixed(false);
			}
		});
		final Button fixed = cg.createControl(Button.class, SWT.RADIO, false);
		fixed.setText(T.T("Ställ in en fast resultatordning"));
		fixed.addSelectionListener(new SelectionAdapter()
		{
			@Override public void widgetSelected(SelectionEvent e)
			{
				if(fixed.getSelection())
					setFixed(true);
			}
		});
		
		grid = new Composite(cg, SWT.NONE);
		GridLayout layout = new GridLayout(4, false);
		grid.setLayout(layout);
		
		new CLabel(grid, SWT.NONE).setText(T.T("Lagnamn:"));
		new CLabel(grid, SWT.NONE).setText(T.T("Grupp:"));
		new CLabel(grid, SWT.NONE).setText(T.T("Plats:"));
		new CLabel(grid, SWT.NONE).setText(T.T("Beräknad plats:"));
		boolean found = false;
		
		List<Conference> conferences = Util.convertList(category.getLocal(subcup, edition, stage).getDivisions());
		for(final Conference c : conferences)
		{
			DivisionWrapper wrapper = new DivisionWrapper(c);
			
			// Position is 1-based, so rank 1 picks index 0 of the group's table. Rows whose team
			// is not a Team are skipped and get no field.
			BaseTeam bt = wrapper.getTeamTable().get(rank-1).getTeam();
			if(bt instanceof Team)
			{
				Team team = (Team)bt;
				new CLabel(grid, SWT.NONE).setText(team.getName().format(edition.getCup().getFormats().format("<*'team_simple'*>")));
				new CLabel(grid, SWT.NONE).setText(c.getName().format(edition.getCup().getFormats().format("<*'division_simple'*>")));
				
				// Add default value to existing data text
				final Text rankText = new Text(grid, SWT.BORDER);
				GridData data = new GridData();
				data.widthHint = 48;
				rankText.setLayoutData(data);
				rankText.addVerifyListener(new VerifyNumberListener());
				texts.add(rankText);
				// A stored value in any one group switches the whole dialog into fixed mode; with
				// three groups and a stored value in one, found becomes true.
				if(getRank.exist(c, rank))
				{
					rankText.setText(""+getRank.getIntValue(c, rank));
					ranks.put(Tuple.create(c, rank), getRank.getIntValue(c, rank));
					
					found=true;
				}
				
				rankText.addModifyListener(new ModifyListener()
				{
					@Override
					public void modifyText(ModifyEvent event) 
					{
						// Every edit rewrites this group's entry and revalidates, so button 0
						// follows the current input.
						ranks.put(Tuple.create(c, rank), Util.toInt(rankText.getText()));
						validate();
					}
				});
				// Add real data
				Text text = new Text(grid, SWT.READ_ONLY);	
				text.setText("" + getRealRank.getIntValue(c, team));
				text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			}
		}
		
		// The radios start from the stored state, and setFixed then enables the fields to match,
		// all before the buttons exist.
		original.setSelection(!found);
		fixed.setSelection(found);
		
		setFixed(found);
		
		getShell().setText(T.T("Sätt resultatordning"));
		setTitle(T.T("Sätt resultatordning"));
		setMessage(T.T("Frångå den automatiska resultatordningen genom att skriva in en annan här."));
		
		return null;
	}
	
	public void validate()
	{
		// Example: with three group rows, the values 1, 2, 2 fail Util.isDistinct, and filling
		// only two rows leaves two entries against three fields, so button 0 stays disabled. In
		// automatic mode any input passes.
		if(fixed && (!Util.isDistinct(ranks.values()) || ranks.size() < texts.size()))
		{
			setErrorMessage(T.T("Du måste fylla i olika värden på alla lag från 1-X!", texts.size()));
			getButton(0).setEnabled(false);
		}
		else
		{
			setErrorMessage(null);
			getButton(0).setEnabled(true);
		}	
	}
	
	private void setFixed(boolean fixed)
	{
		this.fixed = fixed;
		for(Text text : texts)
			text.setEnabled(fixed);
		// createDialogArea calls this before the button bar is created, so button 0 can still be
		// null here; init calls validate once it exists.
		if(getButton(0) != null)
			validate();
	}

	@Override
	protected boolean doPrepare(int buttonId)
	{
		// Only button 0 goes on to the task; every other button returns false.
		if(buttonId == 0)
			return true;
		else
			return false;
	}
	
	@Override
	protected void init()
	{
		validate();
	}
	
	@Override
	protected void runTask(ProgressListener pl, int mode)
	{
		if(fixed)
		{	
			// Only entries in ranks are written or cleared, which means the rows that had a stored
			// value or were edited.
			for(Tuple<Conference, Integer> team : ranks.keySet())
				setRank.runQuery(team.getFirst(), team.getSecond(), ranks.get(team));
		}
		else
		{
			for(Tuple<Conference, Integer> team : ranks.keySet())
				clearRank.runQuery(team.getFirst(), team.getSecond());
		}
		
		// Runs after the rank writes so the recalculation sees them; both queries take stage,
		// edition, sub-cup and category in that order.
		update.runQuery(stage, edition, subcup, category);
        updateTeams.runQuery(stage, edition, subcup, category);
    }
}
