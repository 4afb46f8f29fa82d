package com.midanor.tracerplus.barcode.readerparams;

/**
 * Barcode reader parameters, kept by PTS_Device in its list and looked up by the reader type.
 */
public class PTS_ReaderParams
{
	public enum ePTS_BarcodeScannerType
	{
		Unknown,
		ZebraBTScanner,
		TSL
	}

	public ePTS_BarcodeScannerType BarcodeReaderType = ePTS_BarcodeScannerType.Unknown;
}
