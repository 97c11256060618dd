/*
 * Drives a USB fingerprint module through a BaseDevice wrapper. findDevice picks the module from
 * the attached USB devices, checkPermission asks for access, and createConnection opens it; the
 * command methods need that connection. Most commands send a CMD_G2010 frame of len_total bytes by
 * control transfer, then read a reply of the same length into a fresh buffer. captureImage instead
 * reads the image in fixed-size chunks and puts the two halves together. getChipId copies bytes
 * into the static CMD_G2010.array_cmd, which the CMD_G2010 class also holds.
 */
package com.QuanoTra.library;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

/*
 *  比對用的指紋掃描器
 *   
 */
public class Oxi_G2010 {
	
	BaseDevice myDevice;
	/**
	 * 4096 is the size of each image chunk read in captureImage; the last chunk of each half
	 * carries only 1024 bytes.
	 */
	int trans_length=4096;    //設定每次USB傳輸的長度
	int image_width=256;
	int image_height=360;
	/**
	 * 256 × 360 = 92160 bytes, one byte per pixel; the rawData given to captureImage must be at
	 * least this long.
	 */
	int imagePixels=image_width*image_height;

	//產生一個指定型別的裝置
	public Oxi_G2010(Context context)
	{
	    myDevice=new BaseDevice(context);
	}
	//取得myDevice
	public BaseDevice getDevice()
	{
	    return myDevice;	
	}
	//設定device
	public void setDevice(BaseDevice device)
	{
		myDevice=device;
	}	
	//尋找配對的USB設備
	public UsbDevice  findDevice()
	{
		//先初始化設備
		myDevice.setUsbDevice(null);
		//把設備加入到設備列表中
		HashMap<String,UsbDevice> deviceList=myDevice.getDeviceList();
		// No break on a match, so if several listed modules are plugged in, the last one iterated
		// is kept. If none match, the device stays null from the reset above.
		Iterator<UsbDevice> deviceIterator=deviceList.values().iterator();
		while(deviceIterator.hasNext())
		{
			UsbDevice usbDevice=deviceIterator.next();
			int vendor=usbDevice.getVendorId();		//vendor id,供應商ID
			int product=usbDevice.getProductId();	//product id,產品ID
			//如果是oxi指定的裝置，則儲存這個裝置
			if( (vendor==10015 && product==3075) || 
				(vendor==1921 && product==21904) ||
				(vendor==11576 && product==2010) )
			{
				myDevice.setUsbDevice(usbDevice);
			}	
		}
		//回傳找到的裝置
		return myDevice.getUsbDevice();
	}
	/*
	 *  檢查使用者是否申請到權限，如果沒有申請，則跳出詢問框
	 */
	
	public void   checkPermission()
	{
		if(!myDevice.checkPermission())
		{
		  myDevice.applyPermission();
		}
	}
	/*
	 *  建立USB通訊，建立連線，直到可以傳遞
	 */
	public int createConnection()
	{
		//判斷是否有指紋裝置
		if(myDevice.getUsbDevice()==null)
		{
			// -1 means no device was found; -2 means access has not been granted. Otherwise
			// BaseDevice's own result is passed on.
			return -1;
		}
		if(!myDevice.checkPermission())
		{
			return -2;
		}
		//已獲得裝置使用權限		
		int result=myDevice.createConnection();
		return result; 
	}
	/*
	 *  斷開連接
	 */
	public int  disConnect()
	{
		myDevice.disConnect();	
		// The device is cleared, so findDevice must run again before createConnection, which would
		// otherwise return -1. Always reports 1.
		myDevice.setUsbDevice(null);
		return 1;
	}
	/*
	 *  讀取chip的ID，device會把這個ID儲存在緩衝區
	 */
	public byte[] getChipId()
	{
		byte[] responseBuff=new byte[CMD_G2010.len_total];
		// Reads with no command frame sent first; 0x2500 is handed to BaseDevice to switch the
		// control request.
		myDevice.switchControl(0x2500);		
		myDevice.rcvFromUsbByControl(responseBuff, CMD_G2010.len_total);
		//把接收到的前6個位元組存入CMD的指令陣列
		for(int i=0;i<CMD_G2010.len_chipId;i++)
		{
			CMD_G2010.array_cmd[i]=responseBuff[i];
		}  		
        return responseBuff;
	}
	
