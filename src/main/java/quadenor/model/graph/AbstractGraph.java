/*
 * Holds a weighted graph's nodes and edges for subclasses that build them. Each node lists its
 * edges together with the end it occupies on each, so every edge appears in two node lists.
 * buildEdges gathers one copy of each edge into m_AllEdges and numbers it. getMinConnectingEdge
 * and sortEdges then work on that array, so buildEdges must run after the nodes are filled.
 */
package quadenor.model.graph;

import java.util.Arrays;

import quadenor.util.arrays.ArrayUtils;

public abstract class AbstractGraph
{
	protected Node[] m_AllNodes;
	protected Edge[] m_AllEdges;
	
	public int numNodes()
	{
		return m_AllNodes.length;
	}

	public Node getNode(int nodeNum) {
		return m_AllNodes[nodeNum];
	}

	public int numEdges()
	{
		return m_AllEdges.length;
	}

	public Edge getEdge(int edgeNum) {
		return m_AllEdges[edgeNum];
	}

	protected void buildEdges()
	{
		// Each edge is listed once at each of its ends, so the degree sum is twice the edge count:
		// three nodes of degree 2 give 6/2 = 3 edges.
		int numEdges = 0;
		
		for (int nodeNum = 0; nodeNum < m_AllNodes.length; nodeNum++)
			numEdges += m_AllNodes[nodeNum].numEdges();
		numEdges /= 2;

		m_AllEdges = new Edge[numEdges];
		int edgeNum = 0;

		for (int nodeNum = 0; nodeNum < m_AllNodes.length; nodeNum++)
		{
			Node node = m_AllNodes[nodeNum];

			for (int nodeEdgeNum = 0; nodeEdgeNum < node.numEdges(); nodeEdgeNum++)
			{
				Edge edge = node.getEdge(nodeEdgeNum);
				// Keeps only the listing at the edge's end-0 node where this node sits on end 0,
				// so each edge, self-loops included, is taken once.
				if (edge.getNode(0) == node && node.getNodeIndex(nodeEdgeNum) == 0)
				{
					edge.m_Index = edgeNum;
					m_AllEdges[edgeNum++] = edge;
				}
			}
		}
	}

	public abstract int numPeriodicDimensions();

	public Edge getMinConnectingEdge()
	{
		double[] weights = new double[m_AllEdges.length];
		for (int edgeNum = 0; edgeNum < weights.length; edgeNum++)
			weights[edgeNum] = m_AllEdges[edgeNum].getWeight();
		// The ascending order is reversed, so edges are added from the heaviest down.
		int[] map = ArrayUtils.getSortPermutation(weights);
		map = ArrayUtils.reverseArray(map);

		// Merge node sets until all nodes are in a single set
		int[] nodeSets = new int[m_AllNodes.length];
		// A value of -1 marks a node that is in no set yet. Sets are merged by relabeling every
		// node of one set.
		Arrays.fill(nodeSets, -1);

		int currSetNum = 0;
		int numUniqueSets = 0;
		int numSeenNodes = 0;
		
		for (int edgeNum = 0; edgeNum < map.length; edgeNum++)
		{
			Edge edge = m_AllEdges[map[edgeNum]];
			Node node1 = edge.getNode(0);
			Node node2 = edge.getNode(1);
			
			int index1 = node1.getIndex();
			int index2 = node2.getIndex();
			int set1 = nodeSets[index1];
			int set2 = nodeSets[index2];

			if (set1 < 0 && set2 < 0)
			{
				// Create a new set with these nodes
				nodeSets[index1] = currSetNum;
				nodeSets[index2] = currSetNum;
				currSetNum++;
				
				numSeenNodes += (index1 == index2) ? 1 : 2;
				numUniqueSets++;
			}
			else if (set1 < 0)
			{
				nodeSets[index1] = set2;
				numSeenNodes++;
			}
			else if (set2 < 0)
			{
				nodeSets[index2] = set1;
				numSeenNodes++;
			}
			else if (set1 != set2)
			{
				// Add all of the nodes in set 2 to set 1
				for (int nodeNum = 0; nodeNum < nodeSets.length; nodeNum++)
					if (nodeSets[nodeNum] == set2)
						nodeSets[nodeNum] = set1;
				numUniqueSets--;
			}
			
			// Returns the edge whose addition first joins every node into one set. For edges AB 5,
			// BC 3 and AC 1, AB forms set 0 with two nodes and BC adds C, so BC is returned. Null
			// means the edges never connect all nodes.
			if (numSeenNodes == m_AllNodes.length && numUniqueSets == 1)
				return edge;
		}
		
		// Nothing found: return null
		return null;
	}

