/*
 * Static SWT helper class shared across the program: it holds size constants built from a 12-pixel
 * edge, RGB colors and relative icon paths, and it wraps widget access, colors, fonts, images and
 * layouts. Colors, fonts, images, cursors and paths are cached in one ResourceManager per Display.
 * The cached getters ask has for their key and return allocate on a hit; otherwise they build the
 * resource and hand it over with offer. disposer ties non-color resources to a widget's disposal,
 * and widget reads and writes go through SyncRunnable or ASyncRunnable. RunnableMonitor is a pool
 * of daemon worker threads fed by a priority queue, shared as rm, and class initialization sets
 * the SWT browser runtime path and the directory that relative image paths resolve against.
 */
package renterio.util;

import common.log.Logga;
import common.name.Format;
import common.name.Nameable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import modules.common.iface.Entity;
import modules.common.iface.EntityImage;

import org.eclipse.draw2d.Graphics;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.AnimatedImage;
import renterio.ColumnGrid;
import renterio.DropDownButton;
import renterio.DropDownHyperlink;
import renterio.Icon;
import renterio.LoadingSpinner;
import renterio.SelectionHandler;
import renterio.SyncRunnable;
import renterio.async.ASyncRunnable;
import renterio.async.AsyncTask;
import renterio.dialog.ProgressDialogCancelledException;
import renterio.main.SWTMain;

public class GUI {
	/**
	 * The absolute parent of a relative file name, which is the process's current directory.
	 * getAbsoluteFilename resolves relative image paths against it; it stays null only if that
	 * lookup threw.
	 */
	private static File workingDir;
	
