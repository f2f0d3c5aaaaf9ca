// Stand-in for Realm's Sort (io.realm): Realm's Android build needs a native library and a bytecode
// step that no Maven build has.
package io.realm;

/**
 * Unlike Realm's Sort, whose constants carry a boolean readable through getValue(), these
 * constants carry nothing.
 */
public enum Sort {
    ASCENDING, DESCENDING
}
