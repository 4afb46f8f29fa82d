// Stand-in for the Alien RFID SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.alien.rfid;

/** The simulated reader: works on the tags that SimulatedAlienReader puts in the field. */
public class RFIDReader
{
	volatile boolean open;
	volatile Mask mask = new Mask(Bank.EPC, 0, 0, "");
	volatile int power = -1;
	volatile Session session;
	private volatile Thread inventoryThread;
	private volatile boolean running;

	RFIDReader() {}

	void check() throws ReaderException
	{
		if (!open || SimulatedAlienReader.reader != this) throw new ReaderException("Reader not open");
	}

	public String getInfo(RFIDInfo info) throws ReaderException
	{
		check();
		return SimulatedAlienReader.moduleId;
	}

	public void setMask(Mask m) throws ReaderException { check(); mask = m; }
	public void setPower(int p) throws ReaderException { check(); power = p; }
	public void setSession(Session s) throws ReaderException { check(); session = s; }

	/** Single read of a tag in the field that matches the kept mask (takes a little air time). */
	public RFIDResult read() throws ReaderException
	{
		check();
		try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
		for (Tag t : SimulatedAlienReader.field())
		{
			if (mask.matches(t)) return new RFIDResult(true, t);
		}
		return new RFIDResult(false, null);
	}

	/** Reads the tag addressed by the mask; the data is the Tag. */
	public RFIDResult read(Mask m) throws ReaderException
	{
		check();
		Tag t = find(m);
		return new RFIDResult(t != null, t);
	}

	/** Reads words of a bank of the addressed tag; the data is the hex String. */
	public RFIDResult read(Bank bank, int wordOffset, int wordCount, Mask m) throws ReaderException
	{
		check();
		Tag t = find(m);
		String data = t == null ? null : t.read(bank, wordOffset, wordCount);
		return new RFIDResult(data != null, data);
	}

	/** Writes hex words into a bank of the addressed tag. */
	public RFIDResult write(Bank bank, int wordOffset, String hexData, Mask m) throws ReaderException
	{
		check();
		Tag t = find(m);
		boolean ok = t != null && hexData != null && t.write(bank, wordOffset, hexData);
		return new RFIDResult(ok, ok ? t : null);
	}

	private Tag find(Mask m)
	{
		for (Tag t : SimulatedAlienReader.field())
		{
			if (m == null || m.matches(t)) return t;
		}
		return null;
	}

	/** Reports each matching tag in the field to the callback, round after round, until stop(). */
	public synchronized void inventory(final RFIDCallback callback) throws ReaderException
	{
		check();
		if (running) throw new ReaderException("Inventory already running");
		running = true;
		inventoryThread = new Thread("alien-inventory")
		{
			@Override
			public void run()
			{
				while (running && open)
				{
					for (Tag t : SimulatedAlienReader.field())
					{
						if (running && mask.matches(t)) callback.onTagRead(t);
					}
					try { Thread.sleep(50); } catch (InterruptedException e) { break; }
				}
				running = false;
			}
		};
		inventoryThread.start();
	}

	public boolean isRunning() { return running; }

	public void stop()
	{
		running = false;
		Thread t = inventoryThread;
		if (t != null && t != Thread.currentThread())
		{
			try { t.join(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
		}
		inventoryThread = null;
	}

	public void close()
	{
		stop();
		open = false;
	}
}
