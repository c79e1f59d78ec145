/*
 * Declares an empty formatter class holding no state or behavior.
 */
package modules.regman.impl.economy;

public class ReceiptFormatter
{
}
