/*
 * The CPU's scan module: the run-time library that executes the project. ScanLib names which
 * library a CPU runs, with the version of it that this software ships; the classic one is SCAN.
 */
package com.renlalio.common.model.plc;

import com.renlalio.common.model.ftp.AdcVersionId;

public class ScanModule {

    public enum ScanLib {
        SCAN(new AdcVersionId(1, 0, 0, 0));

        // the version of the library that this software ships and sends to the CPU
        private final AdcVersionId versionId;

        ScanLib(AdcVersionId versionId) {
            this.versionId = versionId;
        }

        public AdcVersionId getVersionId() {
            return versionId;
        }
    }
}
