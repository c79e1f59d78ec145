/*
 * A schedule rule that limits how many matches teams play on arenas of one quality grade, from -2
 * to 2. Its parameters live in a QualityData object, and each setter reads it, changes one field
 * and writes it back through setData. getDescription turns the grade into a symbol for the text,
 * and imposeConstraints passes the grade and bounds to the scheduler once each for categories,
 * divisions and teams.
 */
package modules.schedule.impl;

import algorithm.schedule.ConstraintScheduler;

import db.DataSet;

import modules.common.EntityTable;
import modules.cup.iface.Category;
import modules.cup.iface.Division;
import modules.cup.iface.Team;

@EntityTable("sched.schedulerules")
public class QualityScheduleRule extends ScheduleRuleImpl {

    private static final long serialVersionUID = 1546589L;

    /**
     * A value of -1 in min or max means no bound is set; quality starts at the middle grade 0.
     */
    public static class QualityData {
        public int max = -1;
        public int min = -1;
        public int quality = 0;
        public boolean all;
    }

    public QualityScheduleRule(DataSet rs) {
        super(rs);
    }

    /**
     * Turns grades -2 to 2 into "--", "-", "0", "+" and "++". Any other value throws, and
     * setQuality accepts any int, so a grade of 3 only fails later, in getDescription.
     */
    private static String getQualityString(int quality) {
        if (quality == -2) {
            return "--";
        } else if (quality == -1) {
            return "-";
        } else if (quality == 0) {
            return "0";
        } else if (quality == 1) {
            return "+";
        } else if (quality == 2) {
            return "++";
        } else {
            throw new RuntimeException("Quality " + quality + " not valid quality!");
        }
    }

    public void setQuality(int quality) {
        QualityData data = getData(QualityData.class);
        data.quality = quality;
        setData(data);
    }

    public void setMax(int max) {
        QualityData data = getData(QualityData.class);
        data.max = max;
        setData(data);
    }

    public void setMin(int min) {
        QualityData data = getData(QualityData.class);
        data.min = min;
        setData(data);
    }

    @Override
    public String getDescription() {
        QualityData data = getData(QualityData.class);

        // Unlike LocationScheduleRule, any value above -1 counts as set here, so 0 is a real
        // bound; min=0, max=3 gives "Minst 0 och som mest 3". The all flag plays no part in this
        // text.
        if (data.max > -1 && data.min > -1) {
            return common.T.T("Minst X och som mest Y matcher på planer med kvalitet Z", data.min, data.max,
                    getQualityString(data.quality));
        } else if (data.max > -1) {
            return common.T.T("Som mest X matcher på planer med kvalitet Y", data.max,
                    getQualityString(data.quality));
        } else if (data.min > -1) {
            return common.T.T("Minst X matcher på planer med kvalitet Y", data.min,
                    getQualityString(data.quality));
        } else {
            return common.T.T("Minst \\X och som mest \\Y matcher på planer med kvalitet X", getQualityString(data.quality));
        }
    }

    @Override
    public void imposeConstraints(ConstraintScheduler scheduler) {
        QualityData data = getData(QualityData.class);

        // When all is set, -1 is passed for both bounds in place of the stored min and max.
        scheduler.imposeTeamQualityLimits(data.quality, data.all ? -1 : data.min, data.all ? -1 : data.max,
                getCategories().toArray(new Category[]{}));
        scheduler.imposeTeamQualityLimits(data.quality, data.all ? -1 : data.min, data.all ? -1 : data.max,
                getDivisions().toArray(new Division[]{}));
        scheduler.imposeTeamQualityLimits(data.quality, data.all ? -1 : data.min, data.all ? -1 : data.max,
                getTeams().toArray(new Team[]{}));
    }

    public static String getStaticDescription() {
        return common.T.T("Minst \\X och som mest \\Y matcher på planer med kvalitet X");
    }

    public void setAll(boolean all) {
        QualityData data = getData(QualityData.class);
        data.all = all;
        setData(data);
    }

    @Override
    public Object getData() {
        return getData(QualityData.class);
    }
}
