/*
 * Renders the wizard's report into a preview and re-renders it when the user changes output
 * options. createPage builds two columns: a scrolling list of option groups (PDF or spreadsheet
 * output, language, template settings) and a preview area where an AWT frame is embedded in an SWT
 * composite and holds a JPanel. refreshPreview hides that area behind a loading spinner and starts
 * CreateFrameTask. Its runTask prints the report into a new ReportPreviewPrinter and swaps that
 * printer's panel into the JPanel, and its updateGUI then resets the page arrows and brings the
 * preview back to the front. The arrow handlers page through rpp, and leave and run dispose it.
 */
package renterio.wizard.print.preview;

import common.T;
import common.context.Context;
import common.log.Logga;
import common.privileges.HierarchyGuard;

import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.JPanel;

import modules.common.iface.Language;
import modules.common.impl.LanguageImpl;
import modules.print.PrintReport;
import modules.print.ReportPreviewPrinter;
import modules.print.settings.PrintSettingGroup;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

import renterio.ColumnGrid;
import renterio.ExpandableGroup;
import renterio.InputGrid;
import renterio.LoadingSpinner;
import renterio.RowGrid;
import renterio.ScrolledComposite;
import renterio.SelectionChangedListener;
import renterio.SyncRunnable;
import renterio.async.AsyncTask;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.util.GUI;
import renterio.wizard.IWizardPage;
import renterio.wizard.print.PrintWizard;

/**
 * Wizard page that prints the wizard's report with a preview printer and
 * displays the result on a JPanel placed in an AWT frame embedded in the page.
 */
public class PreviewPage implements IWizardPage
{
   /**
    * AWT frame created inside the embedded composite; panel is its only child and holds at most
    * one preview panel at a time.
    */
   private Frame frame;
   private JPanel panel;
   private CLabel currentPage;
   private CLabel totalPages;
   private Button left;
   private Button right;
   /**
    * Printer from the latest render, replaced each time CreateFrameTask runs and read by the arrow
    * handlers; it stays null until the first render starts.
    */
   private ReportPreviewPrinter rpp;
   private PrintWizard wizard;
   private LoadingSpinner spinner;
   private Button pdf;
   private Button xls;
   
   /**
    * Background render job: runTask does the printing and the panel swap, then updateGUI updates
    * the SWT widgets; one instance is reused by every refreshPreview call.
    */
   private class CreateFrameTask
         extends
            AsyncTask
   {
      public CreateFrameTask()
      {
         super(1000);
      }

      @Override
      protected void updateGUI()
      {
         // The page may have been closed while rendering, and SWT throws when a disposed widget is
         // touched.
         if (currentPage.isDisposed())
            return;

         // Every render restarts at the first page: left is disabled, and right is enabled only if
         // more pages exist; for example, 3 pages show "1" and "(3)" with right enabled.
         currentPage.setText("1");
         left.setEnabled(false);
         totalPages.setText("(" + rpp.getPageCount() + ")");
         if (rpp.getPageCount() > 1)
            right.setEnabled(true);
         else
            right.setEnabled(false);
         // Raising the embedded composite above the spinner undoes what refreshPreview did, so the
         // new preview is visible.
         embedded.setVisible(true);
         embedded.moveAbove(spinner);
      }

      @Override
      protected void runTask()
      {
         Logga.Debug("Print", "Creating printer");
         // A new printer is made per render, and the template is reloaded before printing so edits
         // to it show in the preview.
         rpp = new ReportPreviewPrinter();
         Logga.Debug("Print", "Printing");
         try
         {
            PrintReport r = wizard.getReport();
            r.getTemplate().reload();
            rpp.print(r);
         }
         catch (Exception e)
         {
            // On failure the exception is logged and the JPanel keeps whatever preview it already
            // held.
            Logga.Crash(e);
            return;
         }
         Logga.Debug("Print", "Displaying result to frame");
         // Removing the old child keeps the JPanel holding at most one preview panel.
         if (panel.getComponentCount() > 0)
            panel.remove(0);
         panel.add(rpp.getPreviewPanel());
         // Shows the first page at a scale of 0.6; validate and repaint make AWT lay out and draw
         // the newly added component.
         rpp.setCurrentPage(0);
         rpp.setScaleFactor(.6);
         panel.validate();
         panel.repaint();
      }

      /**
       * All instances compare equal and share one hash code, so any equality-based lookup treats
       * them as the same task.
       */
      @Override
      public boolean equals(Object o)
      {
         return o instanceof CreateFrameTask;
      }

      @Override
      public int hashCode()
      {
         return 92348711;
      }
   }

