/*
 * The CPU's scan module: the run-time library that executes the project. ScanLib names which
 * library a CPU runs; the classic one is SCAN.
 */
package com.renlalio.common.model.plc;

public class ScanModule {

    public enum ScanLib {
        SCAN
    }
}
