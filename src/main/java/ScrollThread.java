import javax.swing.JViewport;

import java.awt.Point;

/**
 * Polls every 100 ms. A request is cleared only after the viewport was moved. If the viewport
 * already sits at the point, the request stays pending, and it is applied if the view later moves
 * away.
 */
class ScrollThread extends Thread {
	JViewport viewPort;
	java.awt.Point forceScrollResetPoint;

	ScrollThread(JViewport i_viewPort) {
		viewPort = i_viewPort;
	}
	
	public void run() {
		while (true) {
			// Held while a request is applied and cleared, so a newer request is not cleared with it.
			synchronized (this) {
				if (forceScrollResetPoint != null) {
					/* Get the current position.  */
					if (!viewPort.getViewPosition().equals(forceScrollResetPoint)) {
						viewPort.setViewPosition(forceScrollResetPoint);
						forceScrollResetPoint = null;
					}
				}
			}
			
	        try {  
	        	Thread.sleep(100);
	        } catch (Exception e){} 
		}
	}
	
/**  Request that the viewport be moved to the given position; the
  polling loop in run() applies it if the viewport is elsewhere.
*/  
public synchronized void forceScrollReset(java.awt.Point i_desiredPoint) {
	forceScrollResetPoint = i_desiredPoint;
}

}
