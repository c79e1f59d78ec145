/*
 * Wraps an Apache POI HSSFWorkbook as a serializable task result. The workbook field is transient,
 * so writeObject first renders the workbook into the byte array data and only then writes the
 * fields. readObject reverses this by reading the fields and building a new workbook from those
 * bytes.
 */
package common.xls;

import common.task.TaskResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class HSSFWorkbookResult extends TaskResult {
	private static final long serialVersionUID = -3533949138752733209L;
	private transient HSSFWorkbook workbook;
	private byte[] data;

	public HSSFWorkbookResult(HSSFWorkbook workbook) {
		this.workbook = workbook;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// This must run before defaultWriteObject so that data holds the current workbook bytes
		// when the fields are written.
		workbook.write(bos);
		data = bos.toByteArray();
		bos.close();
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		in.defaultReadObject();
		InputStream bis = new ByteArrayInputStream(data);
		workbook = new HSSFWorkbook(bis);
		bis.close();
	}

	public HSSFWorkbook getWorkbook() {
		return workbook;
	}
}
