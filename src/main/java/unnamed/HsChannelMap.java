/*
 * The named input channels of a project's high-speed modules, numbered in the order of the
 * modules (AdcPlc.getHsModules) and of the channels within each module. AdcPlc.getHsModuleLocation
 * counts the same way, so a channel's index leads back to its module.
 */
package unnamed;

import com.renlalio.common.model.project.AdcProject;

import java.util.List;
import java.util.stream.Collectors;

public class HsChannelMap {

    private final List<String> channelNames;

    private HsChannelMap(AdcProject project) {
        channelNames = project.getPlcConfig().getHsModules().stream()
            .flatMap(m -> m.getChannelNames().stream())
            .collect(Collectors.toList());
    }

    public static HsChannelMap of(AdcProject project) {
        return new HsChannelMap(project);
    }

    /**
     * The index of the first channel with that name, or -1 when no channel has it.
     */
    public int channelIndex(String channelName) {
        return channelNames.indexOf(channelName);
    }
}
