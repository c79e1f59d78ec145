/*
 * Developer run that connects a developer context, opens the database and logs a user in through a
 * dialog. It then prints the log items of one fixed edition and subcup, filtered to the action and
 * module "test". Within main, the logging handler and context are set up first, then the database,
 * and then the UI-thread work. TestUndoData writes only debug messages, and TestLogItemData
 * returns the same static text for every description.
 */
package modules.log.iface;

import common.Password;
import common.PasswordManager;
import common.Util;
import common.context.Context;
import common.context.DeveloperClientContext;
import common.log.ConsoleLoggaHandler;
import common.log.Logga;

import db.Database;

import java.util.Date;
import java.util.List;

import modules.common.iface.Text;
import modules.common.impl.TextImpl;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.cup.impl.EditionImpl;
import modules.cup.impl.SubCupImpl;
import modules.log.impl.Log;

import org.eclipse.swt.widgets.Display;

import renterio.main.dialog.LoginDialog;

public class TestLog
{
    /**
     * canUndo and canRedo mirror the Undo's undone flag, so exactly one of them is true at any
     * time.
     */
    private static class TestUndoData implements UndoData
    {

        private static final long serialVersionUID = 9108305263731917890L;

        public boolean canRedo(Undo undo)
        {
            return undo.isUndone();
        }

        public boolean canUndo(Undo undo)
        {
            return !undo.isUndone();
        }

        public boolean redo(Undo undo)
        {
            Logga.Debug("Undo", "Redoing");
            return true;
        }

        public boolean undo(Undo undo)
        {
            Logga.Debug("Undo", "Undoing");
            return true;
        }
        
    }
    
    private static class TestLogItemData extends LogItemData
    {
        private static final long serialVersionUID = -4901188633411548955L;

        @Override
        public Text getDescription(LogItem<?> item)
        {
            return TextImpl.getStatic("Common.Days");
        }
        
        @Override
        public Text getRedoDescription(LogItem<?> item)
        {
            return TextImpl.getStatic("Common.Days");
        }
        
        @Override
        public Text getUndoDescription(LogItem<?> item)
        {
            return TextImpl.getStatic("Common.Days");
        }
        
    }
    
    
    
    public static void main(String[] args)
    {
        // Sends Logga output to the console.
        Logga.get().addHandler(new ConsoleLoggaHandler());
        
        // The port for the developer context is read from the "port" entry of the system password
        // domain and converted with Util.toInt.
        Password pwd = PasswordManager.get(PasswordManager.PasswordDomain.system);

        DeveloperClientContext context = new DeveloperClientContext();
        context.open("dev.example", Util.toInt(pwd.getData("port")));
        // The context is installed globally before the database opens. The code inside run later
        // reads it through Context.getContext().
        Context.setContext(context);
        
        Database.open();
        
        // syncExec runs the block on the SWT display thread and blocks main until the block
        // finishes. The login dialog runs inside that block.
        Display.getDefault().syncExec(new Runnable()
        {
            
            @Override
            public void run()
            {
                LoginDialog ld = new LoginDialog(Display.getDefault().getActiveShell());
                ld.open();
                ld.loginUser();
                
                UndoData undo = new TestUndoData();
                LogItemData data = new TestLogItemData();
                
                
                // The cup id is set on the context before the edition and subcup are loaded by
                // their fixed ids and the log is opened for them.
                Context.getContext().setCupId(284);
                Edition edition = EditionImpl.SQL.getEntity(128800);
                SubCup subcup = SubCupImpl.SQL.getEntity(291);
                Log.open(edition, subcup);
                
                Log log = Log.me();
                // new Date(0) loads items dated after the epoch. The two filters then narrow the
                // loaded data set before getLogItems builds entities from it.
                log.load(new Date(0));
                log.filterAction("test");
                log.filterModule("test");
                List<LogItem> items = log.getLogItems();
                
                
                System.err.println(items);
            }
        });
        
        
        
        
    }
}
