/*
 * Groups the app's custom permission names as compile-time String constants in a nested permission
 * class, so code refers to them by field rather than by literal.
 */
package com.zalrevio.ydgcxt;

public final class Manifest {

    /**
     * Permission name constants, each prefixed with the app package com.zalrevio.ydgcxt.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="com.zalrevio.ydgcxt.permission.C2D_MESSAGE";
        public static final String MESSAGE = "com.zalrevio.ydgcxt.push.permission.MESSAGE";
        public static final String MIPUSH_RECEIVE="com.zalrevio.ydgcxt.permission.MIPUSH_RECEIVE";
        public static final String PROCESS_PUSH_MSG = "com.zalrevio.ydgcxt.permission.PROCESS_PUSH_MSG";
    }
}
