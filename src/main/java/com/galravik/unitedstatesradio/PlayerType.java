package com.galravik.unitedstatesradio;

/**
 * How the audio is played.
 */
public enum PlayerType {
    STREAM
}
