package comm.channel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

/**
 * Class implements multiplex communication protocol via a STREAM interface. <br>
 * <br>
 * The filter between the communication channel and user logic. At first, make
 * instance of the class and call synchronize() method. If successful, call
 * getInputStream() & getOutputStream() methods or open virtual channels.
 */
public final class PacketLink {
	private InputStream in;
	private OutputStream out;

	private byte[] buffer;
	private int readPos;
	private int availableBytes;

	private IOException readError;

	private InputStream wrappedInput;
	private OutputStream wrappedOutput;

	/**
	 * A virtual channel multiplexed over the link.
	 *
	 */
	public final class VirtualChannel {

		private PacketLink owner;

		private boolean dtrOn;
		private boolean flowOn;
		private boolean lineActive;

		private byte[] packet;
		private int packetLength;

		private int lastFlags;

		private int channelId;

		// the listener to listen to incoming commands
		private ChannelListener listener;

		private VirtualChannel(PacketLink owner, int channelId) {
			this.owner = owner;
			this.channelId = channelId;

			packet = new byte[2048];
			packetLength = 0;

			lastFlags = 0;
			listener = null;
			lineActive = false;
		}

		/**
		 * 0x04 only calls onRts(true) while the line is active, and 0x20 only calls onRts(false)
		 * while it is not. Repeated flags cause no repeated calls.
		 */
		private void applyFlags(int flags) {
			if ((flags & 0x01) > 0)
				notifyFailure();

			if ((flags & 0x02) > 0)
				notifyTimeout();

			if ((flags & 0x04) > 0 && lineActive) {
				notifyRts(true);
				lineActive = false;
			}

			if ((flags & 0x10) > 0)
				notifyIdle();

			if ((flags & 0x20) > 0 && !lineActive) {
				notifyRts(false);
				lineActive = true;
			}
		}

		/**
		 * Every listener call runs on a new thread, so a listener cannot block the frame loop. The
		 * order of calls is not guaranteed.
		 */
		private void notifyFlow(boolean enable) {
			final ChannelListener current = listener;
			if (current != null)
				new Thread(new Runnable() {
					@Override
					public void run() {
						current.onFlow(enable);
					}
				}).start();
		}

		private void notifyDtr(boolean enable) {
			final ChannelListener current = listener;
			if (current != null)
				new Thread(new Runnable() {
					@Override
					public void run() {
						current.onDtr(enable);
					}
				}).start();
		}

		private void notifyRts(boolean enable) {
			final ChannelListener current = listener;
			if (current != null)
				new Thread(new Runnable() {
					@Override
					public void run() {
						current.onRts(enable);
					}
				}).start();
		}

		private void notifyFailure() {
			final ChannelListener current = listener;
			if (current != null)
				new Thread(new Runnable() {
					@Override
					public void run() {
						current.onFailure();
					}
				}).start();
		}

		private void notifyTimeout() {
			final ChannelListener current = listener;
			if (current != null)
				new Thread(new Runnable() {
					@Override
					public void run() {
						current.onTimeout();
					}
				}).start();
		}

		private void notifyIdle() {
			final ChannelListener current = listener;
			if (current != null)
				new Thread(new Runnable() {
					@Override
					public void run() {
						current.onIdle();
					}
				}).start();
		}

		/**
		 * Each byte has its own 3000 ms timeout, so a payload of n bytes may wait up to n times 3
		 * s.
		 */
		private void readPayload(byte[] packet, int offset, int length) throws IOException {
			for (int i = 0; i < length; i++)
				packet[offset + i] = (byte) readByte(3000);
		}

		/**
		 * Sends a 0x03 request and copies the payload of the reply into buffer. The owner lock
		 * keeps the request and its reply together when several channels share the link.
		 */
		private int readFrame(byte[] buffer, int offset, int length) throws IOException {
			synchronized (owner) {
				clearBuffer();

				sendFrame(0x03, null, 0, 0);
				processFrame();

				// packetLength includes the 4-byte header. A 10-byte payload gives packetLength 14
				// and returns 10.
				int payloadSize = packetLength - 4;
				if (length < payloadSize)
					throw new IOException("Insufficient buffer size");

				for (int i = 0; i < payloadSize; i++)
					buffer[offset + i] = packet[4 + i];

				return payloadSize;
			}
		}

