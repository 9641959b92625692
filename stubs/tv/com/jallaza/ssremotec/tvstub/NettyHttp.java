// Stand-in part (tests and start command only, not the app): HTTP and WebSocket on 127.0.0.1 for FakeTv and FakePairingServer.
package com.jallaza.ssremotec.tvstub;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import io.netty.handler.ssl.SslHandler;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

abstract class NettyHttp {
    private final EventLoopGroup mGroup = new NioEventLoopGroup(2);
    private final List<Channel> mServers = new ArrayList<Channel>();
    /** When set before bind, every port speaks HTTPS with it. */
    SSLContext mTls;

    /** The answer to a request; null closes the connection unanswered. */
    abstract FullHttpResponse http(int port, String method, String uri, String body);

    boolean wsAccept(int port, String uri) {
        return false;
    }

    boolean wsHangUp() {
        return false;
    }

    void wsOpen(Channel ch, int port, String uri) {
    }

    void wsText(Channel ch, int port, String text) {
    }

    void wsClosed(Channel ch) {
    }

    void bind(int... ports) throws InterruptedException {
        ServerBootstrap b = new ServerBootstrap().group(mGroup).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        if (mTls != null) {
                            SSLEngine engine = mTls.createSSLEngine();
                            engine.setUseClientMode(false);
                            ch.pipeline().addLast(new SslHandler(engine));
                        }
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(1 << 20), new Handler());
                    }
                });
        for (int port : ports) {
            mServers.add(b.bind("127.0.0.1", port).sync().channel());
        }
    }

    int boundPort(int i) {
        return ((InetSocketAddress) mServers.get(i).localAddress()).getPort();
    }

    void close() {
        for (Channel c : mServers) {
            c.close().awaitUninterruptibly();
        }
        mGroup.shutdownGracefully(0, 1, TimeUnit.SECONDS).awaitUninterruptibly();
    }

    static FullHttpResponse reply(int status, String type, byte[] body) {
        FullHttpResponse r = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(status),
                Unpooled.wrappedBuffer(body));
        r.headers().set(HttpHeaderNames.CONTENT_TYPE, type).setInt(HttpHeaderNames.CONTENT_LENGTH, body.length)
                .set(HttpHeaderNames.CONNECTION, "close");
        return r;
    }

    static FullHttpResponse reply(int status, String type, String body) {
        return reply(status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(Channel ch, String text) {
        ch.writeAndFlush(new TextWebSocketFrame(text));
    }

    private class Handler extends SimpleChannelInboundHandler<Object> {
        WebSocketServerHandshaker mShaker;

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
            final Channel ch = ctx.channel();
            final int port = ((InetSocketAddress) ch.localAddress()).getPort();
            if (msg instanceof FullHttpRequest) {
                FullHttpRequest req = (FullHttpRequest) msg;
                final String uri = req.uri();
                if (!"websocket".equalsIgnoreCase(req.headers().get(HttpHeaderNames.UPGRADE))) {
                    String body = req.content().toString(StandardCharsets.UTF_8);
                    FullHttpResponse r = http(port, req.method().name(), uri, body);
                    if (r == null) ch.close();
                    else ch.writeAndFlush(r).addListener(ChannelFutureListener.CLOSE);
                } else if (wsHangUp()) {
                    ch.close();
                } else if (!wsAccept(port, uri)) {
                    ch.writeAndFlush(reply(403, "text/plain", "refused")).addListener(ChannelFutureListener.CLOSE);
                } else {
                    mShaker = new WebSocketServerHandshakerFactory("ws://127.0.0.1:" + port + uri, null, true).newHandshaker(req);
                    mShaker.handshake(ch, req).addListener(new ChannelFutureListener() {
                        @Override
                        public void operationComplete(io.netty.channel.ChannelFuture f) {
                            if (f.isSuccess()) {
                                wsOpen(ch, port, uri);
                            }
                        }
                    });
                }
            } else if (msg instanceof TextWebSocketFrame) {
                wsText(ch, port, ((TextWebSocketFrame) msg).text());
            } else if (msg instanceof PingWebSocketFrame) {
                ch.writeAndFlush(new PongWebSocketFrame(((PingWebSocketFrame) msg).content().retain()));
            } else if (msg instanceof CloseWebSocketFrame) {
                mShaker.close(ch, ((CloseWebSocketFrame) msg).retain());
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            wsClosed(ctx.channel());
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            ctx.close();
        }
    }
}
