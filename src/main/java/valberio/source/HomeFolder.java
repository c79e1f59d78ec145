/*
 * Shows the current user's uploaded images for the context cup, grouped by edition. The
 * constructor passes the cup's editions to createFolder. createFolder starts one EntityLoader per
 * edition, plus one with a null edition. Each loader fetches images in the background and feeds
 * them one by one to HomeImageFolder.addImage on the Swing thread. An edition first appears as a
 * folder button with a checkbox tag and stays hidden until one of them is used. refreshImages then
 * swaps the button for that edition's image controls, which are created lazily and cached.
 */
package valberio.source;

import common.context.Context;

import valberio.AlphaButtonBar;
import valberio.AlphaLabel;
import valberio.Button;
import valberio.ColorTag;
import valberio.folder.ImageFolder;
import valberio.folder.WebImageControl;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.SwingWorker;

import modules.common.iface.Language;
import modules.common.impl.LanguageImpl;
import modules.cup.iface.Edition;
import modules.web.website.impl.Gallery;
import modules.web.website.impl.WebImageImpl;

public class HomeFolder extends Source {
	
	private SourceComponent button;
	private JPanel header;

	private String info = common.T.T("t.ex. ett lagnamn eller en plats");
	private HomeImageFolder folder;
	
	/**
	 * doInBackground runs off the Swing thread; done runs on it and calls get(). A failed fetch is
	 * therefore caught and printed there, and no images are added for that edition.
	 */
	private class EntityLoader extends SwingWorker<List<WebImageImpl>, Void> {
		
		private HomeImageFolder folder;
		private Edition edition;
		
		public EntityLoader(Edition edition, HomeImageFolder targetFolder) {
			folder = targetFolder;
			this.edition = edition;
		}
		
		@Override
		protected List<WebImageImpl> doInBackground() throws Exception {

			List<WebImageImpl> images = Gallery.byUploader(Context.getContext().getUser(), Context.getContext().getCup(), edition);
			
			return images;
		}
		
		@Override
		protected void done() {
			
			try {
				for (WebImageImpl image : get())
					folder.addImage(edition, image);
			} catch (Exception e) {
				
				e.printStackTrace();
			}
		}
	}
	
	private static class HomeImageFolder extends ImageFolder {

		/**
		 * Every map is keyed by edition, and the null edition is a valid HashMap key.
		 * imageControls caches one control per image, so hiding and re-showing an edition reuses
		 * controls instead of rebuilding them.
		 */
		private Map<WebImageImpl, WebImageControl> imageControls = new HashMap<WebImageImpl, WebImageControl>();
		private Map<Edition, Boolean> isInUse = new HashMap<Edition, Boolean>();
		private Map<Edition, List<WebImageImpl>> editionImages = new HashMap<Edition, List<WebImageImpl>>();
		private Map<Edition, Button> editionButtons = new HashMap<Edition, Button>();
		
		public HomeImageFolder() {
			
			getHeader().add(new AlphaButtonBar(), "left");
		}

		/**
		 * The first image of an edition registers it: hidden, with an empty list, a folder button
		 * and a header checkbox. Editions with no images therefore never get a button or checkbox.
		 * Because loaders finish in any order, the checkboxes appear in arrival order, not in
		 * edition-list order.
		 */
		public void addImage(final Edition edition, final WebImageImpl image) {

			if (!isInUse.containsKey(edition)) {

				isInUse.put(edition, false);
				editionImages.put(edition, new ArrayList<WebImageImpl>());
				final Button editionButton = new Button();
				editionButton.setImage("folder.png");
				editionButton.getInteractions().setCheck(false);
				editionButton.getInteractions().addActionListener(new ActionListener() {
					
					@Override
					public void actionPerformed(ActionEvent e) {

						isInUse.put(edition, true);
						refreshImages();
					}
				});
				
				editionButtons.put(edition, editionButton);
				addButton(editionButton);
				createEditionCheckbox(edition);
			}

			editionImages.get(edition).add(image);

			// A control is built only while the edition is shown. For hidden editions,
			// refreshImages builds it later.
			if (isInUse.get(edition).booleanValue() && !imageControls.containsKey(image)) {

				final WebImageControl control = new WebImageControl(image);
				control.addRemoveListener(new ActionListener() {
					
					@Override
					public void actionPerformed(ActionEvent e) {

						// The image is dropped from the cache and from every edition list so that
						// refreshImages cannot recreate it. It is then removed from view, marked
						// not approved and marked hidden.
						imageControls.remove(image);
						for (List<WebImageImpl> images : editionImages.values())
							images.remove(image);

						removeImage(control);
						image.setApproved(false);
						image.setHidden(true);
					}
				});

				imageControls.put(image, control);
			}

			if (isInUse.get(edition).booleanValue() && !hasImage(imageControls.get(image))) 
				addImage(imageControls.get(image));
		}
		
