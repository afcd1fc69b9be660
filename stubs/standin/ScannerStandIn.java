package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Stand-in for the barcode scanner, a device that is not rebuilt here. It answers the SSI
 * protocol, RSM inside SSI, and after FIRMWARE_UPDATE (or from the start, in boot loader mode)
 * the firmware download (FUD) framing, all from its own state: a model, a firmware name that a
 * finished download replaces with the new component's SCRN, and the records it was sent.
 */
public class ScannerStandIn
{
	/** Where the scanner's bytes go, and what it tells the host's link layer. */
	public interface Link
	{
		void send(byte[] data);

		/** The scanner dropped the connection (BT disconnect attribute). */
		void disconnect();

		/** The scanner reboots to install new firmware. */
		void reboot();
	}

	private static final int SSI_HOST = 0x04;
	private static final int SSI_STATUS_RETRANSMIT = 0x01;
	private static final int ACK = 0xD0;
	private static final int NAK = 0xD1;
	private static final int CAP_REQUEST = 0xD3;
	private static final int CAP_REPLY = 0xD4;
	private static final int REQUEST_REVISION = 0xA3;
	private static final int REPLY_REVISION = 0xA4;
	private static final int RSM = 0x80;
	private static final int FIRMWARE_UPDATE = 0xEE;

	private static final int RSM_PACKET_SIZE = 0x20;
	private static final int RSM_LIST = 0x01;
	private static final int RSM_GET = 0x02;
	private static final int RSM_GET_OFFSET = 0x04;
	private static final int RSM_SET = 0x05;
	private static final int RSM_RECORD = 0x64;
	private static final int RSM_FLASH_INSTALL = 0x65;
	private static final int RSM_MAX_PACKET = 240;

	public static final int ATTR_MODEL = 533;
	public static final int ATTR_FIRMWARE = 20004;
	public static final int ATTR_FIRMWARE_CONCAT = 20009;
	public static final int ATTR_BT_DISCONNECT = 5004;

	private static final int PING = 1;
	private static final int SESSION_START = 2;
	private static final int SESSION_END = 3;
	private static final int DL_START = 4;
	private static final int DL_BLOCK = 5;
	private static final int DL_END = 6;
	private static final int CHANGE_BAUD = 7;
	private static final int D_OK = 0x00;
	private static final int D_BAUD_UNSUPPORTED = 0x03;
	private static final int LL_CHECKSUM_ERR = 0x14;
	private static final int D_CMD_SEQ_ERR = 0x22;
	private static final int D_OP_ILLEGAL_ERR = 0x28;
	private static final int COMPLETION_CODE = 0x04;
	private static final int SCRN_OFFSET = 22;
	private static final int SCRN_LENGTH = 18;

	public final String model;
	public volatile String firmware;
	/** Only the FUD framing is answered, as by a scanner that lost its firmware. */
	public volatile boolean bootloader;
	/** FUD baud codes (FUDTransport BAUD_*) that the scanner can switch to. */
	public final Set<Integer> baudCodes = new HashSet<Integer>(List.of(0, 1, 2, 3, 5));
	/** Sends the next SSI reply with a broken checksum, as a noisy line would. */
	public volatile boolean corruptNextReply;

	/** What the host sent: SSI opcodes, firmware records, flash installs, the last FUD baud code. */
	public final List<Integer> opcodes = new ArrayList<Integer>();
	public final List<byte[]> records = new ArrayList<byte[]>();
	public volatile int flashInstalls;
	public volatile int baudCode = -1;

	private Link link;
	private final Timer timer = new Timer("ScannerStandIn", true);
	private final List<Byte> pending = new ArrayList<Byte>();
	private boolean fudMode;
	private boolean session;
	private boolean downloading;
	private String component;
	private String installable;

	public ScannerStandIn(String model, String firmware)
	{
		this.model = model;
		this.firmware = firmware;
	}

	public synchronized void setLink(Link link)
	{
		this.link = link;
	}

	/** Bytes from the host. */
	public synchronized void receive(byte[] data, int length)
	{
		for (int i = 0; i < length; i++)
			pending.add(data[i]);
		while (fudMode || bootloader ? takeFudFrame() : takeSsiPacket())
			;
	}

	// ---- SSI: len, opcode, source, status, payload, chkHi, chkLo

