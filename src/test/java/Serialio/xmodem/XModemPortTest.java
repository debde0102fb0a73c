/*
 * Runs XModemPort end to end by joining two ports through a loopback TCP socket pair, one sending
 * and one receiving into a temporary "in" folder. Each test sets options on both ports, starts
 * receive before send, then waits on each side's Progress listener for transferDone and checks
 * getTransferException. A few tests play the sender themselves by writing raw blocks to the
 * sender's socket. Ports, listeners and sockets are rebuilt by link before every test, and unlink
 * closes the sockets afterwards.
 */
package Serialio.xmodem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
* Two XModemPort instances, one sending and one receiving, over a loopback socket.
**/
public class XModemPortTest
{
	/**
	 * Gives each test a fresh root: sent files are written in the root and received ones land in
	 * its "in" subfolder, so the two never collide.
	 */
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	/**
	 * Filled by connect in the order client, accepted, so index 0 is the sender's end and index 1
	 * the receiver's end.
	 */
	private List<Socket> m_sockets = new ArrayList<Socket>();
	private XModemPort m_sender;
	private XModemPort m_receiver;
	private Progress m_sent;
	private Progress m_received;
	private File m_dir;

	/* records a port's progress; await() waits for its transferDone **/
	static class Progress implements XModemListener
	{
		/**
		 * Each entry is "name size" from one transferBegin, so a test can compare exact calls.
		 */
		final List<String> m_begun = new ArrayList<String>();
		/**
		 * Volatile so a test thread polling it, as startLargeTransfer does, sees the latest value.
		 */
		volatile long m_bytes;
		volatile int m_dones;
		/**
		 * Holds a count of one; await replaces it so the same Progress can wait for a second
		 * transfer, as the text and ASCII test does.
		 */
		private CountDownLatch m_done = new CountDownLatch( 1 );

		public void transferBegin(String fname, long fileSize)
		{
			m_begun.add( fname + " " + fileSize );
		}
		public void transferData(long currentBytes)
		{
			m_bytes = currentBytes;
		}
		public void transferDone()
		{
			m_dones++;
			m_done.countDown();
		}
		void await(int seconds) throws InterruptedException
		{
			// Fails the test when transferDone has not arrived within the given seconds.
			assertTrue( "no transferDone", m_done.await( seconds, TimeUnit.SECONDS ) );
			// Fresh latch only after a successful wait, ready for the next transfer on this port.
			m_done = new CountDownLatch( 1 );
		}
	}

	@Before
	public void link() throws IOException
	{
		Socket[] pair = connect();
		// The sender talks on the client socket and the receiver on the accepted one, so each
		// port's output reaches the other's input.
		m_sender = new XModemPort( pair[0].getOutputStream(), pair[0].getInputStream() );
		m_receiver = new XModemPort( pair[1].getOutputStream(), pair[1].getInputStream() );
		m_sender.addXModemListener( m_sent = new Progress() );
		m_receiver.addXModemListener( m_received = new Progress() );
		m_dir = m_folder.newFolder( "in" );
	}

	private Socket[] connect() throws IOException
	{
		ServerSocket server = new ServerSocket( 0, 1, InetAddress.getByName( "127.0.0.1" ) );
		Socket client = new Socket( "127.0.0.1", server.getLocalPort() );
		Socket accepted = server.accept();
		// Once the pair is connected no further connection is needed, so the listening socket is
		// closed at once.
		server.close();
		m_sockets.add( client );
		m_sockets.add( accepted );
		return new Socket[] { client, accepted };
	}

	@After
	public void unlink() throws IOException
	{
		// Closing both ends also unblocks any transfer still reading from them.
		for(Socket socket : m_sockets)
			socket.close();
	}

	private File write(String name, byte[] data) throws IOException
	{
		File file = new File( m_folder.getRoot(), name );
		Files.write( file.toPath(), data );
		return file;
	}

	private static byte[] random(int size)
	{
		byte[] data = new byte[size];
		// Seeding with the size makes the contents repeat on every run for the same size.
		new Random( size ).nextBytes( data );
		return data;
	}

	private void transfer(int seconds) throws InterruptedException
	{
		// Both sides must finish before either exception is checked, so a failure on one side is
		// still reported after the other ends.
		m_sent.await( seconds );
		m_received.await( seconds );
		assertNull( m_sender.getTransferException() );
		assertNull( m_receiver.getTransferException() );
	}

