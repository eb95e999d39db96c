/*
 * Hosts a source text editor as a desktop panel. The constructor builds the layout: a collapsible
 * section that holds the scroll pane, error strip and read-only comment banner, a notice panel
 * above it and a caret status bar below it. The notice panel is the shared hub: it receives parser
 * notices, edit history changes, scroll adjustments, connection state and debugger events, and it
 * decides whether there are uncommitted changes. Find, replace and go-to dialogs and the docked
 * search toolbars are built in addNotify, once a window ancestor exists; they share one
 * SearchContext and report back through searchEvent. commit records an undoable snapshot inside an
 * UndoManager group, then parses tag blocks and either ends or cancels that group.
 */
package com.renlalio.apps.pac.editor.stext;

import com.renlalio.apps.pac.desktop.DesktopPanel;
import com.renlalio.apps.pac.editor.CommittableEditor;
import com.renlalio.apps.pac.editor.Destructible;
import com.renlalio.apps.pac.undoedits.RedoableEdit;
import com.renlalio.apps.pac.undoedits.UndoEditBase;
import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.apps.pac.view.EventBus;
import com.renlalio.apps.pac.view.ViewEvents;
import com.renlalio.apps.pac.view.ViewListener;
import com.renlalio.apps.undo.UndoManager;
import com.renlalio.common.model.project.AdcTask;
import com.renlalio.common.model.project.ProgramSource;
import com.renlalio.common.model.udi.TextProgramSource;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.InternalFrameEvent;

import org.fife.rsta.ui.CollapsibleSectionPanel;
import org.fife.rsta.ui.GoToDialog;
import org.fife.rsta.ui.search.AbstractFindReplaceDialog;
import org.fife.rsta.ui.search.FindDialog;
import org.fife.rsta.ui.search.FindToolBar;
import org.fife.rsta.ui.search.ReplaceDialog;
import org.fife.rsta.ui.search.ReplaceToolBar;
import org.fife.rsta.ui.search.SearchEvent;
import org.fife.rsta.ui.search.SearchListener;
import org.fife.ui.rsyntaxtextarea.ErrorStrip;
import org.fife.ui.rtextarea.ExpandedFoldRenderStrategy;
import org.fife.ui.rtextarea.FoldIndicator;
import org.fife.ui.rtextarea.FoldIndicatorIcon;
import org.fife.ui.rtextarea.Gutter;
import org.fife.ui.rtextarea.RTextAreaHighlighter;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.fife.ui.rtextarea.SearchContext;
import org.fife.ui.rtextarea.SearchEngine;
import org.fife.ui.rtextarea.SearchResult;

import unnamed.ConnectionState;
import unnamed.DebugController;
import com.renlalio.apps.ui.ErrorDialogs;
import unnamed.ParseResult;
import unnamed.ProgramAnalyzer;
import unnamed.ResourceLoader;
import unnamed.SessionManager;

/**
 * Acts as the committable editor for one TextProgramSource and as the single listener for bus
 * events, caret moves and search requests coming from the dialogs and toolbars it owns.
 */
public class SourceEditorPanel extends JPanel implements CommittableEditor, ViewListener, CaretListener, SearchListener {
  private SourceTextArea sourceArea;
  private EditorPanelBase noticeListener;
  private FindDialog findDialog;
  private ReplaceDialog replaceDialog;
  private GoToDialog goToDialog;
  /**
   * Filled by createSearchDialogs: slot 0 opens the Replace dialog, slot 1 docks the replace
   * toolbar, and slot 2 is the action that the collapsible panel itself registered for the
   * docked-replace keystroke.
   */
  private AbstractAction[] toolbarActions = new AbstractAction[3];
  private StatusBar statusBar = new StatusBar();
  private Gutter gutter;
  private ErrorStrip errorStrip;
  /**
   * Shows the program source comment above the editor; it stays hidden while empty or while the
   * notice panel asks for comments to be hidden.
   */
  private JTextArea commentArea = new JTextArea();

