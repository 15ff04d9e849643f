package com.alsator.p865.valueObjects;

import com.alsator.p865.globals.Games;

/**
 * A user's result in one game and the badge it earned.
 */
public class GameResult
{
    private Games.games _game;
    private Games.badges _badge;

    public Games.games getGame()
    {
        return _game;
    }

    public Games.badges getBadge()
    {
        return _badge;
    }

    public void setBadge(Games.badges v)
    {
        _badge = v;
    }
}
