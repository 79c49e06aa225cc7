/*
 * Gathers the cluster definitions for a cluster expansion from a parameter set. One shared
 * instance, created by the first getModule call, holds a ClustersParam that parses the cluster
 * settings. It loads cluster data on first use from CSPECS entries or from a CLUST, Cartesian
 * CLUST, FCLUST or Cartesian FCLUST file, then keeps it. loadClusters and isMonteGroup both branch
 * on the CLUSTERS_SOURCE setting, so both use the same loaded data. The write methods save an
 * expansion to the same locations that the read methods use, and errors are reported through
 * Status before the process exits with -1.
 */
package quadenor.app.ce.anton;

import java.io.IOException;
import java.util.HashMap;
import java.util.StringTokenizer;

import quadenor.io.app.log.Status;
import quadenor.io.app.param.ParameterParser;
import quadenor.io.app.param.Parameters;
import quadenor.io.clusterexpansion.CLUST;
import quadenor.io.clusterexpansion.CSPECS;
import quadenor.io.clusterexpansion.FCLUST;
import quadenor.location.basis.AbstractBasis;
import quadenor.location.basis.CartesianBasis;
import quadenor.structure.decorate.function.ce.ClusterExpansion;
import quadenor.util.arrays.ArrayUtils;

public class CEClustersModule
{
    /**
     * Created on the first getModule call and returned by every later call.
     */
    private static CEClustersModule MODULE_INSTANCE;

    private Parameters m_Parameters;

    private ClustersParam m_ClustersParam;

    private CSPECS m_CSPECS;

    /**
     * Loaded on first request by getCLUST and getCartCLUST, then reused; the plain one uses the
     * caller's direct basis, the other the Cartesian basis.
     */
    private CLUST m_Clust, m_CartClust;

    /**
     * Filled on first request in the same way as the CLUST fields, from the FCLUST locations.
     */
    private FCLUST m_FClust, m_CartFClust;

    private CEClustersModule(Parameters parameters)
    {
        m_Parameters = parameters;
        m_ClustersParam = new ClustersParam(parameters);
    }

    /**
     * The parameters only matter on the first call; later calls return the existing instance and
     * ignore their argument, even if it is a different Parameters object.
     */
    public static CEClustersModule getModule(Parameters parameters)
    {
        if (MODULE_INSTANCE == null)
            MODULE_INSTANCE = new CEClustersModule(parameters);
        return MODULE_INSTANCE;
    }

    public CSPECS getCSPECS()
    {
        if (m_CSPECS == null)
            readCSPECS();
        return m_CSPECS;
    }

    /**
     * After the first load, the basis passed on later calls is ignored, so every caller gets
     * clusters read with the first caller's basis.
     */
    public CLUST getCLUST(AbstractBasis directBasis)
    {
        if (m_Clust == null)
            readFromCLUST(directBasis);
        return m_Clust;
    }

    public CLUST getCartCLUST()
    {
        if (m_CartClust == null)
            readFromCartCLUST();
        return m_CartClust;
    }

    public FCLUST getFCLUST(AbstractBasis directBasis)
    {
        if (m_FClust == null)
            readFromFCLUST(directBasis);
        return m_FClust;
    }

    public FCLUST getCartFCLUST()
    {
        if (m_CartFClust == null)
            readFromCartFCLUST();
        return m_CartFClust;
    }


    /**
     * CSPECS lines in the parameters take precedence over a CSPECS file, and the file location is
     * only looked up when no such lines exist.
     */
    public void readCSPECS()
    {
        if (m_ClustersParam.containsCSPECS())
        {
            Status.flow("Reading CSPECS information from parameters file...");
            m_CSPECS = new CSPECS();
            m_CSPECS.setEntries(m_ClustersParam.getSitesPerCluster(), m_ClustersParam.getClusterRadii());
        }
        else
        {
            String cspecsLocation = m_ClustersParam.getCSPECSLocation();
            Status.flow("Reading CSPECS from " + cspecsLocation + " ...");
            m_CSPECS = new CSPECS(cspecsLocation);
        }
    }



