/*
 * Builds the registration-host link to a post's main edit page; for example, post id 42 gives
 * "/edit/reg/42".
 */
package modules.web.core.util.generator;

import modules.regman.iface.Post;
import modules.regman.wrap.PostWrapper;

public class EditPostPath extends UrlGeneratorPath {
	private Post p;
	public EditPostPath(Post p) {
		this.p=p;
	}
	public EditPostPath(PostWrapper pw) {
		this(pw.getPost());
	}
	@Override
	public String getPath(UrlGenerator gen) {
		gen.setHostType(UrlGenerator.HostType.Registration);
		String path="/edit/reg/"+p.getId();
		return path;
	}

}
