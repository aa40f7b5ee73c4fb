package com.altavio.nexus;

import com.altavio.camera.CamManager;
import com.altavio.internal.Hashtable_cp;
import com.altavio.internal.Log;
import com.altavio.internal.RbxIOException;
import com.altavio.internal.RbxConstants;
import com.altavio.internal.RbxList_cp;
import com.altavio.internal.RbxUtil;
import com.altavio.internal.Rep;
import com.altavio.internal.Thread_cp;
import com.altavio.internal.Vector_cp;
import com.altavio.internal.WorkerState;
import com.altavio.internal.xml.XmlLits;
import com.altavio.internal.xml.XmlMsgBuilder;
import com.altavio.usbor.UsborManager;
import com.altavio.vision.Vision;

/**
 *  Top-level Nexus class.  Manages the collection of Reps and
 *  all Nexus clients.
 */
public class Nexus
{
	/**
	 * Both version strings are sent in the identity message; NEXUS_VER_STR is also shown in the
	 * About dialog.
	 */
	public static final String				NEXUS_VER_STR		= "1.1.0";
	public static final String				RBX_XML_VER_STR		= "1.1.0";

	private final Vector_cp					allReps				= new Vector_cp();
	/**
	 * Starts at 1 and never becomes 0, so a caller passing 0 as prevMod always gets the full list
	 * on its first call.
	 */
	private int								allRepsMod			= 1;
	private final CleanupThread				maintenanceThread	= new CleanupThread();
	private NexusServer						socketServer		= null;

	// map (String appName => RepNameRecord)
	private final Hashtable_cp				repNames			= new Hashtable_cp();	// grouped by Nexway application

	private final WorkerState				state				= new WorkerState();

	//**  Construction  ****************************************//

	private Nexus()
	{
	}

	//**  Property Accessors  **********************************//

	/**
	 *  Utility function for constructing RbxXml NexusIdentity messages.
	 */
	public XmlMsgBuilder buildIdentityMsg(XmlMsgBuilder xmlMsg)
	{
		if (xmlMsg == null)
		{
			xmlMsg = new XmlMsgBuilder();
		}

		xmlMsg.openMsg()
		      .openElem(XmlLits.TAG_identifyNexus)
			  .elemStr(XmlLits.TAG_nexusVersion, NEXUS_VER_STR)
		      .elemStr(XmlLits.TAG_rbxXmlVersion, RBX_XML_VER_STR)
		      .closeElem(XmlLits.TAG_identifyNexus)
		      .closeMsg();

		return xmlMsg;
	}

	/**
	 *  Utility function for constructing(serializing) the current
	 *  list of Reps to an RbxXml rep list element, if it has changed since prevMod.
	 * 
	 *  @return  the latest modification counter
	 */
	public int buildRepListXmlIfDiff(XmlMsgBuilder xmlMsg, int prevMod)
	{
		Rep[] reps;
		int mod;

		synchronized (allReps)
		{
			// The counter is compared and the list copied under one lock; serializing then works
			// on the copy, so getName() calls never hold allReps.
			if (allRepsMod == prevMod)
			{
				return prevMod;
			}
			reps = getRepList();
			mod = allRepsMod;
		}

		xmlMsg.openElem(XmlLits.TAG_repList).elemInt(XmlLits.TAG_numReps, reps.length);

		for (int ii = 0; ii < reps.length; ii++)
		{
			Rep				r = reps[ii];

			xmlMsg.beginOpenElem(XmlLits.TAG_rep).attrStr(XmlLits.ATTR_name, r.getName()).endEmptyElem();
		}

		xmlMsg.closeElem(XmlLits.TAG_repList);
		return mod;
	}

	private void bumpAllRepsMod()
	{
		// Incrementing past -1 gives 0, which is turned into 1 to keep 0 free as the "never seen"
		// value.
		if (++allRepsMod == 0)
		{
			allRepsMod = 1;
		}
	}

	String computeUniqueRepName(String nexwayAppName)
	{
		// The lock ensures two callers for the same application never get the same instance
		// number.
		synchronized (repNames)
		{
			// All null application names share one counter under the key "null".
			if (nexwayAppName == null)
			{
				nexwayAppName = "null";
			}
			RepNameRecord	rec = (RepNameRecord) repNames.get(nexwayAppName);
			if (rec == null)
			{
				rec = new RepNameRecord();
				repNames.put(nexwayAppName, rec);
			}
			// Numbers start at 0 per application and are never reused: "app-0", then "app-1".
			int		id = rec.instanceCount++;

			return nexwayAppName + "-" + id;
		}
	}

	void createSocketServer(int port) throws RbxIOException
	{
		synchronized (state)
		{
			// startSocketServer() creates a server only when none exists; calling this directly a
			// second time throws.
			if (socketServer != null)
			{
				throw new IllegalStateException("Socket server already created");
			}
			socketServer = new NexusServer(port);
		}
	}

	/**
	 *  @see java.lang.Object#finalize()
	 */
	public void finalize()
	{
		// shutdown() does its teardown only when state.setDying() returns true.
		shutdown();
	}

	/**
	 *  Fetch a reference to the singleton Nexus.
	 */
	public static final Nexus get()
	{
		// The holder class is initialized on the first get(), and JVM class initialization builds
		// exactly one Nexus even with concurrent callers.
		return Lazy.nexus;
	}

	int getDefaultPort()
	{
		// Falls back to 4575 when the property is unset; the -port option sets this property.
		return RbxUtil.getSystemPropertyInt("com.altavio.nexus.port", RbxConstants.DEFAULT_NEXUS_PORT);
	}

