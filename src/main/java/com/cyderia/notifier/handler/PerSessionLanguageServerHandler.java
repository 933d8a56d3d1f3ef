/*
 * Bridges a single WebSocket session to its own external language-server process, which speaks
 * JSON-RPC over its standard streams. On connect, it starts the process, wraps its stdin and
 * stdout in a JSON-RPC writer and reader, and starts a thread that pushes every message from the
 * process back to the browser. Incoming text frames are parsed as JSON and written to the process.
 * On close, the thread is interrupted, both streams are closed and the process is destroyed. When
 * the reader thread ends for any reason, it closes the WebSocket with SERVER_ERROR.
 */
package com.cyderia.notifier.handler;

import static com.cyderia.notifier.constants.CommonConstants.DEFAULT_LANG_SERVER_DATA_LOCATION;
import static com.cyderia.notifier.constants.CommonConstants.DEFAULT_LANG_SERVER_PYTHON_CMD;
import static com.cyderia.notifier.constants.CommonConstants.PYTHON_LANG_SERVER_CACHE_FOLDER;
import static com.cyderia.notifier.constants.CommonConstants.PYTHON_LANG_SERVER_CONFIG_FOLDER;
import static com.cyderia.notifier.constants.CommonConstants.SEPARATOR_COMMA;
import static com.cyderia.notifier.constants.CommonConstants.XDG_CACHE_HOME;
import static com.cyderia.notifier.constants.CommonConstants.XDG_CONFIG_HOME;
import static com.cyderia.notifier.constants.MessageConstants.LanguageSeverDebugConstants.MESSAGE_1;
import static com.cyderia.notifier.constants.MessageConstants.LanguageSeverDebugConstants.MESSAGE_2;
import static com.cyderia.notifier.constants.MessageConstants.LanguageSeverDebugConstants.MESSAGE_3;
import static com.cyderia.notifier.constants.MessageConstants.LanguageSeverDebugConstants.MESSAGE_4;
import static com.cyderia.notifier.constants.MessageConstants.LanguageSeverDebugConstants.MESSAGE_5;
import static com.cyderia.notifier.constants.MessageConstants.LanguageSeverDebugConstants.MESSAGE_6;
import static com.cyderia.notifier.constants.MessageConstants.LanguageSeverDebugConstants.MESSAGE_7;
import static com.cyderia.notifier.constants.MessageConstants.LanguageSeverDebugConstants.MESSAGE_8;

import com.cyderia.notifier.constants.CommonConstants.AppProperties;
import com.cyderia.notifier.constants.ErrorConstants;
import com.cyderia.notifier.util.AppPropertyUtils;
import com.cyderia.notifier.util.CommonUtils;
import com.cyderia.notifier.util.JsonRpcStreamReader;
import com.cyderia.notifier.util.JsonRpcStreamWriter;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * Prototype scope gives each getBean call a fresh instance, so the process, streams and thread
 * fields below belong to one session only.
 */
@Component
@Scope("prototype")
public class PerSessionLanguageServerHandler extends TextWebSocketHandler {

	private static final Logger log = LoggerFactory.getLogger(PerSessionLanguageServerHandler.class);
	private final ObjectMapper objectMapper = new ObjectMapper();
	private final AppPropertyUtils propertyUtils;
	private JsonRpcStreamReader jsonRpcStreamReader;
	private JsonRpcStreamWriter jsonRpcStreamWriter;
	private Process languageServerProcess;
	/**
	 * This thread runs the blocking reader loop. It is interrupted on close, and its exit closes
	 * the session.
	 */
	private Thread processOutputListnerThread;
	private WebSocketSession session;

	public PerSessionLanguageServerHandler(AppPropertyUtils propertyUtils) {
		this.propertyUtils = propertyUtils;
	}

	@Override
	public void afterConnectionEstablished(WebSocketSession session) throws Exception {
		log.debug(CommonUtils.format(MESSAGE_1, session.getId(),
				session.getUri()));
		this.session = session;
		// A non-null process means this instance was already connected once, and a second
		// connection on it is refused.
		if (languageServerProcess != null) {
			log.error(CommonUtils.format(ErrorConstants.CS_NOTIFIER_0000001));
			throw new Exception(ErrorConstants.CS_NOTIFIER_0000001);
		}
		languageServerProcess = getLanguagerServerProcess();
		log.debug(CommonUtils.format(MESSAGE_2, languageServerProcess.pid()));
		// Process.getOutputStream feeds the child's stdin and getInputStream reads its stdout, so
		// the writer sends requests and the reader receives replies.
		jsonRpcStreamWriter = new JsonRpcStreamWriter(languageServerProcess.getOutputStream());
		jsonRpcStreamReader = new JsonRpcStreamReader(languageServerProcess.getInputStream());
		processOutputListnerThread = getListnerThread(session.getId());
		processOutputListnerThread.start();
	}

