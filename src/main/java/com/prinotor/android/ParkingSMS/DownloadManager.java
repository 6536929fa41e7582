/*
 * Downloads town data from a web service with Apache HttpClient and turns the XML replies into
 * DownloadTownInfo objects. getTownList fetches a town list and passes the body to
 * ParseTownsFromXml. That parser also pushes each country element into the shared Countries object
 * and checks each town against the local database. DownloadTown fetches one town and passes it to
 * ParseTownFromXml, which builds the town's zones. Both download methods reset and then set the
 * public downloadError and bErrorOccurred fields. Two calls made at once on one instance would
 * therefore overwrite each other's outcome in those fields.
 */
package com.prinotor.android.ParkingSMS;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.prinotor.android.ParkingSMS.Database.Countries;
import com.prinotor.android.ParkingSMS.Database.Country;
import com.prinotor.android.ParkingSMS.Database.DbAdapter;
import com.prinotor.android.ParkingSMS.Database.Town;
import com.prinotor.android.ParkingSMS.Database.Zone;
import com.prinotor.android.ParkingSMS.UI.DownloadTownInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;

/**
 * Fetches town lists and single town definitions over HTTP and parses their XML. After each public
 * download call, downloadError and bErrorOccurred describe the outcome of that call only.
 */
public class DownloadManager {
	public String downloadError = "";
	public boolean bErrorOccurred = false;
	
	/**
	 * Only DownloadTown uses this shared client. With DefaultHttpClient's default
	 * single-connection manager, the previous response's content must be consumed before the next
	 * request, so DownloadTown consumes the entity on both status paths.
	 */
	HttpClient m_httpclient = new DefaultHttpClient();
	/**
	 * Used to open DbAdapter while a town list is parsed and to load localized error strings.
	 */
	Context context;
	/**
	 * Receives each parsed country through update while a town list is parsed.
	 */
	Countries countries;
	
	public DownloadManager(Context c, Countries countries) {
		context = c;
		this.countries = countries;
	}
	
