/*
 * Offers the LIVESCAN_* fingerprint API as a process-wide singleton that forwards to one Oxi_G2010
 * and turns its results into OxiErrorCode values. Two flags gate most calls. isInit is set by
 * LIVESCAN_Init and cleared by LIVESCAN_Close. isBusy is set when an image is fetched and cleared
 * by LIVESCAN_EndCapture or by a failed LIVESCAN_PrepareCapture. The expected order is Find, Init,
 * PrepareCapture, GetFPRawData or GetFPBmpData, EndCapture, then Close; serial-number and firmware
 * reads are refused while busy.
 */
package com.QuanoTra.library;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

public class JG_FprDev {

	private JG_FprDev() {

	}

	private static JG_FprDev mInstance;

	static Context mContext;

	boolean isInit = false;
	boolean isBusy = false;

	/**
	 * Built while the first getInstance call constructs the singleton, so it receives that call's
	 * context; contexts passed in later calls update mContext only.
	 */
	Oxi_G2010 oxi_g2010 = new Oxi_G2010(mContext);

	public static JG_FprDev getInstance(Context context) {
		mContext = context;
		if(mInstance == null) {
			mInstance = new JG_FprDev();
		}

		return mInstance;
	}

	/**
	 * 查找设备
	 * @return
	 */
	public int LIVESCAN_Find() {
		UsbDevice usbDevice = oxi_g2010.findDevice();
		if(usbDevice != null) {
			Log.d("oxiFind", "vid: " + usbDevice.getVendorId() + " productId: " + usbDevice.getProductId());
			// The permission result is not consulted, so a found device yields OXI_OK either way.
			oxi_g2010.checkPermission();
		} else {
			Log.d("oxiFind", "device not found!");
			return OxiErrorCode.OXI_NO_DEVICE;
		}

		return OxiErrorCode.OXI_OK;
	}

	/**
	 * 初始化设备
	 * @return
	 */
	public int LIVESCAN_Init() {
		if(!isInit) {

			// -1 maps to OXI_NO_DEVICE and -2 maps to OXI_NO_PERMISSION; any other value continues
			// to the chip-id read.
			int createConnectionRet = oxi_g2010.createConnection();
			//查找设备错误
			if(createConnectionRet == -1) {
				return OxiErrorCode.OXI_NO_DEVICE;
			} else if(createConnectionRet == -2) {//权限错误
				return OxiErrorCode.OXI_NO_PERMISSION;
			}

			byte[] chipId = oxi_g2010.getChipId();

			StringBuffer str_chipidString = new StringBuffer();
			for (int i = 0; i < chipId.length; i++) {
				str_chipidString.append(chipId[i]);
				str_chipidString.append(" ");
			}

			Log.d("oxiInit", "chipId: " + str_chipidString);

			isInit = true;
		}

		return OxiErrorCode.OXI_OK;
	}

	/**
	 * 关闭设备
	 * @return
	 */
	public int LIVESCAN_Close() {

		// Busy is tested before init, so a busy device reports OXI_NO_DeviceBusy even when not
		// initialized. isInit is cleared whatever disConnect returns.
		if(isBusy) {
			return OxiErrorCode.OXI_NO_DeviceBusy;
		} else {
			if(!isInit) {
				return OxiErrorCode.OXI_DEV_NO_INIT;
			} else {
				int disConnectRet = oxi_g2010.disConnect();
				isInit = false;
				return disConnectRet;
			}
		}
	}

	public int LIVESCAN_GetChannelCount() {

		if(!isInit) {
			return OxiErrorCode.OXI_DEV_NO_INIT;
		}

		return OxiErrorCode.OXI_OK;
	}

	/**
	 * 设备准备工作
	 * @return
	 */
	public int LIVESCAN_PrepareCapture() {

		if(!isInit) {
			return OxiErrorCode.OXI_DEV_NO_INIT;
		} else {
			int wakeupRet = oxi_g2010.wakeupDevice();
			//设备wakeup
			if(wakeupRet == CMD_G2010.len_total) {
				return OxiErrorCode.OXI_OK;
			} else {
				isBusy = false;
				return -1;
			}
		}
	}

	/**
	 * 获取uc指纹原始图像
	 * @param channel
	 * @param pRawData
	 * @return
	 */
	public int LIVESCAN_GetFPRawData(int channel, byte[] pRawData) {
		if(!isInit) {
			return OxiErrorCode.OXI_DEV_NO_INIT;
		} else {

			// isBusy stays true on every exit below, errors included, until LIVESCAN_EndCapture
			// clears it. channel is not used.
			isBusy = true;
			int isTouchedRet = oxi_g2010.checkTouch();
			//是否有触摸
			if(isTouchedRet == 1) {

				int checkStatusRet = oxi_g2010.checkStatus();
				if(checkStatusRet == 1) {
					// 获取原始图像
    				if(oxi_g2010.captureImage(pRawData) != 1) {
    					return -1;
    				}
    			} else {
    				return OxiErrorCode.OXI_STATUS_FAIL;
    			}
			} else {
				return OxiErrorCode.OXI_NO_TOUCH;
			}
			
		}

		return OxiErrorCode.OXI_OK;
	}

