/*
 * Maps form-part and form-task enum values from LeagueForm, StandardForm and LocalRefereeForm to
 * the settings-panel class that edits them and to a translated display label.
 * createSidebarSettings and createPageSettings both create the class picked by getSettings inside
 * a given container, then set the form part and form before calling init. The sidebar variant also
 * places a tip box above a vertically scrolling grid and fills it from the settings' short
 * description. getLabel supplies tile captions, and paint is called from FormTaskComponent's body
 * drawing but draws nothing for any value.
 */
package renterio.regman.form;

import common.T;

import modules.regman.iface.LeagueForm;
import modules.regman.iface.LocalRefereeForm;
import modules.regman.iface.StandardForm;

import org.eclipse.draw2d.Graphics;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Listener;

import renterio.ColumnGrid;
import renterio.Group;
import renterio.ScrolledComposite;
import renterio.regman.form.settings.CategorySettings;
import renterio.regman.form.settings.ClubInfoPartSettings;
import renterio.regman.form.settings.ContactInfoPartSettings;
import renterio.regman.form.settings.EmptySetting;
import renterio.regman.form.settings.FormPartSettings;
import renterio.regman.form.settings.InfoSettings;
import renterio.regman.form.settings.LodgingSettings;
import renterio.regman.form.settings.PlayerSettings;
import renterio.regman.form.settings.RankPartSettings;
import renterio.regman.form.settings.RefereeContactInfoPartSettings;
import renterio.regman.form.settings.RefereeContractPartSettings;
import renterio.regman.form.settings.RefereeMiscPartSettings;
import renterio.regman.form.settings.RefereeTimePartSettings;
import renterio.regman.form.settings.TeamleaderSettings;
import renterio.regman.form.settings.TimeSettings;
import renterio.regman.form.settings.economy.EconomySettings;
import renterio.regman.manager.SWTFormWrapper;
import renterio.wizard.TipControl;

public class FormPartSettingsFactory {
	public static void createSidebarSettings(ColumnGrid body, Enum formPart, SWTFormWrapper form, Listener listener){
		
		// The tip is created before the scrolled area, so it sits above the settings.
		TipControl tip = body.createControl(TipControl.class, SWT.BORDER, false);
		
		ScrolledComposite sc = body.createControl(ScrolledComposite.class, SWT.V_SCROLL, true);
		ColumnGrid grid = new ColumnGrid(sc, 0);
		// The grid must be set as the scrolled composite's content for the scroll bar to track it.
		sc.setContent(grid);
	
		// getSettings always returns a class, so an unknown form part still yields an (empty)
		// settings panel.
		FormPartSettings fps = grid.createControl(getSettings(formPart), 0, false);
		
		fps.setFormPart(formPart);
		fps.setForm(form);
		fps.setListener(listener);
		// init runs only after the form part, form and listener are set, so all three are in place
		// when it runs.
		fps.init();
		
		// The tip text is read after init has run.
		tip.setText(fps.getShortDescription());
		
		// The new grid is laid out first, then the body's parent, so the added controls receive
		// sizes.
		grid.layout();
		body.getParent().layout();
	}
	
	/**
	 * Page variant: builds the settings as the group's body, sets no listener and returns the
	 * instance to the caller.
	 */
	public static FormPartSettings createPageSettings(Group body, Enum formPart, SWTFormWrapper form){
		FormPartSettings fps = body.createBody(getSettings(formPart), 0);
		
		fps.setFormPart(formPart);
		fps.setForm(form);
		fps.init();
		return fps;
	}
	
	/**
	 * Checks by identity, in order, and the first match wins. Values from different forms can
	 * share one class; for example, the PlayerTask of both League and Standard forms maps to
	 * PlayerSettings. Anything unmatched, including null, yields EmptySetting.
	 */
	private static Class<? extends FormPartSettings> getSettings(Enum formPart){
		if(formPart == LeagueForm.FormParts.TimePart|| formPart == LeagueForm.FormTasks.TimeTask ){return TimeSettings.class;}
		
		if(formPart == LeagueForm.FormTasks.PlayerTask|| formPart == StandardForm.FormTasks.PlayerTask){return PlayerSettings.class;}
		if(formPart == StandardForm.FormTasks.TeamleaderTask){return TeamleaderSettings.class;}
		if(formPart == StandardForm.FormParts.ClubInfoPart){return ClubInfoPartSettings.class;}
		if(formPart == LeagueForm.FormParts.ContactInfoPart){return ContactInfoPartSettings.class;}
		if(formPart == LeagueForm.FormParts.RankPart){return RankPartSettings.class;}
		if(formPart == StandardForm.FormTasks.LodgingTask){return LodgingSettings.class;}
		
		// Team-related parts of the standard and league forms share CategorySettings.
		if(formPart == StandardForm.FormParts.CategoryPart || formPart == StandardForm.FormTasks.TeamTask|| formPart == LeagueForm.FormParts.TeamInfoPart){return CategorySettings.class;}
		if(formPart == StandardForm.FormTasks.EconomyTask || formPart == LeagueForm.FormTasks.EconomyTask){return EconomySettings.class;}
		
		if(formPart == LocalRefereeForm.RefereeFormParts.RefereeMiscPart || formPart == LocalRefereeForm.RefereeFormTasks.RefereeMiscTask){return RefereeMiscPartSettings.class;}
		if(formPart == LocalRefereeForm.RefereeFormParts.RefereeContractPart){return RefereeContractPartSettings.class;}
		// The information part of all three forms maps to InfoSettings.
		if(formPart == LocalRefereeForm.RefereeFormParts.InformationPart|| formPart == StandardForm.FormParts.InformationPart|| formPart == LeagueForm.FormParts.InformationPart){return InfoSettings.class;}
		if(formPart == LocalRefereeForm.RefereeFormParts.RefereeTimePart|| formPart == LocalRefereeForm.RefereeFormTasks.RefereeTimeTask){return RefereeTimePartSettings.class;}
		if(formPart == LocalRefereeForm.RefereeFormParts.RefereeContactInfoPart){return RefereeContactInfoPartSettings.class;}
		
		return EmptySetting.class;
	}
	
