/*
 * One user profile in memory: its name, its global config sections and the desktop layout that go
 * into the profile file.
 */
package unnamed;

import com.renlalio.apps.pac.desktop.DesktopMain;
import com.renlalio.apps.pac.desktop.LayoutPersistence;
import com.renlalio.apps.util.GlobalConfig;

import java.util.HashMap;
import java.util.Map;

public class ProfileData {

    private final String name;
    private Map<GlobalConfig.Key, Map<String, String>> config = new HashMap<>();
    private LayoutPersistence layout;

    public ProfileData(String name) {
        this.name = name;
    }

    /**
     * A snapshot of the current settings and the desktop's layout under that name.
     */
    public static ProfileData create(String name) {
        ProfileData data = new ProfileData(name);
        data.config = GlobalConfig.getConfig();
        data.layout = DesktopMain.getInstance().getLayoutPersistence();
        return data;
    }

    public String getName() {
        return name;
    }

    public Map<GlobalConfig.Key, Map<String, String>> getConfig() {
        return config;
    }

    public void setConfig(Map<GlobalConfig.Key, Map<String, String>> config) {
        this.config = config;
    }

    public LayoutPersistence getLayout() {
        return layout;
    }
}
