/*
 * Parses an XML string with a SAX parser, first turning off external entity resolution on its
 * reader where the parser supports it. XMLContentHandler receives the parse events and stores the
 * nodes in the local database.
 */
package cn.cyrelio.mobilevideo.core;

import android.content.Context;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SAXRssService
{
	public void readRssXml(Context mContext, String xml) throws Exception 
	{
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser saxParser = spf.newSAXParser();
		// 禁止解析外部实体
		try
		{
			XMLReader reader = saxParser.getXMLReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (Exception e)
		{
			// 解析器不支持这些特性时按原样继续
		}
		XMLContentHandler handler = new XMLContentHandler(mContext);
		try 
		{
			StringReader read = new StringReader(xml);
			InputSource source = new InputSource(read);
			// Exceptions thrown while parsing, such as bad numbers in attributes, are printed and
			// swallowed, while errors creating the parser reach the caller.
			saxParser.parse(source, handler);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
