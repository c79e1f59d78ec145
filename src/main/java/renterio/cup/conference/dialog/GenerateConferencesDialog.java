/*
 * Creates the groups (conferences) of a local category from a comma-separated list of group sizes.
 * The constructor counts the teams still without a group place. As the user edits the sizes or the
 * extra-groups checkbox, trySetting compares the places those sizes give with that count and
 * enables OK for an exact fit, or Proceed otherwise. doPrepare saves the choice into the rule
 * template and opens LotTargetStagesDialog. runTask builds the groups, exactly for OK or forced
 * for Proceed, then runs that dialog's task, so it depends on doPrepare having set both the
 * template and the dialog.
 */
package renterio.cup.conference.dialog;

import algorithm.groupcalc.GroupCalc;
import algorithm.groupcalc.GroupCalc.NoComboException;

import common.ProgressListener;
import common.T;
import common.Util;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.cup.iface.Conference;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.RuleTemplate;
import modules.cup.impl.ConferenceImpl;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import renterio.dialog.ActionTitleAreaDialog;
import renterio.verifiers.VerifyRegexListener;

public class GenerateConferencesDialog extends ActionTitleAreaDialog
{
	/**
	 * Counts the category's teams for this stage, edition and sub-cup, minus the total size of the
	 * groups that already exist there, giving the places still needed; 20 teams with existing
	 * groups of 4 and 4 give 12. The four filters appear twice, subquery first.
	 */
	private static final Query query01 = new Query(GenerateConferencesDialog.class, 1,	
			"SELECT COUNT(*) " +
			"\n\t- COALESCE( ( SELECT SUM(cm.conferences.size) " +
			"\n\t\t\t\t\tFROM cm.conferences, cm.divisions " +
			"\n\t\t\t\t\tWHERE cm.conferences.id = cm.divisions.id " +
			"\n\t\t\t\t\t\tAND cm.divisions.categoryId = %d\n\t\t\t\t\t\tAND cm.divisions.stageId    = %d " +
			"\n\t\t\t\t\t\tAND cm.divisions.editionId  = %d " +
			"\n\t\t\t\t\t\tAND cm.divisions.subCupId   = %d ), 0) " +
			"\n\tAS count" +
			"\n\tFROM cm.view_teams " +
			"\n\tWHERE cm.view_teams.categoryId  = %d " +
			"\n\t\tAND cm.view_teams.stageId   = %d " +
            "\n        AND cm.view_teams.editionId = %d " +
            "\n\t\tAND cm.view_teams.subCupId  = %d\n");
	
	private GroupCalc groupCalc;
	private int teamCount;
	private LocalCategory category;
	private Text values;
	private String text = "";
	private LotTargetStagesDialog dialog;
	private RuleTemplate rt;
	private Button extra;	
	
	/**
	 * These mirror the checkbox and the text field so that doPrepare reads the current choice.
	 */
	protected boolean _extra;
	protected String _values;
	
	public GenerateConferencesDialog(LocalCategory category)
	{
		groupCalc = new GroupCalc();
		this.category = category;
		// The arguments repeat because the query's placeholders come in two sets of category,
		// stage, edition and sub-cup. If no row comes back, teamCount stays 0 and trySetting
		// disables both action buttons.
		DataSet dataSet = query01.runQuery(category, category.getStage(), category.getEdition(), category.getSubCup(), category, category.getStage(), category.getEdition(), category.getSubCup());
		if(dataSet.next())
			teamCount = dataSet.getInt();
		rt = category.getRuleTemplate();
	}
	
