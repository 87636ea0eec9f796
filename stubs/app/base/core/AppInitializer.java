/*
 * Stand-in for the common app initialiser, an outside library that no registry serves. It does
 * nothing.
 */
package app.base.core;

import android.app.Application;

public class AppInitializer {

    public static void init(Application app) {
    }
}