    /**
     * Adds clusters to the cluster expansion according to the CSPECS entries. For each
     * entry in the CSPECS, clusters with numSites sites of up to clusterSize will be added to the cluster expansion.
     *
     * @param ce The <code>ClusterExpansion</code> to which to append clusters
     */
    public void makeClusters(ClusterExpansion ce)
    {
        CSPECS cspecs = getCSPECS();
        Status.flow("Generating clusters...");

        for (int entryNum = 0; entryNum < cspecs.numEntries(); entryNum++)
        {
            int numSites = cspecs.getSitesPerCluster(entryNum);
            double clusterSize = cspecs.getClusterRadius(entryNum);
            // The number of groups is taken before and after appending, so the log shows only the
            // groups this entry added; for example 12 before and 19 after reports 7.
            int oldNumGroups = ce.numGroups();

            ce.appendClusters(numSites, clusterSize);
            Status.basic("Added " + (ce.numGroups() - oldNumGroups) + " clusters with " + numSites +
                " sites and size less than " + clusterSize + ".");
        }
    }


    /**
     * Reads the clusters given in the CLUST file.
     * @param directBasis basis in which the CLUST file coordinates are given
     */
    public void readFromCLUST(AbstractBasis directBasis)
    {
        String fileName = m_ClustersParam.getCLUSTLocation();
        Status.flow("Reading CLUST information from " + fileName + " ...");
        m_Clust = new CLUST(fileName, directBasis);
    }   

    /**
     * Reads the clusters given in the Cartesian CLUST file.
     */
    public void readFromCartCLUST()
    {
        String fileName = m_ClustersParam.getCartCLUSTLocation();
        Status.flow("Reading Cartesian CLUST information from " + fileName + " ...");
        m_CartClust = new CLUST(fileName, CartesianBasis.getInstance());
    }

    /**
     * Reads the clusters given in the FCLUST file.
     * @param directBasis basis in which the FCLUST file coordinates are given
     */
    public void readFromFCLUST(AbstractBasis directBasis)
    {
        String fileName = m_ClustersParam.getFCLUSTLocation();
        Status.flow("Reading FCLUST information from " + fileName + " ...");
        m_FClust = new FCLUST(fileName, directBasis);
    }   

    /**
     * Reads the clusters given in the Cartesian FCLUST file.
     */
    public void readFromCartFCLUST()
    {
        String fileName = m_ClustersParam.getCartFCLUSTLocation();
        Status.flow("Reading Cartesian FCLUST information from " + fileName + " ...");
        m_CartFClust = new FCLUST(fileName, CartesianBasis.getInstance());
    }


    /**
     * Reads clusters from appropriate source, and adds them to cluster expansion.
     */
    public void loadClusters(ClusterExpansion ce)
    {
        String source = m_ClustersParam.getClusterSource();
        Status.flow("Loading clusters from source '" + source + "'.");
        // The source is trimmed and lower-cased, so " Cart_CLUST " matches "cart_clust", and the
        // default "CLUST" matches "clust".
        String lowerSource = source.trim().toLowerCase();
        if (lowerSource.equals("clust"))
        {
            // CLUST and FCLUST coordinates are read in the direct basis of the expansion's base
            // structure; the Cartesian variants need no basis from the expansion.
            AbstractBasis directBasis = ce.getBaseStructure().getDirectBasis();
            ce.mergeClusterGroups(getCLUST(directBasis));
        }
        else if (lowerSource.equals("cart_clust"))
        {
            ce.mergeClusterGroups(getCartCLUST());
        }
        else if (lowerSource.equals("fclust"))
        {
            AbstractBasis directBasis = ce.getBaseStructure().getDirectBasis();
            ce.mergeClusterGroups(getFCLUST(directBasis));
        }
        else if (lowerSource.equals("cart_fclust"))
        {
            ce.mergeClusterGroups(getCartFCLUST());
        }
        else if (lowerSource.equals("cspecs"))
        {
            // The CSPECS source generates clusters inside the expansion instead of merging groups
            // read from a file.
            makeClusters(ce);
        }
        else
        {
            Status.error("Unknown cluster source: " + source + ".");
            System.exit(-1);
        }
    }


