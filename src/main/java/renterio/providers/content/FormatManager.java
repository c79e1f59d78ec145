/*
 * Keeps named format groups, read from formats.txt when the class loads and indexed by a head
 * string that map derives from an entity's class. Each group holds named format strings and can be
 * set as a cup's format for its head. The createFormatActions variants build one menu entry per
 * group of the entity's head. Each entry's action sets that group on the selection handler's cup,
 * and its label shows the entity's name in the group's simple format. initCup and initTranslations
 * fill in defaults from the loaded groups.
 */
package renterio.providers.content;

import common.EntityWrapper;
import common.T;
import common.name.Format;
import common.name.Name;
import common.name.NameImpl;
import common.name.Nameable;

import db.TransAction;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.iface.Entity;
import modules.common.iface.Text;
import modules.common.impl.TextImpl;
import modules.cup.iface.Cup;
import modules.cup.impl.ConferenceImpl;
import modules.cup.impl.LeagueImpl;
import modules.cup.impl.PseudoTeamImpl;
import modules.cup.impl.TeamImpl;
import modules.cup.impl.TimeAlternativeImpl;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.schedule.impl.ArenaImpl;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import renterio.SelectionHandler;
import renterio.async.AsyncTask;

public class FormatManager {
	/**
	 * Maps each head to its groups in the order they were read from the file; it is filled only
	 * through FormatGroup.setHead.
	 */
	private static Map<String, List<FormatGroup>> formats = new HashMap<String, List<FormatGroup>>();
	private static void addFormatGroup(String head, FormatGroup group) {
		if (!formats.containsKey(head)) {
			formats.put(head, new ArrayList<>());
		}
		formats.get(head).add(group);
	}
	private static Map<String, List<Name>> examples = new HashMap<>();
	static {
		load();
	}
	private static void addExample(String head, Name name) {
		if (!examples.containsKey(head)) {
			examples.put(head, new ArrayList<>());
		}
		examples.get(head).add(name);
	}
	public static class FormatGroup {
		private String name;
		private String head;
		private Map<String, String> formats = new HashMap<String, String>();
		public FormatGroup(String name) {
			this.name = name;
		}
		public void setHead(String head) {
			// Registration happens here, so a group becomes reachable only once its head is set;
			// calling setHead twice adds the same group twice.
			this.head = head;
			addFormatGroup(head, this);
		}
		public void addFormat(String name, String format) {
			formats.put(name, format);
		}
		public String getFormat(String name) {
			return formats.get(name);
		}
		public boolean isSelected(Cup cup) {
			// Compares the cup's stored original value for this head with the group name; the cup
			// must already hold a value for the head, as initCup ensures, or equals is called on
			// null.
			String s = cup.getFormats().original(head);
			if (!s.equals(name)) {
				return false;
			} else {
				return true;
			}
		}
		public void select(Cup cup) {
			if (!isSelected(cup)) {
				cup.setFormat(head, name);
			}
		}
	}
	private static String map(Entity e) {
		@SuppressWarnings("rawtypes")
		Class c = e.getClass();
		// Matching uses the exact runtime class, so a subclass of these types falls through to the
		// empty head.
		if (c.equals(TeamImpl.class)) {
			return "team";
		} else if (c.equals(ConferenceImpl.class) || c.equals(LeagueImpl.class)) {
			return "conference";
		} else if (c.equals(PseudoTeamImpl.class)) {
			return "pseudoTeam";
		} else if (c.equals(ArenaImpl.class) || c.equals(TimeAlternativeImpl.class)) {
			return "arena";
		} else {
			return "";
		}
	}
	public static String map(EntityWrapper<?> ew) {
		@SuppressWarnings("rawtypes")
		Class c = ew.getClass();
		if (c.equals(TeamSubPostWrapper.class)) {
			return "tspw";
		} else {
			return "";
		}
	}	
	public static void load() {
		try {
			@SuppressWarnings("resource")
			FileReader fr = new FileReader("formats.txt");
			BufferedReader br = new BufferedReader(fr);
			// Each block is laid out as follows: a "name" line, the group name, skipped lines up
			// to "head", the head, skipped lines up to "formats", then "key := value" lines up to
			// a line that is exactly "end" with no trimming. "example" blocks use head and then
			// name in the same way. A block cut short hits end of file, readLine returns null and
			// trim throws; a line without ":=" makes strings[1] throw.
			while (br.ready()) {
				String line = br.readLine();
				if (line.trim().equals("name")) {
					line = br.readLine().trim();
					FormatGroup fg = new FormatGroup(line);
					while (!br.readLine().trim().equals("head")) {}
					line = br.readLine().trim();
					fg.setHead(line);
					while (!br.readLine().trim().equals("formats")) {}
					line = br.readLine();
					while (!line.equals("end")) {
						// Example: "simple := x" gives the key "simple" and the value "x" after
						// trimming.
						String[] strings = line.split(":=");
						fg.addFormat(strings[0].trim(), strings[1].trim());
						line = br.readLine();
					}
				} else if (line.trim().equals("example")) {
					while (!br.readLine().trim().equals("head")) {}
					line = br.readLine().trim();
					NameImpl name = new NameImpl();
					// The example is stored before its parts are read, so the entries added below
					// land in the registered NameImpl.
					addExample(line, name);
					while (!br.readLine().trim().equals("name")) {}
					line = br.readLine();
					while (!line.equals("end")) {
						String[] strings = line.split(":=");
						name.add(strings[0].trim(), strings[1].trim());
						line = br.readLine();
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	private static class SetFormatAction extends TransAction {
		private Nameable nameable;
		private FormatGroup group;
		public SetFormatAction(SelectionHandler sh, FormatGroup group, Nameable nameable) {
			super(sh);
			this.nameable = nameable;
			this.group = group;
		}

		@Override
		protected boolean fire() {
			// Sets the format on the cup of the handler's current edition, not on anything tied to
			// the nameable, and always reports success.
			sh.getEdition().getCup().setFormat(group.head, group.name);
			return true;
		}

		@Override
		public String getName() {
			// The label is the nameable's name rendered with this group's "simple" format as the
			// cup formats it, so each entry previews the name in that format.
			return nameable.getName().format(sh.getEdition().getCup().getFormats().format(group.getFormat("simple")));
		}
		
	}
	public static void initCup(Cup cup) {
		Format f = cup.getFormats();
		for (String head : formats.keySet()) {
			String current = f.original(head);
			// Only heads without a value are filled, using the first group read for that head;
			// existing choices are kept.
			if (current == null) {
				FormatGroup fg = formats.get(head).get(0);
				cup.setFormat(head, fg.name);
			}
		}
	}
	public static void initTranslations() {
		for (String head : formats.keySet()) {
			for (FormatGroup fg : formats.get(head)) {
				for (String format : fg.formats.keySet()) {
					// Example: group "short" with format key "simple" gives the key
					// "short_simple"; a text whose value still equals its key is given the format
					// string, and any other value is left as it is.
					String key = fg.name + "_" + format;
					Text text = TextImpl.getStatic(key);
					if (text.get().equals(key)) {
						text.set(fg.getFormat(format));
					}
				}
			}
		}
	}
	public static void createFormatActions(Entity e, IMenuManager man, SelectionHandler sh) {
		String head = map(e);
		createFormatActions(head, new Nameable(e), man, sh);
	}
	private static void createFormatActions(String head, Nameable n, IMenuManager man, SelectionHandler sh) {
		// Nothing is added for a head without groups; otherwise the submenu is framed by
		// separators.
		if (formats.containsKey(head)) {
			man.add(new Separator());
			MenuManager menu = new MenuManager(T.T("Formatera enligt"));
			man.add(menu);
			for (FormatGroup fg : formats.get(head)) {
				menu.add(new SetFormatAction(sh, fg, n));
			}
			man.add(new Separator());
		}
	}
	public static boolean createFormatActions(Entity e, Menu menu, SelectionHandler sh) {
		String head = map(e);
		if (formats.containsKey(head)) {
			// A separator is added only when items already exist, so a fresh menu does not start
			// with one.
			if (menu.getItemCount() > 0) {
				new MenuItem(menu, SWT.SEPARATOR);
			}
			Menu subMenu = new Menu(menu);
			MenuItem topItem = new MenuItem(menu, SWT.CASCADE);
			topItem.setText(T.T("Formatera enligt"));
			topItem.setMenu(subMenu);
			for (FormatGroup fg : formats.get(head)) {
				final MenuItem item = new MenuItem(subMenu, SWT.CHECK);
				SetFormatAction action = new SetFormatAction(sh, fg, new Nameable(e));
				item.addSelectionListener(action.getSelectionAction());
				// runTask fetches each label and updateGUI applies it, skipping an item that has
				// been disposed in the meantime.
				new AsyncTask() {
					private String label;
					@Override
					protected void updateGUI() {
						if (!item.isDisposed()) {
							item.setText(label);
						}
					}

					@Override
					protected void runTask() {
						label = action.getText();
					}
					}.start();
			}
			// True tells the caller that format items were added to the menu.
			return true;
		} else {
			return false;
		}
	}
	public static List<FormatGroup> getGroups(String head) {
		// Returns null for a head that has no groups.
		return formats.get(head);
	}
	public static void createFormatActions(EntityWrapper<?> ew, IMenuManager man, SelectionHandler sh) {
		String head = map(ew);
		createFormatActions(head, new Nameable(ew), man, sh);
	}
}
