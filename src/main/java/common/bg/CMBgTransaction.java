package common.bg;

import java.io.Serializable;
import java.util.Date;

/**
 * Transaction from BG file.
 * Supports BgMax, Kid and Fin files.
 *
 */
public interface CMBgTransaction extends Serializable {

	public String getId();
	public double getAmount();
	public String getReference();
	public Date getDate();
	/**
	 * Every implementation here returns an empty string.
	 */
	public String getEmail();
	public String getName();
	/**
	 * Returns the recipient account number
	 * @return
	 */
	public String getRecipientAccount();
}
