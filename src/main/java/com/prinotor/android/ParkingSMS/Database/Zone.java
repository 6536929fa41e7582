/*
 * Holds the settings of one parking zone and derives display text and parking expiry times from
 * them. The settings are the name, the SMS number, the duration bought by each message, the price
 * and currency, the colours, the SMS prefix and suffix, bonus minutes and a maximum duration.
 * getIstekParkiranja combines the per-message duration with the message's position in a session,
 * then adds bonus minutes according to MySettings. Everything else is plain state or formatting of
 * that state.
 */
package com.prinotor.android.ParkingSMS.Database;

import android.graphics.Color;

import com.prinotor.android.ParkingSMS.MySettings;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Zone {
    private long Id = 0;
    private String Name = "";                // naziv zone npr  "zona D (ZG)"
    private String SmsNumber = "";      // broj za slanje sms poruke
    /**
     * Duration bought by a single SMS, split into hours and minutes; expiry times multiply it by
     * the message's position in the session.
     */
    private int TrajanjeSati = 1;
    private int TrajanjeMinuta = 0;
    private float Cijena = 0F;
    private String Valuta = "kn";
    /**
     * Zone colours, defaulting to white on grey.
     */
    private int Boja = Color.WHITE;
    private int BojaPozadine = Color.GRAY;
    private String Prefiks = "";    // prefix koji se dodaje u sms poruci npr 311
    private String Sufiks = "";     // suffix u sms poruci
    private int    TrajanjeDodatno = 0; // trajanje dodatnih minuta, BPA
    /**
     * Upper limit for one parking, used only to work out how many automatic extensions fit.
     */
    private int MaxTrajanjeSati = 0;
    private int MaxTrajanjeMinuta = 0;


    public void setId(long id) { Id=id; }
    public long getId() { return Id; }

    public void setName(String name) { Name = name; }
    public String getName() { return Name; }
    /**
     * Returns the whole name when it contains no "("; any space before the parenthesis is kept.
     */
    public String getNameUntilParenthesis() {
        int i = Name.indexOf("(");
        String str;
        if (i >= 0)
            str = Name.substring(0, i);         // "zona D (ZG)" -> "zona D "
        else
            str = Name;
        return str;
    }

   public void setSmsNumber(String smsnum) { SmsNumber = smsnum; }
   public String getSmsNumber() { return SmsNumber; }


   public void setTrajanjeSati (int trajanje) {
      TrajanjeSati = trajanje;
   }
   public int getTrajanjeSati() { return TrajanjeSati; }

   public void setTrajanjeMinuta (int trajanje) {
      TrajanjeMinuta = trajanje;
   }
   public int getTrajanjeMinuta() { return TrajanjeMinuta; }

   public void setMaxTrajanjeSati (int trajanje) {
      MaxTrajanjeSati = trajanje;
   }
   public int getMaxTrajanjeSati() { return MaxTrajanjeSati; }


   public void setMaxTrajanjeMinuta (int trajanje) {
      MaxTrajanjeMinuta = trajanje;
   }
   public int getMaxTrajanjeMinuta() { return MaxTrajanjeMinuta; }

   public void setTrajanjeDodatno(int min) {
      TrajanjeDodatno = min;
   }
   public int getTrajanjeDodatno() { return TrajanjeDodatno; }

   /**
    * Parts that are zero or negative are skipped, so 1 h and 30 min give 90, and -1 h with 30 min
    * gives 30.
    */
   public int getTotalTrajanjeMinuta() {
     int minuta = 0;
     if (TrajanjeSati>0) minuta += TrajanjeSati*60;
     if (TrajanjeMinuta>0) minuta += TrajanjeMinuta;
     return minuta;
   }

   public String getTrajanje() {
      // Returns an empty string when neither part is positive; 1 h and 30 min give "1 h 30 min", 2
      // h and 0 min give "2 h".
      String output = "";
      if (TrajanjeSati>0 && TrajanjeMinuta>0)
         output = String.format("%d h %d min",TrajanjeSati, TrajanjeMinuta);
      else if (TrajanjeSati>0)
         output = String.format("%d h",TrajanjeSati);
      else if (TrajanjeMinuta>0)
        output = String.format("%d min",TrajanjeMinuta);
      return output;
   }


   
   public void setCijena(float cijena) { Cijena = cijena; }
   public float getCijena() { return Cijena; }

   public void setValuta(String valuta) { Valuta = valuta; }
   public String getValuta() { return Valuta; }


   public void setBoja(int boja) { Boja = boja;}
   public int getBoja() { return Boja; }

   public void setBojaPozadine(int bojapozadine) { BojaPozadine = bojapozadine;}
   public int getBojaPozadine() { return BojaPozadine; }

   public void setPrefiks(String prefiks) { Prefiks = prefiks;}
   public String getPrefiks() { return Prefiks; }

   public void setSufiks(String sufiks) { Sufiks = sufiks;}
   public String getSufiks() { return Sufiks; }



    public String getCijenaAsString(){
        String retVal = "";
        // A whole price such as 2.0 is shown as "2 kn" and 2.5 as "2.50 kn" (the separator follows
        // the default locale); a price of zero or below gives "". trim drops the trailing space
        // when the currency is empty.
        if (Cijena > 0 && Math.round(Cijena) == Cijena)
            retVal =  String.format("%.0f %s", Cijena, Valuta).trim();
        else       if (Cijena > 0)
            retVal =  String.format("%.2f %s", Cijena, Valuta).trim();
        return retVal;
    }

    public String getCijenaITrajanje() {
        String cij = getCijenaAsString();
        String traj = getTrajanje();
        String allInfo;
        // Joins whichever parts are non-empty, for example "2 kn / 1 h"; both empty give "".
        if (cij.length()>0 && traj.length()>0)
            allInfo = cij + " / " + traj;
        else if (cij.length()>0)
            allInfo = cij;
        else
            allInfo = traj;
        return allInfo;
    }

   public int getMaxAutomatskihProduzavanja() {
      int max = MaxTrajanjeSati * 60 + MaxTrajanjeMinuta;
      int trajanje = TrajanjeSati * 60 + TrajanjeMinuta;
      // For example a maximum of 3 h with 1 h per message gives 3; a maximum of 30 min with 1 h
      // per message gives 0 and falls through to 10.
      if ( max>0 && trajanje>0 ) {
         int x = max/trajanje;
         if (x>0)
            return x;
         else
            return 10; // kada nije definirano maksimalno trajanje parkiranja zabrani jako veliki broj automatskih produzivanja
      }
      else
         return 10; // kada nije definirano maksimalno trajanje parkiranja zabrani jako veliki broj automatskih produzivanja;
   }
      


   
/*
Istek parkiranja za pojedinu sms poruku
idx   oznacava mje se trenutno promatrana sms poruka nalazi u nizu ParkingSmsList. primjer prva poruka ima indeks 0, druga 1
 */
   public Date getIstekParkiranja(Date pocekParkiranja, int idx) {
     // Bonus minutes are always applied by this overload.
     return getIstekParkiranja(pocekParkiranja,idx,true);
   }

   public Date getIstekParkiranja(Date pocekParkiranja, int idx, boolean checkZnacajkaBonusParkingIstekMinute) {
   	// Example: start 10:00, 60 min per message, idx 1 gives 12:00. With a bonus of 5, mode 1 gives
   	// 12:05 and mode 2 gives 12:10.
   	int trajanje = TrajanjeSati*60 + TrajanjeMinuta;
   	long markacija = MySettings.getBonusParkingTimeAction();
   	if (trajanje > 0) {
   	   // A null start time leaves the calendar at the current time, so the expiry is counted from
   	   // now.
   	   Calendar c = new GregorianCalendar();
   	   if (pocekParkiranja != null)
   	      c.setTime(pocekParkiranja);
   	   c.add(Calendar.MINUTE, trajanje * (idx + 1)); // dodaje trajanje za svaku poruku u nizu do idx

   	   if (checkZnacajkaBonusParkingIstekMinute) {
   	   int bonusTrajanje = getTrajanjeDodatno();
   		// A custom value from settings replaces the zone's own bonus minutes; a negative custom
   		// value counts as no bonus.
   		if (MySettings.getBonusParkingTimeUseCustomValue()) {
   			bonusTrajanje = MySettings.getBonusParkingTimeCustomValue();
				if (bonusTrajanje < 0)
					bonusTrajanje = 0;
   		}
   		if (markacija == 1) {
   			// dodaj min na cijeli istek
   			if (bonusTrajanje > 0)
   				c.add(Calendar.MINUTE, bonusTrajanje);
   		} else if (markacija == 2) {
   			// dodaj (min * n) gdje je n broj poruke u sesijiji
   			if (bonusTrajanje > 0)
   				c.add(Calendar.MINUTE, bonusTrajanje * (idx + 1));
   		}
   		}
         return c.getTime();
	   }

	   else {
   			// A zone without a positive duration has no defined expiry.
   			return null;
   	   	}
  }
}
