/*
 * Gives AudioService its five control action strings, each made of PREFIX, "soundboard.action."
 * and the command, so the soundboard's intents carry their own action names.
 */
package com.calrovio.narutokonohafreeringtone;

/** The AudioService that soundboard screens bind; its actions are its own. */
public class SoundboardService extends AudioService {
    @Override
    public String getPlayAction() {
        return PREFIX + "soundboard.action.PLAY";
    }

    @Override
    public String getPauseAction() {
        return PREFIX + "soundboard.action.PAUSE";
    }

    @Override
    public String getStopAction() {
        return PREFIX + "soundboard.action.STOP";
    }

    @Override
    public String getPreviousAction() {
        return PREFIX + "soundboard.action.PREVIOUS";
    }

    @Override
    public String getNextAction() {
        return PREFIX + "soundboard.action.NEXT";
    }
}
