/*
 * The data view's panel: one shared instance, which takes the data view settings of the user
 * profile (column settings, the flag, the display format, style and mode) and redraws with them.
 * It shows lists of tags to watch, one tab each under its title (Monitor in Data View sends the
 * tags of the selected rungs here) and those of the histogram series on the data view's desktop,
 * reads their values while the PLC is connected, and keeps the lists as the project's data view
 * data.
 */
package com.renlalio.apps.pac.desktop.dataview2panel;

import com.renlalio.apps.pac.desktop.Desktop2;
import com.renlalio.apps.pac.desktop.dataview2panel.table.DataViewTable;
import com.renlalio.apps.pac.plc.histogram.HistogramModel;
import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.apps.pac.util.LinkUtil;
import com.renlalio.apps.pac.view.EventBus;
import com.renlalio.apps.pac.view.ViewEvents;
import com.renlalio.apps.util.AppContext;
import com.renlalio.common.model.monitor.MonitorListener;
import com.renlalio.common.model.project.AdcProjectLink;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcTagList;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import unnamed.ConnectionState;
import unnamed.TagNameDictionary;
import unnamed.TagMonitorService;

public class DataViewPanel extends JPanel implements MonitorListener {

    /** The type under which the tag lists are kept in the project's DataViewDataList. */
    public static final String TAG_LISTS = "tags";

    private static DataViewPanel panel;

    private final Map<String, String> settings = new HashMap<>();
    private boolean flag;
    private String format;
    private String style;
    private String mode;

    private final JTabbedPane tabs = new JTabbedPane();
    /** The panes by title, in the order they were opened. */
    private final Map<String, DataViewScrollPane> panes = new LinkedHashMap<>();
    private boolean modified;
    private JDialog window;

    public static JPanel getPanel() {
        if (panel == null) {
            panel = new DataViewPanel();
        }
        return panel;
    }

    private DataViewPanel() {
        super(new BorderLayout());
        add(tabs, BorderLayout.CENTER);
    }

    /**
     * Shows the tags (each once) under the title, in a new tab or in the tab that has that title
     * already, brings the panel up and reads the tags' values when the PLC is connected.
     */
    public void monitorTags(Collection<? extends AdcAbstractTag> tags, String title) {
        DataViewScrollPane pane = panes.get(title);
        if (pane == null) {
            pane = new DataViewScrollPane();
            panes.put(title, pane);
            tabs.addTab(title, pane);
        }
        getTable(pane).getDataModel().setTags(tags);
        tabs.setSelectedComponent(pane);
        modified = true;
        showPanel();
        AdcProjectLink link = LinkUtil.getProjectLink();
        if (link != null && ConnectionState.isConnected()) {
            AdcTagList list = new AdcTagList();
            panes.values().forEach(p -> getTable(p).getDataModel().getTags().forEach(list::addTag));
            TagMonitorService service = new TagMonitorService();
            service.unsubscribe(link.getPlcId(), this);
            service.subscribe(link, list, this);
        }
    }

