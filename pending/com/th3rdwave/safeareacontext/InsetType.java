package com.th3rdwave.safeareacontext;

public enum InsetType {
  PADDING,
  MARGIN,
  ;

  /**
   * Set once at class initialization from values(), in declaration order.
   */
  private static final bh.a_2 $ENTRIES = bh.b_2.a(values());
}
