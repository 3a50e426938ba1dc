/*
 * Receives the link-position events of the details panel in ResultPairFrame.
 */
package GUI;

import java.util.EventListener;

interface LinkPosListener extends EventListener {
	void LinkPosEventOccurred(ResultPairFrame.DetailsPanel.LinkPosEvent event);
}
