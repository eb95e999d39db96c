/*
 * A version id built from its four parts; each part keeps its low byte, so new
 * AdcVersionId(4, 5, 0, 1) packs to 0x04050001.
 */
package com.renlalio.common.model.ftp;

import com.renlalio.data.VersionId;

public class AdcVersionId extends VersionId {

    public AdcVersionId(int major, int minor, int build, int revision) {
        super((major & 0xFF) << 24 | (minor & 0xFF) << 16 | (build & 0xFF) << 8 | (revision & 0xFF));
    }
}
