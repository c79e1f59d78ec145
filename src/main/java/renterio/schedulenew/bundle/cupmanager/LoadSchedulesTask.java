/*
 * Rebuilds a tab folder of schedule views for the current edition in two phases. runTask reads the
 * user's tab settings and a per-edition arena grouping computed by the nested cached
 * GetArenasTask. runFinished then clears the folder, opens overview, area, size and user-defined
 * tabs, and restores the match-table tabs. Each tab goes through open, which sorts its locations
 * and may split them into two halves. Each half gets a ColumnGrid and SimpleSchedule that are
 * created once and cached in the shared tabContents and schedules maps, and a small async task per
 * tab fills in locations, opening-hour handles and the initial time window before hiding the
 * spinner and calling schedulesOpened.
 */
package renterio.schedulenew.bundle.cupmanager;

import common.HashListMap;
import common.T;
import common.Tuple;
import common.Util;
import common.cache.Taints;
import common.name.NameableComparator;
import common.sort.Weight;
import common.sort.WeightUtil;
import common.task.CachedTask;
import common.task.LocalWhenDeveloping;
import common.task.TaskCacheSession;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.common.UserEditionSettings;
import modules.common.iface.Location;
import modules.common.impl.LocationImpl;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.schedule.iface.Arena;
import modules.schedule.iface.ScheduleTab;
import modules.schedule.iface.Size;
import modules.schedule.impl.ArenaImpl;
import modules.schedule.impl.ScheduleTabImpl;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabItem;

import renterio.ButtonGrid;
import renterio.ColumnGrid;
import renterio.LoadingSpinner;
import renterio.SelectionHandler;
import renterio.TabFolderWithClose;
import renterio.async.AsyncTask;
import renterio.schedulenew.MatchesTableViewer;
import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.SimpleSchedule;
import renterio.schedulenew.axis.AxisSpan;
import renterio.schedulenew.axis.AxisSpanImp;
import renterio.schedulenew.component.ScheduleEntityProvider;
import renterio.schedulenew.component.handles.ClosingTimeHandle;
import renterio.schedulenew.component.handles.OpeningTimeHandle;
import renterio.util.GUI;

public abstract class LoadSchedulesTask extends AsyncTask{

	/**
	 * Key for the overview tab in the shared maps; it only needs to differ from the other keys
	 * passed to open.
	 */
	private static final String OVERVIEW_KEY = "AKJHASDTASDKJHASDKUASDJASD";
	protected ScheduleViewer viewer;
	protected TabFolderWithClose folder;
	protected ScheduleEntityProvider provider;
	protected SelectionHandler sh;
	protected LoadingSpinner spinner;
	protected List<MatchesTableViewer> tables;
	/**
	 * Owned by the caller and kept across runs: grids and schedules are looked up by a Tuple of
	 * tab key and half index (1 or 2), so reopening a tab reuses its existing widgets.
	 */
	protected Map<Object, Control> tabContents;
	protected Map<Object, SimpleSchedule> schedules;

	/**
	 * Null until runTask loads it; runFinished reads it.
	 */
	public ScheduleTabSettings settings;

	///Modifiable fields
	Map<Location, List<Location>> tabAreas = new LinkedHashMap<Location, List<Location>>();
	/**
	 * Both maps are replaced by runTask with the GetArenasTask result: tabAreas keeps the area
	 * order (named areas sorted by name, Earth last), and sizes lists arenas per supported size.
	 */
	HashListMap<Size, Location> sizes = new HashListMap<Size, Location>();
	/**
	 * Copied into each SimpleSchedule when it is first created, and read when opening-hour handles
	 * are added, so it should be set before start; schedules already cached keep the value they
	 * were created with.
	 */
	private boolean useOpeningHours;

