package Serialio.xmodem;

/**
* XModem constants, implemented by XModemPort.
**/
public interface XMConstants
{
}