	/* XMODEM keeps the sent bytes, padded with SUB to a whole packet **/
	private static void assertPadded(byte[] sent, File got) throws IOException
	{
		byte[] data = Files.readAllBytes( got.toPath() );
		// Padding is at most one 1K packet. Example: 3000 bytes in 128-byte packets arrive as
		// 3072, with 72 trailing SUB bytes (26).
		assertEquals( 0, data.length % 128 );
		assertTrue( data.length - sent.length < 1024 );
		assertArrayEquals( sent, Arrays.copyOf( data, sent.length ) );
		for(int i = sent.length; i < data.length; ++i)
			assertEquals( 26, data[i] );
	}

	@Test
	public void crcIsCrc16Xmodem()
	{
		int crc = 0;
		for(byte b : "123456789".getBytes( StandardCharsets.US_ASCII ))
			crc = CRCCalc.updateCRC( b, crc );
		// 0x31C3 is the standard check value of CRC-16/XMODEM over the ASCII digits 1 to 9.
		assertEquals( 0x31C3, crc );
		/* the sender passes signed bytes, the receiver 0..255 **/
		assertEquals( CRCCalc.updateCRC( 0xF0, 0x1234 ), CRCCalc.updateCRC( (byte)0xF0, 0x1234 ) );
	}

	@Test
	public void sendFollowsCrcStartIn128BytePackets() throws Exception
	{
		byte[] data = random( 3000 );
		m_receiver.setMCRCMode( true );
		m_receiver.setXModemFileName( "a.bin" );
		m_sender.setLongPack( false );
		// Receive is started first so the receiver is already listening when the sender begins.
		m_receiver.receive( m_dir );
		m_sender.send( write( "a.bin", data ).getPath() );
		transfer( 30 );
		assertPadded( data, new File( m_dir, "a.bin" ) );
		/* 24 packets of SOH, number, complement, 128 bytes and two CRC bytes **/
		assertEquals( 24 * 133, m_sent.m_bytes );
	}

	@Test
	public void receiveChecksumIntoFolder() throws Exception
	{
		// CRC mode is not set on the receiver here and the sender keeps its default packet size.
		byte[] data = random( 5000 );
		// The name set here overrides the sent file's a.bin.
		m_receiver.setXModemFileName( "b.bin" );
		m_receiver.receive( m_dir );
		m_sender.send( write( "a.bin", data ) );
		transfer( 30 );
		assertPadded( data, new File( m_dir, "b.bin" ) );
	}

	/* YMODEM keeps each file's name and exact length **/
	private void sendYmodemBatch() throws Exception
	{
		byte[] a = random( 3000 );
		byte[] b = random( 5000 );
		File first = write( "a.bin", a );
		// 1000000000000 ms is 1000000000 s, the value the receive log must show.
		first.setLastModified( 1000000000000L );
		m_sender.setYmodemBat( true );
		m_receiver.receive( m_dir );
		m_sender.send( new File[] { first, write( "b.bin", b ) } );
		transfer( 60 );
		assertArrayEquals( a, Files.readAllBytes( new File( m_dir, "a.bin" ).toPath() ) );
		assertArrayEquals( b, Files.readAllBytes( new File( m_dir, "b.bin" ).toPath() ) );
	}

	@Test
	public void ymodemBatchWithCrcAnd1kKeepsNamesAndLengths() throws Exception
	{
		File log = new File( m_folder.getRoot(), "rx.log" );
		m_receiver.openLogFile( log.getPath() );
		m_receiver.setMCRCMode( true );
		sendYmodemBatch();
		m_receiver.closeLogFile();
		/* the header's modification time is in seconds **/
		assertTrue( new String( Files.readAllBytes( log.toPath() ), StandardCharsets.US_ASCII )
				.contains( "modtime=1000000000\r\n" ) );
	}

	@Test
	public void ymodemGStreamsBatch() throws Exception
	{
		m_receiver.setYmodemG( true );
		sendYmodemBatch();
		/* the sender followed the receiver's G: it sent without waiting for ACKs **/
		assertTrue( m_sender.getYmodemG() );
	}

	/* a 128-byte block with CRC, as a sender writes it **/
	private static byte[] block(int number, String text)
	{
		// Layout: SOH (1), block number, its complement, 128 data bytes zero-filled past the text,
		// then the CRC high byte and low byte.
		byte[] block = new byte[133];
		block[0] = 1;
		block[1] = (byte)number;
		block[2] = (byte)~number;
		byte[] data = text.getBytes( StandardCharsets.US_ASCII );
		System.arraycopy( data, 0, block, 3, data.length );
		int crc = 0;
		// The CRC covers only the 128 data bytes at indexes 3 to 130.
		for(int i = 3; i < 131; ++i)
			crc = CRCCalc.updateCRC( block[i], crc );
		block[131] = (byte)(crc >> 8);
		block[132] = (byte)crc;
		return block;
	}

