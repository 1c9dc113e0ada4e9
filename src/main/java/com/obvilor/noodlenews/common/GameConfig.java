package com.obvilor.noodlenews.common;

/**
 * Game-wide settings from the game details response.
 */
public class GameConfig {
    /**
     * Defaults hold until the game details response sets them. seconds_between_views arrives here.
     */
    public int secondsBetweenViews = 0;
    public boolean childDirected = false;
}
