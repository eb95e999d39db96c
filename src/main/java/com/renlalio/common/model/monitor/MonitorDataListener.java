/*
 * A monitor host that is handed the outcome of a one-shot tag read: the tags that were read, then
 * the reply's status and data.
 */
package com.renlalio.common.model.monitor;

import com.renlalio.common.model.tag.AdcTagList;

import unnamed.MonitorHost;

public interface MonitorDataListener extends MonitorHost {

    void setMonitoredTags(Object payload, AdcTagList tags);

    void setReply(int status, Object data);
}
