package Serialio.xmodem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
* Xmodem class for data transfers, in this implementation XModem
* interacts only with streams, and it's up to application to bind these
* streams with suitable communication port.
**/
public class XModemPort implements XModem, XMConstants
{
	private String xmpVer = "1.6";

	////////////////////////////////////////////////////////////////////////
	//
	//   Local Variables
	//
	////////////////////////////////////////////////////////////////////////

	private Logger logger = Logger.getLogger( XModemPort.class );

	/* Target OutputStream **/
	private OutputStream       m_streamOut;
	/* Target InputStream **/
	private InputStream        m_streamIn;

	private RcvTask reader;
	private SndTask writer;


	private RandomAccessFile m_fileInput;

	private RandomAccessFile m_fileOutput;

	private File                m_fileOutputDescr;

	private int                 m_byteCnt;

	/* Checksum for current block **/
	private int                 m_checksum;

	private String m_xModemFileName;

	/* Tx data buffer **/
	private byte[]              m_txBuffer;
	/* Rx data buffer **/
	private byte[]              m_rxBuffer;
	/* Number of files transferred (informative only) **/
	private int                 m_fileSent;
	/* Number of files received (informative only) **/
	private int                 m_fileReceived;
	/* Number of skipped files **/
	private int                 m_fileSkipped;
	/* Bytes left to receive in the current YMODEM file **/
	private int m_rxBytesLeft;

	private Vector m_listeners;
	private FileOutputStream m_logFile;

	/* YMODEM Informational Data-number of files left **/
	private int           m_filesLeft = 0;
	/* YMODEM Informational Data-number of total sizes left **/
	private long           m_txBytesLeft = 0;

	private char m_xmitType = 'b';

	private boolean m_recvFlag;
	private boolean m_sendFlag;
	private boolean m_batchFlag;
	/* CRC-16 Flag **/
	private boolean             m_crcMode;

	private boolean             m_delFlag;

	private boolean             m_longPack = true;

	private boolean             m_mdm7Bat;
	/* ymodem batch flag **/
	private boolean             m_YmodemBat = false;

	private boolean             m_tooBusy;
	private boolean             m_delayFlag;
	/* if set, an EOT is accepted without confirmation **/
	private boolean             m_noEot = true;

	/* if set, a CAN-CAN terminates the transfer
	*/
	private boolean             m_canCan;

	/* if set, we should be in YMODEM-G mode
	*/
	private boolean             m_YmodemG;
	/* if set, the YMODEM file length is used to detect the file end **/
	private boolean             m_checkLength;

	/* approximate num bytes snt/rcv
	*/
	private int m_nbChr;

	/* bytes transferred so far
	*/
	private long            m_currentBytes;
	/* starting timeout period for filename sector **/
	private int startRxRetryTime = 0;
	private int             STERRORMAX = 60;
	private int             CRCSWMAX = 30;

	/* if set , close the streams when 'cancel' method is called **/
	private boolean             closeOnCancel = false;
	private String             logFormat = "yyyy.MM.dd HH:mm:ss:SSS";
	private SimpleDateFormat             logFmt = new SimpleDateFormat( logFormat );
	private Date now;

	private Exception transferException = null;

	////////////////////////////////////////////////////////////////////////
	//
	//   Xmodem methods
	//
	////////////////////////////////////////////////////////////////////////


	/**
	* Creates an unbounded Xmodem class. Use setOutputStream and
	* setInputStream methods to bind with IO mechanisms
	**/
	public XModemPort ()
	{
		initVars();
	}
   /////////////////////////////////////////////////////////////////////////////
   //
   //   set and get methods
   //
   ////////////////////////////////////////////////////////////////////////////
	/**
	* Creates a bound with an output and input streams Xmodem class.
	* @param streamOut - an instance of OutputStream class
	* @param streamIn  - an instance of InputStream class
	**/
	public XModemPort (OutputStream streamOut, InputStream streamIn)
	{
		initVars();
		m_streamOut = streamOut;
		m_streamIn = streamIn;
	}

	/**
	* binds the XModem with an OutputStream
	**/
	public void setOutputStream(OutputStream stream)
	{
		m_streamOut = stream;
	}
	public OutputStream getOutputStream()
	{
		return m_streamOut;
	}
	/**
	* binds the XModem with an InputStream
	**/
	public void setInputStream(InputStream stream)
	{
		m_streamIn = stream;
	}
	public InputStream getInputStream()
	{
		return m_streamIn;
	}
	/**
	* sets a buffer to be used for data transmission. If not set,
	* instance will create its private transmission buffer
	* @param buffer - an array of byte to use.
	**/
	public void setTxBuffer(byte[] buffer)
	{
		m_txBuffer = buffer;
	}
	public byte[] getTxBuffer()
	{
		return m_txBuffer;
	}

	/**
	* sets a buffer to be used for data reception. If not set,
	* instance will create its private reception buffer
	* @param buffer - an array of byte to use.
	**/
	public void setRxBuffer(byte[] buffer)
	{
		m_rxBuffer = buffer;
	}
	public byte[] getRxBuffer()
	{
		return m_rxBuffer;
	}
	public int getFileSent()
	{
		return m_fileSent;
	}
	public int getFileReceived()
	{
		return m_fileReceived;
	}
	public void setTransferMode(char xferMode)
	{
		m_xmitType = xferMode;
	}
	public char getTransferMode()
	{
		return m_xmitType;
	}
	public void setLongPack(boolean flag)
	{
		m_longPack = flag;
	}
	public boolean getLongPack()
	{
		return m_longPack;
	}
	public void setYmodemBat(boolean flag)
	{
		m_YmodemBat = flag;
	}
	public boolean getYmodemBat()
	{
		return m_YmodemBat;
	}

	/**
	* Used for MODEM7 files
	**/
	public void setModem7Bat(boolean flag)
	{
		m_mdm7Bat = flag;
	}
	public boolean getModem7Bat()
	{
		return m_mdm7Bat;
	}
	public void setMCRCMode(boolean flag)
	{
		m_crcMode = flag;
	}
	public boolean getMCRCMode()
	{
		return m_crcMode;
	}
	public void setYmodemG(boolean flag)
	{
		m_YmodemG = flag;
	}
	public boolean getYmodemG()
	{
		return m_YmodemG;
	}
	public void setXModemFileName(String xModemFileName)
	{
		m_xModemFileName = xModemFileName;
	}
	public String getXModemFileName()
	{
		return m_xModemFileName;
	}

	void setTransferException(Exception exc)
	{
		transferException = exc;
	}
	/**
	*  Sets start-receive retry delay, in tenths of a second
	**/
	public void setStartRxRetryTimeout(int tenths)
	{
		startRxRetryTime = tenths;
	}
	/**
	*  Sets start-receive retry count
	**/
	public void setStartRxRetryCount(int count)
	{
		STERRORMAX = count;
	}
	/**
	* Sets start-receive CRC swap count
	**/
	public void setStartRxSwapCount(int count)
	{
		CRCSWMAX = count;
	}

	/**
	*  Gets exception object created during send/receive execution
	**/
	public Exception getTransferException()
	{
		return transferException;
	}
	public void setCloseOnCancel(boolean flag)
	{
		closeOnCancel = flag;
	}
	public boolean getCloseOnCancel()
	{
		return closeOnCancel;
	}

	////////////////////////////////////////////////////////////////////////////
	//
	//      public methods
	//
	////////////////////////////////////////////////////////////////////////////

	/**
	* closes underlying streams.
	**/
	public void close() throws IOException
	{
		if(m_streamOut != null) {
			m_streamOut.close();
		}

		if(m_streamIn != null) {
			m_streamIn.close();
		}
	}


