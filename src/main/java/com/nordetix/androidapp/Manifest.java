/*
 * Keeps the permission name for the Baidu location service as a string constant.
 */
package com.nordetix.androidapp;

public final class Manifest {
    public static final class permission {
        /**
         *  百度定位service的权限
         */
        public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
    }
}
