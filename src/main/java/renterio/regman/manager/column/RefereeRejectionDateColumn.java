/*
 * For a rejected referee, shows when the rejection was recorded, taken from the creation date of
 * the latest revision that changed the IsRejected field. Any other referee gets "-".
 */
package renterio.regman.manager.column;

import common.T;

import java.text.SimpleDateFormat;

import modules.regman.iface.LocalRefereeForm;
import modules.regman.iface.Post;
import modules.regman.iface.PostRevision;
import modules.regman.wrap.referee.LocalRefereePostWrapper;

public class RefereeRejectionDateColumn extends Column<Object> {

  /**
   * One formatter per column instance is reused for every row. Its pattern gives, for example,
   * "05/07 14:30".
   */
  private SimpleDateFormat format = new SimpleDateFormat("dd/MM HH:mm");

  @Override
  public String getTitle() {
    return T.T("Nekande-datum");
  }

  @Override
  public String getFormat() {
    return "";
  }

  @Override
  public Object getObject(Object object) {
    LocalRefereePostWrapper lrpw = (LocalRefereePostWrapper) ((Post) object).wrap();

    if (lrpw.isRejected().isTrue()) {
      // get date of rejection
      PostRevision pr = lrpw.getLastChange(LocalRefereeForm.LocalRefereeFields.IsRejected);
      // The revision found for IsRejected supplies the date, and it must be non-null here.
      return format.format(pr.getCreationDate());
    }
    return "-";
  }
}
