package com.midanor.tracerplus.barcode;

/**
 * A barcode symbology setting, kept by PTS_Device in its list and looked up by its type.
 */
public class PTS_Symbology
{
	public enum ePTS_Symbology
	{
		Unknown,
		Code39,
		Code128,
		EAN8,
		EAN13,
		UPCA,
		UPCE,
		QRCode,
		DataMatrix,
		PDF417
	}

	public ePTS_Symbology Symbology = ePTS_Symbology.Unknown;
}
