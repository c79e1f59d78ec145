/*
 * Declares a class in the match package with no members.
 */
package algorithm.match;

public class SeriesMatchesCalc2 {
}
