package com.QuanoTra.library;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class JG_FprDevTest {

	@Test
	public void noScannerAttached() {
		JG_FprDev fprDev = JG_FprDev.getInstance(RuntimeEnvironment.getApplication());
		assertEquals(OxiErrorCode.OXI_NO_DEVICE, fprDev.LIVESCAN_Find());
		assertEquals(OxiErrorCode.OXI_NO_DEVICE, fprDev.LIVESCAN_Init());
	}
}
