/*
 * Offers Java Sound one MIDI device that opens, closes and accepts every message without doing
 * anything with it. The provider returns the single shared INFO and DEVICE for every lookup,
 * whatever Info is asked for, and the device is its own receiver.
 */
import java.util.Collections;
import java.util.List;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Transmitter;
import javax.sound.midi.spi.MidiDeviceProvider;

/**
 * Test stand-in for a sound card: a MIDI receiver that accepts every message, so that the
 * emulator's MMAPI player can open the menu music on a machine without audio.
 */
public class SilentMidi extends MidiDeviceProvider {
	/**
	 * MidiDevice.Info's constructor is protected, hence the empty anonymous subclass.
	 */
	static final MidiDevice.Info INFO = new MidiDevice.Info("SilentMidi", "test", "silent receiver", "1") {
	};
	static final Device DEVICE = new Device();

	public MidiDevice.Info[] getDeviceInfo() {
		return new MidiDevice.Info[] { INFO };
	}

	public MidiDevice getDevice(MidiDevice.Info info) {
		return DEVICE;
	}

	static final class Device implements MidiDevice, Receiver {
		private boolean open;

		public MidiDevice.Info getDeviceInfo() {
			return INFO;
		}

		public void open() {
			open = true;
		}

		public void close() {
			open = false;
		}

		public boolean isOpen() {
			return open;
		}

		public long getMicrosecondPosition() {
			return -1;
		}

		/**
		 * -1 tells Java Sound the device takes any number of receivers; 0 transmitters matches
		 * getTransmitter always throwing.
		 */
		public int getMaxReceivers() {
			return -1;
		}

		public int getMaxTransmitters() {
			return 0;
		}

		public Receiver getReceiver() {
			return this;
		}

		public List<Receiver> getReceivers() {
			return Collections.<Receiver>singletonList(this);
		}

		public Transmitter getTransmitter() throws MidiUnavailableException {
			throw new MidiUnavailableException();
		}

		public List<Transmitter> getTransmitters() {
			return Collections.emptyList();
		}

		public void send(MidiMessage message, long timeStamp) {
		}
	}
}
