/*
 * Shows a club's lodging bookings grouped by booking group id, lets the user change person counts
 * and extras per date, and adds new booking groups through a dialog. setPost registers the table
 * with the post value manager and calls internalRefresh. internalRefresh gathers the lodging posts
 * of the non-removed teams into one BookingTemplate per group and puts them into a combo.
 * Selecting a combo entry rebuilds the body with one LodgingRow per room and one LodgingExtraRow
 * per extra; spinner edits update the template maps and reach the manager through changeValue. The
 * isChanging flag, set while values are written, keeps the listeners and refresh from reacting to
 * those writes. AddAlternativeDialog builds templates for one team from a room group under a fresh
 * group id and saves the non-zero entries when the user confirms.
 */
package renterio.regman.manager.tabs.club;

import common.ProgressListener;
import common.T;
import common.Util;
import common.context.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.UUID;

import modules.common.iface.Setting;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.StringSettingImpl;
import modules.cup.iface.EditionDay;
import modules.lodging.iface.Lodging;
import modules.regman.collection.PostCollection;
import modules.regman.iface.Form;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.LodgingAlternativeExtra;
import modules.regman.iface.LodgingAlternativeExtra.LodgingAlternativeExtraLimitation;
import modules.regman.iface.Revision.Action;
import modules.regman.iface.Revision.Status;
import modules.regman.iface.TeamType;
import modules.regman.impl.LodgingAlternativeGroup;
import modules.regman.impl.LodgingAlternativeGroup.LodgingAlternativeGroupRoom;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.impl.TeamTypeImpl;
import modules.regman.impl.forms.team.LodgingExtraSubFormImpl.LodgingExtraFields;
import modules.regman.impl.forms.team.LodgingSubFormImpl.LodgingFields;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.BusinessRules;
import modules.regman.wrap.team.LodgingExtraSubPostWrapper;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.DropDownHyperlink;
import renterio.InputGrid;
import renterio.MultiCheckbox;
import renterio.MultiSpinner;
import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.SyncRunnable;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.dialog.ProgressDialog;
import renterio.main.HeaderComposite;
import renterio.providers.ViewerHandler;
import renterio.providers.content.CollectionContentProvider;
import renterio.providers.content.posts.PostValueControl;
import renterio.providers.content.posts.PostValueManager;
import renterio.providers.content.posts.PostValueManager.ManifestPostTemplate;
import renterio.providers.content.posts.PostValueManager.PostTemplate;
import renterio.providers.content.posts.PostValueManager.PostValueKey;
import renterio.providers.label.LabelDecorator;
import renterio.providers.label.NameableLabelProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.regman.manager.viewers.PostViewer;
import renterio.regman.manager.viewers.PostViewer.Forms;
import renterio.util.GUI;

public class BookingGroupsTable extends HeaderComposite implements PostValueControl {

   /**
    * Number of columns in the body grid. Each row fills exactly four cells: label, value stack,
    * remove link or filler, and description. Separators and warnings span all four, and the combo
    * spans three times this value.
    */
   private static final int SPAN = 4;
   /**
    * Club post whose teams' lodgings are shown. It is set by setPost, which has to run before
    * refresh, add or canAdd can work.
    */
   private RegClubPostWrapper post;
   private PostViewer<?> viewer;
   private SelectionHandler sh;

   /**
    * Holds the row widgets of the selected booking group. It is emptied by clear and refilled by
    * the combo listener.
    */
   private Composite body;
   /**
    * True while this class writes values into controls or into the post value manager. The modify
    * listeners skip events while it is set, and refresh does nothing, so a programmatic write is
    * not echoed back as a user edit or a rebuild.
    */
   private boolean isChanging;

   /**
    * One booking group, identified by groupId. It keeps the lodging and team of the first post
    * seen for the group, plus one LodgingTemplate per room name in insertion order.
    */
   private class BookingTemplate {
      private String groupId;
      private Lodging lodging;
      private TeamSubPostWrapper tspw;
      private Map<String, LodgingTemplate> templates = new LinkedHashMap<String, BookingGroupsTable.LodgingTemplate>();
      private PostValueManager pwm;

      public BookingTemplate(String groupId, Lodging lodging, TeamSubPostWrapper tspw, PostValueManager pwm) {
         this.groupId = groupId;
         this.lodging = lodging;
         this.pwm = pwm;
         this.tspw = tspw;
      }

      @Override
      public String toString() {
         // Serves as the combo entry text, because the combo's label provider returns "" + object.
         // It combines the team name, formatted with the cup's format, and the lodging's name.
         return T.T("X på Y", tspw.getName().format(Context.getContext().getCup().getFormats().format("<*'tspw_cat'*>")), lodging.getName().get("name"));
      }

      /**
       * Groups posts by the described name of their alternative. The first post of a room creates
       * an empty LodgingTemplate, and then every post, the first included, is added to it. Three
       * posts for different dates of room "A" give one template with three date entries.
       */
      public void add(LodgingSubPostWrapper lspw) {
         String roomName = lspw.getLodgingAlternative().getDescribedName();
         if (!templates.containsKey(roomName)) {
            templates.put(roomName, new LodgingTemplate(roomName, groupId, Collections.EMPTY_LIST, sh, pwm));
         }
         templates.get(roomName).addLodgingSubpostWrapper(lspw, pwm);
      }

      /**
       * Equality and hash depend on groupId alone, so a group appears once in hash-based
       * collections, matching the group-id map in internalRefresh.
       */
      @Override
      public boolean equals(Object obj) {
         if (obj instanceof BookingTemplate) {
            return ((BookingTemplate) obj).groupId.equals(groupId);
         }
         return false;
      }

      @Override
      public int hashCode() {
         return groupId.hashCode();
      }

      public void fill() {
      }
   }

   /**
    * Click handler that cancels one lodging post. The persons count is zeroed before the post is
    * removed and set to pending, and the business rules are then told. The table is rebuilt only
    * after these model changes, so the new rows reflect them. The remove listener runs last.
    */
   public class RemoveLodgingAlternative extends SelectionAdapter {

      private LodgingSubPostWrapper lspw;

      public RemoveLodgingAlternative(LodgingSubPostWrapper lspw) {
         this.lspw = lspw;
      }

      @Override
      public void widgetSelected(SelectionEvent e) {
         lspw.setPersons(0);
         lspw.remove();
         lspw.setStatus(Status.PENDING);
         BusinessRules.lodgingPostWasRemoved(lspw);

         refresh();
         if (onRemoveListener != null) {
            onRemoveListener.run();
         }
      }
   }

   /**
    * Click handler that cancels one extra. The bookings are zeroed and the extra is detached from
    * its parent lodging post; the table is then rebuilt and the remove listener notified.
    */
   public class RemoveLodgingAlternativeExtra extends SelectionAdapter {

      private LodgingExtraSubPostWrapper lespw;

      public RemoveLodgingAlternativeExtra(LodgingExtraSubPostWrapper lespw) {
         this.lespw = lespw;
      }

      @Override
      public void widgetSelected(SelectionEvent e) {
         lespw.setBookings(0);
         lespw.getParent().removeLodgingExtra(lespw);
         refresh();
         if (onRemoveListener != null) {
            onRemoveListener.run();
         }
      }
   }

   /**
    * One room of a group, covering its alternatives for different dates. lspws holds the person
    * count per date entry, labels holds the date-range text per entry, lets holds one extra
    * template per extra name, and posts maps alternatives to existing lodging posts.
    * hasDownPayment is true when any alternative has a positive down payment.
    */
   private class LodgingTemplate {

      String roomName;
      Map<PostTemplate, Integer> lspws;
      Map<PostTemplate, String> labels;
      Map<String, LodgingExtraTemplate> lets;
      Map<LodgingAlternative, LodgingSubPostWrapper> posts;
      private String groupId;
      boolean hasDownPayment;

