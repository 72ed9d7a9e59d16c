/*
 * Runs a system-tray desktop application that tracks play-by-email game turns in two tables: games
 * where it is the user's turn and games waiting on opponents. main builds the object, which sets
 * the log and directory policy and loads preferences, then calls createShell to build the widgets,
 * initalizeManagers to build the program and file managers, and runs the SWT event loop until the
 * shell is disposed. Each refresh runs on the UI thread through asyncExec and can be started at
 * startup, by a java.util.Timer, from a menu or from the tray. A refresh asks a TurnAnalyzer for
 * each installed program to find turns, lets the GameFileManager move files of managed games,
 * analyses again and resets both viewers' input. The send, receive, archive and manage actions
 * change the GameFileManager, then write its token into the preferences and save them.
 */
package com.alrolix.whoseturnisit;

import com.alrolix.lcommon.jfaceutil.GUIApplicationPolicy;
import com.alrolix.lcommon.jfaceutil.dialogs.SimpleAboutBox;
import com.alrolix.lcommon.jfaceutil.logging.GUIApplicationLog;
import com.alrolix.lcommon.jfaceutil.logging.ILogger;
import com.alrolix.lcommon.swtos.OSUtil;
import com.alrolix.lcommon.swtutil.OSInfo;
import com.alrolix.lcommon.swtutil.widgets.MultiSortTable;
import com.alrolix.lcommon.swtutil.widgets.MultiSortTableColumn;
import com.alrolix.lcommon.swtutil.widgets.TableSortAdaptor;
import com.alrolix.lcommon.util.Pair;
import com.alrolix.lcommon.util.file.FileHelper;
import com.alrolix.lcommon.util.logging.ApplicationLog;
import com.alrolix.whoseturnisit.filemanagement.ArchiveGameWizard;
import com.alrolix.whoseturnisit.filemanagement.FileManagedGame;
import com.alrolix.whoseturnisit.filemanagement.GameFileManager;
import com.alrolix.whoseturnisit.filemanagement.GameFileManagerDialog;
import com.alrolix.whoseturnisit.filemanagement.ReceiveFirstFileWizard;
import com.alrolix.whoseturnisit.filemanagement.SendFirstFileWizard;
import com.alrolix.whoseturnisit.images.ImageLoader;
import com.alrolix.whoseturnisit.notes.GameNotesManager;
import com.alrolix.whoseturnisit.preferences.PreferenceDialog;
import com.alrolix.whoseturnisit.preferences.WhoseTurnIsItPreferences;
import com.alrolix.whoseturnisit.programs.InstalledProgram;
import com.alrolix.whoseturnisit.programs.InstalledProgramManager;
import com.alrolix.whoseturnisit.turns.PBEMGame;
import com.alrolix.whoseturnisit.turns.PBEMGameContentProvider;
import com.alrolix.whoseturnisit.turns.PBEMGameLabelProvider;
import com.alrolix.whoseturnisit.turns.Turn;
import com.alrolix.whoseturnisit.turns.TurnAnalyzer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.AbstractList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

public class WhoseTurnIsIt
{
    /**
     * Preferences loaded in the constructor and read throughout for thresholds, directories,
     * refresh period and sash weights; commitPreferenceChanges writes them back.
     */
    private WhoseTurnIsItPreferences myAppProperties;
    /**
     * Replaced by initalizeManagers, both at startup and after the preference dialog closes with
     * OK; onDisplayPreferenceDialog disposes the old one first.
     */
    private InstalledProgramManager myInstalledProgramManager;
    private Shell myShell;
    /**
     * Null when the display has no system tray; shellClosed tests it to decide between hiding the
     * window and really closing it.
     */
    private TrayItem myTrayItem;
    private Menu myTrayMenu;
    /**
     * Indexed by the TRAY_INFO_* levels, so the four images must stay in the order NONE, GOOD,
     * WARNING, LATE.
     */
    private Image[] myTrayImages;
    /**
     * True when OSUtil placed About, Preferences and Exit in the platform's application menu;
     * those items are then left out of the shell's own menus.
     */
    private boolean myHookedIntoOSMenu;
    /**
     * Records whether myShell.open() has run, so later shows use setVisible and setActive instead
     * of opening again.
     */
    private boolean myHasBeenOpened;
    private MultiSortTable myTurnsList;
    private TableViewer myTurnsListViewer;
    private MultiSortTable myOppTurnsList;
    private TableViewer myOppTurnsListViewer;
    private Text myGameInfoText;
    private Button myGameLaunchButton;
    /**
     * Button listener holding the game from the last non-empty selection; the button's enabled
     * state, not this field, decides whether a launch can happen.
     */
    private LaunchSelectedGameProgram myGameLauncher;
    private Text myGameDateInfoText;
    private Text myGameSizeInfoText;
    private Text myShareInstallLocationText;
    private Text myGameNotesText;
    /**
     * Swapped out when preferences change, and its modify-listener registration on myGameNotesText
     * is swapped at the same time.
     */
    private GameNotesManager myGameNotesManager;
    private SashForm mySashForm;
    /**
     * Auto-refresh timer; null when auto refresh is off, and while the preference dialog or an
     * archive run is in progress.
     */
    private Timer myTimer;
    /**
     * Set only by ExitListener, so that closing the shell ends the app instead of hiding it in the
     * tray.
     */
    private boolean myShouldExit;
    private GameFileManager myGameFileManager;
    /**
     * True while a dialog queued by delayDisplayOneMessageDialog is pending or open; further
     * requests are dropped during that time.
     */
    private boolean myHaveDisplayDialogRequest;

    /**
     * Architecture text from the jar manifest; main uses it after a native-library failure to
     * suggest installing the other SWT build.
     */
    private static String theSWTArch;
    /**
     * Static copy of the detail-logging preference, read through isDetailLoggingOn and refreshed
     * after the preference dialog closes with OK.
     */
    private static boolean theDetailLoggingOn = false;

    /**
     * Tray severity levels in increasing order; updateTrayIcon keeps the highest level seen, and
     * the value indexes both myTrayImages and sTrayIconTips.
     */
    private static int TRAY_INFO_NONE = 0;
    private static int TRAY_INFO_GOOD = 1;
    private static int TRAY_INFO_WARNING = 2;
    private static int TRAY_INFO_LATE = 3;

    /**
     * Tooltip texts in the same order as the TRAY_INFO levels.
     */
    private static String[] sTrayIconTips = {
        Messages.getString("WhoseTurnIsIt.Tray.NoTurns"), //$NON-NLS-1$
        Messages.getString("WhoseTurnIsIt.Tray.Turns"), //$NON-NLS-1$
        Messages.getString("WhoseTurnIsIt.Tray.TurnWarning"), //$NON-NLS-1$
        Messages.getString("WhoseTurnIsIt.Tray.TurnsLate") //$NON-NLS-1$
    };

    /**
     * Prepares everything that needs no widget from this class: log name, application directories,
     * SWT architecture, session log, preferences and tray images; main then calls createShell and
     * initalizeManagers.
     */
    public WhoseTurnIsIt(String[] args)
    {
        GUIApplicationPolicy.setApplicationLogName("wtii.log"); //$NON-NLS-1$
        // On Mac the application directory name begins with a dot and no company directory is
        // used; on other systems it sits under a company directory name.
        if (OSInfo.getOS() == OSInfo.OS.MAC) {
            GUIApplicationPolicy.setApplicationDirName(".WhoseTurnIsIt"); //$NON-NLS-1$
            GUIApplicationPolicy.setCompanyDirName(null);
        } else {
            GUIApplicationPolicy.setApplicationDirName("WhoseTurnIsIt"); //$NON-NLS-1$
            GUIApplicationPolicy.setCompanyDirName("ExampleVendor"); //$NON-NLS-1$
        }

        // The version text combines the version and build message strings and goes into the log's
        // session info.
        String currentVersion = Messages.getFormattedString("WhoseTurnIsIt.AppVersion", //$NON-NLS-1$
            Messages.getString("WhoseTurnIsIt.Version"), //$NON-NLS-1$
            Messages.getString("WhoseTurnIsIt.Version.Build") //$NON-NLS-1$
        );

        // Read the SWT jar's architecture - 32 vs. 64 - from the SWT-Arch
        // entry of our jar's manifest. When not run from a jar, you'll only
        // get unknown.
        theSWTArch = "unknown"; //$NON-NLS-1$
        // The class's own resource URL starts with "jar" only when loaded from a jar, e.g.
        // jar:file:/apps/wtii.jar!/com/alrolix/whoseturnisit/WhoseTurnIsIt.class; cutting just
        // after the last "!" gives jar:file:/apps/wtii.jar!, to which the manifest path is
        // appended.
        String classFileName = WhoseTurnIsIt.class.getSimpleName() + ".class"; //$NON-NLS-1$
        String classUrl = WhoseTurnIsIt.class.getResource(classFileName).toString();
        if (classUrl.startsWith("jar")) { //$NON-NLS-1$
            String jarUrl = classUrl.substring(0, classUrl.lastIndexOf("!") + 1); //$NON-NLS-1$
            String manifestUrl = jarUrl + "/META-INF/MANIFEST.MF"; //$NON-NLS-1$
            // try-with-resources closes the manifest stream even when parsing fails; a failure
            // leaves theSWTArch as set before.
            try (InputStream manifestStream = new URL(manifestUrl).openStream()) {
                Manifest manifest = new Manifest(manifestStream);
                Attributes mainAttribs = manifest.getMainAttributes();
                theSWTArch = mainAttribs.getValue("SWT-Arch"); //$NON-NLS-1$
            } catch (MalformedURLException e1) {
                // Just ignore
                e1.printStackTrace();
            } catch (IOException e1) {
                // Just ignore
                e1.printStackTrace();
            }
        }

        String[] extraLogInfo = { "SWT-Arch: " + theSWTArch }; //$NON-NLS-1$
        // The log is installed here, before any widget exists, so the catch blocks in main can
        // write to GUIApplicationPolicy.getLog().
        GUIApplicationLog log = new GUIApplicationLog(ApplicationLog.createDefaultSessionInfo(currentVersion, extraLogInfo, args));
        GUIApplicationPolicy.setLog(log);
        
        myAppProperties = new WhoseTurnIsItPreferences();
        // Called before the first property read below, so the following get*Property calls see the
        // stored preferences.
        myAppProperties.getProperties();

        // Read here once, and read again only after the preference dialog closes with OK.
        theDetailLoggingOn = myAppProperties.getBooleanProperty("PREF_DETAIL_LOGGING_ON", false);
        
        myTrayImages = new Image[] {
            ImageLoader.loadImage(ImageLoader.IMAGE_TRAY_NONE),
            ImageLoader.loadImage(ImageLoader.IMAGE_TRAY_GOOD),
            ImageLoader.loadImage(ImageLoader.IMAGE_TRAY_WARNING),
            ImageLoader.loadImage(ImageLoader.IMAGE_TRAY_LATE)
        };
    }