	/**
	 * Returns the towns matching mask, or all towns when mask is empty. Never returns null: on any
	 * failure it returns an empty array with bErrorOccurred set and downloadError filled in.
	 */
	public DownloadTownInfo[] getTownList(String mask) {
		// Reset first so a previous call's outcome never carries into this one.
		bErrorOccurred = false;
		downloadError = "";
		
		// A fresh client is created per list request, separate from m_httpclient.
		HttpClient httpclient = new DefaultHttpClient();			
		
		// UTF-8 is a charset every Java platform must support, so the catch is not expected to run
		// and the value stays 1.
		String dbversion="1"; 
		try {
			dbversion = URLEncoder.encode(dbversion,"utf-8");
		} catch (UnsupportedEncodingException e) {
		}
		
		String httpRequestString = MySettings.webServiceUrl("https://parking-service.example/desktopmodules/parkingsms/ws_town_list.aspx?dbversion="+dbversion);

		// mask must be non-null because equals is called on it outside any try block. An empty
		// mask omits the town parameter, so the service gets no filter.
		if(!mask.equals("")) {
			try {
				// Example: the mask St Paul is encoded as St+Paul and appended as &town=St+Paul.
				mask = URLEncoder.encode(mask,"utf-8");
			} catch (UnsupportedEncodingException e) {
				mask = "";
			}
			if(mask.length()>0)
				httpRequestString+="&town="+mask;
		}

		HttpGet httpget = new HttpGet(httpRequestString);
		
		Log.i("ParkingSMSScheduler","calling httpclient.execute");
		HttpResponse response;
		try {
			response = httpclient.execute(httpget); //connection error
			Log.i("ParkingSMSScheduler","calling httpclient.executed");
			
			// Examine the response status
			if(response != null) {
				Log.i("ParkingSMSScheduler","responese.getEntity()");
			    HttpEntity entity = response.getEntity();
			    
			    // If the response does not enclose an entity, there is no need
			    // to worry about connection release
			
			    if (entity != null) {
			    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
			        entity.writeTo(baos);
			        // The bytes are decoded with the platform default charset, and the whole body
			        // is read and logged before the status code is checked.
			        String temp=baos.toString();
			    	
		            Log.i("ParkingSMSScheduler","Got out stream: " + temp);
		            entity.consumeContent();					
			        
					// Any status other than 200, such as 404, is thrown and lands in the generic
					// catch below, giving downloadError the text Status code: 404.
					if(response.getStatusLine().getStatusCode() == 200)
					{
						// A parse failure inside ParseTownsFromXml sets downloadError and
						// bErrorOccurred and returns no towns.
						return ParseTownsFromXml(temp);
					}
					else
					{
						throw new Exception("Status code: " + response.getStatusLine().getStatusCode());
					}
			    }
			}
			else
			{
	        	// Only this path sets a fixed message; bErrorOccurred is set again after the try
	        	// block.
	        	Log.i("ParkingSMSScheduler","getTownList:Response is null");
	        	downloadError = "Unspecified error";
	        	bErrorOccurred = true;
			}
		} catch (ClientProtocolException e) {
        	// ClientProtocolException is a subclass of IOException, so it must be caught first to
        	// keep its own message rather than the connection hint.
        	Log.i("ParkingSMSScheduler","getTownList:Client protocol exception:" + e.getMessage());
        	Log.i("ParkingSMSScheduler",e.toString());
        	downloadError = e.getLocalizedMessage();
		}  catch (IOException e) {
        	Log.i("ParkingSMSScheduler","getTownList:IO exception:" + e.getMessage());
        	// Transport failures such as an unknown host are reported through a localized format
        	// string, with the exception message as its argument.
        	downloadError = String.format(context.getString(com.prinotor.android.lib.ParkingSMS.R.string.unknown_host_s_check_your_internet_connection_),e.getMessage());
        } catch (Exception  e) {
        	Log.i("ParkingSMSScheduler","getTownList:Exception:" + e.getMessage());
        	downloadError = e.getLocalizedMessage();
        } 
		// Reached after every catch and also when the entity is null, in which case downloadError
		// stays empty while bErrorOccurred is true.
		bErrorOccurred = true;
		return new DownloadTownInfo[0];
	}	