	public void send(File fileName) throws IOException
	{
		File[] sources = { fileName };
		sendImpl( sources );
	}

	public void send(String fileName) throws IOException
	{
		File file = new File( fileName );
		send( file );
	}

	/**
	* sends local file(s)
	**/
	public void send(File[] fileNames) throws IOException
	{
         sendImpl(fileNames);
	}

	public void send(String[] fileNames) throws IOException
	{
		File[] file = new File[fileNames.length];

		for(int i = 0; i < fileNames.length; ++i) {
			file[i] = new File( fileNames[i] );
		}

		sendImpl( file );
	}


	/**
	 * Buffers under 1024 bytes are replaced because 1K blocks and YMODEM headers fill 1024 bytes.
	 * The header's byte totals come from all sources up front.
	 */
	protected void sendImpl(File[] sources)
		throws IOException
	{
		if (m_streamOut == null)
			throw new XMException( "Output stream is null" );

		if (m_streamIn == null)
			throw new XMException( "Responce stream is null" );

		if (m_txBuffer == null || m_txBuffer.length < 1024 )
			m_txBuffer = new byte[1024];

		if (m_rxBuffer == null || m_rxBuffer.length < 1024 )
			m_rxBuffer = new byte[1024];

		m_filesLeft = sources.length;
		m_txBytesLeft = 0;

		for(int i = 0; i < sources.length; ++i) {
			m_txBytesLeft += sources[i].length();
		}

		writer = new SndTask(this, sources );
		writer.start();
	}


	/**
	 * Sends every source in order. Listeners get transferDone whether or not the batch succeeded,
	 * and the exception is stored for getTransferException.
	 */
	static class SndTask extends Thread
	{
		private File[] m_sources;
		long begTime; 
		long endTime; 
		long totTime; 
		final XModemPort outer;
	   SndTask(XModemPort outer, File[] sources)
		{
			this.outer = outer;
			m_sources = sources;
			outer.setTransferException( null );
		}
		public void run()
		{
			outer.logger.info("XModemPort SndTask is running");
			outer.m_currentBytes = 0;

			try
			{
				outer.m_fileSent++;
				/* are we in batch mode? **/
				/* is it YMODEM or MODEM7? **/
				outer.m_batchFlag = (outer.m_YmodemBat || outer.m_mdm7Bat);
				
				for(int i = 0; i < m_sources.length; ++i)
				{
					outer.sfile( m_sources[i] );
					// This is Thread.sleep, so an interrupt from cancel() during the pause ends
					// the batch with an exception.
					sleep(100);
				}

				/* a null file closes down the batch transmission **/
				if (outer.m_batchFlag)
					outer.sfile(null);
			}
			catch(Exception ex)
			{
				outer.log("SndTask: " + ex);
				outer.logger.warn("SndTask : "+ ex);
				ex.printStackTrace();

				outer.setTransferException( ex );
			}
			try
			{
				if (outer.m_fileInput != null)
					outer.m_fileInput.close();
				outer.m_fileInput = null;
			}
			catch(Exception ex)
			{
				/*ignore*/
			}
			outer.notifyTransferDone();
		}
	}

