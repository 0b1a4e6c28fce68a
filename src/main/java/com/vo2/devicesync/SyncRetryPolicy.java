/*
 * Declares an empty abstract type in this package, with no members.
 */
package com.vo2.devicesync;

public abstract class SyncRetryPolicy {}