	/**
	 * Parses a towns list. Town and country elements are expected not to nest, because child tags
	 * go to whichever of dti or country is open, with dti checked first. Each town is compared
	 * with the stored copy of the same UUID before it is added. Any exception stops parsing,
	 * sets bErrorOccurred and returns no towns.
	 */
	public DownloadTownInfo[] ParseTownsFromXml(String xmlTowns) {
		List<DownloadTownInfo> towns = new ArrayList<DownloadTownInfo>();

		StringReader inStream = null;
		XmlPullParser xmlParser = null;
		DownloadTownInfo dti = null;
		
		String currentTag = "";
		String text = "";
		boolean bEndOfDocument = false;
		
		Country country = null;

		// The database stays open for the whole parse so each completed town can be looked up by
		// UUID. The finally block closes it whether parsing succeeds or fails.
		DbAdapter dbAdapter = new DbAdapter(context);
		dbAdapter.open();
		
		try
		{
			inStream = new StringReader(xmlTowns);
		    xmlParser = Xml.newPullParser();
		    xmlParser.setInput(inStream);
		    int eventType = xmlParser.getEventType();
		    // Parsing stops at the end of the document, or earlier at the closing towns tag.
		    while(eventType!=XmlPullParser.END_DOCUMENT && !bEndOfDocument){
		     
		          switch (eventType){
		             case XmlPullParser.START_DOCUMENT:
		            	 break;
		            	 
		             case XmlPullParser.START_TAG:
		            	 currentTag=xmlParser.getName();
		            	 // While a town is open, recognised child tags are read with nextText,
		            	 // which moves the parser to the matching end tag. Unknown tags are not
		            	 // read, so their content arrives as further events.
		            	 if(dti != null) {
	                		if(currentTag.equalsIgnoreCase("name")) 
	                			dti.setName(xmlParser.nextText());
	                		else if(currentTag.equalsIgnoreCase("guid")) 
	                			dti.setUUID(xmlParser.nextText());
	                		else if(currentTag.equalsIgnoreCase("zones")) 
	                			dti.setZonesDescription(xmlParser.nextText()); 
	                		else if(currentTag.equalsIgnoreCase("author")) 
	                			dti.setAuthor(xmlParser.nextText()); 
	                		else if(currentTag.equalsIgnoreCase("iso2")) 
	                			dti.setIso2(xmlParser.nextText());
	                		else if(currentTag.equalsIgnoreCase("version"))
	                			try {
	                				// A non-numeric version is ignored, and the town is still
	                				// added.
	                				dti.setVersion(Integer.parseInt(xmlParser.nextText())); 
	                			} catch( NumberFormatException nfe) {
	                				
	                			}
		                 }
		                 else if (country != null) {
	        				 // Inside a country, every child tag is read with nextText, so a child
	        				 // that has elements of its own throws and aborts the whole parse.
	        				 // Tags other than the three below are read and discarded.
	        				 text = xmlParser.nextText(); 
	        				 if(currentTag.equalsIgnoreCase("country_iso2")) {
	                			 country.setIso2(text);
	                		 }
	        				 else if(currentTag.equalsIgnoreCase("country_iso3")) {
	                			 country.setIso3(text);
	                		 }
	        				 else if(currentTag.equalsIgnoreCase("country_name")) {
	                			 country.setName(text);
	                		 }
		                 }
		                 else if (currentTag.equalsIgnoreCase("town")){
		                	 dti = new DownloadTownInfo();
		                 } else if (currentTag.equalsIgnoreCase("country")) {
		                	 Log.i("ParkingSMSScheduler","Country creating.");
		                	 country = new Country();
		                 }
		            	 break;
		        	 
		             case XmlPullParser.END_TAG:
		            	 currentTag=xmlParser.getName();
		            	 if(currentTag.equalsIgnoreCase("town")){
		                	 if(dti != null) {
		                		 // The stored town with the same UUID is fetched so the downloaded
		                		 // entry can be compared with it before it is returned.
		                		 Town oldDti = dbAdapter.getTown(dti.getUUID());
		                		 
		                		 dti.CompareWith(oldDti);
		                		 
		                		 towns.add(dti);
		                		 dti = null;
		                	 }
		                 } else if (currentTag.equalsIgnoreCase("towns")) {
		                	 // The closing towns tag ends the loop even if more content follows.
		                	 bEndOfDocument = true;
		                 } else if (currentTag.equalsIgnoreCase("country")) {
		                	 if(country !=null) {
		                		 // Countries are handed over as each one closes. Countries closed
		                		 // before a later parse failure therefore stay updated, even
		                		 // though the town list is cleared.
		                		 countries.update(country);
		                		 Log.i(this.getClass().getName(),"Country parsing end:"+country.getName());
		                		 country = null;
		                	 }
		                 }
		                 break;
		         }
		          eventType = xmlParser.next();
		         
		      }
		}
		catch (Exception e)
		{
			downloadError = e.getMessage();
			bErrorOccurred = true;
			// Partial results are dropped, so the caller gets an empty array rather than a
			// half-parsed list.
			towns.clear();
		}
		finally
		{
			dbAdapter.close();
		}
		
		return towns.toArray(new DownloadTownInfo[towns.size()]);
	}
	