	@Test
	public void ymodemHeaderWithSizeAloneKeepsLength() throws Exception
	{
		m_receiver.setMCRCMode( true );
		m_receiver.receive( m_dir );
		InputStream in = m_sockets.get( 0 ).getInputStream();
		OutputStream out = m_sockets.get( 0 ).getOutputStream();
		// A receiver in CRC mode opens by sending 'C'.
		assertEquals( 'C', in.read() );
		/* the size ends with the header's NUL padding, no space after it **/
		out.write( block( 0, "x.bin\0" + "5" ) );
		// Carries "hello" followed by 123 zero bytes; the header's size of 5 must trim them.
		out.write( block( 1, "hello" ) );
		// Two EOT bytes (4) end the file; the empty block 0 that follows ends the batch.
		out.write( new byte[] { 4, 4 } );
		out.write( block( 0, "" ) );
		m_received.await( 30 );
		assertNull( m_receiver.getTransferException() );
		assertEquals( "hello", new String( Files.readAllBytes(
				new File( m_dir, "x.bin" ).toPath() ), StandardCharsets.US_ASCII ) );
	}

	@Test
	public void modem7BatchNamesEachFile() throws Exception
	{
		byte[] a = random( 300 );
		byte[] b = random( 1500 );
		m_sender.setModem7Bat( true );
		m_receiver.receive( m_dir );
		m_sender.send( new String[] { write( "a.bin", a ).getPath(), write( "b.bin", b ).getPath() } );
		transfer( 60 );
		assertPadded( a, new File( m_dir, "a.bin" ) );
		assertPadded( b, new File( m_dir, "b.bin" ) );
	}

	@Test
	public void textAndAsciiModesKeepText() throws Exception
	{
		String text = "one\ntwo\n\nthree\n";
		for(char mode : new char[] { 't', 'a' })
		{
			m_sender.setTransferMode( mode );
			m_receiver.setTransferMode( mode );
			m_receiver.setXModemFileName( mode + ".txt" );
			m_receiver.receive( m_dir );
			m_sender.send( write( "text", text.getBytes( StandardCharsets.US_ASCII ) ) );
			transfer( 30 );
			assertEquals( text, new String( Files.readAllBytes(
					new File( m_dir, mode + ".txt" ).toPath() ), StandardCharsets.US_ASCII ) );
		}
	}

	/* a megabyte into big.bin, some 20 KB of it received **/
	private void startLargeTransfer() throws Exception
	{
		m_receiver.setXModemFileName( "big.bin" );
		m_receiver.receive( m_dir );
		m_sender.send( write( "big.bin", random( 1 << 20 ) ) );
		// Polls at most 3000 × 10 ms, about 30 seconds, until 20000 bytes have arrived.
		for(int i = 0; i < 3000 && m_received.m_bytes < 20000; ++i)
			Thread.sleep( 10 );
		assertTrue( m_received.m_bytes >= 20000 );
	}

	@Test
	public void receiverCancelClosesStreamsAndEndsBothSides() throws Exception
	{
		// With this set, the receiver's cancel must also close its socket, checked through index
		// 1.
		m_receiver.setCloseOnCancel( true );
		startLargeTransfer();
		m_receiver.cancel();
		m_received.await( 30 );
		m_sent.await( 30 );
		assertTrue( m_sockets.get( 1 ).isClosed() );
		assertTrue( m_sender.getTransferException() != null );
	}

	@Test
	public void senderCancelLeavesReceivedFileAborted() throws Exception
	{
		startLargeTransfer();
		m_sender.cancel();
		m_sent.await( 30 );
		m_received.await( 60 );
		assertTrue( m_sender.getTransferException() != null );
		// After the sender stops, the receiver reports too many errors and keeps the partial data
		// under a .aborted name.
		assertEquals( "ABORTED -- Too Many Errors -- Renaming File", m_receiver.getTransferException().getMessage() );
		assertTrue( new File( m_dir, "big.bin.aborted" ).exists() );
		assertFalse( new File( m_dir, "big.bin" ).exists() );
	}

