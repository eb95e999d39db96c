/*
 * A task whose program is written as structured text rather than as ladder rungs.
 */
package com.renlalio.common.model.project;

public class TextTask extends AdcTask {

    public TextTask(int seqnum, String name) {
        super(seqnum, name, "", "Unknown");
    }

    @Override
    public boolean isLadderType() {
        return false;
    }
}