  public SourceEditorPanel(TextProgramSource source) {
    this.setLayout(new BorderLayout());
    this.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));

    this.addComponentListener(new ComponentAdapter() {
      public void componentResized(ComponentEvent e) {
        // errorStrip is read when the event fires, not when the listener is created; it is
        // assigned in buildEditorPanel below, before the panel can be shown or resized.
        errorStrip.revalidate();
      }
    });

    // Must be created before buildEditorPanel runs, because that method reads the program source
    // comment through sourceArea.
    this.sourceArea = new SourceTextArea(source);
    this.sourceArea.addCaretListener(this);

    RTextScrollPane scrollPane = new RTextScrollPane(this.sourceArea, true);
    CollapsibleSectionPanel editorPanel = this.buildEditorPanel(scrollPane);
    this.add(editorPanel, BorderLayout.CENTER);

    // Callable units get a TextMonitorPanel and every other module gets a ModuleNoticePanel;
    // either way one EditorPanelBase instance serves as the property, history and scroll listener
    // wired up below.
    this.noticeListener = this.sourceArea.getTextSource().getProgramModule().isCallableUnit() ? new TextMonitorPanel(this) : new ModuleNoticePanel(this);
    // RSyntaxTextArea fires this property whenever its parser notices change, so the notice panel
    // stays in step with parse results.
    this.sourceArea.addPropertyChangeListener("RSTA.parserNotices", this.noticeListener);

    EditHistory history = this.sourceArea.getEditHistory();
    history.setOptions(ConnectionState.getDefaultOptions());
    // The notice panel is attached to the history only after this reset, so any notification the
    // reset sends never reaches it.
    history.reset();
    this.sourceArea.getEditHistory().addListener(this.noticeListener);

    JScrollBar vsb = scrollPane.getVerticalScrollBar();
    vsb.addAdjustmentListener(this.noticeListener);

    this.add(this.noticeListener, BorderLayout.NORTH);
    this.add(statusBar, BorderLayout.SOUTH);

    // Deferred because the text area is not yet displayable while the constructor runs.
    SwingUtilities.invokeLater(() -> this.sourceArea.requestFocusInWindow());
  }

  /**
   * Runs each time the panel joins a displayable hierarchy; the dialogs need an owning window,
   * which only exists from this point, so they and their actions are rebuilt here on every call.
   */
  public void addNotify() {
    super.addNotify();

    if (this.findDialog != null) {
      this.findDialog.dispose();
      this.replaceDialog.dispose();
      this.goToDialog.dispose();
    }
    this.createSearchDialogs();

    ActionMap dMap = this.findDialog.getRootPane().getActionMap();
    ActionMap rMap = this.replaceDialog.getRootPane().getActionMap();
    // Gets back the four actions that createSearchDialogs stored in the dialog root panes: Ctrl+F
    // from the replace dialog is Find, and the find dialog holds Replace (Ctrl+R), Docked Find
    // (Ctrl+Shift+F) and Docked Replace (Ctrl+Shift+R).
    AbstractAction[] actions = new AbstractAction[] {
        (AbstractAction) rMap.get(KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_DOWN_MASK)),
        (AbstractAction) dMap.get(KeyStroke.getKeyStroke(KeyEvent.VK_R, KeyEvent.CTRL_DOWN_MASK)),
        (AbstractAction) dMap.get(KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK)),
        (AbstractAction) dMap.get(KeyStroke.getKeyStroke(KeyEvent.VK_R, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK)) };
    AbstractButton[] buttons = noticeListener.getToolbarButtons();
    // Buttons are paired with actions by index, so the notice panel must supply no more than four
    // buttons, in the order listed above.
    IntStream.range(0, buttons.length).forEach(i -> bindButton(buttons[i], actions[i]));

    // All six event types are delivered to viewChanged; they are unregistered in removeNotify, so
    // bus traffic only reaches the panel while it is displayed.
    EventBus.register(ViewEvents.SourceEvent.class, this);
    EventBus.register(ViewEvents.EditEvent.class, this);
    EventBus.register(ViewEvents.ScopeEvent.class, this);
    EventBus.register(ViewEvents.ProjectChangedEvent.class, this);
    EventBus.register(ViewEvents.StyleEvent.class, this);
    EventBus.register(ViewEvents.ProfileChangedEvent.class, this);
    ConnectionState.AddPropertyChangeListener(this.noticeListener);
    // Detached editors never subscribe to the debug controller, and removeNotify repeats the same
    // check so that add and remove stay balanced.
    if (!this.sourceArea.isDetached())
      DebugController.getInstance().addListener(this.noticeListener);
  }

  /**
   * Reverses every subscription made in addNotify; the dialogs themselves are left in place until
   * addNotify creates new ones.
   */
  public void removeNotify() {
    super.removeNotify();

    EventBus.unregister(ViewEvents.SourceEvent.class, this);
    EventBus.unregister(ViewEvents.EditEvent.class, this);
    EventBus.unregister(ViewEvents.ScopeEvent.class, this);
    EventBus.unregister(ViewEvents.ProjectChangedEvent.class, this);
    EventBus.unregister(ViewEvents.StyleEvent.class, this);
    EventBus.unregister(ViewEvents.ProfileChangedEvent.class, this);
    ConnectionState.RemovePropertyChangeListener(this.noticeListener);
    if (!this.sourceArea.isDetached())
      DebugController.getInstance().removeListener(this.noticeListener);
  }

  /**
   * Makes the action's accelerator work anywhere in the window by mapping it, under
   * WHEN_IN_FOCUSED_WINDOW, to a click on the button, so the button's pressed feedback and action
   * both run.
   */
  private void bindButton(AbstractButton button, AbstractAction action) {
    button.setAction(action);
    KeyStroke keyStroke = (KeyStroke) action.getValue("AcceleratorKey");
    button.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(keyStroke, keyStroke);
    button.getActionMap().put(keyStroke, new AbstractAction() {
      public void actionPerformed(ActionEvent evt) {
        button.doClick();
      }
    });
    // The key is shown by casting its key code to a char, which holds for letter keys:
    // Ctrl+Shift+F on "Docked Find" yields "Docked Find (Ctrl+Shift+F)".
    button.setToolTipText((String) action.getValue("Name") + " (" +
        KeyEvent.getModifiersExText(keyStroke.getModifiers()) + "+" + (char) keyStroke.getKeyCode() + ")");
  }

  public SourceTextArea getEditor() {
    return this.sourceArea;
  }

  public EditorPanelBase getNoticeListener() {
    return noticeListener;
  }

  Gutter getGutter() {
    return gutter;
  }

  ErrorStrip getErrorStrip() {
    return errorStrip;
  }

  /**
   * Sets up folding in the gutter with the square FoldIcon in both states and keeps expanded folds
   * marked, then lays out the error strip to the east, the comment banner to the north and the
   * scroll pane in the center.
   */
  private CollapsibleSectionPanel buildEditorPanel(RTextScrollPane sp) {
    sp.setFoldIndicatorEnabled(true);

    gutter = sp.getGutter();
    gutter.setFoldIcons(new FoldIcon(true), new FoldIcon(false));
    gutter.setExpandedFoldRenderStrategy(ExpandedFoldRenderStrategy.ALWAYS);

    // Only the first FoldIndicator child of the gutter is configured; the loop stops as soon as it
    // finds one.
    for (Component c : gutter.getComponents())
      if (c instanceof FoldIndicator indic) {
        indic.setShowArmedFoldRange(true);
        break;
      }

    gutter.setIconRowHeaderEnabled(true);

    // A vertical gap of zero lets the comment banner sit directly on top of the editor.
    CollapsibleSectionPanel csp = new CollapsibleSectionPanel();
    ((BorderLayout) csp.getLayout()).setVgap(0);

    // Error strip
    errorStrip = new ErrorStrip(sourceArea);
    csp.add(errorStrip, BorderLayout.EAST);

    // Comment
    String comment = getProgramSource().getComment();
    // An empty comment is stored as no text, so updateCommentVisibility treats it as absent.
    commentArea.setText((comment == null || comment.isEmpty()) ? null : comment);
    // Disabling the area keeps it out of focus and selection, and setting the disabled colour to
    // the normal foreground stops the text from looking greyed out.
    commentArea.setDisabledTextColor(commentArea.getForeground());
    commentArea.setEditable(false);
    commentArea.setEnabled(false);
    JPanel temp = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
    temp.setBackground(commentArea.getBackground());
    temp.add(commentArea);
    csp.add(temp, BorderLayout.NORTH);

    csp.add(sp);

    return csp;
  }

  /**
   * When the window ancestor is a Frame, the dialogs are owned by it; otherwise the Dialog
   * constructors are used, with a null owner when the ancestor is neither kind of window.
   */
  private void createSearchDialogs() {
    Window parent = SwingUtilities.getWindowAncestor(this);
    Frame frame = (parent instanceof Frame) ? (Frame) parent : null;
    Dialog dialog = (parent instanceof Dialog) ? (Dialog) parent : null;
    boolean owned = frame != null;
    CollapsibleSectionPanel csp = this.getCollapsiblePanel();

    FindToolBar findToolBar = new FindToolBar(this) {
      // Toggling mark-all on the toolbar does nothing here; the highlight count is reported from
      // searchEvent instead.
      protected void doMarkAll(boolean val) {
      }
    };
    // Any hierarchy change, such as docking or hiding the toolbar, removes mark-all highlights and
    // clears the status message.
    findToolBar.addHierarchyListener(e -> clearSearchState());
    ReplaceToolBar replaceToolBar = new ReplaceToolBar(this) {
      protected void doMarkAll(boolean val) { // Ignore markAll
      }
    };
    replaceToolBar.addHierarchyListener(e -> clearSearchState());

    this.findDialog = this.configureDialog(owned ? new FindDialog(frame, this) : new FindDialog(dialog, this));
    JRootPane root = findDialog.getRootPane();
    InputMap dIn = root.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    ActionMap dMap = root.getActionMap();

    this.replaceDialog = this.configureDialog(owned ? new ReplaceDialog(frame, this) : new ReplaceDialog(dialog, this));
    root = replaceDialog.getRootPane();
    InputMap rIn = root.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    ActionMap rMap = root.getActionMap();

    this.goToDialog = this.configureDialog(owned ? new GoToDialog(frame) : new GoToDialog(dialog));
    ((JComponent) goToDialog.getContentPane()).setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    goToDialog.pack();

    // Attach Find action to ours
    KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_DOWN_MASK);
    AbstractAction action = this.createSearchAction("Find", new ImageIcon(ResourceLoader.getResourceUrl("apps/images/" +
        "cross_reference/search.png")), keyStroke, csp, this.findDialog, null);
    // Registered on the replace dialog, so pressing Ctrl+F there hides it and opens the find
    // dialog.
    rIn.put(keyStroke, keyStroke);
    rMap.put(keyStroke, action);

    // Attach Replace action to ours
    KeyStroke replaceKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_R, KeyEvent.CTRL_DOWN_MASK);
    this.toolbarActions[0] = this.createSearchAction("Replace", new ImageIcon(ResourceLoader.getResourceUrl("" +
        "apps/images/cross_reference/search_replace.png")), replaceKeyStroke, csp, this.replaceDialog, null);
    // The reverse switch: Ctrl+R inside the find dialog moves over to the replace dialog.
    dIn.put(replaceKeyStroke, replaceKeyStroke);
    dMap.put(replaceKeyStroke, this.toolbarActions[0]);

    KeyStroke dockedFindKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK);
    AbstractAction dockedFindAction = this.createSearchAction("Docked Find", new ImageIcon(ResourceLoader.getResourceUrl("apps/images/" +
        "cross_reference/search_toolbar.png")), dockedFindKeyStroke, csp, null, findToolBar);
    // The collapsible panel binds this keystroke to an action of its own; the dialogs get
    // dockedFindAction instead, which also hides whichever dialog is open.
    csp.addBottomComponent(dockedFindKeyStroke, findToolBar);
    Stream.of(new InputMap[] { dIn, rIn }).forEach(map -> map.put(dockedFindKeyStroke, dockedFindKeyStroke));
    Stream.of(new ActionMap[] { dMap, rMap }).forEach(map -> map.put(dockedFindKeyStroke, dockedFindAction));

    KeyStroke dockedReplaceKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_R, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK);
    this.toolbarActions[1] = this.createSearchAction("Docked Replace", new ImageIcon(ResourceLoader.getResourceUrl("" +
        "apps/images/cross_reference/search_replace_toolbar.png")), dockedReplaceKeyStroke, csp, null, replaceToolBar);
    csp.addBottomComponent(dockedReplaceKeyStroke, replaceToolBar);
    // Takes the panel's own action for the docked-replace keystroke, which addBottomComponent
    // created on the line above.
    this.toolbarActions[2] = (AbstractAction) csp.getActionMap().get(dockedReplaceKeyStroke);
    Stream.of(new InputMap[] { dIn, rIn }).forEach(map -> map.put(dockedReplaceKeyStroke, dockedReplaceKeyStroke));
    Stream.of(new ActionMap[] { dMap, rMap }).forEach(map -> map.put(dockedReplaceKeyStroke, this.toolbarActions[1]));

    // Every dialog and toolbar shares the find dialog's context, so search text and options carry
    // over when the user switches between them.
    SearchContext context = this.findDialog.getSearchContext();
    this.replaceDialog.setSearchContext(context);
    findToolBar.setSearchContext(context);
    replaceToolBar.setSearchContext(context);
  }

  AbstractAction[] getToolbarActions() {
    return this.toolbarActions;
  }

  /**
   * Closes both dialogs and collapses any docked toolbar; it uses fields set in
   * createSearchDialogs, so it only works after addNotify.
   */
  void hideSearchPanels() {
    this.findDialog.setVisible(false);
    this.replaceDialog.setVisible(false);
    this.getCollapsiblePanel().hideBottomComponent();
  }

  /**
   * Looks only at direct children and returns null when there is none; the match is the panel
   * added at CENTER in the constructor.
   */
  private CollapsibleSectionPanel getCollapsiblePanel() {
    return (CollapsibleSectionPanel) Stream.of(this.getComponents())
        .filter(c -> c instanceof CollapsibleSectionPanel)
        .map(c -> (CollapsibleSectionPanel) c)
        .findFirst()
        .orElse(null);
  }

  private AbstractAction createSearchAction(String text, Icon icon, KeyStroke keyStroke,
                                            final CollapsibleSectionPanel csp,
                                            final AbstractFindReplaceDialog dialog,
                                            final FindToolBar toolBar) {
    // Shows at most one dialog, the one passed in, and either docks the given toolbar or collapses
    // the bottom area. For example, a null dialog with findToolBar hides both dialogs and docks
    // the find bar.
    AbstractAction action = new AbstractAction() {
      public void actionPerformed(ActionEvent evt) {
        SourceEditorPanel.this.findDialog.setVisible(dialog == SourceEditorPanel.this.findDialog);
        SourceEditorPanel.this.replaceDialog.setVisible(dialog == SourceEditorPanel.this.replaceDialog);
        if (toolBar != null)
          csp.showBottomComponent(toolBar);
        else
          csp.hideBottomComponent();
      }
    };

    return configureAction(action, text, icon, keyStroke);
  }

  /**
   * When no keystroke is given, the action's existing accelerator is used for the tooltip. Ctrl+R
   * on "Replace" produces the tooltip "Replace (Ctrl+R)"; with no accelerator the tooltip is just
   * the name.
   */
  AbstractAction configureAction(AbstractAction action, String text, Icon icon, KeyStroke keyStroke) {
    if (keyStroke != null)
      action.putValue(Action.ACCELERATOR_KEY, keyStroke);
    else
      keyStroke = (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
    action.putValue(Action.NAME, text);
    action.putValue(Action.SMALL_ICON, icon);
    text = text + (keyStroke != null ? (" (" + KeyEvent.getModifiersExText(keyStroke.getModifiers()) + "+" +
        KeyEvent.getKeyText(keyStroke.getKeyCode()) + ")") : "");
    action.putValue(Action.SHORT_DESCRIPTION, text);
    return action;
  }

  GoToDialog getGoToDialog() {
    return this.goToDialog;
  }

  /**
   * Called from hierarchy listeners whenever a search dialog or toolbar is shown, hidden or moved.
   */
  private void clearSearchState() {
    this.sourceArea.clearMarkAllHighlights();
    this.statusBar.setMessage("");
  }

  /**
   * Moves the dialog's content components into a new BorderLayout panel, the first to NORTH and
   * the second to SOUTH, so the content pane must hold at most two components.
   */
  private <T extends JDialog> T configureDialog(T dialog) {
    dialog.setResizable(false);
    dialog.addHierarchyListener(e -> clearSearchState());

    JRootPane root = dialog.getRootPane();
    // The default button is read before the content pane is swapped and set again afterwards, so
    // Enter still triggers it.
    JButton button = root.getDefaultButton();

    JPanel panel = new JPanel(new BorderLayout());
    String[] dirs = { BorderLayout.NORTH, BorderLayout.SOUTH };
    Component[] comps = dialog.getContentPane().getComponents();
    IntStream.range(0, comps.length).forEach(i -> panel.add(comps[i], dirs[i]));
    dialog.setContentPane(panel);

    root.setDefaultButton(button);
    dialog.pack();
    return dialog;
  }

  /**
   * applyChanges runs between begin and end of an atomic edit, so all the document changes it
   * makes form a single step in the text area's undo.
   */
  public void runAtomicEdit() {
    this.sourceArea.beginAtomicEdit();
    EditHistory history = this.sourceArea.getEditHistory();
    history.applyChanges();
    this.sourceArea.endAtomicEdit();
  }

  public void copyFrom(SourceEditorPanel source) {
    // The notice panel is detached during the copy so the copied text does not reach it as edits,
    // then it is attached again.
    this.sourceArea.getEditHistory().removeListener(this.noticeListener);
    this.sourceArea.copyFrom(source.sourceArea);
    this.sourceArea.getEditHistory().addListener(this.noticeListener);
  }

  public boolean hasUncommittedChanges() {
    return this.noticeListener.hasUncommittedChanges();
  }

  /**
   * Takes the session lock and releases it straight away, then commits with validation turned on.
   */
  public boolean commitChanges() {
    SessionManager session = SessionManager.getInstance();
    session.lock();
    session.unlock();
    return this.commit(true);
  }

  /**
   * Commits the editor text to the program source, recording an undoable edit when there are uncommitted changes.
   *
   * @param validate Null to commit without parsing the source; otherwise passed on to the tag block analyzer.
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  public boolean commit(Boolean validate) {
    // Every exit below that parses either ends or cancels this group, so the snapshot edit is kept
    // only when the commit succeeds.
    UndoManager.startGroup();
    String text = this.sourceArea.getText();

    // Snapshot for undo/redo if there are changes
    if (this.noticeListener.hasUncommittedChanges()) {
      TextProgramSource source = this.sourceArea.getTextSource();
      String content = source.getContent();
      EditHistory history = this.sourceArea.getEditHistory();
      TreeSet tagBlocks = source.getTagBlocks();
      SortedSet instructionLists = source.getPlacedInstructionLists();
      TreeSet newTagBlocks = history.getTagBlocks();
      SortedSet newInstructionLists = history.getPlacedInstructionLists();
      AdcTask task = source instanceof AdcTask ? (AdcTask) source : null;
      boolean dirty = task != null && task.getDirty();
      history.snapshot();

      class CommitUndoEdit extends UndoEditBase implements RedoableEdit {
        public void undo() {
          super.undo();
          source.setTagBlocks(tagBlocks);
          source.setContent(content, instructionLists);
          history.restoreState();
          notifyEditApplied();
          SourceEditorPanel.this.noticeListener.refreshNotices();
          // Undo puts back the dirty flag captured before the commit, while redo always marks the
          // task dirty.
          if (task != null) {
            task.setDirty(dirty);
            task.fireDirtyStateChanged();
          }
        }

        public void redo() {
          super.redo();
          source.setContent(text, newInstructionLists);
          source.setTagBlocks(newTagBlocks);
          history.reapplyState();
          notifyEditApplied();
          SourceEditorPanel.this.noticeListener.refreshNotices();
          if (task != null) {
            task.setDirty(true);
            task.fireDirtyStateChanged();
          }
        }
      }

      UndoManager.addEdit(new CommitUndoEdit());
    }

    // Early exit without parsing
    if (validate == null) {
      UndoManager.endGroup();
      return true;
    }

    // Synchronize the program source
    TextProgramSource source = this.sourceArea.getTextSource();
    if (!source.isEnabled()) {
      UndoManager.endGroup();
      return true;
    }
    try {
      ParseResult parseResult = ErrorDialogs.createParseResult(source.getProgramModule());
      ProgramAnalyzer.TagBlockAnalyzer analyzer = new ProgramAnalyzer.TagBlockAnalyzer(parseResult, validate.booleanValue());
      // On success the group is ended and the notice panel told; on parse failure the group is
      // cancelled, discarding the snapshot, and the errors are shown.
      if (analyzer.parseTagBlocks(source, text)) {
        UndoManager.endGroup();
        this.noticeListener.onCommitted();
        return true;
      } else {
        UndoManager.cancelGroup();
        ErrorDialogs.showErrors(this, parseResult.getErrorList(), false, false, true);
      }
    } catch (Exception e) {
      // Any exception while parsing cancels the group and returns false without showing a message.
      UndoManager.cancelGroup();
    }
    return false;
  }

  public ProgramSource getProgramSource() {
    return this.sourceArea.getTextSource();
  }

  public void internalFrameClosed(InternalFrameEvent e) {
  }

  public void internalFrameOpened(InternalFrameEvent e) {
  }

  /**
   * Cancel or closing the prompt leaves the frame open, and so does a failed commit after Yes; No
   * closes the frame and drops the uncommitted text.
   */
  public void internalFrameClosing(InternalFrameEvent e) {
    if (this.hasUncommittedChanges()) {
      int option = JOptionPane.showConfirmDialog(this,
          "There are uncommitted changes.\nDo you want to commit the changes?", "Confirm", JOptionPane.YES_NO_CANCEL_OPTION,
          JOptionPane.QUESTION_MESSAGE);
      if (option != JOptionPane.YES_OPTION && option != JOptionPane.NO_OPTION)
        return;
      if (option == JOptionPane.YES_OPTION && !this.commitChanges())
        return;
    }
    e.getInternalFrame().dispose();
    // After dispose the notice panel stops receiving history events, and a task source is taken
    // out of monitoring.
    this.sourceArea.getEditHistory().removeListener(this.noticeListener);
    if (this.getProgramSource() instanceof AdcTask task)
      task.setMonitoring(false);
  }

  public void internalFrameIconified(InternalFrameEvent e) {
  }

  public void internalFrameDeiconified(InternalFrameEvent e) {
  }

  /**
   * Refreshes a task source, then tells the bus which source now has focus.
   */
  public void internalFrameActivated(InternalFrameEvent e) {
    ProgramSource source = this.getProgramSource();
    if (source instanceof AdcTask task)
      PacUtils.refreshTask(task);
    EventBus.post(new ViewEvents.FocusEvent(source, null, null, null, null));
  }

  public void internalFrameDeactivated(InternalFrameEvent e) {
    // A FocusEvent built with no arguments announces that this editor lost focus.
    EventBus.post(new ViewEvents.FocusEvent());
  }

  public void setLineHighlight(int row, int column) {
    this.scrollToLine(row, column);
  }

  public void update() {
    this.repaint();
  }

  /**
   * Sampling is paused while the program runs and resumed when it stops, only when the notice
   * panel is monitoring; both changes are deferred to the event dispatch thread.
   */
  public void onProgramStarted() {
    if (this.noticeListener.isMonitoring())
      SwingUtilities.invokeLater(() -> this.noticeListener.disableSampling());
  }

  public void onProgramStopped() {
    if (this.noticeListener.isMonitoring())
      SwingUtilities.invokeLater(() -> this.noticeListener.enableSampling());
  }

  public void showProgramCounter() {
    int row = this.getProgramSource().getProgramCounter();
    if (row >= 0) {
      this.sourceArea.getEditHistory().highlightProgramCounter(row);
      this.setLineHighlight(row + 1, 1);
      try {
        this.sourceArea.scrollRectToVisible(this.sourceArea.modelToView2D(
            this.sourceArea.getLineStartOffset(row)).getBounds());
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Shows "L<line>:C<column>" on the left, with "[S<count>]" added only while text is selected,
   * and the last search message on the right.
   */
  private static class StatusBar extends JPanel {
    private JLabel lineLabel = new JLabel("1");
    private JLabel columnLabel = new JLabel("1");
    private JLabel selectionLabel = new JLabel();
    private JPanel selectionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    private JLabel messageLabel = new JLabel();

    private StatusBar() {
      this.setLayout(new BorderLayout());

      JPanel temp = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      Function<String, JLabel> gen = str -> {
        JLabel l = new JLabel(str);
        l.setForeground(Color.GRAY);
        return l;
      };
      temp.add(gen.apply("L"));
      temp.add(lineLabel);
      temp.add(Box.createHorizontalStrut(2));
      temp.add(gen.apply(":"));
      temp.add(Box.createHorizontalStrut(2));
      temp.add(gen.apply("C"));
      temp.add(columnLabel);
      selectionPanel.setVisible(false);
      selectionPanel.add(Box.createHorizontalStrut(2));
      selectionPanel.add(gen.apply("[S"));
      selectionPanel.add(selectionLabel);
      selectionPanel.add(gen.apply("]"));
      temp.add(selectionPanel);

      this.add(temp, BorderLayout.LINE_START);
      this.add(messageLabel, BorderLayout.LINE_END);
    }

    private void updateStatus(int line, int column, int selection) {
      lineLabel.setText(String.valueOf(line));
      columnLabel.setText(String.valueOf(column));
      selectionLabel.setText(String.valueOf(selection));
      selectionPanel.setVisible(selection > 0);
    }

    private void setMessage(String message) {
      messageLabel.setText(message);
    }
  }

  /**
   * Draws fold markers as squares whose side is half the line height, so a 16 pixel line gives an
   * 8 pixel box.
   */
  private class FoldIcon extends FoldIndicatorIcon {
    private FoldIcon(boolean collapsed) {
      super(collapsed);
    }

    private int getFoldIconSize() {
      return SourceEditorPanel.this.sourceArea.getLineHeight() / 2;
    }

    public int getIconHeight() {
      return this.getFoldIconSize();
    }

    public int getIconWidth() {
      return this.getFoldIconSize();
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
      FoldIndicator fold = (FoldIndicator) c;
      Color temp;
      // The armed colours are used only when the icon is armed and the indicator defines them;
      // otherwise the normal background and foreground apply.
      g.setColor(this.isArmed() && (temp = fold.getFoldIconArmedBackground()) != null ? temp : fold.getFoldIconBackground());
      int dim = this.getFoldIconSize();
      g.fillRect(x, y, dim, dim);
      g.setColor(this.isArmed() && (temp = fold.getArmedForeground()) != null ? temp : fold.getForeground());
      g.drawRect(x, y, dim, dim);

      // Horizontal line representing box "collapse" indicator
      int end = dim / 2;
      g.drawLine(x + 2, y + end, x + dim - 2, y + end);

      // If collapsed, finish the plus sign for the "expand" indicator
      if (this.isCollapsed())
        g.drawLine(x + end, y + 2, x + end, y + dim - 2);
    }
  }

  /* *****************************************************************************************************************
   * Interface implementations
   * ****************************************************************************************************************/
  // <editor-fold>

  @Override
  public void viewChanged(ViewEvents.ViewEvent<?> event) {
    // The kind enum alone picks the branch, so kinds not tested below are ignored.
    Enum<?> type = event.getType();
    if (type == ViewEvents.SourceEvent.Kind.UPDATED || type == ViewEvents.ProfileChangedEvent.Kind.CHANGED)
      this.noticeListener.onStructureChanged();
    else if (type == ViewEvents.EditEvent.Kind.EDITED || type == ViewEvents.ScopeEvent.Kind.UPDATED) {
      // Edits and scope changes repaint highlights, match the gutter to the editor background and
      // reload the comment banner, whose visibility follows the notice panel setting.
      this.sourceArea.refreshHighlights();
      this.gutter.setBackground(this.sourceArea.getBackground());
      this.commentArea.setText(this.getProgramSource().getComment());
      this.updateCommentVisibility(this.noticeListener.isCommentVisible());
      this.revalidate();
    } else {
      boolean save;
      // A save marks the history as saved and a download marks it as unsaved.
      if ((save = (type == ViewEvents.ProjectChangedEvent.Type.SAVED)) || type == ViewEvents.ProjectChangedEvent.Type.DOWNLOADED) {
        EditHistory history = this.sourceArea.getEditHistory();
        if (save)
          history.markSaved();
        else
          history.markUnsaved();
      } else if (type == ViewEvents.StyleEvent.Kind.VALIDATED) {
        this.sourceArea.getEditHistory().refreshValidation();
      }
    }
  }

  @Override
  public void caretUpdate(CaretEvent e) {
    // Both values are shown one-based: a caret on the third line at offset 4 displays L3:C5. The
    // selection size is a character count and is zero when nothing is selected.
    int line = this.sourceArea.getCaretLineNumber() + 1;
    int col = this.sourceArea.getCaretOffsetFromLineStart() + 1;
    int sel = this.sourceArea.getSelectionEnd() - this.sourceArea.getSelectionStart();
    this.statusBar.updateStatus(line, col, sel);
  }

  public void searchEvent(SearchEvent e) {
    SearchEvent.Type cmd = e.getType();
    SearchContext ctx = e.getSearchContext();
    String verb = null;
    int count = 0;
    // wasFound only decides whether error feedback is given; the status message depends on verb
    // and count alone.
    boolean wasFound = true;

    switch (cmd) {
      case MARK_ALL:
        SearchResult result = SearchEngine.markAll(this.sourceArea, ctx);
        verb = "marked";
        count = result.getMarkedCount();
        break;

      case FIND:
        result = SearchEngine.find(this.sourceArea, ctx);
        // A mark-all count is reported only when the context asks for mark-all; otherwise the
        // message is cleared.
        if (e.getSearchContext().getMarkAll()) {
          RTextAreaHighlighter highlighter = (RTextAreaHighlighter) this.sourceArea.getHighlighter();
          verb = "marked";
          count = highlighter.getMarkAllHighlightCount();
        }
        // A match reached only by wrapping around counts as not found, so the look and feel gives
        // error feedback.
        wasFound = result.wasFound() && !result.isWrapped();
        if (!wasFound)
          UIManager.getLookAndFeel().provideErrorFeedback(this.sourceArea);
        break;

      case REPLACE:
        result = SearchEngine.replace(this.sourceArea, ctx);
        wasFound = result.wasFound() && !result.isWrapped();
        if (!wasFound)
          UIManager.getLookAndFeel().provideErrorFeedback(this.sourceArea);
        break;

      case REPLACE_ALL:
        this.sourceArea.setSearchInProgress(true);
        result = SearchEngine.replaceAll(this.sourceArea, ctx);
        SwingUtilities.invokeLater(() -> this.sourceArea.setSearchInProgress(false));
        verb = "replaced";
        count = result.getCount();
        break;

      default:
        break;
    }

    // Five marked matches give "5 occurrences marked"; a plain find or a single replace clears the
    // message.
    this.statusBar.setMessage(verb == null ? "" : count + " occurrences " + verb);
  }
  // </editor-fold>

  /* *****************************************************************************************************************
   * Utility methods
   * ****************************************************************************************************************/
  // <editor-fold>
  public String getSelectedText() {
    return this.sourceArea.getSelectedText();
  }

  public void scrollToLine(int row, int column) {
    this.sourceArea.scrollToLine(row, column);
  }

  /**
   * The comment is shown only when it was asked for and the area holds text.
   */
  void updateCommentVisibility(boolean visible) {
    String content = this.commentArea.getText();
    this.commentArea.setVisible(visible && content != null && !content.isEmpty());
    this.revalidate();
  }

  @Override
  public void destruct() {
    // Only notice panels that implement Destructible have anything to release.
    if (this.noticeListener instanceof Destructible d)
      d.destruct();
  }

  @Override
  public DesktopPanel getDesktopPanel() {
    // The notice panel, not this editor, serves as the desktop panel.
    return this.getNoticeListener();
  }
  // </editor-fold>
}
