/*
 * Conference that adds a time alternative and can be locked or unlocked.
 */
package modules.cup.iface;

public interface League extends Conference
{
	TimeAlternative getTimeAlternative();

	void setTimeAlternative(TimeAlternative alt);

	void lock(boolean lock);

	boolean isLocked();
}
