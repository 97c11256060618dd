/*
 * Wraps a raw 8-bit grayscale frame in a BMP file held in memory: a 1078-byte header is built,
 * then the pixel bytes are appended unchanged.
 */
package com.QuanoTra.library;

public class ImageUtils {
	public static byte[] RawToBmp(byte[] input, int IMAGE_WIDTH, int IMAGE_HEIGHT){
		// 1078 is the 54-byte header plus 256 four-byte palette entries. For 256 by 360 pixels the
		// output is 1078 + 92160 = 93238 bytes.
		byte[] output = new byte[1078 + IMAGE_WIDTH * IMAGE_HEIGHT];
		byte[] temp_head = new byte[] {
				0x42 , 0x4d, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
				0x36 , 0x04, 0x00, 0x00, 0x28, 0x00, 0x00, 0x00, 0x00, 0x00, 
				0x00 , 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x08, 0x00,
				0x00 , 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00 , 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00 , 0x00, 0x00, 0x00
		};

		byte[] head = new byte[1078];
		System.arraycopy(temp_head, 0, head, 0, temp_head.length);

		// width and height, little endian
		long temp_width = IMAGE_WIDTH;
		head[18] = (byte) (temp_width & 0xFF);
		temp_width = temp_width>>8;
		head[19] = (byte) (temp_width & 0xFF);
		temp_width = temp_width>>8;
		head[20] = (byte) (temp_width & 0xFF);
		temp_width = temp_width>>8;
		head[21] = (byte) (temp_width & 0xFF);

		long temp_height = IMAGE_HEIGHT;
		head[22] = (byte) (temp_height & 0xFF);
		temp_height = temp_height>>8;
		head[23] = (byte) (temp_height & 0xFF);
		temp_height = temp_height>>8;
		head[24] = (byte) (temp_height & 0xFF);
		temp_height = temp_height>>8;
		head[25] = (byte) (temp_height & 0xFF);

		// grayscale palette
		int j = 0;
		// Entry j gets j in its three color bytes, so index 0 is black and index 255 is white,
		// letting each raw byte act as a gray level.
		for(int i = 54; i < 1078; i += 4) {
			head[i] = (byte) j;
			head[i + 1] = (byte) j;
			head[i + 2] = (byte) j;
			head[i + 3] = 0;
			j += 1;
		}

		System.arraycopy(head, 0, output, 0, head.length);
		// input must hold at least IMAGE_WIDTH * IMAGE_HEIGHT bytes, which are copied in their
		// given order.
		System.arraycopy(input, 0, output, 1078, IMAGE_WIDTH * IMAGE_HEIGHT);

		return output;
	}
}
