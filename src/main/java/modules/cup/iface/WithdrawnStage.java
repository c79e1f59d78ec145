/*
 * Subtype of Stage that declares no members of its own.
 */
package modules.cup.iface;

public interface WithdrawnStage extends Stage {

}
