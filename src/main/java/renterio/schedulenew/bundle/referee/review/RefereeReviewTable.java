/*
 * Shows referee reviews in a JFace table of thirteen fixed-width columns and lets the user sort
 * some columns by clicking their headers. The constructor builds the columns, a list content
 * provider and a comparator, and setSelectionHandler then installs the label provider whose
 * templates and getObject override fill the columns in the same left-to-right order. Header clicks
 * go through setSort, which updates the shared sortOnColumnIndex and sortAsc fields and refreshes.
 * The comparator reads those fields to order rows by the label text of the chosen column, and
 * because it casts the label provider, setSelectionHandler must have run before any rows are
 * sorted.
 */
package renterio.schedulenew.bundle.referee.review;

import common.T;
import common.Util;

import modules.referee.iface.RefereeReview;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;

import renterio.SelectionHandler;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableTableLabelProvider;
import renterio.util.GUI;

/**
 * a list of referee reviews {@link TableViewer}<br>
 */
public class RefereeReviewTable extends TableViewer {

    private TableColumn matchNumberColumn;
    private TableColumn dayColumn;
    private TableColumn timeColumn;
    private TableColumn arenaColumn;
    private TableColumn coachColumn;
    private TableColumn refereeColumn;
    private TableColumn positionColumn;
    private TableColumn difficultyColumn;
    private TableColumn scoreColumn;
    private TableColumn submittedColumn;
    private TableColumn approvedColumn;
    private TableColumn categoryColumn;

    /**
     * Index of the column whose label text orders the rows; it starts at 0, the match number
     * column, and must equal that column's creation position.
     */
    private int sortOnColumnIndex;
    /**
     * Sort direction for that column; false flips the sign of every comparison result.
     */
    private boolean sortAsc = true;

