/*
 * Schedules reconnection with exponential back-off whenever a channel goes inactive.
 * channelInactive counts the attempt and queues this object on the given Netty Timer. When the
 * delay expires, run passes a fixed 8200 ms timeout, the server address and this handler to the
 * client's login. channelActive resets the count once a connection comes up. Subclasses supply
 * their handler array through HandlerProvider, and both lifecycle callbacks forward their event so
 * later handlers still see it.
 */
package com.obvetro.loc.util.im;

import com.obvetro.loc.util.AppLogger;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.Timeout;
import io.netty.util.Timer;
import io.netty.util.TimerTask;

import java.util.Date;
import java.util.concurrent.TimeUnit;

@ChannelHandler.Sharable
public abstract class ReconnectHandler extends ChannelInboundHandlerAdapter implements
        HandlerProvider,TimerTask {

    private final Timer timer;
    private final int timeoutMillis;
    private final String serverAddress;
    private HeartBeatClient connectionManager;
    private volatile boolean reconnectEnabled = true;
    /**
     * Counts attempts since the last active channel; it is reset in channelActive and capped at
     * 12.
     */
    private int reconnectAttempts;

    public ReconnectHandler(HeartBeatClient connectionManager, Timer timer,
                            String serverAddress) {
        this.connectionManager = connectionManager;
        this.timer = timer;
        this.timeoutMillis = 8200;
        this.serverAddress = serverAddress;
        this.reconnectEnabled = true;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
     AppLogger.logError("im","channelActive");
        this.reconnectAttempts = 0;

        ctx.fireChannelActive();
    }
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        AppLogger.logError("im","channelInactive: "+new Date());
        // The delay doubles with each attempt: 2 << n seconds gives 4 s for the first retry, 8 s
        // for the second and 8192 s for the twelfth. After twelve attempts no more are scheduled
        // until a channel becomes active again.
        if (reconnectEnabled
                && reconnectAttempts < 12) {
            reconnectAttempts++;
            int timeout = 2 << reconnectAttempts;
            AppLogger.logError("im","channelInactive timeout: "+timeout+",attempts:"+reconnectAttempts);
            timer.newTimeout(this, timeout, TimeUnit.SECONDS);
        }
        ctx.fireChannelInactive();
    }
    @Override
    public void run(Timeout timeout) throws Exception {
        // Called by the timer when the delay set in channelInactive expires.
        connectionManager.login(timeoutMillis,serverAddress,this);
    }
}