	/**
	* Sends one file; a null file closes down a batch transmission.
	**/
	protected void sfile(File fileSend)
		throws IOException
	{
		int sectnum;                     /* sector number */
		int checksum;                    /* calculated checksum */
		int bufctr;                      /* position in transmission buffer */

		// Room for the largest block: 3 header bytes, 1024 data bytes and a 2-byte CRC make 1029.
		byte[] blockbuf = new byte[1030];
		RandomAccessFile fileInput = null;
		int attempts;                    /* tries for this transmission */
		boolean nlflag;                   /* set if LF should be sent next */
		boolean sendfin;                  /* set after CON^Z is sent */
		boolean closeout;                 /* set to close down batch transmission */
		boolean startup;                  /* set first time for MODEM7 batch */
		boolean tmode;                    /* is xmodemport in text mode? */
		boolean amode;                    /* is xmodemport in ascii mode? */
		boolean filepack;                 /* true if filename packet was sent */
		boolean buf1024;                  /* true if buffer is 1024 bytes */
		int bbufcnt;                     /* Number of bytes in blockbuf */
		int firstchar;                   /* char read initially */
		int bufsize;                     /* size of transmission buffer */

		byte sendresp;
		long sentsect;                  /* number of sectors actually sent */
		long expsect;                   /* maximum number of sectors in sfile */
		long start;                     /* time of start of transmission */

		m_nbChr=0;
		/* initialize some values **/
		m_crcMode=false;
		m_YmodemG=false;
		buf1024=m_longPack;
		firstchar=0;
		sentsect=expsect=0;
		sendresp=0;
		closeout=false;
		startup=true;
		filepack=false;
		bufsize=128;
		sectnum=1;
		tmode=m_xmitType=='t' ;
		amode=m_xmitType=='a' ;


		if(fileSend==null)
		{
			if(!m_batchFlag)
       {
				sendbyte((byte)24);
				sendbyte((byte)24);
				sendbyte((byte)24);
				throw new XMException( "NULL file name in send" );
       }
       closeout=true;
		}

		if( !closeout)
		{
			 log("XMODEM Send Function");
			/* open input file */
			try
			{
				m_fileInput = fileInput = new RandomAccessFile(fileSend,"r");
			}
			catch(Exception ex)
			{
				sendbyte((byte)24);
				sendbyte((byte)24);
				sendbyte((byte)24);
				throw new XMException(
						"Can't open file "+fileSend.getName());
			}

			// Count of 128-byte sectors, rounded up by one. For example, 1000 bytes gives 7+1 = 8.
			expsect = fileSend.length()/128+1;
			/* write starting message */
			logger.info("File Name:"+fileSend.getName());
			log("File Name:"+fileSend.getName()+
				"  expsect="+expsect);
			notifyTransferBegin(
						fileSend.getName(),
						fileSend.length());
		}
		else
		{
			log("XMODEM Send Function");
			log("Closing down Batch Transmission");
		}

		bufsize = buf1024 ? 1024 : 128;

		if (buf1024 && !closeout)
			log("1K packet mode chosen on command line");

		nlflag=false;
		sendfin=false;
		attempts=0;

    /* wait for the receiver's start character (NAK, C, G) or CAN **/
	do{
		// zread(10) waits up to 100 ms. 120 such tries give the receiver about 12 s to send its
		// start character.
		if ( (firstchar = zread(10)) != 21 && firstchar != 67 &&
				firstchar != 71 && firstchar != 24) {
			if( ++attempts <= 120) continue;
			if(m_mdm7Bat&&startup) {sendbyte((byte)6);sendbyte((byte)4) ;}
			throw new XMException( "Remote System Not Responding" );
		}

		// A CAN counts as an abort only if a second CAN follows within 300 ms.
		if ((firstchar & 0x7f)==24)
       {
          if (zread(30)==24)  throw new XMException( "Send Canceled by CAN-CAN" );
       }

       if (firstchar==71)
       {
          m_crcMode=true;
          m_YmodemG=true;
          m_canCan=true;

				if( !closeout) log("Receiver invoked YMODEM-G and CRC modes");
       }

       if (firstchar==67)
       {
				m_crcMode=true;
				if( !closeout) log("Receiver invoked CRC mode");

				/* the CRC char could be followed by a 'K' for 1K packets **/
				if (zread(10)==75)
				{
					buf1024=true;
					log("Receiver invoked 1K packet mode");
				}
       }

       if ( (firstchar == 21)||(firstchar == 67)||(firstchar == 71) )
       {

          // For a MODEM7 batch end, ACK then EOT tells the receiver no more files follow.
          if (m_mdm7Bat&&closeout) {
				log("m_mdm7Bat&&closeout");
				sendbyte((byte)6);
				sendbyte((byte)4);
				m_streamOut.flush();
				zread(20); /* wait for response, if any **/
				return;
			}
			
          if (m_mdm7Bat&&startup)
          {
             // The MODEM7 name goes out before the first block. The loop then waits for the
             // receiver's next start character.
             if (send_name(fileSend.getName()) == -1) {attempts=0; continue;} //bad send_name so reset attempts
             startup=false;
				 attempts=0;
				 continue;
           }
			break;
		}
	}while(true);

	// YMODEM sends a header as sector 0 in a 128-byte packet first, unless the title is too long.
	if (m_YmodemBat) {sectnum=0; bufsize=128;filepack=true;}
	attempts=0;
	sentsect=0;
	start = System.currentTimeMillis();
	/* This is the main loop to send each sector */
	do
	{
       // On the batch terminator, the empty header is the whole transfer. No data or EOT follows.
       if (closeout&&m_YmodemBat&&sectnum==1)
       {
			return;
       }

		// After the header is ACKed, the receiver sends C, G or NAK again before the first data
		// block, so that byte is awaited here.
		if (m_YmodemBat&&sectnum==1)
		{
          bufsize= buf1024 ? 1024 : 128;
			do{
				if((firstchar=zread(20))!=67 && firstchar!=71 &&
						firstchar!=21 && firstchar!=24)
				{
					if (++attempts > 10) throw new XMException( "YMODEM protocol botch, C or G expected" );
					continue;
				}
				if ((firstchar & 0x7f)==24)
				{
					if (zread(30)==24) throw new XMException( "Send Canceled by CAN-CAN" );
				}
				if ( (firstchar == 67)||(firstchar==21)||(firstchar == 71) )
				{
					attempts=0;
					break;
				}
			}while (true);
		}


		// attempts still holds the retry count of the previous block here. Once a 1K block needed
		// more than 5 sends, bufsize stays 128 for the rest of this file.
		if (bufsize==1024&&attempts>5)
		{
			log("Reducing packet size to 128 due to excessive errors");
			bufsize=128;
		}

		// expsect and sentsect count 128-byte units. With fewer than 8 left, a 1K block would
		// mostly be SUB padding.
		if (bufsize==1024&&(expsect-sentsect)<8)
		{
          log("Reducing packet size to 128 for tail end of file");
			bufsize=128;
		}

      if (sectnum > 0)
		{
        /* If we are here we are sending a regular sector;
		get ready to read data from the file **/
			bufctr = 0;
			do
			{
          /* nlflag is set if it's time to send a line feed **/
          if (nlflag)
          {
             // The LF of a CR LF pair whose CR filled the last byte of the previous block.
             m_txBuffer[bufctr++]=(byte)10 ;
             nlflag=false;
          }

          /* get a character **/
          int intbufval = fileInput.read();
          // At end of file, a partly filled block is padded with SUB. An empty one ends the loop
          // without sending.
          if (intbufval == -1)
          {
             sendfin=true;
             if (bufctr==0) break;
             /* fill buffer with SUBs **/
             while (bufctr<bufsize)
                    m_txBuffer[bufctr++]=(byte)26 ;
          }
          else
          {
             /* for text mode, substitute <LF> with <CR><LF> here **/
             if (tmode&&(intbufval==10))
             {
                /* fill one byte with a CR **/
                m_txBuffer[bufctr++] = (byte)13;
                /* if there's room in the buffer, send a LF,
                * otherwise set the flag to come back later **/
                if (bufctr<bufsize)
                   m_txBuffer[bufctr++] = (byte)10;
                else
                   nlflag=true;
             }
             else if(amode&&(intbufval==10))
             {
					/* fill one byte with a CR **/
                m_txBuffer[bufctr++] = (byte)13;
             }
             else
             {
                m_txBuffer[bufctr++] = (byte)intbufval;
             }
          }
			}while (bufctr<bufsize);

			/* nothing left to send **/
			if (bufctr==0) break;
		}
		else
		{
        /* If we are here we are sending a YModem header block **/
			bufctr = 0;
			do
			{
		     m_txBuffer[bufctr] = 0;
		     bufctr++;
 			}while (bufctr < 1024 );

			if (!closeout)         /* header of a real file; an empty header closes the batch **/
		{
        int attr;
        String title;

             attr = 0100000;       /* regular file */
				 if(!fileSend.canRead())
					throw new XMException(
							"Can't read from "+fileSend.getName());

				 attr |= 0400;     /* owner read */
				 if(fileSend.canWrite())
					attr |= 0200;     /* owner write */
				 // The header is "name NUL size modtime mode serial filesleft bytesleft". Size and
				 // counts are decimal; modtime and mode are octal. A readable and writable regular
				 // file gets mode 100600.
				 StringBuffer tlBuff = new StringBuffer(fileSend.getName())
		 				.append('\0').append(fileSend.length()).append(' ')
						.append(Long.toOctalString(fileSend.lastModified()/1000))
						.append(' ')
				 		.append(Integer.toOctalString(attr))
				 		.append(" 0 ").append(m_filesLeft).append(' ')
				 		.append(m_txBytesLeft).append(" 0");

				 title = tlBuff.toString();
				 log("YMODEM header information: "+title);

				 // A 128-byte header holds the title plus the two count bytes at the end, so a
				 // longer title moves the header into a 1024-byte packet.
				 if (title.length()>=125)
				 {
					 bufsize=1024;
					 log("YMODEM header sent in 1024 byte packet");
				 }

		         /* the expected sector count goes into the last two bytes of the block **/
		        System.arraycopy(title.getBytes(),0,m_txBuffer,0,title.length());

		// The receiver reads the sector count back from these two positions, low byte first. For
		// example, 300 sectors gives bytes 44 and 1. This is why the title must leave the last two
		// bytes free.
		m_txBuffer[bufsize-2] =(byte)(expsect & 255L);
		m_txBuffer[bufsize-1] =(byte)((expsect >> 8) & 255L);

		m_txBytesLeft-=fileSend.length();
		if (--m_filesLeft <=0)  m_filesLeft=0;
			}
		}

		log("sector "+sectnum);
     /* set up the header **/
     bbufcnt=0;
     blockbuf[bbufcnt++]=bufsize==1024 ? (byte)2 : (byte)1;
     // The (byte) cast wraps the number the same way the receiver masks it: sector 256 goes out as
     // 0.
     blockbuf[bbufcnt++]=(byte)sectnum;
     blockbuf[bbufcnt++]=(byte)~sectnum;

      /* copy the data in the buffer and while we're at it,
      * accumulate either CRC or checksum **/
    checksum = 0;
	 for (bufctr=0; bufctr<bufsize; ++bufctr)
	 {
    	blockbuf[bbufcnt++]=m_txBuffer[bufctr];
    	if (m_crcMode)
    		checksum = CRCCalc.updateCRC(m_txBuffer[bufctr], checksum);
    	else
    		checksum = (checksum + m_txBuffer[bufctr]) & 0xff;
	 }
  if (m_crcMode)
	{
		// In CRC mode the 16-bit value goes high byte first. Checksum mode sends a single byte
		// holding the sum modulo 256.
		checksum= checksum & 0xffff;
		blockbuf[bbufcnt++] = (byte)((checksum>>8) & 0xff);
		blockbuf[bbufcnt++] = (byte)(checksum & 255);
	}
	else
	    blockbuf[bbufcnt++] = (byte)checksum;

   /* send the block until ACKed or too many attempts */
	attempts=0;
	do
	{
		/* send the block */
		m_streamOut.write(blockbuf,0,bbufcnt);
		m_currentBytes += bbufcnt;
		notifyTransferData(m_currentBytes);

		// YMODEM-G streams blocks without waiting, so a flush is skipped per block.
		if( ! m_YmodemG) m_streamOut.flush();

		log(bbufcnt+" byte Packet "+blockbuf[1]+" ("+blockbuf[2]+
				") sent, checksum "+blockbuf[bufsize+3]+" "+
				blockbuf[bufsize+4]);
		attempts++;

		 /* get response from remote system */
		 sendresp = m_YmodemG ? (byte)6 : (byte)zread(100);

		 if (sendresp!=6)
		 {
			 if (sendresp == -1)
			 {
				 log("Timeout on sector "+sectdisp(sentsect,bufsize,1) );
			 }

			 if (sendresp == 24)
			 {
				 if (m_canCan)
				 {
					 if (zread(30)==24)
						throw new XMException("Send Canceled by CAN-CAN");
				 }
				 else
				 {
					 log("ignored CAN on sector"+
							 sectdisp(sentsect,bufsize,1));
				 }
			 }
			 else if (sendresp==21)
			 {
				 log("NAK on sector "+sectdisp(sentsect,bufsize,1));
			 }
			 else
			 {
				 log("Non-ACK on sector "+sectdisp(sentsect,bufsize,1));
			 }
		 }
	}while (sendresp!=6 && attempts<10);

    /* increment sectnum for next block **/
	     sectnum++;

    /* increment the sector counter to check if < expectedsect **/
	    if(!filepack) sentsect+=(bufsize==128) ? 1 : 8;
	    filepack=false;

	    /* Update the log after every 32 sectors **/
	    if (sentsect%32L==0)
		 	 {
				 log("Sector "+sectdisp(sentsect,bufsize,0)+" sent");
			 }
	 } while (!(sendfin || attempts>=10));

	 /* If send had errors, send CANs to abort receiving program **/
    if (attempts<10)
	 {
		 /* having sent all the sectors successfully, send EOT **/
		 sendbyte((byte)4);
		 log("EOT sent");
		 attempts=0;
		 // EOT is resent up to 10 times, 1.5 s apart, until it is ACKed.
		 while((zread(150) !=6) && (attempts++<10))
		 {
			 if (attempts>1)
				 log("EOT not ACKed, try "+attempts);

			 sendbyte((byte)4);
		}
		if(attempts>=5) throw new XMException(
				"Remote System Not Responding on Completion");
	 }
    else
	 {
		 // Five CANs make the receiver drop the transfer after 10 failed sends of one block.
		 for (int i=0;i<5;i++) sendbyte((byte)24);
		 throw new XMException(
    			   "Too many errors in transmission");
	 }

    fileInput.close();
    long delta = System.currentTimeMillis() - start;

       log("Send Complete Time="+delta+" ms");

}

/**
 * Each name byte must be ACKed within 1.5 s. The receiver then echoes the 8-bit sum of the bytes,
 * which must match. Returns -1 after sending the filename error byte, and 0 on success.
 */
protected int send_name(String name)
	throws IOException
{
	 /* sends the filename MODEM7 style, each character ACKed by the receiver */
	int n = name.length();
	// Each char is cut to its low 8 bits, so only single-byte names arrive unchanged.
	byte[] data = new byte[n];
	int i;
	short cksum = 0;

	for(i=0; i<n; ++i) {
		cksum += (data[i] = (byte)name.charAt(i));
	}

	cksum &= 0xff;

	log("send_name: cksum="+cksum);

	sendbyte((byte)6);

	for(i=0; i<data.length; i++) {
       sendbyte(data[i]);
       switch(zread(150))
       {
       case -1:
				log(
					   "Timeout while sending MODEM7 filename");
          sendbyte((byte)117);
          return -1;
       case 6:
				break;
       default:
				log(
					   "Error while sending MODEM7 filename");
          sendbyte((byte)117);
          return -1;
       }
	} 

	sendbyte((byte)0);     /* end of string (x00)*/
	sendbyte((byte)26);     /* end of file   (x1A) */
    i = zread(160); 
    if( i != cksum)
    {
		log("Bad checksum while sending MODEM7 filename: "+
			i+" expected "+cksum);
		sendbyte((byte)117);
		return -1;
    }

    sendbyte((byte)6);
    return 0;
}


/**
 * Shows a sector count in 128-byte units, as a range for 1K blocks. For example, count 16 with
 * plus1 at 1024 gives "17-24".
 */
String sectdisp(long recvsectcnt,int bufsize,int plus1)
{
	String str;
	if (plus1>0) recvsectcnt+=(bufsize==128) ? 1 : 8;
	if (bufsize==128||recvsectcnt==0)
	{
		str=Long.toString(recvsectcnt);
	}
	else
	{
		str = new StringBuffer(Long.toString(recvsectcnt-7L))
				.append("-").append(recvsectcnt).toString();
	}
	return str;
}


////////////////////////////////////////////////////////////////////////////////
//		RECEIVE SECTION
////////////////////////////////////////////////////////////////////////////////

public void receive() throws IOException
{
	this.receive( new File(".") );
}

public void receive( File dir ) throws IOException
{
	if (m_streamIn == null)
		throw new XMException( "Input stream is null" );

	if (m_streamOut == null)
		throw new XMException( "Output stream is null" );

	// A buffer supplied by the caller is kept as it is, and must hold 1024 bytes for 1K packets.
	if (m_txBuffer == null)
		m_txBuffer = new byte[1024];

	if (m_rxBuffer == null)
		m_rxBuffer = new byte[1024];

	reader = new RcvTask(this, dir );
	reader.start();
}

/**
 * The three CANs go out before the task threads are interrupted, so the remote side is told first.
 */
public void cancel() throws IOException
{
	if (m_streamOut != null)
   {
		sendbyte((byte)24);
      sendbyte((byte)24);
		sendbyte((byte)24);
		if(reader != null)
		{
			logger.info("reader.interrupt()");
			reader.interrupt();
		}
		if(writer != null)
		{
			writer.interrupt();
		}
		if(closeOnCancel)
		{
			close();
		}
	}
}

/**
 * Receives files into m_dir until rfile reports no further file. Any exception is stored for
 * getTransferException and ends the task.
 */
static class RcvTask extends Thread
{

