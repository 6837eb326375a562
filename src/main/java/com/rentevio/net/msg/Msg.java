package com.rentevio.net.msg;

/**
 * Base of every message. A message is sent as its class name and its public, non-static fields
 * (see {@link com.rentevio.net.MsgCodec}); subclasses need a public no-argument constructor.
 */
public class Msg {
}
