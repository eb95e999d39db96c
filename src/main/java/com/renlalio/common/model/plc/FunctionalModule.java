/*
 * A module that does its work through functions: its general part, communication, discrete and
 * analog I/O, high-speed input and output, and motion. Each function sits at a location, which is
 * the module's own unless the module places the function in another slot.
 */
package com.renlalio.common.model.plc;

import com.renlalio.comm.data.ModuleLocation;

import java.util.Map;

public interface FunctionalModule {

    enum ModuleFunction {
        general(false), comm(false), dio(true), aio(true), hsi(true), hso(true), amc(false);

        private final boolean updatable;

        ModuleFunction(boolean updatable) {
            this.updatable = updatable;
        }

        /**
         * True for a function whose I/O data the CPU updates in its scan.
         */
        public boolean isUpdatable() {
            return updatable;
        }
    }

    /**
     * The location of each function the module has, given the module's own location.
     */
    Map<ModuleFunction, ModuleLocation> getFunctionLocations(ModuleLocation location);
}
