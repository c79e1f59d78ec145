/*
 * Declares an empty class with no fields or methods.
 */
package modules.referee.impl;

public class RefereeChangeItem {
}
