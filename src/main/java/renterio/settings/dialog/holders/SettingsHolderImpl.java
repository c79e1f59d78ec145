/*
 * Base for one settings page that binds SWT controls to keys of templates held in a primary model
 * and keeps the page's current template selection. The constructor registers the holder with the
 * super model. Each registered control is wrapped with its key and listener. An edit event writes
 * the control's value into every selected template, then templatesChanged notifies state
 * listeners, tells the model and refreshes the controls. setSelectedTemplates filters the incoming
 * templates and calls templateChanged, which enables controls from permissions and the model, or
 * disables or hides them when the selection is empty. Class annotations decide permissions,
 * search, add/remove, multi-selection and select-all.
 */
package renterio.settings.dialog.holders;

import common.context.Context;
import common.privileges.HierarchyGuard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.common.iface.User;
import modules.cup.iface.Cup;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;

import renterio.settings.ITemplate;
import renterio.settings.SettingsUtil;
import renterio.settings.dialog.FieldSearchPredicate;
import renterio.settings.dialog.FilterPredicate;
import renterio.settings.dialog.SearchPredicate;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.annotations.EmptySelectionStrategy;
import renterio.settings.dialog.annotations.RequireTemplateType;
import renterio.settings.dialog.annotations.Search;
import renterio.settings.dialog.annotations.SettingsOnlyGod;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.models.CupModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.dialog.viewer.TemplateHierarchyManager;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.settings.object.IModel;
import renterio.settings.object.IObjectSettingListener;
import renterio.settings.object.IObjectStateListener;

public abstract class SettingsHolderImpl<T extends ITemplate> implements SettingsHolder<T>
{
	protected IModel<T> primaryModel;

	/**
	 * Pairs a control with its setting key and listener. selectionChanged pushes template values
	 * into the control, and getSelectedTemplates reads the selection of whichever holder is passed
	 * in.
	 */
	protected static class ControlWrapper<S extends ITemplate, V, C extends Control>
	{
		public final C control;
		public final IObjectSettingListener<? super S, V, C> iosl;
		public final String key;

		@SuppressWarnings("unused")
		public ControlWrapper(String key, C control, IObjectSettingListener<? super S, V, C> iosl)
		{
			this.key = key;
			this.control = control;
			this.iosl = iosl;
		}

		@SuppressWarnings("unused")
		public void selectionChanged(Collection<? extends S> object)
		{
			iosl.templateChanged(object, key, control);
		}

		public void init()
		{
			// The control is enabled before the listener initialises it, so the listener starts
			// from an enabled widget.
			control.setEnabled(true);
			iosl.init(control);
		}

		@SuppressWarnings("unused")
		public V getValue()
		{
			return iosl.getValue(control);
		}

		@SuppressWarnings("unused")
		public Collection<S> getSelectedTemplates(SettingsHolderImpl<S> holder)
		{
			return holder.selectedTemplates;
		}
	}

	/**
	 * Kept in registration order. An entry is removed when its control is disposed.
	 */
	protected List<ControlWrapper<T, ?, ? extends Control>> controls = new ArrayList<>();
	private List<IObjectStateListener<? super T>> stateListeners = new ArrayList<>();
	/**
	 * Keys checked by isChanged and allTemplatesEqual. registerControl and registerFieldName fill
	 * it, and the set drops duplicate keys.
	 */
	private Set<String> fieldNames = new HashSet<>();
	/**
	 * Starts empty and is replaced rather than changed in place, by setSelectedTemplates and
	 * briefly by templateChanged(key, template, value).
	 */
	private Collection<T> selectedTemplates = Collections.emptyList();
	protected SuperModel supermodel;
	protected TemplateHierarchyManager hierarchyManager;
	private IHyperlinkListener linkListener;
	
	/**
	 * Text of the viewer entry that stands for all templates. getListSelection finds it by equals.
	 */
	private final static String ALL = common.T.T("(Gemensamma inst\u00e4llningar)");

