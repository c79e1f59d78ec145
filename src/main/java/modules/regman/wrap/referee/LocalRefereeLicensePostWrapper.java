/*
 * Links a license entity to a local referee registration post and copies it onto the parent post's
 * referee. Every step that touches the referee first checks that the parent post is manifested, so
 * a license post under an unmanifested parent only keeps its relation.
 */
package modules.regman.wrap.referee;

import common.name.Name;

import modules.referee.iface.License;
import modules.referee.iface.Referee;
import modules.regman.iface.LocalRefereeLicenseForm;
import modules.regman.iface.Post;
import modules.regman.iface.PostRevision;
import modules.regman.iface.Revision;
import modules.regman.impl.PostImpl;
import modules.regman.wrap.SubPostWrapper;

public class LocalRefereeLicensePostWrapper extends SubPostWrapper<LocalRefereePostWrapper> {

	public LocalRefereeLicensePostWrapper(Post post) {
		super(post);
	}

	@Override
	public LocalRefereeLicenseForm getForm() {
		return (LocalRefereeLicenseForm) super.getForm();
	}

	@Override
	protected void doSetStatus(Revision.Status status, PostRevision rev) {
	}

	public License getLicense() {
		return (License) getEntity(PostImpl.RelationTypes.License);
	}

	public void setLicense(License license) {
		relateEntityPost(license, PostImpl.RelationTypes.License);
	}
	
	@Override
	public Name getName() {
		return null;
	}

	/**
	 * Returns the related license even when the parent is not manifested and nothing was added to
	 * its referee.
	 */
	@Override
	protected License doManifest() {
		License l = getLicense();
		if (getParent().isManifested()) {
			Referee ref = getParent().getReferee();
			ref.addLicense(l);
		}
		return l;
	}
	
	@Override
	public void updateManifestation() {
		if (getParent().isManifested()) {
			manifest();
		}
	}
	
	@Override
	public void removeManifestation() {
		if (getParent().isManifested()) {
			License l = getLicense();
			Referee ref = getParent().getReferee();
			ref.removeLicense(l);
		}
	}

	/**
	 * Builds a new wrapper around the parent post on each call.
	 */
	@Override
	public LocalRefereePostWrapper getParent() {
		return new LocalRefereePostWrapper(getParentPost());
	}
}
