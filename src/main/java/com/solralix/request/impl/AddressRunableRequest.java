/*
 * Flattens a three-level address tree from a JSON array into DBAddress rows and hands them all to
 * DBAddressManager in one insertData call, meant to run on its own thread. Each level nests its
 * children under the key "sub".
 */
package com.solralix.request.impl;

import com.solralix.moneytree.db.DBAddressManager;
import com.solralix.moneytree.db.entity.DBAddress;
import com.solralix.util.dLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 异步操作，插入地址数据库
 */
public class AddressRunableRequest implements Runnable{
	
	public static final String TAG="AddressRunableRequest";

	JSONArray jarr;
	public AddressRunableRequest(JSONArray jarr) {
		this.jarr=jarr;
	}
	@Override
	public void run() {
		// Ids come from three counters: the top level counts from 1, the second from 101 and the
		// third from 1001. Each counter runs across the whole pass, not per parent, and each
		// child's pid is its parent's current id. Example: a first province with two cities, and
		// three districts under the first city, gives province 1, cities 101 and 102 with pid 1,
		// and districts 1001 to 1003 with pid 101.
		int firstId=0;
		int secondId=100;
		int thirdId=1000;
		ArrayList<DBAddress> adds=new ArrayList<DBAddress>();
		if (jarr!=null&&jarr.length()>0) {
			for (int i = 0; i < jarr.length(); i++) {
				JSONObject addJson=jarr.optJSONObject(i);
				DBAddress add=new DBAddress();
				add.setId(++firstId);
				add.setName(addJson.optString("name"));
				add.setPid(0);
				add.setRemark(addJson.optString("remark"));
				JSONArray secondJArr=addJson.optJSONArray("sub");
				adds.add(add);
				if (secondJArr!=null&&secondJArr.length()>0) {
					for (int j = 0; j < secondJArr.length(); j++) {
						DBAddress secondAdd=new DBAddress();
						JSONObject secondJson=secondJArr.optJSONObject(j);
						secondAdd.setId(++secondId);
						secondAdd.setName(secondJson.optString("name"));
						secondAdd.setPid(firstId);
						secondAdd.setRemark(secondJson.optString("remark"));
						
						JSONArray thirdArray=secondJson.optJSONArray("sub");
						adds.add(secondAdd);
						if (thirdArray!=null&&thirdArray.length()>0) {
							for (int k = 0; k < thirdArray.length(); k++) {
								DBAddress thirdAdd=new DBAddress();
								JSONObject thirdJson=thirdArray.optJSONObject(k);
								thirdAdd.setId(++thirdId);
								thirdAdd.setName(thirdJson.optString("name"));
								thirdAdd.setPid(secondId);
								thirdAdd.setRemark(thirdJson.optString("remark"));
								adds.add(thirdAdd);
							}
						}
					}
				}
				
			
			}
			DBAddressManager.getInstance().insertData(adds);
		}else {
			// A null or empty array writes nothing to the database.
			dLog.i(TAG, "address is null");
		}
	}

}
