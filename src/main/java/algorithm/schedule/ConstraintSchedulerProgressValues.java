/*
 * Two progress value keys for scheduling: level and backtracks.
 */
package algorithm.schedule;

public enum ConstraintSchedulerProgressValues {
    level, backtracks
}
