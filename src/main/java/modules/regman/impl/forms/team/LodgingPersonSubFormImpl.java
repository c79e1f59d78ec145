/*
 * A team sub form whose posts are wrapped as lodging person posts; beyond that wrapping it adds no
 * behaviour to SubFormImpl.
 */
package modules.regman.impl.forms.team;

import db.DataSet;

import modules.common.EntityTable;
import modules.regman.iface.Post;
import modules.regman.impl.forms.SubFormImpl;
import modules.regman.wrap.team.LodgingPersonSubPostWrapper;

@EntityTable("regman.forms")
public class LodgingPersonSubFormImpl
extends SubFormImpl<LodgingPersonSubPostWrapper,TeamSubFormImpl> {

	private static final long serialVersionUID = 4056864041161464050L;

	public LodgingPersonSubFormImpl(DataSet rs) {
		super(rs);
	}

	@Override
	public LodgingPersonSubPostWrapper wrap(Post post) {
		return new LodgingPersonSubPostWrapper(post);
	}

	/**
	 * Only delegates to the parent initialisation.
	 */
	@Override
	public void init() {
		super.init();
	}

}
