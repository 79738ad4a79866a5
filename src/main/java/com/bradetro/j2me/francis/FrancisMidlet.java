/*
 * Drives the racing game's lifecycle and menu flow on a MIDP device. startApp creates the display,
 * canvas, localized strings and menu screen, then loads saved progress. Every command on the menu
 * screen is routed by menuScreen.menuId, to goBack for the back label and to onSelect otherwise,
 * and most show methods hand MenuScreen the id that the next command will be routed by. Settings,
 * high scores, best times and a paused challenge persist in one record of the FR_RMS_MAIN store,
 * with ghost replays in a second store addressed through recordIds. Starting a race frees the
 * previous round's data, probes free memory and queues playRound through display.callSerially.
 */
package com.bradetro.j2me.francis;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.GameCanvas;
import unnamed.MenuScreen;
import unnamed.ResourceFile;

/**
 * Serves as the command listener for the menu screen and as the Runnable that startRound queues
 * with display.callSerially, whose run loads and starts the round.
 */
public class FrancisMidlet extends MIDlet implements CommandListener, Runnable {

    /**
     * startApp sets up the application only while this is null; startRound rebuilds it, and failed
     * allocations in startRound and playRound drop it to free memory.
     */
    public GameCanvas gameCanvas;
    public MenuScreen menuScreen;
    public Display display;

    /**
     * Menu id recorded by showRoundStart and showNameEntry on entry; goBack for menus 6 and 9 and
     * onSelect for menu 6 read it to decide where to return, 1 meaning the main menu.
     */
    public int previousScreen;

    /**
     * Settings, written first by saveGame and read back in the same order by loadGame.
     */
    public static boolean soundOn = true;
    public static boolean vibrationOn = true;
    public static boolean holdThrottleOn = false;
    /**
     * 0 when menu 4 is opened as the score list from the main menu, 1 when it is opened as best
     * times from the game modes; goBack from menu 4 and the list titles depend on it.
     */
    public int slotMode;
    /**
     * Set by playRound once a race is set up, and cleared when a challenge ends, on leaving a
     * finish list or when the game is abandoned; with hasSavedRound it enables the main menu's
     * resume item, and with gameMode 1 it makes saveGame keep the challenge.
     */
    public boolean gameRunning;
    public byte gameMode; // 0 - single race, 1 - challenge, 2 - shadow race
    /**
     * Ghost replay record id per track in the F_R_SHAD store, -1 when none; showGameModes and
     * showBestTimes look only at the first four.
     */
    public int recordIds[] = {-1, -1, -1, -1, -1, -1};
    /**
     * Best total time per track in milliseconds; 5 * 60 * 1000 is 300000, shown by formatTime as
     * 05'00'000, so any finish under five minutes beats a default slot.
     */
    public int bestTimes[] = {5 * 60 * 1000, 5 * 60 * 1000, 5 * 60 * 1000, 5 * 60 * 1000, 5 * 60 * 1000, 5 * 60 * 1000};
    /**
     * Three-letter holder of each best time; showProgress overwrites the first four with the
     * player's initials on a new record.
     */
    public char bestNames[][] = {{'R', 'J', 'C'}, {'L', 'O', 'J'}, {'D', 'C', 'H'}, {'J', 'A', 'C'}, {'L', 'O', 'T'}, {'L', 'O', 'T'}};
    /**
     * Zero-based challenge round, also used as the track index of the race being played;
     * showRoundStart displays it plus one.
     */
    public byte roundIndex;
    public boolean initialsSet;
    /**
     * Challenge upgrade levels, one per item of showUpgradeChoice in the same order; reset to 1
     * when a challenge starts, and the chosen one is raised by one after each won round.
     */
    public byte counters[] = {1, 1, 1};
    /**
     * Committed upgrade levels used by single and shadow races; accepting menu 26 copies counters
     * here, and backing out of menu 26 copies them back to drop the round's upgrade.
     */
    public byte savedCounters[] = {1, 1, 1};
    /**
     * Total time of the last single-player result, formatted by showProgress and shown again by
     * showFinishScreen.
     */
    public String timeText;
    /**
     * Drift high scores in ascending order, so index 4 is the best; insertScore drops index 0 when
     * a new score enters.
     */
    public int highScores[] = {0, 0, 0, 0, 0};
    public String highScoreNames[] = {"...", "...", "...", "...", "..."};
    /**
     * Number of unlocked tracks, from 4 up to the 6 slots of bestTimes; the first challenge win
     * raises it to 5, and a new record with roundIndex 4 while it is 5 raises it to 6.
     */
    public byte stageCount = 4;
    /**
     * Player initials, zero chars until entered; showNameEntry places the cursor by whether the
     * third is set, and insertScore and showProgress copy them.
     */
    public char initials[] = new char[3];
    public boolean mirrored; // Level index 6 or above
    /**
     * Challenge tries left: set to 3 when a challenge starts and after each won round, lowered by
     * menu 10 after a loss, with 0 ending the challenge.
     */
    public byte remainingTries;
    /**
     * Cleared by any choice on the game modes page and by playRound once a new round is set up.
     */
    public boolean hasSavedRound; // Has saved game state
    public boolean started;
    public boolean twoPlayerMode;
    public static Image backgroundImage;
    /**
     * Selects the localization file in loadStrings, 2 giving /res/en.loc, and is passed on to
     * loadTrack.
     */
    private static int languageIndex = 2;
    public boolean newRecord; // New record set
    /**
     * Most recent ghost record read by loadShadow; it is released before each new read and when
     * the game is abandoned from menu 35.
     */
    public static byte[] cachedRecord = null;
    /**
     * Allocated only briefly in startRound to test that enough heap is free, then dropped.
     */
    public static byte scratchBuffer[];
    public boolean roundWon; // Round won
    /**
     * Raised when an allocation fails and the canvas is dropped; playRound clears it after a round
     * starts.
     */
    public static boolean lowMemory = false;
    /**
     * Asks the track list (menu 8) to move its selection up by one enabled entry at its next paint.
     */
    public static boolean scrollUpRequested;
    /**
     * Localized text indexed by string id, filled by loadStrings; getString returns an empty
     * string while this is null.
     */
    public static String[] strings;

    public static String[] mainMenuItems;
    public static String[] trackNames;
    public static String[] helpTopics;
    public static String[] helpPages;
    public static String[] helpTitles;
    public static String[] gameModeLabels;
    public static String[] trophyLabels;

    /**
     * The null check limits setup to the first call, since the platform may call startApp again
     * after a pause.
     */
    public final synchronized void startApp() {
        if (gameCanvas == null) {
            this.display = Display.getDisplay(this);
            this.gameCanvas = new GameCanvas(this);
            GameCanvas.setTickRate(100);
            // Strings load before initStringArrays, which builds the menu arrays and MenuScreen's
            // ok and back labels from getString.
            strings = loadStrings();
            initStringArrays();
            this.menuScreen = new MenuScreen(this, true);
            menuScreen.show(display);
            // loadGame returns false only on a record store failure, which shows the error page of
            // menu 27 instead of restarting the menu timer.
            if (!loadGame() && !started) {
                started = true;
                showError();
            } else {
                // Slots 4 and 5 go back to the 5-minute default on every launch, whatever loadGame
                // read into them.
                bestTimes[4] = 5 * 60 * 1000;
                bestTimes[5] = 5 * 60 * 1000;
                menuScreen.restartTimer();
            }
        }
    }

    public final void pauseApp() {
    }

    /**
     * Saves progress and settings before telling the platform the MIDlet is finished, whether or
     * not the exit is unconditional.
     */
    public final void destroyApp(boolean unconditional) {
        saveGame();
        notifyDestroyed();
    }

