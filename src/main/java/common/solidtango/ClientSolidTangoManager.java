/*
 * Runs every manager operation as a queued task instead of calling the remote video service
 * itself. Each override wraps the call's arguments in a small Task subclass and hands it to
 * TaskManager.me().run. That task's run method later calls the same operation on
 * SolidTangoManager.me(), which is the manager that Context supplies wherever the task executes.
 * Void operations return no TaskResult. The three operations that produce a response wrap it in an
 * ObjectResult, and the scheduling method casts it back to the response type.
 */
package common.solidtango;

import common.solidtango.SolidTango.SolidTangoLivesourcePayload;
import common.solidtango.SolidTango.SolidTangoLivesourceResponse;
import common.solidtango.SolidTango.SolidTangoLivestreamPayload;
import common.solidtango.SolidTango.SolidTangoLivestreamResponse;
import common.solidtango.SolidTango.SolidTangoScoreboardPayload;
import common.task.ObjectResult;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskResult;

import modules.cup.iface.Cup;
import modules.cup.iface.Match;
import modules.web.website.iface.SolidTangoSource;
import modules.web.website.iface.Video;

public class ClientSolidTangoManager extends SolidTangoManager {

	/**
	 * Source overload: the source object travels with the task, so the task later calls the source
	 * overload of finishLivestream, not the match overload.
	 */
	@Override
	public void finishLivestream(Cup cup, SolidTangoSource source) {
		// schedule as task
		TaskManager.me().run(new FinishLivestreamSourceTask(cup, source));
	}

	/**
	 * Carries the cup and source, set once in the constructor, so that the source-based finish can
	 * be replayed when the task runs.
	 */
	public static class FinishLivestreamSourceTask extends Task {

		private static final long serialVersionUID = -487126759282482L;

		private SolidTangoSource source;
		private Cup cup;

		public FinishLivestreamSourceTask(Cup cup, SolidTangoSource source) {
			this.cup = cup;
			this.source = source;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			// The manager is resolved when the task runs, not when it is built, so the call goes
			// to whichever implementation Context supplies in the executing process.
			SolidTangoManager.me().finishLivestream(cup, source);
			// Returns null because this operation yields nothing to pass back to the caller.
			return null;
		}

	}

	/**
	 * Match overload: only the match is carried, so any lookup derived from it is left to the
	 * manager that runs the task.
	 */
	@Override
	public void finishLivestream(Cup cup, Match m) {
		// schedule as task
		TaskManager.me().run(new FinishLivestreamTask(cup, m));
	}

	public static class FinishLivestreamTask extends Task {

		private static final long serialVersionUID = -487126753899282482L;

		private Match m;
		private Cup cup;

		public FinishLivestreamTask(Cup cup, Match m) {
			this.cup = cup;
			this.m = m;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			SolidTangoManager.me().finishLivestream(cup, m);
			return null;
		}

	}

	/**
	 * Schedules the start of recording for the match. As with the other void operations, the
	 * caller gets nothing back to show whether it succeeded.
	 */
	@Override
	public void startLivestream(Cup cup, Match m) {
		// schedule as task
		TaskManager.me().run(new StartLivestreamTask(cup, m));
	}

	public static class StartLivestreamTask extends Task {

		private static final long serialVersionUID = -487126753899282482L;

		private Match m;
		private Cup cup;

		public StartLivestreamTask(Cup cup, Match m) {
			this.cup = cup;
			this.m = m;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			SolidTangoManager.me().startLivestream(cup, m);
			return null;
		}

	}

	/**
	 * putScoreboard and putScoreboardOnSource schedule separate task types, so the executing
	 * manager is asked for the matching operation. The id string is passed through unchanged.
	 */
	@Override
	public void putScoreboard(Cup cup, String sourceId, SolidTangoScoreboardPayload payload) {
		// schedule as task
		TaskManager.me().run(new PutScoreboardTask(cup, sourceId, payload));
	}

	public static class PutScoreboardTask extends Task {

		private static final long serialVersionUID = -6884784248799617695L;

		private Cup cup;
		private String sourceId;
		private SolidTangoScoreboardPayload payload;

		public PutScoreboardTask(Cup cup, String sourceId, SolidTangoScoreboardPayload payload) {
			this.cup = cup;
			this.sourceId = sourceId;
			this.payload = payload;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			// Forwards the same three arguments to the manager's putScoreboard.
			SolidTangoManager.me().putScoreboard(cup, sourceId, payload);
			return null;
		}

	}

	@Override
	public void putScoreboardOnSource(Cup cup, String sourceId, SolidTangoScoreboardPayload payload) {
		// schedule as task
		TaskManager.me().run(new PutScoreboardOnSourceTask(cup, sourceId, payload));
	}

	public static class PutScoreboardOnSourceTask extends Task {

		private static final long serialVersionUID = -4323611774636895578L;

		private Cup cup;
		private String sourceId;
		private SolidTangoScoreboardPayload payload;

		public PutScoreboardOnSourceTask(Cup cup, String sourceId, SolidTangoScoreboardPayload payload) {
			this.cup = cup;
			this.sourceId = sourceId;
			this.payload = payload;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			// Forwards to putScoreboardOnSource rather than putScoreboard, which keeps the two
			// targets apart when the task runs.
			SolidTangoManager.me().putScoreboardOnSource(cup, sourceId, payload);
			return null;
		}

	}

