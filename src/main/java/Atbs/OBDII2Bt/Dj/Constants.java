/*
 * Keeps the latest decoded live values (11 ints) and raw trouble-code bytes (10) in static arrays.
 * HomeScreen writes them and the display screens read them. Out-of-range indexes are ignored on
 * write and read back as 0.
 */
package Atbs.OBDII2Bt.Dj;

//保存OBDII数据与故障码，供各画面读取
public class Constants {
	
	/**
	 * Static, so values are shared by every activity in the process and start at zero until the
	 * first frame arrives.
	 */
	private static int[] OBDII=new int[11];
	private static byte[] OBDIIerr=new byte[10];
	public static void putOBDII(int index, int i)
	{
		if(index<11&&index>=0)
		{//索引在范围内才储存
			OBDII[index]=i;//将传送过来的OBDII数据，储存起来。 
		}
	}
	public static int getOBDII(int index)
	{	
		if(index<11&&index>=0)
		{
			return OBDII[index];//传給引叫此函式的OBDII界面 
		}
		return 0;
	}
	public static void putOBDIIerr(int index,byte txt)
	{
		if(index<10&&index>=0)
		{
			OBDIIerr[index]=txt;
		}//将传送过来的OBDII诊断码值，储存起来。 
	}
	public static byte getOBDIIerr(int index)
	{
		if(index<10&&index>=0)
		{
			return OBDIIerr[index];
		}//传給引叫此函式的DiogInfo界面 
		return 0;
	}                        
	
	
}
