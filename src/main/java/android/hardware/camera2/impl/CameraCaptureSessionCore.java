package android.hardware.camera2.impl;

import org.robolectric.internal.bytecode.InstrumentedInterface;

/**
 * Core operations of a camera capture session.
 */
public interface CameraCaptureSessionCore extends InstrumentedInterface {

    public boolean isAborting();

    /**
     * Replaces the close behaviour of the session.
     */
    public void replaceSessionClose();

    /**
     * Device state callback tied to this session.
     */
    public CameraDeviceImpl.StateCallbackKK getDeviceStateCallback();

}
