/*
 * Holds this package's custom permission names as string constants, so code can refer to them by
 * field.
 */
package hr.lanlelin.n195345331;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="hr.lanlelin.n195345331.permission.C2D_MESSAGE";
        public static final String UA_DATA="hr.lanlelin.n195345331.permission.UA_DATA";
    }
}
