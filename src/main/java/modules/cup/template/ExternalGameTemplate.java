/*
 * Captures a category's stage layout as plain serializable data, converts it to and from JSON with
 * Gson, and rebuilds the same layout in another category. Capture walks each stage's conferences,
 * non-empty playoffs and free placeholder teams, recording old entity ids and the ids they
 * reference. Real teams are not kept: a slot holding a real team, or no team, is recorded as
 * empty. Rebuilding fills one shared map from old ids to new entities. Conferences are created
 * first; then placeholder teams and playoffs are retried in passes until every reference resolves.
 */
package modules.cup.template;

import algorithm.match.MatchTemplate;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import common.ProgressAdapter;
import common.ProgressListener;
import common.Util;
import common.name.Name;
import common.name.composite.CompositeName;
import common.task.ClientTaskProgressListener;
import common.task.LocalWhenDeveloping;
import common.task.ObjectResult;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskProgressListener;
import common.task.TaskResult;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.iface.Setting;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Category;
import modules.cup.iface.Conference;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.LinkTeam;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Match;
import modules.cup.iface.MatchTeam;
import modules.cup.iface.Playoff;
import modules.cup.iface.PseudoStageTeam;
import modules.cup.iface.PseudoTeam;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.iface.TeamSlot;
import modules.cup.impl.ConferenceImpl;
import modules.cup.impl.ConferenceMatch;
import modules.cup.impl.LinkTeamImpl;
import modules.cup.impl.MatchTeamImpl;
import modules.cup.impl.PlayoffImpl;
import modules.cup.impl.PseudoStageTeamImpl;
import modules.cup.impl.PseudoTeamImpl;
import modules.cup.util.UpdateConferenceMatchesTask;

public class ExternalGameTemplate implements Serializable {
    private static final long serialVersionUID = 3764154815402302723L;

    /**
     * Builds one stage snapshot per stage of the category's edition and sums their match counts;
     * teamCount is taken from the first stage only.
     */
    public ExternalGameTemplate(LocalCategory lc) {
        for (Stage stage : lc.getEdition().getStages()) {
            LocalCategory lcs = lc.withStage(stage);
            ExternalGameTemplateStage egts = new ExternalGameTemplateStage(lcs);
            stages.add(egts);
            matchCount += egts.matchCount;
        }
        // Requires at least one stage: with none, get(0) throws IndexOutOfBoundsException.
        ExternalGameTemplateStage egts = stages.get(0);
        teamCount = egts.teamSlots;
	}

    /**
     * Rebuilds the template's structure inside the target category, keyed through an id map that
     * every snapshot class reads from and writes to.
     */
    @LocalWhenDeveloping
    public static class RecreateTask extends Task {
        private static final long serialVersionUID = 82746843429994020L;
        private LocalCategory category;
        private ExternalGameTemplate template;

        public RecreateTask(final ExternalGameTemplate template, final LocalCategory category) {
            this.category = category;
            this.template = template;
        }
        
