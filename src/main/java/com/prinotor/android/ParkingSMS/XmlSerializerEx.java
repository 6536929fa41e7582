/*
 * Wraps an XmlPull serializer with helpers that write complete elements for a string, a date or a
 * double, all with an empty namespace. A caller calls startDocument first and endDocument last,
 * nesting startTag and endTag pairs around the added elements.
 */
package com.prinotor.android.ParkingSMS;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlSerializer;

public class XmlSerializerEx
{
	private XmlSerializer m_serializer;
	
	public XmlSerializerEx(XmlSerializer serializer)
	{
		m_serializer = serializer;
	}
	
	public void addElement(String tag, String value) throws IOException
	{
		startTag(tag);
		// A null value produces an empty element rather than being skipped.
		if (value != null)
			m_serializer.text(value);
		endTag(tag);
	}

	public void addElement(String tag, Date value) throws IOException
	{
		startTag(tag);
		
		if (value != null)
		{
			// Formatted in the default time zone with no zone offset and no milliseconds.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			m_serializer.text(sdf.format(value));
		}
		
		endTag(tag);
	}

	public void startTag(String tag) throws IOException
	{
		m_serializer.startTag("", tag);
	}
	
	public void endTag(String tag) throws IOException
	{
		m_serializer.endTag("", tag);
	}

	public void startDocument(String encoding, boolean standalone) throws IOException
	{
		m_serializer.startDocument(encoding, standalone);
	}

	public void endDocument() throws IOException
	{
		m_serializer.endDocument();
	}

	public void text(String text) throws IOException
	{
		m_serializer.text(text);
	}
	
	public void addElement(String tag, double value) throws IOException
	{
		// Keeps up to six decimals and no leading zero, so 0.5 is written as ".5".
		DecimalFormat df = new DecimalFormat(".######");
		// decimal point always '.', whatever the locale
		String valStr = df.format(value).replace(',', '.');

		addElement(tag, valStr);			
	}
}
