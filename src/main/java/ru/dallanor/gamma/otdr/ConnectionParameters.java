/*
 * Holds TL1 connection settings (host, port and a recent-host list) as a Serializable object.
 * addHost keeps the list in most-recent-first order, without duplicates and with at most
 * MAX_HOST_LIST_SIZE entries.
 */
package ru.dallanor.gamma.otdr;

import java.io.Serializable;

// TL1
public class ConnectionParameters implements Serializable {

	static final long serialVersionUID = 1L;

	static public final String DEFAULT_HOST       = "192.168.1.252";
	static public final String[] DEFAULT_HOST_LIST = {DEFAULT_HOST};
	static public final int    DEFAULT_PORT       = 24;

	public int    port           = DEFAULT_PORT;
	public String host           = DEFAULT_HOST;
	static private int MAX_HOST_LIST_SIZE = 10;
	public String[] hostList  = DEFAULT_HOST_LIST;

	/// сделать параметры по умолчанию
	public void setDefault() {
		host = DEFAULT_HOST;
		port = DEFAULT_PORT;
		// The static default array is shared, not copied. addHost always assigns a new array and
		// never writes into the old one, so the shared default is left unchanged.
		hostList = DEFAULT_HOST_LIST;
	}

	/// Ставит хост в начало списка, убирая повторы и ограничивая размер списка
	public void addHost(String currentHost)	{
		// A null or empty list becomes one empty string, so the copy loop below has something to
		// compare against.
		if(null == hostList || 1 > hostList.length)	{
			hostList = new String[1];
			hostList[0]="";
		}
		int index, backupIndex = 0, backupCount = 0;

		String backup[] = new String[hostList.length];
		for (index = 0; index < backup.length; index ++){
			// currentHost must be non-null for compareTo. Exact matches are dropped so the host
			// appears only once, at the front.
			if(0 != (currentHost.compareTo(hostList[index]))){
				backup[backupCount] = hostList[index];
				backupCount++;
			}
		}

		// Example: the list [a,b,c] plus b gives backup [a,c] and the result [b,a,c]. When the
		// list is full, the oldest entries past the cap are dropped.
		hostList = new String[backupCount + 1 < MAX_HOST_LIST_SIZE ? backupCount + 1 : MAX_HOST_LIST_SIZE];
		hostList[0] = currentHost;
		for (index = 1; index < hostList.length; index ++) {
			hostList[index] = backup[backupIndex];
			backupIndex++;
		}
	}
}