	public LoadSchedulesTask(ScheduleViewer viewer,TabFolderWithClose folder,ScheduleEntityProvider provider,
			SelectionHandler sh,
			LoadingSpinner spinner,
			List<MatchesTableViewer> tables,
			Map<Object, Control> tabContents,
			Map<Object, SimpleSchedule> schedules){
		super(-10);
		this.viewer = viewer;
		this.folder = folder;
		this.provider = provider;
		this.sh = sh;
		this.spinner = spinner;
		this.tables = tables;
		this.tabContents = tabContents;
		this.schedules = schedules;
	}

	public void setUseOpeningHours(boolean useOpeningHours) {
		this.useOpeningHours = useOpeningHours;
	}

	/**
	 * Together with equals below, every LoadSchedulesTask equals every other and shares one hash,
	 * so any equality-based collection holds at most one of them.
	 */
	@Override
	public int hashCode() {
		return 13786134;
	}

	@Override
	public void start() {
		// Falls back to the group name LoadScheduleTabs when no group was assigned.
		if(groupId == null){
			super.start("LoadScheduleTabs");
		}else{
			super.start();
		}
	}
	public boolean equals(Object other){
		return other instanceof LoadSchedulesTask;
	}

	@Override
	protected void updateGUI() {

	}

	@Override
	protected void runFinished() {
		viewer.setContentProvider(provider);
		// Tab redraw stays off until a tab's async task finishes or the empty placeholder is
		// shown, so tabs are not repainted while being rebuilt.
		folder.setRedrawTabs(false);
		folder.shallowClear();

		boolean openedSchedule = false;
		// The overview combines the locations of every area tab into one list, with duplicates
		// dropped by the Set.
		if(settings.showOverviewTab){
			Set<Location> locations = Util.flattenValues(tabAreas);
			String title = T.T("Översiktsschema");

			open(OVERVIEW_KEY, new ArrayList<Location>(locations), title, 25);
			openedSchedule = true;
		}
		if(settings.showAreaTabs){
			for(Location area : tabAreas.keySet()){
				List<Location> locations = tabAreas.get(area);
				String title = "";
				// Earth is the catch-all area that also receives arenas merged from small areas by
				// GetArenasTask. When it is the only area it holds every arena, so it is skipped
				// if the overview already shows them, and titled as the overview otherwise.
				if(area.equals(LocationImpl.getEarth())){
					if(tabAreas.size() == 1){
						if(settings.showOverviewTab){
							continue;
						}
						title = T.T("Översiktsschema");
					}else{
						title = T.T("Resten");
					}
				}else{
					title = area.getName().get("name");
				}
				System.err.println(title + ": " + locations.size());

				open(area, locations, title, 25);
				openedSchedule = true;
			}
		}

		if(settings.showSizeTabs){
			for(Size size : sizes.keySet()){
				List<Location> locations = sizes.get(size);
				String title = size.getName().get("name");

				open(size, locations, title, 25);
				openedSchedule = true;
			}
		}

		// User-defined tabs are shown when either their name or their group is listed in the
		// settings, and they use their own split threshold.
		for(ScheduleTab tab : ScheduleTabImpl.getAll(sh.getEdition())){
			if(!settings.visibleTabs.contains(tab.getName()) && !settings.visibleTabs.contains(tab.getGroup()) ){
				continue;
			}else{
				open(tab, tab.getArenas(), tab.getName(), tab.getSplitAt());
				openedSchedule = true;
			}
		}

		// With no tab opened, a placeholder with splitting disabled is shown, and the spinner and
		// redraw are restored here directly because its own task may not be relied on for that.
		if(!openedSchedule){
			open("EMPTY", new ArrayList<Location>(), T.T("Inga flikar öppna"), 0);
			spinner.moveBelow(folder);
			spinner.setVisible(false);
			folder.layout();
			folder.setRedrawTabs(true);
		}
		// Match-table tabs were removed by shallowClear and are re-added after the schedules; the
		// listener passed with each one reports the removal to the subclass and drops the table
		// from the shared list.
		for(final MatchesTableViewer table : tables){
			TabItem tab = folder.createItem(table.getTitle(), new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					matchTableRemoved(table);
					tables.remove(table);
				}
			});
			table.getControl().getParent().setVisible(true);
			tab.setControl(table.getControl().getParent());
			folder.setTabText(tab, table.getTitle());

		}
		// At least one tab exists by now, either a schedule or the placeholder, so index 0 is
		// present.
		folder.setSelection(folder.getTabItems()[0]);
	}

	/**
	 * Sort key for open: arenas weigh by their location's name, their own name, parent index and
	 * index; other locations use their name twice and -1 for both indexes.
	 */
	private Weight getWeight(Location location){
		if(location instanceof Arena){
			Arena a = (Arena)location;
			return new Weight(
					WeightUtil.name(a.getLocation().getName().get("name")),
					WeightUtil.name(a.getName().get("name")),
					a.getParentIndex(),
					a.getIndex()
					);
		}else{
			return new Weight(
					WeightUtil.name(location.getName().get("name")),
					WeightUtil.name(location.getName().get("name")),
					-1,
					-1
					);
		}
	}

	/**
	 * Sorts the list in place, so the caller's list (an area list or a tab's arenas) is reordered
	 * too. A list longer than a positive splitAt is divided in two; splitAt 0 never splits.
	 */
	private void open(final Object key, List<? extends Location> locations, String title, int splitAt){
		//first sort;
		Collections.sort(locations, new Comparator<Location>(){
			public int compare(Location o1, Location o2) {
				return getWeight(o1).compareTo(getWeight(o2));
			}}
			);
		boolean split = false;
		if(locations.size() > splitAt && splitAt > 0){
			split = true;
		}
		if(split){
			int middleIndex = locations.size() / 2;

			List<? extends Location> left = new ArrayList<Location>();
			List<? extends Location> right = new ArrayList<Location>();


			// Searches up to 9 positions from the middle, trying below before above, for an item
			// whose location differs from the middle item's, so the cut tends to keep one
			// location's arenas together. For 30 items middleIndex is 15; if item 14 shares the
			// middle's location but item 16 does not, left is items 0..15 and right is 16..29.
			Location middle = locations.get(middleIndex).getLocation();
			for(int i = 1; i < 10; i++){
				if(middleIndex - i >= 0 && !locations.get(middleIndex - i).getLocation().equals(middle)){
					left = locations.subList(0, middleIndex - i);
					right = locations.subList(middleIndex - i, locations.size());
					break;
				}
				if(middleIndex + i < locations.size() && !locations.get(middleIndex + i).getLocation().equals(middle)){
					left = locations.subList(0, middleIndex + i);
					right = locations.subList(middleIndex + i, locations.size());
					break;
				}
			}
			// If no such item was found nearby, or the cut would leave left empty, the list is
			// split exactly at the middle.
			if(left.isEmpty()){
				left = locations.subList(0, middleIndex);
				right = locations.subList(middleIndex, locations.size());
			}

			// Both halves are subList views of the sorted list and share the key, told apart by
			// index 1 and 2.
			open(key, 1, left, title + " (1/2)");
			open(key, 2, right, title + " (2/2)");
		}else{
			open(key, 1, locations, title);
		}
	}

	/**
	 * Creates or reuses the grid for this key and half, attaches it to a new tab, then defers
	 * filling the schedule to an async task.
	 */
	private void open(final Object key, int index, List<? extends Location> locations, final String title){
		createControl(Tuple.create(key, index));

		final TabItem tab1 = folder.createItem(title, false);
		ColumnGrid cg = (ColumnGrid) tabContents.get(Tuple.create(key, index));
		final SimpleSchedule schedule = schedules.get(Tuple.create(key, index));

		cg.setVisible(true);
		tab1.setControl(cg);
		folder.addDropSupport(tab1);
		folder.layout();
		new AsyncTask(GUI.PRIORITY_FAST) {
			protected void updateGUI() {
				// The tab may have been closed, or cleared by a later load, before this runs.
				if(tab1.isDisposed())
					return;
				folder.setTabText(tab1, title);
				schedule.setLocations(locations);

				// Opening and closing handles go only on top-level arenas, and only for play days
				// with an opening time above zero; hasHandle prevents duplicates when a cached
				// schedule is reused.
				if(useOpeningHours){
					for(Location location : locations){
						if(location instanceof Arena){
							Arena a = (Arena)location;
							if(a.getParent() instanceof Arena){
								continue;

							}else{
								for(EditionDay day : sh.getEdition().getPlayDays()){
									if(a.getOpeningHours().getOpeningTime(day) > 0){
										OpeningTimeHandle handle = new OpeningTimeHandle(viewer, a, day);
										if(!schedule.hasHandle(handle)){
											schedule.addScheduleHandle(handle);
										}
										ClosingTimeHandle handle2 = new ClosingTimeHandle(viewer, a, day);
										if(!schedule.hasHandle(handle2)){
											schedule.addScheduleHandle(handle2);
										}
									}
								}
							}
						}
					}
				}
				schedule.refresh();
				schedule.getParent().layout();
			}
			protected void runTask() {
				// Without edition days the schedule gets no days and no time window.
				if(!sh.getEdition().getEditionDays().isEmpty()){
					schedule.setEditionDays(sh.getEdition().getEditionDays());
					Calendar first = null;
					// The view starts on the first play day that has matches for the sub-cup, or
					// on the first play day if none has any, or on the first edition day if there are
					// no play days. It begins at 05:00 and spans 18 hours
					// (64,800,000 ms).
					for(EditionDay day : sh.getEdition().getPlayDays()){
						if(day.hasMatches(sh.getSubCup())){
							first = Util.createFromDate(day.getDate());
							break;
						}
					}
					if(first == null && !sh.getEdition().getPlayDays().isEmpty()){
						first = Util.createFromDate(sh.getEdition().getPlayDays().get(0).getDate());
					}
					if(first == null){
						first = Util.createFromDate(sh.getEdition().getEditionDays().get(0).getDate());
					}
					Calendar calendar = first;
					calendar.set(Calendar.HOUR_OF_DAY, 5);
					AxisSpanImp asi = new AxisSpanImp();
					asi.set(AxisSpan.SpanType.startTime, calendar, false);
					asi.set(AxisSpan.SpanType.timeSpan, 1000L * 3600 * 18, false);
					schedule.show(asi);
				}
			}
			@Override
			protected void runFinished() {
				// Each tab's task runs this, so schedulesOpened may be called once per opened tab
				// or half; nothing happens once the spinner is disposed.
				if(!spinner.isDisposed()){
					spinner.moveBelow(folder);
					spinner.setVisible(false);
					folder.layout();
					folder.setRedrawTabs(true);
					schedulesOpened();
				}
			}
		}.start("LoadSchedules");
	}
	/**
	 * Called when a match-table tab's listener fires, before the table leaves the shared list.
	 */
	protected abstract void matchTableRemoved(MatchesTableViewer table);

	protected abstract void schedulesOpened();
	protected abstract void registerSchedule(SimpleSchedule schedule);
	/**
	 * Fills the button row under a newly created schedule; called once per cached grid.
	 */
	protected abstract void createControlRow(ButtonGrid rg, final SimpleSchedule schedule) ;

	/**
	 * Builds a grid only for keys not already in tabContents: a fill-layout composite hosting the
	 * SimpleSchedule above a margin-free button row, then stores both under the key.
	 */
	private void createControl(Object key) {
		if(!tabContents.containsKey(key)){
			ColumnGrid cg = new ColumnGrid(folder.getFolder(), 0);
			cg.setMargin(12);

			Composite c = cg.createControl(Composite.class, 0, true);
			FillLayout layout = new FillLayout();
			c.setLayout(layout);

			final SimpleSchedule overviewSchedule = new SimpleSchedule(viewer, c, 0);
			overviewSchedule.setUseOpeningHours(useOpeningHours);

			ButtonGrid rg = cg.createControl(ButtonGrid.class, 0, false);
			rg.removeMargins();

			createControlRow(rg, overviewSchedule);
			registerSchedule(overviewSchedule);

			tabContents.put(key, cg);
			schedules.put(key, overviewSchedule);
		}
	}

	@LocalWhenDeveloping
	public static class GetArenasTask extends CachedTask{
		private static final long serialVersionUID = -3032992034091183631L;
		private Edition edition;

		public GetArenasTask(Edition edition) {
			this.edition  = edition;
		}

		@Override
		protected TaskResult run(TaskListener listener,
				TaskCacheSession session) throws Exception {
			GetArenasTaskResult result = new GetArenasTaskResult();
			List<Arena> arenas = ArenaImpl.getAllByEdition(edition);

			HashListMap<Location, Arena> areas = new HashListMap<Location, Arena>();
			for(Arena arena : arenas){
				Location area = arena.getArea();
				areas.add(area, arena);

				// Each arena is listed under its own sizes and under its child arenas' sizes, so a
				// size only a child supports still leads to the parent; contains avoids listing
				// the parent twice for child sizes.
				for(Size size : arena.getSupportedSizes()){
					result.sizes.add(size, arena);
				}

				for(Arena a :arena.getChildren(ArenaImpl.class)){
					for(Size as : a.getSupportedSizes()){
						if(!result.sizes.contains(as, arena)){
							result.sizes.add(as, arena);
						}
					}
				}
			}

			// Named areas are sorted by name and Earth is moved to the end, so it is processed
			// last, after small areas have been merged into it.
			List<Location> keys = new ArrayList<Location>(areas.keySet());
			keys.remove(LocationImpl.getEarth());
			Collections.sort(keys, new NameableComparator("<'name'>"));
			keys.add(LocationImpl.getEarth());

			for(Location area : keys){
				List<Arena> as = areas.get(area);
				// When there are more than 8 areas (Earth included), any area with fewer than 5
				// arenas is folded into Earth. With 10 keys, an area of 3 arenas moves to Earth
				// and gets no tab; keys is not shrunk, so the threshold stays the same for the
				// rest of the loop.
				if(as.size() < 5 && !area.equals(LocationImpl.getEarth())){
					if(keys.size() > 8){
						areas.addAll(LocationImpl.getEarth(), as);
						areas.remove(area);
						continue;
					}
				}
				// Earth comes last, so breaking here only leaves out an empty Earth tab.
				if(area.equals(LocationImpl.getEarth()) && as.isEmpty()){
					break;
				}
				List<Location> ls = Util.convertList(as);
				result.tabAreas.put(area, ls);

				// Registers the location and edition-settings taints with the cache session.
				session.cacheMe(Taints.location);
				session.cacheMe(Taints.editionSettings);
			}
			return result;
		}
		@Override
		public Object getKey() {
			return createKey(edition);
		}
	}

	/**
	 * Carries the two groupings back to runTask, which copies them into the outer task's fields.
	 */
	public static class GetArenasTaskResult extends TaskResult{
		private static final long serialVersionUID = -952244681758245215L;
		Map<Location, List<Location>> tabAreas = new LinkedHashMap<Location, List<Location>>();
		HashListMap<Size, Location> sizes = new HashListMap<Size, Location>();
	}

	@Override
	protected void runTask() {
		System.err.println("Start update");
		// Runs the arena grouping synchronously within runTask; the result lands in the fields
		// that runFinished reads.
		settings = UserEditionSettings.getSetting(sh.getEdition(), "scheduleTabs", ScheduleTabSettings.class);

		GetArenasTaskResult result = (GetArenasTaskResult) TaskManager.me().run(new GetArenasTask(sh.getEdition()));
		sizes = result.sizes;
		tabAreas = result.tabAreas;
	}
}
