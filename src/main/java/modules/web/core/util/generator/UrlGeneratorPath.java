/*
 * Callback that yields a generator's path and may adjust that generator.
 */
package modules.web.core.util.generator;

public abstract class UrlGeneratorPath {

    public abstract String getPath(UrlGenerator gen);
}
