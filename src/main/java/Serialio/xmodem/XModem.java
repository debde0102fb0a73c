package Serialio.xmodem;

/**
* The XModem transfer type, implemented by XModemPort.
**/
public interface XModem
{
}
