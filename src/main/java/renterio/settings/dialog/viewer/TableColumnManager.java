/*
 * Builds the columns of a JFace tree viewer and the label provider that fills their cells, with
 * each column's text produced by its own labeler function. Columns are created by addColumn and
 * shaped by Column's chained setters. addColumnsToTableViewer then creates one TreeColumn per
 * distinct title. getLabelProvider returns a provider that groups the same columns by title to
 * answer each cell. Labelers whose apply method carries ColumnAsync are wrapped so their text
 * comes from a Monitor. The label provider adds its viewer to every column, which is how finished
 * async labels know which viewers to refresh.
 */
package renterio.settings.dialog.viewer;

import com.google.common.base.Function;

import common.Util;
import common.log.Logga;
import common.name.Nameable;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.common.iface.Entity;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.TreeColumn;

import renterio.async.AsyncFinisher;
import renterio.async.Monitor;
import renterio.providers.label.StandardLabelProvider;
import renterio.settings.object.ObjectTemplate;

public class TableColumnManager<T>
{
	/**
	 * Holds a column's title, width, labeler and the viewers to refresh; every labeler setter
	 * replaces the current labeler and returns this, so the last such call wins.
	 */
	public static class Column<T>
	{
		public String title;
		public List<StructuredViewer> viewers = new ArrayList<StructuredViewer>();
		/**
		 * Concatenating with the empty string means a null value shows as the text null rather
		 * than failing.
		 */
		public Function<T, String> labeler = new Function<T, String>()
		{
			public String apply(T value)
			{
				return "" + value;
			}
		};

		/**
		 * addColumn sets this to 175 for a manager's first column and 100 for later ones; when
		 * several columns share a title, the largest width is used.
		 */
		public int width;

		public Column<T> reflection(String fieldName)
		{
			labeler = new ReflectionFieldReader<T>(fieldName);
			return this;
		}

		public Column<T> reflection(String fieldName, String defaultValue)
		{
			labeler = new ReflectionFieldReader<T>(fieldName, defaultValue);
			return this;
		}

		public Column<T> nameable(String fieldName, String format)
		{
			labeler = new NameableReflectionFieldReader<T>(fieldName, format);
			return this;
		}

		/**
		 * Only this setter checks for ColumnAsync; labelers given to addColumn or set by the other
		 * setters always run synchronously.
		 */
		public Column<T> label(Function<T, String> labeler)
		{

			if (isAsync(labeler))
			{
				this.labeler = new AsyncLabeler<T>(this, labeler, getAsyncDefaultValue(labeler));
			}
			else
			{
				this.labeler = labeler;
			}

			return this;
		}

		/**
		 * Scans every public method of the labeler's class because more than one apply can be
		 * present; any apply carrying ColumnAsync counts. The annotation's runtime retention is
		 * what lets getAnnotation see it.
		 */
		private static boolean isAsync(Function<?, String> labeler)
		{
			Method[] methods = labeler.getClass().getMethods();
			boolean found = false;
			for (int i = methods.length - 1; i >= 0 && !found; i--)
			{
				Method m = methods[i];
				m.setAccessible(true);
				if (m.getName().equals("apply"))
				{
					found |= m.getAnnotation(ColumnAsync.class) != null;

				}
			}
			return found;
		}

		/**
		 * Returns the defaultValue of the first annotated apply found scanning from the end, or
		 * null if none; label calls it only after isAsync has succeeded.
		 */
		private static String getAsyncDefaultValue(Function<?, String> labeler)
		{
			Method[] methods = labeler.getClass().getMethods();
			for (int i = methods.length - 1; i >= 0; i--)
			{
				Method m = methods[i];
				m.setAccessible(true);
				if (m.getName().equals("apply"))
				{

					ColumnAsync async = m.getAnnotation(ColumnAsync.class);
					if (async != null)
					{
						return async.defaultValue();
					}

				}
			}
			return null;
		}

		/**
		 * Returns the new inner column, not this, so further chained calls configure how the
		 * field's value is labeled; for example chain("owner").reflection("name") shows the
		 * element's owner.name.
		 */
		public Column<?> chain(String fieldName)
		{
			Chain<T> chain = new Chain<T>(fieldName);
			this.labeler = chain;
			return chain.chainedColumn;

		}

		/**
		 * Wraps whichever labeler is current, so it must come after the labeler is set; a later
		 * setter replaces the wrapper and drops the suffix.
		 */
		public Column<T> suffix(String suffix)
		{
			labeler = new SuffixAppender<T>(labeler, suffix);
			return this;
		}

		public Column<T> width(int i)
		{
			width = i;
			return this;
		}

		/**
		 * Skips viewers whose control is already disposed; viewers are only ever added, never
		 * removed from this list.
		 */
		public void refreshViewers()
		{
			for (StructuredViewer viewer : viewers)
			{
				if (!viewer.getControl().isDisposed())
					viewer.refresh();
			}
		}

		public void addViewer(StructuredViewer viewer)
		{
			viewers.add(viewer);
		}

	}

