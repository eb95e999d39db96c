/*
 * One entry of a project's force data, the list of forced tags that the project keeps and saves.
 * The first-commit code only stores and passes these entries on; nothing reads a field of one yet.
 */
package com.renlalio.common.model.tag;

public class AdcForceTagEntry {
}
