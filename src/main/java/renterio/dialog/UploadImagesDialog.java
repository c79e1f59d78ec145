/*
 * Shows the files in the folder at path as a checkable image viewer, and lets the user delete or
 * upload files through a context menu or by dropping files from the desktop. Each upload copies a
 * local file into that folder under its own name and then refreshes the viewer. A selection
 * listener stores the last picked FilePath in a field that callers read through getSelection. The
 * type flag changes only the shell title, header and message texts.
 */
package renterio.dialog;

import common.LocalTask;
import common.ProgressListener;
import common.T;
import common.ftp.FileDataImpl;
import common.ftp.FileManager;
import common.ftp.FilePath;
import common.log.Logga;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;

import renterio.ColumnGrid;
import renterio.ImageChooserViewer;
import renterio.SelectionChangedListener;
import renterio.providers.content.FileProvider;
import renterio.providers.label.FileLabelProvider;
import renterio.util.GUI;

public class UploadImagesDialog extends TitleAreaDialog {
	private FilePath path;
	private boolean open;
	/**
	 * Overwritten on every viewer selection change; null until the user picks something, and it is
	 * not cleared when that file is deleted.
	 */
	private FilePath selection;

	public UploadImagesDialog(Shell shell, FilePath path, int type) {
		super(shell);
		this.path = path;
		// True only when all SWT.OPEN bits are set in type, so SWT.OPEN | SWT.MULTI also counts as
		// open.
		this.open = (type & SWT.OPEN) == SWT.OPEN;
	}

	protected Control createDialogArea(Composite parent) {
		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridData data = new GridData(GridData.FILL_BOTH);
		ColumnGrid grid = new ColumnGrid(parent, 0);
		grid.setLayoutData(data);
		final ImageChooserViewer viewer = grid.createViewer(ImageChooserViewer.class, SWT.BORDER | SWT.CHECK, true, 350);
		viewer.setContentProvider(new FileProvider());
		viewer.setLabelProvider(new FileLabelProvider(viewer.getControl(), true));
		// Keeps only the latest selected path, which stays readable through getSelection after the
		// dialog has closed.
		viewer.addSelectionChangedListener(new SelectionChangedListener<FilePath>() {
			@Override
			public void selectionChanged(FilePath object) {
				selection = object;
			}
		});
		viewer.setImageSize(100, 100);
		GUI.highlight(viewer.getControl());
		initDND(viewer);

		/* Skapa context meny */
		MenuManager manager = new MenuManager();
		Menu menu = manager.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		// The menu is emptied before each showing, so menuAboutToShow rebuilds it and re-reads the
		// selection every time it opens.
		manager.setRemoveAllWhenShown(true);
		manager.addMenuListener(new IMenuListener() {

			public void menuAboutToShow(IMenuManager manager) {
				// This local path shadows the folder field: delete acts on the selected file,
				// while upload below reaches the folder through UploadImagesDialog.this.
				final FilePath path = (FilePath) GUI.getSelection(viewer);
				if (path != null) {
					manager.add(new Action(T.T("Ta bort X", path.getFilename())) {
						public void run() {
							try {
								/* Ta bort den valda filen */
								FileManager.me().remove(path);

								/* Uppdatera visningen */
								viewer.refresh();
							} catch (IOException e) {
								// On failure the viewer is not refreshed, so the list still shows
								// the file.
								Logga.Crash(e);
							}
						}
					});
				}
				manager.add(new Action(T.T("Ladda upp...")) {
					public void run() {
						/* Öppna dialog för att välja en fil */
						FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.OPEN);
						dialog.setText(T.T("Ladda upp en bildfil"));
						dialog.setFilterExtensions(new String[] { "*" });
						String filename = dialog.open();
						if (filename != null) {
							try {
								File file = new File(filename);
								// The file keeps its own name inside the folder: a pick of
								// C:\pics\a.jpg is saved to path.getFile("a.jpg").
								FileManager.me().save(new FileDataImpl(file), UploadImagesDialog.this.path.getFile(file.getName()));

								/* Uppdatera visningen */
								viewer.refresh();
							} catch (IOException e) {
								Logga.Crash(e);
							}
						}
					}
				});
			}
		});
		// Providers are set above, before the input, so the viewer can resolve and label the
		// folder contents.
		viewer.setInput(path);
		viewer.refresh();

		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		if (open) {
			getShell().setText(T.T("Välj en fil"));
			setTitle(T.T("Välj en fil"));
			setMessage(T.T("Välj en fil från X", path));
		} else {

			getShell().setText(T.T("Ladda upp filer"));
			setTitle(T.T("Ladda upp filer"));
			setMessage(T.T("Ladda upp filer till X", path));
		}
		return null;
	}

	private void initDND(final ImageChooserViewer viewer) {
		/* Initialisera drag and drop */
		int operations = DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_DEFAULT;
		final Transfer[] types = new Transfer[] { TextTransfer.getInstance(), FileTransfer.getInstance() };
		DropTarget dt = new DropTarget(viewer.getControl(), operations);
		dt.setTransfer(types);
		dt.addDropListener(new DropTargetAdapter() {
			@Override
			public void dragEnter(DropTargetEvent event) {
				// When the desktop proposes the default operation, a copy is asked for if the
				// source allows it; a move-only source is refused with DROP_NONE.
				if (event.detail == DND.DROP_DEFAULT) {
					if ((event.operations & DND.DROP_COPY) != 0) {
						event.detail = DND.DROP_COPY;
					} else {
						event.detail = DND.DROP_NONE;
					}
				}
			}

			@Override
			public void drop(DropTargetEvent event) {
				/* Om man lade en länk till bild */
				if (types[0].isSupportedType(event.currentDataType)) {
					String text = (String) event.data;
					System.out.println(text);
				}

				/* Om man lade en fil till bild */
				if (types[1].isSupportedType(event.currentDataType)) {
					// FileTransfer delivers an array of absolute local paths.
					final String files[] = (String[]) event.data;
					ProgressDialog pd = new ProgressDialog(new LocalTask() {
						@Override
						public void run(ProgressListener pl) {
							// Each file is saved on its own, so one failed save is logged and the
							// loop goes on with the rest.
							for (String name : files) {
								try {
									/* Spara bilden */
									File file = new File(name);
									FileManager.me().save(new FileDataImpl(file), path.getFile(file.getName()));
								} catch (IOException e) {
									Logga.Crash(e);
								}
							}
						}
					});
					pd.open();
					pd.run();

					/* Uppdatera visningen */
					viewer.refresh();
				}
			}
		});
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only an OK button is created, so the dialog has no Cancel and the stored selection is
		// kept however it closes.
		createButton(parent, Dialog.OK, "OK", true);
	}

	/**
	 * Returns the last FilePath chosen in the viewer, or null if none was chosen.
	 */
	public FilePath getSelection() {
		return selection;
	}

}