	/**
	 * Reads the named field declared directly on the element's runtime class and labels its value
	 * with chainedColumn's labeler. A null element yields empty text, and each reflection failure
	 * is rethrown unchecked.
	 */
	private static class Chain<T> implements Function<T, String>
	{

		private String fieldName;

		public Column<Object> chainedColumn;

		public Chain(String fieldName)
		{
			this.fieldName = fieldName;
			this.chainedColumn = new Column<Object>();
		}

		@Override
		public String apply(T o)
		{
			try
			{
				if (o == null)
					return "";
				Field field = o.getClass().getDeclaredField(fieldName);
				field.setAccessible(true);
				Object v = field.get(o);
				return chainedColumn.labeler.apply(v);
			}
			catch (IllegalArgumentException e)
			{
				throw new RuntimeException(e);
			}
			catch (IllegalAccessException e)
			{
				throw new RuntimeException(e);
			}
			catch (NoSuchFieldException e)
			{
				throw new RuntimeException(e);
			}
			catch (SecurityException e)
			{
				throw new RuntimeException(e);
			}
		}

	}

	/**
	 * Hands text creation to a Monitor keyed by the element, or by its id for ObjectTemplate
	 * elements. idMap turns those ids back into elements when the Monitor calls create.
	 */
	private static class AsyncLabeler<T> implements Function<T, String>
	{

		private class LabelMonitor extends Monitor<String>
		{

			private AsyncFinisher finisher = new AsyncFinisher()
			{
				public void finish()
				{
					try
					{
						AsyncLabeler.this.column.refreshViewers();
					}
					catch (SWTException e)
					{
						Logga.Crash(e);
					}
				}
			};

			public LabelMonitor(String defaultValue)
			{
				super(defaultValue);
			}

			@Override
			protected String create(Object object)
			{
				try
				{
					// Integer keys are the ObjectTemplate ids stored by apply; any cast failure
					// here gives empty text.
					if (object instanceof Integer)
					{
						return internalLabeler.apply(idMap.get(object));
					}
					else
						return internalLabeler.apply((T) object);
				}
				catch (ClassCastException e)
				{
					return "";
				}
			}

			/**
			 * A refresh is started only when the label changed, through an AsyncFinisher whose
			 * finish refreshes every viewer of the owning column; SWT errors there are logged, not
			 * thrown.
			 */
			@Override
			protected void finish(boolean changed)
			{
				if (changed)
				{
					finisher.start();
				}
			}

		}

		private LabelMonitor monitor;

		private Map<Integer, T> idMap = new HashMap<Integer, T>();
		private Column<T> column;

		private Function<T, String> internalLabeler;

		public AsyncLabeler(Column<T> column, Function<T, String> internalLabeler, String defaultValue)
		{
			this.monitor = new LabelMonitor(defaultValue);
			this.internalLabeler = internalLabeler;
			this.column = column;
		}

		public String apply(T input)
		{
			if (input instanceof ObjectTemplate)
			{
				// The template must be stored before retrieve so that create can look it up by id.
				idMap.put(((ObjectTemplate) input).id, input);
				return monitor.retrieve(((ObjectTemplate) input).id);
			}
			else
				return monitor.retrieve(input);

		}
	}

	private static class SuffixAppender<T> implements Function<T, String>
	{
		private String suffix;
		private Function<T, String> original;

		public SuffixAppender(Function<T, String> original, String suffix)
		{
			this.original = original;
			this.suffix = suffix;
		}

		public String apply(T t)
		{
			return original.apply(t) + suffix;
		}
	}

	/**
	 * getDeclaredField finds only fields declared on the runtime class itself, not inherited ones.
	 * A missing field yields defaultValue if one was given, otherwise the element's toString. A
	 * null field value yields empty text.
	 */
	private static class ReflectionFieldReader<T> implements Function<T, String>
	{

		private String fieldName;
		private String defaultValue = null;

		public ReflectionFieldReader(String fieldName)
		{
			this.fieldName = fieldName;
		}

		public ReflectionFieldReader(String fieldName, String defaultValue)
		{
			this.fieldName = fieldName;
			this.defaultValue = defaultValue;
		}

		@Override
		public String apply(T o)
		{
			try
			{
				if (o == null)
					return "";
				Field field = o.getClass().getDeclaredField(fieldName);
				field.setAccessible(true);
				Object v = field.get(o);
				return (v == null) ? "" : v.toString();
			}
			catch (IllegalArgumentException e)
			{
				throw new RuntimeException(e);
			}
			catch (IllegalAccessException e)
			{
				throw new RuntimeException(e);
			}
			catch (NoSuchFieldException e)
			{
				if (defaultValue != null)
					return defaultValue;
				else
					return o.toString();
			}
			catch (SecurityException e)
			{
				throw new RuntimeException(e);
			}
		}

	}

	/**
	 * Casts the field value to Entity and renders its Nameable name with format. A value that is
	 * not an Entity throws ClassCastException, which getColumnText treats as this column not
	 * applying.
	 */
	private static class NameableReflectionFieldReader<T> implements Function<T, String>
	{

		private String format;
		private String fieldName;

