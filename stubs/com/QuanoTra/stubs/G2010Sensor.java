/*
 * Stand-in for the G2010 fingerprint sensor, a USB device that is not attached here. plugIn puts a
 * UsbDevice with the sensor's ids on Robolectric's UsbManager, and this class, registered as the
 * shadow of UsbDeviceConnection (robolectric.properties), answers the library's transfers from the
 * frame received and its own state: chip id, SN1, SN2, firmware, SN3 as written, the finger on it.
 */
package com.QuanoTra.stubs;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

@Implements(UsbDeviceConnection.class)
public class G2010Sensor {

	public static final int WIDTH = 256;
	public static final int HEIGHT = 360;
	public static final byte[] CHIP_ID = {0x47, 0x32, 0x30, 0x31, 0x30, 0x01};
	public static final byte[] SN1 = "20100001".getBytes();
	public static final byte[] SN2 = "OXI-G2010-01".getBytes();
	public static final byte[] FIRMWARE = {1, 0, 2, 7};

	/** What the sensor keeps: SN3, the finger (row by row), whether it touches and is ready. */
	public static byte[] sn3 = new byte[32];
	public static byte[] finger = new byte[WIDTH * HEIGHT];
	public static boolean touched = true;
	public static boolean ready = true;
	/** Bytes of an image the sensor sends before it falls silent, as when unplugged mid-capture. */
	public static int imageBytes = WIDTH * HEIGHT;

	static {
		// a plain whorl of rings, until a caller puts another finger on
		for(int i = 0; i < finger.length; i++)
			finger[i] = (byte) ((int) Math.hypot(i % WIDTH - 128, i / WIDTH - 180) / 4 % 2 * 255);
	}

	private final byte[] reply = new byte[64];
	private int imageSent = WIDTH * HEIGHT;	// bytes of the captured image handed on so far
	private final ByteArrayOutputStream bulk = new ByteArrayOutputStream();

	static UsbManager usbManager() {
		return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
	}

	/** Attaches the sensor: vendor 11576, product 2010, interface 0 with bulk endpoints 0 IN, 1 OUT. */
	public static UsbDevice plugIn() {
		UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		usbInterface.setEndpoints(new Parcelable[] {
				new UsbEndpoint(0x80, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
		configuration.setInterfaces(new Parcelable[] {usbInterface});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 11576, 2010, 0, 0, 0, null,
				null, "1.0", new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					public String getSerial(String packageName) {
						return null;
					}
				});
		shadowOf(usbManager()).addOrUpdateUsbDevice(device, false);
		return device;
	}

	/** The user's answer to the permission request, which nobody gives under Robolectric. */
	public static void allow(UsbDevice device) {
		shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
	}

	/**
	 * Always reports success and ignores both arguments, whereas Android's claimInterface returns
	 * false when the interface cannot be claimed.
	 */
	@Implementation
	protected boolean claimInterface(UsbInterface intf, boolean force) {
		return true;
	}

	/**
	 * The timeout is ignored and every call returns at once, even -1 for unknown requests, foreign
	 * frames or reads past imageBytes, where Android's controlTransfer waits on the device up to
	 * the timeout.
	 */
	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
		if(requestType == 0x41 && value == 0x2500) {	// chip id asked for
			Arrays.fill(reply, (byte) 0);
			System.arraycopy(CHIP_ID, 0, reply, 0, 6);
			return length;
		}
		if(requestType == 0x41 && value == 0x2400) {	// a command frame
			if(!Arrays.equals(buffer, 0, 6, CHIP_ID, 0, 6))
				return -1;	// not for this chip
			Arrays.fill(reply, (byte) 0);
			System.arraycopy(buffer, 0, reply, 0, 8);
			switch(buffer[7]) {
			case 0x0A: reply[8] = (byte) (touched ? 0xFF : 0); break;
			case 0x1A: reply[8] = (byte) (ready ? 0xFF : 0); break;
			case 0x20: System.arraycopy(buffer, 8, sn3, 0, 32); break;
			case 0x21: System.arraycopy(sn3, 0, reply, 8, 32); break;
			case 0x12: System.arraycopy(SN1, 0, reply, 8, 8); break;
			case 0x14: System.arraycopy(SN2, 0, reply, 8, 12); break;
			case 0x04: System.arraycopy(FIRMWARE, 0, reply, 8, 4); break;
			case 0x1E: imageSent = 0; break;
			}
			return length;
		}
		if(requestType == 0x81 && value == 0x2400) {	// the reply to the last frame
			System.arraycopy(reply, 0, buffer, 0, 64);
			return 64;
		}
		if(requestType == 0x81 && value == 0x2300 && imageSent < imageBytes) {
			// the image goes out in halves, columns 128-255 first, each row by row
			int half = WIDTH / 2 * HEIGHT;
			int n = Math.min(Math.min(length, half - imageSent % half), imageBytes - imageSent);
			for(int i = 0; i < n; i++) {
				int p = imageSent + i;
				int col = p % half % (WIDTH / 2) + (p < half ? WIDTH / 2 : 0);
				buffer[i] = finger[p % half / (WIDTH / 2) * WIDTH + col];
			}
			imageSent += n;
			return n;
		}
		return -1;
	}

	/** A loopback: what goes out on endpoint 1 comes back in on endpoint 0. */
	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		// Nothing reaches a device and the timeout is ignored: an IN read with nothing queued
		// returns 0 at once, where Android's bulkTransfer waits on the device up to the timeout.
		if(endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			bulk.write(buffer, 0, length);
			return length;
		}
		byte[] pending = bulk.toByteArray();
		int n = Math.min(length, pending.length);
		System.arraycopy(pending, 0, buffer, 0, n);
		bulk.reset();
		bulk.write(pending, n, pending.length - n);
		return n;
	}
}
