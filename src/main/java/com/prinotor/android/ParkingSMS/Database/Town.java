/*
 * Describes one town and its parking zones, with metadata such as author, rating, version and
 * country code, and serialises the town and its zones into an XML document string. Zones are held
 * in a public array that getZoneByID searches and getXml walks in order. Only the guid, name, zone
 * description, author, version and per-zone fields reach the XML. Rating, use count, self-defined
 * flag, Iso2, Tag and Id are not written.
 */
package com.prinotor.android.ParkingSMS.Database;

import android.util.Xml;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class Town
{
    /**
     * A single shared instance with an empty name. Setters called on it change it for every holder
     * of the reference.
     */
    public static Town EMPTY_TOWN = new Town("");

    private String Name;
    private String ZonesDescription = "";
    private String Author = "";
    private String UUID = "";
    private float  Rating = 0F;
    private int RatingCount = 0;
    /**
     * Only 0 and 1 are given a meaning by the comment. The setter accepts any int unchecked.
     */
    private int SelfDefined = 0;  //0=not;1=selfdefined
    private int Version = 1;

    private String Iso2 = ""; //e.g.  HR, RS, BA, SK, BG, ME - see SimInfo.is_Iso2_In_supportedIso2Codes

    private int UseCounter = 0;
    public String Tag = "";
    public long Id = 0;



    /**
     * Starts as an empty array rather than null, so getZoneByID and getXml can loop over a town
     * that has no zones. setZones can still store null.
     */
    public Zone[] Zones = new Zone[0];

    public Town()
    {
        Name = "";
    }

    Town(String name)
    {
        Name = name;
    }

    public String getName()  { return Name; }
    public void setName(String name) { Name = name; }

    public String getZonesDescription()  { return ZonesDescription; }
    public void setZonesDescription(String zonesDescription) { ZonesDescription = zonesDescription; }

    public String getAuthor()  { return Author; }
    public void setAuthor(String author) { Author = author; }

    public String getUUID()  { return UUID; }
    public void setUUID(String uuid) { UUID = uuid; }

    public float getRating()  { return Rating; }
    public void setRating(float rating) { Rating = rating; }

    public int getRatingCount()  { return RatingCount; }
    public void setRatingCount(int ratingCount) { RatingCount = ratingCount; }

    public int getVersion(){ return Version;}
    public void setVersion(int value) { Version = value; }

    public int getSelfDefined() { return SelfDefined; }


    public void setSelfDefined(int selfDefined) {
        SelfDefined = selfDefined;
    }

    public int getUseCounter() { return UseCounter; }
    public void setUseCounter(int useCounter) {    UseCounter = useCounter; }

    /**
     * Returns the array itself, so changes to its elements are seen by this town.
     */
    public Zone[] getZones() { return Zones; }

    /**
     * Linear scan returning the first zone with a matching id, or null when none match. An empty
     * array gives null straight away.
     */
    public Zone getZoneByID(long ZoneID) {
        for (int j = 0; j < this.Zones.length; j++) {
            if (Zones[j].getId() == ZoneID) {

                return Zones[j];
            }
        }

        return null;
    }
    public void setZones(Zone[] zones) {
        Zones = zones;
    }

    public long getId() {
        return Id;
    }
    public void setId(long id) {
        Id = id;
    }

    public void setIso2(String iso2) {
        Iso2 = iso2;
    }
    public String getIso2() {

        return Iso2;
    }

    /**
     * Builds a standalone UTF-8 document with town first, then a zones list in array order, each
     * zone with its fields in a fixed element order. Readers of this XML depend on those element
     * names. Numbers are written with Integer.toString and Float.toString. Any serializer failure
     * is rethrown as a RuntimeException, so the method never returns partial XML.
     */
    public String getXml()
    {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try
        {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "town");
            serializer.startTag("", "guid");
            serializer.text(UUID);
            serializer.endTag("", "guid");

            serializer.startTag("", "name");
            serializer.text(Name);
            serializer.endTag("", "name");

            serializer.startTag("", "zones_desc");
            serializer.text(ZonesDescription);
            serializer.endTag("", "zones_desc");

            serializer.startTag("", "author");
            serializer.text(Author);
            serializer.endTag("", "author");

            serializer.startTag("", "version");
            serializer.text(Integer.toString(Version));
            serializer.endTag("", "version");


            serializer.startTag("", "zones");

            for (Zone zone : Zones) {
                serializer.startTag("", "zone");

                serializer.startTag("", "zone_name");
                serializer.text(zone.getName());
                serializer.endTag("", "zone_name");

                serializer.startTag("", "zone_smsnumber");
                serializer.text(zone.getSmsNumber());
                serializer.endTag("", "zone_smsnumber");

                serializer.startTag("", "zone_sati");
                serializer.text(Integer.toString(zone.getTrajanjeSati()));
                serializer.endTag("", "zone_sati");

                serializer.startTag("", "zone_minuta");
                serializer.text(Integer.toString(zone.getTrajanjeMinuta()));
                serializer.endTag("", "zone_minuta");

                serializer.startTag("", "zone_max_sati");
                serializer.text(Integer.toString(zone.getMaxTrajanjeSati()));
                serializer.endTag("", "zone_max_sati");

                serializer.startTag("", "zone_max_minuta");
                serializer.text(Integer.toString(zone.getMaxTrajanjeMinuta()));
                serializer.endTag("", "zone_max_minuta");

                serializer.startTag("", "zone_cijena");
                serializer.text(Float.toString(zone.getCijena()));
                serializer.endTag("", "zone_cijena");

                serializer.startTag("", "zone_valuta");
                serializer.text(zone.getValuta());
                serializer.endTag("", "zone_valuta");

                serializer.startTag("", "zone_boja");
                serializer.text(Integer.toString(zone.getBoja()));
                serializer.endTag("", "zone_boja");

                serializer.startTag("", "zone_boja_pozadine");
                serializer.text(Integer.toString(zone.getBojaPozadine()));
                serializer.endTag("", "zone_boja_pozadine");


                serializer.startTag("", "zone_prefix");
                serializer.text(zone.getPrefiks());
                serializer.endTag("", "zone_prefix");

                serializer.startTag("", "zone_sufix");
                serializer.text(zone.getSufiks());
                serializer.endTag("", "zone_sufix");

                // The zone_pause element carries the value of getTrajanjeDodatno.
                serializer.startTag("", "zone_pause");
                serializer.text(Integer.toString(zone.getTrajanjeDodatno()));
                serializer.endTag("", "zone_pause");

                serializer.endTag("", "zone");
            }

            serializer.endTag("", "zones");
            serializer.endTag("", "town");
            serializer.endDocument();
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        return writer.toString();
    }

    /**
     * Joins name, tag and id with colons. Example: a town named "A" with the default Tag and Id
     * gives "A::0".
     */
    public String toString()
    {
        return Name + ":" + Tag + ":" + Id;
    }
}
