/*
 * A mail server account through which the CPU sends mail.
 */
package com.renlalio.common.model.plc;

public class InternetServiceSMTP extends InternetService {
}
