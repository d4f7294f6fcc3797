package com.google.firebase.appindexing.builders;

/**
 * Stand-in for Firebase App Indexing's Indexables factory (the library is not served here); only
 * the members the app calls.
 */
public final class Indexables {
    public static DigitalDocumentBuilder noteDigitalDocumentBuilder() {
        return new DigitalDocumentBuilder("NoteDigitalDocument");
    }
}
