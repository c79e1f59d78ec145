package valberio.folder;

import common.name.Format;
import common.name.Name;

import valberio.AlphaLabel;
import valberio.ColorTag;
import valberio.ImageButton;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.SwingWorker;

import modules.common.iface.Color;
import modules.common.iface.Entity;
import modules.cup.iface.Cup;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.Team;
import modules.cup.impl.CupImpl;
import modules.cup.impl.EditionDayImpl;
import modules.cup.impl.MatchImpl;
import modules.cup.impl.RegistrationClubImpl;
import modules.cup.impl.TeamImpl;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchTimeWrapper;
import modules.schedule.iface.Arena;
import modules.schedule.impl.ArenaImpl;
import modules.web.website.impl.WebImageImpl;

public class MatchImageFolder extends WebImageFolder
{
	private CachedMatch cachedMatch;
	private Match match;
	private Date start, stop;
	
	private Name name;
	private Format formats;
	private String nrString;
	private String homeString;
	private String awayString;
	private Color homeTeamColor, awayTeamColor;
	private Team homeTeam, awayTeam;
	private Arena arena;
	private EditionDay day;
	
	private WebImageFolder arenaFolder;
	
	private class LabelLoader extends SwingWorker<Object, Object>
	{	
		@Override
		protected Object doInBackground() throws Exception
		{
			// Runs off the event thread; the fields set here are read in done, which runs on the
			// event thread once this finishes.
			match = (Match) MatchImpl.SQL.getEntity(cachedMatch.getMatchId());
			name = match.getName();
			Cup cup = (Cup) CupImpl.SQL.getEntity(cachedMatch.getCupId());
			formats = cup.getFormats();
			
			Entity ht = match.getHomeTeam(), at = match.getAwayTeam();
			// A side that is not a Team leaves its team and colour null, so no colour is applied
			// and no tag button is made for it.
			if(ht instanceof Team)
			{
				homeTeam = (Team) ht;
				homeTeamColor = ((Team) ht).getRegClub().getColor1();
			}
			if(at instanceof Team)
			{
				awayTeam = (Team) at;
				awayTeamColor = ((Team) at).getRegClub().getColor1();
			}
			
			MatchTimeWrapper mtw = new MatchTimeWrapper(match, cachedMatch.getEdition());
			start = mtw.getRealDate();
			stop = mtw.getRealEndDate();
			
			nrString = name.format("Match <'nr'> <'round.division.category.name'>");
			homeString = name.format(formats.format("<*'baseTeam_simple' format='source(home)'*>"));
			awayString = name.format(formats.format("<*'baseTeam_simple' format='source(away)'*>"));
			return null;
		}
		
		@Override
		protected void done()
		{
			try
			{
				get();
			}
			catch (Exception e)
			{
				// A failed load leaves the header without labels.
				e.printStackTrace();
				return;
			}
			AlphaLabel label = new AlphaLabel();
			label.setAlpha(1.0f);
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			label.setText(sdf.format(start) + " - " + sdf.format(stop));
			header.add(label, ImageFolderHeader.RIGHT);
			
			label = new AlphaLabel();
			label.setAlpha(1.0f);
			label.setText(nrString);
			header.add(label, ImageFolderHeader.LEFT);
			
			// Center labels are laid out in add order, so home, " mot " and away must be added in
			// this sequence.
			label = new AlphaLabel();
			label.setAlpha(1.0f);
			label.setText(homeString);
			header.add(label, ImageFolderHeader.CENTER);
			
			if(homeTeamColor != null)
			{
				float[] hsb = homeTeamColor.getHSB();
				label.setBackground(new java.awt.Color(java.awt.Color.HSBtoRGB(hsb[0], hsb[1], hsb[2])));
				hsb = homeTeamColor.getAntiHSB();
				label.setForeground(new java.awt.Color(java.awt.Color.HSBtoRGB(hsb[0], hsb[1], hsb[2])));
			}
			
			label = new AlphaLabel();
			label.setAlpha(1.0f);
			label.setText(" mot ");
			label.setBackground(java.awt.Color.WHITE);
			label.setForeground(java.awt.Color.BLACK);
			header.add(label, ImageFolderHeader.CENTER);
				
			label = new AlphaLabel();
			label.setAlpha(1.0f);
			label.setText(awayString);
			header.add(label, ImageFolderHeader.CENTER);
			
			if(awayTeamColor != null)
			{
				float[] hsb = awayTeamColor.getHSB();
				label.setBackground(new java.awt.Color(java.awt.Color.HSBtoRGB(hsb[0], hsb[1], hsb[2])));
				hsb = awayTeamColor.getAntiHSB();
				label.setForeground(new java.awt.Color(java.awt.Color.HSBtoRGB(hsb[0], hsb[1], hsb[2])));
			}
			
			header.validate();
		}
	}

	public MatchImageFolder(WebImageFolder arenaFolder, CachedMatch match, Arena arena, EditionDay day)
	{	
		this.cachedMatch = match;
		this.arena = arena;
		this.day = day;
		this.arenaFolder = arenaFolder;
		new LabelLoader().execute();
	}
	
