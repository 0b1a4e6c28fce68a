// Stands in for Mapbox's com.mapbox.bindgen.DataRef (not served by Maven Central): a block of native
// memory, here a direct ByteBuffer.
package com.mapbox.bindgen;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DataRef {
  private final ByteBuffer buffer;

  public DataRef(ByteBuffer buffer) {
    this.buffer = buffer;
  }

  public static DataRef allocateNative(int size) {
    return new DataRef(ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder()));
  }

  public ByteBuffer getBuffer() {
    return buffer;
  }
}