   private CreateFrameTask createFrameTask = new CreateFrameTask();
   /**
    * SWT composite hosting the AWT frame; it stays null until createPage runs, and refreshPreview
    * checks for that.
    */
   private Composite embedded;

   public PreviewPage(PrintWizard wizard)
   {
      this.wizard = wizard;
   }

   @Override
   public Control createPage(Composite parent)
   {
      ColumnGrid body = new ColumnGrid(parent, SWT.NONE);
      String warningText = wizard.getWarningText();
      // The red warning banner appears only when the wizard supplies non-blank text.
      if (!StringUtils.isBlank(warningText))
      {
         CLabel warningLabel = body.createControl(CLabel.class, SWT.NONE, false);
         warningLabel.setBackground(GUI.SWTColor(new RGB(255, 0, 0)));
         warningLabel.setText(warningText);
         warningLabel.setForeground(GUI.SWTColor(new RGB(255, 255, 255)));
         GUI.setBold(warningLabel);
         warningLabel.setMargins(5, 5, 2, 5);
   		GUI.setMedium(warningLabel);
      }
      CLabel label = body.createControl(CLabel.class, SWT.CENTER, false);
      GUI.setLarge(label);
      GUI.setBold(label);
      label.setText(T.T("Förhandsgranska:"));

      RowGrid rg = body.createControl(RowGrid.class, SWT.NONE, true);
      ScrolledComposite sc = rg.createControl(ScrolledComposite.class, SWT.V_SCROLL, true);
      ColumnGrid cg = new ColumnGrid(sc, SWT.NONE);
      sc.setContent(cg);
      
      ExpandableGroup group;
      ColumnGrid column;
      {
         group = cg.createControl(ExpandableGroup.class, SWT.NONE, false);
         group.setText(T.T("Vill du spara utskriften som PDF?"));
         column = group.createBody(ColumnGrid.class, SWT.NONE);
         // PDF and spreadsheet output exclude each other: checking either one clears the other
         // both in the wizard and on its check box.
         pdf = column.createControl(Button.class, SWT.CHECK, false);
         pdf.setText(T.T("Skriv ut som PDF-fil"));
         pdf.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
               wizard.setPrintAsPDF(pdf.getSelection());
               wizard.setPrintAsXls(false);
               // xls is created only when the template enables spreadsheet output, so it can be
               // null here.
               if (xls != null)
                  xls.setSelection(false);
            }
         });

         // See if the template enables the excel printing feature
         if (wizard.getReport().getTemplate().isXlsEnabled())
         {
            xls = column.createControl(Button.class, SWT.CHECK, false);
            xls.setText(T.T("Skriv tabeller till excel-fil"));
            xls.addSelectionListener(new SelectionAdapter() {
               @Override
               public void widgetSelected(SelectionEvent e)
               {
                  wizard.setPrintAsXls(xls.getSelection());
                  wizard.setPrintAsPDF(false);
                  pdf.setSelection(false);
               }
            });
         }
      }

      // Translatable templates get a language chooser; picking a language sets it on the report
      // and re-renders.
      if (wizard.getReport().getTemplate().canBeTranslated())
      {
         group = cg.createControl(ExpandableGroup.class, SWT.NONE, false);
         group.setText(T.T("Språk"));
         column = group.createBody(ColumnGrid.class, SWT.NONE);
         InputGrid ig = column.createControl(InputGrid.class, SWT.NONE, false);
         ComboViewer langViewer = ig.createInputViewer(
               T.T("Språk:"),
               ComboViewer.class,
               SWT.READ_ONLY | SWT.DROP_DOWN);
         langViewer.setLabelProvider(new NameableLabelProvider("<'name'>",
               langViewer));
         langViewer.setContentProvider(new ListContentProvider());
         langViewer.setInput(LanguageImpl.getAll.getEntities(Language.class));

         langViewer.addSelectionChangedListener(new SelectionChangedListener<Language>() {
            @Override
            public void selectionChanged(Language object)
            {
               wizard.getReport().setLanguage(object);
               refresh();
            }
         });
         // The initial selection is the default language of the current context.
         langViewer.setSelection(new StructuredSelection(Context.getContext()
               .getCup().getDefaultLanguage()));
      }

      // Adds one collapsible control per template setting group; any selection inside a group
      // re-renders the preview so the option takes effect.
      if (wizard.getReport().getTemplate().hasSettings())
      {
         for (PrintSettingGroup psg : wizard.getReport().getTemplate()
               .getSettings())
         {
            PrintSettingGroupControl psgc = cg.createControl(
                  PrintSettingGroupControl.class,
                  SWT.NONE,
                  false);
            psgc.setPrintSettingGroup(psg, wizard.getReport());
            psgc.addListener(SWT.Selection, new Listener() {
               @Override
               public void handleEvent(Event arg0)
               {
                  refresh();
               }
            });
            // Groups not marked as expanded start collapsed.
            if (!psg.isExpanded())
               psgc.setExpanded(false);
         }
      }

      // The preview column is 420 pixels wide, the same width given to the embedded composite
      // below.
      cg = rg.createControl(ColumnGrid.class, SWT.NONE, false, 420);
      ScrolledComposite composite = cg.createControl(
            ScrolledComposite.class,
            SWT.V_SCROLL | SWT.BORDER,
            true);
      Composite pw = new Composite(composite, SWT.NONE);
      pw.setLayout(new FormLayout());
      pw.setBackground(GUI.SWTColor(SWT.COLOR_WHITE));

      // The AWT frame is embedded in this composite
      embedded = new Composite(pw, SWT.EMBEDDED);
      // The spinner and the embedded composite share a form layout in the same white composite, so
      // their z-order decides which one is seen.
      spinner = new LoadingSpinner(pw, 2);
      GUI.highlight(spinner);
      // The embedded composite fills the white composite with a preferred size of 420 by 596; the
      // spinner is pinned 100 pixels from the top and 115 pixels left of the horizontal center.
      FormData data = new FormData();
      data.left = new FormAttachment(0, 0);
      data.right = new FormAttachment(100, 0);
      data.top = new FormAttachment(0, 0);
      data.bottom = new FormAttachment(100, 0);
      data.width = 420;
      data.height = 596;
      embedded.setLayoutData(data);
      data = new FormData();
      data.left = new FormAttachment(50, -115);
      data.top = new FormAttachment(0, 100);
      spinner.setLayoutData(data);
      // The spinner starts on top because no preview exists yet.
      spinner.moveAbove(embedded);
      composite.setContent(pw);
      // SWT_AWT.new_Frame needs a composite created with SWT.EMBEDDED; the JPanel uses a gapless
      // FlowLayout to hold the preview panel.
      frame = SWT_AWT.new_Frame(embedded);
      panel = new JPanel();
      frame.add(panel);
      panel.setBackground(java.awt.Color.WHITE);
      FlowLayout layout = new FlowLayout();
      layout.setHgap(0);
      layout.setVgap(0);
      panel.setLayout(layout);

      // Only users that HierarchyGuard reports as god get a button that re-renders on demand;
      // runTask reloads the template, so the button picks up template changes.
      if (HierarchyGuard.isGod(Context.getContext().getUserId()))
      {
         Button b = cg.createControl(Button.class, SWT.NONE, false);
         b.setText("Ladda om xslt [GUD]");
         b.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
               refreshPreview();
            }
         });
      }

      cg.createControl(CLabel.class, SWT.CENTER, false).setText(
            T.T("Exempelsidor: (det kan finnas fler i utskriften)"));
      rg = cg.createControl(RowGrid.class, SWT.NONE, false);
      rg.createControl(Label.class, SWT.NONE, true); // space filler
      // The left arrow steps back one page. rpp's page index is zero-based, so the label shows
      // index plus one, and the arrow disables itself on the first page.
      left = rg.createControl(Button.class, SWT.ARROW | SWT.LEFT, false, 30);
      left.setEnabled(false);
      left.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e)
         {
            rpp.setCurrentPage(rpp.getCurrentPage() - 1);
            rpp.getPreviewPanel().repaint();
            currentPage.setText("" + (rpp.getCurrentPage() + 1));
            right.setEnabled(true);
            if (rpp.getCurrentPage() == 0)
               left.setEnabled(false);
         }
      });
      RowGrid r = rg.createControl(RowGrid.class, SWT.NONE, false);
      r.removeSpacing();
      r.removeMargins();
      // Current page and total page count labels, reset by updateGUI after each render.
      currentPage = r.createControl(CLabel.class, SWT.RIGHT, false, 36);
      currentPage.setText("0");
      totalPages = r.createControl(CLabel.class, SWT.LEFT, false, 36);
      totalPages.setText("(0)");
      right = rg.createControl(Button.class, SWT.ARROW | SWT.RIGHT, false, 30);
      right.setEnabled(false);
      // The right arrow steps forward and disables itself at the last index; for example, with 3
      // pages it stops at index 2.
      right.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e)
         {
            rpp.setCurrentPage(rpp.getCurrentPage() + 1);
            currentPage.setText("" + (rpp.getCurrentPage() + 1));
            left.setEnabled(true);
            if (rpp.getCurrentPage() == rpp.getPageCount() - 1)
               right.setEnabled(false);
         }
      });
      rg.createControl(Label.class, SWT.NONE, true);

      if (!StringUtils.isBlank(warningText))
      {
         CLabel warningLabel = body.createControl(CLabel.class, SWT.NONE, false);
         warningLabel.setBackground(GUI.SWTColor(new RGB(255, 0, 0)));
         warningLabel.setText(warningText);
         warningLabel.setForeground(GUI.SWTColor(new RGB(255, 255, 255)));
         GUI.setBold(warningLabel);
         warningLabel.setMargins(5, 5, 2, 5);
   		GUI.setMedium(warningLabel);
      }

      // Starts the first render now that embedded, spinner and panel all exist.
      refreshPreview();
      return body;
   }

   /**
    * Does nothing before createPage has built the preview area; otherwise it hides the preview
    * behind the spinner and starts a render.
    */
   protected void refreshPreview()
   {
      if (embedded != null)
      {
         new SyncRunnable() {
            @Override
            public Object run()
            {
               embedded.setVisible(false);
               spinner.moveAbove(embedded);
               return null;
            }
         }.start();
         createFrameTask.start();
      }
   }

   /**
    * Public entry point used by the language and setting listeners to re-render.
    */
   public void refresh()
   {
      refreshPreview();
   }

   @Override
   public void init()
   {
   }

   /**
    * Leaving the page and running it both dispose the current printer, if one has been created.
    */
   @Override
   public boolean leave()
   {
      if (rpp != null)
         rpp.dispose();
      return true;
   }

   @Override
   public boolean run()
   {
      if (rpp != null)
         rpp.dispose();
      return true;
   }

   @Override
   public boolean isHidden()
   {
      return false;
   }
}
