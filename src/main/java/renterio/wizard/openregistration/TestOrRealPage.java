/*
 * Wizard page that asks whether the registration form should be opened in test mode or for real.
 * createPage builds a heading, a status line and two radio buttons, and each button writes its
 * mode straight into the wizard and clears the wizard's error message. init sets the status text
 * from the form's test flag, the cup and edition demo flags and the edition's status tags, and it
 * can disable one of the buttons. run and leave only report whether either radio button is
 * selected, so the wizard cannot move on until a choice is made.
 */
package renterio.wizard.openregistration;

import common.T;

import modules.cup.iface.Edition;
import modules.regman.iface.CupForm;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import renterio.ColumnGrid;
import renterio.SyncRunnable;
import renterio.util.GUI;
import renterio.wizard.IWizardPage;

public class TestOrRealPage implements IWizardPage {
	
	/**
	 * The status label and both buttons are created in createPage and used in init, so createPage
	 * must run before init.
	 */
	private CLabel status;
	private NewOpenRegistrationWizard wizard;
	private Button testButton;
	private Button realButton;
	
	public TestOrRealPage(NewOpenRegistrationWizard wizard) {
		this.wizard = wizard;
	}

	@Override
	public boolean run() {
		// run delegates to leave, so both pass on the same condition: a radio button is selected.
		return leave();
	}
	
	@Override
	public Control createPage(Composite parent) {
		ColumnGrid cg = new ColumnGrid(parent, 0);

		CLabel label = cg.createControl(CLabel.class, SWT.CENTER, false);
		GUI.setLarge(label);
		label.setText(T.T("Öppna anmälan"));
		
		status = cg.createControl(CLabel.class, SWT.CENTER | SWT.WRAP, false);
		GUI.setMedium(status);
		
		ColumnGrid buttonColumn = cg.createControl(ColumnGrid.class, 0, true);
		buttonColumn.setMargin(50);
		buttonColumn.setHorizontalMargin(120);
		
		testButton = buttonColumn.createControl(Button.class, SWT.RADIO, false);
		testButton.setText(T.T("Gå igenom guiden och öppna anmälan i TESTLÄGE"));
		testButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Clearing the error is correct here because a selection is all that leave
				// requires.
				wizard.setTestMode(true);
				wizard.setErrorMessage(null);
			}
		});
		GUI.setMedium(testButton);
		Label l = buttonColumn.createControl(Label.class,SWT.WRAP, false);
		l.setText(T.T("Öppnar du anmälan i testläge visas en varning i formuläret om att det är i testläge för att unvika att någon råkar anmäla sig.\n" +
				"Alla anmälningar som görs markeras som testanmälningar och kan rensas när du öppnar anmälan på riktigt."));
		GUI.setGray(l);
		
		realButton = buttonColumn.createControl(Button.class, SWT.RADIO, false);
		realButton.setText(T.T("Gå igenom guiden och öppna anmälan PÅ RIKTIGT"));
		realButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				wizard.setTestMode(false);
				wizard.setErrorMessage(null);
			}
		});
		GUI.setMedium(realButton);
		l = buttonColumn.createControl(Label.class,SWT.WRAP, false);
		l.setText(T.T("Öppnar du anmälan på riktigt kommer lagen kunna börja anmäla sig på riktigt.\n" +
				"Har du testanmälningar får du möjlighet att rensa dessa i nästa steg."));
		GUI.setGray(l);
		return cg;
	}

	@Override
	public boolean isHidden() {
		return false;
	}


	@Override
	public void init() {
		CupForm<?> form = wizard.getForm();
		boolean isTest = form.isTestMode();
		boolean cupIsDemo = wizard.getCup().isDemo();
		boolean editionIsDemo = wizard.getEdition().isDemo();
		// The registration counts as open only when the edition has neither the Application_Stop
		// nor the Application_ToStandby status tag.
		boolean open = !wizard.getEdition().hasStatusTag(Edition.EditionStatusTags.Application_Stop) && 
				!wizard.getEdition().hasStatusTag(Edition.EditionStatusTags.Application_ToStandby);
		// The checks run in order and only the first match applies. A demo cup or a demo edition
		// disables the real button. A form that is already in test mode and open disables the test
		// button. In every other case both buttons stay enabled.
		if(cupIsDemo) {
			status.setText(T.T("Turneringen är just nu i demoläge, och anmälan kan därför bara öppnas i testläge"));
			realButton.setEnabled(false);
		} else if(editionIsDemo) {
			status.setText(T.T("Turneringens utgåva är just nu i demoläge, och anmälan kan därför bara öppnas i testläge"));
			realButton.setEnabled(false);
		} else if(isTest && open) {
			status.setText(T.T("Anmälningsformuläret är just nu i testläge. Du kan öppna det på rikigt i den här guiden"));
			testButton.setEnabled(false);
		} else {
			status.setText(T.T("Anmälan har inte öppnats än. Välj om du vill öppna den i testläge eller på riktigt"));
		}
	}

	@Override
	public boolean leave() {
		// The two widget selections are read inside a SyncRunnable, and the Boolean returned by
		// start() is the page's result.
		return new SyncRunnable<Boolean>() {
			@Override
			public Boolean run() {
				return realButton.getSelection() || testButton.getSelection();
			}
		}.start();
	}
}
