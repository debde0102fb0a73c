package Serialio.xmodem;

/**
* Receives the progress of an XModemPort transfer.
**/
public interface XModemListener
{
	void transferBegin(String fname, long fileSize);

	void transferData(long currentBytes);

	void transferDone();
}
