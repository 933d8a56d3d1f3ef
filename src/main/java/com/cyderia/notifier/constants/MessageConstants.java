/*
 * Debug log templates for language-server sessions, grouped in one nested class. MESSAGE_1 needs
 * two arguments, the session and the uri, and each of the others needs one.
 */
package com.cyderia.notifier.constants;

public class MessageConstants {

    public static class LanguageSeverDebugConstants {

        public static final String MESSAGE_1 = "New connection established as session : %s | uri : %s";

        public static final String MESSAGE_2 = "Python language server started. PID : %s";

        public static final String MESSAGE_3 = "Session : %s";

        public static final String MESSAGE_4 = "Message : %s";

        public static final String MESSAGE_5 = "Terminating python language server process : %s ";

        public static final String MESSAGE_6 = "Command to start python language server : %s";

        public static final String MESSAGE_7 = "Response from : %s";

        public static final String MESSAGE_8 = "Web socket connection closed with reason : %s";

        /**
         * Uses %d, so the argument must be an integer type; passing a String fails when the
         * template is formatted.
         */
        public static final String MESSAGE_9 = "Content length of message : %d ";

        public static final String MESSAGE_10 = "Message successfully sent to language server process input stream :  %s";

    }
}
