package Serialio.xmodem.example;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import Serialio.xmodem.XModemListener;
import Serialio.xmodem.XModemPort;

/**
* Binds one XModemPort to standard input and output, as rz/sz sit on a line.
*   send [-y] [-7] [-t|-a] [-l LOG] FILE...
*   receive [-c] [-s] [-g] [-t|-a] [-n NAME] [-l LOG] DIR
**/
public class Transfer
{
	public static void main(String[] args) throws Exception
	{
		/* single bytes (ACK, EOT) are written without a flush: no buffering **/
		XModemPort port = new XModemPort(
				new FileOutputStream( FileDescriptor.out ), System.in );
		final CountDownLatch done = new CountDownLatch( 1 );

		port.addXModemListener( new XModemListener()
		{
			public void transferBegin(String fname, long fileSize)
			{
				System.err.println( fname + " " + fileSize );
			}
			public void transferData(long currentBytes)
			{
			}
			public void transferDone()
			{
				done.countDown();
			}
		});

		int i = 1;
		for(; i < args.length && args[i].startsWith("-"); ++i)
		{
			switch( args[i] )
			{
			case "-c": port.setMCRCMode( true ); break;
			case "-s": port.setLongPack( false ); break;
			case "-y": port.setYmodemBat( true ); break;
			case "-g": port.setYmodemG( true ); break;
			case "-7": port.setModem7Bat( true ); break;
			case "-t": port.setTransferMode( 't' ); break;
			case "-a": port.setTransferMode( 'a' ); break;
			case "-n": port.setXModemFileName( args[++i] ); break;
			case "-l": port.openLogFile( args[++i] ); break;
			default: i = args.length;   /* unknown flag: show the usage */
			}
		}

		if (args.length > i && args[0].equals("send"))
			port.send( Arrays.copyOfRange( args, i, args.length ) );
		else if (args.length == i + 1 && args[0].equals("receive"))
			port.receive( new File( args[i] ) );
		else
		{
			System.err.println( "usage: send [-y] [-7] [-t|-a] [-l LOG] FILE...\n"
					+ "       receive [-c] [-s] [-g] [-t|-a] [-n NAME] [-l LOG] DIR" );
			System.exit( 2 );
		}

		done.await();
		port.closeLogFile();
		if (port.getTransferException() != null)
		{
			System.err.println( port.getTransferException() );
			System.exit( 1 );
		}
		System.exit( 0 );
	}
}
