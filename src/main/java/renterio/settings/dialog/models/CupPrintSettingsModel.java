/*
 * Lets a settings dialog pick the background and corner images for cup printing. build wraps the
 * cup's CupPrintSettings in one template, and manifest reads each changed filename as a local file
 * path. readFileToDataUrl turns that file into a base64 data URL, which is stored on the settings.
 */
package renterio.settings.dialog.models;

import common.T;
import common.Util;
import common.log.Logga;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.FileNameMap;
import java.net.URLConnection;

import modules.cup.iface.CupPrintSettings;
import modules.cup.impl.CupPrintSettingsImpl;

import org.postgresql.util.Base64;

import renterio.dialog.MessageDialog;
import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class CupPrintSettingsModel
		extends ObjectTemplateModel<CupPrintSettingsModel.CupPrintSettingsTemplate> {
	
	/**
	 * Represents the cup print options of interest in this dialog.
	 */
	public static class CupPrintSettingsTemplate extends ObjectTemplate {
		public CupPrintSettings cupPrintSettings;
		
		/**
		 * Each field holds either a placeholder or a file path typed or picked in the dialog. Only
		 * a changed value is read as a file.
		 */
		public String backgroundImageFilename = "";
		public String cornerImageFilename = "";
		
		public CupPrintSettingsTemplate() {
			// Empty by design
		}
		
		public CupPrintSettingsTemplate(CupPrintSettings cps) {
			this.cupPrintSettings = cps;

			// When an image already exists, a fixed placeholder text is shown instead of a path,
			// so an untouched field does not count as changed.
			if (cps.hasBackgroundImage())
				this.backgroundImageFilename = "Vald sedan tidigare.";
			
			if (cps.hasCornerImage())
				this.cornerImageFilename = "Vald sedan tidigare.";
		}
		
		@Override
		public String toString() {
			// An empty string is returned, so this template shows no label of its own.
			return "";
		}
	}
	
	private SuperModel supermodel;
	
	public CupPrintSettingsModel(SuperModel superModel) {
		super(superModel, CupPrintSettingsTemplate.class);
		this.supermodel = superModel;
	}

	@Override
	public void manifest(CupPrintSettingsTemplate template,
			CupPrintSettingsTemplate original, ObjectProgressListener pl) {
		
		if (isChanged(template, "backgroundImageFilename")) {
			File file = new File(template.backgroundImageFilename);
			
			// A failed read is logged and reported in a message dialog. The previous image stays,
			// and the corner image is still processed.
			try {
				template.cupPrintSettings.setBackgroundImage(readFileToDataUrl(file));
			} catch (IOException e) {
				Logga.Crash(e);
				MessageDialog.openMessage(T.T("Fel när bild sparades"), e.getMessage());
			}
		}
		
		if (isChanged(template, "cornerImageFilename")) {
			File file = new File(template.cornerImageFilename);
			
			try {
				template.cupPrintSettings.setCornerImage(readFileToDataUrl(file));
			} catch (IOException e) {
				Logga.Crash(e);
				MessageDialog.openMessage(T.T("Fel när bild sparades"), e.getMessage());
			}
		}
	}
	
	private static String readFileToDataUrl(File file) throws IOException {
		FileNameMap fileNameMap = URLConnection.getFileNameMap();
	    // The MIME type is guessed from the file name by the JDK map. For example, logo.png
	    // becomes "data:image/png;base64,..."; an unknown extension gives null, which format
	    // writes as the text null.
	    String mimeType = fileNameMap.getContentTypeFor(file.getName());
	    
	    FileInputStream fis = new FileInputStream(file);
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    
	    Util.copyStream(fis, baos);
	    
	    byte[] buffer = baos.toByteArray();
	    
	    String base64content = Base64.encodeBytes(buffer);
	    return String.format("data:%s;base64,%s", mimeType, base64content);
	}

	@Override
	public void build(SuperModel supermodel) {
		add(new CupPrintSettingsTemplate(CupPrintSettingsImpl.byCup(supermodel.getCup())));
	}
	
	@Override
	public void register(SuperModel supermodel) {
	}
}