    public RefereeReviewTable(Composite parent, int style) {
        super(parent, style);
        // Columns take indices in creation order, 0 for match number through 12 for approved, and
        // both the setSort arguments and the label-provider templates rely on that order, so
        // inserting a column here shifts every later index.
        matchNumberColumn = new TableColumn(this.getTable(), SWT.NULL);
        matchNumberColumn.setText(T.T("Matchnr")); // Match nr
        matchNumberColumn.setWidth(80);
        // Widths are fixed: every column except the on-paper one is created non-resizable.
        matchNumberColumn.setResizable(false);
        matchNumberColumn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                setSort(0);
            }
        });

        dayColumn = new TableColumn(this.getTable(), SWT.NULL);
        dayColumn.setText(T.T("Dag")); // Day
        dayColumn.setWidth(90);
        dayColumn.setResizable(false);
        dayColumn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                setSort(1);
            }
        });
        // Time, category, coach and referee get no selection listener, so clicking their headers
        // leaves the sort unchanged.
        timeColumn = new TableColumn(this.getTable(), SWT.NULL);
        timeColumn.setText(T.T("Tid")); // Time
        timeColumn.setWidth(50);
        timeColumn.setResizable(false);

        arenaColumn = new TableColumn(this.getTable(), SWT.NULL);
        arenaColumn.setText(T.T("Plats")); // Arena
        arenaColumn.setWidth(100);
        arenaColumn.setResizable(false);
        arenaColumn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Arena is index 3 because the time column sits at 2 between day and arena.
                setSort(3);
            }
        });
        categoryColumn = new TableColumn(this.getTable(), SWT.NULL);
        categoryColumn.setText(T.T("Klass")); // Category
        categoryColumn.setWidth(60);
        categoryColumn.setResizable(false);

        coachColumn = new TableColumn(this.getTable(), SWT.NULL);
        coachColumn.setText(T.T("Coach")); // Coach
        coachColumn.setWidth(150);
        coachColumn.setResizable(false);

        refereeColumn = new TableColumn(this.getTable(), SWT.NULL);
        refereeColumn.setText(T.T("Domare")); // Referee
        refereeColumn.setWidth(150);
        refereeColumn.setResizable(false);

        positionColumn = new TableColumn(this.getTable(), SWT.NULL);
        positionColumn.setText(T.T("Position")); // Position
        positionColumn.setWidth(100);
        positionColumn.setResizable(false);
        positionColumn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                setSort(7);
            }
        });

        difficultyColumn = new TableColumn(this.getTable(), SWT.NULL);
        difficultyColumn.setText(T.T("Svårighet")); // Difficulty
        difficultyColumn.setWidth(80);
        difficultyColumn.setResizable(false);
        difficultyColumn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                setSort(8);
            }
        });

        scoreColumn = new TableColumn(this.getTable(), SWT.NULL);
        scoreColumn.setText(T.T("Betyg")); // Assessment
        scoreColumn.setWidth(80);
        scoreColumn.setResizable(false);
        scoreColumn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                setSort(9);
            }
        });
        
        // Index 10 holds the marks; after this line the scoreColumn field refers to this column
        // rather than the assessment column at index 9.
        scoreColumn = new TableColumn(this.getTable(), SWT.NULL);
        scoreColumn.setText(T.T("Poäng")); // Marks
        scoreColumn.setWidth(50);
        scoreColumn.setResizable(false);
        scoreColumn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                setSort(10);
            }
        });

        // Columns 11 and 12 carry no header sort and show their state only as an icon from
        // doGetColumnImage.
        submittedColumn = new TableColumn(this.getTable(), SWT.NULL);
        submittedColumn.setText(T.T("Papper")); // On paper
        submittedColumn.setWidth(60);
        submittedColumn.setResizable(true);

        approvedColumn = new TableColumn(this.getTable(), SWT.NULL);
        approvedColumn.setText(T.T("OK")); // Approved
        approvedColumn.setWidth(30);
        approvedColumn.setResizable(false);
        this.getTable().setHeaderVisible(true);

        this.setContentProvider(new ListContentProvider());
        this.setComparator(new ViewerComparator() {
            @Override
            public int compare(Viewer viewer, Object e1, Object e2) {
                StructuredViewer sviewer = ((StructuredViewer) viewer);
                NameableTableLabelProvider ntlp = (NameableTableLabelProvider) sviewer.getLabelProvider();
                // Both rows are rendered through the label provider for the current column, so
                // sorting follows the displayed text, including translated difficulty labels and
                // blank cells.
                String s1 = ntlp.getColumnText(e1, sortOnColumnIndex);
                String s2 = ntlp.getColumnText(e2, sortOnColumnIndex);
                // Plain String order: a cell reading "10" sorts before "9" and empty cells come
                // first when ascending; multiplying by -1 reverses the result for descending.
                return s1.compareTo(s2) * (sortAsc ? 1 : -1);
            }
        });
    }

    /**
     * Clicking the current sort column toggles direction, while clicking another column moves the
     * sort there but keeps the existing direction. Example: sorted on 0 ascending, clicking day
     * gives column 1 ascending, clicking it again gives descending, and clicking arena next gives
     * column 3 still descending.
     */
    protected void setSort(int i) {
        if (sortOnColumnIndex == i) {
            sortAsc = !sortAsc;
        } else {
            sortOnColumnIndex = i;
        }
        // refresh makes the viewer re-run the comparator with the updated fields.
        this.refresh();
    }

    /**
     * Installs the label provider that also drives sorting; the thirteen templates are positional,
     * one per column in creation order, and the empty ones belong to columns 7 to 12, whose values
     * come from getObject instead.
     */
    public void setSelectionHandler(SelectionHandler sh) {
        setLabelProvider(new NameableTableLabelProvider(this, sh,
                "<'match.nr'>", // Matchnr
                "<'match.date' switch='0=>|<key='match.date' format='fixDate..date(EEEE dd/MM)'>'>", // Day
                "<'match.date' switch='0=>|<key='match.date' format='fixDate..date(HH:mm)'>'>", // Time
                "<*'arena_simple' format='source(match.arena)'*>", // Arena
                "<'match.category.shortName'>", // Category
                "<'coach.name'> (<'coach.refereeNr'>)", // Coach
                "<'referee.name'> (<'referee.refereeNr'>)", // Referee
                "", // Position
                "", // Difficulty
                "", // Assessment
                "", // Marks
                "", // On paper
                ""  // Approved
        ) {
            @Override
            protected Object getObject(Object object, int column) {
                // Column 9 maps each assessment value to a fixed English label, and a missing
                // assessment shows as an empty cell.
                if (column == 9) {
                    RefereeReview r = (RefereeReview) object;

                    if (r.getAssessment() == null) {
                        return "";

                    }
                    switch (r.getAssessment()) {
                        case Good:
                            return "Good";

                        case LessSatisfactory:
                            return "Less Satisfactory";

                        case Satisfactory:
                            return "Satisfactory";

                        case VeryGood:
                            return "Very good";

                        case Weak:
                            return "Weak";
                    };
                }
                if (column == 10) {
                    RefereeReview r = (RefereeReview) object;
                    // Marks of zero or less show as blank, so an unscored review looks like one
                    // with no marks; a positive value is returned as a number, not as text.
                    if (r.getMarks() > 0) {
                        return r.getMarks();
                    }
                    return "";
                }
                // Columns 11 and 12 yield empty text whatever the flag; doGetColumnImage shows
                // their state as an icon.
                if (column == 11) {
                    RefereeReview r = (RefereeReview) object;
                    if (r.isOnPaper()) {
                        return "";
                    }
                    return "";
                }
                if (column == 12) {
                    RefereeReview r = (RefereeReview) object;
                    if (r.isApproved()) {
                        return "";
                    }
                    return "";
                }
                if (column == 8) {
                    RefereeReview r = (RefereeReview) object;
                    // Difficulty codes 0, 1 and 2 map to translated labels; any other code leaves
                    // the switch and reaches the final return of the review object.
                    switch (r.getDifficulty()) {
                        case 0:
                            return T.T("Normal");
                        case 1:
                            return T.T("Svår");
                        case 2:
                            return T.T("Mycket svår");
                    }
                }
                if (column == 7) {
                    RefereeReview r = (RefereeReview) object;
                    // Position text comes from the position's own description.
                    return r.getPosition().description();
                }
                // For columns 0 to 6 the review object itself is returned unchanged.
                return object;
            }

            @Override
            public Image doGetColumnImage(Object object, int column) {
                // Icons appear only for a true flag, a tick for approved in column 12 and a page
                // for on paper in column 11; every other case gives no image.
                if (column == 12) {
                    RefereeReview r = (RefereeReview) object;
                    if (r.isApproved()) {
                        return GUI.loadImage("images/silk/tick.png", false);
                    }
                }
                if (column == 11) {
                    RefereeReview r = (RefereeReview) object;
                    if (r.isOnPaper()) {
                        return GUI.loadImage("images/silk/page.png", false);
                    }
                }
                return null;
            }

            @Override
            public Color doGetColumnBackground(Object object, int column) {
                // Highlight reviews with a referee name set or a referee differing from the original
                if (object instanceof RefereeReview) {
                    // The column argument is not consulted, so a flagged review is red in every
                    // cell of its row; a non-empty referee name is checked first and both checks
                    // give the same red.
                    RefereeReview rr = (RefereeReview) object;
                    if (!Util.isNullOrEmpty(rr.getRefereeName())) {
                        return GUI.SWTColor(GUI.RGB_RED);
                    }
                    
                    if (!Util.equals(rr.getReferee(), rr.getOriginalReferee())) {
                        return GUI.SWTColor(GUI.RGB_RED);
                    }
                    
                }
                return null;
            }

        }
        );

    }

}
