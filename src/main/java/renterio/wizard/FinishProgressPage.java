/*
 * Provides a closing wizard page that stacks a title, an optional custom control, the chapter
 * summaries, a scrolled progress composite and a row holding a hidden cancel button. createPage
 * must run before run(LocalTask), because run uses the widgets createPage creates. run removes the
 * summaries and starts the task on a new thread with the composite's progress listener, while the
 * calling thread keeps dispatching display events until the task finishes. Error messages reported
 * by the composite reach the owning wizard, cut to their first line.
 */
package renterio.wizard;

import common.LocalTask;
import common.ProgressListener;
import common.T;

import java.io.Serializable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.ProgressComposite;
import renterio.RowGrid;
import renterio.ScrolledComposite;
import renterio.async.ASyncRunnable;
import renterio.util.GUI;

/**
 * Page with progress bar and messages used by all last pages of wizards
 *
 */
public class FinishProgressPage  implements IWizardPage {
  /**
   * Supplies the wizard whose chapters are summarised and which receives the error messages.
   */
  private FinishChapter fchapter;

  private ProgressComposite pc;

  private Button cancel;

  /**
   * Kept so run(LocalTask) can dispose the summary; it is null until createPage runs.
   */
  private ColumnGrid summaryGrid;
  
  public FinishProgressPage(FinishChapter chapter) {
    fchapter = chapter;
  }
  
  /**
   * Override this to wrap the progress listener.
   * 
   * @param standardProgressListener
   * @return
   */
  protected ProgressListener wrapProgressListener(ProgressListener standardProgressListener) {
    // Called once per run on the worker thread, so a wrapper sees every progress event of that
    // task.
    return standardProgressListener;
  }

  /**
   * Override this to insert extra stuff between title and summary
   * 
   * @param cg
   */
  protected void createCustomControl(ColumnGrid cg) {

  }

  @Override
  public Control createPage(Composite parent) {

    ColumnGrid grid = new ColumnGrid(parent, 0);

    CLabel label = grid.createControl(CLabel.class, SWT.CENTER, false);
    GUI.setLarge(label);
    label.setText(T.T("Slutf\u00f6r"));

    createCustomControl(grid);

    /* Create summary */
    summaryGrid = grid.createControl(ColumnGrid.class, 0, true);
    summaryGrid.setHorizontalMargin(150);
    for (IWizardChapter chapter : fchapter.getWizard().getChapters()) {
      if (chapter.hasSummary())
        chapter.createSummary(summaryGrid);
    }

    /* Progress */
    ScrolledComposite sc = grid.createControl(ScrolledComposite.class, SWT.V_SCROLL, true);

    pc = new ProgressComposite(sc, 0);
    sc.setContent(pc);
    pc.setAutoResize(false);

    /* ProgressComposite messages to Wizards error/warning message */
    pc.setProgressCompositeListener(new ProgressComposite.ProgressCompositeListener() {
      
      @Override
      public void setTitle(String shellTitle, String title) {
        
      }
      @Override
      public void setMessage(String message) {
        
      }
      @Override
      public void setErrorMessage(String message) {
        // Only the first line is forwarded, so a message "Disk full" followed by further lines
        // reaches the wizard as just "Disk full"; the other callbacks here are ignored.
        if (message.contains("\n")) {
          message = message.substring(0, message.indexOf('\n'));
        }
        fchapter.getWizard().setErrorMessage(message);
        
      }
      @Override
      public void setDescription(String descripion) {
        
      }
      @Override
      public void refreshLayout() {
        
      }
      
      @Override
      public void handleVariable(String name, String value) {
        
      }
      
      @Override
      public void handleMessage(String group, ProgressListener.ProgressPriority priority, String message, Serializable value) {}

    });

    /* Create a stackLayout so "Cancel" can appear on top of "NextPage" */
    final Composite buttonRow = grid.createControl(Composite.class, 0, false);
    StackLayout stack = new StackLayout();
    buttonRow.setLayout(stack);

    // On this row normally the "next page" button is displayed
    RowGrid ordinaryRow = new RowGrid(buttonRow, 0);
    stack.topControl = ordinaryRow;
    ordinaryRow.createControl(CLabel.class, 0, true);
    cancel = ordinaryRow.createControl(Button.class, 0, false, 120);
    cancel.setText(T.T("Avbryt"));
    cancel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseDown(MouseEvent e) {
        // This only sets the composite's dead flag; the worker thread is not interrupted by this
        // page.
        pc.dead = true;
      }
    });
    GUI.syncSetImage(cancel, "images/silk/delete.png");
    // Stays hidden until run(LocalTask) shows it, and is hidden again once the task ends.
    cancel.setVisible(false);

    /*
     * Add a reference to this layout. When we click start, the cancel button
     * will now be displayed.
     */
    pc.setButtonBarStack(buttonRow, stack);

    pc.setButtons(null, ordinaryRow);

    return grid;
  }

  @Override
  public void init() {

  }

  @Override
  public boolean leave() {
    return true;
  }

  @Override
  public boolean run() {
    return true;
  }

  /**
   * Run a LocalTask
   * 
   * @param task
   * @return
   */
  public boolean run(final LocalTask task) {

    // Disposing the summary and laying out its parent again frees that space for the progress
    // output; the guard lets run be called again after the summary is gone.
    if (summaryGrid != null && !summaryGrid.isDisposed()) {
      Composite parent = summaryGrid.getParent();
      summaryGrid.dispose();
      parent.layout();
    }
    cancel.setVisible(true);
    cancel.setFocus();
    
    // The task runs off the calling thread so the loop below can keep the display responsive.
    Thread t = new Thread() {
      public void run() {
        try {
          task.start(wrapProgressListener(pc.getProgressListener()));
          if (task.getException() != null) {
            pc.setErrorMessage(task.getException().getMessage());
            new ASyncRunnable() {
              public void run() {
                cancel.setVisible(false);
              }
            };
          }
          
          /* Wake the display so the dispatch loop below notices the finished task */
          new ASyncRunnable() {
            public void run() {
              if (pc.getShell() != null && pc.getShell().getDisplay() != null)
                pc.getShell().getDisplay().wake();
            }
          };
        } catch(Exception e) {
        }
      }
    };

    t.start();

    // Standard SWT event loop: dispatch pending events, sleep when none are queued, and stop once
    // the task reports finished. If the shell is gone, the result is returned at once and the
    // cancel button and composite are left untouched.
    while (true) {
      if (task.isFinished()) {
        break;
      }
      if (pc.getShell() == null)
        return task.getResult();
        
      if (!pc.getShell().getDisplay().readAndDispatch())
        pc.getShell().getDisplay().sleep();
    }
    cancel.setVisible(false);
    // Both outcomes end in the OK state; a failed run also clears the composite.
    if (task.getResult()) {
      pc.showOkState();
    } else {
      pc.showOkState();
      pc.clear();
    }
    return task.getResult();
  }

  public IWizardChapter getChapter() {
    return fchapter;
  }

  @Override
  public boolean isHidden() {
    return false;
  }
}
