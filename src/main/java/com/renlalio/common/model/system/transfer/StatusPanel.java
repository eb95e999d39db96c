/*
 * Where a link operation shows how it is going, e.g. the status line of a transfer window.
 */
package com.renlalio.common.model.system.transfer;

public interface StatusPanel {

    void setStatus(String text);
}
