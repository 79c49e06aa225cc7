package quadenor.model.graph;

import quadenor.model.linear.LeastSquaresFitter;
import quadenor.util.MSMath;

/**
 * Compares two graphs by edge weight. m_GraphNMagSq is the sum of squared edge weights of one cell
 * of each graph.
 */
public class GraphOverlapMapper
{
	protected AbstractGraph m_Graph1;
	protected AbstractGraph m_Graph2;
	protected double m_Graph1MagSq;
	protected double m_Graph2MagSq;
	protected double m_MinAllowedScoreSq;

	protected int m_NumFormulaUnits1;
	protected int m_NumFormulaUnits2;
	protected int m_NodesPerFormulaUnit;

	public GraphOverlapMapper(AbstractGraph graph1, AbstractGraph graph2)
	{
		m_Graph1 = graph1;
		m_Graph2 = graph2;

		// For each node, counts the nodes of the same graph it can map to. The GCF of these counts
		// is taken as the number of formula units, e.g. counts 4, 4, 8 give 4.
		int[] matchingSites1 = new int[graph1.numNodes()];
		for (int nodeNum = 0; nodeNum < graph1.numNodes(); nodeNum++)
			for (int nodeNum2 = 0; nodeNum2 < graph1.numNodes(); nodeNum2++)
				if (
					graph1.getNode(nodeNum).canMapTo(
						graph1.getNode(nodeNum2)
					)
				)
					matchingSites1[nodeNum]++;
		m_NumFormulaUnits1 = MSMath.GCF(matchingSites1);

		int[] matchingSites2 = new int[graph2.numNodes()];
		for (int nodeNum = 0; nodeNum < graph2.numNodes(); nodeNum++)
			for (int nodeNum2 = 0; nodeNum2 < graph2.numNodes(); nodeNum2++)
				if (
					graph2.getNode(nodeNum).canMapTo(
						graph2.getNode(nodeNum2)
					)
				)
					matchingSites2[nodeNum]++;
		m_NumFormulaUnits2 = MSMath.GCF(matchingSites2);

		int nodesPerFormulaUnit1 = graph1.numNodes() / m_NumFormulaUnits1;
		int nodesPerFormulaUnit2 = graph2.numNodes() / m_NumFormulaUnits2;

		// -1 marks graphs whose nodes per formula unit differ. getMaxNumNodes then returns a
		// negative bound.
		m_NodesPerFormulaUnit = nodesPerFormulaUnit1 == nodesPerFormulaUnit2 ?
			nodesPerFormulaUnit1 :
			-1
		;
		
		for (int edgeNum = 0; edgeNum < graph1.numEdges(); edgeNum++)
		{
			double weight = graph1.getEdge(edgeNum).getWeight();
			m_Graph1MagSq += weight * weight;
		}
		
		for (int edgeNum = 0; edgeNum < graph2.numEdges(); edgeNum++)
		{
			double weight = graph2.getEdge(edgeNum).getWeight();
			m_Graph2MagSq += weight * weight;
		}
	}
	
	protected class Crawler
	{
		protected AbstractGraph.Node m_Node1;
		protected AbstractGraph.Node m_Node2;
		protected double[] m_Offset1;
		protected double[] m_Offset2;
		protected boolean[][] m_EdgeMap;
		protected double m_SumSqEdgeWeights1;
		protected double m_SumSqEdgeWeights2;
		protected double m_SumProdEdgeWeights;
		protected int[][][] m_MappedNodeOffsets1;
		protected int[][][] m_MappedNodeOffsets2;
		protected double[][] m_KnownVectors1;
		protected double[][] m_KnownVectors2;
		protected LeastSquaresFitter m_KnownVectorProjector1;
		protected LeastSquaresFitter m_KnownVectorProjector2;

