/*
 * Two static helpers print a message with an "[INFO]" prefix to standard output or an "[ERROR]"
 * prefix to standard error.
 */
package com.norderel.ysonetwork.NordeRel;

public class YNLog {
    public static void Info(String message) {
        System.out.println("[INFO] " + message);
    }
    
    public static void Error(String message) {
        System.err.println("[ERROR] " + message);
    }
}
