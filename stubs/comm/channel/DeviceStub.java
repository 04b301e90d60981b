package comm.channel;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A stand-in for the device at the far end of a PacketLink, used by the example; it is not a part
 * of the library. It answers every frame with a reply header of the same channel id with bit 0x80
 * set and flags 0, keeps the payload of each 0x02 frame for its channel, and answers a 0x03
 * request with the bytes of that channel that no request has returned yet (a loopback).
 */
public class DeviceStub {
	private final PipedInputStream callerIn = new PipedInputStream(4096);
	private final PipedOutputStream callerOut = new PipedOutputStream();

	private final Map<Integer, ByteArrayOutputStream> kept = new HashMap<Integer, ByteArrayOutputStream>();
	private final Map<Integer, Integer> returned = new HashMap<Integer, Integer>();

	/**
	 * Creates the device and starts the daemon thread that serves it.
	 *
	 * @throws IOException
	 *             if the streams cannot be connected
	 */
	public DeviceStub() throws IOException {
		final PipedOutputStream toCaller = new PipedOutputStream(callerIn);
		final PipedInputStream fromCaller = new PipedInputStream(callerOut, 4096);
		Thread device = new Thread(new Runnable() {
			@Override
			public void run() {
				serve(new DataInputStream(fromCaller), toCaller);
			}
		});
		device.setDaemon(true);
		device.start();
	}

	private void serve(DataInputStream in, OutputStream out) {
		byte[] header = new byte[4];
		try {
			while (true) {
				in.readFully(header);
				int channelId = header[0] & 0xff;
				byte[] payload = new byte[((header[2] & 0xff) << 8) | (header[3] & 0xff)];
				in.readFully(payload);

				byte[] answer = new byte[0];
				synchronized (this) {
					if (!kept.containsKey(channelId)) {
						kept.put(channelId, new ByteArrayOutputStream());
						returned.put(channelId, 0);
					}
					if (header[1] == 0x02) {
						kept.get(channelId).write(payload);
					} else if (header[1] == 0x03) {
						byte[] data = kept.get(channelId).toByteArray();
						int from = returned.get(channelId);
						int to = Math.min(data.length, from + 2044);
						answer = Arrays.copyOfRange(data, from, to);
						returned.put(channelId, to);
					}
				}
				out.write(new byte[] { (byte) (channelId | 0x80), 0, (byte) (answer.length >> 8),
						(byte) answer.length });
				out.write(answer);
				out.flush();
			}
		} catch (IOException e) {
			// the caller has closed its end: close ours too
		}
		try {
			out.close();
		} catch (IOException e) {
		}
	}

	/**
	 * @return the stream that the caller reads the device's replies from
	 */
	public InputStream getInputStream() {
		return callerIn;
	}

	/**
	 * @return the stream that the caller writes frames to the device into
	 */
	public OutputStream getOutputStream() {
		return callerOut;
	}

	/**
	 * @param channelId
	 *            - the channel whose data is asked for;
	 * @return all the payload bytes of the 0x02 frames received on the channel
	 */
	public synchronized byte[] received(int channelId) {
		ByteArrayOutputStream data = kept.get(channelId);
		return data == null ? new byte[0] : data.toByteArray();
	}
}
