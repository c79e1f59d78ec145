/*
 * Frames one settings section of the dialog as a Group whose header and behaviour come from
 * annotations on the concrete class. buildUI reads the help, collapsable, title and orderable
 * annotations and fills the header with a label and optional help links. It then creates an
 * InputGridWithHelp and passes it to the subclass's doBuildUI, which adds the actual inputs. Call
 * buildUI before the other members, because it is the only place body and settings are assigned.
 * registerControl wraps each control in a ControlDecorator, so a caller can chain help(text) to
 * attach a bubble to that control's help link.
 */
package renterio.settings.dialog.holders;

import common.Tuple;
import common.Util;

import java.awt.Desktop;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.ColumnGrid;
import renterio.Group;
import renterio.InputGrid;
import renterio.settings.ITemplate;
import renterio.settings.InputGridWithHelp;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.SettingsHelp;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.models.OrderableRank;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.IModel;
import renterio.settings.object.IObjectSettingListener;
import renterio.swtbling.widgets.notifications.Bubble;
import renterio.swtbling.widgets.notifications.CenteringEdge;
import renterio.swtbling.widgets.notifications.VerticalLocation;
import renterio.util.GUI;
import renterio.wizard.TipControl;

public abstract class ViewerSettingsHolder<T extends ITemplate> extends SettingsHolderImpl<T> {

	/**
	 * Outer group created by buildUI. getControl returns it, and setVisible, layoutParent and
	 * collapsing act on it.
	 */
	private Group body;
	/**
	 * Grid handed to doBuildUI. Its child count decides whether body may be shown, and it backs
	 * the create helpers and every ControlDecorator.
	 */
	private InputGridWithHelp settings;
	
	public ViewerSettingsHolder(SuperModel supermodel, IModel<T> model) {
		super(supermodel, model);
	}

	@Override
	public void buildUI(final SuperModel supermodel, ColumnGrid parent) {
		final SettingsHelp helpAnnotation = getClass().getAnnotation(SettingsHelp.class);
		SettingsHolder.Collapsable collapsableAnnotation = getClass().getAnnotation(SettingsHolder.Collapsable.class);
		int style = SWT.LEFT_TO_RIGHT;
		// A Collapsable annotation ORs 0x10 into the group style; the same annotation later picks
		// the initial expanded state.
		if(collapsableAnnotation!=null) style|=0x10;
		body = parent.createControl(Group.class, style,false);
		body.setHeaderLabelWidth(400);
		
		
		body.setLayoutAncestor(parent.getParent());
		
		// The header CLabel is created first, so any help and manual links are laid out after it.
		body.createHeaderControl(CLabel.class, 0, true);
		if(helpAnnotation!=null) {
			Hyperlink help = body.createHeaderControl(Hyperlink.class, 0,false);
			help.setText(common.T.T("Vad är detta?"));
			help.setForeground(GUI.SWTColor(new RGB(180,180,180)));
			help.setCursor(GUI.getCursor(4));
				// Help bubble text is the bold title line, added only when the title is non-empty,
				// followed by the short help. For example, title "X" and short help "Y" give
				// "'''X'''\nY" after each part goes through T_pure.
				String text = "";
				if(!helpAnnotation.title().isEmpty()) text += "'''" + common.T.T_pure(helpAnnotation.title())+"'''\n";
				text += common.T.T_pure(helpAnnotation.shortHelp());
				Bubble.createBubble(help, text).setPositionRelativeParent(true).setVerticalLocation(VerticalLocation.ABOVE).setCenteringEdge(CenteringEdge.CENTER).setFontHeight(12);
				// The separator and manual link are added only when the annotation has a url. A
				// click opens it through java.awt.Desktop, and an IOException is only printed.
				if(!helpAnnotation.url().isEmpty()) {
					
					CLabel separator = body.createHeaderControl(CLabel.class, 0,false);
					separator.setText("|");
					((GridData)separator.getLayoutData()).verticalIndent=-2;
					GUI.setGray(separator);
					
					Hyperlink manual = body.createHeaderControl(Hyperlink.class, 0,false);
					manual.setText(common.T.T("Läs mer i manualen..."));
					GUI.makeLinky(manual);
					manual.addMouseListener(new MouseAdapter() {
						@Override
						public void mouseUp(MouseEvent e) {
							try {
								Desktop.getDesktop().browse(URI.create(helpAnnotation.url()));
							} catch (IOException ex) {
								ex.printStackTrace();
							}
						}
					});
				}
		}
		SettingsTitle title = getClass().getAnnotation(SettingsTitle.class);
		// Doubles every ampersand in the title, so "A & B" is passed on as "A && B".
		body.setText(common.T.T_pure(title.value()).replace("&", "&&"));
		
		ColumnGrid g = body.createBody(ColumnGrid.class, 0);
		g.removeMargins();
		
		// Without permission a lock tip is placed above the grid, but the settings controls are
		// still built below it.
		if(!hasPermission()) {
		
			TipControl tip = g.createControl(TipControl.class, SWT.BORDER, false);
			tip.setTitle(common.T.T("Låsta inställningar"));
			tip.setText(common.T.T("Du har tyvärr inte de rättigheter som behövs för att ändra inställningarna har nedanför. Kontakta den turneringsansvariga för att få hjälp med att ändra det du vill få ändrat."));
		}
		
		settings = g.createControl(InputGridWithHelp.class, 0, false);
		this.doBuildUI(supermodel, settings);
		// A subclass whose doBuildUI adds nothing (for example the empty parent holders) leaves
		// the whole group hidden.
		if(settings.getChildren().length==0)
			body.setVisible(false);
		
		
		// Orderable holders register every template field marked with a rank
		if(this.getClass().getAnnotation(SettingsHolder.Orderable.class)!=null) {
			// getFields returns public fields only, including inherited ones. Each one carrying
			// OrderableRank has its name passed to registerFieldName.
			Field [] fields = getModel().getTemplateClass().getFields();
			for (Field f : fields) {
				f.setAccessible(true);
				if(f.getAnnotation(OrderableRank.class)!=null) {
					registerFieldName(f.getName());
				}
			}    		
		}
		
		if(collapsableAnnotation!=null) {
			// collapsedByDefault true means the group starts collapsed.
			body.setExpanded(!collapsableAnnotation.collapsedByDefault());
		}
		
	}
	
