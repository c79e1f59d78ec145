/*
 * Shows one language text area in an expandable group. In init, it loads the form's general
 * information text into the area through a description wrapper.
 */
package renterio.regman.form.settings;

import common.T;

import modules.common.impl.EntityDescriptionWrapper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import renterio.ColumnGrid;
import renterio.ExpandableGroup;
import renterio.LangTextArea;

public class InfoSettings extends FormPartSettings {

	/**
	 * Created in the constructor and filled only in init.
	 */
	private LangTextArea info;

    public InfoSettings(Composite parent, int style){
        super(parent,style);

        ExpandableGroup group = createControl(ExpandableGroup.class, SWT.NONE, false);
        group.setText(T.T("Information"));
        ColumnGrid cg = group.createBody(ColumnGrid.class, SWT.NONE);
        info = cg.createControl(LangTextArea.class, SWT.NONE, true, 200);
    }

    @Override
    public String getLongDescription(){
        return T.T("En extra beskrivning");
    }

    @Override
    public String getShortDescription(){
        return T.T("Extra beskrivning ");
    }
    
    @Override
    public void init(){
        // form must have been set through setForm before init, or this throws
        // NullPointerException.
        EntityDescriptionWrapper edw = new EntityDescriptionWrapper(form.getForm());
        info.setText(edw.getText(EntityDescriptionWrapper.EntityDescriptionContext.GeneralInfo));
    }
}
