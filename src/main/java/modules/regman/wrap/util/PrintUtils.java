/*
 * Builds print data for many entities inside one task. batchFillPosts turns posts into ids, runs a
 * BatchPrintDataTask through TaskManager with the caller's progress listener, and adds each
 * returned TreeNode to the PrintReport in list order. The task reloads each id through
 * EntityFactory. It wraps posts with the given RootPostWrapper class, or with the post's own
 * wrap(), and wraps referees with RefereePrintWrapper. The nodes come back as a ListResult.
 */
package modules.regman.wrap.util;

import common.ProgressListener;
import common.Util;
import common.log.Logga;
import common.task.ClientTaskProgressListener;
import common.task.ListResult;
import common.task.Local;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskProgressListener;
import common.task.TaskResult;
import common.tree.TreeNode;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.impl.EntityImpl;
import modules.print.PrintReport;
import modules.referee.iface.Referee;
import modules.referee.impl.RefereePrintWrapper;
import modules.regman.iface.Post;
import modules.regman.impl.PostImpl;
import modules.regman.wrap.RootPostWrapper;

public class PrintUtils {


    /**
     * Holds only ids and classes, not entities; each entity is loaded inside run.
     */
    @Local
    public static class BatchPrintDataTask extends Task {

        private static final long serialVersionUID = 3497668650315158804L;

        private List<Integer> ids;
        private Class<? extends EntityImpl> entityImplClass;
        /**
         * Wrapper class whose Post constructor turns each post into print data; it is set through
         * setIsPost.
         */
        private Class<? extends RootPostWrapper> pwClass;

        public BatchPrintDataTask(List<Integer> ids,Class<? extends EntityImpl> entityImplClass) {
            this.ids = ids;
            this.entityImplClass = entityImplClass;
        }

        public void setIsPost(Class<? extends RootPostWrapper> pwClass) {
            this.pwClass = pwClass;
        }

        @Override
        public TaskResult run(TaskListener listener) throws Exception {

            ProgressListener pl = new TaskProgressListener(listener);

            // Stays null if the lookup throws, and each post then falls back to its own wrap().
            Constructor<? extends RootPostWrapper> pwConstructor = null;
            try {
                pwConstructor = pwClass.getConstructor(Post.class);
            } catch (NoSuchMethodException e) {
                Logga.Crash(e);
            } catch (SecurityException e) {
                Logga.Crash(e);
            }

            List<TreeNode> printDataList = new ArrayList<>();
            // The progress total is the number of ids, except that a single id gives a total of 0.
            pl.begin(common.T.T("Förbereder utskrifter"), common.T.T("Genererar data till utskrifter"), ids.size() == 1 ? 0 : ids.size());
            for (Integer integer : ids) {
                int id = integer;
                Entity entity = null;
                // With an impl class the entity is loaded as that class; otherwise
                // EntityFactory.get(id) alone decides the type.
                if(entityImplClass != null) {
                    entity = EntityFactory.get(id,entityImplClass);
                } else {
                    entity = EntityFactory.get(id);
                }
                if(entity instanceof Post) {

                    RootPostWrapper pw;
                    if(pwConstructor != null) {
                        pw = pwConstructor.newInstance((Post)entity);
                    } else {
                        pw = (RootPostWrapper)((Post)entity).wrap();
                    }

                    printDataList.add(pw.getPrintWrapper().getPrintData());
                } else if(entity instanceof Referee) {

                    printDataList.add(new RefereePrintWrapper((Referee) entity).getPrintData());

                } else {

                    // Any entity that is neither a Post nor a Referee ends the whole batch with an
                    // exception.
                    throw new RuntimeException("Class not supported by BatchPrintDataTask: "
                        + entity.getClass().getSimpleName());
                }

                pl.work(1);
            }
            pl.end(null);
            return new ListResult<TreeNode>(printDataList);
        }

    }

    public static void batchFillPosts(PrintReport pr, List<Post> posts, Class<? extends RootPostWrapper> pwClass,
        ProgressListener pl) {
        List<Integer> ids = Util.convertList(posts, new Util.Converter<Post, Integer>() {
            @Override
            public Integer convert(Post s) { return s.getId(); }
        });
        // Ids are loaded back as PostImpl, and pwClass picks the wrapper that each post's print
        // data comes from.
        BatchPrintDataTask task = new BatchPrintDataTask(ids,PostImpl.class);
        task.setIsPost(pwClass);
        // The cast holds because the task returns a ListResult of TreeNodes; pl receives progress
        // through ClientTaskProgressListener.
        ListResult<TreeNode> result = (ListResult<TreeNode>) TaskManager.me().run(task, new ClientTaskProgressListener(pl));
        for (TreeNode node : result.getList()) {
            pr.addPrintData(node);
        }
    }
}