	/**
	 * Removes a livestream video. Live sources are removed separately through removeLiveSource.
	 */
	@Override
	public void removeLivestream(Cup cup, Video stream) {
		// schedule as task
		TaskManager.me().run(new RemoveLivestreamTask(cup, stream));
	}

	public static class RemoveLivestreamTask extends Task {

		private static final long serialVersionUID = 3728754205518956114L;

		private Cup cup;
		private Video stream;

		public RemoveLivestreamTask(Cup cup, Video stream) {
			this.cup = cup;
			this.stream = stream;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			SolidTangoManager.me().removeLivestream(cup, stream);
			return null;
		}

	}

	/**
	 * Publish and unpublish share PublishLivestreamTask. The boolean given here, true for publish,
	 * selects which manager call the task makes.
	 */
	@Override
	public void publishLivestream(Cup cup, Video stream) {
		// schedule as task
		TaskManager.me().run(new PublishLivestreamTask(cup, stream, true));
	}

	/**
	 * Passes false, so the shared task calls unpublishLivestream.
	 */
	@Override
	public void unpublishLivestream(Cup cup, Video stream) {
		// schedule as task
		TaskManager.me().run(new PublishLivestreamTask(cup, stream, false));
	}

	public static class PublishLivestreamTask extends Task {

		private static final long serialVersionUID = -1574021583275479102L;

		private Cup cup;
		private Video stream;
		/**
		 * Chooses between the two manager calls in run: true publishes, false unpublishes.
		 */
		private boolean doPublish;

		public PublishLivestreamTask(Cup cup, Video stream, boolean doPublish) {
			this.cup = cup;
			this.stream = stream;
			this.doPublish = doPublish;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			if (this.doPublish)
				SolidTangoManager.me().publishLivestream(cup, stream);
			else
				SolidTangoManager.me().unpublishLivestream(cup, stream);
			return null;
		}

	}

	/**
	 * Unlike the void operations, the caller needs the response. The method casts what
	 * TaskManager.run returns to ObjectResult and unwraps it, which relies on run handing back the
	 * ObjectResult that PostLiveStreamTask.run produced.
	 */
	@Override
	public SolidTangoLivestreamResponse postLivestream(Cup cup, SolidTangoLivestreamPayload payload) {
		// schedule as task
		ObjectResult result = (ObjectResult) TaskManager.me().run(new PostLiveStreamTask(cup, payload));
		// The unwrapped object must be a livestream response; any other type here throws
		// ClassCastException.
		return (SolidTangoLivestreamResponse) result.getResult();
	}

	public static class PostLiveStreamTask extends Task {

		private static final long serialVersionUID = -6519690856079824314L;

		private Cup cup;
		private SolidTangoLivestreamPayload payload;

		public PostLiveStreamTask(Cup cup, SolidTangoLivestreamPayload payload) {
			this.cup = cup;
			this.payload = payload;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			// Wraps the manager's response in an ObjectResult so it can travel back as a
			// TaskResult.
			return new ObjectResult(SolidTangoManager.me().postLivestream(cup, payload));
		}

	}

	@Override
	public SolidTangoLivesourceResponse postLivesource(Cup cup, SolidTangoLivesourcePayload payload) {
		// schedule as task
		ObjectResult result = (ObjectResult) TaskManager.me().run(new PostLivesourceTask(cup, payload));
		// Same unwrap as postLivestream, but the result is cast to the live source response type.
		return (SolidTangoLivesourceResponse) result.getResult();
	}

	public static class PostLivesourceTask extends Task {

		private static final long serialVersionUID = 7533140066839985804L;

		private Cup cup;
		private SolidTangoLivesourcePayload payload;

		public PostLivesourceTask(Cup cup, SolidTangoLivesourcePayload payload) {
			this.cup = cup;
			this.payload = payload;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			// The live source response is wrapped the same way as the livestream responses.
			return new ObjectResult(SolidTangoManager.me().postLivesource(cup, payload));
		}

	}

	@Override
	public SolidTangoLivestreamResponse putLivestream(Cup cup, SolidTangoLivestreamPayload payload) {
		// schedule as task
		ObjectResult result = (ObjectResult) TaskManager.me().run(new PutLivestreamTask(cup, payload));
		// Uses the same task-result route as postLivestream, through a separate task type so that
		// the executing manager calls putLivestream.
		return (SolidTangoLivestreamResponse) result.getResult();
	}

	public static class PutLivestreamTask extends Task {

		private static final long serialVersionUID = -1745688184516022266L;

		private Cup cup;
		private SolidTangoLivestreamPayload payload;

		public PutLivestreamTask(Cup cup, SolidTangoLivestreamPayload payload) {
			this.cup = cup;
			this.payload = payload;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			return new ObjectResult(SolidTangoManager.me().putLivestream(cup, payload));
		}

	}

	@Override
	public void removeLiveSource(Cup cup, SolidTangoSource source) {
		// schedule as task
		TaskManager.me().run(new RemoveLivesourceTask(cup, source));
	}

	/**
	 * Deletes a live source, not a livestream. The source object rides with the task until it
	 * runs.
	 */
	public static class RemoveLivesourceTask extends Task {

		private static final long serialVersionUID = 7438927994290460529L;

		private SolidTangoSource source;
		private Cup cup;

		public RemoveLivesourceTask(Cup cup, SolidTangoSource source) {
			this.cup = cup;
			this.source = source;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			SolidTangoManager.me().removeLiveSource(cup, source);
			return null;
		}

	}

}
