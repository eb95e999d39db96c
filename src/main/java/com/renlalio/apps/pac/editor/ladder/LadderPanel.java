/*
 * Shows the ladder grid in a scroll pane with two overlays, a normal rung renderer and a status
 * renderer, and setPanelMode swaps between them. Display settings are forwarded to the StyleHelper
 * and then the grid is refreshed; many setters first save the top-left cell so the viewport's
 * change listener can scroll back to it. MonitorController handles live values: it builds a
 * MonitorSession for a window of rungs around the visible rows, subscribes that session's tags and
 * registers UDI parameter frames with MonitorManager. Scrolling restarts a one-shot timer that
 * moves the window once scrolling settles, and tag updates reach the grid through refreshLater on
 * the event thread.
 */
package com.renlalio.apps.pac.editor.ladder;

import com.renlalio.apps.grid.GridComponent;
import com.renlalio.apps.grid.GridHeader;
import com.renlalio.apps.grid.GridOverlay;
import com.renlalio.apps.grid.GridScrollPane;
import com.renlalio.apps.grid.GridSettings;
import com.renlalio.apps.grid.GridTable;
import com.renlalio.apps.grid.LadderGridView;
import com.renlalio.apps.grid.RungGridView;
import com.renlalio.apps.pac.action.EditActions;
import com.renlalio.apps.pac.desktop.DesktopHolder;
import com.renlalio.apps.pac.util.LinkUtil;
import com.renlalio.apps.ui.ErrorDialogs;
import com.renlalio.apps.util.AppContext;
import com.renlalio.apps.util.LadderOption;
import com.renlalio.common.datatransfer.TransferAdapter;
import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.instruction.AdcInst_UDI;
import com.renlalio.common.model.instruction.AdcInstruction;
import com.renlalio.common.model.instruction.AdcJumpInstruction;
import com.renlalio.common.model.project.AdcProjectLink;
import com.renlalio.common.model.project.ProgramSource;
import com.renlalio.common.model.rll.DefaultProgramFactory;
import com.renlalio.common.model.rll.EditableRung;
import com.renlalio.common.model.monitor.MonitorListener;
import com.renlalio.common.model.monitor.MonitorSink;
import com.renlalio.common.model.AssignmentTarget;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcLocalTag;
import com.renlalio.common.model.tag.AdcTagList;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.InputMap;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import unnamed.AddressSource;
import unnamed.ConnectionState;
import unnamed.MonitorManager;
import unnamed.TagMonitorService;
import unnamed.ErrorLogger;
import unnamed.ResourceLoader;

public class LadderPanel extends GridScrollPane implements ChangeListener {

    /**
     * Owns the monitored rung window, the monitoring flag and a nested suspend count. Its public
     * entry points are synchronized, so calls from the timer, listeners and the panel never
     * interleave on this state.
     */
    private class MonitorController implements MonitorListener, PropertyChangeListener {

        /**
         * Holds a snapshot of the tags and UDI instructions found in one rung window. A new
         * session is built each time monitoring starts, and stopMonitoring discards it.
         */
        private class MonitorSession implements MonitorManager.MonitorTarget {

            private AdcTagList monitoredTags;
            private List<AdcInst_UDI> udiInstructions;
            private AdcProjectLink projectLink;

            private MonitorSession(DefaultProgramFactory program, int startRung, int endRung) {
                monitoredTags = new AdcTagList();
                udiInstructions = new ArrayList();
                projectLink = LinkUtil.getProjectLink();
                // Both startRung and endRung are inclusive. A window of 15 to 45 scans 31 rungs.
                for (int instruction = startRung; instruction <= endRung; instruction++) {
                    EditableRung rung = (EditableRung)program.getRung(instruction);
                    
                    // Disabled rungs and missing rungs add nothing to the subscription.
                    if (rung != null && !rung.getDisabled())
                        for (Iterator iterator = rung.getInstructions().iterator(); iterator.hasNext();) {
                            AdcInstruction inst = (AdcInstruction)iterator.next();

                            if (inst != null) {
                                // Only status operands are collected; the instruction's other
                                // operands are not subscribed.
                                AdcDataOperand[] statusOperands = inst.getStatusOperands();

                                for (int i = 0; i < statusOperands.length; i++)
                                    collectTags(statusOperands[i]);

                                // A UDI is kept for MonitorManager only when its definition has
                                // visible parameters.
                                if (inst instanceof AdcInst_UDI && ((AdcInst_UDI)inst).getUDIDefinition().existVisibleParams())
                                    udiInstructions.add((AdcInst_UDI)inst);
                            }
                        }
                }
            }

