/*
 * Declares, as a constant, the package-scoped permission name used for cloud-to-device messaging.
 */
package com.tallerex.dranobex.sdk.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.tallerex.dranobex.sdk.android.permission.C2D_MESSAGE";
    }
}
