package com.prinotor.android.ParkingSMS.Database;

/**
 * SIM data and the list of supported network countries.
 */
public class SimInfo  {
    /**
     * Matches ignoring case, so "hr" is supported. A null iso2 throws.
     */
    public static boolean is_Iso2_In_supportedIso2Codes(String iso2)
    {
       String[] iso2List = new String[]{"HR", "RS", "BA", "SK" , "BG", "ME"};
        //HR - hrvatska
        //RS - srbija
        //BA - bosna hercegovina
        //SK - slovacka
        //BG - bugarska
        //ME - crna gora
        for (String anIso2List : iso2List) {
            if (anIso2List.compareToIgnoreCase(iso2) == 0)
                return true;
        }

        return false;
    }

    /**
     * These are static but not final, so any code can change them.
     */
    public static int UNDEFINED_SIM= -1;
    public static int UNDEFINED_SUBSCRIPTION_ID= -1;


    public int ID = 0; //equal to slot number, 1 ... n or -1 for undefined
    public int SubscriptionID = 0;  //subscription id received from TelephonyManager  or -1 for undefined
    public int Slot = 0; //0..N received from TelephonyManager;  or -1  for undefined
    public int MySlot = 1; //(0..N) or -1 for undefined - simulate single SIM card case
    public String CountryISO; //e.g. HR etc  from NETWORK_COUNTRY_ISO
    public String Carrier;
    public String PhoneNumber;
    public String DisplayName;
    public boolean IsEmbedded=false;

}
