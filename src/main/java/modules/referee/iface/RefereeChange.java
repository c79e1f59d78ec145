/*
 * Records one swap of referee on a match: the old and new referee, the position concerned and its
 * creation time. A signature and an AppInstall can be attached through setters, and setApproved
 * and isApproved carry an approval flag next to the approving user.
 */
package modules.referee.iface;

import common.name.Name;

import java.util.Date;

import modules.common.iface.Entity;
import modules.common.iface.User;
import modules.cup.iface.Edition;
import modules.cup.iface.Match;
import modules.web.app.iface.AppInstall;

public interface RefereeChange extends Entity {
	
	public Referee getOldReferee();
	
	public Referee getNewReferee();
	
	public Match getMatch();
	
	public Referee.RefereePositions getRefereePosition();
	
	public Date getCreated();
	
	public String getSignature();
	
	public void setSignature(String signature);
	
	public AppInstall getAppInstall();
	
	public void setAppInstall(AppInstall appInstall);
	
	public void setApproved(boolean approved);
	
	public boolean isApproved();
	
	public User getApprovedByUser();
	
	public Name getName();
	
	public Edition getEdition();

}
