package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Indexable;

/**
 * Stand-in for Firebase App Indexing's IndexableBuilder (com.google.firebase:firebase-appindexing
 * is not served here; on-device search indexing cannot run off-device). Keeps the values it is
 * given; only the members the app calls.
 */
public abstract class IndexableBuilder<T extends IndexableBuilder<?>> {
    public String type;
    public String[] keywords = new String[0];
    public String name;
    public String description;
    public String url;
    public Indexable.Metadata.Builder metadata;

    public IndexableBuilder(String type) {
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    public T setKeywords(String... keywords) {
        this.keywords = keywords;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T setName(String name) {
        this.name = name;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T setDescription(String description) {
        this.description = description;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T setUrl(String url) {
        this.url = url;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T setMetadata(Indexable.Metadata.Builder metadata) {
        this.metadata = metadata;
        return (T) this;
    }

    public Indexable build() {
        return new Indexable.Document(this);
    }
}
