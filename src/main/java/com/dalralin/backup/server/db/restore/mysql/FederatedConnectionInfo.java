package com.dalralin.backup.server.db.restore.mysql;

import com.dalralin.backup.server.db.DatabaseConnectionInfo;

public class FederatedConnectionInfo extends DatabaseConnectionInfo {

	public FederatedConnectionInfo() {
	}
	public String getDatabaseURL(String tableName){
		String url = getDatabaseURL();
		url = url + "/" + tableName;
		return url;
	}

	@Override
	public String getDatabaseURL() {
		String url = "mysql://";
		if(getUserName() != null ){
			url+=getUserName();
		}
		if(getPassword() != null ){
			url+=":"+getPassword();
		}
		// A null host falls back to the loopback address.
		if(getHostName() == null){
			url+="@127.0.0.1";
		}else{
			url+="@"+getHostName();
		}
		if(getPort() != null ){
			url+=":"+getPort();
		}
		if(getDatabaseName() != null ){
			url+="/"+getDatabaseName();
		}
		return url;
	}

}