	@Override
	public void setVisible(boolean visible) {
		// Acts only when the visibility actually changes. Redraw is suspended while parent and
		// grandparent are relaid out, and a request for true still hides the group if the grid has
		// no children.
		if(body!=null && body.isVisible()!=visible) {
			body.getParent().setRedraw(false);
			body.setVisible(settings.getChildren().length>0 && visible);
			body.getParent().layout();
			body.getParent().getParent().layout();
			body.getParent().setRedraw(true);
		}
		
	}
	
	/**
	 * Relayouts only the direct parent, with redraw suspended during the layout.
	 */
	public void layoutParent() {
		body.getParent().setRedraw(false);
		body.getParent().layout();
		body.getParent().setRedraw(true);
	}
	
	/**
	 * Pairs a registered control with the settings grid, so help text can be attached after
	 * registration; registerControl returns it.
	 */
	public static class ControlDecorator {
		private Control control;
		private InputGridWithHelp inputGrid;
		public ControlDecorator(Control control, InputGridWithHelp settings) {
			this.control = control;
			inputGrid = settings;
		}
		/**
		 * If the grid has no help link for the control, nothing happens and this is returned.
		 * Otherwise the link is shown and the help gets a bold title prefix, chosen by
		 * Util.coalesceString from the grid label and the control text, with every colon removed.
		 * For example, title "Stad:" and help "Z" give "'''Stad'''\nZ".
		 */
		public ControlDecorator help(String help) {
			Hyperlink link = inputGrid.getHelpButtonForControl(control);
			if(link!=null) {
				link.setVisible(true);
				String title = Util.coalesceString(inputGrid.getLabel(control), GUI.getText(control));
				if(!Util.isNullOrEmpty(title)) {
					help = "'''" + title.replaceAll(":", "") + "'''\n" + help;
					
				}
				try {
					Bubble.createBubble(link, help).setPositionRelativeParent(true).setVerticalLocation(VerticalLocation.CENTER).setCenteringEdge(CenteringEdge.LEFT).setFontHeight(12);
				} catch (RuntimeException e) {
					// Prints the failing text before rethrowing, so the bubble error can be traced
					// to its input.
					System.err.println("Got exception on text: " + help);
					throw e;
				}
			}
			return this;
		}
	}

	/**
	 * Registers the control through the superclass, then returns a decorator bound to settings.
	 * Call it from doBuildUI or later, once settings exists.
	 */
	@Override
	public <V, C extends Control> ControlDecorator registerControl(String key,
			C control, int eventType,
			IObjectSettingListener<? super T, V, C> iosl) {
		super.registerControl(key, control, eventType, iosl);
		return new ControlDecorator(control, settings);
	}
	
	/**
	 * Receives the settings grid created in buildUI; subclasses add their inputs and registrations
	 * here.
	 */
	protected abstract void doBuildUI(SuperModel supermodel, InputGrid inputGrid);
	
	public Control getControl() {
		return body;
	}
	
	/**
	 * This and the following helpers delegate to settings, so they work only after buildUI has
	 * run.
	 */
	public <T extends Control> T createInputControl(String title, Class<T> type, int style) {
		return settings.createInputControl(title, type, style);
	}
	
	public void setRightalignedLabel(Control control) {
		settings.setRightalignedLabel(control);
	}
	
	public <T extends Control> Tuple<T,Button> createButtonInputControl(String title, Class<T> type, int style) {
		return settings.createButtonInputControl(title, type, style);
	}
	
	public <T extends Viewer> T createInputViewer(String title, Class<T> type, int style) {
		return settings.createInputViewer(title, type, style);
	}
	
	public <T extends Viewer> Tuple<T,Button> createBInputViewer(String title, Class<T> type, int style) {
		return settings.createBInputViewer(title, type, style);
	}
}
