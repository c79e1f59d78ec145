/*
 * Guava predicate that is true when the input is an instance of the given class or a subclass; a
 * null input gives false.
 */
package common;

import com.google.common.base.Predicate;

public class InstanceOfPredicate implements Predicate<Object>
{
	private Class<?> clazz;

	public InstanceOfPredicate(Class<?> clazz)
	{
		this.clazz = clazz;
	}

	@Override
	public boolean apply(Object input)
	{
		return clazz.isInstance(input);
	}
}
