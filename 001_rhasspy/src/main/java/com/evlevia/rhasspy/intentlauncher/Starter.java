/*
 * Entry point that loads Settings first and exits with status 1 if that fails. With no arguments
 * it runs a RhasspyIntentWorker on a new thread. -getVersion prints programVersion, and
 * -testEmailNotification sends one admin mail, exiting 0 on success or 7 on failure. Any other
 * first argument exits 1, and arguments after the first are ignored.
 */
package com.evlevia.rhasspy.intentlauncher;

public class Starter {

    public static void main(String[] args) {
        // Settings load before arguments are examined, so even -getVersion needs the file and may
        // exit over a missing keystore.
        if (!Settings.readSettings()) {
            System.out.println("Settings could not be loaded.");
            System.exit(1);
        }

        // read out the parameters
        if (args.length == 0) {
            // start server mode

            RhasspyIntentWorker server = new RhasspyIntentWorker();
            // main returns right after start, so the JVM keeps running as long as this non-daemon
            // thread does.
            Thread t = new Thread(server);
            t.start();

        } else {
            switch (args[0]) {
                case "-getVersion":
                    System.out.println(Settings.programVersion);
                    return;

                case "-testEmailNotification":
                    testEmailNotification();
                    return;

                default:
                    System.out.println("Unknown parameters.");
                    System.exit(1);
            }
        }
    }

    private static void testEmailNotification() {
        Settings.readSettings();
        if (Miscellaneous.notifyAdminViaEmail("Test notification from " + Settings.programName + ".", true, 1)) {
            System.out.println("Mail notification successfull.");
            System.exit(0);
        } else {
            System.out.println("Mail notification failed.");
        }
        System.exit(7);
    }
}
