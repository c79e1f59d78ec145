/*
 * Lets templates look up specific enum constants by name, or list them.
 */
package modules.web.tools;

import common.Util;

import modules.common.impl.SponsorImpl;
import modules.cup.iface.Edition;
import modules.cup.iface.Stage;
import modules.regman.impl.forms.team.SpecialFoodFormImpl;

public class EnumTool {
  public Edition.EditionStatusTags getEditionStatusTag(String ename) {
    // valueOf throws IllegalArgumentException on an unknown name, unlike getSponsorPlacement,
    // which passes SponsorPlacement.Default to Util.toEnum.
    return Edition.EditionStatusTags.valueOf(ename);
  }
  
  public SpecialFoodFormImpl.SpecialFoods[] getAllSpecialFoods() {
    return SpecialFoodFormImpl.SpecialFoods.values();
  }
  
  public SponsorImpl.SponsorPlacement getSponsorPlacement(String s) {
    return Util.toEnum(s, SponsorImpl.SponsorPlacement.Default);
  }
  
  public Stage.StageType getStageType(String s) {
    return Stage.StageType.valueOf(s);
  }

}
