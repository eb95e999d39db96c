/*
 * A service on the internet that the CPU uses, such as a mail server account.
 */
package com.renlalio.common.model.plc;

import java.io.Serializable;

public abstract class InternetService implements Serializable {
}
