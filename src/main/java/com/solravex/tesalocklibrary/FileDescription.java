package com.solravex.tesalocklibrary;

/**
 * An update package folder or file: its name, its absolute path and the firmware version taken
 * from its name.
 */
public class FileDescription {
    private final String name;
    private final String filePath;
    private final String version;

    FileDescription(String name, String filePath, String version) {
        this.name = name;
        this.filePath = filePath;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getVersion() {
        return version;
    }
}