	private boolean takeSsiPacket()
	{
		// wake-up bytes
		while (!pending.isEmpty() && pending.get(0) == 0)
			pending.remove(0);
		if (pending.isEmpty() || pending.size() < (pending.get(0) & 0xFF) + 2)
			return false;
		byte[] packet = take((pending.get(0) & 0xFF) + 2);
		int length = packet.length - 2;
		if (checksum(packet, 0, length) != word(packet, length) || length < 4 || packet[2] != SSI_HOST)
		{
			sendSsi(NAK, 0, new byte[] { SSI_STATUS_RETRANSMIT });
			return true;
		}
		int opcode = packet[1] & 0xFF;
		byte[] payload = slice(packet, 4, length);
		synchronized (opcodes)
		{
			opcodes.add(opcode);
		}
		switch (opcode)
		{
		case ACK:
		case NAK:
			break;
		case CAP_REQUEST:
			sendSsi(CAP_REPLY, 0, new byte[] { 0x07, (byte) 0xFF, 0, 0, (byte) CAP_REQUEST, (byte) REQUEST_REVISION,
					(byte) 0xC6, (byte) FIRMWARE_UPDATE, (byte) RSM });
			break;
		case REQUEST_REVISION:
			sendSsi(REPLY_REVISION, 0, firmware.getBytes(StandardCharsets.US_ASCII));
			break;
		case RSM:
			sendSsi(RSM, 0, rsm(payload));
			break;
		case FIRMWARE_UPDATE:
			sendSsi(ACK, 0, new byte[0]);
			fudMode = true;
			break;
		default:
			sendSsi(ACK, 0, new byte[0]);
			break;
		}
		return true;
	}

	private void sendSsi(int opcode, int status, byte[] payload)
	{
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		packet.write(4 + payload.length);
		packet.write(opcode);
		packet.write(0);
		packet.write(status);
		packet.writeBytes(payload);
		byte[] bytes = packet.toByteArray();
		int chk = checksum(bytes, 0, bytes.length);
		if (corruptNextReply)
		{
			corruptNextReply = false;
			chk++;
		}
		packet.write(chk >> 8);
		packet.write(chk);
		link.send(packet.toByteArray());
	}

	// ---- RSM: lenHi, lenLo, op, status, data

	private byte[] rsm(byte[] msg)
	{
		int op = msg[2] & 0xFF;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int status = 0;
		switch (op)
		{
		case RSM_PACKET_SIZE:
			data.write(new byte[] { 0, (byte) RSM_MAX_PACKET, 0, (byte) RSM_MAX_PACKET }, 0, 4);
			break;
		case RSM_LIST:
			for (int id : new int[] { ATTR_MODEL, ATTR_BT_DISCONNECT, ATTR_FIRMWARE, ATTR_FIRMWARE_CONCAT })
			{
				if (id >= word(msg, 4))
					writeWord(data, id);
			}
			writeWord(data, 0xFFFF);
			break;
		case RSM_GET:
			for (int i = 4; i + 1 < msg.length; i += 2)
				writeAttribute(data, word(msg, i), 0);
			writeWord(data, 0xFFFF);
			break;
		case RSM_GET_OFFSET:
			writeAttribute(data, word(msg, 4), word(msg, 6));
			break;
		case RSM_SET:
			// Only the disconnect action is writable: id, 'X', props
			status = word(msg, 4) == ATTR_BT_DISCONNECT ? 0 : 1;
			if (status == 0)
				timer.schedule(task(() -> link.disconnect()), 200);
			break;
		case RSM_RECORD:
			synchronized (records)
			{
				records.add(msg);
			}
			data.write(msg[4]);
			data.write(command(msg));
			break;
		case RSM_FLASH_INSTALL:
			flashInstalls++;
			if (installable != null)
			{
				firmware = installable;
				installable = null;
				timer.schedule(task(() -> link.reboot()), 500);
			}
			break;
		default:
			status = 1;
			break;
		}
		byte[] body = data.toByteArray();
		byte[] reply = new byte[4 + body.length];
		reply[0] = (byte) (reply.length >> 8);
		reply[1] = (byte) reply.length;
		reply[2] = (byte) op;
		reply[3] = (byte) status;
		System.arraycopy(body, 0, reply, 4, body.length);
		return reply;
	}

