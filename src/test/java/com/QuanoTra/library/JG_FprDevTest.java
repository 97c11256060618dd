/*
 * Drives JG_FprDev through its LIVESCAN_* calls against the G2010Sensor shadow of
 * UsbDeviceConnection, and checks each return code and the bytes that come back. setUp restores
 * the sensor's static state, and open() performs plug-in, Find, allow and Init in the order Init
 * needs. Expected serials and images are read from G2010Sensor's own fields, so changing those
 * fields moves the expectations with them. rawUsbTransfers bypasses JG_FprDev and exercises
 * BaseDevice directly.
 */
package com.QuanoTra.library;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.QuanoTra.stubs.G2010Sensor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * The jobs of JG_FprDev as an app calls them, with the sensor stand-in of stubs/ attached.
 * JG_FprDev is a singleton that outlives each test, so every test leaves it closed.
 */
@RunWith(RobolectricTestRunner.class)
public class JG_FprDevTest {

	JG_FprDev fprDev;

	@Before
	public void setUp() {
		fprDev = JG_FprDev.getInstance(RuntimeEnvironment.getApplication());
		// The sensor's fields are static and some tests change them, so they are restored before
		// every test; sn3 is not reset, so a test that reads it writes it first.
		G2010Sensor.touched = true;
		G2010Sensor.ready = true;
		G2010Sensor.imageBytes = 256 * 360;
		// Seed 7 gives the same random finger on every run, so a failing image comparison repeats
		// exactly.
		new Random(7).nextBytes(G2010Sensor.finger);
	}

	@After
	public void tearDown() {
		// EndCapture comes first because Close answers OXI_NO_DeviceBusy while a capture is open.
		fprDev.LIVESCAN_EndCapture();
		fprDev.LIVESCAN_Close();
	}

	/** Find, the user allows, Init. */
	private void open() {
		UsbDevice device = G2010Sensor.plugIn();
		assertEquals(OxiErrorCode.OXI_OK, fprDev.LIVESCAN_Find());
		G2010Sensor.allow(device);
		assertEquals(OxiErrorCode.OXI_OK, fprDev.LIVESCAN_Init());
	}

	@Test
	public void noScannerAttached() {
		assertEquals(OxiErrorCode.OXI_NO_DEVICE, fprDev.LIVESCAN_Find());
		assertEquals(OxiErrorCode.OXI_NO_DEVICE, fprDev.LIVESCAN_Init());
	}

	@Test
	public void findThenInitOnceAllowed() {
		UsbDevice device = G2010Sensor.plugIn();
		assertEquals(OxiErrorCode.OXI_OK, fprDev.LIVESCAN_Find());
		// Find succeeds without permission, but Init gives OXI_NO_PERMISSION until allow is
		// called.
		assertEquals(OxiErrorCode.OXI_NO_PERMISSION, fprDev.LIVESCAN_Init());
		G2010Sensor.allow(device);
		assertEquals(OxiErrorCode.OXI_OK, fprDev.LIVESCAN_Init());
		// Init is expected to copy the chip id into the first six bytes of the CMD_G2010 template,
		// because the stub rejects any frame that does not begin with it.
		assertArrayEquals(G2010Sensor.CHIP_ID, Arrays.copyOf(CMD_G2010.array_cmd, 6));

		UsbDeviceConnection connection = fprDev.oxi_g2010.getDevice().getConnection();
		// A second Init on an open device must keep the same connection.
		assertEquals(OxiErrorCode.OXI_OK, fprDev.LIVESCAN_Init());
		assertSame(connection, fprDev.oxi_g2010.getDevice().getConnection());
	}

	@Test
	public void closeRules() {
		assertEquals(OxiErrorCode.OXI_DEV_NO_INIT, fprDev.LIVESCAN_Close());
		open();
		// This starts a capture without ending it, and its result is not checked.
		fprDev.LIVESCAN_GetFPRawData(1, new byte[256 * 360]);
		assertEquals(OxiErrorCode.OXI_NO_DeviceBusy, fprDev.LIVESCAN_Close());
		assertEquals(1, fprDev.LIVESCAN_EndCapture());
		assertEquals(OxiErrorCode.OXI_OK, fprDev.LIVESCAN_Close());
		// Close forgets the device: Init wants Find again
		assertEquals(OxiErrorCode.OXI_NO_DEVICE, fprDev.LIVESCAN_Init());
		assertEquals(OxiErrorCode.OXI_OK, fprDev.LIVESCAN_Find());
		assertEquals(OxiErrorCode.OXI_OK, fprDev.LIVESCAN_Init());
	}

