// Stand-in for WebRTC's Java API (org.webrtc, libjingle ~2016), whose served AAR holds only Android
// native libraries that can't load here. Cameras are the device's (android.hardware.Camera); a camera's name is
// "Camera <index>, Facing <front|back>, Orientation <degrees>".
package org.webrtc;

import android.hardware.Camera;

@SuppressWarnings("deprecation")
public class CameraEnumerationAndroid {

	public static int getDeviceCount() {
		return Camera.getNumberOfCameras();
	}

	public static String getDeviceName(int index) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		try {
			Camera.getCameraInfo(index, info);
		} catch (Exception e) {
			return null;
		}
		String facing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
		return "Camera " + index + ", Facing " + facing + ", Orientation " + info.orientation;
	}

	public static String getNameOfFrontFacingDevice() {
		return getNameOfDevice(Camera.CameraInfo.CAMERA_FACING_FRONT);
	}

	public static String getNameOfBackFacingDevice() {
		return getNameOfDevice(Camera.CameraInfo.CAMERA_FACING_BACK);
	}

	private static String getNameOfDevice(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < getDeviceCount(); ++i) {
			try {
				Camera.getCameraInfo(i, info);
				if (info.facing == facing) {
					return getDeviceName(i);
				}
			} catch (Exception e) {
				// skips a camera whose info can't be read
			}
		}
		return null;
	}
}