	/** A string attribute from offset: id, 'S', props, totalHi, totalLo, offsetHi, offsetLo, chars, 0. */
	private void writeAttribute(ByteArrayOutputStream out, int id, int offset)
	{
		String value = id == ATTR_MODEL ? model : id == ATTR_FIRMWARE || id == ATTR_FIRMWARE_CONCAT ? firmware : null;
		if (value == null)
			return;
		byte[] chars = (value + "\0").getBytes(StandardCharsets.US_ASCII);
		writeWord(out, id);
		out.write('S');
		out.write(0x01);
		writeWord(out, chars.length);
		writeWord(out, offset);
		out.write(chars, offset, chars.length - offset);
	}

	// ---- FUD: 0x02, L, record, chkHi, chkLo; record = lenHi, lenLo, 0x64, status, command, data

	private boolean takeFudFrame()
	{
		while (!pending.isEmpty() && pending.get(0) != 0x02)
			pending.remove(0);
		if (pending.size() < 2 || pending.size() < (pending.get(1) & 0xFF) + 3)
			return false;
		byte[] frame = take((pending.get(1) & 0xFF) + 3);
		int end = frame.length - 2;
		byte[] record = slice(frame, 2, end);
		int cmd = record.length > 4 ? record[4] : 0;
		int retval = checksum(frame, 1, end) != word(frame, end) ? LL_CHECKSUM_ERR : command(record);
		// 0x02, L, then the reply record 00 06 64 status cmd retval
		byte[] reply = { 0x02, 7, 0, 6, 0x64, 0, (byte) cmd, (byte) retval, 0, 0 };
		int chk = checksum(reply, 1, 8);
		reply[8] = (byte) (chk >> 8);
		reply[9] = (byte) chk;
		link.send(reply);
		if (cmd == SESSION_END && retval == D_OK && installable != null)
		{
			// Installs, then signals that it is ready and is back on SSI.
			firmware = installable;
			installable = null;
			fudMode = false;
			bootloader = false;
			timer.schedule(task(() -> link.send(new byte[] { COMPLETION_CODE })), 500);
		}
		return true;
	}

	/** Runs one firmware record and returns its retval: 0 OK, up to 15 a warning, else a failure. */
	private int command(byte[] record)
	{
		if (record.length < 5 || record[2] != 0x64)
			return D_OP_ILLEGAL_ERR;
		switch (record[4])
		{
		case PING:
			return D_OK;
		case CHANGE_BAUD:
			if (record.length < 6 || !baudCodes.contains((int) record[5]))
				return D_BAUD_UNSUPPORTED;
			baudCode = record[5];
			return D_OK;
		case SESSION_START:
			session = true;
			return D_OK;
		case DL_START:
			if (!session)
				return D_CMD_SEQ_ERR;
			int n = 0;
			while (n < SCRN_LENGTH && SCRN_OFFSET + n < record.length && record[SCRN_OFFSET + n] != 0)
				n++;
			component = new String(record, Math.min(SCRN_OFFSET, record.length), n, StandardCharsets.US_ASCII);
			downloading = true;
			return D_OK;
		case DL_BLOCK:
			return downloading ? D_OK : D_CMD_SEQ_ERR;
		case DL_END:
			if (!downloading)
				return D_CMD_SEQ_ERR;
			downloading = false;
			installable = component;
			return D_OK;
		case SESSION_END:
			if (!session)
				return D_CMD_SEQ_ERR;
			session = false;
			return D_OK;
		default:
			return D_OP_ILLEGAL_ERR;
		}
	}

	// ---- bytes

	private byte[] take(int n)
	{
		byte[] out = new byte[n];
		for (int i = 0; i < n; i++)
			out[i] = pending.remove(0);
		return out;
	}

	private static byte[] slice(byte[] b, int from, int to)
	{
		byte[] out = new byte[to - from];
		System.arraycopy(b, from, out, 0, out.length);
		return out;
	}

	/** 0x10000 minus the byte sum. */
	private static int checksum(byte[] b, int from, int to)
	{
		int sum = 0;
		for (int i = from; i < to; i++)
			sum += b[i] & 0xFF;
		return (0x10000 - sum) & 0xFFFF;
	}

	private static int word(byte[] b, int at)
	{
		return at + 1 < b.length ? ((b[at] & 0xFF) << 8) | (b[at + 1] & 0xFF) : -1;
	}

	private static void writeWord(ByteArrayOutputStream out, int value)
	{
		out.write(value >> 8);
		out.write(value);
	}

	private static TimerTask task(Runnable r)
	{
		return new TimerTask()
		{
			@Override
			public void run()
			{
				r.run();
			}
		};
	}
}
