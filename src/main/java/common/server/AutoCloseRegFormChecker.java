/*
 * Closes club registration automatically at each form's stop time. Every 30 minutes, starting at
 * once, all cups are refreshed: a cup's pending timers are cancelled, then for each still-open
 * subcup of its latest edition whose form asks for auto-stopping, a one-shot stop is scheduled, or
 * the subcup is closed or moved to standby right away if the stop time is less than a second
 * ahead. The scheduled futures are kept per cup and tournament so that the next refresh can cancel
 * them. A task lets other code refresh a single cup.
 */
package common.server;

import common.DaemonThreadFactory;
import common.Util;
import common.log.Logga;
import common.task.Local;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskResult;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import modules.EntityFactory;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.cup.iface.Tournament;
import modules.cup.impl.CupImpl;
import modules.cup.impl.TournamentImpl;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.Revision;
import modules.regman.impl.forms.club.RegClubFormImpl;

public class AutoCloseRegFormChecker
{

	private static AutoCloseRegFormChecker me;

	/**
	 * Lazily creates the single shared instance under the class lock; the nested refresh task
	 * reaches that instance through the static field, so this must have run first.
	 */
	public static synchronized AutoCloseRegFormChecker me(Class<ServerMain> type)
	{
		if(me == null)
		{
			me = new AutoCloseRegFormChecker();
		}
		return me;
	}

	private ScheduledExecutorService scheduler;

	public AutoCloseRegFormChecker()
	{
		// The periodic refresh and all per-subcup stop jobs share these two daemon threads.
		this.scheduler = Executors.newScheduledThreadPool(2, new DaemonThreadFactory("AutoCloseRegFormThread"));
	}

	public void start()
	{
		scheduler.scheduleAtFixedRate(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					refresh();
				}
				catch(Exception e)
				{
					// Catching here keeps the schedule alive, because scheduleAtFixedRate
					// suppresses all later runs after an uncaught exception.
					Logga.Crash(e);
				}
			}
		}, 0, 30, TimeUnit.MINUTES);
	}

	//per cup>edition>subcup
	private Map<Cup, Map<Tournament, ScheduledFuture<?>>> scheduledStops = new HashMap<Cup, Map<Tournament, ScheduledFuture<?>>>();

	/**
	 * Carries only the cup id, so the cup is reloaded by id wherever the task runs.
	 */
	@Local
	private static class RefreshAutoCloseRegFormForCup extends Task
	{
		private static final long serialVersionUID = 5063939493997089722L;

		private int cupId;

		public RefreshAutoCloseRegFormForCup(Cup cup)
		{
			this.cupId = cup.getId();
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception
		{
			Cup cup = EntityFactory.get(cupId, CupImpl.class);
			AutoCloseRegFormChecker.me.refresh(cup);
			return null;
		}

	}

	public static void sendRefreshForCup(Cup cup)
	{
		TaskManager.me().run(new RefreshAutoCloseRegFormForCup(cup));
	}

	private void refresh()
	{
		List<Cup> cups = CupImpl.SQLAll.getEntities(Cup.class);
		for(Cup cup : cups)
		{
			refresh(cup);
			// The index is zero-based, so with 5 cups the lines read 0/5 through 4/5.
			Logga.Debug("AutoCloseRegFormChecker", "Refreshed cup " + cups.indexOf(cup) + "/" + cups.size());
		}
	}

	private synchronized void refresh(Cup cup)
	{
		// Cancelling first means a changed stop time, or a subcup that has since closed, never
		// leaves an old timer running.
		removeAllScheduled(cup);
		Edition ed = cup.getLatestEdition();
		if(ed != null)
		{
			for(SubCup sc : ed.getSubCups())
			{
				boolean open = !ed.hasStatusTag(sc, Edition.EditionStatusTags.Application_Stop);
				if(open)
				{
					RegClubForm<?> form = RegClubFormImpl.getForm(ed, sc);
					if(form != null && form.shouldStopRegistrationsAutomatically().isTrue())
					{
						long stopTime = form.stopRegistrationTime().getLong();
						// Stop times that are past, or under a second ahead, are handled now
						// instead of being scheduled; for example, a stop time 500 ms from now
						// closes at once.
						if(stopTime > System.currentTimeMillis() + 1000)
						{
							scheduleStop(cup, ed, sc, stopTime);
						}
						else
						{
							// Clearing the auto-stop flag and approving the form make later
							// refreshes skip this form.
							if(form.shouldAllowStandbyListRegistrationAfterAutoClose().isTrue())
							{
								ed.tagEditionStatus(sc, Edition.EditionStatusTags.Application_ToStandby);
								form.shouldStopRegistrationsAutomatically().set(false);
								form.setStatus(Revision.Status.APPROVED);
							}
							else
							{
								ed.tagEditionStatus(sc, Edition.EditionStatusTags.Application_Stop);
								form.shouldStopRegistrationsAutomatically().set(false);
								form.setStatus(Revision.Status.APPROVED);
							}
						}
					}
				}
			}
		}
	}

	private synchronized void scheduleStop(Cup cup, Edition ed, SubCup sc, long stopTime)
	{
		Tournament t = TournamentImpl.get(ed, sc);
		if(!scheduledStops.containsKey(cup))
		{
			scheduledStops.put(cup, new HashMap<Tournament, ScheduledFuture<?>>());
		}
		Map<Tournament, ScheduledFuture<?>> map = scheduledStops.get(cup);
		// The new future replaces any earlier entry for the same tournament in this cup's map.
		ScheduledFuture<?> future = Util.scheduleAt(scheduler, new DoStopReg(ed, sc), stopTime);
		map.put(t, future);
		Logga.Debug("AutoCloseRegFormChecker", "Scheduled stop for " + cup.getNameString() + " at " + new Date(stopTime));
	}

	private synchronized void removeAllScheduled(Cup cup)
	{
		Map<Tournament, ScheduledFuture<?>> map = scheduledStops.remove(cup);
		if(map != null)
		{
			for(ScheduledFuture<?> sf : map.values())
			{
				// cancel(false) lets a stop job that has already started run to its end.
				sf.cancel(false);
			}
		}
	}

	/**
	 * One-shot job run at the stop time that makes the same standby-or-stop choice as the
	 * immediate path, and it tags Application_Stop even when no form is found.
	 */
	private static class DoStopReg implements Runnable
	{

		private Edition ed;
		private SubCup sc;

		public DoStopReg(Edition ed, SubCup sc)
		{
			this.ed = ed;
			this.sc = sc;
		}

		@Override
		public void run()
		{
			RegClubForm<?> form = RegClubFormImpl.getForm(ed, sc);
			if(form != null && form.shouldAllowStandbyListRegistrationAfterAutoClose().isTrue())
			{
				ed.tagEditionStatus(sc, Edition.EditionStatusTags.Application_ToStandby);
			}
			else
			{
				ed.tagEditionStatus(sc, Edition.EditionStatusTags.Application_Stop);
			}
			if(form != null)
			{
				form.shouldStopRegistrationsAutomatically().set(false);
				form.setStatus(Revision.Status.APPROVED);
			}
			Logga.Debug("AutoCloseRegFormChecker", "Stopped registration form for " + ed.getCup().getNameString());
		}

	}

}
