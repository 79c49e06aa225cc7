/*
 * Runs a resumable benchmark that launches ga.jar once per trial and cluster size, until a
 * requested amount of time has been used. main reads its settings from BENCHMARK_IN and resumes
 * from earlier work: the highest numbered run directory, the next size without a final marker, and
 * seconds and run counts replayed from benchmark.dat. For each trial i and size j it copies the
 * inputs into i/j/, rewrites INGA, runs ga.jar in i/j/1/, and counts the run as a success when the
 * lowest energy in pool.dat reaches a fixed target for that size. Failed or crashed runs are
 * deleted and the same size is run again. Timing comes from OUTCAR files under all_candidates/.
 * All state is held in static fields, so getArguments must fill sizes before any method that reads
 * it.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;

public class Benchmark {
    
    
    /**
     * Used by extract to turn summed CPU seconds into CPU hours; checkFiles replaces it with
     * getNumCores, and it stays 36 if INGA cannot be read.
     */
    static double m_numCores = 36;
    /**
     * Highest trial index, inclusive; trials are numbered from 1 and used as directory names.
     */
    static int numTrials;
    /**
     * main uses only the first and last elements, as an inclusive integer range, so sizes missing
     * from a listed set are still run.
     */
    static int[] sizes;
    /**
     * Requested budget in seconds, built from the count and unit on the BENCHMARK_IN time line.
     */
    static double time;
    /**
     * Sizes with a successful run, taken both from replayed log lines and from this process; its
     * size feeds the summary cluster count.
     */
    static ArrayList<Integer> completedSizes = new ArrayList();
    /**
     * Ends in "/" so that file and directory names can be appended directly.
     */
    static String m_workDir = System.getProperty("user.dir") + "/";

    public static void main(String[] args)throws Exception {
        
        // Exits before any other work if a required input is missing, and sets m_numCores.
        checkFiles(m_workDir);
           
            // Fills sizes, numTrials and time, which the resume helpers below read, so it must
            // come first.
            getArguments();
            

            // resume from the highest numbered run directory
            int startTimes = getLastRun();

            // One past the highest size in the resumed trial that holds a final entry, or sizes[0]
            // if there is none.
            int startSize = getStartSize(startTimes);
            
            int endSize = sizes[sizes.length-1];

            long requestedTime = (long) time;

            // The last logged Time Required value plus the elapsed seconds of candidates already
            // in the directory being resumed.
            long endTime = getLastEndTime(startTimes,startSize);
            long restoredTime = endTime;

            System.out.println("Starting with time "+endTime+" seconds and terminating with "+requestedTime+" seconds");

            // Counts from benchmark.dat that were logged after its last termination summary.
            int[] trials = getSuccessesFailuresTotal();
            int successes = trials[0];
            int failures = trials[1];
            int total = trials[2];

            
            // nanoTime measures only this process; earlier time comes from restoredTime.
            long startTime = System.nanoTime();

            System.out.println("start size = "+ startSize);
            //loop for number of trials and number of structure sizes
            for (int i = startTimes; i <= numTrials; i++){
                
                // j is the size itself, not an index into sizes. A failed or crashed run
                // decrements j, so the loop's j++ repeats the same size.
                for (int j = startSize; j <= endSize; j++){           
 
                    // Checked only when assertions are enabled with -ea.
                    assert (successes + failures == total);
                    int exitCode = 1;
                    boolean success = false;

                    // For example "2/13/", the run directory relative to the work directory;
                    // getClusterNum and getTargetEnergy read its second field.
                    String calcNum = ""+i+"/"+j+"/";

                    System.out.println("Calcnum = "+calcNum);

                    long currentTime = (long) ((System.nanoTime()-startTime) / 1000000000.0);

                    // currentTime is whole seconds since this process started, added to the time
                    // restored from benchmark.dat.
                    endTime = restoredTime + currentTime;


                    // getLastEndTime parses these lines on a restart; with the leading " - ", the
                    // seconds value is the seventh field when split on spaces.
                    System.out.println("\n - Time Required (secs) = "+endTime+"\n - Time Required (hours) = "+(endTime/3600.0));

                   // Checked only before a run starts, so a run started under budget can finish
                   // past it; getTotalStructures then trims that overrun.
                   if (requestedTime - endTime <= 0){
                   
                        System.out.println("\n** Terminating Application. Requested Time Met **");
                      
                        System.out.println(" - Total Runs = "+total);
                        System.out.println(" - Successful Runs = "+successes);
                        System.out.println(" - Failed Runs = "+failures);
                        System.out.println(" - Total Time (secs) = "+endTime+"\n - Total Time (hours) = "+(endTime/3600.0));
                        
                        // The times are those of the last size that ran: the size before j, or at the
                        // first size the last size of the trial before.
                        double[] structureData = j > sizes[0] ? getTotalStructures(endTime,requestedTime,i,j-1)
                                : getTotalStructures(endTime,requestedTime,i-1,endSize);
                        // For example, a ratio of 0.5 with three completed sizes prints 2.5.
                        System.out.println(" - Total Clusters Found = "+(structureData[0]+completedSizes.size()-1));
                        System.out.println(" - Total Structures Optimized = "+structureData[1]);
                        
                        // Exit code 0 is used here as well, when the budget has been met.
                        System.exit(0);
                    }
                   
                    // Creates i/j/ and i/j/1/ with fresh inputs before the job starts.
                    prepare(calcNum);

                    // Energies are checked only when the process exits with 0.
                    exitCode = doGA(calcNum);

                    if (exitCode == 0){

                        success = successful(calcNum);

                        System.out.println("\n - "+calcNum+" Success = "+success);

                        if (success){

                            // completedSizes grows only on success; the run directory is kept.
                            completedSizes.add(j);

                            successes++;

                            extract(calcNum);

                        }else{
                            
                            failures++;

                            j--;

                            // Runs before cleanup, because cleanup deletes the all_candidates
                            // directory that extract reads.
                            extract(calcNum);

                            cleanup(calcNum);

                        }
                    }else {

                        // Cancels the total++ below, so a nonzero exit is not counted as a run.
                        total--;

                        j--;

                        cleanup(calcNum);
                    }

                    // total ends up counting each run that exited with 0, whether it succeeded or
                    // failed.
                    total++;
                }  
            }
    }
    
    /**
     * Returns {ratio, count}. count is the number of candidate subdirectories under
     * i/j/all_candidates/ for trials 1..run and sizes sizes[0]..size. Times come only from OUTCAR
     * CPU lines in the size directory in each trial. With run 0, which happens when termination
     * comes at the first size of trial 1, nothing is read.
     */
    private static double[] getTotalStructures(double endTime,double requestedTime,int run, int size)throws IOException{
            int totalStructures = 0;
            ArrayList<Double> times = new ArrayList<Double>();
            for (int i = 1; i <=run; i++){
                for (int j = sizes[0]; j <= size; j++){
                    String dir = m_workDir+i+"/"+j+"/";
                    String all_cands = dir+"all_candidates/";

                    File F = new File(all_cands);

                    // Subdirectories only; the result is null when all_candidates is absent, and
                    // that size is then skipped.
                    File[] f = F.listFiles(File::isDirectory);
                    if (f == null) continue;
                    
                    for (int k = 0; k < f.length; k++){
                        String outcar = f[k].getPath()+"/OUTCAR";
                        File out = new File(outcar);
                        if (out.exists()){
                            FileInputStream fis = new FileInputStream(out);
                            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
                            String line;
                            while ((line = br.readLine()) != null){
                                if (line.contains("CPU time used (sec):")){
                                    String[] split = line.split("\\s+");
                                    // The seventh whitespace-split field. This local shadows the
                                    // static time field.
                                    double time = Double.parseDouble(split[6]);
                                    // Only the last size that ran before termination contributes times;
                                    // every size contributes to the candidate count.
                                    if (j == size)
                                        times.add(time);
                                }
                            }
                            br.close();
                        }
                    }
                    
                    // Each candidate directory counts, whether or not it holds an OUTCAR.
                    totalStructures = totalStructures + f.length;
                }
                
            }
            int overTime = 0;
            int total = times.size();
            // Drops the most recent candidate times of the last size until endTime falls below
            // requestedTime, or all are dropped; ratio is the dropped share. Example: endTime 3700,
            // requested 3600, last times 60 and 50 gives 2 dropped.
            while (endTime - requestedTime >= 0 && !times.isEmpty()){   
                endTime -= times.get(times.size()-1);
                times.remove(times.size()-1);
                overTime++;
            }
            
            // With no times, total is 0 and 0.0/0.0 gives NaN; 2 dropped out of 8 gives 0.25.
            double ratio = ((double)overTime/(double)total);
            
            
            
        return new double[]{ratio,totalStructures};
    }
    
    
    /**
     * Reads BENCHMARK_IN line by line. NUMTRIALS and SIZES lines are matched by substring, and any
     * other line is taken as the time budget in the form "KEY = count unit".
     */
    private static void getArguments()throws IOException{
        
        String d = System.getProperty("user.dir") + "/BENCHMARK_IN";
        File f = new File(d);
        FileInputStream fis = new FileInputStream(f);
        BufferedReader br = new BufferedReader(new InputStreamReader(fis));
        String line;
        while((line = br.readLine()) != null){
            
            // "NUMTRIALS = 5" sets 5; the value after the first "=" is trimmed and parsed.
            if (line.contains("NUMTRIALS")){
                String[] split = line.trim().split("=");
                numTrials = Integer.parseInt(split[1].trim());
            }else if (line.contains("SIZES")){
                         
                // A range "SIZES = 10..13" expands to {10, 11, 12, 13}, so num = 13 - 10 + 1 = 4.
                if (line.contains("..")){
    
                    String[] split = line.trim().split("=");
                    String[] split2 = split[1].split("\\.\\.");
                    
                    int max = Integer.parseInt(split2[1].trim());
                    int min = Integer.parseInt(split2[0].trim());
                    
                    int num = (max - min) + 1;
                    sizes = new int[num];
                    for (int i = 0; i < sizes.length; i++){
                        sizes[i] = (min);
                        min++;
                    }
                    
                    
                }else{
               
                    String[] split = line.trim().split("=");
                    // A comma list "10, 12" gives {10, 12}; without commas the values are split on
                    // single spaces.
                    if (split[1].contains(",")){
                        String[] split2 = split[1].trim().split(",");
                        sizes = new int[split2.length];
                        for (int i = 0; i < sizes.length; i++){
                            sizes[i] = Integer.parseInt(split2[i].trim());
                        }
                    }else{
                        String[] split2 = split[1].trim().split(" ");
                        sizes = new int[split2.length];
                        for (int i = 0; i < sizes.length; i++){
                            sizes[i] = Integer.parseInt(split2[i].trim());
                        }
                    }                    
                }      
            }else{
                String[] split = line.trim().split("=");
                String[] split2 = split[1].trim().split(" ");
                String unit = split2[1];
                int num = Integer.parseInt(split2[0]);
                int mult = 1;
                // "2 hours" gives 2 * 3600 = 7200 seconds; any unit other than minutes, hours or
                // days leaves mult at 1, meaning seconds.
                if (unit.equals("minutes"))
                    mult = 60;
                else if (unit.equals("hours"))
                    mult = 3600;
                else if (unit.equals("days"))
                    mult = 86400;
                // If several lines reach this branch, the last one sets the budget.
                time = num*mult;               
            }
        }
        br.close();
    }

    
    /**
     * Finds where to resume within the run directory named startTimes.
     */
    public static int getStartSize(int startTimes){
        
        int numDirectories = 0;
        File[] currentDir;
        try{
            File cd = new File(m_workDir+startTimes+"/");
            System.out.println(cd.getPath());
            currentDir = cd.listFiles(File::isDirectory);

            // listFiles returns null when the run directory does not exist; the
            // NullPointerException from reading length is caught, and the trial starts at
            // sizes[0].
            numDirectories = currentDir.length;
        }catch (NullPointerException e){
            return sizes[0];
        }
       
       ArrayList<Integer> lastCalc = new ArrayList();
       
       for (int i = 0; i < numDirectories;i++){
           
           String pathName = currentDir[i].getAbsolutePath()+"/final";
           
           // A size counts as finished only if its directory holds a final entry; the directory
           // name is parsed as the size.
           if (new File (pathName).exists()){
               lastCalc.add(Integer.parseInt(currentDir[i].getName()));
           }
       }     
       Collections.sort(lastCalc);
       // For example, final entries under 10 and 11 give 12.
       if (lastCalc.size() == 0) return sizes[0] ;
       else        
           return lastCalc.get(lastCalc.size()-1)+1;       
    }
    
    /**
     * Returns the largest number among the work directory's subdirectory names that contain a
     * digit, or 1 when there are no subdirectories; plain files are ignored.
     */
    public static int getLastRun(){
        File[] currentDir = new File(m_workDir).listFiles(File::isDirectory);

        if (currentDir.length == 0 ) return 1;
        
        ArrayList<Integer> calcs = new ArrayList();
        for (int i = 0; i < currentDir.length; i++){
            
            // Names with no digit are skipped; a name that passes is parsed whole with parseInt.
            if (!(currentDir[i].getName().matches(".*\\d+.*")))
                continue;            
            calcs.add(Integer.parseInt(currentDir[i].getName()));
        }
        Collections.sort(calcs);
        return calcs.get(calcs.size()-1);
    }
    
    /**
     * Reads the text after "=" on the first INGA line containing COMP. Three fixed machine names
     * map to 36 or 32 cores, and any other value gives 12. The comparison is exact, so surrounding
     * spaces make it fall through to 12.
     */
    private static double getNumCores()throws IOException{
        String dir = m_workDir+"INGA";
               
        File f = new File(dir);
        
        FileInputStream fis = new FileInputStream(f);
        BufferedReader br = new BufferedReader(new InputStreamReader(fis));
        String computerName = null;
        String line;
        while ((line = br.readLine()) != null){   
           if (line.contains("COMP")){
               String[] split = line.split("=") ;
               computerName = split[1];
               break;
           }
        }
        br.close();
        
        if (computerName.equals("Topaz"))
            return 36;
        else if (computerName.equals("Gordon")||computerName.equals("Conrad"))
            return 32;
        else
            return 12;
    }
    /**
     * Replays benchmark.dat and returns {successes, failures, total}.
     */
    public static int[] getSuccessesFailuresTotal()throws IOException{
        int successes = 0;
        int failures = 0;
        int total = 0;
        int[] v = new int[3];
        File b = new File(m_workDir+"benchmark.dat");
        // A missing log means a fresh start, with all counts zero.
        if (!b.exists()){
            v[0] = successes;
            v[1] = failures;
            v[2] = total;
            return v;
        }
        FileInputStream fis = new FileInputStream(b);
        BufferedReader br = new BufferedReader(new InputStreamReader(fis));
        String line;
        while ((line = br.readLine()) != null){
            if (line.contains("Success = ")){
                total++;
                String[] split = line.split(" ");
               
                // In a line such as " - 1/10/ Success = true", the result is the sixth field when
                // split on spaces.
                if (split[5].equals("true")) {
                    // Indexes sizes by the number of successes so far, so successes are assumed to
                    // come in list order.
                    completedSizes.add(sizes[successes]);
                    successes++;
                }else{
                    failures++;
                }
            }if (line.contains("Requested Time Met")){
                successes = 0;
                failures = 0;
                total = 0;
            }
        }
        br.close();
        v[0] = successes;
        v[1] = failures;
        v[2] = total;
        return v;
    }
    
    /**
     * Returns the seconds already used: the last logged value plus the elapsed time of candidates
     * in i/j/all_candidates/.
     */
    public static long getLastEndTime(int i, int j)throws IOException{
        long endTime = 0;
        File b = new File(m_workDir+"benchmark.dat");
        // The quotient is zero only when the length is 0, which is the case for an empty or
        // missing file.
        if (b.length()/ 1024.0 == 0)return endTime;
        FileInputStream fis = new FileInputStream(b);
        BufferedReader br = new BufferedReader(new InputStreamReader(fis));
        String line;
        while ((line = br.readLine()) != null){
            // The last Time Required line wins, and a later termination line resets the value to
            // 0.
            if (line.contains("Time Required (secs)")){
                String[] split = line.split(" ");
                endTime = Long.parseLong(split[6]);
            }if (line.contains("Requested Time Met"))
                endTime = 0;
        }
        br.close();
        
        
        String dir = m_workDir+i+"/"+j+"/"+"all_candidates/";
        
        // true selects the "Elapsed time (sec):" lines; times[1] is their sum over all candidate
        // OUTCAR files.
        double[] times = getTime(dir,true);
        
        endTime = (long) (endTime + times[1]);
        
        
        return endTime;
    }
    
    
    /**
     * Counts the lines of exitcode_process.dat whose first field equals calcNum and whose fourth
     * field is "0", matching the "calcNum Exitcode = code" lines written by doGA. Returns 0 if the
     * file is missing.
     */
    public static int getAttempts(String calcNum) throws IOException{
        File exitCodes = new File (System.getProperty("user.dir")+"/exitcode_process.dat");
        if (!exitCodes.exists()) return 0;
        
        FileInputStream fis = new FileInputStream(exitCodes);
        BufferedReader br = new BufferedReader(new InputStreamReader(fis));
        String line;
        int attempts = 0;
        while ((line = br.readLine()) != null){
            String[] split = line.split(" ");
            if ((split[0].equals(calcNum))&& (split[3].equals("0")))
                attempts++;
        }
        br.close();
        return attempts;        
    }
    
     
    
    /**
     * True when benchmark.dat exists in the current directory.
     */
    public static boolean restart(){
        String directory = System.getProperty("user.dir");
        File f = new File(directory+"/"+"benchmark.dat");
        
        return f.exists();
        
    }
    /**
     * Removes the whole calcNum directory with rm -rf and waits for it, so the retried size starts
     * from an empty directory.
     */
    public static void cleanup (String calcNum)throws IOException, InterruptedException{
        String directory = System.getProperty("user.dir")+"/"+calcNum;
        String[] toDelete = {
            "/",
        };

        for (int i = 0; i < toDelete.length; i++){
            String[] commands = {"rm", "-rf", directory + toDelete[i]};

            ProcessBuilder pb = new ProcessBuilder(commands);
            Process p = pb.start();
            p.waitFor();     
        }
    }
    
    /**
     * A tie counts as success: an energy of -33.43 for size 12 passes.
     */
    public static boolean successful(String calcNum)throws NumberFormatException,IOException{
        double foundEnergy = findLowestEnergy(calcNum);
        double targetEnergy = getTargetEnergy(calcNum);
        boolean success = false;
        if (foundEnergy <= targetEnergy) success = true;
        return success;
    }
    
    /**
     * The size is the second field of calcNum, so "1/12/" gives 12 and -33.43; any size outside
     * 10..19 gets -60.3.
     */
    public static double getTargetEnergy(String calcNum){
        double numSize = Double.parseDouble(calcNum.split("/")[1]);
        
        if (numSize == 10) return -26.6;
        else if (numSize == 11) return -29.85;
        else if (numSize == 12) return -33.43;
        else if (numSize == 13) return -37.41;
        else if (numSize == 14) return -40.8;
        else if (numSize == 15) return -43.6;
        else if (numSize == 16) return -46.9;
        else if (numSize == 17) return -50.1;
        else if (numSize == 18) return -53.25;
        else if (numSize == 19) return -56.25;
        else return -60.3;
     
    }
    /**
     * Takes the third space-split field of each line in i/j/pool.dat that contains "Energy". If no
     * line matches, the result stays at positive infinity, so successful returns false.
     */
    public static double findLowestEnergy(String calcNum)throws NumberFormatException, IOException{
        
        String poolPath = System.getProperty("user.dir")+"/"+calcNum+"pool.dat";
        File pool = new File(poolPath);
        FileInputStream fis = new FileInputStream(pool);
        BufferedReader br = new BufferedReader(new InputStreamReader(fis));
        String line;
        double lowestEnergy = Double.POSITIVE_INFINITY;
        while ((line = br.readLine()) != null){
            if (line.contains("Energy")){
                String[] split = line.split(" ");
                double energy = Double.parseDouble(split[2]);
                if (energy < lowestEnergy){
                    lowestEnergy = energy;
                }
            }
        }
        br.close();
        
        return lowestEnergy;
    }
    
    
    /**
     * Prints statistics for one run from its OUTCAR CPU lines. CPU hours are total seconds times
     * m_numCores divided by 3600, so 1800 s on 36 cores prints 18.0.
     */
    public static void extract (String calcNum) throws NumberFormatException,IOException{
        String dir = System.getProperty("user.dir")+"/"+calcNum+"all_candidates/";
        
        double[] times = getTime(dir,false);
        
        System.out.println("\nGA Run Analysis for "+calcNum+"\n");
        System.out.println(" - Total Number of Completed Calculations: "+(int)times[0]);
        System.out.println(" - Total CPU Time for Cluster (CPU hours): "+((float)(times[1]*m_numCores)/3600.0F));
        System.out.println(" - Average Time per Calculation (secs): "+(float)times[2]);
        System.out.println(" - Average Time per Calculation (mins): "+(float)times[3]);
        
        
    }
    
    /**
     * Returns {count, total seconds, average seconds, average minutes} over the candidate
     * subdirectories of dir. elapsedTime chooses between "Elapsed time (sec):" lines (true) and
     * "Total CPU" lines (false).
     */
    public static double[] getTime(String dir, boolean elapsedTime)throws NumberFormatException,IOException{
            
        File d = new File (dir);
        double totalTime = 0;
        File[] numCandidates = d.listFiles(File::isDirectory);
        int candidates = 0;
        try{
            candidates = numCandidates.length;
        }catch(NullPointerException e){
            // A missing directory yields three zeros.
            return new double[] {0,0,0};
        }
        
        double[] times = new double[candidates];

        for (int i = 0; i < candidates; i++){

            String outcar = numCandidates[i].getPath()+"/OUTCAR";

            File out = new File(outcar);

            if(out.exists()){ 
                FileInputStream fis = new FileInputStream(out);

                //Construct BufferedReader from InputStreamReader
                BufferedReader br = new BufferedReader(new InputStreamReader(fis));

                String line;
                while ((line = br.readLine()) != null){
                    if (!elapsedTime){ 
                        if (line.contains("Total CPU")){
                            String[] split = line.split("\\s+");
                            // "Total CPU" lines use the seventh whitespace-split field, while
                            // elapsed-time lines use the fifth. Each matching line adds to
                            // totalTime, and times[i] keeps the last one found.
                            double time = Double.parseDouble(split[6]);
                            totalTime += time;
                            times[i] = time;
                        }
                    }else{
                        if (line.contains("Elapsed time (sec):")){
                            String[] split = line.split("\\s+");
                            double time = Double.parseDouble(split[4]);
                            totalTime += time;
                            times[i] = time;
                        }
                    }
                }
                br.close();
            }
        }
        // The divisor counts every candidate directory, including those without an OUTCAR; two
        // directories with 120 s and 60 s give an average of 90 s, which is 1.5 min. With zero
        // directories the result is NaN.
        double averageTime = totalTime/times.length;
        double averageTimeMin = averageTime/60.0;
        
        return new double[]{times.length,totalTime,averageTime,averageTimeMin};
    }
    
    /**
     * Number of subdirectories in dir.
     */
    public static  int getNumberOfStructures(String dir){
        File candidateFolder = new File(dir);

        File[] numFolders = candidateFolder.listFiles(File::isDirectory);

        return numFolders.length;
        
    }

    
    /**
     * Stages the inputs in i/j/ and then in i/j/1/, where doGA runs ga.jar.
     */
    public static void prepare(String calcNum) throws Exception{
        
        String[] files = {"POTCAR", "INCAR", "KPOINTS","ga.jar","qscript.pbs", "run","INGA"};
        
        String dir = System.getProperty("user.dir") + "/";
       
        
        String out = dir+calcNum+"1/";
   
        // mkdirs also creates i/j/, so the copies below have a target directory.
        if (!new File(out).exists()) new File(out).mkdirs();
                
        for (int i = 0; i < files.length; i++){
     
            // calcNum ends with "/", so each file is copied into i/j/.
            String cmd = "/bin/cp -rf " + dir + files[i]+" "+dir+calcNum; 
           
            String commands[] = cmd.split(" ");
            ProcessBuilder pb = new ProcessBuilder(commands);
            Process p = pb.start();
            p.waitFor();

        }
        
        String clusterNum = getClusterNum(calcNum);
        
        // INGA is edited in i/j/ before the second copy, so the copy in i/j/1/ carries the new
        // values.
        setINGA(clusterNum,dir+calcNum);        

        for (int i = 0; i < files.length; i++){

            String cmd = "/bin/cp -rf " + dir+ calcNum+files[i] + " "+out;
            String commands[] = cmd.split(" ");
           
            ProcessBuilder pb = new ProcessBuilder(commands);
            Process p = pb.start();

            p.waitFor();

        } 
    }

  /**
   * Rewrites out/INGA in place, replacing the value of each line containing ATOMNUMBER with
   * clusterNum and of each line containing DIRECTORY with out.
   */
  public static void setINGA(String clusterNum,String out)throws IOException{

        String dir = out+"/INGA";
        File in = new File (dir);   
        ArrayList<String> ingaList = new ArrayList();
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(in)));
        String line;
        while((line = br.readLine()) != null){
            ingaList.add(line);
        }
        br.close();
        for (int i = 0; i < ingaList.size(); i++){

            if (ingaList.get(i).contains("ATOMNUMBER")){
                String[] split = ingaList.get(i).split("=");
                // Only the text before the first "=" is kept, followed by the new value; any
                // further "=" parts are dropped.
                split[1] = clusterNum;
                String str = split[0]+"="+split[1];
                ingaList.set(i, str);
            }
            if (ingaList.get(i).contains("DIRECTORY")){
                String[] split = ingaList.get(i).split("=");
                split[1] = out;
                String str = split[0]+"="+split[1];
                ingaList.set(i, str);
            }
        }
        PrintWriter pw = new PrintWriter(in);
        BufferedWriter bw = new BufferedWriter(pw);
        for (int i = 0; i < ingaList.size(); i++){
            bw.write(ingaList.get(i)+"\n");
        }
        bw.close();
    }

    /**
     * "3/14/" gives "14".
     */
    public static String getClusterNum(String calcNum) {
        String[] split = calcNum.split("/");
        return split[1];
    }

    
    /**
     * Runs ga.jar in i/j/1/, waits for it, logs its exit code, and returns it.
     */
    public static int doGA(String calcNum){
        
        String directory = System.getProperty("user.dir")+"/";

        // Appending the int 1 to calcNum gives i/j/1, the directory that prepare filled.
        File clusterDir = new File(directory+calcNum+1);
        
        String subString = "java -jar "+directory+calcNum+"1/ga.jar > "+ directory+"ga.dat" ;
        String[] split = subString.split(" ");

        int exitCode;
        try{
            ProcessBuilder pb = new ProcessBuilder(split);

            // stderr is merged into stdout, and both are appended to i/j/ga.dat.
            pb.redirectErrorStream(true);
            pb.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(directory+ calcNum+"ga.dat")));

            pb.directory(clusterDir);
           
            Process p = pb.start();

            exitCode = p.waitFor();
            
            String exitCodes = directory + "/exitcode_process.dat";
            File F = new File(exitCodes);
            
            if (!F.exists())
                F.createNewFile();
            
            FileWriter fw = new FileWriter(F.getAbsoluteFile(),true);
            BufferedWriter bw = new BufferedWriter(fw);
            
            
            // getAttempts reads the fourth space-split field of this line as the exit code.
            bw.write(calcNum + " Exitcode = "+exitCode+"\n");
            
            bw.close();
            fw.close();
            
        }catch (IOException | InterruptedException e) {
            e.printStackTrace();
            // If the process cannot be started or the wait is interrupted, 1 is returned, and main
            // then deletes the directory and repeats the size.
            exitCode = 1;
        }
        
        return exitCode;
    }
    /**
     * Checks that every input prepare copies exists in the work directory, then reads the core
     * count.
     */
    public static void checkFiles(String m_workDir){
         //check to make sure all required files are present
        
        String[] files = {"POTCAR","INCAR","KPOINTS","ga.jar","qscript.pbs","run","INGA"};
        for (int i = 0; i < files.length; i++){
            File f = new File(m_workDir+files[i]);
            if (!f.exists()){
                System.out.println("Missing "+files[i]+"!");
                // Exits with status 0 even though a file is missing.
                System.exit(0);
            }
        }
        try{
            // Only an IOException is caught here; m_numCores then keeps its default of 36.
            m_numCores = getNumCores();
        }catch(IOException e){
            System.out.println("Cannot read INGA file. Terminating application.");
        }
    }
}
