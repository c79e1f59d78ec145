/*
 * Maps an enum constant to the label at its ordinal, so the labels must be given in declaration
 * order, and each element must be an Enum.
 */
package renterio.providers.label;

public class EnumLabelProvider extends StandardLabelProvider {

	private String[] labels;

	public EnumLabelProvider(String ... labels) {
		this.labels = labels;
	}

	@Override
	public String getText(Object object) {
		Enum<?> e = (Enum<?>) object;
		return labels[e.ordinal()];
	}

}
