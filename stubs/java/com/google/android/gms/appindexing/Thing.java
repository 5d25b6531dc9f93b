// Stand-in for App Indexing's Thing (not served): holds what its Builder was given.
package com.google.android.gms.appindexing;

import android.net.Uri;

/**
 * build() keeps the name and url as given, and only the name can be read back.
 */
public class Thing {
    private final String name;
    private final Uri url;

    Thing(String name, Uri url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public static class Builder {
        private String name;
        private Uri url;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setUrl(Uri url) {
            this.url = url;
            return this;
        }

        public Thing build() {
            return new Thing(name, url);
        }
    }
}
