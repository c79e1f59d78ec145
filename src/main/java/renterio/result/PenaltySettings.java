/*
 * Shows and edits one tournament penalty inside a stack that holds either a placeholder message or
 * an editing form. setPenalty picks which of the two is on top and fills the form from the
 * penalty. The widget listeners write the user's edits back to that same penalty, and most of them
 * then refresh the selection handler. The match table lists every cached match of the penalized
 * team, sorted by scheduled time, and marks the card match and the matches the suspension covers.
 * setSelectionHandler has to run before setPenalty, because the label provider, the formatted
 * fields and the listeners all use the stored handler.
 */
package renterio.result;

import static common.T.T;

import common.Util;
import common.sort.Weight;

import modules.cup.iface.Match;
import modules.cup.iface.TournamentPenalty;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.cup.wrap.MatchTimeWrapper;
import modules.cup.wrap.TournamentPenaltyPrintWrapper;
import modules.print.PrintReport;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.SelectionHandler;
import renterio.async.AsyncSorter;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableTableLabelProvider;
import renterio.util.GUI;
import renterio.wizard.WizardDialog;
import renterio.wizard.print.PrintWizard;

public class PenaltySettings extends ColumnGrid
{
	private Text teamName, matchName, playerName;
	private CLabel causeName;
	private Spinner numberOfMatches;
	private TableViewer matchesViewer;
	private Text notes;
	private Button validateButton;
	private Composite stack;
	private StackLayout stackLayout;
	private ColumnGrid body;
	private TournamentPenalty penalty;
	private ColumnGrid empty;
	private SelectionHandler sh;
	/**
	 * Background colour for the match cells that the suspension covers.
	 */
	private Color red = GUI.SWTColor(GUI.RGB_RED);
	private Image redCard = GUI.loadImage("images/silk/hand_red_card.png", false);
	private Image cross = GUI.loadImage("images/silk/cross.png", false);
	
