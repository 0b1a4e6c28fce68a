// Stands in for Mapbox's com.mapbox.bindgen.Expected (not served by Maven Central): a result holding an
// error or a value.
package com.mapbox.bindgen;

public class Expected<E, V> {
  private final E error;
  private final V value;

  Expected(E error, V value) {
    this.error = error;
    this.value = value;
  }

  public E getError() {
    return error;
  }

  public V getValue() {
    return value;
  }
}