        @Override
        public TaskResult run(TaskListener listener) throws Exception {
            new TaskProgressListener(listener);
            // Existing divisions are removed first, so the rebuilt conferences and playoffs do not
            // sit beside the old ones.
            for (Division d : category.withStage(null).getDivisions()) {
                d.remove();
            }
            Map<Integer, Entity> entities = new HashMap<Integer, Entity>();
            
            // Template stages are matched to the target edition's stages by rank, not id, and each
            // real stage is stored under the old stage id so later lookups by old id find it; a
            // template rank with no matching stage aborts before anything is created.
            for (ExternalGameTemplateStage stage : template.stages){
                for (Stage realStage : category.getEdition().getStages()) {
                    if (stage.rank == realStage.getRank()) {
                        entities.put(stage.id, realStage);
                    }
                }
                if (!entities.containsKey(stage.id)) {
                    throw new RuntimeException("Not the same stages!");
                }
            }
            
            // Conferences must exist before any team is built, because conference slots, pseudo
            // teams and link teams look up their conference by old id.
            for (ExternalGameTemplateStage stage : template.stages) {
                stage.recreateConferences(category.withStage((Stage) entities.get(stage.id)), entities);
            }
            boolean done = false;
            int counter = 0;
            // Because &= always evaluates its right side, every stage is processed in each pass
            // even after one reports unfinished. Dependencies can chain across passes: a playoff
            // waits for its teams, and a match team waits for a playoff match that is registered
            // only once that playoff is built.
            while (!done) {
                done = true;
                for (ExternalGameTemplateStage stage : template.stages) {
                    done &= stage.recreateTeams(category.withStage((Stage) entities.get(stage.id)), entities);
                }
                for (ExternalGameTemplateStage stage : template.stages) {
                    done &= stage.recreatePlayoffs(category.withStage((Stage) entities.get(stage.id)), entities);
                }
                // Stops after 100 passes so a reference that never resolves ends in an exception
                // instead of looping forever.
                if (++counter > 100) {
                    throw new RuntimeException("Failed loading template!");
                }
            }
            return null;
        }
    }

    /**
     * Runs the rebuild through the task manager, adapting the caller's progress listener.
     */
    public void recreate(final LocalCategory lc, final ProgressListener pl) {
        TaskManager.me().run(new RecreateTask(this, lc), new ClientTaskProgressListener(pl));
    }

	/**
	 * Builds the snapshot inside a task, so the capture runs wherever the task manager runs it.
	 */
	@LocalWhenDeveloping
	public static class GetTemplateTask extends Task {
		private static final long serialVersionUID = 8274684342206634020L;
		private LocalCategory category;

		public GetTemplateTask(LocalCategory category) {
			this.category = category;
		}
	
	    @Override
	    public TaskResult run(TaskListener listener) throws Exception {
            return new ObjectResult(new ExternalGameTemplate(category));
	    }
	}

	/**
	 * Runs the capture task and unwraps the ExternalGameTemplate from its ObjectResult.
	 */
	public static ExternalGameTemplate fromCategory(LocalCategory category) {
		ObjectResult result = (ObjectResult) TaskManager.me().run(new GetTemplateTask(category));
		return (ExternalGameTemplate) result.getResult();
	}

	List<ExternalGameTemplateStage> stages = new ArrayList<ExternalGameTemplateStage>();
	
    /**
     * Number of slots in the first stage's conferences that are empty or hold a real team.
     */
    int teamCount = 0;
    int matchCount = 0;

	/**
	 * One stage's snapshot: its id, type and rank, plus conferences, playoffs and free placeholder
	 * teams.
	 */
	public static class ExternalGameTemplateStage implements Serializable {
		public ExternalGameTemplateStage(LocalCategory lc) {
			this.id = lc.getStage().getId();
			this.type = lc.getStage().getType();
			this.rank = lc.getStage().getRank();
			for (BaseTeam bt : lc.getFreeTeams()) {
				freeTeams.add(makeTeam(bt));
			}
			for (Division d : lc.getDivisions()) {
				// Playoffs with no teams are skipped and so are not rebuilt or counted.
				if (d instanceof Playoff && !((Playoff) d).getTeams().isEmpty()) {
					ExternalGameTemplatePlayoff ep = new ExternalGameTemplatePlayoff((Playoff)d);
					playoffs.add(ep);
					matchCount += ep.matchCount;
				}
				if (d instanceof Conference) {
					ExternalGameTemplateConference ec = new ExternalGameTemplateConference((Conference)d);
					conferences.add(ec);
					teamSlots += ec.teamSlots;
					matchCount += ec.matchCount;
				}
			}
		}
		
		public boolean recreatePlayoffs(LocalCategory lc, Map<Integer, Entity> entities) {
			boolean done = true;
			for (ExternalGameTemplatePlayoff p : playoffs) {
			    done &= p.recreate(lc, entities);
			}
			return done;
		}