      /**
       * Builds a room from existing lodging posts, each wrapped in a ManifestPostTemplate, with
       * its count read from the manager's Persons setting. The shown callers pass an empty list
       * and then add posts one by one.
       */
      public LodgingTemplate(String roomName, String groupId, Collection<LodgingSubPostWrapper> tspws, SelectionHandler sh, final PostValueManager pwm) {
         this.roomName = roomName;
         this.lspws = new LinkedHashMap<PostTemplate, Integer>();
         // Ordered by start day, so the date entries of a row are listed chronologically. Two
         // entries with the same start day are ordered by hash code, so each keeps its label.
         this.labels = new TreeMap<PostTemplate, String>(new Comparator<PostTemplate>() {

            public int compare(PostTemplate p1, PostTemplate p2) {
               EditionDay e1 = null;
               EditionDay e2 = null;
               if (p1 instanceof ManifestPostTemplate) {
                  e1 = ((LodgingSubPostWrapper) ((ManifestPostTemplate) p1).getPost()).getLodgingAlternative().getStartDay();
               } else {
                  e1 = ((LodgingAlternativePostTemplate2) p1).la.getStartDay();
               }
               if (p2 instanceof ManifestPostTemplate) {
                  e2 = ((LodgingSubPostWrapper) ((ManifestPostTemplate) p2).getPost()).getLodgingAlternative().getStartDay();
               } else {
                  e2 = ((LodgingAlternativePostTemplate2) p2).la.getStartDay();
               }
               int byDay = e1.compareTo(e2);
               return byDay != 0 ? byDay : Integer.compare(p1.hashCode(), p2.hashCode());
            }
         });
         this.posts = new HashMap<LodgingAlternative, LodgingSubPostWrapper>();
         this.groupId = groupId;
         this.lets = new LinkedHashMap<String, BookingGroupsTable.LodgingExtraTemplate>();

         // Each post adds one entry to lspws, labels and posts. Each extra of its alternative is
         // added under its name, creating the extra template the first time that name appears.
         for (LodgingSubPostWrapper lspw : tspws) {
            ManifestPostTemplate lapt = new ManifestPostTemplate(lspw);
            lspws.put(lapt, pwm.getSetting(PostValueKey.make(LodgingFields.Persons), lapt).getInt());
            labels.put(lapt, lspw.getLodgingAlternative().getName().format("<'from' format='date(dd/MM)'> - <'to' format='date(dd/MM)'>"));
            posts.put(lspw.getLodgingAlternative(), lspw);
            // The flag is OR-ed, so once any alternative has a down payment it stays true.
            hasDownPayment |= lspw.getLodgingAlternative().getDownPayment() > 0.0;
            for (LodgingAlternativeExtra extra : lspw.getLodgingAlternative().getExtras()) {
               String extraName = extra.getNameString();
               if (!lets.containsKey(extraName)) {
                  lets.put(extraName, new LodgingExtraTemplate(roomName, extraName, groupId, lspw.getParent(), sh, pwm));
               }
               lets.get(extraName).addLodgingExtra(extra, lspw.findLodgingExtra(extra));
            }
         }
      }

      /**
       * Builds a room for a team that has no posts yet, from the alternatives of a room group.
       * Each alternative becomes a LodgingAlternativePostTemplate2, which creates the real post
       * only when getPost is called. Each extra is registered without an existing post, so the
       * extra template makes a placeholder entry for it.
       */
      public LodgingTemplate(String roomName, String groupId, TeamSubPostWrapper tspw, Collection<LodgingAlternative> lspws, SelectionHandler sh, final PostValueManager pwm) {
         this.roomName = roomName;
         this.lspws = new LinkedHashMap<PostTemplate, Integer>();
         this.labels = new TreeMap<PostTemplate, String>(new Comparator<PostTemplate>() {

            public int compare(PostTemplate p1, PostTemplate p2) {
               EditionDay e1 = null;
               EditionDay e2 = null;
               if (p1 instanceof ManifestPostTemplate) {
                  e1 = ((LodgingSubPostWrapper) ((ManifestPostTemplate) p1).getPost()).getLodgingAlternative().getStartDay();
               } else {
                  e1 = ((LodgingAlternativePostTemplate2) p1).la.getStartDay();
               }
               if (p2 instanceof ManifestPostTemplate) {
                  e2 = ((LodgingSubPostWrapper) ((ManifestPostTemplate) p2).getPost()).getLodgingAlternative().getStartDay();
               } else {
                  e2 = ((LodgingAlternativePostTemplate2) p2).la.getStartDay();
               }
               int byDay = e1.compareTo(e2);
               return byDay != 0 ? byDay : Integer.compare(p1.hashCode(), p2.hashCode());
            }
         });
         this.posts = new HashMap<LodgingAlternative, LodgingSubPostWrapper>();
         this.groupId = groupId;
         this.lets = new LinkedHashMap<String, BookingGroupsTable.LodgingExtraTemplate>();

         for (LodgingAlternative la : lspws) {
            LodgingAlternativePostTemplate2 lapt = new LodgingAlternativePostTemplate2(tspw, groupId, la);
            this.lspws.put(lapt, pwm.getSetting(PostValueKey.make(LodgingFields.Persons), lapt).getInt());
            labels.put(lapt, lapt.la.getName().format("<'from' format='date(dd/MM)'> - <'to' format='date(dd/MM)'>"));
            hasDownPayment |= la.getDownPayment() > 0.0;
            for (LodgingAlternativeExtra extra : la.getExtras()) {
               String extraName = EntityDescriptionWrapper.laExtraName(extra);
               if (!lets.containsKey(extraName)) {
                  lets.put(extraName, new LodgingExtraTemplate(roomName, extraName, groupId, tspw, sh, pwm));
               }
               lets.get(extraName).addLodgingExtra(extra, null);
            }
         }
      }


      /**
       * Adds one existing lodging post to the room and ORs its down payment into the flag. Each
       * extra of its alternative is matched with the post's non-removed extra post, if any. Extras
       * the team has not booked get null, so their template builds a placeholder entry.
       */
      public void addLodgingSubpostWrapper(LodgingSubPostWrapper lspw, PostValueManager pwm) {
         ManifestPostTemplate pt = new ManifestPostTemplate(lspw);

         hasDownPayment |= lspw.getLodgingAlternative().getDownPayment() > 0.0;
         posts.put(lspw.getLodgingAlternative(), lspw);

         lspws.put(pt, pwm.getSetting(PostValueKey.make(LodgingFields.Persons), pt).getInt());
         labels.put(pt, lspw.getLodgingAlternative().getName().format("<'from' format='date(dd/MM)'> - <'to' format='date(dd/MM)'>"));
         for (LodgingAlternativeExtra extra : lspw.getLodgingAlternative().getExtras()) {
            String extraName = EntityDescriptionWrapper.laExtraName(extra);
            if (!lets.containsKey(extraName)) {
               lets.put(extraName, new LodgingExtraTemplate(roomName, extraName, groupId, lspw.getParent(), sh, pwm));
            }
            lets.get(extraName).addLodgingExtra(extra, lspw.findLodgingExtra(extra, "!removed"));
         }
      }

      public LodgingExtraTemplate getExtraTemplate(LodgingExtraSubPostWrapper lespw) {
         return lets.get(lespw.getLodgingAlternativeExtra());
      }

      /**
       * Collects what the dialog must save for this room. Only new alternative entries with a
       * count above zero are taken, and their count is written to the manager without a GUI update
       * so the save sees it. Existing posts are left out. Counts {A:3, B:0} return only A, with
       * Persons set to 3, followed by whatever each extra template returns.
       */
      public Collection<PostTemplate> getAddedTemplates() {
         List<PostTemplate> templates = new ArrayList<PostTemplate>();
         for (PostTemplate tspw : lspws.keySet()) {
            if (lspws.get(tspw) > 0 && tspw instanceof LodgingAlternativePostTemplate2) {
               templates.add(((LodgingAlternativePostTemplate2) tspw));
               changeValue(tspw, LodgingFields.Persons, lspws.get(tspw).intValue(), false);
            }
         }
         // Extra entries are gathered after the lodging entries, and each extra template writes
         // its own counts on the way.
         for (LodgingExtraTemplate let : lets.values()) {
            templates.addAll(let.saveAndGetAddedTemplates());
         }
         return templates;
      }

   }

   /**
    * One named extra across the dates of a room. lespws holds the booked count per entry and
    * labels holds the date text, both in insertion order. bookings maps the lodging entry of the
    * same date to its person count, which caps or enables the extra's controls. posts maps extras
    * to existing extra posts.
    */
   private class LodgingExtraTemplate {