		public NameableReflectionFieldReader(String fieldName, String format)
		{
			this.format = format;
			this.fieldName = fieldName;
		}

		@Override
		public String apply(T o)
		{
			try
			{
				if (o == null)
					return "";
				Field field = o.getClass().getDeclaredField(fieldName);
				field.setAccessible(true);
				Object v = field.get(o);
				if (v == null)
				{
					return "";
				}
				else
				{
					Nameable nameable = new Nameable((Entity) v);
					return nameable.getName().format(format);
				}
			}
			catch (IllegalArgumentException e)
			{
				throw new RuntimeException(e);
			}
			catch (IllegalAccessException e)
			{
				throw new RuntimeException(e);
			}
			catch (NoSuchFieldException e)
			{
				throw new RuntimeException(e);
			}
			catch (SecurityException e)
			{
				throw new RuntimeException(e);
			}
		}

	}

	private List<Column<T>> columns = new ArrayList<Column<T>>();

	/**
	 * Adding columns A then B gives widths 175 and 100, since only the first column of the manager
	 * gets 175.
	 */
	public Column<T> addColumn(String title, Function<T, String> labeler)
	{
		Column<T> c = new Column<T>();
		c.title = title;
		c.labeler = labeler;
		c.width = columns.isEmpty() ? 175 : 100;
		columns.add(c);
		return c;
	}

	public Column<T> addColumn(String title)
	{
		Column<T> c = new Column<T>();
		c.title = title;
		c.width = columns.isEmpty() ? 175 : 100;
		c.labeler = new Function<T, String>()
		{
			public String apply(T t)
			{
				return t.toString();
			}
		};
		columns.add(c);
		return c;
	}

	/**
	 * Groups columns by title and creates one TreeColumn per distinct title in key-set order,
	 * using the widest member. For example, two Name columns of widths 175 and 100 give one column
	 * of width 175. Style 0 appends each new column at the end.
	 */
	void addColumnsToTableViewer(TreeViewer tableViewer)
	{
		Map<String, Set<Column<T>>> map = Util.map(this.columns, new Util.Mapper<String, Column<T>>()
		{
			public String map(Column<T> thing)
			{
				return thing.title;
			}
		});
		for (String title : map.keySet())
		{
			Set<Column<T>> columns = map.get(title);
			int width = 0;
			for (Column<T> c : columns)
			{
				width = Math.max(width, c.width);

			}
			TreeColumn t = new TreeColumn(tableViewer.getTree(), 0);
			t.setText(title);
			t.setWidth(width);
		}
	}

	public boolean hasColumns()
	{
		return !this.columns.isEmpty();
	}

	private static class TableColumnManager_LabelProvider<T> extends StandardLabelProvider implements
			ITableLabelProvider
	{

		private List<Column<T>> columns;

		private List<String> titles = new ArrayList<String>();
		private Map<String, Set<Column<T>>> columnMap;

		/**
		 * titles comes from the same Util.map grouping used for the TreeColumns, and column index
		 * n is resolved as the n-th title, so both groupings need the same key order. Adding the
		 * viewer to every column lets async labels refresh it.
		 */
		public TableColumnManager_LabelProvider(StructuredViewer viewer, List<Column<T>> columns)
		{
			this.columns = columns;
			this.columnMap = Util.map(columns, new Util.Mapper<String, Column<T>>()
			{
				public String map(Column<T> thing)
				{
					return thing.title;
				}
			});
			this.titles = new ArrayList<String>(columnMap.keySet());
			for (Column<T> column : columns)
			{
				column.addViewer(viewer);
			}

		}

		public String getColumnText(Object element, int columnIndex)
		{
			// The ALL marker is matched by identity and shown only in the first column.
			if (element == TemplateViewerFactory.ALL)
			{
				if (columnIndex == 0)
					return TemplateViewerFactory.ALL;
				else
					return "";

			}

			String value = "";
			// The cast to T is unchecked, so a mismatched element surfaces as a ClassCastException
			// inside a labeler. The next column with the same title is then tried, and the first
			// that succeeds wins; if every one fails, value stays empty.
			for (Column<T> column : this.columnMap.get(titles.get(columnIndex)))
			{
				try
				{
					value = column.labeler.apply((T) element);
					break;
				}
				catch (ClassCastException e)
				{
					continue;
				}
			}

			// An empty or null first cell is replaced by the text common.T.T returns for a fixed
			// string.
			if (columnIndex == 0 && Util.isNullOrEmpty(value))
			{
				return common.T.T("-=Fyll i information=-");
			}
			else
			{
				return value;
			}
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex)
		{
			return null;
		}
	}

	IBaseLabelProvider getLabelProvider(StructuredViewer viewer)
	{
		return new TableColumnManager_LabelProvider<T>(viewer, columns);
	}

	/**
	 * Placing this on a labeler's apply method makes Column.label wrap the labeler asynchronously;
	 * defaultValue is passed to the Monitor constructor.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target( { ElementType.METHOD })
	public static @interface ColumnAsync
	{
		String defaultValue() default "-=Laddar=-";
	}

}
