/*
 * Polls the server-side progress of an upload in the background and forwards each value to a
 * WebImageControl on the Swing event thread.
 */
package valberio.folder;

import java.util.List;

import javax.swing.SwingWorker;

public class WebImageProgress extends SwingWorker<Object, Integer> {
  private long id;
  private WebImageControl control;
  private long sleep = 1000;

  public WebImageProgress(WebImageControl control, long id) {
    this.control = control;
    this.id = id;
  }

  @Override
  protected Object doInBackground() throws Exception {
    while (!isCancelled()) {
      Thread.sleep(sleep);
      // The wait doubles after each poll: 1s, 2s, 4s, 8s and so on.
      sleep *= 2;
      try {
        int progress = WebImageIO.progress(id);
        publish(new Integer[] {progress});
      } catch (Exception e) {
        e.printStackTrace();
        // Rethrowing ends the loop, so polling stops after the first failure.
        throw e;
      }//try-catch
    }//while
    return null;
  }
  
  @Override
  protected void process(List<Integer> chunks) {
    for (Integer integer : chunks) {
      int progress = integer;
      control.setProgress(progress);
    }//for
  }//process
  
}//class
