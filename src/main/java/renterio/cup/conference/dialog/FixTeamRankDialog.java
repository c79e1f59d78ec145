/*
 * Lets the user fix the finishing order of the teams in a single conference, or drop that order so
 * it is calculated again. createDialogArea lists each team with an editable place and the
 * read-only calculated place, prefilled from stored fixed places. Edits land in the ranks map,
 * keyed by team. runTask either writes every mapped place or clears the whole conference, then
 * recalculates results, refreshes the conference's real teams and broadcasts a cache clear for it.
 */
package renterio.cup.conference.dialog;

import common.ProgressListener;
import common.T;
import common.Util;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.Taint;
import common.cache.Taints;

import db.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.Team;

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

public class FixTeamRankDialog extends ActionTitleAreaDialog
{	
	// Queries
	private static final Query getRank = new Query(FixTeamRankDialog.class, 0, "SELECT fixedRank FROM cm.rel_fixedConferenceTeamOrder WHERE conferenceId = %d AND teamId = %d");
	
	@Taint private static final Query setRank   = new Query(FixTeamRankDialog.class, 1, "SELECT cm.set_conferenceTeamRank(0,%d,%d,%d)");
	@Taint private static final Query clearRank = new Query(FixTeamRankDialog.class, 2, "SELECT cm.clear_conferenceTeamRank(0,%d)");
	@Taint private static final Query update    = new Query(FixTeamRankDialog.class, 3, "SELECT cash.update_conferenceResults(%d)");
	
	private static final Query getRealRank = new Query(FixTeamRankDialog.class, 4, "SELECT rank FROM cash.conferenceresults WHERE conferenceId = %d AND teamId = %d");

    private Conference conference;
    
    private Composite grid;
    
    /**
     * Holds an entry only for teams whose place was stored or edited, and runTask writes exactly
     * these entries.
     */
    private Map<Team, Integer> ranks = new HashMap<Team, Integer>();
    private List<Text> texts = new ArrayList<Text>();
    
    private boolean fixed;
    
    public FixTeamRankDialog(Conference conference)
	{
		this.conference = conference;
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
		GridLayout layout = new GridLayout(3, false);
		grid.setLayout(layout);
		
		new CLabel(grid, SWT.NONE).setText(T.T("Lagnamn:"));
		new CLabel(grid, SWT.NONE).setText(T.T("Plats:"));
		new CLabel(grid, SWT.NONE).setText(T.T("Beräknad plats:"));
		boolean found = false;
		
		for(BaseTeam bt : conference.getTeams())
		{
			// A non-Team entry is replaced by its real team; anything that still is not a Team
			// gets no row.
			if(!(bt instanceof Team))
				bt = bt.getRealTeam();
			if(bt instanceof Team)
			{
				final Team team = (Team)bt;
				new CLabel(grid, SWT.NONE).setText(team.getName().format(conference.getLocalCategory().getCup().getFormats().format("<*'team_simple'*>")));
				
				// Add default value to existing data text
				final Text rankText = new Text(grid, SWT.BORDER);
				GridData data = new GridData();
				data.widthHint = 48;
				rankText.setLayoutData(data);
				rankText.addVerifyListener(new VerifyNumberListener());
				texts.add(rankText);
				if(getRank.exist(conference, team))
				{
					rankText.setText(""+getRank.getIntValue(conference, team));
					ranks.put(team, getRank.getIntValue(conference, team));
					
					found=true;
				}
				
				rankText.addModifyListener(new ModifyListener()
				{
					@Override
					public void modifyText(ModifyEvent event) 
					{
						// Only records the value; nothing here enables or disables the dialog's
						// buttons.
						ranks.put(team, Util.toInt(rankText.getText()));
					}
				});
				// Add real data
				Text text = new Text(grid, SWT.READ_ONLY);	
				text.setText("" + getRealRank.getIntValue(conference, team));
				text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			}
		}
		
		original.setSelection(!found);
		fixed.setSelection(found);
		
		// The fields start enabled only when a stored place was found.
		setFixed(found);
		
		getShell().setText(T.T("Sätt resultatordning"));
		setTitle(T.T("Sätt resultatordning"));
		setMessage(T.T("Frångå den automatiska resultatordningen genom att skriva in en annan här."));
		
		return null;
	}
	
	/**
	 * Toggles the fields only; the ranks map keeps its entries when the user switches back to
	 * automatic.
	 */
	private void setFixed(boolean fixed)
	{
		this.fixed = fixed;
		for(Text text : texts)
			text.setEnabled(fixed);
	}

	@Override
	protected boolean doPrepare(int buttonId)
	{
		if(buttonId == 0)
			return true;
		else
			return false;
	}
	
	@Override
	protected void init()
	{
	}
	
	@Override
	protected void runTask(ProgressListener pl, int mode)
	{
		// In fixed mode each team in ranks gets its place. In automatic mode one call clears the
		// whole conference, so teams that were never edited are cleared too.
		if(fixed)
		{
			for(Team team : ranks.keySet())
				setRank.runQuery(conference, team, ranks.get(team));
		}
		else
			clearRank.runQuery(conference);
		
		// Places are written or cleared first. Then results are recalculated, the real teams
		// refreshed, and cache entries keyed by the cup id and this conference's id cleared.
		update.runQuery(conference);
		conference.updateRealTeams();
		CacheManager.me().broadcastClear(new CacheKey(conference.getEdition().getCup().getId(), Taints.division_id, new int[]{conference.getId()}));
    }
}
