/*
 * Declares the scheduling side of a location: an arena has its own and its parent's supported
 * sizes, a surface, glue and grandstand settings, a quality, an index, opening hours, and
 * per-edition lookups for its play days, playing divisions and matches.
 */
package modules.schedule.iface;

import java.util.List;
import java.util.Map;

import modules.common.iface.Location;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.iface.SubCup;
import modules.schedule.impl.Surface;

public interface Arena extends Location
{
	public abstract List<Size> getSupportedSizes();
    /**
     * ArenaImpl answers with the parent arena's sizes, or an empty list when the parent is not an
     * arena.
     */
    public abstract List<Size> getParentSizes();
	public abstract void addSupportedSize(Size size);
	public abstract void removeSupportedSize(Size item);
    public abstract String getNameString();
    public abstract void setSurface(Surface surface);
    public abstract Surface getSurface();
    public abstract void supportGlue(boolean support);
    public abstract void supportGrandStand(int size);
    public abstract List<EditionDay> getPlayDays(Edition ed);
    public abstract boolean isInUse();
    public abstract Map<EditionDay,List<Division>> getPlayingDivisions(Edition ed, SubCup subcup);
    public abstract OpeningHours getOpeningHours();
    public abstract int getQuality();
    public abstract void setQuality(int quality);
    public abstract int getIndex();
    public abstract List<Match> getMatches(EditionDay day);
	public abstract int getParentIndex();
	

}
