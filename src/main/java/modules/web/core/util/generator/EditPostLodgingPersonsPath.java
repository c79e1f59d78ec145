/*
 * Builds the registration-host link to a post's lodging-persons edit page; for example, post id 42
 * gives "/edit/reg/42/LodgingPersons".
 */
package modules.web.core.util.generator;

import modules.regman.iface.Post;
import modules.regman.wrap.PostWrapper;

public class EditPostLodgingPersonsPath extends UrlGeneratorPath {
	private Post p;
	public EditPostLodgingPersonsPath(Post p) {
		this.p=p;
	}
	public EditPostLodgingPersonsPath(PostWrapper pw) {
		this(pw.getPost());
	}
	@Override
	public String getPath(UrlGenerator gen) {
		gen.setHostType(UrlGenerator.HostType.Registration);
		String path="/edit/reg/"+p.getId()+"/LodgingPersons";
		return path;
	}

}
