/*
 * Builds the version-management screen: a button panel with a combo of versions and buttons to
 * create, publish, build, flag and delete, and a body panel showing the selected version's name,
 * id, publish date and file table. The combo selection is the shared state that every handler
 * reads through getVersion. Its selection-change listener calls internalRefresh, which repaints
 * the body from that version, while doRefresh re-queries the combo and reselects. Files are added
 * by dropping them on the table and removed with the Delete key, in both cases only while the
 * version is uncommitted. The editing controls are built only in the se environment; elsewhere
 * those fields stay null.
 */
package renterio.version;

import common.LocalTask;
import common.ProgressListener;
import common.T;
import common.context.StatisticsDatabaseWrapper;
import common.ftp.FilePath;
import common.update.JavaFileChanger;

import db.Query;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import modules.common.iface.Version;
import modules.cup.iface.Cup;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

import renterio.ColumnGrid;
import renterio.ExpandableGroup;
import renterio.InputGrid;
import renterio.dialog.ProgressDialog;
import renterio.dialog.QuestionDialog;
import renterio.main.SashedProgramPart;
import renterio.providers.ViewerHandler;
import renterio.providers.content.EntityProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.util.GUI;
import renterio.version.actions.CreateVersionAction;

public class VersionPart extends SashedProgramPart {

	  //***************************************
	 // Private static fields
	//***************************************

	  private static final Query getVersions = new Query(VersionPart.class, 0,
		  "SELECT * FROM entityView_versions ORDER BY id DESC\n"
	  );

	  //***************************************
	 // Private fields
	//***************************************

	  private Button add;
	  /**
	   * Starts disabled; internalRefresh enables it only while the selected version is
	   * uncommitted.
	   */
	  private Button publish;
	  /**
	   * Check box mirroring the selected version's checkpoint flag; toggling it writes the flag
	   * straight to the version.
	   */
	  private Button checkpoint;
	  /**
	   * Heading that shows the version name, or outside se a fixed message.
	   */
	  private CLabel label;
	  private CLabel date;
	  private CLabel id;
	  /**
	   * Its selection is the current version for every handler; it stays null outside se, which is
	   * why show and doRefresh test it.
	   */
	  private ComboViewer versions;
	  /**
	   * The table's input is the Version itself, and its content provider expands it into that
	   * version's paths.
	   */
	  private TableViewer files;

	  //***************************************
	 // Constructors
	//***************************************

	  public VersionPart() {
		super(SWT.V_SCROLL, SWT.H_SCROLL);
	  }

	  //***************************************
	 // Overridden members
	//***************************************

	  @Override
	  public boolean dispose() {
		return true;
	  }

	  @Override
	  public Color getButtonColor() {
		return GUI.SWTColor(GUI.RGB_BLACK);
	  }

	  @Override
	  public String getButtonLabel() {
		return T.T("Versionshantering");
	  }

	  @Override
	  protected Image loadImage() {
		return java.awt.Toolkit.getDefaultToolkit().getImage("images/blankett.png");
	  }

	  @Override
	  public void show() {
		// The combo exists only when the button panel was built in se.
		if (versions != null) {
		  ViewerHandler.select(versions);
		}
	  }

