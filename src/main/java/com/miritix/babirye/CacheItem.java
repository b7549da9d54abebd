/*
 * Holds the cache record as public fields that callers read and set directly; empty() always
 * returns the same shared instance, which starts in state NONE, for every uri the cache lacks.
 */
package com.miritix.babirye;

/**
 * One entry of the offline cache: the state of one audio uri, the file that holds it once
 * downloaded, its size, and whether it is pinned (kept until the user deletes it).
 */
public class CacheItem
{
  public enum CacheState
  {
    NONE,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    READY,
    PLAYING,
    STREAMING,
    PAUSED,
    STOPPED,
    CANCELLED,
    ERROR
  }

  private static final CacheItem EMPTY = new CacheItem();

  public CacheState state = CacheState.NONE;
  public String fileName;
  public String tempFileName;
  public boolean pinned;
  public int size;

  /** The item of a uri that the cache does not hold. */
  public static CacheItem empty()
  {
    return EMPTY;
  }
}