      String roomName;
      String extraName;
      Map<PostTemplate, Integer> lespws;
      Map<PostTemplate, String> labels;
      Map<PostTemplate, Integer> bookings;
      TeamSubPostWrapper tspw;
      PostValueManager pwm;
      Map<LodgingAlternativeExtra, LodgingExtraSubPostWrapper> posts;
      String groupId;

      public LodgingExtraTemplate(String roomName, String extraName, String groupId, TeamSubPostWrapper tspw, SelectionHandler sh, final PostValueManager pwm) {
         this.roomName = roomName;
         this.extraName = extraName;
         this.tspw = tspw;
         this.pwm = pwm;
         this.groupId = groupId;
         this.lespws = new LinkedHashMap<PostTemplate, Integer>();
         this.labels = new LinkedHashMap<PostTemplate, String>();
         bookings = new LinkedHashMap<PostTemplate, Integer>();
         this.posts = new HashMap<LodgingAlternativeExtra, LodgingExtraSubPostWrapper>();
      }

      /**
       * Adds one entry to each of lespws, labels and bookings, so their value arrays line up by
       * position in setLodgingExtraRowValues. Without an extra post a
       * LodgingAlternativeExtraPostTemplate2 is used; otherwise the post is wrapped. In both cases
       * the team's non-removed lodging post of this group for that date supplies the person count
       * when it exists. Otherwise a new-alternative template stands in for that lodging.
       */
      public void addLodgingExtra(LodgingAlternativeExtra extra, LodgingExtraSubPostWrapper lespw) {
         LodgingSubPostWrapper lspw = null;
         if (lespw == null) {
            LodgingAlternativeExtraPostTemplate2 lept = new LodgingAlternativeExtraPostTemplate2(tspw, extra);
            // The constructor takes no group id, so it is set here. getPost needs it to find or
            // add the lodging of the same group.
            lept.groupId = groupId;
            lespws.put(lept, pwm.getSetting(PostValueKey.make(LodgingExtraFields.Bookings), lept).getInt());
            labels.put(lept, extra.getLodgingAlternative().getName().format("<'from' format='date(dd/MM)'> - <'to' format='date(dd/MM)'>"));
            lspw = tspw.findLodgingNew(extra.getLodgingAlternative(), groupId, "!removed");
         } else {
            ManifestPostTemplate lept = new ManifestPostTemplate(lespw);
            lespws.put(lept, pwm.getSetting(PostValueKey.make(LodgingExtraFields.Bookings), lept).getInt());
            labels.put(lept, extra.getLodgingAlternative().getName().format("<'from' format='date(dd/MM)'> - <'to' format='date(dd/MM)'>"));
            posts.put(extra, lespw);
            lspw = tspw.findLodgingNew(extra.getLodgingAlternative(), groupId, "!removed");
         }
         if (lspw != null) {
            bookings.put(new ManifestPostTemplate(lspw), pwm.getSetting(PostValueKey.make(LodgingFields.Persons), new ManifestPostTemplate(lspw)).getInt());
         } else {
            LodgingAlternativePostTemplate2 lapt = new LodgingAlternativePostTemplate2(tspw, groupId, extra.getLodgingAlternative());
            bookings.put(lapt, pwm.getSetting(PostValueKey.make(LodgingFields.Persons), lapt).getInt());
         }
      }

      /**
       * Unlike the lodging version, every entry with a count above zero is written and returned,
       * whether it is new or already stored. An entry set to 0 is neither written nor returned.
       */
      public Collection<PostTemplate> saveAndGetAddedTemplates() {
         List<PostTemplate> templates = new ArrayList<PostTemplate>();
         for (PostTemplate tspw : lespws.keySet()) {
            if (lespws.get(tspw) > 0) {
               templates.add((tspw));
               changeValue(tspw, LodgingExtraFields.Bookings, lespws.get(tspw).intValue(), false);
            }
         }
         return templates;
      }

      public void addLodgingExtraSubpostWrapper(LodgingExtraSubPostWrapper lespw, SelectionHandler sh, PostValueManager pwm) {
         ManifestPostTemplate lept = new ManifestPostTemplate(lespw);
         posts.put(lespw.getLodgingAlternativeExtra(), lespw);
         lespws.put(lept, pwm.getSetting(PostValueKey.make(LodgingExtraFields.Bookings), lespw).getInt());
         labels.put(lept, lespw.getLodgingAlternativeExtra().getLodgingAlternative().getName().format("<'from' format='date(dd/MM)'> - <'to' format='date(dd/MM)'>"));
      }

      /**
       * The limitation is read from the first entry only, so every entry of the template is
       * treated alike. At least one entry is needed, because next() on an empty key set throws
       * NoSuchElementException.
       */
      public LodgingAlternativeExtraLimitation getLimitation() {
         PostTemplate pt = lespws.keySet().iterator().next();
         if (pt instanceof LodgingAlternativeExtraPostTemplate2) {
            LodgingAlternativeExtraPostTemplate2 lpt = (LodgingAlternativeExtraPostTemplate2) pt;
            return lpt.extra.getLimitation();
         }
         return ((LodgingExtraSubPostWrapper) ((ManifestPostTemplate) pt).getPost()).getLodgingAlternativeExtra().getLimitation();
      }

   }
   /**
    * When false, spinner maxima are capped by the free places of each alternative. When true, the
    * caps fall back to the defaults. The value is toggled through setOverbook.
    */
   private boolean allowOverbooking = false;
   /**
    * When true, date spinners stay enabled even where the team may not book, and the dialog lists
    * groups of any team type.
    */
   private boolean includeAllAlternatives = false;
   /**
    * Set in setPost from whether the edition uses team types. It decides the dialog's extra
    * checkboxes and the team-type markers in its labels.
    */
   boolean useTeamTypes;
   /**
    * Single callback run after a lodging or extra has been removed. It is set by onRemove.
    */
   private Runnable onRemoveListener;
   private Button includeButton;
   private Button overbookButton;
   private ComboViewer combo;
   private Text lodgingName;
   private ColumnGrid tip;

   /**
    * Builds the header, then a margin-free body grid holding the tip grid, an input grid with the
    * group combo and lodging name field, and finally the body composite with a SPAN-column layout.
    */
   public BookingGroupsTable(Composite parent, int style) {
      super(parent, style | 0x2000000 | 0x1000000);

      setHeaderText(T.T("Boendebokningar"));
      setHeaderLabelWidth(170);

      createHeader();

      ColumnGrid cg = super.createBody(ColumnGrid.class, 0);
      cg.removeMargins();

      tip = cg.createControl(ColumnGrid.class, SWT.NONE, false);

      InputGrid ig = cg.createControl(InputGrid.class, SWT.NONE, false);
      combo = ig.createInputViewer(T.T("Lag/Bokning:"), ComboViewer.class, SPAN * 3);
      combo.setContentProvider(new CollectionContentProvider());
      // Shows each BookingTemplate through its toString.
      combo.setLabelProvider(new StandardLabelProvider() {

         @Override
         public String getText(Object arg0) {
            return "" + arg0;
         }
      });
      // Rebuilds the body for the chosen group. Redraw is switched off and the old rows disposed.
      // Then each room gets a row, its extra rows and a separator, plus a warning if any room has
      // a down payment. Layout is done before redraw is switched back on, in both branches.
      combo.addSelectionChangedListener(new SelectionChangedListener<BookingGroupsTable.BookingTemplate>() {

         public void selectionChanged(BookingTemplate object) {
            if (object != null) {
               // lodgingName and body are assigned further down the constructor. This code relies
               // on no selection arriving before the constructor has finished.
               lodgingName.setText(object.lodging.getName().get("name"));
               if (!isDisposed()) {
                  setRedraw(false);
                  clear();
               }
               boolean hasDownPayment = false;
               for (LodgingTemplate template : object.templates.values()) {

                  hasDownPayment |= template.hasDownPayment;

                  // Table rows are not ephemeral, so they get a remove link. Their listeners are
                  // persistent, so every spinner change goes straight to the manager.
                  LodgingRow row = createLodgingRow(body, false, false, useTeamTypes);
                  setLodgingRowValues(row, template, null);

                  if (row.removeLink != null) {
                     // Cancelling is disabled while the club post's action is REMOVE.
                     row.removeLink.setEnabled(!post.actionMatches(Action.REMOVE));
                  }

                  attachLodgingRowListeners(row, template, true);

                  for (LodgingExtraTemplate extraTemplate : template.lets.values()) {
                     LodgingExtraRow lerow = createLodgingExtraRow(body, false, false);
                     setLodgingExtraRowValues(lerow, extraTemplate, null);
                     if (lerow.removeLink != null) {
                        lerow.removeLink.setEnabled(!post.actionMatches(Action.REMOVE));
                     }
                     // The extra listeners are attached to the room's row as well, so a changed
                     // person count on a date updates the caps of that date's extras.
                     attachLodgingExtraRowListeners(row, lerow, extraTemplate, true);
                  }
                  // Thin spacer, 5 px high and spanning all SPAN columns, after each room.
                  CLabel separator = new CLabel(body, SWT.NONE);
                  GridData data = new GridData();

                  data.heightHint = 5;
                  data.horizontalSpan = SPAN;
                  separator.setLayoutData(data);

               }

               if (hasDownPayment) {
                  CLabel warningLabel = new CLabel(body, SWT.NONE);
                  warningLabel.setBackground(GUI.SWTColor(new RGB(255, 0, 0)));
                  warningLabel.setText(T.T("Warning regarding down payments!\nNo down payment will be added if a booking is added or changed in this table.\nIf you want to add down payments, use the interface in the team account of the team"));
                  warningLabel.setForeground(GUI.SWTColor(new RGB(255, 255, 255)));
                  GUI.setBold(warningLabel);
                  warningLabel.setMargins(5, 5, 5, 5);
                  GridData data = new GridData();
                  data.horizontalSpan = SPAN;
                  warningLabel.setLayoutData(data);
               }

               // Syncs the external checkbox with the flag, which the first load may have reset.
               if (includeButton != null) {
                  includeButton.setSelection(includeAllAlternatives);
               }

               createFooter();
            } else {
               if (!isDisposed()) {
                  setRedraw(false);
                  clear();
               }
            }
            body.layout();
            fixLayout();
            setRedraw(true);
         }
      });
      lodgingName = ig.createInputControl(T.T("Boende:"), Text.class, SPAN * 2);

      body = cg.createControl(Composite.class, 0, true);
      GridLayout layout = new GridLayout(SPAN, false);
      body.setLayout(layout);

      refreshHeaderBackground();
   }

