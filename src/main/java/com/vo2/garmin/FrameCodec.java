/*
 * Declares an empty abstract class with no fields, constructors or methods.
 */
package com.vo2.garmin;

public abstract class FrameCodec {}
