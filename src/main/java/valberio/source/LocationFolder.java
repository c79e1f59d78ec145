/*
 * Shows the images tagged with one location and lets the user tag more by dropping them onto the
 * folder. The constructor builds a sidebar button whose close control removes this source from the
 * root panel. It also builds a WebImageFolder that tags dropped images and sets the title and
 * header. LocationLoader then fetches the location's gallery in the background and adds a control
 * per image on the Swing thread. Each control's remove action untags the location and removes the
 * control from the folder.
 */
package valberio.source;

import valberio.AlphaLabel;
import valberio.MainPanel;
import valberio.folder.ImageFolder;
import valberio.folder.WebImageControl;
import valberio.folder.WebImageFolder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingWorker;

import modules.common.iface.Location;
import modules.web.website.impl.Gallery;
import modules.web.website.impl.WebImageImpl;

public class LocationFolder extends Source {

	private Location location;
	
	private SourceComponent button;
	private ImageFolder folder;
	private JPanel header;
	private MainPanel root;

	/**
	 * Reads the enclosing location field and builds its gallery with a null edition.
	 */
	private class LocationLoader extends SwingWorker<List<WebImageImpl>, Void> {
		
		public LocationLoader() {}
		
		@Override
		protected List<WebImageImpl> doInBackground() throws Exception {

			Gallery gallery = new Gallery(location.getCup(), null, location);
			List<WebImageImpl> images = gallery.getImages();
			
			return images;
		}
		
		@Override
		protected void done() {
			
			try {
				for (final WebImageImpl image : get()) {
					
					// The remove listener is registered inside the setImage override, so each call
					// to setImage adds one more listener.
					WebImageControl wic = new WebImageControl(image) {
						
						@Override
						public void setImage(WebImageImpl image) {
							
							super.setImage(image);
							
							final WebImageControl control = this;
							
							addRemoveListener(new ActionListener() {
								
								@Override
								public void actionPerformed(ActionEvent e) {

									// Untagging comes before removing the control, so the image
									// stops belonging to this location as well as leaving the
									// view.
									control.image.untag(LocationFolder.this.location);
									LocationFolder.this.folder.removeImage(control);
								}
							});
						}
					};
					
					folder.addImage(wic);
				}
				
			} catch (Exception e) {
				
				e.printStackTrace();
			}
		}
	}
	

	public LocationFolder(Location location, MainPanel root) {

		this.location = location;
		this.root = root;
		
		button = new SourceComponent();
		button.setImage("house.png");
		button.setLabel(location.getName().format("<'name'>"));
		button.createCloseControl().addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {

				LocationFolder.this.root.remove(LocationFolder.this);
			}
		});
		
		folder = new WebImageFolder() {

			@Override
			protected boolean handleDrop(WebImageImpl image, int index) {

				// A repeated drop of an already tagged image returns false and changes nothing.
				// Otherwise the image is tagged and the drop is accepted.
				if (image.hasTag(LocationFolder.this.location))
					return false;
				
				image.tag(LocationFolder.this.location);
				
				return true;
			}

			@Override
			protected WebImageControl createImageControl(WebImageImpl image) {

				WebImageControl wic = new WebImageControl(image) {
					
					@Override
					public void setImage(WebImageImpl image) {
						
						super.setImage(image);
						
						final WebImageControl control = this;
						
						addRemoveListener(new ActionListener() {
							
							@Override
							public void actionPerformed(ActionEvent e) {

								control.image.untag(LocationFolder.this.location);
								LocationFolder.this.folder.removeImage(control);
							}
						});
					}
				};
				
				return wic;
			}

			// Controls made from a local file get the same remove behaviour as those made from a
			// loaded image.
			@Override
			protected WebImageControl createImageControl(File file) {

				WebImageControl wic = new WebImageControl(file) {
					
					@Override
					public void setImage(WebImageImpl image) {
						
						super.setImage(image);
						
						final WebImageControl control = this;
						
						addRemoveListener(new ActionListener() {
							
							@Override
							public void actionPerformed(ActionEvent e) {

								control.image.untag(LocationFolder.this.location);
								LocationFolder.this.folder.removeImage(control);
							}
						});
					}
				};
				
				return wic;
			}
		};
		header = folder.getHeader();
		
		AlphaLabel label = new AlphaLabel();
		label.setAlpha(1f);
		label.setText(common.T.T("Bilder från ") + location.getName().get("name"));
		header.add(label, "left");
		
		setTitle(common.T.T("Bilder från ") + location.getName().get("name"));
		new LocationLoader().execute();
		add(folder);
	}


	@Override
	public SourceComponent getButton() {

		return button;
	}

}
