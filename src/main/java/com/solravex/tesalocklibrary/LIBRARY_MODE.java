package com.solravex.tesalocklibrary;

/**
 * The web service the library talks to. LockPreferences stores the ordinal, so the order must not
 * change.
 */
public enum LIBRARY_MODE {
    PRODUCTION,
    TEST
}
