package db.state;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;

import org.junit.Test;

public class TournamentStateFSMTest {

	/**
	 * An edition whose checklist is done goes on from there: its cup's admins are looked up to see
	 * whether one has logged in.
	 */
	@Test
	public void evalGoesOnFromTheEditionsState() {
		List<String> asked = new ArrayList<String>();
		Cup cup = (Cup) Proxy.newProxyInstance(Cup.class.getClassLoader(), new Class<?>[] { Cup.class },
				(proxy, method, args) -> asked.add(method.getName()) ? Collections.emptyList() : null);
		Edition edition = (Edition) Proxy.newProxyInstance(Edition.class.getClassLoader(), new Class<?>[] { Edition.class },
				(proxy, method, args) -> method.getName().equals("getCup") ? cup
						: method.getName().equals("getOnboardingState") ? TournamentStateFSM.OnboardingTournamentState.ChecklistOK : null);

		new TournamentStateFSM().eval(edition);

		assertEquals(Collections.singletonList("getAdmins"), asked);
	}
}
