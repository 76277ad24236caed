/*
 * Sends an HTTP request either through an Apache DefaultHttpClient or, when built with isZapya
 * true, over a hand-built socket. The socket path handles only GET. It writes the request line and
 * headers from buildRequestBytes, then reads response header lines with LineReader until the blank
 * line, filling an HttpResponseWrapper with the status code and headers. The body is left unread
 * on the socket for the wrapper's openContent. A request other than GET on the socket path yields
 * null.
 */
package com.brivanix.sdk.file.download;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpRequester 
{
	private HttpClient client;

	private HttpParams params;

	public HttpRequester(HttpParams params, boolean isZapya) 
	{
		this.params = params;
	
		// use own raw socket implementation for zapya
		if (!isZapya) 
		{
			client = new DefaultHttpClient(params);
		}
	}

	public HttpResponseWrapper execute(HttpUriRequest request) throws ClientProtocolException, IOException 
	{
		// client is null only when the constructor was given isZapya true, so that flag alone
		// picks the socket path.
		return client != null? new HttpResponseWrapper(client.execute(request)) : executeRawSocket(request);
	}

	private HttpResponseWrapper executeRawSocket(HttpUriRequest request) throws IOException 
	{
		// Both timeouts fall back to 20000 ms when the params do not set them; no other params are
		// read on this path.
		int conTimeOut = params.getIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 20000);
		int socketTimeOut = params.getIntParameter(HttpConnectionParams.SO_TIMEOUT, 20000);
		
		Socket socket;
		
		if ("GET".equals(request.getMethod())) 
		{
			String host = request.getURI().getHost();
			int port = request.getURI().getPort();
			
			// A URI without an explicit port reports -1, which is mapped to 80, so this path
			// speaks plain HTTP only.
			if (port == -1)
				port = 80;
			
			socket = new Socket();
			socket.setSoTimeout(socketTimeOut);
			socket.connect(new InetSocketAddress(host, port), conTimeOut);

			OutputStream os = socket.getOutputStream();
			os.write(buildRequestBytes(request));
			os.flush();
		} 
		else 
		{
			// Callers get null, not an exception, for any method but GET.
			return null;
		}

		HttpResponseWrapper wrapper = new HttpResponseWrapper(socket);
		// The local default is never copied to the wrapper, so the wrapper's status stays 0 unless
		// a status line parses.
		int statusCode = 200;
		LineReader input = new LineReader(socket.getInputStream());

		while (true) 
		{
			String content = input.readHeaderLine();
			// An empty line marks the end of the headers, and whatever follows is the body.
			if (content.length() == 0) 
			{
				break;
			}
			if (content.startsWith("HTTP/")) 
			{
				try 
				{
					// For "HTTP/1.1 206 Partial Content", the text between the first two spaces is
					// "206". A status line with no reason phrase gives end -1, substring throws,
					// and the exception is swallowed.
					int start = content.indexOf(" ");
					int end = content.indexOf(" ", start + 1);
					String subString = content.substring(start + 1, end);
					statusCode = Integer.valueOf(subString).intValue();
					wrapper.setStatusCode(statusCode);
				} 
				catch (Exception e) 
				{
				}
			} 
			else 
			{
				// A line must split into exactly two parts, so "Name:value" without a space, or a
				// value that itself contains ": ", is dropped.
				String[] keyValue = content.split(": ");
				if (keyValue.length == 2) 
				{
					wrapper.addHeader(new BasicHeader(keyValue[0], keyValue[1]));
				}
			}
		}

		return wrapper;
	}

	private byte[] buildRequestBytes(HttpUriRequest request) 
	{
		StringBuffer sBuffer = new StringBuffer(256);
		sBuffer.append(request.getMethod());
		sBuffer.append(" ");
		// The raw path and query keep their percent-encoding as sent on the wire.
		sBuffer.append(request.getURI().getRawPath());
		if (request.getURI().getRawQuery() != null)
			sBuffer.append("?" + request.getURI().getRawQuery());
		sBuffer.append(" ");
		
		sBuffer.append(request.getProtocolVersion());
		sBuffer.append("\r\n");
		
		Header[] headers = request.getAllHeaders();
		for (int i = 0; i < headers.length; i++) 
		{
			sBuffer.append(headers[i].getName());
			sBuffer.append(": ");
			sBuffer.append(headers[i].getValue());
			sBuffer.append("\r\n");
		}
		
		// Host is added only when the request lacks one, with the port only if explicit, e.g.
		// "Host: example:8080".
		if (request.getFirstHeader("Host") == null) 
		{
			sBuffer.append("Host: ");
			sBuffer.append(request.getURI().getHost());
			if (request.getURI().getPort() != -1)
				sBuffer.append(":" + request.getURI().getPort());
			sBuffer.append("\r\n");
		}
		if (request.getFirstHeader("Connection") == null) 
		{
			sBuffer.append("Connection: Keep-Alive\r\n");
		}

		// The blank line ends the header block, and no request body is ever written.
		sBuffer.append("\r\n");
		// getBytes without a charset uses the platform default encoding.
		return sBuffer.toString().getBytes();
	}
	
	/**
	 * read is called one byte at a time straight on the socket stream, with no read-ahead buffer,
	 * so the body bytes after the header block stay on the stream for openContent.
	 */
	private class LineReader extends DataInputStream {

		public LineReader(InputStream in) 
		{
			super(in);
		}

		public String readHeaderLine() throws IOException {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			int c;

			while (true) {
				c = read();
				if (c < 0) {
					// End of stream before a newline means the header block was cut off.
					throw new IOException("Data truncated");
				}
				if (c == '\n') {
					break;
				}
				// ignore \r
				if (c != '\r') {
					buffer.write(c);
				}
			}
			return new String(buffer.toByteArray(), "UTF-8");
		}
	}
}
