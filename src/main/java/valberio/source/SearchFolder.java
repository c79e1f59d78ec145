/*
 * Implements an image-search source whose panel holds one folder per entity matched by the search
 * index, with the images in each folder grouped by edition. Every key release in the search field
 * runs a synchronous search, removes folders for entities no longer matched and creates folders
 * for newly matched ones. Each new folder starts one SwingWorker per matched edition plus one with
 * a null edition, and each worker loads that entity's gallery off the event thread. Inside a
 * folder, each edition gets a header checkbox and a folder button, which hide and restore its
 * images through a shared in-use map.
 */
package valberio.source;

import common.T;
import common.context.Context;
import common.name.Nameable;
import common.search.index.EditionSubcupIndexKey;
import common.search.lucene.SearchHit;
import common.search.lucene.SearchHitEntityFactory;
import common.search.manager.SearchException;
import common.search.manager.SearchManager;

import valberio.AlphaButtonBar;
import valberio.AlphaLabel;
import valberio.Button;
import valberio.ColorTag;
import valberio.folder.ImageFolder;
import valberio.folder.WebImageControl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.impl.LanguageImpl;
import modules.cup.iface.Edition;
import modules.cup.iface.RegistrationClub;
import modules.web.website.impl.Gallery;
import modules.web.website.impl.WebImageImpl;

/**
 * Source that lets you search for images.
 * The result is updated each time a key is released in the
 * search field, with one folder per found entity holding
 * its images grouped by edition.
 */
public class SearchFolder extends Source {
	private SourceComponent button;
	private JPanel header;
	private String info;

	/**
	 * Loads the gallery images of one entity for one edition, where null is used for images
	 * without an edition, and hands them to the folder once loading finishes.
	 */
	private class EntityLoader extends SwingWorker<List<WebImageImpl>, Void> {
		private Entity entity;
		private SearchImageFolder folder;
		private Edition edition;
		
		public EntityLoader(Entity entity, Edition edition, SearchImageFolder folder) {
			this.entity = entity;
			this.folder = folder;
			this.edition = edition;
		}

		@Override
		protected List<WebImageImpl> doInBackground() throws Exception {
			Gallery gallery = new Gallery(Context.getContext().getCup(), edition, entity);
			List<WebImageImpl> images = gallery.getImages();
			return images;
		}

		@Override
		protected void done() {
			try {
				for (WebImageImpl image : get()) {
					folder.addImage(edition, image);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private static class SearchImageFolder extends ImageFolder {		
		/**
		 * One control per image, shared by every edition that lists the image, so showing or
		 * hiding an edition moves the same component.
		 */
		private Map<WebImageImpl, WebImageControl> imageControls = new HashMap<WebImageImpl, WebImageControl>();
		/**
		 * Edition visibility: true while its images are shown, false while they are collapsed
		 * behind its folder button.
		 */
		private Map<Edition, Boolean> isInUse = new HashMap<Edition, Boolean>();
		private Map<Edition, List<WebImageImpl>> editionImages = new HashMap<Edition, List<WebImageImpl>>();
		private Map<Edition, Button> editionButtons = new HashMap<Edition, Button>();
		
		public SearchImageFolder() {
			getHeader().add(new AlphaButtonBar(), "left");
		}
		
		/**
		 * The first image seen for an edition creates that edition's state: visible by default, an
		 * empty image list, a folder button that re-shows the edition when clicked, and a header
		 * checkbox. The image is then recorded and shown only if its edition is visible and its
		 * control is not already in the folder.
		 */
		public void addImage(Edition edition, WebImageImpl image) {
			if(!isInUse.containsKey(edition)) {
				isInUse.put(edition, true);
				editionImages.put(edition, new ArrayList<WebImageImpl>());
				Button b = new Button();
				b.setImage("folder.png");
				b.getInteractions().setCheck(false);
				b.getInteractions().addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						isInUse.put(edition, true);
						refreshImages();
					}
				});
				editionButtons.put(edition, b);  
				createEditionCheckbox(edition);
			}
			editionImages.get(edition).add(image);
			
			if(!imageControls.containsKey(image)) {
				imageControls.put(image, new WebImageControl(image));
			}
			if(isInUse.get(edition) && !hasImage(imageControls.get(image))) {
				addImage(imageControls.get(image));
			}
		}
		
		/**
		 * The tag starts selected to match the edition's initial visible state; its listener
		 * refreshes only when the tag state and the map disagree, so repeated events with no
		 * change cause no work.
		 */
		private void createEditionCheckbox(final Edition edition) {
			AlphaButtonBar bar = new AlphaButtonBar();
			final ColorTag tag = new ColorTag();
			tag.setForeground(Color.BLACK);
			bar.add(tag);
			tag.getInteractions().setSelected(true);
			
			tag.getInteractions().addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					boolean isSelected = tag.getInteractions().isSelected();
					boolean isInUse = SearchImageFolder.this.isInUse.get(edition);
					if(isSelected && !isInUse) {
						SearchImageFolder.this.isInUse.put(edition, true);
						refreshImages();
					} else if(!isSelected && isInUse) {
						SearchImageFolder.this.isInUse.put(edition, false);
						refreshImages();
					}
				}
			});
			
