/*
 * Declares one method that supplies an array of Netty channel handlers.
 */
package com.obvetro.loc.util.im;

import io.netty.channel.ChannelHandler;

public interface HandlerProvider {

    public ChannelHandler[] getHandlers();
}