		protected Crawler(
			Crawler baseCrawler,
			double[] newVector1,
			double[] newVector2
		)
		{
			m_Node1 = baseCrawler.m_Node1;
			m_Node2 = baseCrawler.m_Node2;
			m_Offset1 = baseCrawler.m_Offset1.clone();
			m_Offset2 = baseCrawler.m_Offset2.clone();
			m_EdgeMap = baseCrawler.m_EdgeMap;
			m_SumSqEdgeWeights1 = baseCrawler.m_SumSqEdgeWeights1;
			m_SumSqEdgeWeights2 = baseCrawler.m_SumSqEdgeWeights2;
			m_SumProdEdgeWeights = baseCrawler.m_SumProdEdgeWeights;
			m_MappedNodeOffsets1 = baseCrawler.m_MappedNodeOffsets1;
			m_MappedNodeOffsets2 = baseCrawler.m_MappedNodeOffsets2;
			m_KnownVectors1 = baseCrawler.m_KnownVectors1.clone();
			m_KnownVectors2 = baseCrawler.m_KnownVectors2.clone();

			int varIndex = baseCrawler.m_KnownVectorProjector1.numVariables();
			m_KnownVectors1[varIndex] = newVector1;
			m_KnownVectors2[varIndex] = newVector2;
			
			double[][] inputs1 = MSMath.transpose(
				m_KnownVectors1
			);
			double[][] inputs2 = MSMath.transpose(
				m_KnownVectors2
			);

			// Outputs are all zero here. updateLatticeMaps supplies real outputs through
			// setOutputValues.
			m_KnownVectorProjector1 = (LeastSquaresFitter)
				baseCrawler.m_KnownVectorProjector1.clearSamples().addSamples(
					inputs1,
					new double[inputs1.length]
				);
			m_KnownVectorProjector2 = (LeastSquaresFitter)
				baseCrawler.m_KnownVectorProjector2.clearSamples().addSamples(
					inputs2,
					new double[inputs1.length]
				);
		}
		
		/**
		 * Returns this when the edge pair was already mapped or the far nodes cannot map. Returns
		 * null after moving both crawl positions, and their cell offsets, to the far nodes. This
		 * method does not mark the edge pair as mapped.
		 */
		protected Crawler crawl(int edgeNum1, int edgeNum2)
		{
			AbstractGraph.Edge edge1 = m_Node1.getEdge(edgeNum1);
			AbstractGraph.Edge edge2 = m_Node2.getEdge(edgeNum2);
			
			// See if we have analyzed this edge before
			if (mappedEdgesPreviously(edge1.getIndex(), edge2.getIndex()))
				return this;
			
			// If not, crawl over to the next node
			AbstractGraph.Node nextNode1 = m_Node1.getNextNode(edgeNum1);
			AbstractGraph.Node nextNode2 = m_Node2.getNextNode(edgeNum2);
			
			if (!nextNode1.canMapTo(nextNode2))
				// Nodes can't map to each other; try a different match
				return this;
			
			// Crossing from end 0 to end 1 adds the edge's cell increment, and the other way
			// subtracts it.
			for (int dimNum = 0; dimNum < m_Offset1.length; dimNum++)
			{
				m_Offset1[dimNum] += (1 - 2 * m_Node1.getNodeIndex(edgeNum1)) * edge1.getCellIncrement(dimNum);
				m_Offset2[dimNum] += (1 - 2 * m_Node2.getNodeIndex(edgeNum2)) * edge2.getCellIncrement(dimNum);
			}
			m_Node1 = nextNode1;
			m_Node2 = nextNode2;
			
			return null;
		}
		
		public int getMaxNumNodes()
		{
			// The last periodic slot being filled means every lattice vector is known. The
			// absolute determinant of those vectors times the node count gives the supercell's node count,
			// e.g. determinant 2 with 4 nodes gives 8.
			if (
				m_KnownVectors1[
					m_Graph1.numPeriodicDimensions() - 1
				] != null
			)
			{
				return (int)Math.round(
					Math.abs(MSMath.determinant(m_KnownVectors1)) *
					m_Graph1.numNodes()
				);
			}
			else
			{
				// Upper bound on the number of nodes from the formula
				// units of both graphs
				return m_NumFormulaUnits1 * m_NumFormulaUnits2 *
					m_NodesPerFormulaUnit;
			}
		}
		