    /**
     * Determines if the specified cluster group should be used to evaluate Monte Carlo moves. For CLUST, Cartesian
     * CLUST, FCLUST and Cartesian FCLUST sources the active flag of the group in the file decides; for CSPECS all
     * groups are used.
     * @param ce Cluster expansion which contains the group under consideration
     * @param groupNum number of group under consideration
     * @return true if the specified group should be used to evaluate MC moves, false if it should not.
     */
    public boolean isMonteGroup(ClusterExpansion ce, int groupNum)
    {
        String source = m_ClustersParam.getClusterSource();
        String lowerSource = source.trim().toLowerCase();
        // Uses the same branches as loadClusters, so a group number refers to the same file whose
        // groups were merged; if that file has not been read yet, it is read now.
        if (lowerSource.equals("clust"))
        {
            AbstractBasis directBasis = ce.getBaseStructure().getDirectBasis();
            return getCLUST(directBasis).isGroupActive(groupNum);
        }
        else if (lowerSource.equals("cart_clust"))
        {
            return getCartCLUST().isGroupActive(groupNum);
        }
        else if (lowerSource.equals("fclust"))
        {
            AbstractBasis directBasis = ce.getBaseStructure().getDirectBasis();
            return getFCLUST(directBasis).isGroupActive(groupNum);
        }
        else if (lowerSource.equals("cart_fclust"))
        {
            return getCartFCLUST().isGroupActive(groupNum);
        }
        else if (lowerSource.equals("cspecs"))
        {
            return true;
        }
        else
        {
            Status.error("Unknown cluster source: " + source + ".");
            System.exit(-1);
        }
        // Reached only if System.exit returns, which it does not; the return satisfies the
        // compiler.
        return false;
    }


    /**
     * Writes information on the cluster expansion to a CLUST and a Cartesian CLUST file.
     */
    public void writeCLUSTFiles(ClusterExpansion ce)
    {
        Status.flow("Writing CLUST files...");
        // One CLUST built from the expansion is written twice, first to the CLUST location and
        // then in the Cartesian basis to the Cartesian CLUST location; these are the locations the
        // read methods use, so existing input files are overwritten.
        CLUST clust = new CLUST(ce);
        try
        {
            String fileName = m_ClustersParam.getCLUSTLocation();
            Status.flow("Writing CLUST information to " + fileName + "...");
            clust.writeFile(fileName);
            fileName = m_ClustersParam.getCartCLUSTLocation();
            Status.flow("Writing Cartesian CLUST information to " + fileName + "...");
            clust.writeFile(fileName, CartesianBasis.getInstance());
        }
        catch (IOException e)
        {
            // If the first write fails, the Cartesian file is not written, because any IOException
            // ends the process.
            Status.error(e.toString());
            System.exit(-1);
        }
    }


    /**
     * Writes information on the cluster expansion to an FCLUST and a Cartesian FCLUST file.
     */
    public void writeFCLUSTFiles(ClusterExpansion ce)
    {
        Status.flow("Writing FCLUST files...");
        String fclustFileName = m_ClustersParam.getFCLUSTLocation();
        String cartFclustFileName = m_ClustersParam.getCartFCLUSTLocation();
        // Written the same way as the CLUST files: the same object goes to the FCLUST location and
        // then, in Cartesian form, to the Cartesian FCLUST location.
        FCLUST fclust = new FCLUST(ce);
        try
        {
            Status.flow("Writing FCLUST information to " + fclustFileName + "...");
            fclust.writeFile(fclustFileName);
            Status.flow("Writing Cartesian FCLUST information to " + cartFclustFileName + " ...");
            fclust.writeFile(cartFclustFileName, CartesianBasis.getInstance());
        }
        catch (IOException e)
        {
            Status.error(e.toString());
            System.exit(-1);
        }
    }


    /**
     * Reads the cluster settings. The inline CSPECS lines are parsed once, in the constructor; the
     * file locations and the source are looked up each time a getter is called.
     */
    protected static class ClustersParam extends ParameterParser
    {
        private Parameters m_Parameters;
        private int[] m_NumSitesPerCluster;
        private double[] m_ClusterRadii;

