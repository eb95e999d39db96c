/*
 * Posted when the user profile in use changes (another one loaded, or the current one renamed),
 * with the profile's name.
 */
package com.renlalio.apps.pac.view.events;

public class ProfileChangedEvent {

    public enum Kind {
        CHANGED
    }

    private final String profileName;
    private final Kind kind;

    public ProfileChangedEvent(String profileName, Kind kind) {
        this.profileName = profileName;
        this.kind = kind;
    }

    public Kind getKind() {
        return kind;
    }
}