		/**
		 * Reads only the 4-byte header. If bit 0x80 of the first byte is clear, bytes 2-3 hold
		 * flags, not a length, and they are applied at once.
		 */
		private void receiveFrame() throws IOException {
			readPayload(packet, 0, 4);
			packetLength = 4;

			if ((packet[0] & 0x80) != 0)
				return;

			// a header without the reply bit carries flags in bytes 2 and 3
			int flags = (packet[2] & 0xff) << 8;
			flags |= packet[3] & 0xff;
			applyFlags(flags);
		}

		/**
		 * Reads headers until one has the reply bit set and carries this channel's id. Any other
		 * header is skipped without reading a payload.
		 */
		private void processFrame() throws IOException {
			while (true) {
				receiveFrame();

				int channelId = packet[0] & 0xff;
				// Replies have 0x80 set on the channel id. XOR removes it. A header without the
				// bit gives id+128 and is skipped, since channel ids are written to one byte.
				channelId ^= 0x80;
				if (channelId != this.channelId)
					continue;

				int flags = packet[1] & 0xff;
				int payloadSize = ((packet[2] & 0xff) << 8) + (packet[3] & 0xff);
				if (payloadSize > 0) {
					// The payload must fit in packet after the 4-byte header, so it may hold at
					// most 2044 bytes.
					if (payloadSize > 2048 - 4)
						throw new IOException("Packet size is too big");

					readPayload(packet, 4, payloadSize);
				}
				packetLength = payloadSize + 4;

				if (channelId != this.channelId)
					throw new IOException("Wrong packet channel");
				else if (channelId == 1) {
					if ((flags & 0x01) > 0)
						throw new IOException("Command failed");
					if ((flags & 0x04) > 0)
						throw new IOException("Invalid command");
					if ((flags & 0x08) > 0) {
						if (!flowOn) {
							notifyFlow(true);
							flowOn = true;
						}
					} else if (flowOn) {
						notifyFlow(false);
						flowOn = false;
					}
					if ((flags & 0x10) > 0) {
						if (!dtrOn) {
							notifyDtr(true);
							dtrOn = true;
						}
					} else if (dtrOn) {
						notifyDtr(false);
						dtrOn = false;
					}
					if ((flags & 0x20) > 0) {
						if (!lineActive) {
							notifyRts(false);
							lineActive = true;
						}
					} else if (lineActive) {
						notifyRts(true);
						lineActive = false;
					}
				}
				lastFlags = flags;
				break;
			}
		}

		/**
		 * Frame layout: channel id, command, payload length high byte, payload length low byte,
		 * then the payload. A 300-byte payload gives a header of id, cmd, 0x01, 0x2C.
		 */
		private void sendFrame(int cmd, byte[] payload, int offset, int length) throws IOException {
			packetLength = 0;
			packet[packetLength++] = (byte) channelId;
			packet[packetLength++] = (byte) cmd;
			packet[packetLength++] = (byte) ((payload == null) ? 0 : length >> 8); // the hi part of length
			packet[packetLength++] = (byte) ((payload == null) ? 0 : length & 0xff); // the lo part of length
			if (payload != null && length > 0) {
				System.arraycopy(payload, offset, packet, packetLength, length);
				packetLength += length;
			}

			writeRange(packet, 0, packetLength);
		}

