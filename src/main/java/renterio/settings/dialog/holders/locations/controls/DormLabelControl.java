/*
 * A composite that edits the room labels of one dorm template, using a stack layout with two
 * pages. The first page offers a link to add a first room and one to delete the whole row. The
 * second page shows a read-only summary, a link that adds one more room, and a tooltip editor with
 * one field and one remove link per label. Every label change replaces the working list through
 * setLabels and fires SWT.Modify on this composite; ObjectSettingListener then reads the list and
 * ObjectController writes it to the first template. setModel and setSettingsHolder must be called
 * before the row remove link is used.
 */
package renterio.settings.dialog.holders.locations.controls;

import common.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.ToolTipManager;
import renterio.settings.dialog.holders.locations.DormsSettingsHolder;
import renterio.settings.dialog.models.locations.DormsModel;
import renterio.settings.object.IModel;
import renterio.settings.object.IObjectController;
import renterio.settings.object.ObjectSettingAdapter;
import renterio.util.GUI;

public class DormLabelControl extends Composite {

	public static class ObjectController implements
			IObjectController<DormsModel.DormsModelTemplate, List<String>> {

		@Override
		public <T extends List<String>> T getObjectValue(Collection<? extends DormsModel.DormsModelTemplate> object, String fieldName,
				T defaultValue)
		{
			// The labels are copied, so later edits in the control do not change the template's
			// list until setObjectValue is called.
			return (T) new ArrayList<String>(((DormsModel.DormsModelTemplate) Util.first(object)).labels);
		}

		@Override
		public <T extends List<String>, P extends DormsModel.DormsModelTemplate> Map<P, T> setObjectValue(Collection<? extends P> object, String fieldName,
				T value, T defaultValue)
		{
			((DormsModel.DormsModelTemplate) Util.first(object)).setLabels(value);
			// The result maps the single edited template to its new labels.
			return Collections.singletonMap(Util.first(object), value);
		}

		@Override
		public <T extends List<String>> boolean allowEdit(Collection<? extends DormsModel.DormsModelTemplate> object, String fieldName, T defaultValue)
		{
			// Editing is allowed only when exactly one template is selected, because reads and
			// writes touch only the first one.
			return object.size() == 1;
		}
	}

	public static class ObjectSettingListener extends
			ObjectSettingAdapter<DormsModel.DormsModelTemplate, List<String>, DormLabelControl> {

		@Override
		public void templateChanged(Collection<? extends DormsModel.DormsModelTemplate> object, String fieldName, DormLabelControl control)
		{
			// The first template in the collection drives what the control shows.
			control.updateTemplate(Util.first(object));
		}

		@Override
		public List<String> getValue(DormLabelControl control)
		{
			return control.getLabels();
		}

		@Override
		public <T extends DormsModel.DormsModelTemplate> Map<T, List<String>> updateValue(
				Collection<T> object, String fieldName, DormLabelControl control)
		{
			// The current labels go through the controller, which writes them to the first
			// template.
			return controller.setObjectValue(object, fieldName, control.getLabels(), null);
		}

	}

	private StackLayout layout;
	/**
	 * The working list of labels; setLabels swaps in a fresh copy on each change.
	 */
	private List<String> currentLabels = new ArrayList<String>();
	private Text text;
	private Composite emptyComposite;
	private Composite labelsComposite;
	private Hyperlink addAnotherLink;
	private Composite editComposite;
	private DormsModel.DormsModelTemplate template;
	private IModel<DormsModel.DormsModelTemplate> model;
	private DormsSettingsHolder dormsSettingsHolder;

