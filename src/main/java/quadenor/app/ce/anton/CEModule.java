/*
 * Builds the base cluster expansion from a PRIM file named in the parameters. One shared instance,
 * created by the first getModule call, holds a CEParam that parses the periodicity of the three
 * lattice vectors when it is constructed. makeClusterExpansion reads the PRIM file, applies those
 * periodicity flags to it, and returns a new ClusterExpansion built from it on every call.
 */
package quadenor.app.ce.anton;

import java.util.HashMap;
import java.util.StringTokenizer;

import quadenor.io.app.log.Status;
import quadenor.io.app.param.ParameterParser;
import quadenor.io.app.param.Parameters;
import quadenor.io.clusterexpansion.PRIM;
import quadenor.structure.decorate.function.ce.ClusterExpansion;
import quadenor.util.arrays.ArrayUtils;

public class CEModule
{
    private static CEModule MODULE_INSTANCE;

    private Parameters m_Parameters;

    private CEParam m_CEParam;


    private CEModule(Parameters parameters)
    {
        m_Parameters = parameters;
        m_CEParam = new CEParam(parameters);
    }

    /**
     * Only the first call's parameters are used; later calls return the same instance.
     */
    public static CEModule getModule(Parameters parameters)
    {
        if (MODULE_INSTANCE == null)
            MODULE_INSTANCE = new CEModule(parameters);
        return MODULE_INSTANCE;
    }

    public boolean[] getPrimPeriodicity()
    {
        return m_CEParam.getPrimVectorPeriodicity();
    }

    /**
    * Reads prim file and returns generated cluster expansion.
    */
    public ClusterExpansion makeClusterExpansion()
    {
        Status.flow("Reading prim file...");

        PRIM primFile = new PRIM(m_CEParam.getPRIMLocation(), true);

        // Runs for all three vectors, so each one gets a periodicity flag before the expansion is
        // built from the file.
        for (int vecNum = 0; vecNum < 3; vecNum++)
        {
            primFile.setVectorPeriodicity(vecNum, m_CEParam.isPrimVectorPeriodic(vecNum));
        }

        Status.flow("Generating cluster expansion...");
        return new ClusterExpansion(primFile);
    }



    public static class CEParam extends ParameterParser
    {
        /**
         * All three vectors are periodic unless PRIM_VECTOR_PERIODICITY in the parameters says
         * otherwise.
         */
        private boolean[] m_IsPrimVectorPeriodic = {true, true, true};

        protected static HashMap<String, String[]> DEFAULT_PARAMS = new HashMap<String, String[]>();

        static
        {
            DEFAULT_PARAMS.put("PRIM_LOCATION", new String[] {"PRIM"});
            DEFAULT_PARAMS.put("PRIM_VECTOR_PERIODICITY", new String[] {"T T T"});
        }
        public CEParam(Parameters file)
        {
            super(file, "cluster expansion basic");
            parseIsPrimVectorPeriodic(file);
        }

        protected HashMap<String, String[]> getDefaultValues()
        {
            return DEFAULT_PARAMS;
        }


        private void parseIsPrimVectorPeriodic(Parameters file)
        {
            final String paramName = "PRIM_VECTOR_PERIODICITY";
            final String[] param = file.getParameter(paramName);

            // A missing or empty parameter leaves the all-true flags as they are.
            if (param == null) return;
            if (param.length ==0) return;


            // Only the first line of the parameter is read, and it must have exactly three tokens;
            // any other count ends the process.
            StringTokenizer st = new StringTokenizer(param[0]);
            if (st.countTokens() != 3)
            {
                Status.error(paramName + " must contain three elements of type 'T', 't', 'F', or 'f'");
                System.exit(-1);
            }

            int tokenNum = 0;
            // A token is true only if it lower-cases to "t"; every other token, including an
            // unexpected one, gives false, so "T f T" gives true, false, true.
            while (st.hasMoreTokens())
                m_IsPrimVectorPeriodic[tokenNum++] = st.nextToken().toLowerCase().equals("t");
        }



        public boolean[] getPrimVectorPeriodicity()
        {
            return ArrayUtils.copyArray(m_IsPrimVectorPeriodic);
        }



        public String getPRIMLocation()
        {
            return getSingleLineParameter("PRIM_LOCATION");
        }


        public boolean isPrimVectorPeriodic(int vecNum)
        {
            return m_IsPrimVectorPeriodic[vecNum];
        }
    }
}