    /**
     * Asks for a histogram series, its name, trigger tag and channel tags (separated by ';'), and
     * keeps it on the data view's desktop, where Find Tag finds its tags; a missing name or an
     * unknown tag is told.
     */
    public void newHistogramSeries(Component owner) {
        JTextField name = new JTextField(), trigger = new JTextField(), channels = new JTextField();
        Object[] form = { "Name", name, "Trigger tag", trigger, "Channel tags (separated by ';')", channels };
        if (JOptionPane.showConfirmDialog(owner, form, "New Histogram Series", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        if (name.getText().isBlank()) {
            JOptionPane.showMessageDialog(owner, "The series needs a name", "New Histogram Series", JOptionPane.ERROR_MESSAGE);
            return;
        }
        TagNameDictionary dictionary = PacUtils.getTagDictionary();
        List<AdcAbstractTag> tags = new ArrayList<>();
        for (String tagName : (trigger.getText().trim() + ";" + channels.getText()).split(";")) {
            AdcAbstractTag tag = dictionary == null ? null : dictionary.getTag(tagName.trim());
            if (tag == null && (tags.isEmpty() || !tagName.isBlank())) {
                JOptionPane.showMessageDialog(owner, "No tag '" + tagName.trim() + "'", "New Histogram Series", JOptionPane.ERROR_MESSAGE);
                return;
            }
            if (tag != null) {
                tags.add(tag);
            }
        }
        HistogramModel series = new HistogramModel();
        series.getTrigger().setData(tags.get(0));
        tags.subList(1, tags.size()).forEach(t -> series.getChannels().add(t.getTagName()));
        Desktop2.getInstance().putModel(PacUtils.getHistogramType(), name.getText().trim(), series);
        showHistogram(name.getText().trim(), series, true);
    }

    /**
     * Shows the histogram series' trigger and channel tags under its name; unless open, only a
     * series shown already is shown anew.
     */
    public void showHistogram(String name, HistogramModel series, boolean open) {
        if (!open && !panes.containsKey("Histogram " + name)) {
            return;
        }
        TagNameDictionary dictionary = PacUtils.getTagDictionary();
        List<AdcAbstractTag> tags = new ArrayList<>();
        tags.add(series.getTrigger().getTag());
        for (int i = 0; i < series.getChannels().size() && dictionary != null; i++) {
            tags.add(dictionary.getTag((String) series.getChannels().getSeriesKey(i)));
        }
        tags.removeIf(java.util.Objects::isNull);
        monitorTags(tags, "Histogram " + name);
    }

    /**
     * The tags shown under a title, or null when no tab has that title.
     */
    public List<AdcAbstractTag> getMonitoredTags(String title) {
        DataViewScrollPane pane = panes.get(title);
        return (pane == null) ? null : getTable(pane).getDataModel().getTags();
    }

    private static DataViewTable getTable(DataViewScrollPane pane) {
        return (DataViewTable) pane.getViewport().getView();
    }

    /**
     * Opens the panel in a window of the main frame when it is not shown anywhere.
     */
    private void showPanel() {
        if (isShowing() || java.awt.GraphicsEnvironment.isHeadless()) {
            return;
        }
        if (window == null) {
            window = new JDialog(AppContext.getMainFrame(), "Data View", false);
            window.setSize(500, 350);
            window.setLocationRelativeTo(AppContext.getMainFrame());
        }
        if (getParent() == null) {
            window.getContentPane().add(this, BorderLayout.CENTER);
        }
        window.setVisible(true);
    }

    /**
     * The tag lists as the project keeps them: for each title, the names of its tags.
     */
    public DataViewDataList getDataView2Data() {
        DataViewDataList data = new DataViewDataList();
        Map<String, Object> lists = data.getModels(TAG_LISTS);
        panes.forEach((title, pane) -> lists.put(title, getTable(pane).getDataModel().getTags().stream()
                .map(AdcAbstractTag::getTagName).collect(Collectors.toCollection(ArrayList::new))));
        return data;
    }

    /**
     * Told that the data view data was saved with the project.
     */
    public void dataSaved() {
        modified = false;
    }

    @Override
    public void tagsUpdated(Object source, AdcTagList tags) {
        SwingUtilities.invokeLater(() -> panes.values().forEach(p -> getTable(p).refreshData()));
    }

    @Override
    public void monitorEvent(int code, Object data) {
    }

    public void applySettings(Map<String, String> newSettings) {
        settings.clear();
        settings.putAll(newSettings);
        repaint();
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
        repaint();
    }

    /**
     * Takes the number format; when it names one of the formats, the data views are told that it
     * changed from the one before.
     */
    public void setFormat(String format) {
        ViewEvents.SettingEvent.Setting before = toSetting(this.format);
        this.format = format;
        ViewEvents.SettingEvent.Setting now = toSetting(format);
        if (now != null) {
            EventBus.post(new ViewEvents.SettingEvent(now, before));
        }
        repaint();
    }

    private static ViewEvents.SettingEvent.Setting toSetting(String format) {
        for (ViewEvents.SettingEvent.Setting s : ViewEvents.SettingEvent.Setting.values()) {
            if (s.name().equalsIgnoreCase(format)) {
                return s;
            }
        }
        return null;
    }

    public void setStyle(String style) {
        this.style = style;
        repaint();
    }

    public void setMode(String mode) {
        this.mode = mode;
        repaint();
    }
}