	/**
	 * 获取指纹bmp图片，大小93238
	 * @param channel
	 * @param pRawData
	 * @return
	 */
	public int LIVESCAN_GetFPBmpData(int channel, byte[] pRawData) {

		if(!isInit) {
			return OxiErrorCode.OXI_DEV_NO_INIT;
		} else {

			isBusy = true;
			int isTouchedRet = oxi_g2010.checkTouch();
			//是否有触摸
			if(isTouchedRet == 1) {
				int IMAGE_WIDTH = 256;
				int IMAGE_HEIGHT = 360;
				byte[] rawData = new byte[IMAGE_WIDTH * IMAGE_HEIGHT];

				// GetFPRawData checks touch again and also needs checkStatus to pass; its error
				// code is passed through.
				int rawRet = LIVESCAN_GetFPRawData(1, rawData);
				if(rawRet != OxiErrorCode.OXI_OK) {
					return rawRet;
				}
				byte[] tempData = ImageUtils.RawToBmp(rawData, IMAGE_WIDTH, IMAGE_HEIGHT);
				// pRawData must hold at least 93238 bytes, the BMP size for 256 by 360 pixels.
				System.arraycopy(tempData, 0, pRawData, 0, tempData.length);
			} else {
				return OxiErrorCode.OXI_NO_TOUCH;
			}

		}

		return OxiErrorCode.OXI_OK;
	}

	/**
	 * 结束接口
	 * @return
	 */
	public int LIVESCAN_EndCapture() {

		if(!isInit) {
			return OxiErrorCode.OXI_DEV_NO_INIT;
		} else {
			int sleepRet = oxi_g2010.sleepDevice();
			isBusy = false;
			return sleepRet;
		}

	}

	/**
	 * 获取版本号
	 * @return
	 */
	public int LIVESCAN_GetVersion() {

		if(!isInit) {
			return OxiErrorCode.OXI_DEV_NO_INIT;
		}

		// Returns a fixed 200 after the init check rather than a value read from the device.
		return 200;
	}

	/**
	 * 获取设备信息
	 * @param pszDesc
	 * @return
	 */
	public int LIVESCAN_GetDesc(byte[] pszDesc) {
		// Needs no init. pszDesc must hold at least 1024 bytes and receives 0xFF followed by
		// zeros.
		byte[] temp = new byte[1024];
		temp[0] = (byte) 0xFF;
		for(int i = 1; i < 1024; i++) {
			temp[i] = 0x00;
		}
		System.arraycopy(temp, 0, pszDesc, 0, 1024);

		return OxiErrorCode.OXI_OK;
	}

	/**
	 *  获取错误信息
	 * @return
	 */
	public int LIVESCAN_GetErrorInfo() {

		if(!isInit) {
			return OxiErrorCode.OXI_DEV_NO_INIT;
		}

		return OxiErrorCode.OXI_OK;

	}

	/**
	 * 读取 32 字节用户自定义序号
	 * @param sn3
	 * @return
	 */
	public int LIVESCAN_READ_SN3(byte[] sn3) {

		if(!isInit) {
			return OxiErrorCode.OXI_DEV_NO_INIT;
		} else {
			if(isBusy) {
				return OxiErrorCode.OXI_NO_DeviceBusy;
			}
		}

		byte[] temp = oxi_g2010.readSN3();
		StringBuffer str_sn3 = new StringBuffer();
		for(int i = 0; i < temp.length; i++) {
			str_sn3.append(temp[i]);
			str_sn3.append("-");
		}

		Log.d("sn3", "sn3: " + str_sn3);

		// Offset 8 equals len_chipId + len_cmdId in CMD_G2010, and sn3 must hold at least 32
		// bytes.
		System.arraycopy(temp, 8, sn3, 0, CMD_G2010.len_sn3);

		return OxiErrorCode.OXI_OK;
	}

	/**
	 * 写入 32 字节用户自定义序号
	 * @param sn3
	 * @return
	 */
	public int LIVESCAN_Write_SN3(byte[] sn3) {

		if(isBusy) {
			return OxiErrorCode.OXI_NO_DeviceBusy;
		} else {
			if(!isInit) {
				return OxiErrorCode.OXI_DEV_NO_INIT;
			} else {
				// Only an over-long sn3 is rejected. Whenever this check passes, OXI_OK is
				// returned without looking at the write result.
				if(sn3.length > CMD_G2010.len_sn3) {
					return OxiErrorCode.OXI_PARAM_ERR;
				} else {
					oxi_g2010.writeSN3(sn3);
					return OxiErrorCode.OXI_OK;
				}
			}
		}
	}

	/**
	 * 读产品 SN 码，长度 20 字节
	 * @param sn
	 * @return
	 */
	public int LIVESCAN_READ_ProductSN(byte[] sn) {

		if(!isInit) {
			return OxiErrorCode.OXI_DEV_NO_INIT;
		} else {

			if(isBusy) {
				return OxiErrorCode.OXI_NO_DeviceBusy;
			}

			byte[] temp = oxi_g2010.readProdctSN();
			// Copies 20 bytes from offset 0, so sn needs at least 20 bytes.
			System.arraycopy(temp, 0, sn, 0, 20);
		}

		return OxiErrorCode.OXI_OK;
	}

	/**
	 * 读取固件版本号
	 * @param fmVersion
	 * @return
	 */
	public int LIVESCAN_READ_FirmwareVersion(byte[] fmVersion) {

		if(!isInit) {
			return OxiErrorCode.OXI_DEV_NO_INIT;
		} else {

			if(isBusy) {
				return OxiErrorCode.OXI_NO_DeviceBusy;
			} else {
				byte[] temp = oxi_g2010.readFmVersion();
				// Copies four bytes from offset 8, so fmVersion needs at least four bytes.
				System.arraycopy(temp, 8, fmVersion, 0, 4);
			}
		}

		return OxiErrorCode.OXI_OK;
	}
}
