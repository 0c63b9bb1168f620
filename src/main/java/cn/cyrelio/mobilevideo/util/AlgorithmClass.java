/*
 * Static helpers: protocol constants and the little-endian int and short packing that packet
 * framing relies on, AES encryption with hex output, storage path lookup, MD5, IPv4 conversion,
 * byte copying and folder handling. makePackage writes the 6-byte header that ClientSocket.receive
 * parses with getIntValue. The only state is the cipher and key made in the static block, which
 * every encode call shares.
 */
package cn.cyrelio.mobilevideo.util;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class AlgorithmClass
{

	/**
	 * If either getInstance throws, these stay null. The key lives only in memory, so encode gives
	 * different output for the same text in each process run.
	 */
	private static Cipher cipher;
	private static SecretKey secretKey;

	// 加密器和密钥在类加载时生成一次
	static
	{
		try
		{
			cipher = Cipher.getInstance("AES");
			secretKey = KeyGenerator.getInstance("AES").generateKey();
		}
		catch (GeneralSecurityException e)
		{
			e.printStackTrace();
		}
	}

  /**
   * Re-initialises the shared cipher on each call and encrypts the text's bytes in the platform
   * default charset; returns null if one of the caught exceptions occurs.
   */
  public static byte[] createEncryptor(String plainText)
  {
		byte[] result = null;
		try
		{
		    cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		    result = cipher.doFinal(plainText.getBytes());
		}
		catch (InvalidKeyException e)
		{
		    e.printStackTrace();
		}
		catch (BadPaddingException e)
		{
		    e.printStackTrace();
		}
		catch (IllegalBlockSizeException e)
		{
		    e.printStackTrace();
		}
	
		return result;
	}

	/**
	 * Masking with 0xff stops negative bytes from printing as ffffff..., and one-digit values get
	 * a leading zero, so {0x0A, (byte)0xFF} becomes "0aff".
	 */
	public static String toHexString(byte[] data)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
		{
		    String hex = Integer.toHexString(b & 0xff);
		    if (hex.length() < 2)
		    {
		        hex = "0" + hex;
		    }
		    sb.append(hex);
		}
		
		return sb.toString();
	}

	/**
	 * Reverses toHexString two digits at a time, so "0aff" gives {10, -1}; an odd final character
	 * is ignored.
	 */
	public static byte[] convertHexString(String hexString)
	{
		byte[] bytes = new byte[hexString.length() / 2];
		for (int i = 0; i < bytes.length; i++)
		{
			int j = Integer.parseInt(hexString.substring(2*i,2*i+2),16);
			bytes[i] = (byte) j;
		}
		
		return bytes;
	}

  public static String encode(String plainText)
  {
      return toHexString(createEncryptor(plainText));
  }

  private static final byte bDefaultYTSpeed = 0x30;
  private static final int iMaxPacketCount = 500;
  /**
   * The header is byte 0 (0xFF from makePackage), byte 1 the protocol type, and bytes 2 to 5 the
   * total packet length.
   */
  private static final int iProtocolHeadLength = 6;
  private static final int iDefaultDBID = 0x07750000;

  public static final int iMaxBufferLength = 1024*3;
  
    
  	
  public static byte getDefaultYTSpeed()
  {
  	return bDefaultYTSpeed;
  }

  public static int getMaxPacketCount()
  {
  	return iMaxPacketCount;
  }

  public static int getDefaultProtocolHeadLength()
  {
  	return iProtocolHeadLength;
  }

  public static int getDefaultDBID()
  {
  	return iDefaultDBID;
  }
  
  public static int getDefaultBufferSize()
  {
  	return iMaxBufferLength;
  }

  /**
   * Runs the mount command and skips lines mentioning secure or asec. From lines containing fat or
   * fuse it takes the second space-separated column. The * marks and newlines are stripped at the
   * end, so the paths are joined with nothing between them. Returns "" on IOException.
   */
  public static String findOtherCard() 
  {	
  			try 
  			{
  					Process proc = Runtime.getRuntime().exec("mount");
  									
  					InputStream is = proc.getInputStream();
  					InputStreamReader isr = new InputStreamReader(is);
  					String mount = "";
  					BufferedReader br = new BufferedReader(isr);
  					
  					while (true)
  					{
  						String line = br.readLine();
  						if (line == null) break;
  						
  						if((line.contains("secure"))||(line.contains("asec"))) continue;
  						
  						if (line.contains("fat")) 
  						{	
  								String[] columns = line.split(" ");
  								if (columns != null && columns.length > 1) 
  								{
  									mount = mount.concat("*" + columns[1] + "\n");
  								}
  						} 
  						else if (line.contains("fuse")) 
  						{							
  								String[] columns = line.split(" ");
  								if (columns != null && columns.length > 1) 
  								{
  									mount = mount.concat(columns[1] + "\n");
  								}
  						}
  					}
  					br.close();
  					proc.destroy();
  					
  					return  mount.replace("*", "").replace("\n", "");
  			} 
  			catch (FileNotFoundException e) 
  			{
  					e.printStackTrace();
  			} 
  			catch (IOException e) 
  			{
  					e.printStackTrace();
  			}
  
  			return "";
  }	
      
  public static String getSDPath()
  {
      boolean sdCardExist = Environment.getExternalStorageState()
                            .equals(android.os.Environment.MEDIA_MOUNTED);
      return sdCardExist ? Environment.getExternalStorageDirectory().toString() : findOtherCard();
  }

  /**
   * Returns the 16-byte MD5 of pRes; pDes is returned unchanged only if the digest fails.
   */
  public static byte[] getMinMD5(byte[] pDes, byte[] pRes)
  {
      try
      {
      	MessageDigest mdFive = MessageDigest.getInstance("MD5");
      	mdFive.update(pRes);
      	return mdFive.digest();
      }
      catch(Exception e)
      {
      
      }
      
      return pDes;
  }

  public static int ipToInt(String addr)
  {
    String[] addrArray = addr.split("\\.");
    int num = 0;
    for (int i = 0; i < addrArray.length; i++)
    {
      int power = 3 - i;
      num += (Integer.parseInt(addrArray[i]) % 256) << (8 * power);
    }
    
    return num;
  }

  public static  String intToIp(int i)
  {
    return (i >> 24 & 0xFF)         +  "." +
      (i >> 16 & 0xFF) + "." +
      (i >> 8 & 0xFF) + "." +
      (i & 0xFF);
  }

  /**
   * Reads four bytes little-endian, so {0x6A, 0, 0, 0} gives 106; ClientSocket.receive reads the
   * packet length this way from offset 2.
   */
  public static int getIntValue(byte[] pBuf, int iOffset)
  {
	return (pBuf[iOffset]&0xFF) + ((pBuf[iOffset+1]&0xFF)<<8) + ((pBuf[iOffset+2]&0xFF)<<16) + ((pBuf[iOffset+3]&0xFF)<<24);
  }
  
  /**
   * Swaps byte order, so 0x11223344 becomes 0x44332211; the masks drop the sign bits that the
   * right shifts bring in.
   */
  public static int reverseIntValue(int iValues)
  {
  	int iResult = 0;
  	iResult += (((iValues<<24)) & 0xFF000000);
  	iResult += (((iValues<<8)) & 0x00FF0000);
  	iResult += (((iValues>>8)) &0x0000FF00);
  	iResult += (((iValues>>24)) &0x000000FF);
  	return iResult;
  }
  
  public static void setIntValue(byte[] pBuf, int iOffset, int iValues)
  {
  	pBuf[iOffset] = (byte)((iValues&0x000000ff));
  	pBuf[iOffset+1] = (byte)((iValues&0x0000ff00)>>8);
  	pBuf[iOffset+2] = (byte)((iValues&0x00ff0000)>>16); 
  	pBuf[iOffset+3] = (byte)((iValues&0xff000000)>>24);
  	
  }
  
  public static void setWordValue(byte[] pBuf, int iOffset, short shValue)
  {
  	pBuf[iOffset] = (byte)((shValue&0x00ff));
  	pBuf[iOffset+1] = (byte)((shValue&0xff00)>>8);
  }

  /**
   * Reads two bytes little-endian, so {0x34, 0x12} gives 0x1234; values with the high bit set come
   * out negative after the cast.
   */
  public static short getWordValue(byte[] pBuf, int iOffset)
  {
  	short shResult = (short) (((pBuf[iOffset+1]&0xFF)<<8)&0xFF00);
  	shResult += (pBuf[iOffset]&0xff);
  	
  	return shResult;
  }

  /**
   * Copies from index 0 of both arrays. A bounds error is logged and swallowed, and
   * System.arraycopy leaves pDes untouched in that case.
   */
  public static void copyArray(byte[] pDes, byte[] pRes, int iLength)
  {
    try 
    {
      System.arraycopy(pRes, 0, pDes, 0, iLength); 
    }
	catch(Exception e)
	{
		System.out.println("AlgorithmClass------copyArray---------ArrayIdxOutOfBounds");
		e.printStackTrace();
	}
  }

  public static void copyArray(byte[] pDes, int iDesOffset, byte[] pRes, int iResOffset, int iLength)
  {
	try
	{
		System.arraycopy(pRes, iResOffset, pDes, iDesOffset, iLength); 
	}
	catch(Exception e)
	{
		System.out.println("AlgorithmClass------copyArray()---------ArrayIdxOutOfBounds");
		e.printStackTrace();
	}
  }

  /**
   * Copies at most iLength bytes and stops at the string's length in characters; no terminating
   * zero is written.
   */
  public static void copyString(byte[] pDes, int iDesOffset, String strRes, int iLength)
  {
  	for (int iLoop=0; (iLoop<iLength)&&(iLoop < strRes.length()); iLoop++)
  	{
  		pDes[iDesOffset+iLoop] = strRes.getBytes()[iLoop];
  	}	
  }

  public static void memSet(byte[] pDes, byte bValue, int iLength)
  {
  	for (int iLoop=0; iLoop<iLength; iLoop++)
  	{
  		pDes[iLoop] = bValue;
  	}
  }
  
  /**
   * Expects the payload already at offset 6 and returns the total length, so iLength 100 writes
   * 106 into bytes 2 to 5.
   */
  public static int makePackage(byte[] pBuf, byte bProtocolType, int iLength)
  {
  	int iResult = iLength + AlgorithmClass.getDefaultProtocolHeadLength(); 
  	pBuf[0] = (byte)0xFF;
  	pBuf[1] = bProtocolType;
  	setIntValue(pBuf, 2, iResult);//小
  	
  	return iResult;
  }
  
  /**
   * Deletes children depth first and stops at the first one that fails, returning false. An empty
   * folder, or a path whose list() is null, is deleted directly, and true is returned if that
   * worked.
   */
  public static boolean deleteFolder(File folder) 
  {
      try 
      {
    	  boolean deleted = false;
    	  
      	String[] childs = folder.list();
      	if (childs != null && childs.length > 0) 
      	{
      		for(int i = 0; i < childs.length; i++) 
      		{
      			String childName = childs[i];
      			String childPath = folder.getPath() + File.separator + childName;
      			File filePath = new File(childPath);
      			if (filePath.exists() && filePath.isFile())
      			{
		              if(filePath.delete())
		              {
		            	  deleted = true;
		              }else
		              {
		            	  deleted = false;
		            	  break;
		              }
      			}else if(filePath.exists() && filePath.isDirectory())
      			{
		              if(deleteFolder(filePath))
		              {
		            	  deleted = true;
		              }else
		              {
		            	  deleted = false;
		            	  break;
		              }
    			}
          }
      		
      	}else if(folder.delete())
        {
      		deleted = true;
      	}
      	
        // Removes the folder once its children are gone; its result does not change the return
        // value.
        folder.delete();
        return deleted;
      } 
      catch (Exception e) 
      {
    	  e.printStackTrace(); 
      }
      return false;
  }
  
  /**
   * Returns true when the path already exists, otherwise the result of mkdirs, which also creates
   * missing parents.
   */
  public static boolean createFolder(String strPath)
  {
	  boolean bRet = true;
	  try
	  {
	      File dirFile=new File(strPath);
	      if(!dirFile.exists() && !dirFile.isDirectory())
	      {
	    	  bRet = dirFile.mkdirs();
	      }
	  }
	  catch(Exception e)
	  {
		  e.printStackTrace();
		  bRet = false;
	  }
	  return bRet;
  }
}
