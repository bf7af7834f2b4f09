/*
 * Implements the JavaPOS cash drawer service on top of DeviceService, whose internalIO sends
 * command strings to the printer that drives the drawer. The private Opened, Claimed and
 * DeviceEnabled flags gate the calls in a fixed order: open, then claim, then
 * setDeviceEnabled(true), and only then can openDrawer and the drawer status getters run. open
 * takes the printer out of buffered mode before marking the device open. close shuts the port
 * through the base class and resets the open, claim and enable flags and the descriptions. The
 * optional features report no capability, do nothing, or throw JPOS_E_ILLEGAL.
 */
package com.custom.jpos.services;

import static com.custom.jpos.services.ProtCustomCommand.*;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.CashDrawerService112;
import jpos.services.EventCallbacks;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class CashDrawerService  extends DeviceService implements CashDrawerService112, JposConst { 

	// Constructor del servicio del cajón
	public CashDrawerService(){
        // Init Log
        PropertyConfigurator.configure("CustomJPosFLog.properties");    
        // driverLog is static, so each new instance reconfigures log4j from the properties file
        // and reassigns the shared logger.
        driverLog = Logger.getLogger(CashDrawerService.class);
	}

    
	public void open(java.lang.String logicalName, EventCallbacks cb)
	throws  JposException
	{
		driverLog.debug("open");

		super.deviceLogicalName = logicalName;

		// The mode command runs before Opened is set, so if it fails the exception leaves the
		// service closed and a later claim fails with JPOS_E_CLOSED.
		if (!setModoBuffer(false))
			throw new JposException(JPOS_E_FAILURE);

		// Set device open to true
		Opened = true;

		// Set device state to idle
		State = JPOS_S_IDLE;

		// Opening always starts unclaimed and disabled, even if the previous session ended without
		// release.
		Claimed = false;
		DeviceEnabled = false;

		DeviceServiceDescription = "Custom JavaPos CashDrawerService version 2.02";
		DeviceServiceVersion = 1011000;
		PhysicalDeviceDescription = "Custom CashDrawer";
		PhysicalDeviceName = "Custom CashDrawer";
	}

	public void close()
	throws  JposException
	{
		driverLog.debug("close() begin");

		// The port is closed before the flags are cleared, so a failure there propagates and
		// leaves the service still marked open.
		super.ClosePrinterPort();

		// Set device open to false
		Claimed = false;
		Opened = false;
		State = JPOS_S_CLOSED;
		DeviceEnabled = false;
		DeviceServiceDescription = "";
		DeviceServiceVersion = 1011000;
		PhysicalDeviceDescription = "";
		PhysicalDeviceName = "";

		driverLog.debug("close() end");
	}

	public void claim(int timeout)
	throws  JposException
	{
		// A second claim is rejected before the open check, so it reports JPOS_E_ILLEGAL rather
		// than JPOS_E_CLOSED; the timeout argument is not used.
		if(Claimed){
			driverLog.error("claim return JposConst.JPOS_E_ILLEGAL");
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Control already claimed.");
		}else	{
			checkOpened();

			Claimed = true;
			driverLog.debug("LineDisplay: device claimed !");
		}
	}
    public void setDeviceEnabled(boolean deviceEnabled)
    throws JposException
    {
    	// Enabling twice throws, but disabling is accepted repeatedly and skips the open and claim
    	// checks. Because enabling requires a claim and release disables first, DeviceEnabled true
    	// implies Claimed true.
    	if(DeviceEnabled && deviceEnabled)
    	{
    		driverLog.warn("Control already enabled.");
        	throw new JposException(JposConst.JPOS_E_ILLEGAL, "Control already enabled.");
    	}
        if(deviceEnabled)
        	checkOpenClaim();
        
        	// Do nothing, but the Enabled Property of Device was set to true
            DeviceEnabled = deviceEnabled;
    }

    public int getState() throws JposException { return State; }

    public boolean getClaimed() throws JposException { return Claimed; }

    public boolean getDeviceEnabled() throws JposException { return DeviceEnabled; }

    public boolean getFreezeEvents() throws JposException { return FreezeEvents; }

    /**
     * Freezing events is never allowed, so getFreezeEvents keeps returning the initial false.
     */
    public void setFreezeEvents(boolean freezeEvents) throws JposException
    {
    	throw new JposException(JposConst.JPOS_E_ILLEGAL);
    }
  
    public void release()
    throws  JposException
    {
		checkOpened();

		if(!Claimed){
			driverLog.error("release return JposConst.JPOS_E_ILLEGAL");
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Device not claimed");
		}else	{
			// Disabling before clearing Claimed keeps the rule that an enabled device is always
			// claimed; this call cannot throw because disabling skips the checks.
			if(DeviceEnabled)
				setDeviceEnabled(false);
			Claimed = false;
		}
    }

    public void checkHealth(int level)
    throws  JposException
    { 
    	}

    public void directIO(int command, int [] data, Object object)
    throws  JposException 
    { 
    	// Every directIO command is refused.
    	throw new JposException(JposConst.JPOS_E_ILLEGAL);
    	}


	public void compareFirmwareVersion(String fileName, int[] result) 
	throws  JposException 
	{ 
		}

	public void resetStatistics(String statisticsBuffer)
	throws  JposException 
	{ 
		}

	public void retrieveStatistics(String [] statisticsBuffer) 
	throws  JposException 
	{ 
		}

	public void updateFirmware(String firmwareFileName)
	throws  JposException 
	{ 
		}

	public void updateStatistics(String statisticsBuffer)
	throws  JposException 
	{ 
		}


	public void waitForDrawerClose(int beepFrequency,
                                   int beepDuration,
                                   int beepNumberTimes,
                                   int beepDelay)
	throws  JposException
	{ 
		// The state checks run first, so a closed or disabled device reports JPOS_E_CLOSED or
		// JPOS_E_DISABLED instead of JPOS_E_ILLEGAL.
		checkOpenEnable();
    	throw new JposException(JposConst.JPOS_E_ILLEGAL);
		}

	public void openDrawer() 
	throws  JposException
	{ 
		String	cmdBuffer = "70081";
 
		// Enviar comando a la impresora para que abra el cajón
		// ************************************************
		checkOpenEnable();
		try {
			// The -1 argument is passed on to internalIO unchanged; setModoBuffer passes the same
			// value.
			super.internalIO(cmdBuffer, TIMEOUT_WRITECMD_STANDARD, TIMEOUT_CMD_STANDARD, -1);
		}  catch (JposException je) {
			// La excepcion se registra y se propaga al caller
			driverLog.warn("openDrawer " +je.getMessage());
			// The exception is rethrown unchanged, so the caller sees the error code from
			// internalIO.
			throw je;
		}

		 
	}

	public int getPowerNotify()
	throws  JposException
	{ 
		return 0; 
	}

	public void setPowerNotify(int powerNotify)
	throws  JposException
	{ 
    	throw new JposException(JposConst.JPOS_E_ILLEGAL);
		}



	public boolean getCapCompareFirmwareVersion()
	throws  JposException
	{ 
		return false; 
	}

	public boolean getCapUpdateFirmware()
	throws  JposException
	{ 
		return false; 
	}

	public boolean getCapStatisticsReporting()
	throws  JposException
	{ 
		return false; 
	}

	public boolean getCapUpdateStatistics()
	throws  JposException
	{ 
		return false; 
	}

	public int getCapPowerReporting()
	throws  JposException
	{ 
		return JPOS_PR_NONE; 
	}

	public int getPowerState()
	throws  JposException
	{ 
		return 0; 
	}

	public String getCheckHealthText()
	throws  JposException
	{ 
		return null; 
	}

	public boolean getCapServiceAllowManagement()
	throws  JposException
	{ 
		return false; 
	}

	/////////////////////////////////////////////////////
	// General Information that APP can read
	/////////////////////////////////////////////////////
	public int getDeviceServiceVersion() 
	throws  JposException 
	{ 
		return DeviceServiceVersion;
	}

	public String getDeviceServiceDescription()
	throws  JposException 
	{ 
		return DeviceServiceDescription;
	}

	public String getPhysicalDeviceDescription() 
	throws  JposException 
	{ 
		return PhysicalDeviceDescription;
	}

	public String getPhysicalDeviceName() 
	throws  JposException 
	{ 
		return PhysicalDeviceName;
	}

	public boolean getCapStatus()		throws  JposException 
	{
		// Unlike the other capability getters, these three require an opened and enabled device.
		checkOpenEnable();
		
		return false;
	}

	public boolean getCapStatusMultiDrawerDetect()		throws  JposException 
	{ 
		checkOpenEnable();
		
		return CapStatusMultiDrawerDetect;
	}

	public boolean getDrawerOpened()		throws  JposException 
	{
		checkOpenEnable();
		
		// Returns the cashDrawerOpened field as it stands; no drawer status is read from the
		// hardware here.
		return cashDrawerOpened;
	}

	protected void checkOpened()
	throws  JposException
	{
		if(!Opened) {
			driverLog.error("checkOpened --> Device not opened");
		    throw new JposException(JPOS_E_CLOSED,"Device not opened");
		}
	}

	protected void checkOpenClaim()
	throws  JposException
	{
		checkOpened();
		if(!Claimed) {
             driverLog.error("checkOpenClaim --> Device not claimed");
             throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
		}
	}

	protected void checkOpenEnable()
	throws  JposException
	{
		checkOpened();
		if(!DeviceEnabled) {
		    // Only the enable flag is tested; a claim is implied because enabling already required
		    // one.
		    throw new JposException(JPOS_E_DISABLED, "Device not enabled");
		}
	}
	
	/**
	 * Unlike openDrawer, a failed command is logged and turned into a false result rather than an
	 * exception, and open relies on that boolean.
	 */
	public boolean setModoBuffer(boolean buffered) 
	throws  JposException 
	{ 
		String	cmdBuffer = "";
 
		if (buffered)
			cmdBuffer = "30161";
		else
			cmdBuffer = "30160";
 
		// Enviar comando a la impresora para fijar el modo buffer
		// ************************************************
		try {
			super.internalIO(cmdBuffer, TIMEOUT_WRITECMD_STANDARD, TIMEOUT_CMD_STANDARD, -1);
			return true;			
		} catch (JposException je) {
			driverLog.warn("setModoBuffer " +je.getMessage());
			return false;
		}
	}

	/**
	 * Stays at the Java default false unless some other code assigns it.
	 */
	private boolean cashDrawerOpened;

	protected boolean CapStatus = false;					// TODO: Mejorar capacidades.
	protected boolean DrawerOpened = false;					// TODO: Mejorar capacidades.
	protected boolean CapStatusMultiDrawerDetect = false;	// TODO: Mejorar capacidades.
	private boolean Opened = false; 	
	private boolean Claimed = false;
	private boolean DeviceEnabled = false;
	private boolean FreezeEvents = false;

	protected String DeviceServiceDescription = "";	
	protected int DeviceServiceVersion = 1011000;
	protected String PhysicalDeviceDescription = "";
	protected String PhysicalDeviceName = "";		

	// Variables para Props
	private int State = JPOS_S_CLOSED; 
	// Log related Objects
	protected static Logger driverLog;
	
}
