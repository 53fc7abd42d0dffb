package net.minecraft.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

/**
 * Stand-in for the server's network connection: the "packet_handler" of a player's server-side
 * channel, which takes every packet the client sends.
 */
public final class Connection extends ChannelInboundHandlerAdapter {
    private final Channel channel;
    private final List<Object> received = new CopyOnWriteArrayList<>();

    public Connection(Channel channel) { this.channel = channel; }

    public Channel channel() { return channel; }

    /** The packets that reached the server's packet handler. */
    public List<Object> received() { return received; }

    @Override
    public void channelRead(ChannelHandlerContext context, Object packet) { received.add(packet); }
}
