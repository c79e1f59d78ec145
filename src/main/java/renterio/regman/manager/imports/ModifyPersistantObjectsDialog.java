/*
 * Dialog that lists the value mappings saved from earlier imports and lets the user untick the
 * ones to drop. Callers register each kind of mapping with addObjectType, giving the entity
 * holding it and its settings column. hasPersistantObjects and createDialogArea both fetch the
 * maps for those kinds from the XLSParser. Each kind becomes a checkbox combo whose entries start
 * checked. Toggling a box edits the fetched map directly, adding or removing that key.
 */
package renterio.regman.manager.imports;

import common.EntityWrapper;
import common.T;
import common.context.Context;
import common.imports.ParserListener;
import common.imports.XLSParser;
import common.name.Nameable;
import common.sort.Weight;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.common.iface.Entity;
import modules.common.impl.EntityDescriptionWrapper;
import modules.referee.iface.License;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import renterio.CheckboxCombo;
import renterio.InputGrid;
import renterio.async.AsyncSorter;
import renterio.providers.content.CollectionContentProvider;
import renterio.providers.label.AsyncLabelProvider;
import renterio.providers.label.StandardLabelProvider;

public class ModifyPersistantObjectsDialog extends TitleAreaDialog {
	private XLSParser parser;
	private ParserListener listener;
	
	/**
	 * One reviewable kind of mapping: the entity it is stored on, the label shown in the dialog
	 * and the settings column name passed to the parser.
	 */
	private static class PersistantObjectType {
		Entity holder;
		String label;
		String settingsColumn;
		public PersistantObjectType(Entity _holder, String _label, String col) {
			holder = _holder;
			label = _label;
			this.settingsColumn = col;
		}
	}
	
	/**
	 * Registration order is the order in which the combos are laid out.
	 */
	private java.util.List<PersistantObjectType> objectTypes = new ArrayList<PersistantObjectType>();
	
	public ModifyPersistantObjectsDialog(Shell shell, XLSParser parser, ParserListener listener) {
		super(shell);
		this.parser = parser;
		this.listener = listener;
	}
	
	/**
	 * Takes label first, but the constructor expects holder first; the arguments are reordered
	 * here.
	 */
	public void addObjectType(String label, Entity holder, String col) {
		objectTypes.add(new PersistantObjectType(holder,label,col));
	}
	
	
	
	protected Control createDialogArea(Composite parent) {
		// The window icon is read from a file path relative to the working directory.
		Image image = new Image(Display.getDefault(),"cupman.ico");
		getShell().setImage(image);
		
		
		Label empty = new Label(parent,SWT.HORIZONTAL|SWT.SEPARATOR);
		empty.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		GridData data = new GridData( GridData.FILL_HORIZONTAL|GridData.GRAB_VERTICAL|GridData.VERTICAL_ALIGN_CENTER );
		
		InputGrid column = new InputGrid(parent,SWT.NONE);
		column.setLayoutData(data);
		
		
		// One read-only checkbox combo is built for each registered kind.
		for (final PersistantObjectType t : objectTypes) {
			CheckboxCombo combo = column.createInputViewer(t.label, CheckboxCombo.class,SWT.SINGLE|SWT.READ_ONLY);
			combo.setContentProvider(new CollectionContentProvider());
			// Entries are ordered by their mapping key, the imported text.
			combo.setSorter(new AsyncSorter() {
				public Weight getWeight(Object object) {
					@SuppressWarnings("unchecked")
					Map.Entry<String,Serializable> o = (Map.Entry<String,Serializable>) object;
					return new Weight(o.getKey());
				};
			});
			combo.setLabelProvider(new AsyncLabelProvider(combo,new StandardLabelProvider() {
				public String getText(Object object) {
					// Map entries are shown as "key: name". Licences add their localised name and
					// edition, entities and wrappers use their name, and other values use their
					// string form.
					if (object instanceof Map.Entry) {
						@SuppressWarnings("unchecked")
						Map.Entry<String,Serializable> e = (Map.Entry<String, Serializable>) object;
						if (e.getValue() instanceof License) {
							License l = (License) e.getValue();
							return e.getKey() + ": " + EntityDescriptionWrapper.describe(l,EntityDescriptionWrapper.EntityDescriptionContext.RefereeLicenseName).get(Context.getContext().lang()) + " (" + l.getEdition().getNameString() + ")";
						} else if (e.getValue() instanceof Entity) {
							return e.getKey() + ": " + new Nameable((Entity)e.getValue()).getName().get("name");
						} else if (e.getValue() instanceof EntityWrapper) {
							return e.getKey() + ": " + new Nameable((EntityWrapper)e.getValue()).getName().get("name");
						} else
							return e.getKey() + ": " + e.getValue();
					} else {
						// Any non-entry object is taken as a list of strings and shown as its
						// size, such as "3 st".
						@SuppressWarnings("unchecked")
						java.util.List<String> l = (java.util.List<String>) object;
						return "" + l.size() + " st";
					}
				};
			}));
			
			
			// This map is the one the check listener below edits. The viewer is given a separate
			// HashSet of its entries.
			final Map<String, Serializable> objects = parser.getPersistantObjects(listener, t.holder,t.settingsColumn);
			
			Set<Map.Entry<String, Serializable>> entrySet = objects.entrySet();
			
			combo.setInput(new HashSet<Map.Entry<String,Serializable>>(entrySet));
			
			
			// All boxes start checked, matching a map that still holds every entry.
			combo.setAllChecked(true);
			combo.addCheckStateListener(new ICheckStateListener() {
				@SuppressWarnings("unchecked")
				public void checkStateChanged(CheckStateChangedEvent event) {
					// Checking an entry puts its key and value back, and unchecking removes the
					// key. The change happens as soon as the box is toggled, not when OK is
					// pressed.
					Map.Entry<String,Serializable> e = (Map.Entry<String,Serializable>)event.getElement();
					if (event.getChecked()) {
						objects.put(e.getKey(), e.getValue());
					} else {
						objects.remove(e.getKey());
					}
				};
			});
		}
		
		
		empty = new Label(parent,SWT.HORIZONTAL|SWT.SEPARATOR);
		empty.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		getShell().setText(T.T("Behåll tidigare värden"));
		setTitle(T.T("Behåll tidigare värden"));
		setMessage(T.T("Här kan du välja vilka sparade värden som ska behållas. Klicka ur rutorna för att ta bort vissa värden "));
		
		return null;
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		// Neither button adds its own handling; map edits are already made as boxes change.
		createButton(parent, IDialogConstants.OK_ID, "OK", true);
		createButton(parent, IDialogConstants.CANCEL_ID, T.T("Avbryt"), false);
	}
	
	/**
	 * Asks the parser for each kind in registration order and stops at the first non-empty map.
	 * With no kinds registered it returns false.
	 */
	public boolean hasPersistantObjects() {
		for (final PersistantObjectType t : objectTypes) {
			final Map<String, Serializable> objects = parser.getPersistantObjects(listener, t.holder,t.settingsColumn);
			if (!objects.isEmpty()) {
				return true;
			}
		}
		return false;
	}
}
