/*
 * Posted when the user profile in use changes (another one loaded, or the current one renamed),
 * with the profile's name.
 */
package com.renlalio.apps.pac.view.events;

import com.renlalio.apps.pac.view.ViewEvents;

public class ProfileChangedEvent extends ViewEvents.ProfileChangedEvent {

    public ProfileChangedEvent(String profileName, Kind kind) {
        super(kind, profileName);
    }

    public Kind getKind() {
        return (Kind) getType();
    }
}
