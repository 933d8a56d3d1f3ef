/*
 * Error texts for the notifier, each starting with its own CS-NOTIFIER code so log lines can be
 * matched to the error. The texts that contain %s are format templates that need one argument for
 * the detail.
 */
package com.cyderia.notifier.constants;

public class ErrorConstants {

    public static String CS_NOTIFIER_0000001 = "CS-NOTIFIER-0000001: Python language server already running for " +
            "current session.";


    public static String CS_NOTIFIER_0000002 = "CS-NOTIFIER-0000002: Error while listening data from python process : %s";

    public static String CS_NOTIFIER_0000003 = "CS-NOTIFIER-0000003: Error while sending data on websocket : %s";

    public static String CS_NOTIFIER_0000004 = "CS-NOTIFIER-0000004: Language server output stream is null";

    public static String CS_NOTIFIER_0000005 = "CS-NOTIFIER-0000005: Error while sending data to language server : %s";

    public static String CS_NOTIFIER_0000006 = "CS-NOTIFIER-0000006: Error occurred while running language server : " +
            "%s";

    public static String CS_NOTIFIER_0000007 = "CS-NOTIFIER-0000007: Error while processing error message : %s";

    /**
     * Has no placeholder, so it can be used as is, as can 0000001 and 0000004.
     */
    public static String CS_NOTIFIER_0000008 = "CS-NOTIFIER-0000008: An internal error occurred";

    public static String CS_NOTIFIER_0000009 = "CS-NOTIFIER-0000009: Error while closing JSON RPC stream : %s";

}
