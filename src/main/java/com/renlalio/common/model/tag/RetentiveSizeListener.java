/*
 * Watches the room that retentive tags take. AdcTag clears each listener's status before a
 * size-changing edit and asks it afterwards whether the new size still fits.
 */
package com.renlalio.common.model.tag;

public interface RetentiveSizeListener {

    void resetRetentiveStatus();

    // false when the retentive tags no longer fit
    boolean verifyRetentiveSizeIfNecessary();
}
