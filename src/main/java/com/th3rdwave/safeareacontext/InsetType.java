/*
 * Two inset types, padding and margin, plus a Kotlin EnumEntries list built from values().
 */
package com.th3rdwave.safeareacontext;

public enum InsetType {
  PADDING,
  MARGIN,
  ;

  private static final kotlin.enums.EnumEntries<InsetType> $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());
}