    /**
     * Routes commands: EXIT ends the application, and on the menu screen the back label goes to
     * goBack while any other command goes to onSelect, both branching on menuScreen.menuId.
     */
    public final void commandAction(Command cmd, Displayable screen) {
        if (cmd.getCommandType() == Command.EXIT) {
            destroyApp(false);
        }
        if (screen == menuScreen) {
            // The back command is recognized by comparing its label with MenuScreen.backLabel from
            // initStringArrays; exceptions thrown by onSelect are swallowed.
            if (cmd.getLabel().equals(MenuScreen.backLabel)) goBack();
            else try {
                onSelect();
            } catch (Exception e) {
            }
        }
        // Input is paused and resumed after every command handled here, including the exit path.
        if (menuScreen != null) {
            menuScreen.pauseInput();
            menuScreen.resumeInput();
        }
    }

    /**
     * Maps each menu id to the page its back command returns to; ids that are not listed ignore
     * back.
     */
    public final void goBack() {
        switch (menuScreen.menuId) {
            case 1:
                showQuitConfirm();
                break;
            case 2:
            case 3:
            case 5:
            case 35:
                showMainMenu();
                break;
            case 4:
                // Menu 4 is the best-times list when slotMode is 1, opened from the game modes,
                // and the recent scores otherwise.
                if (slotMode == 1) showGameModes();
                else showMainMenu();
                break;
            case 6:
                // Name entry returns to the main menu when it was opened there, else to the
                // options page.
                if (previousScreen == 1) showMainMenu();
                else showOptions();
                break;
            case 7:
                showNameEntry();
                break;
            case 8:
                showGameModes();
                break;
            case 9:
                // The round start page returns to the game modes, stays put when reached from menu
                // 23, and otherwise goes to the main menu.
                if (previousScreen == 2) showGameModes();
                else if (previousScreen == 23) break;
                else showMainMenu();
                break;
            case 17:
                showOptions();
                break;
            case 20:
            case 21:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
                showHelpTopics();
                break;
            case 23:
                showGameModes();
                break;
            case 26:
                // Declining the upgrade summary restores the committed levels, so the last round's
                // upgrade is dropped before saving.
                counters[0] = savedCounters[0];
                counters[1] = savedCounters[1];
                counters[2] = savedCounters[2];
                saveGame();
                showMainMenu();
                break;
            case 36:
                showMainMenu();
                break;
        }
    }

    /**
     * Acts on the highlighted item of the page given by menuScreen.menuId; most cases move on by
     * calling a show method or starting a race.
     */
    public final void onSelect() {
        switch (menuScreen.menuId) {
            case 1:
                menuScreen.commitSelection();
                // Items follow mainMenuItems: resume, new game, scores, options, help.
                switch (menuScreen.selectedIndex) {
                    case 0:
                        resumeGame();
                        break;
                    case 1:
                        // Initials are asked for first; with a running or saved game a warning
                        // page, menu 35, comes before the game modes.
                        if (!initialsSet) showNameEntry();
                        else if (gameRunning || hasSavedRound) showNewGameWarning();
                        else showGameModes();
                        break;
                    case 2:
                        slotMode = 0;
                        showRecentScores();
                        break;
                    case 3:
                        showOptions();
                        break;
                    case 4:
                        showHelpTopics();
                        break;
                }
                break;
            case 2:
                // Choosing any mode discards the saved challenge.
                hasSavedRound = false;
                if (menuScreen.selectedIndex == 0) {
                    twoPlayerMode = false;
                    showTrackList();
                } else if (menuScreen.selectedIndex == 1) {
                    twoPlayerMode = false;
                    // A new challenge starts at round 0 with 3 tries and every upgrade at level 1.
                    roundIndex = 0;
                    remainingTries = 3;
                    counters[0] = 1;
                    counters[1] = 1;
                    counters[2] = 1;
                    showRoundStart();
                } else if (menuScreen.selectedIndex == 2) {
                    twoPlayerMode = false;
                    // slotMode 1 makes menu 4 act as the best-times list for this entry.
                    slotMode = 1;
                    showBestTimes();
                } else if (menuScreen.selectedIndex == 3) {
                    twoPlayerMode = true;
                    // Two-player starts from player 0 and uses the same track list, which then
                    // lists four tracks.
                    if (gameCanvas != null) gameCanvas.playerIndex = 0;
                    showTrackList();
                }
                break;
            case 3:
                switch (menuScreen.selectedIndex) {
                    case 0: // Sound toggle
                        // Each toggle rewrites its own item text in place with the label for the
                        // new state.
                        soundOn = !soundOn;
                        menuScreen.items[0] = getString(soundOn ? 41 : 42);
                        menuScreen.repaintScreen();
                        break;
                    case 1: // Vibration toggle
                        vibrationOn = !vibrationOn;
                        menuScreen.items[1] = getString(vibrationOn ? 43 : 44);
                        if (vibrationOn) {
                            MenuScreen.vibrate(100, 100);
                        }
                        break;
                    case 2:
                        showNameEntry();
                        break;
                    case 3:
                        showClearRecordsConfirm();
                        break;
                    case 4: // Hold throttle toggle
                        holdThrottleOn = !holdThrottleOn;
                        menuScreen.items[4] = getString(holdThrottleOn ? 45 : 46);
                        break;
                }
                break;
            case 4:
                // A null leftText leads back to the recent scores; otherwise the selected row is
                // raced against its ghost through startLevel.
                if (menuScreen.leftText == null) {
                    showRecentScores();
                } else {
                    startLevel(menuScreen.selectedIndex);
                }
                break;
            case 5:
                showHelpTopic(menuScreen.selectedIndex);
                break;
            case 6:
                // Only entry from the main menu marks initialsSet and continues to the game modes;
                // from options it returns there.
                initials = menuScreen.inputChars;
                if (previousScreen == 1) {
                    initialsSet = true;
                    showGameModes();
                } else {
                    showOptions();
                }
                break;
            case 8:
                // Track indices of 6 or more are raced mirrored; mode 0 is a single race.
                mirrored = menuScreen.selectedIndex >= 6;
                startRound(menuScreen.selectedIndex, 0, mirrored);
                break;
            case 9:
                // Confirming the round start plays the current challenge round in mode 1,
                // unmirrored.
                startRound(roundIndex, 1, false);
                break;
            case 10:
                // A win advances the round, and roundIndex reaching 4 after four rounds wins the
                // challenge, else the upgrade choice follows; a loss uses up a try and retries
                // until none remain.
                if (roundWon) {
                    roundIndex++;
                    if (roundIndex == 4) {
                        gameRunning = false;
                        showChallengeWon();
                    } else showUpgradeChoice();
                } else {
                    remainingTries--;
                    if (remainingTries > 0) {
                        showRoundStart();
                    } else {
                        gameRunning = false;
                        showGameOver();
                    }
                }
                break;
            case 11:
                // A new record with roundIndex 4 while five tracks are unlocked unlocks the sixth
                // and shows trophy 1; otherwise raceMode 2 gets the shadow-race finish list, menu
                // 13.
                if (newRecord && stageCount == 5 && roundIndex == 4) {
                    stageCount++;
                    showTrophy(1);
                } else if (gameCanvas.raceMode == 2) {
                    showFinishScreen(newRecord, false);
                } else {
                    showFinishScreen(newRecord, true);
                }
                break;
            case 12:
                gameRunning = false;
                // Item 0 reruns the same track as a single race with the same mirroring, item 1
                // opens the track list, anything else the main menu.
                if (menuScreen.selectedIndex == 0) startRound(roundIndex, 0, mirrored);
                else if (menuScreen.selectedIndex == 1) showTrackList();
                else showMainMenu();
                break;
            case 13:
                gameRunning = false;
                // Item 0 races the same track against its ghost again, item 1 reopens the best
                // times.
                if (menuScreen.selectedIndex == 0) startLevel(roundIndex);
                else if (menuScreen.selectedIndex == 1) showBestTimes();
                else showMainMenu();
                break;
            case 14:
                // Raises the chosen counter. showUpgradeChoice disables any item already at its
                // limit, so this stays within the cap.
                counters[menuScreen.selectedIndex]++;
                showUpgrade(menuScreen.selectedIndex);
                break;
            case 15:
                // The first challenge win unlocks the fifth track and shows trophy 0; later wins
                // go straight to the upgrade summary.
                if (stageCount == 4) {
                    stageCount++;
                    showTrophy(0);
                } else showUpgradeSummary();
                break;
            case 16:
                showMainMenu();
                break;
            case 17:
                // A confirmed clear wipes records and ghosts, then reports it on menu 18.
                resetProgress();
                showRecordsCleared();
                break;
            case 18:
                showOptions();
                break;
            case 23:
                showRoundStart();
                break;
            case 24:
                showGameModes();
                break;
            case 25:
                // After a trophy, the flow resumes where the trophy interrupted it, chosen by
                // gameMode.
                if (gameMode == 1) showUpgradeSummary();
                else if (gameMode == 0) showFinishScreen(newRecord, true);
                else showFinishScreen(newRecord, false);
                break;
            case 26:
                // Accepting the summary commits the upgrades and saves, then falls through to case
                // 27 to show the main menu.
                savedCounters[0] = counters[0];
                savedCounters[1] = counters[1];
                savedCounters[2] = counters[2];
                saveGame();
            case 27:
                showMainMenu();
                break;
            case 28:
                showRoundStart();
                break;
            case 29:
            case 30:
            case 31:
            case 32:
                // Pages 29 to 32 each advance to the next help page, up to 33.
                showHelpPage(menuScreen.menuId + 1);
                break;
            case 34:
                showHighScores();
                break;
            case 35:
                // Abandons the current game: references to the race data are dropped one by one
                // with a GC hint after each, so the heap can be reclaimed piecemeal.
                gameRunning = false; // Mark game as not running
                cachedRecord = null; // Clear cached record
                System.gc(); // Hint GC
                if (gameCanvas != null) {
                    gameCanvas.cars[0] = null;
                    System.gc();
                    gameCanvas.rival = null; // Free rival data
                    System.gc();
                    if (gameCanvas.track != null) { // Released already by a finished race, or none yet
                        gameCanvas.track.upperNibbles = null; // Free track data
                        System.gc();
                        gameCanvas.track.lowerNibbles = null;
                        System.gc();
                    }
                    gameCanvas.track = null; // Free track object
                    System.gc();
                    gameCanvas.camera = null; // Free camera
                    System.gc();
                }
                System.out.println("DESTROY CANVAS");
                showGameModes();
                break;
            case 36:
                destroyApp(false);
                break;
        }
    }