	@Test
	public void captureRawImage() {
		open();
		byte[] raw = new byte[256 * 360];
		assertEquals(OxiErrorCode.OXI_OK, fprDev.LIVESCAN_PrepareCapture());
		assertEquals(OxiErrorCode.OXI_OK, fprDev.LIVESCAN_GetFPRawData(1, raw));
		assertEquals(1, fprDev.LIVESCAN_EndCapture());
		// The stub sends the right column half first, so equality here shows that the library puts
		// every byte back at its row-major place.
		assertArrayEquals(G2010Sensor.finger, raw);
	}

	@Test
	public void captureErrors() {
		byte[] raw = new byte[256 * 360];
		assertEquals(OxiErrorCode.OXI_DEV_NO_INIT, fprDev.LIVESCAN_GetFPRawData(1, raw));
		assertEquals(OxiErrorCode.OXI_DEV_NO_INIT, fprDev.LIVESCAN_PrepareCapture());
		open();
		// With ready false, the stub answers 0 to command 0x1A, and both capture calls expect
		// OXI_STATUS_FAIL.
		G2010Sensor.ready = false;
		assertEquals(OxiErrorCode.OXI_STATUS_FAIL, fprDev.LIVESCAN_GetFPRawData(1, raw));
		assertEquals(OxiErrorCode.OXI_STATUS_FAIL, fprDev.LIVESCAN_GetFPBmpData(1, new byte[93238]));
		G2010Sensor.ready = true;
		G2010Sensor.imageBytes = 50000;	// the sensor falls silent in the image's second half
		// Each half is 128 × 360 = 46080 bytes, so 50000 stops 3920 bytes into the second half.
		assertEquals(-1, fprDev.LIVESCAN_GetFPRawData(1, raw));
		// An untouched sensor answers 0 to command 0x0A.
		G2010Sensor.touched = false;
		assertEquals(OxiErrorCode.OXI_NO_TOUCH, fprDev.LIVESCAN_GetFPRawData(1, raw));
		assertEquals(OxiErrorCode.OXI_NO_TOUCH, fprDev.LIVESCAN_GetFPBmpData(1, new byte[93238]));
	}

	@Test
	public void captureBmpImage() {
		open();
		byte[] bmp = new byte[93238];
		// 93238 = 54-byte header + 256 × 4-byte palette + 92160 pixels, so the pixels start at
		// offset 1078.
		assertEquals(OxiErrorCode.OXI_OK, fprDev.LIVESCAN_GetFPBmpData(1, bmp));
		assertArrayEquals(new byte[] {'B', 'M'}, Arrays.copyOf(bmp, 2));
		// Bytes 18 to 25 hold width 256 (0x100) and height 360 (0x168) as little-endian ints.
		assertArrayEquals(new byte[] {0, 1, 0, 0, 104, 1, 0, 0}, Arrays.copyOfRange(bmp, 18, 26));
		for(int k = 0; k < 256; k++)
			assertArrayEquals(new byte[] {(byte) k, (byte) k, (byte) k, 0}, Arrays.copyOfRange(bmp, 54 + 4 * k, 58 + 4 * k));
		assertArrayEquals(G2010Sensor.finger, Arrays.copyOfRange(bmp, 1078, 93238));
	}

	@Test
	public void sn3() {
		open();
		byte[] sn3 = new byte[32];
		assertEquals(OxiErrorCode.OXI_OK, fprDev.LIVESCAN_Write_SN3("0123456789abcdefghijklmnopqrstuv".getBytes()));
		assertEquals(OxiErrorCode.OXI_OK, fprDev.LIVESCAN_READ_SN3(sn3));
		assertEquals("0123456789abcdefghijklmnopqrstuv", new String(sn3));
		// A four-byte SN3 is expected back padded to 32 bytes with the character '0', not with
		// zero bytes.
		assertEquals(OxiErrorCode.OXI_OK, fprDev.LIVESCAN_Write_SN3("QT-7".getBytes()));
		fprDev.LIVESCAN_READ_SN3(sn3);
		assertEquals("QT-70000000000000000000000000000", new String(sn3));
	}

