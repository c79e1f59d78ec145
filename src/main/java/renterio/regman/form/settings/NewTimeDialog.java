/*
 * A dialog that picks a weekday and an hh:mm time and turns them into one instant in a reference
 * week from Util.firstMonday(), which it then adds to the caller's list of dates and sorts. Every
 * edit of the day or time recomputes that instant and disables OK while the text is not a valid
 * time or the instant is already in the list. In edit mode, set with setEditMode before the dialog
 * opens, OK also replaces the old instant in every team time post of the form and in the list. The
 * chosen weekday is kept in a static field, so the next dialog starts on it.
 */
package renterio.regman.form.settings;

import common.T;
import common.Util;

import java.sql.Time;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import modules.regman.collection.PostCollection;
import modules.regman.iface.LeagueForm;
import modules.regman.wrap.club.LeaguePostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.team.TimeSubPostWrapper;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.providers.ViewerHandler;
import renterio.providers.content.ArrayContentProvider;
import renterio.verifiers.VerifyMaskListener;

public class NewTimeDialog extends TitleAreaDialog {

    /**
     * Monday first: index 0 is Monday and 6 is Sunday. The index is also the number of days added
     * to the reference start.
     */
    private static String[] days = { T.T("Måndag"), T.T("Tisdag"),
            T.T("Onsdag"), T.T("Torsdag"), T.T("Fredag"), T.T("Lördag"),
            T.T("Söndag") };
    /**
     * Static, so it survives between dialogs; set by setEditMode and by OK.
     */
    private static int lastDayIndex = 0;

    private int defaultHours = 12, defaultMins = 0;
    private ComboViewer dayViewer;
    /**
     * The chosen time of day in milliseconds as returned by Time.valueOf, before the one-hour
     * shift applied wherever it is used.
     */
    private long date;
    /**
     * The caller's list itself; OK adds to it and sorts it in place.
     */
    private List<Date> times;
    private Date timeToEdit = null;
    private LeagueForm form;

    public NewTimeDialog(Shell shell, List<Date> times) {
        super(shell);
        this.times = times;
    }

    public void setEditMode(Date timeToEdit, LeagueForm form) {
        // Must be called before open, because createDialogArea seeds the day combo and the time
        // text from these fields; form is used only by OK in edit mode.
        this.timeToEdit = timeToEdit;
        // Date.getDay counts from Sunday as 0, so adding 6 mod 7 makes Monday 0: Sunday 0 becomes
        // 6, Monday 1 becomes 0, Saturday 6 becomes 5.
        lastDayIndex = (timeToEdit.getDay() + 6) % 7;
        defaultHours = timeToEdit.getHours();
        defaultMins = timeToEdit.getMinutes();
        this.form = form;
    }

