/*
 * Game modes, with a lookup from a constant's name.
 */
package com.telmevan.telmevan.model;

public enum GameType {
    MULTI, NORMAL, SURVIVAL, FEUD;

    /**
     * Case-sensitive match on the name; unknown text falls back to NORMAL, and a null name throws
     * NullPointerException.
     */
    public static GameType getGameTypeFromString(String name) {
        if (name.equals(MULTI.name()))
            return MULTI;
        else if (name.equals(SURVIVAL.name()))
            return SURVIVAL;
        else if (name.equals(FEUD.name()))
            return FEUD;
        else
            return NORMAL;
    }
}
