/*
 * Resolves the base URL for documents by trying, in order, a "documentbase" command-line argument,
 * a documentbase.txt file in the directory named by the "path" property, and a "documentbase"
 * property, and keeps the first non-null result. Each candidate is normalized by
 * blessDocumentBase, where the CHRONICALL_DOCUMENT_BASE environment variable replaces a blank
 * candidate and overrides any other.
 */
package com.lanveto.bootstrap;

import com.lanveto.bootstrap.environment.Environment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class DocumentBase {
    private static final String ENVIRONMENT_DOC_BASE = "CHRONICALL_DOCUMENT_BASE";
    private final Environment environment;

    public DocumentBase(Environment environment){
        this.environment = environment;
    }

    /**
     * Returns null only when all three sources yield null.
     */
    public String findDocumentBase(final String... args){
        String documentBase = findDocumentBaseFromArgs(args);
        if (documentBase == null){
            documentBase = findDocumentBaseFromFile();
        }
        if (documentBase == null){
            documentBase = findDocumentBaseFromProperty();
        }

        return documentBase;
    }

    protected String findDocumentBaseFromArgs(final String... args){
        return blessDocumentBase(environment.getArg("documentbase", args));
    }

    protected String findDocumentBaseFromProperty(){
        return blessDocumentBase(environment.getProperty("documentbase"));
    }

    public String findDocumentBaseFromFile(){
        final Path documentBaseFile = Paths.get(environment.getProperty("path"), "documentbase.txt");
        try {
            if (!Files.exists(documentBaseFile)){
                return null;
            }
            // Trimming drops the trailing newline a hand-edited file usually has; bytes are
            // decoded with the platform default charset.
            String contents = new String(Files.readAllBytes(documentBaseFile)).trim();
            return blessDocumentBase(contents);
        } catch (IOException e) {
            // A read failure is printed and treated like a missing file, so the property source is
            // tried next.
            e.printStackTrace();
        }
        return null;
    }


    public static String blessDocumentBase(String potentialDocumentBase) {
        // Blank input yields the environment variable, which is null when unset, letting the
        // caller fall through to its next source.
        if (potentialDocumentBase == null || potentialDocumentBase.trim().isEmpty()){
            return getEnvironmentVariableDocumentBase();
        }
        // Make sure the DocumentBase ends with a trailing /
        if (!potentialDocumentBase.endsWith("/")){
            potentialDocumentBase += "/";
        }
        // If the url was provided without a protocol, assume http://
        if (!potentialDocumentBase.contains("://")){
            potentialDocumentBase = "http://" + potentialDocumentBase;
        }

        // The environment variable, when set, overrides any other document base
        if (hasEnvironmentVariableDocumentBase()){
            potentialDocumentBase = getEnvironmentVariableDocumentBase();
        }
        return potentialDocumentBase;
    }

    private static boolean hasEnvironmentVariableDocumentBase(){
        return System.getenv(ENVIRONMENT_DOC_BASE) != null;
    }
    private static String getEnvironmentVariableDocumentBase(){
        return System.getenv(ENVIRONMENT_DOC_BASE);
    }
}
