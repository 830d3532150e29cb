/*
 * Holds the app's C2D_MESSAGE permission name as a compile-time constant.
 */
package com.solvelia;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.solvelia.permission.C2D_MESSAGE";
    }
}