		/**
		 * Conference teams, then playoff teams, then free teams are attempted; false means at
		 * least one reference is not yet in the map.
		 */
		public boolean recreateTeams(LocalCategory lc, Map<Integer, Entity> entities) {
			boolean done = true;
			for (ExternalGameTemplateConference c : conferences) {
				done &= c.recreateTeams(lc, entities);
			}

			for (ExternalGameTemplatePlayoff p : playoffs) {
				done &= p.recreateTeams(lc, entities);
			}

			// Empty entries are skipped, and teams already in the map are not created twice.
			for (ExternalGameTemplateTeam t : freeTeams) {
				if (t.type != ExternalGameTemplateTeamType.empty && !entities.containsKey(t.id)) {
					BaseTeam team = t.createTeam(entities, lc);
					if (team == null) {
						done = false;
					} else {
						entities.put(t.id, team);
					}
				}
			}

			return done;
		}

		public void recreateConferences(LocalCategory lc, Map<Integer, Entity> entities) {
			for (ExternalGameTemplateConference c : conferences) {
				c.recreate(lc, entities);
			}
		}

		public int id;
		public Stage.StageType type;
		public int rank;
		
		public List<ExternalGameTemplateTeam> freeTeams = new ArrayList<ExternalGameTemplateTeam>();
		public List<ExternalGameTemplateConference> conferences = new ArrayList<ExternalGameTemplateConference>();
		public List<ExternalGameTemplatePlayoff> playoffs = new ArrayList<ExternalGameTemplatePlayoff>();

		int teamSlots;
		int matchCount;
	}
	
	/**
	 * Conference snapshot: its name, rank, match pairings by slot position, and one team entry per
	 * slot.
	 */
	public static class ExternalGameTemplateConference implements Serializable {
		public ExternalGameTemplateConference(Conference conference) {
			this.id = conference.getId();
			this.name = conference.getName().get("name");
			this.rank = conference.rank();
			for (Match m : conference.getMatches()) {
				matches.add(new ExternalGameTemplateConferenceMatch(m));
			}
			matchCount = matches.size();
			// One team entry per slot keeps list index i aligned with slot i; only empty slots and
			// slots with a real team count toward teamSlots.
			for (TeamSlot ts : conference.getSlots()) {
				teams.add(makeTeam(ts.getTeam()));
				if (ts.getTeam() == null || ts.getTeam() instanceof Team) {
					teamSlots++;
				}
			}
		}
		
		/**
		 * Creates each missing placeholder team and places it in the same slot index of the new
		 * conference.
		 */
		public boolean recreateTeams(LocalCategory lc, Map<Integer, Entity> entities) {
			boolean done = true;
			for (int i = 0; i < teams.size(); ++i) {
				ExternalGameTemplateTeam t = teams.get(i);
				if (t.type != ExternalGameTemplateTeamType.empty && !entities.containsKey(t.id)) {
					BaseTeam team = t.createTeam(entities, lc);
					if (team == null) {
						done = false;
					} else {
						// The new conference under the old id comes from recreate, so this depends
						// on recreateConferences having run; the slot is locked once filled.
						entities.put(t.id, team);
						((Conference)entities.get(id)).getSlots().get(i).setTeam(team);
	                    ((Conference)entities.get(id)).getSlots().get(i).lock(true);
					}
				}
			}
			return done;
		}

		/**
		 * Creates the conference with one slot per recorded team and registers it under its old id
		 * before anything looks it up.
		 */
		public void recreate(LocalCategory lc, Map<Integer, Entity> entities) {
			Conference c = EntityFactory.construct(ConferenceImpl.class, lc.getId(), lc.getStage(), lc.getEdition(), lc.getSubCup());
            c.setSize(teams.size(), false, false);
			if (name != null) 
			    c.setName(name);
			c.setRank(rank);
	        entities.put(id, c);
	        // The conference's matches are generated from the recorded pairings rather than
	        // copied, so the old conference match ids are not added to the map.
	        UpdateConferenceMatchesTask task = new UpdateConferenceMatchesTask(c, getTemplate());
	        TaskManager.me().run(task, new ClientTaskProgressListener(new ProgressAdapter()));
		}
		
