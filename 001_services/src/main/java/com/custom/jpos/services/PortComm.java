/*
 * Abstract contract for a port connection: open, write strings, read a requested byte count, set
 * timeouts, close.
 */
package com.custom.jpos.services;

public  abstract class PortComm {
	 	  
	    public abstract int Open();
	    
	    public abstract int write(String strToWrite);
		
		/**
		 * The requested length is a long, so callers can ask for more than an int count.
		 */
		public abstract String read(long bytesToRead);

		public abstract void close();
	
		public abstract void SetCommTimeout(long writeTimeout, long readTimeout);		
}
