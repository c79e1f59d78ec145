/*
 * Holds the edition's schedule settings in one template and saves them. For each ArrivalMethod it
 * keeps a delay value and a flag saying whether scheduling uses arrival information. For players,
 * leaders and other team links it keeps a flag saying whether scheduling uses those dependencies,
 * plus an amount of rest. build reads the edition's EditionSettings into a single template, and
 * manifest writes back only the fields that isChanged reports as edited. With no
 * doHandleManifestationChange override, saving here triggers no notifications from this model.
 */
package renterio.settings.dialog.models;

import modules.cup.iface.Edition;
import modules.cup.iface.EditionSettings;
import modules.regman.impl.ArrivalMethod;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.annotations.Validate;
import renterio.settings.dialog.predicates.IsTruePredicate;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class EditionSettingsModel extends ObjectTemplateModel<EditionSettingsModel.EditionSettingsTemplate> {

	/**
	 * Captured in the constructor; build reads the settings from this edition and ignores the
	 * supermodel it is passed.
	 */
	private Edition edition;

	/**
	 * Field-for-field mirror of EditionSettings. Each int or boolean pairs with exactly one
	 * getter, read in the constructor, and one setter, called in manifest.
	 */
	public static class EditionSettingsTemplate extends ObjectTemplate {
		
		/**
		 * Set only by the EditionSettings constructor; the no-arg constructor leaves it null, and
		 * manifest would then have nothing to write to once any field counts as changed.
		 */
		public EditionSettings editionSettings;

		/**
		 * One delay for each ArrivalMethod, read with getArrivalDelay and written with
		 * setArrivalDelay for that same method; None covers teams whose arrival method is not set.
		 */
		public int arrivalDelayNone;
		public int arrivalDelayCar;
		public int arrivalDelayBus;
		public int arrivalDelayBoat;
		public int arrivalDelayTrain;
		public int arrivalDelayAirplane;
		/**
		 * Each of the six arrival flags carries the same Validate settings, with IsTruePredicate,
		 * block = false and confirm = true. Only the message differs, naming the arrival method it
		 * applies to.
		 */
		@Validate( predicate = IsTruePredicate.class, block = false, confirm = true, type = SidebarSettingsHolder.SidebarTypes.information, message = "Bekräfta att du vill att schemaläggningen ska bortse från ankomsttiden där ankomstsättet inte är känt.")
		public boolean useArrivalInformationInScheduleNone;
		@Validate( predicate = IsTruePredicate.class, block = false, confirm = true, type = SidebarSettingsHolder.SidebarTypes.information, message = "Bekräfta att du vill att schemaläggningen ska bortse från ankomsttiden när laget kommer med Bil.")
		public boolean useArrivalInformationInScheduleCar;
		@Validate( predicate = IsTruePredicate.class, block = false, confirm = true, type = SidebarSettingsHolder.SidebarTypes.information, message = "Bekräfta att du vill att schemaläggningen ska bortse från ankomsttiden när laget kommer med Buss.")
		public boolean useArrivalInformationInScheduleBus;
		@Validate( predicate = IsTruePredicate.class, block = false, confirm = true, type = SidebarSettingsHolder.SidebarTypes.information, message = "Bekräfta att du vill att schemaläggningen ska bortse från ankomsttiden när laget kommer med Båt.")
		public boolean useArrivalInformationInScheduleBoat;
		@Validate( predicate = IsTruePredicate.class, block = false, confirm = true, type = SidebarSettingsHolder.SidebarTypes.information, message = "Bekräfta att du vill att schemaläggningen ska bortse från ankomsttiden när laget kommer med Tåg.")
		public boolean useArrivalInformationInScheduleTrain;
		@Validate( predicate = IsTruePredicate.class, block = false, confirm = true, type = SidebarSettingsHolder.SidebarTypes.information, message = "Bekräfta att du vill att schemaläggningen ska bortse från ankomsttiden när laget kommer med Flygplan.")
		public boolean useArrivalInformationInScheduleAirplane;
		
		/**
		 * Whether scheduling uses team links through players, leaders and other links. Each flag
		 * is paired with the rest value of the same group below.
		 */
		public boolean usePlayerTeamDependenciesInSchedule;
		public boolean useLeaderTeamDependenciesInSchedule;
		public boolean useOtherTeamDependenciesInSchedule;
		/**
		 * Rest values for the three dependency groups, read and written apart from their flags, so
		 * a rest value is kept even while its flag is off.
		 */
		public int playerTeamDependencyRest;
		public int leaderTeamDependencyRest;
		public int otherTeamDependencyRest;
		
		public EditionSettingsTemplate() {
			super();
		}

		/**
		 * Loads each field from the settings once; later edits change only the template until
		 * manifest writes them back.
		 */
		public EditionSettingsTemplate(EditionSettings e) {
			super();
			this.editionSettings = e;
			
			// The six delays are read one ArrivalMethod at a time, in the same order as the fields
			// are declared.
			arrivalDelayNone = e.getArrivalDelay(ArrivalMethod.None);
			arrivalDelayCar = e.getArrivalDelay(ArrivalMethod.Car);
			arrivalDelayBus = e.getArrivalDelay(ArrivalMethod.Bus);
			arrivalDelayBoat = e.getArrivalDelay(ArrivalMethod.Boat);
			arrivalDelayTrain = e.getArrivalDelay(ArrivalMethod.Train);
			arrivalDelayAirplane = e.getArrivalDelay(ArrivalMethod.Airplane);
			
			// The six arrival-information flags are read per method in the same order, so each
			// field matches its annotation's message.
			useArrivalInformationInScheduleNone = e.isArrivalInfoUsedInSchedule(ArrivalMethod.None);
			useArrivalInformationInScheduleCar = e.isArrivalInfoUsedInSchedule(ArrivalMethod.Car);
			useArrivalInformationInScheduleBus = e.isArrivalInfoUsedInSchedule(ArrivalMethod.Bus);
			useArrivalInformationInScheduleBoat = e.isArrivalInfoUsedInSchedule(ArrivalMethod.Boat);
			useArrivalInformationInScheduleTrain = e.isArrivalInfoUsedInSchedule(ArrivalMethod.Train);
			useArrivalInformationInScheduleAirplane = e.isArrivalInfoUsedInSchedule(ArrivalMethod.Airplane);
			
			// The dependency flags and rest values come from separate getters, one per group.
			usePlayerTeamDependenciesInSchedule = e.isPlayerTeamDependenciesUsedInSchedule();
			useLeaderTeamDependenciesInSchedule = e.isLeaderTeamDependenciesUsedInSchedule();
			useOtherTeamDependenciesInSchedule = e.isOtherTeamDependenciesUsedInSchedule();
			playerTeamDependencyRest = e.getPlayerTeamDependencyRest();
			leaderTeamDependencyRest = e.getLeaderTeamDependencyRest();
			otherTeamDependencyRest = e.getOtherTeamDependencyRest();
		}
		
		@Override
		public String toString(){
			return "";
		}

	}

	public EditionSettingsModel(SuperModel superModel) {
		super(superModel, EditionSettingsTemplate.class, new EditionSettingsTemplate[0]);
		this.edition = superModel.getEdition();
	}

	@Override
	public void manifest(EditionSettingsTemplate o, EditionSettingsTemplate original, ObjectProgressListener pl) {
		
		// Each isChanged call names its field as a string, so renaming a field means updating the
		// string here too. Delays are checked in the order None, Car, Bus, Train, Airplane, Boat,
		// and each changed one is written with setArrivalDelay for its own method.
		if (isChanged(o, "arrivalDelayNone"))
			o.editionSettings.setArrivalDelay(ArrivalMethod.None, o.arrivalDelayNone);
		if (isChanged(o, "arrivalDelayCar"))
			o.editionSettings.setArrivalDelay(ArrivalMethod.Car, o.arrivalDelayCar);
		if (isChanged(o, "arrivalDelayBus"))
			o.editionSettings.setArrivalDelay(ArrivalMethod.Bus, o.arrivalDelayBus);
		if (isChanged(o, "arrivalDelayTrain"))
			o.editionSettings.setArrivalDelay(ArrivalMethod.Train, o.arrivalDelayTrain);
		if (isChanged(o, "arrivalDelayAirplane"))
			o.editionSettings.setArrivalDelay(ArrivalMethod.Airplane, o.arrivalDelayAirplane);
		if (isChanged(o, "arrivalDelayBoat"))
			o.editionSettings.setArrivalDelay(ArrivalMethod.Boat, o.arrivalDelayBoat);
		
		// Same pattern for the six arrival-information flags, each passed with its own
		// ArrivalMethod to setArrivalInfoUsedInSchedule.
		if (isChanged(o, "useArrivalInformationInScheduleNone"))
			o.editionSettings.setArrivalInfoUsedInSchedule(ArrivalMethod.None, o.useArrivalInformationInScheduleNone);
		if (isChanged(o, "useArrivalInformationInScheduleCar"))
			o.editionSettings.setArrivalInfoUsedInSchedule(ArrivalMethod.Car, o.useArrivalInformationInScheduleCar);
		if (isChanged(o, "useArrivalInformationInScheduleBus"))
			o.editionSettings.setArrivalInfoUsedInSchedule(ArrivalMethod.Bus, o.useArrivalInformationInScheduleBus);
		if (isChanged(o, "useArrivalInformationInScheduleTrain"))
			o.editionSettings.setArrivalInfoUsedInSchedule(ArrivalMethod.Train, o.useArrivalInformationInScheduleTrain);
		if (isChanged(o, "useArrivalInformationInScheduleAirplane"))
			o.editionSettings.setArrivalInfoUsedInSchedule(ArrivalMethod.Airplane, o.useArrivalInformationInScheduleAirplane);
		if (isChanged(o, "useArrivalInformationInScheduleBoat"))
			o.editionSettings.setArrivalInfoUsedInSchedule(ArrivalMethod.Boat, o.useArrivalInformationInScheduleBoat);
		
		// The three dependency flags and three rest values each map to their own setter, so
		// changing one group leaves the others untouched.
		if (isChanged(o, "usePlayerTeamDependenciesInSchedule"))
			o.editionSettings.setPlayerTeamDependenciesUsedInSchedule(o.usePlayerTeamDependenciesInSchedule);
		if (isChanged(o, "useLeaderTeamDependenciesInSchedule"))
			o.editionSettings.setLeaderTeamDependenciesUsedInSchedule(o.useLeaderTeamDependenciesInSchedule);
		if (isChanged(o, "useOtherTeamDependenciesInSchedule"))
			o.editionSettings.setOtherTeamDependenciesUsedInSchedule(o.useOtherTeamDependenciesInSchedule);
		if (isChanged(o, "playerTeamDependencyRest"))
			o.editionSettings.setPlayerTeamDependencyRest(o.playerTeamDependencyRest);
		if (isChanged(o, "leaderTeamDependencyRest"))
			o.editionSettings.setLeaderTeamDependencyRest(o.leaderTeamDependencyRest);
		if (isChanged(o, "otherTeamDependencyRest"))
			o.editionSettings.setOtherTeamDependencyRest(o.otherTeamDependencyRest);
	}
	
	@Override
	public void build(SuperModel supermodel) {
		
		// Exactly one template is added, built from the edition's current EditionSettings.
		add(new EditionSettingsTemplate(edition.getEditionSettings()));
	}

	@Override
	public void register(SuperModel supermodel) {
		
	}


}
