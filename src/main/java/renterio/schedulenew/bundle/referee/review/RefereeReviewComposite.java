/*
 * Builds the referee-review panel: a searchable table of submitted reviews for the current
 * edition, a filter combo for approval state, and a tab folder showing the selected review's match
 * details, its grading and its question answers. Selecting a row in the table sets currentReview
 * and refills every detail field. The difficulty, assessment and score controls then write back
 * into that same review through setDifficulty, setAssessment and setMarks. setSelectionhandler
 * must be called before show() or any header button is used, since they all read the edition from
 * sh. The approve, reject, open-in-browser and Excel-export actions all work on the table's
 * selection or contents.
 */
package renterio.schedulenew.bundle.referee.review;

import static common.Util.isNullOrEmpty;
import static common.Util.md5;
import static modules.referee.impl.RefereeReviewImpl.getByEdition;
import static modules.referee.impl.RefereeReviewImpl.onlySubmitted;

import common.ProgressAdapter;
import common.T;
import common.Util;
import common.context.Context;
import common.log.Logga;
import common.name.Name;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;

import modules.referee.iface.Referee;
import modules.referee.iface.RefereeReview;
import modules.referee.iface.RefereeReview.RefereeReviewScale;
import modules.referee.impl.RefereeReviewImpl;
import modules.referee.impl.RefereeReviewImpl.Assessment;
import modules.referee.impl.RefereeReviewImpl.StandardReviewAnswer;
import modules.referee.impl.RefereeReviewImpl.StandardReviewContent;
import modules.web.core.util.generator.UrlGenerator;
import modules.web.core.util.generator.UrlGenerator.HostType;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

import renterio.ButtonGrid;
import renterio.ColumnGrid;
import renterio.ImageLinkButton;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.SearchFilterControl;
import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.async.ASyncRunnable;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.content.NumberContentProvider;
import renterio.providers.label.EnumLabelProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.regman.manager.filters.SearchFilter;
import renterio.schedulenew.bundle.referee.dialog.AddPaperReviewDialog;
import renterio.util.GUI;
import renterio.util.XLS_SWT;
import renterio.verifiers.VerifyRegexListener;
import renterio.wizard.TipControl;

/**
 * Lays its children out in a column: the header row with search and buttons, the review table, the
 * detail tab folder and the approve/reject row, in the order they are created.
 */
public class RefereeReviewComposite extends ColumnGrid {

	/**
	 * Initialised in a field initializer, which runs after super() and before the constructor
	 * body, so the header becomes the first child and sits above the table.
	 */
	private RowGrid header = createControl(RowGrid.class, 0, false);
	private ImageLinkButton addReview;
	private TabFolder reviewFolder;
	/**
	 * These labels are both the combo entries and the keys the table filter compares the combo
	 * text against, so each entry must be added from these same strings.
	 */
	private static String SHOW_ALL = T.T("Visa alla");
	private static String SHOW_NEITHER = T.T("Visa bara okategoriserade");
	private static String SHOW_UNAPPROVED = T.T("Visa bara icke godkända");
	private static String SHOW_APPROVED = T.T("Visa bara godkända");
	private RefereeReviewTable reviewViewer;
	private RowGrid reviewRow;
	private RowGrid acceptRow;
	private Button rejectButton;
	private ButtonGrid buttonHeader;
	private Button acceptButton;
	/**
	 * Stays null until setSelectionhandler is called; the add, refresh and open-in-browser
	 * handlers and show() all dereference it.
	 */
	private SelectionHandler sh;
	private Combo showUnapproved;
	private RowGrid informationRow;
	private Text categoryText;
	private Text stageText;
	private Text homeTeamText;
	private Text awayTeamText;
	private Text yellowCardsText;
	private Text redCardsText;
	private Text homeResultText;
	private Text awayResultText;
	private Text realRefereeText;
	private Text reviewRefereeText;
	private Text reviewRefereeNameText;
	private Text positionText;
	private Text matchNrText;
	private Text createdText;
	private Text lastReadText;
	private ImageLinkButton openInBrowser;
	private ComboViewer difficultyCombo;
	private ComboViewer assessmentCombo;
	private Text scoreText;

