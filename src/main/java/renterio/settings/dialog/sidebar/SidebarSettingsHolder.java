package renterio.settings.dialog.sidebar;

import common.translation.Translatable;
import common.translation.TranslationContext;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collection;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.settings.ITemplate;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.util.GUI;

/**
 * A sidebar shows a message about changed settings, with a title, a type and a link to the related
 * settings page.
 */
public interface SidebarSettingsHolder {

	/** Creates the UI in any way you like! */
	public Control buildUI(SuperModel supermodel, ColumnGrid columnGrid);
	
	/** Updates the UI when the models have changed */
	public void updateUI(SidebarShell.AsyncLayout asyncLayout);
	
	/** Sets the manager */
	public void setManager(SidebarManager manager);
	
	/** Returns the navigation link for the settings holder */
	public String getNavigationLink();

	/** Returns the title of the sidebar */
	public String getTitle();
	
	/** Returns the message displayed to the user */
	public String getMessage();

	/** Returns the sidebar type */
	public SidebarTypes getType();
	
	/**
	 * Each type pairs a highlight colour with an icon path. Information and question share the
	 * same blue.
	 */
	public static enum SidebarTypes {
		information(GUI.RGB_BLUE, "images/silk/information.png"),
		question(GUI.RGB_BLUE, "images/silk/help.png"),
		warning(GUI.RGB_YELLOW, "images/silk/warning.png"),
		error(GUI.RGB_RED, "images/silk/delete.png"),
		;
		
		SidebarTypes(RGB color, String image) {
			this.color = color;
			this.image = image;
		}
		
		private RGB color;
		public Color getColor() {
			return GUI.SWTColor(color);
		}
		
		private String image;
		public String getImage() {
			return image;
		}
	}
	
	/**
	 * Runtime retention is needed so the sidebar annotations can be read by reflection.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface SidebarType {
		SidebarTypes value();
	}
	
	/**
	 * The title is marked for translation, with this as its context.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@TranslationContext("Sidebar-titel i inställningar")
	public @interface SidebarTitle {
		@Translatable String value();
	}
	
	/** Returns the templates which are related to this sidebar manager */
	public Collection<? extends ITemplate> getTemplates();

	/**
	 * Names the settings holder class that the sidebar's navigation link opens.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface SidebarLink {
		public Class<? extends SettingsHolder<?>> value();
	}
	
}
