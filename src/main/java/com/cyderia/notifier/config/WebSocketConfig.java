/*
 * Sets up STOMP over SockJS for browser clients. An in-memory broker serves /topic destinations,
 * /app routes to application handlers and /user marks user destinations. A single endpoint takes
 * its allowed origins from configuration, and the token-checking interceptor sits on the inbound
 * client channel.
 */
package com.cyderia.notifier.config;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.messaging.converter.MessageConverter;
import org.springframework.messaging.handler.invocation.HandlerMethodArgumentResolver;
import org.springframework.messaging.handler.invocation.HandlerMethodReturnValueHandler;
import org.springframework.messaging.simp.config.ChannelRegistration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketTransportRegistration;

@Configuration
@EnableWebSocketMessageBroker
public class WebSocketConfig implements WebSocketMessageBrokerConfigurer {

    @Autowired
    public Environment env;
    @Bean
    public WebSocketChannelInterceptor presenceChannelInterceptor() {
        return new WebSocketChannelInterceptor();
    }

    @Override
    public void configureMessageBroker(MessageBrokerRegistry config) {
        config.enableSimpleBroker("/topic");
        config.setApplicationDestinationPrefixes("/app");
        config.setUserDestinationPrefix("/user");
    }

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        // allowed_host is a comma-separated list, and the split also removes whitespace around
        // each comma, so "hostA , hostB" gives two origins. Without the property, any origin is
        // accepted.
        if (env.getProperty("allowed_host") != null) {
            String allowedHosts = env.getProperty("allowed_host");
            registry.addEndpoint("/cyops-websocket")
                    .setAllowedOrigins(allowedHosts.split("\\s*,\\s*"))
                    .withSockJS();
        } else {
            registry.addEndpoint("/cyops-websocket")
                    .setAllowedOriginPatterns("*")
                    .withSockJS();
        }
    }

    @Override
    public void configureClientInboundChannel(ChannelRegistration registration) {
        // Every frame a client sends passes through the interceptor's preSend before it reaches
        // the broker or the handlers.
        registration.interceptors(presenceChannelInterceptor());
    }

    @Override
    public void addArgumentResolvers(List<HandlerMethodArgumentResolver> argumentResolvers) {

    }

    @Override
    public boolean configureMessageConverters(List<MessageConverter> messageConverters) {
        return false;
    }

    @Override
    public void addReturnValueHandlers(List<HandlerMethodReturnValueHandler> returnValueHandlers) {

    }
    @Override
    public void configureWebSocketTransport(WebSocketTransportRegistration registration) {
    }
    @Override
    public void configureClientOutboundChannel(ChannelRegistration registration) {
    }

}
