package com.teldafen.teldafen_sp8100.signal;

/**
 * This is implemented by views in the signal area that take FVAL and FEXTENDED data.
 */
public interface SignalViewInterface
{
	/** how this signal receives FEXTENDED data from the Packet Layer */
	public void setFEXTENDED (byte[] data);
	
	/** how this signal receives FVAL data from the Packet Layer */
	public void setFVAL (int value);
	
	/** use this to notify the view of its index */
	public void setViewIndex (int index);
	
	/** removes any saved references to views contained in this object */
	public void remove ();
}
