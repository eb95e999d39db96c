/*
 * The options of a comparison between two versions of a task (TaskAnalogy). Instructions receive
 * them when they list their labeled attributes for the comparison.
 */
package com.renlalio.common.model;

public class AnalogyOptions {
}
