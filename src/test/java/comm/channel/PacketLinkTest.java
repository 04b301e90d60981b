/*
 * Drives a PacketLink through piped streams, with the test thread acting as the device: it reads
 * each frame the link writes and injects hand-built reply bytes. Frames here start with a
 * four-byte header: channel id, command (2 to write, 3 to read) and a big-endian payload length.
 * Replies set 0x80 on the channel id and carry flag bits in the second byte. Blocking link calls
 * run on one caller thread and are awaited through Futures with a five-second limit, so a missing
 * reply fails the test instead of hanging it.
 */
package comm.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The test thread plays the device: it reads the frames that the link sends and writes the
 * device's raw replies. Calls that wait for a reply run on the caller thread.
 */
public class PacketLinkTest {
	private DataInputStream fromLink;
	private PipedOutputStream toLink;
	private PacketLink link;
	/**
	 * A single thread runs submitted calls in order, so a readByte submitted after available sees
	 * the bytes that call buffered.
	 */
	private final ExecutorService caller = Executors.newSingleThreadExecutor();
	/**
	 * Listener calls are recorded as strings so a test can wait for each one with a timeout.
	 */
	private final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();

	@Before
	public void setUp() throws IOException {
		// Each 4096-byte pipe holds a full 2044-byte chunk plus its header.
		PipedInputStream linkIn = new PipedInputStream(4096);
		toLink = new PipedOutputStream(linkIn);
		PipedInputStream deviceIn = new PipedInputStream(4096);
		fromLink = new DataInputStream(deviceIn);
		link = new PacketLink(linkIn, new PipedOutputStream(deviceIn));
	}

	@After
	public void tearDown() throws IOException {
		// Release comes first and closes the link's streams; shutdownNow then interrupts any
		// caller task still blocked.
		link.release();
		toLink.close();
		caller.shutdownNow();
	}

	private byte[] read(int length) throws IOException {
		byte[] b = new byte[length];
		fromLink.readFully(b);
		return b;
	}

	private void reply(int... values) throws IOException {
		toLink.write(bytes(values));
		toLink.flush();
	}

	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	private <T> T result(Future<T> future) throws Exception {
		return future.get(5, TimeUnit.SECONDS);
	}

	private Future<Object> write(final OutputStream out, final byte[] data) {
		return caller.submit(new Callable<Object>() {
			@Override
			public Object call() throws IOException {
				out.write(data);
				return null;
			}
		});
	}

	private Future<Integer> readByte(final InputStream in) {
		return caller.submit(new Callable<Integer>() {
			@Override
			public Integer call() throws IOException {
				return in.read();
			}
		});
	}

	private PacketLink.VirtualChannel listenedChannel() {
		PacketLink.VirtualChannel channel = link.openChannel(1);
		channel.setListener(new PacketLink.ChannelListener() {
			@Override
			public void onIdle() {
				calls.add("onIdle");
			}

			@Override
			public void onRts(boolean enable) {
				calls.add("onRts(" + enable + ")");
			}

			@Override
			public void onDtr(boolean enable) {
				calls.add("onDtr(" + enable + ")");
			}

			@Override
			public void onTimeout() {
				calls.add("onTimeout");
			}

			@Override
			public void onFailure() {
				calls.add("onFailure");
			}

			@Override
			public void onFlow(boolean enable) {
				calls.add("onFlow(" + enable + ")");
			}
		});
		return channel;
	}

