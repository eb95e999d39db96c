/*
 * What a project is compiled and transferred for; DEBUG builds it for the debugger.
 */
package com.renlalio.common.model.system.transfer;

public enum TransferMode {
    DEBUG
}
