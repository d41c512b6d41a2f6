/*
 * Builds exactly one instance, created when the nested holder class is first loaded.
 */
package com.garrilia.mp3.lagu.sunda.offline;

public final class LazySingleton {
    private LazySingleton() {}

    static final class InstanceHolder {
        public static final LazySingleton instance = new LazySingleton();
    }
}
