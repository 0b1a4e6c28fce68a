/*
 * Enum of three adjustment modes, plus a Kotlin EnumEntries list built from values().
 */
package com.th3rdwave.safeareacontext;

public enum AdjustmentMode {
  OFF,
  ADDITIVE,
  MAXIMUM,
  ;

  private static final kotlin.enums.EnumEntries<AdjustmentMode> $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());
}
