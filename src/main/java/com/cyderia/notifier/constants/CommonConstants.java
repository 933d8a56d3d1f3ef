/*
 * Holds the defaults, property keys and JSON-RPC field names shared by the WebSocket and
 * language-server code. The nested classes group the configuration keys and the JSON-RPC error
 * fields.
 */
package com.cyderia.notifier.constants;

public class CommonConstants {

    public static final String DEFAULT_LANG_SERVER_WS = "language-server";

    public static final int DEFAULT_LANG_SERVER_MAX_CONNECTIONS = 20;

    public static final int DEFAULT_LANG_SER_WS_BUFFER_SIZE = 65536;

    /**
     * A single comma-joined string, "python3,-m,pylsp,-v", which splits on commas into four
     * command tokens.
     */
    public static final String DEFAULT_LANG_SERVER_PYTHON_CMD = "python3," + "-m," + "pylsp," + "-v";

    public static final String DEFAULT_LANG_SERVER_DATA_LOCATION = "/opt/cyops-notifier/.env";

    public static final String PYTHON_LANG_SERVER_CACHE_FOLDER = "cache";

    public static final String PYTHON_LANG_SERVER_CONFIG_FOLDER = "config";

    public static final String XDG_CACHE_HOME = "XDG_CACHE_HOME";

    public static final String XDG_CONFIG_HOME = "XDG_CONFIG_HOME";

    public static final String PYTHON = "python";

    public static final String SEPARATOR_COMMA = ",";

    public static final String BLANK_STRING = "";

    /**
     * Appended to the crudhub_host property by the interceptor to build the token-check URL.
     */
    public static final String TOKEN_VERIFY_URL = "/api/3";

    public static class AppProperties {

        public static final String WEBSOCKET_SIZE = "language.server.websocket.buffer.size";

        public static final String MAX_MONACO_CONNECTIONS = "language.server.websocket.max.connection";

        public static final String PYTHON_LANG_SERVER = "language.server.python.command";

        public static final String LANG_SERVER_PYTHON = "language.server.python.cache.location";

        /**
         * Path segment for the language-server WebSocket; DEFAULT_LANG_SERVER_WS is used when it
         * is unset.
         */
        public static final String LANG_SERVER_WS = "language.server.websocket";
    }

    public static class JsonRPC {

        public static final String ERROR_KEY = "error";

        public static final String MESSAGE_KEY = "message";

        public static final String DATA_KEY = "data";
    }
}
