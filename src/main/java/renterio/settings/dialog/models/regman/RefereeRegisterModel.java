/*
 * Edits the edition's referee register, turning each stored entry into a template that carries its
 * nation, district, referee number and personal details. Templates can also be filled from an
 * import, where the column-annotated fields are read and three static methods resolve the Land,
 * Distrikt and Domarnummer cells. These depend on each other in that order: the district lookup
 * needs the nation already resolved, and the referee number needs the district. The pair of nation
 * and referee number is declared unique and serves as the register key, which manifest uses to
 * delete entries and under which it inserts them again.
 */
package renterio.settings.dialog.models.regman;

import common.imports.ImportObject;

import modules.common.RefereeRegister;
import modules.common.RefereeRegister.RefereeRegisterEntry;
import modules.common.iface.Nation;
import modules.common.impl.NationImpl;

import renterio.regman.manager.imports.ChooseDistrictTemplateDialog;
import renterio.regman.manager.imports.ChooseNationDialog;
import renterio.settings.dialog.ImportTemplateParserListener.ImportRealizationContext;
import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.annotations.ImportField;
import renterio.settings.dialog.annotations.ImportMethod;
import renterio.settings.dialog.annotations.Unique;
import renterio.settings.dialog.holders.regman.referee.RefereeRegisterSettingsHolder;
import renterio.settings.dialog.models.DistrictsModel;
import renterio.settings.dialog.models.DistrictsModel.DistrictTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class RefereeRegisterModel extends
		ObjectTemplateModel<RefereeRegisterModel.RefereeRegisterEntryTemplate> {
	private SuperModel supermodel;

	public RefereeRegisterModel(SuperModel supermodel) {
		super(supermodel, RefereeRegisterEntryTemplate.class,
				new RefereeRegisterEntryTemplate[] {});
		this.supermodel = supermodel;
	}

	@Unique(value = { "refereeNr", "nation" }, message = "Två domare från samma land får inte ha samma nummer!",
			link = RefereeRegisterSettingsHolder.class)
	public static class RefereeRegisterEntryTemplate extends ObjectTemplate {
		// This is the stored entry the template was loaded from, and it stays unset when the
		// no-argument constructor is used.
		public RefereeRegisterEntry entry;

		public RefereeRegisterEntryTemplate(SuperModel supermodel,
				RefereeRegisterEntry entry) {
			super();
			this.entry = entry;
			this.nation = (Nation) NationImpl.SQL.getEntity(entry.nationId);
			// The district is taken from the templates that DistrictsModel currently holds, not
			// from a fresh load, so the link is found only if that model is already built.
			this.district = supermodel.model(DistrictsModel.class).get(entry.getDistrict());
			this.refereeNr = entry.refereeNr;
			this.firstName = entry.firstName;
			this.lastName = entry.lastName;
			this.club = entry.club;
			this.birthDate = entry.birthDate;
			this.street = entry.street;
			this.postal = entry.postal;
			this.city = entry.city;
			this.phone = entry.phone;
			this.email = entry.email;
		}

		public RefereeRegisterEntryTemplate() {
		}

		@ImportField(column = "Land", require = true, storeKey = "nationKeys")
		public Nation nation;

		@ImportField(column = "Distrikt", storeKey = "districtKeys")
		public DistrictTemplate district;

		@ImportField(column = "Domarnummer", storeKey = "refereeNrKeys", require = true)
		public String refereeNr;

		@ImportField(column = "Domarklubb")
		public String club;

		@ImportField(column = "Förnamn")
		public String firstName;

		@ImportField(column = "Efternamn")
		public String lastName;

		@ImportField(column = "Födelsedatum (ÅÅÅÅMMDD)")
		public String birthDate;

		@ImportField(column = "Gatuadress")
		public String street;

		@ImportField(column = "Postkod")
		public String postal;

		@ImportField(column = "Stad")
		public String city;

		@ImportField(column = "Telefon")
		public String phone;

		@ImportField(column = "E-post")
		public String email;

		@Override
		public String toString() {
			return firstName + " " + lastName;
		}

		// Looks the nation up by the raw cell text first, and only when that fails does it ask the
		// user to pick one in a dialog that is given the trimmed, lower-cased text. A dialog
		// result above zero aborts the whole import with an exception. The dialog's save choice is
		// passed on with the nation.
		@ImportMethod("Land")
		public static ImportObject<Nation> getNation(String _value,
				ImportRealizationContext context) {
			Nation nation = (Nation) NationImpl.getByCodes
					.getEntity(_value);
			boolean save = false;
			String value = _value.trim().toLowerCase();
			if (nation == null) {
				ChooseNationDialog dialog = new ChooseNationDialog(null,
						value);
				if (dialog.open() > 0) {
					throw new RuntimeException("User aborted!");
				}
				nation = dialog.getNation();
				save = dialog.shouldSave();
			}
			return new ImportObject<Nation>(nation, save);
		}

		// Finds the district from the nation already resolved for the Land column together with
		// the cell text, and asks the user when nothing matches; a positive dialog result aborts
		// the import. The user's save choice is set as tempSave on the returned object, while its
		// save constructor argument stays false.
		@ImportMethod("Distrikt")
		public static ImportObject<DistrictTemplate> getDistrictTemplate(
				String _value, ImportRealizationContext context) {
			DistrictsModel districtsModel = context.supermodel.model(DistrictsModel.class);
			Nation nation = (Nation) context.objects.get("Land");
			boolean save = false;
			DistrictTemplate template = districtsModel.get(nation, _value);
			if(template == null) {
				ChooseDistrictTemplateDialog d = new ChooseDistrictTemplateDialog(null, _value, districtsModel);
				if(d.open() > 0) {
					throw new RuntimeException("User aborted");
				}
				template = d.getDistrict();
				save = d.shouldSave();
			}
			ImportObject<DistrictTemplate> io = new ImportObject<DistrictTemplate>(template, false);
			io.tempSave = save;
			return io;
		}

		@ImportMethod("Domarnummer")
		public static ImportObject<String> getRefereeNr(String _value,
				ImportRealizationContext context) {
			DistrictTemplate template = (DistrictTemplate) context.objects.get("Distrikt");
			// Prefix the district code unless the number already carries one
			if(template != null && !_value.contains("-")) {
				// With district code AB and cell value 123 the result is AB-123. A value that
				// already holds a dash, such as 12-3, is left as it is, and so is any value when
				// no district was resolved.
				_value = template.code + "-" + _value;
			}
			return new ImportObject<String>(_value, false);
		}
	}

	@Override
	protected void manifest(RefereeRegisterEntryTemplate template,
			RefereeRegisterEntryTemplate original,
			ObjectProgressListener pl) {
		// The row to delete is found by nation and referee number, the same pair declared unique
		// on the template.
		if (template.removed) {
			RefereeRegister.delete(supermodel.getEdition(),
					template.nation, template.refereeNr);
		} else {
			// When the key of an existing entry changes, the row under the old key is deleted
			// first; insert writes under the new key and would leave the old row in place.
			if (original != null) {
				if (isChanged("nation") || isChanged("refereeNr")
						|| isChanged("region")) {
					RefereeRegister.delete(
							supermodel.getEdition(), original.nation,
							original.refereeNr);
				}
			}
			// The district is stored by its id, and the id is null when the entry has no district.
			Integer districtId = null;
			if(template.district != null)
				districtId = template.district.district.getId();
			// Every template that is not removed is inserted again with all of its fields, whether
			// or not anything changed.
			RefereeRegister.insert(supermodel.getEdition(),
					template.nation, template.refereeNr,
					template.firstName, template.lastName,
					districtId, template.club, template.birthDate, template.street, template.postal,
					template.city, template.phone, template.email);
		}
	}

	@Override
	public void build(SuperModel supermodel) {
		for (RefereeRegisterEntry entry : RefereeRegister
				.getAll(supermodel.getEdition())) {
			add(new RefereeRegisterEntryTemplate(supermodel, entry));
		}
	}

	@Override
	public void register(SuperModel supermodel) {
		// Links this model to DistrictsModel, whose templates the district field points to.
		supermodel.register(this, supermodel.model(DistrictsModel.class));
	}

}