    /**
     * Create contents of the dialog
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        Label label = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
        label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        GridData data = new GridData(GridData.GRAB_HORIZONTAL
                | GridData.GRAB_VERTICAL | GridData.HORIZONTAL_ALIGN_FILL
                | GridData.VERTICAL_ALIGN_BEGINNING);
        InputGrid grid = new InputGrid(parent, SWT.NONE);
        grid.setLayoutData(data);

        dayViewer = grid.createInputViewer(T.T("Veckodag:"),
                ComboViewer.class, SWT.READ_ONLY);
        dayViewer.setContentProvider(new ArrayContentProvider());
        ((Combo) dayViewer.getControl()).setVisibleItemCount(7);
        dayViewer.setInput(days);
        ViewerHandler.select(dayViewer, lastDayIndex);

        final Text time = grid.createInputControl(T.T("Tidpunkt:"), Text.class,
                SWT.BORDER);
        // Pads both parts to two digits, e.g. 9 and 5 give "09:05". This setText runs before the
        // modify listener is added, so it triggers no validation.
        time.setText(Util.pad(defaultHours, "0", 2) + ":"
                + Util.pad(defaultMins, "0", 2));
        time.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent arg0) {
                // Accepts hours 00 to 23 and minutes 00 to 59; e.g. "24:00" and "12:60" fail.
                if (!time.getText().matches("([01]\\d|[2][0123]):[012345]\\d")) {
                    setErrorMessage(T
                            .T("Du måste ange en tid enligt \"hh:mm\""));
                    getButton(IDialogConstants.OK_ID).setEnabled(false);
                } else {
                    // Time.valueOf reads the time in the default time zone on 1970-01-01, so the
                    // millis depend on that zone. With a UTC+1 zone, "12:00" gives 39600000, and
                    // the extra hour below brings it to 43200000, exactly 12 hours.
                    date = Time.valueOf(time.getText() + ":00")
                            .getTime();

                    Object o = ((StructuredSelection) dayViewer.getSelection())
                            .getFirstElement();
                    Calendar c = Util.createFromMillis(Util.firstMonday());
                    c.add(Calendar.MILLISECOND, (int) date
                            + 60 * 60 * 1000);
                    // Adding to DAY_OF_WEEK moves by whole days, so the combo index (Wednesday is
                    // 2) lands on that day of the reference week. This computation is repeated in
                    // the day listener, create and buttonPressed, and must stay identical so the
                    // taken check matches what OK stores.
                    c.add(Calendar.DAY_OF_WEEK, Arrays.asList(days).indexOf(o));
                    if (timeIsTaken(c.getTime())) {
                        setErrorMessage(T
                                .T("Tiden du angett finns redan, du måste välja en annan"));
                        getButton(IDialogConstants.OK_ID).setEnabled(false);
                    } else {
                        setErrorMessage(null);
                        getButton(IDialogConstants.OK_ID).setEnabled(true);
                    }
                }
            }
        });
        time.addVerifyListener(new VerifyMaskListener("%d%d:%d%d", "hh:mm"));
        dayViewer.addSelectionChangedListener(new ISelectionChangedListener() {

            public void selectionChanged(SelectionChangedEvent arg0) {
                // Changing the day revalidates the current text against the new day, since the
                // same time may be free on one day and taken on another.
                time.setFocus();
                time.setSelection(0);
                if (!time.getText().matches("([01]\\d|[2][0123]):[012345]\\d")) {
                    setErrorMessage(T
                            .T("Du måste ange en tid enligt \"hh:mm\""));
                    getButton(IDialogConstants.OK_ID).setEnabled(false);
                } else {
                    date = Time.valueOf(time.getText() + ":00")
                            .getTime();

                    Object o = ((StructuredSelection) dayViewer.getSelection())
                            .getFirstElement();
                    Calendar c = Util.createFromMillis(Util.firstMonday());
                    c.add(Calendar.MILLISECOND, (int) date
                            + 60 * 60 * 1000);
                    c.add(Calendar.DAY_OF_WEEK, Arrays.asList(days).indexOf(o));
                    if (timeIsTaken(c.getTime())) {
                        setErrorMessage(T
                                .T("Tiden du angett finns redan, du måste välja en annan"));
                        getButton(IDialogConstants.OK_ID).setEnabled(false);
                    } else {
                        setErrorMessage(null);
                        getButton(IDialogConstants.OK_ID).setEnabled(true);
                    }
                }
            }
        });

        // Needed because the modify listener did not run for the default text; create and OK rely
        // on date even when nothing is edited.
        date = Time.valueOf(time.getText() + ":00").getTime();

        Label label2 = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
        label2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Titles and messages depend only on whether setEditMode supplied a time.
        if (timeToEdit != null) {
            getShell().setText(T.T("Redigera tid"));
            setTitle(T.T("Redigera tidpunkt"));
            setMessage(T.T("Redigera en tidpunkt i seriespelet"));
        } else {
            getShell().setText(T.T("Ny tidpunkt"));
            setTitle(T.T("Lägg till en tidpunkt"));
            setMessage(T.T("Lägg till en ny tidpunkt till seriespelet"));
        }
        return null;
    }

    public boolean timeIsTaken(Date time) {
        // The time being edited does not conflict with itself, so an edit that keeps the day and
        // time stays allowed; any other match in times is taken. Date equality compares exact
        // milliseconds.
        if (timeToEdit != null && time.equals(timeToEdit)) {
            return false;
        }
        return times.contains(time);
    }

    @Override
    public void create() {
        // Runs after super.create because the OK button exists only once the button bar is built.
        // It disables OK when the default day and time are already taken; otherwise it leaves the
        // dialog without an error.
        super.create();

        Object o = ((StructuredSelection) dayViewer.getSelection())
                .getFirstElement();
        Calendar c = Util.createFromMillis(Util.firstMonday());
        c.add(Calendar.MILLISECOND, (int) date + 60 * 60 * 1000);
        c.add(Calendar.DAY_OF_WEEK, Arrays.asList(days).indexOf(o));
        if (timeIsTaken(c.getTime())) {
            setErrorMessage(T
                    .T("Tiden du angett finns redan, du måste välja en annan"));
            getButton(IDialogConstants.OK_ID).setEnabled(false);
        }
    }

    /**
     * Create contents of the button bar
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // OK is the default button.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
                true);
        createButton(parent, IDialogConstants.CANCEL_ID,
                IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        if (buttonId == IDialogConstants.OK_ID) {

            Object o = ((StructuredSelection) dayViewer.getSelection())
                    .getFirstElement();
            // Remembered for the next dialog, in both new and edit mode.
            lastDayIndex = Arrays.asList(days).indexOf(o);

            Calendar c = Util.createFromMillis(Util.firstMonday());
            c.add(Calendar.MILLISECOND, (int) date + 60 * 60 * 1000);
            c.add(Calendar.DAY_OF_WEEK, Arrays.asList(days).indexOf(o));
            // Edit mode replaces the old instant in each team time post that holds it. remove
            // returns true only when the old time was present, so posts without it are left alone.
            if (timeToEdit != null) {
                PostCollection<LeaguePostWrapper> posts = form.getFormPosts();
                for (LeaguePostWrapper pw : posts) {
                    for (TeamSubPostWrapper tspw : pw.getTeams()) {
                        TimeSubPostWrapper timePost = tspw.getTimePost();
                        if (timePost != null) {
                            Set<Date> timePostTimes = timePost.getTimes();
                            if (timePostTimes.remove(timeToEdit)) {
                                timePostTimes.add(c.getTime());
                            }
                        }
                    }
                }
                // The old instant leaves the caller's list before the new one is added, so an edit
                // that keeps the same time ends with one entry, not two.
                times.remove(timeToEdit);
            }
            times.add(c.getTime());
            // Dates sort by their instant, so the list stays in chronological order.
            Collections.sort(times);
        }
        
        
        // Every button, Cancel included, closes the dialog; only OK changes the lists.
        close();
    }
}
