/*
 * Background thread that calls the loader's checkTimeout about once a second. An interrupt only
 * skips one check, and the loop ends after requestStop.
 */
package unnamed;

class PeriodicTicker extends Thread {
	final HttpLoader loader;	
	private volatile boolean stop;
	
	public void requestStop(){
		stop = true;
	}
	
	PeriodicTicker(HttpLoader loader) {
		super();
		this.loader = loader;
	}
	
	@Override
	public void run() {
		do {
			try {
				Thread.sleep(1000);
				loader.checkTimeout();
				continue;
			}
			catch(InterruptedException ex) {
				continue;
			}
			
		} while ( !stop);
	}
}
