/*
 * Reacts to Netty idle-state events and is marked sharable, so one instance can sit in many
 * pipelines. When an IdleStateEvent reports the writer side idle, it logs a line with the current
 * time. Reader-idle and all-idle events are consumed without any action, and every other user
 * event is passed on to the next handler.
 */
package com.obvetro.loc.util.im;

import com.obvetro.loc.util.AppLogger;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.CharsetUtil;

@ChannelHandler.Sharable
public final class HeartbeatHandler extends ChannelInboundHandlerAdapter  {

    private static final ByteBuf heartbeatBuffer = Unpooled.unreleasableBuffer(Unpooled.copiedBuffer("heart$_$", CharsetUtil.UTF_8));

    @Override
    public final void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent event = (IdleStateEvent) evt;
            if (event.state() == IdleState.WRITER_IDLE) {
                AppLogger.logError("im",("write heartbeat to server "+System.currentTimeMillis()));
            }
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }
}