	public RefereeReviewComposite(Composite parent, int type) {
		super(parent, type);
		SearchFilterControl search = header.createControl(SearchFilterControl.class, 0, false, 200);
		buttonHeader = header.createControl(ButtonGrid.class, 0, true);
		((GridData) buttonHeader.getLayoutData()).verticalIndent = 6;

		showUnapproved = buttonHeader.createControl(Combo.class, SWT.READ_ONLY, false);
		showUnapproved.add(SHOW_ALL);
		showUnapproved.add(SHOW_UNAPPROVED);
		showUnapproved.add(SHOW_APPROVED);
		showUnapproved.add(SHOW_NEITHER);

		// Index 1 is SHOW_UNAPPROVED by insertion order, so the table starts out listing only
		// reviews that are not approved.
		showUnapproved.select(1);

		showUnapproved.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Refreshing re-runs the viewer filters, which read the combo's current text.
				reviewViewer.refresh();
			}
		});

		buttonHeader.createSeparator();
		addReview = buttonHeader.createControl(ImageLinkButton.class, 0, false);
		addReview.setText(T.T("Registrera utvärdering på papper"));
		addReview.setImage("images/silk/add.png");
		addReview.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				AddPaperReviewDialog dialog = new AddPaperReviewDialog(sh);
				int result = dialog.open();
				if (result == Window.OK) {
					// Only runs when the dialog returned OK; the table is then reloaded from the
					// edition so the newly registered paper review can appear.
					dialog.getTask().start(new ProgressAdapter());
					reviewViewer.setInput(onlySubmitted(getByEdition(sh.getEdition())));
				}
			}
		});

		buttonHeader.createSeparator();

		ImageLinkButton refreshButton = buttonHeader.createControl(ImageLinkButton.class, 0, false);
		refreshButton.setText(T.T("Uppdatera lista"));
		refreshButton.setImage("images/silk/refresh.png");
		refreshButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				reviewViewer.setInput(onlySubmitted(getByEdition(sh.getEdition())));
			}
		});

		buttonHeader.createSeparator();
		ImageLinkButton printButton = buttonHeader.createControl(ImageLinkButton.class, 0, false);
		printButton.setText(T.T("Exportera tabell"));
		printButton.setImage("images/silk/page_white_excel.png");
		printButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The workbook is built from the table viewer here, before the runnable, so it
				// reflects the table as it is at click time.
				final HSSFWorkbook wb = XLS_SWT.exportTableViewer(reviewViewer, T.T("Domarutvärderingar"));
				new ASyncRunnable() {
					@Override
					public void run() {
						FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
						dialog.setText(T.T("Spara som Excel-fil"));
						dialog.setFilterExtensions(new String[] { "*.xls" });
						String filename = dialog.open();
						// A cancelled save dialog yields null; the export then falls back to a
						// temporary file so it can still be written and opened.
						if (filename == null) {
							try {
								Logga.Debug("Print", "Got a null filename, attempting to create a temporary instead");
								filename = File.createTempFile("referee", ".xls").getAbsolutePath();
							} catch (IOException e1) {
								Logga.Crash(e1);
							}
						}
						// The dialog filter does not force an extension, so ".xls" is appended
						// when the user typed a bare name, e.g. "report" becomes "report.xls".
						if (!filename.endsWith(".xls")) {
							filename += ".xls";
						}
						try {
							FileOutputStream fo = new FileOutputStream(filename);
							wb.write(fo);
							fo.flush();
							fo.close();

							// Opens the written file with the desktop's default application for
							// .xls.
							Desktop.getDesktop().open(new File(filename));
						} catch (FileNotFoundException e1) {
							e1.printStackTrace();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				};
			}
		});

		// Created after the header, so the table sits below it and takes the remaining space.
		reviewViewer = createViewer(RefereeReviewTable.class, SWT.BORDER | SWT.FULL_SELECTION, true);

		// One SearchFilter is shared by the search control and the viewer, so typing in the search
		// box narrows the rows.
		SearchFilter filter = new SearchFilter();
		search.setSearchFilter(filter);
		reviewViewer.addFilter(filter);
		search.addViewer(reviewViewer);

		// A second filter applies the approval combo; a row is shown only if it passes both
		// filters.
		reviewViewer.addFilter(new ViewerFilter() {

			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				RefereeReview rr = (RefereeReview) element;
				String sel = showUnapproved.getText();
				if (sel.equals(SHOW_ALL)) {
					return true;
				} else if (sel.equals(SHOW_UNAPPROVED)) {
					return !rr.isApproved();
				} else if (sel.equals(SHOW_APPROVED)) {
					return rr.isApproved();
				} else if (sel.equals(SHOW_NEITHER)) {
					// Both the approve and reject buttons set reviewed to true, so this keeps only
					// reviews that have been neither approved nor rejected.
					return !rr.isReviewed();
				} else {
					// Any combo text other than the four labels shows every row.
					return true;
				}
			}
		});

		reviewFolder = createControl(TabFolder.class, 0, false);
		((GridData) reviewFolder.getLayoutData()).heightHint = 0;
		TabItem item = new TabItem(reviewFolder, 0);
		item.setText(T.T("Information"));

		informationRow = new RowGrid(reviewFolder, 0);
		item.setControl(informationRow);
		informationRow.setPack(false);
		InputGrid ig = informationRow.createControl(InputGrid.class, 0, true, 200);
		matchNrText = ig.createInputControl(T.T("Matchnr:"), Text.class, SWT.BORDER | SWT.READ_ONLY);
		categoryText = ig.createInputControl(T.T("Klass:"), Text.class, SWT.BORDER | SWT.READ_ONLY);
		stageText = ig.createInputControl(T.T("Stadie:"), Text.class, SWT.BORDER | SWT.READ_ONLY);
		homeTeamText = ig.createInputControl(T.T("Hemmalag:"), Text.class, SWT.BORDER | SWT.READ_ONLY);
		awayTeamText = ig.createInputControl(T.T("Bortalag:"), Text.class, SWT.BORDER | SWT.READ_ONLY);

		ig = informationRow.createControl(InputGrid.class, 0, true, 200);
		createdText = ig.createInputControl(T.T("Skapades:"), Text.class, SWT.BORDER | SWT.READ_ONLY);
		lastReadText = ig.createInputControl(T.T("Lästes senast:"), Text.class, SWT.BORDER | SWT.READ_ONLY);
		yellowCardsText = ig.createInputControl(T.T("Antal gula kort:"), Text.class, SWT.BORDER | SWT.READ_ONLY);
		redCardsText = ig.createInputControl(T.T("Antal röda kort:"), Text.class, SWT.BORDER | SWT.READ_ONLY);
		// The final score is a nested row holding the home result, a " - " label and the away
		// result side by side.
		RowGrid rr = ig.createInputControl(T.T("Slutresultat:"), RowGrid.class, 0);
		rr.removeMargins();
		rr.removeSpacing();
		homeResultText = rr.createControl(Text.class, SWT.BORDER | SWT.READ_ONLY, true);
		rr.createControl(CLabel.class, 0, false).setText(" - ");
		awayResultText = rr.createControl(Text.class, SWT.BORDER | SWT.READ_ONLY, true);
		difficultyCombo = ig.createInputViewer(T.T("Svårighet:"), ComboViewer.class, SWT.READ_ONLY);
		// Maps difficulty codes 0, 1 and 2 to their labels; any other value shows as an empty
		// string.
		difficultyCombo.setLabelProvider(new StandardLabelProvider() {
			@Override
			public String getText(Object element) {
				switch ((Integer) element) {
				case 0:
					return T.T("Normal");
				case 1:
					return T.T("Svår");
				case 2:
					return T.T("Mycket svår");
				default:
					return "";
				}
			}
		});
		difficultyCombo.setContentProvider(new NumberContentProvider());
		difficultyCombo.setInput(new Object[] { 0, 2 });
		// A user pick is written straight into currentReview through setDifficulty.
		difficultyCombo.addSelectionChangedListener(new SelectionChangedListener<Integer>() {
			@Override
			public void selectionChanged(Integer object) {
				setDifficulty(object);
			}
		});

		ig = informationRow.createControl(InputGrid.class, 0, true, 400);
		positionText = ig.createInputControl(T.T("Position:"), Text.class, SWT.BORDER | SWT.READ_ONLY);
		realRefereeText = ig.createInputControl(T.T("Domare på matchen nu:"), Text.class, SWT.BORDER | SWT.READ_ONLY);
		reviewRefereeText = ig.createInputControl(T.T("Domare när rapporten lämnades in:"), Text.class, SWT.BORDER | SWT.READ_ONLY);
		reviewRefereeNameText = ig.createInputControl(T.T("Namn ifyllt av vägledare:"), Text.class, SWT.BORDER | SWT.READ_ONLY);
		assessmentCombo = ig.createInputViewer(T.T("Betyg:"), ComboViewer.class, SWT.READ_ONLY);
		// Assessment values come from the enum, and the label provider supplies their display
		// texts.
		assessmentCombo.setLabelProvider(new EnumLabelProvider("Weak", "Less satisfactory", "Satisfactoy", "Good", "Very Good"));
		assessmentCombo.setContentProvider(new ArrayContentProvider());
		assessmentCombo.setInput(RefereeReviewImpl.Assessment.values());
		assessmentCombo.addSelectionChangedListener(new SelectionChangedListener<Assessment>() {

			@Override
			public void selectionChanged(Assessment object) {
				setAssessment(object);
			}
		});
		scoreText = ig.createInputControl(T.T("Poäng:"), Text.class, SWT.BORDER);
		// Every text change, including the setText calls made when a row is selected, goes through
		// setMarks; setMarks stores it only for reviews on the one-to-ten scale.
		scoreText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				setMarks(scoreText.getText());
			}
		});
		// Allows a single digit, optionally followed by a decimal separator and one more digit, or
		// 10, also as the stored "10.0"
		scoreText.addVerifyListener(new VerifyRegexListener("(\\d?|10((\\.|,)0?)?|\\d(\\.|,)\\d?)"));

		item = new TabItem(reviewFolder, 0);
		item.setText(T.T("Frågor"));
		// The second tab holds one column per question; its controls are cleared and rebuilt on
		// every selection change.
		reviewRow = new RowGrid(reviewFolder, 0);
		item.setControl(reviewRow);
		reviewRow.setPack(false);
		((GridLayout) reviewRow.getLayout()).makeColumnsEqualWidth = true;

		// Created after the tab folder, so this action row sits at the bottom of the panel.
		acceptRow = createControl(RowGrid.class, 0, false);

		// An empty label that grabs the spare width pushes the buttons after it to the right.
		acceptRow.createControl(Label.class, 0, true);

		openInBrowser = acceptRow.createControl(ImageLinkButton.class, 0, false);
		((GridData) openInBrowser.getLayoutData()).verticalIndent = 2;
		openInBrowser.setImage("images/silk/arrow_out.png");
		openInBrowser.setText(T.T("Öppna utvärdering"));
		openInBrowser.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Does nothing when no row is selected.
				RefereeReview rr = GUI.getSelection(reviewViewer);
				if (rr == null) {
					return;
				}
				Referee r = rr.getReferee();
				UrlGenerator url = new UrlGenerator(HostType.Results);
				// The URL carries the cup id from the context and the edition id from the
				// selection handler, plus the referee id in the path.
				url.getIdsGenerator().cup(Context.getContext().getCupId()).edition(sh.getEdition().getId());
				url.path("/viewRefereeReview/" + r.getId() + "/");
				url.addParam("reviewId", rr.getId());
				// The referee key comes from generateKey for the review's referee, not for the
				// original referee.
				url.addParam("refereeKey", generateKey(r.getId()));
				url.addParam("doNotRead", "true");
				try {
					Desktop.getDesktop().browse(URI.create(url.getAbsoluteUrl()));
				} catch (IOException e1) {
					Logga.Crash(e1);
				}
			}

		});

		Label sep = acceptRow.createControl(Label.class, SWT.SEPARATOR | SWT.VERTICAL, false);
		((GridData) sep.getLayoutData()).heightHint = 15;

		acceptButton = acceptRow.createControl(Button.class, 0, false, 120);
		acceptButton.setText(T.T("Godkänn"));
		acceptButton.setImage(GUI.loadImage("images/silk/accept.png", false));
		// Disabled until a row is selected; the selection listener sets its state from the
		// selected review.
		acceptButton.setEnabled(false);
		acceptButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				RefereeReview r = GUI.getSelection(reviewViewer);
				if (r != null) {
					// Approval also marks the review as reviewed, which moves it out of the
					// uncategorised filter view; only the accept button is disabled here.
					r.setApproved(true);
					r.setReviewed(true);
					acceptButton.setEnabled(false);
					reviewViewer.refresh(r);
				}
			};
		});

		rejectButton = acceptRow.createControl(Button.class, 0, false, 120);
		rejectButton.setText(T.T("Avslå"));
		rejectButton.setImage(GUI.loadImage("images/silk/delete.png", false));
		rejectButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				RefereeReview r = GUI.getSelection(reviewViewer);
				if (r != null) {
					// Rejection is stored as approved=false with reviewed=true, which is how it
					// differs from a review nobody has handled yet.
					r.setApproved(false);
					r.setReviewed(true);
					rejectButton.setEnabled(false);
					reviewViewer.refresh(r);
				}
			};
		});

		reviewViewer.addSelectionChangedListener(new SelectionChangedListener<RefereeReview>() {
			@Override
			public void selectionChanged(RefereeReview object) {
				// Set before any field is filled, because the setText and setSelection calls below
				// can fire the score, assessment and difficulty listeners, which write into
				// currentReview.
				currentReview = object;
				// Redraw stays off while the question controls are rebuilt and the layout changes;
				// it is turned back on at the end of this method.
				reviewFolder.setRedraw(false);
				reviewRow.clear();

				if (object == null) {
					acceptButton.setEnabled(false);
					rejectButton.setEnabled(false);
					((GridData) reviewFolder.getLayoutData()).heightHint = 0;
				} else {
					// Example: an approved review enables only reject, a rejected one (reviewed,
					// not approved) enables only accept, and an unhandled one enables both.
					acceptButton.setEnabled(!object.isApproved());
					rejectButton.setEnabled(object.isApproved() || !object.isReviewed());
					((GridData) reviewFolder.getLayoutData()).heightHint = 250;

					Name matchName = object.getMatch().getName();
					// Each field is produced from the match name with a template; the team fields
					// first expand the cup's own format for a match actor and then add the team's
					// nation.
					matchNrText.setText(matchName.format("<'nr'>"));
					categoryText.setText(matchName.format("<'category.name'>"));
					stageText.setText(matchName.format("<'stage.name'>"));
					homeTeamText.setText(matchName.format(Context.getContext().getCup().getFormats().format("<*'matchActor_simple' format='source(home)'*> (<'home.address.nation.name'>)")));
					awayTeamText.setText(matchName.format(Context.getContext().getCup().getFormats().format("<*'matchActor_simple' format='source(away)'*> (<'away.address.nation.name'>)")));

					// Card counts are left blank when this review's settings do not register
					// cards.
					if (!object.getReviewSettings().shouldRegisterCards()) {
						yellowCardsText.setText("");
						redCardsText.setText("");
					} else {
						yellowCardsText.setText("" + object.getYellowCards());
						redCardsText.setText("" + object.getRedCards());
					}
					
					createdText.setText(new SimpleDateFormat("dd/MM HH:mm").format(object.getCreated()));
					// A last-read time of 0 ms means the review has never been read, so the field
					// is left empty instead of showing that instant.
					if (object.getLastRead().getTime() == 0) {
						lastReadText.setText("");
					} else {
						lastReadText.setText(new SimpleDateFormat("dd/MM HH:mm").format(object.getLastRead()));
					}
					homeResultText.setText("" + object.getMatch().getCachedMatch().getHomeResult());
					awayResultText.setText("" + object.getMatch().getCachedMatch().getAwayResult());
					positionText.setText(object.getPosition().description());
					realRefereeText.setText(object.getReferee().getName().format("<'name'> (<'refereeNr'>)"));
					Referee origReferee = object.getOriginalReferee();

					if (origReferee != null) {
						reviewRefereeText.setText(origReferee.getName().format("<'name'> (<'refereeNr'>)"));
					} else {
						reviewRefereeText.setText("--");
					}

					if (object.getRefereeName() != null) {
						reviewRefereeNameText.setText(object.getRefereeName());
						// This colour is provisional; the next block sets the final background of
						// this field.
						reviewRefereeNameText.setBackground(GUI.SWTColor(GUI.RGB_RED));
					} else {
						reviewRefereeNameText.setText("");
						reviewRefereeNameText.setBackground(null);
					}

					// All three referee fields turn red when the guide typed a name or the referee
					// now on the match differs from the referee at submission. Example: no typed
					// name, but the original referee is null and the current one is set, so the
					// fields still turn red.
					if (!isNullOrEmpty(object.getRefereeName()) || !common.Util.equals(object.getReferee(), object.getOriginalReferee())) {
						reviewRefereeNameText.setBackground(GUI.SWTColor(GUI.RGB_RED));
						realRefereeText.setBackground(GUI.SWTColor(GUI.RGB_RED));
						reviewRefereeText.setBackground(GUI.SWTColor(GUI.RGB_RED));
					} else {
						reviewRefereeNameText.setBackground(null);
						realRefereeText.setBackground(null);
						reviewRefereeText.setBackground(null);
					}

					// On the weak-to-very-good scale only the assessment combo is usable and the
					// score is blanked; on other scales only the score field is usable.
					if (object.getReviewSettings().getPointScale() == RefereeReviewScale.weakToVeryGood) {
						assessmentCombo.getCombo().setEnabled(true);
						scoreText.setEnabled(false);
						scoreText.setText("");
						assessmentCombo.setSelection(new StructuredSelection(object.getAssessment()));
					} else {
						assessmentCombo.getCombo().setEnabled(false);
						scoreText.setEnabled(true);
						// Marks are shown as the double's string form, e.g. 10 displays as "10.0",
						// which the verify regex also accepts.
						scoreText.setText(object.getMarks() + "");
						assessmentCombo.setSelection(null);
					}

					difficultyCombo.setSelection(new StructuredSelection(object.getDifficulty()));

					Object c = object.getReviewContent();

					// Only reviews filled in online carry StandardReviewContent; anything else
					// gets a tip saying the answers were not entered because it was done on paper.
					if (c != null && c instanceof StandardReviewContent) {
						final StandardReviewContent content = (StandardReviewContent) c;

						for (final StandardReviewAnswer sra : content.answers) {
							ColumnGrid cg = reviewRow.createControl(ColumnGrid.class, 0, true);

							final Label header = cg.createControl(Label.class, SWT.WRAP, false);
							header.setText(sra.getQuestion());
							GUI.setSmall(header);

							final Text text = cg.createControl(Text.class, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP, true);
							text.setText(sra.getAnswer());
							// Edits are written back when the text field loses focus, not on each
							// keystroke.
							text.addFocusListener(new FocusAdapter() {
								public void focusLost(FocusEvent e) {
									// The content is stored again only when the text actually
									// changed, so moving focus in and out does not rewrite an
									// unchanged review.
									if (!common.Util.equals(sra.getAnswer(), text.getText())) {
										sra.answer = text.getText();
										object.setReviewContent(content);
									}
								}
							});
						}
					} else {
						TipControl tip = reviewRow.createControl(TipControl.class, SWT.BORDER, true);
						tip.setTitle("Pappersutvärdering!");
						tip.setText("Den här utvärderingen gjordes på papper, och därför finns inte svaren på de olika frågorna inlagda här");
					}
				}

				// Layout runs on this panel first, so the new height hint takes effect, then on
				// the folder and both tab rows to place the rebuilt controls.
				layout();
				reviewFolder.layout();
				reviewRow.layout();
				informationRow.layout();
				reviewFolder.setRedraw(true);
			}
		});
	}

	/**
	 * Uses currentReview, so it expects a row to be selected; on any scale other than one-to-ten
	 * the text is ignored.
	 */
	protected void setMarks(String text) {
		if (currentReview.getReviewSettings().getPointScale() == RefereeReviewScale.oneToTen) {
			currentReview.setMarks(Util.toDouble(text));
			reviewViewer.refresh(currentReview);
		}
	}

	/**
	 * The review whose details are shown, set by the table selection listener and read by the
	 * setters above and below.
	 */
	protected RefereeReview currentReview;

	/**
	 * Stores the assessment only on the weak-to-very-good scale and refreshes that row so the
	 * table shows the new grade.
	 */
	protected void setAssessment(Assessment object) {
		if (currentReview.getReviewSettings().getPointScale() == RefereeReviewScale.weakToVeryGood) {
			currentReview.setAssessment(object);
			reviewViewer.refresh(currentReview);
		}
	}

	/**
	 * Applies to every scale; the row is refreshed so its table columns update.
	 */
	protected void setDifficulty(Integer object) {
		currentReview.setDifficulty(object);
		reviewViewer.refresh(currentReview);
	}

	/**
	 * Produces the same key each time for a given referee id, by taking the MD5 of a fixed prefix
	 * joined with the id.
	 */
	protected String generateKey(int refereeId) {
		return md5("CupMan-RefereeKey-" + refereeId);
	}

	/**
	 * Also passes the handler to the table viewer; this must be called before show().
	 */
	public void setSelectionhandler(SelectionHandler sh) {
		this.sh = sh;
		reviewViewer.setSelectionHandler(sh);
	}

	/**
	 * Replaces the table input with the edition's reviews, keeping only those onlySubmitted
	 * returns; the text and approval filters then apply.
	 */
	public void show() {
		reviewViewer.setInput(onlySubmitted(getByEdition(sh.getEdition())));
	}

}
