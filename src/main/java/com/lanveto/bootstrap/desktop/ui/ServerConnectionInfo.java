/*
 * Holds the local directory and document base chosen for one server connection; both are set in
 * the constructor and afterwards only read.
 */
package com.lanveto.bootstrap.desktop.ui;

import java.nio.file.Path;

public class ServerConnectionInfo {

    private Path directory;
    private String documentBase;

    public ServerConnectionInfo(Path directory, String documentBase) {
        this.directory = directory;
        this.documentBase = documentBase;
    }

    public Path getDirectory() {
        return directory;
    }

    public String getDocumentBase() {
        return documentBase;
    }
}