    /**
     * Serializes settings, initials, committed upgrades, high scores, per-track best times and an
     * optional challenge state into one record of FR_RMS_MAIN; loadGame reads the same fields in
     * the same order, so both must change together.
     */
    public final boolean saveGame() {
        RecordStore rs = null;
        DataOutputStream dos = null;
        byte[] data = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);
            dos.writeBoolean(soundOn); // Sound on flag
            dos.writeBoolean(vibrationOn); // Vibration on flag
            dos.writeBoolean(holdThrottleOn); // Hold throttle flag
            dos.writeBoolean(initialsSet); // Initials set flag
            for (int k = 0; k < initials.length; k++)
                dos.writeChar(initials[k]); // 3 initial characters
            for (int k = 0; k < savedCounters.length; k++)
                dos.writeByte(savedCounters[k]); // 3 saved counter values
            for (int k = 0; k < 5; k++) { // 5 high score entries
                dos.writeInt(highScores[k]); // Score value
                // writeUTF throws on a null string, so an empty slot is given the placeholder
                // first.
                if (highScoreNames[k] == null) highScoreNames[k] = "...";
                dos.writeUTF(highScoreNames[k]); // Score name (UTF string)
            }
            dos.writeByte(stageCount); // Number of stages unlocked
            // Only stageCount slots are written, which is why stageCount precedes them; each slot
            // is an int time, three chars and an int record id.
            for (int k = 0; k < stageCount; k++) { // For each stage
                dos.writeInt(bestTimes[k]); // Best time
                for (int j = 0; j < bestNames[k].length; j++)
                    dos.writeChar(bestNames[k][j]); // Best holder's name chars
                dos.writeInt(recordIds[k]); // Record ID in RMS
            }
            // Check if there's a saved game state worth preserving
            boolean hasState = gameRunning && gameMode == 1 || hasSavedRound;
            dos.writeBoolean(hasState); // Write state flag
            if (hasState) {
                dos.writeByte(roundIndex); // Current round
                dos.writeByte(remainingTries); // Retries remaining
                for (int k = 0; k < counters.length; k++)
                    dos.writeByte(counters[k]); // Challenge counters
            }
            dos.flush(); // Flush streams
            data = bos.toByteArray(); // Convert to byte array
            rs = RecordStore.openRecordStore("FR_RMS_MAIN", true); // Open/create record store
            System.out.println("RECORD STORE SIZE REMAINING = " + rs.getSizeAvailable());
            RecordEnumeration en = rs.enumerateRecords(null, null, false);
            // The store holds a single record: the first enumerated id is overwritten, or the
            // record is created on the first save.
            if (rs.getNumRecords() > 0)
                rs.setRecord(en.nextRecordId(), data, 0, data.length); // Update existing
            else
                rs.addRecord(data, 0, data.length); // Add new
            System.gc(); // Hint GC
        } catch (RecordStoreException e) {
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore(); // Close store
                } catch (RecordStoreException e) {
                }
            }
        }
        return true;
    }

    /**
     * Restores the fields saveGame writes, in exactly its order.
     */
    public final boolean loadGame() {
        RecordStore rs = null;
        DataInputStream dis = null;
        byte[] data = null;
        try {
            rs = RecordStore.openRecordStore("FR_RMS_MAIN", true); // Main save store
            System.out.println("RECORD STORE SIZE REMAINING = " + rs.getSizeAvailable());
            RecordEnumeration en = rs.enumerateRecords(null, null, false);
            // An empty store gets the current field values written, and that save's result is
            // returned.
            if (en.numRecords() == 0) return saveGame(); // No records, save default
            data = en.nextRecord(); // Get first record
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            dis = new DataInputStream(bis);
            soundOn = dis.readBoolean(); // Read sound on flag
            vibrationOn = dis.readBoolean(); // Read vibration on flag
            holdThrottleOn = dis.readBoolean(); // Read hold throttle flag
            initialsSet = dis.readBoolean(); // Read initials set flag
            for (int k = 0; k < initials.length; k++)
                initials[k] = dis.readChar(); // 3 initial characters
            for (int k = 0; k < savedCounters.length; k++)
                savedCounters[k] = dis.readByte(); // Saved counter values
            for (int k = 0; k < 5; k++) { // 5 high score entries
                highScores[k] = dis.readInt(); // Score value
                highScoreNames[k] = dis.readUTF(); // Score name (UTF string)
            }
            stageCount = dis.readByte(); // Number of stages unlocked
            // New arrays of 6 are allocated; only the first stageCount slots are read, the rest
            // keep zero values.
            bestTimes = new int[6];
            recordIds = new int[6];
            bestNames = new char[6][3];
            for (int k = 0; k < stageCount; k++) { // For each stage
                bestTimes[k] = dis.readInt(); // Best time
                bestNames[k] = new char[3];
                for (int m = 0; m < bestNames[k].length; m++)
                    bestNames[k][m] = dis.readChar(); // Best holder's name chars
                recordIds[k] = dis.readInt(); // Record ID in RMS
            }
            // A saved state comes back as hasSavedRound, which routes resume to the round start
            // page.
            hasSavedRound = dis.readBoolean(); // Read saved round flag
            if (hasSavedRound) {
                roundIndex = dis.readByte(); // Current round
                remainingTries = dis.readByte(); // Retries remaining
                for (int k = 0; k < counters.length; k++)
                    counters[k] = dis.readByte(); // Challenge counters
            }
        } catch (RecordStoreException e) {
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
        return true;
    }

    /**
     * Clears best times, holders, ghost ids and high scores, saves, then deletes the ghost store;
     * settings, initials and upgrades stay.
     */
    public final void resetProgress() {
        int i;
        // Only unlocked slots are reset, the same slots saveGame writes.
        for (i = 0; i < stageCount; i++) {
            recordIds[i] = -1;
            bestNames[i] = new char[]{'L', 'O', 'T'};
            bestTimes[i] = 5 * 60 * 1000;
        }
        for (i = 0; i < 5; i++) {
            highScoreNames[i] = "...";
            highScores[i] = 0;
        }
        try {
            saveGame();
            // Deleting a store that does not exist throws; that is caught and printed, after the
            // save has already happened.
            RecordStore.deleteRecordStore("F_R_SHAD");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the ghost replay for trackIndex; the result is null when the store, the id or the
     * record is unavailable, since the cache is cleared before the read.
     */
    public final byte[] loadShadow(int trackIndex) {
        RecordStore rs = null;
        if (cachedRecord != null) {
            cachedRecord = null;
            System.gc();
        }
        try {
            // Opened without create, so a missing store throws and leaves the result null.
            rs = RecordStore.openRecordStore("F_R_SHAD", false);
            System.out.println("RECORD STORE SIZE REMAINING = " + rs.getSizeAvailable());
            cachedRecord = rs.getRecord(recordIds[trackIndex]);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
        return cachedRecord;
    }

    /**
     * Stores a ghost replay for trackIndex and saves the main record so its id survives; returns
     * false when space is short or any step fails.
     */
    public final boolean saveShadow(int trackIndex, byte[] shadowData) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("F_R_SHAD", true); // Create/open store
            System.out.println("RECORD STORE SIZE REMAINING = " + rs.getSizeAvailable());
            // Below 1000 bytes of free store space no replay is written.
            if (rs.getSizeAvailable() < 1000) return false;
            int recId;
            if ((recId = recordIds[trackIndex]) != -1) {
                rs.setRecord(recId, shadowData, 0, shadowData.length); // Overwrite existing
            } else {
                recId = rs.addRecord(shadowData, 0, shadowData.length); // Add new
            }
            // The id must also reach the main record, or loadShadow could not find the replay
            // after a restart, so the main save decides the result.
            recordIds[trackIndex] = recId; // Store record ID
            return saveGame(); // Save main game state
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
        return false;
    }

    /**
     * Chooses how to continue from the main menu's first item. A saved round goes back to the
     * round start page. Phase -1 restarts the round, with rounds above 5 mirrored and mapped into
     * 0 to 5 by % 6. Phase 3 resumes and restarts the race.
     */
    public final void resumeGame() {
        if (hasSavedRound) {
            showRoundStart();
        } else if (gameCanvas.phase == -1) {
            // For example roundIndex 7 restarts track 1 mirrored.
            startRound(roundIndex % 6, gameMode, roundIndex > 5);
        } else if (gameCanvas.phase == 3) {
            gameCanvas.show(display);
            gameCanvas.restartTrack();
            gameCanvas.startRace();
            gameCanvas.resetRace();
        } else if (gameCanvas.phase == 4 || gameCanvas.phase == 2) {
            // The phase is parked at 0 while the canvas is shown and the track restarted, then
            // restored, so the race continues from the same phase with pendingPause set.
            int phase = gameCanvas.phase;
            gameCanvas.phase = 0;
            gameCanvas.show(display);
            gameCanvas.pendingPause = true;
            gameCanvas.restartTrack();
            gameCanvas.phase = phase;
            gameCanvas.resetRace();
        } else {
            // Any other phase replays the current round as a challenge round.
            startRound(roundIndex, 1, false);
        }
    }

    /**
     * Sets the mode, round and mirroring that playRound later reads, then frees the previous
     * round's camera, track and images one at a time with a GC hint after each, so the old and new
     * round data are not held together.
     */
    public final void startRound(int levelIndex, int mode, boolean mirrored) {
        if (gameCanvas == null) gameCanvas = new GameCanvas(this);
        gameMode = (byte) mode;
        roundIndex = (byte) levelIndex;
        this.mirrored = mirrored;
        gameCanvas.show(display);
        if (gameCanvas.camera != null) {
            gameCanvas.camera = null;
            System.gc();
        }
        if (gameCanvas.track != null) {
            gameCanvas.track = null;
            System.gc();
        }
        if (gameCanvas.frameImages != null) {
            gameCanvas.frameImages = null;
            System.gc();
        }
        if (GameCanvas.collisionMasks != null) {
            GameCanvas.collisionMasks = null;
            System.gc();
        }
        if (gameCanvas.carImages != null) {
            gameCanvas.carImages = null;
            System.gc();
        }
        // Probe for enough free memory before loading the round
        try {
            // 87040 bytes are allocated only to see whether they fit; on failure the canvas is
            // dropped and the main menu shown with lowMemory set.
            scratchBuffer = new byte[87040];
        } catch (OutOfMemoryError e) {
            System.out.println("error");
            scratchBuffer = null;
            System.gc();
            gameCanvas = null;
            System.gc();
            System.gc();
            lowMemory = true;
            showMainMenu();
            return;
        }
        // A write touches the buffer before it is released.
        if (scratchBuffer != null) {
            scratchBuffer[1] = 1;
        }
        scratchBuffer = null;
        System.gc();
        // callSerially queues this Runnable, so playRound runs later, serialized with UI events,
        // instead of inside the current command handler.
        display.callSerially(this);
        System.gc();
    }

    public final void run() {
        playRound();
    }

    /**
     * Loads and starts the round given by roundIndex, gameMode and mirrored: track, car images,
     * race setup, then the ghost replay for shadow races.
     */
    public final void playRound() {
        try {
            // Copied to locals so the whole setup uses one consistent set of values.
            byte r = roundIndex;
            byte m = gameMode;
            boolean mirroredTrack = mirrored;
            System.gc();
            gameCanvas.phase = 0;
            gameCanvas.clearState();
            gameCanvas.initState();
            gameCanvas.hudAlpha = 0xf000;
            gameCanvas.animTick = 0;
            gameCanvas.computeHudHeight(m);
            try {
                // A true return from loadTrack, as from loadCarImages below, is handled as
                // failure: images are unloaded and the main menu shown.
                if (gameCanvas.loadTrack(r, mirroredTrack, languageIndex)) {
                    gameCanvas.unloadImages();
                    showMainMenu();
                    return;
                }
            } catch (OutOfMemoryError e) {
                gameCanvas.unloadImages();
                gameCanvas = null;
                System.gc();
                lowMemory = true;
                showMainMenu();
                return;
            }
            // Single races use the committed levels; challenges use the current counters with a
            // ghost at level (r + 1) % 5, so round 0 gives 1 and round 4 gives 0; shadow races use
            // the committed levels with ghost level 5.
            byte[] p = savedCounters;
            boolean ghostMode = false;
            int ghostLevel = -1;
            if (m == 1) {
                p = counters;
                ghostMode = true;
                ghostLevel = (r + 1) % 5;
            } else if (m == 2) {
                p = savedCounters;
                ghostMode = true;
                ghostLevel = 5;
            }
            if (gameCanvas.loadCarImages(ghostMode, 0, ghostLevel)) {
                gameCanvas.unloadImages();
                showMainMenu();
                return;
            }
            gameCanvas.setupRace(m, r, p);
            gameCanvas.camera.initBuffer();
            // Once set up, the saved challenge is superseded and the game counts as running, which
            // enables resume and saving.
            hasSavedRound = false;
            gameRunning = true;
            gameCanvas.startRace();
            // Shadow races read the stored replay for this track; applyGhost receives null when
            // none could be read.
            if (m == 2) {
                byte shadowData[] = loadShadow(r);
                gameCanvas.applyGhost(shadowData);
            }
            // Both branches reset the race and the drift score; the low-memory branch also clears
            // the flag.
            if (!lowMemory) {
                gameCanvas.resetRace();
                GameCanvas.totalDriftScore = 0;
            } else {
                lowMemory = false;
                gameCanvas.resetRace();
                GameCanvas.totalDriftScore = 0;
            }
        } catch (OutOfMemoryError e) {
            gameCanvas = null;
            System.gc();
            System.gc();
            lowMemory = true;
            showMainMenu();
        }
    }

    /**
     * Races a track against its stored ghost in mode 2, mirrored for indices of 6 or more.
     */
    public final void startLevel(int levelIndex) {
        mirrored = levelIndex >= 6;
        startRound(levelIndex, 2, mirrored);
    }

    /**
     * Releases the menu's frame images and shows the main menu as menu 1.
     */
    public final void showMainMenu() {
        if (menuScreen == null) menuScreen = new MenuScreen(this, false);
        if (menuScreen.frameImages != null) {
            menuScreen.frameImages[0] = null;
            menuScreen.frameImages[1] = null;
            menuScreen.frameImages = null;
            System.gc();
        }
        boolean[] enabled = new boolean[mainMenuItems.length];
        for (int i = 1; i < enabled.length; i++)
            enabled[i] = true;
        // Resume is enabled only when a game is running or a challenge was saved.
        enabled[0] = gameRunning || hasSavedRound;
        menuScreen.showItemListEnabled(mainMenuItems, null, 1,
                getString(67), getString(7), getString(0), 0, enabled);
        menuScreen.show(display);
    }

    /**
     * Asks before a new game replaces the current one; menu 35 frees the race on select and
     * returns to the main menu on back.
     */
    public final void showNewGameWarning() {
        System.gc();
        menuScreen.showPages(
                new Object[][]{
                        {getString(127)}
                },
                new int[][]{
                        {17} // Center aligned
                }, new int[][]{
                        {0xeeeeee} // Light grey text
                },
                35,
                getString(69), getString(68), getString(9));
    }

    /**
     * Items are built in the index order that menu 3 in onSelect toggles, each showing the current
     * state.
     */
    public final void showOptions() {
        String items[] = new String[5];
        items[0] = getString(soundOn ? 41 : 42); // Sound on/off
        items[1] = getString(vibrationOn ? 43 : 44); // Vibration on/off
        items[2] = getString(47);
        items[3] = getString(48);
        items[4] = getString(holdThrottleOn ? 45 : 46); // Hold throttle on/off
        menuScreen.showItemList(items, null, null, 3,
                getString(67), getString(68), getString(4), 2);
    }

    /**
     * Summarizes a finished race from the player's replay header: its entries are summed for the
     * total, and the smallest is the fastest.
     */
    public final void showRoundResult(boolean won) {
        if (menuScreen == null) menuScreen = new MenuScreen(this, false);
        // A win refills the tries before the result page reads them.
        if (won) remainingTries = 3;
        roundWon = won;
        int total = 0;
        // With an empty header, fastest stays at the int maximum, which formatTime clamps to
        // 99'59'999.
        int fastest = 0x7FFFFFFF;
        for (int i = 0; i < gameCanvas.cars[gameCanvas.playerIndex].replayHeader.length; i++) {
            total += gameCanvas.cars[gameCanvas.playerIndex].replayHeader[i];
            if (gameCanvas.cars[gameCanvas.playerIndex].replayHeader[i] < fastest) {
                fastest = gameCanvas.cars[gameCanvas.playerIndex].replayHeader[i];
            }
        }
        // raceMode 1 takes the result page of menu 10; other modes show the progress page and
        // enter the drift score in the high-score table.
        if (gameCanvas.raceMode == 1) {
            showResultDetail(fastest, total, won);
            if (won) menuScreen.repaintScreen();
            else menuScreen.repaintScreen();
        } else {
            if (twoPlayerMode) showProgress(fastest, total);
            else showProgress(fastest, total, roundIndex);
            insertScore(GameCanvas.totalDriftScore);
        }
        menuScreen.show(display);
    }

    /**
     * Shows the four mode labels as menu 2; the shadow race item is enabled only if one of the
     * first four tracks has a stored ghost.
     */
    public final void showGameModes() {
        System.gc();
        menuScreen.showItemList(gameModeLabels, null, null, 2,
                getString(67), getString(68), getString(3), 0);
        boolean any = false;
        for (int i = 0; i < 4; i++) {
            if (recordIds[i] != -1) {
                any = true;
                break;
            }
        }
        menuScreen.setEnabledFlags(new boolean[]{true, true, any, true});
    }

    /**
     * Two-player mode lists 4 tracks; otherwise one per unlocked stage. Only the first stageCount
     * are enabled, and stageCount must not exceed the 6 labels.
     */
    public final void showTrackList() {
        String items[] = new String[6];
        boolean enabled[] = new boolean[6];
        // Entries past count stay null; for example two-player with stageCount 4 lists and enables
        // four tracks.
        int count = 0 + (twoPlayerMode ? 4 : stageCount);
        for (int i = 0; i < 1 * count; i++) {
            items[i] = trackNames[i];
            if (i < 0 + stageCount) enabled[i] = true;
        }
        menuScreen.showItemListEnabled(items, null, 8,
                getString(67), getString(68), getString(11), 0, enabled);
    }

    /**
     * Lists the first four best times in rank, holder and time columns on menu 4; only rows with a
     * stored ghost are enabled.
     */
    private void showBestTimes() {
        String rankLabels[] = new String[4]; // Rank labels (1. 2. 3. 4.)
        String nameLabels[] = new String[4]; // Initials
        String timeLabels[] = new String[4]; // Times
        for (int i = 0; i < rankLabels.length; i++) {
            rankLabels[i] = (i + 1) + ".";
            timeLabels[i] = formatTime(bestTimes[i]); // Format time string
            nameLabels[i] = new String(bestNames[i]); // Initials
        }
        String columns[][] = new String[][]{rankLabels, nameLabels, timeLabels};
        int count = 0; // Number of stored shadow records
        boolean enabled[] = new boolean[recordIds.length]; // Active flags
        for (int i = 0; i < 4; i++) {
            if (recordIds[i] != -1) {
                enabled[i] = true;
                count++;
            }
        }
        // With no ghost stored, nothing is shown and the current page stays.
        if (count > 0) // Show column list
            menuScreen.showColumnList(
                    columns, 4,
                    count > 0 ? getString(107) : null,
                    getString(68),
                    getString(slotMode == 0 ? 5 : 108),
                    enabled);
    }

    /**
     * Result page of menu 10: a win shows the fastest and total time, a loss shows how many tries
     * remain.
     */
    public final void showResultDetail(int fastest, int total, boolean won) {
        String title = getString(won ? 24 : 25);
        if (won) {
            String fastestTime = formatTime(fastest);
            String totalTime = formatTime(total);
            menuScreen.showPages(
                    new Object[][]{
                            {title, getString(15), fastestTime,
                                    getString(16), totalTime
                            }
                    },
                    new int[][]{
                            // Center, then left and right aligned pairs
                            {17, 20, 24, 20, 24}
                    },
                    new int[][]{
                            // Light grey text
                            {0xeeeeee, 0xeeeeee, 0xeeeeee, 0xeeeeee, 0xeeeeee}
                    }, 10, getString(69), null, getString(9));
        } else {
            // remainingTries is not yet lowered here: with 3 the text gets 2, with 2 string 27 is
            // used, and with 1 it gets 0 before menu 10 ends the challenge.
            String retryInfo = remainingTries == 2
                    ? getString(27)
                    : format(getString(26), new String[]{remainingTries - 1 + ""});
            menuScreen.showPages(
                    new Object[][]{
                            {title, "", retryInfo}
                    },
                    new int[][]{
                            // Center aligned labels
                            {17, 17, 17}
                    },
                    new int[][]{
                            // Light grey text
                            {0xeeeeee, 0xeeeeee, 0xeeeeee}
                    }, 10,
                    getString(69), null, getString(9));
        }
    }

    /**
     * Shows the round number, roundIndex 2 appearing as 3, on menu 9, whose select plays the
     * challenge round.
     */
    public final void showRoundStart() {
        // The page it came from is kept so that back knows where to return.
        previousScreen = menuScreen.menuId;
        String action = getString(previousScreen == 2 || previousScreen == 23 ? 68 : 68);
        menuScreen.showPages(
                new Object[][]{
                        // Round info
                        {"", format(getString(23), new String[]{(roundIndex + 1) + ""})}
                },
                new int[][]{
                        {0, 17}
                },
                new int[][]{
                        {-1, 0xeeeeee}
                }, 9,
                getString(69), action, getString(9));
    }

    /**
     * Opens the three-initial entry as menu 6 on the current initials.
     */
    public final void showNameEntry() {
        // Coming back from menu 7 keeps the earlier origin instead of recording 7.
        if (menuScreen.menuId != 7) previousScreen = menuScreen.menuId;
        menuScreen.showTextInput(
                getString(49),
                initials, // Current initials
                6,
                initials[2] == 0 ? 0 : 2, // Initial cursor position
                getString(69),
                getString(70),
                getString(68),
                getString(92),
                getString(49));
    }

    /**
     * On menu 17, select clears the records and back returns to the options.
     */
    public final void showClearRecordsConfirm() {
        menuScreen.showPages(
                new Object[][]{
                        {getString(94)}
                },
                new int[][]{
                        // Center aligned
                        {17}
                },
                new int[][]{
                        // Light grey text
                        {0xeeeeee}
                }, 17,
                getString(92), getString(68), getString(93));
    }

    /**
     * Menu 18 reports the reset; select returns to the options.
     */
    public final void showRecordsCleared() {
        menuScreen.showPages(
                new Object[][]{
                        {getString(96)}
                },
                new int[][]{
                        // Center aligned
                        {17}
                },
                new int[][]{
                        // Light grey text
                        {0xeeeeee}
                }, 18,
                getString(69), null, getString(95));
    }

    /**
     * Menu 5 lists the help topics; a selection goes to showHelpTopic.
     */
    public final void showHelpTopics() {
        menuScreen.showItemList(
                helpTopics, null, null, 5,
                getString(67), getString(68), getString(6), 0);
    }

    /**
     * Topic 0 goes straight to the first help page. Others show a message page with id
     * 20 or 21, which Back maps to the help topics.
     */
    public final void showHelpTopic(int topic) {
        if (topic == 0) {
            showHelpPage(29);
            return;
        }
        int nextScreen;
        String message;
        if (topic == 1) {
            message = getString(53);
            nextScreen = 20;
        } else {
            message = getString(60);
            nextScreen = 21;
        }
        menuScreen.showPages(
                new Object[][]{
                        {message}
                },
                new int[][]{
                        // Center aligned
                        {17}
                },
                new int[][]{
                        // Light grey text
                        {0xeeeeee}
                }, nextScreen, null,
                getString(68),
                helpTitles[topic]);
    }

    /**
     * Shows the upgrade levels gained this challenge as signed differences between counters and
     * savedCounters on menu 26, whose select commits them and whose back discards them.
     */
    public final void showUpgradeSummary() {
        String deltas[] = new String[3];
        int delta2 = counters[2] - savedCounters[2];
        int delta0 = counters[0] - savedCounters[0];
        int delta1 = counters[1] - savedCounters[1];
        // For example counters {2, 1, 1} against saved {1, 1, 1} give +1, +0, +0; zero keeps a
        // plus sign.
        deltas[2] = (delta2 >= 0 ? "+" : "") + delta2;
        deltas[0] = (delta0 >= 0 ? "+" : "") + delta0;
        deltas[1] = (delta1 >= 0 ? "+" : "") + delta1;
        String summary = format(getString(97), deltas);
        menuScreen.showPages(
                new Object[][]{
                        {getString(37), summary}
                },
                new int[][]{
                        // Center aligned
                        {17, 17}
                },
                new int[][]{
                        // Light grey text
                        {0xeeeeee, 0xeeeeee}
                }, 26,
                getString(38), getString(39), getString(36));
    }

    /**
     * On menu 16 the challenge is over and select returns to the main menu.
     */
    public final void showGameOver() {
        menuScreen.showPages(
                new Object[][]{
                        {getString(40)}
                },
                new int[][]{
                        // Center aligned
                        {17}
                },
                new int[][]{
                        // Light grey text
                        {0xeeeeee}
                }, 16,
                getString(69), null, getString(40));
    }

    /**
     * Shows help page menuId, valid from 29 to 33, which maps to helpPages[0] to [4].
     * The last page, 33, has no left command.
     */
    public final void showHelpPage(int menuId) {
        String leftLabel = menuId < 33 ? getString(70) : null;
        menuScreen.showPages(
                new Object[][]{
                        {helpPages[menuId - 29]}
                },
                new int[][]{
                        // Center aligned
                        {17}
                },
                new int[][]{
                        // Light grey text
                        {0xeeeeee}
                }, menuId,
                leftLabel, getString(68), helpTitles[0]);
    }

    /**
     * Menu 15 shows the initials with strings 34 and 35; select unlocks the fifth track on the
     * first win.
     */
    public final void showChallengeWon() {
        menuScreen.showPages(
                new Object[][]{
                        {new String(initials), null, getString(35)}
                },
                new int[][]{
                        // Center aligned
                        {17, 17, 17}
                },
                new int[][]{
                        {0xeeeeee, -1, 0xeeeeee}
                }, 15,
                getString(69), null, getString(34));
    }

    /**
     * Menu 27, shown when saved data cannot be loaded or a ghost cannot be saved; select returns
     * to the main menu.
     */
    public final void showError() {
        menuScreen.showPages(
                new Object[][]{
                        {getString(66)}
                },
                new int[][]{
                        // Center aligned
                        {17}
                },
                new int[][]{
                        // Light grey text
                        {0xeeeeee}
                }, 27,
                getString(69), null, getString(65));
    }

    /**
     * Progress page of menu 11: compares the total with the track's best and, on a faster time,
     * stores the new best, its holder and the ghost replay.
     */
    public final void showProgress(int fastest, int total, int trackIndex) {
        String fastestTime = formatTime(fastest);
        timeText = formatTime(total);
        String bestTime = "";
        int improvement = 0;
        if (trackIndex < bestTimes.length) {
            // Positive means faster: best 300000 and total 95000 give 205000, a new record. An
            // index past the table keeps 0 and never sets a record.
            improvement = bestTimes[trackIndex] - total;
            bestTime = formatTime(bestTimes[trackIndex]);
        }
        newRecord = false;
        if (improvement > 0) {
            newRecord = true;
            // In raceMode 1 the record flag is set but nothing is stored.
            if (gameCanvas.raceMode != 1) {
                byte[] shadowData;
                // A null replay cancels the record and leaves the stored best untouched.
                if ((shadowData = gameCanvas.cars[gameCanvas.playerIndex].buildReplayData()) == null) {
                    newRecord = false;
                } else {
                    bestTimes[trackIndex] = total;
                    // Holders and ghosts are kept only for the first four tracks; tracks 4 and 5
                    // store the time alone.
                    if (trackIndex < 4) {
                        bestNames[trackIndex][0] = initials[0];
                        bestNames[trackIndex][1] = initials[1];
                        bestNames[trackIndex][2] = initials[2];
                    }
                    // If the ghost cannot be saved, the error page replaces the progress page;
                    // bestTimes already holds the new time.
                    if (trackIndex < 4 && !saveShadow(trackIndex, shadowData)) {
                        showError();
                        return;
                    }
                }
            }
            menuScreen.repaintScreen();
        }
        menuScreen.showPages(
                new Object[][]{
                        {getString(15), fastestTime, getString(16), timeText, getString(17), bestTime,
                                "PowerSlide:", Integer.toString(GameCanvas.totalDriftScore)}
                },
                new int[][]{
                        {20, 24, 20, 24, 20, 24, 20, 20}
                },
                new int[][]{
                        {0xeeeeee, 0xeeeeee, 0xeeeeee, 0xeeeeee, 0xeeeeee, 0xeeeeee, 0xeeeeee, 0xeeeeee}
                }, 11,
                getString(69), null, getString(14));
    }

    /**
     * Shows the end-of-race list, menu 12 with the retry label or menu 13 for shadow races, after
     * releasing the track and camera; gameCanvas.track must be set when this runs. In two-player
     * mode the list has no message.
     */
    public final void showFinishScreen(boolean won, boolean withRetry) {
        String message = (won ? getString(18) : getString(19)) + "\n" + timeText;
        String items[] = new String[3];
        items[0] = getString(20);
        items[2] = getString(1);
        int menuId;
        if (withRetry) {
            menuId = 12;
            items[1] = getString(21);
        } else {
            menuId = 13;
            items[1] = getString(22);
        }
        if (twoPlayerMode) {
            message = null;
        }
        gameCanvas.track.upperNibbles = null;
        System.gc();
        gameCanvas.track.lowerNibbles = null;
        System.gc();
        gameCanvas.track = null;
        System.gc();
        gameCanvas.camera = null;
        System.gc();
        System.gc();
        System.out.println("DESTROY CANVAS");
        menuScreen.showItemList(items, message, null, menuId, getString(67), null, getString(14), 0);
    }

    /**
     * Two-player result on menu 11: sums both cars' replay headers over the current player's
     * header length and names the lower total the winner.
     */
    public final void showProgress(int fastest, int total) {
        formatTime(fastest);
        timeText = formatTime(total);
        int player2Total = 0;
        int player1Total = 0;
        for (int i = 0; i < gameCanvas.cars[gameCanvas.playerIndex].replayHeader.length; i++) {
            player1Total += gameCanvas.cars[0].replayHeader[i];
            player2Total += gameCanvas.cars[1].replayHeader[i];
        }
        String winner = "";
        try {
            // Equal totals count as a Player 2 win.
            if (player1Total < player2Total) {
                winner = "Player 1 wins";
            } else {
                winner = "Player 2 wins";
            }
        } catch (Exception e) {
        }
        String player1Time = formatTime(player1Total);
        String player2Time = formatTime(player2Total);
        menuScreen.showPages(
                new Object[][]{
                        {"Player 1 time", player1Time, "Player 2 time", player2Time, winner, " "}
                },
                new int[][]{
                        {20, 24, 20, 24, 20, 24}
                },
                new int[][]{
                        {0xeeeeee, 0xeeeeee, 0xeeeeee, 0xeeeeee, 0xeeeeee, 0xeeeeee}
                }, 11,
                getString(69), null, getString(14));
    }

    /**
     * Menu 25 shows a trophy label; index 3 alone uses the other title string.
     */
    public final void showTrophy(int trophyIndex) {
        String title = getString(trophyIndex == 3 ? 62 : 61);
        menuScreen.showPages(
                new Object[][]{
                        {trophyLabels[trophyIndex]}
                },
                new int[][]{
                        // Center aligned
                        {17}
                },
                new int[][]{
                        // Light grey text
                        {0xeeeeee}
                }, 25,
                getString(69), null, title);
    }

    /**
     * Offers one level up for each upgrade on menu 14, capped at 3, or 4 when roundIndex is above
     * 4; an item already at the cap is shown at the cap and disabled.
     */
    public final void showUpgradeChoice() {
        boolean enabled[] = {true, true, true};
        int max = 3;
        if (roundIndex > 4) {
            max = 4;
        }
        int next2;
        // For example with max 3 and counters {3, 1, 2}: item 0 would be 4, so it shows 3 and is
        // disabled, item 1 offers 2 and item 2 offers 3.
        if ((next2 = counters[2] + 1) > max) {
            next2 = max;
            enabled[2] = false;
        }
        int next0;
        if ((next0 = counters[0] + 1) > max) {
            next0 = max;
            enabled[0] = false;
        }
        int next1;
        if ((next1 = counters[1] + 1) > max) {
            next1 = max;
            enabled[1] = false;
        }
        String item2 = format(getString(101), new String[]{"" + next2});
        String item0 = format(getString(99), new String[]{"" + next0});
        String item1 = format(getString(100), new String[]{"" + next1});
        // Items are ordered by counter index, so selectedIndex in menu 14 matches counters.
        String items[] = {item0, item1, item2};
        menuScreen.showItemList(items, getString(29), null, 14, getString(67), null, getString(28), 0);
        menuScreen.setEnabledFlags(enabled);
    }

    /**
     * Menu 28 confirms the upgrade just taken with its new level and a line chosen by
     * counterIndex; select moves on to the next round start.
     */
    public final void showUpgrade(int counterIndex) {
        String args[] = {"" + counters[counterIndex]};
        int[][] anchors = {{17, 17, 17, 17}};
        Object[][] rows = {{null, " ", null, null}};
        Object[] row = rows[0];
        if (counterIndex == 2) {
            row[0] = format(getString(101), args);
            row[2] = getString(33);
        } else if (counterIndex == 0) {
            row[0] = format(getString(99), args);
            row[2] = getString(31);
        } else {
            row[0] = format(getString(100), args);
            row[2] = getString(32);
        }
        menuScreen.showPages(rows, anchors, null, 28, getString(69), null, getString(30));
    }

    /**
     * Reads the string table for languageIndex, with unknown indices falling back to /res/en.loc.
     */
    public static String[] loadStrings() {
        String path;
        switch (languageIndex) {
            case 0:
                path = "/res/gr.loc";
                break;
            case 1:
                path = "/res/sp.loc";
                break;
            case 2:
                path = "/res/en.loc";
                break;
            case 3:
                path = "/res/it.loc";
                break;
            case 4:
                path = "/res/fr.loc";
                break;
            default:
                path = "/res/en.loc";
                break;
        }
        // Retry opening the resource up to two more times
        ResourceFile file = new ResourceFile(path);
        // A resource that opens with size zero is reopened, at most twice more, before its bytes
        // are read.
        if (file.size() == 0) {
            file.close();
            file = new ResourceFile(path);
            if (file.size() == 0) {
                file.close();
                file = new ResourceFile(path);
            }
        }
        byte[] data = file.getBytes();
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);
        String[] result = null;
        try {
            // The file holds a short count followed by that many UTF strings.
            short count = dis.readShort();
            result = new String[count];
            for (int i = 0; i < count; i++) {
                result[i] = dis.readUTF();
            }
            dis.close();
            bis.close();
        } catch (IOException e) {
        } finally {
            file.close();
        }
        // Free these entries to save memory
        result[119] = null;
        result[120] = null;
        result[121] = null;
        result[124] = null;
        result[125] = null;
        result[126] = null;
        result[0] = null;
        result[63] = null;
        result[91] = null;
        result[80] = null;
        result[81] = null;
        result[82] = null;
        result[83] = null;
        result[84] = null;
        result[85] = null;
        result[86] = null;
        result[87] = null;
        result[10] = null;
        System.gc();
        return result;
    }

    /**
     * Returns the entry for stringId, or an empty string before loadStrings has run; ids up to 128
     * are requested, so the table needs at least 129 entries.
     */
    public static String getString(int stringId) {
        if (strings == null)
            return "";
        else
            return strings[stringId];
    }

    /**
     * Builds the label arrays used by the menus from the string table, so it must run after
     * loadStrings.
     */
    public static void initStringArrays() {
        mainMenuItems = new String[]{
                getString(2),
                getString(3),
                getString(5),
                getString(4),
                getString(6),
        };
        trackNames = new String[]{
                getString(74),
                getString(75),
                getString(76),
                getString(77),
                getString(78),
                getString(79)
        };
        helpTopics = new String[]{
                getString(50),
                getString(51),
                getString(52),
        };
        helpPages = new String[]{
                getString(55),
                getString(56),
                getString(57),
                getString(58),
                getString(59),
        };
        // Help titles use the same strings as the topics; helpTitles[0] heads every help page.
        helpTitles = new String[]{
                getString(50),
                getString(51),
                getString(52),
        };
        gameModeLabels = new String[]{
                getString(8),
                getString(9),
                getString(108),
                getString(114),
        };
        trophyLabels = new String[]{
                getString(88),
                getString(89),
                getString(90),
                getString(91)
        };

        // The countdown shows string 73 at index 0 and the digits at indices 1 to 3.
        GameCanvas.countdownLabels = new String[]{
                getString(73),
                "1",
                "2",
                "3"
        };
        // commandAction recognizes back by comparing labels with backLabel.
        MenuScreen.okLabel = getString(67);
        MenuScreen.backLabel = getString(68);
    }

    /**
     * Formats milliseconds as mm'ss'mmm, so 83456 becomes 01'23'456.
     */
    public static String formatTime(int ms) {
        char time[] = {' ', ' ', '\'', ' ', ' ', '\'', ' ', ' ', ' '};
        // Values at or above 99'59'999 are clamped so the minutes fit in two digits.
        int max = 99 * 60 * 1000 + 59 * 1000 + 999;
        if (ms >= max) ms = max;
        int min = ms / 1000 / 60;
        int sec = ms / 1000 % 60;
        int milli = ms % 1000;
        time[0] = (char) ('0' + min / 10);
        time[1] = (char) ('0' + min % 10);
        time[3] = (char) ('0' + sec / 10);
        time[4] = (char) ('0' + sec % 10);
        time[6] = (char) ('0' + milli / 100);
        time[7] = (char) ('0' + milli % 100 / 10);
        time[8] = (char) ('0' + milli % 10);
        return new String(time);
    }

    /**
     * Replaces every {i} in template with args[i], for i from 0; for example "Round {0}" with
     * {"3"} gives "Round 3". Placeholders without an argument remain.
     */
    public static String format(String template, String[] args) {
        StringBuffer s = new StringBuffer(template);
        for (int i = 0; i < args.length; i++) {
            String search = new StringBuffer(3).append("{").append(i).append("}").toString();
            // Each pass searches again from the start, so every occurrence is replaced.
            for (int index = -1; (index = s.toString().indexOf(search)) >= 0; ) {
                s.delete(index, index + search.length());
                s.insert(index, args[i]);
            }
        }
        return s.toString();
    }

    /**
     * Fills the 128 by 128 area with the background color, then draws the background image over
     * it.
     */
    public static synchronized void paintBackground(Graphics g) {
        g.setColor(0x314341); // Background color
        g.fillRect(0, 0, 128, 128); // Fill background
        g.setColor(0xf30502);
        // Anchor 20 is TOP | LEFT, so the image starts at the corner.
        g.drawImage(backgroundImage, 0, 0, 20);
    }

    /**
     * Inserts a score into the ascending table, dropping the lowest; on a tie the new score is
     * placed above the old one.
     */
    public final void insertScore(int totalDriftScore) {
        int newHighScores[] = new int[5];
        String newHighScoreNames[] = new String[5];
        int k = 4;
        // A score lower than every slot leaves the table as it was.
        while (k >= 0) {
            if (totalDriftScore < highScores[k]) {
                newHighScores[k] = highScores[k];
                newHighScoreNames[k] = highScoreNames[k];
                k--;
            } else {
                newHighScores[k] = totalDriftScore;
                newHighScoreNames[k] = new String(initials);
                // For example {0, 0, 10, 20, 30} with 15: slots 4 and 3 are kept, 15 goes to slot
                // 2, and 10 and 0 move down to slots 1 and 0.
                for (int i = k - 1; i > -1; i--) {
                    newHighScores[i] = highScores[i + 1];
                    newHighScoreNames[i] = highScoreNames[i + 1];
                }
                break;
            }
        }
        for (int i = 0; i < 5; i++) {
            highScores[i] = newHighScores[i];
            highScoreNames[i] = newHighScoreNames[i];
        }
    }

    /**
     * Lists scores best first in one column on menu 4, titled by the canvas result title; every
     * enabled flag is false, the last by default.
     */
    public final void showHighScores() {
        System.gc();
        String empty[] = {"", "", "", "", ""};
        // The second and third columns share one array of empty strings.
        String labels[][] = {new String[5], empty, empty};
        labels[0][0] = new StringBuffer().append(highScoreNames[4]).append("   ").append(Integer.toString(highScores[4])).toString();
        labels[0][1] = new StringBuffer().append(highScoreNames[3]).append("   ").append(Integer.toString(highScores[3])).toString();
        labels[0][2] = new StringBuffer().append(highScoreNames[2]).append("   ").append(Integer.toString(highScores[2])).toString();
        labels[0][3] = new StringBuffer().append(highScoreNames[1]).append("   ").append(Integer.toString(highScores[1])).toString();
        labels[0][4] = new StringBuffer().append(highScoreNames[0]).append("   ").append(Integer.toString(highScores[0])).toString();
        boolean enabled[] = new boolean[5];
        enabled[0] = false;
        enabled[1] = false;
        enabled[2] = false;
        enabled[3] = false;
        menuScreen.showColumnList(labels, 4, gameCanvas.resultTitle, getString(68),
                getString(5),
                enabled);
    }

    /**
     * Lists the high scores best first as rank with name and score on menu 4, with every row
     * enabled.
     */
    private void showRecentScores() {
        String rankLabels[] = new String[5];
        String scoreLabels[] = new String[5];
        String labels[] = new String[5];
        for (int i = 0; i < 5; i++) {
            // Row i shows slot 4 - i, so row 0 holds the best score.
            rankLabels[i] = (i + 1) + " " + highScoreNames[4 - i];
            scoreLabels[i] = "   ";
            labels[i] = "  . " + Integer.toString(highScores[4 - i]);
        }
        String labels2[][] = new String[][]{rankLabels, labels, scoreLabels};
        boolean flags[] = new boolean[5];
        for (int i = 0; i < 5; i++) {
            flags[i] = true;
        }
        menuScreen.showColumnList(labels2, 4, null, getString(68),
                getString(slotMode == 0 ? 5 : 108),
                flags);
    }

    /**
     * Menu 36 asks before quitting; select ends the application and back returns to the main menu.
     */
    public final void showQuitConfirm() {
        System.gc();
        menuScreen.showPages(
                new Object[][]{
                        {getString(128)}
                },
                new int[][]{
                        // Center aligned
                        {17}
                },
                new int[][]{
                        // Light grey text
                        {0xeeeeee}
                }, 36,
                getString(122),
                getString(123),
                getString(9));
    }
}