	/**
	 *  @return  a copy of the current list of Reps
	 */
	Rep[] getRepList()
	{
		Rep[] copy;

		synchronized (allReps)
		{
			// Callers get a copy, so they can iterate without holding the allReps lock.
			copy = new Rep[allReps.size()];
			allReps.copyInto(copy);
		}
		return copy;
	}

	int getRepListMod()
	{
		synchronized (allReps)
		{
			return allRepsMod;
		}
	}

	String getSocketServerAddress()
	{
		if (socketServer != null)
		{
			return socketServer.getListenAddress();
		}
		return "unknown";
	}

	int getSocketServerPort()
	{
		if (socketServer != null)
		{
			return socketServer.getListenPort();
		}
		return -1;
	}

	//**  Utilities  *******************************************//

	/**
	 *  Initialize the Nexus.  This call is optional, but causes early instantiation of the
	 *  singleton.  Subsequent calls to startup()
	 *  and startSocketServer() are still required to get the Nexus up and running.
	 */
	public static final void initialize()
	{
		get();
	}

	//**  Constructor Helpers  *********************************//

	/**
	 *  Standalone main entry point.
	 */
	public static void main(String[] args)
	{
		NexusApp.startApp(args);
	}

	void maintainRep(Rep r)
	{
		synchronized (allReps)
		{
			// Once the state is doomed, new Reps are dropped so the shutdown loop can empty the
			// list.
			if (state.isDoomed())
			{
				return;
			}

			// Keeps the list free of duplicates, and the counter changes only when the list really
			// changes.
			if (!allReps.contains(r))
			{
				allReps.add(r);
				bumpAllRepsMod();
			}
		}
	}

	void registerRep(NexusRep r)
	{
		UsborManager.get().registerRep(r);
	}

	/**
	 *  Shut down the Nexus.  Stops the socket server and the maintenance thread
	 *  (waiting on its exit), then shuts down all Reps and the device managers.
	 */
	void shutdown()
	{
		if (!state.setDying())
		{
			return;
		}
		Log.get().trace(this, "shutdown", "begin");

		stopSocketServer();
		maintenanceThread.halt();
		try
		{
			// If shutdown runs on the cleanup thread itself, waiting for that thread would never
			// return.
			if (!maintenanceThread.isCurrentThread())
			{
				maintenanceThread.waitUntilHalted();
			}
		}
		catch (InterruptedException ex)
		{
			// Restores the interrupt flag and continues the teardown.
			Thread_cp.interruptCurrent();
		}

		// Repeats with fresh snapshots until the list is empty.
		while (!allReps.isEmpty())
		{
			Rep[] reps = getRepList();
			for (int ii = 0; ii < reps.length; ii++)
			{
				Rep		r = reps[ii];
				r.shutdown();
				allReps.remove(r);
			}
		}

		UsborManager.get().shutdown();
		CamManager.get().shutdown();

		state.setDead();
		Log.get().trace(this, "shutdown", "end");
	}

	void startSocketServer() throws RbxIOException
	{
		synchronized (state)
		{
			if (state.isDoomed())
			{
				throw new RbxIOException("Cannot start socket server after Nexus has been shut down.");
			}

			if (socketServer == null)
			{
				// The default port is used only if no server was created earlier; NexusApp creates
				// it first with the chosen port.
				createSocketServer(getDefaultPort());
			}

			socketServer.startup();
		}
	}

	/**
	 *  Start the Nexus.  This initializes the device managers and starts
	 *  the maintenance thread.  It does <i>not</i> start the TCP/IP socket server;
	 *  call startSocketServer() for that.
	 */
	void startup()
	{
		Log.get().trace(this, "startup", "begin");

		synchronized (state)
		{
			// Initialization runs under the state lock, so socket-server calls on other threads
			// wait for it to finish.
			state.setStarting();

			UsborManager.initialize();
			CamManager.initialize();
			Vision.initialize();
	
			maintenanceThread.start();
			state.setWorking();
		}

		Log.get().trace(this, "startup", "end");
	}

	void stopSocketServer()
	{
		synchronized (state)
		{
			if (socketServer == null)
			{
				return;
			}

			socketServer.shutdown();
			socketServer = null;
		}
	}

	/**
	 *  @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return "Nexus";
	}

	void unregisterRep(NexusRep r)
	{
		UsborManager.get().unregisterRep(r);
	}

	//**  Inner Classes  ***************************************//

	private class CleanupThread extends Thread_cp
	{
		private CleanupThread()
		{
			super("Usbor-Nexus$CleanupThread");
		}

		/**
		 *  Removes stale Reps from the all-known-reps list
		 */
		public void run()
		{
			try
			{
				RbxList_cp	deadReps = new RbxList_cp();
				while (!shouldHalt())
				{
					synchronized (allReps)
					{
						// Dead Reps are collected under the lock and shut down outside it, so
						// Rep.shutdown() never runs while holding allReps.
						for (int ii = 0; ii < allReps.size(); ii++)
						{
							Rep	r = (Rep) allReps.get(ii);
					
							if (!r.isAlive())
							{
								deadReps.add(r);
							}
						}
					}

					for (int ii = 0; ii < deadReps.size(); ii++)
					{
						Rep	r = (Rep) deadReps.get(ii);

						r.shutdown();
						synchronized (allReps)
						{
							allReps.remove(r);
							bumpAllRepsMod();
						}
					}
					// The list is reused on each pass, which runs about every 2000 ms.
					deadReps.clear();

					Thread_cp.sleep(2000);
				}
			}
			catch (InterruptedException ex)
			{}
		}
	}

	private static class RepNameRecord
	{
		int		instanceCount = 0;
	}

	/**
	 *  Defers construction of the singleton until first call to get().
	 */
	private static final class Lazy
	{
		static final Nexus nexus = new Nexus();				// singleton
	}
}
