/*
 * Shows a scrollable grid of preview tiles, one per template of a report, so the user can pick a
 * print template. init asks each tile to render. If a PNG thumbnail is stored, it is loaded in the
 * background. Otherwise the template is printed through a preview printer, shown at quarter scale
 * and saved as a thumbnail for later calls. Clicking a tile selects its template in the report and
 * deselects every other tile through the shared choices list; a double click also moves the wizard
 * on. dispose releases every tile's printer.
 */
package renterio.wizard.print.template;

import common.log.Logga;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.OverlayLayout;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import modules.print.PrintReport;
import modules.print.PrintTemplate;
import modules.print.ReportPreviewPrinter;

import org.apache.fop.render.awt.viewer.ImageProxyPanel;

import renterio.async.ASyncRunnable;
import renterio.async.AsyncTask;
import renterio.awt.AWT;
import renterio.util.GUI;
import renterio.wizard.print.PrintWizard;

/**
 * A single page chooser for report formats, with options and actual previews of
 * the actual output.
 * 
 */
@SuppressWarnings("serial")
public class TemplateChooser extends JPanel {

	/**
	 * One tile, built with an OverlayLayout that stacks a spinner label, an empty mouse-catching
	 * component and, after printing, the preview panel; paintChildren then draws the title strip,
	 * frame and highlights over them.
	 */
	private class PrinterChoice extends JPanel {

		private PrintTemplate _template;

		private PrintReport pr;
		private ReportPreviewPrinter printer;

		/**
		 * Set and cleared by mouse enter and exit on the overlay component; paintChildren uses it
		 * to choose the orange tint.
		 */
		private boolean hoover = false;
		private boolean selected = false;
		/**
		 * Shows the spinner or the error icon; set to null once a preview or thumbnail replaces
		 * it, and paintChildren picks the frame colour from that null check.
		 */
		private JLabel imageLabel;
		/**
		 * Thumbnail read from disk; paintChildren draws it directly, so no preview panel is added
		 * in that case.
		 */
		private BufferedImage cachedImage;

		public PrinterChoice(PrintReport pr, PrintTemplate template) {
			super();

			this.pr = pr;
			this._template = template;

			setBorder(new EmptyBorder(5, 5, 5, 5));

			// Each tile owns its own preview printer, which TemplateChooser.dispose releases.
			printer = new ReportPreviewPrinter(true);

			setBackground(Color.WHITE);

			imageLabel = new JLabel();
			imageLabel.setBackground(Color.WHITE);
			imageLabel.setAlignmentX(0.5f);
			imageLabel.setAlignmentY(0.5f);
			imageLabel.setIcon(new ImageIcon("images/spinner.gif"));

			add(imageLabel);

			// An empty component covering the whole tile receives the mouse events, so hover and
			// clicks work whichever child is showing.
			JComponent c = new JComponent() {
			};
			c.setAlignmentX(0.5f);
			c.setAlignmentY(0.5f);
			add(c);

			c.addMouseListener(new MouseAdapter() {
				public void mouseEntered(MouseEvent e) {
					hoover = true;
					repaint();
				}

				public void mouseExited(MouseEvent e) {
					hoover = false;
					repaint();
				}

				// Any mouse release selects the tile, so a double click selects it twice; the
				// second click also hands the page switch to ASyncRunnable instead of calling it
				// inside the handler.
				public void mouseReleased(MouseEvent e) {
					setSelection(true);
				}

				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() > 1) {
						setSelection(true);

						new ASyncRunnable() {
							public void run() {
								wizard.gotoNextPage();
							}
						};
					}
				}
			});

			// Caps the preferred width at 147 pixels and keeps the height; for example, a preview
			// asking for 300x420 reports 147x420.
			OverlayLayout l = new OverlayLayout(this) {
				public Dimension preferredLayoutSize(Container target) {
					Dimension d = super.preferredLayoutSize(target);
					if (d.width > 147) {
						return new Dimension(147, d.height);
					}
					return d;
				}
			};

