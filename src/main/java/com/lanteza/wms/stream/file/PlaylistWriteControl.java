package com.lanteza.wms.stream.file;

/**
 * Write control of a playback; the player needs nothing of it yet.
 */
public class PlaylistWriteControl
{
}
