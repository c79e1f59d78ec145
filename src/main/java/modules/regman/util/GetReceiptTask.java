/*
 * Builds, as a cached task, the formatted receipt of a club's team costs through a
 * ClubMoneyWrapper. The cached result is keyed by the club post and tied to taints for money,
 * payments, settings, discounts and descendant posts, each naming data the receipt is computed
 * from.
 */
package modules.regman.util;

import common.cache.Taints;
import common.task.CachedTask;
import common.task.LocalWhenDeveloping;
import common.task.TaskCacheSession;
import common.task.TaskListener;
import common.task.TaskResult;

import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.Receipt;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.economy.ClubMoneyWrapper;

@LocalWhenDeveloping
public class GetReceiptTask extends CachedTask {
	private static final long serialVersionUID = 2960298295975399412L;

	private RegClubPostWrapper post;
	
	public GetReceiptTask(RegClubPostWrapper post) {
		this.post = post;
	}
	
	@Override
	public TaskResult run(TaskListener pl, TaskCacheSession cs)
			throws Exception {
		ClubMoneyWrapper cmw = new ClubMoneyWrapper(post);
		Receipt r = cmw.getTeamCosts();
		
		// Money and payment taints are scoped to this post's id, while settings and discounts are
		// registered without an id.
		cs.cacheMe(Taints.money_postId, post.getPost().getId());
		cs.cacheMe(Taints.payment_postId, post.getPost().getId());
		cs.cacheMe(Taints.settings);
		cs.cacheMe(Taints.discounts);
		cs.cacheMe(Taints.post_ancestorId, post.getPost().getId());
		
		return new ReceiptTaskResult(new FormattedReceipt(r));
	}

	@Override
	public Object getKey() {
		return createKey(post.getPost());
	}
	
}