		/**
		 * Sends the data in chunks of at most 2044 bytes. Each chunk needs a reply. If the reply
		 * has flag 0x02, the same chunk is sent again after 50 ms. A length of 0 sends nothing.
		 */
		private void writeData(byte[] payload, int offset, int length) throws IOException {
			synchronized (owner) {
				clearBuffer();
				while (length > 0) {
					int payloadSize = length > 2048 - 4 ? 2048 - 4 : length;

					sendFrame(0x02, payload, offset, payloadSize);
					processFrame();
					if ((lastFlags & 0x02) > 0)
						try {
							// wait a little time
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					else {
						offset += payloadSize;
						length -= payloadSize;
					}
				}
			}
		}

		/**
		 * Make a wrapper for the channel.
		 * 
		 * @return Input stream instance to join with flow
		 */
		public InputStream getInputStream() {
			return new InputStream() {
				private byte[] buffer = new byte[2048 - 4];
				private int readPos = 0;
				private int availableBytes = 0;
				private IOException error;

				@Override
				public int available() throws IOException {
					if (error != null)
						throw error;
					
					// A new frame is requested only after the current one is used up, so
					// available() blocks on the link and may return 0 for an empty reply.
					if (availableBytes == 0) {
						readPos = 0;
						try {
							availableBytes = readFrame(buffer, 0, buffer.length);
						} catch (IOException e) {
							// The first error is kept, and every later call throws it again.
							throw error = e;
						}
					}
					
					return availableBytes;
				}

				@Override
				public void close() {
					if (error == null)
						error = new IOException("The stream is closed");
				}

				@Override
				public int read() throws IOException {
					// An empty reply makes this poll again every 50 ms until data comes.
					while (available() == 0) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}
					}

					byte result = buffer[readPos];
					readPos++;
					availableBytes--;

					return result & 0xff;
				}
			};
		}