    /**
     * createShell queues the first refresh with asyncExec, so it runs inside the event loop after
     * initalizeManagers has built the managers that onRefresh reads.
     */
    public static void main(String[] args)
    {
        try {
            WhoseTurnIsIt app = new WhoseTurnIsIt(args);
            Display display = Display.getDefault();

            app.createShell();
            app.initalizeManagers();
            
            // Without a system tray the window is shown at once, because there is no icon to open
            // it; with a tray the app starts hidden.
            Tray tray = display.getSystemTray();
            if (tray == null) {
                app.showWindow();
            } else {
                app.createTrayIcon(tray);
            }
            // On Mac the window is shown at startup even when a tray icon exists.
            if (OSInfo.getOS() == OSInfo.OS.MAC) {
                app.showWindow();
            }

            // Standard SWT loop: dispatch pending events, sleep when none, until the shell is
            // disposed by a real close.
            while (!app.myShell.isDisposed()) {
                if (!display.readAndDispatch())
                    display.sleep();
            }
            display.dispose();

            // Only save preferences as successful exit
            app.commitPreferenceChanges();

            return;
        } catch (UnsatisfiedLinkError e) {
            GUIApplicationPolicy.getLog().log(e);
            e.printStackTrace();
            String info = ""; //$NON-NLS-1$
            if (theSWTArch.contains("64")) { //$NON-NLS-1$
                info = "\n\n" + Messages.getString("WhoseTurnIsIt.Error.Install32bitVersion"); //$NON-NLS-1$ //$NON-NLS-2$
            } else if (theSWTArch.contains("32")) { //$NON-NLS-1$
                info = "\n\n" + Messages.getString("WhoseTurnIsIt.Error.Install64bitVersin"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            JOptionPane.showMessageDialog(null, Messages.getString("WhoseTurnIsIt.Error.LoadingUI") + e.getLocalizedMessage() + info, //$NON-NLS-1$
                Messages.getString("WhoseTurnIsIt.Error.Title"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
        } catch (Throwable all) {
            GUIApplicationPolicy.getLog().log(all);
            all.printStackTrace();
            JOptionPane.showMessageDialog(null, 
                Messages.getString("WhoseTurnIsIt.Error.Unknown") + all.getLocalizedMessage(), //$NON-NLS-1$
                Messages.getString("WhoseTurnIsIt.Error.Title"), //$NON-NLS-1$
                JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Static so callers can check the logging level without a reference to the application object.
     */
    public static boolean isDetailLoggingOn() {
        return theDetailLoggingOn;
    }

    /**
     * The first call must use open, which lays out and shows the shell; later calls re-show a
     * shell hidden by hideWindow and bring it to the front.
     */
    public void showWindow()
    {
        if (!myHasBeenOpened) {
            myShell.open();
            myHasBeenOpened = true;
        } else {
            myShell.setVisible(true);
            myShell.setActive();
        }
    }

    /**
     * A request to hide before the first open is ignored, so the first open still takes place
     * later.
     */
    public void hideWindow()
    {
        if (myHasBeenOpened) {
            myShell.setVisible(false);
        }
    }
    
    /**
     * Reports false for a disposed shell and for one that was never opened, so the tray toggle
     * opens the window in both cases.
     */
    public boolean isShowing()
    {
        if (myShell.isDisposed())
            return false;
        if (myHasBeenOpened)
            return myShell.isVisible();
        return false;
    }

    /**
     * Builds the program manager from the stored install list and the file manager from managed
     * games, archive and notes directories; it runs at startup and again after the preference
     * dialog closes with OK.
     */
    private void initalizeManagers()
    {
        myInstalledProgramManager = new InstalledProgramManager(myAppProperties.getStringProperty("PREF_GAME_INSTALLS"));
        myGameFileManager = new GameFileManager(
            myInstalledProgramManager, 
            myAppProperties.getStringProperty("PREF_MANAGED_GAMES"), 
            myAppProperties.getStringProperty("PREF_GAME_ARCHIVE_DIR"), 
            myAppProperties.getStringProperty("PREF_NOTES_STORAGE_DIR")
        );
        
        // Display any parsing errors now. (Wait until the next UI update to avoid
        // overlapping dialogs.)
        String parseMessages = myInstalledProgramManager.getParserMessages();
        String fileParseMessages = myGameFileManager.getParseMessages();
        // The two parser message texts are joined so one dialog reports both managers' problems.
        parseMessages += fileParseMessages;
        
        if ((parseMessages != null) && parseMessages.length() > 0) {
            final String buf = parseMessages;
            // Queued through delayDisplayOneMessageDialog, so the warning appears only once the
            // event loop runs and is dropped if another queued dialog is already waiting.
            delayDisplayOneMessageDialog(new Runnable() {

                public void run()
                {
                    MessageDialog.openWarning(
                        myShell, 
                        myShell.getText(),
                        Messages.getString("WhoseTurnIsIt.Message.ProblemRestoringState") + "\r\n"  //$NON-NLS-1$ //$NON-NLS-2$ 
                        + "\r\n" + buf //$NON-NLS-1$
                    );
                }
            });
        }
    }
    
    /**
     * Wires the tray icon: Show and Hide follow the window, a single selection toggles it, a
     * default selection refreshes and shows it, and MenuDetect pops up the tray menu.
     */
    private void createTrayIcon(Tray tray)
    {
        if (tray == null)
            throw new IllegalArgumentException("Must be called with a system tray object"); //$NON-NLS-1$

        myTrayItem = new TrayItem(tray, SWT.NONE);
        myTrayItem.addListener(SWT.Show, new Listener() {

            public void handleEvent(Event event)
            {
                showWindow();
            }
        });
        myTrayItem.addListener(SWT.Hide, new Listener() {

            public void handleEvent(Event event)
            {
                hideWindow();
            }
        });

        // A selection after the shell has been disposed is ignored, since no window is left to
        // toggle.
        myTrayItem.addListener(SWT.Selection, new Listener() {

            public void handleEvent(Event event)
            {
                if (myShell.isDisposed())
                    return;
                if (isShowing()) {
                    hideWindow();
                } else {
                    showWindow();
                }
            }
        });
        // The default selection first refreshes synchronously and then shows the window, so the
        // lists are current when it appears.
        myTrayItem.addListener(SWT.DefaultSelection, new Listener() {

            public void handleEvent(Event event)
            {
                onRefresh();
                showWindow();
            }
        });

        // The pop-up menu is parented to the shell because a tray item cannot own a menu;
        // createTrayMennu fills it once here.
        myTrayMenu = new Menu(myShell, SWT.POP_UP);
        createTrayMennu(myTrayMenu);

        myTrayItem.addListener(SWT.MenuDetect, new Listener() {

            public void handleEvent(Event event)
            {
                myTrayMenu.setVisible(true);
            }
        });

        // Sets the first image and tooltip; the lists are still empty then, so this shows the NONE
        // level until the first refresh.
        updateTrayIcon();
    }
    
    /**
     * Shows the worst level among the games in the your-turn list only; opponents' games do not
     * affect the icon. Example with threshold 24: ages 5 h and 30 h give GOOD then WARNING, so the
     * warning icon shows; an empty list leaves NONE.
     */
    private void updateTrayIcon()
    {
        if (myTrayItem == null)
            return;

        int offsetIndex = TRAY_INFO_NONE;
        Object treeInput = myTurnsListViewer.getInput();
        if (treeInput != null) {
            int turn_hours = myAppProperties.getIntProperty("PREF_TURN_THRESHOLD_HOURS", 24);
            // The input is the Vector set by createTurnLists or onRefresh, so the AbstractList
            // cast holds.
            Iterator iterator = ((AbstractList) treeInput).iterator();
            while (iterator.hasNext()) {
                PBEMGame game = (PBEMGame) iterator.next();
                Turn turn = game.getLastTurn();
                int newOffset = findTrayInfoIndexForTurn(turn_hours, turn);
                if (newOffset > offsetIndex)
                    offsetIndex = newOffset;

                // LATE is the highest level, so the remaining games cannot change the result.
                if (offsetIndex == TRAY_INFO_LATE)
                    break;
            }
        }
        myTrayItem.setImage(myTrayImages[offsetIndex]);
        myTrayItem.setToolTipText(Messages.getFormattedString("WhoseTurnIsIt.Tray.Tooltip", //$NON-NLS-1$
            sTrayIconTips[offsetIndex]));
    }

    /**
     * Ages are whole hours from integer division of milliseconds. With turn_hours 24: 23 h 59 m
     * gives 23, so GOOD; 24 h to 47 h gives WARNING; 48 h or more gives LATE. File.lastModified
     * returns 0 for a missing file, which yields a huge age and LATE.
     */
    private int findTrayInfoIndexForTurn(int turn_hours, Turn turn)
    {
        int offsetIndex = TRAY_INFO_NONE;
        long modifiedDate = turn.getTurnFile().lastModified();
        long modHours = (System.currentTimeMillis() - modifiedDate) / (60 * 60 * 1000);
        if (modHours < turn_hours) {
            offsetIndex = TRAY_INFO_GOOD;
        } else if (modHours < 2 * turn_hours) {
            offsetIndex = TRAY_INFO_WARNING;
        } else {
            offsetIndex = TRAY_INFO_LATE;
        }
        return offsetIndex;
    }

    /**
     * Save errors are only logged and printed, so a failed save leaves the program running with
     * unsaved changes.
     */
    private void commitPreferenceChanges()
    {
        try {
            if (myAppProperties != null) {
                myAppProperties.save();
            }
        } catch (IOException e) {
            GUIApplicationPolicy.getLog().log(e);
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds both lists: with no installed programs it offers the preference dialog and leaves
     * the lists unchanged; otherwise it analyses turns, drops conflicting duplicates, adds new
     * games from opponents' shared directories, resets the viewers and restores the previous
     * selection by name.
     */
    private void onRefresh()
    {
        GUIApplicationPolicy.getLog().log("Refresing Lists");
        AbstractList installedPrograms = getInstalledProgramManager().getInstalledPrograms();
        // The question is queued rather than shown at once, so a timer-driven refresh does not
        // stack a new dialog while one is already pending.
        if (installedPrograms == null || installedPrograms.isEmpty()) {
            delayDisplayOneMessageDialog(new Runnable() {

                public void run()
                {
                    boolean willDo = MessageDialog.openQuestion(
                        myShell, 
                        myShell.getText(), 
                        Messages.getString("WhoseTurnIsIt.Error.NoGameInstallsDefined")); //$NON-NLS-1$
                    if (willDo) {
                        onDisplayPreferenceDialog();
                    }
                }
            });
            return;
        }
        GameFileManager fileManager = getGameFileManager();
        // The first analysis pass only tells the file manager which files to move; the second pass
        // below then sees the files in their new places.
        if (fileManager.hasGamesToManage()) {
            Vector<PBEMGame> yourTurns = new Vector<PBEMGame>();
            Vector<PBEMGame> theirTurns = new Vector<PBEMGame>();
            performTurnAnalysis(installedPrograms, yourTurns, theirTurns);
            fileManager.moveTurnFiles(yourTurns, theirTurns);
        }
        Vector<PBEMGame> yourTurns = new Vector<PBEMGame>();
        Vector<PBEMGame> theirTurns = new Vector<PBEMGame>();
        String parseErrMessages = performTurnAnalysis(installedPrograms, yourTurns, theirTurns);
        // Duplicates are removed before new games are added, so addAnyNewGames checks names
        // against the already-cleaned lists.
        removeDuplicateUnmanagedGames(yourTurns, theirTurns);
        addAnyNewGames(yourTurns, theirTurns);
        if (parseErrMessages.length() > 0) {
            delayDisplayOneMessageDialog(new Runnable() {

                public void run()
                {
                    MessageDialog.openWarning(
                        myShell, 
                        myShell.getText(), 
                        parseErrMessages
                    );
                }
            });
        }
        // The selected name is captured before setInput replaces the rows; the new PBEMGame
        // objects differ from the old ones, so the selection is restored by name.
        String selectGameName = getCurrentlySelectedGame();
        System.out.println(yourTurns);
        System.out.println(theirTurns);
        myTurnsListViewer.setInput(yourTurns);
        myOppTurnsListViewer.setInput(theirTurns);
        // Columns are packed after the new input so widths fit the new text.
        packColumns(myTurnsListViewer.getTable());
        packColumns(myOppTurnsListViewer.getTable());

        if (selectGameName != null) {
            restoreSelectedGame(yourTurns, theirTurns, selectGameName);
        }
        
        // Updated last, after the your-turn viewer holds the new list that updateTrayIcon reads.
        updateTrayIcon();
    }

    /**
     * For each name in the opponent list, scans the first directory of the stored pair and appends
     * every game found there whose name is not in either list as a your-turn game. Names added
     * here are not put into allKnownGames.
     */
    private void addAnyNewGames(AbstractList<PBEMGame> yourTurns, AbstractList<PBEMGame> theirTurns)
    {
        String[] openList = myAppProperties.getOpponentList();
        if (openList == null || openList.length == 0)
            return;
        
        // Create a hashset of all the games we already know about that way we
        // can efficiently check for new games.
        HashSet<String> allKnownGames = new HashSet<String>();
        // All names from both lists go into one set, so each lookup below is a hash check rather
        // than a scan of both lists.
        Iterator<PBEMGame> gamesListIter = yourTurns.iterator();
        while (gamesListIter.hasNext()) {
            PBEMGame tempGame = gamesListIter.next();
            allKnownGames.add(tempGame.getName());
        }
        gamesListIter = theirTurns.iterator();
        while (gamesListIter.hasNext()) {
            PBEMGame tempGame = gamesListIter.next();
            allKnownGames.add(tempGame.getName());
        }
        
        for (int i = 0; i < openList.length; i++) {
            String name = openList[i];
            Pair<String, String> lastDirs = myAppProperties.getLastSharedDirs(name);
            // Opponents without stored directories, or whose directory no longer exists or is not
            // a directory, are skipped.
            if (lastDirs == null)
                continue;
            
            File dir = new File(lastDirs.left);
            if (dir == null || !dir.exists() || !dir.isDirectory())
                continue;

            TreeMap<String, Vector<Turn>> gameFilesMap = new TreeMap<String, Vector<Turn>>();
            // Fills a map from game name to that game's turns found in the directory.
            TurnAnalyzer.findGameTurnFiles(dir, gameFilesMap, true, null);
            Iterator<Map.Entry<String, Vector<Turn>>> mapIter = gameFilesMap.entrySet().iterator();
            while (mapIter.hasNext()) {
                Map.Entry<String, Vector<Turn>> entry = mapIter.next();
                if (allKnownGames.contains(entry.getKey()))
                    continue;
                
                // Turns are sorted by turn number before the game is built, so the game gets them
                // in turn order.
                Collections.sort(entry.getValue(), new Turn.TurnNumberComparator());
                PBEMGame newGame = new PBEMGame(dir, entry.getKey(), entry.getValue(), true);
                yourTurns.add(newGame);
            }
        }
    }

    /**
     * Cleans both lists with the same rule.
     */
    private void removeDuplicateUnmanagedGames(AbstractList<PBEMGame> yourTurns, AbstractList<PBEMGame> theirTurns)
    {
        removeDuplicateUnmanagedGames(yourTurns);
        removeDuplicateUnmanagedGames(theirTurns);
    }

    /**
     * Drops a listed game when a managed game has the same name but its program is a different
     * object. Example: managed game "Alpha" uses program A; analysis also found "Alpha" under
     * program B, so B's entry is removed and A's stays. Matches are collected first and removed
     * afterwards, because removing during iteration would throw ConcurrentModificationException.
     */
    private void removeDuplicateUnmanagedGames(AbstractList<PBEMGame> list)
    {
        Vector<PBEMGame> removeList = new Vector<PBEMGame>();
        Iterator<PBEMGame> iter = list.iterator();
        while (iter.hasNext()) {
            PBEMGame pbemGame = iter.next();
            FileManagedGame manGame = myGameFileManager.findGameByName(pbemGame.getName());
            if (manGame == null)
                continue;
            if (manGame.getProgram() != pbemGame.playedWith())
                removeList.add(pbemGame);
        }
        iter = removeList.iterator();
        while (iter.hasNext()) {
            PBEMGame pbemGame = iter.next();
            list.remove(pbemGame);
        }
    }

    /**
     * Searches the opponents' list first, then the user's; the first game with the same name wins
     * and decides which viewer gets the selection.
     */
    private void restoreSelectedGame(AbstractList<PBEMGame> yourTurns, AbstractList<PBEMGame> theirTurns, String gameName)
    {
        PBEMGame selectedGame = null;
        TableViewer selectionList = null;
        Iterator<PBEMGame> iterator = theirTurns.iterator();
        while (iterator.hasNext()) {
            PBEMGame pbemGame = iterator.next();
            if (pbemGame.getName().equals(gameName)) {
                selectedGame = pbemGame;
                selectionList = myOppTurnsListViewer;
                break;
            }
        }

        if (selectedGame == null) {
            iterator = yourTurns.iterator();
            while (iterator.hasNext()) {
                PBEMGame pbemGame = iterator.next();
                if (pbemGame.getName().equals(gameName)) {
                    selectedGame = pbemGame;
                    selectionList = myTurnsListViewer;
                    break;
                }
            }
        }
        
        // The previously selected game may no longer be listed.
        if (selectedGame == null)
            return;

        // Selection is queued with asyncExec so it runs after the viewers have handled their new
        // input.
        myShell.getDisplay().asyncExec(new SetListSelection(selectionList, selectedGame));
    }

    /**
     * Reads the your-turn viewer first and falls back to the opponents' viewer;
     * TurnListSelectionListener clears the other viewer on each selection, so at most one normally
     * holds a game.
     */
    private String getCurrentlySelectedGame()
    {
        String currentlySelectedGame = null;
        ISelection selection = myTurnsListViewer.getSelection();
        if (selection == null || selection.isEmpty())
            selection = myOppTurnsListViewer.getSelection();
        if (selection != null && !selection.isEmpty() && selection instanceof IStructuredSelection) {
            IStructuredSelection sel = (IStructuredSelection) selection;
            Object firstObj = sel.getFirstElement();
            if (firstObj instanceof PBEMGame) {
                PBEMGame game = (PBEMGame) firstObj;
                currentlySelectedGame = game.getName();
            }
        }
        return currentlySelectedGame;
    }

    /**
     * At most one dialog is queued at a time: a request made while one is pending is dropped, not
     * deferred. The flag is cleared only after the runnable returns, and message dialogs block
     * until closed, so requests made while a dialog is open are dropped too.
     */
    private void delayDisplayOneMessageDialog(final Runnable runnable)
    {
        if (myHaveDisplayDialogRequest)
            return;
        myHaveDisplayDialogRequest = true;
        myShell.getDisplay().asyncExec(new Runnable() {

            public void run()
            {
                runnable.run();
                myHaveDisplayDialogRequest = false;
            }
        });
    }

    /**
     * Fills the two lists with each program's your-turn and opponents'-turn games; a program whose
     * analysis throws is logged and named in the returned text while the others go on. An empty
     * result means every program was analysed.
     */
    private String performTurnAnalysis(AbstractList<InstalledProgram> installedPrograms, AbstractList<PBEMGame> yourTurns,
        AbstractList<PBEMGame> theirTurns)
    {
        StringBuilder errorMessage = new StringBuilder();
        Iterator<InstalledProgram> iterator = installedPrograms.iterator();
        while (iterator.hasNext()) {
            InstalledProgram program = iterator.next();
            try {
                TurnAnalyzer analyzer = new TurnAnalyzer(program, GUIApplicationPolicy.getLog());

                yourTurns.addAll(analyzer.getYourTurnGames());

                theirTurns.addAll(analyzer.getOpponentsTurnGames());
            } catch (Exception e) {
                GUIApplicationPolicy.getLog().log(e);
                errorMessage.append(Messages.getFormattedString("WhoseTurnIsIt.Message.TurnAnalsysProblem", //$NON-NLS-1$
                    program.getName()));
                errorMessage.append("\r\n"); //$NON-NLS-1$
            }
        }
        return errorMessage.toString();
    }

    /**
     * Packs each column to its content, fixes the program-icon column at 20 pixels when it is a
     * separate column, then gives the game-name column whatever width is left. Example: table 500
     * wide with border 1 gives 498; packed widths 120, 80, 20, 50 sum to 270; game name becomes
     * 120 + 498 - 270 - 2 = 346.
     */
    private void packColumns(Table table)
    {
        int width = 0;
        for (int i = 0; i < table.getColumnCount(); i++) {
            if ((PBEMGameLabelProvider.COLUMN_INDEX_PROGRAM_ICON != PBEMGameLabelProvider.COLUMN_INDEX_PROGRAM_NAME
                && i == PBEMGameLabelProvider.COLUMN_INDEX_PROGRAM_ICON)) {
                table.getColumn(i).setWidth(20);
            } else {
                table.getColumn(i).pack();
            }
            width += table.getColumn(i).getWidth();
        }

        int parentWidth = table.getSize().x - table.getBorderWidth() * 2;
        int packWidth = table.getColumn(PBEMGameLabelProvider.COLUMN_INDEX_GAME_NAME).getWidth() + parentWidth - width - 2;
        table.getColumn(PBEMGameLabelProvider.COLUMN_INDEX_GAME_NAME).setWidth(packWidth);
    }

    /**
     * Stops auto refresh while the dialog is open; on OK it rebuilds the managers, logging flag,
     * notes manager and label providers, refreshes and saves. scheduleAutoRefresh runs after any
     * outcome and picks up a changed period.
     */
    private void onDisplayPreferenceDialog()
    {
        if (myTimer != null) {
            myTimer.cancel();
            myTimer = null;
        }
        try {
            PreferenceDialog dialog = new PreferenceDialog(myAppProperties, myShell);
            if (dialog.open() == Window.OK) {
                // The old program manager is disposed before initalizeManagers replaces it.
                myInstalledProgramManager.dispose();
                // Reload everything in case there's a different set of managed games
                // or a change in installed programs.
                initalizeManagers();
                theDetailLoggingOn = myAppProperties.getBooleanProperty("PREF_DETAIL_LOGGING_ON", false);

                // Notes are saved through the old manager before it is replaced, so edits go to
                // the old notes directory.
                if (myGameNotesManager != null) {
                    myGameNotesManager.saveGameNotes();
                }
                
                // The old listener is removed first so edits are not handled by two managers.
                myGameNotesText.removeModifyListener(myGameNotesManager);
                // Reload the notes in case the notes directory changed.
                myGameNotesManager = new GameNotesManager(
                    myGameNotesText, 
                    myAppProperties.getStringProperty("PREF_NOTES_STORAGE_DIR"));
                myGameNotesText.addModifyListener(myGameNotesManager);

                // Redo the label providers in case there was an aging change.
                myTurnsListViewer.setLabelProvider(generateTurnLabelProvider());
                // Each viewer gets its own new provider, since the turn threshold is read only
                // when a provider is built.
                myOppTurnsListViewer.setLabelProvider(generateTurnLabelProvider());

                // Refresh the lists with the new settings.
                onRefresh();

                commitPreferenceChanges();
            }
        } catch (Throwable t) {
            GUIApplicationPolicy.getLog().log(t);
        }
        scheduleAutoRefresh();
    }

    private InstalledProgramManager getInstalledProgramManager()
    {
        return myInstalledProgramManager;
    }
    
    public GameFileManager getGameFileManager()
    {
        return myGameFileManager;
    }

    /**
     * Builds the main window: default size (which the preferences may override), title, close
     * handling, icons, menu, and a vertical sash with the turn lists above the notes; then it
     * queues the first refresh and starts the timer.
     */
    private void createShell()
    {
        GridLayout layout = new GridLayout();
        layout.horizontalSpacing = 8;
        layout.marginWidth = 8;
        layout.marginHeight = 8;
        layout.verticalSpacing = 8;

        myShell = new Shell();
        myShell.setSize(new Point(550, 450));
        myAppProperties.setupShellFromPreferneces(myShell);
        myShell.setText(Messages.getString("WhoseTurnIsIt.AppName")); //$NON-NLS-1$
        // Closing only hides the window, leaving the app in the tray. The exception is when
        // ExitListener has set myShouldExit, on Mac, where closing always ends the app, and where
        // there is no tray icon to show the window again. Before the shell is disposed, the timer
        // is stopped, the sash weights are stored and the notes are saved.
        myShell.addShellListener(new ShellAdapter() {

            @Override
            public void shellClosed(ShellEvent e)
            {
                if (myShouldExit || OSInfo.getOS() == OSInfo.OS.MAC || myTrayItem == null) {
                    if (myTimer != null) {
                        myTimer.cancel();
                        myTimer = null;
                    }
                    updateApplicationSettings();
                    myGameNotesManager.saveGameNotes();
                    super.shellClosed(e);
                } else {
                    e.doit = false;
                    hideWindow();
                }
            }
        });
        // Icons in three sizes let the platform choose one for the title bar, task bar and
        // switcher.
        Image[] images = new Image[] {
            ImageLoader.loadImage(ImageLoader.IMAGE_APP_SMALL),
            ImageLoader.loadImage(ImageLoader.IMAGE_APP_MEDIUM),
            ImageLoader.loadImage(ImageLoader.IMAGE_APP_LARGE)
        };
        myShell.setImages(images);
        // The menu is built before the layout is set; it is not part of the grid.
        createMainMenu();
        myShell.setLayout(layout);

        SashForm sf = createSashForm(myShell);
        sf.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        createTurnLists(sf);
        createNotesComposite(sf);

        // Weights come from preferences and are written back by updateApplicationSettings when the
        // shell closes.
        int[] weights = getLoadSashWeightPreferences();
        sf.setWeights(weights);

        // Queued, so it runs once the event loop starts and after main has called
        // initalizeManagers.
        asyncPerformRefresh();
        scheduleAutoRefresh();
        // Resize events come in bursts; only one pack is queued until it runs, because myRunner
        // stays non-null until then.
        myShell.addControlListener(new ControlAdapter() {

            private Runnable myRunner;

            @Override
            public void controlResized(ControlEvent e)
            {
                if (myRunner == null) {
                    myRunner = new Runnable() {

                        public void run()
                        {
                            packColumns(myTurnsListViewer.getTable());
                            packColumns(myOppTurnsListViewer.getTable());
                            myRunner = null;
                        }
                    };
                    myShell.getDisplay().asyncExec(myRunner);
                }
            }
        });
    }

    /**
     * Callable from any thread, including the timer's, since asyncExec hands the refresh to the UI
     * thread.
     */
    private void asyncPerformRefresh()
    {
        myShell.getDisplay().asyncExec(new Runnable() {

            public void run()
            {
                onRefresh();
            }
        });
    }

    /**
     * Stored in mySashForm so updateApplicationSettings can read the weights at close.
     */
    private SashForm createSashForm(Composite parent)
    {
        mySashForm = new SashForm(parent, SWT.NONE);
        mySashForm.setOrientation(SWT.VERTICAL);
        return mySashForm;
    }

    /**
     * OSUtil may attach About, Preferences and Exit to the platform menu; the display's menu bar
     * is reused when the platform provides one, otherwise the shell gets its own bar.
     */
    private Menu createMainMenu()
    {
        myHookedIntoOSMenu = OSUtil.hookAppMenus(myShell.getDisplay(), new AboutListener(), new PreferenceListener(), new ExitListener());

        Menu mainMenu = myShell.getDisplay().getMenuBar();
        if (mainMenu == null) {
            mainMenu = new Menu(myShell, SWT.BAR);
            myShell.setMenuBar(mainMenu);
        }

        MenuItem turnMenuItem = new MenuItem(mainMenu, SWT.CASCADE);
        turnMenuItem.setText(Messages.getString("WhoseTurnIsIt.Menu.Turn")); //$NON-NLS-1$
        Menu turnMenu = new Menu(myShell, SWT.DROP_DOWN);
        turnMenuItem.setMenu(turnMenu);
        createTurnMenu(turnMenu);

        // A Help menu with About is added only when About is not already in the platform menu.
        if (!myHookedIntoOSMenu) {
            MenuItem helpMenuItem = new MenuItem(mainMenu, SWT.CASCADE);
            helpMenuItem.setText(Messages.getString("WhoseTurnIsIt.Menu.Help")); //$NON-NLS-1$
            Menu helpMenu = new Menu(myShell, SWT.DROP_DOWN);
            helpMenuItem.setMenu(helpMenu);
            createHelpMenu(helpMenu);
        }

        return mainMenu;
    }

    private void createHelpMenu(Menu helpMenu)
    {
        MenuItem aboutItem = new MenuItem(helpMenu, SWT.PUSH);
        aboutItem.addSelectionListener(new AboutListener());
        aboutItem.setText(Messages.getString("WhoseTurnIsIt.Menu.About")); //$NON-NLS-1$
    }

    /**
     * The file-management submenu is built with no viewer, so it carries every item and acts
     * without a table selection.
     */
    private void createTurnMenu(Menu turnMenu)
    {
        MenuItem refreshItem = new MenuItem(turnMenu, SWT.PUSH);
        refreshItem.addSelectionListener(new RefreshListener());
        refreshItem.setText(Messages.getString("WhoseTurnIsIt.Menu.Refresh")); //$NON-NLS-1$

        MenuItem menuItem = new MenuItem(turnMenu, SWT.CASCADE);
        menuItem.setText(Messages.getString("WhoseTurnIsIt.Menu.FileManagment")); //$NON-NLS-1$
        Menu fileManagementMenu = new Menu(myShell, SWT.DROP_DOWN);
        menuItem.setMenu(fileManagementMenu);
        createFileManagementMenu(fileManagementMenu, null, false);

        // Preferences and Exit appear here only when the platform menu does not already hold them.
        if (!myHookedIntoOSMenu) {

            new MenuItem(turnMenu, SWT.SEPARATOR);

            MenuItem prefItem = new MenuItem(turnMenu, SWT.PUSH);
            prefItem.addSelectionListener(new PreferenceListener());
            prefItem.setText(Messages.getString("WhoseTurnIsIt.Menu.Preferences")); //$NON-NLS-1$

            new MenuItem(turnMenu, SWT.SEPARATOR);

            MenuItem exitItem = new MenuItem(turnMenu, SWT.PUSH);
            exitItem.addSelectionListener(new ExitListener());
            exitItem.setText(Messages.getString("WhoseTurnIsIt.Menu.Exit")); //$NON-NLS-1$
        }
    }

    /**
     * With no viewer (main menu) both Send and Receive are added; in a table's context menu the
     * your-turn table gets Receive only and the opponents' table Send only. Archive and Manage are
     * always added. Each item carries an Integer ID that ContextMenuEvenListener switches on.
     */
    private void createFileManagementMenu(Menu turnMenu, TableViewer list, boolean isMyTurn)
    {
        if (list == null || (list != null && !isMyTurn)) {
            MenuItem sendItem = new MenuItem(turnMenu, SWT.PUSH);
            sendItem.addSelectionListener(new SendFirstTurnListener(list));
            sendItem.setText(Messages.getString("WhoseTurnIsIt.Menu.SendFirstTurn")); //$NON-NLS-1$
            sendItem.setData(TurnContextMenuIDs.ID_SEND_FIRST_TURN);
        }

        if (list == null || (list != null && isMyTurn)) {
            MenuItem recvItem = new MenuItem(turnMenu, SWT.PUSH);
            recvItem.addSelectionListener(new ReceiveFirstTurnListener(list));
            recvItem.setText(Messages.getString("WhoseTurnIsIt.Menu.ReceiveFirstTurn")); //$NON-NLS-1$
            recvItem.setData(TurnContextMenuIDs.ID_RECEIVE_FIRST_TURN);
        }

        MenuItem manageItem = new MenuItem(turnMenu, SWT.PUSH);
        manageItem.addSelectionListener(new ArchiveGameListener(list));
        manageItem.setText(Messages.getString("WhoseTurnIsIt.MenuItem.ArchiveGame"));
        manageItem.setData(TurnContextMenuIDs.ID_ARCHIVE_TURN);

        // Only the main-menu version gets a separator, so every item of a context menu carries an
        // ID.
        if (list == null) {
            new MenuItem(turnMenu, SWT.SEPARATOR);
        }

        manageItem = new MenuItem(turnMenu, SWT.PUSH);
        manageItem.addSelectionListener(new FileManagementListener());
        manageItem.setText(Messages.getString("WhoseTurnIsIt.Menu.Manage")); //$NON-NLS-1$
        manageItem.setData(TurnContextMenuIDs.ID_MANAGE_TURNS);

        // A context menu is attached to its table, and its listener enables the items when the
        // menu opens.
        if (list != null) {
            list.getTable().setMenu(turnMenu);
            turnMenu.addMenuListener(new ContextMenuEvenListener(list, isMyTurn));
        }
    }

    /**
     * Refresh is the default item; Send and Receive get no viewer, so their wizards start without
     * a selected game.
     */
    private void createTrayMennu(Menu trayMenu)
    {
        MenuItem refreshItem = new MenuItem(trayMenu, SWT.PUSH);
        refreshItem.addSelectionListener(new RefreshListener());
        refreshItem.setText(Messages.getString("WhoseTurnIsIt.Menu.Refresh")); //$NON-NLS-1$
        trayMenu.setDefaultItem(refreshItem);

        new MenuItem(trayMenu, SWT.SEPARATOR);
        MenuItem sendItem = new MenuItem(trayMenu, SWT.PUSH);
        sendItem.addSelectionListener(new SendFirstTurnListener(null));
        sendItem.setText(Messages.getString("WhoseTurnIsIt.Menu.SendFirstTurn")); //$NON-NLS-1$

        MenuItem recvItem = new MenuItem(trayMenu, SWT.PUSH);
        recvItem.addSelectionListener(new ReceiveFirstTurnListener(null));
        recvItem.setText(Messages.getString("WhoseTurnIsIt.Menu.ReceiveFirstTurn")); //$NON-NLS-1$

        new MenuItem(trayMenu, SWT.SEPARATOR);

        MenuItem exitItem = new MenuItem(trayMenu, SWT.PUSH);
        exitItem.addSelectionListener(new ExitListener());
        exitItem.setText(Messages.getString("WhoseTurnIsIt.Menu.Exit")); //$NON-NLS-1$
    }

    /**
     * The notes text fills the lower sash pane; its manager listens for edits and starts with the
     * notes cleared, since no game is selected yet.
     */
    private Composite createNotesComposite(Composite parent)
    {
        GridLayout gridLayout = new GridLayout();
        gridLayout.marginWidth = 0;
        gridLayout.verticalSpacing = 4;
        gridLayout.horizontalSpacing = 8;
        gridLayout.marginHeight = 0;
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(gridLayout);

        Label label = new Label(composite, SWT.NONE);
        label.setText(Messages.getString("WhoseTurnIsIt.Label.Notes")); //$NON-NLS-1$

        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        myGameNotesText = new Text(composite, SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
        myGameNotesText.setLayoutData(gd);
        myGameNotesManager = new GameNotesManager(
            myGameNotesText, 
            myAppProperties.getStringProperty("PREF_NOTES_STORAGE_DIR"));
        myGameNotesText.addModifyListener(myGameNotesManager);
        myGameNotesManager.clearNotes();

        return composite;
    }

    /**
     * A two-column grid of equal widths: header labels, then the two tables side by side, then an
     * info strip spanning both with game text, launch button, date, size and shared location. Both
     * tables get the same columns: game, program, an untitled icon column and age, with age sorted
     * downwards at first.
     */
    private Composite createTurnLists(Composite parent)
    {
        GridLayout gridLayout = new GridLayout(2, true);
        gridLayout.marginWidth = 0;
        gridLayout.verticalSpacing = 4;
        gridLayout.horizontalSpacing = 8;
        gridLayout.marginHeight = 0;
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(gridLayout);

        Label label = new Label(composite, SWT.NONE);
        label.setText(Messages.getString("WhoseTurnIsIt.Label.YourTurns")); //$NON-NLS-1$
        label = new Label(composite, SWT.NONE);
        label.setText(Messages.getString("WhoseTurnIsIt.Label.OpponentsTurns")); //$NON-NLS-1$

        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Single selection, so getFirstElement is the only selected game.
        myTurnsList = new MultiSortTable(composite, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL);

        MultiSortTableColumn column;

        column = new MultiSortTableColumn(myTurnsList, SWT.LEFT);
        column.setText(Messages.getString("WhoseTurnIsIt.Col.Game")); //$NON-NLS-1$
        column.setData(PBEMGameLabelProvider.COLUMN_INDEX_GAME_NAME);

        column = new MultiSortTableColumn(myTurnsList, SWT.RIGHT);
        column.setText(Messages.getString("WhoseTurnIsIt.Col.Program")); //$NON-NLS-1$
        column.setData(PBEMGameLabelProvider.COLUMN_INDEX_PROGRAM_NAME);

        // Program icon column
        new MultiSortTableColumn(myTurnsList, SWT.RIGHT | SWT.MULTI);

        column = new MultiSortTableColumn(myTurnsList, SWT.RIGHT);
        column.setText(Messages.getString("WhoseTurnIsIt.Col.Age")); //$NON-NLS-1$
        column.setData(PBEMGameLabelProvider.COLUMN_INDEX_AGE);
        column.setSort(SWT.DOWN);

        myTurnsList.setLayoutData(gd);
        myTurnsList.setHeaderVisible(true);

        myTurnsListViewer = new TableViewer(myTurnsList);
        myTurnsListViewer.setLabelProvider(generateTurnLabelProvider());
        myTurnsListViewer.setContentProvider(new PBEMGameContentProvider(myTurnsListViewer));
        // The lists start empty, not without input, until the first refresh fills them.
        myTurnsListViewer.setInput(new Vector<PBEMGame>());
        // Double-clicking a row launches that game's program without going through the launch
        // button.
        myTurnsListViewer.addDoubleClickListener(new TurnListDoubleClickListener());

        myTurnsList.addSortListener(new TurnTableSortListener(myTurnsListViewer));
        // The age column is shown as the active sort column.
        myTurnsList.setSortDisplay(new MultiSortTableColumn[] { column });
        Menu turnListMenu = new Menu(myShell, SWT.POP_UP);
        // Each table gets its own context menu, built for the your-turn table here.
        createFileManagementMenu(turnListMenu, myTurnsListViewer, true);

        gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        myOppTurnsList = new MultiSortTable(composite, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL);

        column = new MultiSortTableColumn(myOppTurnsList, SWT.LEFT);
        column.setText(Messages.getString("WhoseTurnIsIt.Col.Game")); //$NON-NLS-1$
        column.setData(PBEMGameLabelProvider.COLUMN_INDEX_GAME_NAME);

        column = new MultiSortTableColumn(myOppTurnsList, SWT.RIGHT);
        column.setText(Messages.getString("WhoseTurnIsIt.Col.Program")); //$NON-NLS-1$
        column.setData(PBEMGameLabelProvider.COLUMN_INDEX_PROGRAM_NAME);

        // Program icon column
        new MultiSortTableColumn(myOppTurnsList, SWT.RIGHT | SWT.MULTI);

        column = new MultiSortTableColumn(myOppTurnsList, SWT.RIGHT);
        column.setText(Messages.getString("WhoseTurnIsIt.Col.Age")); //$NON-NLS-1$
        column.setData(PBEMGameLabelProvider.COLUMN_INDEX_AGE);
        column.setSort(SWT.DOWN);

        myOppTurnsList.setLayoutData(gd);
        myOppTurnsList.setHeaderVisible(true);

        myOppTurnsListViewer = new TableViewer(myOppTurnsList);
        myOppTurnsListViewer.setLabelProvider(generateTurnLabelProvider());
        myOppTurnsListViewer.setContentProvider(new PBEMGameContentProvider(myOppTurnsListViewer));
        myOppTurnsListViewer.setInput(new Vector<PBEMGame>());
        myOppTurnsListViewer.addDoubleClickListener(new TurnListDoubleClickListener());

        myOppTurnsList.addSortListener(new TurnTableSortListener(myOppTurnsListViewer));
        myOppTurnsList.setSortDisplay(new MultiSortTableColumn[] { column });

        turnListMenu = new Menu(myShell, SWT.POP_UP);
        createFileManagementMenu(turnListMenu, myOppTurnsListViewer, false);

        // One listener is shared by both viewers, so it can clear the other table when one is
        // selected.
        TurnListSelectionListener turnSelListener = new TurnListSelectionListener();
        myTurnsListViewer.addSelectionChangedListener(turnSelListener);
        myOppTurnsListViewer.addSelectionChangedListener(turnSelListener);

        Composite gameLaunchComposite = new Composite(composite, SWT.NONE);
        gridLayout = new GridLayout(2, true);
        gridLayout.marginWidth = 0;
        gridLayout.verticalSpacing = 4;
        gridLayout.horizontalSpacing = 8;
        gridLayout.marginHeight = 0;
        
        gameLaunchComposite.setLayout(gridLayout);
        gd = new GridData(SWT.FILL, SWT.TOP, true, false);
        gd.horizontalSpan = 2;
        gameLaunchComposite.setLayoutData(gd);

        label = new Label(gameLaunchComposite, SWT.NONE);
        label.setText(Messages.getString("WhoseTurnIsIt.Label.GameInfo")); //$NON-NLS-1$
        gd = new GridData(SWT.FILL, SWT.TOP, true, false);
        gd.horizontalSpan = 2;
        label.setLayoutData(gd);

        Composite innerLaunch = new Composite(gameLaunchComposite, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = layout.marginWidth = 0;
        layout.verticalSpacing = layout.horizontalSpacing = 4;
        innerLaunch.setLayout(layout);
        gd = new GridData(SWT.FILL, SWT.TOP, true, false);
        gd.horizontalSpan = 2;
        innerLaunch.setLayoutData(gd);

        myGameInfoText = new Text(innerLaunch, SWT.BORDER | SWT.READ_ONLY);
        gd = new GridData(SWT.FILL, SWT.TOP, true, false);
        myGameInfoText.setLayoutData(gd);

        myGameLaunchButton = new Button(innerLaunch, SWT.PUSH);
        gd = new GridData(SWT.BEGINNING, SWT.TOP, false, false);
        gd.widthHint = 75;
        myGameLaunchButton.setLayoutData(gd);
        myGameLaunchButton.setText(Messages.getString("WhoseTurnIsIt.Button.Launch")); //$NON-NLS-1$
        myGameLauncher = new LaunchSelectedGameProgram();
        myGameLaunchButton.addSelectionListener(myGameLauncher);
        // Disabled until a game is selected; TurnListSelectionListener turns it on.
        myGameLaunchButton.setEnabled(false);

        Composite dateComp = new Composite(gameLaunchComposite, SWT.NONE);
        layout = new GridLayout(2, false);
        layout.marginHeight = layout.marginWidth = 0;
        layout.verticalSpacing = layout.horizontalSpacing = 4;
        dateComp.setLayout(layout);
        dateComp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        label = new Label(dateComp, SWT.NONE);
        label.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));
        label.setText(Messages.getString("WhoseTurnIsIt.Label.Date")); //$NON-NLS-1$

        myGameDateInfoText = new Text(dateComp, SWT.BORDER | SWT.READ_ONLY);
        gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        myGameDateInfoText.setLayoutData(gd);

        Composite sizeComp = new Composite(gameLaunchComposite, SWT.NONE);
        layout = new GridLayout(2, false);
        layout.marginHeight = layout.marginWidth = 0;
        layout.verticalSpacing = layout.horizontalSpacing = 4;
        sizeComp.setLayout(layout);
        sizeComp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        label = new Label(sizeComp, SWT.NONE);
        label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        label.setText(Messages.getString("WhoseTurnIsIt.Label.Size")); //$NON-NLS-1$

        myGameSizeInfoText = new Text(sizeComp, SWT.BORDER | SWT.READ_ONLY);
        gd = new GridData(SWT.FILL, SWT.TOP, true, false);
        myGameSizeInfoText.setLayoutData(gd);

        // Read-only and disabled: it shows where a game's files come from or go to.
        myShareInstallLocationText = new Text(gameLaunchComposite, SWT.READ_ONLY);
        myShareInstallLocationText.setEnabled(false);
        gd = new GridData(SWT.FILL, SWT.TOP, true, false);
        gd.horizontalSpan = 2;
        myShareInstallLocationText.setLayoutData(gd);

        label = new Label(gameLaunchComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
        gd = new GridData(SWT.FILL, SWT.TOP, true, false);
        gd.horizontalSpan = 2;
        label.setLayoutData(gd);

        return composite;
    }

    /**
     * The turn threshold is passed when the provider is built, which is why a threshold change
     * needs new providers.
     */
    private PBEMGameLabelProvider generateTurnLabelProvider()
    {
        int turn_hours = myAppProperties.getIntProperty("PREF_TURN_THRESHOLD_HOURS", 24);
        return new PBEMGameLabelProvider(this, turn_hours);
    }

    /**
     * Copies the current sash weights into the preferences; main saves them after the loop ends.
     */
    private void updateApplicationSettings()
    {
        if (mySashForm != null && !mySashForm.isDisposed()) {
            int[] weights = mySashForm.getWeights();
            setLoadSashWeightPreferences(weights);
        }
    }

    /**
     * Defaults are 70 for the lists and 30 for the notes, used until weights have been stored.
     */
    private int[] getLoadSashWeightPreferences()
    {
        int listWeight = myAppProperties.getIntProperty("PREF_SASH_LIST_WEIGHT", 70);
        int notesWeight = myAppProperties.getIntProperty("PREF_SASH_NOTES_WEIGHT", 30);
        return new int[] { listWeight, notesWeight };
    }
    
    /**
     * Expects two weights, lists first and notes second, matching the order in which the panes
     * were created.
     */
    private void setLoadSashWeightPreferences(int[] weights)
    {
        myAppProperties.setIntProperty("PREF_SASH_LIST_WEIGHT", weights[0]);
        myAppProperties.setIntProperty("PREF_SASH_NOTES_WEIGHT", weights[1]);
    }

    /**
     * Replaces any running timer, then, if auto refresh is on, schedules a refresh every N
     * minutes, the first one after one full period. Example: the default 5 gives 5 * 60 * 1000 =
     * 300000 ms. Timer.schedule rejects a period that is not positive, so the stored period must
     * be at least one minute.
     */
    private void scheduleAutoRefresh()
    {
        if (myTimer != null) {
            myTimer.cancel();
            myTimer = null;
        }
        boolean autoRefrehOn = myAppProperties.getBooleanProperty("PREF_AUTO_REFRESH_ENABLED", true);
        if (!autoRefrehOn)
            return;

        // new Timer() starts a non-daemon thread, which is why shellClosed cancels the timer
        // before the shell is disposed.
        myTimer = new Timer();
        int repeatMin = myAppProperties.getIntProperty("PREF_AUTO_REFRESH_PERIDO", 5);
        int repeatMs = repeatMin * 60 * 1000;
        GUIApplicationPolicy.getLog().log("Schedule auto refresh for " + repeatMs + "ms"); //$NON-NLS-1$ //$NON-NLS-2$
        myTimer.schedule(new TimerTask() {

            @Override
            public void run()
            {
                // The task runs on the timer's thread, so it only hands the refresh to the
                // display.
                asyncPerformRefresh();
            }
        }, repeatMs, repeatMs);
    }

    /**
     * Builds the command as the program's exe followed by the last turn file's name only (no
     * path), starting in the program's start-in directory. On Mac it becomes "open <exe> --args
     * <name>". Example elsewhere: ["C:\Games\G\g.exe", "Alpha_012.trn"]. The process is not waited
     * on; start failures are only logged.
     */
    private void launchGameProgram(PBEMGame game)
    {
        if (game == null)
            return;
        InstalledProgram prog = game.playedWith();
        if (prog == null)
            return;
        try {
            Vector<String> commandAndArgs = new Vector<String>();
            if (OSInfo.getOS() == OSInfo.OS.MAC) {
                commandAndArgs.add("open");
            }
            commandAndArgs.add(prog.getSelectedExeFile().getAbsolutePath());
            if (game.getLastTurn() != null && game.getLastTurn().getTurnFile() != null) {
                if (OSInfo.getOS() == OSInfo.OS.MAC) {
                    commandAndArgs.add("--args");
                }
                commandAndArgs.add(game.getLastTurn().getTurnFile().getName());
            }
            Runtime.getRuntime().exec(commandAndArgs.toArray(new String[commandAndArgs.size()]), null, prog.getStartInDir());
        } catch (IOException e) {
            GUIApplicationPolicy.getLog().log(e);
            e.printStackTrace();
        }
    }

    /**
     * Returns the first selected game, or null when the viewer is null (tray and main menus) or
     * nothing is selected.
     */
    private PBEMGame getSelectedGameFor(TableViewer viewer)
    {
        PBEMGame game = null;
        if (viewer != null) {
            ISelection selection = viewer.getSelection();
            if (!selection.isEmpty() && selection instanceof IStructuredSelection) {
                IStructuredSelection sel = (IStructuredSelection) selection;
                Object firstObj = sel.getFirstElement();
                if (firstObj instanceof PBEMGame) {
                    game = (PBEMGame) firstObj;
                }
            }
        }
        return game;
    }

    //
    // Listeners.
    //
    private final class ExitListener extends SelectionAdapter implements Listener
    {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
            myShouldExit = true;
            myShell.close();
        }

        public void handleEvent(Event event)
        {
            // The platform route passes no selection event; widgetSelected does not read it.
            widgetSelected(null);
        }
    }

    /**
     * Opens the preference dialog from the shell menu or the platform menu.
     */
    private final class PreferenceListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
            onDisplayPreferenceDialog();
        }
    }

    private final class RefreshListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
            onRefresh();
        }
    }

    /**
     * Shows the About box with version, build and the log file name, which stays empty if the log
     * is not a GUIApplicationLog.
     */
    private final class AboutListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
            String logFileName = ""; //$NON-NLS-1$
            ILogger log = GUIApplicationPolicy.getLog();
            if (log instanceof GUIApplicationLog) {
                logFileName = ((GUIApplicationLog) log).getLogFileName();
            }
            String aboutLabel = Messages.getString("WhoseTurnIsIt.AboutLabel"); //$NON-NLS-1$
            String about = Messages.getFormattedString("WhoseTurnIsIt.AboutMessage", //$NON-NLS-1$ 
                Messages.getString("WhoseTurnIsIt.Version"), // $NON-NLS-1$
                Messages.getString("WhoseTurnIsIt.Version.Build"), //$NON-NLS-1$
                logFileName
                );
            SimpleAboutBox.openAbout(myShell, ImageLoader.loadImage(ImageLoader.IMAGE_APP_LARGE), aboutLabel, about);
        }
    };

    /**
     * Keeps a single selection across both tables and fills the info strip, notes and launcher for
     * the selected game, or clears them all when nothing is selected.
     */
    private final class TurnListSelectionListener implements ISelectionChangedListener
    {
        private boolean myIsUpdatingSelection;

        public void selectionChanged(SelectionChangedEvent event)
        {
            // Clearing the other viewer fires this listener again; the flag makes that nested call
            // return at once.
            if (myIsUpdatingSelection)
                return;
            myIsUpdatingSelection = true;
            Object source = event.getSource();
            if (source == myTurnsListViewer) {
                myOppTurnsListViewer.setSelection(null);
            } else if (source == myOppTurnsListViewer) {
                myTurnsListViewer.setSelection(null);
            }

            PBEMGame game = null;
            ISelection selection = event.getSelection();
            if (!selection.isEmpty() && selection instanceof IStructuredSelection) {
                IStructuredSelection sel = (IStructuredSelection) selection;
                Object firstObj = sel.getFirstElement();
                if (firstObj instanceof PBEMGame) {
                    game = (PBEMGame) firstObj;
                }
            }
            if (game == null) {
                myGameInfoText.setText(""); //$NON-NLS-1$
                myGameDateInfoText.setText(""); //$NON-NLS-1$
                myGameSizeInfoText.setText(""); //$NON-NLS-1$
                myShareInstallLocationText.setText(""); //$NON-NLS-1$
                myGameNotesManager.clearNotes();
                myGameLaunchButton.setEnabled(false);
            } else {
                // Texts depend on whose turn it is and whether the game is managed: your turn
                // shows the managed incoming directory or, for a new game, the file's folder; the
                // opponent's turn shows the managed outgoing directory or the program to share
                // with.
                String infoText = null;
                String sharedDirText = null;
                FileManagedGame managedGame = myGameFileManager.findGameByName(game);
                File lastTurnFile = game.getLastTurn().getTurnFile();
                if (game.isYourTurn()) {
                    infoText = Messages.getFormattedString("WhoseTurnIsIt.Prompt.PlayTurn", FileHelper.getFileName(lastTurnFile));
                    if (managedGame != null) {
                        sharedDirText = Messages.getFormattedString("WhoseTurnIsIt.Info.CopiedFrom", managedGame.getSharedIncommingDirectory().getAbsolutePath());
                    } else {
                        sharedDirText = Messages.getFormattedString("WhoseTurnIsIt.Info.NewGameAvailableIn", lastTurnFile.getParent());
                    }
                } else {
                    infoText = Messages.getFormattedString("WhoseTurnIsIt.Prompt.SentTurn", lastTurnFile.getName());
                    if (managedGame != null) {
                        sharedDirText = Messages.getFormattedString("WhoseTurnIsIt.Info.CopiedTo", managedGame.getSharedOutgoingDirectory().getAbsolutePath());
                    } else {
                        sharedDirText = Messages.getFormattedString("WhoseTurnIsIt.Info.NewGameToShare", game.playedWith().getName());
                    }
                }
                myGameInfoText.setText(infoText);
                myShareInstallLocationText.setText(sharedDirText);
                Date lastModified = new Date(lastTurnFile.lastModified());
                myGameDateInfoText.setText(myAppProperties.getDateFormat().format(lastModified));
                // FileUtils rounds down to whole units, e.g. 1500000 bytes shows as "1 MB".
                myGameSizeInfoText.setText(FileUtils.byteCountToDisplaySize(lastTurnFile.length()));
                // Notes are loaded by game name, so games in both tables with the same name share
                // notes.
                myGameNotesManager.loadGameNotes(game.getName());

                myGameLauncher.setProgram(game);
                myGameLaunchButton.setEnabled(true);
            }
            myIsUpdatingSelection = false;
        }
    }

    /**
     * Launches the double-clicked game; an empty selection passes null, which launchGameProgram
     * ignores.
     */
    private final class TurnListDoubleClickListener implements IDoubleClickListener
    {
        public void doubleClick(DoubleClickEvent event)
        {
            PBEMGame game = null;
            ISelection selection = event.getSelection();
            if (!selection.isEmpty() && selection instanceof IStructuredSelection) {
                IStructuredSelection sel = (IStructuredSelection) selection;
                Object firstObj = sel.getFirstElement();
                if (firstObj instanceof PBEMGame) {
                    game = (PBEMGame) firstObj;
                }
            }
            launchGameProgram(game);
        }
    }

    /**
     * Holds the game from the last selection; setProgram is called by TurnListSelectionListener.
     */
    private final class LaunchSelectedGameProgram extends SelectionAdapter
    {
        private PBEMGame myGame;

        public void setProgram(PBEMGame prog)
        {
            myGame = prog;
        }

        @Override
        public void widgetSelected(SelectionEvent e)
        {
            launchGameProgram(myGame);
        }
    }

    /**
     * Opens the file-management dialog with all games from both tables as its model; on OK the
     * manager's state is stored as a token and saved.
     */
    private final class FileManagementListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
            super.widgetSelected(e);
            Vector modelObject = new Vector();
            Object input = myTurnsListViewer.getInput();
            if (input instanceof AbstractList) {
                modelObject.addAll((AbstractList) input);
            }
            input = myOppTurnsListViewer.getInput();
            if (input instanceof AbstractList) {
                modelObject.addAll((AbstractList) input);
            }

            GameFileManagerDialog dlg = new GameFileManagerDialog(myShell, getGameFileManager(), modelObject);
            if (dlg.open() == Window.OK) {
                String managedGames = GameFileManager.createManagedGamesToken(getGameFileManager());
                myAppProperties.setStringProperty("PREF_MANAGED_GAMES", managedGames);
                commitPreferenceChanges();
            }
        }
    }

    /**
     * Opens the archive wizard preset to the selected game when it is managed, otherwise with both
     * tables' games to choose from; on OK it runs the archive with a cancelable progress dialog
     * and then restarts auto refresh.
     */
    private final class ArchiveGameListener extends SelectionAdapter
    {
        private TableViewer myTableViewer;

        public ArchiveGameListener(TableViewer tableViewer)
        {
            myTableViewer = tableViewer;
        }

        @Override
        public void widgetSelected(SelectionEvent e)
        {
            super.widgetSelected(e);
            PBEMGame selectedGame = getSelectedGameFor(myTableViewer);
            ArchiveGameWizard wizard = null;
            if (selectedGame != null && myGameFileManager.isGameManaged(selectedGame)) {
                wizard = new ArchiveGameWizard(selectedGame, myGameFileManager, myAppProperties);
            } else {
                AbstractList input = (AbstractList) myOppTurnsListViewer.getInput();
                AbstractList input2 = (AbstractList) myTurnsListViewer.getInput();
                wizard = new ArchiveGameWizard(input, input2, myGameFileManager, myAppProperties);
            }

            if (new WizardDialog(myShell, wizard).open() == WizardDialog.OK) {
                // Auto refresh stops while the worker runs, so no refresh reads the file manager or
                // moves the game's files meanwhile. It is scheduled again afterwards.
                if (myTimer != null) {
                    myTimer.cancel();
                    myTimer = null;
                }
                try {
                    // fork true runs the worker off the UI thread, and cancelable true lets the
                    // user stop it, which reaches the catch below as InterruptedException.
                    new ProgressMonitorDialog(myShell).run(true, true, new UpdateWithProgressWorker(wizard.getGameToArchive(), wizard.getArchiveFile()));
                } catch (final InvocationTargetException ite) {
                    GUIApplicationPolicy.getLog().log(ite);
                    ite.printStackTrace();
                    // The error dialog shows the message of the exception the worker wrapped.
                    delayDisplayOneMessageDialog(new Runnable() {
                        public void run()
                        {
                            MessageDialog.openError(myShell, myShell.getText(), ite.getTargetException().getLocalizedMessage());
                        } 
                    });
                } catch (final InterruptedException e1) {
                    final String gameName = wizard.getGameToArchive().getGameName();
                    delayDisplayOneMessageDialog(new Runnable() {
                        public void run()
                        {
                            MessageDialog.openInformation(myShell, myShell.getText(), 
                                Messages.getString("WhoseTurnIsIt.ArchiveCanceledMessage") + e1.getLocalizedMessage() + gameName);
                        }
                    });
                }
                scheduleAutoRefresh();
            }
        }
        
        /**
         * Archives the game, then deletes its remaining turn files from the program's incoming and
         * outgoing email directories and the shared directories, removes it from the manager and
         * saves the new token.
         */
        private final class UpdateWithProgressWorker implements IRunnableWithProgress
        {
            private FileManagedGame myGameToArchive;
            private File myArchiveFile;

            public UpdateWithProgressWorker(FileManagedGame game, File archiveFile)
            {
                myGameToArchive = game;
                myArchiveFile = archiveFile;
            }
            
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
            {
                try {
                    boolean success = myGameFileManager.archiveGame(myGameToArchive, myArchiveFile, monitor);
                    if (success) {
                        TreeMap<String, Vector<Turn>> oldFilesMap = new TreeMap<String, Vector<Turn>>();
                        InstalledProgram program = myGameToArchive.getProgram();
                        // Every scan fills the same map keyed by game name, so the game's turns
                        // from all directories end up in one list.
                        TurnAnalyzer.findGameTurnFiles(program.getIncomingEmailDir(), oldFilesMap, true, null);
                        TurnAnalyzer.findGameTurnFiles(myGameToArchive.getProgram().getOutgoingEmailDir(), oldFilesMap, false, null);
                        File lastTurnDir = myGameToArchive.getSharedIncommingDirectory();
                        TurnAnalyzer.findGameTurnFiles(lastTurnDir, oldFilesMap, false, null);
                        File sharedOutgoingDir = myGameToArchive.getSharedOutgoingDirectory();
                        // The shared outgoing directory is scanned only when it differs from the
                        // incoming one, so the same files are not listed twice.
                        if (!sharedOutgoingDir.equals(lastTurnDir)) {
                            TurnAnalyzer.findGameTurnFiles(sharedOutgoingDir, oldFilesMap, false, null);
                        }
                        
                        // A game with no turn files left in these directories has none to delete.
                        Vector<Turn> gameTurns = oldFilesMap.getOrDefault(myGameToArchive.getGameName(), new Vector<Turn>());
                        for (Iterator<Turn> iterator = gameTurns.iterator(); iterator.hasNext();) {
                            Turn turn = iterator.next();
                            // The result of delete is ignored; a file that cannot be deleted stays
                            // in place.
                            turn.getTurnFile().delete();
                        }

                        myGameFileManager.remove(myGameToArchive);
                        // This thread is not the UI thread, so the refresh goes through asyncExec.
                        asyncPerformRefresh();

                        String managedGames = GameFileManager.createManagedGamesToken(myGameFileManager);
                        myAppProperties.setStringProperty("PREF_MANAGED_GAMES", managedGames);
                        commitPreferenceChanges();
                    }
                }catch (InterruptedException e) {
                    // Rethrown unwrapped so the progress dialog's caller sees a cancel and not an
                    // error.
                    throw e;
                } catch (Exception ite) {
                    // Any other failure is wrapped so the caller's InvocationTargetException
                    // handler reports it.
                    throw new InvocationTargetException(ite);
                }
            }
        }
    }

    /**
     * Opens the send-first-turn wizard for the selected game or, with no selection, offers the
     * opponents' list; on OK it adds the new managed game, queues a refresh and saves the token.
     */
    private final class SendFirstTurnListener extends SelectionAdapter
    {
        private TableViewer myTableViewer;

        public SendFirstTurnListener(TableViewer tableViewer)
        {
            myTableViewer = tableViewer;
        }

        @Override
        public void widgetSelected(SelectionEvent e)
        {
            super.widgetSelected(e);
            PBEMGame selectedGame = getSelectedGameFor(myTableViewer);
            SendFirstFileWizard wizard = null;
            if (selectedGame != null) {
                wizard = new SendFirstFileWizard(selectedGame, myGameFileManager, myAppProperties);
            } else {
                AbstractList input = (AbstractList) myOppTurnsListViewer.getInput();
                wizard = new SendFirstFileWizard(input, myGameFileManager, myAppProperties);
            }

            if (new WizardDialog(myShell, wizard).open() == WizardDialog.OK) {
                myGameFileManager.add(wizard.getNewMangedGame());
                asyncPerformRefresh();

                String managedGames = GameFileManager.createManagedGamesToken(myGameFileManager);
                myAppProperties.setStringProperty("PREF_MANAGED_GAMES", managedGames);
                commitPreferenceChanges();
            }
        }
    }

    /**
     * The wizard is preset to the selected game only when that game is not managed yet; otherwise
     * it starts without a game. On OK it adds the new managed game, queues a refresh and saves the
     * token.
     */
    private final class ReceiveFirstTurnListener extends SelectionAdapter
    {
        private TableViewer myTableViewer;

        public ReceiveFirstTurnListener(TableViewer tableViewer)
        {
            myTableViewer = tableViewer;
        }

        @Override
        public void widgetSelected(SelectionEvent e)
        {
            super.widgetSelected(e);
            PBEMGame selectedGame = getSelectedGameFor(myTableViewer);
            ReceiveFirstFileWizard wizard = null;
            if (selectedGame == null || getGameFileManager().isGameManaged(selectedGame)) {
                wizard = new ReceiveFirstFileWizard(myInstalledProgramManager, myGameFileManager, myAppProperties);
            } else {
                wizard = new ReceiveFirstFileWizard(selectedGame, myInstalledProgramManager, myGameFileManager, myAppProperties);
            }

            if (new WizardDialog(myShell, wizard).open() == WizardDialog.OK) {
                myGameFileManager.add(wizard.getNewMangedGame());
                asyncPerformRefresh();

                String managedGames = GameFileManager.createManagedGamesToken(myGameFileManager);
                myAppProperties.setStringProperty("PREF_MANAGED_GAMES", managedGames);
                commitPreferenceChanges();
            }
        }
    }

    /**
     * Enables context items for the current selection each time the menu opens. Example in the
     * your-turn table with an unmanaged game selected: Receive enabled, Archive disabled, Manage
     * untouched; with a managed game Receive is disabled and Archive enabled.
     */
    private final class ContextMenuEvenListener implements MenuListener 
    {
        private boolean myYourTurnsList;
        private TableViewer myTableViewer;

        public ContextMenuEvenListener(TableViewer tableViewer, boolean isMyTurn)
        {
            myTableViewer = tableViewer;
            myYourTurnsList = isMyTurn;
        }

        public void menuShown(MenuEvent e)
        {
            Object eventSrc = e.getSource();
            // Only menu sources are handled, since the items are read from the menu.
            if (!(eventSrc instanceof Menu)) {
                return;
            }
            PBEMGame selectedGame = getSelectedGameFor(myTableViewer);
            boolean hasSelection = selectedGame != null;
            // Computed even when nothing is selected; every switch case that depends on it also
            // requires hasSelection.
            boolean isManagedGame = getGameFileManager().isGameManaged(selectedGame);
            boolean hasSendMenu = !isManagedGame && !myYourTurnsList;
            boolean hasReceiveMenu = !isManagedGame && myYourTurnsList;

            MenuItem[] menuItems = ((Menu) eventSrc).getItems();
            System.out.println(menuItems);
            for (int i = 0; i < menuItems.length; i++) {
                MenuItem menuItem = menuItems[i];
                // Each item of a context menu was given an Integer ID in createFileManagementMenu,
                // so the cast and unboxing find a value.
                switch ((Integer) menuItem.getData()) {
                case TurnContextMenuIDs.ID_SEND_FIRST_TURN:
                    menuItem.setEnabled(hasSelection && hasSendMenu);
                    break;
                case TurnContextMenuIDs.ID_RECEIVE_FIRST_TURN:
                    menuItem.setEnabled(hasSelection && hasReceiveMenu);
                    break;
                case TurnContextMenuIDs.ID_ARCHIVE_TURN:
                    menuItem.setEnabled(hasSelection && isManagedGame);
                    break;
                case TurnContextMenuIDs.ID_MANAGE_TURNS:
                    // Always an opton to manage turns
                    break;
                }
            }
        }

        public void menuHidden(MenuEvent e)
        {
            // Nothing to do
            
        }
    }
    
    /**
     * Queued by restoreSelectedGame; reveal true scrolls the table so the selected game is
     * visible.
     */
    private final class SetListSelection implements Runnable
    {
        private TableViewer mySelectInTable;
        private PBEMGame mySelectGame;

        public SetListSelection(TableViewer listToSelectIn, PBEMGame gameToSelect)
        {
            mySelectInTable = listToSelectIn;
            mySelectGame = gameToSelect;
        }

        public void run()
        {
            StructuredSelection sSel = new StructuredSelection(mySelectGame);
            mySelectInTable.setSelection(sSel, true);
        }
    }

    /**
     * Tags stored as item data on file-management menu items; the values only need to differ.
     */
    private static class TurnContextMenuIDs 
    {
        public final static int ID_SEND_FIRST_TURN = 1;
        public final static int ID_RECEIVE_FIRST_TURN = 2;
        public static final int ID_ARCHIVE_TURN = 3;
        public final static int ID_MANAGE_TURNS = 4;
    }

    /**
     * Re-sorts by setting the same input again, which makes the viewer fetch and redraw all rows
     * from its content provider.
     */
    private final class TurnTableSortListener extends TableSortAdaptor
    {
        private TableViewer myTableViewer;

        public TurnTableSortListener(TableViewer tableViewer)
        {
            myTableViewer = tableViewer;
        }
        
        public void performSort(MultiSortTableColumn columns[])
        {
            // Refresh the whole table for now.
            Object input = myTableViewer.getInput();
            myTableViewer.setInput(input);
        }
    }
}
