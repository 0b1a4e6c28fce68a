/*
 * Declares an empty abstract base class with no members or behavior.
 */
package com.vo2.devicesync;

public abstract class SyncBase {}
