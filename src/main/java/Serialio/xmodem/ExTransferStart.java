package Serialio.xmodem;

/**
* Thrown when no sender starts a file receive.
**/
public class ExTransferStart extends XMException
{
	public ExTransferStart(String message)
	{
		super( message );
	}
}
