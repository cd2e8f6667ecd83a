/*
 * A background thread that reads LawyerMessages one by one from the lawyer's stream and starts a
 * new LawyerMessageHandler thread for each, so handling never delays the next read; end of stream
 * stops it.
 */
import java.io.DataInputStream;
import java.io.EOFException;

public class LawyerListener extends Thread {
  DataInputStream lawyerInputStream;

  public LawyerListener(DataInputStream lawyerInputStream) {
    this.lawyerInputStream = lawyerInputStream;
  }

  public void run() {
    KDB.log("LawyerListener running\n");
    while(true) {
      try {
        LawyerMessage lawyerMessage = new LawyerMessage(lawyerInputStream);
        LawyerMessageHandler lawyerMessageHandler = new LawyerMessageHandler(lawyerMessage);
        lawyerMessageHandler.start();
      } catch (EOFException e) {
        KDB.log("Lawyer has stopped sending data; no longer listening.\n");
        break;
      }
    }
  }
}
