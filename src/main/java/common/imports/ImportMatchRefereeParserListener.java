package common.imports;

import common.HashListMap;
import common.ProgressListener;
import common.Util;
import common.log.Logga;
import common.task.Local;
import common.task.LocalWhenDeveloping;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.Match;
import modules.cup.iface.SubCup;
import modules.cup.impl.MatchImpl;
import modules.cup.impl.RuleTemplateImpl;
import modules.cup.wrap.MatchTimeWrapper;
import modules.referee.iface.Referee;
import modules.referee.iface.Referee.RefereePositions;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public abstract class ImportMatchRefereeParserListener extends ParserListener {

	protected Edition edition;
	public SubCup subcup;
	private Collection<String> refereePositionNames;

	public ImportMatchRefereeParserListener(Edition edition, SubCup subcup) {
		this.edition = edition;
		this.subcup = subcup;
	}

	private static String translate(RefereePositions position) {

		return position.description();
	}

	@Override
	public Sheet[] handleSheets(XLSParser xlsParser, Sheet[] sheets, ProgressListener pl) {
		return sheets;
	}

	@Override
	public void initSheet(Sheet sheet) {

	}

	private static final String MATCH_ID = common.T.T("Match-ID", common.T.RETURN_ORIGINAL);

	@Override
	public ImportSheetData getColumnIndices(Sheet sheet, ImportSheetData savedData, int sheetIndex) {
		List<RefereePositions> positions = RuleTemplateImpl.getAllRefereePositions(edition, subcup);
		if (!positions.contains(RefereePositions.None)) {
			positions.add(RefereePositions.None);
		}
		HashListMap<RefereePositions, String> positionNames = new HashListMap<RefereePositions, String>();
		int i = 1;
		for (RefereePositions position : positions) {
			positionNames.add(position,
					translate(position) + " (" + i + "/" + positions.size() + ")");
			i++;
		}
		refereePositionNames = positionNames.flatValues();
		List<String> columns = new ArrayList<String>(refereePositionNames);
		columns.add(0, MATCH_ID);
		if (sheetIndex > 0) {
			return savedData;
		}
		return chooseColumnIndices(sheet, savedData, columns.toArray(new String[0]));
	}

	@Override
	public Task getRealizeRowTask(Map<String, String> values, Map<String, Object> objects,
			int sheetIndex) {
		return new ImportRefereeMatchTask(edition, subcup, values, objects);
	}

	@Local
	@LocalWhenDeveloping
	public static class ImportRefereeMatchTask extends Task {

		private static final long serialVersionUID = 2648086192743l;
		private SubCup subcup;
		private Edition edition;
		private HashMap<String, String> values;
		private HashMap<String, Object> objects;

		public ImportRefereeMatchTask(Edition edition, SubCup subcup, Map<String, String> values,
				Map<String, Object> objects) {
			this.edition = edition;
			this.subcup = subcup;
			this.values = new HashMap<String, String>(values);
			this.objects = new HashMap<String, Object>(objects);
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			int matchId = Util.toInt(values.get(MATCH_ID));
			Match match = (Match) MatchImpl.SQL.getEntity(matchId);
			MatchTimeWrapper mtw = new MatchTimeWrapper(match);
			Map<RefereePositions, Set<Referee>> referees = mtw.getRefereePositions();
			List<RefereePositions> positions = RuleTemplateImpl.getAllRefereePositions(edition,
					subcup);
			if (!positions.contains(RefereePositions.None)) {
				positions.add(RefereePositions.None);
			}
			HashListMap<RefereePositions, String> positionNames = new HashListMap<RefereePositions, String>();
			int i = 1;
			for (RefereePositions position : positions) {
				positionNames.add(position,
						translate(position) + " (" + i + "/" + positions.size() + ")");
				i++;
			}
			for (RefereePositions position : positionNames.keySet()) {
				Set<Referee> oldReferees = referees.getOrDefault(position, new LinkedHashSet<Referee>());
				Set<Referee> newReferees = new LinkedHashSet<Referee>();
				for (String columnName : positionNames.get(position)) {
					ArrayList<Referee> refs = (ArrayList<Referee>) objects.get(columnName);
					if (refs != null) {
						Logga.Debug("Import referee", refs + "");
						newReferees.addAll(refs);
					}
				}
				if (!Util.equals(oldReferees, newReferees)) {
					for (Referee referee : oldReferees) {
						referee.unAssignMatch(match, position);
					}
					for (Referee referee : newReferees) {
						referee.unAssignMatch(match);
						referee.assignMatch(match, position);
					}

				}
			}
			return null;
		}
	}

	@Override
	public boolean discardRow(Map<String, String> row, int sheetIndex) {
		return !row.containsKey(MATCH_ID);
	}

	@Override
	public void realizeObjects(Map<String, String> row, RowObjectStore store) {
		Cup cup = edition.getCup();
		for (String pos : refereePositionNames) {
			if (row.containsKey(pos)) {
				store.requestObject(cup, "refereePositionKeys", pos);
			}
		}
	}

	@Override
	public ImportObject realizeObject(String key, String value, Map<String, String> values,
			Map<String, Object> objects) {
		for (String pos : refereePositionNames) {
			if (key.equals(pos)) {
				return getReferee(value);
			}
		}
		throw new UnsupportedOperationException();
	}

	public abstract ImportObject<ArrayList<Referee>> getReferee(String name);

	@Override
	public void done(List<Row> failedRows) {
	}

}
