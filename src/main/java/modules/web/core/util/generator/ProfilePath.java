/*
 * Builds the fixed "/profile" link and sets the generator to the registration host.
 */
package modules.web.core.util.generator;

public class ProfilePath extends UrlGeneratorPath {

	public ProfilePath() {
	}
	
	@Override
	public String getPath(UrlGenerator gen) {
		gen.setHostType(UrlGenerator.HostType.Registration);
		String path="/profile";
		return path;
	}

}