   /**
    * A null post is ignored and the previous state is kept. Registration with the manager for the
    * lodging form runs through a SyncRunnable, and then the first load runs with update false.
    */
   public void setPost(RegClubPostWrapper post, SelectionHandler sh, final PostViewer<?> viewer) {
      if (post == null) {
         return;
      }
      this.sh = sh;
      this.useTeamTypes = TeamTypeImpl.isUsed(sh.getEdition());
      this.post = post;
      this.viewer = viewer;
      new SyncRunnable<Object>() {

         public Object run() {
            viewer.formWrapper.pwm.register(Forms.Lodging, BookingGroupsTable.this);
            return null;
         }
      }.start();

      internalRefresh(false);
   }

   /**
    * Widget work is wrapped in SyncRunnable, while the posts are gathered in between. Clearing
    * happens first and redraw is restored only at the end, after the combo has new input.
    */
   private void internalRefresh(boolean update) {

      new SyncRunnable<Object>() {

         public Object run() {
            if (!isDisposed()) {
               setRedraw(false);
               clear();
            }
            return null;
         }
      }.start();

      PostCollection<TeamSubPostWrapper> teams = post.getTeams().without("removed");
      Map<String, BookingTemplate> bookings = new HashMap<String, BookingTemplate>();

      boolean hasInvalidAlternatives = false;
      for (TeamSubPostWrapper tspw : teams) {
         for (LodgingSubPostWrapper lspw : tspw.getLodgings().without("removed")) {
            String groupId = lspw.getBookingGroupId();
            // Lodging posts without a booking group id are not shown in this table.
            if (!StringUtils.isBlank(groupId)) {
               if (!bookings.containsKey(groupId)) {
                  // The first post found for a group decides the lodging and team shown in the
                  // combo text. Later posts of the group are only added to its rooms.
                  bookings.put(groupId, new BookingTemplate(groupId, lspw.getLodgingAlternative().getForLodging(), lspw.getParent(), viewer.formWrapper.pwm));
               }
               bookings.get(groupId).add(lspw);
            }
         }
      }

      for (BookingTemplate bt : bookings.values()) {
         bt.fill();
      }
      // Only the first load from setPost resets the include flag. Later refreshes pass update true
      // and keep the user's choice.
      if (!update) {
         includeAllAlternatives = hasInvalidAlternatives;
      }

      new SyncRunnable<Object>() {

         public Object run() {
            // The input is the value collection of a HashMap, so the combo order is not tied to
            // the order in which the groups were found.
            combo.setInput(bookings.values());
            ViewerHandler.select(combo);
            body.layout();
            fixLayout();
            setRedraw(true);
            return null;
         }
      }.start();

   }

   /**
    * Widgets of one room row. The stack layout shows either the per-date multiSpinner or the
    * singleSpinner.
    */
   private static class LodgingRow {

      public CLabel label;
      public Composite valueStack;
      public StackLayout layout;
      public MultiSpinner multiSpinner;
      public Spinner singleSpinner;
      public CLabel description;
      public MultiLabelProvider labelProvider;
      public DropDownHyperlink removeLink;
   }

   /**
    * Widgets of one extra row. The stack shows one of four controls, chosen by the extra's
    * limitation and by single or per-date mode.
    */
   private static class LodgingExtraRow {

      public CLabel label;
      public Composite valueStack;
      public StackLayout layout;

      public MultiSpinner multiSpinner;
      public Spinner singleSpinner;
      public MultiCheckbox checkboxTable;
      public Button checkbox;
      public CLabel description;
      public MultiLabelProvider labelProvider;
      public DropDownHyperlink removeLink;
   }

   /**
    * The changed date entry arrives as event.data, and the widget is either a Spinner or a
    * typed-in Text parsed with Util.toInt. The count always goes into the template. Only
    * persistent rows also write it to the manager; dialog rows keep it until getAddedTemplates
    * runs.
    */
   private void attachLodgingRowListeners(final LodgingRow row, final LodgingTemplate template, final boolean persistant) {
      row.multiSpinner.addModifyListener(new ModifyListener() {

         public void modifyText(ModifyEvent event) {
            if (!isChanging) {
               final PostTemplate lspw = (PostTemplate) event.data;
               int selection = 0;

               if (event.widget instanceof Spinner) {
                  Spinner spinner = (Spinner) event.widget;
                  selection = spinner.getSelection();
               } else {
                  Text text = (Text) event.widget;
                  selection = Util.toInt(text.getText());
               }

               template.lspws.put(lspw, selection);
               if (persistant) {
                  changeValue(lspw, LodgingFields.Persons, selection, true);
               }
               setDescription(row, template);
            }
         }

      });
   }