		public double getBestPossibleSqScore()
		{
			int maxNumNodes = getMaxNumNodes();
			// Integer division: a bound that is not a whole number of cells is rounded down.
			int maxNumCells1 = maxNumNodes / m_Graph1.numNodes();
			int maxNumCells2 = maxNumNodes / m_Graph2.numNodes();
			
			// Best case: all remaining edge weights line up perfectly
			double bestRemaining = Math.sqrt(
				(
					m_Graph1MagSq * maxNumCells1 -
					m_SumSqEdgeWeights1
				) *
				(
					m_Graph2MagSq * maxNumCells2 -
					m_SumSqEdgeWeights2
				)
			);
			
			double denominator = Math.sqrt(
				(
					m_Graph1MagSq * maxNumCells1
				) *
				(
					m_Graph2MagSq * maxNumCells2
				)
			);
			
			// By Cauchy-Schwarz, the unmapped products can add at most the root of the product of
			// the remaining squared sums. With nothing mapped yet, the numerator equals the
			// denominator and the result is 1.
			return (
				m_SumProdEdgeWeights + bestRemaining
			) / denominator;
		}
		
		public double getBestPossibleScore()
		{
			return Math.sqrt(getBestPossibleSqScore());
		}

		public boolean seenNodesPreviously()
		{
			// A stored offset means this node pair has been reached before.
			if (
				m_MappedNodeOffsets1[
					m_Node1.getIndex()
				][
					m_Node2.getIndex()
				] != null
			)
				return true;
			
			return false;
		}

		public boolean mappedEdgesPreviously(
			int edge1Index,
			int edge2Index
		)
		{
			return m_EdgeMap[edge1Index][edge2Index];
		}

		public Crawler updateLatticeMaps()
		{
			// Absolute tolerance on the RMS residual of projecting onto the known vectors.
			double tolerance = 0.001;
			
			int[] prevOffset1 = m_MappedNodeOffsets1[
				m_Node1.getIndex()
			][
				m_Node2.getIndex()
			];
			int[] prevOffset2 = m_MappedNodeOffsets2[
				m_Node1.getIndex()
			][
				m_Node2.getIndex()
			];

			// First visit to this node pair: there is no earlier offset to compare against.
			if (prevOffset1 == null)
				return this;

			double[] vector1 = new double[prevOffset1.length];
			double[] vector2 = new double[prevOffset2.length];

			for (int dimNum = 0; dimNum < vector1.length; dimNum++)
			{
				// Arriving at the same node pair from a different offset gives a candidate lattice
				// vector in each graph.
				vector1[dimNum] = m_Offset1[dimNum] - prevOffset1[dimNum];
				vector2[dimNum] = m_Offset2[dimNum] - prevOffset2[dimNum];
			}
			
			// An RMS below tolerance means the vector lies in the span of the vectors already
			// known.
			LeastSquaresFitter testFitter1 = m_KnownVectorProjector1.
				setOutputValues(vector1);
			LeastSquaresFitter testFitter2 = m_KnownVectorProjector2.
				setOutputValues(vector2);
			
			double rms1 = testFitter1.getRMSError();
			double rms2 = testFitter2.getRMSError();
			
			if (
				(
					rms1 >= tolerance &&
					rms2 < tolerance
				) || (
					rms2 >= tolerance &&
					rms1 < tolerance
				)
			)
			{
				// If one vector is in the plane and the other isn't, this crawl
				// will take us to an irregular cell. Give up now!
				return null;
			}
			else if (rms1 >= tolerance && rms2 >= tolerance)
			{
				// Both vectors are new, so they are added as a matched pair of lattice vectors.
				return new Crawler(this, vector1, vector2);
			}
			else
			{
				return null;
			}
		}
	}
}
