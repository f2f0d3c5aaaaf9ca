// Stand-in for Realm's RealmConfiguration (io.realm): Realm's Android build needs a native library
// and a bytecode step that no Maven build has. The in-memory store has no file, schema or migration,
// so the options are only recorded.
package io.realm;

public class RealmConfiguration {
    /**
     * Never checked: UI-thread writes always go ahead, whereas Realm throws unless this is true.
     */
    final boolean allowWritesOnUiThread;
    final boolean deleteRealmIfMigrationNeeded;

    RealmConfiguration(Builder builder) {
        allowWritesOnUiThread = builder.allowWritesOnUiThread;
        deleteRealmIfMigrationNeeded = builder.deleteRealmIfMigrationNeeded;
    }

    public static class Builder {
        private boolean allowWritesOnUiThread;
        private boolean deleteRealmIfMigrationNeeded;

        public Builder allowWritesOnUiThread(boolean allow) {
            allowWritesOnUiThread = allow;
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            deleteRealmIfMigrationNeeded = true;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
