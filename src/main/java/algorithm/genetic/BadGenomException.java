/*
 * Checked exception that mutate and mateWith throw for a disallowed gene.
 */
package algorithm.genetic;

public class BadGenomException extends Exception {
	
}