   /**
    * Fills a room row while isChanging is set, so setting selections fires no edits. The shown
    * callers pass a null lspw, which takes the per-date branch.
    */
   private void setLodgingRowValues(final LodgingRow row, final LodgingTemplate template, final LodgingSubPostWrapper lspw) {
      isChanging = true;
      // The labels are copied, so the cap suffixes added below stay out of the template's own map.
      row.labelProvider.labels = new LinkedHashMap<PostTemplate, String>(template.labels);
      if (lspw != null) {
         row.layout.topControl = row.singleSpinner;
         row.singleSpinner.setSelection(template.lspws.get(lspw));
         row.singleSpinner.setEnabled(includeAllAlternatives || lspw.getParent().mayBook(lspw.getLodgingAlternative()));
         if (!allowOverbooking && lspw.getLodgingAlternative().getMaxResidents() > 0) {
            // Free places plus what this post already holds. With a maximum of 20 residents, 15
            // booked and 3 persons here, the cap is 20 - 15 + 3 = 8.
            int max = lspw.getLodgingAlternative().getMaxResidents() - lspw.getLodgingAlternative().getBookings() + lspw.getPersons();
            row.singleSpinner.setMaximum(Math.max(lspw.getPersons(), max));
         }
      } else {
         row.layout.topControl = row.multiSpinner;
         Integer[] max = null;
         // Counts rearranged into the start-day order of the labels, so labels, selections and
         // maxima share one index order.
         Map<PostTemplate, Integer> ordered = new LinkedHashMap<PostTemplate, Integer>();
         for (PostTemplate key : template.labels.keySet()) {
            ordered.put(key, template.lspws.get(key));
         }
         if (!allowOverbooking) {
            max = new Integer[template.labels.size()];
            int i = 0;
            // Index i follows the start-day order of labels, so max[i] applies to the i-th
            // selection passed to the spinner.
            for (java.util.Map.Entry<PostTemplate, Integer> entry : ordered.entrySet()) {
               if (entry.getKey() instanceof LodgingAlternativePostTemplate2) {
                  if (((LodgingAlternativePostTemplate2) entry.getKey()).la.getMaxResidents() > 0) {
                     // Same free-place formula as for a single post. With a maximum of 20, 25
                     // booked and 3 held, 20 - 25 + 3 = -2. Math.max then raises it to 3, so the
                     // current count stays valid.
                     max[i] = ((LodgingAlternativePostTemplate2) entry.getKey()).la.getMaxResidents() - ((LodgingAlternativePostTemplate2) entry.getKey()).la.getBookings();
                     max[i] += entry.getValue();
                     max[i] = Math.max(max[i], entry.getValue());
                     row.labelProvider.labels.put(entry.getKey(), row.labelProvider.labels.get(entry.getKey()) + T.T(" (max X)", max[i]));
                  } else {
                     // Alternatives without a resident limit get a cap of 1000, the same value
                     // used when overbooking is allowed.
                     max[i] = 1000;
                  }
               } else {
                  if (((LodgingSubPostWrapper) ((ManifestPostTemplate) entry.getKey()).getPost()).getLodgingAlternative().getMaxResidents() > 0) {
                     max[i] = ((LodgingSubPostWrapper) ((ManifestPostTemplate) entry.getKey()).getPost()).getLodgingAlternative().getMaxResidents() -
                     ((LodgingSubPostWrapper) ((ManifestPostTemplate) entry.getKey()).getPost()).getLodgingAlternative().getBookings();
                     max[i] += entry.getValue();
                     max[i] = Math.max(max[i], entry.getValue());
                     row.labelProvider.labels.put(entry.getKey(), row.labelProvider.labels.get(entry.getKey()) + T.T(" (max X)", max[i]));
                  } else {
                     max[i] = 1000;
                  }
               }
               i++;
            }
         }
         row.multiSpinner.setLabels(template.labels.keySet().toArray());
         // Selections are taken in the start-day order of the labels, so the two arrays line up.
         row.multiSpinner.setSelection(ordered.values().toArray(new Integer[template.labels.size()]));
         if (max != null) {
            row.multiSpinner.setMaximum(max);
         } else {
            row.multiSpinner.setMaximum(1000);
         }

         // New alternatives are enabled only when the team may book them or all alternatives are
         // included. Entries backed by an existing post are always enabled.
         Boolean[] enabled = new Boolean[template.labels.keySet().size()];
         int i = 0;
         for (PostTemplate _lspw : template.labels.keySet()) {
            if (_lspw instanceof LodgingAlternativePostTemplate2) {
               LodgingAlternativePostTemplate2 lspwt = (LodgingAlternativePostTemplate2) _lspw;
               enabled[i] = includeAllAlternatives || lspwt.tspw.mayBook(lspwt.la);
               i++;
            } else {
               enabled[i] = true;
               i++;
            }
         }
         row.multiSpinner.setEnabled(enabled);
         setDescription(row, template);

         // The remove link is hidden and its menu emptied in per-date mode.
         if (row.removeLink != null) {
            row.removeLink.setVisible(false);
            row.removeLink.clearMenu();
         }
      }
      if (lspw == null) {
         row.label.setText(template.roomName);
      } else {
         row.label.setText(lspw.getLodgingAlternative().getCompleteNameString());
      }


      isChanging = false;
   }

   private void setDescription(LodgingRow row, LodgingTemplate template) {
   }

   /**
    * Adds three listeners. The first is on the parent room row: a changed person count is stored
    * in bookings under that date's lodging entry and the extra row is redrawn, so its caps follow.
    * The other two record extra counts from the spinner or the checkbox table.
    */
   private void attachLodgingExtraRowListeners(final LodgingRow parent, final LodgingExtraRow row, final LodgingExtraTemplate template, final boolean persistant) {
      parent.multiSpinner.addModifyListener(new ModifyListener() {

         public void modifyText(ModifyEvent event) {
            if (!isChanging) {
               final PostTemplate lespw = (PostTemplate) event.data;
               if (event.widget instanceof Spinner) {
                  Spinner spinner = (Spinner) event.widget;
                  template.bookings.put(lespw, spinner.getSelection());
                  setLodgingExtraRowValues(row, template, null);
               } else {
                  Text text = (Text) event.widget;
                  template.bookings.put(lespw, Util.toInt(text.getText()));
                  setLodgingExtraRowValues(row, template, null);
               }
            }
         }
      });
      row.multiSpinner.addModifyListener(new ModifyListener() {

         public void modifyText(ModifyEvent event) {
            if (!isChanging) {
               final PostTemplate lespw = (PostTemplate) event.data;
               int selection = 0;
               if (event.widget instanceof Spinner) {
                  Spinner spinner = (Spinner) event.widget;
                  selection = spinner.getSelection();
               } else {
                  Text text = (Text) event.widget;
                  selection = Util.toInt(text.getText());
               }

               // The count is kept in the template. Only persistent table rows also write it to
               // the manager.
               template.lespws.put(lespw, selection);
               if (persistant) {
                  changeValue(lespw, LodgingExtraFields.Bookings, selection, true);
               }
            }
         }

      });
      row.checkboxTable.addSelectionListener(new SelectionAdapter() {

         @Override
         public void widgetSelected(SelectionEvent event) {
            if (!isChanging) {
               final PostTemplate lespw = (PostTemplate) event.data;
               Button spinner = (Button) event.widget;

               // A checked box counts as one booking and an unchecked box as zero.
               template.lespws.put(lespw, spinner.getSelection() ? 1 : 0);
               if (persistant) {
                  changeValue(lespw, LodgingExtraFields.Bookings, spinner.getSelection() ? 1 : 0, true);
               }
            }
         }

      });
   }

   /**
    * Chooses the control by the extra's limitation. OnePerTeam shows one checkbox per date,
    * enabled only where the lodging has persons. Bookings caps each date at the lodging's person
    * count, so bookings [4, 0] give maxima 4 and 0. Unlimited allows any amount where the lodging
    * has persons and none where it has zero. The shown callers pass a null tspw, which takes the
    * per-date branch.
    */
   private void setLodgingExtraRowValues(LodgingExtraRow row, LodgingExtraTemplate template, TeamSubPostWrapper tspw) {
      // The provider is given the template's map itself, not a copy, and the multi spinner and
      // checkbox table share that one provider.
      row.labelProvider.labels = template.labels;
      if (tspw != null) {
         switch (template.getLimitation()) {
         case OnePerTeam:
            row.layout.topControl = row.checkbox;
            row.checkbox.setSelection(template.lespws.get(tspw) > 0);
            break;
         case Bookings:
            row.layout.topControl = row.singleSpinner;
            row.singleSpinner.setSelection(template.lespws.get(tspw));
            row.singleSpinner.setMaximum(template.bookings.get(tspw));
            break;
         case Unlimited:
            row.layout.topControl = row.singleSpinner;

            row.singleSpinner.setSelection(template.lespws.get(tspw));
            row.singleSpinner.setMaximum(template.bookings.get(tspw) > 0 ? Integer.MAX_VALUE : 0);
         }
      } else {
         switch (template.getLimitation()) {
         case OnePerTeam:
            row.layout.topControl = row.checkboxTable;
            // isChanging covers only the label and selection writes. The maxima and enabled states
            // are set after the flag is cleared.
            isChanging = true;
            String extraName = template.extraName;
            row.checkboxTable.setHeaders(T.T("Lag"), extraName + "?");
            row.checkboxTable.setLabels(template.labels.keySet().toArray());
            row.checkboxTable.setSelection(template.lespws.values().toArray(new Integer[template.labels.size()]));
            isChanging = false;
            row.checkboxTable.setEnabled(isAboveZero(template.bookings.values()));
            break;
         case Bookings:
            row.layout.topControl = row.multiSpinner;
            isChanging = true;
            row.multiSpinner.setLabels(template.labels.keySet().toArray());
            row.multiSpinner.setSelection(template.lespws.values().toArray(new Integer[template.labels.size()]));
            isChanging = false;
            row.multiSpinner.setMaximum(template.bookings.values().toArray(new Integer[template.labels.size()]));
            break;
         case Unlimited:
            row.layout.topControl = row.multiSpinner;
            isChanging = true;
            row.multiSpinner.setLabels(template.labels.keySet().toArray());
            row.multiSpinner.setSelection(template.lespws.values().toArray(new Integer[template.labels.size()]));
            isChanging = false;

            row.multiSpinner.setMaximum(zeroOrAll(template.bookings.values()));
            break;
         }
      }
      row.label.setText("• " + template.extraName);

      if (row.removeLink != null) {
         row.removeLink.clearMenu();
         for (Entry<PostTemplate, String> e : template.labels.entrySet()) {
         }
      }
   }