	  @Override
	  protected Composite createBodyPanel(Composite parent) {
		ColumnGrid c = new ColumnGrid(parent, 0);
		label = c.createControl(CLabel.class, SWT.CENTER, false);
		GUI.setBold(label);
		GUI.setLarge(label);
		// Outside se only the heading label is created, so id, date and files remain null.
		if (Cup.Environment.getCurrent() == Cup.Environment.se) {
		  InputGrid ig = c.createControl(InputGrid.class, 0, false);
		  id = ig.createInputControl(T.T("Versions-id:"), CLabel.class, SWT.LEFT);
		  date = ig.createInputControl(T.T("Datum:"), CLabel.class, SWT.LEFT);
		  ColumnGrid cg = c.createControl(ColumnGrid.class, 0, true);
		  cg.removeSpacing();
		  cg.removeMargins();
		  // This local shadows the label field; it captions the file table, while the field keeps
		  // the heading.
		  CLabel label = cg.createControl(CLabel.class, SWT.CENTER | SWT.BORDER, false);
		  label.setText(T.T("Versionens filer"));
		  int operations = DND.DROP_DEFAULT | DND.DROP_MOVE | DND.DROP_COPY;
		  final Transfer[] types = new Transfer[] {TextTransfer.getInstance(), FileTransfer.getInstance()};
		  files = cg.createViewer(TableViewer.class, SWT.BORDER, true);
		  files.setContentProvider(new IStructuredContentProvider() {
			public Object[] getElements(Object object) {
			  Version v = (Version)object;
			  // If getPaths throws, the table shows a single row holding the exception message
			  // passed to T.T, so the viewer still gets an array.
			  try {return v.getPaths().toArray();} catch(Exception e) {return new Object[] {T.T("Misslyckades med att hitta filer! Kontrollera SVN! (X)", e.getMessage())};}
			}
			public void dispose() {
			}
			public void inputChanged(Viewer arg0, Object arg1, Object arg2) {
			}
		  });
		  files.addDropSupport(operations, types, new DropTargetListener() {
			public void dragEnter(DropTargetEvent event) {
			  // A committed version sets DROP_NONE, which then skips the next check because
			  // DROP_NONE is not DROP_DEFAULT. For an uncommitted version, a default drop becomes
			  // a copy when the source allows copying and is refused otherwise.
			  if (getVersion().isCommitted()) event.detail = DND.DROP_NONE;
			  if (event.detail == DND.DROP_DEFAULT) {
				if ((event.operations & DND.DROP_COPY) != 0) {
				  event.detail = DND.DROP_COPY;
				} else {
				  event.detail = DND.DROP_NONE;
				}
			  }
			}
			public void dragLeave(DropTargetEvent arg0) {
			}
			public void dragOperationChanged(DropTargetEvent arg0) {
			}
			public void dragOver(DropTargetEvent arg0) {
			}
			public void drop(DropTargetEvent event) {
			  // The committed state is checked again here because it may have changed since
			  // dragEnter.
			  if (getVersion().isCommitted()) {
				System.out.println("COMMITTED");
				return;
			  }
			  // Dropped text is only printed; only file lists change the version.
			  if (types[0].isSupportedType(event.currentDataType)) {
				String text = (String)event.data;
				System.out.println(text);
			  }
			  if (types[1].isSupportedType(event.currentDataType)) {
				final String[] names = (String[])event.data;
				final Version v = getVersion();
				// Each dropped path is added to the version inside a progress dialog. doRefresh
				// then reloads and reselects the combo so the table picks up the new files.
				ProgressDialog pd = new ProgressDialog(new LocalTask() {
				  public void run(ProgressListener pl) {
					new ArrayList<String>();
					for (String name : names) {
					  v.add(new File(name));
					}
				  }
				});
				pd.open();
				pd.run();
				doRefresh();
			  }
			}
			public void dropAccept(DropTargetEvent event) {
			  // This repeats the committed check as the last chance to refuse the drop before it
			  // lands.
			  if (getVersion().isCommitted()) event.detail = DND.DROP_NONE;
			}
		  });
		  files.getTable().addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent event) {
			  // Committed versions ignore the Delete key, so their file lists cannot change.
			  if (getVersion().isCommitted()) return;
			  if (event.character == SWT.DEL) {
				// Every selected row is removed as a FilePath, and one refresh follows the whole
				// batch.
				Iterator i = ((StructuredSelection)files.getSelection()).iterator();
				while (i.hasNext()) {
				  getVersion().remove((FilePath)i.next());
				}
				doRefresh();
			  }
			}
			public void keyReleased(KeyEvent arg0) {
			}
		  });
		} else {
		  // Message saying versions may only be released in the SE environment.
		  label.setText("Du får bara släppa versioner i SE environment! ");
		}
		return c;
	  }

	  @Override
	  protected Composite createButtonPanel(Composite parent) {
		ColumnGrid c = new ColumnGrid(parent, 0);
		// Uses the same environment test as the body panel, so the combo exists exactly when the
		// body's fields do.
		if (Cup.Environment.getCurrent() == Cup.Environment.se) {
		  ExpandableGroup group = c.createControl(ExpandableGroup.class, 0, false);
		  group.setText("Välj version");
		  InputGrid ig = group.createBody(InputGrid.class, 0);
		  versions = ig.createInputViewer(T.T("Version:"), ComboViewer.class, SWT.READ_ONLY);
		  // Rows come from getVersions, so the newest id is listed first.
		  versions.setContentProvider(new EntityProvider(Version.class, getVersions));
		  versions.setLabelProvider(new NameableLabelProvider("<'name'>", versions));
		  // Setting an input makes JFace ask the content provider for elements, which loads the
		  // versions.
		  versions.setInput(new Object());
		  versions.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent arg0) {
			  internalRefresh();
			}
		  });
		  group = c.createControl(ExpandableGroup.class, 0, false);
		  group.setText(T.T("Hantera versioner"));
		  ColumnGrid cg = group.createBody(ColumnGrid.class, 0);
		  add = cg.createControl(Button.class, 0, false);
		  add.setText(T.T("Ny version"));
		  add.addSelectionListener(new CreateVersionAction(sh).getSelectionAction());
		  // Registered after the action's listener, so the combo is reloaded once the creation
		  // step has returned.
		  add.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
			  doRefresh();
			}
		  });
		  publish = cg.createControl(Button.class, 0, false);
		  publish.setText(T.T("Publicera"));
		  publish.setEnabled(false);
		  publish.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
			  final Version v = getVersion();
			  ProgressDialog dialog = new ProgressDialog(new LocalTask() {
				public void run(ProgressListener pl) {
				  // Any exception from publish is wrapped so it leaves run as an unchecked
				  // exception.
				  try {v.publish(pl);} catch(Exception e) {throw new RuntimeException(e);}
				}
			  });
			  dialog.open();
			  dialog.run();
			  // The refresh makes the newly committed state visible, which disables publish again.
			  doRefresh();
			}
		  });
		  Button build = cg.createControl(Button.class, 0, false);
		  build.setText(T.T("Bygg"));
		  build.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
			  ProgressDialog dialog = new ProgressDialog(new LocalTask() {
				public void run(ProgressListener pl) {
				  // Building does not depend on which version is selected.
				  try {JavaFileChanger.buildCupmanJar(pl);} catch(Exception e) {throw new RuntimeException(e);}
				}
			  });
			  dialog.open();
			  dialog.run();
			}
		  });
		  // Placed in the selection grid ig, next to the combo, not in the management group.
		  checkpoint = ig.createInputControl("", Button.class, SWT.CHECK);
		  checkpoint.setText("Man måste ladda ner den här versionen!");
		  checkpoint.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
			  // Nothing is written when no version is selected.
			  if (getVersion() != null) getVersion().setCheckpoint(checkpoint.getSelection());
			}
		  });
		  Button remove = ig.createInputControl("", Button.class, SWT.PUSH);
		  remove.setText("Ta bort version");
		  remove.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
			  int answer = QuestionDialog.openQuestion(
				"Vill du verkligen ta bort versionen?!",
				"Vill du verkligen ta bort versionen?!",
				"Ja", "Nej"
			  );
			  // 0 is the first button, "Ja", so only that answer deletes.
			  if (answer == 0) {
				getVersion().remove();
				// The combo is re-queried so the deleted version disappears, and then the body is
				// repainted.
				versions.refresh();
				internalRefresh();
			  }
			}
		  });

	    group = c.createControl(ExpandableGroup.class, 0, false);
	    group.setText(T.T("DB-stats"));
	    cg = group.createBody(ColumnGrid.class, 0);
	    Button b = cg.createControl(Button.class, 0, false);
	    b.setText(T.T("Skriv ut dblog"));
	    b.addSelectionListener(new SelectionAdapter() {
	      public void widgetSelected(SelectionEvent e) {
	        StatisticsDatabaseWrapper.INSTANCE.printWorstQueries();
	      }
	    });
	  }
	  return c;
	}

	  //***************************************
	 // Private members
	//***************************************

	  private void internalRefresh() {
		// Short-circuiting on the environment keeps getVersion from touching the null combo
		// outside se.
		if (Cup.Environment.getCurrent() == Cup.Environment.se && getVersion() != null) {
		  label.setText(getVersion().getName().get("name"));
		  id.setText(""+getVersion().getId());
		  if (getVersion().isCommitted()) {
			// The publish date is read from the name's 'published' key; unpublished versions show
			// a fixed text instead.
			date.setText(getVersion().getName().format("<key='published' format='date(yyyy-MM-dd hh:mm:ss zzzzzzzzzz)'>"));
			publish.setEnabled(false);
		  } else {
			date.setText(T.T("Inte publicerad"));
			publish.setEnabled(true);
		  }
		  // Table input is set on a later pass of the UI event loop; Display.getCurrent only works
		  // on the UI thread, where selection events arrive.
		  Display.getCurrent().asyncExec(new Runnable() {public void run() {
			files.setInput(getVersion());
			files.refresh();
		  }});
		  checkpoint.setSelection(getVersion().isCheckpoint());
		}
	  }

	  @Override
	  protected void doRefresh() {
		if (versions != null) {
		  versions.refresh();
		  ViewerHandler.select(versions);
		}
	  }

	  private Version getVersion() {
		// Returns null when nothing is selected, since getFirstElement of an empty selection is
		// null.
		return (Version)((StructuredSelection)versions.getSelection()).getFirstElement();
	  }
}
