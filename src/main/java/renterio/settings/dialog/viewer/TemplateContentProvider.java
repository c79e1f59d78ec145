/*
 * Supplies a JFace structured or tree viewer with templates from one IModel or an array of models.
 * Top-level elements are each model's getCurrent(true) contents, while child and parent queries go
 * to a TemplateHierarchyManager. When the input changes, the viewer subscribes to model events. If
 * a hierarchy manager is set, every model in the hierarchy is subscribed instead of the input.
 * Each listener refreshes the viewer only while its model's getRedraw() is true.
 */
package renterio.settings.dialog.viewer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

import renterio.settings.ITemplate;
import renterio.settings.dialog.models.ModelChangeAdapter;
import renterio.settings.object.IModel;

public class TemplateContentProvider implements IStructuredContentProvider, ITreeContentProvider
{

	/**
	 * Left null by the no-argument constructor, in which case handleModel registers only the input
	 * model.
	 */
	private TemplateHierarchyManager hierarchyManager;

	public TemplateContentProvider(TemplateHierarchyManager hierarchyManager)
	{
		this.hierarchyManager = hierarchyManager;
	}

	public TemplateContentProvider()
	{
	}

	@Override
	public void dispose()
	{
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
	{
		// A null input or a viewer that is not a StructuredViewer is ignored; an array input must
		// hold only IModel elements, and each is handled in turn.
		if (newInput != null)
		{
			if (viewer instanceof StructuredViewer)
			{
				if (newInput instanceof Object[])
				{
					for (Object o : (Object[]) newInput)
					{
						this.handleModel((IModel<?>) o, viewer);

					}
				}
				else
				{
					handleModel((IModel<?>) newInput, viewer);
				}

			}
		}
	}

	private void handleModel(IModel<?> newInput, Viewer viewer)
	{

		// With a hierarchy manager, newInput is not used: every model in the hierarchy is
		// registered, and this happens once per element of an array input.
		if (hierarchyManager != null)
		{
			for (IModel<?> m : this.hierarchyManager.getAllModelsInHierarchy())
			{
				registerModel((StructuredViewer) viewer, m);
			}

		}
		else
		{
			IModel<?> model = newInput;
			registerModel((StructuredViewer) viewer, model);
		}
	}

	private <T extends ITemplate, M extends IModel<T>> void registerModel(final StructuredViewer viewer, M model)
	{
		ModelChangeAdapter<T> listener = new ModelChangeAdapter<T>()
		{

			@Override
			public void added(ITemplate object)
			{
				// refresh(false) updates the viewer's structure without updating labels of
				// elements already shown.
				if (model.getRedraw())
					viewer.refresh(false);
			}

			@Override
			public void removed(ITemplate object)
			{
				if (model.getRedraw())
					viewer.refresh(false);
			}

			@Override
			public void changed(Collection<? extends T> objects)
			{
				if (model.getRedraw())
				{
					long start = System.currentTimeMillis();

					// A single change refreshes that element and, when it has one, its parent;
					// larger batches refresh the whole viewer.
					if (objects.size() == 1)
					{
						for (T object : objects)
						{
							viewer.refresh(object);
							if (ITemplate.HierachyUtil.hasParent(object))
							{
								viewer.refresh(ITemplate.HierachyUtil.getParent(object));
							}

						}
					}
					else
					{
						viewer.refresh();
					}

					System.out.println("refreshing viewers in TemplateContentProvider took "
							+ (System.currentTimeMillis() - start) + " ms. for " + objects.size() + " templates");

				}
			}

			@Override
			public void modelChanged()
			{
				if (model.getRedraw())
					viewer.refresh();
			}

		};
		model.addListener(listener);
		// Listeners are removed only when the viewer's control is disposed, not when the input
		// changes.
		viewer.getControl().addDisposeListener(new DisposeListener()
		{

			@Override
			public void widgetDisposed(DisposeEvent e)
			{
				model.removeListener(listener);
			}
		});
	}

	@Override
	public Object[] getElements(Object inputElement)
	{
		if (inputElement instanceof Object[])
		{
			List<Object> objects = new ArrayList<Object>();
			// Each model's contents are appended in array order, so the elements of several models
			// appear together at the top level.
			for (Object m : (Object[]) inputElement)
			{
				objects.addAll(((IModel<?>) m).getCurrent(true));
			}
			return objects.toArray();
		}
		else
		{
			IModel<?> model = (IModel<?>) inputElement;
			return model.getCurrent(true).toArray();
		}
	}

	@Override
	public Object[] getChildren(Object parentElement)
	{
		return this.hierarchyManager.getChildren(parentElement).toArray();
	}

	@Override
	public Object getParent(Object element)
	{
		return this.hierarchyManager.getParent(element);
	}

	@Override
	public boolean hasChildren(Object element)
	{
		// Builds the full child array just to test whether it is empty.
		return !ArrayUtils.isEmpty(this.getChildren(element));
	}

}
