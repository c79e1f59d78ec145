/*
 * SWT canvas that hosts a draw2d panel laid out as two equal columns with 24-px spacing, holding
 * one FormTaskComponent per element from the content provider. setContentProvider and setInput
 * must be called before refresh, which rebuilds every tile, attaches the registered selection
 * listeners and lets the subclass's addDragSourceListener hook each tile. partMap links elements
 * to tiles and backs selection, enabling and lookup.
 */
package renterio.regman.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

import renterio.awt.CustomComponent;
import renterio.awt.Draw2DDNDSupport;
import renterio.awt.SelectionListener;
import renterio.providers.label.StandardLabelProvider;
import renterio.util.GUI;

public abstract class FormTaskComposite extends Canvas {

	private List<SelectionListener> listeners;
	private Figure panel;
	private StandardLabelProvider labelProvider;
	private IStructuredContentProvider contentProvider;
	private Object input;
	
	/**
	 * Keys are the content provider's elements; HashMap order decides which selected tile
	 * getSelection reports first.
	 */
	private Map<Object, FormTaskComponent> partMap = new HashMap<Object, FormTaskComponent>();
	public Draw2DDNDSupport dnd;
	
	public FormTaskComposite(Composite parent, int style) {
		super(parent, style | SWT.DOUBLE_BUFFERED);
		listeners = new ArrayList<SelectionListener>();
		
		panel = new Figure();
		dnd = new Draw2DDNDSupport(this, panel);
		LightweightSystem lws = new LightweightSystem(this);
		lws.setContents(panel);
		
		panel.setBackgroundColor(GUI.SWTColor(GUI.RGB_WHITE));
		
		GridLayout layout = new GridLayout(2, true);
		layout.horizontalSpacing = 24;
		layout.verticalSpacing = 24;
		panel.setLayoutManager(layout);
		
		
		// Default provider until setLabelProvider replaces it: text is the element's string form,
		// background a fixed RGB(100, 200, 200).
		labelProvider = new StandardLabelProvider() {
			@Override
			public String getText(Object element) {
				return element+"";
			}
			@Override
			public Color getBackground(Object element) {
				return GUI.SWTColor(new RGB(100, 200, 200));
			}
		};
	}

	public void setContentProvider(IStructuredContentProvider provider) {
		this.contentProvider = provider;
	}
	
	public void setLabelProvider(StandardLabelProvider provider){
		this.labelProvider = provider;
	}
	
	public void setInput(Object input) {
		this.input = input;
	}
	
	public void refresh(){
		Object[] content = contentProvider.getElements(input);
		//remove all the old ones
		for(Object element : new ArrayList<Object>(partMap.keySet())){
			panel.remove(partMap.get(element));
			partMap.remove(element);
		}
		
		// With no content, the repaint clears the removed tiles and layout is skipped.
		if(content.length == 0){
			panel.repaint();
			return;
		}
		for(Object element : content){
			// Each element is cast to Enum, so a non-enum element throws ClassCastException; tiles
			// get no form.
			FormTaskComponent ftc = new FormTaskComponent((Enum)element,null);
			panel.add(ftc);
			
			partMap.put(element, ftc);
			
			// Only listeners registered before this refresh are attached; later ones reach tiles
			// on the next refresh.
			for(SelectionListener listener: listeners){
				ftc.addSelectionListener(listener);
			}
			addDragSourceListener(ftc);
		}
		
		// Layout runs before repaint so the new tiles are drawn at their grid positions.
		panel.getLayoutManager().layout(panel);
		
		panel.repaint();
	}

	/**
	 * A known element is selected without deselecting the others; an unknown one, including null,
	 * deselects every CustomComponent in the panel.
	 */
	public synchronized void setSelection(Object selection) {		
		if(partMap.containsKey(selection)){
			partMap.get(selection).select(true);
		}else {
			for(IFigure component : (List<IFigure>) panel.getChildren()){
				if(component instanceof CustomComponent){
					CustomComponent c = (CustomComponent) component;
					c.select(false);
				}
			}
		}
	}
	
	public void setEnabled(Object element, boolean enabled) {
		if(partMap.containsKey(element)){
			partMap.get(element).setEnabled(enabled);
		}	
	}
	

	/**
	 * Returns the first selected element in map order, or null if none is selected.
	 */
	public Object getSelection() {
		for(Object o : partMap.keySet()){
			if(partMap.get(o).isSelected()){
				return o;
			}
		}
		return null;
	}

	public void addSelectionListener(SelectionListener sl) {
		listeners.add(sl);	
	}
	public abstract void addDragSourceListener(FormTaskComponent component);

	
	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		return super.computeSize(wHint, hHint, changed);
	}
	
	/**
	 * Disables every tile; setEnabled re-enables one element at a time.
	 */
	public void disableAll(){
		for(CustomComponent cc: partMap.values()){
			cc.setEnabled(false);
		}
	}
}