	@Override
    protected Control createDialogArea(Composite p) 
	{
		createTopSeparator(p);
		
		Composite parent = new Composite(p, SWT.NONE);
		parent.setLayoutData(getBodyGridData());
		
		getShell().setText(T.T("Skapa grupper"));
        setTitle(T.T("Skapa grupper"));

		parent.setLayout(new FormLayout());
		
		Label label;
		Label sizesLabel;
		
		// Text
		label = new Label(parent, SWT.NONE);
		label.setText(T.T("Skriv in önskade gruppstorlekar nedan. Separera med komma."));
		
		sizesLabel = new Label(parent, SWT.NONE);
		sizesLabel.setText(T.T("Storlekar:"));
		
		values = new Text(parent, SWT.BORDER);
		// The pattern admits an empty field, or a number followed by comma-separated numbers of
		// one or two digits with an optional trailing comma, such as 4,5,.
		values.addVerifyListener(new VerifyRegexListener("^(\\d+(,\\d\\d?)*,?$)?"));
		values.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(ModifyEvent event)
			{
				trySetting(parseString(values.getText()), extra.getSelection());
				_values = values.getText();
			}
		});
		
		extra = new Button(parent, SWT.CHECK);
		extra.setText(T.T("Skapa extra grupper så alla lag får plats om det behövs"));
		extra.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				trySetting(parseString(values.getText()), extra.getSelection());
				_extra = extra.getSelection();
			}
		});
		
		FormData data;
		
		data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.left = new FormAttachment(0, 12);
		label.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(label, 14);
		data.left = new FormAttachment(0, 12);
		sizesLabel.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(label, 12);
		data.left = new FormAttachment(sizesLabel, 6);
		data.right = new FormAttachment(100, -12);
		values.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(values, 12);
		data.left = new FormAttachment(sizesLabel, 6);
		extra.setLayoutData(data);
		
		return null;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		createButton(parent, OK, IDialogConstants.OK_LABEL, true);
		// IDialogConstants.PROCEED_ID is 10, which is the button trySetting reaches through
		// getButton(10).
		createButton(parent, IDialogConstants.PROCEED_ID, IDialogConstants.PROCEED_LABEL, false);
		createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override
	public void init()
	{
		if(!rt.getConferenceSizes().isEmpty())
		{
			_values = Util.join(rt.getConferenceSizes(), ",");
		}
		else
			_values = "";		
		
		// setText fires the modify listener, which runs trySetting while the checkbox is still
		// unset.
		values.setText(_values);
		_extra = rt.getUseExtraConference();
		extra.setSelection(_extra);
		
		// Runs again with the template's extra flag applied, so the messages and buttons match the
		// loaded state.
		trySetting(parseString(values.getText()), rt.getUseExtraConference());
	}
	
	public static List<Integer> parseString(String string)
	{
		// String.split drops trailing empty strings, so 4,5, gives [4, 5]. An empty input gives
		// one empty string, which the check below skips, so the result is an empty list.
		String[] strings = string.split(",");
		List<Integer> values = new ArrayList<Integer>();
		for(String s : strings)
		{
			if(!string.equals(""))
				values.add(Integer.parseInt(s));
		}
		return values;
	}
	
	@Override
	protected boolean doPrepare(int buttonId)
	{
		switch(buttonId)
		{
			case ActionTitleAreaDialog.OK:
				// Unlike Proceed, OK first checks that the sizes fit the team count exactly. A
				// NoComboException from calculate keeps the template changes but returns false
				// before the target stage dialog opens.
				text = _values;
				if(!text.equals(""))
					rt.setConferenceSizes(parseString(text));
				rt.setUseExtraConference(_extra);
				try
				{
					groupCalc.calculate(teamCount, rt.getConferenceSizes());
				} 
				catch (NoComboException e)
				{
					return false;
				}
				dialog = new LotTargetStagesDialog(category);
				// The nested dialog's OK decides whether the task runs; its task is then run at
				// the end of runTask.
				return dialog.open() == IDialogConstants.OK_ID;
			case ActionTitleAreaDialog.CANCEL:
				return false;
			case IDialogConstants.PROCEED_ID:
				text = _values;
				if(!Util.isNullOrEmpty(text))
					rt.setConferenceSizes(parseString(text));
				rt.setUseExtraConference(_extra);
				dialog = new LotTargetStagesDialog(category);
				return dialog.open() == IDialogConstants.OK_ID;
		}
		
		return false;
	}
	
	private void generateGroups(final ProgressListener pl) throws NoComboException
	{
		// groupCalc is shared with trySetting and doPrepare, so it is recalculated here from the
		// saved template sizes before its counts are read.
		groupCalc.calculate(teamCount, rt.getConferenceSizes());
		
		pl.begin(T.T("Skapar grupper"), T.T("Skapar grupper till alla lag"), groupCalc.getGroupCount());
		for(int i=0; i<groupCalc.getGroupCount(); i++)
		{
			// One new conference per calculated group, each given that group's team count as its
			// size.
			Conference c = EntityFactory.construct(ConferenceImpl.class, category, category.getStage(), category.getEdition(), category.getSubCup());
			c.setSize(groupCalc.getTeamCount(i));
			pl.work(1);
		}
		pl.end(null);
	}
	
	private void forcedGenerateGroups(final ProgressListener pl)
	{
		List<Integer> sizes = rt.getConferenceSizes();	
		// The template's extra flag picks between the two forced calculations, matching the choice
		// that trySetting previewed.
		if(rt.getUseExtraConference())
			groupCalc.forceCalculateUp(teamCount, sizes);
		else
			groupCalc.forceCalculateDown(teamCount, sizes);
	
		pl.begin(T.T("Skapar grupper"), T.T("Skapar grupper..."), groupCalc.getGroupCount());
		for(int i=0; i<groupCalc.getGroupCount(); i++)
		{
			Conference c = EntityFactory.construct(ConferenceImpl.class, category, category.getStage(), category.getEdition(), category.getSubCup());
			c.setSize(groupCalc.getTeamCount(i));
			pl.work(1);
		}
		pl.end(null);
	}


	/**
	 * Try to determine the number of teams possible. It can be either down or up.
	 */
	private void trySetting(List<Integer> sizes, boolean extra)
	{
		// No team needs a group, so both OK (button 0) and Proceed (button 10) are disabled.
		if(teamCount == 0)
		{
			setErrorMessage(T.T("Det finns inga lag som behöver grupper!"));
			getButton(0).setEnabled(false);
			getButton(10).setEnabled(false);
			return;
		}	
		int teams = 0;

		// The down result is replaced by the up result when extra groups are allowed. Example:
		// with 10 teams, a result of 12 reports 2 free places and enables only Proceed; a result
		// of 8 reports 2 teams without a group.
		teams = groupCalc.forceCalculateDown(teamCount, sizes);
		if(extra) teams = groupCalc.forceCalculateUp(teamCount, sizes);
		
		if(teams == teamCount)
		{
			setMessage(T.T("Det går att skapa grupper med valda storlekar"));
			setErrorMessage(null);
			getButton(0).setEnabled(true);
			getButton(10).setEnabled(false);
		}
		else if(teams > teamCount)
		{
			setErrorMessage(T.T("Med dessa storlekar kommer det finns X lediga platser!", teams - teamCount));
			getButton(0).setEnabled(false);
			getButton(10).setEnabled(true);
			setMessage(null);
		}
		else
		{
			setErrorMessage(T.T("Med dessa storlekar kommer X lag att vara utan grupp!", teamCount - teams));
			getButton(0).setEnabled(false);
			getButton(10).setEnabled(true);
			setMessage(null);
		}
	}
	
	@Override
	protected void runTask(final ProgressListener pl, int mode) 
	{		
		// OK builds the exact combination; any other mode builds the forced one.
		if(mode == OK)
		{
			try 
			{
				generateGroups(pl);
			} 
			catch (NoComboException e)
			{
				e.printStackTrace();
			}
		}
		else
			forcedGenerateGroups(pl);
		
		// dialog is set in doPrepare, so this line relies on runTask coming after a successful
		// doPrepare.
		dialog.getTask().run(pl);
    }
}
