/*
 * Builds a bookkeeping panel in which one ColumnGrid fills the composite and stacks three
 * HeaderComposite groups. The first group has a header button that builds one Verification over
 * the current month with VerificationImpl.constructSum and writes it through SieFile. The second
 * and third groups each hold a TableViewer with a ListContentProvider. The button reads the
 * organizer through the handler given to setSelectionHandler, so that call must come before any
 * click. No viewer gets an input here, and setParent and refresh have empty bodies.
 */
package renterio.regman.manager.bookkeeping;

import common.T;
import common.Util;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;

import modules.cup.iface.Organizer;
import modules.regman.bookkeeping.SieFile;
import modules.regman.bookkeeping.Verification;
import modules.regman.bookkeeping.VerificationImpl;
import modules.regman.iface.economy.Payment;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;

import renterio.ColumnGrid;
import renterio.ImageLinkButton;
import renterio.InputGrid;
import renterio.SelectionHandler;
import renterio.main.HeaderComposite;
import renterio.providers.content.ListContentProvider;
import renterio.regman.manager.RegistrationsPart;

/**
 * Shows an overview of bookkeeping that needs to be done.
 */
public class BookkeepingOverviewComposite extends Composite {

	private HeaderComposite withoutVerificationGroup;
	private HeaderComposite verificationsGroup;
	private HeaderComposite sieFilesGroup;
	private TableViewer verificationViewer;
	private TableViewer sieFileViewer;
	/**
	 * Assigned only by setSelectionHandler; the button listener dereferences it without a null
	 * check, so a click before it is set throws a NullPointerException.
	 */
	private SelectionHandler sh;
	
	@SuppressWarnings("unchecked")
	public BookkeepingOverviewComposite(Composite parent, int style) {
		super(parent, style);
		
		this.setLayout(new FormLayout());
		
		ColumnGrid column = new ColumnGrid(this, 0);
		FormData data;
		
		data = new FormData();
		// Attaching all four sides at 0% and 100% with zero offset keeps the column grid filling
		// the whole composite when it is resized.
		data.top = new FormAttachment(0, 0);
		data.bottom = new FormAttachment(100, 0);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		column.setLayoutData(data);
		
		withoutVerificationGroup = column.createControl(HeaderComposite.class, SWT.LEFT_TO_RIGHT | SWT.RESIZE, true, 30);
		withoutVerificationGroup.setHeaderLabelWidth(250);
		withoutVerificationGroup.setHeaderText(T.T("Senaste m\u00e5naden - Inte bokf\u00f6rt"));
		ImageLinkButton createVerifications = withoutVerificationGroup.createHeaderControl(ImageLinkButton.class, 0, false);
		createVerifications.setText("Skapa verifikationsposter");
		createVerifications.setImage("images/silk/table.png");
		createVerifications.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Organizer organizer = sh.getCup().getOrganizer();
				
				// Start of the range: today, with the fields that Util.cleanSmallTimes clears, and
				// the day of month set to 1; a click on the 17th gives the 1st of the same month,
				// and the range ends at the click time.
				Calendar calendar = Util.createFromDate(new Date());
				Util.cleanSmallTimes(calendar);
				calendar.set(Calendar.DAY_OF_MONTH, 1);
				Verification v = VerificationImpl.constructSum(organizer, calendar.getTime(), new Date());
				
				// Create a test file and write to disk.
				SieFile file = new SieFile(organizer);
				// constructSum may return null; the file is then flushed with nothing printed into
				// it.
				if (v != null)
					file.print(v);
				try {
					// The relative path resolves against the process working directory, and
					// FileOutputStream without append replaces an existing file; a
					// FileNotFoundException is only printed to standard error, and the UI shows
					// nothing.
					file.flush(new FileOutputStream("test.txt"));
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}
			}
		});

		ColumnGrid cg = withoutVerificationGroup.createBody(ColumnGrid.class, 0);
		InputGrid ig = cg.createControl(InputGrid.class, 0, false);		
		
		verificationsGroup = column.createControl(HeaderComposite.class, SWT.LEFT_TO_RIGHT | SWT.RESIZE, true, 30);
		verificationsGroup.setHeaderLabelWidth(250);
		verificationsGroup.setHeaderText(T.T("Skapade verifikationer"));
		
		cg = verificationsGroup.createBody(ColumnGrid.class, 0);
		
		verificationViewer = cg.createViewer(TableViewer.class, SWT.BORDER | SWT.FULL_SELECTION, true);
		verificationViewer.setContentProvider(new ListContentProvider());
		// Keeps only elements whose amount is below zero; each element is cast to Payment, so any
		// other input type throws ClassCastException during filtering.
		verificationViewer.addFilter(new ViewerFilter() {
			
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				return (((Payment)element).amount() < 0.);
			}
		});
		
		sieFilesGroup = column.createControl(HeaderComposite.class, SWT.LEFT_TO_RIGHT | SWT.RESIZE, true, 30);
		sieFilesGroup.setHeaderLabelWidth(350);
		sieFilesGroup.setHeaderText(T.T("Bokf\u00f6ringsfiler"));
		
		cg = sieFilesGroup.createBody(ColumnGrid.class, 0);
		
		sieFileViewer = cg.createViewer(TableViewer.class, SWT.BORDER | SWT.FULL_SELECTION, true);
		sieFileViewer.setContentProvider(new ListContentProvider());
	}

	public void setParent(RegistrationsPart registrationsPart) {
	}

	public void refresh() {
	}

	/**
	 * Stores the handler that the verification button later uses to reach the organizer.
	 */
	public void setSelectionHandler(SelectionHandler sh) {
		this.sh = sh;
	}
}