		/**
		 * Make a wrapper for the channel.
		 * 
		 * @return Output stream instance to join with flow
		 */
		public OutputStream getOutputStream() {
			return new OutputStream() {
				private IOException error;
				@Override
				public void close() {
					if (error == null)
						error = new IOException("The stream is closed");
				}

				@Override
				public void write(int b) throws IOException {
					write(new byte[] { (byte) b });

				}

				@Override
				public void write(byte[] b) throws IOException {
					write(b, 0, b.length);
				}

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					// After close() or a failed write, every later write throws the stored error.
					if (error != null)
						throw error;

					try {
						writeData(b, off, len);
					} catch (IOException e) {
						throw error = e;
					}
				}
			};
		}
		
		/**
		 * Sets the listener to call on the channel events.
		 * 
		 * @param listener
		 *            - the listener, or {@code null} to call none;
		 */
		public void setListener(ChannelListener listener) {
			this.listener = listener;
		}

		/**
		 * If input data is pending, reads one frame header and applies its
		 * flags.
		 */
		public void flush() {
			synchronized (owner) {
				try {
					if (hasData())
						receiveFrame();
				} catch (IOException e) {
					throw sneakyThrow(e);
				}
			}
		}
	}

	/**
	 * Listener to listen to incoming commands.
	 *
	 */
	public interface ChannelListener {

		/**
		 * Called when a header reports the 0x10 flag.
		 */
		void onIdle();

		/**
		 * Called when the 0x04 / 0x20 flags change the line state.
		 * 
		 * @param enable
		 *            - the new state passed by the channel;
		 */
		void onRts(boolean enable);

		/**
		 * Called when the 0x10 status of channel 1 changes.
		 * 
		 * @param enable
		 *            - {@code true} if the status is set, {@code false}
		 *            otherwise;
		 */
		void onDtr(boolean enable);

		/**
		 * Called when a header reports the 0x02 flag.
		 */
		void onTimeout();

		/**
		 * Called when a header reports the 0x01 flag.
		 */
		void onFailure();

		/**
		 * Called when the 0x08 status of channel 1 changes.
		 * 
		 * @param enable
		 *            - {@code true} if the status is set, {@code false}
		 *            otherwise;
		 */
		void onFlow(boolean enable);
	}

	/**
	 * Create a virtual channel instance to communicate with the device.
	 *
	 * @param channelId
	 *            - determines the virtual channel ID to create;<br>
	 * @return a channel instance created.
	 */
	public VirtualChannel openChannel(int channelId) {
		return new VirtualChannel(this, channelId);
	}

	/**
	 * Make a wrapper for the channel.
	 * 
	 * @return Input stream instance to join with flow
	 */
	public InputStream getInputStream() {
		// Reads the raw link past all channel framing, polling every 10 ms. The same wrapper is
		// returned on every call.
		if (wrappedInput == null)
			wrappedInput = new InputStream() {
				@Override
				public int read() throws IOException {
					while (!hasData()) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}
					}

					return readByte(0);
				}
			};

		return wrappedInput;
	}

	/**
	 * Make a wrapper for the channel.
	 * 
	 * @return Output stream instance to join with flow
	 */
	public OutputStream getOutputStream() {
		// The raw output is returned directly, so writes here bypass channel framing and the owner
		// lock.
		if (wrappedOutput == null)
			wrappedOutput = out;

		return wrappedOutput;
	}

	/**
	 * Make the synchronization: sends four zero bytes and waits for a four-byte
	 * reply.
	 * 
	 * @return true if the synchronization has been finished successfully, false
	 *         otherwise
	 */
	public synchronized boolean synchronize() {
		// The four zero bytes are sent, and the reply bytes are read into the same array. Their
		// values are never checked, so any four bytes within the timeouts count as success.
		byte[] sigSeq = new byte[4];

		try {
			clearBuffer();
			writeAll(sigSeq);
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
		try {
			// The first reply byte may take up to 500 ms. Each following byte gets 50 ms.
			sigSeq[0] = (byte) readByte(500);
			sigSeq[1] = (byte) readByte(50);
			sigSeq[2] = (byte) readByte(50);
			sigSeq[3] = (byte) readByte(50);
		} catch (IOException e) {
			return false;
		}
		
		return true;
	}

	/**
	 * Releases internal streams. After the call all reads fail and the
	 * remaining data is lost.
	 */
	public synchronized void release() {
		// Set before the streams are closed, so readers see this error and not the one the reader
		// thread gets from the closed input.
		readError = new IOException("The object is released");
		
		try {
			in.close();
		} catch (IOException e) {
		}

		try {
			out.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Creates the instance.
	 *
	 * @param in
	 *            - the input stream to read data from;<br>
	 * @param out
	 *            - the output stream to write data into;<br>
	 */
	public PacketLink(InputStream in, OutputStream out) {
		Objects.requireNonNull(in, "The in is null");
		Objects.requireNonNull(out, "The out is null");

		this.in = in;
		this.out = out;

		buffer = new byte[2048];

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						int value = PacketLink.this.in.read();
						// End of input stream has been reached
						if (value == -1)
							throw new IOException("The end of the stream is reached");
						
						synchronized (buffer) {
							if (availableBytes == 0)
								readPos = 0;

							// The buffer end is reached - move data to the start
							if (readPos + availableBytes == buffer.length) {
								// The buffer is full - drop the oldest byte
								if (readPos == 0) {
									readPos++;
									availableBytes--;
								}

								// Shifts the buffer data
								System.arraycopy(buffer, readPos, buffer, 0, availableBytes);
								readPos = 0;
							}

							buffer[readPos + availableBytes] = (byte) value;
							availableBytes++;
						}
					}
				} catch (IOException e) {
					// release() sets its error first, and that one is kept
					if (readError == null)
						readError = e;
				}
			}
		}).start();
	}

	/**
	 * Discards all buffered input so the next reply read cannot be stale data. If the reader
	 * thread has stored an error, it is thrown here.
	 */
	private void clearBuffer() throws IOException {
		while (hasData()) {
			synchronized (buffer) {
				// The current buffer data will be never read
				readPos = 0;
				availableBytes = 0;
			}
		}
	}

	private boolean hasData() throws IOException {
		if (readError != null)
			throw readError;
		return availableBytes > 0;
	}

	private int readByte(int timeout) throws IOException {
		long readLimit = System.currentTimeMillis() + timeout;

		// Waits without the buffer lock so the reader thread can keep appending. A timeout of 0
		// makes one check of the buffer with no waiting.
		while (availableBytes == 0 && readLimit > System.currentTimeMillis()) {
			// Rethrow the error stored by the reader thread
			if (readError != null)
				throw readError;

			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// availableBytes is checked again under the lock because it may change after the wait loop
		// ends.
		synchronized (buffer) {
			if (availableBytes == 0)
				throw new IOException("Receive Data Timeout");

			int res = buffer[readPos];
			readPos++;
			availableBytes--;

			return res & 0xff;
		}
	}

	private void writeAll(byte[] data) throws IOException {
		writeRange(data, 0, data.length);
	}

	private void writeRange(byte[] data, int offset, int length) throws IOException {
		out.write(data, offset, length);
		out.flush();
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