			AlphaLabel label = new AlphaLabel();
			label.setAlpha(1f);
			label.setMargin(2);
			label.setBackground(Color.WHITE);
			label.setForeground(Color.BLACK);
			
			// A null edition stands for images without an edition and gets a fixed translated
			// label instead of an edition name.
			if(edition == null) {
				label.setText(T.T("Utan utgåva"));
			} else {
				label.setText(edition.getName().get("name"));
			}
			label.setFont(new Font("Verdana", Font.PLAIN, 10));
			bar.add(label);
			getHeader().add(bar, "left");
			tag.setAlpha(1f);
		}
		
		/**
		 * Hidden editions are handled before visible ones: an image listed under both is first
		 * removed and then re-added in the second pass, so a visible edition always wins.
		 * Reversing the loops would hide images that a visible edition still lists.
		 */
		public void refreshImages() {
			for(Edition e : isInUse.keySet()) {
				if(!isInUse.get(e)) {
					for(WebImageImpl wi : editionImages.get(e)) {
						removeImage(imageControls.get(wi));
					}
					if(!hasButton(editionButtons.get(e))) {
						addButton(editionButtons.get(e));
					}
				}
			}
			for(Edition e: isInUse.keySet()) {
				if(isInUse.get(e)) {
					for(WebImageImpl wi : editionImages.get(e)) {
						if(!hasImage(imageControls.get(wi))) {
							addImage(imageControls.get(wi));
						}
					}
					if(hasButton(editionButtons.get(e))) {
						removeButton(editionButtons.get(e));
					}
				}
			}
		}
		
		@Override
		protected void dropFiles(List<File> files) {			
		}
	
		@Override
		protected boolean handleDrop(WebImageImpl image,int index) {
			return false;
		}
	}

	private Map<Entity, SearchImageFolder> folders = new HashMap<Entity, SearchImageFolder>();
	
	public SearchFolder() {
		// The hint text doubles as the field's initial content and is compared against on focus
		// and key release to tell it apart from a real query.
		info = T.T("t.ex. ett lagnamn eller en plats");
		setTitle(T.T("Sök efter bilder"));
		button = new SourceComponent();
		button.setImage("magnifier.png");
		button.setLabel(T.T("Sök"));

		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		panel.setBackground(Color.WHITE);

		Insets insets = new Insets(5, 5, 5, 5);
		JLabel label = new JLabel(T.T("Sök:"));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		gbc.insets = insets;
		panel.add(label, gbc);
		
		final JTextField field = new JTextField(info);
		
		Dimension d = field.getPreferredSize();
		field.setPreferredSize(new Dimension(250, d.height));
		field.setForeground(Color.LIGHT_GRAY);
		
		field.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				// Selecting the whole hint on focus lets the first keystroke replace it.
				if(field.getText().equals(info)) {
					field.setSelectionStart(0);
					field.setSelectionEnd(info.length());
				}
			}
		});
		
		field.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				// The search still runs on every release, including when the text equals the hint;
				// only the text colour depends on that check.
				if(!field.getText().equals(info)) {
					field.setForeground(Color.BLACK);
				}
				java.util.Map<Entity, List<Edition>> result = search(field.getText());
				
				// Copying the key set first avoids changing the map while iterating it; what
				// remains are entities absent from the new result.
				Collection<Entity> oldKeys = new ArrayList<Entity>(folders.keySet());
				oldKeys.removeAll(result.keySet());
				
				for(Entity entity : oldKeys) {
					SearchFolder.this.remove(folders.get(entity));
					folders.remove(entity);
				}
				
				// createFolder skips entities that already have a folder, so a kept entity keeps
				// the editions it was first found with.
				for(Entity entity : result.keySet()) {
					createFolder(entity, result.get(entity));
				}
			}
		});
		gbc = new GridBagConstraints();
		gbc.gridx = 2;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		gbc.insets = insets;
		panel.add(field, gbc);
		add(panel);
	}

	/**
	 * Builds a folder whose header shows the entity's name, registers it and starts the background
	 * loaders; an entity that already has a folder is ignored. The header field is overwritten
	 * with the header of the most recently created folder.
	 */
	public void createFolder(Entity entity, List<Edition> editions) {
		if(folders.containsKey(entity)) return;
		
		SearchImageFolder folder = new SearchImageFolder();
		this.header = folder.getHeader();
		
		Language lang = (Language) LanguageImpl.getByCode.getEntity("sv");
	
		AlphaLabel label = new AlphaLabel();
		label.setAlpha(1f);
		label.setText(new Nameable(entity).getName().get("name"));
		label.setFont(new Font("Verdana", Font.PLAIN, 10));
		header.add(label, "left");
	
		// Each listed edition starts its own loader, so an edition listed twice loads twice; the
		// image is then recorded again, but hasImage keeps it from being shown twice.
		for(Edition e : editions) {
			new EntityLoader(entity, e, folder).execute();
		}
		add(folder);
		folders.put(entity, folder);
		// The extra loader with a null edition fetches the entity's images that belong to no
		// edition.
		new EntityLoader(entity, null, folder).execute();
	}
	
	public SourceComponent getButton() {
		return button;
	}

	/**
	 * Queries every index key of every edition of the current cup and groups matching entities
	 * with the editions they were hit in, in first-hit order. For example, entity X hit once under
	 * edition A and once under B gives X mapped to [A, B]; a second hit within A would append A
	 * again. A SearchException skips only that key, so a failing index yields fewer results rather
	 * than an error.
	 */
	public java.util.Map<Entity, List<Edition>> search(String query) {
		List<Edition> editions = Context.getContext().getCup().getEditions();
		
		Map<Entity, List<Edition>> result = new LinkedHashMap<Entity, List<Edition>>();
		
		SearchHitEntityFactory factory = new SearchHitEntityFactory();
		for(Edition e : editions) {
			for(EditionSubcupIndexKey key : EditionSubcupIndexKey.create(e)) {
				try {
					List<SearchHit<Entity>> hits = SearchManager.me().search(factory, key, query);
					for(SearchHit<Entity> hit : hits) {
						if(hit.getObject()!=null) {
							Entity entity = hit.getObject();
							if(entity instanceof RegistrationClub){
								entity = ((RegistrationClub) entity);
							}
							if(!result.containsKey(entity)) {
								result.put(entity, new ArrayList<Edition>());
							}
							result.get(entity).add(e);
						}
					}
				} catch (SearchException ex) {
					
				}
			}
		}
		return result;
	}
}
