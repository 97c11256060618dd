/*
 * Wraps one Android USB device behind a single opened connection and exposes raw bulk and control
 * transfers on it. A caller sets the device, checks or requests permission, then calls
 * createConnection, which claims interface 0 and picks its in and out endpoints. Every transfer
 * method then uses the stored connection and endpoints, so none of them may run before a
 * successful createConnection. The usbManager field is filled only by createConnection or
 * checkPermission, so applyPermission depends on one of them having run first.
 */
package com.QuanoTra.library;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;

public class BaseDevice {
	
	public final int USBTIMEOUT = 3000;
    UsbManager usbManager;
    UsbDevice usbDevice;
    UsbInterface usbInterface;
    UsbEndpoint outEndpoint; //连接的输出端口
    UsbEndpoint inEndpoint; //连接的输入端口
    
    UsbDeviceConnection usbDeviceConnection;
    /**
     * Selects the endpoint order in createConnection: true, the default, makes endpoint 1 the
     * output and endpoint 0 the input, while false swaps them.
     */
    boolean NoDrivers = true;
    
    Context context;
    String Action_Usb = "usb_permission";
    PendingIntent pendingIntent;
    private static byte[] bufferCommond = new byte[56];


    /*
     * Constructor
     * */
    public BaseDevice(Context myContext) {
        context = myContext;
        // The permission result from applyPermission comes back as a broadcast with the
        // "usb_permission" action, so only a receiver registered for that action learns whether
        // access was granted.
        pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(Action_Usb), 0);
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public void setUsbDevice(UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
    }

    public UsbDeviceConnection getConnection() {
        return usbDeviceConnection;
    }

    HashMap<String, UsbDevice> getDeviceList() {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        return usbManager.getDeviceList();
    }

    /**
     * Requires usbDevice to be set and permission granted. Returns 1 when interface 0 is claimed
     * and -1 when the claim fails.
     */
    public int createConnection() {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        usbInterface = usbDevice.getInterface(0);
        if (NoDrivers) {
            outEndpoint = usbInterface.getEndpoint(1);
            inEndpoint = usbInterface.getEndpoint(0);
        } else {
            outEndpoint = usbInterface.getEndpoint(0);
            inEndpoint = usbInterface.getEndpoint(1);
        }
        // Closing any previous connection first keeps repeated calls from leaving an earlier
        // handle open.
        if (usbDeviceConnection != null) {
            usbDeviceConnection.close();
        }
        usbDeviceConnection = usbManager.openDevice(usbDevice);
        // Passing true forces the claim, detaching a kernel driver bound to the interface if one
        // is present.
        boolean connectSuccess = usbDeviceConnection.claimInterface(usbInterface, true);
        if(connectSuccess) {
        	return 1;
        }
        else {
        	return -1;
        }
    }

    public void disConnect() {
        usbDeviceConnection.close();
    }

    public boolean checkPermission() {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        return usbManager.hasPermission(usbDevice);
    }

    public void applyPermission() {
        // Uses the usbManager field without fetching it, so checkPermission or createConnection
        // must have run first.
        usbManager.requestPermission(usbDevice, pendingIntent);
    }

    /*
    * Bulk transfer of cmd_length bytes to the output endpoint.
    * */
    public int sendToUsbByBulk(byte[] cmd, int cmd_length) {
        long beginSendTime = System.currentTimeMillis();
        // Returns the number of bytes moved, or a negative value on failure, after waiting at most
        // 10000 ms.
        int result = usbDeviceConnection.bulkTransfer(outEndpoint, cmd, cmd_length, 10000);
        long endSendTime = System.currentTimeMillis();
        Log.d("UsbSend", "time: " + (endSendTime - beginSendTime));
        return result;
    }

    /*
    * Bulk transfer of up to buff_length bytes from the input endpoint.
    * */
    public int rcvFromUsbByBulk(byte[] response_buff, int buff_length) {
        return usbDeviceConnection.bulkTransfer(inEndpoint, response_buff, buff_length, 10000);
    }

    /*
    * Vendor control transfer, host to device.
    * */
    public int sendToUsbByControl(byte[] buff, int buff_len) {
        long startTime = System.currentTimeMillis();
        // Sends request 0x06 with value 0x2400 and index 0 to the interface. A result other than
        // buff_len is only logged and still returned, so the caller must check it.
        int ret = usbDeviceConnection.controlTransfer(0x41, 0x06, 0x2400, 0, buff, buff_len, 10000);
        long endTime = System.currentTimeMillis();
        Log.d("controlTrans", "control sendtime: " + (endTime - startTime));
        Log.d("controlTrans", "control send ret = " + ret + " buf_len = " + buff_len);
        if(ret!= buff_len){
            Log.e("controlTrans", "control send error! : " + ret);
        }
        return ret;
    }

    /*
    * Standard control transfer, device to host.
    * */
    public int rcvFromUsbByControl(byte[] buff, int buff_len) {
        long startTime = System.currentTimeMillis();
        // Uses the same request fields as sendToUsbByControl but in the device-to-host direction,
        // filling buff with up to buff_len bytes.
        int ret = usbDeviceConnection.controlTransfer(0x81, 0x06, 0x2400, 0, buff, buff_len, 10000);
        long endTime = System.currentTimeMillis();
        Log.d("controlTrans", "control recv time: " + (endTime - startTime));
        Log.d("controlTrans", "recv control ret = " + ret + " buf_len = " + buff_len);
        if(ret!= buff_len){
            Log.e("controlTrans", "recv control error! : " + ret);
        }
        return ret;
    }

    /**
     * Sends a vendor control transfer with cmd as the value field.
     *
     * @param cmd
     */
    public void switchControl(int cmd) {

        long startTime = System.currentTimeMillis();
        // Only the value field differs from sendToUsbByControl: cmd takes the place of 0x2400, and
        // the static 56-byte buffer is always the data. Nothing is returned, so a failure shows
        // only in the log.
        int ret = usbDeviceConnection.controlTransfer(0x41, 0x06, cmd, 0, bufferCommond, bufferCommond.length, 10000);
        long endTime = System.currentTimeMillis();
        Log.d("switchControl", "control sendtime: " + (endTime - startTime));
        Log.d("switchControl", "control send ret = " + ret + " buf_len = " + bufferCommond.length);
        if(ret!= bufferCommond.length){
            Log.e("switchControl", "control send error! : " + ret);
        }
    }
}
