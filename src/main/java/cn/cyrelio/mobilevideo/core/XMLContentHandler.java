/*
 * Turns each Node element into one database row through DBManager, skipping any node whose name,
 * type and parent already match a stored row. Other elements and text are ignored.
 */
package cn.cyrelio.mobilevideo.core;

import android.content.Context;
import android.database.Cursor;

import cn.cyrelio.mobilevideo.service.DBManager;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class XMLContentHandler extends DefaultHandler
{
	private DBManager dbManager;
	
	XMLContentHandler(Context context) 
	{
		dbManager = new DBManager(context);
	}
	
	// SQL字符串中的单引号转义
	private static String escapeSql(String str)
	{
		// Doubles single quotes so that values can sit inside quoted SQL literals; for example,
		// a'b becomes a''b, and null stays null.
		return str == null ? null : str.replace("'", "''");
	}
	
    @Override
    public void startDocument() throws SAXException 
    {
    	
    }
    
    @Override
    public void endDocument() throws SAXException 
    {
        super.endDocument();
    }
    
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException 
    {
    	
    }
    
	@Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException 
    {
		if("Node".equals(qName))
		{
			// 当前值
			int NodeID = Integer.parseInt(attributes.getValue("ID"));
			String Name = attributes.getValue("Name");
			int NodeType = Integer.parseInt(attributes.getValue("NodeType"));
			// 父节点值
			int ParentID = 0;
			if (attributes.getValue("ParentID") != null)
			{
				ParentID = Integer.parseInt(attributes.getValue("ParentID"));
			}

			//同一个父节点下存在同名的节点，认为是同一个节点
			String strExec = "select nodeID from node where name='"+escapeSql(Name)+"' and type="+NodeType+" and parentID="+ParentID;
			Cursor pCursor = dbManager.query(strExec);
			int iCount = pCursor.getCount();
			pCursor.close();
			// A match means the node is already stored; its existing row keeps its old values.
			if(iCount > 0) {return;}
			
			int InforID = 0;
			String strVdoType = "";
			String strDeviceId = "";
			// HardVer and DeviceID are read only when InforID is present; otherwise InforID stays
			// 0 and both strings stay empty.
			if (attributes.getValue("InforID") != null)
			{
				InforID = Integer.parseInt(attributes.getValue("InforID"));
				strVdoType = attributes.getValue("HardVer");
				strDeviceId = attributes.getValue("DeviceID");
			}
			
			// 是否开放
			int IsStart = 0;
			// Missing flags get defaults: IsStart and Played become 0, while CloudCtrl, Listen and
			// Talk become 1.
			if (attributes.getValue("IsStart") != null)
			{
				IsStart = Integer.parseInt(attributes.getValue("IsStart"));
			}
			// 是否允许云台控制
			int CloudCtrl = 1;
			if (attributes.getValue("CloudCtrl") != null)
			{
				CloudCtrl = Integer.parseInt(attributes.getValue("CloudCtrl"));
			}
			// 是否允许监听
			int Listen = 1;
			if (attributes.getValue("Listen") != null)
			{
				Listen = Integer.parseInt(attributes.getValue("Listen"));
			}
			// 是否允许对讲
			int Talk = 1;
			if (attributes.getValue("Talk") != null)
			{
				Talk = Integer.parseInt(attributes.getValue("Talk"));
			}
			// 已播放过
			int Played = 0;
			if (attributes.getValue("Played") != null)
			{
				Played = Integer.parseInt(attributes.getValue("Played"));
			}
			
			// 存入数据库
			String values = NodeID + ",'" + escapeSql(Name) + "'," 
					+ NodeType + ",'" + escapeSql(strDeviceId) + "'," 
					+ ParentID + "," 
					+ InforID + ",-1,"
							+ IsStart + "," + CloudCtrl + "," 
							+ Listen + "," + Talk + "," 
							+ Played + ",'"
							+ escapeSql(strVdoType)+"',0";

			// The values are joined in a fixed order: ID, name, type, device ID, parent ID,
			// InforID, a constant -1, the five flags, HardVer and a constant 0.
			dbManager.insert(values);
		}
    }
    
    @Override
    public void endElement(String uri, String localName, String qName)
        throws SAXException 
    {
    }
}
