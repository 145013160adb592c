/*
 * Exposes the app's C2D_MESSAGE permission name as a compile-time string constant.
 */
package br.com.brivaro;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="br.com.brivaro.permission.C2D_MESSAGE";
    }
}
