/*
 * History pop-up item: compares the project in the workspace with the current project's revision
 * at the commit, in a ComparisonPanel shown in a window of its own.
 */
package unnamed;

import javax.swing.JMenuItem;

@SuppressWarnings("serial")
public class CompareMenuItem extends JMenuItem {

    public CompareMenuItem(CommitInfo commit, boolean projectChanged) {
        super("Compare with the current project");
        addActionListener(e -> {
            ComparisonPanel panel = new ComparisonPanel();
            panel.showInFrame();
            panel.setSelections(ComparisonPanel.ProjectSource.THIS_PROJ_WORKSPACE, null,
                    ComparisonPanel.ProjectSource.THIS_PROJ_HIST, commit, true);
        });
    }
}