	@Test
	public void synchronizeNeedsFourBytesBack() throws Exception {
		// With no reply, the first call returns false, yet it still sends four zero bytes.
		assertFalse(link.synchronize());
		assertArrayEquals(new byte[4], read(4));

		Future<Boolean> synced = caller.submit(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return link.synchronize();
			}
		});
		assertArrayEquals(new byte[4], read(4));
		// A reply header of 0x80 with zero flags and zero length answers the sync.
		reply(0x80, 0, 0, 0);
		assertTrue(result(synced));
	}

	@Test
	public void writeSendsAcknowledgedFramesOfAtMost2044Bytes() throws Exception {
		byte[] data = new byte[3000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		Future<Object> done = write(link.openChannel(3).getOutputStream(), data);

		// 2044 is 0x07fc and the remaining 956 is 0x03bc, so 3000 bytes go as two frames. The
		// second is sent only after 0x83 acknowledges the first.
		assertArrayEquals(bytes(3, 2, 0x07, 0xfc), read(4));
		assertArrayEquals(Arrays.copyOfRange(data, 0, 2044), read(2044));
		reply(0x83, 0, 0, 0);
		assertArrayEquals(bytes(3, 2, 0x03, 0xbc), read(4));
		assertArrayEquals(Arrays.copyOfRange(data, 2044, 3000), read(956));
		reply(0x83, 0, 0, 0);
		result(done);
	}

	@Test
	public void writeSendsTheChunkAgainWhenTheReplyAsks() throws Exception {
		Future<Object> done = write(link.openChannel(2).getOutputStream(), bytes(7, 8));

		assertArrayEquals(bytes(2, 2, 0, 2, 7, 8), read(6));
		// Flag 0x02 in the reply makes the link send the same two bytes again; a reply with clear
		// flags ends the write.
		reply(0x82, 0x02, 0, 0);
		assertArrayEquals(bytes(2, 2, 0, 2, 7, 8), read(6));
		reply(0x82, 0, 0, 0);
		result(done);
	}

	@Test
	public void readRequestsAFrameAndReturnsItsPayload() throws Exception {
		final InputStream in = link.openChannel(1).getInputStream();
		Future<Integer> available = caller.submit(new Callable<Integer>() {
			@Override
			public Integer call() throws IOException {
				return in.available();
			}
		});
		// available() with nothing buffered sends a read request: command 3 with length 0.
		assertArrayEquals(bytes(1, 3, 0, 0), read(4));
		// a header without the reply bit goes before the reply and is passed over
		reply(1, 0, 0, 0, 0x81, 0, 0, 2, 'o', 'k');
		// The one reply buffers both payload bytes, so the two later single-byte reads complete
		// with no further reply.
		assertEquals(2, (int) result(available));
		assertEquals('o', (int) result(readByte(in)));
		assertEquals('k', (int) result(readByte(in)));
	}

	@Test
	public void readFailsOnErrorFlagsAndOversizedReplies() throws Exception {
		// The last reply's length is 0x0800 = 2048, one more than the 2044 the writes use per
		// frame.
		int[][] replies = { { 0x81, 0x01, 0, 0 }, { 0x81, 0x04, 0, 0 }, { 0x81, 0, 0x08, 0 } };
		String[] errors = { "Command failed", "Invalid command", "Packet size is too big" };
		for (int i = 0; i < replies.length; i++) {
			Future<Integer> read = readByte(link.openChannel(1).getInputStream());
			assertArrayEquals(bytes(1, 3, 0, 0), read(4));
			reply(replies[i]);
			try {
				result(read);
				fail("no error for " + errors[i]);
			} catch (ExecutionException e) {
				assertEquals(errors[i], e.getCause().getMessage());
			}
		}
	}

	@Test
	public void channelOneRepliesReportEachStatusChangeOnce() throws Exception {
		OutputStream out = listenedChannel().getOutputStream();
		// 0x10 reports DTR on, 0x20 reports RTS off and 0x08 reports flow on, each compared with
		// the previous reply. A repeated 0x10 or 0x20 brings no call, and 0x00 undoes whichever
		// bit was set.
		int[] flags = { 0x10, 0x10, 0x00, 0x20, 0x20, 0x20, 0x00, 0x00, 0x08, 0x00 };
		String[] expected = { "onDtr(true)", null, "onDtr(false)", "onRts(false)", null, null,
				"onRts(true)", null, "onFlow(true)", "onFlow(false)" };
		for (int i = 0; i < flags.length; i++) {
			Future<Object> done = write(out, bytes(i));
			assertArrayEquals(bytes(1, 2, 0, 1, i), read(5));
			reply(0x81, flags[i], 0, 0);
			result(done);
			if (expected[i] != null)
				assertEquals("after reply " + (i + 1), expected[i], calls.poll(5, TimeUnit.SECONDS));
		}
		// No extra call may follow the last reply.
		assertNull(calls.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	public void flushAppliesAPendingHeaderWithoutTheReplyBit() throws Exception {
		PacketLink.VirtualChannel channel = listenedChannel();
		// An unasked header without the reply bit carries status bits in its fourth byte. The
		// value 0x33 yields four calls in no fixed order, hence the set.
		reply(1, 0, 0, 0x01 | 0x02 | 0x10 | 0x20);
		HashSet<String> got = new HashSet<String>();
		got.add(flushUntilCall(channel));
		for (int i = 0; i < 3; i++)
			got.add(calls.poll(5, TimeUnit.SECONDS));
		assertEquals(new HashSet<String>(Arrays.asList("onFailure", "onTimeout", "onIdle", "onRts(false)")), got);

		// With only 0x04 set, the sole call is onRts(true).
		reply(1, 0, 0, 0x04);
		assertEquals("onRts(true)", flushUntilCall(channel));
		assertNull(calls.poll(200, TimeUnit.MILLISECONDS));
	}

	/** flush() applies only what has reached the link: calls it until a listener call comes. */
	private String flushUntilCall(PacketLink.VirtualChannel channel) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		String call = null;
		while (call == null && System.currentTimeMillis() < end) {
			channel.flush();
			// The short poll lets flush run again if the header had not yet reached the link.
			call = calls.poll(10, TimeUnit.MILLISECONDS);
		}
		return call;
	}

	@Test
	public void rawStreamsPassBytesUnframed() throws Exception {
		link.getOutputStream().write(bytes(5, 6, 7));
		// The raw stream passes bytes through with no header.
		assertArrayEquals(bytes(5, 6, 7), read(3));

		reply(8, 9);
		InputStream in = link.getInputStream();
		assertEquals(8, in.read());
		assertEquals(9, in.read());
	}

	@Test
	public void releaseClosesTheStreamsAndReadsFail() throws Exception {
		link.release();
		// -1 shows that release closed the link's output pipe.
		assertEquals(-1, fromLink.read());
		try {
			link.getInputStream().read();
			fail("raw read after release");
		} catch (IOException expected) {
		}
		try {
			// openChannel still returns a channel after release, but reading from it throws.
			link.openChannel(1).getInputStream().read();
			fail("channel read after release");
		} catch (IOException expected) {
		}
	}
}
