package com.lanmenex.util;

import static org.junit.jupiter.api.Assertions.*;

import com.lanmenex.util.codec.Base64Utils;
import com.lanmenex.util.codec.DecoderException;
import com.lanmenex.util.codec.HexUtils;
import com.lanmenex.util.tools.DateUtils;

import java.util.Date;

import org.junit.jupiter.api.Test;

/** The codec rules that 008 and 009 rest on. */
class UtilTest {

	@Test
	void codecs() throws Exception {
		byte[] data = new byte[200];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		String chunked = Base64Utils.encodeChunked(data);
		assertEquals(76, chunked.indexOf('\n'));
		assertFalse(Base64Utils.encode(data).contains("\n"));
		assertArrayEquals(data, Base64Utils.decode(chunked.replace("\n", "\r\n ")));
		assertNull(Base64Utils.decode(null));
		assertEquals("QUJD=", new String(Base64Utils.discardNonBase64("QU\r\nJD -=".getBytes())));

		assertArrayEquals(new byte[] { 0x0f, (byte) 0xA0 }, HexUtils.decodeHexString("0fa0\n"));
		assertThrows(DecoderException.class, () -> HexUtils.decodeHexString("abc"));
		assertThrows(DecoderException.class, () -> HexUtils.decodeHexString("zz"));
		assertTrue(DateUtils.format(new Date(), DateUtils.ISO_DATE_FORMAT + " " + DateUtils.ISO_TIME_NO_T_FORMAT)
				.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}
}
