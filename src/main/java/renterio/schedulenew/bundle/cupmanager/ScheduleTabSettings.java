/*
 * Holds one user's tab visibility settings for the schedule view in one edition: three flags and a
 * list of visible tab names. clone returns an independent copy made by the copy constructor.
 * defaultSettings sets starting values from the number of arenas in the edition.
 */
package renterio.schedulenew.bundle.cupmanager;

import java.util.ArrayList;
import java.util.List;

import modules.common.iface.User;
import modules.common.iface.UserEditionSetting;
import modules.cup.iface.Edition;
import modules.schedule.impl.ArenaImpl;

public class ScheduleTabSettings implements UserEditionSetting {
	private static final long serialVersionUID = 173867124;
	public boolean showOverviewTab;
	public boolean showAreaTabs;
	public boolean showSizeTabs;
	public List<String> visibleTabs = new ArrayList<>();
	
	public ScheduleTabSettings() {}
	
	/**
	 * Copies the flags and puts the tab names into a new list, so changing the copy's list leaves
	 * the source's list untouched.
	 */
	public ScheduleTabSettings(ScheduleTabSettings settings) {
	    showOverviewTab = settings.showOverviewTab;
	    showAreaTabs = settings.showAreaTabs;
	    showSizeTabs = settings.showSizeTabs;
	    visibleTabs = new ArrayList<>(settings.visibleTabs);
	}
	
	@Override
	public UserEditionSetting clone(Edition from, Edition to) {
		return new ScheduleTabSettings(this);
	}
	
	@Override
	public void defaultSettings(User user, Edition edition) {
		showAreaTabs = true;
		showOverviewTab = ArenaImpl.getAllByEdition(edition).size() < 26;
	}
}
