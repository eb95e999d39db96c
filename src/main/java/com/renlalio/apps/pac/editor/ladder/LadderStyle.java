/*
 * The look of the ladder editor, made from the ladder settings of the user profile, for the
 * screen or for printing.
 */
package com.renlalio.apps.pac.editor.ladder;

import com.renlalio.apps.util.GlobalConfig;

import java.util.Map;

public class LadderStyle {

    private final boolean printing;

    public LadderStyle(boolean printing) {
        this.printing = printing;
    }

    /**
     * The style's settings: the profile's ladder settings when useProfile is set, none otherwise,
     * with whether it is meant for printing.
     */
    public Map<String, String> createStyle(boolean useProfile) {
        Map<String, String> style = useProfile ? GlobalConfig.getLadderSettings() : new java.util.HashMap<>();
        style.put("PRINTING", String.valueOf(printing));
        return style;
    }
}
