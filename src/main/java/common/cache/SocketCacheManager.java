/*
 * Binds cache operations to one server task and its socket, and passes each call to the
 * process-wide ServerCacheManager. Keys cleared here are sent to the task's client and then tagged
 * with the task's socket id, so the server manager does not send them back to listeners on the
 * same socket.
 */
package common.cache;

import common.log.Logga;
import common.server.ServerTask;
import common.task.Task;

import java.io.IOException;

public class SocketCacheManager extends CacheManager {
	/**
	 * The cast throws if the global manager is not a ServerCacheManager.
	 */
	private ServerCacheManager manager = (ServerCacheManager)CacheManager.me();
	
	private ServerTask task;

	public SocketCacheManager(ServerTask task) {
		this.task = task;
	}

	@Override
	public void clear(CacheKey key) {
		Logga.Debug("Cache", "Clear cache call on SocketCacheManager (socketId:" + task.socketId + ",taskId:" + task.getTask().id + ")");
		try {
			task.writeResult(new CacheKeyTaskResult(key));
		} catch (IOException e) {
			// A failed write is only logged, and the key is still handled locally below.
			Logga.Debug("Cache", "Clear cache call FAILED on SocketCacheManager (socketId:" + task.socketId + ",taskId:" + task.getTask().id + ")");
		}
		handle(key);
		
	}

	@Override
	public void broadcastClear(CacheKey key) {
		if(key.taint == Taints.general && key.getCupId() == 0){
			Logga.Crash(new RuntimeException("Clearing general with cupId 0"));
		}

		manager.broadcastClear(key);
	}

	@Override
	public void handle(CacheKey key) {
		manager.handle(key, task.socketId);
	}

	@Override
	public void register(CacheManagerListener cache, CacheManager.CacheListenerPriorities priority) {
		// Goes through the two-argument register, so this listener is not tied to the task's
		// socket; registerForSocket below ties it to the socket.
		manager.register(cache, priority);
	}	
	
	public void registerForSocket(CacheManagerListener cache, CacheManager.CacheListenerPriorities priority) {
		manager.register(cache, priority, task.socketId);
	}

	@Override
	public void unregister(CacheManagerListener cache){
		manager.unregister(cache);
	}

	@Override
	public void clearAll() {
		manager.clearAll();
	}

	

}
