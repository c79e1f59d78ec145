/*
 * Runs GroupCalc on team counts 0 to 19 with sizes 5 and 4, printing a stack trace for counts with
 * no split, such as 6, 7 and 11.
 */
package algorithm.groupcalc;

import java.util.ArrayList;
import java.util.List;

public class GroupCalcTest {

	public static void main(String[] args) {
		for (int i = 0; i < 20; i++) {
			try {
				test(i);
			} catch (GroupCalc.NoComboException e) {
				e.printStackTrace();
			}
		}
	}

	public static void test(int teamCount) throws GroupCalc.NoComboException {
		List<Integer> s = new ArrayList<>();
		s.add(5);s.add(4);

		GroupCalc gc = new GroupCalc();

		gc.calculate(teamCount, s);

		int groupCount = gc.getGroupCount();

		for (int i = 0; i < groupCount; i++) {
		}
	}
}
