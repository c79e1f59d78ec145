package common.checklists;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import java.util.List;

import modules.common.iface.User;
import modules.common.impl.UserImpl;

import renterio.settings.dialog.SettingsLink;

/**
 * An item in a {@link Checklist}. Its approval state is stored per edition,
 * sub cup, checklist name and item class.
 */
public abstract class ChecklistItem {

	@Cached(Taints.general)
	private final static Query query_approved = new Query(ChecklistItem.class, 1, "SELECT * FROM cm.rel_editionApprovedChecklistItems WHERE editionId = %d AND subCupId = %d AND checklist = '%s' AND itemClass = '%s'");

	@Taint(Taints.general)
	private final static Query query_approve = new Query(ChecklistItem.class, 2, "SELECT * FROM cm.setEditionApprovedChecklistItem(0, %d, %d, '%s', '%s', %d::smallint, %d)");

	public boolean isApproved(Checklist checklist) {
		DataSet ds = getApprovalData(checklist);
		if (ds.next()) {
			return ds.isTrue("approved");
		}
		return false;
	}

	public int getApprovedByUserId(Checklist checklist) {
		DataSet ds = getApprovalData(checklist);
		if (ds.next()) {
			return ds.getInt("approvedByUserId");
		}
		return 0;
	}

	public User getApprovedByUser(Checklist checklist) {
		return (User) UserImpl.SQL.getEntity(getApprovedByUserId(checklist));
	}

	public long getApprovedTime(Checklist checklist) {
		DataSet ds = getApprovalData(checklist);
		if (ds.next()) {
			return ds.getLong("approvedTime");
		}
		return 0;
	}

	private DataSet getApprovalData(Checklist checklist) {
		DataSet ds = query_approved.runQuery(checklist.getEdition(), checklist.getSubCup(), checklist.getName(), getClass().getSimpleName());
		return ds;
	}

	public void setApproved(Checklist checklist, boolean approved, int approvedByUserId) {
		if (!isApprovable())
			throw new RuntimeException("Tried to approve un-approvable item!");
		query_approve.runQuery(checklist.getEdition(), checklist.getSubCup(), checklist.getName(), getClass().getSimpleName(), approved ? 1 : 0, approvedByUserId);

	}

	public abstract boolean isApprovable();

	public abstract boolean isAvailable(Checklist checklist);

	public abstract String getTitle();

	public abstract String getTextForAction();

	public abstract String getTextForApproval();

	/**
	 * Override this if you want a dialog to be linked to the edit button.
	 */
	public SettingsLink getSettingsLink() {
		return null;
	}

	/**
	 * Override this if you want a quiz question to be asked for this checklist
	 * item.
	 */
	public ChecklistItemQuestion getQuestion() {
		return null;
	}

	/**
	 * Override this to take action when the question is answered.
	 */
	public void answerQuestion(int answerIndex) {

	}

	/**
	 * Override this if you want this item to have sub-items.
	 */
	public List<ChecklistItem> getSublist() {
		return null;
	}

}