	public DormLabelControl(Composite parent, int style)
	{
		super(parent, style);

		// Only one of the two pages is visible at a time, and updateTemplate decides which one.
		layout = new StackLayout();
		GUI.removeMargings(layout);
		setLayout(layout);

		emptyComposite = new Composite(this, SWT.NONE);
		labelsComposite = new Composite(this, SWT.NONE);

		emptyComposite.setLayout(GUI.removeMargings(new GridLayout(2, false)));
		labelsComposite.setLayout(GUI.removeMargings(new FormLayout()));

		Hyperlink addLink = new Hyperlink(emptyComposite, SWT.NONE);
		GUI.makeLinky(addLink);
		addLink.setText("Lägg till ett första rum");
		addLink.addListener(SWT.MouseDown, new Listener() {

			@Override
			public void handleEvent(Event event)
			{
				// This appends "R. 1", refreshes the summary and fires SWT.Modify so the binding
				// pulls the new labels.
				currentLabels.add("R. 1");
				setLabels(currentLabels);
				notifyListeners(SWT.Modify, event);
			}
		});
		addLink.addListener(SWT.KeyDown, new Listener() {

			@Override
			public void handleEvent(Event event)
			{
				if (event.keyCode == SWT.CR)
				{
					currentLabels.add("R. 1");
					setLabels(currentLabels);
					notifyListeners(SWT.Modify, event);
					// Focus moves to the add link so that repeated Enter presses keep adding
					// rooms.
					addAnotherLink.setFocus();
				}
			}
		});

		Hyperlink removeLink = new Hyperlink(emptyComposite, SWT.NONE);
		GUI.makeLinky(removeLink);
		GUI.setForeground(removeLink, GUI.SWTColor(GUI.RGB_RED_BLACK));
		removeLink.setText("Ta bort rad");

		GridData data = new GridData(SWT.END, SWT.CENTER, true, false);
		removeLink.setLayoutData(data);

		removeLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e)
			{
				// This deletes the whole template from the model, then re-applies the holder's
				// current selection so the view refreshes.
				model.removeObject(template);
				dormsSettingsHolder.setSelectedTemplates(dormsSettingsHolder
						.getSelectedTemplates());
			}
		});

		text = new Text(labelsComposite, SWT.BORDER);
		// The summary field is read-only, and labels are edited only in the tooltip.
		text.setEditable(false);
		GUI.setBackground(text, GUI.SWTColor(SWT.COLOR_WHITE));
		GUI.setSmall(text);

		FormData fdata = new FormData();
		fdata.left = new FormAttachment(0, 0);
		fdata.top = new FormAttachment(0, 0);
		fdata.right = new FormAttachment(100, 0);

		fdata.height = 18;
		text.setLayoutData(fdata);

		final ToolTipManager ttm = new ToolTipManager(text, 3, 0, true, false);
		ttm.setMaxHeight(10000);
		// The tip content is disposed when it closes, so tipAboutToShow builds a fresh editor
		// composite each time the tip opens.
		ttm.setDisposeOnClose(true);

		ttm.setToolTipListener(new ToolTipManager.ToolTipListener() {

			@Override
			public void tipAboutToShow(ToolTipManager manager)
			{
				editComposite = ttm.createTip(Composite.class, SWT.NONE);
				editComposite.setLayout(GUI.removeSpacing(new GridLayout(2, false)));
				GUI.highlight(editComposite);
				createTip(editComposite, ttm);
			}
		});

		addAnotherLink = new Hyperlink(labelsComposite, SWT.NONE);
		addAnotherLink.setText("Lägg till ett likadant rum");
		// Moving the link above the text in z-order lets it draw over the right end of the summary
		// field.
		addAnotherLink.moveAbove(text);
		GUI.makeLinky(addAnotherLink);
		GUI.setSmall(addAnotherLink);

		fdata = new FormData();
		GUI.setBackground(addAnotherLink, GUI.SWTColor(GUI.RGB_WHITE));
		fdata.top = new FormAttachment(0, 3);
		fdata.right = new FormAttachment(100, -3);
		fdata.bottom = new FormAttachment(100, -2);
		addAnotherLink.setLayoutData(fdata);

		addAnotherLink.addListener(SWT.MouseDown, new Listener() {

			@Override
			public void handleEvent(Event event)
			{
				// The new label is numbered one past the current count, so with 3 labels it adds
				// "R. 4".
				currentLabels.add("R. " + (currentLabels.size() + 1));
				setLabels(currentLabels);
				notifyListeners(SWT.Modify, event);
			}
		});

		addAnotherLink.addListener(SWT.KeyDown, new Listener() {

			@Override
			public void handleEvent(Event event)
			{
				if (event.keyCode == SWT.CR)
				{
					currentLabels.add("R. " + (currentLabels.size() + 1));
					setLabels(currentLabels);
					notifyListeners(SWT.Modify, event);
				}
				else if (event.keyCode == SWT.ARROW_DOWN)
				{
					// The down arrow opens the tooltip editor from the keyboard.
					ttm.showTip();
				}
			}
		});
	}

	public List<String> getLabels()
	{
		return new ArrayList<String>(currentLabels);
	}

	public void setLabels(List<String> labels)
	{
		currentLabels = new ArrayList<String>(labels);
		// With more than one label the text gets a translated prefix carrying the count, for
		// example 3 labels give the prefix followed by "R. 1, R. 2, R. 3".
		if (labels.size() > 1)
		{
			text.setText(common.T.T("X st: ", Integer.valueOf(labels.size()))
					+ Util.join(labels, ", ", ", "));
		}
		else
		{
			text.setText(Util.join(labels, ", ", ", "));
		}
	}

	private void createTip(Composite editComposite, final ToolTipManager ttm)
	{
		// Old rows are disposed first, because this method is also called again after each
		// removal.
		for (Control c : editComposite.getChildren())
		{
			c.dispose();
		}

		int selection = text.getSelection().x;
		// The commas before the caret give the label under it. For example, with the caret after
		// "R. 1, R" the split yields 2 parts, so index 1.
		int selectedLabel = text.getText().substring(0, selection).split(",").length - 1;
		// The index is clamped into range, and with no labels the value -1 becomes 0.
		selectedLabel = Math.max(0, Math.min(selectedLabel, currentLabels.size() - 1));
		Control[] controls = new Control[currentLabels.size()];
		for (int i = 0; i < currentLabels.size(); i++)
		{
			String label = currentLabels.get(i);
			// The index is fixed when the row is built, so removal rebuilds the whole tip to keep
			// indices matching the list.
			final int index = i;

			final Text text = new Text(editComposite, SWT.NONE);
			final Hyperlink remove = new Hyperlink(editComposite, SWT.NONE);

			GridData data = new GridData();
			data.horizontalIndent = 10;
			remove.setLayoutData(data);

			remove.setText("Ta bort rum");
			GUI.setSmall(remove);
			GUI.setForeground(remove, GUI.SWTColor(GUI.RGB_RED_BLACK));
			GUI.highlight(remove);

			remove.addListener(SWT.MouseUp, new Listener() {
				@Override
				public void handleEvent(Event event)
				{
					currentLabels.remove(index);
					setLabels(currentLabels);
					notifyListeners(SWT.Modify, event);
					// When the last label is removed the tip closes; otherwise the rows are
					// rebuilt with shifted indices.
					if (currentLabels.isEmpty())
					{
						ttm.hideTip();
					}
					else
					{
						createTip(editComposite, ttm);
					}
				}
			});

			GUI.setSmall(text);
			text.setText(label);

			text.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e)
				{
					// The layout runs with redraw off, and the caret is moved to 0 and back so the
					// field scrolls to its start.
					editComposite.setRedraw(false);
					editComposite.layout();
					Point p = text.getSelection();
					text.setSelection(0);
					text.showSelection();
					text.setSelection(p);
					editComposite.setRedraw(true);
					// This re-enables the redraw that the verify listener turned off before the
					// change.
					text.setRedraw(true);
					// The edited text is written to its index, and the summary is refreshed
					// without firing Modify here.
					currentLabels.set(index, text.getText());
					setLabels(currentLabels);
				}
			});

			text.addListener(SWT.Modify, new Listener() {
				@Override
				public void handleEvent(Event event)
				{
					// Forwarding the field's Modify to this composite is what lets the binding
					// read the edited labels.
					notifyListeners(SWT.Modify, event);
				}
			});

			text.addVerifyListener(new VerifyListener() {

				@Override
				public void verifyText(VerifyEvent e)
				{
					text.setRedraw(false);
					e.doit = true;
				}
			});

			text.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseUp(MouseEvent e)
				{
					text.selectAll();
				}
			});
			
			text.addFocusListener(new FocusAdapter() {
				@Override
				public void focusGained(FocusEvent e)
				{
					// The whole label is selected on click or on focus, so typing replaces it.
					text.selectAll();
				}
			});

			// Rotate the tab order so that it starts at the label under the caret
			controls[(i - selectedLabel + controls.length) % controls.length] = text;
		}
		// With 3 labels and the caret on label 1, the tab order becomes label 1, then label 2,
		// then label 0.
		editComposite.setTabList(controls);
		editComposite.layout();
	}

	public void updateTemplate(DormsModel.DormsModelTemplate template)
	{
		this.template = template;
		// A count of 0 shows the empty page; otherwise the labels page is shown, with a longer
		// link text when the count is 1.
		if (template.count == 0)
		{
			layout.topControl = emptyComposite;
			layout();
		}
		else if (template.count == 1)
		{
			layout.topControl = labelsComposite;
			addAnotherLink.setText(" Lägg till ett likadant rum");
			labelsComposite.layout();
			layout();
		}
		else
		{
			layout.topControl = labelsComposite;
			addAnotherLink.setText(" Lägg till");
			labelsComposite.layout();
			layout();
		}
		// The labels always come from the template, whatever page is chosen.
		setLabels(template.labels);
	}

	public void setModel(IModel<DormsModel.DormsModelTemplate> model)
	{
		this.model = model;
	}

	public void setSettingsHolder(
			DormsSettingsHolder dormsSettingsHolder)
	{
		this.dormsSettingsHolder = dormsSettingsHolder;
	}
}
