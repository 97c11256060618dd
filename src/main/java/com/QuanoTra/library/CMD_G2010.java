/*
 * Builds 64-byte fingerprint-reader commands in one shared static array. Bytes 0-5 carry the chip
 * id from setChipId, bytes 6-7 a command code, and bytes 8-63 its parameters. Every builder
 * changes and returns that same array, so a returned reference changes on the next call and must
 * be sent before another command is built.
 */
package com.QuanoTra.library;

import android.util.Log;

public class CMD_G2010 {

	static public int len_total = 64;
	static public int len_chipId = 6;
	static public int len_cmdId = 2;
	static int len_cmdParams = 56;
	static public int len_sn3 = 32;
	static public int len_sn1 = 8;

	public static byte[] array_cmd = new byte[len_total];
	static byte[] array_chipId = new byte[len_chipId];
	static byte[] array_cmdId = new byte[len_cmdId];
	static byte[] array_cmdParams = new byte[len_cmdParams]; 

	/**
	 * Zeroes the 56 parameter bytes, 8 to 63, and leaves the chip id and command code intact.
	 */
	private static void clearCmdParams() {
		for(int i = 8 ; i < len_total; i++)
			array_cmd[i] = 0x00;
	}

	/**
	 * chipId must hold at least 6 bytes; only the first 6 are copied.
	 */
	public static void setChipId(byte[] chipId) {

		for(int i = 0; i < len_chipId; i++)	
			array_cmd[i] = chipId[i];

	}

	public static byte[] getChipId() {

		// Overwrites all 64 bytes, the chip id included, so setChipId must run again afterwards.
		for(int i = 0; i < len_total; i++)	
			array_cmd[i] = (byte) 0xFF;

		return array_cmd;
	}

	public static byte[] wakeupDevice() {

		// Does not clear the parameters, so bytes 8 to 63 keep what the previous command left
		// there; the same holds for sleepDevice.
		array_cmd[6] = (byte) 0x00;
		array_cmd[7] = (byte) 0x08;

		return array_cmd;
	}

	public static byte[] sleepDevice() {

		array_cmd[6] = (byte) 0x00;
		array_cmd[7] = (byte) 0x10;

		return array_cmd; 
	}

	public static byte[] checkStatus() {

		clearCmdParams();

		array_cmd[6] = (byte) 0x00;
		array_cmd[7] = (byte) 0x1A;

		return array_cmd;
	}

	public static byte[] readSN3() {

		clearCmdParams();
		array_cmd[6] = (byte) 0x00;
		array_cmd[7] = (byte) 0x21;

		return array_cmd;
	}

	public static byte[] writeSN3(byte[] sn3) {
		array_cmd[6] = (byte) 0x00;
		array_cmd[7] = (byte) 0x20;
		// Copies at most 32 bytes to offsets 8-39 and pads the rest with 0x30. For a 10-byte sn3,
		// bytes 8-17 get the input and bytes 18-39 get 0x30, while bytes 40-63 keep their earlier
		// contents.
		for(int i = 0; i < len_sn3; i++) {

			if(i < sn3.length) {
				array_cmd[len_chipId + len_cmdId + i] = sn3[i];
			} else {
				array_cmd[len_chipId + len_cmdId + i] = 0x30;
			}
		}

		return array_cmd;
	}

	public static byte[] checkTouch() {

		clearCmdParams();

		array_cmd[6] = (byte) 0x00;
		array_cmd[7] = (byte) 0x0A;

		return array_cmd;
	}

	public static byte[] captureImage() {

		clearCmdParams();

		array_cmd[6] = (byte) 0x00;
		array_cmd[7] = (byte) 0x1E;

		array_cmd[8] = (byte) 0x01;
		array_cmd[9] = (byte) 0x00;
		array_cmd[10] = (byte) 0x00;
		array_cmd[11] = (byte) 0x00;

		StringBuffer log_buf = new StringBuffer();
		// Logs the bytes as signed decimals, so 0xFF would appear as -1.
		for(int i = 0; i < array_cmd.length; i++) {
			log_buf.append(array_cmd[i]);
			log_buf.append(" ");
		}
		Log.d("capture", "captureImage cmd: " + log_buf);

		return array_cmd;
	}

	public static byte[] readSN1() {
		clearCmdParams();

		array_cmd[6] = (byte) 0x00;
		array_cmd[7] = (byte) 0x12;

		return array_cmd;
	}

	public static byte[] readSN2() {
		clearCmdParams();

		array_cmd[6] = (byte) 0x00;
		array_cmd[7] = (byte) 0x14;

		return array_cmd;
	}

	public static byte[] readFirmwareVersion() {
		clearCmdParams();

		array_cmd[6] = (byte) 0x00;
		array_cmd[7] = (byte) 0x04;

		return array_cmd;
	}
}
