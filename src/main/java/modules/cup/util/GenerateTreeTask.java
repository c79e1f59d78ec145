/*
 * Background task that generates the playoff tree for one local category. It chooses the lotter by
 * whether the cup uses the lodging schedule module.
 */
package modules.cup.util;

import algorithm.playoff.LodgingPlayoffLotter;
import algorithm.playoff.StandardPlayoffLotter;

import common.ProgressAdapter;
import common.task.Local;
import common.task.LongRunning;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import modules.cup.iface.Cup;
import modules.cup.iface.LocalCategory;

@LongRunning
@Local
public class GenerateTreeTask extends Task
{
    private static final long serialVersionUID = 738655332051723261L;

    private LocalCategory category;
    
    public GenerateTreeTask(LocalCategory category)
    {
        this.category = category;
    }

    @Override
    public String toString()
    {
        return String.format(
            "GenerateTreeTask(localCategory: %s)",
            category.toString()
        );
    }

    @Override
    public TaskResult run(TaskListener pl) throws Exception
    {
        // Cups with lodgingSchedule get LodgingPlayoffLotter and all others get
        // StandardPlayoffLotter. Both receive a new ProgressAdapter rather than the passed
        // listener, and the result is null.
        if (category.getCup().uses(Cup.Modules.lodgingSchedule))
            new LodgingPlayoffLotter().execute(category, new ProgressAdapter());
        else
            new StandardPlayoffLotter().execute(category, new ProgressAdapter());

        return null;
    }
}
