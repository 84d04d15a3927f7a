/*
 * Checks that getDocumentBaseToDirectoryNameMap keys each connection subfolder by the document
 * base read from its documentbase.txt.
 */
package com.lanveto.bootstrap.desktop.ui;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerConnectionSelectionDialogTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @Test
    public void mapsEachSubfoldersDocumentBaseToItAndSkipsTheRest() throws IOException {
        Path root = temporaryFolder.getRoot().toPath();
        Path saved = Files.createDirectory(root.resolve("saved"));
        // The trailing newline does not appear in the expected key.
        Files.write(saved.resolve("documentbase.txt"), "http://saved:9080/\n".getBytes());
        Files.createDirectory(root.resolve("without-documentbase"));
        Files.write(root.resolve("default.txt"), "saved".getBytes());

        // The singleton map shows that the subfolder without documentbase.txt and the file
        // default.txt are both left out.
        assertEquals(Collections.singletonMap("http://saved:9080/", saved),
                ServerConnectionSelectionDialog.getDocumentBaseToDirectoryNameMap(root));
    }
}
