/*
 * Fixed lookup from leave status code to LeaveInfo, filled once at class load with codes 1, 2 and
 * 3; get returns null, and contains false, for any other code.
 */
package com.obteria.macyandlarry.util;

import com.obteria.macyandlarry.entity.LeaveInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * @Title: LeaveInfoRegistry.java
 */
public class LeaveInfoRegistry {
	static Map<Integer, LeaveInfo> leaveInfoMap = new HashMap<Integer, LeaveInfo>();

	static {
		LeaveInfo info;

		info = new LeaveInfo(2, "驳回");
		leaveInfoMap.put(info.status, info);

		info = new LeaveInfo(1, "批假");
		leaveInfoMap.put(info.status, info);

		info = new LeaveInfo(3, "销假");
		leaveInfoMap.put(info.status, info);
	}

	public static LeaveInfo get(int status) {
		return leaveInfoMap.get(status);
	}

	public static boolean contains(int status) {
		return get(status) != null;
	}
}
