/*
 * Shows a status strip for one club registration form and the links that change its state. build()
 * clears the grid and starts an AsyncTask: runTask() reloads the form and fills the task's fields
 * from the edition's status tags, test mode, auto-stop settings and per-category limits, and
 * updateGUI() turns those fields into a sentence, a label and up to two links. Each link opens a
 * dialog or wizard, then calls build() again and refreshes the ManagerPart set through
 * setRegistrationPart(), if there is one.
 */
package renterio.regman.manager;

import common.ProgressAdapter;
import common.T;

import java.util.Date;
import java.util.List;

import modules.EntityFactory;
import modules.cup.iface.Edition.EditionStatusTags;
import modules.cup.iface.LocalCategory;
import modules.cup.impl.TournamentImpl;
import modules.regman.iface.RegClubForm;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.ButtonGrid;
import renterio.async.AsyncTask;
import renterio.dialog.ChangeRegFormOpennessDialog;
import renterio.util.GUI;
import renterio.wizard.WizardDialog;
import renterio.wizard.openregistration.NewOpenRegistrationWizard;

public class NewRegClubFormStatusBar extends ButtonGrid {

	/**
	 * Light yellow; applied in build() and again at the end of updateGUI(), after GUI.setSmall has
	 * run on the strip.
	 */
	private Color bgcolor = GUI.SWTColor(new RGB(0xFF, 0xFF, 0xC8)); 
	private boolean thin = false;
	private RegClubForm form;
	private ManagerPart pp;
	
	public NewRegClubFormStatusBar(Composite parent, int style) {
		super(parent, style);
		
		setMargin(4);
        // style bits 0x6 both set selects the thin layout
        thin = (style & 6) == 6;
        // The thin flag only changes the horizontal margin: style 6 gives thin and 5, style 2
        // gives (2 & 6) = 2, so not thin and 30.
        if (thin)
        	setHorizontalMargin(5);
        else
        	setHorizontalMargin(30);
	}
	
	/**
	 * May stay null; every link handler checks pp before calling refresh().
	 */
	public void setRegistrationPart(ManagerPart pp) {
		this.pp = pp;
	}
	
