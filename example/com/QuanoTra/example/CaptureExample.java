/*
 * Runs one full scanner session the way an app would and prints each LIVESCAN_* result: find,
 * grant permission, init, read and write the serials, capture a BMP, save it under target, then
 * end the capture and close.
 */
package com.QuanoTra.example;

import android.hardware.usb.UsbDevice;

import com.QuanoTra.library.JG_FprDev;
import com.QuanoTra.stubs.G2010Sensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * What an app does with the scanner, run under Robolectric with the sensor stand-in of stubs/:
 * mvn -q test -Dtest=CaptureExample -Dsn3=TEXT [-Dfinger=FILE of 256x360 raw grey bytes]
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureExample {

	@Test
	public void capture() throws Exception {
		String fingerFile = System.getProperty("finger", "");
		// An empty or missing finger property keeps the sensor's default ring pattern.
		if(!fingerFile.isEmpty())
			G2010Sensor.finger = Files.readAllBytes(Paths.get(fingerFile));
		UsbDevice device = G2010Sensor.plugIn();

		JG_FprDev fprDev = JG_FprDev.getInstance(RuntimeEnvironment.getApplication());
		System.out.println("LIVESCAN_Find: " + fprDev.LIVESCAN_Find());
		// Find runs before permission is granted, but Init must come after it, because Init
		// without permission fails.
		G2010Sensor.allow(device);	// the user allows the app to use the scanner
		System.out.println("LIVESCAN_Init: " + fprDev.LIVESCAN_Init());

		byte[] fmVersion = new byte[4];
		System.out.println("LIVESCAN_READ_FirmwareVersion: " + fprDev.LIVESCAN_READ_FirmwareVersion(fmVersion) + " " + Arrays.toString(fmVersion));
		// The 20 bytes hold SN1's 8 followed by SN2's 12.
		byte[] sn = new byte[20];
		System.out.println("LIVESCAN_READ_ProductSN: " + fprDev.LIVESCAN_READ_ProductSN(sn) + " " + new String(sn));
		// Without -Dsn3 an empty array is written.
		System.out.println("LIVESCAN_Write_SN3: " + fprDev.LIVESCAN_Write_SN3(System.getProperty("sn3", "").getBytes()));
		byte[] sn3 = new byte[32];
		System.out.println("LIVESCAN_READ_SN3: " + fprDev.LIVESCAN_READ_SN3(sn3) + " " + new String(sn3));

		System.out.println("LIVESCAN_PrepareCapture: " + fprDev.LIVESCAN_PrepareCapture());
		// 93238 = 1078 bytes of header and grey palette + 256 × 360 one-byte pixels.
		byte[] bmp = new byte[93238];
		System.out.println("LIVESCAN_GetFPBmpData: " + fprDev.LIVESCAN_GetFPBmpData(1, bmp));
		// The path is relative to the working directory, and Files.write throws if target does not
		// exist.
		File out = new File("target", "finger.bmp");
		Files.write(out.toPath(), bmp);
		System.out.println("BMP of " + bmp.length + " bytes written to " + out.getAbsolutePath());
		// EndCapture must come before Close, because Close refuses while a capture is open.
		System.out.println("LIVESCAN_EndCapture: " + fprDev.LIVESCAN_EndCapture());
		System.out.println("LIVESCAN_Close: " + fprDev.LIVESCAN_Close());
	}
}
