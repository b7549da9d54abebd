/*
 * The loading, expanding and saving stages each have a running, done, error and cancelled state;
 * because values are stored by name, renaming a constant orphans saved values.
 */
package com.miritix.babirye;

/**
 * Where a playlist manager stands with its playlist. Stored in shared preferences by name and
 * sent as the STATUS extra of the managers' broadcasts.
 */
public enum PlaylistStatus
{
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