	@SuppressWarnings("unchecked")
	public SettingsHolderImpl(SuperModel supermodel, IModel<T> model)
	{
		primaryModel = model;
		this.supermodel = supermodel;
		supermodel.register(this, model);
	}

	@Override
	public void setFocus()
	{
		// Focus goes to the first enabled control in registration order. If none is enabled,
		// nothing happens.
		for (final ControlWrapper<?, ?, ?> control : controls)
		{
			if (control.control.isEnabled())
			{
				control.control.setFocus();
				return;
			}
		}
	}

	@Override
	public void setHierarchyManager(TemplateHierarchyManager manager)
	{
		this.hierarchyManager = manager;
	}

	/**
	 * For extensions to fill in columns for the template viewer
	 */

	@Override
	public void addColumns(TableColumnManager<T> t)
	{
	}

	/**
	 * For extensions to return add/remove capabilities for templates
	 */
	@Override
	public AddRemove getAddRemoveAnnotation()
	{
		// Null when the concrete class has no AddRemove annotation.
		return getClass().getAnnotation(AddRemove.class);
	}

	@Override
	public boolean filter(ITemplate template)
	{
		return true;
	}

	@Override
	public void init(ITemplate template)
	{
	}

	public void manifestInDialog(T template)
	{
		// The model is updated first, so the refresh shows the new template state in the controls.
		getModel().manifestInDialog(template);
		refresh();
	}

	@Override
	public SearchPredicate getSearchPredicate()
	{
		// A new predicate is built on each call, so hasSearchPredicate builds one just to test for
		// null.
		Search search = getClass().getAnnotation(Search.class);
		if (search == null)
			return null;

		return new FieldSearchPredicate(search.value());
	}

	@Override
	public boolean hasSearchPredicate()
	{
		return getSearchPredicate() != null;
	}

	@Override
	public List<FilterPredicate> getFilterPredicates()
	{
		return Collections.EMPTY_LIST;
	}

	@Override
	public boolean hasFilterPredicates()
	{
		return !getFilterPredicates().isEmpty();
	}

	/**
	 * Works on a copy of the viewer's list. For example, [ALL, a] becomes [a], [ALL] becomes every
	 * current template of the model, and [a] or an empty selection is returned unchanged.
	 */
	protected List<Object> getListSelection(StructuredSelection selection)
	{
		List<Object> selectionList = new ArrayList<>(selection.toList());
		if (selectionList.size() > 1)
		{
			selectionList.remove(ALL);
		}
		else if (selectionList.contains(ALL))
		{
			selectionList.clear();
			for (T template : primaryModel.getCurrent(true))
			{
				selectionList.add(template);
			}
		}
		return selectionList;
	}

	@Override
	public boolean isChanged()
	{
		// True as soon as any registered key is changed in the model. With no keys it returns
		// false.
		for (String fieldName : fieldNames)
			if (primaryModel.isChanged(fieldName))
				return true;
		return false;
	}

	public <V, C extends Control> Object registerControl(String key, C control, int eventType, IObjectSettingListener<? super T, V, C> iosl)
	{
		// A null key is rejected before anything is recorded. The method always returns null.
		if (key == null)
			throw new NullPointerException();

		this.fieldNames.add(key);

		doRegisterControl(key, control, eventType, iosl);

		return null;
	}

	protected void register(ControlRegistrationBuilder.Builder<?, ? super T, ?> builder)
	{
		builder.register(this);
	}

	@Override
	public void registerTemplateViewer(StructuredViewer viewer)
	{
	}

	public void registerFieldName(String... fieldNames)
	{
		this.fieldNames.addAll(Arrays.asList(fieldNames));
	}

