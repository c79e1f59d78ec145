/*
 * Exposes two cup settings for inbox notices as one editable template: whether a notice is sent,
 * and which email address receives it. build reads both from the cup's settings. manifest writes
 * each one back only if it changed, so an untouched flag or address is not rewritten.
 */
package renterio.settings.dialog.models;

import modules.cup.iface.Cup;
import modules.cup.iface.Cup.CupSettings;
import modules.cup.iface.Edition;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class InboxSettingsModel extends ObjectTemplateModel<InboxSettingsModel.InboxSettingsTemplate> {
	
	public static class InboxSettingsTemplate extends ObjectTemplate {

		/**
		 * Read with isTrue from the inboxNoticeActivated setting and stored back with set.
		 * noticeEmail maps to inboxNoticeEmail in the same way.
		 */
		public boolean shouldSendNotice;
		public String noticeEmail;
		
		public InboxSettingsTemplate(Cup cup, SuperModel supermodel) {
			this.shouldSendNotice = cup.getSetting(CupSettings.inboxNoticeActivated).isTrue();
			this.noticeEmail = cup.getSetting(CupSettings.inboxNoticeEmail).get();
		}
		
		public InboxSettingsTemplate() { }
	}
	
	private SuperModel supermodel;
	private Cup cup;
	private Edition edition;
	
	public InboxSettingsModel(SuperModel superModel) {
		super(superModel, InboxSettingsTemplate.class);
		this.supermodel = superModel;
		this.cup = superModel.getCup();
		this.edition = superModel.getEdition();
	}

	@Override
	protected void manifest(InboxSettingsTemplate t,
			InboxSettingsTemplate original, ObjectProgressListener pl) {
		if (isChanged(t, "shouldSendNotice"))
			cup.getSetting(CupSettings.inboxNoticeActivated).set(t.shouldSendNotice);
		if (isChanged(t, "noticeEmail"))
			cup.getSetting(CupSettings.inboxNoticeEmail).set(t.noticeEmail);
	}

	@Override
	public void build(SuperModel supermodel) {
		add(new InboxSettingsTemplate(cup, supermodel));
	}
	
	@Override
	public void register(SuperModel superModel) { }

}