	public void sortEdges(boolean maxWeightsFirst)
	{
		double[] weights = new double[m_AllEdges.length];
		for (int edgeNum = 0; edgeNum < weights.length; edgeNum++)
			weights[edgeNum] = m_AllEdges[edgeNum].getWeight();
		int[] map = ArrayUtils.getSortPermutation(weights);
		if (maxWeightsFirst)
			map = ArrayUtils.reverseArray(map);
		
		Edge[] sortedEdges = new Edge[m_AllEdges.length];
		for (int edgeNum = 0; edgeNum < map.length; edgeNum++)
		{
			sortedEdges[edgeNum] = m_AllEdges[map[edgeNum]];
			// Indices are rewritten so that each edge's getIndex matches its new position.
			sortedEdges[edgeNum].m_Index = edgeNum;
		}

		System.arraycopy(sortedEdges, 0, m_AllEdges, 0, sortedEdges.length);

		for (int nodeNum = 0; nodeNum < m_AllNodes.length; nodeNum++)
		{
			Node node = m_AllNodes[nodeNum];
			node.sortEdges(maxWeightsFirst);
		}
	}
	
	public abstract class Node
	{
		protected Edge[] m_Edges;
		/**
		 * For each entry of m_Edges, holds 0 or 1 to say which end of that edge this node is.
		 */
		protected int[] m_NodeIndicesOnEdges;

		public int numEdges() {
			return m_Edges.length;
		}

		public int getNodeIndex(int edgeNum) {
			return m_NodeIndicesOnEdges[edgeNum];
		}

		public Node getNextNode(int edgeNum) {
			int nodeIndex = m_NodeIndicesOnEdges[edgeNum];
			// Ends are 0 and 1, so 1 minus this node's end gives the other end; a self-loop
			// returns this node.
			int nextNodeIndex = 1 - nodeIndex;
			return m_Edges[edgeNum].getNode(nextNodeIndex);
		}

		public Edge getEdge(int edgeNum) {
			return m_Edges[edgeNum];
		}

		public void sortEdges(boolean maxWeightFirst)
		{
			double[] weights = new double[m_Edges.length];
			for (int edgeNum = 0; edgeNum < weights.length; edgeNum++)
				weights[edgeNum] = m_Edges[edgeNum].getWeight();
			int[] map = ArrayUtils.getSortPermutation(weights);
			if (maxWeightFirst)
				map = ArrayUtils.reverseArray(map);
			
			Edge[] sortedEdges = new Edge[m_Edges.length];
			int[] sortedNodeIndices = new int[m_Edges.length];
			for (int edgeNum = 0; edgeNum < map.length; edgeNum++)
			{
				sortedEdges[edgeNum] = m_Edges[map[edgeNum]];
				// End indices move with their edges, so each entry still pairs with the same edge.
				sortedNodeIndices[edgeNum] = m_NodeIndicesOnEdges[map[edgeNum]];
			}
	
			System.arraycopy(sortedEdges, 0, m_Edges, 0, sortedEdges.length);
			System.arraycopy(sortedNodeIndices, 0, m_NodeIndicesOnEdges, 0, sortedNodeIndices.length);
		}
		
		public abstract int getIndex();

		public abstract boolean canMapTo(Node otherNode);
	}

	public abstract class Edge
	{
		protected int m_Index;
		protected Node[] m_Nodes;
		/**
		 * Per-dimension cell shift, added when crossing the edge from end 0 to end 1 and
		 * subtracted the other way.
		 */
		protected int[] m_CellIncrement;
		protected double m_Weight;

		public Node getNode(int nodeIndex) {
			return m_Nodes[nodeIndex];
		}
		
		public int getCellIncrement(int dimNum) {
			return m_CellIncrement[dimNum];
		}

		public double getWeight() {
			return m_Weight;
		}

		public int getIndex()
		{
			return m_Index;
		}
	}
}
