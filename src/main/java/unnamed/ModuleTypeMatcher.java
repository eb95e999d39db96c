/*
 * Tells whether a module can hold a tag of an I/O type: a module status bit or word needs a
 * module that reports status; an input or output needs a function of the module whose input or
 * output data is of the tag's kind, discrete for bits and packed words, float for float types and
 * integer for the other analog types.
 */
package unnamed;

import com.renlalio.common.model.plc.AdcModule;
import com.renlalio.common.model.plc.AdcModule.IODataType;
import com.renlalio.common.model.plc.FunctionalModule.ModuleFunction;

import java.util.stream.Stream;

public class ModuleTypeMatcher {

    public static boolean supportsType(int typeNumber, AdcModule module) {
        int e = typeNumber % 1000;
        if (e == 160 || e == 180) {
            return Stream.of(ModuleFunction.values()).anyMatch(f -> module.getStatusDataSize(f) > 0);
        }
        IODataType kind = TagTypes.isBitType(e) || e > 140 ? IODataType.DISCRETE
                : TagTypes.isFloatType(e) ? IODataType.FLOAT : IODataType.INTEGER;
        boolean input = e % 10 == 1;
        boolean output = e % 10 == 2;
        return module.getFunctions().stream().anyMatch(f ->
                input && module.getInDataTypeOption(f) == kind || output && module.getOutDataTypeOption(f) == kind);
    }
}
