/*
 * Reads one inbound AS2 exchange from an IOHandler: an HTTP POST request (readMessage), an HTTP
 * response to an outgoing send (readAcknowledgement), or a message from a reduced SMTP dialogue
 * (readSmtpMessage). Each read resets the header map and byte buffer, copies every raw header line
 * plus the body into the buffer, and parses the whole buffer as a MimeMessage. Header values land
 * in a map keyed by lowercase names, which callers read through getHeaderValue. The chunked,
 * 100-continue, proxy and upload flags are only ever set to true, so they persist into later reads
 * on the same instance. Static helpers parse MDN dispositions, receipt-delivery URLs and MIC
 * strings.
 */
package de.ei.eas2.as2;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.tcpip.IOHandler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeEnveloper {

	private static final String	HTTP_POST							= "POST";
	private static final String	HTTP_GET							= "GET";
	private static final String	HTTP_PROTOCOL						= "HTTP/1.";
	/**
	 * Evaluates to 8, so cutting a status line after it keeps the leading space; this is why the
	 * response constants start with a space, e.g. "HTTP/1.1 200 OK" becomes " 200 OK".
	 */
	private static final int	HTTP_PROTOCOL_LENGTH				= "HTTP/x.y".length()							;
	private static final String	HTTP_RESP_OK						= " 200 OK"										;
	private static final String	HTTP_RESP_CONTINUE					= " 100 Continue"								;
	private static final String	HTTP_RESP_DOCUMENT_FOLLOWS			= " 200 Document follows"						;
	private static final String	HTTP_RESP_CREATED					= " 201 Created"								;
	private static final String	HTTP_RESP_ACCEPTED					= " 202 Accepted"								;
	private static final String	HTTP_RESP_NOCONTENT					= " 204 No Content"								;
	private static final String	HTTP_RESP_CLIENT_ERROR				= " 4"											;		// >=400

	private static final String	smtpHelo1							= "HELO"										;
	private static final String	smtpHelo2							= "EHLO"										;
	private static final String	smtpMailFrom						= "MAIL FROM:"									;
	private static final String	smtpRcptTo							= "RCPT TO:"									;
	private static final String	smtpData							= "DATA"										;
	private static final String	smtpQuit							= "QUIT"										;
	private static final String	smtpRset							= "RSET"										;
	private static final String	smtpRespReady						= "220 e-AS2: SERVICE READY"					;
	private static final String	smtpRespClose						= "221 e-AS2: SERVICE CLOSE"					;
	private static final String	smtpRespOK							= "250 OK"										;
	private static final String	smtpRespError						= "502 ERROR"									;
	private static final String	smtpRespData						= "354 SEND DATA"								;

	private static final Logger log	= LoggerFactory.getLogger(DeEnveloper.class)							  ; 
	

	/**
	 * Holds an SMTP command read after a message's final dot when it was not QUIT; the next
	 * readSmtpMessage skips the greeting, and smtpHandshake consumes this line instead of reading
	 * a new one.
	 */
	private String				smtpBufferForLastReadLine			= null											;
	private IOHandler			h									= null											;
	/**
	 * Besides real headers, holds the pseudo key "url" for the request URI, the upload-derived
	 * entries, and "mdn_"-prefixed entries from scanMdn.
	 */
	private Map<String, String>	header								= new HashMap<String, String>()					;		// all receiving headers stored here; all headers have lower case
	private boolean				httpUpload							= false											;		// true if 2. httpuploadbaseuri is used
	private boolean				is100continue						= false											;
	private boolean				isChunked							= false											;
	private boolean				isSquidXtfBug						= false											;
	/**
	 * Receives the header lines with CRLF, the blank separator line, then the body, so the MIME
	 * parser sees both headers and content.
	 */
	private ByteArrayOutputStream					databuffer		= null											;
	private long				currentTid							= 0												; 
	private String				currentDocId						= null											;
	


	// accessors/setters --------------------------------------------------------------------------------------------------

	public boolean isHttpUpload() {
		return httpUpload											;
	}
	/**
	 * Keys are stored lowercase, so a mixed-case key such as "Content-Type" finds nothing.
	 */
	public String getHeaderValue ( String key ) {
		return header.get(key)										;
	}
	
	public String getRemoteServerIdentification () {
		String	server	= header.get("server")	;
		// Prefers the Server header, then User-Agent; with neither present the result is
		// ">unknown<".
		if ( server == null ) server = header.get("user-agent")	;
		if ( server == null ) 	server = "unknown"	;
		
		return ">"+server+"<"										;

	}


	// independent constructor ---------------------------------------------------------------------------------------------
	
	public DeEnveloper() {}


	// constructor for IO handler only ------------------------------------------------------------------------------------
	public DeEnveloper(IOHandler h) {
		super()							;
		this.h = h						;
	}




	// constructor for HTTP-server (receiving messages) -------------------------------------------------------------------
	
	public DeEnveloper(IOHandler h, long tid, String docId) {

		super()							;
		this.h			= h				;
		this.currentTid	= tid			;
		this.currentDocId = docId		;
	}

	
	
	// the main methods for AS2 HTTP server  ----------------------------------------------------------------------------------
	
	public MimeMessage readMessage()	throws 	IOException, MessagingException, NoSuchMethodException	{
		
		// Fresh map and buffer per message, so headers and bytes from an earlier read on this
		// handler do not leak in.
		header = new HashMap<String, String>()															;
		databuffer = new ByteArrayOutputStream()														;
		// The request line must be consumed before readHeader, which treats every following line
		// as a header until the blank line.
		checkIfHttpCommandAndUriAreValid()																;
		Optional<Integer> doclen = readHeader()															;
		// The request is rejected after its headers are read and before any 100 Continue is sent,
		// so no body is invited.
		if ( isSquidXtfBug )										throw new IOException("SQUID XTF")  ; 
		if ( is100continue ) {
		  	// Sent after the headers and before the body, because a client that sent Expect:
		  	// 100-continue waits for this before sending content.
		  	String cont = "HTTP/1.1 100 Continue\r\nServer: e-AS2\r\nContent-Length: 0\r\n\r\n"		;
			h.writeFile(cont.getBytes())																;
		}
		
		try {
			
			readContent(doclen)																			;
			// A null session is enough here, since the message is only parsed from the buffered
			// bytes.
			return                       new MimeMessage(null , new ByteArrayInputStream(databuffer.toByteArray())   )							;
		
		} catch ( OutOfMemoryError e ) {
		
			// Turns an oversized message into a MessagingException so callers handle it as a
			// failed message instead of an Error.
			throw new MessagingException("OutOfMemoryError")	;
		} 
		
	}
	


	public MimeMessage readAcknowledgement() throws IOException, MessagingException   {
		
		header = new HashMap<String, String>() ;
		databuffer = new ByteArrayOutputStream()			  ;
		// Keeps the text after the protocol version, e.g. " 200 OK" or " 100 Continue", which the
		// prefix checks below compare against.
		String ackHttpProtocolHeader = getHttpProtocolHeader()	  ;
		Optional<Integer> doclen = readHeader()			  ;
	
		try {
			// A 100 interim response has no content unless it names a Content-Length.
			if ( doclen.isPresent() || ! ackHttpProtocolHeader.startsWith(HTTP_RESP_CONTINUE.substring(0, 4)) ) readContent(doclen)	;
			
			// A 100 interim response is followed by the real status line. The method then reads
			// again with fresh header and buffer.
			if ( ackHttpProtocolHeader.startsWith(HTTP_RESP_CONTINUE.substring(0, 4)) ) { 
			
				// Each interim 100 response adds one level of recursion before the final status is
				// handled.
				return readAcknowledgement() 											  						  ;	
			
			} else if ( getAckOK(ackHttpProtocolHeader)) {
		
				// Reached for 200, 201, 202 and 204 status lines; 100 is handled by the branch
				// above.
				return new MimeMessage(null , new ByteArrayInputStream(databuffer.toByteArray())) ;
  			
			} else if (ackHttpProtocolHeader.startsWith(HTTP_RESP_CLIENT_ERROR)) {
				try {
					// A 4xx response whose body parses is returned like a success, so the caller
					// must inspect the content; if parsing throws, the status line and raw buffer
					// text become the IOException message.
					return new MimeMessage(null , new ByteArrayInputStream(databuffer.toByteArray())) ;
				} catch ( Exception e ) {
					throw new IOException("REMOTE:"+ackHttpProtocolHeader+" "+databuffer.toString()) ;
				}
				
			} else throw new IOException("REMOTE:"+ackHttpProtocolHeader+" "+databuffer.toString()) ;
		} catch ( OutOfMemoryError e ) {
		
			throw new MessagingException("OutOfMemoryError") ;
		}
	}
	
	@Nonnull
	private String getHttpProtocolHeader() throws IOException 
	{
		String line = h.readString() ;
		log.debug("[[{}]]", line ) ; 
		// Only HTTP/1.0 and HTTP/1.1 status lines pass the "HTTP/1." prefix check; any other line
		// fails here.
		if ( ! line.startsWith(HTTP_PROTOCOL)) throw new IOException("LOCAL: unexpected response {"+line+"}") ;

		return line.substring(HTTP_PROTOCOL_LENGTH) ;
	}
	private static boolean getAckOK(String response) {
        // Compares only the first four characters (" 200", " 100", " 201", " 202", " 204"), so
        // reason phrases are ignored and " 200 Document follows" matches the same as " 200 OK".
        return response.startsWith(HTTP_RESP_OK.substring(0, 4)) ||
        		response.startsWith(HTTP_RESP_CONTINUE.substring(0, 4)) ||
        		response.startsWith(HTTP_RESP_DOCUMENT_FOLLOWS.substring(0, 4)) ||
        		response.startsWith(HTTP_RESP_CREATED.substring(0, 4)) ||
        		response.startsWith(HTTP_RESP_ACCEPTED.substring(0, 4)) ||
        		response.startsWith(HTTP_RESP_NOCONTENT.substring(0, 4)) ; 
	}



	private Optional<Integer> readHeader() throws IOException {

		// The lines are read first; the flag checks and the length lookup below only look up the
		// filled map.
		readUntilFirstEmptyLine() ;
		checkOfChunkedTransferEncoding() ;
		checkFor100Continue() ;
		checkForSquidXtfBug() ;

		return getContentLength() ;
	}

	private void readUntilFirstEmptyLine() throws IOException {
		
		String currLine = "" ;

		while (true) {
			String line = h.readString() ;
			
			// Every line, including the empty one ending the headers, is copied to the buffer
			// before the empty-line check, so the blank separator reaches the MIME parser.
			databuffer.write((line + "\r\n").getBytes());
			if ( line.isEmpty() ) return ;
			log.debug( "[[{}]]", line ) ;
			// A line starting with space or tab continues the previous header; the joined line is
			// stored again under the same key, replacing the shorter value. A repeated header name
			// also overwrites the earlier value.
			if ( line.startsWith(" ") || line.startsWith("\t") ) currLine = currLine + line ;
            else currLine = line ;
            storeHeader(currLine);
		}

	}

	private void storeHeader(final String currLine) {
		// Only the key is lowercased; the value comes from the original line with the spaces after
		// the colon removed, e.g. "Content-Type:  Text/Plain" stores "content-type" to
		// "Text/Plain". Lines without a colon are not stored.
		final String[] parts = currLine.toLowerCase().split(":",2);
		if ( parts.length == 2 ) header.put(parts[0], currLine.split(":\\s*",2)[1]) ; // remove leading spaces in currLine
	}

	private void checkOfChunkedTransferEncoding() {
		final String te = header.get("transfer-encoding") ;
		// The whole value must equal "chunked" ignoring case; a list such as "gzip, chunked" does
		// not set the flag.
		if ( te != null )	if ( te.equalsIgnoreCase("chunked") )	isChunked	= true ;
	}

	
	private void checkFor100Continue() {
		final String expect = header.get("expect") ;
		if ( expect != null ) if ( expect.equalsIgnoreCase("100-continue") ) is100continue = true ;		

	}

	private void checkForSquidXtfBug() {
		
		final String xtf = header.get("x-transformed-from") ;
		// Only the exact value "HTTP/0.9" sets the flag, after which readMessage throws an
		// IOException with "SQUID XTF".
		if ( xtf != null ) if ( xtf.equalsIgnoreCase("http/0.9") ) isSquidXtfBug = true ;	

	}

	
	@Nonnull
	private Optional<Integer> getContentLength() {
		
		Optional<Integer>  doclen = Optional.empty() 	;
		
		final String cl = header.get("content-length") 	;
		if ( cl != null )	{
				// Integer.valueOf throws NumberFormatException for a non-numeric value or trailing
				// spaces, and that exception leaves readHeader.
				doclen = Optional.of(Integer.valueOf(cl)) 	;
				log.debug( "doclen: {}", doclen.get())  	;
		}
		
		return 	doclen 									;

	}
	

	private void checkIfHttpCommandAndUriAreValid() throws IOException, NoSuchMethodException {

		String line = h.readString() ;
		checkIfHttpCommandIsValid(line) ;

		// For "POST /as2 HTTP/1.1" this yields "/as2"; a line with no space throws
		// ArrayIndexOutOfBoundsException.
		final String uri = line.split(" ")[1];
		header.put("url",uri) ;

		checkIfUriIsValid(uri) ;
		// Runs before readHeader, so a real header with the same name later overwrites the value
		// taken from the URI.
		if ( httpUpload ) fillHeaderFromHttpUploadUri(uri) ;

	}

	private void checkIfHttpCommandIsValid(String line) throws NoSuchMethodException, IOException {
		
		// GET gets NoSuchMethodException only when no healthcheck port is configured; with one
		// configured, GET falls through and fails the POST check with an IOException.
		if ( line.startsWith(HTTP_GET) && StringUtils.isEmpty(PropertyReader.getHealthcheckPort()) ) throw new NoSuchMethodException("Http : Get is not supported.");
			log.debug("[[{}]]", line ) ; 
			if ( ! line.startsWith(HTTP_POST) ) throw new IOException("unknown protocol {"+line+"}") ;
	
	}


	private void checkIfUriIsValid(String uri) throws IOException {
		// An exact match with the configured AS2 URI is a normal receive; any other URI must pass
		// all three upload checks in turn before httpUpload is set.
		if ( ! uri.equals(PropertyReader.getConnHttpUri())) {
			if ( ! uri.startsWith(PropertyReader.getHttpUploadUriBase()) ) throw new IOException("wrong post request uri {"+uri+"}") ;
			if ( ! PropertyReader.isHttpUploadAllowed() ) throw new IOException("HTTP upload is NOT allowed") ;
			if ( ! h.isSsl() && PropertyReader.isHttpUploadSslOnly() ) throw new IOException("HTTP upload only allowed for secure connections") ;
			httpUpload = true ;
		}

	}
	private void fillHeaderFromHttpUploadUri(final String uri) {
		// Segment positions are fixed, e.g. "/upload/A/B/f.txt/Hi" splits into "", "upload", "A",
		// "B", "f.txt", "Hi", giving as2-from A, as2-to B, filename f.txt, subject Hi. These
		// entries go only into the map, not into the buffer.
		String[] uriParts = uri.split("/") ;
		if ( uriParts.length > 2 ) header.put("as2-from", uriParts[2]) ;
		if ( uriParts.length > 3 ) header.put("as2-to", uriParts[3]) ;
		if ( uriParts.length > 4 ) header.put("content-disposition", "attachment; filename=\""+uriParts[4]+"\"") ;
		if ( uriParts.length > 5 ) header.put("subject", uriParts[5]) ;

	}



	private void readContent(final Optional<Integer>  doclen ) throws IOException {

		// Chunked transfer wins over Content-Length; without either, content is read until the
		// connection ends.
		if ( ! isChunked ) {
			if ( doclen.isPresent()	) {
				try {
					databuffer.write(h.readFile(doclen.get())) ;
				} catch (IOHandler.ReadOverflowException e) {
					// The partial bytes carried by the exception are appended after the headers
					// already buffered, and the rethrown exception carries the combined bytes.
					databuffer.write(e.getBuffer1()) ; 
					databuffer.write(e.getBuffer2()) ;
					throw new IOHandler.ReadOverflowException(databuffer.toByteArray()) ;
				}
			}
			else {
				databuffer.write(h.readFileUntilEOF()) ;
			}
		} 
		else 	{
			databuffer.write(h.readFileChunked()) ;
		}
	}

	/*---------------------------------------------------------------------------------*
	 * reads message from e-integration Client which is a sub set of SMTP              *
	 * compare RFC 822 and RFC 2821                                                    *
	 *---------------------------------------------------------------------------------*/
	public MimeMessage readSmtpMessage() throws IOException, MessagingException {
		String    line ;

		header      = new HashMap<String, String>()   ;
		databuffer  = new ByteArrayOutputStream()	  ;

		// The greeting is sent only when no command is pending. Each handshake writes the reply to
		// the previous command, then reads the next one: 220, then 250 for HELO, MAIL FROM and
		// RCPT TO, before DATA is answered with 354.
		if ( smtpBufferForLastReadLine == null )	smtpHandshake(smtpRespReady, smtpHelo1, smtpHelo2)	;
		smtpHandshake(smtpRespOK,    smtpMailFrom  )	                                                ;
		smtpHandshake(smtpRespOK,    smtpRcptTo    ) 	                                                ;
		smtpHandshake(smtpRespOK,    smtpData      ) 	                                                ;
		h.writeString(smtpRespData)	                                                                    ;
		// Parses the message's own header lines from the DATA stream into the map and buffer; the
		// returned length is ignored, as the body ends at a lone dot.
		readHeader()	                                                                                ;

		while ( true ) {
			line = h.readString() 	;
			if ( line.equals(".") ) break ;
			int offset = 0 			;
			if ( line.startsWith(".") ) offset = 1;												// strip dot-stuffing
			final String buf = line.substring(offset)+"\r\n" 			;
			databuffer.write(buf.getBytes());
		}
		// Acknowledges the message, then peeks at the next command so a second message on the same
		// connection can reuse it.
		h.writeString(smtpRespOK) 					;
		try {
			String nextCommand = h.readString()	;
			log.debug("[[{}]]", nextCommand) 	;										   
			if ( nextCommand.toUpperCase().startsWith(smtpQuit) ) h.writeString(smtpRespClose) ;
			else smtpBufferForLastReadLine = nextCommand;
		} catch ( IOException e ) { }
		return new MimeMessage(null, new ByteArrayInputStream(databuffer.toByteArray())) ;

	 }

	private void smtpHandshake (final String sndResponse, final String expected1, final String expected2) throws IOException 
	{
		// uses given response string respond; then reads and checks 
		// if the string starts with one of the expected commands
		String  line = smtpBufferForLastReadLine    ;
		
		// A buffered line is used at most once, and no response is written for it, since its reply
		// was not yet sent.
		smtpBufferForLastReadLine = null            ;
		if (line == null )                       
		{
			h.writeString(sndResponse)              ;
			line = h.readString()                   ;
			log.debug("[[{}]]", line )              ;
		}
		// Commands match case-insensitively by prefix, so "mail from:<x>" satisfies "MAIL FROM:".
		if (line.toUpperCase().startsWith(expected1)) 	return ;
		if (expected2 != null && line.toUpperCase().startsWith(expected2)) return                           ;

		// RSET is answered with 250 OK and signalled by SmtpResetException so callers can tell a
		// reset from other IOExceptions.
		if (line.toUpperCase().startsWith(smtpRset))  	{ 	h.writeString(smtpRespOK) ;
                                                          	throw new SmtpResetException("received SMTP RSET command but expected "+expected1) ;
		}

		// Any other command receives 502 before the connection is treated as failed.
		h.writeString(smtpRespError)            ;
		throw new IOException("unknown or unexpected SMTP command {"+line+"}") ;
	}

	private void smtpHandshake (String sndResponse, String expected) throws IOException
	{
    	smtpHandshake(sndResponse, expected, null) ;
	}

	public boolean isMessagePending() 
	{
   		return smtpBufferForLastReadLine != null ;

	}

	public void scanMdn(final byte[] bb) 
	{
		try 
		{
			// Lines are read only while the reader reports buffered data; an IOException ends the
			// scan silently, keeping entries already stored.
			final BufferedReader	in 			= new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bb)));
			String					currLine	= "";
			
			while ( in.ready() ) 
			{
				String line = in.readLine();
				log.debug("[[mdn_{}]]", line);											   
				// Continuation lines are joined as in readUntilFirstEmptyLine, replacing the entry
				// under the same key.
				if ( line.startsWith(" ") || line.startsWith("\t")) currLine = currLine + line  ;
				else		                                        currLine = line;
				storeMdnHeader(currLine);
			}
		} catch ( IOException e ) {;}
	}

	private void storeMdnHeader(final String currLine) 
	{

		// Unlike storeHeader, the key split also drops spaces after the colon, and keys get a
		// "mdn_" prefix, e.g. "Disposition: x" stores "mdn_disposition" to "x".
		final String[] parts = currLine.toLowerCase().split(":\\s*",2);
		if ( parts.length == 2 ) header.put("mdn_"+parts[0], currLine.split(":\\s*",2)[1]) ; // remove leading spaces in currLine
	}
	