	public PenaltySettings(Composite parent, int style)
	{
		super(parent, style);

		CLabel label = createControl(CLabel.class, SWT.CENTER, false);
		GUI.setMedium(label);
		label.setText(T("Inställningar för utvisning"));
		GUI.setImage(label, redCard);
		
		stack = createControl(Composite.class, SWT.NONE, true);
		stackLayout = new StackLayout();
		stack.setLayout(stackLayout);
		
		empty = new ColumnGrid(stack, SWT.NONE);
		// The placeholder starts on top, so the form stays hidden until setPenalty receives a
		// non-null penalty.
		stackLayout.topControl = empty;
		
		// Blank label used as a spacer above the centred message.
		empty.createControl(CLabel.class, 0, false, 200);
		label = empty.createControl(CLabel.class, SWT.CENTER | SWT.WRAP, false);
		GUI.setMedium(label);
		label.setText(T("Välj ett rött kort för att hantera\nutvisningen här..."));
		GUI.setGray(label);
		empty.createControl(CLabel.class, 0, true);
		
		body = new ColumnGrid(stack, SWT.NONE);
		
		validateButton = body.createControl(Button.class, SWT.CHECK, false);
		validateButton.setText(T("Utvisningen är genomläst och godkänd"));
		validateButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent event)
			{
				// The penalty is written and the handler refreshed only when the checkbox state
				// differs from the stored flag, so clicks that change nothing trigger no refresh.
				if (validateButton.getSelection() != penalty.isValidated())
				{
					penalty.setValidated(validateButton.getSelection());
					sh.refresh();
				}
			}
		});
		
		InputGrid ig = body.createControl(InputGrid.class, SWT.NONE, false);
		teamName = ig.createInputControl(T("Lag:"), Text.class, SWT.BORDER | SWT.READ_ONLY);
		matchName = ig.createInputControl(T("Match:"), Text.class, SWT.BORDER | SWT.READ_ONLY);
		playerName = ig.createInputControl(T("Tröjnr/Spelare:"), Text.class, SWT.BORDER | SWT.READ_ONLY);
		causeName = ig.createInputControl("", CLabel.class, SWT.NONE);

		ig = body.createControl(InputGrid.class, SWT.NONE, false);

		numberOfMatches = ig.createInputControl(T("Antal matchers avstängning:"), Spinner.class, SWT.BORDER);
		// The suspension length is limited to 1 to 5 matches, and SWT's Spinner clamps any stored
		// value outside this range when setPenalty displays it.
		numberOfMatches.setMinimum(1);
		numberOfMatches.setMaximum(5);
		numberOfMatches.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent event)
			{
				if (numberOfMatches.getSelection() != penalty.getNumberOfMatches())
				{
					penalty.setNumberOfMatches(numberOfMatches.getSelection());
					// The viewer must be redrawn because the red backgrounds and cross icons
					// depend on which matches are active, and that depends on the match count.
					matchesViewer.refresh();
					sh.refresh();
				}
			}
		});

		body.createControl(CLabel.class, SWT.CENTER, false).setText(T("Matcher:"));

		matchesViewer = body.createViewer(TableViewer.class, SWT.FULL_SELECTION | SWT.BORDER, false, 200);
		matchesViewer.setContentProvider(new ListContentProvider());
		matchesViewer.setSorter(new AsyncSorter()
		{
			@Override
			public Weight getWeight(Object object)
			{
				CachedMatch m = (CachedMatch)object;
				MatchTimeWrapper mtw = new MatchTimeWrapper(m.getMatch());
				// Unscheduled matches all get the weight of time zero, so they group together at
				// the early end of the sort order.
				if (mtw.isScheduled()) return new Weight(mtw.getDate());
				return new Weight(Util.createFromMillis(0L));
			}
		});
		
		// Narrow untitled column that holds the red-card or cross icon from doGetColumnImage.
		TableColumn column = new TableColumn(matchesViewer.getTable(), SWT.NONE);
		column.setText("");
		column.setWidth(25);

		column = new TableColumn(matchesViewer.getTable(), SWT.NONE);
		column.setText(T("Matchnr"));
		column.setWidth(100);

		column = new TableColumn(matchesViewer.getTable(), SWT.NONE);
		column.setText(T("Tid"));
		column.setWidth(100);

		column = new TableColumn(matchesViewer.getTable(), SWT.NONE);
		column.setText(T("Plats"));
		column.setWidth(100);

		column = new TableColumn(matchesViewer.getTable(), SWT.NONE);
		column.setText(T("Motståndarlag"));
		column.setWidth(100);
		
		matchesViewer.getTable().setHeaderVisible(true);

		RowGrid rg = body.createControl(RowGrid.class, SWT.NONE, false);
		rg.removeMargins();
		Button printButton = rg.createControl(Button.class, SWT.NONE, false);
		printButton.setText("Skriv ut stoppkort");
		printButton.setImage(GUI.loadImage("images/silk/printer.png", false));
		printButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Builds a stop-card report from the penalty's print data with an XSLT template,
				// then opens the print wizard on the active shell.
				TournamentPenaltyPrintWrapper pw = new TournamentPenaltyPrintWrapper(penalty);
				PrintReport pr = new PrintReport("templates/stopcard.xslt");
				pr.addPrintData(pw.getPrintData());
				PrintWizard wizard = new PrintWizard(pr);
				WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell());
				dialog.setWizard(wizard);
				dialog.open();
			}
		});

		body.createControl(CLabel.class, SWT.CENTER, false).setText(T("Noteringar:"));
		notes = body.createControl(Text.class, SWT.BORDER | SWT.WRAP, true);
		notes.addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusLost(FocusEvent e)
			{
				// Notes are saved only when the field loses focus, and only if the text actually
				// changed.
				if (!Util.equals(penalty.getNotes(), notes.getText()))
					penalty.setNotes(notes.getText());
			}
		});
	}
	
	/**
	 * The label provider is created here rather than in the constructor because it needs the
	 * selection handler; its column formats cover icon, match number, time, arena and opponent, in
	 * that order.
	 */
	public void setSelectionHandler(SelectionHandler sh)
	{
		matchesViewer.setLabelProvider(new NameableTableLabelProvider(matchesViewer, sh, "", "<'nr'>",
				"<'date' switch='0=>|<key='date' format='fixDate..date(EEEE HH:mm)'>'>", "<*'arena_short'*><*format='source(arena)' 'arena_short'*>", "<*'baseTeam_simple'*>")
		{
			@Override
			protected Object getObject(Object object, int column)
			{
				// Column 4 shows the team opposing the penalized team
				if (column == 4)
				{
					// If the penalized team plays at home the away team is shown, otherwise the
					// home team; for example, with the penalized team as away side, column 4 shows
					// the home team.
					Match m = ((CachedMatch)object).getMatch();
					if (Util.equals(m.getHomeTeam(), penalty.getTeam()))
						return m.getAwayTeam();
					else
						return m.getHomeTeam();
				}
				return object;
			}
			
			@Override
			public Color doGetColumnBackground(Object object, int column)
			{
				// Only columns 1 to 3 (number, time, place) are tinted; the icon column and the
				// opponent column keep their default background.
				if (column < 4 && column > 0)
				{
					Match m = ((CachedMatch)object).getMatch();
					if (penalty.isActive(m))
						return red;
				}
				
				return null;
			}
			
			@Override
			public Image doGetColumnImage(Object object, int column)
			{
				if (column == 0)
				{
					Match m = ((CachedMatch)object).getMatch();
					// The card match is checked first, so it shows the red card even if isActive
					// also holds for it.
					if (Util.equals(m, penalty.getMatch()))
						return redCard;
					if (penalty.isActive(m))
						return cross;
				}
				return null;
			}
		});

		this.sh = sh;
	}
	
	public void setPenalty(TournamentPenalty penalty)
	{
		// The field is assigned before branching so the listeners and label provider read the new
		// penalty; null means nothing is selected.
		this.penalty = penalty;

		if (penalty == null)
		{
			stackLayout.topControl = empty;
			// The parent must be laid out again, or the StackLayout keeps showing the previous top
			// control.
			stack.layout();
		}
		else
		{
			stackLayout.topControl = body;
			stack.layout();

			// Each field text is formatted from the penalty through the selection handler, so sh
			// must already be set.
			GUI.setFormatText(teamName, "<*'team_simple' format='source(team)'*> <'team.category.shortName'>", sh, penalty);
			GUI.setFormatText(matchName, "<'match.nr'>, <*'matchActor_simple' format='source(match.home)'*> - <*'matchActor_simple' format='source(match.away)'*>", sh, penalty);
			GUI.setFormatText(playerName, "<'card.shirtnr'><'card.player.name' pre=' - '>", sh, penalty);
			
			if (penalty.isFromYellowCards())
				causeName.setText(T("Från gula kort"));
			else
				causeName.setText("");

			// A null note is shown as an empty field.
			notes.setText(Util.coalesce(penalty.getNotes(), ""));
			numberOfMatches.setSelection(penalty.getNumberOfMatches());
			validateButton.setSelection(penalty.isValidated());
			// The input holds every cached match of the team; which ones are suspended is decided
			// per row by penalty.isActive in the label provider.
			matchesViewer.setInput(MatchCache.me().getMatchesWithTeam(penalty.getTeam().getId()));
		}
	}
}
