/*
 * Discovers libraries that advertise the _touch-able._tcp service over multicast DNS and keeps
 * them in a map keyed by name. onCreate starts a worker thread that takes a Wi-Fi multicast lock,
 * opens JmDNS on the device's Wi-Fi address and registers a listener. The thread then waits on the
 * notifier monitor until onDestroy sets stopped and wakes it, and only then tears everything down.
 * Resolved services become Library entries and removed ones are dropped, and each change emits
 * FOUND_LIBRARIES_CHANGED carrying a copy of the map.
 */
package com.ixrelin.retune.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.retune.data.Library;
import com.ixrelin.retune.notifications.NotificationType;

import java.net.InetAddress;
import java.util.HashMap;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class LibraryLocatorService extends Service 
{
	private final IBinder binder = new LibraryLocatorServiceBinder();
	private final String TAG = this.getClass().getSimpleName();
	private WifiManager.MulticastLock lock;
	private JmDNS jmDNS = null;
	private static final String TOUCHABLE_SERVICE = "_touch-able._tcp.local.";
	/**
	 * Monitor shared by the worker thread and onDestroy; stopped is only read and written while
	 * holding it.
	 */
	private Object notifier  = new Object();
	private boolean stopped = false;
	private TouchableServiceListener listener = new TouchableServiceListener();
	/**
	 * Guarded by the service instance's own monitor, not by notifier; a service that resolves
	 * again under the same name replaces its earlier entry.
	 */
	private HashMap<String, Library> foundLibraries = new HashMap<String, Library>();
	
	public class LibraryLocatorServiceBinder extends Binder {
        public LibraryLocatorService getService() 
        {
            return LibraryLocatorService.this;
        }
    }
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		try
		{
			Log.d(TAG, "Starting library locator!");
			
			Thread addlistener = new Thread(new Runnable(){
				@Override
				public void run()
				{
					try
					{
						synchronized(notifier)
						{
							Log.i(TAG, "Starting the library locator");
							
							WifiManager wifi=(WifiManager)getSystemService(Context.WIFI_SERVICE);
							lock=wifi.createMulticastLock("RetuneLock");
							// With reference counting each acquire needs its own release, which
							// happens once, either on shutdown or in the catch block.
							lock.setReferenceCounted(true);
							lock.acquire();

							WifiInfo wifiinfo = wifi.getConnectionInfo();
							// The code takes the low byte as the first octet, so for example
							// 0x0A01A8C0 becomes 192.168.1.10.
							int intaddr = wifiinfo.getIpAddress();

							byte[] byteaddr = new byte[] 
							{ 
								(byte) (intaddr & 0xff), 
								(byte) (intaddr >> 8 & 0xff), 
								(byte) (intaddr >> 16 & 0xff),
								(byte) (intaddr >> 24 & 0xff) 
							};

							InetAddress addr = InetAddress.getByAddress(byteaddr);
							Log.d(TAG, String.format("using device address: %s", addr.toString()));
							
							jmDNS = JmDNS.create(addr);
							jmDNS.addServiceListener(TOUCHABLE_SERVICE, listener);

							synchronized(notifier)
							{
								// The loop covers spurious wakeups, and it skips the wait entirely
								// if onDestroy set stopped before this point.
								while(!stopped)
								{
									notifier.wait();
								}
							}
							
							Log.i(TAG, "Shuting down library locator");
							
							foundLibraries.clear();
							jmDNS.removeServiceListener(TOUCHABLE_SERVICE, listener);
							jmDNS.close();
							jmDNS = null;
							lock.release();
							lock = null;
						}
					}
					catch (Exception e)
					{
						Log.e(TAG, "Exception in library locator", e);
						// Setup can fail part way, so each resource is checked for null before
						// release, and errors while closing are swallowed.
						if(jmDNS != null)
						{
							try
							{
								jmDNS.removeServiceListener(TOUCHABLE_SERVICE, listener);
								jmDNS.close();
								jmDNS = null;
							}
							catch(Exception ex)
							{}
						}
						
						if(lock != null)
						{
							lock.release();
							lock = null;
						}
					}
				}
			});
			
			addlistener.start();
		}
		catch(Exception e)
		{
			Log.e(TAG, "Exception while create stuff");
		}
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		
		Log.d(TAG, "Stopping library locator!");
		
		synchronized(notifier)
		{
			stopped = true;
			notifier.notifyAll();
		}
	}

	@Override
	public IBinder onBind(Intent intent) 
	{
		return binder;
	}
	
	private void addLibrary(ServiceEvent event)
	{
		Log.i(TAG, "Adding library" + event.getName());
		
		ServiceInfo info = event.getInfo();
		Library library = new Library();
		
		library.setName(event.getName());
		// Only the first IPv4 address is used; the replace strips the slash that
		// InetAddress.toString puts before the address literal.
		library.setAddress(info.getInet4Addresses()[0].toString().replace("/", ""));
		library.setPort(info.getPort());
		library.setLibraryName(info.getPropertyString("CtlN"));
		library.setDatabaseId(info.getPropertyString("DbId"));
		
		synchronized(this)
		{
			foundLibraries.put(library.getName(), library);
		}
		
		// Listeners receive the copy from getFoundLibraries rather than the live map.
		NotificationEmitter.getInstance().emitNotification(NotificationType.FOUND_LIBRARIES_CHANGED, getFoundLibraries(), true);
	}
	
	
	private void removeLibrary(ServiceEvent event)
	{
		String name = event.getName();
		synchronized(this)
		{
			if(foundLibraries.containsKey(name))
			{
				Log.i(TAG, "Removing library: " + name);
				foundLibraries.remove(name);
				NotificationEmitter.getInstance().emitNotification(NotificationType.FOUND_LIBRARIES_CHANGED, getFoundLibraries(), true);
			}
		}
	}
	
	public HashMap<String, Library> getFoundLibraries()
	{
		HashMap<String, Library> foundLibraries = null;
		
		synchronized(this)
		{
			// HashMap.clone is shallow: the map is new, but the Library objects are the same ones
			// held in the live map.
			foundLibraries = (HashMap<String, Library>)this.foundLibraries.clone();
		}
		
		return foundLibraries;
	}
	
	class TouchableServiceListener implements ServiceListener 
	{
		@Override
		public void serviceAdded(ServiceEvent event) 
	    { 
			Log.i(TAG, "Service added: " + event.getName() + "." + event.getType());       
			// Asks JmDNS to resolve the new service; the returned info is ignored, and the library
			// is only recorded from serviceResolved.
			jmDNS.getServiceInfo(event.getType(), event.getName()); 
	    } 	     
	    @Override 
	    public void serviceRemoved(ServiceEvent event) 
	    { 
	    	Log.i(TAG, "Service removed : " + event.getName() + "." + event.getType());  
	    	removeLibrary(event);
	    } 
	    @Override 
	    public void serviceResolved(ServiceEvent event) 
	    { 
	    	Log.w(TAG, "Service resolved: " + event.getInfo());
	    	addLibrary(event);
	    } 
	} 
}
