package id.aera.sdk.core;

import id.aera.sdk.AeraInitializationMode;
import id.aera.sdk.common.CompatReport;

/**
 * Persistent SDK state, read and written through short string ids.
 */
interface DataStore {

    String SNM = "SNM";
    String SNR = "SNR";

    void saveUAErr(boolean value);
    boolean getUAErr();

    void writeLong(String id, long time);
    long readLong(String id);

    void writeDvCode(int code);
    /**
     * Index 0 must hold the code as an Integer and index 1 the save time as a Long in epoch
     * milliseconds; DPUtil casts both and treats a null in either slot as unset.
     */
    Object[] getDvCode();

    long incrementTC();
    long readTC();

    public void initSdk(String sdkID, AeraInitializationMode initializationMode, CompatReport lastReport);

    // Sdk Id
    public String getSdkId();
    /**
     * Key of the Authentication Token.
     */
    public String AuthenticationToken = "AA";

    /**
     * Interface fields are implicitly static final. Changing an id's value changes which stored
     * entry is read.
     */
    public String LastCompatReport = "AD";

    void saveTemps(String temps);
    String getTemps();
    String getTempsThrow() throws Exception;


    public static String CH = "CH";

    /**
     * Saves a string value under the given id.
     */
    public boolean write(String id, String content);
    /**
     * Retrieves the string value stored under the given id.
     */
    public String readString(String id);

    public String getRevolvingId();
    public void saveRevolvingId(String revolvingId);


    /**
     * saves the FPrompt
     */
    public void saveFPrompt(final boolean fp);

    public boolean getFPrompt();

    /**
     * returns the initialization mode saved in the data
     */
    public int getInitializationMode();

    public void clearSdkData();

    public long getRegisterCompatReport();


}