	/*
	 *  喚醒device
	 */
	public int wakeupDevice()
	{
		int result;
		byte[] responseBuff=new byte[CMD_G2010.len_total];
		// Returns the byte count of the send; the reply is read but discarded.
		result=myDevice.sendToUsbByControl(CMD_G2010.wakeupDevice(), CMD_G2010.len_total);
	    myDevice.rcvFromUsbByControl(responseBuff, CMD_G2010.len_total);
	    return result;
	}
	
	/*
	 *  device進入sleep狀態，module會進入低的功耗狀態
	 */
	public int   sleepDevice()
	{
		int result;
		byte[] responseBuff=new byte[CMD_G2010.len_total];
		//記錄開始時間
		long stime=System.currentTimeMillis();
		result=myDevice.sendToUsbByControl(CMD_G2010.sleepDevice(), CMD_G2010.len_total);
		//結束時間
		long etime=System.currentTimeMillis();
		// Logs only how long the send took, not the reply.
		Log.d("oxisleep","sleep time: "+(etime-stime));
		//接收裝置的執行結果反應
		myDevice.rcvFromUsbByControl(responseBuff, CMD_G2010.len_total);
	    // Only a send of the whole frame counts as success; the reply bytes are never checked.
	    if(result==CMD_G2010.len_total)
	    	return 1;
	    else
	    	return -1;		
	}
	/*
	 *  讀取sn3  device會把sn3寫入到UsbBuffer中
	 */	
	public byte[] readSN3()
	{
		byte[] responseBuff=new byte[CMD_G2010.len_total];
		myDevice.sendToUsbByControl(CMD_G2010.readSN3(), CMD_G2010.len_total);
	    myDevice.rcvFromUsbByControl(responseBuff, CMD_G2010.len_total);
        return responseBuff;	
	}
	/*
	 *  寫入SN3, device需要寫入到Rom中  
	 */
	public int  writeSN3(byte[] str_sn3)
	{
		byte[] responseBuff=new byte[CMD_G2010.len_total];
		myDevice.sendToUsbByControl(CMD_G2010.writeSN3(str_sn3),CMD_G2010.len_total);
	    myDevice.rcvFromUsbByControl(responseBuff,CMD_G2010.len_total);
	    // Reports 1 whatever the send and reply were.
	    return 1;
	}
	/*
	 *  檢查module上是否有指紋
	 */
	public int checkTouch()
	{
		byte[] responseBuff=new byte[CMD_G2010.len_total];
		myDevice.sendToUsbByControl(CMD_G2010.checkTouch(), CMD_G2010.len_total);
	    myDevice.rcvFromUsbByControl(responseBuff, CMD_G2010.len_total);
		// The module answers 0xFF (signed -1) in byte 8 when a finger is present; -10 covers every
		// other value.
		if(responseBuff[8]==-1)
		{
		    return 1;
		}
		else
		{   
			return -10;
		}
      
	}
	/*
	 *  採集指紋影象，並把它存入到rawData中
	 */
	public int captureImage(byte[] rawData)
	{
		int i;
		byte[] tempBuff;
		byte[] leftData,rightData;   //因為是分左部和右部傳輸，所以要把左部接收之後才能寫入到rawData
		UsbDeviceConnection myConnection=myDevice.getConnection();
		tempBuff = new byte[this.trans_length];
		leftData=new byte[(image_width/2)*image_height];
		rightData=new byte[(image_width/2)*image_height];
		//傳送採集指令
		int result=myDevice.sendToUsbByControl(CMD_G2010.captureImage(), CMD_G2010.len_total);
		Log.d("capture","sendCmd result: "+result);
		// 360 / 15 = 24 reads: 12 for the left half, then 12 for the right. Each half is 128 × 360
		// = 46080 bytes = 11 × 4096 + 1024.
		for(i=0;i<image_height/15;i++)
		{
		   int ret=myConnection.controlTransfer(0x81, 0x06, 0x2300, 0, tempBuff, this.trans_length,myDevice.USBTIMEOUT);//接收數據
		   // A failed or short read (timeout, finger lifted, unplugged) leaves a part of the image missing.
		   if(ret<(i%12==11 ? 1024 : this.trans_length))
			   return -1;
		   Log.d("tempBuff"," "+tempBuff[i]);
		   //前12次是左邊的圖片資訊: 11次4096, 最後一次1024; 之後12次是右邊
		   if(i<11){
			   System.arraycopy( tempBuff, 0, leftData,this.trans_length*i , this.trans_length);
		   }
		   else if(i==11){
			   System.arraycopy( tempBuff, 0, leftData, this.trans_length*i, 1024);
		   }
		   else if(i>11 && i<23){
			   System.arraycopy( tempBuff, 0, rightData,this.trans_length*(i-12) , this.trans_length);
		   }
		   else {
			   // Only i = 23 reaches here, writing 1024 bytes at offset 4096 × 11 = 45056, which
			   // fills the right half exactly.
			   System.arraycopy( tempBuff, 0, rightData, this.trans_length*(i-12),1024);
		   }
		}
		//把兩邊的圖片拼裝出來
		for(i=0;i<image_height;i++){
				System.arraycopy(rightData, i*image_width/2, rawData, image_width*i,image_width/2);
				System.arraycopy( leftData, i*image_width/2, rawData, image_width*i+image_width/2 ,image_width/2);
		}
	    return 1;
	}
	/*
	 *   讀取SN1，device會把sn1寫入到UsbBuffer中
	 */
	private byte[] readSN1()
	{
		byte[] responseBuff=new byte[CMD_G2010.len_total];
		myDevice.sendToUsbByControl(CMD_G2010.readSN1(), CMD_G2010.len_total);
	    myDevice.rcvFromUsbByControl(responseBuff, CMD_G2010.len_total);
        return responseBuff;	
	}
	/*
	 *   讀取SN2，device會把sn2寫入到UsbBuffer中
	 */
	private byte[] readSN2()
	{
		byte[] responseBuff=new byte[CMD_G2010.len_total];
		myDevice.sendToUsbByControl(CMD_G2010.readSN2(), CMD_G2010.len_total);
	    myDevice.rcvFromUsbByControl(responseBuff, CMD_G2010.len_total);
        return responseBuff;	
	}
	/*
	 *  讀取產品的Serial Number,作為一個唯一讀取
	 */
	public byte[] readProdctSN()
	{
		byte []responseBuff=new byte[CMD_G2010.len_total];
		byte[] temp1=readSN1();
		byte[] temp2=readSN2();
		//從temp1中讀取8個字元，position改為8
		System.arraycopy(temp1, 8, responseBuff, 0,CMD_G2010.len_sn1);
		System.arraycopy(temp2, 8, responseBuff, 8, 12);
		return responseBuff;
	}
	/*
	 *  讀取device的執行狀態
	 */
	public int checkStatus()
	{
		byte[] responseBuff=new byte[CMD_G2010.len_total];
		myDevice.sendToUsbByControl(CMD_G2010.checkStatus(), CMD_G2010.len_total);
	    myDevice.rcvFromUsbByControl(responseBuff, CMD_G2010.len_total);
		// Same byte-8 test as checkTouch; a failing status returns -11.
		if(responseBuff[8]==-1)
		{
		    return 1;
		}
		else
		{   
			return -11;
		}
	}
	/*
	 *  讀取韌體的版本資訊 
	 */
	public byte[] readFmVersion()
	{
		byte[] responseBuff=new byte[CMD_G2010.len_total];
		myDevice.sendToUsbByControl(CMD_G2010.readFirmwareVersion(), CMD_G2010.len_total);
	    myDevice.rcvFromUsbByControl(responseBuff, CMD_G2010.len_total);
        // The raw reply frame is returned unparsed; the version bytes lie somewhere inside it.
        return responseBuff;
	}
}