	@Override
	protected void handleTextMessage(WebSocketSession session, TextMessage message) throws Exception {
		log.debug(CommonUtils.format(MESSAGE_3, session.getId()));
		log.debug(CommonUtils.format(MESSAGE_4, message.getPayload()));
		@SuppressWarnings("unchecked")
		Map<String, Object> jsonMessage = objectMapper.readValue(message.getPayload(), Map.class);
		jsonRpcStreamWriter.write(jsonMessage);
	}

	@Override
	public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
		log.debug(CommonUtils.format(MESSAGE_8, status.getReason()));
		// The steps are ordered so the listener thread is stopped before its reader is closed.
		// Each close has its own try block, so a failure in one step still lets the later steps
		// and destroy() run.
		if (processOutputListnerThread != null) {
			processOutputListnerThread.interrupt();
		}
		try {
			if (jsonRpcStreamWriter != null) {
				jsonRpcStreamWriter.close();
			}
		} catch (Exception e) {
			log.error(String.format(ErrorConstants.CS_NOTIFIER_0000009, e.getLocalizedMessage()));
		}
		try {
			if (jsonRpcStreamReader != null) {
				jsonRpcStreamReader.close();
			}
		} catch (Exception e) {
			log.error(String.format(ErrorConstants.CS_NOTIFIER_0000009, e.getLocalizedMessage()));
		}
		if (languageServerProcess != null) {
			log.debug(CommonUtils.format(MESSAGE_5, languageServerProcess.pid()));
			languageServerProcess.destroy();
		}
	}

	private Thread getListnerThread(String sessionId) {
		return new Thread(() -> {
			try {
				// listen blocks until the process output ends or fails. Each decoded message is
				// passed with the session id to handleMessageFromPython.
				jsonRpcStreamReader.listen(sessionId, this::handleMessageFromPython);
			} catch (Exception e) {
				log.error(CommonUtils.format(ErrorConstants.CS_NOTIFIER_0000002, e.getLocalizedMessage()));
			} finally {
				// This runs whether listen returns normally or throws, so a language server that
				// exits also ends the browser's session.
				closeWebsocketSession();
			}
		});
	}

	private Process getLanguagerServerProcess() {
		String[] command = getLanguageServerCommand();
		log.debug(CommonUtils.format(MESSAGE_6, Arrays.toString(command)));
		// For a base location of B, the process sees XDG_CACHE_HOME as
		// B/PYTHON_LANG_SERVER_CACHE_FOLDER and XDG_CONFIG_HOME as
		// B/PYTHON_LANG_SERVER_CONFIG_FOLDER.
		String baseLocation = propertyUtils.getStringProperty(AppProperties.LANG_SERVER_PYTHON, DEFAULT_LANG_SERVER_DATA_LOCATION);
		String cacheLocation = baseLocation + "/" + PYTHON_LANG_SERVER_CACHE_FOLDER;
		String configLocation = baseLocation + "/" + PYTHON_LANG_SERVER_CONFIG_FOLDER;
		ProcessBuilder processBuilder = new ProcessBuilder(command);
		// Stderr is discarded instead of piped, so error output that nobody reads cannot fill a
		// pipe and stall the process.
		processBuilder.redirectError(ProcessBuilder.Redirect.DISCARD);
		processBuilder.environment().put(XDG_CACHE_HOME, cacheLocation);
		processBuilder.environment().put(XDG_CONFIG_HOME, configLocation);
		try {
			return processBuilder.start();
		} catch (IOException e) {
			log.error(CommonUtils.format(ErrorConstants.CS_NOTIFIER_0000006, e.getLocalizedMessage()));
			// The IO detail appears only in the log. The thrown message is formatted with an empty
			// detail.
			throw new RuntimeException(CommonUtils.format(ErrorConstants.CS_NOTIFIER_0000006, ""));
		}
	}

	private String[] getLanguageServerCommand() {
		String commandStr = propertyUtils.getStringProperty(AppProperties.PYTHON_LANG_SERVER, DEFAULT_LANG_SERVER_PYTHON_CMD);
		// Each piece between separators becomes one argument of the process, so a value containing
		// two separators yields a three-element command with no shell parsing.
		return commandStr.split(SEPARATOR_COMMA);
	}

	/**
	 * This runs on the listener thread. Send and serialization failures are logged here rather
	 * than propagated back into the reader's callback.
	 */
	private void handleMessageFromPython(String sessionId, Map<String, Object> message) {
		try {
			log.debug(CommonUtils.format(MESSAGE_7, sessionId));
			String jsonMessage = objectMapper.writeValueAsString(message);
			session.sendMessage(new TextMessage(jsonMessage));
		} catch (Exception e) {
			log.error(CommonUtils.format(ErrorConstants.CS_NOTIFIER_0000003, e.getLocalizedMessage()));
		}
	}

	private void closeWebsocketSession() {
		try {
			session.close(CloseStatus.SERVER_ERROR);
		} catch (Exception ex) {
			// Because this is called from the thread's finally block, the rethrown exception ends
			// the listener thread as an uncaught exception.
			throw new RuntimeException(ex);
		}
	}

}
