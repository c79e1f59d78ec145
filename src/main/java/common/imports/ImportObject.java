/*
 * Pairs an object resolved during import with its save and tempSave flags.
 */
package common.imports;

import java.io.Serializable;

public class ImportObject<T extends Serializable> {

	public T object;
	public boolean save;
	public boolean tempSave;

	public ImportObject(T object, boolean save) {
		this.object = object;
		this.save = save;
	}

}
