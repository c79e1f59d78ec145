/*
 * Shows images from one arena on one edition day. The main folder holds images without a match,
 * and a MatchImageFolder holds each match played there that day. The constructor builds the main
 * folder, an auto-placement button and one match folder per cached match, then starts ArenaLoader.
 * ArenaLoader publishes the match-free gallery to the main folder through process, then hands each
 * match's sub-gallery to the folder with the same id. placeImage moves an image into the match
 * whose time span contains the image's creation time. It is triggered per image by a time button
 * or for all images by the auto button.
 */
package valberio.source;

import common.context.Context;
import common.name.Format;

import valberio.AlphaLabel;
import valberio.Button;
import valberio.ImageButton;
import valberio.MainPanel;
import valberio.folder.ImageControl;
import valberio.folder.MatchImageFolder;
import valberio.folder.WebImageControl;
import valberio.folder.WebImageFolder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingWorker;

import modules.cup.iface.Cup;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.impl.EditionDayImpl;
import modules.cup.impl.MatchImpl;
import modules.cup.impl.RegistrationClubImpl;
import modules.cup.impl.TeamImpl;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.schedule.iface.Arena;
import modules.schedule.impl.ArenaImpl;
import modules.web.website.impl.Gallery;
import modules.web.website.impl.WebImageImpl;

public class PlayDayFolder extends Source {

	private SourceComponent button;
	private Arena arena;
	private EditionDay day;
	private Cup cup;
	private WebImageFolder main;
	
	/**
	 * Only one chunk is ever published, so process reads just the first element.
	 */
	private class ArenaLoader extends SwingWorker<Map<Match, Gallery>, Gallery> {
		
		@Override
		protected Map<Match, Gallery> doInBackground() throws Exception {
			
			Gallery gallery = new Gallery(day.getEdition().getCup(), day.getEdition(), arena);
			gallery = gallery.with(day);
			publish(gallery.withoutClass(Match.class));
			return gallery.split(Match.class);
		}
		
		@Override
		protected void process(List<Gallery> chunks) {
			
			Gallery g = chunks.get(0);
			main.setGallery(g);
		}
		
		@Override
		protected void done() {

			try {
				
				Map<Match, Gallery> galleries = get();
				for (Match m : galleries.keySet()) {

					// Matches in the gallery that have no folder built from MatchCache are
					// skipped.
					if (matchFolders.containsKey(m.getId()))
						matchFolders.get(m.getId()).setGallery(galleries.get(m));
				}
				
			} catch (Exception e) {
				
				e.printStackTrace();
			}
		}
	}
	
	private class ArenaImageControl extends WebImageControl {
		
		public ArenaImageControl(WebImageImpl image) {
			super(image);
		}
		
		public ArenaImageControl(File file) {
			super(file);
		}
		
		/**
		 * After a drag, controls whose images now carry a match tag are removed from main, because
		 * they belong to a match folder.
		 */
		@Override
		public void handleDragEnd(List<WebImageControl> controls) {
			
			for (WebImageControl control : controls) {

				if (control.image.hasTag(Match.class)) 
					PlayDayFolder.this.main.removeImage(control);
			}
		}
		
