package com.lanteza.wms.amf;

/**
 * Stand-in for the media server's AMF value, the type of play()'s arguments.
 */
public class AMFObj
{
}
