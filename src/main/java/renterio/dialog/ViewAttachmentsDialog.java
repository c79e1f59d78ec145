/*
 * Lists a set of web attachments in a dialog, one bordered row each, with the desktop icon for the
 * file type, the name, a hidden spinner, a hidden status label and buttons to open or download.
 * Open copies the file's URL stream into a temporary file and hands it to the desktop, while
 * download asks for a target path and copies the stream there. Both buttons run their work in an
 * AsyncTask: runTask fetches and updateGUI hides the spinner again. The two buttons of a row share
 * the last file written, so Open reuses it while that file still exists.
 */
package renterio.dialog;

import common.T;
import common.Util;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import modules.web.website.iface.WebFile;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;

import renterio.ColumnGrid;
import renterio.LoadingSpinner;
import renterio.RowGrid;
import renterio.async.AsyncTask;

public class ViewAttachmentsDialog extends TitleAreaDialog {
	private List<WebFile> files;

	public ViewAttachmentsDialog(List<WebFile> files) {
		// The parent shell is whichever shell is active at construction time.
		super(Display.getDefault().getActiveShell());
		this.files = files;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		ColumnGrid cg = new ColumnGrid(parent, 0);
		cg.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_CENTER));

		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		setTitle(T.T("Bifogade filer"));
		setMessage("");

		for (final WebFile file : files) {
			// One-element array used as a mutable cell that this row's anonymous listeners can
			// write to, since captured locals must be final.
			final File[] savedAsFile = { null };

			RowGrid rg = cg.createControl(RowGrid.class, SWT.BORDER, false);
			
			final CLabel img = rg.createControl(CLabel.class, 0, false);
			
			final String filename = file.getFilename();
			// Uses the last dot, so "report.v2.pdf" has type "pdf"; a name with no dot gets no
			// icon and an Open button with no listener.
			final int index = filename.lastIndexOf('.');
			if (index != -1) {
				String fileType = filename.substring(index + 1, filename.length());
				// findProgram returns null when no program is registered for the extension, and
				// the icon is then left blank.
				Program p = Program.findProgram(fileType);
				if (p != null) {
					Image image = new Image(Display.getCurrent(), p.getImageData());
					img.setImage(image);
				}
			}
			
			CLabel label = rg.createControl(CLabel.class, 0, true);
			label.setText(file.getFilename());
			
			final LoadingSpinner spinner = rg.createControl(LoadingSpinner.class, SWT.WRAP, false);
			spinner.setVisible(false);
			
			final CLabel statusLabel = rg.createControl(CLabel.class, 0, false);
			statusLabel.setText(T.T("Klar"));
			statusLabel.setVisible(false);
			
			Button open = rg.createControl(Button.class, 0, false);
			open.setText(T.T("Öppna"));
			if (index != -1) {
				open.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						spinner.setVisible(true);
						new AsyncTask() {
							@Override
							protected void updateGUI() {
								spinner.setVisible(false);
							}
							@Override
							protected void runTask() {
								try {
									// If an earlier open or download wrote a file that is still on
									// disk, it is opened directly without fetching again.
									if (savedAsFile[0] != null) {
										File f = savedAsFile[0];
										if (f.exists()) {
											Desktop.getDesktop().browse(f.toURI());
											return;
										}
									}
									
									String fileBase = filename.substring(0, index);
									String fileType = filename.substring(index + 1, filename.length());
									/* Temporära filer kräver ett prefix på minst tre tecken */
									if (fileBase.length() < 3) {
										// For example "ab.pdf" gives prefix "ab___" and suffix
										// ".pdf".
										fileBase = fileBase + "___";
									}
									// The temp name keeps the original extension as its suffix so
									// the desktop can choose a matching handler.
									File tmp = File.createTempFile(fileBase, "." + fileType);
									
									String url = file.getWebPath().getUrl();
									FileOutputStream fos = new FileOutputStream(tmp);
									InputStream is = Util.fetchUrlStream(url, "UTF-8");
									Util.copyStream(is, fos);
									fos.close();
									// Recorded only after the copy has finished, so a failed fetch
									// leaves the earlier file, or null, in place.
									savedAsFile[0] = tmp;
									Desktop.getDesktop().browse(tmp.toURI());
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}.start();
					}
				});
			}
			
			Button download = rg.createControl(Button.class, 0, false);
			download.setText(T.T("Ladda ner"));
			download.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					FileDialog fd = new FileDialog(Display.getDefault().getActiveShell(), SWT.SAVE);
					fd.setText(T.T("Spara bifogad fil"));
					fd.setFileName(filename);
					fd.setFilterExtensions(new String[] { "*" });
					final String saveAsFilename = fd.open();
					// A cancelled save dialog returns null, and no task is started.
					if (saveAsFilename == null) return;

					spinner.setVisible(true);
					new AsyncTask() {
						// Stays false if any step throws, so the status label is shown only for a
						// download that completed.
						private boolean success;
						@Override
						protected void updateGUI() {
							spinner.setVisible(false);
							if (success) {
								statusLabel.setVisible(true);
							}
						}
						@Override
						protected void runTask() {
							try {
								File saveAsFile = new File(saveAsFilename);
								String url = file.getWebPath().getUrl();
								FileOutputStream fos = new FileOutputStream(saveAsFile);
								InputStream is = Util.fetchUrlStream(url, "UTF-8");
								Util.copyStream(is, fos);
								fos.close();
								
								
								success = true;
								// The chosen download path becomes the file that Open later
								// reuses.
								savedAsFile[0] = saveAsFile;
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
					}.start();
				}
			});
		}

		return cg;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		// A single close button serves as OK.
		createButton(parent, Dialog.OK, T.T("Stäng"), true);
	}
}
