/*
 * Base for workers that test a database connection. It holds the connection details and gives
 * subclasses the set of host names and addresses found on the local machine's network interfaces.
 */
package com.dalralin.backup.server.worker.db;

import com.dalralin.backup.server.db.DatabaseConnectionInfo;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.worker.BaseWorker;
import com.dalralin.backup.server.worker.WorkerException;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import mazz.i18n.annotation.I18NMessage;

public abstract class DatabaseTestConnectionWorker  extends BaseWorker {

	/**
	 * Set only by the two-argument constructor, so it stays null after the one-argument
	 * constructor unless a subclass assigns it.
	 */
	protected DatabaseConnectionInfo info;

	/**
	 *  Repository Key: Errors.Main.failed-to-determine-host-and-ip-addresses-for-local-host
	 */
	@I18NMessage(value = "Failed to determine host and IP addresses for local host")
	public static final String FAILED_TO_DETERMINE_HOST_AND_IP_ADDRESSES_FOR_LOCAL_HOST = "Errors.Main.failed-to-determine-host-and-ip-addresses-for-local-host";
	
	/**
	 * @param context
	 */
	public DatabaseTestConnectionWorker(TaskExecutionContext context) {
		super(context);
	}

	/**
	 * @param context
	 * @param info
	 */
	public DatabaseTestConnectionWorker(TaskExecutionContext context, DatabaseConnectionInfo info) {
		super(context);
		this.info = info;
	}

	/**
	 * @return the host names and addresses of all local interfaces, except the local host address itself
	 * @throws WorkerException 
	 */
	protected Set<String> getLocalHostnamesAndIPs() throws WorkerException {
		// A HashSet drops duplicates, such as a name that appears on several interfaces.
		Set<String> localHostnamesAndIPs = new HashSet<String>();
		
		try {
			Enumeration <NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
			
			// Resolved once before the loop; any interface address equal to it is skipped.
			InetAddress localhost = InetAddress.getLocalHost();
			
			while(networkInterfaces.hasMoreElements()) {
				Enumeration<InetAddress> addresses = networkInterfaces.nextElement().getInetAddresses();
				
				while(addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					
					if(address.equals(localhost)) {
						continue;
					}
					
					// getHostName may do a reverse lookup and falls back to the textual address,
					// so both entries can be identical and collapse into one.
					localHostnamesAndIPs.add(address.getHostName());
					localHostnamesAndIPs.add(address.getHostAddress());
				}
			}
		} catch (UnknownHostException e) {
			throw new WorkerException(e, FAILED_TO_DETERMINE_HOST_AND_IP_ADDRESSES_FOR_LOCAL_HOST);
		} catch (SocketException e) {
			// Both lookup failures map to the same message key.
			throw new WorkerException(e, FAILED_TO_DETERMINE_HOST_AND_IP_ADDRESSES_FOR_LOCAL_HOST);
		}
		
		// Empty if no address other than the local host address was found.
		return localHostnamesAndIPs;
	}

}