	private File m_dir;
	final XModemPort outer;

	RcvTask(XModemPort outer, File dir)
	{
		this.outer = outer;
		m_dir = dir;
		outer.setTransferException( null );
	}

	public void run()
	{
		outer.logger.info("XModemPort RcvTask is running");
		outer.m_currentBytes = 0;

		try
		{
			outer.m_fileReceived++;
			while( outer.rfile( m_dir ) )  sleep(100);
		}
		catch (Exception ex)
		{
			outer.closeOutputFile();
			outer.log("RcvTask: " + ex);
			outer.logger.warn("RcvTask: " + ex);

			ex.printStackTrace();
			outer.setTransferException( ex );
		}
		outer.notifyTransferDone();
	}
}

/**
 * Receives one file, or one batch step. Returns true when a batch file finished and more may
 * follow, and false at the end of a single transfer or a batch.
 */
protected boolean rfile(File dir)
	throws IOException
{
	/* Variable declarations  **/

	RandomAccessFile fileOutput=null;   /*  output stream */
	File fileOut = null;
	int k;                   /*  EOT count while reading a MODEM7 filename */
	int checksum;            /*  calculated checksum */
	int firstchar;           /*  first character of sector */
	int sectnum;             /*  sector number */
	int sectcurr;            /*  current sector number */
	int sectcomp;            /*  one's complement of sector number */
	boolean tmode;           /*  text mode */
	boolean amode;           /*  ascii mode */
	int errors;              /*  current number of errors */
	/* Starting errors for the filename sector **/
	int sterrors;
	boolean errorflag;       /*  error flag */
	boolean fatalerror;      /*  fatal error */
	int inchecksum;          /*  checksum value received */
	int expsect;             /*  estimated number of sectors */
	/*  wait for the first character, in tenths of a second **/
	int firstwait;
	/*  if set, a CAN is not taken as an abort request **/
	boolean nocancanabort;
	int bufsize;             /*  packet size used for transmission */
	long recvsectcnt;            /*  sequential received sector counter */
	long modtime;                /* time file last modified */
	int filemode;            /* file protection */
	int filesleft;           /* number of files left in current batch */
	long totalleft=0;            /* number of bytes left in current batch */
	int readbackup;          /* backup byte counter **/

	int bufctr=0;
	String name = m_xModemFileName;
	long start=0;
	boolean openflag=false;  /*  Is output file open? */

	log("XMODEM File Receive Function");

	if (m_crcMode )
	{
		log("CRC mode requested on command line");
	}
	m_byteCnt=0;
	if (m_YmodemG)
	{
		log("YMODEM-G mode requested on command line");
		m_crcMode=true;
	}

	boolean batchMode = false;
	/* Initialize variables **/
	fatalerror=false;
	firstwait=1;
	sectnum=0;
	recvsectcnt=0;
	errors=0;
	bufsize=128;
	m_checkLength=false;
	nocancanabort=false;
	tmode=m_xmitType=='t' ;
	amode=m_xmitType=='a' ;

	log("tmode="+tmode+"  amode="+amode);

	/*  Attempt to initiate transmission with requested mode.  **/
	/*  Continue to attempt until STERRORMAX is reached. **/
	sterrors=0;
	m_streamOut.flush();
	/*  send the start character for the requested mode **/
	if( m_YmodemG)
	{
		sendbyte((byte)71);
	}
	else if ( m_crcMode&&!m_mdm7Bat )
	{
		sendbyte((byte)67);
		if (m_longPack&&!m_mdm7Bat)
		{
			sendbyte((byte)75);
		}
	}
	else
	{
		sendbyte((byte)21);
	}   /*  End if */

	do
   {
		errorflag=false;
		do
		{
			firstchar = zread(firstwait*10);
			// Bytes other than SOH, STX, EOT, a timeout, a MODEM7 ACK before any data, or an
			// allowed CAN are discarded as noise here.
			if((firstchar == 1)||(firstchar == 2)||(firstchar==4)||
					(firstchar == 6 && recvsectcnt <= 0 )||(firstchar==-1)||
					((firstchar==24)&&(!nocancanabort))) break;
		} while ( true);

			log("firstchar="+firstchar);

		// Runs only when m_noEot is false. The EOT is NAKed and accepted only if the sender
		// repeats it within 500 ms.
		if (firstchar==4&&!m_noEot)
		{
			m_streamOut.flush();
			sendbyte((byte)21);
           firstchar = zread(50);
			if (firstchar!=4)
			{
				log("Spurious EOT detected; ignored");

				// A reply that is not a second EOT but is a valid start byte is processed normally
				// in this pass. Anything else counts as an error.
				if ((firstchar!=1)&&(firstchar!=2)&&
						(firstchar!=6||recvsectcnt!=0)&&
						((firstchar!=24)||(nocancanabort))&&
						(firstchar!=-1) )
				{
					firstchar = 0;
					errorflag=true;
				}
			}
		}

		if (firstchar==-1)
		{
			if(recvsectcnt>0)
			{
				log("Timeout on Sector "+sectdisp(recvsectcnt, bufsize, 1));
			}
			errorflag=true;
		}

		if (firstchar==24)
       {
         if ((zread(30) & 0x7f)==24)
			{
				// A CAN-CAN abort deletes whatever part of the file was written.
				if (openflag)
           {
						if (fileOutput != null)
						{
							fileOutput.close();
							fileOut.delete();
						}
				throw new XMException(
									   "Reception Canceled by CAN-CAN; partial file deleted" );
			}
			else
			{
				throw new XMException( "Reception Canceled by CAN-CAN" );
			}
       }
       else
       {
              errorflag=true;
              log("Received single CAN character");
       }
		}

		if (firstchar==6)
		{
			k=0;
			log( "MODEM7 Batch Protocol");
			int counter = 0;

         do {
				int c = zread(30);

				log("received c="+c);

				if (c == 24) {
					if ((c = zread(30)) == 24) {
						throw new XMException(
											   "Program Canceled by CAN-CAN" );
					}
					else
					{
						log(
										   "Received single CAN character in MODEM7 filename");
						errorflag=true;
						break;
					}
				}
				else if (c==4)
           	{
					// An EOT in place of the first filename character ends the MODEM7 batch.
					if (k++==0)
					{
						sendbyte((byte)6);
						log( "MODEM7 Batch Receive Complete");
						return false;                   /* end of batch */
					}
					else
					{
						break;
           		}
          		}

				if (c==-1) {
					log( "Timeout waiting for MODEM7 filename character");
					errorflag=true;
					break;
				}
				if (c==117) {
					log( "Error during MODEM7 filename transfer");
					errorflag=true;
					break;
				}
				if (c==0) break;

				m_rxBuffer[counter++] = (byte)(c & 0xff);
				sendbyte((byte)6);
			}while (true);

				checksum=0;
				// The sum uses signed bytes, but the & 0xff below leaves the same low byte as an
				// unsigned sum.
				for (int j=0;j<counter;j++) checksum+=  m_rxBuffer[j];

			checksum &= 0xff;
			name = new String( m_rxBuffer, 0, counter );
			log("Received file name: "+name+
					"  checksum="+checksum);

			if (!errorflag)
			{
				int c = zread(30);
				// The name must end with NUL then SUB before the checksum is echoed, and the
				// sender must ACK that checksum.
				if (c==26)
				{
					sendbyte((byte)checksum);
					if (zread(150)==6)
					{
						batchMode=true;
						log( "MODEM7 file name: "+name);
						errors=0;
						try
						{
							Thread.sleep(2000);
						}
						catch( InterruptedException ex )
						{
							/*ignore*/
            		}
					}
					else
					{
						log(
								   "Checksum error in MODEM7 filename" );
						errorflag=true;
					}
				}
				else
				{
					log(
							   "Length error in MODEM7 filename");
					errorflag=true;
				}
			}
		}

		/*  a data or header packet  **/
		if (firstchar==1||firstchar==2)
		{
			bufsize = firstchar==1 ? 128 : 1024;
			// The first data packet starts the timer and raises the per-packet wait from 100 ms to
			// 500 ms. firstwait is in tenths of a second because zread counts 10 ms steps.
			if (recvsectcnt==0)
			{
				if (bufsize==1024)
				{
					log("1K packet mode chosen");
				}
				start = System.currentTimeMillis();
				errors=0;
				firstwait=5;
			}

			sectcurr=zread(30);
			sectcomp=zread(30);

			// A valid header has the sector number and its one's complement, which always sum to
			// 255. For example, 3 and 252.
			if (sectcurr+sectcomp==0xff)
			{
				// Sector numbers are kept in one byte, so after 255 the next expected number is 0.
				if (sectcurr==((sectnum+1) & 0xff))
				{
					log("packet with sector number "+sectnum+" started");
					readbackup=m_byteCnt;
					if (readbuf(bufsize,1,tmode,amode,recvsectcnt)!=-1)
					{
						checksum=m_checksum;

						bufctr=m_byteCnt;

						log("checksum="+checksum+
							   "  bufctr="+bufctr);

						m_currentBytes += m_byteCnt;
						notifyTransferData( m_currentBytes );

						/*  Check CRC or checksum. **/
						if (m_crcMode)
						{
							checksum=checksum&0xffff;
							int hibyte = zread(30);
							int lobyte = zread(30);
							inchecksum = (hibyte << 8) | lobyte;
							log("hibyte="+hibyte +
									   "  lobyte="+lobyte +
									   "  inchecksum="+inchecksum);
						}
						else
						{
							inchecksum=zread(30)& 0xff;
						}

						if (inchecksum==checksum)
						{
							log( "checksum ok");
							errors=0;
							recvsectcnt+=(bufsize==128) ? 1 : 8;
							// After the first good packet, a lone CAN is skipped as line noise in
							// the read loop unless m_canCan is set. Before that, a single CAN
							// stops the wait.
							nocancanabort=!m_canCan;
							sectnum=sectcurr;

							if (!openflag)
							{
								openflag=true;
								try
								{
									if (fileOutput != null)
									{
										fileOutput.close();
										fileOutput = null;
									}
									log("Xmodem: Opening file "+
											name+"  dir="+dir);

									// The name comes from the remote side, so it must resolve
									// inside dir. An existing file is deleted first because a "rw"
									// RandomAccessFile does not truncate, and a longer old file
									// would leave its old tail after the new data.
									fileOut = resolveReceiveFile(dir, name);
									if(fileOut.exists())
										fileOut.delete();

									m_fileOutput = fileOutput = new RandomAccessFile(fileOut, "rw");

									notifyTransferBegin(name,0);
								}
								catch( IOException ex )
								{
									sendbyte((byte)24);
									sendbyte((byte)24);
									sendbyte((byte)24);
									throw new XMException(
                                     "Can't create file for receive");
								}
								if(!batchMode)
								{
									log( "File Name: "+name);
								}
							}

							try
							{
								fileOutput.write( m_rxBuffer, 0, bufctr );
							}
							catch( IOException ex )
							{
								/* close and remove the partial file **/
								if (fileOutput != null)
								{
									fileOutput.close();
									fileOut.delete();
                        }
								throw new XMException( "File Write Error" );
							}

							/*  show the packet we got **/
							if (recvsectcnt%32==0)
							{
								log("Sector "+sectdisp(recvsectcnt, bufsize, 0)+" received");
							}

							// The ACK follows the file write, so a write failure throws before the
							// sender is told the block arrived.
							if (!m_YmodemG)
							{
								m_streamOut.flush();
								sendbyte((byte)6);
                  }
						}
						else
						{
							log("Checksum Error on Sector "+sectdisp(recvsectcnt, bufsize, 1));
							log("Received checksum  : "+inchecksum);
							log("Calculated checksum: "+checksum);

							// m_byteCnt goes back to its value before the failed read, so the bad
							// packet leaves no count behind.
							m_byteCnt = readbackup;
							errorflag=true;
							// YMODEM-G receivers never NAK, so any bad packet ends the transfer.
							if (m_YmodemG)
								fatalerror=true;
						}   /*  End - if CRC */
					}
					else
					{
						log("Timeout while reading sector "+sectdisp(recvsectcnt, bufsize, 1));
						m_byteCnt = readbackup;
						errorflag=true;
						if (m_YmodemG) fatalerror=true;
					}   /*  End - timout while reading sector */
				}
				else
				{
					// Sector 0 before any data is a YMODEM header. It is read without text or
					// ascii conversion so the name and fields arrive unchanged.
					if (sectcurr==0&&recvsectcnt==0)
					{
						log( "YMODEM Batch Protocol");

						if (readbuf(bufsize,1,false,false,recvsectcnt)!=-1)
						{
							checksum=m_checksum;

							bufctr=m_byteCnt;

							if (m_crcMode)
							{
								checksum=checksum&0xffff;
								inchecksum=zread(30)& 0xff;
								inchecksum =	(inchecksum << 8) |
												(zread(30) & 0xff);
							}
							else
							{
								inchecksum=zread(30)& 0xff;
							}

							if (inchecksum==checksum)
							{
								log( "checksum ok");

								/* header: name, NUL, then size, modtime, mode, serial, files left, bytes left **/
								int zeroPos = bufctr;
								for(int i=0; i<bufctr; ++i) {
									if(m_rxBuffer[i] == 0) {
										zeroPos = i;
										break;
									}
								}

								name = new String( m_rxBuffer, 0, zeroPos);
								log("file name="+name);

								zeroPos++;
								int zeroPos1 = zeroPos;   /*  the NUL that ends the fields */
								while (zeroPos1<bufctr && m_rxBuffer[zeroPos1]!=0) zeroPos1++;
								String str = new String(
												m_rxBuffer, zeroPos, zeroPos1-zeroPos);
								log("zeroPos="+zeroPos+
										   "  zeroPos1="+zeroPos1);

								log("Parsing string: "+str);

								int n1 = str.indexOf(" ");

								try
								{
									if( n1 >= 0)
									{
										m_rxBytesLeft = Integer.parseInt(
														str.substring(0,n1));
									}
									else
									{
										// With no space, the whole remainder is the size, and str
										// is emptied so that the later fields all come out as 0.
										m_rxBytesLeft = str.length() > 0 ? Integer.parseInt( str ) : 0;
										str = "";
									}
								}
								catch(NumberFormatException ex)
								{
									m_rxBytesLeft=0;
									str = "";
								}

								str = str.substring( n1+1 );
								log( "m_rxBytesLeft="+m_rxBytesLeft);

								notifyTransferBegin( name, m_rxBytesLeft );

								n1 = str.indexOf(" ");
								log( "str="+str+"  n1="+n1);

								try
								{
									if( n1 == -1 )
									{
										modtime = str.length() > 0 ?
                                  	Long.parseLong( str, 8 ) : 0;
										str = "";
									}
									else
									{
										modtime = Long.parseLong(
														str.substring(0,n1),8);
										str = str.substring( n1+1 );
									}
								}
								catch(NumberFormatException ex)
								{
									modtime = 0;
									str = "";
								}

								log( "modtime="+modtime);

								n1 = str.indexOf(" ");
								try
								{
									if( n1 > 0)
									{
										filemode = Integer.parseInt(
													str.substring(0,n1),8);
										str = str.substring( n1+1 );
									}
									else
									{
										filemode=0;
									}
								}
								catch(NumberFormatException ex)
								{
									filemode=0;
									str = "";
								}

								log(
										   "filemode="+filemode);

								/* skip the serial number */
								n1 = str.indexOf(" ");
								if (n1>0)
									str = str.substring(n1+1);

								n1 = str.indexOf(" ");
								try
								{
									if( n1 > 0)
									{
										filesleft =
											Integer.parseInt(str.substring(0,n1));
										str = str.substring(n1+1);
									}
									else
									{
										filesleft = 0;
									}
								}
								catch(NumberFormatException ex)
								{
									filesleft = 0;
									str = "";
								}

								log(
										   "filesleft="+filesleft);

								try
								{
									if( str.length() > 0)
									{
										totalleft = Long.parseLong( str );
									}
									else
									{
										totalleft = 0;
									}
								}
								catch(NumberFormatException ex)
								{
									log(
								   ex.toString());
								}

									log(
										   "totalleft="+totalleft);

								// The sender stores the expected 128-byte sector count in the last
								// two bytes of the header packet, low byte first. For example,
								// bytes 44 and 1 give 1*256+44 = 300 sectors.
								expsect = ((m_rxBuffer[bufsize-1] & 0xff) << 8) + (m_rxBuffer[bufsize-2] & 0xff);

								batchMode=true;
								m_YmodemBat=true;


								// A header with an empty name is the batch terminator: it is ACKed
								// and no file is opened.
								if (name.length()==0)
								{
									m_streamOut.flush();
									sendbyte((byte)6);
									log( "YMODEM Batch Receive Complete");
									return false;   /*  end of batch */
								}

								m_byteCnt=0;

								// With a known size, readbuf drops the padding after the last file
								// byte.
								if (m_rxBytesLeft>0)
								{
									m_checkLength = true;
									log("YMODEM file size:"+m_rxBytesLeft);
							   }
								else if (expsect != 0)
								{
									log("YMODEM estimated file length "+expsect+ " sectors");
								}
								openflag=true;
								try
								{
									if (fileOutput != null)
									{
										fileOutput.close();
										fileOutput = null;
									}

									logger.info("Ymodem: Opening file "+name);
									log("Ymodem: Opening file "+name+"  dir="+dir);

									fileOut = resolveReceiveFile(dir, name);
									if(fileOut.exists())
										fileOut.delete();

									m_fileOutput = fileOutput = new RandomAccessFile(fileOut, "rw");


								}
								catch( IOException ex )
								{
									sendbyte((byte)24);
									sendbyte((byte)24);
									sendbyte((byte)24);
									throw new XMException(
                                     "Can't create file for receive" );
								}

								// The header is ACKed, except in YMODEM-G, and then the start
								// character is sent again to ask for the first data block of this
								// file.
								if( ! m_YmodemG)
								{
									 m_streamOut.flush();
									 sendbyte((byte)6);
								}

								if (m_YmodemG)
								{
									sendbyte((byte)71);
								}
								else if (m_crcMode)
								{
									sendbyte((byte)67);
									if (m_longPack)
									{
										sendbyte((byte)75);
									}
								}
								else
								{
									sendbyte((byte)21);
								}
								firstwait=1;
								sterrors=0;
							}
							else
							{
								log( "checksum error on filename sector");
								errorflag=true;
								if (m_YmodemG) fatalerror=true;
							}   /*  End first sector received as series */
						}
						else
						{
							log( "Timeout while reading filename packet");
							errorflag=true;   /*   Timeout waiting for header sector */
							if (m_YmodemG) fatalerror=true;
                  }
					}
					else     /*  Not #1 sector and not expected #  &&  not #0  **/
					{
						if (sectcurr==sectnum)
						{
							log("Duplicate sector "+sectdisp(recvsectcnt, bufsize, 0)+" flushed");
							if (m_YmodemG)
							{
								errorflag=true;   /*   YMODEM-G does not resend */
								fatalerror=true;
							}
							else
							{
								// readbuf decrements m_rxBytesLeft for every byte it keeps. A
								// resent copy of a block already written must not count against
								// the YMODEM file length, so the counter is restored afterwards.
								int bytesleft = m_rxBytesLeft;   /*  a copy counts no file bytes */
								readbuf(bufsize,1,tmode,amode,recvsectcnt);
								m_rxBytesLeft = bytesleft;
								zread(30);
								if (m_crcMode) zread(30);
								// The sender resent this block because it missed our ACK. The copy
								// and its check bytes are read and dropped, then ACKed again so
								// the sender moves on.
								sendbyte((byte)6);       /*  ack it again so the next block comes */
							}
						}
						else
						{
							log("Phase Error - Expected packet is "+sectdisp(recvsectcnt, bufsize, 1));
							errorflag=true;   /*   Out of step TOO BIG...TOO BAD..we don't resend */
							fatalerror=true;
						}
					}   /*  End first sector not expected and not duplicate */
				}   /*  End point buffer , duplicate  or garbage */
			}
			else
			{
				log("Header Sector Number Error on Sector "+sectdisp(recvsectcnt, bufsize, 1));
				errorflag=true;
				if (m_YmodemG) fatalerror=true;
				else reallyflush();
			}   /*  end sectioncurr+sect...=0xff goodif then process */
        }   /*  end if STX */


			// Once data is flowing, 10 consecutive bad packets abort. Otherwise the line is
			// flushed and a NAK asks for a resend.
			if (errorflag&&!fatalerror&&recvsectcnt!=0)
				{ if (++errors>=10)
					{
						fatalerror=true;
					}
					else
					{
						reallyflush();
						sendbyte((byte)21);
					}
				}   /*  end if errorflag */

        // While no data has arrived, each failed start lengthens the wait. For example, with no
        // configured retry time, the third failure waits 4 tenths, i.e. 400 ms.
        if (recvsectcnt==0&&errorflag&&!fatalerror&&firstchar!=4)
        {
				sterrors++;
				if(startRxRetryTime == 0 )
					firstwait=1+sterrors;
				else
					firstwait=startRxRetryTime;
				if (sterrors>=STERRORMAX)
				{
					throw new ExTransferStart(
					  "Failed to start file receive" );
				}

				if (m_crcMode&&m_mdm7Bat&&!batchMode)
				{
					sendbyte((byte)21);
				}
				else if (m_crcMode&&sterrors==CRCSWMAX&&!m_YmodemBat)
				{
					m_crcMode=false;
					log("Sender not accepting CRC request, changing to checksum");
					sendbyte((byte)21);

				}
				else if (!m_crcMode&&sterrors==CRCSWMAX&&!m_YmodemBat)
				{
					m_crcMode=true;
					log( "Sender not accepting checksum request, changing to CRC");
					sendbyte((byte)67);
					if (m_longPack&&!m_mdm7Bat) sendbyte((byte)75);

				}
				else
				{
					if (m_YmodemG)
					{
						sendbyte((byte)71);
					}
					else if (m_crcMode)
					{
						sendbyte((byte)67);
						if (m_longPack&&!m_mdm7Bat) sendbyte((byte)75);
					}
					else
					{
						sendbyte((byte)21);
               }
         	}
			}   /*  End errorflag on sector 0  */

    } while (firstchar!=4&&(!fatalerror));     /*   End repeat loop on overall transaction */


	if (firstchar==4&&!fatalerror)
	{
		if (openflag) {fileOutput.close(); fileOutput=null;}
		/*   Receive Completed */
		sendbyte((byte)6);
		log("Receive Complete");
		log("Time: "+(System.currentTimeMillis()-start));

		// Only batch transfers return true, which makes RcvTask call rfile again for the next
		// file.
		if(batchMode)
			return true;
		else
			return false;
	}
	else    	/*   Receive Failed */
	{
		// Five CANs tell the sender to stop. A partly written file is kept under name + ".aborted"
		// in dir instead of being deleted.
		if(openflag)
		{
			sendbyte((byte)24);
			sendbyte((byte)24);
			sendbyte((byte)24);
			sendbyte((byte)24);
			sendbyte((byte)24);

			/* close file and rename */
			if (fileOutput != null)
			{
				fileOutput.close();
				logger.warn("RENAME TO "+name+".aborted");
				File newFile = new File(dir, name+".aborted");

				fileOut.renameTo(newFile);
			}

			reallyflush();
			logger.error("ABORTED -- Too Many Errors -- Renaming File");
			throw new XMException("ABORTED -- Too Many Errors -- Renaming File");
		}

		if (recvsectcnt!=0)
		{
			sendbyte((byte)24);
			sendbyte((byte)24);
			sendbyte((byte)24);
			sendbyte((byte)24);
			sendbyte((byte)24);
			reallyflush();
			throw new XMException("ABORTED -- Too Many Errors");
		}
		else
		{
			reallyflush();

			throw new XMException(
								   "ABORTED -- Remote system is not responding");
		}
	}
}   /*  End overall function */


/**
 * Waits in 10 ms steps, so zread(100) is about one second. It returns 0-255, or -1 on timeout. An
 * interrupt from cancel() surfaces as an IOException.
 */
protected int zread(int timeout)
	throws IOException
{
	/* timeout is in 10 ms steps */
	do {
		if(m_streamIn.available() != 0) {
			int c = m_streamIn.read();
			log( "zread: "+c);

			return(c & 0xff);
		}else{
			try
			{
				Thread.sleep(10);
			}
			catch( InterruptedException ex )
			{
				throw new IOException("zread Interrupted");
			}
		}
	}while (--timeout != 0) ;

	return( -1);
}


/**
 * Each byte may take up to seconds*10 polls of 100 ms. Returns -1 on timeout or interrupt.
 * m_checksum covers every byte received, but m_byteCnt counts only the bytes kept after text or
 * ascii conversion.
 */
protected int readbuf(int bufsize,int seconds,boolean tmode,boolean amode, long recvsectcnt)
	throws IOException
{
	boolean recfin=false;        /*  set once CTRL-Z is seen */
	int readfd=1;
	int checksum=0;
	int counter=0;

	for (int kx=0; kx < bufsize; ++kx)
	{
		int timeout = seconds*10;
		do
		{
			if(m_streamIn.available() != 0)
			{
				int c = m_streamIn.read() & 0xff;
				m_rxBuffer[counter] = (byte)c;

				if(recvsectcnt <= 3)
					log( " "+(c & 0xff)+",");

				/*  Maintain sector checksum/CRC **/
				if (m_crcMode)
					checksum = CRCCalc.updateCRC(c, checksum);
				else
					checksum = (checksum+c)&0xff;

				// Past the YMODEM length, bytes still count in the checksum but are not kept.
				if ((m_checkLength)&&(m_rxBytesLeft<=0))
				{
					/*  Compensate for binary pad at end of file **/
					/*  Just ignore extra chars  */
				}
				else if (tmode)    /*  TextMode */
				{
					// Text mode strips the high bit, drops CR and NUL, and keeps nothing from the
					// first SUB on.
					m_rxBuffer[counter] &= 0x7f;

					if (c==13||c==0)
					{
						/*  throw away character  */
					}
					else if (c==26)
					{
						recfin=true;
						/*  CTRL-Z marks end of text  */
					}
					else
					{
						if (!recfin)
						{
							counter++;
							m_rxBytesLeft--;
						}
					}
				}
				else if (amode)    /*  amode */
				{
					// Ascii mode strips the high bit, drops NUL, turns CR into LF, and stops at
					// SUB.
					m_rxBuffer[counter] &= 0x7f;

					if (c==0)
					{
						/*  throw away character  */
					}
					else
					{
						if (c==13)   /*  change cr to lf   */
							m_rxBuffer[counter]=10;
						else
							if (c==26)    /*  eof  */
								recfin=true;

						if (!recfin)
						{
							counter++;
							m_rxBytesLeft--;
						}
					}
				}
				else       /*   Binary mode or binary Y-Modem*/
				{
					counter++;
					m_rxBytesLeft--;
				}
				readfd=0;
				break;
			}

			/* wait */
			try
			{
				Thread.sleep(100);
			}
			catch( InterruptedException ex )
			{
				return (-1);
			}

		} while (--timeout > 0  );

		if (readfd!=0)
			return(-1);
		else
	        readfd=1;
	}
	log("m_checkLength="+m_checkLength+
			   "  m_rxBytesLeft="+m_rxBytesLeft);

	if (m_checkLength && m_rxBytesLeft <= 0)
	{
		log( "File end from YMODEM length found in sector "+
				sectdisp(recvsectcnt, bufsize, 1));
	}

	log( "chksm="+checksum+
			   "  counter="+counter);

	m_checksum=checksum;
	m_byteCnt = counter;

	 return(0);
}   /*   End readbuf*/


protected void sendbyte(byte data)
	throws IOException
{
	log("sendbyte "+data);
	m_streamOut.write(data);
}


protected void reallyflush()
	throws IOException
{
	m_streamOut.flush();
}

public void addXModemListener( XModemListener listener)
{
	m_listeners.addElement( listener );
}

public void removeXModemListener( XModemListener listener)
{
	m_listeners.removeElement( listener );
}

/**
 * Listeners are called on the transfer thread.
 */
public void notifyTransferBegin( String fname, long fileSize )
{
	for(int i = 0; i < m_listeners.size(); ++i) {
		XModemListener listener =
			(XModemListener)m_listeners.elementAt(i);
		listener.transferBegin( fname, fileSize );
	}
}
public void notifyTransferData( long currentBytes )
{
	for(int i = 0; i < m_listeners.size(); ++i) {
		XModemListener listener =
			(XModemListener)m_listeners.elementAt(i);
		listener.transferData(currentBytes);
	}
}

public void notifyTransferDone()
{
	for(int i = 0; i < m_listeners.size(); ++i)
	{
		XModemListener listener = (XModemListener)m_listeners.elementAt(i);
		listener.transferDone();
	}
}


public synchronized void sleep( int time )
{
	try
	{
		Thread.sleep( time );
	}
	catch(InterruptedException ex)
	{
		/*ignore*/
	}
}

////////////////////////////////////////////////////////////////////////////////

