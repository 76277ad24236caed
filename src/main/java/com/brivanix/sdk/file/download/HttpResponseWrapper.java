/*
 * Gives callers one view of two kinds of response: an Apache HttpResponse, or a raw socket whose
 * status and headers HttpRequester fills in through setStatusCode and addHeader. In the socket
 * form, headers live in a local list, and a parsed Content-Length bounds the body stream that
 * openContent returns. close acts only on the socket form.
 */
package com.brivanix.sdk.file.download;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class HttpResponseWrapper 
{
	private HttpResponse response;
	
	private Socket socket;
	
	private int statusCode;

	// when used with socket
	private List<Header> headers;

	// when used with socket
	private long contentLength = -1;
	
	public HttpResponseWrapper(Socket sock) 
	{
		socket = sock;
		headers = new ArrayList<Header>();
	}
	
	public HttpResponseWrapper(HttpResponse resp) 
	{
		response = resp;
		// The status is read once here, and setStatusCode can later override it.
		statusCode = resp.getStatusLine().getStatusCode();
	}

	public void close() 
	{
		if (socket != null) 
		{
			try 
			{
				socket.close();
			}
			catch (IOException e) 
			{	
			}
		}
	}
	
	public InputStream openContent() throws IllegalStateException, IOException 
	{
		// Each call wraps the socket stream in a new LimitedInputStream whose count starts at
		// zero.
		return response != null ? response.getEntity().getContent() : new LimitedInputStream(socket.getInputStream(), contentLength);
	}
	
	public int getStatusCode() 
	{
		return statusCode;
	}
	
	public Header getHeader(String name) 
	{
		if (response == null) 
		{
			for (Header hd : headers) 
			{
				// Names match case-sensitively, and the header added first wins.
				if (hd.getName().equals(name)) 
				{
					return hd;
				}
			}
			return null;
		} 
		else 
		{
			return response.getFirstHeader(name);
		}
	}

	public void setStatusCode(int code) 
	{
		statusCode = code;
	}

	public void addHeader(Header hd) 
	{
		if ("Content-Length".equals(hd.getName())) 
		{
			try 
			{
				// An unparsable value leaves contentLength as it was, -1 unless an earlier header
				// set it.
				contentLength = Long.valueOf(hd.getValue());
			}
			catch (Exception e) 
			{
			}
		}

		// headers is null in the HttpResponse form, where this call can only record the length.
		if (headers != null) 
		{
			headers.add(hd);
		}
	}
	
	private class LimitedInputStream extends FilterInputStream 
	{

		private long limit; // length of data to return, -1 for no limit
		private long bytesRead; // how many bytes have been read so far

		protected LimitedInputStream(InputStream in, long limit) 
		{
			super(in);
			this.limit =limit;
		}

	    /**
	     * Only this overload applies the limit, and ThumbDownloader reads through it.
	     */
	    @Override
	    public int read(byte[] data) throws IOException 
	    {
	        if (limit >= 0) 
	        {
	            if (bytesRead >= limit) 
	            {
	                // all data has been returned, no more to read
	                return -1; // EOF
	            }
	            
	            // how many bytes are left before we hit the limit
	            int left = data.length;
	            if (bytesRead + left > limit) 
	            {
	                // With a limit of 5000, 4096 bytes read and a 2048-byte buffer, left becomes
	                // 904, so the last read stops right at the limit.
	                left = (int)(limit - bytesRead);
	            }
	            int n = in.read(data, 0, left);
	            bytesRead += n;
	            return n;
	        } 
	        else 
	        {
	            return in.read(data);
	        }
	    }
	}
}
