/*
 * Holds the custom permission name required to send the push broadcasts that the activities
 * receive.
 */
package com.lorlelio.app;

public final class Manifest {
        public static final class permission {
            public static final String JPUSH_MESSAGE="com.lorlelio.app.permission.JPUSH_MESSAGE";
        }}
