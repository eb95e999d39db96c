/*
 * Swing action that clears all breakpoints through DebugController. A lazily created shared
 * instance is offered, although the constructor stays public. The label, short name and base
 * tooltip all come from one resource key. checkEnabled enables the action only when the online and
 * debugging state it inherits are both true, and it rewrites the tooltip with the reason when
 * disabled.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.ImageIcon;

import com.renlalio.apps.ui.BaseAction;

public class ClearBreakpointsAction extends BaseAction {

    private static ClearBreakpointsAction instance = null;

    /**
     * Synchronised so concurrent first calls share one instance.
     */
    public static synchronized ClearBreakpointsAction getInstance() {
        return instance == null
            ? instance = new ClearBreakpointsAction()
            : instance;
    }
    
    public ClearBreakpointsAction() {
        super(ResourceLoader.getString("apps/uilabels/AdcEditorPanel", "CLEAR_BRK_BTN"),
                new ImageIcon(ResourceLoader.getResource("apps/images/debug_clear_bp.png")));

        // BasicToolTip keeps the plain base text, because checkEnabled rebuilds the shown tooltip
        // from it each time.
        this.putValue("SHORTNAME", ResourceLoader.getString("apps/uilabels/AdcEditorPanel", "CLEAR_BRK_BTN"));
        this.putValue("BasicToolTip", ResourceLoader.getString("apps/uilabels/AdcEditorPanel", "CLEAR_BRK_BTN"));

        registerListeners();
        refreshState();

    }
    
    @Override
    public void performAction(ActionEvent e) {
        DebugController.getInstance().clearBreakpointsAndValidate();
    }
    
    @Override
    public boolean checkEnabled() {
        String tooltip = "<html>" + this.getValue("BasicToolTip");
        // Being offline takes precedence over not debugging, so only one reason is ever appended.
        if (!this.online) {
            tooltip += "<br>" + ResourceLoader.getString("apps/uilabels/AdcEditorPanel", "DISABLED_OFFLINE") + "</html>";
        } else {
            if (!debugging) {
                tooltip += "<br>" + ResourceLoader.getString("apps/uilabels/AdcEditorPanel", "DISABLED_NOT_DEBUG") + "</html>";
            }
        }
        
        this.putValue(Action.SHORT_DESCRIPTION, tooltip);

        return this.online && debugging;
         
    }

}
