/*
 * Interface with no methods or constants; it only names a type.
 */
package modules.notify.iface;

public interface NotifyService
{

}
