/*
 * A stage of a project; projects keep no stages, so the project hands out empty lists of them.
 */
package com.renlalio.common.model.project;

public class AdcStage {
}
