/*
 * Connects to a reconstruction PC through NorreVia, queues every available frame set for artefact
 * removal and then polls until no queue data comes back, printing failures, finished results,
 * progress and waiting jobs. main parses key=value arguments into static settings that init and
 * loop read later, so they must be set before init runs. loop depends on the api object that init
 * creates, so main calls loop only after init succeeds.
 */
package norrevia;

import java.util.LinkedList;

public class TesArtefact {

	/**
	 * These defaults stay in force when no argument matches the key's pattern.
	 */
	public static int port = 5000;
	public static String host = "localhost";
	public static int jobs = 1;
	public static double threshold = 0.12;

	public static void main( String[] Args )
	{
		if( Args.length >= 1 ) {
			// An argument that matches none of the patterns is skipped without any message.
			for( String s : Args ) {
				// Parse key=value arguments
				if( s.matches( "host=[0-9a-zA-Z._]+" ) ) {
					// The value pattern cannot contain '=', so the split gives exactly two parts
					// and i[1] is the whole value.
					String[] i = s.split( "=" );
					host = i[1];
					System.out.println( "IP Address or host name: " + host );
				} else if( s.matches( "port=[0-9]+" ) ) {
					String[] i = s.split( "=" );
					// The digits-only pattern lets through numbers beyond int range, and new
					// Integer then throws NumberFormatException.
					port = new Integer( i[1] );
					System.out.println( "Port: " + port );
				} else if( s.matches( "jobs=[0-9]+" ) ) {
					String[] i = s.split( "=" );
					jobs = new Integer( i[1] );
					System.out.println( "Simultanous jobs: " + jobs );
				} else if( s.matches( "threshold=[0-9.-]+" ) ) {
					String[] i = s.split( "=" );
					// The pattern also accepts text such as "1.2.3" or "-", which new Double
					// rejects with NumberFormatException.
					threshold = new Double( i[1] );
					System.out.println( "Artefact removal threshold: " + threshold );
				}

			}
		}

		TesArtefact test = new TesArtefact();
		if( test.init() ) {
			// The timing covers only the polling loop, not the connection and queueing done in
			// init.
			long startime = System.currentTimeMillis();
			test.loop();
			long time = System.currentTimeMillis() - startime;
			double d = time / 1000.0;
			System.out.println( "Took: " + d + " seconds" );
		} else {
			System.out.println( "Failed to init test" );
		}

	}

	private String[] originalIDList = null;

	private NorreVia api = null;

	public boolean init()
	{
		api = new NorreVia();
		String recPCVersion = api.getRecPCVersion( host, port );
		if( recPCVersion == null ) {
			System.out.println( "Failed to connect reconstruction PC" );
			return false;
		}

		// The version is split on a literal dot, so "1.7.2" gives the tokens 1, 7 and 2.
		String[] tokens = recPCVersion.split( "[.]" );
		
		int major = 1, minor = 0;
		
		// With fewer than two tokens the defaults 1.0 remain, and the version check below then
		// fails.
		if (tokens.length >= 2) {
			major = new Integer(tokens[0]);
			minor = new Integer(tokens[1]);
		}
		else System.out.println("Invalid");

		// && binds tighter than ||, so this accepts 1.7 or later within major 1, or any higher
		// major; 1.6 fails and 2.0 passes.
		if( major == 1 && minor >= 7 || major > 1 ) {
			api.howManyJobsAtTheTime( jobs );

			boolean smartPan = false;
			originalIDList = api.getFrameSetList( host, port, smartPan );
			// A null or empty list ends init with failure before anything is queued.
			if( originalIDList == null || originalIDList.length < 1 ) {
				System.out.println( "No data available" );
				return false;
			}

			// Add them to the artefact removal queue.
			for( String id : originalIDList ) {
				System.out.print( "Adding: " + id + " to the artefatc removal list.." );
				// A negative result marks a failed enqueue; it is only printed, and init still
				// returns true.
				int res = api.addToArtefactRemovalQueue( id, threshold, false );
				if( res < 0 ) {
					System.out.println( " - Failed" );
				} else {
					System.out.println( " - Success" );
				}
			}

			return true;
		}

		System.out.println( "Version: " + recPCVersion );
		System.out.println( "Rec PC SW too old - Please uppgrade" );
		return false;
	}

	public void loop()
	{
		boolean done = false;
		while( !done ) {
			try {
				// An interrupt is ignored, so that pass just polls earlier than planned.
				Thread.sleep( 5000 );
			} catch( InterruptedException e ) {
			}

			// Check for failed Jobs
			String[] failedIDs = api.getFailedJobs();
			if( failedIDs != null && failedIDs.length >= 1 ) {
				for( String id : failedIDs ) {
					String failcode = api.getFailString( id );
					System.out.println( "ID: " + id + "Failed, code: " + failcode );
				}
				// Failed ids go through the same removal call as finished ones, so they are not
				// reported again on the next pass.
				api.removeFinishedJobs( failedIDs );
			}

			// Check for finished Jobs
			String[] successIDs = api.getFinishedJobs();
			if( successIDs != null && successIDs.length >= 1 ) {
				for( String id : successIDs ) {
					System.out.print( "ID: " + id + "Finished. Getting parameters and data..." );

					// get parameters for this id
					LinkedList<P3DParam> params = api.getParams( id, false );

					// get image data for this id
					short[] data = api.getData( id, false );

					if( params != null && data != null ) {
						System.out.println( " - Success" );
					} else {
						System.out.println( " - Failed, data = " + data + ", params = " + params );
					}

					// Here you probably want to store the data and the params in 
					// a data base before releasing memory...
					data = null;
					params = null;
				}
				api.removeFinishedJobs( successIDs );
			}

			// check for job in progress
			String[] runningIDs = api.getCurrentArtefactRemovalJob();
			if( runningIDs != null && runningIDs.length >= 1 ) {
				double[] progress = api.getProgressOfArtefactRemovalJob( runningIDs );
				// Progress is printed only when there is exactly one value for each running id.
				if( progress != null && progress.length == runningIDs.length ) {
					for( int i = 0; i < progress.length; i++ ) {
						System.out.println( "ID: " + runningIDs[i] + " " + progress[i] + " % completed." );
					}
				}
			}

			String[] waitingIDs = api.getWaitingArtefactRemovalJobList();
			if( waitingIDs != null && waitingIDs.length >= 1 ) {
				// Long queues are only summarized; short ones are listed by id
				if( waitingIDs.length > 5 ) {
					System.out.println( "" + waitingIDs.length + " datasets waiting in queue to be executed" );
				} else {
					for( String id : waitingIDs ) {
						System.out.println( "ID: " + id + " is waiting for execution" );
					}

				}
			}
			// The loop stops only when all four queries return null; empty arrays keep it polling.
			if( failedIDs == null && successIDs == null && runningIDs == null && waitingIDs == null ) {
				done = true;
			}

		} // End while loop
	}
}