	@Override
	public boolean hasPermission()
	{
		// The checks run in order: god-only annotation, then the module requirement, then the
		// permission resources. When a module annotation is present, its result is returned and
		// SettingsPermission is never consulted.
		User user = Context.getContext().getUser();
		Cup cup = supermodel.getCup();

		// Only god
		SettingsOnlyGod onlyGod = getClass().getAnnotation(SettingsOnlyGod.class);
		if (onlyGod != null && !HierarchyGuard.isGod(user))
		{
			return false;
		}

		// Module
		SettingsRequireModule require = getClass().getAnnotation(SettingsRequireModule.class);
		if (require != null)
		{
			Cup.Modules module = require.value();
			// Without a cup, online payment settings are allowed for god, or else only when the
			// organizer has live Stripe settings.
			if (cup == null && module == Cup.Modules.onlinePayments)
			{
				// Online payment settings may be edited even without a cup.
				if (HierarchyGuard.isGod())
				{
					return true;
				}
				else if (supermodel.getOrganizer() != null)
				{
					return supermodel.getOrganizer().getLiveStripeSettings() != null;
				}
				else
				{
					return false;
				}
			}

			// Needs the module in the cup template or the cup, and the excluded module in neither.
			// Example: requiring A while excluding B, with the template holding A and the cup
			// using B, gives true && !true, so the result is false.
			boolean hasModule = false;
			boolean hasNotModule = false;
			CupModel.CupTemplate ct = supermodel.cupModel().getOnlyTemplate();
			if (ct != null)
			{
				if (ct.modules.contains(module))
				{
					hasModule = true;
				}
				if (ct.modules.contains(require.not()))
				{
					hasNotModule = true;
				}
			}
			if (cup.uses(module))
			{
				hasModule = true;
			}
			if (cup.uses(require.not()))
			{
				hasNotModule = true;
			}

			return hasModule && !hasNotModule;
		}

		// Permission
		SettingsPermission permission = getClass().getAnnotation(SettingsPermission.class);
		if (permission == null)
		{
			// With no SettingsPermission annotation, only god passes.
			return HierarchyGuard.isGod(user);
		}

		Cup.Resources[] permitted = permission.value();

		// Any one permitted resource is enough. An empty array yields false.
		for (Cup.Resources res : permitted)
		{
			if (cup.hasResource(user, res))
			{
				return true;
			}
		}

		return false;
	}

	protected <V, C extends Control> void doRegisterControl(final String key, final C control, int eventType, final IObjectSettingListener<? super T, V, C> iosl)
	{
		controls.add(new ControlWrapper<>(key, control, iosl));
		// Controls start disabled until a non-empty selection enables them through
		// templateChanged.
		control.setEnabled(false);
		control.addListener(eventType, new Listener()
		{
			@Override
			public void handleEvent(Event event)
			{
				// Edits are ignored while nothing is selected. updateValue returns each template's
				// new value, and that map drives templatesChanged.
				if (!selectedTemplates.isEmpty())
				{
					Map<T, V> changedValues = iosl.updateValue(selectedTemplates, key, control);
					templatesChanged(key, changedValues);
				}
			}
		});
		control.addListener(SWT.Dispose, new Listener()
		{
			@Override
			public void handleEvent(Event event)
			{
				// Removing the wrapper means later refreshes skip the disposed widget. The break
				// is needed because iterating on after remove would throw
				// ConcurrentModificationException.
				for (ControlWrapper<?, ?, ?> cw : controls)
				{
					if (cw.control == control)
					{
						controls.remove(cw);
						break;
					}
				}
			}
		});
	}

	public void templateChanged(String key, T template, Object value)
	{
		Map<T, Object> changedValues = Collections.singletonMap(template, value);

		// With an empty selection, the single template is selected for the duration of the call,
		// so enablement checks in internalRefresh see it. The selection is then reset to an empty
		// set.
		if (selectedTemplates.isEmpty())
		{
			selectedTemplates = Collections.singleton(template);
			templatesChanged(key, changedValues);
			selectedTemplates = Collections.emptySet();
		}
		else
		{
			templatesChanged(key, changedValues);
		}
	}

	@Override
	public void templatesChanged(String key, Map<? extends T, ? extends Object> changedTemplates)
	{
		// State listeners hear first, then the model handles the change, then only the changed
		// templates are pushed back into the controls.
		notifyStateChanged(key, changedTemplates);

		primaryModel.handleChange(changedTemplates.keySet());
		internalRefresh(changedTemplates.keySet());
	}