   /**
    * Turns person counts into extra caps: zero stays 0 and any other value becomes
    * Integer.MAX_VALUE. For example, [0, 3] gives [0, MAX_VALUE]. Position follows the
    * collection's iteration order.
    */
   private Integer[] zeroOrAll(Collection<Integer> integers) {
      Integer[] zeroOrAll = new Integer[integers.size()];
      Iterator<Integer> iterator = integers.iterator();
      for (int i = 0; i < integers.size(); i++) {
         Integer value = iterator.next();
         if (value == 0) {
            zeroOrAll[i] = 0;
         } else {
            zeroOrAll[i] = Integer.MAX_VALUE;
         }
      }
      return zeroOrAll;
   }

   /**
    * Only an exact zero gives false; any other value, negative ones included, gives true.
    */
   private Boolean[] isAboveZero(Collection<Integer> integers) {
      Boolean[] enabled = new Boolean[integers.size()];
      Iterator<Integer> iterator = integers.iterator();
      for (int i = 0; i < integers.size(); i++) {
         Integer value = iterator.next();
         if (value == 0) {
            enabled[i] = false;
         } else {
            enabled[i] = true;
         }
      }
      return enabled;
   }

   /**
    * Label provider backed by a map from PostTemplate to text. An element missing from the map
    * yields null, so labels must be set before the control renders.
    */
   private static class MultiLabelProvider extends StandardLabelProvider {

      public Map<PostTemplate, String> labels;

      @Override
      public String getText(Object element) {
         return labels.get(element);
      }
   }

   /**
    * Adds exactly four cells to the SPAN-column grid: label, value stack, remove link or filler,
    * and description. This keeps every following row aligned. With fill, as in the dialog, the
    * value stack takes the spare width and the description gets width 0. Otherwise the stack is
    * 140 px wide and the description stretches.
    */
   private static LodgingRow createLodgingRow(Composite body, boolean fill, boolean ephemeral, final boolean useTeamTypes) {
      LodgingRow row = new LodgingRow();

      row.label = new CLabel(body, SWT.LEFT);
      GUI.setBold(row.label);
      GridData data = new GridData();
      data.widthHint = 174;
      row.label.setLayoutData(data);

      data = new GridData();
      if (fill) {
         data.grabExcessHorizontalSpace = true;
      } else {
         data.widthHint = 140;
      }
      data.horizontalAlignment = SWT.FILL;

      row.valueStack = new Composite(body, SWT.NONE);
      row.valueStack.setLayoutData(data);
      row.layout = new StackLayout();
      row.valueStack.setLayout(row.layout);

      row.multiSpinner = new MultiSpinner(row.valueStack, SWT.NONE);
      row.multiSpinner.setMaxNorm(true);
      row.multiSpinner.setAlwaysDropdown(true);
      if (useTeamTypes) {
         row.multiSpinner.setHeaders(T.T("Datum:"), T.T("Antal:"));
      } else {
         row.multiSpinner.setHeaders(T.T("Datum:"), T.T("Antal:"));
      }
      row.labelProvider = new MultiLabelProvider();
      row.multiSpinner.setLabelProvider(row.labelProvider);
      // Default cap until setLodgingRowValues sets per-date maxima.
      row.multiSpinner.setMaximum(1000);

      row.singleSpinner = new Spinner(row.valueStack, SWT.BORDER);


      if (!ephemeral) {
         row.removeLink = new DropDownHyperlink(body, SWT.NONE);
         row.removeLink.getButton().setForeground(GUI.SWTColor(GUI.RGB_GRAY_DARK));
         row.removeLink.setText(T.T("Avboka..."));
         GUI.setSmall(row.removeLink);
      } else {
         // keeps the grid column filled where no link is shown
         new CLabel(body, SWT.NONE);
      }

      row.description = new CLabel(body, SWT.NONE);
      GUI.setGray(row.description);

      data = new GridData();
      data.horizontalIndent = 10;
      if (!fill) {
         data.grabExcessHorizontalSpace = true;
         data.horizontalAlignment = SWT.FILL;
      } else {
         data.widthHint = 0;
      }
      row.description.setLayoutData(data);

      return row;
   }

   /**
    * Also adds four cells: a label indented 24 px, the value stack, a filler and the description.
    * No remove link is made here, so removeLink stays null for extra rows and the link checks do
    * nothing.
    */
   private static LodgingExtraRow createLodgingExtraRow(Composite body, boolean fill, boolean ephemeral) {
      LodgingExtraRow row = new LodgingExtraRow();

      row.label = new CLabel(body, SWT.LEFT);
      GridData data = new GridData();
      data.widthHint = 150;
      data.horizontalIndent = 24;
      row.label.setLayoutData(data);

      data = new GridData();
      data = new GridData();
      if (fill) {
         data.grabExcessHorizontalSpace = true;
      } else {
         data.widthHint = 140;
      }

      data.horizontalAlignment = SWT.FILL;

      row.valueStack = new Composite(body, SWT.NONE);
      row.valueStack.setLayoutData(data);
      row.layout = new StackLayout();
      row.valueStack.setLayout(row.layout);

      row.labelProvider = new MultiLabelProvider();

      row.multiSpinner = new MultiSpinner(row.valueStack, SWT.NONE);
      row.multiSpinner.setMaxNorm(true);
      row.multiSpinner.setAlwaysDropdown(true);
      row.multiSpinner.setHeaders(T.T("Datum:"), T.T("Antal:"));
      row.multiSpinner.setLabelProvider(row.labelProvider);

      row.singleSpinner = new Spinner(row.valueStack, SWT.BORDER);
      row.checkboxTable = new MultiCheckbox(row.valueStack, SWT.NONE);
      row.checkboxTable.setLabelProvider(row.labelProvider);
      row.checkbox = new Button(row.valueStack, SWT.CHECK);

      new CLabel(body, SWT.NONE);

      row.description = new CLabel(body, SWT.NONE);

      return row;
   }

   /**
    * Disposes every row widget. Rows built earlier then point at disposed controls, so callers
    * rebuild the body right after.
    */
   private void clear() {
      for (Control c : body.getChildren()) {
         c.dispose();
      }
   }

   /**
    * Stands for a lodging post the team does not have yet. getValue always gives "0" and isRevised
    * always gives true. Equality and hash use the team and the alternative, not the group id, so
    * one team and alternative make a single map key.
    */
   private static class LodgingAlternativePostTemplate2 implements PostTemplate {

      private static final long serialVersionUID = 2462379402833350210L;
      private TeamSubPostWrapper tspw;
      private LodgingAlternative la;
      private boolean remove;
      private String groupId;

      public LodgingAlternativePostTemplate2(TeamSubPostWrapper tspw, String groupId, LodgingAlternative la) {
         this.tspw = tspw;
         this.la = la;
         this.groupId = groupId;
      }

      /**
       * Once setRemoved(true) has been called, this returns null. Otherwise it returns whatever
       * the team's addLodging gives for this alternative and group.
       */
      public PostWrapper getPost() {
         if (!remove) {
            return tspw.addLodging(la, groupId);
         }
         return null;
      }

      public void manifestPostChanges() {
      }

      public Form getForm() {
         return tspw.getForm().getLodgingSubForm();
      }

      public boolean isRevised(PostValueKey key) {
         return true;
      }

