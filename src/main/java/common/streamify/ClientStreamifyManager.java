/*
 * Turns each StreamifyManager operation into a Task subclass that stores the call's arguments as
 * fields. The task's run method makes the same call on whatever StreamifyManager.me() returns
 * where the task runs. Each override here builds its task, hands it to TaskManager.me().run and,
 * for the methods that return something, casts the returned TaskResult back and unwraps it. The
 * void operations return a null TaskResult, and their overrides ignore whatever run gives back.
 * The only state is the captured arguments. Nothing is shared between calls.
 */
package common.streamify;

import common.task.ObjectResult;
import common.task.StringTaskResult;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskResult;

import modules.cup.iface.Cup;
import modules.cup.iface.Match;
import modules.web.website.iface.StreamifyStream;
import modules.web.website.iface.Video;

/**
 * Wraps all calls to streamify in tasks which are run through the TaskManager.
 */
public class ClientStreamifyManager extends StreamifyManager {

	/**
	 * The fixed serialVersionUID in this and every other task keeps its stored form stable as long
	 * as the fields keep their names and types.
	 */
	public static class FinishBroadcastTask extends Task {
		private static final long serialVersionUID = -487126753899282482L;
		private Match m;
		private Cup cup;

		public FinishBroadcastTask(Cup cup, Match m) {
			this.cup = cup;
			this.m = m;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			StreamifyManager.me().finishBroadcast(cup, m);
			// There is no result to carry back, so null stands for "done". Any exception from the
			// call leaves run through its throws clause.
			return null;
		}
	}

	@Override
	public void finishBroadcast(Cup cup, Match m) {
		// The return value is discarded, so the caller cannot tell whether the transition request
		// succeeded.
		TaskManager.me().run(new FinishBroadcastTask(cup, m));
	}



	public static class StartBroadcastTask extends Task {
		private static final long serialVersionUID = -8302001016658879435L;
		private Match m;
		private Cup cup;

		public StartBroadcastTask(Cup cup, Match m) {
			this.cup = cup;
			this.m = m;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			StreamifyManager.me().startBroadcast(cup, m);
			return null;
		}
	}

	@Override
	public void startBroadcast(Cup cup, Match m) {
		TaskManager.me().run(new StartBroadcastTask(cup, m));
	}
	
	
	public static class RemoveBroadcastTask extends Task {
		private static final long serialVersionUID = 3728754205518956114L;
		private Cup cup;
		private Video stream;

		public RemoveBroadcastTask(Cup cup, Video stream) {
			this.cup = cup;
			this.stream = stream;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			StreamifyManager.me().removeBroadcast(cup, stream);
			return null;
		}
	}

	@Override
	public void removeBroadcast(Cup cup, Video stream) {
		TaskManager.me().run(new RemoveBroadcastTask(cup,stream));
	}

	public static class PostBroadcastTask extends Task {
		private static final long serialVersionUID = -6519690856079824314L;
		private Cup cup;
		private Streamify.StreamifyBroadcastPayload payload;

		public PostBroadcastTask(Cup cup, Streamify.StreamifyBroadcastPayload payload) {
			this.cup = cup;
			this.payload = payload;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			// The response is wrapped as an ObjectResult so that postBroadcast below can cast it
			// back. The wrapped value can be null, because the server implementation returns null
			// after logging a failed request.
			return new ObjectResult(StreamifyManager.me().postBroadcast(cup, payload));
		}
	}

	@Override
	public Streamify.StreamifyBroadcastResponse postBroadcast(Cup cup,
			Streamify.StreamifyBroadcastPayload payload) {
		// The cast relies on TaskManager.run returning the ObjectResult built by
		// PostBroadcastTask.run. A different TaskResult type would throw ClassCastException here.
		ObjectResult result = (ObjectResult) TaskManager.me().run(new PostBroadcastTask(cup, payload));
		return ((Streamify.StreamifyBroadcastResponse)result.getResult());
	}

	
	

	public static class PostLiveStreamTask extends Task {
		private static final long serialVersionUID = 7533140066839985804L;
		private Cup cup;
		private Streamify.StreamifyLivestreamPayload payload;

		public PostLiveStreamTask(Cup cup, Streamify.StreamifyLivestreamPayload payload) {
			this.cup = cup;
			this.payload = payload;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			// The same wrapping as PostBroadcastTask. A failed server request yields an
			// ObjectResult that holds null.
			return new ObjectResult(StreamifyManager.me().postLivestream(cup, payload));
		}
	}

	@Override
	public Streamify.StreamifyLivestreamResponse postLivestream(Cup cup,
			Streamify.StreamifyLivestreamPayload payload) {
		ObjectResult result = (ObjectResult) TaskManager.me().run(new PostLiveStreamTask(cup, payload));
		return ((Streamify.StreamifyLivestreamResponse)result.getResult());
	}

	
	
	
	
	/**
	 * The server's putBroadcast catches nothing, so HTTP errors escape from this task's run rather
	 * than becoming a null result.
	 */
	public static class PutBroadcastTask extends Task {
		private static final long serialVersionUID = -1745688184516022266L;
		private Cup cup;
		private Streamify.StreamifyBroadcastPayload payload;

		public PutBroadcastTask(Cup cup, Streamify.StreamifyBroadcastPayload payload) {
			this.cup = cup;
			this.payload = payload;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			return new ObjectResult(StreamifyManager.me().putBroadcast(cup, payload));
		}
	}

	@Override
	public Streamify.StreamifyBroadcastResponse putBroadcast(Cup cup,
			Streamify.StreamifyBroadcastPayload payload) {
		// The result is unwrapped exactly as in postBroadcast. Only the task type and the HTTP
		// call behind it differ.
		ObjectResult result = (ObjectResult) TaskManager.me().run(new PutBroadcastTask(cup, payload));
		return ((Streamify.StreamifyBroadcastResponse)result.getResult());
	}

	

	public static class RemoveLiveStreamTask extends Task {
		private static final long serialVersionUID = 7438927994290460529L;
		private StreamifyStream source;
		private Cup cup;

		public RemoveLiveStreamTask(Cup cup, StreamifyStream source) {
			this.cup = cup;
			this.source = source;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			StreamifyManager.me().removeLiveStream(cup, source);
			return null;
		}
	}

	@Override
	public void removeLiveStream(Cup cup, StreamifyStream source) {
		TaskManager.me().run(new RemoveLiveStreamTask(cup, source));
	}
	
	
	
	
	
	
	/**
	 * The name and password travel as plain fields of the task, so they are part of any stored or
	 * transmitted form of it.
	 */
	public static class CreateTokenTask extends Task {
		private static final long serialVersionUID = 743279942190460529L;
		private String name;
		private String password;

		public CreateTokenTask(String name, String password) {
			this.name = name;
			this.password = password;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			// StringTaskResult carries the token. The token is null when the server-side call
			// fails and logs the error.
			String token = StreamifyManager.me().createToken(name, password);
			return new StringTaskResult(token);
		}
	}

	@Override
	public String createToken(String name, String password) {
		// The result must be the StringTaskResult built by CreateTokenTask.run, and its string may
		// be null on failure.
		StringTaskResult result = (StringTaskResult) TaskManager.me().run(new CreateTokenTask(name, password));
		return result.getString();
	}

}
