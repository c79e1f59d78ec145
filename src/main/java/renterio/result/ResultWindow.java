/*
 * Opens an application window for entering results, with one tab per arena the current user may
 * use. setEdition must be called before the window opens, since createContents reads the edition,
 * cup and selection handler it sets. Arenas are sorted by name, filtered to the user's available
 * locations, and each gets an ArenaResultSash shown when its tab is selected and hidden otherwise.
 * A print button above the tabs limits its filter dialog to the same arenas; with no tabs the
 * process exits after a message.
 */
package renterio.result;

import common.T;
import common.Util;
import common.context.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import modules.common.UserArenaLimitation;
import modules.common.iface.Location;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.schedule.iface.Arena;
import modules.schedule.impl.ArenaImpl;

import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import renterio.ColumnGrid;
import renterio.SelectionHandler;
import renterio.dialog.MessageDialog;
import renterio.dialog.PrintFilterDialog;
import renterio.schedulenew.PrintSelectionListener;
import renterio.util.GUI;

public class ResultWindow extends ApplicationWindow
{
   private Edition edition;
   private SubCup subcup;
   private Cup cup;
   private SelectionHandler sh;

   public ResultWindow(Shell parentShell)
   {
      super(parentShell);
   }
   
   public void setEdition(Edition edition, SubCup subcup)
   {
      this.edition = edition;
      this.subcup = subcup;
      this.cup = edition.getCup();
      // Stores the cup id in the shared context before any view is built.
      Context.getContext().setCupId(cup.getId());
      sh = new SelectionHandler(edition, subcup);
   }
   
   @Override protected Control createContents(Composite parent)
   {
      List<Arena> allArenas = ArenaImpl.byCupAndEdition.getEntities(Arena.class, edition.getCup(), edition);
      List<Location> myLocations = UserArenaLimitation.getAvailableArenas(edition, Context.getContext().getUser());
      Collections.sort(allArenas, new Comparator<Arena>()
      {
         @Override public int compare(Arena o1, Arena o2)
         {
            String name1 = o1.getName().format("<'name'>");
            String name2 = o2.getName().format("<'name'>");

            return name1.compareTo(name2);
         }
      });
      
      final List<Arena> arenas = new ArrayList<Arena>();
      // Keeps the name order from the sort while dropping arenas whose location is not among the
      // user's available locations.
      for(Arena arena: allArenas)
      {
         if (myLocations.contains(arena.getLocation()))
            arenas.add(arena);
      }

      ColumnGrid row = new ColumnGrid(parent, SWT.NONE);
      Button printNumber = row.createControl(Button.class, SWT.NONE, false);
      printNumber.setText(T.T("Skriv ut matcher"));
      GUI.setImage(printNumber, "images/silk/printer.png");
      printNumber.addSelectionListener(new PrintSelectionListener(sh)
      {
         @Override protected void handleFilterDialog(PrintFilterDialog filterDialog)
         {
            filterDialog.setAllArenas(arenas);
         }
      });

      CTabFolder folder = row.createControl(CTabFolder.class, SWT.BORDER, true);
      folder.setSimple(false);
      
      for(final Arena arena: arenas)
      {
         try
         {
            final CTabItem item = new CTabItem(folder, SWT.NONE);
            item.setText(arena.getName().format(cup.getFormats().format("<*'arena_simple'*>")));

            final ArenaResultSash sash = new ArenaResultSash(folder, SWT.NONE);
            sash.setArena(arena, sh);
            item.setControl(sash);
            // Each tab adds its own listener to the folder, so every tab change runs all of them:
            // the selected arena's sash is shown and every other one is hidden.
            folder.addSelectionListener(new SelectionAdapter()
            {
               @Override public void widgetSelected(SelectionEvent e)
               {
                  if (Util.equals(folder.getSelection(), item))
                  {
                     sash.show();
                  }
                  else
                  {
                     sash.hide();
                  }
               }
            });
         }
         catch(Exception e)
         {
            e.printStackTrace();
         }
      }
      
      if (folder.getItemCount() == 0)
      {
         MessageDialog.openMessage("Inga arenor", "Du har inga arenor kopplade till dig");
         System.exit(0);
      }
      
      folder.setFocus();
      folder.setSelection(0);
      ((ArenaResultSash)folder.getItem(0).getControl()).show();
      getShell().setText("CupManager - Resultatinmatning");
      getShell().setMaximized(true);
      return folder;
   }
}
