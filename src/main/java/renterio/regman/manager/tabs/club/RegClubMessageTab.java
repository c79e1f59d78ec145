/*
 * Message tab for club posts that tags messages with the edition's cup and the club's underlying
 * post; getTags requires a RegClubPostWrapper and throws ClassCastException otherwise.
 */
package renterio.regman.manager.tabs.club;

import modules.common.iface.Entity;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;

import renterio.regman.manager.tabs.MessageTab;
import renterio.regman.manager.viewers.TabbedPostViewer;

public class RegClubMessageTab extends MessageTab
	{

	public RegClubMessageTab(TabbedPostViewer<?> parent)
		{
		super(parent);
		}
	
	@Override protected Entity[] getTags(PostWrapper post)
		{
		RegClubPostWrapper cpw = (RegClubPostWrapper)post;
		
		return new Entity[] {
				this.viewer.formWrapper.sh.getEdition().getCup(),
				cpw.getPost()
			};
		}
	
	}
