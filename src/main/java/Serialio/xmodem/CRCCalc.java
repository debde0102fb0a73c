package Serialio.xmodem;

/**
* CRC-16/XMODEM: polynomial 0x1021, start 0, high bit first.
**/
public class CRCCalc
{
	/**
	* Adds the low 8 bits of c to crc and returns the new 16 bit CRC.
	**/
	public static int updateCRC(int c, int crc)
	{
		crc ^= (c & 0xff) << 8;
		for(int i = 0; i < 8; ++i)
		{
			if ((crc & 0x8000) != 0)
				crc = (crc << 1) ^ 0x1021;
			else
				crc <<= 1;
		}
		return crc & 0xffff;
	}
}
