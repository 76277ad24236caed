/*
 * Builds and parses the wire packet: a 16-byte clear header of magic int, sequence long, version,
 * type, hop count and a reserved byte, followed by a body scrambled by XorCipher. The low byte of
 * the sequence seeds the cipher both ways. Outgoing packets get their body from encode and their
 * bytes from toBytes. Incoming buffers are parsed by the second constructor and checked with
 * isValid.
 */
package com.brivanix.sdk.connection.message;

import com.brivanix.sdk.common.connection.MessageBody;
import com.brivanix.sdk.common.connection.MessageHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

public class ConnectionPacket {

	private int magic;
	private int version;
	private int type;
	private String ip;
	
	private byte[] body;
	
	private long sequence;
	private int hops;
	
	/**
	 * Shared by all packets and seeded randomly on the first construction, so sequences run upward
	 * from an unpredictable start.
	 */
	private static Long nextSequence = null;
	
	public ConnectionPacket (int type, byte[] body) {
		if (nextSequence == null) {
			Random rand = new Random(System.currentTimeMillis());
			nextSequence = rand.nextLong();
		}
		this.magic = 305419896;
		this.version = 5;
		this.type = type;
		this.body = body;
		// Keep-alive packets take no sequence number, leaving sequence at 0 and the shared counter
		// untouched.
		if (type != ConnectionEvent.CONNECT_KEEP_ALIVE) {
			sequence = nextSequence;
			nextSequence++;
		}
	}

	
	public ConnectionPacket (byte[] buffer, int len) {
		ByteArrayInputStream is = new ByteArrayInputStream(buffer, 0, len);
		DataInputStream bis = new DataInputStream(is);
		try {
			magic = bis.readInt();
			sequence = bis.readLong();
			version = bis.readByte();
			type = bis.readByte();
			hops = bis.readByte();
			// Skips the reserved header byte, leaving everything that follows as the body.
			bis.readByte();
			if (bis.available() > 0) {		
				body = new byte[bis.available()];
				bis.read(body);
				// The seed is (byte)sequence, matching the seed toBytes used, so for sequence
				// 0x1234 both sides use 0x34.
				body = XorCipher.decrypt(body, (byte)sequence);
			}
		} catch (IOException e) {
			// Zeroing magic makes isValid return false for a truncated or unreadable buffer.
			magic = 0; //bad
			return;
		}
	}
	
	public int getHops() {
		return hops;
	}
	
	public void incrementHops() {
		hops++;
	}
	
	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public boolean isValid() {
		return (magic == 305419896 && version == 5);
	}

	public int getType() {
		return type;
	}


	public long getSequence() {
		return sequence;
	}

	
	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

	
	/**
	 * Replaces any existing body with the header followed by the optional message body.
	 */
	public void encode (MessageHeader msgHeader, MessageBody msgBody) {
		ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
		DataOutputStream bos = new DataOutputStream(os);
		try {
			msgHeader.writeHeader(bos);
			if (msgBody != null) {
				msgBody.writeToStream(bos);
			}
			bos.flush();
			body = os.toByteArray();
		} catch (IOException e) {
		}
	}


	public byte[] getBody() {
		return body;
	}

	public byte[] toBytes() {
		ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
		DataOutputStream bos = new DataOutputStream(os); 
		byte[] bb = null;
		try {
			bos.writeInt(magic);
			bos.writeLong(sequence);
			bos.writeByte(version);
			bos.writeByte(type);
			bos.writeByte(hops);
			bos.write(0); // reserved
			if (body != null) {
				bos.write(body);
			}
			bos.flush();
			byte[] mBytes = os.toByteArray();
			// the 16-byte header stays in clear text
			bb = XorCipher.encrypt(mBytes, 16, (byte)sequence);
		} catch (IOException e) {

		}
		return bb;
	}
}
