/*
 * Extends the referee registration page for registration with a referee number. After the parent
 * fills the scope, eval adds the edition's districts grouped by nation id and the nation ids in
 * the referee register. If the form allows registration only from the register, non-admins see
 * only those nations. The language links are pointed at the number-based page. If request
 * parameters identify an entry in the register, they pre-fill its number, nation, birth date and
 * district.
 */
package modules.web.core.jangular;

import com.google.common.base.Predicate;

import common.HashListMap;
import common.Util;

import modules.EntityFactory;
import modules.common.RefereeRegister;
import modules.common.iface.Nation;
import modules.common.impl.NationImpl;
import modules.cup.iface.District;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.cup.impl.DistrictImpl;
import modules.regman.iface.LocalRefereeForm;
import modules.regman.impl.forms.referee.LocalRefereeFormImpl;

import org.apache.commons.lang.StringUtils;

public class RefereeNrRegistrationController extends RefereeRegistrationController
{
	public static class ExternalDistrict {
		public ExternalDistrict(District d) {
			this.code = d.getCode();
			this.name = d.getNameString();
			this.isPrivate = d.isPrivate();
		}
		
		public String code;
		public String name;
		public boolean isPrivate;
	}
	
	@Override
	public void eval(RegistrationScope scope)
	{
		// Runs first, because the steps below read and replace its nations and language choices.
		super.eval(scope);
		
		Edition edition = wr.getEdition();
		if (edition == null)
			edition = wr.getCup().getLatestEdition();
		
		SubCup subcup = wr.getSubCup();
		if (subcup == null)
			subcup = edition.getSubCups().get(0);
		
		LocalRefereeForm form = LocalRefereeFormImpl.getForm(edition, subcup);
		
		HashListMap<Integer, ExternalDistrict> map = new HashListMap<>();
		for (District d : DistrictImpl.getByEdition(edition))
		{
			// Private districts are listed only for admins.
			if (!d.isPrivate() || wr.isAdmin())
				map.add(d.getNation().getId(), new ExternalDistrict(d));
		}
		
		scope.refereeRegisterDistricts = map;
		scope.refereeRegisterNationIds = RefereeRegister.getNationIds(edition);
		scope.mayOnlyRegisterFromRegister = form.mayOnlyRegisterFromRegister().isTrue();
		
		// We must modify the list of nations in case the edition only allows registration from the register
		if (!wr.isAdmin()) {
			if (scope.mayOnlyRegisterFromRegister) {
				scope.nations = Util.filter(scope.nations, new Predicate<ExternalNation>(){
					@Override public boolean apply(ExternalNation input) {
						return scope.refereeRegisterNationIds.contains(input.id);
					}});
				scope.nations = Util.unique(scope.nations);
			}
			
			// A non-admin with exactly one nation left has it preselected.
			if (scope.nations.size() == 1)
				scope.nationId = scope.nations.get(0).id;
		}
		
		// String.replace rewrites every occurrence in each URL, not only the first.
		for (LanguageChoice lc : scope.languageChoices)
			lc.url = lc.url.replace("regreferee", "regrefereenr");
		
		
		// Pre-fill the form from request parameters, but only when they all match the referee register
		String refereeNr = wr.getParam("refereeNr");
		if (!StringUtils.isBlank(refereeNr))
		{
			String nationId = wr.getParam("nationId");
			String districtId = wr.getParam("districtId");
			
			// Pre-fill needs numeric nation and district ids that resolve to entities. The
			// register entry must have the same district, and the birth date must match the one on
			// record.
			if (Util.isNumeric(nationId) && Util.isNumeric(districtId))
			{
				Nation nation = EntityFactory.get(Util.toInt(nationId), NationImpl.class);
				District district = EntityFactory.get(Util.toInt(districtId), DistrictImpl.class);
				
				if (nation != null && district != null)
				{
					RefereeRegister.RefereeRegisterEntry referee = RefereeRegister.find(edition, nation, refereeNr);
					
					if (referee != null && referee.districtId.intValue() == district.getId())
					{
						String birthDate = wr.getParam("birthDate");
						
						if (!StringUtils.isBlank(birthDate) && Util.equals(referee.birthDate, birthDate))
						{
							// The number must start with the district code and a dash. For
							// example, district code AB and AB-123 store 123, while AB123 fills
							// nothing.
							if (refereeNr.startsWith(district.getCode() + "-"))
							{
								// The referee number is stored without its district prefix
								scope.refereeNr = refereeNr.substring(district.getCode().length() + 1);
								scope.nationId = nation.getId();
								scope.birthDate = birthDate;
								scope.district = new ExternalDistrict(district);
							}
						}
					}
				}
			}
		}
	}
}
