/*
 * Holds the fixed permission groups requested at runtime, one array per feature; both the camera
 * and recording groups also ask for write access to external storage alongside their own
 * permission.
 */
package com.obteria.macyandlarry.config;

import android.Manifest;

/** The runtime permissions each feature asks for. */
public class PermissionConfig {
    public static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] CAMERA = {
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] RECORD_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
}
