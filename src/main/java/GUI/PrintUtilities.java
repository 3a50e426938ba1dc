/*
 * Prints a component on one page when the user confirms the print dialog. The anonymous Printable
 * answers only page 0 and draws the component at the printable area's corner, shrunk so both sides
 * fit. A PrinterException from the print job goes to an error dialog.
 */
package GUI;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

/**
 * Prints one component on a single page, scaled down to fit when it is larger than the page.
 */
class PrintUtilities {

	static void printComponent(final Component component) {
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintable(new Printable() {
			public int print(Graphics g, PageFormat format, int page) {
				if (page > 0) {
					return NO_SUCH_PAGE;
				}
				Graphics2D g2d = (Graphics2D) g;
				g2d.translate(format.getImageableX(), format.getImageableY());
				// The scale is never above 1, so small components print at their own size. For
				// example, a 1200×800 component on a 600×800 printable area gives min(1.0,
				// min(0.5, 1.0)) = 0.5.
				double scale = Math.min(1.0, Math.min(format.getImageableWidth() / component.getWidth(),
						format.getImageableHeight() / component.getHeight()));
				g2d.scale(scale, scale);
				// The graphics are already translated and scaled here, so printAll draws the
				// component and its children in page coordinates.
				component.printAll(g2d);
				return PAGE_EXISTS;
			}
		});
		// printDialog returns false on cancel, and then nothing is printed.
		if (job.printDialog()) {
			try {
				job.print();
			} catch (PrinterException e) {
				MessageWindow.showErrorDialog("Error while printing", e);
			}
		}
	}
}
