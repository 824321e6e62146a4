/*
 * Thrown when the requested library mode differs from the session's mode; its message names both
 * modes.
 */
package com.solravex.tesalocklibrary;

public class EnvironmentChangedException extends IllegalArgumentException {
    EnvironmentChangedException (LIBRARY_MODE session, LIBRARY_MODE requestedMode){
        super(String.format("App started with session on environment %s but is currently requesting access on %s. Please uninstall application to change environment", session.toString(), requestedMode.toString()));
    }
}
