/*
 * Dialog for entering a referee review that was made on paper for one match. The user types a
 * match number, which is looked up in the SelectionHandler's edition and subcup. The found match
 * fills the position combo with that match's review rows. Picking a row without an existing review
 * enables the difficulty combo plus either the 1-10 marks field or the assessment combo, depending
 * on the row's point scale. Each setter stores its value and calls validate, which enables button
 * 0 once the input is complete, and runTask builds the review from those fields.
 */
package renterio.schedulenew.bundle.referee.dialog;

import static common.T.T;

import common.ProgressListener;
import common.Util;
import common.context.Context;

import java.util.List;

import modules.EntityFactory;
import modules.cup.iface.Cup;
import modules.cup.iface.Match;
import modules.cup.impl.MatchImpl;
import modules.cup.wrap.MatchTimeWrapper;
import modules.referee.iface.Referee;
import modules.referee.iface.Referee.RefereePositions;
import modules.referee.iface.RefereeReview;
import modules.referee.iface.RefereeReviewSettings;
import modules.referee.impl.RefereeImpl;
import modules.referee.impl.RefereeReviewImpl;
import modules.referee.impl.RefereeReviewImpl.Assessment;
import modules.referee.impl.RefereeReviewImpl.RefereeReviewRow;
import modules.referee.impl.RefereeReviewSettingsImpl;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.dialog.ChooseMatchDialog;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.content.NumberContentProvider;
import renterio.providers.label.EnumLabelProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.verifiers.VerifyMaskListener;
import renterio.verifiers.VerifyRegexListener;

public class AddPaperReviewDialog extends ActionTitleAreaDialog {
	private Text matchnr;
	private SelectionHandler sh;
	private ComboViewer positionCombo;
	private Text marksText;
	private ComboViewer assessmentCombo;
	private ComboViewer difficultyCombo;
	/**
	 * Null means not yet entered, and validate treats null as missing.
	 */
	private Double marks;
	private Assessment assessment;
	private Integer difficulty;
	/**
	 * Review row chosen in the position combo; runTask takes the referee, match and settings ids
	 * and the position from it.
	 */
	private RefereeReviewRow row;
	private Match match;

