/*
 * Checks the order in which DocumentBase finds the base: an argument beats documentbase.txt in the
 * path folder, which beats the documentbase property. Each result gets a scheme and a trailing
 * slash.
 */
package com.lanveto.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanveto.bootstrap.environment.SystemEnvironment;

public class DocumentBaseTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @After
    public void clearProperties() {
        System.clearProperty("path");
        System.clearProperty("documentbase");
    }

    @Test
    public void argumentOverFileOverPropertyBlessed() throws IOException {
        Path path = temporaryFolder.getRoot().toPath();
        System.setProperty("path", path.toString());
        DocumentBase documentBase = new DocumentBase(new SystemEnvironment());

        // A blank property, with no file written yet, gives null.
        System.setProperty("documentbase", " ");
        assertNull(documentBase.findDocumentBase());

        System.setProperty("documentbase", "property:1");
        assertEquals("http://property:1/", documentBase.findDocumentBase());

        // The file's trailing newline is dropped and its https scheme kept, and the file now wins
        // over the property.
        Files.write(path.resolve("documentbase.txt"), "https://file:2\n".getBytes());
        assertEquals("https://file:2/", documentBase.findDocumentBase());

        // The argument wins, even with the file and the property still in place.
        assertEquals("http://argument:3/", documentBase.findDocumentBase("app=sample", "documentbase=argument:3"));
    }
}