	/**
	 * Each matched value returns its literal passed through T.T; several values from different
	 * forms share one caption, such as the four time parts and tasks. A null part falls through to
	 * part.name() and throws NullPointerException.
	 */
	public static String getLabel(Enum part){
		if(part == LeagueForm.FormParts.ContactInfoPart){return T.T("Kontakt");}
		if(part == LeagueForm.FormParts.RankPart){return T.T("Ranking");}
		if(part == LeagueForm.FormParts.TeamInfoPart){return T.T("Lag");}
		if(part == LeagueForm.FormParts.TimePart){return T.T("Tider");}
		
		if(part == StandardForm.FormParts.CategoryPart){return T.T("Klasser");}
		if(part == StandardForm.FormParts.ClubInfoPart){return T.T("Klubbinformation");}
		if(part == StandardForm.FormParts.ShirtColorPart){return T.T("Tröjfärg");}
		
		if(part == LeagueForm.FormTasks.EconomyTask){return T.T("Ekonomi");}
		if(part == LeagueForm.FormTasks.MessageTask){return T.T("Meddelanden");}
		if(part == LeagueForm.FormTasks.PlayerTask){return T.T("Spelare");}
		if(part == LeagueForm.FormTasks.TimeTask){return T.T("Tider");}
		
		if(part == StandardForm.FormTasks.EconomyTask){return T.T("Ekonomi");}
		if(part == StandardForm.FormTasks.LodgingTask){return T.T("Boende");}
		if(part == StandardForm.FormTasks.MessageTask){return T.T("Meddelanden");}
		if(part == StandardForm.FormTasks.PlayerTask){return T.T("Spelare");}
		if(part == StandardForm.FormTasks.ShoppingTask){return T.T("T-shirts");}
		if(part == StandardForm.FormTasks.TeamleaderTask){return T.T("Ledare");}
		if(part == StandardForm.FormTasks.ArrivalTask){return T.T("Ankomstinfo");}
		if(part == StandardForm.FormTasks.TeamTask){return T.T("Klasser");}
		if(part == StandardForm.FormTasks.LodgingInfoTask){return T.T("Boendeinformation");}
		
		if(part == LocalRefereeForm.RefereeFormParts.RefereeContactInfoPart){return T.T("Kontaktinfo");}
		if(part == LocalRefereeForm.RefereeFormParts.RefereeMiscPart){return T.T("T-shirt, etc");}
		if(part == LocalRefereeForm.RefereeFormParts.RefereeContractPart){return T.T("Avtal");}
		if(part == LocalRefereeForm.RefereeFormParts.RefereePartnerPart){return T.T("Domarpartner");}
		if(part == LocalRefereeForm.RefereeFormParts.RefereeTimePart){return T.T("Tider");}
		
		if(part == LocalRefereeForm.RefereeFormTasks.RefereeMiscTask){return T.T("T-shirts etc");}
		if(part == LocalRefereeForm.RefereeFormTasks.RefereePartnerTask){return T.T("Domarpartner");}
		if(part == LocalRefereeForm.RefereeFormTasks.RefereeTimeTask){return T.T("Tider");}
		if(part == LocalRefereeForm.RefereeFormTasks.MessageTask){return T.T("Meddelanden");}
		
		// Fallback: a value without a branch is shown by its constant name exactly as written.
		return part.name();
	}

	/**
	 * Only LeagueForm.FormTasks.TimeTask has a branch, and that branch is empty, so nothing is
	 * drawn for any part.
	 */
	public static void paint(SWTFormWrapper form, Enum part, Graphics g){
		if(part == LeagueForm.FormTasks.TimeTask){
		}
	}
}