	public AddPaperReviewDialog(SelectionHandler sh) {
		// The handler supplies the edition and subcup used for the match lookup and the review
		// rows.
		this.sh = sh;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		createTopSeparator(parent);
		InputGrid ig = new InputGrid(parent,SWT.NONE);
		ig.setLayoutData(getBodyGridData());
		matchnr = ig.createInputControl(T("Matchnr:"),
				Text.class, SWT.BORDER);
		// Under this scheme the field is prefilled with the mask placeholder, and a
		// VerifyMaskListener limits edits to the given digit pattern.
		if (Context.getContext().getCup().getCustomMatchnumberScheme() == Cup.MatchnumberSchemes.norwaycup){
			matchnr.setText("x xx x xx xxx");
			matchnr.addVerifyListener(new VerifyMaskListener("%d %d%d %d %d%d %d%d%d","x xx x xx xxx"));
		}
		matchnr.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
				Match m = null;
				// The lookup runs only past seven characters. One hit is taken directly, several
				// go to ChooseMatchDialog, and none leaves null, which disables the position
				// combo.
				if (matchnr.getText().length() > 7){
					List<Match> matches = MatchImpl.getMatchesByNr(sh.getEdition(), sh.getSubCup(), matchnr.getText());
					if (matches.size() == 1)
						m = matches.get(0);
					else if (matches.size() > 1)
						m = ChooseMatchDialog.choose(matches);
				}
				setMatch(m);
			}
		});
		positionCombo = ig.createInputViewer(T("Domare/Position:"),
				ComboViewer.class, SWT.DROP_DOWN|SWT.READ_ONLY|SWT.BORDER);
		positionCombo.getControl().setEnabled(false);
		positionCombo.setContentProvider(new ListContentProvider());
		positionCombo.setLabelProvider(new StandardLabelProvider(){
			public String getText(Object object) {
				RefereeReviewRow row = (RefereeReviewRow)object;
				Referee r = EntityFactory.get(row.refereeId, RefereeImpl.class);
				// Each entry shows the referee name and short position, flagged when a review
				// already exists (nonzero reviewId); such rows can be picked but enable no inputs.
				String s = ""+r.getNameString()+" ("+row.position.shortDescription()+")";
				if (row.reviewId != 0)
					s+=" - Utvärdering finns redan";
				return s;
			}
		});
		positionCombo.addSelectionChangedListener(new SelectionChangedListener<RefereeReviewRow>(){
			public void selectionChanged(RefereeReviewRow object) {
				setReviewRow(object);
			}			
		});
		marksText = ig.createInputControl(T("Poäng 1-10:"),
				Text.class, SWT.BORDER);
		marksText.setEnabled(false);
		marksText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				setMarks(marksText.getText());				
			}
		});
		// The pattern accepts empty text, one digit, "10", or a digit followed by '.' or ',' and at most
		// one more digit, e.g. "7", "7.", "7,5".
		marksText.addVerifyListener(new VerifyRegexListener("(\\d?|10|\\d(\\.|,)\\d?)"));
		assessmentCombo = ig.createInputViewer(T("Utvärdering:"),
				ComboViewer.class, SWT.DROP_DOWN|SWT.READ_ONLY|SWT.BORDER);			
		assessmentCombo.setLabelProvider(new EnumLabelProvider(
				"Weak","Less satisfactory","Satisfactoy","Good","Very Good"));
		assessmentCombo.setContentProvider(new ArrayContentProvider());
		assessmentCombo.setInput(Assessment.values());
		assessmentCombo.addSelectionChangedListener(new SelectionChangedListener<Assessment>(){
			public void selectionChanged(Assessment object) {
				setAssessment(object);				
			}			
		});		
		difficultyCombo = ig.createInputViewer(T("Svårighet:"),
				ComboViewer.class, SWT.DROP_DOWN|SWT.READ_ONLY|SWT.BORDER);			
		difficultyCombo.setLabelProvider(new StandardLabelProvider(){
			@Override
			public String getText(Object o) {
				switch((Integer)o){
				case 0: return T("Normal");
				case 1: return T("Svår");
				case 2: return T("Mycket svår");
				default: return "";
				}
			}
		});
		difficultyCombo.setContentProvider(new NumberContentProvider());
		// The labels cover the values 0, 1 and 2, and any other value shows empty text.
		difficultyCombo.setInput(new Object[]{0,2});
		difficultyCombo.addSelectionChangedListener(new SelectionChangedListener<Integer>(){
			@Override
			public void selectionChanged(Integer object) {
				setDifficulty(object);
			}			
		});
		// These inputs stay disabled until setReviewRow picks a row that has no review yet.
		assessmentCombo.getCombo().setEnabled(false);
		difficultyCombo.getCombo().setEnabled(false);
		getShell().setText(T("Lägg till pappersutvärdering"));
		setTitle(T("Lägg till pappersutvärdering"));
		setMessage(T("Lägg till pappersutvärdering"));
		return null;
	}

	private void setMatch(Match m) {
		// A different match makes the earlier row and inputs stale, so they are cleared; setting
		// the same match again keeps them.
		if (!Util.equals(match,m)){
			row = null;
			marks = null;
			marksText.setText(marks != null ? marks+"" : "");
			assessment = null;
			assessmentCombo.setSelection(null);
			difficulty = null;
			difficultyCombo.setSelection(null);
		}
		match = m;
		if (m == null)
			positionCombo.getControl().setEnabled(false);
		else{
			positionCombo.getControl().setEnabled(true);
			positionCombo.setInput(RefereeReviewImpl.getMatchReviews(m, sh.getEdition()));			
		}
		validate();
	}

	private void setReviewRow(RefereeReviewRow object) {
		row = object;
		// The row's settings decide the input: oneToTen enables the marks field, weakToVeryGood
		// enables the assessment combo, and other scales enable neither.
		if (object != null && object.reviewId == 0){
			difficultyCombo.getCombo().setEnabled(true);
			RefereeReviewSettings settings = EntityFactory.get(object.settingsId,RefereeReviewSettingsImpl.class);
			switch(settings.getPointScale()){
			case oneToTen:
				assessmentCombo.getCombo().setEnabled(false);
				marksText.setEnabled(true);
				break;
			case weakToVeryGood:
				marksText.setEnabled(false);
				assessmentCombo.getCombo().setEnabled(true);
				break;
			default: break;
			}			
			// validate below recomputes this, so the button stays off until a difficulty and a
			// mark or assessment are given.
			getButton(0).setEnabled(true);
		}
		else{
			marksText.setEnabled(false);
			assessmentCombo.getCombo().setEnabled(false);
			difficultyCombo.getCombo().setEnabled(false);
		}
		validate();
	}

	private void setMarks(String text) {
		marks = Util.toDouble(text);
		validate();
	}

	private void setAssessment(Assessment object) {
		assessment = object;
		validate();
	}

	private void setDifficulty(Integer object) {
		difficulty = object;
		validate();	
	}

	@Override
	protected boolean doPrepare(int i) {
		if (i == 0)
			return true;
		return false;
	}

	private void validate() {
		// Marks must be positive. With the text "0", marks is 0.0, so the input is valid only if
		// an assessment is chosen.
		boolean valid = match != null && difficulty != null && row != null
				&& ((marks != null && marks > 0) || assessment != null);
	
		getButton(0).setEnabled(valid);

	}

	@Override
	protected void init() {
		validate();		
	}

	@Override
	protected void runTask(ProgressListener pl, int i) {
		Referee r = EntityFactory.get(row.refereeId,RefereeImpl.class);
		Match m = EntityFactory.get(row.matchId,MatchImpl.class);
		RefereeReviewSettings s = EntityFactory.get(row.settingsId,RefereeReviewSettingsImpl.class);
		MatchTimeWrapper mtw = new MatchTimeWrapper(m);
		// The match must have a referee at the Coach position. The first one returned is passed to
		// construct together with the row's referee, match, settings and position.
		Referee coach = mtw.getRefereePositions().get(RefereePositions.Coach).iterator().next();
		RefereeReview review = RefereeReviewImpl.construct(r,coach, m, s, row.position);
		review.setSubmitted(true);
		review.setDifficulty(difficulty);
		// Marks are set only when positive and the assessment only when chosen, as in validate.
		if (marks != null && marks > 0)
			review.setMarks(marks);
		if (assessment != null)
			review.setAssessment(assessment);
		review.setOnPaper(true);
	}
}
