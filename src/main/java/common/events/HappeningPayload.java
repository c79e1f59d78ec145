/*
 * Serializable data of a happening, which reports its HappeningType.
 */
package common.events;

import java.io.Serializable;

public interface HappeningPayload extends Serializable {
	public HappeningType getType();
}
