package modules.common.iface;

import common.name.Name;

/**
 * <h1>Capabilities</h1>
 * Capabilities are things offered by locations and needed by the entities placed there.
 * Compliance is checked with {@link #supports(Capability)}.
 */
public interface Capability  extends Entity {

	public Name getName();
	public Feature getFeature();

	/**
	 * Support here means ability to support the 'other' capability.
	 *
	 * @param other the other
	 * @return {@code true} if this entity can be used/supports 'other'.
	 */
	public boolean supports(Capability other);

	/**
	 * Features a location can support. The no-argument constructor sets multiple to true, so only
	 * Size and Surface have it false.
	 */
	public enum Feature{
		Size(false),

		Arena,

		Restaurant,
		Lodging,
		Area,
		Grandstand,
		Indoor,
		Outdoor,
		Surface(false),
		Glue,
		Miscellaneous,

		TravelCenter,
		;
		
		private boolean multiple;

		private Feature(){
			this(true);
		}
		private Feature(boolean multiple){
			this.multiple = multiple;
		}

		public boolean isMultiple() {
			return multiple;
		}
	}
}
