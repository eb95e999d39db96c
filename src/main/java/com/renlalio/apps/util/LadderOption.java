/*
 * A display option of the ladder view that the editor's style (StyleHelper) carries, one per
 * option slot, and that the grid reads when it draws.
 */
package com.renlalio.apps.util;

public interface LadderOption {
}
