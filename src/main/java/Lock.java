/*
 * Uses the creation of a directory as a lock shared across processes, since mkdir succeeds only
 * when the directory does not exist yet. lock polls every 500 ms until its mkdir succeeds, and
 * unlock deletes the directory. unlock relies on the static m_lockFile that lock sets, so lock
 * must be called first.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.concurrent.TimeUnit;

public class Lock {
	
	static FileLock m_Lock;
	static FileChannel m_Channel;
	static File m_lockFile;
	
	public static void main(String[] args) throws IOException, InterruptedException {
		String filePath = "/p/work1/jdoe1/test/hello.dat";
		File f = new File(filePath);
		
		lock(f);
		BufferedWriter bw = new BufferedWriter(new FileWriter(f));
		bw.write("Hello :)");
		TimeUnit.SECONDS.sleep(15);
		bw.close();
		unlock(f);

	}
	
	public static void lock(File f) throws IOException, InterruptedException {
		m_lockFile = new File("/p/work1/jdoe1/test/process.lock");
		boolean hasLock = m_lockFile.mkdir();
		while(!hasLock) {
			System.out.println("Locked");
			Thread.sleep(500);
			hasLock = m_lockFile.mkdir();
		}
		System.out.println("Lock acquired");
	}
	
	public static void unlock(File f) {
		System.out.println("Trying to unlock");
		if(!m_lockFile.mkdir()){
			m_lockFile.delete();
			System.out.println("Unlocked!");
		}
	}

}
