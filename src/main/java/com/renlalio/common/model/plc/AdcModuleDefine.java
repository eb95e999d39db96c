/*
 * The module models that the PLC configuration knows, by family. Each model has a part number,
 * its constant's name with '_' written as '-' (P3_550 is "P3-550"), and an id that is unique across
 * the families: the family number in the high byte and the model's place in its family in the low
 * byte. A model shows as its part number. The P2 and P3 families also hold the base chassis that
 * their CPUs sit in, each with its slots (slot 0 for the CPU or the head of the group).
 */
package com.renlalio.common.model.plc;

import com.renlalio.common.model.plc.p1.AdcModule_P1_540;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AdcModuleDefine {

    /**
     * A module model: its id and part number.
     */
    public interface ModelDef {
        int getId();

        String getPartNumber();

        /**
         * The class of the module that the model makes, null while the model has none.
         */
        default Class<?> getModelClass() {
            return null;
        }

        /**
         * The number of slots of a base chassis model; 0 for other models.
         */
        default int getSlotCount() {
            return 0;
        }

        /**
         * A new module of the model, made with no status bit labels and retentive backup method 0,
         * or a new base of a base chassis model, not yet in a group.
         */
        default Object createModelObject() {
            Class<?> type = getModelClass();
            try {
                return type == AdcBaseChassis.class ? new AdcBaseChassis(null, 0, getSlotCount())
                    : AdcModelCpuModule.class.isAssignableFrom(type)
                    ? type.getConstructor(ModelDef.class, List.class, int.class).newInstance(this, List.of(), 0)
                    : type.getConstructor(List.class, int.class).newInstance(List.of(), 0);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No module for " + getPartNumber(), e);
            }
        }

        /**
         * Whether the user may choose the model, as a base may be chosen for a new project.
         */
        default boolean isMutable() {
            return true;
        }

        /**
         * Whether a module of this model goes together with one of the other: both are of the
         * same family.
         */
        default boolean accepts(ModelDef model) {
            return ((Enum<?>) this).getDeclaringClass() == ((Enum<?>) model).getDeclaringClass();
        }
    }

    /**
     * A model of a stackable family, whose CPU builds its own base rather than sitting in a chosen
     * chassis.
     */
    public interface StackableModelDef extends ModelDef {
        AdcBaseChassis createBase();
    }

    public enum P1ModelDef implements StackableModelDef {
        P1_540(AdcModule_P1_540.class), P1_550(AdcModelCpuModule.P1.class), P1_RX(null);

        // a P1 base holds the CPU in slot 0 and up to 15 modules beside it
        private static final int BASE_SLOTS = 16;

        private final Class<?> modelClass;

        P1ModelDef(Class<?> modelClass) {
            this.modelClass = modelClass;
        }

        @Override
        public Class<?> getModelClass() {return modelClass;}

        /**
         * A base not yet in a group: its group and number are set when it is added to one.
         */
        @Override
        public AdcBaseChassis createBase() {return new AdcBaseChassis(null, 0, BASE_SLOTS);}

        @Override
        public int getId() {return 1 << 8 | ordinal();}

        @Override
        public String getPartNumber() {return partNumber(this);}

        @Override
        public String toString() {return getPartNumber();}
    }

    public enum P2ModelDef implements ModelDef {
        P2_550(AdcModelCpuModule.P2.class, 0), P2_622(AdcModelCpuModule.P2.class, 0), P2_RS(null, 0), P2_RX(null, 0),
        P2_HSO(null, 0), P2_HSI(null, 0), P2_SCM(null, 0),
        P2_04B(AdcBaseChassis.class, 5), P2_07B(AdcBaseChassis.class, 8), P2_09B(AdcBaseChassis.class, 10);

        private final Class<?> modelClass;
        private final int slotCount;

        P2ModelDef(Class<?> modelClass, int slotCount) {
            this.modelClass = modelClass;
            this.slotCount = slotCount;
        }

        @Override
        public Class<?> getModelClass() {return modelClass;}

        @Override
        public int getSlotCount() {return slotCount;}

        @Override
        public int getId() {return 2 << 8 | ordinal();}

        @Override
        public String getPartNumber() {return partNumber(this);}

        @Override
        public String toString() {return getPartNumber();}
    }

    public enum P3ModelDef implements ModelDef {
        P3_550(AdcModelCpuModule.P3.class, 0), P3_550E(AdcModelCpuModule.P3.class, 0), P3_530(AdcModelCpuModule.P3.class, 0),
        P3_RS(null, 0), P3_RX(null, 0), P3_RX1(null, 0), P3_ESCM(null, 0), P3_HSO(null, 0), P3_HSI(null, 0), P3_SCM(null, 0),
        P3_05B(AdcBaseChassis.class, 6), P3_08B(AdcBaseChassis.class, 9), P3_11B(AdcBaseChassis.class, 12);

        private final Class<?> modelClass;
        private final int slotCount;

        P3ModelDef(Class<?> modelClass, int slotCount) {
            this.modelClass = modelClass;
            this.slotCount = slotCount;
        }

        @Override
        public Class<?> getModelClass() {return modelClass;}

        @Override
        public int getSlotCount() {return slotCount;}

        @Override
        public int getId() {return 3 << 8 | ordinal();}

        @Override
        public String getPartNumber() {return partNumber(this);}

        @Override
        public String toString() {return getPartNumber();}
    }

    public enum AmcModuleDef implements ModelDef {
        AMC1, AMC2, AMC3, AMC4;

        @Override
        public int getId() {return 4 << 8 | ordinal();}

        @Override
        public String getPartNumber() {return partNumber(this);}

        @Override
        public String toString() {return getPartNumber();}
    }

    /**
     * Discrete and analog I/O modules, each with its numbers of discrete inputs and outputs and of
     * analog inputs and outputs.
     */
    public enum IoModelDef implements ModelDef {
        IO_16DI(16, 0, 0, 0), IO_16DO(0, 16, 0, 0), IO_8DI8DO(8, 8, 0, 0), IO_4AI(0, 0, 4, 0), IO_4AO(0, 0, 0, 4),
        IO_4AI2AO(0, 0, 4, 2);

        private final int[] points;

        IoModelDef(int... points) {
            this.points = points;
        }

        @Override
        public int getId() {return 5 << 8 | ordinal();}

        @Override
        public String getPartNumber() {return partNumber(this);}

        @Override
        public String toString() {return getPartNumber();}

        public int getNumDiPoints() {return points[0];}

        public int getNumDoPoints() {return points[1];}

        public int getNumAiPoints() {return points[2];}

        public int getNumAoPoints() {return points[3];}
    }

    private static String partNumber(Enum<?> model) {
        return model.name().replace('_', '-');
    }

    /**
     * The model with that part number, or null when no family has it.
     */
    public static ModelDef getModelDef(String partNumber) {
        return allModelDefs()
                .filter(m -> m.getPartNumber().equals(partNumber))
                .findFirst().orElse(null);
    }

    /**
     * The models, of every family in order, whose modules are of that type.
     */
    public static List<ModelDef> getModelDefList(Class<?> type) {
        return allModelDefs()
                .filter(m -> m.getModelClass() != null && type.isAssignableFrom(m.getModelClass()))
                .collect(Collectors.toList());
    }

    private static Stream<ModelDef> allModelDefs() {
        return Stream.of(P1ModelDef.values(), P2ModelDef.values(), P3ModelDef.values(), AmcModuleDef.values(),
                        IoModelDef.values())
                .flatMap(Stream::of);
    }
}