		private void createEditionCheckbox(final Edition edition) {
			
			AlphaButtonBar bar = new AlphaButtonBar();
			final ColorTag tag = new ColorTag();
			tag.setForeground(Color.BLACK);
			bar.add(tag);
			
			tag.getInteractions().setSelected(false);
			tag.getInteractions().addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					
					boolean isSelected = tag.getInteractions().isSelected();
					// This local shadows the field, which is why the map is reached through
					// HomeImageFolder.this.
					boolean isInUse = HomeImageFolder.this.isInUse.get(edition);
					
					// A refresh runs only when the tag state differs from the stored state.
					if (isSelected && !isInUse) {
						
						HomeImageFolder.this.isInUse.put(edition, true);
						refreshImages();
						
					} else if (!isSelected && isInUse) {
						
						HomeImageFolder.this.isInUse.put(edition, false);
						refreshImages();
					}
				}
			});
			
			AlphaLabel label = new AlphaLabel();
			label.setAlpha(1f);
			label.setMargin(2);
			label.setBackground(Color.WHITE);
			label.setForeground(Color.BLACK);
			// The null-edition group gets a fixed label, since it has no name to read.
			if (edition == null)
				label.setText(common.T.T("Utan utgåva"));
			else
				label.setText(edition.getName().get("name"));
			label.setFont(new Font("Verdana", Font.PLAIN, 10));
			bar.add(label);
			
			getHeader().add(bar, "left");
			
			tag.setAlpha(1f);
		}
		
		/**
		 * The first pass handles editions not in use: it removes their controls and restores their
		 * folder buttons. The second pass handles editions in use: it creates any missing
		 * controls, adds them to the view and removes the button. For example, with A in use and B
		 * not, B shows its button only and A shows its images only.
		 */
		public void refreshImages() {

			for (Edition e : isInUse.keySet()) {

				if (!isInUse.get(e)) {

					for (WebImageImpl wi : editionImages.get(e)) 
						removeImage(imageControls.get(wi));

					if (!hasButton(editionButtons.get(e)))
						addButton(editionButtons.get(e));
				}
			}

			for (Edition e : isInUse.keySet()) {

				if (isInUse.get(e)) {

					for (final WebImageImpl wi : editionImages.get(e)) {

						if (!imageControls.containsKey(wi)) {

							final WebImageControl control = new WebImageControl(wi);
							
							control.addRemoveListener(new ActionListener() {

								@Override
								public void actionPerformed(ActionEvent e) {

									imageControls.remove(wi);
									for (List<WebImageImpl> images : editionImages.values())
										images.remove(wi);

									removeImage(control);
									// This removal listener deletes the image through remove(),
									// not through the approved and hidden flags that addImage's
									// listener sets.
									wi.remove();
								}
							});

							imageControls.put(wi, control);
						}

						if (!hasImage(imageControls.get(wi)))
							addImage(imageControls.get(wi));
					}

					if (hasButton(editionButtons.get(e)))
						removeButton(editionButtons.get(e));
				}
			}
		}

		/**
		 * Dropped files are ignored.
		 */
		@Override
		protected void dropFiles(List<File> files) {

		}

		@Override
		protected boolean handleDrop(WebImageImpl image, int index) {

			return false;
		}
	}
	

	public HomeFolder() {
		
		setTitle(common.T.T("Alla bilder du laddat upp"));
		
		button = new SourceComponent();
		button.setImage("cabinet.png");
		button.setLabel(common.T.T("Mina bilder"));
		
		createFolder(Context.getContext().getCup().getEditions());
	}
	
	/**
	 * Builds a new folder with a header label, then starts the loaders.
	 */
	public void createFolder(List<Edition> editions) {

		folder = new HomeImageFolder();
		header = folder.getHeader();
		
		Language lang = LanguageImpl.getByCode.getEntity("sv");
		
		AlphaLabel label = new AlphaLabel();
		label.setAlpha(1f);
		label.setText(common.T.T("Bilder från utgåva:"));
		label.setFont(new Font("Verdana", Font.PLAIN, 10));
		header.add(label, "left");

		for (Edition e : editions)
			new EntityLoader(e, folder).execute();

		add(folder);
		// This last loader uses a null edition, which forms its own labelled group.
		new EntityLoader(null, folder).execute();
	}

	@Override
	public SourceComponent getButton() {

		return button;
	}

	
}