	@Test
	public void sn3Errors() {
		open();
		// 33 bytes is one more than SN3 holds.
		assertEquals(OxiErrorCode.OXI_PARAM_ERR, fprDev.LIVESCAN_Write_SN3(new byte[33]));
		fprDev.LIVESCAN_GetFPRawData(1, new byte[256 * 360]);
		assertEquals(OxiErrorCode.OXI_NO_DeviceBusy, fprDev.LIVESCAN_Write_SN3("QT-7".getBytes()));
		assertEquals(OxiErrorCode.OXI_NO_DeviceBusy, fprDev.LIVESCAN_READ_SN3(new byte[32]));
	}

	@Test
	public void productSN() {
		open();
		byte[] sn = new byte[20];
		assertEquals(OxiErrorCode.OXI_OK, fprDev.LIVESCAN_READ_ProductSN(sn));
		// The expected value is SN1's 8 bytes followed by SN2's 12.
		assertEquals(new String(G2010Sensor.SN1) + new String(G2010Sensor.SN2), new String(sn));
	}

	@Test
	public void firmwareVersion() {
		open();
		byte[] fmVersion = new byte[4];
		assertEquals(OxiErrorCode.OXI_OK, fprDev.LIVESCAN_READ_FirmwareVersion(fmVersion));
		assertArrayEquals(G2010Sensor.FIRMWARE, fmVersion);
	}

	@Test
	public void deviceFacts() {
		byte[] desc = new byte[1024];
		// The 0x55 filler shows that GetDesc overwrites all 1024 bytes, even before Init.
		Arrays.fill(desc, (byte) 0x55);
		assertEquals(1, fprDev.LIVESCAN_GetDesc(desc));
		byte[] expected = new byte[1024];
		expected[0] = (byte) 0xFF;
		assertArrayEquals(expected, desc);

		// These three calls need an initialised device.
		assertEquals(OxiErrorCode.OXI_DEV_NO_INIT, fprDev.LIVESCAN_GetVersion());
		assertEquals(OxiErrorCode.OXI_DEV_NO_INIT, fprDev.LIVESCAN_GetChannelCount());
		assertEquals(OxiErrorCode.OXI_DEV_NO_INIT, fprDev.LIVESCAN_GetErrorInfo());
		open();
		assertEquals(200, fprDev.LIVESCAN_GetVersion());
		assertEquals(1, fprDev.LIVESCAN_GetChannelCount());
		assertEquals(1, fprDev.LIVESCAN_GetErrorInfo());
	}

	@Test
	public void rawUsbTransfers() {
		BaseDevice device = new BaseDevice(RuntimeEnvironment.getApplication());
		device.setUsbDevice(G2010Sensor.plugIn());
		G2010Sensor.allow(device.getUsbDevice());
		assertEquals(1, device.createConnection());

		byte[] data = "loop".getBytes();
		byte[] back = new byte[4];
		// The stub loops bulk OUT back to IN, so the four bytes return unchanged.
		assertEquals(4, device.sendToUsbByBulk(data, 4));
		assertEquals(4, device.rcvFromUsbByBulk(back, 4));
		assertArrayEquals(data, back);

		byte[] reply = new byte[64];
		// 0x2500 selects the stub's chip-id request, and the reply goes to setChipId before any
		// frame is built, because the stub rejects foreign chip ids.
		device.switchControl(0x2500);
		assertEquals(64, device.rcvFromUsbByControl(reply, 64));
		CMD_G2010.setChipId(reply);
		assertEquals(64, device.sendToUsbByControl(CMD_G2010.readFirmwareVersion(), 64));
		device.rcvFromUsbByControl(reply, 64);
		// The stub's reply echoes the frame's first 8 bytes, so the firmware sits at offsets 8 to
		// 11.
		assertArrayEquals(G2010Sensor.FIRMWARE, Arrays.copyOfRange(reply, 8, 12));
		device.disConnect();
	}
}
