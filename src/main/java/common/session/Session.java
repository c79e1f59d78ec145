/*
 * Holds one session row as a serializable value: id, user id, post id and last access time, copied
 * once from a DataSet. The package-private setters change only this in-memory object.
 */
package common.session;

import db.DataSet;

import java.io.Serializable;

public class Session implements Serializable {
	
	private static final long serialVersionUID = -3951752892091683198L;
	private String sessionid;	
	private int userId;
	private int postId;
	private long lastAccess;
	
	public Session(DataSet ds) {
		sessionid = ds.getString("sessionid");
		userId = ds.getInt("userId");
		postId = ds.getInt("postId");
		lastAccess = ds.getLong("lastAccess");
	}
	public int getUserId() {
		return userId;
	}
	void _setUserId(int userId) {
		this.userId = userId;
	}
	public int getPostId() {
		return postId;
	}
	void _setPostId(int postId) {
		this.postId = postId;
	}
	public String getId() {
		return sessionid;
	}
}
