package cn.cyrelio.mobilevideo.entity;

/**
 * One row of the device tree: a group, a device, a camera channel or an alarm zone.
 */
public class Node
{
	private String name;		// 名称
	private int id;				// 数据库记录号 _id
	private int type;			// 节点类型：1 分组，2 设备，3 通道，4 报警防区
	private int state;			// 在线状态：0 离线，1 在线
	private int nodeID;			// 节点号
	private int parentID;		// 父节点号
	private String videoType;	// 设备硬件版本
	private int alert;			// 防区状态：0 撤防，1 布防
	private int inforID;		// 设备散列值

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getState()
	{
		return state;
	}

	public void setState(int state)
	{
		this.state = state;
	}

	public int getNodeID()
	{
		return nodeID;
	}

	public void setNodeID(int nodeID)
	{
		this.nodeID = nodeID;
	}

	public int getParentID()
	{
		return parentID;
	}

	public void setParentID(int parentID)
	{
		this.parentID = parentID;
	}

	public String getVideoType()
	{
		return videoType;
	}

	public void setVideoType(String videoType)
	{
		this.videoType = videoType;
	}

	public int getAlert()
	{
		return alert;
	}

	public void setAlert(int alert)
	{
		this.alert = alert;
	}

	public int getInforID()
	{
		return inforID;
	}

	@Override
	public String toString()
	{
		return "Node [name=" + name + ", id=" + id + ", type=" + type + ", state=" + state
				+ ", nodeID=" + nodeID + ", parentID=" + parentID + ", videoType=" + videoType
				+ ", alert=" + alert + ", inforID=" + inforID + "]";
	}
}