            /**
             * A null operand is ignored. For any data type other than 7, the tag is added only
             * when the operand's data is an AdcAbstractTag.
             */
            private void collectTags(AdcDataOperand operand) {
                if (operand != null)
                    switch (operand.getDataType()) {
                        case 7:
                            // Local tags mapped by reference are followed to their target
                            AdcLocalTag tag = (AdcLocalTag)operand.getTag();
                            // A local tag with any map mode other than 2 contributes nothing.
                            if (tag.getMapMode() == 2)
                                collectTags(tag.getTagRef());
                            break;

                        default:
                            if (operand.getData() instanceof AdcAbstractTag)
                                monitoredTags.addTag(operand.getTag());
                            break;

                    }
            }

            /**
             * Does nothing when no tags were collected, so the controller is then never added to
             * the monitor registry.
             */
            private void subscribeTags(int start, int end) {
                if (monitoredTags.sizeOfTags() > 0) {
                    DesktopHolder.getInstance().getMonitorRegistry().addMonitor(MonitorController.this);
                    // The subscription is deferred to the event thread, while the initial read
                    // below starts right away on its own thread.
                    SwingUtilities.invokeLater(() -> new TagMonitorService().subscribe(projectLink, monitoredTags, MonitorController.this));
                    readTagValues();
                }
            }

            /**
             * Skipped when the link is null or nothing was subscribed, which mirrors the guard in
             * subscribeTags.
             */
            private void unsubscribeTags() {
                if (projectLink != null && monitoredTags.sizeOfTags() > 0) {
                    DesktopHolder.getInstance().getMonitorRegistry().removeMonitor(MonitorController.this);
                    (new TagMonitorService()).unsubscribe(projectLink.getPlcId(), MonitorController.this);
                    // Replacing the tags with an empty list and nulling the link make a second
                    // call a no-op.
                    monitoredTags = new AdcTagList();
                    projectLink = null;
                }
            }

            /**
             * Runs on a new thread so the read does not block the caller. It looks up the project
             * link at run time instead of using the stored one.
             */
            private void readTagValues()  {
                if (monitoredTags.sizeOfTags() > 0)
                    (new Thread() {

                        public void run() {
                            (new TagMonitorService()).readTags(LinkUtil.getProjectLink(), monitoredTags.getTags());
                        }

                    }).start();
            }

            private void requestMonitorSlot() {
                MonitorManager monitormanager = MonitorManager.getInstance();
                // MonitorManager is refreshed only when registration succeeds, and no registration
                // is tried when the window has no eligible UDIs.
                if (!udiInstructions.isEmpty() && monitormanager.register(this))
                    monitormanager.refreshMonitors();
            }

            private void releaseMonitorSlot() {
                MonitorManager monitormanager = MonitorManager.getInstance();
                // This uses the controller's current session, so it must run before stopMonitoring
                // nulls that field.
                if (monitormanager.unregister(MonitorController.this.monitorSession))
                    monitormanager.refreshMonitors();
            }

            /**
             * Maps each UDI's parameter frame to its nominal visible parameters. UDIs with no
             * frame or with an empty list are left out, and the HashSet merges duplicate
             * parameters.
             */
            @Override
            public Map<MonitorSink, Set<AddressSource>> getMonitorMap() {
                Map<MonitorSink, Set<AddressSource>> map = new HashMap();
                Iterator<AdcInst_UDI> iterator = udiInstructions.iterator();
                while (iterator.hasNext()) {
                    AdcInstruction instruction = iterator.next();
                    if (instruction instanceof AdcInst_UDI) {
                        AdcInst_UDI udi = (AdcInst_UDI) instruction;
                        AdcJumpInstruction.ParamFrame paramFrame = udi.getParamFrame();
                        if (paramFrame != null) {
                            List<? extends AddressSource> lst = udi.getUDIDefinition().getNominalVisibleParams();
                            if (!lst.isEmpty())
                                map.put(paramFrame, new HashSet<>(lst));
                        }
                    }
                }

                return map;
            }

            @Override
            public boolean isMonitored() {
                return monitoring;
            }

            @Override
            public void refreshValues() { }

            @Override
            public boolean usesProgramModule() {
                // True only while the status overlay is the one installed on the grid view.
                return getGridView().getOverlay() == monitorPanel;
            }

            @Override
            public AssignmentTarget getProgramModule() {
                return AdcSystem.getCurrent();
            }

            
        }