		/**
		 * Rebuilds the pairing table from the slot positions, round and round rank recorded for
		 * each match.
		 */
		private MatchTemplate getTemplate() {
            MatchTemplate mt = new MatchTemplate(teams.size());
            for (ExternalGameTemplateConferenceMatch m : matches) {
                mt.add(m.homePos, m.awayPos, m.round, m.roundRank);
            }
            return mt;
        }
	
		public int id;
		public String name;
		public int rank;
		
		public int teamSlots;
		public int matchCount;
		
		public List<ExternalGameTemplateConferenceMatch> matches = new ArrayList<ExternalGameTemplateConferenceMatch>();
		public List<ExternalGameTemplateTeam> teams = new ArrayList<ExternalGameTemplateTeam>();
	}

	public static class ExternalGameTemplatePlayoff implements Serializable {
		public ExternalGameTemplatePlayoff(Playoff playoff) {
			this.id = playoff.getId();
			this.name = playoff.getName().get("name");
			this.bronzeMatch = playoff.hasBronzeMatch();
			// Only empty ladder positions and placeholder teams are accepted; a real team in the
			// ladder makes capture throw.
			for (BaseTeam team : playoff.getTeamsInLadder()) {
				if (team instanceof Team) {
	                throw new RuntimeException();
	            } else {
	                teams.add(makeTeam(team));
	            }
			}
			// Maps each ladder position to the old match id, so rebuilding can link the new match
			// at the same position to that id.
			for (Map.Entry<Integer, Match> m : playoff.getCompleteLadder().entrySet()) {
				matchIds.put(m.getKey(), m.getValue().getId());
				matchCount++;
			}
		}
		
		/**
		 * Returns true at once if this playoff was already built in an earlier pass. Otherwise it
		 * builds only when every non-empty ladder team is already in the map, and returns false to
		 * wait for a later pass.
		 */
		public boolean recreate(LocalCategory lc, Map<Integer, Entity> entities) {
			if (entities.containsKey(id)) {
				return true;
			}
			boolean teamsDone = true;
			List<BaseTeam> realTeams = new ArrayList<BaseTeam>();
			for (int i = 0; i < teams.size(); ++i) {
				ExternalGameTemplateTeam t = teams.get(i);
				if (t.type == ExternalGameTemplateTeamType.empty) {
					// Empty positions get a FakeTeam so the list keeps its full length and
					// positions do not shift.
					realTeams.add(new FakeTeam());
				} else if (!entities.containsKey(t.id)) {
					teamsDone = false;
	                break;
				} else {
					realTeams.add((BaseTeam) entities.get(t.id));
				}
			}
			if (teamsDone) {
				Playoff group = EntityFactory.construct(PlayoffImpl.class, lc, lc.getStage(), lc.getEdition(), lc.getSubCup());
				group.setName(name);
				// Keeps the list from index 2^floor(log2(n) - 1): for 8 entries that is index 4,
				// leaving 4 teams; for 6 entries, floor(1.58) = 1 gives index 2, again leaving 4.
				int start = (int) Math.pow(2, Math.floor(Util.log2(realTeams.size()) - 1));
				realTeams = realTeams.subList(start, realTeams.size());
				group.createMatches(realTeams);
				group.refresh();
				// Generated matches may or may not include a bronze match, so it is added or
				// deleted to match the captured playoff.
				if (bronzeMatch && !group.hasBronzeMatch()) {
					group.addBronzeMatch();
				} else if (!bronzeMatch && group.hasBronzeMatch()) {
					group.deleteBronzeMatch();
				}
				entities.put(id, group);
				
				// Each old match id is mapped to the new match at the same ladder position; a
				// position missing in the new ladder stores null, which match teams treat as
				// unresolved.
				Map<Integer, Match> ladderMatches = group.getCompleteLadder();
				for (Map.Entry<Integer, Integer> m : matchIds.entrySet()) {
					entities.put(m.getValue(), ladderMatches.get(m.getKey()));
				}
				return true;
			}
			
			return false;
		}

