package comm.channel;

import java.io.IOException;

/**
 * Prints a short receipt on channel 1 of a PacketLink to the device stand-in, as a caller does.
 */
public class PrintExample {

	/**
	 * Runs the example.
	 *
	 * @param args
	 *            - not used;
	 * @throws IOException
	 *             if the link fails
	 */
	public static void main(String[] args) throws IOException {
		DeviceStub device = new DeviceStub();
		PacketLink link = new PacketLink(device.getInputStream(), device.getOutputStream());
		// The four zero bytes reach the stub as a frame for channel 0 with no payload. Its reply
		// 0x80 0 0 0 is what lets this print true.
		System.out.println("synchronize: " + link.synchronize());

		PacketLink.VirtualChannel channel = link.openChannel(1);
		channel.setListener(new PacketLink.ChannelListener() {
			@Override
			public void onIdle() {
				System.out.println("event: onIdle");
			}

			@Override
			public void onRts(boolean enable) {
				System.out.println("event: onRts " + enable);
			}

			@Override
			public void onDtr(boolean enable) {
				System.out.println("event: onDtr " + enable);
			}

			@Override
			public void onTimeout() {
				System.out.println("event: onTimeout");
			}

			@Override
			public void onFailure() {
				System.out.println("event: onFailure");
			}

			@Override
			public void onFlow(boolean enable) {
				System.out.println("event: onFlow " + enable);
			}
		});

		EscPrinter printer = new EscPrinter(channel.getInputStream(), channel.getOutputStream());
		printer.resetPrinter();
		printer.printText("{center}{b}Receipt{/b}{br}{left}Tea{right}2.50{br}{u}Total{/u} 2.50{br}");

		// a gradient from black on the left to white on the right
		int w = 64, h = 24;
		int[] argb = new int[w * h];
		for (int i = 0; i < argb.length; i++) {
			// Integer division spreads columns 0..63 over 0..255. Column 32 gives 8160 / 63 = 129.
			int gray = (i % w) * 255 / (w - 1);
			argb[i] = 0xff000000 | gray << 16 | gray << 8 | gray;
		}
		// Align 1 centres the image, and a height of 24 rows fits in one band.
		printer.printImage(argb, w, h, 1, true);
		printer.feedLines(3);
		printer.clearBuffer();

		// The stub stores a payload before replying, and clearBuffer sends the held output, so
		// everything printed is here.
		byte[] received = device.received(1);
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < Math.min(16, received.length); i++)
			hex.append(String.format(" %02x", received[i] & 0xff));
		System.out.println("channel 1 received " + received.length + " bytes:" + hex);

		printer.release();
		link.release();
	}
}
