package com.rentavo.netty3.pipeline;

import com.rentavo.netty3.handler.ConnectionHandler;

import java.io.File;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;

/**
 * NettyWebServer 의 HTTP 파이프라인: 디코더, 청크 병합(1MB), 인코더, ftl 처리(ConnectionHandler, 공유)
 */
public class HttpFtlPipelineFactory implements ChannelPipelineFactory {

	ConnectionHandler handler;

	public HttpFtlPipelineFactory(File root) {
		handler = new ConnectionHandler(root);
	}

	public ChannelPipeline getPipeline() {
		ChannelPipeline pipeline = Channels.pipeline();
		pipeline.addLast("decoder", new HttpRequestDecoder());
		pipeline.addLast("aggregator", new HttpChunkAggregator(1024 * 1024));
		pipeline.addLast("encoder", new HttpResponseEncoder());
		pipeline.addLast("handler", handler);
		return pipeline;
	}
}
