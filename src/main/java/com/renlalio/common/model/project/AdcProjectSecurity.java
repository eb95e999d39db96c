/*
 * The security context of a project; a project's account list holds one while security is on.
 */
package com.renlalio.common.model.project;

import java.io.Serializable;

public class AdcProjectSecurity implements Serializable {
}
