/*
 * Wraps a standard club registration post. It exposes notes and the muted flag stored as post
 * values, a print wrapper, and administrative area names looked up from the nation and postal
 * code.
 */
package modules.regman.wrap.club;

import common.PostalCodeRegister;

import modules.print.PrintWrapper;
import modules.regman.iface.Post;
import modules.regman.iface.StandardForm;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.wrap.RootPostWrapper;
import modules.regman.wrap.util.StandardPostPrintWrapper;

public class StandardPostWrapper extends RegClubPostWrapper {
	private static final long serialVersionUID = 1919696338437921539L;

	public StandardPostWrapper(Post post) {
		super(post);
	}
	
	@Override
	public StandardForm getForm() {
		return (StandardForm)super.getForm();
	}
	
	public String getNotes() {
		return getPost().getValue(StandardForm.StandardFields.Notes).get();
	}

	public void setNotes(String notes) {
		getPost().getValue(StandardForm.StandardFields.Notes).set(notes);
	}

	@Override
	public boolean isMuted() {
		return getPost().getValue(RegClubFormImpl.RegClubFields.Muted).isTrue();
	}

	@Override
	public void setMuted(boolean muted) {
		getPost().getValue(RegClubFormImpl.RegClubFields.Muted).set(muted);
	}
	
	@Override
	public PrintWrapper<? extends RootPostWrapper> getPrintWrapper() {
		return StandardPostPrintWrapper.make(this);
	}
	
	/**
	 * Returns empty text when no nation is set or the register has no entry for the nation and
	 * postal code. Otherwise it returns the first-level area name.
	 */
	public String getPostalAdminArea1()
	{
		if(getNation() == null)
			return "";

		PostalCodeRegister.PostalCodeInfo info = PostalCodeRegister.get(getNation(), getPostal());
		if(info != null)
			return info.adminName1;
		return "";
	}

	/**
	 * Same lookup as getPostalAdminArea1, but returns the second-level area name.
	 */
	public String getPostalAdminArea2()
	{
		if(getNation() == null)
			return "";

		PostalCodeRegister.PostalCodeInfo info = PostalCodeRegister.get(getNation(), getPostal());
		if(info != null)
			return info.adminName2;
		return "";
	}
}
