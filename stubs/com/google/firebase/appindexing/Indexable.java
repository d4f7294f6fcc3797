package com.google.firebase.appindexing;

import com.google.firebase.appindexing.builders.IndexableBuilder;

/**
 * Stand-in for Firebase App Indexing's Indexable (the library is not served here): an item of the
 * on-device index, holding what its builder was given.
 */
public interface Indexable {

    final class Document implements Indexable {
        public final IndexableBuilder<?> values;

        public Document(IndexableBuilder<?> values) {
            this.values = values;
        }
    }

    interface Metadata {
        final class Builder {
            public boolean worksOffline;

            public Builder setWorksOffline(boolean worksOffline) {
                this.worksOffline = worksOffline;
                return this;
            }
        }
    }
}
