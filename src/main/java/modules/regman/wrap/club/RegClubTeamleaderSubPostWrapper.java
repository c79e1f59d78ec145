/*
 * Wraps a team-leader sub-post of a club registration, storing name, email and phone as post
 * values. It has no manifestation and no status side effects: doManifest returns null, and
 * removeManifestation and doSetStatus do nothing.
 */
package modules.regman.wrap.club;

import common.name.Name;
import common.name.composite.CompositeName;

import modules.common.iface.Entity;
import modules.regman.iface.Post;
import modules.regman.iface.PostRevision;
import modules.regman.iface.Revision;
import modules.regman.impl.forms.club.RegClubTeamleaderSubFormImpl;
import modules.regman.wrap.SubPostWrapper;

public class RegClubTeamleaderSubPostWrapper extends SubPostWrapper<RegClubPostWrapper> {
	/**
	 * Keys of the three post values this wrapper reads and writes.
	 */
	public static enum RegClubTeamleaderFields { Name, Email, Phone};

	public RegClubTeamleaderSubPostWrapper(Post post) {
		super(post);
	}

	@Override
	public RegClubTeamleaderSubFormImpl getForm() {
		return (RegClubTeamleaderSubFormImpl)super.getForm();
	}
	
	@Override
	public Name getName() {
		// The composite name has the parts id, name, email and phone, added in that order.
		CompositeName n = new CompositeName();
		
		n.add("id", getPost().getId());
		n.add("name", getNameString());
		n.add("email", getEmail());
		n.add("phone", getPhone());
		
		return n;
	}

	@Override
	protected <E extends Entity> E doManifest() {
		return null;
	}

	@Override
	public void removeManifestation() {
	}

	@Override
	public RegClubPostWrapper getParent() {
		// The parent wrapper is produced by the parent post's own form and then cast. A form that
		// wraps into another type makes the cast throw ClassCastException.
		return (RegClubPostWrapper) getParentPost().getForm().wrap(getParentPost());
	}

	@Override
	protected void doSetStatus(Revision.Status status, PostRevision rev) {
		
	}
	
	public String getNameString() {
		return getPost().getValue(RegClubTeamleaderFields.Name).get();
	}
	
	public String getEmail() {
		return getPost().getValue(RegClubTeamleaderFields.Email).get();
	}
	
	public String getPhone() {
		return getPost().getValue(RegClubTeamleaderFields.Phone).get();
	}
	
	public void setNameString(String name) {
		getPost().getValue(RegClubTeamleaderFields.Name).set(name);
	}
	
	public void setEmail(String email) {
		getPost().getValue(RegClubTeamleaderFields.Email).set(email);
	}
	
	public void setPhone(String phone) {
		getPost().getValue(RegClubTeamleaderFields.Phone).set(phone);
	}

}