	/**
	 * Downloads one town with its zones. Returns null, with bErrorOccurred and downloadError set, on
	 * non-200 status, transport errors, a missing entity or a parse failure; a missing entity
	 * leaves downloadError empty.
	 */
	public DownloadTownInfo DownloadTown(String guid)
	{
		bErrorOccurred = false;
		// errorMessage collects the failure text and is copied to downloadError only on the
		// failure path at the end.
		String errorMessage = "";
		downloadError = "";
		String dbversion="1";
		try {
			dbversion = URLEncoder.encode(dbversion,"utf-8");
			// Without encoding, a guid containing characters such as & or spaces would corrupt the
			// query string.
			guid = URLEncoder.encode(guid, "utf-8");
		} catch (UnsupportedEncodingException e) {
		}		

		String url = MySettings.webServiceUrl("https://parking-service.example/desktopmodules/parkingsms/ws_download_town.aspx?dbversion="+dbversion+"&guid="+guid);
		HttpGet httpget = new HttpGet(url);
		
		try {
			HttpResponse httpResponse = m_httpclient.execute(httpget);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			// Only a 200 response is parsed; any other status is reported as HTTP status code: N.
			if(statusCode == 200)
			{
		        HttpEntity entity = httpResponse.getEntity();
		        // If the response does not enclose an entity, there is no need
		        // to worry about connection release
		        if (entity != null) {
		            ByteArrayOutputStream baos = new ByteArrayOutputStream();
		            entity.writeTo(baos);
		            String xmlTown=baos.toString();
		            entity.consumeContent();

		            Log.i("ParkingSMSScheduler","Town stream: " + xmlTown);
		            // A ParseException from ParseTownFromXml is caught by the generic catch below.
		            // Its localized parsing_error message becomes downloadError, and null is
		            // returned.
		            return ParseTownFromXml(xmlTown);
		        }
			} 
			else
			{
		        // The body of a failed response is still consumed to release the connection held
		        // by the shared client before its next request.
		        HttpEntity entity = httpResponse.getEntity();
		        if (entity != null)
		            entity.consumeContent();
				errorMessage="HTTP status code: "+statusCode;
				Log.i("ParkingSMSScheduler","Town stream error: " + errorMessage);
			}
		} catch (ClientProtocolException e) {
			errorMessage = e.getMessage();
		} catch (IOException e) {
			// Uses the same localized unknown-host message as getTownList.
			errorMessage = String.format(context.getString(com.prinotor.android.lib.ParkingSMS.R.string.unknown_host_s_check_your_internet_connection_),e.getMessage());
		} catch (Exception e) {
			errorMessage = e.getMessage();
		}
		
		// Reached on every failure, including a 200 response without an entity, where errorMessage
		// stays empty.
		downloadError = errorMessage;
		bErrorOccurred = true;

		return null;
	}

