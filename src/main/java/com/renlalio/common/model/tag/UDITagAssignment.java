/*
 * One parameter assignment of a UDI instruction: the UDI definition's parameter tag and the
 * operand assigned to it.
 */
package com.renlalio.common.model.tag;

import com.renlalio.common.model.instruction.AdcDataOperand;

import jakarta.xml.bind.annotation.XmlElement;

public class UDITagAssignment implements ParamAssignment {

    private ParamTag paramTag;
    private AdcDataOperand assignedTag;

    public UDITagAssignment() {
    }

    @Override
    @XmlElement
    public ParamTag getParamTag() {
        return paramTag;
    }

    public void setParamTag(ParamTag paramTag) {
        this.paramTag = paramTag;
    }

    @Override
    @XmlElement
    public AdcDataOperand getAssignedTag() {
        return assignedTag;
    }

    public void setAssignedTag(AdcDataOperand assignedTag) {
        this.assignedTag = assignedTag;
    }
}
