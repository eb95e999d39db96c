/*
 * A discrete or analog I/O module placed in a slot. Its model gives its numbers of discrete
 * inputs and outputs and of analog inputs and outputs; it has the discrete I/O function when it
 * has discrete points and the analog I/O function when it has analog points, and each point takes
 * one I/O tag of the project.
 */
package com.renlalio.common.model.plc;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class AdcIoModule extends AdcConfigurableModule {

    private final AdcModuleDefine.IoModelDef model;

    public AdcIoModule(String partNumber, List<String> statusBitLabels) {
        super(partNumber, statusBitLabels);
        model = (AdcModuleDefine.IoModelDef) getModelDef();
    }

    public int getNumDiPoints() {
        return model.getNumDiPoints();
    }

    public int getNumDoPoints() {
        return model.getNumDoPoints();
    }

    public int getNumAiPoints() {
        return model.getNumAiPoints();
    }

    public int getNumAoPoints() {
        return model.getNumAoPoints();
    }

    /**
     * The points of a function that take tags: the discrete inputs and outputs for discrete I/O,
     * the analog ones for analog I/O.
     */
    public int getNumTagPoints(ModuleFunction function) {
        return function == ModuleFunction.dio ? getNumDiPoints() + getNumDoPoints()
                : function == ModuleFunction.aio ? getNumAiPoints() + getNumAoPoints() : 0;
    }

    @Override
    public Set<ModuleFunction> getFunctions() {
        Set<ModuleFunction> functions = EnumSet.noneOf(ModuleFunction.class);
        if (getNumTagPoints(ModuleFunction.dio) > 0) {
            functions.add(ModuleFunction.dio);
        }
        if (getNumTagPoints(ModuleFunction.aio) > 0) {
            functions.add(ModuleFunction.aio);
        }
        return functions;
    }
}
