package com.alsator.p865.globals;

/**
 * The games a user can play and the badges a game result can earn.
 */
public final class Games
{
    //
    // Types
    //
    public enum games
    {
        GameWhitePaperReader,
        GameAttentInPolls,
        GameDiscoverBeacons,
        GameShareContent,
        GameCodebreaker
    }

    /**
     * In ascending order: the ordinal is the badge level 0 to 3.
     */
    public enum badges
    {
        BadgeNone,
        BadgeBronze,
        BadgeSilver,
        BadgeGold
    }
}
