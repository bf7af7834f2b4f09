/*
 * Implements the JavaPOS line display service for a 2x20 character display, driven through the
 * printer connection inherited from DeviceService. open marks the service opened and blanks the
 * screen. claim and setDeviceEnabled must follow before clearText, displayText or displayTextAt
 * will run, and release and close undo those states. Each text call merges the new text into a
 * 40-character image of the whole screen held in the static currentDisplay. It then sends that
 * image after the write-display command through internalIO and moves the cursor to where the text
 * ended. Many optional properties and methods simply throw JPOS_E_ILLEGAL.
 */
package com.custom.jpos.services;

import static com.custom.jpos.services.ProtCustomCommand.*;

import jpos.JposConst;
import jpos.JposException;
import jpos.LineDisplayConst;
import jpos.services.EventCallbacks;
import jpos.services.LineDisplayService112;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class LineDisplayService extends DeviceService
		implements LineDisplayService112, JposConst,
		LineDisplayConst {
	/**
	 * Configures log4j from CustomJPosFLog.properties, a path resolved against the working
	 * directory, on every construction, then binds the inherited driverLog to this class.
	 */
	public LineDisplayService() {
		PropertyConfigurator.configure("CustomJPosFLog.properties");
		driverLog = Logger.getLogger(LineDisplayService.class);
	}

	public boolean getCapStatisticsReporting() {
		return CapStatisticsReporting;
	}

	public boolean getCapUpdateStatistics() {
		return CapUpdateStatistics;
	}
	
	public boolean getCapCompareFirmwareVersion() 
	{
		return CapCompareFirmwareVersion;
	}

	public boolean getCapUpdateFirmware()
	{
		return CapUpdateFirmware;
	}

	public int getCapPowerReporting() throws JposException {
		return CapPowerReporting;
	}

	public String getCheckHealthText() throws JposException {
		return CheckHealthText;
	}

	public boolean getClaimed() throws JposException {
		return Claimed;
	}

	public boolean getDeviceEnabled() throws JposException {
		return DeviceEnabled;
	}

	/**
	 * Enabling requires the service to be open and claimed, and fails with JPOS_E_ILLEGAL if it is
	 * already enabled; disabling is never checked, so release can always call this with false.
	 */
	public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
		if (DeviceEnabled && deviceEnabled) {
			driverLog.warn("Control already enabled.");
			throw new JposException(JPOS_E_ILLEGAL, "Control already enabled.");
		}
		
		if (deviceEnabled)
			checkOpenClaim();

		DeviceEnabled = deviceEnabled;
	}

	public boolean getFreezeEvents() throws JposException {
		return FreezeEvents;
	}

	public void setFreezeEvents(boolean freezeEvents) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public int getOutputID() throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public int getPowerNotify() throws JposException {
		return PowerNotify;
	}

	public void setPowerNotify(int powerNotify) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public int getPowerState() throws JposException {
		return PowerState;
	}

	public int getState() throws JposException {
		return State;
	}

	public String getDeviceServiceDescription() throws JposException {
		return DeviceServiceDescription;
	}

	public int getDeviceServiceVersion() throws JposException {
		return DeviceServiceVersion;
	}

	public String getPhysicalDeviceDescription() throws JposException {
		return PhysicalDeviceDescription;
	}

	public String getPhysicalDeviceName() throws JposException {
		return PhysicalDeviceName;
	}

	public int getCapBlink() throws JposException {
		return CapBlink;
	}

	public boolean getCapBitmap() throws JposException {
		return CapBitmap;
	}

	public boolean getCapBlinkRate() throws JposException {
		return CapBlinkRate;
	}

	public boolean getCapBrightness() throws JposException {
		return CapBrightness;
	}

	public int getCapCharacterSet() throws JposException {
		return CapCharacterSet;
	}

	public int getCapCursorType() throws JposException {
		return CapCursorType;
	}

	public boolean getCapCustomGlyph() throws JposException {
		return CapCustomGlyph;
	}

	public boolean getCapDescriptors() throws JposException {
		return CapDescriptors;
	}

	public boolean getCapHMarquee() throws JposException {
		return CapHMarquee;
	}

	public boolean getCapICharWait() throws JposException {
		return CapICharWait;
	}

	public boolean getCapMapCharacterSet() throws JposException {
		return CapMapCharacterSet;
	}

	public int getCapReadBack() throws JposException {
		return CapReadBack;
	}

	public int getCapReverse() throws JposException {
		return CapReverse;
	}

	public boolean getCapScreenMode() throws JposException {
		return CapScreenMode;
	}

	public boolean getCapVMarquee() throws JposException {
		return CapVMarquee;
	}

	public int getBlinkRate() throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void setBlinkRate(int blinkRate) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public int getCharacterSet() throws JposException {
		return CharacterSet;
	}

	public void setCharacterSet(int characterSet) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public String getCharacterSetList() throws JposException {
		return CharacterSetList;
	}

	public int getColumns() throws JposException {
		return Columns;
	}

	public int getCurrentWindow() throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void setCurrentWindow(int currentWindow) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public int getCursorColumn() throws JposException {
		return CursorColumn;
	}

	/**
	 * Accepts 0 to DeviceColumns-1 (0 to 19 by default); any other value throws JPOS_E_ILLEGAL and
	 * leaves the column unchanged.
	 */
	public void setCursorColumn(int cursorColumn) throws JposException {
		if ((cursorColumn >= 0) && (cursorColumn < DeviceColumns))
			CursorColumn = cursorColumn;
		else
			throw new JposException(JPOS_E_ILLEGAL);
	}

	public int getCursorRow() throws JposException {
		return CursorRow;
	}

	/**
	 * Accepts 0 to DeviceRows-1 (0 or 1 by default); an out-of-range row throws JPOS_E_ILLEGAL and
	 * the row is unchanged.
	 */
	public void setCursorRow(int cursorRow) throws JposException {
		if ((cursorRow >= 0) && (cursorRow < DeviceRows))
			CursorRow = cursorRow;
		else
			throw new JposException(JPOS_E_ILLEGAL);
	}

	public int getCursorType() throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void setCursorType(int cursorType) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public boolean getCursorUpdate() throws JposException {
		return CursorUpdate;
	}

	public void setCursorUpdate(boolean cursorUpdate) throws JposException {
		CursorUpdate = cursorUpdate;
	}

	public String getCustomGlyphList() throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public int getDeviceBrightness() throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void setDeviceBrightness(int deviceBrightness) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public int getDeviceColumns() throws JposException {
		return DeviceColumns;
	}

	public int getDeviceDescriptors() throws JposException {
		return DeviceDescriptors;
	}

	public int getDeviceRows() throws JposException {
		return DeviceRows;
	}

	public int getDeviceWindows() throws JposException {
		return DeviceWindows;
	}

	public int getGlyphHeight() throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public int getGlyphWidth() throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public int getInterCharacterWait() throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void setInterCharacterWait(int mSec) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public boolean getMapCharacterSet() throws JposException {
		return MapCharacterSet;
	}

	public void setMapCharacterSet(boolean mapCharacterSet)
			throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public int getMarqueeFormat() throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void setMarqueeFormat(int marqueeFormat) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public int getMarqueeRepeatWait() throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void setMarqueeRepeatWait(int mSec) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public int getMarqueeType() throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void setMarqueeType(int marqueeType) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public int getMarqueeUnitWait() throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void setMarqueeUnitWait(int mSec) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public int getMaximumX() throws JposException {
		return MaximumX;
	}

	public int getMaximumY() throws JposException {
		return MaximumY;
	}

	public int getRows() throws JposException {
		return Rows;
	}

	public int getScreenMode() throws JposException {
		return ScreenMode;
	}

	public void setScreenMode(int screenMode) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public String getScreenModeList() throws JposException {
		return ScreenModeList;
	}

	/**
	 * Resets to an opened, unclaimed, disabled, idle state and keeps the callbacks. It then writes
	 * 40 blanks through displayTextInternal, which skips the claim and enable checks that
	 * displayText would fail at this point.
	 */
	public void open(String logicalName, EventCallbacks cb)
			throws JposException {
		// pasa logical name a classe padre
		super.deviceLogicalName = logicalName;
		driverLog.debug("FiscalPrinterService:open()");
		Opened = true;
		eventCallbacks = cb;
		Claimed = false;
		DeviceEnabled = false;
		DeviceServiceDescription = "Custom JavaPos LineDisplayService version 2.02";
		DeviceServiceVersion = 1011000;
		PhysicalDeviceDescription = "Custom LineDisplay";
		PhysicalDeviceName = "Custom LineDisplay";
		State = JPOS_S_IDLE;
		// With the cursor at 0,0 the 40 blanks end exactly at position 40, so the image becomes
		// all blanks and the cursor is left at row 2, column 0 (40/20, 40%20).
		displayTextInternal(str40B, 1);
		// Puts the cursor back on the top-left cell after the blank write moved it past the last
		// row.
		CursorRow = 0;
		CursorColumn = 0;
	}

	/**
	 * Closes the inherited port first, then clears the descriptions and health text and returns to
	 * JPOS_S_CLOSED; the static currentDisplay is not reset here.
	 */
	public void close() throws JposException {
		driverLog.debug("close() begin");
		super.ClosePrinterPort();
		CheckHealthText = "";
		Claimed = false;
		Opened = false;
		DeviceEnabled = false;
		DeviceServiceDescription = "";
		DeviceServiceVersion = 1011000;
		PhysicalDeviceDescription = "";
		PhysicalDeviceName = "";
		State = JPOS_S_CLOSED;
		driverLog.debug("close() end");
	}

	/**
	 * The already-claimed check runs before the open check, so a second claim fails with
	 * JPOS_E_ILLEGAL rather than JPOS_E_CLOSED; no port access happens here.
	 */
	public void claim(int timeout) throws JposException {
		if (Claimed) {
			driverLog.error("claim return JposConst.JPOS_E_ILLEGAL");
			throw new JposException(JPOS_E_ILLEGAL, "Control already claimed.");
		}
		checkOpened();
		driverLog.debug("LineDisplay: device claimed !");
		Claimed = true;
	}

	/**
	 * Requires open and claimed, and disables the device first so that the next claim starts from
	 * a disabled state.
	 */
	public void release() throws JposException {
		checkOpened();

		if (!Claimed) {
			driverLog.error("release return JposConst.JPOS_E_ILLEGAL");
			throw new JposException(JPOS_E_ILLEGAL, "Device not claimed");
		}
		if (DeviceEnabled) {
			setDeviceEnabled(false);
		}
		Claimed = false;

	}

	/**
	 * Only the internal level is accepted; it sets the text without contacting the device, and any
	 * other level throws JPOS_E_ILLEGAL.
	 */
	public void checkHealth(int level) throws JposException {
		if (level == JPOS_CH_INTERNAL)
			CheckHealthText = "KUBE PRINTER DISPLAY OPERATIONAL";
		else
			throw new JposException(JPOS_E_ILLEGAL);
	}

	public void directIO(int command, int dId[], Object obj)
			throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}

	/**
	 * Writing 40 blanks always yields a blank image. From cursor 0,0 the text ends exactly at
	 * position 40; from any other cursor it overflows, which blanks currentDisplay first. For
	 * example, cursor 1,0 gives 20+40=60, so 20 blank input characters plus 20 blank buffer cells
	 * are sent.
	 */
	public void clearText() throws JposException {
		checkOpenClaimEnable();
		driverLog.debug("LineDisplay:clearText()");
		displayText(str40B, 1);
		// Overrides the cursor that displayText set from where the blanks ended, so the next text
		// starts at the top-left.
		CursorRow = 0;
		CursorColumn = 0;
	}

	/**
	 * Text longer than DeviceRows*DeviceColumns (40 by default) is cut to that length before
	 * merging, so 45 characters become the first 40.
	 */
	public void displayText(String data, int attribute) throws JposException {
		checkOpenClaimEnable();
		if (data.length() > (DeviceRows * DeviceColumns)) {
			data = data.substring(0, (DeviceRows * DeviceColumns));
			driverLog.debug("LineDisplay:trunc data " + data);
		}
		driverLog.debug("LineDisplay:data " + data);

		// Each write sends the full 40-character screen image, not just the new characters, after
		// the write-display command.
		String cmdBuffer = FPTR_CMD_WRITE_DISPLAY;
		String dispBuffer = formatForDisplay(data);
		cmdBuffer = cmdBuffer + dispBuffer;

		try {
			super.internalIO(cmdBuffer, TIMEOUT_WRITECMD_STANDARD, TIMEOUT_CMD_STANDARD, -1L);
		} catch (JposException je) {
			throw je;
		}
		// The image and cursor are taken over only after internalIO returns, so if it throws the
		// cursor stays where it was; in the overflow case, though, formatForDisplay has already
		// blanked currentDisplay.
		currentDisplay = dispBuffer;
		CursorRow = tempCursorRow;
		CursorColumn = tempCursorColumn;

	}

	/**
	 * Works like displayText but has no open, claim or enable checks, and it rejects over-long
	 * text with JPOS_E_ILLEGAL instead of truncating it; open relies on this to blank the screen
	 * before any claim.
	 */
	private void displayTextInternal(String data, int attribute)
			throws JposException {

		if (data.length() > (DeviceRows * DeviceColumns)) {
			throw new JposException(JPOS_E_ILLEGAL);
		}

		String cmdBuffer = FPTR_CMD_WRITE_DISPLAY;
		String dispBuffer = formatForDisplay(data);
		cmdBuffer = cmdBuffer + dispBuffer;

		try {
			super.internalIO(cmdBuffer, TIMEOUT_WRITECMD_STANDARD, TIMEOUT_CMD_STANDARD, -1L);
		} catch (JposException je) {
			throw je;
		}
		currentDisplay = dispBuffer;
		CursorRow = tempCursorRow;
		CursorColumn = tempCursorColumn;

	}

	/**
	 * Row and column go through the range-checked setters, so a bad position throws before
	 * anything is sent; if the write itself then fails, the cursor keeps the new position.
	 */
	public void displayTextAt(int row, int column, String data, int attribute)
			throws JposException {
		checkOpenClaimEnable();
		setCursorRow(row);
		setCursorColumn(column);

		displayText(data, attribute);
	}

	public void scrollText(int direction, int units) throws JposException {
		checkOpenClaimEnable();
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void clearDescriptors() throws JposException {
		checkOpenClaimEnable();
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void resetStatistics(String statisticsBuffer) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void retrieveStatistics(String statisticsBuffer[])
			throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}
	
	public void updateStatistics(String statisticBuffer) throws JposException
	{
	    throw new JposException(JposConst.JPOS_E_ILLEGAL);		
	}

	public void compareFirmwareVersion(String firmwareFileName, int result[])
	    throws JposException
	{
		throw new JposException(JposConst.JPOS_E_ILLEGAL);
	}

	public void updateFirmware(String firmwareFileName) throws JposException 
	{
		throw new JposException(JposConst.JPOS_E_ILLEGAL);
	}


	public void setDescriptor(int descriptor, int attribute)
			throws JposException {
		checkOpenClaimEnable();
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void createWindow(int viewportRow, int viewportColumn,
			int viewportHeight, int viewportWidth, int windowHeight,
			int windowWidth) throws JposException {
		checkOpenClaimEnable();
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void destroyWindow() throws JposException {
		checkOpenClaimEnable();
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void refreshWindow(int window) throws JposException {
		checkOpenClaimEnable();
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void defineGlyph(int glyphCode, byte glyph[]) throws JposException {
		checkOpenClaimEnable();
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void readCharacterAtCursor(int aChar[]) throws JposException {
		checkOpenClaimEnable();
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void displayBitmap(String fileName, int width, int alignmentX,
			int alignmentY) throws JposException {
		checkOpenClaimEnable();
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void setBitmap(int bitmapNumber, String fileName, int width,
			int alignmentX, int alignmentY) throws JposException {
		checkOpenClaimEnable();
		throw new JposException(JPOS_E_ILLEGAL);
	}

	/**
	 * Capability fields without an initialiser default to false or 0, and their getters report
	 * exactly that.
	 */
	protected boolean CapStatisticsReporting;
	protected boolean CapUpdateStatistics;
	protected boolean CapCompareFirmwareVersion;
	protected boolean CapUpdateFirmware;
	protected int CapPowerReporting;
	protected boolean FreezeEvents;
	protected int PowerNotify;
	protected int PowerState = JPOS_PS_UNKNOWN;
	protected int CapBlink;
	protected boolean CapBitmap;
	protected boolean CapBlinkRate;
	protected boolean CapBrightness;
	protected int CapCharacterSet = DISP_CCS_ASCII;
	protected int CapCursorType;
	protected boolean CapCustomGlyph;
	protected boolean CapDescriptors;
	protected boolean CapHMarquee;
	protected boolean CapICharWait;
	protected boolean CapMapCharacterSet;
	protected int CapReadBack;
	protected int CapReverse;
	protected boolean CapScreenMode;
	protected boolean CapVMarquee;

	protected int CharacterSet = DISP_CS_ASCII;
	protected String CharacterSetList = "998";
	/**
	 * DeviceColumns and DeviceRows set the 2x20 limits used by the cursor setters and by
	 * displayText's truncation; Columns and Rows copy them once, which works because they are
	 * declared later.
	 */
	protected int DeviceColumns = 20;
	protected int Columns = DeviceColumns;
	protected int DeviceDescriptors;
	protected int DeviceRows = 2;
	protected int DeviceWindows;
	protected boolean MapCharacterSet;
	protected int MaximumX;
	protected int MaximumY;
	protected int Rows = DeviceRows;
	protected int ScreenMode;
	protected String ScreenModeList = "2x20";
	private String CheckHealthText = "";
	private boolean Opened = false;
	private boolean Claimed = false;
	private boolean DeviceEnabled = false;
	protected String DeviceServiceDescription = "";
	protected int DeviceServiceVersion = 1011000;
	protected String PhysicalDeviceDescription = "";
	protected String PhysicalDeviceName = "";
	private int State = JPOS_S_CLOSED;
	private int CursorColumn = 0;
	private int CursorRow = 0;
	private boolean CursorUpdate = true;

	/**
	 * Size of the whole screen image, 2 rows of 20 cells, that formatForDisplay merges against.
	 */
	protected final static int TOTAL_DISP_LEN = 40;
	/**
	 * Blank strings for the whole screen (40) and one row (20).
	 */
	protected final static String str40B = "                                        ";
	protected final static String str20B = "                    ";
	protected boolean debugService = true;

	protected EventCallbacks eventCallbacks = null;

	/**
	 * Static, so every instance in the JVM shares the screen image and pending cursor. The image
	 * starts empty, so the first merge must end exactly at cell 40 or overflow, or substring
	 * fails; open's blank write does this.
	 */
	protected static String currentDisplay = "";
	/**
	 * Cursor position computed by formatForDisplay, copied into CursorRow and CursorColumn only
	 * after a successful write.
	 */
	protected static int tempCursorRow = 0;
	protected static int tempCursorColumn = 0;

	// Merges the text into the 2x20 display buffer at the cursor position
	private String formatForDisplay(String inputString) throws JposException {

		driverLog.debug("formatForDisplay: " + "cursorRow = " + CursorRow
				+ "cursorColumn = " + CursorColumn);

		String outputString = "";
		// Linear position in the 40-cell image at 20 cells per row; for example, row 1, column 5
		// gives 25, and "ABC" then ends at 28.
		int currentPosition = (20 * CursorRow)
				+ (CursorColumn % 20);
		int futurePosition = currentPosition + inputString.length();

		driverLog.debug("currentPosition = " + "<" + currentPosition + ">"
				+ "futurePosition = " + "<" + futurePosition + ">");

		// Text ending before the last cell keeps the image on both sides. For 25 to 28 the result
		// is cells 0-24, then "ABC", then cells 28-39, and the cursor becomes row 1, column 8.
		if (futurePosition < TOTAL_DISP_LEN) {
			outputString = currentDisplay.substring(0, currentPosition)
					+ inputString
					+ currentDisplay.substring(futurePosition, TOTAL_DISP_LEN);
		}
		// Text ending exactly at cell 40 replaces the tail of the image; the cursor then becomes
		// row 2, column 0.
		if (futurePosition == TOTAL_DISP_LEN) {
			outputString = currentDisplay.substring(0, currentPosition)
					+ inputString;
		}
		// Overflow blanks the image and keeps only the part of the text past cell 40, placed at
		// the start of a blank screen. For example, position 35 plus 10 characters gives 45: the
		// last 5 characters fill cells 0-4, 35 blanks fill the rest, and the cursor goes to row 0,
		// column 5.
		if (futurePosition > TOTAL_DISP_LEN) {
			scrollLine();
			futurePosition -= TOTAL_DISP_LEN;

			outputString = inputString.substring(inputString.length()
					- futurePosition, inputString.length())
					+ currentDisplay.substring(futurePosition - 1,
							TOTAL_DISP_LEN - 1);
		}

		// Derives the new cursor from the end position at 20 cells per row.
		tempCursorRow = futurePosition / 20;
		tempCursorColumn = futurePosition % 20;

		driverLog.debug("outputString    = " + "<" + outputString + ">");
		driverLog.debug("outputStringLen = " + "<" + outputString.length() + ">");
		driverLog.debug("futurePosition  = " + "<" + futurePosition + ">");
		driverLog.debug("tempCursorRow   = " + "<" + tempCursorRow + ">");
		driverLog.debug("tempCursorColumn= " + "<" + tempCursorColumn + ">");

		return outputString;
	}

	/**
	 * Blanks the whole image rather than shifting rows up, so no earlier text survives an
	 * overflow.
	 */
	private void scrollLine() throws JposException {

		currentDisplay = str40B;
	}

	protected void checkOpened() throws JposException {
		if (!Opened) {
			driverLog.error("checkOpened --> Device not opened");
			throw new JposException(JPOS_E_CLOSED, "Device not opened");
		}
	}

	protected void checkOpenClaim() throws JposException {
		checkOpened();
		if (!Claimed) {
			driverLog.error("checkOpenClaim --> Device not claimed");
			throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
		}
	}

	protected void checkOpenEnable() throws JposException {
		checkOpened();
		if (!DeviceEnabled)
			throw new JposException(JPOS_E_DISABLED, "Device not enabled");
	}

	/**
	 * Checks run in the order open, claimed, enabled, so the first missing state decides the
	 * error: JPOS_E_CLOSED, JPOS_E_NOTCLAIMED or JPOS_E_DISABLED.
	 */
	protected void checkOpenClaimEnable() throws JposException {

		checkOpened();

		if (!Claimed)
			throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
		if (!DeviceEnabled) {
			throw new JposException(JPOS_E_DISABLED, "Device not enabled");
		}
	}
}