      public Setting getValue(PostValueKey name) {
         return new StringSettingImpl("0");
      }

      @Override
      public int hashCode() {
         // Uses the same two fields as equals, so equal templates hash alike.
         return tspw.hashCode() + 17 * la.hashCode();
      }

      @Override
      public boolean equals(Object object) {
         if (object instanceof LodgingAlternativePostTemplate2) {
            LodgingAlternativePostTemplate2 other = (LodgingAlternativePostTemplate2) object;
            return other.tspw.equals(tspw) && other.la.equals(la);
         }
         return false;
      }

      public void setRemoved(boolean remove) {
         this.remove = remove;
      }

      public boolean isRemoved() {
         return remove;
      }
   }

   /**
    * Stands for an extra the team has not booked yet. groupId is filled in by addLodgingExtra
    * after construction. Equality uses the team and the extra.
    */
   private static class LodgingAlternativeExtraPostTemplate2 implements PostTemplate {

      private static final long serialVersionUID = 1600185566115325963L;
      private TeamSubPostWrapper tspw;
      private LodgingAlternativeExtra extra;
      private boolean remove;
      private String groupId;

      public LodgingAlternativeExtraPostTemplate2(TeamSubPostWrapper tspw, LodgingAlternativeExtra extra) {
         this.tspw = tspw;
         this.extra = extra;
      }

      /**
       * Returns null once marked removed.
       */
      public PostWrapper getPost() {
         if (!remove) {
            // The extra needs a lodging to hang on. The group's lodging for the alternative is
            // used, or added when there is none, and the extra is then created under it.
            LodgingSubPostWrapper lspw = tspw.findLodgingNew(extra.getLodgingAlternative(), groupId, "!removed");
            if (lspw == null) {
               lspw = tspw.addLodging(extra.getLodgingAlternative(), groupId);
            }
            return lspw.addLodgingExtra(extra);
         }
         return null;
      }

      public void manifestPostChanges() {
      }

      public Form getForm() {
         return tspw.getForm().getLodgingSubForm().getLodgingExtraSubForm();
      }

      public boolean isRevised(PostValueKey key) {
         return true;
      }

      public Setting getValue(PostValueKey name) {
         return new StringSettingImpl("0");
      }

      @Override
      public int hashCode() {
         return tspw.hashCode() + 17 * extra.hashCode();
      }

      @Override
      public boolean equals(Object object) {
         if (object instanceof LodgingAlternativeExtraPostTemplate2) {
            LodgingAlternativeExtraPostTemplate2 other = (LodgingAlternativeExtraPostTemplate2) object;
            return other.tspw.equals(tspw) && other.extra.equals(extra);
         }
         return false;
      }

      public void setRemoved(boolean remove) {
         this.remove = remove;
      }

      public boolean isRemoved() {
         return remove;
      }
   }

   /**
    * Makes pt the manager's current post for the lodging form, then writes the value as a string.
    * With updateGUI the change goes through the manager's change call; without it, through
    * changeInternal. isChanging is held around the write, so refresh calls the manager makes back
    * into this control are skipped. A value of 0 marks the template removed, so a new template
    * then yields no post.
    */
   private void changeValue(PostTemplate pt, Enum<?> field, int value, boolean updateGUI) {
      viewer.formWrapper.pwm.setPost(pt, Forms.Lodging, true);

      isChanging = true;
      if (updateGUI) {
         viewer.formWrapper.pwm.change(PostValueKey.make(field), pt, "" + value);
      } else {
         viewer.formWrapper.pwm.changeInternal(PostValueKey.make(field), pt, "" + value);
      }
      pt.setRemoved(value == 0);

      isChanging = false;
   }


   private void createFooter() {
   }

   /**
    * Column caption above the value stacks, 140 px wide like their non-fill width.
    */
   private void createHeader() {
      CLabel label = super.createHeaderControl(CLabel.class, SWT.CENTER, false, 140);
      GUI.setBold(label);
      label.setText(T.T("Antal"));
   }

   /**
    * Does nothing here; the table gets its post from the three-argument setPost instead.
    */
   public void setPost(PostTemplate post) {
   }

   public void setManager(PostValueManager pvm) {
   }

   /**
    * Skipped while isChanging, so the manager's callbacks during changeValue do not rebuild the
    * rows under the user. It passes update true, which keeps the include flag.
    */
   public void refresh() {
      if (!isChanging) {
         internalRefresh(true);
      }
   }

   /**
    * Behaves exactly like refresh(); the argument changes nothing.
    */
   public void refresh(boolean updateControl) {
      if (!isChanging) {
         internalRefresh(true);
      }
   }

   /**
    * Opens the add dialog; on OK its save task runs under a progress dialog and true is returned.
    */
   public boolean add() {

      AddAlternativeDialog dialog = new AddAlternativeDialog(post, sh);
      if (dialog.open() == Dialog.OK) {
         ProgressDialog.run(dialog.getTask());
         return true;
      }
      return false;
   }