		@Override
		public void setImage(WebImageImpl image) {
			
			super.setImage(image);

			// The time button is offered only when a creation time exists, since placeImage needs
			// one.
			if (image.getCreation() != null) {

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				ImageButton b = new ImageButton();
				b.setImage("time_go.png");
				b.setToolTipText(sdf.format(image.getCreation()));
				b.getInteractions().addActionListener(new ActionListener() {
					
					@Override
					public void actionPerformed(ActionEvent e) {
						
						PlayDayFolder.this.placeImage(ArenaImageControl.this);
					}
				});
				buttonBar.add(b);
				validate();
			}
			
			addRemoveListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					
					// Removing strips the team, club, match, day and arena tags, so the image no
					// longer belongs to any folder in this view.
					ArenaImageControl.this.image.untag(TeamImpl.class);
					ArenaImageControl.this.image.untag(RegistrationClubImpl.class);
					ArenaImageControl.this.image.untag(MatchImpl.class);
					ArenaImageControl.this.image.untag(EditionDayImpl.class);
					ArenaImageControl.this.image.untag(ArenaImpl.class);
					PlayDayFolder.this.main.removeImage(ArenaImageControl.this);
				}
			});
		}
	}
	
	/**
	 * Keyed by match id; ArenaLoader.done matches these keys against Match.getId().
	 */
	private Map<Integer, MatchImageFolder> matchFolders = new HashMap<Integer, MatchImageFolder>();
	private Format formats;
	private List<CachedMatch> matches;
	private MainPanel root;
	

	public PlayDayFolder(Arena arena, EditionDay day, MainPanel root) {
		
		this.arena = arena;
		this.day = day;
		cup = arena.getCup();
		formats = cup.getFormats();
		this.root = root;
		
		button = new SourceComponent();
		button.setImage("sport.png");
		button.setLabel(arena.getName().format(Context.getContext().getCup().getFormats().format("<*'arena_simple'*>")));
		button.createCloseControl().addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {

				PlayDayFolder.this.root.remove(PlayDayFolder.this);
			}
		});
		
		main = new WebImageFolder() {
			
			@Override
			protected boolean handleDrop(WebImageImpl image, int index) {

				// An image already in main (arena and day, no match) is declined. Otherwise its
				// match tags are removed and the arena and day tags are added. For example, an
				// image dragged out of a match folder loses its match tag and returns true.
				if (image.hasTag(PlayDayFolder.this.arena) && image.hasTag(PlayDayFolder.this.day) && !image.hasTag(Match.class))
					return false;
				
				image.untag(Match.class);
				image.tag(PlayDayFolder.this.arena);
				image.tag(PlayDayFolder.this.day);
				
				return true;
			}
			
			@Override
			protected WebImageControl createImageControl(WebImageImpl image) {
				
				return new ArenaImageControl(image);
			}

			@Override
			protected WebImageControl createImageControl(File file) {

				return new ArenaImageControl(file);
			}
		};

		AlphaLabel label = new AlphaLabel();
		label.setAlpha(1f);
		label.setText(common.T.T("Bilder utan matcher"));
		main.getHeader().add(label, "left");
		
		setTitle(arena.getName().format(formats.format("<*'arena_simple'*>")) + " den " + day.getDay() + "/" + day.getMonth());
		add(main);
		
		Button auto = new Button();
		auto.setImage("auto.png");
		auto.getInteractions().addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {

				for (WebImageControl ic : main.getImageControls(WebImageControl.class))
					placeImage(ic);
			}
		});
		main.addButton(auto);
		
		// The date parts come from the day, so only matches on this arena on that date get
		// folders.
		matches = MatchCache.me().getArenaDayMatches(arena.getId(), day.getYear(), day.getMonth(), day.getDay());
		
		for (CachedMatch match : matches) {
			
			MatchImageFolder folder = new MatchImageFolder(main, match, arena, day);
			matchFolders.put(match.getMatchId(), folder);
			add(folder);
		}

		new ArenaLoader().execute();
	}
	
	@Override
	public SourceComponent getButton() {

		return button;
	}
	
	/**
	 * Checks match folders until one's span strictly contains the creation time. Because before
	 * and after are strict, an image stamped exactly at a start or stop matches no folder. For
	 * example, a match from 10:00 to 10:40 takes an image from 10:15. If the folder declines the
	 * drop, the control stays in main, but the search still ends. Images without a creation time
	 * are left untouched.
	 */
	private void placeImage(WebImageControl ic) {
		
		WebImageImpl image = ic.image;
		
		if (image.getCreation() != null) {
			
			for (MatchImageFolder folder : matchFolders.values()) {

				Date start = folder.getStart();
				Date stop = folder.getStop();
				
				if (start.before(image.getCreation()) && stop.after(image.getCreation())) {

					if (folder.handleDrop(image, 0)) {
						
						// A new control is created in the match folder, and the old one is removed
						// from main.
						ImageControl newControl = folder.createImageControl(image);
						folder.addImage(newControl);
						main.removeImage(ic);
					}
					return;
				}
			}
		}
	}

}
