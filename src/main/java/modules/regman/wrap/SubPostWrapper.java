/*
 * Base for wrappers of posts nested under a parent post of type P. Subclasses resolve the parent
 * wrapper, and setParent relinks only the underlying posts.
 */
package modules.regman.wrap;

import modules.regman.collection.PostCollection;
import modules.regman.iface.Post;
import modules.regman.iface.SubForm;

public abstract class SubPostWrapper<P extends PostWrapper> extends PostWrapper {
	private static final long serialVersionUID = -2405904677922525271L;

	public SubPostWrapper(Post post)
	{
		super(post);
	}
	
	protected Post getParentPost()
	{
		return getPost().getParent();
	}
	
	public abstract P getParent();
	
	public void setParent(P parent)
	{
		post.setParent(parent.post);
	}
	
	public int getRank(SubForm form)
	{
		PostCollection<SubPostWrapper<P>> pc = 
				(PostCollection<SubPostWrapper<P>>)getParent().getSubPosts(form);

		//leave out unmanifested and removed posts
		
		pc = pc.without("!manifest", "removed");
		
		// The rank is the index within the filtered collection, so only sub-posts that pass the
		// filter are counted ahead of this one.
		return pc.indexOf(this);
	}
}
