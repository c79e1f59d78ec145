/*
 * Background task that runs the drawing (lot) of teams for one local category by handing the
 * category to its stage.
 */
package modules.cup.util;

import common.ProgressAdapter;
import common.task.LocalWhenDeveloping;
import common.task.LongRunning;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import modules.cup.iface.LocalCategory;

@LocalWhenDeveloping
@LongRunning( 50l * 60l * 1000l )
public class DealTeamsTask extends Task
{
    private static final long serialVersionUID = 28937259709027L;

    private LocalCategory category;
    
    public DealTeamsTask(LocalCategory category)
    {
        this.category = category;
    }

    @Override
    public String toString()
    {
        return String.format("DealTeamsTask(category: %s, categoryId: %d)",
            category.getNameString(),
            category.getId()
        );
    }

    @Override
    public TaskResult run(TaskListener pl) throws Exception
    {
        // The passed listener is not used. A fresh ProgressAdapter receives progress, and the task
        // result is null.
        category.getStage().lot(category, new ProgressAdapter());
        return null;
    }
}