		/**
		 * Creates missing placeholder teams for this playoff without placing them; recreate later
		 * picks them up from the map.
		 */
		public boolean recreateTeams(LocalCategory lc, Map<Integer, Entity> entities) {
			boolean done = true;
			for (int i = 0; i < teams.size(); ++i) {
				ExternalGameTemplateTeam t = teams.get(i);
				if (t.type != ExternalGameTemplateTeamType.empty && !entities.containsKey(t.id)) {
					BaseTeam team = t.createTeam(entities, lc);
	                if (team == null) {
	                    done = false;
	                } else {
	                    entities.put(t.id, team);
	                }
				}
			}
			return done;
		}
		
		public int id;
		public String name;
		public boolean bronzeMatch;
		
		public List<ExternalGameTemplateTeam> teams = new ArrayList<ExternalGameTemplateTeam>();
		public Map<Integer, Integer> matchIds = new HashMap<Integer, Integer>();
		public int matchCount;
	}

	/**
	 * Records a conference match as home and away slot positions plus its round and rank within
	 * the round, so it can be regenerated for a new conference.
	 */
	public static class ExternalGameTemplateConferenceMatch implements Serializable {
		public ExternalGameTemplateConferenceMatch(Match m) {
			ConferenceMatch cm = new ConferenceMatch(m);
			this.id = m.getId();
			this.round = m.getRound().rank();
			this.roundRank = m.getRoundRank();
			this.homePos = cm.getHomeTeamPosition();
			this.awayPos = cm.getAwayTeamPosition();
		}
		
		public int id;
		public int roundRank;
		public int round;
		
		public int homePos;
		public int awayPos;
	}
	
	/**
	 * Links each team kind to its snapshot class; the JSON deserializer uses this to pick the
	 * subclass named in the "type" field.
	 */
	public static enum ExternalGameTemplateTeamType {
		pseudo(ExternalGameTemplatePseudoTeam.class),
		pseudoStage(ExternalGameTemplatePseudoStageTeam.class), 
		matchTeam(ExternalGameTemplateMatchTeam.class), 
		cloneTeam(ExternalGameTemplateCloneTeam.class),
		empty(ExternalGameTemplateNoTeam.class);
		
		private ExternalGameTemplateTeamType(Class<? extends ExternalGameTemplateTeam> teamClass) {
			this.teamClass = teamClass;
		}
		
		private Class<? extends ExternalGameTemplateTeam> teamClass;
	}
    
	/**
	 * createTeam returns the entity for this entry and registers it under id, or null when the
	 * entity it depends on is not yet in the map.
	 */
	public static abstract class ExternalGameTemplateTeam implements Serializable {
		public ExternalGameTemplateTeamType type;
		public int id;

		public abstract BaseTeam createTeam(Map<Integer, Entity> entities, LocalCategory lc);
	}
	
	/**
	 * Marks an empty slot or a real team that is not carried over; callers skip this type before
	 * calling createTeam.
	 */
	public static class ExternalGameTemplateNoTeam extends ExternalGameTemplateTeam implements Serializable {
		public ExternalGameTemplateNoTeam() {
			this.type = ExternalGameTemplateTeamType.empty;
		}
		
		@Override
		public BaseTeam createTeam(Map<Integer, Entity> entities, LocalCategory lc) {
			return null;
		}
	}

	public static class ExternalGameTemplatePseudoTeam extends ExternalGameTemplateTeam implements Serializable {
		public ExternalGameTemplatePseudoTeam(PseudoTeam team) {
			this.id = team.getId();
			this.type = ExternalGameTemplateTeamType.pseudo;
			this.pseudoDivisionId = team.getPseudoDivisionId();
			this.pseudoPlace = team.getPseudoPlace();
		}

