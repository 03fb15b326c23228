package com.zenlavik.camera;

/**
 * Handed to AitCameraControl, which only keeps it.
 */
public interface CameraCallback {
}
