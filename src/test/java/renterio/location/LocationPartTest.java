package renterio.location;

import static renterio.ClientFixture.*;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.junit.Test;

import algorithm.SampleCup;
import modules.common.iface.Location;
import modules.schedule.impl.ArenaImpl;
import renterio.ImageChooserViewer;

public class LocationPartTest {
	@Test
	public void explore() throws Exception {
		SampleCup s = sampleCup();
		loginAsGod();
		final LocationPart part = openPart(s.edition, LocationPart.class);
		later(new Runnable() {
			public void run() {
				Shell wizard = activeShell();
				// the type page: an arena, the second tile
				Canvas tiles = find(wizard, Canvas.class).stream().filter(c -> c.getClass().getName().startsWith("renterio.ImageChooserViewer")).findFirst().get();
				Event e = new Event();
				e.x = 160; e.y = 20; e.button = 1;
				tiles.notifyListeners(SWT.MouseDown, e);
				click(button(wizard, IDialogConstants.NEXT_LABEL));
				List<Text> texts = find(activeShell(), Text.class);
				texts.get(0).setText("Stadion");
				click(button(activeShell(), IDialogConstants.NEXT_LABEL));
				find(activeShell(), Text.class).get(0).setText("Ullevigatan 1");
				click(button(activeShell(), IDialogConstants.NEXT_LABEL));
				click(button(activeShell(), IDialogConstants.FINISH_LABEL));
			}
		});
		click(button(part.getContent(), common.T.T("Lägg till plats")));
		pump(3000);
		System.out.println("TABLE " + part.locations.getTable().getItemCount());
		part.locations.setSelection(new StructuredSelection(part.locations.getElementAt(0)), true);
		pump(3000);
		Runtime.getRuntime().exec(new String[]{"import","-window","root","/tmp/cja/t1.png"}).waitFor();
		dump(part.getContent(), "");
	}
	static void dump(Control c, String ind) {
		int dc = -1;
		try { java.lang.reflect.Field f = Control.class.getDeclaredField("drawCount"); f.setAccessible(true); dc = f.getInt(c); } catch (Exception ex) { }
		System.out.println(ind + c.getClass().getSimpleName() + " " + c.getBounds() + (c.isVisible() ? "" : " HIDDEN") + " dc=" + dc);
		if (c instanceof Composite && ind.length() < 40)
			for (Control ch : ((Composite) c).getChildren()) dump(ch, ind + "  ");
	}
}