		@Override
		public BaseTeam createTeam(Map<Integer, Entity> entities, LocalCategory lc) {
			if (entities.containsKey(id)) {
				return (BaseTeam) entities.get(id);
			}
			Conference d = (Conference) entities.get(pseudoDivisionId);
			if (d == null) {
				return null;
			}
			System.err.println(id);
			PseudoTeam pteam = EntityFactory.construct(PseudoTeamImpl.class, d, pseudoPlace, lc, lc.getEdition(), lc.getSubCup());
			pteam.setStage(lc.getStage());
			entities.put(id, pteam);
			return pteam;
		}
		
		public int pseudoDivisionId;
		public int pseudoPlace;
	}
	
	public static class ExternalGameTemplatePseudoStageTeam extends ExternalGameTemplateTeam implements Serializable {
		public ExternalGameTemplatePseudoStageTeam(PseudoStageTeam team) {
			this.id = team.getId();
			this.type = ExternalGameTemplateTeamType.pseudoStage;
			this.pseudoStageId = team.getConferenceStage().getId();
			this.conferenceRank = team.getConferenceRank();
			this.resultRank = team.getResultRank();
		}

		@Override
		public BaseTeam createTeam(Map<Integer, Entity> entities, LocalCategory lc) {
			if (entities.containsKey(id)) {
				return (BaseTeam) entities.get(id);
			}
			Stage stage = (Stage) entities.get(pseudoStageId);
			PseudoStageTeam pst = EntityFactory.construct(PseudoStageTeamImpl.class, stage, conferenceRank, resultRank, lc, lc.getEdition(), lc.getSubCup());
			pst.setStage(lc.getStage());
			entities.put(id, pst);
			return pst;
		}
		
		public int conferenceRank;
		public int pseudoStageId;
		public int resultRank;
	}
	
	public static class ExternalGameTemplateMatchTeam extends ExternalGameTemplateTeam implements Serializable {
		public ExternalGameTemplateMatchTeam(MatchTeam team) {
			this.id = team.getId();
			this.type = ExternalGameTemplateTeamType.matchTeam;
			this.matchId = team.getMatch().getId();
			this.resultState = team.getResultState();
		}

		@Override
		public BaseTeam createTeam(Map<Integer, Entity> entities, LocalCategory lc) {
			if (entities.containsKey(id)) {
				return (BaseTeam) entities.get(id);
			}
			Match match = (Match) entities.get(matchId);
			if (match == null) {
				return null;
			}
			MatchTeam team = EntityFactory.construct(MatchTeamImpl.class, match, resultState, lc, lc.getEdition(), lc.getSubCup());
			team.setStage(lc.getStage());
			entities.put(id, team);
			return team;
		}
		
		public int matchId;
		public String resultState;
	}
	
	public static class ExternalGameTemplateCloneTeam extends ExternalGameTemplateTeam implements Serializable {
		public ExternalGameTemplateCloneTeam(LinkTeam team) {
			this.id = team.getId();
			this.type = ExternalGameTemplateTeamType.cloneTeam;
			this.linkDivisionId = team.getLinkDivision().getId();
			this.linkPosition = team.getLinkPosition();
		}

		@Override
		public BaseTeam createTeam(Map<Integer, Entity> entities, LocalCategory lc) {
			if (entities.containsKey(id)) {
				return (BaseTeam) entities.get(id);
			}
			Conference c = (Conference) entities.get(linkDivisionId);
			LinkTeam lt = EntityFactory.construct(LinkTeamImpl.class, c, linkPosition, lc, lc.getEdition(), lc.getSubCup());
			lt.setStage(c.getStage());
			entities.put(id, lt);
			return lt;
		}
		
		public int linkDivisionId;
		public int linkPosition;
	}

    /**
     * Writes all instance fields, including each team's "type" field, which fromJson reads back to
     * choose the concrete class.
     */
    public String toJSON() {
        return new Gson().toJson(this);
    }

