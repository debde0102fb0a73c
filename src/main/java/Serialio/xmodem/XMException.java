package Serialio.xmodem;

import java.io.IOException;

/**
* Thrown when an XModem transfer fails.
**/
public class XMException extends IOException
{
	public XMException(String message)
	{
		super( message );
	}
}