	protected void initVars()
	{
		String banner = "Acme Serial Works XModemPort Version " + xmpVer;
		String copyright =	"Copyright (C) Acme Serial Works 1998-2002."
			+ " All rights reserved.";

		logger.info( banner  );
		logger.info( copyright );

		m_fileSent = 0;
		m_fileReceived = 0;

		m_listeners = new Vector();
	}

	private File resolveReceiveFile(File dir, String name) throws IOException
	{
		File file = new File(dir, name);
		String base = (dir != null ? dir : new File(".")).getCanonicalPath();
		if (!base.endsWith(File.separator))
			base += File.separator;
		// The separator is appended first so that a base of /data/in does not accept /data/inbox/x
		// by prefix alone. A null dir resolves against the current directory.
		if (!file.getCanonicalPath().startsWith(base))
			throw new IOException("Invalid file name " + name);
		return file;
	}

	protected void closeOutputFile()
	{
		log("closeOutputFile");

		if (m_fileOutput != null)
		{
			try
			{
				m_fileOutput.close();
			}
			catch(IOException ex)
			{
				/* ignore */
			}
		}
		m_fileOutput = null;
		m_fileOutputDescr = null;
	}

	/* Logging methods
	//////////////////////////////////////////////////////////////////////////// */

	public void openLogFile( String fileName )
	{
		try
		{
			closeLogFile();

			m_logFile = new FileOutputStream( fileName );
		}
		catch( IOException ex )
		{
			logger.warn("openLogFile: "+ ex );
			m_logFile = null;
		}
	}

	public void closeLogFile()
	{
		try
		{
			if(m_logFile != null)
			{
				m_logFile.close();
			}
		}
		catch( IOException ex )
		{
			logger.warn("closeLogFile: "+ ex );
		}
		m_logFile = null;
	}

	/**
	 * Writes only when a log file is open. Write errors are dropped so logging never breaks a
	 * transfer.
	 */
	public synchronized void log( String s )
	{
		if( m_logFile != null )
		{ 
			// NUL becomes a space so YMODEM header text stays readable in the log.
			s = s.replace('\0',' ');

			s += "\r\n";
			try
			{
				m_logFile.write( s.getBytes() );
			}
			catch(Exception ex) {}
		}
   }
}   /* class definition */
