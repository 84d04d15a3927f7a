/*
 * Turns a user-entered server address into a document base that ends in a slash and has a scheme.
 */
package com.lanveto.bootstrap.utils;

public class DocumentBase {
    public static String bless(String potentialDocumentBase) {
        if (potentialDocumentBase == null) {
            return null;
        }
        if (potentialDocumentBase.trim().isEmpty()) {
            return "";
        }
        if (!potentialDocumentBase.endsWith("/")) {
            potentialDocumentBase = potentialDocumentBase + "/";
        }
        if (! potentialDocumentBase.contains("://")) {
            potentialDocumentBase = "http://" + potentialDocumentBase;
        }
        return potentialDocumentBase;
    }
}