	@Override
	public boolean handleDrop(WebImageImpl image, int index)
	{
		// Refused while the loader has not set both teams, or when the image already carries this
		// match, so no duplicate control is added. Match, team and club tags are replaced; arena
		// and day tags are added to existing ones.
		if(!image.hasTag(match) && homeTeam != null && awayTeam != null)
		{
			image.untag(Match.class);
			image.untag(Team.class);
			image.untag(RegistrationClub.class);
			image.tag(homeTeam);
			image.tag(homeTeam.getRegClub());
			image.tag(awayTeam);
			image.tag(awayTeam.getRegClub());
			image.tag(match);
			image.tag(arena);
			image.tag(day);
			return true;
		}
		else
			return false;
	}
	
	private class MatchImageControl extends WebImageControl
	{
		public MatchImageControl(WebImageImpl image)
		{
			super(image);
			createTagButtons();
		}
		
		public MatchImageControl(File file)
		{
			super(file);
			createTagButtons();
		}
		
		private void createTagButtons()
		{
			if(homeTeamColor != null)
			{
				final ColorTag cb = new ColorTag();
			  	cb.setForeground(new java.awt.Color(homeTeamColor.red(), homeTeamColor.green(), homeTeamColor.blue()));
			  	tags.add(cb);
			  	// A control built from a File has no image yet, so its team button starts
			  	// selected.
			  	if(image == null || image.hasTag(homeTeam))
			  		cb.getInteractions().setSelected(true);
			  	
			  	cb.getInteractions().addActionListener(new ActionListener() {
			  		@Override
					public void actionPerformed(ActionEvent e)
					{
			  			if(cb.getInteractions().isSelected())
			  			{
			  				image.tag(homeTeam);
			  				image.tag(homeTeam.getRegClub());
			  			}
			  			else
			  			{
			  				image.untag(homeTeam);
			  				image.untag(homeTeam.getRegClub());
			  			}
					}	  		  		
			  	});
			}
		
			if(awayTeamColor != null)
			{
				final ColorTag cb = new ColorTag();
			  	cb.setForeground(new java.awt.Color(awayTeamColor.red(), awayTeamColor.green(), awayTeamColor.blue()));
			  	tags.add(cb);
			  	if(image == null || image.hasTag(awayTeam))
			  		cb.getInteractions().setSelected(true);
			  	
			  	cb.getInteractions().addActionListener(new ActionListener() {
			  		@Override
					public void actionPerformed(ActionEvent e)
					{
			  			if(cb.getInteractions().isSelected())
			  			{
			  				image.tag(awayTeam);
			  				image.tag(awayTeam.getRegClub());
			  			}
			  			else
			  			{
			  				image.untag(awayTeam);
			  				image.untag(awayTeam.getRegClub());
			  			}
					}	  		  		
			  	});
			}
			
			tags.show();
		}
		
		@Override
		public void setImage(WebImageImpl image)
		{
			// The WebImageControl(WebImageImpl) constructor calls this, so it runs before
			// createTagButtons.
			super.setImage(image);
			if(image.getCreation() != null)
			{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				ImageButton b = new ImageButton();
				b.setImage("time_delete.png");
				b.setToolTipText(sdf.format(image.getCreation()));
				b.getInteractions().addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e)
					{
						// The image moves to the arena folder only when that folder accepts it,
						// and is then removed here.
						if(arenaFolder.handleDrop(MatchImageControl.this.image, 0))
						{
							ImageControl ic = arenaFolder.createImageControl(MatchImageControl.this.image);
							arenaFolder.addImage(ic);
							removeImage(MatchImageControl.this);
						}
					}					
				});
				buttonBar.add(b);
			}
			addRemoveListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Strips every match-related tag before the control is removed, leaving the
					// image on no match.
					MatchImageControl.this.image.untag(TeamImpl.class);
					MatchImageControl.this.image.untag(RegistrationClubImpl.class);
					MatchImageControl.this.image.untag(MatchImpl.class);
					MatchImageControl.this.image.untag(EditionDayImpl.class);
					MatchImageControl.this.image.untag(ArenaImpl.class);
					removeImage(MatchImageControl.this);
				}				
			});
		}
		
		@Override
		public void handleDragEnd(List<WebImageControl> controls)
		{
			for(WebImageControl control : controls)
			{
				// After a successful drag out, images that no longer carry this match have gone
				// elsewhere. Those still tagged stay here.
				if(!control.image.hasTag(match))
					removeImage(control);
			}
		}
	}
	
	@Override
	public WebImageControl createImageControl(WebImageImpl image)
	{
		return new MatchImageControl(image);
	}
	
	@Override
	protected WebImageControl createImageControl(File file)
	{
		return new MatchImageControl(file);
	}

	public Date getStart()
	{
		return start;
	}

	public Date getStop()
	{
		return stop;
	}
}