	static{
		// Runs once, when GUI is first used, so the SWT browser runtime path property is already
		// set before any createBrowser call in this class. The directory name depends on whether
		// SWTMain reports a 32-bit process.
		if(SWTMain.bitness()==32){
			System.setProperty("org.eclipse.swt.browser.XULRunnerPath",new File("xulrunner24").getAbsolutePath());
		}else{
			System.setProperty("org.eclipse.swt.browser.XULRunnerPath",new File("xulrunner24-x64").getAbsolutePath());
		}
		try {
			workingDir = new File("cupman.jar").getAbsoluteFile().getParentFile();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		Logga.Debug("XULRunner", "Path is set to: "+System.getProperty("org.eclipse.swt.browser.XULRunnerPath"));
	}
	
	
	/* ------------------------------------------------------------------------------------------
	 * -                            Verschiedene Konstanten                                     -
	 * ------------------------------------------------------------------------------------------ */
	/* Die standard Kantenlänge.. 12 Pixel */
	public static final int EDGE = 12;
	/**
	 * Every border is a multiple of EDGE. With EDGE 12, XS_BORDER is 3, S 6, M 12, L 24, XL 48,
	 * XXL 60 and XXXL 96, and HEADER_HEIGHT is 12*6+8 = 80.
	 */
	public static final int XS_BORDER = EDGE/4;
	public static final int S_BORDER = EDGE/2;
	public static final int M_BORDER = EDGE;
	public static final int L_BORDER = EDGE*2;
	public static final int XL_BORDER = EDGE*4;
	public static final int XXL_BORDER = EDGE*5;
	public static final int XXXL_BORDER = EDGE*8;
	public static final int INDENT = EDGE;
	public static final int HEADER_HEIGHT = EDGE*6+8;

	/* Standardgröße für Inputfelder... */
	public static final int  M_LIST_WIDTH = 200;
	public static final int  S_LIST_WIDTH = 150;

	public static final int XS_LIST_WIDTH = 100;
	public static final int XXS_LIST_WIDTH = 75;
	public static final int  M_LIST_HEIGHT = 250;
	public static final int  S_LIST_HEIGHT = 200;
	public static final int XS_LIST_HEIGHT = 150;
	public static final int XXS_LIST_HEIGHT = 100;
	/**
	 * EDGE*5+15 gives 75 pixels.
	 */
	public static final int XXXS_LIST_HEIGHT = EDGE*5+15;

	/* Standardgröße für anklickbare Icons/Spinner/Loader */
	public static final int M_SPINNER = EDGE*3;
	/**
	 * With EDGE 12 the spinner sizes come to M 36, L 48, XL 60 and XXL 12*8+4 = 100; S_SPINNER
	 * below is 24.
	 */
	public static final int L_SPINNER = EDGE*4;
	public static final int XL_SPINNER = EDGE*5;
	public static final int XXL_SPINNER = EDGE*8+4;

	public static final int S_SPINNER = EDGE*2;
	
	/* Standardgröße für Inputfelder... */
	public static final int  L_LIST_WIDTH = 250;
	public static final int L_LIST_HEIGHT = 350;
	public static final int XL_LIST_HEIGHT = 450;

	public static final int XL_LIST_WIDTH = 350;
	
	public static final int XXL_LIST_WIDTH = 700;

	/**
	 * These are plain RGB values, not SWT Colors; pass them to SWTColor(RGB) to get a cached Color
	 * for the current display.
	 */
	public static final RGB RGB_BLUE = new RGB(230,230,250);
	public static final RGB RGB_BLUE_DARK = new RGB(200,200,250);
	public static final RGB RGB_BLUE_BLACK = new RGB(0,0,100);
	public static final RGB RGB_RED = new RGB(250,230,230);
	public static final RGB RGB_RED_DARK = new RGB(250,200,200);
	public static final RGB RGB_RED_BLACK = new RGB(100,0,0);
	public static final RGB RGB_GREEN = new RGB(230,250,230);
	public static final RGB RGB_GREEN_DARK = new RGB(200,250,200);
	public static final RGB RGB_GREEN_BLACK = new RGB(0,100,0);
	public static final RGB RGB_YELLOW = new RGB(255,255,210);
	public static final RGB RGB_GRAY = new RGB(210,210,210);
	public static final RGB RGB_GRAY_LIGHT = new RGB(230,230,230);
	public static final RGB RGB_GRAY_DARK = new RGB(150,150,150);
	public static final RGB RGB_GRAY_VERYDARK = new RGB(60,60,60);
	public static final RGB RGB_ORANGE = new RGB(255,127,0);
	public static final RGB RGB_WHITE = new RGB(255,255,255);
	public static final RGB RGB_BLACK = new RGB(0,0,0);
	public static final RGB RGB_PINK = new RGB(255,20,147);
	public static final RGB RGB_PURPLE = new RGB(216,91,216);
	public static final RGB RGB_BROWN = new RGB(139,69,19);

	public static final RGB RGB_PINK_LIGHT = new RGB(255, 120, 197);
	public static final RGB RGB_PURPLE_LIGHT = new RGB(246,191,246);
	public static final RGB RGB_BROWN_LIGHT = new RGB(222,184,135);
	
	public static final RGB RGB_LOT_BLUE = new RGB(41,171,226);
	public static final RGB RGB_LOT_ORANGE = new RGB(241,90,36);
	public static final RGB RGB_LOT_GREEN = new RGB(0,146,69);
	public static final RGB RGB_LOT_PURPLE = new RGB(147,112,219);
	public static final RGB RGB_LOT_RED = new RGB(204,51,0);
	public static final RGB RGB_LOT_YELLOW = new RGB(204,153,0);

	
	/* Formatieringstring för support */
	public static final String FORMAT_ROUND = "<'placementRankMin' post='-<'placementRankMax'>'><key='playoffrank' format='final(3,sv)'><'divisionrank' pre='Runda ' format='add(1)'><'smalldivision.name' format='remove' pre='<*'division_simple' format='source(smalldivision)'*>'>";

	
	/* Ikonerna */
	public static final String IMAGE_ACCEPT = "images/silk/accept.png";
	/**
	 * The paths are relative, and loadImage resolves them against workingDir through
	 * getAbsoluteFilename. IMAGE_DENY and IMAGE_REMOVE point at the same file.
	 */
	public static final String IMAGE_DENY = "images/silk/delete.png";
	public static final String IMAGE_SAVE = "images/silk/disk.png";
	public static final String IMAGE_SAVE_ALL = "images/silk/disks.png";
	public static final String IMAGE_INFO = "images/silk/information.png";
	public static final String IMAGE_EMAIL = "images/silk/email.png";
	public static final String IMAGE_EMAIL_RED = "images/silk/email_red.png";
	public static final String IMAGE_EMAILS = "images/silk/emails.png";
	public static final String IMAGE_EMAIL_OPEN = "images/silk/email_open.png";
	public static final String IMAGE_PERSON = "images/silk/person.png";
	public static final String IMAGE_WARNING = "images/silk/warning.png";
	public static final String IMAGE_ADD = "images/silk/add.png";
	public static final String IMAGE_REMOVE = "images/silk/delete.png";
	public static final String IMAGE_ORDER_DESC = "images/order_desc.png";
	public static final String IMAGE_ORDER_ASC = "images/order_asc.png";
	public static final String IMAGE_NEW = "images/silk/new.png";
	public static final String IMAGE_IMPORTANT = "images/silk/important.png";
	public static final String IMAGE_PAGE_WHITE = "images/silk/page_white.png";
	public static final String IMAGE_PAGE_WHITE_ADD = "images/silk/page_white_add.png";
	public static final String IMAGE_PAGE_WHITE_DELETE = "images/silk/page_white_delete.png";
	public static final String IMAGE_PAGE_WHITE_WARNING = "images/silk/page_white_error.png";
	public static final String IMAGE_PAGE_WHITE_EDIT = "images/silk/page_white_edit.png";
	public static final String IMAGE_PAGE_BLUE = "images/silk/page.png";
	public static final String IMAGE_PAGE_BLUE_ADD = "images/silk/page_add.png";
	public static final String IMAGE_PAGE_BLUE_DELETE = "images/silk/page_delete.png";
	public static final String IMAGE_PAGE_BLUE_WARNING = "images/silk/page_error.png";
	public static final String IMAGE_PAGE_BLUE_EDIT = "images/silk/page_edit.png";
	public static final String IMAGE_MINIMIZE = "images/silk/arrow_in.png";
	public static final String IMAGE_MAXIMIZE = "images/silk/arrow_out.png";
	public static final String IMAGE_CLOSE = "images/silk/cross.png";
	public static final String IMAGE_WRENCH = "images/silk/wrench_orange.png";
	public static final String IMAGE_MONEY = "images/silk/money_dollar.png";
	public static final String IMAGE_BUBBLE = "images/silk/comment.png";
	public static final String IMAGE_BUBBLE_ADD = "images/silk/comment_add.png";
	public static final String IMAGE_LOCK = "images/silk/lock.png";
	public static final String IMAGE_COINS = "images/silk/coins.png";
	public static final String IMAGE_COINS_ADD = "images/silk/coins_add.png";
	public static final String IMAGE_COINS_DELETE = "images/silk/coins_delete.png";
	public static final String IMAGE_COINS_DISABLED = "images/silk/coins_disabled.png";
	public static final String IMAGE_SCALE = "images/scale.png";
	public static final String IMAGE_PHONE = "images/silk/phone.png";
	public static final String IMAGE_ASTERISK = "images/silk/asterisk.png";
	public static final String IMAGE_ASTERISK_TRIPLE = "images/silk/triple_asterix.png";
	public static final String IMAGE_ASTERISK_TRIPLE3 = "images/silk/triple_asterix_3.png";
	public static final String IMAGE_ASTERISK_TRIPLE2 = "images/silk/triple_asterix_2.png";
	public static final String IMAGE_ASTERISK_TRIPLE1 = "images/silk/triple_asterix_1.png";
	public static final String IMAGE_ASTERISK_TRIPLE0 = "images/silk/triple_asterix_0.png";
	public static final String IMAGE_TICK = "images/silk/tick.png";
	public static final String IMAGE_TICK_WIDE = "images/silk/tick_wide.png";
	public static final String IMAGE_FINISHED = "images/results/finished.png";
	public static final String IMAGE_MATCH_DONE = "images/results/done.png";
	public static final String IMAGE_MATCH_PHONE = "images/results/phone.png";
	public static final String IMAGE_MATCH_REPORT = "images/results/report.png";
	public static final String IMAGE_MATCH_LIVE = "images/results/live.png";
	public static final String IMAGE_BORING = "images/results/boring.png";
	public static final String IMAGE_ACTIVE = "images/results/active.png";
	public static final String IMAGE_HIDDEN = "images/results/hidden.png";
	public static final String IMAGE_NEXT = "images/results/next.png";
	public static final String IMAGE_BACK = "images/results/back.png";
	public static final String IMAGE_STAR_SMALL = "images/silk/star_small.png";
	public static final String IMAGE_STAR_SMALL_GRAY = "images/silk/star_small_gray.png";
	public static final String IMAGE_EMPTY = "images/silk/empty.png";
	public static final String IMAGE_PRINTER = "images/silk/printer.png";
	public static final String IMAGE_MAGNIFIER = "images/silk/magnifier.png";
	public static final String IMAGE_REFRESH = "images/silk/refresh.png";
	public static final String IMAGE_PAUSE = "images/silk/pause.png";
	public static final String IMAGE_SLOW = "images/silk/slow.png";
	public static final String IMAGE_FAST = "images/silk/fast.png";
	public static final String IMAGE_PENCIL = "images/silk/pencil.png";
	public static final String IMAGE_EYE = "images/silk/eye.png";
	public static final String IMAGE_EYES = "images/silk/eyes.png";
	public static final String IMAGE_ACCEPTS = "images/silk/accepts.png";
	public static final String IMAGE_UNDO = "images/silk/arrow_undo.png";
	public static final String IMAGE_UNDOS = "images/silk/arrows_undo.png";
	public static final String IMAGE_WORLD = "images/silk/world.png";
	public static final String IMAGE_ARROW_REPLY = "images/silk/arrow_reply.png";
	public static final String IMAGE_ARROW_ORIGIN = "images/silk/arrow_origin.png";
	public static final String IMAGE_USER = "images/silk/user.png";
	public static final String IMAGE_USER_RED = "images/silk/user_red.png";
	public static final String IMAGE_USER_ORANGE = "images/silk/user_orange.png";
	public static final String IMAGE_USER_REDCROSS = "images/silk/user_red_cross.png";
	public static final String IMAGE_USER_BROWN = "images/silk/user_brown.png";
	public static final String IMAGE_USER_PURPLE = "images/silk/user_purple.png";
	public static final String IMAGE_USER_ADD = "images/silk/user_add.png";
	public static final String IMAGE_USER_DELETE = "images/silk/user_delete.png";
	public static final String IMAGE_USER_DISABLED = "images/silk/user_disabled.png";
	public static final String IMAGE_USER_BORDER = "images/silk/user_border.png";
	public static final String IMAGE_USER_BORDER_HOOVER = "images/silk/user_border_hoover.png";
	public static final String IMAGE_USER_BORDER_PARTNER = "images/silk/user_border_partner.png";
	public static final String IMAGE_FLAGS = "images/silk/flags.png";
	public static final String IMAGE_MINUS = "images/silk/minus.png";
	public static final String IMAGE_PLUS = "images/silk/plus.png";
	public static final String IMAGE_GROUP = "images/silk/group.png";
	public static final String IMAGE_HOUSE = "images/silk/house.png";
	public static final String IMAGE_CLOCK_RED = "images/silk/clock_red.png";
	public static final String IMAGE_TELEPHONE = "images/silk/telephone.png";
	public static final String IMAGE_BUILDING = "images/silk/building.png";
	public static final String IMAGE_MAP_MAGNIFY = "images/silk/map_magnify.png";
	public static final String IMAGE_COPY = "images/silk/page_copy.png";
	public static final String IMAGE_TABLE = "images/silk/table.png";
	public static final String IMAGE_SWITCH = "images/silk/switch.png";
	public static final String IMAGE_SPELLCHECK = "images/silk/spellcheck.png";

	public static final String IMAGE_BARROW_RIGHT = "images/silk/bullet_arrow_right.png";
	public static final String IMAGE_BARROW_DOWN = "images/silk/bullet_arrow_down.png";
	public static final String IMAGE_BARROW_UP = "images/silk/bullet_arrow_up.png";
	public static final String IMAGE_HELP = "images/silk/help.png";
	
	public static final String IMAGE_WARNING_BULLET = "images/silk/warning_bullet.png";
	public static final String IMAGE_LIGHTNING = "images/silk/lightning.png";
	public static final String IMAGE_WAND = "images/silk/wand.png";
	public static final String IMAGE_EXCEL = "images/silk/page_white_excel.png";
	public static final String IMAGE_YELLOW_CARD_WIDE = "images/silk/hand_yellow_card_wide.png";
	public static final String IMAGE_RED_CARD_WIDE = "images/silk/hand_red_card_wide.png";
	public static final String IMAGE_RED_CARD_FROM_YELLOW_WIDE = "images/silk/hand_red_card_from_yellow_wide.png";
	public static final String IMAGE_GREEN_CARD_WIDE = "images/silk/hand_green_card_wide.png";
	public static final String IMAGE_GREEN_CARD = "images/silk/hand_green_card.png";
	public static final String IMAGE_YELLOW_CARD = "images/silk/hand_yellow_card.png";
	public static final String IMAGE_RED_CARD = "images/silk/hand_red_card.png";
	
	public static final String IMAGE_HELP_SMALL = "images/silk/help_small.png";
	public static final String IMAGE_COG = "images/silk/cog.png";
	public static final String IMAGE_CREDITCARDS = "images/silk/creditcards.png";
	
	public static final String IMAGE_TRIANGLE_RED = "images/silk/triangle_red.png";
	public static final String IMAGE_TRIANGLE_ORANGE = "images/silk/triangle_orange.png";
	public static final String IMAGE_TRIANGLE_BLUE = "images/silk/triangle_blue.png";
	public static final String IMAGE_TRIANGLE_BLUE_RED = "images/silk/triangle_blue_red.png";
	
	public static final String IMAGE_SCHEDULE_HOME = "images/silk/schedule_home.png";
	public static final String IMAGE_SCHEDULE_AWAY = "images/silk/schedule_away.png";
	public static final String IMAGE_SCHEDULE_PLAYOFF = "images/silk/schedule_playoff.png";

	public static final String IMAGE_SMALL_ADD = "images/silk/small_add.png";
	public static final String IMAGE_SMALL_REMOVE = "images/silk/small_remove.png";
	public static final String IMAGE_SMALL_USER = "images/silk/small_user.png";
	public static final String IMAGE_SMALL_ADD_REMOVE = "images/silk/small_add_remove.png";
	public static final String IMAGE_SMALL_ADD_USER = "images/silk/small_add_user.png";
	public static final String IMAGE_SMALL_ADD_REMOVE_USER = "images/silk/small_add_remove_user.png";
	public static final String IMAGE_SMALL_REMOVE_USER = "images/silk/small_remove_user.png";

	public static AnimatedImage animatedImage = new AnimatedImage();

	
	/**
	 * One ResourceManager per Display, created lazily by getResourceManager; every cached color,
	 * font, image, cursor and path in this class goes through it.
	 */
	private static Map<Display,ResourceManager> resources = new HashMap<>();
	/**
	 * The timer is a daemon, so pending tasks never keep the JVM alive. It is public and non-final
	 * because schedule replaces it.
	 */
	public static Timer timer = new Timer(true);
	
	/**
	 * Keyed by Display.getCurrent(), so the manager returned belongs to the display bound to the
	 * calling thread.
	 */
	private static ResourceManager getResourceManager() {
		Display display = Display.getCurrent();
		if(!resources.containsKey(display)){
			resources.put(display, new ResourceManager());
		}
		return resources.get(display);
	}
	
	public static boolean isWindows(){
		// Matches any OS name containing "win" after lower-casing, so "Windows" gives true and
		// "Linux" false.
		String osName = System.getProperty("os.name").toLowerCase();
		return osName.contains("win");
	}
	
	/**
	 * Timer.schedule throws IllegalStateException once the timer has been cancelled or its thread
	 * has died. The catch logs this and installs a fresh daemon timer for later calls.
	 */
	public static void schedule(TimerTask task, long delay, long period){
		try{
			timer.schedule(task, delay, period);
		}catch(IllegalStateException e){
			Logga.Debug("RENTERIO", "Timern hade kraschat...");
			timer = new Timer(true);
		}
	}
	
	/**
	 * Both branches apply the requested size. When that size exceeds the display in either
	 * dimension the shell is also maximized, e.g. 2000x900 on a 1920x1080 display.
	 */
	public static void setShellSize(Shell shell, int width, int height){
		Rectangle displayBounds = shell.getDisplay().getBounds();
		if (width > displayBounds.width || height > displayBounds.height){
			shell.setSize(width, height);
			shell.setMaximized(true);
		}else{
			shell.setSize(width, height);
		}

	}
	
	/**
	 * Queue priorities for RunnableMonitor.queue. QueueItem.compareTo orders lower numbers first,
	 * and each worker thread is built with a limit and a top bound drawn from these values.
	 */
	public static final int PRIORITY_FAST = -10;
	public static final int PRIORITY_MEDIUM = -5;
	public static final int PRIORITY_BACKGROUND = 0;
	public static final int PRIORITY_LONG_RUNNING = 10;
	public static final int PRIORITY_NOT_IMPORTANT = 100;
	public static final int PRIORITY_ONLY_ONE = 1000;
	
	/**
	 * Worker pool. queue() files a Runnable under a priority, and worker threads block in poll()
	 * until an item in their priority band is ready and the pool is not paused. finished()
	 * releases a runnable so the same object may start again. The queue, runs, running and paused
	 * are all changed only inside methods synchronized on this object.
	 */
	public static class RunnableMonitor{
		private DiscretePriorityQueue queue = new DiscretePriorityQueue();
		/**
		 * Runnables currently executing. poll waits while the chosen runnable is in this set, so
		 * one Runnable object never runs on two workers at once.
		 */
		private Set<Runnable> runs = new HashSet<>();
		/**
		 * Number of workers currently inside a task, raised by begin and lowered by end.
		 */
		private int running = 0;
		/**
		 * While true, poll blocks every worker. reset and resume clear it, but only resume wakes
		 * the waiting threads.
		 */
		private boolean paused;
		
		/**
		 * Each worker loops forever, taking tasks through the outer monitor. It is a daemon
		 * running at minimum thread priority, and its constructor starts it.
		 */
		private class RunnableThread extends Thread{
			private int priorityLimit;
			private int priorityTop;
			
			public RunnableThread(String name, int priorityLimit) {
				// The two-argument form uses PRIORITY_FAST as the top bound.
				this(name, priorityLimit, PRIORITY_FAST);
			}
			
			public RunnableThread(String name, int priorityLimit, int priorityTop) {
				super(name);
				setDaemon(true);
				this.priorityLimit = priorityLimit;
				this.priorityTop = priorityTop;
				// start() comes last so both bounds are set before run reads them.
				this.setPriority(MIN_PRIORITY);
				start();
			}
			
			@Override
			public void run() {
				while(true){
					// Blocks until a task in this thread's band is available; poll has already
					// recorded r in runs.
					Runnable r = poll(priorityLimit,priorityTop);
					// Calling begin before r.run and end after it keeps running equal to the
					// number of tasks in progress.
					begin();
					try{
						r.run();
					}catch(ProgressDialogCancelledException e){
						Logga.Debug("RunnableThread", "Runnable was cancelled: "+r);
					}catch(Exception e){
						Logga.Debug("RunnableThread", "Runnable crashed: "+r);
						Logga.Crash(e);
					}catch(Error e){
						Logga.Debug("RunnableThread", "Runnable crashed: "+r);
						Logga.Crash(e);
						end();
						throw e;
					}
					// finished removes r from runs and wakes the waiters, so a poll blocked on the
					// same runnable can proceed.
					finished(r);
					end();
				}
			}
		}
		/**
		 * Pairs a Runnable with its priority. Equality and hash use only the runnable, so two
		 * items for the same Runnable match whatever their priorities.
		 */
		static class QueueItem implements Comparable<QueueItem>{
			private Runnable runnable;
			final int priority;
			public QueueItem(int priority, Runnable runnable) {
				this.runnable = runnable;
				this.priority = priority;
			}
			
			@Override
			public int compareTo(QueueItem o) {
				// Subtraction orders lower priority values first. With the constants here, from
				// -10 to 1000, it cannot overflow.
				return priority-o.priority;
			}

			public Runnable getRunnable() {
				return runnable;
			}
			
			@Override
			public boolean equals(Object o) {
				QueueItem item = (QueueItem) o;
				return item.getRunnable().equals(runnable);
			}
			
			@Override
			public int hashCode() {
				return runnable.hashCode();
			}
		}
		/**
		 * For count of at least 5 this builds count+2 workers. There is one fast thread limited to
		 * PRIORITY_FAST, five with limit PRIORITY_MEDIUM, count-5 with limit PRIORITY_ONLY_ONE-1,
		 * and one whose limit and top are both PRIORITY_ONLY_ONE. With count 20 that is 1+5+15+1 =
		 * 22 threads.
		 */
		public RunnableMonitor(int count){
			new RunnableThread("RunnableThread_Fast", PRIORITY_FAST);
			for(int i = 0; i < 5; i++){
				new RunnableThread("RunnableThread_Medium_"+i,PRIORITY_MEDIUM);
			}
			for(int i = 5; i < count; i++){
				new RunnableThread("RunnableThread_"+i, PRIORITY_ONLY_ONE-1);
			}
			// This is the only worker whose top bound is PRIORITY_ONLY_ONE rather than
			// PRIORITY_FAST.
			new RunnableThread("RunnableThread_Grunt", PRIORITY_ONLY_ONE,PRIORITY_ONLY_ONE);
		}
		
		public int getRunning(){
			return running;
		}
		
		/**
		 * QueueItem equality matches by runnable, so remove can find an earlier entry for the same
		 * Runnable, and the new item then goes in with the new priority. The returned flag is what
		 * remove reported. notifyAll wakes every worker so each rechecks its own band.
		 */
		public synchronized boolean queue(int priority, Runnable runnable){
			QueueItem item = new QueueItem(priority,runnable);
			boolean discarded = queue.remove(item);
			queue.offer(item);
			notifyAll();
			return discarded;
		}
		
		public synchronized void begin(){
			running++;
		}
		
		public synchronized void end(){
			running--;
		}
		
		/**
		 * There are two waits: first until the band has work and the pool is not paused, then,
		 * after the item is taken out, until no other worker still runs the same Runnable. wait
		 * releases the monitor, so queue and finished can proceed in the meantime.
		 */
		public synchronized Runnable poll(int priorityLimit, int priorityTop){
			while(queue.isEmpty(priorityLimit,priorityTop) || paused){
				try {
					wait();
				} catch (InterruptedException e) {
					// An interrupt is printed and the loop waits again; it does not end the
					// worker.
					e.printStackTrace();
				}
			}
			Runnable r = queue.poll(priorityLimit,priorityTop).getRunnable();
			while(runs.contains(r)){
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Marks r as running before returning; the worker must call finished(r) to clear it.
			runs.add(r);
			return r;
		}
		
		public synchronized void finished(Runnable r){
			runs.remove(r);
			notifyAll();
		}
		
		/**
		 * Drops every queued task and unpauses; tasks already running continue. The log line names
		 * the caller through stack[2], since index 0 is getStackTrace and 1 is reset.
		 */
		public synchronized void reset(){
			StackTraceElement[] stack = Thread.currentThread().getStackTrace();
			Logga.Debug("RunnableMonitor", String.format("RESET! %d tasks from:\n %s",queue.size(),stack[2].toString()));
			queue.clear();
			paused = false;
		}
		
		/**
		 * Only blocks later polls; tasks already taken keep running.
		 */
		public synchronized void pause(){
			paused = true;
		}
		
		public synchronized void resume(){
			Logga.Debug("RunnableMonitor", "RESUME!");
			paused = false;
			notifyAll();
		}
	}
	
	/**
	 * The shared pool used by setFormatText; a count of 20 gives 22 worker threads.
	 */
	public static final RunnableMonitor rm = new RunnableMonitor(20);
	
	public static final int CLOSE_TO_RESTART = 8;
	/**
	 * Caches a horizontal stroke from (i, j+3) to (i+6, j+3). Because the key is "Minus_i:j", each
	 * distinct offset builds and keeps its own Path.
	 */
	public static Path getMinusImage(int i, int j){
		ResourceManager rm = getResourceManager();
		if(rm.has(Path.class, "Minus_"+i+":"+j)){
			return rm.allocate(Path.class, "Minus_"+i+":"+j);
		}
		Path path = new Path(Display.getDefault());
		path.moveTo(0+i, 3+j);
		path.lineTo(6+i, 3+j);
		rm.offer("Minus_"+i+":"+j, path);
		return path;
	}
	
	/**
	 * The minus stroke plus a vertical stroke from (i+3, j) to (i+3, j+6), giving a plus in a 7x7
	 * box at offset (i, j), cached under "Plus_i:j".
	 */
	public static Path getPlusImage(int i, int j){
		ResourceManager rm = getResourceManager();
		if(rm.has(Path.class, "Plus_"+i+":"+j)){
			return rm.allocate(Path.class, "Plus_"+i+":"+j);
		}
		Path path = new Path(Display.getDefault());
		path.moveTo(0+i, 3+j);
		path.lineTo(6+i, 3+j);
		path.moveTo(3+i, 0+j);
		path.lineTo(3+i, 6+j);
		rm.offer("Plus_"+i+":"+j, path);
		return path;
	}
	
	/**
	 * Uses fixed coordinates: a small ellipse at (36, 6), 4 by 2, above a 4 by 5 rectangle at (36,
	 * 9). A single Path is cached under "Info".
	 */
	public static Path getInfoImage(){
		ResourceManager rm = getResourceManager();
		if(rm.has(Path.class, "Info")){
			return rm.allocate(Path.class, "Info");
		}
		Path path = new Path(Display.getDefault());
		path.addArc(36, 6, 4, 2, 0, 360);
		path.addRectangle(36, 9, 4, 5);
		rm.offer("Info", path);
		return path;
	}
	

	/**
	 * Measures with a throwaway GC on the default display, using the font of the Graphics object;
	 * the GC is disposed before returning.
	 */
	public static int getStringWidth(Graphics g, String string) {
		GC gc = new GC(Display.getDefault());
		gc.setFont(g.getFont());
		int width = gc.stringExtent(string).x;
		gc.dispose();
		return width;
	}

	public static int getStringWidth(Font font, String string) {
		GC gc = new GC(Display.getDefault());
		gc.setFont(font);
		int width = gc.stringExtent(string).x;
		gc.dispose();
		return width;
	}

	/**
	 * The string is not measured: the result is the font's line height, taken from its metrics.
	 */
	public static int getStringHeight(Font font, String string) {
		GC gc = new GC(Display.getDefault());
		gc.setFont(font);
		int height = gc.getFontMetrics().getHeight();
		gc.dispose();
		return height;
	}

	/**
	 * Only the first FontData entry is resized. The new font comes from the shared cache in
	 * createFont and is set on g without a disposer.
	 */
	public static void setFontSize(Graphics g, int size) {
		Font f = g.getFont();
		FontData[] fd = f.getFontData();
		fd[0].setHeight(size);
		Font other = createFont(fd);
		g.setFont(other);
	}

	public static void setBold(Graphics g) {
		Font f = g.getFont();
		FontData[] fd = f.getFontData();
		fd[0].setStyle(SWT.BOLD);
		Font other = createFont(fd);
		g.setFont(other);
	}

	/**
	 * One toolkit is shared by the whole application, created for the display of the first control
	 * passed in.
	 */
	private static FormToolkit toolkit;
	
	public static FormToolkit getFormToolkit(final Control control) {
		if (toolkit == null) {
			toolkit = new FormToolkit(control.getDisplay());
			// When that display is disposed, the toolkit is disposed and cleared, so the next call
			// builds a new one.
			control.getDisplay().addListener(SWT.Dispose, new Listener() {
				@Override
				public void handleEvent(Event event) {
					toolkit.dispose();
					toolkit = null;
				}
			});
		}
		return toolkit;
	}

	public static java.awt.Image getImage(String filename) {
		// Returns an AWT image from the default AWT toolkit, not an SWT Image, and it is not
		// cached here.
		return java.awt.Toolkit.getDefaultToolkit().getImage(filename);
	}

	/**
	 * Three colors a third of the hue circle apart, based on the title bar background color.
	 */
	public static Color[] getSystemTriade(){
		return getCircleColors(GUI.SWTColor(SWT.COLOR_TITLE_BACKGROUND).getRGB(),(float)1/3,3);
	}
	
	/**
	 * The input hue comes from getHSB in degrees and is scaled to 0..1. Brightness is raised to at
	 * least 0.9, and the min and max on saturation leave it at 0.5. Unless the capped saturation
	 * is under 0.1, the hue first moves by 1-separation*(count/2), using integer division. For
	 * example, getSystemTriade on a 210 degree base gives 0.583+0.667 = 1.25, then colors at 90,
	 * 210 and 330 degrees.
	 */
	public static Color[] getCircleColors(RGB init, float separation, int count){
		Color[] colors = new Color[count];
		float[] hsb = init.getHSB();
		hsb[0]/=360; //Korrigera intervallet
		hsb[2] = (float) Math.max(0.9,hsb[2]);
		hsb[1] = (float) Math.min(0.5,hsb[1]);
		if(hsb[1]<0.1){
			// A near-gray base keeps its hue and gets brightness 0.7 instead of the hue shift.
			hsb[2] = 0.7f;
		}else{
			hsb[0]+= 1-separation*(count/2); //Lägg oss antipod
		}
		hsb[1] = Math.max(0.5f,hsb[1]);
		// RGB's float constructor takes hue in degrees, so the 0..1 hue is scaled back and wrapped
		// with %360.
		colors[0] = GUI.SWTColor(new RGB(((hsb[0]*360)%360),hsb[1],hsb[2]));
		for(int i = 1; i < count; i++){
			if(hsb[1]<0.3){
				hsb[2]+= 0.3/(count);
			}else{
				hsb[0]+=separation;
			}
			colors[i] = GUI.SWTColor(new RGB(((hsb[0]*360)%360),hsb[1],hsb[2]));
		}
		return colors;
	}
	
	/**
	 * Gives count colors spaced 0.05 of the circle, 18 degrees, apart around the title bar color.
	 */
	public static Color[] getSystemMonotone(int count){
		return getCircleColors(GUI.SWTColor(SWT.COLOR_TITLE_BACKGROUND).getRGB(),0.05f,count);
	}

	/**
	 * System colors belong to the display. They are cached under their SWT id, and disposer never
	 * passes a Color to the manager.
	 */
	public static Color SWTColor(int colorId) {
		ResourceManager rm = getResourceManager();
		if (rm.has(Color.class, colorId)) {
			return rm.allocate(Color.class, colorId);
		}
		Color color = Display.getDefault().getSystemColor(colorId);
		rm.offer(colorId, color);
		return color;
	}

	public static Color SWTColor(RGB rgb) {
		ResourceManager rm = getResourceManager();
		if (rm.has(Color.class, rgb)) {
			return rm.allocate(Color.class, rgb);
		}
		Color color = new Color(Display.getCurrent(), rgb);
		rm.offer(rgb, color);
		return color;
	}
	
	/**
	 * Expects "#rrggbb": characters 1-2, 3-4 and 5-6 are parsed as hex, so "#ff8000" gives 255,
	 * 128, 0. A shorter string throws StringIndexOutOfBoundsException, and non-hex digits throw
	 * NumberFormatException. The result is cached under its RGB, the same key SWTColor(RGB) uses.
	 */
	public static Color SWTColor(String colorString) {
		int r = Integer.parseInt(colorString.substring(1, 3), 16);
		int g = Integer.parseInt(colorString.substring(3, 5), 16);
		int b = Integer.parseInt(colorString.substring(5, 7), 16);
		RGB rgb = new RGB(r, g, b);

		ResourceManager rm = getResourceManager();
		if (rm.has(Color.class, rgb)) {
			return rm.allocate(Color.class, rgb);
		}
		Color color = new Color(Display.getCurrent(), rgb);
		rm.offer(rgb, color);
		return color;
	}
	
	public static Color SWTColor(java.awt.Color color) {
		return SWTColor(new RGB(color.getRed(), color.getGreen(), color.getBlue()));
	}
	
	/**
	 * Cursors are cached by their SWT cursor constant, so each style is created once per manager.
	 */
	public static Cursor getCursor(int cursor){
		ResourceManager rm = getResourceManager();
		if(rm.has(Cursor.class, cursor)){
			return rm.allocate(Cursor.class, cursor);
		}
		Cursor color = new Cursor(Display.getCurrent(),cursor);
		rm.offer(cursor, color);
		return color;
	}

	public static Color[] getSystemGradient() {
		Color[] colors = new Color[2];
		colors[0] = SWTColor(SWT.COLOR_TITLE_BACKGROUND);
		colors[1] = SWTColor(SWT.COLOR_TITLE_BACKGROUND_GRADIENT);
		return colors;
	}

	

	/* Korrigerar en RGB Färg så att den passar hsb inmatningen... Alltså en
	 * nullinmatning -> Korrigera inte det fältet. -1 Ser icke mot det gamla
	 * korrigerar ett litet fält.. Nu är det bara systemet/iconens farg som ändras mellan olika program (exvis vinst / förlust / win_with_ticket_bag osv)
	 */
	public static RGB correctHsb(RGB rgb, float[] hsb) {
		RGB systemRGB = new RGB(150, 150, 150); //Den grå system färgn som används i ikonerna. Vi byter ut denna
		float[] rgbhsb = rgb.getHSB();
		// A component of -1 keeps the pixel's own value. Hue is given as a 0..1 fraction and
		// scaled to degrees. Brightness is an offset clamped to 0..1, so 0.6 with offset 0.2 gives
		// 0.8, and with offset 0.5 gives 1.0.
		float hue = hsb[0] == -1 ? rgbhsb[0] : hsb[0] * 360;
		float sat = hsb[1] == -1 ? rgbhsb[1] : hsb[0] == systemRGB.getHSB()[0] ? systemRGB.getHSB()[1] : hsb[1]; //Man vill inte ändra saturation mob någon annan färg såvida man byter färg på iconen.. för då byter man ALLA färgerna på alla pixlar! ->om hsb[0]>0
		float bright = hsb[2] == -1 ? rgbhsb[2] : Math.min(1, Math.max(0, rgbhsb[2] + hsb[2]));
		return new RGB(hue, sat, bright);
	}

	/* Korrigerar en PaletteData med hsb, det finns två sorters paletter,
	 * RGB eller Direct.  */
	public static void correctHsb(ImageData data, float[] hsb) {
		// In a direct palette, where colors is null, each pixel is rewritten through getPixel and
		// setPixel. In an indexed palette only the color table is rewritten, which recolors every
		// pixel using each index. Either way the data is changed in place.
		PaletteData p = data.palette;
		if (p.colors == null) {
			for (int x = 0; x < data.width; x++) {
				for (int y = 0; y < data.height; y++) {
					data.setPixel(x, y, p.getPixel(correctHsb(p.getRGB(data.getPixel(x, y)), hsb)));
				}
			}
		} else {
			//Problemet är att vi inget system har för att sikta ikonernas färger mot systemts HOM!
			for (int i = 0; i < p.colors.length; i++) {
				p.colors[i] = correctHsb(p.colors[i], hsb);
			}
		}
	}

	/**
	 * The cache key is the absolute path with the boolean appended, e.g. ".../accept.pngtrue", so
	 * hue-corrected and plain versions are cached separately. Null is returned when a URL cannot
	 * be read, no data is loaded, or SWT fails to load the file, and each of those paths calls
	 * unlock with the same key.
	 */
	public static Image loadImage(String filename, boolean correctHue) {
		filename = getAbsoluteFilename(filename);
		try {
			ResourceManager rm = getResourceManager();
			if (rm.has(Image.class, filename+correctHue)) {
				return rm.allocate(Image.class, filename+correctHue);
			}

			ImageLoader loader = new ImageLoader();
			ImageData[] datas = null;
			if (filename.startsWith("http://") || filename.startsWith("https://")) {
				InputStream is = null;
					try {
						final URL url = new URL(filename);
						HttpURLConnection con =  (HttpURLConnection) url.openConnection();
						is = con.getInputStream();
						datas = loader.load(is);
					} catch (final Exception exception) {
						rm.unlock(Image.class, filename+correctHue);
						return null;
					} finally{
						try {
							if(is!=null)
								is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} else {
					datas = loader.load(filename);
				}
				if (datas == null){
					rm.unlock(Image.class, filename+correctHue);
					return null;
				}
				// Only the first frame is used. With correctHue, its hue is replaced by the title
				// background hue (degrees divided by 360), while saturation and brightness are
				// passed as -1, meaning unchanged.
				if(correctHue){
					RGB systemRGB = GUI.SWTColor(SWT.COLOR_TITLE_BACKGROUND).getRGB();
					GUI.correctHsb(datas[0], new float[]{systemRGB.getHSB()[0]/360,-1,-1});
				}
				Image image = new Image(Display.getCurrent(), datas[0]);
				rm.offer(filename+correctHue, image);
				return image;
		} catch (org.eclipse.swt.SWTException e) {
			Logga.Debug("GUI", "Exception caught!: " + e.getMessage());
			Logga.Crash(e);
			// Logs whether the file exists, to tell a missing file from an unreadable one.
			File f = new File(filename);
			Logga.Debug("FILE", f.getAbsolutePath() + " exists? " + f.exists());
			getResourceManager().unlock(Image.class, filename+correctHue);
			return null;
		}
	}

	/**
	 * Relative local names are resolved against workingDir, so "images/silk/add.png" with
	 * workingDir /opt/app becomes /opt/app/images/silk/add.png. Absolute paths and http(s) URLs
	 * are returned as given.
	 */
	public static String getAbsoluteFilename(String filename) {
		if(!new File(filename).isAbsolute() && !filename.startsWith("http://") && !filename.startsWith("https://")){
			return new File(workingDir,filename).getAbsolutePath();
		}
		return filename;
	}
	
	/**
	 * Loads the same way as loadImage(String, boolean), but the first frame is scaled to width x
	 * height and cached under path+width+"x"+height, e.g. ".../add.png12x12". Unlike that method,
	 * an SWTException is rethrown after unlock instead of turning into null.
	 */
	public static Image loadImage(String filename, int width, int height) {
		filename = getAbsoluteFilename(filename);
		try {
			ResourceManager rm = getResourceManager();
			if (rm.has(Image.class, filename+width+"x"+height)) {
				return rm.allocate(Image.class, filename+width+"x"+height);
			}

			ImageLoader loader = new ImageLoader();
			ImageData[] datas = null;
			if (filename.startsWith("http://") || filename.startsWith("https://")) {
				InputStream is = null;
					try {
						final URL url = new URL(filename);
						HttpURLConnection con =  (HttpURLConnection) url.openConnection();
						is = con.getInputStream();
						datas = loader.load(is);
					} catch (final Exception exception) {
						rm.unlock(Image.class, filename+width+"x"+height);
						return null;
					} finally{
						try {
							if(is != null){
								is.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

				} else {
					datas = loader.load(filename);
				}
				if (datas == null){
					rm.unlock(Image.class, filename+width+"x"+height);
					return null;
				}
				// scaledTo stretches the frame to exactly width x height, without keeping the
				// aspect ratio.
				Image image = new Image(Display.getCurrent(), datas[0].scaledTo(width, height));
				rm.offer(filename+width+"x"+height, image);
				return image;
		} catch (org.eclipse.swt.SWTException e) {
			Logga.Debug("GUI", "Exception caught!: " + e.getMessage());
			Logga.Crash(e);
			File f = new File(filename);
			Logga.Debug("FILE", f.getAbsolutePath() + " exists? " + f.exists());
			getResourceManager().unlock(Image.class, filename+width+"x"+height);
			throw e;
		}
	}
	
	

	/* Sätter in-bilden i kontrollen*/
	public static void setImage(final Widget control, final String filename) {
		// AsyncTask splits the work: runTask loads the image and updateGUI applies it. updateGUI
		// rechecks disposal, because the widget can be disposed while the image loads.
		new AsyncTask(){
			private Image image;
			@Override
			protected void runTask(){
				if(isWindows()){
					image = loadImage(filename,false);
				}else{
					// Off Windows, buttons, items and drop-down buttons get a copy scaled to
					// 12x12. Every other widget, and every widget on Windows, gets the unscaled
					// image.
					if(control instanceof Button|| control instanceof Item || control instanceof DropDownButton){
						image = loadImage(filename,12,12);
					}else{
						image = loadImage(filename,false);
					}
				}
			}
			
			@Override
			protected void updateGUI(){
				if(!control.isDisposed()){
					if (control instanceof Button) {
						((Button) control).setImage(image);
						((Button) control).getParent().layout();
					} else if (control instanceof CLabel) {
						((CLabel) control).setImage(image);
					} else if (control instanceof Icon) {
						((Icon) control).setBackgroundImage(image);
					} else if (control instanceof Item) {
						((Item) control).setImage(image);
					} else if (control instanceof DropDownButton){
						((DropDownButton) control).setImage(image);
					}
					// Controls lay out their parent again so the new image size is taken into
					// account. Items are not Controls and skip this step.
					if(control instanceof Control){
						((Control)control).getParent().layout();
					}
				}
			}
		}.start();
	}
	
	/* Sätter in-bilden i kontrollen*/
	public static void syncSetImage(final Widget control, final String filename) {
		// Runs entirely on the calling thread, so it must be called where SWT access is allowed.
		// The image is passed to disposer, tied to the widget's disposal. If loading returns null,
		// the widget receives null.
		Image image = loadImage(filename,false);
		if (control instanceof Button) {
			((Button) control).setImage(image);
			((Button) control).getParent().layout();
		} else if (control instanceof CLabel) {
			((CLabel) control).setImage(image);
		} else if (control instanceof Icon) {
			((Icon) control).setBackgroundImage(image);
		} else if (control instanceof Item) {
			((Item) control).setImage(image);
		} 
		disposer(control, image);
	}

	/* Laddar in ikonen... och korrigerar den mot float:en */
	public static Image loadImage(String filename, float... hsb) {
		// The cache key is the path plus Arrays.toString(hsb), e.g. ".../add.png[0.5, -1.0,
		// -1.0]", so each distinct correction is its own image. A load failure unlocks the key and
		// rethrows.
		filename = getAbsoluteFilename(filename);
		ResourceManager rm = getResourceManager();
		if (rm.has(Image.class, filename+Arrays.toString(hsb))) {
			return rm.allocate(Image.class, filename+Arrays.toString(hsb));
		}

		ImageLoader loader = new ImageLoader();
		ImageData[] datas;
		try {
			datas = loader.load(filename);
		} catch (org.eclipse.swt.SWTException e) {
			rm.unlock(Image.class, filename+Arrays.toString(hsb));
			throw e;
		}
		// Only the first frame is recolored and turned into an Image.
		correctHsb(datas[0], hsb);
		Image image = new Image(Display.getCurrent(), datas[0]);
		rm.offer(filename+Arrays.toString(hsb), image);
		return image;
	}

	/**
	 * The font is cached under the first FontData only, so two arrays that differ only after the
	 * first entry share a font. The callers in this class change only fd[0] before calling.
	 */
	public static Font createFont(FontData... data) {
		ResourceManager rm = getResourceManager();
		if (rm.has(Font.class, data[0])) {
			return rm.allocate(Font.class, data[0]);
		}
		Font font = new Font(Display.getCurrent(), data);
		rm.offer(data[0], font);
		return font;
	}

	public static RGB darken(RGB rgb) {
		float[] hsb = rgb.getHSB();
		// The RGB float constructor rejects components outside 0..1. This therefore needs
		// saturation at most 1/1.2, about 0.83, and brightness at least 0.05. For example,
		// saturation 0.5 becomes 0.6 and brightness 0.8 becomes 0.75.
		return new RGB(hsb[0], hsb[1] * 1.2f, hsb[2] - 0.05f);
	}

	public static RGB setBrightness(RGB rgb, float b) {
		float[] hsb = rgb.getHSB();
		// Applies the same saturation boost as darken and sets brightness to b, which must lie in
		// 0..1.
		return new RGB(hsb[0], hsb[1] * 1.2f, b);
	}

	public static RGB lighten(RGB rgb) {
		float[] hsb = rgb.getHSB();
		// Brightness rises by 0.1 and is capped at 1, so 0.95 becomes 1.0; hue and saturation are
		// kept.
		return new RGB(hsb[0], hsb[1], Math.min(1, hsb[2] + 0.1f));
	}
	
	/**
	 * Parses "#rrggbb" the same way as SWTColor(String) and returns an uncached RGB.
	 */
	public static RGB lighten(String colorString){
		int r = Integer.parseInt(colorString.substring(1, 3), 16);
		int g = Integer.parseInt(colorString.substring(3, 5), 16);
		int b = Integer.parseInt(colorString.substring(5, 7), 16);
		RGB rgb = new RGB(r,g,b);
		return lighten(rgb);
	}

	/**
	 * Returns the same layout, so the call can wrap a constructor inline.
	 */
	public static GridLayout removeSpacing(GridLayout layout) {
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		return layout;
	}

	public static void removeSpacing(FormLayout layout) {
		layout.spacing = 0;
	}

	public static GridLayout removeMargings(GridLayout layout) {
		layout.marginBottom = 0;
		layout.marginHeight = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.marginTop = 0;
		layout.marginWidth = 0;
		return layout;
	}

	public static FormLayout removeMargings(FormLayout layout) {
		layout.marginBottom = 0;
		layout.marginHeight = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.marginTop = 0;
		layout.marginWidth = 0;
		return layout;
	}

	public static void removeMargings(RowLayout layout) {
		layout.marginBottom = 0;
		layout.marginHeight = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.marginTop = 0;
		layout.marginWidth = 0;
	}
	
	public static void removeMargins(RowLayout layout) {
		layout.marginBottom = 0;
		layout.marginHeight = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.marginTop = 0;
		layout.marginWidth = 0;
	}

	public static RowLayout removeSpacing(RowLayout layout) {
		layout.spacing = 0;
		return layout;
	}

	public static RowLayout wrap(RowLayout layout) {
		layout.wrap = true;
		return layout;
	}

	public static void highlight(Control c) {
		// SWTColor returns the cached system white. disposer skips Color resources, so this
		// registration releases nothing.
		Color color = SWTColor(SWT.COLOR_WHITE);
		c.setBackground(color);
		disposer(c,color);
	}

	public static void makeLinky(Hyperlink link) {
		// Sets the link to the dark blue RGB_BLUE_BLACK, (0, 0, 100), and underlines it.
		link.setForeground(SWTColor(RGB_BLUE_BLACK));
		link.setUnderlined(true);
	}

	public static void setGray(Control label) {
		setGray(label, true);
	}
	
	public static void setGray(Control label, boolean gray) {
		// Passing false sets a null foreground, which SWT treats as the control's default color.
		if(gray){
			Color color = SWTColor(SWT.COLOR_DARK_GRAY);
			label.setForeground(color);
			disposer(label, color);
		}else
			label.setForeground(null);
	}

	public static void setMedium(Control text) {
		FontData[] fd = text.getFont().getFontData();
		// One point larger, the same step resetSmall uses.
		fd[0].setHeight(fd[0].getHeight() + 1);
		Font font = createFont(fd);
		text.setFont(font);
		disposer(text,font);
	}
	
	public static void setSmall(Control widget) {
		FontData[] fd = widget.getFont().getFontData();
		// One point smaller. resetSmall adds the point back, so 9 goes to 8 and back to 9.
		fd[0].setHeight(fd[0].getHeight() - 1);
		Font font = createFont(fd);
		widget.setFont(font);
		disposer(widget,font);
	}
	
	public static void resetSmall(Control widget) {
		FontData[] fd = widget.getFont().getFontData();
		fd[0].setHeight(fd[0].getHeight() + 1);
		Font font = createFont(fd);
		widget.setFont(font);
		disposer(widget,font);
	}
	
	public static void setMSmall(Control widget) {
		FontData[] fd = widget.getFont().getFontData();
		// Two points smaller. setXSmall takes three points off, while setLarge adds 3, setXLarge 5
		// and setXXLarge 10.
		fd[0].setHeight(fd[0].getHeight() - 2);
		Font font = createFont(fd);
		widget.setFont(font);
		disposer(widget,font);
	}

	public static void setXSmall(Control widget) {
		FontData[] fd = widget.getFont().getFontData();
		fd[0].setHeight(fd[0].getHeight() - 3);
		Font font = createFont(fd);
		widget.setFont(font);
		disposer(widget,font);
	}

	/**
	 * The style is replaced, not combined, so an italic font loses its
	 * italic. setItalic and setPlain likewise clear bold.
	 */
	public static <T extends Control> T setBold(T section) {
		// Only fd[0] changes, and it is also the key that createFont caches by.
		FontData[] fd = section.getFont().getFontData();
		fd[0].setStyle(SWT.BOLD);
		Font font = createFont(fd);
		section.setFont(font);
		disposer(section,font);
		return section;
	}

	public static void setItalic(Control section, boolean italic) {
		FontData[] fd = section.getFont().getFontData();
		if(italic){
			// The style is replaced, so italic=false gives a plain font and drops any bold.
			fd[0].setStyle(SWT.ITALIC);
		}else{
			fd[0].setStyle(SWT.NONE);
		}
		Font font = createFont(fd);
		section.setFont(font);
		disposer(section,font);
	}
	
	public static void setPlain(Control section) {
		FontData[] fd = section.getFont().getFontData();
		fd[0].setStyle(SWT.NONE);
		Font font = createFont(fd);
		section.setFont(font);
		disposer(section,font);
	}

	public static void setLarge(Control header) {
		FontData[] fd = header.getFont().getFontData();
		fd[0].setHeight(fd[0].getHeight()+3);
		Font font = createFont(fd);
		header.setFont(font);
		disposer(header,font);
	}
	
	public static void setXLarge(Control header) {
		FontData[] fd = header.getFont().getFontData();
		fd[0].setHeight(fd[0].getHeight()+5);
		Font font = createFont(fd);
		header.setFont(font);
		disposer(header,font);
	}
	public static void setXXLarge(Control header) {
		FontData[] fd = header.getFont().getFontData();
		fd[0].setHeight(fd[0].getHeight()+10);
		Font font = createFont(fd);
		header.setFont(font);
		disposer(header,font);
	}

	/**
	 * If the widget is already disposed, the resources are handed to the manager at once;
	 * otherwise they are handed over on the widget's dispose event. Only non-Color resources are
	 * ever passed to manager.dispose.
	 */
	public static void disposer(Widget c, final Resource... rs) {
		// The manager is looked up once here, and the listener uses this same instance.
		final ResourceManager manager = getResourceManager();
		if(c.isDisposed()){
			for(Resource r : rs){
				if(!(r instanceof Color)){
					manager.dispose(r);
				}
			}
		}else{
			c.addDisposeListener(new DisposeListener() {
				@Override
				public void widgetDisposed(DisposeEvent event) {
					for(Resource r : rs){
						if(!(r instanceof Color)){
							manager.dispose(r);
						}
					}
				}
			});
		}
	}

	public static void removeMargings(StackLayout layout) {
		layout.marginHeight = 0;
		layout.marginWidth = 0;
	}

	/**
	 * Wrapped in a SyncRunnable whose start returns the result of run. A disposed widget, or a
	 * type not listed, yields "".
	 */
	public static String getText(final Widget widget) {
		return new SyncRunnable<String>(){

			@Override
			public String run() {
				if(widget.isDisposed())	return "";
				if(widget instanceof Text){
					return ((Text)widget).getText();
				}else if(widget instanceof StyledText){
					return ((StyledText)widget).getText();
				}else if(widget instanceof CCombo){
					return ((CCombo)widget).getText();
				}else if(widget instanceof Button){
					return ((Button)widget).getText();
				}else if(widget instanceof Combo){
					return ((Combo)widget).getText();
				}else
					return "";
			}
		}.start();
	}
	
	/**
	 * As in setText, setImage and setBackground, the ASyncRunnable is only constructed; no start
	 * method is called on it here.
	 */
	public static void setEnabled(Control control, final boolean enabled){
		new ASyncRunnable(){
			@Override
			public void run(){
				control.setEnabled(enabled);
			};	
		};
	}
	
	/**
	 * Returns without waiting for the change. Disposal is rechecked when the runnable executes,
	 * and widget types not listed are ignored.
	 */
	public static void setText(final Widget widget, final String text) {
		new ASyncRunnable(){
			@Override
			public void run(){
				if(widget.isDisposed())	return;
				if(widget instanceof Text){
					((Text)widget).setText(text);
				}else if(widget instanceof CCombo){
					((CCombo)widget).setText(text);
				}else if(widget instanceof Combo){
					((Combo)widget).setText(text);
				}else if(widget instanceof DropDownHyperlink){
					((DropDownHyperlink)widget).setText(text);
				}else if(widget instanceof CLabel){
					((CLabel)widget).setText(text);
				}else if(widget instanceof Label){
					((Label)widget).setText(text);
				}else if(widget instanceof Button){
					((Button)widget).setText(text);
				}else if(widget instanceof LoadingSpinner){
					((LoadingSpinner)widget).setText(text);
				}
			};	
		};
	}
	
	/**
	 * Uses the same dispatch as setText but goes through SyncRunnable and calls start, instead of
	 * handing the work to ASyncRunnable.
	 */
	public static void doSetText(final Widget widget, final String text) {
		new SyncRunnable<Object>(){
			@Override
			public Object run(){
				if(widget.isDisposed())	return(Object) null;
				if(widget instanceof Text){
					((Text)widget).setText(text);
				}else if(widget instanceof CCombo){
					((CCombo)widget).setText(text);
				}else if(widget instanceof Combo){
					((Combo)widget).setText(text);
				}else if(widget instanceof DropDownHyperlink){
					((DropDownHyperlink)widget).setText(text);
				}else if(widget instanceof CLabel){
					((CLabel)widget).setText(text);
				}else if(widget instanceof Label){
					((Label)widget).setText(text);
				}else if(widget instanceof Button){
					((Button)widget).setText(text);
				}else if(widget instanceof LoadingSpinner){
					((LoadingSpinner)widget).setText(text);
				}
				return null;
			};	
		}.start();
	}

	/**
	 * Only CLabel and Label receive the image; every other widget type is ignored.
	 */
	public static void setImage(final Widget widget, final Image image) {
		new ASyncRunnable(){
			@Override
			public void run(){
				if(widget.isDisposed())	return;
				// Text, CCombo, Combo and DropDownHyperlink get no image
				if(!(widget instanceof Text) && !(widget instanceof CCombo) && !(widget instanceof Combo)
						&& !(widget instanceof DropDownHyperlink)){
					if(widget instanceof CLabel){
						((CLabel)widget).setImage(image);
					}else if(widget instanceof Label){
						((Label)widget).setImage(image);
					}
				}
			};	
		};
	}
	
	/**
	 * Shows "-=Laddar=-" at once, then queues the formatting at PRIORITY_BACKGROUND on rm, the
	 * static RunnableMonitor. The result is applied through setText. Each call queues a new
	 * Runnable object, so queue() never merges two calls.
	 */
	public static void setFormatText(final Widget widget, final String format, final SelectionHandler sh, final Entity entity) {
		setText(widget, "-=Laddar=-");
		rm.queue(PRIORITY_BACKGROUND,new Runnable(){
			@Override
			public void run(){
				Format formats = sh.getCup().getFormats();
				String text = new Nameable(entity).getName().format(formats.format(format));
				setText(widget, text);
			}
		});
	}

	public static void setBackground(final Widget widget, final Color color) {
		new ASyncRunnable(){
			@Override
			public void run(){
				if(widget.isDisposed())	return;
				if(widget instanceof Text){
					((Text)widget).setBackground(color);
				}else if(widget instanceof CCombo){
					((CCombo)widget).setBackground(color);
				}else if(widget instanceof Control){
					((Control)widget).setBackground(color);
				}
			};	
		};
	}

	/**
	 * Runs directly on the calling thread, unlike setBackground, so callers must already be on the
	 * widget's UI thread or SWT throws an SWTException for invalid thread access. The same holds
	 * for setSelection and insert.
	 */
	public static void setForeground(final Widget widget, final Color color) {
		if(widget.isDisposed())	return;
		if(widget instanceof Text){
			((Text)widget).setForeground(color);
		}else if(widget instanceof CCombo){
			((CCombo)widget).setForeground(color);
		}else if(widget instanceof Control){
			((Control)widget).setForeground(color);
		}
	}

	/**
	 * For CCombo and Combo the range is passed as Point(start, end).
	 */
	public static void setSelection(final Widget widget, final int start, final int end) {
		if(widget.isDisposed())	return;
		if(widget instanceof Text){
			((Text)widget).setSelection(start, end);
		}else if(widget instanceof CCombo){
			((CCombo)widget).setSelection(new Point(start,end));
		}else if(widget instanceof Combo){
			((Combo)widget).setSelection(new Point(start,end));
		}
	}

	public static void insert(final Widget widget, final String text) {
		if(widget.isDisposed())	return;
		if(widget instanceof Text){
			Text t = (Text) widget;
			((Text)widget).insert(text);
		}else if(widget instanceof CCombo){
			// The text between selection start p.x and end p.y is replaced, so "abcdef" with
			// selection (2, 4) and text "XY" becomes "abXYef".
			CCombo cc = (CCombo) widget;
			StringBuilder s = new StringBuilder(cc.getText());
			Point p = cc.getSelection();
			s.replace(p.x, p.y, text);
			cc.setText(s.toString());
			new RuntimeException().printStackTrace();
		}else if(widget instanceof Combo){
			Combo c = (Combo) widget;
			StringBuilder s = new StringBuilder(c.getText());
			Point p = c.getSelection();
			s.replace(p.x, p.y, text);
			c.setText(s.toString());
		}
	}

	/**
	 * The suffix is matched after lower-casing, so "Logo.JPG" gives JPG. "photo.jpeg" and any
	 * other suffix throw a RuntimeException.
	 */
	public static EntityImage.ImageType getImageType(String fileName) {
		if(fileName.toLowerCase().endsWith("gif")){
			return EntityImage.ImageType.GIF;
		}else if(fileName.toLowerCase().endsWith("jpg")){
			return EntityImage.ImageType.JPG;
		}else if(fileName.toLowerCase().endsWith("png")){
			return EntityImage.ImageType.PNG;
		}else{
			throw new RuntimeException("Fel filtyp!:"+fileName);
		}
	}

	/**
	 * Copies from (bounds.x, bounds.y) into an image no larger than either the control or the
	 * bounds. The image is written as PNG to the entity's stream, which is then closed; a failure
	 * to close is only printed.
	 */
	public static void saveControlToImage(Control c, EntityImage ei, Rectangle bounds) {
		Point bsize = c.getSize();
		GC gc  = new GC(c);
		Image image = new Image(c.getShell().getDisplay(),Math.min(bsize.x,bounds.width),Math.min(bsize.y,bounds.height));
		gc.copyArea(image, bounds.x, bounds.y);
		gc.dispose();
			
		ImageLoader il = new ImageLoader();
		il.data = new ImageData[] { image.getImageData() };
		
		OutputStream os = ei.getImageOutputStream(EntityImage.ImageType.PNG);
		il.save(os,SWT.IMAGE_PNG);
		try {
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void saveControlToImage(Control c, EntityImage ei, int margin) {
		// Uses equal margins on all sides, so a 300x200 control with margin 10 copies
		// Rectangle(10, 10, 280, 180).
		saveControlToImage(c,ei,new Rectangle(margin,margin,c.getSize().x-2*margin,c.getSize().y-2*margin));
	}

	public static void saveControlToImage(Control c, EntityImage ei, int marginx1, int marginy1, int marginx2, int marginy2) {
		// Takes one margin per side: width is size.x minus the left and right margins, and height
		// is size.y minus the top and bottom margins.
		saveControlToImage(c,ei,new Rectangle(marginx1,marginy1,c.getSize().x-marginx1-marginx2,c.getSize().y-marginy1-marginy2));
	}

	/**
	 * Sums getAdvanceWidth for each character of the string, using the font already set on the
	 * given GC.
	 */
	public static int getStringWidth(GC gc, String string) {
		int width = 0;
		for(int i = 0; i < string.length(); i++){
			width+=gc.getAdvanceWidth(string.charAt(i));
		}
		return width;
	}

	/**
	 * T is unchecked: the first selected element is cast to whatever type the caller assigns it
	 * to, so a wrong type fails with ClassCastException at the caller. An empty selection gives
	 * null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getSelection(final StructuredViewer viewer) {
		return new SyncRunnable<T>(){
			@Override
			public T run(){
				StructuredSelection ss = (StructuredSelection)viewer.getSelection();
				return (T)ss.getFirstElement();
			}
		}.start();
	}

	@SuppressWarnings("unchecked")
	public static <T> T getSelection(final SelectionChangedEvent event) {
		return new SyncRunnable<T>(){
			@Override
			public T run(){
				StructuredSelection ss = (StructuredSelection)event.getSelection();
				return (T)ss.getFirstElement();
			}
		}.start();
	}
	
	public static String getText(final Text text) {
		return new SyncRunnable<String>(){
			@Override
			public String run(){
				return text.getText();
			}
		}.start();
	}

	/**
	 * Packs red, green and blue into one int. Integer.toHexString drops leading zeros and adds no
	 * '#', so RGB(0, 0, 100) gives "64" and RGB(255, 128, 0) gives "ff8000".
	 */
	public static String toHex(Color color) {
		RGB rgb = color.getRGB();
		return Integer.toHexString(
				(rgb.blue | 
				(rgb.green << 8) | 
				(rgb.red << 16)) &
				0xffffff
		);
	}
	
	/**
	 * Performs the same cast as getSelection, but on the calling thread and from any ISelection,
	 * which must be an IStructuredSelection.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getFirstElement(ISelection selection){
		return (T) (((IStructuredSelection)selection).getFirstElement());
	}
	
	/**
	 * A display width under 1600 pixels counts as thin, and isLow uses a height under 1000. Both
	 * call Display.getCurrent() inside the SyncRunnable, which needs a display bound to the thread
	 * that runs it.
	 */
	public static boolean isThin(){
		return new SyncRunnable<Boolean>(){
			@Override
			public Boolean run(){
				return Display.getCurrent().getBounds().width < 1600 ;
			}
		}.start();
	}
	
	public static boolean isLow(){
		return new SyncRunnable<Boolean>(){
			@Override
			public Boolean run(){
				return Display.getCurrent().getBounds().height < 1000 ;
			}
		}.start();
	}
	
	/**
	 * On Windows, a failed Browser construction, whether an Exception or an SWTError, is printed
	 * and tried once more; a second failure propagates. On other systems one attempt is made.
	 */
	public static Browser createBrowser(Composite c, int style){
		if(SWTMain.isWindows()){
			try{
			return new Browser(c, style);
			}catch(Exception e){
				e.printStackTrace();
				return new Browser(c, style);
			}catch(SWTError e){
				e.printStackTrace();
				return new Browser(c, style);
			}
		}else{
			return new Browser(c, style);
		}
	}
	
	public static Browser createBrowser(ColumnGrid cg, int style, boolean grabVertical){
		if(SWTMain.isWindows()){
			try{
				return cg.createControl(Browser.class, style, grabVertical);
			}catch (Exception e) {
				e.printStackTrace();
				return cg.createControl(Browser.class, style, grabVertical);
			} catch (SWTError e){
				e.printStackTrace();
				return cg.createControl(Browser.class, style, grabVertical);
			}
		}else{
			return  cg.createControl(Browser.class, style, grabVertical);
		}
	}
	
	public static Browser createBrowser(ColumnGrid cg, int style, boolean grabVertical, int heightHint){
		if(SWTMain.isWindows()){
			try{
				return cg.createControl(Browser.class, style, grabVertical, heightHint);
			}catch (Exception e) {
				e.printStackTrace();
				return cg.createControl(Browser.class, style, grabVertical, heightHint);
			} catch (SWTError e){
				e.printStackTrace();
				return cg.createControl(Browser.class, style, grabVertical, heightHint);
			}
		}else{
			return cg.createControl(Browser.class, style, grabVertical, heightHint);
		}
	}

	/**
	 * Remembers the last URL under the browser's "url" data key and only navigates when the new
	 * URL differs, returning true. Repeating the same URL returns false without reloading.
	 */
	public static boolean setBrowserUrl(Browser browser, String url) {
		Object cururl = browser.getData("url");
		Logga.Debug("Browser", "Comparing " + url + " to current url: " + cururl);
		if (browser != null && !url.equals(cururl)) {
			Logga.Debug("Browser", "Setting url to " + url);
			browser.setData("url", url);
			browser.setUrl(url);
			return true;
		}else{
			return false;
		}

	}

	/**
	 * Asks the content provider for the elements of the viewer's current input. The provider must
	 * be an IStructuredContentProvider, or the cast throws.
	 */
	public static boolean viewerHasContent(StructuredViewer table) {
		Object[] items = ((IStructuredContentProvider)table.getContentProvider()).getElements(table.getInput());
		return items.length > 0;
	}


}
