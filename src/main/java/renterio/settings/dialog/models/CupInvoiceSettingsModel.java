/*
 * Edits the single invoice settings record of the SuperModel's cup. build wraps the record
 * returned by CupInvoiceSettingsImpl.byCup in one template that copies each setting into a public
 * field. manifest writes back each field that isChanged reports as edited, one setter per field,
 * so untouched settings are not rewritten. The logo field is the exception: a changed value is
 * treated as the path of a local file, which is read, given a MIME type from its file name, and
 * stored as a logo tied to the cup's id. register adds no listeners.
 */
package renterio.settings.dialog.models;

import common.log.Logga;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.Map;

import modules.common.iface.Language;
import modules.regman.iface.CupInvoiceSettings;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.RenderedInvoiceLogo;
import modules.regman.impl.CupInvoiceSettingsImpl;
import modules.regman.impl.RenderedInvoiceLogoImpl;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class CupInvoiceSettingsModel extends ObjectTemplateModel<CupInvoiceSettingsModel.CupInvoiceSettingsTemplate> {
	
	private SuperModel supermodel;
	
	public static class CupInvoiceSettingsTemplate extends ObjectTemplate {
		
		public CupInvoiceSettings cupInvoiceSettings;
		public int invoiceNrStart;
		public String orgName;
		public String orgNumber;
		public String orgBankgiro;
		public String orgPostgiro;
		public String orgIBAN;
		public String orgBIC;
		public String orgVatRegNumber;
		public boolean orgIsRegisteredForCompanyTax;
		public Map<Language,String> dueNotice;
		public Map<Language,String> dueNoticeRegistration;
		public Map<Language,String> dueNoticeOther;
		public Map<Language,String> dueNoticeDownPayment;
		public boolean useOCR;
		public RegClubForm.OCRControlMethod ocrControlMethod;
		public String ocrPrefix;
		public int ocrLength;
		public boolean autoInvoiceOnRegistration;
		//Path of a logo file to upload; "logo" when one is already stored
		public String logoFilename = "";
		public boolean shouldSendPreminders;
		public boolean includeDueNoticeInPreminder;
		
		public CupInvoiceSettingsTemplate(CupInvoiceSettings cis) {
			cupInvoiceSettings = cis;
			invoiceNrStart = cis.getInvoiceNrStart();
			orgNumber  = cis.getOrgNumber();
			orgName  = cis.getOrgName();
			orgBankgiro  = cis.getOrgBankgiro();
			orgPostgiro  = cis.getOrgPostgiro();
			orgIBAN  = cis.getOrgIBAN();
			orgBIC  = cis.getOrgBIC();
			orgVatRegNumber  = cis.getOrgVatRegNumber();
			orgIsRegisteredForCompanyTax = cis.getOrgIsRegisteredForCompanyTax();
			dueNotice = cis.getDueNotice();
			dueNoticeRegistration = cis.getDueNoticeRegistration();
			dueNoticeOther = cis.getDueNoticeOther();
			dueNoticeDownPayment = cis.getDueNoticeDownPayment();
			ocrControlMethod = cis.getOcrControlMethod();
			ocrPrefix = cis.getOcrPrefix();
			ocrLength = cis.getOcrLength();
			autoInvoiceOnRegistration = cis.shouldAutoInvoiceOnRegistration();
			useOCR = cis.shouldUseOCR();
			// A logo id of zero or less leaves the field empty, meaning no logo is stored.
			if (cis.getLogoId() > 0)
				logoFilename = "logo";
			includeDueNoticeInPreminder = cis.includeDueNoticeInPreminder();
			shouldSendPreminders = cis.shouldSendPreminders();
		}
		
		public CupInvoiceSettingsTemplate() {}
 		
		@Override
		public String toString() {
			return "";
		}
	}

	public CupInvoiceSettingsModel(SuperModel superModel) {
		super(superModel, CupInvoiceSettingsTemplate.class);
		supermodel = superModel;
	}

	@Override
	public void manifest(CupInvoiceSettingsTemplate template, CupInvoiceSettingsTemplate original, ObjectProgressListener pl) {
		// Each setting is compared on its own, so an edit to one field writes only that field to
		// the record.
		if (isChanged(template, "invoiceNrStart")) {
			template.cupInvoiceSettings.setInvoiceNrStart(template.invoiceNrStart);
		}
		if (isChanged(template, "orgNumber")) {
			template.cupInvoiceSettings.setOrgNumber(template.orgNumber);
		}
		if (isChanged(template, "orgName")) {
			template.cupInvoiceSettings.setOrgName(template.orgName);
		}
		if (isChanged(template, "orgBankgiro")) {
			template.cupInvoiceSettings.setOrgBankgiro(template.orgBankgiro);
		}
		if (isChanged(template, "orgPostgiro")) {
			template.cupInvoiceSettings.setOrgPostgiro(template.orgPostgiro);
		}
		if (isChanged(template, "orgIBAN")) {
			template.cupInvoiceSettings.setOrgIBAN(template.orgIBAN);
		}
		if (isChanged(template, "orgBIC")) {
			template.cupInvoiceSettings.setOrgBIC(template.orgBIC);
		}
		if (isChanged(template, "orgVatRegNumber")) {
			template.cupInvoiceSettings.setOrgVatRegNumber(template.orgVatRegNumber);
		}
		if (isChanged(template, "orgIsRegisteredForCompanyTax")) {
			template.cupInvoiceSettings.setOrgIsRegisteredForCompanyTax(template.orgIsRegisteredForCompanyTax);
		}
		if (isChanged(template, "dueNotice")) {
			template.cupInvoiceSettings.setDueNotice(template.dueNotice);
		}
		if (isChanged(template, "dueNoticeRegistration")) {
			template.cupInvoiceSettings.setDueNoticeRegistration(template.dueNoticeRegistration);
		}
		if (isChanged(template, "dueNoticeOther")) {
			template.cupInvoiceSettings.setDueNoticeOther(template.dueNoticeOther);
		}
		if (isChanged(template, "dueNoticeDownPayment")) {
			template.cupInvoiceSettings.setDueNoticeDownPayment(template.dueNoticeDownPayment);
		}
		if (isChanged(template, "useOCR")) {
			template.cupInvoiceSettings.setUseOCR(template.useOCR);
		}
		if (isChanged(template, "ocrControlMethod")) {
			template.cupInvoiceSettings.setOcrControlMethod(template.ocrControlMethod);
		}
		if (isChanged(template, "ocrPrefix")) {
			template.cupInvoiceSettings.setOcrPrefix(template.ocrPrefix);
		}
		if (isChanged(template, "ocrLength")) {
			template.cupInvoiceSettings.setOcrLength(template.ocrLength);
		}
		if (isChanged(template, "autoInvoiceOnRegistration")) {
			template.cupInvoiceSettings.setAutoInvoiceOnRegistration(template.autoInvoiceOnRegistration);
		}
		if (isChanged(template, "shouldSendPreminders")) {
			template.cupInvoiceSettings.setShouldSendPreminders(template.shouldSendPreminders);
		}
		if (isChanged(template, "includeDueNoticeInPreminder")) {
			template.cupInvoiceSettings.setIncludeDueNoticeInPreminder(template.includeDueNoticeInPreminder);
		}
		
		if (isChanged(template, "logoFilename")) {
			File file = new File(template.logoFilename);
			// A path that cannot be read, such as the "logo" marker when no file of that name
			// exists, is skipped silently and the stored logo is kept.
			if (file.canRead()) {
				try {
					FileInputStream fis = new FileInputStream(file);	
					FileNameMap fileNameMap = URLConnection.getFileNameMap();
					// The type is guessed from the file name's extension by the JDK's file name
					// map, which returns null for unknown extensions.
					String mimeType = fileNameMap.getContentTypeFor(file.getName());					
					RenderedInvoiceLogo logo = RenderedInvoiceLogoImpl.construct(supermodel.getCup().getId(), fis, mimeType);
					template.cupInvoiceSettings.setLogo(logo);
				} catch (IOException e) {
					Logga.Crash(e);
				}
			} 
		}
	}

	
	@Override
	public void register(SuperModel supermodel) {
	}

	@Override
	public void build(SuperModel supermodel) {
		// Exactly one template is built, wrapping the cup's settings record.
		add(new CupInvoiceSettingsTemplate(CupInvoiceSettingsImpl.byCup(supermodel.getCup())));
	}
}