	@Override
	public void setFirstTemplate()
	{
		// Selects the model's first current template. With an empty model the selection is left as
		// it is.
		List<T> list = primaryModel.getCurrent(true);
		if (list.size() > 0)
		{
			setSelectedTemplates(Collections.<ITemplate> singleton(list.get(0)));
		}
	}

	@Override
	public void registerStateListener(IObjectStateListener<? super T> stateListener)
	{
		this.stateListeners.add(stateListener);
	}

	@Override
	public void dispose()
	{
		stateListeners.clear();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setSelectedTemplates(Collection<? extends ITemplate> templates)
	{
		// Templates failing the model's type check or the RequireTemplateType annotation are
		// dropped. If all are dropped, the selection becomes empty and the empty-selection
		// strategy applies.
		Collection<T> validTemplates = new ArrayList<>();
		for (ITemplate t : templates)
		{
			if (primaryModel.isValidTemplateType(t) && isValidTemplateTypeAccordingToAnnotation(t))
			{
				validTemplates.add((T) t);
			}
		}
		this.selectedTemplates = validTemplates;

		templateChanged();
	}

	private EmptySelectionStrategy.EmptySelectionStrategies getEmptySelectionStrategy()
	{
		EmptySelectionStrategy strategy = getClass().getAnnotation(EmptySelectionStrategy.class);
		if (strategy != null)
		{
			return strategy.value();
		}
		// DISABLE applies when the class has no EmptySelectionStrategy annotation.
		return EmptySelectionStrategy.EmptySelectionStrategies.DISABLE;
	}

	private boolean isValidTemplateTypeAccordingToAnnotation(ITemplate t)
	{
		RequireTemplateType requirement = getClass().getAnnotation(RequireTemplateType.class);
		if (requirement != null)
		{
			// isAssignableFrom also accepts subclasses of the required type.
			return requirement.value().isAssignableFrom(t.getClass());
		}

		return true;
	}

	protected Class<? extends ITemplate> getRequiredTemplateClass()
	{
		RequireTemplateType requirement = getClass().getAnnotation(RequireTemplateType.class);
		if (requirement != null)
		{
			return requirement.value();
		}

		// Null means the class sets no template type requirement.
		return null;
	}

	@Override
	public Collection<T> getSelectedTemplates()
	{
		return selectedTemplates;
	}

	protected void templateChanged()
	{
		if (!selectedTemplates.isEmpty())
		{
			// The page is shown again in case HIDE had hidden it.
			setVisible(true);
			for (ControlWrapper<T, ?, ?> c : controls)
			{
				setControlWrapperEnabled(c);
				c.selectionChanged(selectedTemplates);
			}
			notifyObjectChanged();
		}
		else
		{
			switch (getEmptySelectionStrategy())
			{
				case DISABLE:
					for (ControlWrapper<T, ?, ?> c : controls)
					{
						c.control.setEnabled(false);
					}
					break;
				case HIDE:
					// HIDE falls through to a default that only breaks, so the controls keep their
					// enabled state.
					setVisible(false);
				default:
					break;
			}
			// Listeners hear about the empty selection under every strategy.
			for (IObjectStateListener<? super T> sl : stateListeners)
			{
				sl.selectionChanged(selectedTemplates);
			}
		}
	}

	public void refresh() {
		templateChanged();
	}

	@Override
	public void register(SuperModel supermodel)
	{
	}

	/**
	 * Pushes the given templates into the controls, while enablement still comes from the whole
	 * selection. Visibility and state listeners are left alone.
	 */
	protected void internalRefresh(Collection<? extends T> templates)
	{
		if (!templates.isEmpty())
		{
			for (ControlWrapper<T, ?, ?> c : controls)
			{
				setControlWrapperEnabled(c);
				c.selectionChanged(templates);
			}
		}
	}

	private <V> void notifyStateChanged(String key, Map<? extends T, V> values)
	{
		if (!values.isEmpty())
		{
			for (IObjectStateListener<? super T> sl : stateListeners)
			{
				// Each listener gets its own LinkedHashMap copy, which keeps the source order. An
				// empty map notifies nobody.
				sl.stateChanged(key, new LinkedHashMap<>(values));
			}
		}
	}

	private void notifyObjectChanged()
	{
		for (IObjectStateListener<? super T> sl : stateListeners)
		{
			sl.selectionChanged(selectedTemplates);
		}
	}

	@SuppressWarnings("unchecked")
	private void setControlWrapperEnabled(ControlWrapper<T, ?, ?> c)
	{
		// A control is enabled only if its listener allows editing of the selection for this key,
		// the holder has permission, the model allows editing of every selected template, and the
		// model enables this key on every one. Example: with two templates, if the second's
		// isEnabled is false for the key, the control is disabled. hasPermission is re-evaluated
		// for every control.
		boolean controlAllowEdit = c.iosl.allowEdit(c.getSelectedTemplates(this), c.key) && hasPermission();
		if (controlAllowEdit)
		{
			boolean modelAllowEdit = true;
			for (T template : c.getSelectedTemplates(this))
			{
				if (!primaryModel.allowEdit(template))
				{
					modelAllowEdit = false;
					break;
				}
			}
			if (!modelAllowEdit)
			{
				c.control.setEnabled(false);
			}
			else
			{
				boolean modelAllowEditField = true;
				for (T template : c.getSelectedTemplates(this))
				{
					if (!primaryModel.isEnabled(template, c.key))
					{
						modelAllowEditField = false;
						break;
					}
				}
				c.control.setEnabled(modelAllowEditField);
			}
		}
		else
		{
			c.control.setEnabled(false);
		}
	}

	@Override
	public boolean allTemplatesEqual()
	{
		// With no registered keys this returns true.
		for (String f : fieldNames)
		{
			if (!primaryModel.allTemplatesEquals(f))
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public int size()
	{
		// Counts the primary model's current templates, using the same getCurrent(true) call as
		// getListSelection and setFirstTemplate.
		return primaryModel.getCurrent(true).size();
	}

	@Override
	public final String getPath()
	{
		return SettingsUtil.getPath(getClass());
	}

	@Override
	public void show()
	{
		refresh();
	}

	@Override
	public boolean isMulti()
	{
		Multi multi = getClass().getAnnotation(Multi.class);
		return multi != null;
	}

	@Override
	public boolean multiIsSelectSingle()
	{
		// Without the Multi annotation, single-only selection is reported as false.
		Multi multi = getClass().getAnnotation(Multi.class);
		if (multi != null)
		{
			return multi.onlySelectSingle();
		}
		return false;
	}

	@Override
	public boolean hasSelectAll()
	{
		SelectAll selectAll = getClass().getAnnotation(SelectAll.class);
		return selectAll != null;
	}

	@Override
	public IModel<T> getModel()
	{
		return primaryModel;
	}

	@Override
	public StructuredViewer buildTemplateViewer(SuperModel supermodel, Composite parent, ISelectionChangedListener listener)
	{
		return null;
	}

	@Override
	public void registerHyperlinkListener(IHyperlinkListener listener)
	{
		this.linkListener = listener;
	}

	protected boolean hasLinkListener()
	{
		return this.linkListener != null;
	}

	/**
	 * linkListener is read when a link is activated, not when the adapter is created, so
	 * registerHyperlinkListener must have been called by then. The forwarded event carries a fresh
	 * object as href and the target holder's path as its label.
	 */
	protected IHyperlinkListener getLinkListener(final Class<? extends SettingsHolder<?>> linkTo)
	{
		return new HyperlinkAdapter()
		{
			@Override
			public void linkActivated(HyperlinkEvent event)
			{
				HyperlinkEvent newEvent = new HyperlinkEvent(event.widget, new Object(), SettingsUtil.getPath(linkTo), 26);
				linkListener.linkActivated(newEvent);
			}
		};
	}
}
