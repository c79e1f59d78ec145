/*
 * A ProgressListener that writes begin, work and end as debug log lines, indented three spaces per
 * nesting level. Parallel stacks hold the expected size and the work done so far for each open
 * level. begin and end must be paired, since end or work without an open level pops an empty stack
 * and throws. The set and increase methods do nothing, and confirm always returns 0.
 */
package common;

import common.log.Logga;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Stack;

public class ProgressAdapter implements ProgressListener {

    private int indent = 0;
    private Stack<Integer> sizes = new Stack<>();
    private Stack<Integer> worked = new Stack<>();

    @Override
    public void begin(String name, String description, int expectedLength) {
        Logga.Debug("Progress", Util.pad("", " ", indent * 3) + String.format("Begin %s - %s (%d)", name, description, expectedLength));
        sizes.push(expectedLength);
        worked.push(0);
        indent++;
    }

    @Override
    public void work(int length) {
        // The count grows by one whatever length is passed. After begin with 7, two calls of
        // work(5) log "Worked (2 / 7)".
        int work = worked.pop();
        work++;
        worked.push(work);
        Logga.Debug("Progress", Util.pad("", " ", indent * 3) + String.format("Worked (%d / %d)", work, sizes.peek()));
    }

    @Override
    public void end(String name) {
        indent--;
        sizes.pop();
        worked.pop();
        Logga.Debug("Progress", Util.pad("", " ", indent * 3) + "End");
    }

    @Override
    public void set(String s, String message) {

    }

    @Override
    public void set(String config, int length) {

    }

    @Override
    public void increase(String group, int length) {

    }

    @Override
    public void message(String group, ProgressPriority priority, String message, Serializable data) {
        Logga.Debug("Progress", group + ": (" + priority + ") " + message);
    }

    @Override
    public int confirm(String message, String... choices) {
        Logga.Debug("Progress", "Confirm: " + Arrays.toString(choices));
        return 0;
    }
}
