/*
 * The class body is empty; it declares no fields or methods.
 */
package common.bg.bgmax;

public class IbanCheck {
}
