package modules.web.tools;

/**
 * The application-wide "log" object of the templates' Velocity context (see
 * modules.web.core.impl.WebContext). No template in the tree calls a method on it.
 */
public class LogTool {
}
