/*
 * Registers a raw, non-STOMP WebSocket handler for the Python language server and sets the
 * container limits for its sessions. The path and the buffer size are read through
 * AppPropertyUtils, with fallbacks from CommonConstants.
 */
package com.cyderia.notifier.config;

import static com.cyderia.notifier.constants.CommonConstants.AppProperties.WEBSOCKET_SIZE;
import static com.cyderia.notifier.constants.CommonConstants.DEFAULT_LANG_SERVER_WS;
import static com.cyderia.notifier.constants.CommonConstants.DEFAULT_LANG_SER_WS_BUFFER_SIZE;

import com.cyderia.notifier.constants.CommonConstants.AppProperties;
import com.cyderia.notifier.handler.LanguageServerWebSocketHandler;
import com.cyderia.notifier.util.AppPropertyUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;
import org.springframework.web.socket.server.standard.ServletServerContainerFactoryBean;

@Configuration
@EnableWebSocket
public class WebSocketHandlerConfig implements WebSocketConfigurer {
    private static final Logger log = LoggerFactory.getLogger(WebSocketHandlerConfig.class);

    private final AppPropertyUtils propertyUtils;

    private final ApplicationContext applicationContext;

    public WebSocketHandlerConfig(AppPropertyUtils propertyUtils, ApplicationContext context) {
        this.propertyUtils = propertyUtils;
        this.applicationContext = context;
    }

    /**
     * Registers dedicated language server web socket for monaco editor.
     *
     * @param registry WebSocketHandlerRegistry
     */
    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        String websocket = propertyUtils.getStringProperty(AppProperties.LANG_SERVER_WS, DEFAULT_LANG_SERVER_WS);
        // With the default setting the path is /language-server/python. A slash is added here, so
        // a configured value that starts with its own slash would give a double slash.
        String pythonWebSocket = "/" + websocket + "/python";
        // The one handler instance created here serves every session on the path, and it accepts
        // any origin.
        registry.addHandler(new LanguageServerWebSocketHandler(applicationContext, propertyUtils), pythonWebSocket)
                .setAllowedOrigins("*");
    }

    @Bean
    public ServletServerContainerFactoryBean createWebSocketContainer() {
        // Falls back to 65536 when language.server.websocket.buffer.size is unset; the same limit
        // then applies to both text and binary messages.
        Integer maxBufferSize = propertyUtils.getIntegerProperty(WEBSOCKET_SIZE, DEFAULT_LANG_SER_WS_BUFFER_SIZE);
        ServletServerContainerFactoryBean container = new ServletServerContainerFactoryBean();
        container.setMaxTextMessageBufferSize(maxBufferSize);
        container.setMaxBinaryMessageBufferSize(maxBufferSize);
        // 600000 ms, so the container closes a session after ten minutes idle.
        container.setMaxSessionIdleTimeout(600000L);
        return container;
    }
}