    /**
     * Gson cannot create the abstract team type directly, so a deserializer for it is registered
     * before parsing.
     */
    public static ExternalGameTemplate fromJson(String json) {
        GsonBuilder b = new GsonBuilder();
        b.registerTypeAdapter(ExternalGameTemplateTeam.class, new TeamListJsonDeserializer());
        Gson gson = b.create();
        return gson.fromJson(json, ExternalGameTemplate.class);
    }

    /**
     * Reads the "type" string and delegates to the matching class; an unknown name makes valueOf
     * throw.
     */
    public static class TeamListJsonDeserializer implements JsonDeserializer<ExternalGameTemplateTeam> {
        @Override
        public ExternalGameTemplateTeam deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            ExternalGameTemplateTeamType type = ExternalGameTemplateTeamType.valueOf(json.getAsJsonObject().get("type").getAsString());
            // The adapter is registered for the abstract type only, so deserializing as the
            // concrete class does not call this method again.
            return context.deserialize(json, type.teamClass);
        }
    }

    /**
     * Null and real teams become an empty entry; each placeholder kind gets its own snapshot; any
     * other BaseTeam kind yields null.
     */
    private static ExternalGameTemplateTeam makeTeam(BaseTeam team) {
    	if (team != null && !(team instanceof Team)) {
	        if (team instanceof PseudoTeam) {
	            return new ExternalGameTemplatePseudoTeam((PseudoTeam) team);
	        } else if (team instanceof PseudoStageTeam) {
	            return new ExternalGameTemplatePseudoStageTeam((PseudoStageTeam) team);
	        } else if (team instanceof MatchTeam) {
	            return new ExternalGameTemplateMatchTeam((MatchTeam) team);
	        } else if (team instanceof LinkTeam) {
	            return new ExternalGameTemplateCloneTeam((LinkTeam) team);
	        }
	        return null;
    	} else {
    		return new ExternalGameTemplateNoTeam();
    	}
    }

    /**
     * Fills empty ladder positions when a playoff is rebuilt: id -1, hidden, no category or stage,
     * and setters that do nothing.
     */
    private static class FakeTeam implements PseudoTeam {
		@Override
		public Division getPseudoDivision() {
			return null;
		}

		@Override
		public int getPseudoDivisionId() {
			return 0;
		}

		@Override
		public int getPseudoPlace() {
			return 0;
		}

		@Override
		public LocalCategory getLocalCategory() {
			return null;
		}

		@Override
		public void setCategory(Category category) {
		}

		@Override
		public Stage getStage() {
			return null;
		}

		@Override
		public void setStage(Stage stage) {
		}

		@Override
		public boolean isPseudo() {
			return true;
		}

		@Override
		public Division getDivision() {
			return null;
		}

		@Override
		public int getId() {
			return -1;
		}

		@Override
		public Setting getSetting(String name) {
			return null;
		}

		@Override
		public boolean equals(Entity e) {
			return e == this;
		}

		@Override
		public void remove() {
		}

		@Override
		public SubCup getSubCup() {
			return null;
		}

		@Override
		public Edition getEdition() {
			return null;
		}

		@Override
		public Name getName() {
			return new CompositeName();
		}

		@Override
		public int getRank() {
			return 0;
		}

		@Override
		public RegistrationClub getRegClub() {
			return null;
		}

		@Override
		public Setting getSetting(Enum e) {
			return null;
		}

		@Override
		public int getCategoryId() {
			return 0;
		}

		@Override
		public Team getRealTeam() {
			return null;
		}

		@Override
		public boolean hasClones() {
			return false;
		}

		@Override
		public Category getCategory() {
			return null;
		}

		@Override
		public boolean isHidden() {
			return true;
		}
    }
    
    /**
     * Slot count of the first stage, as computed at capture.
     */
    public int getTeamCount() {
    	return teamCount;
    }
    
    public int getMatchCount() {
    	return matchCount;
    }

    /**
     * Always false: the snapshot records structure but no match results.
     */
    public boolean hasResults() {
    	return false;
    }
}