/*---------------------------------------------------------------------------------------------------------------------*
 * - Static Utility methods that do not specifically belong to Enveloper class                                         *
 *---------------------------------------------------------------------------------------------------------------------*/

	
	public static MdnDisposition parseDisposition(final String disp)
	{
		MdnDisposition disposition = new MdnDisposition();
		// A null input yields a disposition whose type and text are both null.
		if ( disp == null ) return disposition;
		// For "automatic-action/MDN-sent-automatically; processed/error: authentication-failed"
		// the part after the first semicolon splits into "processed" and "error:
		// authentication-failed", giving type failed. Input without a semicolon throws
		// ArrayIndexOutOfBoundsException.
		final String[]  typeparts   = getDispositionTypeAndText(disp)                    ;
		disposition.text 	        = getDispositionText(typeparts)                      ;
		disposition.type 	        = getDispositionType(typeparts[0], disposition.text) ;
		return disposition;
	}

	private static String[] getDispositionTypeAndText(final String disp) 
	{
		
		final String   typestring =    disp.split(";",2)[1].trim()                           ;
   		return          typestring.split("/")                                               ;	
   	}

	
	private static String getDispositionText(final String[] typeparts) 
	{
		if (typeparts.length > 1)
				return typeparts[1].toLowerCase();
			return null;
	}

	private static MdnDisposition.DispositionType getDispositionType(final String dispositionType, final String dispositionText) {

		if (dispositionType.equalsIgnoreCase("processed")) {

			// "processed" with no text, or text with another prefix, counts as processedOK; only
			// warning, error and failure texts change it.
			if (dispositionText != null ) {
				if ( dispositionText.startsWith("warning:")) return MdnDisposition.DispositionType.processedWarning;
				if ( dispositionText.startsWith("error:")  ) return MdnDisposition.DispositionType.failed;
				if ( dispositionText.startsWith("failure:") ) return MdnDisposition.DispositionType.failed;
			}
			return MdnDisposition.DispositionType.processedOK;
		}

		if (dispositionType.equalsIgnoreCase("failed"))
			return MdnDisposition.DispositionType.failed;

		// Any other type word yields null, which callers must allow for.
		return null;
	}


	public  UrlSpec getUrlFromRDO(final String rdo) 
	{

		// A mailto address sets only the email; server stays null and port stays 0.
		if ( rdo.startsWith("mailto:")) 	              {
				String email = rdo.substring(7) ;
				UrlSpec u = new UrlSpec();
				u.setEmail(email);
				return u;
			}

		boolean http = false;
		boolean https = false;
		String  rdostring = ""  ;

		// Scheme prefixes are matched case-sensitively; any other scheme returns null.
		if ( rdo.startsWith("http://"))	{ 	http 		= true ;
											rdostring 	= rdo.substring(7) ; // length of http://
											}
		if ( rdo.startsWith("https://"))	{
											https = true;  rdostring = rdo.substring(8);} // length of https://
		if ( ! http && ! https ) 		    return null;

		String[] rdoparts = rdostring.split("/",2);
		String[] tcpip 	  = rdoparts[0].split(":");

		UrlSpec u = new UrlSpec();
		u.setServer(tcpip[0]);
		u.setPortno(http ? 80 : 443 ) ;
		
		if ( tcpip.length > 1 ) {
			try {
				int port = Integer.parseInt(tcpip[1]) ;
				u.setPortno(port) 						;
			} catch ( NumberFormatException e ) {
				// keep default port
			}
		}
		
		if ( rdoparts.length > 1 )	u.setUri("/"+rdoparts[1]);
		else	                    u.setUri("/");
		u.setSsl(https);
		return u;

	}

	/**
	 * Being a non-static inner class, each instance belongs to a DeEnveloper, which getUrlFromRDO
	 * supplies.
	 */
	public class    UrlSpec             
	{
   		private String server 	= null ;
   		private int    portno 	= 0    ;
   		private String uri           ;
   		private String email         ;

   		private boolean ssl = false;

		public  String getServer()             { return server;                 }
		public  void   setServer(final String host)  { this.server = host;          }
		public  int    getPortno()             { return portno;                 }
		public  void   setPortno(int port)     { this.portno = port;            }
		public  String getUri()                { return uri;                    }
		public  void   setUri(String uri)      { this.uri = uri;                }
		public  String getEmail()              { return email;                  }
		public  void   setEmail(String email)  { this.email = email;            }
		public  boolean isSsl()                { return ssl;                    }
		public  void   setSsl(boolean ssl)     { this.ssl = ssl;                }

	}

	public static class MICSpec 
	{

		/**
		 * The ALG_ constants below equal the positions of the matching names here, from 0 for SHA1
		 * to 5 for sha-512.
		 */
		static  private         String[]   supportedDigests = {"SHA1","MD5","sha-224", "sha-256", "sha-384", "sha-512"};	

		public  static final    int        ALG_SHA1         = 0;
   		public  static final    int        ALG_MD5          = 1;
   		public  static final    int        ALG_SHA224       = 2;
    	public  static final    int        ALG_SHA256       = 3;
    	public  static final    int        ALG_SHA384       = 4;
    	public  static final    int        ALG_SHA512       = 5;
   		private                 String     mic              = "";
   		/**
   		 * Starts at 0, so a MIC with no algorithm part counts as SHA1.
   		 */
   		private                 int        alg              = 0 ;

		public  int getAlg()                        			 { return alg    ;}
		public  void setAlg(int alg)                             { this.alg = alg;}
		public  String getMic()                                  { return mic    ;}
		public  void setMic(String mic)                          { this.mic = mic;}

		public  static String[] getDigestAlgorithms() 	         {return supportedDigests;}
		public  static String   getDefaultDigestAlgorithm()      {return "SHA1";}
		@Override              
		public  String toString()     			                 { return alg+": "+mic ;}
	}
   	public static MICSpec getMicFromRCM(final String rcm) 
	{
   		// For "abc=, sha-256" the MIC is "abc=" and the algorithm index is 3; without a comma the
   		// algorithm stays SHA1.
   		final String[] micparts = rcm.split(",");
   		MICSpec m = new MICSpec();
   		m.setMic(micparts[0]);
   		if ( micparts.length > 1 ) m.setAlg(getMicAlgFromString(micparts[1]));
   		return m;
   	}

   	public static int getMicAlgFromString(String alg) 
	{
   		if ( alg != null ) 
		{
   			final String micalg = alg.toLowerCase();
       		// Suffix matching tolerates leading text and spaces, e.g. " sha-256"; null or
       		// unrecognised names fall back to SHA1.
       		if (micalg.endsWith("sha-1") || micalg.endsWith("sha1"))	return MICSpec.ALG_SHA1									;
    		if (micalg.endsWith("md5"))                             	return MICSpec.ALG_MD5									;
    		if (micalg.endsWith("sha-224") || micalg.endsWith("sha224")    ) return MICSpec.ALG_SHA224     ;
    		if (micalg.endsWith("sha-256") || micalg.endsWith("sha256")    ) return MICSpec.ALG_SHA256     ;
    		if (micalg.endsWith("sha-384") || micalg.endsWith("sha384")    ) return MICSpec.ALG_SHA384     ;
    		if (micalg.endsWith("sha-512") || micalg.endsWith("sha512")    ) return MICSpec.ALG_SHA512     ;
		}
    	return MICSpec.ALG_SHA1;
	}

   	public static MICSpec getMicFromDNO (final String dno) 
	{
		
		// For "signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional,
		// sha-256" the second option is passed to getMicFromRCM, giving mic "optional" and
		// algorithm sha-256; without that option the result is null.
		final String[] dnoparts = dno.split(";\\s*");

		for ( final String singleOption : dnoparts) 
		{
			final String[] optparts = singleOption.split("=");
			if (optparts[0].equalsIgnoreCase("signed-receipt-micalg")) return getMicFromRCM(optparts[1]);
		}
		
		return null;
	}

   	public static String getMicAlgFromSpec(MICSpec spec) 
	{
		if ( spec != null ) 
		{
	   		// Uses the names of supportedDigests for each index; a null spec or an index outside 0
	   		// to 5 yields "unknown".
	   		if (spec.getAlg() == MICSpec.ALG_SHA1  )	return "SHA1";
    		if (spec.getAlg() == MICSpec.ALG_MD5   )	return "MD5";
    		if (spec.getAlg() == MICSpec.ALG_SHA224)	return "sha-224";
    		if (spec.getAlg() == MICSpec.ALG_SHA256)	return "sha-256";
    		if (spec.getAlg() == MICSpec.ALG_SHA384)	return "sha-384";
    		if (spec.getAlg() == MICSpec.ALG_SHA512)	return "sha-512";
		}
   		return "unknown";
	}
 
   	public static class MdnDisposition 
	{
   		public enum DispositionType {
   			    processedOK, processedWarning, failed }

   		/**
   		 * Left null when parseDisposition gets null input or an unrecognised type word.
   		 */
   		public DispositionType type = null;
   		public String text = null;
   	}

   	public static class SmtpResetException extends IOException 
	{
   		/**
   		 * Extends IOException, so handlers catching IOException also catch a reset unless they
   		 * check for this type first.
   		 */
   		public SmtpResetException(final String s) 
		{
   			super(s);
   		}
   	}	// used by smtpHandshake
}
