/*
 * Turns raw response bytes into an XmlReader and pulls single text or number values out of one.
 * createXmlReader passes the bytes through Tools.XMLZIP and then GZIP.inflate, decodes the result
 * as UTF-8 and starts parsing at the first '<'. The read helpers each advance the parser by
 * exactly one event, so callers must leave it just before the value they want.
 */
package com.jalvoria.tools;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

public class XmlTools 
{
	public static XmlReader createXmlReader(byte[] inBytes)
	{
		XmlReader ret = null;
        if(inBytes != null)
        {
        	byte[] bs = Tools.XMLZIP(inBytes);
            try
            {
            	byte[] temBytes = GZIP.inflate(bs);
				//解析数据
				String xml = new String(temBytes,"UTF-8");
				if(xml != null)
				{
					xml = xml.trim();
				}
				// Drops anything before the first tag, e.g. stray characters ahead of the XML
				// declaration; with no '<' at all the string is passed on as it is.
				int index = xml.indexOf("<");
				if (index >= 0) 
				{
					xml = xml.substring(index);
				}
				ByteArrayInputStream bais = new ByteArrayInputStream(xml.getBytes("UTF-8"));
				InputStreamReader isrx = new InputStreamReader(bais,"UTF-8");
				// Closing a ByteArrayInputStream has no effect, so the reader can still read from
				// it afterwards.
				bais.close();
				ret = new XmlReader(isrx);	
            }catch (Exception e) 
            {
                // Null input or any failure here returns null.
                e.printStackTrace();
            }
        }
      
		return ret;
	}
	
	
	public static String readText(XmlReader iParser)
	{
		String ret = null;
		try
		{
			// If the next event is not TEXT, e.g. the end tag of an empty element, the result is
			// null but the parser has still moved on.
			int eventType=iParser.next();
			if (XmlPullParser.TEXT==eventType) 
			{
				ret = iParser.getText();
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return ret;
		
	}
	
	/**
	 * A missing, empty or non-numeric attribute gives 0, the same as a real "0".
	 */
	public static int readAttributeValue(XmlReader iParser,int index)
	{
		int ret = 0;
		String str = iParser.getAttributeValue(index);
		if(str != null && str.length() > 0)
		{
			try
			{
				ret = Integer.parseInt(str);
			}catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return ret;
	}
	
	public static int readInt(XmlReader iParser)
	{
		int ret = 0;
		try
		{
			int eventType=iParser.next();
			if (XmlPullParser.TEXT==eventType) 
			{
				String str = iParser.getText();
				if(str!= null && str.length() > 0)
				{
					try
					{
						ret = Integer.parseInt(str);
					}catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return ret;
	}
	
	public static long readLong(XmlReader iParser)
	{
		long ret = 0L;
		try
		{
			int eventType=iParser.next();
			if (XmlPullParser.TEXT==eventType) 
			{
				String str = iParser.getText();
				if(str!= null && str.length() > 0)
				{
					try
					{
						ret = Long.parseLong(str);
					}catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return ret;
	}
	
}
