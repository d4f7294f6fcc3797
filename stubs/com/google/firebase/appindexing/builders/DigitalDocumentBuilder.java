package com.google.firebase.appindexing.builders;

/**
 * Stand-in for Firebase App Indexing's DigitalDocumentBuilder (the library is not served here);
 * only the members the app calls.
 */
public class DigitalDocumentBuilder extends IndexableBuilder<DigitalDocumentBuilder> {
    public String text;

    public DigitalDocumentBuilder(String type) {
        super(type);
    }

    public DigitalDocumentBuilder setText(String text) {
        this.text = text;
        return this;
    }
}
