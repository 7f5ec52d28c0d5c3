/*
 * A worker thread that sends queued XML requests to the native layer one at a time, in queue
 * order. enqueue never blocks. run waits for requests with a timeout and holds back portal
 * requests while the view shows FIPS initialization failure. Errors are logged without stopping
 * the loop, and only an interrupt ends it.
 */
package com.norvefen.globalprotect.background;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.bean.GPState;
import com.norvefen.globalprotect.bean.XmlRequest;
import com.norvefen.globalprotect.util.Log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class JniProxy extends Thread {
  /**
   * Holds at most 32 waiting requests.
   */
  private BlockingQueue<XmlRequest> queue = new ArrayBlockingQueue<XmlRequest>(32);

  private void sendCommand(XmlRequest cmd) {
    Log.DEBUG("GPJniProxy: send cmd: " + cmd.toString());
    String xml = cmd.getXml();
    G.panJni.sendGpaXmlMsg(xml);

    // The loud log line is written after sending, and shows a masked copy when the XML carries a
    // password, secure-id or passcode element.
    String msg = (xml.contains("<passwd>") || xml.contains("<secure-id>") || xml.contains("<passcode>")) ? Log.filterOutPasswd(xml) : xml;
    Log.LOG_LOUD("GPJniProxy: cmd sent: " + msg);
  }

  public void enqueue(XmlRequest req) {
    // offer returns false when the queue is full; that result is ignored, so the request is not
    // sent.
    queue.offer(req);
  }

  @Override
  public void run() {
    final int timeout = 30;

    while (!Thread.interrupted()) {
      try {
        // The timeout makes the loop check the interrupt flag at least every 30 seconds, even when
        // idle.
        XmlRequest req = queue.poll(timeout, TimeUnit.SECONDS);
        if (req != null) {
          // FIPS initialization failed: only portal requests are held back.
          if (G.gpControl.getViewState() == GPState.VIEW_FIPS_INIT_STATUS_FAILED
                  && "portal".equals(req.getType())) {
            Log.ERROR("GPJniProxy: VIEW_FIPS_INIT_STATUS_FAILED stop sending gpa message");
            // A request held back here is discarded, not requeued.
            continue;
          }

          sendCommand(req);
        }
      }
      catch (InterruptedException e) {
        Log.ERROR("GPJniProxy: Failed to send cmd because InterruptedException: " + e.toString());
        // Catching InterruptedException clears the flag, so it is set again to make the loop
        // condition end the thread.
        Thread.currentThread().interrupt();
      }
      catch (Exception e) {
        // Any other failure, including one from the native send, is logged and the next request is
        // handled.
        Log.ERROR("GPJniProxy: Failed to send cmd because Exception: " + e.toString());
      }
    }
  }
}
