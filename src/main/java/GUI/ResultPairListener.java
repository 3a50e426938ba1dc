/*
 * Callback for events raised by ResultPairFrame's pair panel.
 */
package GUI;

import java.util.EventListener;

interface ResultPairListener extends EventListener {
	void resultPairEventOccurred(ResultPairFrame.ResultPairPanel.ResultPairEvent event);
}