        /**
         * startRung and endRung are the inclusive window of rungs being monitored, recomputed by
         * updateWindow.
         */
        private int startRung;
        private int endRung;
        private boolean monitoring;
        private MonitorSession monitorSession;
        /**
         * Counts nested suspensions. Monitoring restarts only when it returns to zero and
         * resumeOnShow is set.
         */
        private int suspendCount;
        private boolean resumeOnShow;

        public synchronized void startMonitor() {
            // When the panel is not showing, start is put off as if suspended once, so the next
            // resumeMonitoring starts it.
            if (!monitoring)
                if (isShowing()) {
                    updateWindow();
                    startMonitoring(false);
                } else {
                    resumeOnShow = true;
                    suspendCount = 1;
                }
        }

        public synchronized void onScrollTimeout() {
            // When the window moved, the session is rebuilt for the new range. The old
            // subscription is dropped before the new one is made, and the monitor slot is released
            // and requested again.
            if (monitoring && updateWindow()) {
                stopMonitoring(false);
                startMonitoring(false);
            }
        }

        public synchronized void stopMonitor() {
            // Resetting both fields stops a pending resume from restarting monitoring later.
            suspendCount = 0;
            resumeOnShow = false;
            if (monitoring)
                stopMonitoring(false);
        }

        public synchronized void suspendMonitor() {
            // Only the outermost suspension records whether monitoring was on. For example, two
            // suspends followed by one resume keep monitoring off, and the second resume restarts
            // it.
            if (suspendCount == 0)
                resumeOnShow = monitoring;
            suspendCount++;
            if (monitoring)
                stopMonitoring(true);
        }

        public synchronized void resumeMonitoring() {
            if (suspendCount > 0) {
                suspendCount--;
                if (suspendCount == 0 && resumeOnShow && !monitoring)
                    startMonitoring(true);
            }
        }

        public synchronized boolean isMonitoring() {
            return monitoring;
        }

        public synchronized boolean isSuspended() {
            return suspendCount > 0;
        }

        private synchronized void startMonitoring(boolean flag) {
            // When not connected nothing happens and monitoring stays false, which callers check
            // before adding the scroll listener.
            if (ConnectionState.isConnected()) {
                monitorSession = new MonitorSession(getProgram(), startRung, endRung);
                monitorSession.subscribeTags(startRung, endRung);
                monitoring = true;
                LinkUtil.addStateListener(this);
                // Every new session requests its own slot, because every stop releases the slot.
                monitorSession.requestMonitorSlot();
            }
        }

        private synchronized void stopMonitoring(boolean flag) {
            // A failing unsubscribe is logged and reported, but teardown still continues so the
            // flag and listener are always reset.
            try {
                monitorSession.unsubscribeTags();
            } catch (Exception exception) {
                ErrorLogger.log(exception);
                ErrorDialogs.showError(AppContext.getMainFrame(), ResourceLoader.getString("apps/uilabels/AdcEditorPanel", "STOP_MONITOR_ERROR"), ResourceLoader.getString("apps/uilabels/AdcEditorPanel", "ERROR"));
            }
            monitoring = false;
            LinkUtil.removeStateListener(this);
            monitorSession.releaseMonitorSlot();
            monitorSession = null;
        }

        @Override
        public void tagsUpdated(Object source, AdcTagList tags) {
            // Empty or null updates do not schedule a repaint.
            if (tags != null && tags.sizeOfTags() > 0) 
                refreshLater();
        }

