/*
 * Runs remote pairing. On creation it subscribes to found-library updates, starts
 * LibraryLocatorService and launches a worker thread. That thread makes a random GUID and
 * four-digit code, hashes them into a checksum, announces the code, advertises a
 * _touch-remote._tcp service on port 9025 through JmDNS, and then serves plain HTTP on that port.
 * A request whose pairingcode matches the checksum gets a 200 reply with a tagged binary body, and
 * the loop ends once finishPair stores the named library in the paired-library database. Any other
 * request gets an empty 404.
 */
package com.ixrelin.retune.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.Notification;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.retune.R;
import com.ixrelin.retune.data.Library;
import com.ixrelin.retune.database.PairedLibraryDataSource;
import com.ixrelin.retune.notifications.NotificationType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class PairingService extends Service implements INotificationListener<NotificationType>
{
	private final IBinder binder = new PairingServiceBinder();
	private final String TAG = PairingService.class.getSimpleName();

	public class PairingServiceBinder extends Binder
	{
		public PairingService getService()
		{
			return PairingService.this;
		}
	}

	/**
	 * Only FOUND_LIBRARIES_CHANGED is subscribed, so handleNotification sees just that type.
	 */
	private static final NotificationType[] s_interestedTypes = new NotificationType[] { NotificationType.FOUND_LIBRARIES_CHANGED };

	private Thread pairingThread = null;
	private String pairingGuid = null;
	/**
	 * Four digits from 0 to 9, one per Byte; they are emitted to listeners and mixed into the
	 * checksum.
	 */
	private ArrayList<Byte> pairingCode = null;
	/**
	 * Upper-case hex MD5 of the GUID and code, compared as a string with the pairingcode query
	 * value.
	 */
	private String checksum = null;
	public static final String REMOTE_TYPE = "_touch-remote._tcp.local.";
	private JmDNS jmDNS = null;
	private WifiManager.MulticastLock lock;
	private ServerSocket server = null;
	/**
	 * runServer and server are touched under lockingObject, so either startHTTPServer sees the
	 * stop flag after opening its socket, or onDestroy sees the socket and closes it.
	 */
	private boolean runServer = true;
	private final Object lockingObject = new Object();
	private static final int PORT = 9025;
	/**
	 * Replaced wholesale by each FOUND_LIBRARIES_CHANGED body; finishPair looks names up here
	 * using the servicename query value.
	 */
	private Map<String, Library> foundsLibraries = new HashMap<String, Library>();

	private static final char[] _nibbleToHex = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * Each byte is masked to 0-255 and split into its high and low nibbles; 0x3A gives "3A", and
	 * -1 gives "FF".
	 */
	private static String toHex(byte[] code)
	{
		final StringBuilder result = new StringBuilder(code.length * 2);

		for (int i = 0; i < code.length; ++i)
		{
			final int b = code[i] & 0xFF;
			result.append(_nibbleToHex[b / 16]).append(_nibbleToHex[b % 16]);
		}

		return result.toString();
	}

	/**
	 * Inverse of toHex: each pair of hex characters becomes one byte, so "3A" gives 0x3A; an odd
	 * length makes the last pair read past the end and throw StringIndexOutOfBoundsException.
	 */
	public static byte[] hexStringToByteArray(String s)
	{
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2)
		{
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		NotificationEmitter.getInstance().addListener(s_interestedTypes, this);

		// Discovery is tied to this service's lifetime: the locator starts here and is stopped in
		// onDestroy.
		Intent intent = new Intent(this, LibraryLocatorService.class);
		this.startService(intent);

		startPairingServer();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		synchronized (lockingObject)
		{
			// Cleared under lockingObject, so a server start that has not yet opened its socket
			// returns instead of emitting PAIR_READY.
			runServer = false;
			
			Log.e(TAG, "Destroying pairing server");

			NotificationEmitter.getInstance().removeListener(s_interestedTypes, this);

			Intent intent = new Intent(this, LibraryLocatorService.class);
			this.stopService(intent);

			if (server != null && server.isClosed() == false)
			{
				try
				{
					// Closing the socket makes a blocked accept throw, which ends the HTTP loop
					// through its IOException handler.
					server.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent arg0)
	{
		return binder;
	}

	@Override
	public void handleNotification(Notification<NotificationType> notification)
	{
		switch (notification.getType())
		{
			case FOUND_LIBRARIES_CHANGED:
				synchronized (this)
				{
					// The body is the cloned map from LibraryLocatorService, so puts made here do
					// not reach the locator's own map.
					this.foundsLibraries = (Map<String, Library>) notification.getBody();
				}
		}
	}

	private void generatePairingGuid()
	{
		SecureRandom random = new SecureRandom();
		byte[] pairingGuidBytes = new byte[8];
		random.nextBytes(pairingGuidBytes);
		pairingGuid = toHex(pairingGuidBytes);
	}

	private void generatePairingCode()
	{
		SecureRandom random = new SecureRandom();
		pairingCode = new ArrayList<Byte>(4);
		for (int x = 0; x < 4; x++)
		{
			byte num = (byte) (Math.abs(random.nextInt()) % 10);
			pairingCode.add(num);
		}
	}

	private void generateChecksum()
	{
		try
		{
			// The hashed text is the GUID, then each digit followed by a NUL; GUID G with code
			// 1234 hashes G, 1, NUL, 2, NUL, 3, NUL, 4, NUL.
			String pairGuidString = pairingGuid;
			for (int x = 0; x < pairingCode.size(); x++)
			{
				pairGuidString += pairingCode.get(x).toString();
				pairGuidString += "\0";
			}

			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(pairGuidString.getBytes());
			byte[] md5Hash = digest.digest();
			checksum = toHex(md5Hash);
		}
		catch (NoSuchAlgorithmException e)
		{
			Log.e(TAG, "No MD5 algorithm found");
			checksum = "";
		}
	}

	public static byte[] PAIRING_DATA = new byte[] { 0x63, 0x6D, 0x70, 0x61, // cmpa message item
			0x00, 0x00, 0x00, 0x3A, // length of content
			0x63, 0x6D, 0x70, 0x67, // cmpg
			0x00, 0x00, 0x00, 0x08, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, // length and guid
			0x63, 0x6D, 0x6E, 0x6D, // cmnm
			0x00, 0x00, 0x00, 0x16, // length
			0x41, 0x64, 0x6D, 0x69, 0x6E, 0x69, 0x73, 0x74, 0x72, 0x61, 0x74, 0x6F, 0x72, (byte) 0xE2, (byte) 0x80, (byte) 0x99, 0x73, 0x20, 0x69, 0x50, 0x6F, 0x64, // Administrator’s iPod
			0x63, 0x6D, 0x74, 0x79, // cmty string
			0x00, 0x00, 0x00, 0x04, // length
			0x69, 0x50, 0x6F, 0x64 // iPod
	};

	private void startPairingServer()
	{
		Log.e(TAG, "Starting pairing server!");

		pairingThread = new Thread(new Runnable()
		{

			public void run()
			{
				generatePairingGuid();
				generatePairingCode();
				generateChecksum();

				NotificationEmitter.getInstance().emitNotification(NotificationType.PAIRING_CODE_GENERATED, pairingCode);

				// TXT record of the advertised service; Pair publishes the same GUID that the 200
				// reply returns in its cmpg section.
				HashMap<String, String> values = new HashMap<String, String>();
				values.put("DvNm", Build.MODEL);
				values.put("RemV", "10000");
				values.put("DvTy", "iPod");
				values.put("RemN", "Remote");
				values.put("txtvers", "1");
				values.put("Pair", pairingGuid);

				// 24 zeros followed by the 16 hex GUID characters, 40 characters in all.
				String instanceName = "000000000000000000000000" + pairingGuid;
				final ServiceInfo pairservice = ServiceInfo.create(REMOTE_TYPE, instanceName, PORT, 0, 0, values);

				try
				{
					// The service's own monitor is also taken by finishPair and
					// handleNotification, so JmDNS setup does not overlap them.
					synchronized (PairingService.this)
					{
						WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);

						WifiInfo wifiinfo = wifi.getConnectionInfo();
						int intaddr = wifiinfo.getIpAddress();

						byte[] byteaddr = new byte[] 
						{ 
							(byte) (intaddr & 0xff), 
							(byte) (intaddr >> 8 & 0xff), 
							(byte) (intaddr >> 16 & 0xff),
							(byte) (intaddr >> 24 & 0xff) 
						};

						InetAddress addr = InetAddress.getByAddress(byteaddr);
						jmDNS = JmDNS.create(addr);
						jmDNS.registerService(pairservice);
					}

					// Blocks until pairing completes or the socket fails; the finally block then
					// withdraws the mDNS advertisement.
					startHTTPServer();
				}
				catch (IOException ex)
				{
					Log.e(TAG, "Unable to start pairing server due to IOException: " + ex.getMessage());
				}
				finally
				{
					Log.w(TAG, "Unregistering our pairing server mDNS entry.");

					if (jmDNS != null)
					{
						if (pairservice != null)
						{
							jmDNS.unregisterService(pairservice);
						}

						try
						{
							jmDNS.close();
						}
						catch (Exception e)
						{
						}

						jmDNS = null;
					}
				}
			}

		});

		pairingThread.start();

	}

	private void startHTTPServer() throws IOException
	{
		Socket socket = null;
		OutputStream output = null;
		BufferedReader br = null;
		String pairingCode = null;
		String serviceName = null;

		Log.i(TAG, "Waiting for an iTunes pair request");

		boolean paired = false;

		try
		{
			synchronized (lockingObject)
			{
				// If onDestroy has already run, this socket is closed by the finally block after
				// the early return.
				server = new ServerSocket(PORT);

				if (runServer == true)
				{
					NotificationEmitter.getInstance().emitNotification(NotificationType.PAIR_READY);
				}
				else
				{
					return;
				}
			}

			// Each pass accepts one connection, reads its header, answers and closes it; only a
			// successful finishPair ends the loop.
			while (!paired)
			{
				boolean triedPaired = false;

				Log.i(TAG, "Waiting for pairing connections...");
				socket = server.accept();
				Log.i(TAG, "Pairing connection made.  Trying to validate...");

				output = socket.getOutputStream();
				InetSocketAddress socketAddress = (InetSocketAddress) socket.getRemoteSocketAddress();

				// HTTP request
				Log.i(TAG, "Got iTunes pair request.  Data contains: ");
				br = new BufferedReader(new InputStreamReader(socket.getInputStream()));

				String line = null;
				int x = 0;
				String getLine = "";
				// Reads header lines up to the first blank line or end of stream, keeping the
				// first non-empty one; any request body is left unread.
				while ( (line = br.readLine()) != null)
				{
					if (!line.equals(""))
					{
						Log.i(TAG, line);

						if (x == 0)
						{
							getLine = line;
						}

						x++;
					}
					else
					{
						break;
					}
				}

				byte[] response = new byte[0];

				// The default answer is an empty 404, kept unless a matching pairingcode and a
				// servicename both arrive.
				byte[] header = String.format(Locale.ENGLISH, "HTTP/1.1 404 NOT FOUND\r\nContent-Length: %d\r\n\r\n", response.length).getBytes();

				byte[] reply = new byte[header.length + response.length];

				int queryStringStart = getLine.indexOf('?');
				if ((queryStringStart > 0) && (getLine.length() + 1) > queryStringStart)
				{

				}

				// With no '?' in the line indexOf gives -1, so the whole request line is parsed as
				// the query string.
				String queryString = getLine.substring(queryStringStart + 1);

				String[] options = queryString.split("&");
				for (String option : options)
				{
					String[] keyValuePair = option.split("=");
					if (keyValuePair.length == 2)
					{
						String key = keyValuePair[0];
						String value = keyValuePair[1];

						// A value ends at the first space, which drops the HTTP version: "GET
						// /pair?pairingcode=AB12&servicename=XY HTTP/1.1" yields AB12 and XY.
						int spaceValue = value.indexOf(' ');
						if (spaceValue >= 0)
						{
							value = value.substring(0, spaceValue);
						}

						if (key.equals("pairingcode"))
						{
							pairingCode = value;
						}
						else if (key.equals("servicename"))
						{
							serviceName = value;
						}
					}
				}

				if (pairingCode != null && serviceName != null)
				{
					// equals is case-sensitive, so the client must send the upper-case hex form
					// exactly.
					if (pairingCode.equals(this.checksum))
					{
						/*
						 * cmpa (container) cmpg cmnm cmty
						 */

						byte[] pairingGuidData = hexStringToByteArray(this.pairingGuid);
						int pairingArrayLength = (Integer.SIZE / 8) + "cmpg".length() + pairingGuidData.length;

						pairingArrayLength += (Integer.SIZE / 8) + "cmnm".length() + Build.MODEL.length();

						String deviceType = "iPod";
						pairingArrayLength += (Integer.SIZE / 8) + "cmty".length() + deviceType.length();

						int cmpaLength = pairingArrayLength; // This isn't a mistake, we're storing the length right now.

						// cmpaLength leaves out the cmpa tag and its length, and this line adds
						// those 8 bytes; a 5-character model gives 16 + 13 + 12 = 41 content bytes
						// and a 49-byte buffer.
						pairingArrayLength += (Integer.SIZE / 8) + "cmpa".length(); // length of the cmpa string plus the length of the array.

						ByteBuffer buffer = ByteBuffer.allocate(pairingArrayLength);

						// put the cmpa section
						buffer.put("cmpa".getBytes());
						// ByteBuffer writes ints big-endian by default, giving 4-byte
						// network-order lengths after each tag.
						buffer.putInt(cmpaLength);

						// put the cmpg section
						buffer.put("cmpg".getBytes());
						buffer.putInt(pairingGuidData.length); // pairingGuid length
						buffer.put(pairingGuidData); // pairingGuid data

						// put the cmnm section
						buffer.put("cmnm".getBytes());
						buffer.putInt(Build.MODEL.getBytes().length);
						buffer.put(Build.MODEL.getBytes());

						buffer.put("cmty".getBytes());
						buffer.putInt(deviceType.getBytes().length);
						buffer.put(deviceType.getBytes());

						response = buffer.array();
						header = String.format(Locale.ENGLISH, "HTTP/1.1 200 OK\r\nContent-Length: %d\r\n\r\n", response.length).getBytes();

						reply = new byte[header.length + response.length];

						triedPaired = true;
					}
					else
					{
						Log.e(TAG, "iTunes tried to pair with: " + pairingCode);
					}
				}

				System.arraycopy(header, 0, reply, 0, header.length);
				System.arraycopy(response, 0, reply, header.length, response.length);

				Log.i(TAG, "Responding to iTunes pair request with:");
				Log.i(TAG, new String(header));

				output.write(reply);

				output.flush();
				output.close();
				output = null;

				br.close();
				socket.close();

				if (triedPaired)
				{
					// finishPair only succeeds for a servicename that the locator has already
					// reported.
					if (this.finishPair(serviceName))
					{
						paired = true;
						NotificationEmitter.getInstance().emitNotification(NotificationType.PAIR_COMPLETE, serviceName);
					}
					else
					{
						// Otherwise a placeholder library is built from the peer's address and
						// port 3689 and stored so the second finishPair can find it; if that still
						// fails, listeners are told to try manual pairing.
						Library library = new Library();
						library.setAddress(socketAddress.getAddress().getHostAddress());
						library.setPort(3689);
						library.setPairingGuid(this.pairingGuid); 
						library.setName(serviceName);
						library.setDatabaseId("unkown");
						library.setLibraryName(getString(R.string.unknown));

						this.foundsLibraries.put(library.getName(), library);

						if (this.finishPair(serviceName))
						{
							NotificationEmitter.getInstance().emitNotification(NotificationType.PAIR_COMPLETE, serviceName);
						}
						else
						{
							NotificationEmitter.getInstance().emitNotification(NotificationType.TRY_FOR_MANUAL_PAIR, library);
						}
					}
				}
			}
		}
		catch (IOException ex)
		{
			Log.e(TAG, "Caught an IOException while HTTP server was running.  Just closing it and moving on.  Exceptoin was: " + ex.getMessage());
		}
		finally
		{
			if (output != null)
			{
				output.close();
			}

			if (server != null && server.isClosed() == false)
			{
				server.close();
			}
		}
	}

	/**
	 * Copies the current GUID onto the found library named serviceName and writes it to
	 * PairedLibraryDataSource. It returns false for an unknown name or an SQLException, and the
	 * data source is closed in the finally block.
	 */
	private boolean finishPair(String serviceName)
	{
		boolean result = false;

		synchronized (this)
		{
			if (this.foundsLibraries.containsKey(serviceName))
			{
				Library library = this.foundsLibraries.get(serviceName);
				library.setPairingGuid(this.pairingGuid);

				PairedLibraryDataSource libraryDb = null;
				try
				{
					libraryDb = new PairedLibraryDataSource(this);
					libraryDb.open();
					libraryDb.addPairedLibrary(library);
					
					result = true;
				}
				catch (SQLException e)
				{
					Log.e(TAG, "Unable to store paired library: " + e.getMessage());
				}
				finally
				{
					if (libraryDb != null)
					{
						libraryDb.close();
					}
				}
			}
		}

		return result;
	}
}
