/*
 * Accepts language-server WebSocket connections and caps how many may be open at once. On connect,
 * it checks the cap, then obtains a PerSessionLanguageServerHandler from the Spring context and
 * stores it in the session attributes. Later text, error and close events are forwarded to that
 * stored handler. Open sessions are tracked in a static map, while the counter that enforces the
 * cap belongs to the instance.
 */
package com.cyderia.notifier.handler;

import static com.cyderia.notifier.constants.CommonConstants.DEFAULT_LANG_SERVER_MAX_CONNECTIONS;

import com.cyderia.notifier.constants.CommonConstants.AppProperties;
import com.cyderia.notifier.util.AppPropertyUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

public class LanguageServerWebSocketHandler extends TextWebSocketHandler {
	/**
	 * This is the session attribute key under which each connection's own handler is stored.
	 */
	public static final String HANDLER = "handler";

	private static final Logger log = LoggerFactory.getLogger(LanguageServerWebSocketHandler.class);
	/**
	 * Being static, this map is shared by every instance of this class, unlike connectionCount
	 * below.
	 */
	private static final ConcurrentHashMap<String, WebSocketSession> sessionMap = new ConcurrentHashMap<>();
	private final AtomicInteger connectionCount = new AtomicInteger(0);

	private final ApplicationContext applicationContext;
	private final AppPropertyUtils propertyUtils;

	public LanguageServerWebSocketHandler(ApplicationContext applicationContext, AppPropertyUtils propertyUtils) {
		this.applicationContext = applicationContext;
		this.propertyUtils = propertyUtils;
	}

	/**
	 * Returns null for a session that was rejected at connect time, because no handler was ever
	 * stored for it.
	 */
	private static PerSessionLanguageServerHandler getPerSessionLanguageServerHandler(WebSocketSession session) {
		return (PerSessionLanguageServerHandler) session.getAttributes().get(HANDLER);
	}

	/**
	 * The method is synchronized so that two connections on this instance cannot both pass the
	 * limit check before either one is counted.
	 */
	@Override
	public synchronized void afterConnectionEstablished(WebSocketSession session) throws Exception {
		// Check if active session exeed the max configured active session
		boolean isActive = validateActiveConnections(session);
		if (!isActive) {
			return;
		}
		// PerSessionLanguageServerHandler is prototype-scoped, so each call here produces a new
		// handler and therefore a separate language-server process. The handler's setup runs
		// before it is stored and counted, so if that setup throws, the session is neither tracked
		// nor counted.
		PerSessionLanguageServerHandler handler = applicationContext.getBean(PerSessionLanguageServerHandler.class);
		handler.afterConnectionEstablished(session);
		session.getAttributes().put(HANDLER, handler);
		// update session map
		updateSessionMap(session, true);

	}

	@Override
	protected void handleTextMessage(WebSocketSession session, TextMessage message) throws Exception {
		// Messages on rejected sessions find no handler and are silently dropped.
		PerSessionLanguageServerHandler handler = getPerSessionLanguageServerHandler(session);
		if (handler != null) {
			handler.handleTextMessage(session, message);
		}
	}

	@Override
	public void handleTransportError(WebSocketSession session, Throwable exception) throws Exception {
		PerSessionLanguageServerHandler handler = getPerSessionLanguageServerHandler(session);
		log.error(exception.getMessage());
		if (handler != null) {
			handler.handleTransportError(session, exception);
		}
	}

	@Override
	public void afterConnectionClosed(WebSocketSession session, CloseStatus status) throws Exception {
		// Untracking comes first and is guarded inside updateSessionMap, so a session that was
		// rejected (and never added) leaves the count unchanged.
		updateSessionMap(session, false);
		PerSessionLanguageServerHandler handler = getPerSessionLanguageServerHandler(session);
		if (handler != null) {
			handler.afterConnectionClosed(session, status);
		}
	}

	/**
	 * The containsKey guards stop a repeated add or remove from moving the counter twice for the
	 * same session id.
	 */
	private void updateSessionMap(WebSocketSession session, boolean addSession) {
		if (addSession) {
			if (sessionMap.containsKey(session.getId())) {
				return;
			}
			sessionMap.put(session.getId(), session);
			this.connectionCount.incrementAndGet();
		} else {
			if (!sessionMap.containsKey(session.getId())) {
				return;
			}
			sessionMap.remove(session.getId());
			this.connectionCount.decrementAndGet();
		}
	}

	/**
	 * With a maximum of 5 and 5 connections already counted, 5 < 5 is false, so the new session is
	 * closed with POLICY_VIOLATION. The close event then reaches afterConnectionClosed, but
	 * nothing is decremented there.
	 */
	private boolean validateActiveConnections(WebSocketSession session) throws Exception {
		if (connectionCount.get() < getMaxConnections()) {
			return true;
		}
		session.close(CloseStatus.POLICY_VIOLATION);
		return false;
	}

	/**
	 * The property is read on every connection attempt, with DEFAULT_LANG_SERVER_MAX_CONNECTIONS
	 * passed as the default argument.
	 */
	private Integer getMaxConnections() {
		return propertyUtils.getIntegerProperty(AppProperties.MAX_MONACO_CONNECTIONS, DEFAULT_LANG_SERVER_MAX_CONNECTIONS);

	}
}
