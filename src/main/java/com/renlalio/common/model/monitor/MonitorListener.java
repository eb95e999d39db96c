/*
 * Told when subscribed tags have new values from the PLC, and of monitor events such as 703, the
 * maximum monitor capacity being reached.
 */
package com.renlalio.common.model.monitor;

import com.renlalio.common.model.tag.AdcTagList;

public interface MonitorListener {

    void tagsUpdated(Object source, AdcTagList tags);

    void monitorEvent(int code, Object data);
}