			setLayout(l);
		}

		/**
		 * The thumbnail path comes from the template file name with .xslt swapped for .png, so
		 * invoice.xslt maps to templates/thumbs/invoice.png, relative to the working directory.
		 */
		public void print() {
			/**
			 * First try to load the image from a cache... otherwise print
			 * everything...
			 */
			final File f = new File("templates/thumbs/"
					+ _template.getFile().getName().replace(".xslt", ".png"));

			if (f.exists()) {
				// Cache hit: runTask reads the PNG, and updateGUI removes the spinner on the event
				// thread, leaving paintChildren to draw cachedImage. If reading fails, cachedImage
				// stays null and the tile shows only its frame and title.
				new AsyncTask(GUI.PRIORITY_BACKGROUND) {
					@Override
					protected void updateGUI() {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								PrinterChoice.this.remove(imageLabel);
								imageLabel = null;
							}
						});
					}

					@Override
					protected void runTask() {
						try {
							cachedImage = ImageIO.read(f);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}.start("print_preview");
			} else {
				// Cache miss: the full print is queued at background priority.
				GUI.rm.queue(GUI.PRIORITY_BACKGROUND, new Runnable() {
					@Override
					public void run() {
						// Ta bort spinnaren
						boolean error = false;
						// The boolean from doPrint is not used; success is judged by whether the
						// printer produced a preview panel.
						doPrint(printer, PrinterChoice.this._template);

						// rita upp den korrekta panelen...(beroende på
						// resultatet
						// av sidan för översta...)
						ImageProxyPanel panel = printer.getPreviewPanel();

						// On success, the panel is added, the spinner is dropped, and the printer
						// shows page 0 at a 0.25 scale.
						if (panel != null) {
							add(panel);

							// Ta bort knappen från översta ...
							remove(imageLabel);

							imageLabel.setIcon(null);

							imageLabel = null;

							// Sätt skalfaktorn på panelen pratar vi...
							printer.setScaleFactor(0.25);
							printer.setCurrentPage(0);

							panel.setBackground(Color.WHITE);
							panel.setBorder(new EmptyBorder(0, 0, 0, 0));

							panel.setAlignmentX(.5f);
							panel.setAlignmentX(.5f);
						} else {
							// On failure, the label stays and shows an error icon at a fixed
							// 147x208 size.
							error = true;
							imageLabel.setIcon(new ImageIcon(
									"images/printer_error.png"));
							imageLabel.setSize(147, 208);
						}

						// Revalidates the tile and the chooser's parent and grandparent (the
						// viewport and scroll pane in TemplatePage), so the grid and scrollbar
						// pick up the new size; both ancestors must exist.
						PrinterChoice.this.validate();
						TemplateChooser.this.validate();
						TemplateChooser.this.getParent().validate();
						TemplateChooser.this.getParent().getParent().validate();
						TemplateChooser.this.getParent().getParent().doLayout();

						// Snapshots the preview panel into a white-filled ARGB image of its
						// current bounds and stores it as the thumbnail, so the next call takes
						// the cache branch. Zero-size bounds make BufferedImage throw; that
						// exception is printed and no file is written.
						if (error == false) {
							Rectangle r = printer.getPreviewPanel().getBounds();
							try {
								BufferedImage i = new BufferedImage(r.width,
										r.height, BufferedImage.TYPE_INT_ARGB);
								Graphics g = i.getGraphics();
								g.setColor(Color.white);
								g.fillRect(0, 0, r.width, r.height);
								panel.paintComponent(g);

								File f = new File(
										"templates/thumbs/"
												+ PrinterChoice.this._template
														.getFile().getName()
														.replace(".xslt",
																".png"));
								// Creates templates/thumbs the first time a thumbnail is saved.
								f.getParentFile().mkdirs();
								ImageIO.write(i, "png", f);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
		}

		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D g2D = (Graphics2D) g.create();

			g2D.setColor(Color.WHITE);
			g2D.fillRect(0, 0, getWidth(), getHeight());
			g2D.dispose();
		}

		@Override
		protected void paintChildren(Graphics g) {

			try {
				// A ClassCastException raised while painting children is printed, and the overlays
				// below are still drawn.
				super.paintChildren(g);
			} catch (ClassCastException e) {
				e.printStackTrace();
			}

			Graphics2D g2D = (Graphics2D) g.create();

			if (cachedImage != null) {
				// Drawn at 5,5 to sit inside the 5-pixel empty border.
				g2D.drawImage(cachedImage, 5, 5, null);
			}

			// Title strip: a white band height+7 tall, tinted at 30% alpha with orange on hover,
			// else blue when selected, else light gray. Text x is width/2 - textWidth/2; for
			// example, a 147-wide tile and 60-wide text give x=43.
			if (_template.getName() != null) {
				AWT.setFont(new Font("Arial Narrow", Font.PLAIN, 14), g2D);

				int width = g2D.getFontMetrics().stringWidth(
						_template.getName());
				int height = g2D.getFontMetrics().getHeight();

				g2D.setColor(Color.WHITE);
				g2D.fillRect(0, 0, getWidth(), height + 7);

				// rita bakgrunden
				Composite old = AWT.setAlpha(0.3f, g2D);
				g2D.setColor(hoover ? Color.ORANGE : selected ? Color.BLUE
						: Color.lightGray);
				g2D.fillRect(5, 5, getWidth() - 10, (height + 2));
				g2D.setComposite(old);

				g2D.setColor(Color.BLACK);
				g2D.drawString(_template.getName(), getWidth() / 2 - width / 2,
						height + 2);
			}

			// Rita ramen runt...

			g2D.setColor(imageLabel == null ? Color.GRAY : Color.LIGHT_GRAY);
			// The frame is gray once imageLabel is cleared and light gray while the spinner or
			// error icon remains.
			g2D.drawRect(5, 5, getWidth() - 10, getHeight() - 10);

			Stroke oldStroke = g2D.getStroke();
			Composite oldComposite = g2D.getComposite();

			Stroke stroke = new BasicStroke(3.0f);
			g2D.setStroke(stroke);

			// Hover and selection can both be drawn; the 3-pixel strokes sit one pixel inside the
			// frame, at 6,6 with size minus 13.
			if (hoover) {
				AWT.setAlpha(0.5f, g2D);
				g2D.setColor(Color.ORANGE);
				g2D.drawRect(6, 6, getWidth() - 13, getHeight() - 13);
			}

			if (selected) {
				AWT.setAlpha(0.2f, g2D);
				g2D.setColor(Color.BLUE);
				g2D.drawRect(6, 6, getWidth() - 13, getHeight() - 13);
			}

			g2D.setStroke(oldStroke);
			g2D.setComposite(oldComposite);

			g2D.dispose();
		}

		/**
		 * Selecting marks this tile, tells the report, and calls setSelection(false) on every
		 * other tile in choices. The false branch only clears the flag, so the loop does not
		 * recurse further.
		 */
		public void setSelection(boolean selection) {
			if (selection) {
				selected = true;
				report.select(_template);

				for (PrinterChoice pc : choices) {
					if (pc.equals(this) == false)
						pc.setSelection(false);
				}
			} else {
				selected = false;
			}
			repaint();
		}

	}

	/**
	 * Holds one tile per entry of report.getTemplates(), in that order; init, dispose and
	 * setSelection iterate it.
	 */
	private List<PrinterChoice> choices = new ArrayList<PrinterChoice>();
	private PrintTemplate template;
	private PrintReport report;
	private PrintWizard wizard;

	public TemplateChooser(PrintReport report, PrintWizard wizard) {
		super();

		this.report = report;
		this.wizard = wizard;

		ReportPreviewPrinter rpp = new ReportPreviewPrinter(true);
		rpp.getPreviewPanel();
		template = report.getTemplate();

		for (PrintTemplate template : report.getTemplates()) {
			PrinterChoice pc = new PrinterChoice(report, template);
			choices.add(pc);
			add(pc);
		}

		setBackground(Color.WHITE);

		// Zero rows with four columns lets rows grow as needed; for example, 9 templates give 3
		// rows.
		setLayout(new GridLayout(0, 4, 0, 0));

	}

	/**
	 * Synchronized on the chooser, so only one tile prints at a time even though each is queued
	 * separately. On failure it logs, marks the template with an error, which TemplatePage checks
	 * before leaving, and returns false.
	 */
	synchronized private boolean doPrint(ReportPreviewPrinter printer,
			PrintTemplate template) {
		try {
			printer.print(report, template);
			return true;
		} catch (Exception e) {
			Logga.Debug("Print", "Error with " + template.getName()
					+ " because of " + e.getMessage());
			Logga.Crash(e);
			template.markError();
			return false;
		}
	}

	/**
	 * Called from TemplatePage.init; starts the cache load or print for each tile.
	 */
	public void init() {
		for (PrinterChoice pc : choices) {
			pc.print();
		}
	}

	/**
	 * Called from TemplatePage when leaving or running the page; releases each tile's preview
	 * printer.
	 */
	public void dispose() {
		for (PrinterChoice pc : choices) {
			pc.printer.dispose();
		}
	}

}