   /**
    * True as soon as one alternative of the edition is not a key of the club's lodgings. An
    * edition without alternatives gives false.
    */
   public boolean canAdd() {
      for (LodgingAlternative alt : LodgingAlternativeImpl.get(sh.getEdition())) {
         if (!post.getLodgings().containsKey(alt)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Dialog that adds a booking for one team from a room group. Each open gets a new random group
    * id, so every room saved from it lands in one new booking group. templates is rebuilt whenever
    * the team or group selection changes.
    */
   private class AddAlternativeDialog extends ActionTitleAreaDialog {

      private RegClubPostWrapper clubPost;
      private SelectionHandler sh;
      private ComboViewer laViewer;
      private Composite table;
      private List<LodgingTemplate> templates = new ArrayList<BookingGroupsTable.LodgingTemplate>();
      private ColumnGrid grid;
      private ComboViewer teamViewer;
      private String groupId;

      public AddAlternativeDialog(RegClubPostWrapper clubPost, SelectionHandler sh) {
         this.clubPost = clubPost;
         this.sh = sh;
         this.groupId = UUID.randomUUID().toString();
      }

      @SuppressWarnings("unchecked")
      @Override
      protected Control createDialogArea(Composite parent) {
         createTopSeparator(parent);

         grid = new ColumnGrid(parent, SWT.NONE);
         grid.setLayoutData(new GridData(GridData.FILL_BOTH));

         InputGrid ig = grid.createControl(InputGrid.class, SWT.NONE, false);

         teamViewer = ig.createInputViewer(T.T("Lag:"), ComboViewer.class, SPAN * 3);
         teamViewer.setContentProvider(new CollectionContentProvider());
         teamViewer.setLabelProvider(new NameableLabelProvider("<*'tspw_simple'*> <'category.shortName'>", teamViewer, sh));
         teamViewer.setInput(clubPost.getTeams().without("removed"));
         ViewerHandler.select(teamViewer);

         laViewer = ig.createInputViewer(T.T("Boende/Rum:"), ComboViewer.class, SPAN * 3);
         laViewer.setContentProvider(new CollectionContentProvider());
         NameableLabelProvider labelProvider = new NameableLabelProvider("<'name'>", laViewer, sh);
         labelProvider.setDecorator(new LabelDecorator() {

            // Marks groups of another team type only when team types are used and the club has
            // exactly one non-removed team.
            public String decorate(String original, Object object) {
               if (useTeamTypes && clubPost.getTeams().without("removed").size() == 1) {
                  TeamSubPostWrapper tspw = (TeamSubPostWrapper) GUI.getSelection(teamViewer);
                  TeamType tt = tspw.getTeamType();
                  LodgingAlternativeGroup la = (LodgingAlternativeGroup) object;
                  if (la.containsTeamType(tt)) {
                     return original;
                  } else {
                     return original + " " + T.T("(Annan lagtyp)");
                  }
               }
               return original;
            }

         });
         laViewer.setLabelProvider(labelProvider);

         // Hides groups that lack the selected team's type, unless all alternatives are included.
         // A team must be selected, since its type is read without a null check.
         laViewer.addFilter(new ViewerFilter() {

            @Override
            public boolean select(Viewer viewer, Object parentElement, Object element) {
               TeamSubPostWrapper tspw = (TeamSubPostWrapper) GUI.getSelection(teamViewer);
               TeamType tt = tspw.getTeamType();
               LodgingAlternativeGroup la = (LodgingAlternativeGroup) element;
               return includeAllAlternatives || la.containsTeamType(tt);
            }
         });
         laViewer.setInput(LodgingAlternativeImpl.getLodgingGroupAlternatives(sh.getEdition(), null));
         // Rebuilds the rows for the chosen group.
         laViewer.addSelectionChangedListener(new SelectionChangedListener<LodgingAlternativeGroup>() {

            public void selectionChanged(final LodgingAlternativeGroup object) {
               refresh(object);
               table.layout();
               grid.layout();
               getShell().layout();

               // grow the shell so the rows of the selected group fit
               Point p = grid.computeSize(SWT.DEFAULT, SWT.DEFAULT);
               // The shell only grows, to the grid's preferred height plus 240 px, and never
               // shrinks.
               if (getShell().getSize().y < p.y + 240) {
                  getShell().setSize(getShell().getSize().x, p.y + 240);
                  getShell().layout();
                  grid.getParent().layout();
                  table.layout();
               }
            }
         });

         // A new team means new templates, since each template is bound to the team that was
         // selected when it was built.
         teamViewer.addSelectionChangedListener(new SelectionChangedListener<TeamSubPostWrapper>() {

            public void selectionChanged(TeamSubPostWrapper object) {
               refresh((LodgingAlternativeGroup) GUI.getSelection(laViewer));
               table.layout();
               grid.layout();
            }
         });

         // These two checkboxes appear only when team types are used. They set the table-wide
         // flags, so the main table also refreshes or re-selects.
         if (useTeamTypes) {
            final Button button = ig.createInputControl("", Button.class, SWT.CHECK);
            button.setSelection(includeAllAlternatives);
            button.setText(T.T("Visa också avgifter som är kopplade till andra lagtyper"));
            button.addSelectionListener(new SelectionAdapter() {

               @Override
               public void widgetSelected(SelectionEvent e) {
                  setIncludeAllAlternatives(button.getSelection());
                  laViewer.refresh();
               }
            });
            final Button button2 = ig.createInputControl("", Button.class, SWT.CHECK);
            button2.setSelection(allowOverbooking);
            button2.setText(T.T("Allow you to overbook alternatives"));
            button2.addSelectionListener(new SelectionAdapter() {

               @Override
               public void widgetSelected(SelectionEvent e) {
                  setOverbook(button2.getSelection());
                  refresh((LodgingAlternativeGroup) GUI.getSelection(laViewer));
                  table.layout();
                  grid.layout();
               }
            });
         }
         table = grid.createControl(Composite.class, SWT.NONE, true, 200);
         table.setLayout(new GridLayout(SPAN, false));


         return grid;
      }

      /**
       * Keeps only alternatives that have no lodging set.
       */
      private List<LodgingAlternative> withoutForLodging(List<LodgingAlternative> list) {
         List<LodgingAlternative> las = new ArrayList<LodgingAlternative>();
         for (LodgingAlternative la : list) {
            if (la.getForLodging() == null) {
               las.add(la);
            }
         }
         return las;
      }

      /**
       * Clears the rows and templates, then adds rows for each room of the group and a warning if
       * any room has a down payment. A null group leaves the table empty.
       */
      public void refresh(LodgingAlternativeGroup group) {

         table.setRedraw(false);
         templates.clear();
         for (Control c : table.getChildren()) {
            c.dispose();
         }

         boolean hasDownPayment = false;
         if (group != null) {
            for (LodgingAlternativeGroupRoom room : group.getRooms()) {
               hasDownPayment |= refresh(room).hasDownPayment;
            }
         }
         if (hasDownPayment) {
            CLabel warningLabel = new CLabel(table, SWT.NONE);
            warningLabel.setBackground(GUI.SWTColor(new RGB(255, 0, 0)));
            warningLabel.setText(T.T("Warning regarding down payments!\nNo down payment will be added if a booking is added or changed in this table.\nIf you want to add down payments, use the interface in the team account of the team"));
            warningLabel.setForeground(GUI.SWTColor(new RGB(255, 255, 255)));
            GUI.setBold(warningLabel);
            warningLabel.setMargins(5, 5, 5, 5);
            GridData data = new GridData();
            data.horizontalSpan = SPAN;
            warningLabel.setLayoutData(data);
         }

         table.setRedraw(true);
      }

      /**
       * Dialog rows are ephemeral and non-persistent. Edits stay in the room's template until
       * runTask saves them, so cancelling leaves the manager untouched.
       */
      public LodgingTemplate refresh(LodgingAlternativeGroupRoom group) {
         table.setRedraw(false);
         String roomName = group.getRoomName();
         Collection<LodgingAlternative> lspws = group.getAlternatives();
         // The template is bound to the team selected at this moment. Choosing another team
         // rebuilds it through the team selection listener.
         LodgingTemplate template = new LodgingTemplate(roomName, groupId, (TeamSubPostWrapper) GUI.getSelection(teamViewer), lspws, sh, viewer.formWrapper.pwm);
         templates.add(template);

         LodgingRow row = createLodgingRow(table, true, true, useTeamTypes);
         setLodgingRowValues(row, template, null);

         attachLodgingRowListeners(row, template, false);

         if (row.removeLink != null) {
            row.removeLink.setEnabled(!post.actionMatches(Action.REMOVE));
         }

         for (LodgingExtraTemplate extraTemplate : template.lets.values()) {
            LodgingExtraRow lerow = createLodgingExtraRow(table, true, true);
            setLodgingExtraRowValues(lerow, extraTemplate, null);
            if (lerow.removeLink != null) {
               lerow.removeLink.setEnabled(!post.actionMatches(Action.REMOVE));
            }
            attachLodgingExtraRowListeners(row, lerow, extraTemplate, false);
         }

         table.setRedraw(true);

         return template;
      }

      @Override
      protected boolean doPrepare(int mode) {
         return mode == 0;
      }

      @Override
      public void createButtonsForButtonBar(Composite parent) {
         createButton(parent, IDialogConstants.OK_ID, T.T("Spara"), true);
         createButton(parent, IDialogConstants.CANCEL_ID, T.T("Avbryt"), false);
      }

      @Override
      protected void init() {
         getShell().setText(T.T("Lägg till bokning"));
         setTitle(T.T("Lägg till bokning"));
         setMessage(T.T("Lägg till bokning"));
      }

      /**
       * getAddedTemplates writes each count into the manager before the save receives the list, so
       * the two steps must stay in this order.
       */
      @Override
      protected void runTask(ProgressListener pl, int mode) {
         for (LodgingTemplate t : templates) {
            viewer.formWrapper.pwm.save(t.getAddedTemplates(), pl);
         }
      }


   }

   /**
    * Only one listener is kept; a new call replaces the previous one.
    */
   public void onRemove(Runnable r) {
      this.onRemoveListener = r;
   }

   public void addControlDisposeListener(DisposeListener disposeListener) {
      this.addDisposeListener(disposeListener);
   }

   /**
    * The table is rebuilt only when the value actually changes.
    */
   public void setIncludeAllAlternatives(boolean selection) {
      if (selection != includeAllAlternatives) {
         includeAllAlternatives = selection;
         refresh();
      }
   }

   /**
    * The button is also kept so the combo listener can sync its check state after a rebuild.
    */
   public void addIncludeButton(final Button button) {
      button.addSelectionListener(new SelectionAdapter() {

         @Override
         public void widgetSelected(SelectionEvent e) {
            setIncludeAllAlternatives(button.getSelection());
         }
      });
      this.includeButton = button;
   }

   public void addOverbookButton(final Button button) {
      button.addSelectionListener(new SelectionAdapter() {

         @Override
         public void widgetSelected(SelectionEvent e) {
            setOverbook(button.getSelection());
         }
      });
      this.overbookButton = button;
   }

   /**
    * Re-applying the combo's current selection runs the combo's selection listener. The rows are
    * rebuilt and the new caps take effect. This happens even if the value did not change.
    */
   public void setOverbook(boolean overbook) {
      this.allowOverbooking = overbook;
      combo.setSelection(combo.getSelection());
   }

   /**
    * Returns the grid placed above the input fields by the constructor; this class adds nothing to
    * it.
    */
   public ColumnGrid getTip() {
      return tip;
   }
}