	/**
	 * clear() comes first so that rebuilding after a link action replaces the old label and links
	 * instead of adding more. The form field keeps the unreloaded form, which the wizard links use
	 * to get the tournament.
	 */
	public void build(RegClubForm regClubForm) {
		clear();
		
		form = regClubForm;
		
		setBackground(bgcolor);
		
        // The state fields belong to this task, so each build() reads its own snapshot. runTask()
        // sets them and updateGUI() only reads them.
        new AsyncTask() {
            
            private boolean isClosed, toStandby, hasOpened, testMode;
            private Date willStopAt;
            private boolean willStopToStandby;
            private int closedCategories, toStandbyCategories, totalCategories;
            private RegClubForm _regClubForm;
            
            @Override
            protected void updateGUI() {
                // The strip can be disposed before the result arrives; creating controls on it
                // then would fail.
                if (NewRegClubFormStatusBar.this.isDisposed())
                    return;
                
                String statusText = "";
                
                // Closed takes priority over standby, and standby over open. The test-mode prefix
                // only appears in the standby and open texts.
                if (isClosed)
                	statusText = T.T("The registration i currently CLOSED");
                else if (toStandby) {
                	if (testMode)
                		statusText += T.T("TEST MODE: ");
                	
                	statusText += T.T("Registration closed - New teams are placed in standby lists");
                	
                	if (closedCategories > 0)
                		statusText += ". " + T.T("X out of Y categories are completely closed", closedCategories, totalCategories);
                } else {
                	if (testMode)
                		statusText += T.T("TEST MODE: ");
                	
                	statusText += T.T("Registration is open");
                	
                	// Example with 5 categories: 2 full and 1 at its team limit gives the combined
                	// text with 2 and 1. 2 full and 0 at the limit gives "2 out of 5 categories
                	// are closed".
                	if (closedCategories > 0 && toStandbyCategories > 0)
                		statusText += ". " + T.T("X (category is|categories are):X completely closed and Y (is|are):X full but take standby registrations", closedCategories, toStandbyCategories);
                	else if (closedCategories > 0)
                    	statusText += ". " + T.T("X out of Y categories are closed", closedCategories, totalCategories);
                	else if (toStandbyCategories > 0)
                		statusText += ". " + T.T("X out of Y categories are full but take standby registrations", toStandbyCategories, totalCategories);
                	
                	// willStopAt stays null unless auto-stop is enabled in runTask(), so this
                	// notice only appears for a real, open registration with a stop time.
                	if (!testMode && willStopAt != null) {
                		if (willStopToStandby)
                			statusText += ". " + T.T("All new teams will automatically be placed on standby after the X", T.date_12jul2015_1245(willStopAt));
                		else
                			statusText += ". " + T.T("The registration will automatically close after the X", T.date_12jul2015_1245(willStopAt));
                	}
                }
                
                Label label = createControl(Label.class, SWT.WRAP, false);
                label.setText(statusText);
                
                // The settings link is hidden only when the registration is closed and has never
                // been opened.
                if (hasOpened || !isClosed) {
                
	                createSeparator();
	                
	                Hyperlink link = createControl(Hyperlink.class, 0, false);
                    GUI.makeLinky(link);
	                link.setText(T.T("Change settings..."));
	                link.addHyperlinkListener(new HyperlinkAdapter() {
	                    
	                    @Override
	                    public void linkActivated(HyperlinkEvent e) {
	                        ChangeRegFormOpennessDialog d = new ChangeRegFormOpennessDialog(_regClubForm);
	                        if (d.open() == 0) {
	                            d.getTask().run(new ProgressAdapter());
	                            // The form is reloaded after the task runs so the rebuilt strip
	                            // and the next dialog see the saved openness.
	                            _regClubForm = EntityFactory.reload(_regClubForm);
	                            build(_regClubForm);
	                            if (pp != null)
	                            	pp.refresh();
	                        }
	                    }
	                });
                }
                
                // Open in test mode gives "open for real". Closed, whether never opened or in test
                // mode, gives the plain open link. Never opened, not closed and not in test mode
                // gives no link.
                if (!hasOpened || testMode) {
                	if (!isClosed && testMode) {
                		createSeparator();
                		
                		Hyperlink link = createControl(Hyperlink.class, 0, false);
                        GUI.makeLinky(link);
                		link.setText(T.T("Open the registration for real..."));
                		link.addHyperlinkListener(new HyperlinkAdapter() {
                			
                    		@Override
                    		public void linkActivated(HyperlinkEvent e) {
                    			WizardDialog dialog = new WizardDialog(null);
        		        		dialog.setWizard(new NewOpenRegistrationWizard(form.getTournament()));
        		        	    dialog.open();
        		        	    // The wizard's result is not checked. build() reloads the form in
        		        	    // runTask(), so the rebuilt strip shows whatever the wizard saved.
        		        	    build(_regClubForm);
        		        		if (pp != null)
        		                	pp.refresh();
                    		}
                    	});
                	} else if (isClosed) {
		                createSeparator();
		                
		                Hyperlink link = createControl(Hyperlink.class, 0, false);
                        GUI.makeLinky(link);
		                link.setText(T.T("Open the registration..."));
		                
		                link.addHyperlinkListener(new HyperlinkAdapter() {
		                    
		                    @Override
		                    public void linkActivated(HyperlinkEvent e) {
		                    	WizardDialog dialog = new WizardDialog(null);
		        		       	dialog.setWizard(new NewOpenRegistrationWizard(form.getTournament()));
		        		       	dialog.open();
		        		       	build(_regClubForm);
		        		       	if (pp != null)
		        		        	pp.refresh();
		                    }
		                });
                	}
                }
                
                // The background is set again after setSmall so the strip keeps its yellow.
                GUI.setSmall(NewRegClubFormStatusBar.this);
                NewRegClubFormStatusBar.this.setBackground(bgcolor);
                
                NewRegClubFormStatusBar.this.pack();
                
                // The new label's wrapped size is passed up through three ancestor levels, then
                // the strip lays out its own children.
                NewRegClubFormStatusBar.this.getParent().layout();
                NewRegClubFormStatusBar.this.getParent().getParent().layout();
                NewRegClubFormStatusBar.this.getParent().getParent().getParent().layout();
                NewRegClubFormStatusBar.this.layout();
            }
            
            @Override
            protected void runTask() {
                // With a null form, no field is set: all flags stay false and the counts stay 0,
                // so the label reads just "Registration is open".
                if (regClubForm != null) {
                	_regClubForm = EntityFactory.reload(regClubForm);
                	RegClubForm.TeamCountStrategy strat = (RegClubForm.TeamCountStrategy) _regClubForm.getTeamCountStrategy().getEnum();
                	// When the team-count strategy is Approved, this flag is passed to
                	// isTeamLimitReached for each category.
                	boolean approved = strat == RegClubForm.TeamCountStrategy.Approved;
                	
                	isClosed = _regClubForm.getEdition().hasStatusTag(_regClubForm.getSubCup(), EditionStatusTags.Application_Stop);
                	hasOpened = _regClubForm.getEdition().hasStatusTag(_regClubForm.getSubCup(), EditionStatusTags.Application_Opened);
                	toStandby = _regClubForm.getEdition().hasStatusTag(_regClubForm.getSubCup(), EditionStatusTags.Application_ToStandby);
                	testMode = _regClubForm.isTestMode();
                	List<LocalCategory> categories = TournamentImpl.get(_regClubForm.getEdition(), _regClubForm.getSubCup()).getRegistrationCategories();

                	// willStopToStandby is only read when willStopAt is non-null, so it is set
                	// only inside this branch.
                	willStopAt = null;
                	if (_regClubForm.shouldStopRegistrationsAutomatically().isTrue()) {
                		willStopAt = _regClubForm.stopRegistrationTime().getDate();
                		willStopToStandby = _regClubForm.shouldAllowStandbyListRegistrationAfterAutoClose().isTrue();
                	}
                	
                	totalCategories = categories.size();
                	closedCategories = 0;
                	toStandbyCategories = 0;

                    // A category is counted at most once: full counts as closed, otherwise
                    // reaching the team limit counts as standby, and any other category adds to
                    // neither count.
                    for (LocalCategory lc : categories) {
                    	if (lc.isFull())
                    		closedCategories++;
                    	else if (lc.isTeamLimitReached(_regClubForm, approved))
                    		toStandbyCategories++;
                	}
                }
            }
        }.start();
	}
}