        /**
         * Keys and default values given to ParameterParser through getDefaultValues;
         * CLUSTERS_SOURCE starts as "CLUST", so CLUST files are the source unless another is set.
         */
        protected static HashMap<String, String[]> DEFAULT_PARAMS = new HashMap<String, String[]>();

        static
        {
            DEFAULT_PARAMS.put("CSPECS_FILE", new String[] {"CSPECS"});
            DEFAULT_PARAMS.put("FCLUST_FILE", new String[] {"FCLUST"});
            DEFAULT_PARAMS.put("CART_FCLUST_FILE", new String[] {"cart_FCLUST"});
            DEFAULT_PARAMS.put("CLUST_FILE", new String[] {"CLUST"});
            DEFAULT_PARAMS.put("CART_CLUST_FILE", new String[] {"cart_CLUST"});
            DEFAULT_PARAMS.put("CLUSTERS_SOURCE", new String[] {"CLUST"});
        }

        public ClustersParam(Parameters parameters)
        {
            super(parameters, "cluster management");
            m_Parameters = parameters;
            // Parsing here means a malformed CSPECS line stops the process while the module is
            // being built, before any cluster is read.
            parseCSPECS();
        }

        protected HashMap<String, String[]> getDefaultValues()
        {
            return DEFAULT_PARAMS;
        }

        public boolean containsCSPECS()
        {
            return m_Parameters.containsValueFor("CSPECS");
        }

        /**
         * Each parameter line is one entry of two tokens, the number of sites and the radius; "3
         * 5.0" gives 3 sites with radius 5.0. If the key is absent both arrays stay null.
         */
        private void parseCSPECS()
        {
            final String cspecs_key = "CSPECS";
            if (!m_Parameters.containsValueFor(cspecs_key)) return;

            String[] values = m_Parameters.getParameter(cspecs_key);
            m_NumSitesPerCluster = new int[values.length];
            m_ClusterRadii = new double[values.length];

            for (int entryNum = 0; entryNum < values.length; entryNum++)
            {
                String value = values[entryNum];
                StringTokenizer st = new StringTokenizer(value);
                // A line with fewer or more than two tokens ends the process; a token that is not
                // a number makes parseInt or parseDouble throw NumberFormatException.
                if (st.countTokens() != 2)
                {
                    Status.error("Illegal CSPECS entry: " + value);
                    System.exit(-1);
                }

                m_NumSitesPerCluster[entryNum] = Integer.parseInt(st.nextToken());
                m_ClusterRadii[entryNum] = Double.parseDouble(st.nextToken());
            }
        }

        /**
         * These index-based getters read the parsed arrays, so they need containsCSPECS to be true
         * and an entry number below the count.
         */
        public int numCSPECSEntries()
        {
            return m_NumSitesPerCluster.length;
        }

        public int numSitesPerCluster(int entryNum)
        {
            return m_NumSitesPerCluster[entryNum];
        }

        public double getClusterSize(int entryNum)
        {
            return m_ClusterRadii[entryNum];
        }

        public int[] getSitesPerCluster()
        {
            return ArrayUtils.copyArray(m_NumSitesPerCluster);
        }

        public double[] getClusterRadii()
        {
            return ArrayUtils.copyArray(m_ClusterRadii);
        }

        public String getCSPECSLocation()
        {
            return getSingleLineParameter("CSPECS_FILE");
        }

        public String getFCLUSTLocation()
        {
            return getSingleLineParameter("FCLUST_FILE");
        }

        public String getCartFCLUSTLocation()
        {
            return getSingleLineParameter("CART_FCLUST_FILE");
        }

        public String getCLUSTLocation()
        {
            return getSingleLineParameter("CLUST_FILE");
        }

        public String getCartCLUSTLocation()
        {
            return getSingleLineParameter("CART_CLUST_FILE");
        }

        /**
         * Not validated here; loadClusters and isMonteGroup reject unknown values.
         */
        public String getClusterSource()
        {
            return getSingleLineParameter("CLUSTERS_SOURCE");
        }
    }
}
