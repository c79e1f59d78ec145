/*
 * League registration form that uses the FormParts and FormTasks enums and wraps posts as
 * LeaguePostWrapper. validate requires the contact and team parts, and requires ranking to follow
 * team. getTimeCount runs a cached task through TaskManager. That task reads the stored time
 * values of the time sub-form's posts and tallies how often each timestamp was chosen. The result
 * is then looked up by exact date.
 */
package modules.regman.impl.forms.club;

import common.cache.CacheKey;
import common.cache.Cached;
import common.cache.CachedId;
import common.cache.Taints;
import common.task.CachedTask;
import common.task.Local;
import common.task.TaskCacheSession;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskResult;

import db.DataSet;
import db.Query;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.EntityTable;
import modules.common.iface.messages.MessageTemplate;
import modules.regman.iface.LeagueForm;
import modules.regman.iface.Post;
import modules.regman.wrap.club.LeaguePostWrapper;
import modules.regman.wrap.team.TimeSubPostWrapper;

@EntityTable("regman.cupforms")
public class LeagueFormImpl extends RegClubFormImpl<LeaguePostWrapper> implements LeagueForm {

	private static final long serialVersionUID = 1016797281241146559L;
	
	/**
	 * Task that builds the timestamp tally for one league form; it runs through TaskManager and
	 * its result can be cached.
	 */
	@Local
	private static class GetTimeCounts extends CachedTask {
		private static final long serialVersionUID = 2784379481901446882L;
		
		@Cached(Taints.post_formId)
		@CachedId(0)
		private static final Query cacheTimeCounts = new Query(GetTimeCounts.class, 1, 
				"SELECT v.value FROM regman.values AS v,\n" +
				"                    regman.posts AS timePost\n" +
				"   WHERE v.name = '%s' AND\n" +
				"         v.revisionId = timePost.lastRevisionId AND\n" +
				"         timePost.formId = %d\n AND" +
				"		  regman.isAncestorRemoved(timePost.id) = 0");
		
		private LeagueForm form;
		
		public GetTimeCounts(LeagueForm form) {
			this.form = form;
		}
		
		public CacheKey getCacheKey() {
			return new CacheKey();
		}
		
		@Override
		public Object getKey() {
			// The key is built from the form, so each form gets its own cached tally.
			return createKey(form);
		}
		
		@Override
		public TaskResult run(TaskListener listener, TaskCacheSession cs)
				throws Exception {
			
			Map<Long, Integer> timeCounts = new HashMap<Long, Integer>();
            
            // Tags the result with the post_formId taint for this form's id, linking the cached
            // tally to the form's posts.
            cs.cacheMe(Taints.post_formId, form.getId());
            
            // The field name is the Times field of the time sub-post, and the form filter is the
            // team sub-form's time sub-form.
            DataSet ds = cacheTimeCounts.runQuery(TimeSubPostWrapper.TimeFields.Times, form.getTeamSubForm().getTimeSubForm());
            
            while (ds.next()) {
                String value = ds.getString("value");
                // Each value holds comma-separated timestamps, and each one counts separately. For
                // example, "1000,2000,1000" adds 2 to 1000 and 1 to 2000. A part that does not
                // parse as a long throws and fails the task.
                String[] parts = value.split(",");
                
                for (String v : parts) { 
                    long timestamp = new Long(v);
                
                    // A missing key is seeded with 0 so the increment below always finds a value.
                    if (!timeCounts.containsKey(timestamp)) {
                        timeCounts.put(timestamp, 0);
                    }
                    
                    timeCounts.put(timestamp, timeCounts.get(timestamp)+1);
                }
            }
			
			return new TimeCount(timeCounts);
		}
	}
	
	/**
	 * Result holding timestamp-to-count pairs, keyed by epoch milliseconds.
	 */
	private static class TimeCount extends TaskResult {
		private static final long serialVersionUID = -655639243608492928L;
		
		private Map<Long, Integer> timeCounts;
		
		public TimeCount(Map<Long, Integer> timeCounts) {
			this.timeCounts = timeCounts;
		}
		
		public int get(Date date) {
			// Needs an exact millisecond match with date.getTime(); any timestamp not in the tally
			// returns 0.
			Integer result = timeCounts.get(date.getTime());
			if (result == null) {
				return 0;
			}
			
			return result;
		}
	}

	@SuppressWarnings("hiding")
	public static Query SQL = new Query(LeagueFormImpl.class, 0, 
			"SELECT * FROM regman.entityView_cupForms WHERE id = %d\n");

	public LeagueFormImpl(DataSet rs) {
		super(rs);
	}

	@Override
	public List<? extends Enum> getAvailiableFormParts() {
		return Arrays.asList(FormParts.values());
	}
	

	@Override
	public List<? extends Enum> getAvailiableFormTasks() {
		return Arrays.asList(FormTasks.values());
	}

	@Override
	public Enum parseFormPart(String name) {
		return FormParts.valueOf(name);
	}

	@Override
	public Enum parseFormTask(String name) {
		return FormTasks.valueOf(name);
	}

	@Override
	public LeaguePostWrapper wrap(Post post) {
		return new LeaguePostWrapper(post);
	}

	@Override
	public String validate() {

		// Checks run in order and the first failure's translated message is returned; null means
		// the form is valid.
		if (!containsAny(FormParts.ContactInfoPart)) {
			return common.T.T("Formuläret måste innehålla byggdelen 'Kontakt'!");
		}

		if (!containsAny(FormParts.TeamInfoPart)) {
			return common.T.T("Formuläret måste innehålla byggdelen 'Lag'!");
		}
		
		// The order is checked only when ranking is present. Both positions come from
		// getFormParts, so parts [RankPart, TeamInfoPart] fail because 0 < 1.
		if (containsAny(FormParts.RankPart) && getFormParts().indexOf(FormParts.RankPart) < getFormParts().indexOf(FormParts.TeamInfoPart)) {
			return common.T.T("'Ranking' måste ligga efter 'Lag' i formuläret!");
		}

		return null;
	}

	@Override
	public MessageTemplate.MessageSituation getMessageSituation() {
		return MessageTemplate.MessageSituation.LeagueForm;
	}
	
	public int getTimeCount(Date date) {
		// Each call submits a new task, and the cast relies on the result being the TimeCount that
		// run returns.
		TimeCount count = (TimeCount) TaskManager.me().run(new GetTimeCounts(this));
		return count.get(date);
	}
}
