package unnamed;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import com.renlalio.apps.pac.view.EventBus;
import com.renlalio.apps.pac.view.ViewEvents;

/**
 * Every test ends as the program's project close does: the editor desktops let go of their frames,
 * so no later test's tag or project change reaches an editor of this one. Registered for all tests
 * in META-INF/services, with extension autodetection on in junit-platform.properties.
 */
public class ClosedProjectAfterEach implements AfterEachCallback {

    @Override
    public void afterEach(ExtensionContext context) throws Exception {
        EventBus.post(new ViewEvents.ProjectEvent(ViewEvents.ProjectEvent.Type.CLOSED, null));
        // the frames are let go of on the event thread
        SwingUtilities.invokeAndWait(() -> { });
        SwingUtilities.invokeAndWait(() -> { });
    }
}
