/*
 * Holds the custom permission name as a compile-time constant that code can reference.
 */
package com.zenvotro.androidtime;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.zenvotro.androidtimecardfree.permission.C2D_MESSAGE";
    }
}
