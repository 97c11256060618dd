/*
 * Holds, as int constants, the results that the scanner calls return and that the tests check
 * against.
 */
package com.QuanoTra.library;

/**
 * Return codes of JG_FprDev's LIVESCAN_* methods. OXI_OK is 1; the errors are negative, and -1
 * stays for a failed wake-up, capture or sleep.
 */
public class OxiErrorCode {

	public static final int OXI_OK = 1;
	public static final int OXI_NO_DEVICE = -2;
	public static final int OXI_NO_PERMISSION = -3;
	public static final int OXI_DEV_NO_INIT = -4;
	/**
	 * Returned by Close and by the SN3 calls while a capture is open.
	 */
	public static final int OXI_NO_DeviceBusy = -5;
	public static final int OXI_STATUS_FAIL = -6;
	public static final int OXI_NO_TOUCH = -7;
	public static final int OXI_PARAM_ERR = -8;
}