	/**
	 * Builds one town and its zones from XML. Zone child tags are checked before town child tags,
	 * and a zone opens only inside an open town. The first closing town tag attaches the collected
	 * zones and ends parsing. An exception during parsing is stored in downloadError and
	 * swallowed. A ParseException carrying the localized parsing_error text is then thrown unless
	 * a town closed with at least one zone.
	 */
	public DownloadTownInfo ParseTownFromXml(String xmlTown) throws ParseException
	{
		List<Zone> zones = new ArrayList<Zone>();
		StringReader inStream = null;
		XmlPullParser xmlParser = null;
		DownloadTownInfo dti = null;

		Zone zone = null;
		String currentTag = "";
		boolean bEndOfDocument = false;
		boolean townElementPresent = false;
		
		try
		{
			inStream = new StringReader(xmlTown);
		    xmlParser = Xml.newPullParser();
		    xmlParser.setInput(inStream);
		    int eventType = xmlParser.getEventType();
		    while(eventType!=XmlPullParser.END_DOCUMENT && !bEndOfDocument){
		     
		          switch (eventType){
		             case XmlPullParser.START_DOCUMENT:
		            	 break;
		            	 
		             case XmlPullParser.START_TAG:
		            	 currentTag=xmlParser.getName();
		                 if (currentTag.equalsIgnoreCase("town")){
		                	 dti = new DownloadTownInfo();
		                 }else if (currentTag.equalsIgnoreCase("zone")){
		                	 if(dti != null)
		                		 zone = new Zone();
		                 }else if(zone != null) {
		                	 // Every start tag inside an open zone is read as text, including
		                	 // unknown ones. A non-numeric value in a numeric field throws
		                	 // NumberFormatException, which aborts the parse and ends in a
		                	 // ParseException.
		                	 String text = xmlParser.nextText();
		                	 if(currentTag.equalsIgnoreCase("zone_name")) 
		                		 zone.setName(text);
		                	 else if(currentTag.equalsIgnoreCase("zone_smsnumber"))
		                		 zone.setSmsNumber(text); 
		                	 else if(currentTag.equalsIgnoreCase("zone_sati"))
		                		 zone.setTrajanjeSati(Integer.parseInt(text));
		                	 else if(currentTag.equalsIgnoreCase("zone_minuta"))
		                		 zone.setTrajanjeMinuta(Integer.parseInt(text));
		                	 else if(currentTag.equalsIgnoreCase("zone_max_sati"))
		                		 zone.setMaxTrajanjeSati(Integer.parseInt(text));
		                	 else if(currentTag.equalsIgnoreCase("zone_max_minuta"))
		                		 zone.setMaxTrajanjeMinuta(Integer.parseInt(text));
		                	 else if(currentTag.equalsIgnoreCase("zone_cijena"))
		                	 {
		                		 // Float.parseFloat expects a dot as the decimal separator: 1.50
		                		 // parses, while 1,50 throws and fails the whole town.
		                		 zone.setCijena(Float.parseFloat(text));
		                	 }
		                	 else if(currentTag.equalsIgnoreCase("zone_valuta"))
		                		 zone.setValuta(text);
		                	 else if(currentTag.equalsIgnoreCase("zone_boja")) 
		                		 zone.setBoja(StringUtil.ParseColorFromIntString(text));
		                	 else if(currentTag.equalsIgnoreCase("zone_boja_pozadine")) 
		                		 zone.setBojaPozadine(StringUtil.ParseColorFromIntString(text));
		                	 else if(currentTag.equalsIgnoreCase("zone_prefix")) 
		                		 zone.setPrefiks(text);
		                	 else if(currentTag.equalsIgnoreCase("zone_sufix")) 
		                		 zone.setSufiks(text);
		                	 else if(currentTag.equalsIgnoreCase("zone_pause")) 
		                		 zone.setTrajanjeDodatno(Integer.parseInt(text));
		                 }  else if(dti != null) {
	                		if(currentTag.equalsIgnoreCase("name")) 
	                			dti.setName(xmlParser.nextText());
	                		else if(currentTag.equalsIgnoreCase("guid")) 
	                			dti.setUUID(xmlParser.nextText());
	                		else if(currentTag.equalsIgnoreCase("zones")) 
	                			dti.setZonesDescription(xmlParser.nextText()); 
	                		else if(currentTag.equalsIgnoreCase("author")) 
	                			dti.setAuthor(xmlParser.nextText()); 
	                		else if(currentTag.equalsIgnoreCase("iso2")) 
	                			dti.setIso2(xmlParser.nextText());
	                		else if(currentTag.equalsIgnoreCase("version"))
	                			try {
	                				dti.setVersion(Integer.parseInt(xmlParser.nextText())); 
	                			} catch( NumberFormatException nfe) {
	                				
	                			}
		                 }
		            	 break;
		        	 
		             case XmlPullParser.END_TAG:
		            	 currentTag=xmlParser.getName();
		            	 // A zone is kept only if it closes while a town is open. Zones outside a
		            	 // town never open, because the start tag requires dti.
		            	 if(currentTag.equalsIgnoreCase("zone") && dti !=null && zone != null){
		                	 if(zone != null) {
		                		 zones.add(zone);
		                		 zone = null;
		                	 }
		                 }else if(currentTag.equalsIgnoreCase("town") && dti !=null) {
		                	bEndOfDocument = true;
		                	// The zones gathered so far become the town's zones. Setting
		                	// townElementPresent is what lets the method return instead of
		                	// throwing.
		                	dti.setZones(zones.toArray(new Zone[zones.size()]));
		                	townElementPresent = true;
		                 }
		            	 break;
		         }
		          eventType = xmlParser.next();
		         
		      }
		}
		catch(Exception e) {
			// An exception before the town closes leaves townElementPresent false, so the check
			// below throws.
			downloadError = e.getMessage();
		}
		
		// Short-circuit evaluation keeps dti.getZones from running when no town closed. For
		// example, a town that closes without any zone element has zero zones and is rejected.
		if(!townElementPresent || dti.getZones().length == 0)
			throw new ParseException(context.getString(com.prinotor.android.lib.ParkingSMS.R.string.parsing_error),0);
		
		return dti;
	}
	
}