	@Test
	public void progressReachesListenersUntilRemoved() throws Exception
	{
		Progress removed = new Progress();
		m_sender.addXModemListener( removed );
		m_sender.removeXModemListener( removed );
		m_receiver.setXModemFileName( "b.bin" );
		m_receiver.receive( m_dir );
		m_sender.send( write( "a.bin", random( 1000 ) ) );
		transfer( 30 );
		// The sender reports the real name and size, while the receiver reports its own chosen
		// name and size 0.
		assertEquals( Arrays.asList( "a.bin 1000" ), m_sent.m_begun );
		assertEquals( Arrays.asList( "b.bin 0" ), m_received.m_begun );
		// The 1000 bytes arrive padded to 1024.
		assertEquals( 1024, m_received.m_bytes );
		assertEquals( 1, m_sent.m_dones );
		assertEquals( 1, m_received.m_dones );
		assertEquals( 1, m_sender.getFileSent() );
		assertEquals( 1, m_receiver.getFileReceived() );
		// Added then removed at once, this listener must see no calls.
		assertEquals( 0, removed.m_begun.size() + removed.m_dones );
	}

	@Test
	public void missingFileCancelsBothSides() throws Exception
	{
		m_receiver.receive( m_dir );
		// This file does not exist, so the sender cannot open it and must cancel the receiver too.
		m_sender.send( new File( m_folder.getRoot(), "none.bin" ) );
		m_sent.await( 30 );
		m_received.await( 30 );
		assertEquals( "Can't open file none.bin", m_sender.getTransferException().getMessage() );
		assertEquals( "Reception Canceled by CAN-CAN", m_receiver.getTransferException().getMessage() );
	}

	@Test
	public void senderGivesUpWithoutReceiver() throws Exception
	{
		// No receive is started, so nothing answers the sender.
		m_sender.send( write( "a.bin", random( 100 ) ) );
		m_sent.await( 60 );
		assertEquals( "Remote System Not Responding", m_sender.getTransferException().getMessage() );
	}

	@Test
	public void receiverSwapsToChecksumThenGivesUp() throws Exception
	{
		m_receiver.setMCRCMode( true );
		m_receiver.setLongPack( false );
		// Three start tries of one second each, swapping to checksum after one: the line must
		// carry one 'C' then two NAK bytes (21).
		m_receiver.setStartRxRetryCount( 3 );
		m_receiver.setStartRxRetryTimeout( 1 );
		m_receiver.setStartRxSwapCount( 1 );
		m_receiver.receive( m_dir );
		m_received.await( 30 );
		assertTrue( m_receiver.getTransferException() instanceof ExTransferStart );
		assertEquals( "Failed to start file receive", m_receiver.getTransferException().getMessage() );
		InputStream in = m_sockets.get( 0 ).getInputStream();
		// Reads whatever the receiver's start bytes left buffered at the sender's end.
		byte[] starts = new byte[in.available()];
		in.read( starts );
		assertArrayEquals( new byte[] { 'C', 21, 21 }, starts );
	}

	@Test
	public void receiverRefusesNameOutsideFolder() throws Exception
	{
		// The name climbs out of the folder, so the receiver must refuse to create it.
		m_receiver.setXModemFileName( "../out.bin" );
		m_receiver.receive( m_dir );
		m_sender.send( write( "a.bin", random( 100 ) ) );
		m_received.await( 30 );
		assertEquals( "Can't create file for receive", m_receiver.getTransferException().getMessage() );
		assertFalse( new File( m_folder.getRoot(), "out.bin" ).exists() );
	}

	@Test
	public void logFileRecordsProtocolSteps() throws Exception
	{
		File log = new File( m_folder.getRoot(), "rx.log" );
		m_receiver.openLogFile( log.getPath() );
		m_receiver.setXModemFileName( "b.bin" );
		m_receiver.receive( m_dir );
		m_sender.send( write( "a.bin", random( 100 ) ) );
		transfer( 30 );
		m_receiver.closeLogFile();
		String text = new String( Files.readAllBytes( log.toPath() ), StandardCharsets.US_ASCII );
		// The log begins with the receive banner and uses CRLF line ends.
		assertTrue( text.startsWith( "XMODEM File Receive Function\r\n" ) );
		assertTrue( text.contains( "Receive Complete\r\n" ) );
	}

	@Test
	public void closeClosesBothStreams() throws Exception
	{
		File file = write( "stream", new byte[1] );
		FileOutputStream out = new FileOutputStream( file );
		FileInputStream in = new FileInputStream( file );
		// close must close both streams given to the constructor, seen through each stream's
		// channel.
		new XModemPort( out, in ).close();
		assertFalse( out.getChannel().isOpen() );
		assertFalse( in.getChannel().isOpen() );
	}
}
