/*
 * Declares an empty public class with no members.
 */
package common.server.monitor;

public class PingPost {
}