        @Override
        public void monitorEvent(int code, Object data) {
            // Only event code 703 is handled. It reports the capacity error and turns monitoring
            // off through the controller.
            if (code == 703)
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        // The flag is cleared while the modal dialog is open, so repeated events
                        // during that time skip the dialog. It is set again once the dialog
                        // closes.
                        if (LadderPanel.swapErrorShown(false)) {
                            JOptionPane.showMessageDialog(LadderPanel.this, "Maximum monitor capacity has been reached and monitoring is unavailable.", "Error", JOptionPane.ERROR_MESSAGE);
                            LadderPanel.swapErrorShown(true);
                        }
                        getController().setMonitorEnabled(false);
                    }

                });
        }

        @Override
        public void propertyChange(PropertyChangeEvent propertychangeevent) {
            if (propertychangeevent.getPropertyName().equals("State")) {
                int oldState = ((Integer)propertychangeevent.getOldValue()).intValue();
                int newState = ((Integer)propertychangeevent.getNewValue()).intValue();
                // Tag values are read again on any real state change except a change to state 3.
                if (newState != oldState && newState != 3)
                    monitorSession.readTagValues();
            }
        }

        // Moves the monitored rung range around the visible rows, padded by five rungs; returns whether it changed
        private boolean updateWindow() {
            boolean changed = false;
            int firstRow = getFirstVisibleRow();
            int lastRow = getLastVisibleRow();
            int rungTotal = getProgram().getNumMonitoredRungs();
            // Example: with rows 20 to 40 visible, 100 monitored rungs and a window of 0 to 0, the
            // last row lies past endRung, so the window becomes 15 to 45 and the method returns
            // true.
            if (firstRow - startRung < 0 || lastRow - endRung > 0 || endRung >= rungTotal) {
                int oldStart = startRung;
                startRung = firstRow - 5;
                // Both bounds are clamped to 0 through rungTotal. First row 2 gives 0 and last row
                // 98 gives 100. Once endRung equals rungTotal this branch runs on every call, but
                // it reports a change only when a bound actually moves.
                startRung = startRung >= 0 ? startRung <= rungTotal ? startRung : rungTotal : 0;
                int oldEnd = endRung;
                endRung = lastRow + 5;
                endRung = endRung >= 0 ? endRung <= rungTotal ? endRung : rungTotal : 0;
                changed = startRung != oldStart || endRung != oldEnd;
            }
            return changed;
        }

        private MonitorController() {
            startRung = 0;
            endRung = 0;
            monitoring = false;
            suspendCount = 0;
            resumeOnShow = false;
        }

    }

    /**
     * Debounces scrolling: every adjustment restarts the one-shot timer, so the window moves only
     * once scrolling has paused for the timer's delay.
     */
    private class ScrollMonitorListener implements AdjustmentListener {

        public void adjustmentValueChanged(AdjustmentEvent adjustmentevent) {
            if (scrollTimer.isRunning())
                scrollTimer.restart();
            else
                scrollTimer.start();
        }

        private ScrollMonitorListener() {
        }

    }

    /**
     * Starts true so the first capacity error shows its dialog. swapErrorShown toggles it.
     */
    private static boolean errorShown = true;
    private GridOverlay normalPanel;
    private GridOverlay monitorPanel;
    private MonitorController monitorController;
    private ScrollMonitorListener scrollMonitorListener;
    /**
     * Holds the row and column under the top-left of the viewport. It stays null when nothing is
     * pending.
     */
    private int savedViewPosition[];
    private Timer scrollTimer;

    // Sets the flag and returns its previous value
    private synchronized static boolean swapErrorShown(boolean flag) {
        boolean previous = errorShown;
        errorShown = flag;
        return previous;
    }

    public LadderPanel(ProgramSource modinfo, GridSettings gridsettings, TransferAdapter transfer, TransferAdapter transfer1) {
        
        monitorController = new MonitorController();
        scrollMonitorListener = new ScrollMonitorListener();
        scrollTimer = null;
        GridTable grid = new GridTable(modinfo, gridsettings, transfer);
        RungGridView gridview = new LadderGridView(grid, transfer1);
        // Both overlays share one grid view, and the normal renderer is installed first.
        normalPanel = new RungRenderer(gridview);
        monitorPanel = new RungStatusRenderer(gridview);
        gridview.setOverlay(normalPanel);
        setupGrid(grid, gridview, new GridHeader(grid));
        // Grid events come back through stateChanged.
        grid.addGridListener(this);
        // The popup menu and the view-position restore are wired up only for mutable models.
        if (grid.getModel().isMutable()) {
            JViewport viewport = getViewport();
            viewport.addMouseListener(new MouseAdapter() {

                public void mouseReleased(MouseEvent mouseevent) {
                    if (mouseevent.isPopupTrigger()) {
                        JPopupMenu jpopupmenu = new JPopupMenu();
                        jpopupmenu.add(LadderActions.getPopupAction());
                        jpopupmenu.add(EditActions.getPopupAction());
                        jpopupmenu.show((Component)mouseevent.getSource(), mouseevent.getX(), mouseevent.getY());
                    }
                }

            });
            // Every viewport change tries a restore, but restoreViewPosition acts only when a
            // position was saved.
            viewport.addChangeListener(new ChangeListener() {

                public void stateChanged(ChangeEvent changeevent) {
                    restoreViewPosition();
                }

            });
        }
        // Fires 500 ms after the last scroll adjustment and lets the controller move the monitored
        // window.
        scrollTimer = new Timer(500, new ActionListener() {

            public void actionPerformed(ActionEvent actionevent) {
                monitorController.onScrollTimeout();
            }

        });
        scrollTimer.setRepeats(false);
        // Leaves the arrow keys and Ctrl+Home/End to the grid
        InputMap inputmap = SwingUtilities.getUIInputMap(this, 1);
        if (inputmap != null) {
            inputmap.remove(KeyStroke.getKeyStroke(37, 0));
            inputmap.remove(KeyStroke.getKeyStroke(39, 0));
            inputmap.remove(KeyStroke.getKeyStroke(38, 0));
            inputmap.remove(KeyStroke.getKeyStroke(40, 0));
            inputmap.remove(KeyStroke.getKeyStroke(36, 128));
            inputmap.remove(KeyStroke.getKeyStroke(35, 128));
        }
    }

    public void setGridFlag(boolean b) { getGrid().setGridFlag(b); }
    public boolean isGridFlagSet() { return getGrid().isGridFlagSet(); }

    public int getFirstVisibleRow() { return getGrid().getFirstVisibleRow(); }
    public int getLastVisibleRow() { return getGrid().getLastVisibleRow(); }

    public GridTable getGrid() { return (GridTable)super.getGridComponent(); }
    public StyleHelper getLadderView() { return (StyleHelper)super.getGridSettings(); }

    public LadderModel getLadderModel() { return (LadderModel)getGrid().getModel(); }
    /**
     * Assumes the model's program is a DefaultProgramFactory; otherwise the cast throws.
     */
    public DefaultProgramFactory getProgram() { return (DefaultProgramFactory)getLadderModel().getProgram(); }

    public void setLadderFlag(boolean b) {
        getLadderView().setLadderFlag(b);
        getGrid().update();
    }

    public void setPanelMode(int mode) {
        // Mode 2 installs the status overlay. Every other value installs the normal overlay.
        boolean isMonitor = mode == 2;
        getGridView().setOverlay(isMonitor ? monitorPanel : normalPanel);
        getGrid().update();
    }

    @Override
    public void setScale(double scale) {
        // The position is saved before the scale changes so the same cell can be scrolled back
        // into view after the grid is rebuilt.
        saveViewPosition();
        getLadderView().setScale(scale);
        getGrid().update(true);
    }

    public void setViewMode(int mode) {
        getLadderView().setViewMode(mode == 1);
        getGrid().update();
    }

    public void setZoomLevel(int level) {
        getLadderView().setZoomLevel(level);
        getGrid().update(true);
    }

    public void setFlagBoolean(boolean flag) {
        getLadderView().setFlagBoolean(flag);
        getGrid().update(true);
    }

    public void setSpacing(int l) {
        getLadderView().setSpacing(l);
        getGrid().update(true);
    }

    public void setLadderOption(LadderOption ladderoption) {
        getLadderView().setLadderOption(ladderoption);
        getGrid().update(true);
    }

    public void setLadderOptionB(LadderOption ladderoption) {
        getLadderView().setLadderOptionB(ladderoption);
        getGrid().update(true);
    }

    public void setLadderOptionC(LadderOption ladderoption) {
        getLadderView().setLadderOptionC(ladderoption);
        getGrid().update(true);
    }

    public void setLadderOptionD(LadderOption ladderoption) {
        getLadderView().setLadderOptionD(ladderoption);
        getGrid().update();
    }

    public void setLadderOptionE(LadderOption ladderoption) {
        getLadderView().setLadderOptionE(ladderoption);
        getGrid().update(true);
    }

    public void setLadderOptionF(LadderOption ladderoption) {
        getLadderView().setLadderOptionF(ladderoption);
        getGrid().update(true);
    }

    public void setLadderOptionG(LadderOption ladderoption) {
        getLadderView().setLadderOptionG(ladderoption);
        getGrid().update(true);
    }

    public void setLadderOptionH(LadderOption ladderoption) {
        getLadderView().setLadderOptionH(ladderoption);
        getGrid().update(true);
    }

    /**
     * Only sets colors and triggers no grid update, unlike the other setters.
     */
    public void setColors(Color color, Color color1) {
        setBackground(color);
        getViewport().setBackground(color);
        getGrid().setBackground(color);
        StyleHelper ladderview = getLadderView();
        ladderview.setBackgroundColor(color);
        ladderview.setWireColor(color1);
        getRowHeader().setBackground(color);
        getColumnHeader().setBackground(color);
    }

    public void setLadderFlagI(boolean b) {
        getLadderView().setLadderFlagI(b);
        getGrid().update();
    }

    public void update() {
        getGrid().update();
    }

    @Override
    public void stateChanged(ChangeEvent changeevent) {
        // The event source is compared with the strings "size" and "draw". Any other source is
        // ignored.
        if (changeevent.getSource().equals("size")) {
            getGridView().update();
            getGridHeader().update();
            refreshLater();
        } else if (changeevent.getSource().equals("draw"))
            repaint();
    }

    public void refreshLater() {
        // Deferred to the event thread, so the grid's monitor flag and the registry entry are
        // updated after the current event finishes.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                getGrid().setMonitorActive(monitorController.isMonitoring());
                DesktopHolder.getInstance().getMonitorRegistry().updateMonitor(monitorController);
            }
        });
    }

    private void saveViewPosition() {
        Point point = getViewport().getViewPosition();
        // Converting pixels to a row and column lets the position survive changes to cell sizes.
        int row = getGrid().rowAtY(point.y);
        int column = getGrid().columnAtX(point.x);
        savedViewPosition = (new int[] { row, column });
    }

    public void restoreViewPosition() {
        if (savedViewPosition != null) {
            int row = savedViewPosition[0];
            int column = savedViewPosition[1];
            // The position is cleared before scrolling, so the setViewPosition change event it
            // fires does not restore again.
            savedViewPosition = null;
            getViewport().setViewPosition(getGrid().getCellLocation(row, column));
        }
    }

    @Override
    public void stepUp() {
        // The position is saved before stepping so the view can return to the same cell after the
        // update.
        saveViewPosition();
        GridTable grid = getGrid();
        grid.stepUp();
        grid.update();
    }

    @Override
    public void stepDown() {
        saveViewPosition();
        GridTable grid = getGrid();
        grid.stepDown();
        grid.update();
    }

    @Override
    public void setShowAddress(boolean flag) {
        saveViewPosition();
        getLadderView().setShowAddress(flag);
        getGrid().update(true);
    }

    @Override
    public void setShowDescription(boolean flag) {
        saveViewPosition();
        getLadderView().setShowDescription(flag);
        getGrid().update();
    }

    @Override
    public void setShowSymbol(boolean flag) {
        saveViewPosition();
        getLadderView().setShowSymbol(flag);
        getGrid().update(true);
    }

    @Override
    public void setShowComment(boolean flag) {
        saveViewPosition();
        getLadderView().setShowComment(flag);
        getGrid().update(true);
    }

    @Override
    public void setShowLabels(boolean flag) {
        saveViewPosition();
        StyleHelper ladderview = getLadderView();
        ladderview.setShowInputLabels(flag);
        ladderview.setShowOutputLabels(flag);
        ladderview.setShowBoxLabels(flag);
        getGrid().update(true);
    }

    @Override
    public void setShowCrossReference(boolean flag) {
        saveViewPosition();
        getLadderView().setShowCrossReference(flag);
        getGrid().update();
    }

    @Override
    public void setMonitorMode(boolean flag, boolean apply) {
        // The model's monitor flag is always set. The controller and scroll listener change only
        // when apply is true.
        getLadderModel().setMonitorMode(flag);
        saveViewPosition();
        if (apply) {
            if (flag) {
                monitorController.startMonitor();
                // The scroll listener is added only if monitoring actually started. It may not
                // have, because of no connection or a hidden panel.
                if (monitorController.isMonitoring())
                    getVerticalScrollBar().addAdjustmentListener(scrollMonitorListener);
            } else {
                monitorController.stopMonitor();
                getVerticalScrollBar().removeAdjustmentListener(scrollMonitorListener);
            }
        }
        getGrid().update(true);
    }

    public boolean isMonitorSuspended() {
        return monitorController.isSuspended();
    }

    public void pauseMonitor() {
        // The listener is removed so scrolling while suspended does not rebuild the session.
        monitorController.suspendMonitor();
        getVerticalScrollBar().removeAdjustmentListener(scrollMonitorListener);
    }

    public void resumeMonitor() {
        monitorController.resumeMonitoring();
        // The listener comes back only when the resume really restarted monitoring, which happens
        // after the last nested suspension ends.
        if (monitorController.isMonitoring())
            getVerticalScrollBar().addAdjustmentListener(scrollMonitorListener);
    }

    @Override
    public GridSettings getGridSettings() {
        return getLadderView();
    }

    @Override
    public GridComponent getGridComponent() {
        return getGrid();
    }
}
